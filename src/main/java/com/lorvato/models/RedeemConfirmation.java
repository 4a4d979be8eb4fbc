package com.lorvato.models;

/**
 * The API's answer when credits are about to be redeemed. APIService registers its adapter.
 */
public class RedeemConfirmation {
}
