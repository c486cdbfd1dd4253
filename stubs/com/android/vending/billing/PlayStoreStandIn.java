/*
 * Stand-in for the Play Store's in-app billing service, which cannot run here. It holds a
 * catalogue and the user's owned purchases, writes purchase data in the Play Store's JSON form and
 * signs it (SHA1withRSA) with its own key pair; getPublicKey() is the key a run gives the app.
 * The buy flow ends through finishBuyFlow(), which stands for the Play Store's purchase screen:
 * it answers unpaid (cancelled) unless a test's own call to setPaid(true) was made.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlayStoreStandIn extends IInAppBillingService.Stub {
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int DEVELOPER_ERROR = 5;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;

    private final Context context;
    private final KeyPair keyPair;
    private final Map<String, JSONObject> catalogue = new LinkedHashMap<String, JSONObject>();
    /** Owned purchases by sku: the purchase data JSON. */
    private final Map<String, String> owned = new LinkedHashMap<String, String>();
    private boolean paid;
    private boolean billingSupported = true;
    private String pendingSku;
    private String pendingPayload;
    private int orderCount;

    public PlayStoreStandIn(Context context) throws Exception {
        this.context = context;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
    }

    public String getPublicKey() {
        return Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    public void addProduct(String sku, String title, String description, long priceMicros, String currency)
            throws JSONException {
        // Prices are always written as the US symbol followed by the amount with its trailing
        // zeros dropped, so 990000 micros of USD gives "$0.99" and 1000000 gives "$1", whereas the
        // Play Store formats the price for the user's locale, as "$1.00".
        String amount = BigDecimal.valueOf(priceMicros, 6).stripTrailingZeros().toPlainString();
        catalogue.put(sku, new JSONObject().put("productId", sku).put("type", "inapp")
                .put("price", java.util.Currency.getInstance(currency).getSymbol(java.util.Locale.US) + amount)
                .put("price_amount_micros", priceMicros).put("price_currency_code", currency)
                .put("title", title).put("description", description));
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public void setBillingSupported(boolean billingSupported) {
        this.billingSupported = billingSupported;
    }

    /**
     * Makes the user own the sku, as a paid buy flow does.
     */
    public void own(String sku, String developerPayload) throws JSONException {
        orderCount++;
        owned.put(sku, new JSONObject().put("orderId", "GPA.0000-" + orderCount)
                .put("packageName", context.getPackageName()).put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", developerPayload)
                .put("purchaseToken", "token-" + sku + "-" + orderCount).toString());
    }

    public boolean owns(String sku) {
        return owned.containsKey(sku);
    }

    /**
     * Signs the data with the stand-in's private key, Base64 encoded.
     */
    public String sign(String data) throws Exception {
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keyPair.getPrivate());
        signer.update(data.getBytes("UTF-8"));
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    }

    /**
     * The purchase screen's answer to the last buy intent, to be delivered to the activity that
     * started it.
     */
    public Instrumentation.ActivityResult finishBuyFlow() throws Exception {
        Intent data = new Intent();
        String sku = pendingSku;
        pendingSku = null;
        if (!paid || sku == null) {
            data.putExtra("RESPONSE_CODE", USER_CANCELED);
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, data);
        }
        own(sku, pendingPayload);
        data.putExtra("RESPONSE_CODE", OK);
        data.putExtra("INAPP_PURCHASE_DATA", owned.get(sku));
        data.putExtra("INAPP_DATA_SIGNATURE", sign(owned.get(sku)));
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only the "inapp" type answers OK here, whereas the Play Store also answers OK for "subs"
        // where subscriptions are supported.
        return billingSupported && apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (catalogue.containsKey(sku)) {
                details.add(catalogue.get(sku).toString());
            }
        }
        Bundle result = response(OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!catalogue.containsKey(sku)) {
            return response(ITEM_UNAVAILABLE);
        }
        if (owned.containsKey(sku)) {
            return response(ITEM_ALREADY_OWNED);
        }
        // Only one buy is pending at a time: a second buy intent before finishBuyFlow replaces the
        // first one's sku and payload. Unlike the Play Store's intent, this one does not lead to a
        // purchase screen, and finishBuyFlow gives the answer instead.
        pendingSku = sku;
        pendingPayload = developerPayload;
        Bundle result = response(OK);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0,
                new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku), PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // Subscriptions ("subs") get DEVELOPER_ERROR here, whereas the Play Store lists them. All
        // owned purchases come in one page with no continuation token, whatever continuationToken
        // is passed.
        if (!"inapp".equals(type)) {
            return response(DEVELOPER_ERROR);
        }
        ArrayList<String> skus = new ArrayList<String>(owned.keySet());
        ArrayList<String> data = new ArrayList<String>(owned.values());
        ArrayList<String> signatures = new ArrayList<String>();
        try {
            for (String purchase : data) {
                signatures.add(sign(purchase));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Bundle result = response(OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String> purchase : owned.entrySet()) {
            try {
                if (new JSONObject(purchase.getValue()).getString("purchaseToken").equals(purchaseToken)) {
                    owned.remove(purchase.getKey());
                    return OK;
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return ITEM_NOT_OWNED;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
