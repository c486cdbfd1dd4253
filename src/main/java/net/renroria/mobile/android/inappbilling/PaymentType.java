/*
 * Which store a purchase event came from.
 */
package net.renroria.mobile.android.inappbilling;

public enum PaymentType {
    PLAY_STORE,
    AMAZON_STORE
}
