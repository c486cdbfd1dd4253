/*
 * Connects the app to store in-app billing through an IabManager. One of three
 * initializePurchaseService variants binds the billing service and then loads products into the
 * shared inventory cache: from a URL and parser, from a CRM product list, or from a given SKU
 * list. When inventory arrives, the code scans owned items. Consumable ones are verified through
 * purchaseVerifierInterface and consumed, while non-consumable ones are kept for restore().
 * purchase() starts the store flow; on success it builds a PurchaseSuccessEvent with the order id,
 * verifies it, and consumes the item unless verification errors. Every verification outcome is
 * posted on the Otto bus as a PurchaseVerificationEvent, and manager exists only after
 * initialization has run.
 */
package net.renroria.mobile.android.inappbilling;

import android.app.Activity;
import android.content.Intent;

import com.squareup.otto.Bus;

import java.util.ArrayList;
import java.util.List;

import net.renroria.mobile.android.buildinfo.ApplicationBuildInterface;
import net.renroria.mobile.android.inappbilling.crm.CrmPaymentApi;
import net.renroria.mobile.android.inappbilling.crm.CrmPaymentApiImpl;
import net.renroria.mobile.android.inappbilling.crm.CrmPaymentApiListener;
import net.renroria.mobile.android.inappbilling.crm.CrmPaymentModel;
import net.renroria.mobile.android.inappbilling.crm.IabProduct;
import net.renroria.mobile.android.inappbilling.events.PurchaseFailureEvent;
import net.renroria.mobile.android.inappbilling.events.PurchaseSuccessEvent;
import net.renroria.mobile.android.inappbilling.verify.PurchaseBundle;
import net.renroria.mobile.android.inappbilling.verify.PurchaseVerificationEvent;
import net.renroria.mobile.android.inappbilling.verify.PurchaseVerifierInterface;
import net.renroria.mobile.android.log.Logger;
import net.renroria.mobile.android.net.HttpRequestHelper;
import net.renroria.mobile.android.newbilling.IabItem;
import net.renroria.mobile.android.newbilling.IabManager;
import net.renroria.mobile.android.newbilling.OwnedItem;
import net.renroria.mobile.android.newbilling.SkuItem;
import net.renroria.mobile.android.util.http.AsyncHttpInterface;
import net.renroria.mobile.android.util.http.GdxHttpInterface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds billing state for one activity: the manager, the cached inventory and the owned
 * non-consumables found by scans.
 */
public class AndroidIab extends AndroidIabBase {

    /**
     * Key in an owned item's purchase JSON whose string value is the PurchaseBundle JSON that
     * purchase() sent as developer payload; the retry and restore paths read it back to rebuild
     * the bundle.
     */
    public static final String BUNDLE_KEY_DEVELOPER_PAYLOAD = "developerPayload";

    /**
     * Null until an initializePurchaseService variant runs; onDestroy and onActivityResult check
     * for null, but the other methods assume it is set.
     */
    private IabManager manager;

    /**
     * Both values are handed unchanged to each IabManager built during initialization.
     */
    private String publicRsaKey;
    private int obfuscatorOffset;

    /**
     * Filled by both queryInventory variants, which append on every query and never clear, so a
     * SKU can appear more than once and lookups return the first match.
     */
    private List<IabItem> inventory = new ArrayList<IabItem>();
    /**
     * Each retry pass adds the owned items not yet listed, and nothing here removes entries.
     * restore() takes items from it.
     */
    private List<OwnedItem> nonConsumableItems = new ArrayList<OwnedItem>();

    /**
     * Only assigned here, so every IabManager this class creates gets GOOGLE.
     */
    private IabFactoryInterface.MarketType marketType = IabFactoryInterface.MarketType.GOOGLE;

    private PurchaseVerifierInterface purchaseVerifierInterface;

