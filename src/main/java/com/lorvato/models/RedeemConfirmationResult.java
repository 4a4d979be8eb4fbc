package com.lorvato.models;

/**
 * The API's answer once credits are redeemed. APIService registers its adapter.
 */
public class RedeemConfirmationResult {
}
