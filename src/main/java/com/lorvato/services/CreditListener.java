package com.lorvato.services;

/**
 * Told the user's credit balance after the app's server has granted a purchase.
 */
public interface CreditListener {
    void onCreditsChanged(int credits);
}
