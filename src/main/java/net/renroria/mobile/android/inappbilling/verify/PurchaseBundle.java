/*
 * Wraps a string map and a retry flag and turns them into and out of JSON text of the form
 * {"bundleData": {...}, "retryPurchase": bool}. fromJson copies every key of bundleData into the
 * new bundle's map.
 */
package net.renroria.mobile.android.inappbilling.verify;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The game's own data for one purchase (user, transaction, ...). It travels with the purchase as
 * JSON, so it can be read back when the purchase is retried.
 */
public class PurchaseBundle {
    private static final String KEY_BUNDLE_DATA = "bundleData";
    private static final String KEY_RETRY = "retryPurchase";

    /**
     * The getter hands out this map itself, so changes callers make show up in the bundle and in
     * its next toJson.
     */
    private Map<String, String> bundleData = new HashMap<String, String>();
    private boolean retryPurchase;

    public Map<String, String> getBundleData() {
        return bundleData;
    }

    public String getBundleData(String key) {
        return bundleData.get(key);
    }

    public void setBundleData(Map<String, String> bundleData) {
        this.bundleData = bundleData;
    }

    public boolean isRetryPurchase() {
        return retryPurchase;
    }

    public void setRetryPurchase(boolean retryPurchase) {
        this.retryPurchase = retryPurchase;
    }

    public String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(KEY_BUNDLE_DATA, new JSONObject(bundleData));
        json.put(KEY_RETRY, retryPurchase);
        return json.toString();
    }

    public static PurchaseBundle fromJson(String text) throws JSONException {
        JSONObject json = new JSONObject(text);
        PurchaseBundle bundle = new PurchaseBundle();
        // A missing bundleData object throws JSONException, while a missing retryPurchase reads as
        // false through optBoolean.
        JSONObject data = json.getJSONObject(KEY_BUNDLE_DATA);
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            bundle.bundleData.put(key, data.getString(key));
        }
        bundle.retryPurchase = json.optBoolean(KEY_RETRY);
        return bundle;
    }
}
