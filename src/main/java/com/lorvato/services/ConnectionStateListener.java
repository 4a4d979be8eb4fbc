package com.lorvato.services;

/**
 * Follows the BillingService's connection to the Play store.
 */
public interface ConnectionStateListener {
    /** The first connection is up. */
    void onConnected();

    /** The connection was lost, or could not be made (no Play store: BILLING_UNAVAILABLE). */
    void onDisconnected();

    /** The connection is up again after a loss. */
    void onReconnected();
}
