package net.renroria.mobile.android.inappbilling.crm;

public interface CrmPaymentApi {
    void fetchProducts(String userId, String apiKey, CrmPaymentApiListener listener);

    /**
     * true sends requests to the test server, false to the live one.
     */
    void enableTestMode(boolean testMode);
}
