/*
 * Drives in-app purchases through the Play Store's bound billing service, and builds product lists
 * from a catalogue URL plus store details. bindBillingService must succeed first, because it sets
 * the service that every store call uses; dispose releases it. purchaseItem starts the buy flow
 * and stores its listener. onActivityResult takes that listener back and answers it after
 * verifyPurchase checks the signature. queryOwnedItems lists verified purchases page by page,
 * consumeOwnedItem spends them, and static helpers copy chips and consumability from SkuItem lists
 * by sku and sort items by price.
 */
package net.renroria.mobile.android.newbilling;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.badlogic.gdx.Net;
import com.squareup.otto.Bus;

import java.math.BigDecimal;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.renroria.mobile.android.inappbilling.IabFactoryInterface;
import net.renroria.mobile.android.log.Logger;
import net.renroria.mobile.android.net.HttpRequestHelper;

import org.json.JSONObject;

/**
 * Talks to the Play Store's in-app billing service (version 3 of its bound service) and fetches
 * catalogues over HTTP. Every purchase the store returns is checked against the public RSA key
 * given here; one that fails the check is treated as failed.
 */
public class IabManager {

    public interface InitializeListener {
        void onSuccess();

        void onFailure(String reason);
    }

    public interface QueryInventoryListener {
        void onSuccess(List<IabItem> result);

        void onFailure(String reason);
    }

    /**
     * responseCode is the store's code, or RESULT_ERROR or VERIFICATION_FAILED when the failure is
     * found here.
     */
    public interface PurchaseItemListener {
        void onSuccess(String sku, String data, String signature, int responseCode);

        void onFailure(String reason, int responseCode);
    }

    /**
     * Turns a fetched catalogue body into items.
     */
    public interface PaymentItemParser {
        List<IabItem> parse(String response) throws Exception;
    }

    public interface ParseIabItemListener {
        void onSuccess(List<IabItem> iabItems);

        void onFailed(Throwable cause);
    }

    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String VENDING_PACKAGE = "com.android.vending";
    public static final int API_VERSION = 3;
    public static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * The request code passed to startIntentSenderForResult; getPurchaseIntentRequestCode returns
     * it so the activity can route the result to onActivityResult.
     */
    public static final int PURCHASE_REQUEST_CODE = 10001;

    /**
     * Keys of the Bundles and Intent extras the billing service answers with.
     */
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String ITEM_ID_LIST = "ITEM_ID_LIST";
    public static final String DETAILS_LIST = "DETAILS_LIST";
    public static final String BUY_INTENT = "BUY_INTENT";
    public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    public static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    /**
     * RESULT_OK is the store's success code; the other two are what the failure callbacks here
     * report when the problem is not a store answer.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_ERROR = 6;
    public static final int VERIFICATION_FAILED = -1003;

    /**
     * getSkuDetails is asked for at most this many skus per call.
     */
    private static final int SKU_DETAILS_BATCH = 20;
    /**
     * Milliseconds allowed for the catalogue GET.
     */
    private static final int HTTP_TIMEOUT = 20000;

    /**
     * Not final, because bindBillingService replaces it; getPackageName, purchaseItem and dispose
     * use whichever activity was set last.
     */
    private Activity activity;
    private final String publicRsaKey;
    private final int obfuscatorOffset;
    private final Logger logger;
    private final IabFactoryInterface.MarketType marketType;
    private final HttpRequestHelper httpRequestHelper;

    /**
     * Null until a bound service passes the support check, and again after a disconnect or
     * dispose; store calls made while it is null throw and end in each method's failure path.
     */
    private IInAppBillingService service;
    private ServiceConnection serviceConnection;
    /**
     * The listener of the buy flow in flight. onActivityResult clears it before answering, so a
     * repeated result is only logged.
     */
    private PurchaseItemListener purchaseListener;

    public IabManager(Activity activity, String publicRsaKey, int obfuscatorOffset, Logger logger, Bus bus,
                      IabFactoryInterface.MarketType marketType, HttpRequestHelper httpRequestHelper) {
        this.activity = activity;
        this.publicRsaKey = publicRsaKey;
        this.obfuscatorOffset = obfuscatorOffset;
        this.logger = logger;
        this.marketType = marketType;
        this.httpRequestHelper = httpRequestHelper;
    }

