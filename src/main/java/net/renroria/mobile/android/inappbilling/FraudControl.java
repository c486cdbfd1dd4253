/*
 * Asks a remote service whether a user may purchase, signing each GET request with an MD5 of the
 * user id, the current time and a shared key. The reply arrives asynchronously through
 * HttpRequestHelper and is mapped to exactly one listener callback: allowed, forbidden or failure.
 */
package net.renroria.mobile.android.inappbilling;

import com.badlogic.gdx.Net;
import com.badlogic.gdx.net.HttpParametersUtils;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import net.renroria.mobile.android.log.Logger;
import net.renroria.mobile.android.net.HttpRequestHelper;
import net.renroria.mobile.android.net.protocol.ProtocolUtil;

public class FraudControl implements FraudControlInterface {

    public static final String FRAUD_CONTROL_FAILURE = "-1";

    private Logger logger = null;
    private HttpRequestHelper httpRequestHelper;

    /**
     * Appended last in the hash input; updateKey replaces it for requests built afterward.
     */
    private String key = "FRAUD_CONTROL_KEY_PLACEHOLDER";

    @Inject
    public FraudControl(Logger logger, HttpRequestHelper httpRequestHelper) {
        this.logger = logger;
        this.httpRequestHelper = httpRequestHelper;
    }

    @Override
    public void checkForFraud(String url, final String userId, final FraudControlListener listener) {
        long time = System.currentTimeMillis();
        StringBuilder builder = new StringBuilder();
        // For example, userId u42 at time 1000 hashes "u421000" followed by key; uid and time are
        // also sent in plain form next to the hash.
        builder.append(userId)
                .append(time)
                .append(key);
        final String hash = ProtocolUtil.md5(builder.toString());

        final Map<String, String> httpParams = new HashMap<String, String>();
        httpParams.put("uid", userId);
        httpParams.put("time", String.valueOf(time));
        httpParams.put("hash", hash);

        Net.HttpRequest request = new Net.HttpRequest("GET");
        request.setUrl(url);
        // libGDX sends the content of a GET request as the query string, which the log line below
        // reproduces; the timeout is 20 seconds.
        request.setContent(HttpParametersUtils.convertHttpParameters(httpParams));
        request.setTimeOut(20000);

        logger.d("Sending fraud control request ( HTTP GET ): " + request.getUrl() + "?" + request.getContent());
        httpRequestHelper.sendHttpRequest(request, new Net.HttpResponseListener() {
            public void handleHttpResponse(Net.HttpResponse httpResponse) {
                String response = httpResponse.getResultAsString();
                logger.d("Fraud control service returned '" + response + "' for user " + userId);

                // Only a body of exactly "1" allows purchase; any other body, including an empty
                // one or "1" with whitespace, forbids it.
                if ("1".equals(response)) {
                    logger.d("User " + userId + " can purchase items.");
                    listener.onPurchaseAllowed();
                } else {
                    logger.w("User " + userId + " is not allowed to purchase items.");
                    listener.onPurchaseForbidden();
                }
            }

            // Transport failure and cancellation both report onFailure, not forbidden, so callers
            // can tell them apart from a refusal.
            public void failed(Throwable t) {
                listener.onFailure();
                logger.e("Fraud check failed.", t);
            }

            public void cancelled() {
                listener.onFailure();
                logger.w("Fraud check canceled.");
            }
        });
    }

    @Override
    public void updateKey(String key) {
        this.key = key;
    }
}
