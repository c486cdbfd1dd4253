/*
 * Lists the stores a billing factory can target, as MarketType.
 */
package net.renroria.mobile.android.inappbilling;

public interface IabFactoryInterface {
    enum MarketType {
        GOOGLE,
        AMAZON
    }
}
