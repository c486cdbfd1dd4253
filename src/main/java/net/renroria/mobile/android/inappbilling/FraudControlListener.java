/*
 * Answer of a fraud check: allowed, forbidden, or failed.
 */
package net.renroria.mobile.android.inappbilling;

public interface FraudControlListener {
    void onPurchaseAllowed();

    void onPurchaseForbidden();

    void onFailure();
}