    /**
     * A manager that only fetches catalogues; Amazon's store is driven by its own SDK.
     */
    public static IabManager amazonIabManager(Activity activity, Logger logger, Bus bus, HttpRequestHelper httpRequestHelper) {
        // No key is given, so verifyPurchase answers false for anything this manager checks.
        return new IabManager(activity, null, 0, logger, bus, IabFactoryInterface.MarketType.AMAZON, httpRequestHelper);
    }

    /**
     * The listener hears once the service is bound and supports in-app items, or why not.
     */
    public void bindBillingService(Activity activity, final InitializeListener listener) {
        this.activity = activity;
        logger.d("Binding billing service for market " + marketType);
        // The listener hears the outcome from these callbacks once the system connects, not from
        // bindBillingService's return.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                IInAppBillingService connected = IInAppBillingService.Stub.asInterface(binder);
                if (connected == null) {
                    listener.onFailure("Billing service is not available.");
                    return;
                }
                int response;
                try {
                    // The check runs before service is set, so isInitialized stays false when
                    // in-app items are unsupported or the check throws.
                    response = connected.isBillingSupported(API_VERSION, getPackageName(), ITEM_TYPE_INAPP);
                } catch (Exception e) {
                    listener.onFailure("Billing support check failed: " + e);
                    return;
                }
                if (response != RESULT_OK) {
                    listener.onFailure("In-app billing is not supported. Response: " + response);
                    return;
                }
                service = connected;
                listener.onSuccess();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Clearing it makes isInitialized false, and later store calls take their failure
                // paths.
                service = null;
            }
        };
        Intent intent = new Intent(BIND_ACTION);
        // Setting the package limits the bind to the Play Store app.
        intent.setPackage(VENDING_PACKAGE);
        boolean bound;
        try {
            bound = activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            bound = false;
        }
        if (!bound) {
            // Dropped so dispose does not try to unbind a connection that never bound.
            serviceConnection = null;
            listener.onFailure("Billing service could not be bound.");
        }
    }

    public boolean isInitialized() {
        return service != null;
    }

    public void dispose() {
        // Unbinds only a connection that bindService accepted; a second call finds it null and
        // does nothing.
        if (serviceConnection != null) {
            activity.unbindService(serviceConnection);
        }
        serviceConnection = null;
        service = null;
    }

    public int getPurchaseIntentRequestCode() {
        return PURCHASE_REQUEST_CODE;
    }

    /**
     * Asks the store directly for the given skus. Items come back in the store's order with zero
     * chips and not consumable; updateChipsOfIabItems and updateConsumableInfo can fill these in.
     */
    public void queryInventory(List<SkuItem> skus, QueryInventoryListener listener) {
        List<String> skuNames = new ArrayList<String>(skus.size());
        for (SkuItem skuItem : skus) {
            skuNames.add(skuItem.getSku());
        }
        List<IabItem> items;
        try {
            items = querySkuDetails(skuNames);
        } catch (Exception e) {
            listener.onFailure("Sku details query failed: " + e.getMessage());
            return;
        }
        listener.onSuccess(items);
    }

    /**
     * The catalogue comes from the URL; the Play Store gives its texts and prices. Items the Play
     * Store does not sell are left out.
     */
    public void queryInventory(String skuFetchUrl, PaymentItemParser parser, final QueryInventoryListener listener) {
        fetchAndParseIabItems(skuFetchUrl, parser, new ParseIabItemListener() {
            @Override
            public void onSuccess(List<IabItem> iabItems) {
                List<IabItem> result = new ArrayList<IabItem>();
                try {
                    List<String> skuNames = new ArrayList<String>();
                    for (IabItem item : iabItems) {
                        skuNames.add(item.getSku());
                    }
                    // Each store detail is matched against every catalogue item with its sku, so
                    // result follows the store's order, and a sku listed twice in the catalogue
                    // appears twice. Chips and consumable flags set by the parser are kept; only
                    // texts and prices are overwritten.
                    for (IabItem details : querySkuDetails(skuNames)) {
                        for (IabItem item : iabItems) {
                            if (item.getSku().equals(details.getSku())) {
                                item.setTitle(details.getTitle());
                                item.setDescription(details.getDescription());
                                item.setMarketPrice(details.getMarketPrice());
                                item.setPriceAmountActual(details.getPriceAmountActual());
                                item.setCurrencyCode(details.getCurrencyCode());
                                result.add(item);
                            }
                        }
                    }
                } catch (Exception e) {
                    // One failing batch fails the whole query, and items already matched are
                    // dropped.
                    listener.onFailure("Sku details query failed: " + e.getMessage());
                    return;
                }
                listener.onSuccess(result);
            }

            @Override
            public void onFailed(Throwable cause) {
                listener.onFailure("Failed to fetch iab items: " + cause.getMessage());
            }
        });
    }

    /**
     * GETs the URL through HttpRequestHelper and hands a 200 answer's body to the parser.
     */
    public void fetchAndParseIabItems(String skuFetchUrl, final PaymentItemParser parser, final ParseIabItemListener listener) {
        Net.HttpRequest request = new Net.HttpRequest(Net.HttpMethods.GET);
        request.setUrl(skuFetchUrl);
        request.setTimeOut(HTTP_TIMEOUT);
        httpRequestHelper.sendHttpRequest(request, new Net.HttpResponseListener() {
            @Override
            public void handleHttpResponse(Net.HttpResponse httpResponse) {
                // The body is read before the status check. A non-200 status is then turned into
                // an exception, so it reaches onFailed through the same catch as a parser error.
                int status = httpResponse.getStatus().getStatusCode();
                String body = httpResponse.getResultAsString();
                List<IabItem> items;
                try {
                    if (status != 200) {
                        throw new Exception("Catalogue server answered " + status);
                    }
                    items = parser.parse(body);
                } catch (Exception e) {
                    listener.onFailed(e);
                    return;
                }
                listener.onSuccess(items);
            }

            @Override
            public void failed(Throwable t) {
                listener.onFailed(t);
            }

            @Override
            public void cancelled() {
                // A cancelled request is reported as a failure with its own message.
                listener.onFailed(new Exception("Catalogue request cancelled."));
            }
        });
    }

    private List<IabItem> querySkuDetails(List<String> skus) throws Exception {
        List<IabItem> items = new ArrayList<IabItem>();
        // Batches of SKU_DETAILS_BATCH: 45 skus give calls for indexes 0 to 19, 20 to 39 and 40 to
        // 44, with min keeping the last sublist in range. An empty list makes no call and returns
        // an empty list.
        for (int start = 0; start < skus.size(); start += SKU_DETAILS_BATCH) {
            Bundle query = new Bundle();
            query.putStringArrayList(ITEM_ID_LIST,
                    new ArrayList<String>(skus.subList(start, Math.min(skus.size(), start + SKU_DETAILS_BATCH))));
            Bundle details = service.getSkuDetails(API_VERSION, getPackageName(), ITEM_TYPE_INAPP, query);
            int response = details.getInt(RESPONSE_CODE);
            // Any non-OK batch aborts the whole query and discards the items already read.
            if (response != RESULT_OK) {
                throw new Exception("getSkuDetails answered " + response);
            }
            // Only skus listed in DETAILS_LIST become items; a missing JSON field throws and fails
            // the query.
            for (String json : details.getStringArrayList(DETAILS_LIST)) {
                JSONObject o = new JSONObject(json);
                IabItem item = new IabItem(o.getString("title"), o.getString("description"), o.getString("price"),
                        o.getString("productId"));
                // Micros become a plain decimal: 990000 at scale 6 is 0.990000, stripped to 0.99.
                // 10000000 strips to 1E+1, which toPlainString writes as 10.
                item.setPriceAmountActual(BigDecimal.valueOf(o.getLong("price_amount_micros"), 6)
                        .stripTrailingZeros().toPlainString());
                item.setCurrencyCode(o.getString("price_currency_code"));
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Starts the Play Store's buy flow; its answer comes through onActivityResult. The developer
     * payload comes back in the purchase data.
     */
    public void purchaseItem(String sku, PurchaseItemListener listener, String developerPayload) {
        try {
            Bundle buyBundle = service.getBuyIntent(API_VERSION, getPackageName(), sku, ITEM_TYPE_INAPP, developerPayload);
            int response = buyBundle.getInt(RESPONSE_CODE);
            // purchaseListener is set only once a buy intent exists, so a refusal leaves it
            // untouched.
            if (response != RESULT_OK) {
                listener.onFailure("Buy intent refused for " + sku, response);
                return;
            }
            PendingIntent pendingIntent = buyBundle.getParcelable(BUY_INTENT);
            // Stored before the flow starts so onActivityResult can find it. A second purchaseItem
            // before the result replaces this listener, which then hears nothing.
            purchaseListener = listener;
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), PURCHASE_REQUEST_CODE, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            // Any exception, including a null service or a missing intent, clears the stored
            // listener, so a late result is only logged.
            purchaseListener = null;
            listener.onFailure("Purchase could not start: " + e, RESULT_ERROR);
        }
    }

    /**
     * The Play Store's answer to the buy flow started by purchaseItem.
     */
    public void onActivityResult(int resultCode, Intent data) {
        // Taken and cleared first, so each stored listener is answered at most once.
        PurchaseItemListener listener = purchaseListener;
        purchaseListener = null;
        if (listener == null) {
            logger.w("Purchase result without a purchase in progress.");
            return;
        }
        if (data == null) {
            listener.onFailure("No purchase result data.", RESULT_ERROR);
            return;
        }
        // A missing response code is read as RESULT_OK, so in that case the activity result code
        // alone decides.
        int response = data.getIntExtra(RESPONSE_CODE, RESULT_OK);
        if (resultCode != Activity.RESULT_OK || response != RESULT_OK) {
            listener.onFailure("Purchase cancelled or failed. Result: " + resultCode, response);
            return;
        }
        String purchaseData = data.getStringExtra(INAPP_PURCHASE_DATA);
        String signature = data.getStringExtra(INAPP_DATA_SIGNATURE);
        // Verification comes before the JSON is read, so data with a bad or missing signature is
        // never parsed.
        if (!verifyPurchase(purchaseData, signature)) {
            listener.onFailure("Purchase signature verification failed.", VERIFICATION_FAILED);
            return;
        }
        String sku;
        try {
            // The sku reported on success is the one inside the signed data, not the one passed to
            // purchaseItem.
            sku = new JSONObject(purchaseData).getString("productId");
        } catch (Exception e) {
            listener.onFailure("Purchase data is unreadable.", RESULT_ERROR);
            return;
        }
        listener.onSuccess(sku, purchaseData, signature, response);
    }

    /**
     * The purchases the store holds for the user whose signature checks out. Empty when the
     * store cannot be asked.
     */
    public List<OwnedItem> queryOwnedItems() {
        List<OwnedItem> ownedItems = new ArrayList<OwnedItem>();
        String continuationToken = null;
        try {
            // Pages through the store's purchases. Each call passes the token from the previous
            // page, null on the first call, and the loop ends when no token or an empty one comes
            // back.
            do {
                Bundle owned = service.getPurchases(API_VERSION, getPackageName(), ITEM_TYPE_INAPP, continuationToken);
                int response = owned.getInt(RESPONSE_CODE);
                // A non-OK page stops paging but keeps what earlier pages returned.
                if (response != RESULT_OK) {
                    logger.w("getPurchases answered " + response);
                    break;
                }
                List<String> skus = owned.getStringArrayList(INAPP_PURCHASE_ITEM_LIST);
                List<String> data = owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
                List<String> signatures = owned.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
                // The three lists are read in parallel by index, so entry i of each belongs to the
                // same purchase.
                for (int i = 0; i < skus.size(); i++) {
                    if (verifyPurchase(data.get(i), signatures.get(i))) {
                        ownedItems.add(new OwnedItem(skus.get(i), data.get(i), signatures.get(i)));
                    } else {
                        logger.w("Owned item with a bad signature skipped: " + skus.get(i));
                    }
                }
                continuationToken = owned.getString(INAPP_CONTINUATION_TOKEN);
            } while (continuationToken != null && continuationToken.length() > 0);
        } catch (Exception e) {
            // Any exception, including one from a null service, ends paging and returns what was
            // collected so far.
            logger.w("Failed to query owned items.", e);
        }
        return ownedItems;
    }

    public void consumeOwnedItem(OwnedItem ownedItem) {
        try {
            JSONObject purchase = new JSONObject(ownedItem.getData());
            // The token is read from purchaseToken, else from token, else it is the empty string.
            String token = purchase.optString("purchaseToken", purchase.optString("token"));
            // Failures are only logged; callers get no result from this method.
            int response = service.consumePurchase(API_VERSION, getPackageName(), token);
            if (response == RESULT_OK) {
                logger.d("Consumed " + ownedItem.getSku());
            } else {
                logger.w("Consuming " + ownedItem.getSku() + " failed. Response: " + response);
            }
        } catch (Exception e) {
            logger.w("Consuming " + ownedItem.getSku() + " failed.", e);
        }
    }

    /**
     * Consumes the purchase only when the item is known to be consumable.
     */
    public void consumeOwnedItem(OwnedItem ownedItem, IabItem item) {
        // A null item counts as unknown and is never consumed.
        if (item == null || !item.isConsumable()) {
            logger.d("Not consuming non-consumable or unknown item " + ownedItem.getSku());
            return;
        }
        consumeOwnedItem(ownedItem);
    }

    private boolean verifyPurchase(String data, String signature) {
        // With no key, an empty key, or missing data or signature, the answer is false without any
        // crypto.
        if (publicRsaKey == null || publicRsaKey.length() == 0 || data == null || signature == null) {
            return false;
        }
        try {
            // The key is Base64 of an X.509 encoded public key and is parsed again on each check.
            // The signature is SHA1withRSA over the UTF-8 bytes of the data exactly as received.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(publicRsaKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(data.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            logger.w("Signature check failed.", e);
            return false;
        }
    }

    private String getPackageName() {
        return activity.getPackageName();
    }

    /**
     * Items with no matching sku keep their chips; the int coin count is widened to long.
     */
    public static void updateChipsOfIabItems(List<IabItem> items, List<SkuItem> skus) {
        for (IabItem item : items) {
            SkuItem skuItem = findSkuItem(skus, item.getSku());
            if (skuItem != null) {
                item.setChips(skuItem.getCoin());
            }
        }
    }

    /**
     * Items with no matching sku keep their consumable flag, which is false unless set.
     */
    public static void updateConsumableInfo(List<IabItem> items, List<SkuItem> skus) {
        for (IabItem item : items) {
            SkuItem skuItem = findSkuItem(skus, item.getSku());
            if (skuItem != null) {
                item.setConsumable(skuItem.isConsumable());
            }
        }
    }

    /**
     * Cheapest first by the bare price amount; items without a readable amount go last.
     */
    public static void sortIabItems(List<IabItem> items) {
        Collections.sort(items, new Comparator<IabItem>() {
            @Override
            public int compare(IabItem a, IabItem b) {
                BigDecimal amountA = amountOf(a);
                BigDecimal amountB = amountOf(b);
                // Null amounts go last: a null a gives 1 and sorts after b, a null b gives -1, and
                // two nulls compare equal. For example "1.99", null, "0.99" sorts to "0.99",
                // "1.99", null.
                if (amountA == null || amountB == null) {
                    return amountA == null ? (amountB == null ? 0 : 1) : -1;
                }
                return amountA.compareTo(amountB);
            }
        });
    }

    private static BigDecimal amountOf(IabItem item) {
        try {
            // An unset amount throws on null and an unparsable one throws on format; both give
            // null.
            return new BigDecimal(item.getPriceAmountActual());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Linear search; the first SkuItem with an equal sku wins, and later duplicates are ignored.
     */
    private static SkuItem findSkuItem(List<SkuItem> skus, String sku) {
        for (SkuItem skuItem : skus) {
            if (skuItem.getSku().equals(sku)) {
                return skuItem;
            }
        }
        return null;
    }
}
