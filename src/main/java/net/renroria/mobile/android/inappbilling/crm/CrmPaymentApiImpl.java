/*
 * Builds a GET request with user_id and api_key parameters and sends it through
 * AsyncHttpInterface. The response comes back on the request listener, is parsed into IabProduct
 * objects and handed to the CrmPaymentApiListener. A non-200 status, a parse error or a transport
 * exception goes to onFailure instead. The testMode flag set by enableTestMode picks which
 * property and default address a fetch uses.
 */
package net.renroria.mobile.android.inappbilling.crm;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.renroria.mobile.android.log.Logger;
import net.renroria.mobile.android.net.HttpRequestInterfaceListener;
import net.renroria.mobile.android.net.protocol.HttpRequest;
import net.renroria.mobile.android.util.http.AsyncHttpInterface;

/**
 * Fetches the user's product list from the CRM server. The server address is read from the
 * system properties {@link #LIVE_URL_PROPERTY} and {@link #TEST_URL_PROPERTY} when a fetch starts.
 * The answer is a JSON array of {"name": sku, "chips": number, "consumable": boolean}.
 */
public class CrmPaymentApiImpl implements CrmPaymentApi {
    public static final String LIVE_URL_PROPERTY = "crm.payment.url";
    public static final String TEST_URL_PROPERTY = "crm.payment.test.url";
    /**
     * Default addresses, used when the matching system property is unset.
     */
    private static final String LIVE_URL = "https://crm.renroria.net/payment/products";
    private static final String TEST_URL = "https://crm-test.renroria.net/payment/products";
    /**
     * Passed to every request as its timeout.
     */
    private static final int TIMEOUT = 20000;

    private final Logger logger;
    private final AsyncHttpInterface asyncHttpInterface;
    /**
     * Read at each fetch, so a change affects only fetches started afterwards; false (live) until
     * enableTestMode is called.
     */
    private boolean testMode;

    public CrmPaymentApiImpl(Logger logger, AsyncHttpInterface asyncHttpInterface) {
        this.logger = logger;
        this.asyncHttpInterface = asyncHttpInterface;
    }

    @Override
    public void enableTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    @Override
    public void fetchProducts(String userId, String apiKey, final CrmPaymentApiListener listener) {
        // The property is read per call, so setting it before fetchProducts points fetches at
        // another server; with testMode true and the test property unset, TEST_URL is used.
        String url = testMode ? System.getProperty(TEST_URL_PROPERTY, TEST_URL) : System.getProperty(LIVE_URL_PROPERTY, LIVE_URL);
        Map<String, String> params = new HashMap<String, String>();
        params.put("user_id", userId);
        params.put("api_key", apiKey);
        logger.d("Fetching CRM products from " + url);
        asyncHttpInterface.sendHttpRequest(new HttpRequestInterfaceListener() {
            @Override
            public void onHttpResponseReceived(HttpRequest request, int statusCode, String response) {
                List<IabProduct> products;
                try {
                    // Only 200 counts as success; even another 2xx status fails, with the body in
                    // the message.
                    if (statusCode != 200) {
                        throw new Exception("CRM answered " + statusCode + ": " + response);
                    }
                    products = parseProducts(response);
                } catch (Exception e) {
                    listener.onFailure(e);
                    return;
                }
                // Called outside the try so that an exception thrown by the listener itself is not
                // reported back to it as onFailure.
                listener.onSuccess(products);
            }

            @Override
            public void onHttpRequestException(HttpRequest request, Throwable t) {
                listener.onFailure(t);
            }
        }, new HttpRequest("GET", url, params, TIMEOUT, true));
    }

    private static List<IabProduct> parseProducts(String response) throws Exception {
        // A body that is not a JSON array, or any entry lacking name, chips or consumable, fails
        // the whole fetch; an empty array gives an empty list.
        JSONArray array = new JSONArray(response);
        List<IabProduct> products = new ArrayList<IabProduct>(array.length());
        for (int i = 0; i < array.length(); i++) {
            JSONObject product = array.getJSONObject(i);
            products.add(new IabProduct(product.getString("name"), product.getLong("chips"),
                    product.getBoolean("consumable")));
        }
        return products;
    }
}