    /**
     * Used only to build the CrmPaymentApi for the CRM initialization path.
     */
    private AsyncHttpInterface asyncHttpInterface = new GdxHttpInterface();
    private HttpRequestHelper httpRequestHelper;
    private ApplicationBuildInterface buildInterface;

    public AndroidIab(Bus eventBus, Logger logger, String publicRsaKey, int obfuscatorOffset,
                      PurchaseVerifierInterface purchaseVerifierInterface, ApplicationBuildInterface buildInterface,
                      HttpRequestHelper httpRequestHelper) {
        super(eventBus, logger);
        this.publicRsaKey = publicRsaKey;
        this.obfuscatorOffset = obfuscatorOffset;
        this.purchaseVerifierInterface = purchaseVerifierInterface;
        this.buildInterface = buildInterface;
        this.httpRequestHelper = httpRequestHelper;
    }

    @Override
    public void onCreate(Activity activity) {
        super.onCreate(activity);
    }

    /**
     * Sorts each item the store reports as owned by the cached inventory: unknown SKUs get a
     * one-item inventory query, consumables are re-verified and consumed, and non-consumables are
     * recorded for restore. Each item has its own try block, so a bad purchase JSON or verifier
     * error skips only that item. Runs after every successful inventory load and on refresh().
     */
    public void startRetryProcessForOwnedItems() {
        logger.d("Querying owned items...");
        List<OwnedItem> ownedItems = manager.queryOwnedItems();

        if (ownedItems.isEmpty()) {
            logger.d("There is not any owned items.");
            return;
        }

        IabItem inventoryItem;
        for (final OwnedItem ownedItem : ownedItems) {
            try {
                logger.d("Owned Item : " + ownedItem);

                inventoryItem = findInventoryItem(ownedItem.getSku());
                logger.d("Inventory Item : " + inventoryItem);

                // The EMPTY_ITEM sentinel, not null, marks a SKU that is missing from the cache.
                if (inventoryItem.isEmpty()) {
                    startVerificationFlowForNonInventoryItem(ownedItem);
                    continue;
                }

                if (inventoryItem.isConsumable()) {
                    startVerificationFlowForOwnedItem(ownedItem);
                } else {
                    logger.d("Update restorableItems with : " + inventoryItem);
                    // The contains check relies on OwnedItem equality, so repeated scans from
                    // refresh() do not list the same purchase twice.
                    if (!nonConsumableItems.contains(ownedItem)) {
                        nonConsumableItems.add(ownedItem);
                    }
                }
            } catch (Exception e) {
                log("Failed to start verification flow for " + ownedItem, e);
            }
        }
    }

    /**
     * Only if the store reports the single unknown SKU as consumable is the item verified;
     * otherwise it is neither verified nor added to nonConsumableItems. The query goes through the
     * public queryInventory, so its result is also appended to inventory.
     */
    private void startVerificationFlowForNonInventoryItem(final OwnedItem ownedItem) {
        SkuItem skuItem = new SkuItem(ownedItem.getSku());
        List<SkuItem> skuItems = new ArrayList<SkuItem>(1);
        skuItems.add(skuItem);
        queryInventory(skuItems, new IabManager.QueryInventoryListener() {
            @Override
            public void onSuccess(List<IabItem> result) {
                try {
                    // Only the first result is examined, since the query asked for one SKU.
                    if (!result.isEmpty()) {
                        IabItem item = result.get(0);
                        if (item.isConsumable()) {
                            startVerificationFlowForOwnedItem(ownedItem);
                        }
                    }
                } catch (Exception e) {
                    logger.e("Failed to handle inventory (startVerificationFlowForNonInventoryItem)", e);
                }
            }

            @Override
            public void onFailure(String reason) {
                logger.w("queryInventory failed (startVerificationFlowForNonInventoryItem) " + reason);
            }
        });
    }

    /**
     * Returns IabItem.EMPTY_ITEM rather than null so the caller can test isEmpty() directly.
     */
    private IabItem findInventoryItem(String sku) {
        for (IabItem iabItem : inventory) {
            if (sku.equals(iabItem.getSku()))
                return iabItem;
        }
        return IabItem.EMPTY_ITEM;
    }

    private void consumeOwnedItem(final OwnedItem ownedItem) {
        manager.consumeOwnedItem(ownedItem);
    }

    /**
     * Rebuilds the original purchase from the stored purchase JSON: the developerPayload string is
     * parsed back into a PurchaseBundle and marked as a retry. A missing key or malformed JSON
     * throws, and both callers catch and log it.
     */
    private void startVerificationFlowForOwnedItem(final OwnedItem ownedItem) throws Exception {
        JSONObject jsonObject = new JSONObject(ownedItem.getData());

        PurchaseBundle purchaseBundle = PurchaseBundle.fromJson(jsonObject.getString(BUNDLE_KEY_DEVELOPER_PAYLOAD));
        logger.d("Payload for owned item : " + jsonObject.getString(BUNDLE_KEY_DEVELOPER_PAYLOAD));
        purchaseBundle.setRetryPurchase(true);

        final PurchaseSuccessEvent purchaseSuccessEvent = new PurchaseSuccessEvent.PurchaseSuccessEventBuilder(ownedItem.getSku(),
                ownedItem.getSignature(), purchaseBundle).json(ownedItem.getData()).paymentType(PaymentType.PLAY_STORE).build();

        // If the purchase JSON has no orderId, PB_ORDER_ID is stored as an empty string.
        final String orderId = readOrderIdFromPurchaseDataJson(ownedItem.getData());
        purchaseSuccessEvent.getPurchaseBundle().getBundleData().put("PB_ORDER_ID", orderId);

        // Verified, failed and already-verified outcomes all consume the item before posting; only
        // onError posts without consuming. The true argument marks these events as coming from the
        // retry path.
        purchaseVerifierInterface.verify(purchaseSuccessEvent, new PurchaseVerifierInterface.VerificationListener() {
            @Override
            public void onVerificationSuccess() {
                consumeOwnedItem(ownedItem);
                bus.post(PurchaseVerificationEvent.success(purchaseSuccessEvent, true));
            }

            @Override
            public void onVerificationFailed() {
                consumeOwnedItem(ownedItem);
                bus.post(PurchaseVerificationEvent.failed(purchaseSuccessEvent, true));
            }

            @Override
            public void onAlreadyVerified() {
                consumeOwnedItem(ownedItem);
                bus.post(PurchaseVerificationEvent.alreadyVerified(purchaseSuccessEvent, true));
            }

            @Override
            public void onError(Throwable t) {
                bus.post(PurchaseVerificationEvent.error(purchaseSuccessEvent, t, true));
            }
        });
    }

    @Override
    public void onDestroy() {
        // Disposes only when initialization produced an initialized manager, since onDestroy can
        // come without any init call.
        if (manager != null && manager.isInitialized()) {
            manager.dispose();
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean purchaseFlow = false;

        // Returns true only when requestCode matches the manager's purchase request code and the
        // result was forwarded; any other code is left for the caller to handle.
        if (manager != null && manager.getPurchaseIntentRequestCode() == requestCode) {
            manager.onActivityResult(resultCode, data);
            purchaseFlow = true;
        }
        return purchaseFlow;
    }

    /**
     * Serves both fresh purchases and restores. The price comes from the cached item and stays
     * empty when the SKU is not cached; that possibly-null item is also passed when consuming.
     * Events from here carry false as the retry flag.
     */
    private void startVerificationFlow(final PurchaseBundle purchaseBundle, final String sku, final String data, final String signature) {
        final IabItem item = getCachedItemDetails(sku);
        logger.d("Cached Inventory item to purchase " + item);
        String price = "";
        if (item != null)
            price = item.getMarketPrice();
        logger.d("Purchase success. Purchase data : " + data);

        final PurchaseSuccessEvent purchaseSuccessEvent = new PurchaseSuccessEvent.PurchaseSuccessEventBuilder(sku,
                signature, purchaseBundle)
                .json(data)
                .price(price)
                .paymentType(PaymentType.PLAY_STORE)
                .build();

        String orderId = readOrderIdFromPurchaseDataJson(data);
        purchaseSuccessEvent.getPurchaseBundle().getBundleData().put("PB_ORDER_ID", orderId);

        purchaseVerifierInterface.verify(purchaseSuccessEvent, new PurchaseVerifierInterface.VerificationListener() {
            @Override
            public void onVerificationSuccess() {
                manager.consumeOwnedItem(new OwnedItem(sku, data, signature), item);
                bus.post(PurchaseVerificationEvent.success(purchaseSuccessEvent, false));
            }

            @Override
            public void onVerificationFailed() {
                manager.consumeOwnedItem(new OwnedItem(sku, data, signature), item);
                bus.post(PurchaseVerificationEvent.failed(purchaseSuccessEvent, false));
            }

            @Override
            public void onAlreadyVerified() {
                manager.consumeOwnedItem(new OwnedItem(sku, data, signature), item);
                bus.post(PurchaseVerificationEvent.alreadyVerified(purchaseSuccessEvent, false));
            }

            @Override
            public void onError(Throwable t) {
                bus.post(PurchaseVerificationEvent.error(purchaseSuccessEvent, t, false));
            }
        });
    }

    /**
     * For example, data {"orderId":"A1"} gives A1, and unparsable data or data without an orderId
     * key gives an empty string.
     */
    private String readOrderIdFromPurchaseDataJson(String data) {
        String result = "";
        try {
            JSONObject jsonObject = new JSONObject(data);
            result = jsonObject.getString("orderId");
        } catch (JSONException e) {
            // missing or invalid order id yields an empty string
        }
        return result;
    }

    @Override
    public void purchase(String sku, final PurchaseBundle purchaseBundle) {
        manager.purchaseItem(sku, new IabManager.PurchaseItemListener() {
            @Override
            public void onSuccess(String sku, String data, String signature, int responseCode) {
                startVerificationFlow(purchaseBundle, sku, data, signature);
            }

            @Override
            public void onFailure(String reason, int responseCode) {
                log("Purchase failed. Reason: " + reason + " responseCode : " + responseCode);
                PurchaseFailureEvent failureEvent = new PurchaseFailureEvent(reason, PaymentType.PLAY_STORE);
                bus.post(PurchaseVerificationEvent.unsuccessfulPurchase(failureEvent, false));
            }
        }, getDeveloperPayload(purchaseBundle));
    }

    /**
     * Start the query process
     *
     * @param skus     List of {@link SkuItem}s to be queried for.
     * @param listener Listener that will fire when the query is complete.
     */
    @Override
    public void queryInventory(final List<SkuItem> skus, final IabManager.QueryInventoryListener listener) {
        logger.d("Requesting inventory...");

        manager.queryInventory(skus, new IabManager.QueryInventoryListener() {
            @Override
            public void onSuccess(List<IabItem> result) {
                // The result is passed through IabManager's update and sort helpers with the
                // requested skus before it is cached and returned; the URL-based overload below
                // skips these steps.
                IabManager.updateChipsOfIabItems(result, skus);
                IabManager.sortIabItems(result);
                IabManager.updateConsumableInfo(result, skus);
                // The listener receives the same item objects that are stored in inventory.
                inventory.addAll(result);
                logger.d("Inventory received. There are " + result.size() + " items.");
                for (IabItem item : result) {
                    logger.d("Inventory item : "
                            + item.getSku() + " : " +
                            item.getDescription() + " : " +
                            item.getMarketPrice() + " : " +
                            item.isConsumable());
                }
                listener.onSuccess(result);
            }

            @Override
            public void onFailure(String reason) {
                log("Failed to query inventory. Reason: " + reason);
                listener.onFailure(reason);
            }
        });
    }

    /**
     * Overload used by URL-based initialization: manager takes the URL and parser, and the result
     * is cached and returned as is, without the sort or update helpers.
     */
    private void queryInventory(final String skuFetchUrl, final IabManager.PaymentItemParser paymentsParser, final IabManager.QueryInventoryListener listener) {
        logger.d("Requesting inventory...");

        manager.queryInventory(skuFetchUrl, paymentsParser, new IabManager.QueryInventoryListener() {
            @Override
            public void onSuccess(List<IabItem> result) {
                inventory.addAll(result);
                logger.d("Inventory received. There are " + result.size() + " items.");
                for (IabItem item : result) {
                    logger.d("Inventory item : "
                            + item.getSku() + " : " +
                            item.getDescription() + " : " +
                            item.getMarketPrice());
                }
                listener.onSuccess(result);
            }

            @Override
            public void onFailure(String reason) {
                log("Failed to query inventory. Reason: " + reason);
                listener.onFailure(reason);
            }
        });
    }

    @Override
    public IabItem getCachedItemDetails(String sku) {
        for (IabItem iabItem : inventory) {
            if (iabItem.getSku().equals(sku)) {
                return iabItem;
            }
        }
        return null;
    }

    @Override
    public void initializePurchaseService(final String skuFetchUrl, final IabManager.PaymentItemParser paymentsParser, final IabManager.QueryInventoryListener applicationListener) {
        bus.register(this);

        IabManager.InitializeListener initListener = new IabManager.InitializeListener() {
            @Override
            public void onSuccess() {
                log("IabManager successfully initialized.");
                // createInventoryListener starts the owned-item scan before it notifies the
                // application.
                queryInventory(skuFetchUrl, paymentsParser, createInventoryListener(applicationListener));
            }

            @Override
            public void onFailure(String reason) {
                log("IabManager failed to initialize. Reason: " + reason);
                if (applicationListener != null) {
                    applicationListener.onFailure("IabManager failed to initialize. Reason: " + reason);
                }
            }
        };

        manager = new IabManager(activity, publicRsaKey, obfuscatorOffset, logger, bus, marketType,
                httpRequestHelper);
        manager.bindBillingService(activity, initListener);
    }

    @Override
    public void initializePurchaseService(final String userId, final String apiKey, final InAppBillingListener listener) {
        bus.register(this);

        IabManager.InitializeListener initListener = new IabManager.InitializeListener() {
            @Override
            public void onSuccess() {
                log("IabManager successfully initialized.");

                CrmPaymentApi crmPaymentApi = initializeCrmPaymentApi();
                crmPaymentApi.fetchProducts(userId, apiKey, new CrmPaymentApiListener() {
                    @Override
                    public void onFailure(Throwable t) {
                        listener.onFailure("Failed to fetch CrmPaymentApi products. " + t.getMessage());
                        log("Failed to fetch CrmPaymentApi products.", t);
                    }

                    @Override
                    public void onSuccess(final List<IabProduct> products) {
                        queryInventory(CrmPaymentModel.getAsSkuItems(products), new IabManager.QueryInventoryListener() {
                            @Override
                            public void onSuccess(List<IabItem> result) {
                                // Must run before listener.onSuccess so callers see merged items;
                                // the items are changed in place, and they are the same objects
                                // held in inventory.
                                mergeCrmProductsAndLocalIabItems(products, result);

                                startRetryProcessForOwnedItems();

                                listener.onSuccess(result);

                                log("Iab items ready (crm) : " + result);
                            }

                            @Override
                            public void onFailure(String reason) {
                                listener.onFailure(reason);
                                log("Query inventory failed (crm) : " + reason);
                            }
                        });
                    }
                });
            }

            @Override
            public void onFailure(String reason) {
                log("IabManager failed to initialize. Reason: " + reason);
                if (listener != null) {
                    listener.onFailure("IabManager failed to initialize. Reason: " + reason);
                }
            }
        };

        manager = new IabManager(activity, publicRsaKey, obfuscatorOffset, logger, bus, marketType,
                httpRequestHelper);
        manager.bindBillingService(activity, initListener);
    }

    private CrmPaymentApi initializeCrmPaymentApi() {
        CrmPaymentApi crmPaymentApi = new CrmPaymentApiImpl(logger, asyncHttpInterface);
        // Test mode follows the debug flag, so debug builds use the CRM API in test mode.
        crmPaymentApi.enableTestMode(buildInterface.isDebug());
        return crmPaymentApi;
    }

    /**
     * Compares each store SKU with each product name; for example, 3 items and 4 products make 12
     * comparisons, and an item merges every product whose name matches.
     */
    private void mergeCrmProductsAndLocalIabItems(List<IabProduct> products, List<IabItem> result) {
        for (IabItem iabItem : result) {
            for (IabProduct product : products) {
                if (iabItem.getSku().equals(product.getName())) {
                    iabItem.mergeProduct(product);
                }
            }
        }
    }

    @Override
    public void initializePurchaseService(final List<SkuItem> skus, final IabManager.QueryInventoryListener applicationListener) {
        bus.register(this);

        IabManager.InitializeListener initListener = new IabManager.InitializeListener() {
            @Override
            public void onSuccess() {
                log("IabManager successfully initialized.");
                queryInventory(skus, createInventoryListener(applicationListener));
            }

            @Override
            public void onFailure(String reason) {
                log("IabManager failed to initialize. Reason: " + reason);
                if (applicationListener != null) {
                    applicationListener.onFailure("IabManager failed to initialize. Reason: " + reason);
                }
            }
        };

        manager = new IabManager(activity, publicRsaKey, obfuscatorOffset, logger, bus, marketType,
                httpRequestHelper);
        manager.bindBillingService(activity, initListener);
    }


    /**
     * Wraps the application listener so each successful load starts the owned-item scan first; a
     * null application listener is allowed and is simply not notified.
     */
    private IabManager.QueryInventoryListener createInventoryListener(final IabManager.QueryInventoryListener applicationListener) {
        return new IabManager.QueryInventoryListener() {
            @Override
            public void onSuccess(List<IabItem> result) {
                startRetryProcessForOwnedItems();

                if (applicationListener != null) {
                    applicationListener.onSuccess(result);
                    log("Iab Items are ready : " + result);
                }
            }

            @Override
            public void onFailure(String reason) {
                if (applicationListener != null) {
                    log("Failed to get iab items " + reason);
                    applicationListener.onFailure(reason);
                }
            }
        };
    }

    /**
     * If serialization throws, the purchase still proceeds, with an empty payload.
     */
    private String getDeveloperPayload(PurchaseBundle purchaseBundle) {
        String payload = "";
        try {
            payload = purchaseBundle.toJson();
        } catch (Exception e) {
            // ignore
        }
        return payload;
    }

    @Override
    public List<OwnedItem> getNonConsumableItems() {
        // Returns the live list rather than a copy, so callers see later additions from refresh().
        return nonConsumableItems;
    }

    @Override
    public void restore(OwnedItem item) {
        logger.d("Restore owned item :  " + item);
        try {
            JSONObject jsonObject = new JSONObject(item.getData());
            PurchaseBundle bundle = PurchaseBundle.fromJson(jsonObject.getString(BUNDLE_KEY_DEVELOPER_PAYLOAD));
            startVerificationFlow(bundle, item.getSku(), item.getData(), item.getSignature());
        } catch (Exception e) {
            log("Restore couldn't completed", e);
        }
    }

    @Override
    public void refresh() {
        startRetryProcessForOwnedItems();
    }

    /**
     * Plain messages are logged at debug level, and messages with a throwable at warning level.
     */
    private void log(String s) {
        logger.d(s);
    }

    private void log(String s, Throwable t) {
        logger.w(s, t);
    }
}
