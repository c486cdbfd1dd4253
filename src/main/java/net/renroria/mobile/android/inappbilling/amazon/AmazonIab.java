/*
 * Wraps the Amazon in-app purchasing service behind the app's billing base class and receives
 * every store callback as its PurchasingListener. Initialization gathers SKUs, from a given list
 * or from a fetched campaign list, plus the SKUs of stored receipt files, then requests user data.
 * The user-data callback then requests product data and purchase updates, so the calls run as a
 * chain. Product data becomes sorted, cached IabItems handed to the inventory listener. Each
 * purchased or restored receipt is written to or read from receipt files, verified, fulfilled with
 * Amazon and reported on the event bus.
 */
package net.renroria.mobile.android.inappbilling.amazon;

import android.app.Activity;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.squareup.otto.Bus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.renroria.mobile.android.buildinfo.ApplicationBuildInterface;
import net.renroria.mobile.android.inappbilling.AndroidIabBase;
import net.renroria.mobile.android.inappbilling.IabFactoryInterface;
import net.renroria.mobile.android.inappbilling.InAppBillingListener;
import net.renroria.mobile.android.inappbilling.PaymentType;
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

/**
 * Amazon In App Billing Wrapper
 */
public class AmazonIab extends AndroidIabBase implements PurchasingListener {

    /**
     * SKUs sent to getProductData once user data arrives; the set only grows, from initialization
     * and from stored receipt files, and repeated SKUs collapse into one entry.
     */
    private Set<String> productSkus = new HashSet<String>();
    /**
     * Items keyed by SKU, filled from each successful product data response; a later response
     * overwrites entries with the same SKU, and createPurchaseSuccessEvent reads prices from here.
     */
    private Map<String, IabItem> cachedIabItems = new ConcurrentHashMap<String, IabItem>();
    /**
     * Entitlements that passed or had already passed verification in this session;
     * getNonConsumableItems hands out this list itself, not a copy.
     */
    private List<OwnedItem> entitledItems = new ArrayList<OwnedItem>();

    private IabManager iabManager;
    /**
     * Set only by the URL-based initialization; while non-null, product data is merged into these
     * items instead of building fresh ones.
     */
    private List<IabItem> campaignIabItems;
    /**
     * The most recently supplied listener receives every later product data result and every user
     * data or purchase update failure.
     */
    private IabManager.QueryInventoryListener queryInventoryListener;
    private IabFactoryInterface.MarketType marketType = IabFactoryInterface.MarketType.AMAZON;

    /**
     * Both values stay null until a successful user data response stores them.
     */
    private String amazonUserId;
    private String marketPlace;
    private ApplicationBuildInterface buildInterface;
    /**
     * Created during initialization and needed before refresh or any receipt handling; it keeps
     * each receipt with its bundle so an unfinished purchase can be replayed later as a retry.
     */
    private IReceiptFiles receiptFiles;
    private PurchaseVerifierInterface purchaseVerifierInterface;
    private HttpRequestHelper httpRequestHelper;
    /**
     * Bundle of the purchase in flight; only one is held, so a second purchase started before the
     * first response replaces it.
     */
    private PurchaseBundle currentBundle;

    // ================================================================================
    // Public Methods
    // ================================================================================

    public AmazonIab(Bus bus, Logger logger, PurchaseVerifierInterface purchaseVerifierInterface, ApplicationBuildInterface buildInterface, HttpRequestHelper httpRequestHelper) {
        super(bus, logger);
        this.buildInterface = buildInterface;
        this.purchaseVerifierInterface = purchaseVerifierInterface;
        this.httpRequestHelper = httpRequestHelper;
    }

    /**
     * Registers this object for all Amazon callbacks; the super call runs first because it
     * supplies the activity used here and by initialization.
     */
    @Override
    public void onCreate(Activity activity) {
        super.onCreate(activity);
        PurchasingService.registerListener(this.activity, this);
    }

    /**
     * The result arrives asynchronously in onPurchaseResponse, which pairs the receipt with the
     * bundle stored here.
     */
    @Override
    public void purchase(String itemId, PurchaseBundle bundle) {
        debug("Purchasing itemId " + itemId);
        currentBundle = bundle;
        PurchasingService.purchase(itemId);
    }

    /**
     * Returns null until a product data response containing that SKU has been cached.
     */
    @Override
    public IabItem getCachedItemDetails(String itemId) {
        return cachedIabItems.get(itemId);
    }

    /**
     * Needs onCreate to have run, since the activity is used. The given SKUs and the SKUs of
     * stored receipts are collected, then getUserData starts the callback chain that ends in
     * onProductDataResponse.
     */
    @Override
    public void initializePurchaseService(List<SkuItem> skuItems, IabManager.QueryInventoryListener queryInventoryListener) {
        this.queryInventoryListener = queryInventoryListener;
        // Receipt files must exist before updateProductSkusWithRetryFiles reads their SKU set.
        receiptFiles = new ReceiptFiles(buildInterface.getPackageName(), logger);
        for (SkuItem skuItem : skuItems) {
            productSkus.add(skuItem.getSku());
        }
        updateProductSkusWithRetryFiles();

        debug("Initializing purchasing service... SandboxMode : " + PurchasingService.IS_SANDBOX_MODE);
        this.iabManager = IabManager.amazonIabManager(activity, logger, bus, httpRequestHelper);
        PurchasingService.getUserData();
    }

    /**
     * Fetches campaign items from the URL first; only on success does the Amazon chain start, and
     * on failure the listener gets the URL and cause while no Amazon request is made.
     */
    @Override
    public void initializePurchaseService(final String skuFetchUrl, final IabManager.PaymentItemParser itemParser, final IabManager.QueryInventoryListener queryInventoryListener) {
        this.queryInventoryListener = queryInventoryListener;
        receiptFiles = new ReceiptFiles(buildInterface.getPackageName(), logger);
        this.iabManager = IabManager.amazonIabManager(activity, logger, bus, httpRequestHelper);
        iabManager.fetchAndParseIabItems(skuFetchUrl, itemParser, new IabManager.ParseIabItemListener() {
            @Override
            public void onSuccess(List<IabItem> parsedIabItems) {
                // Keeping the parsed list makes later product data merge into these same objects.
                campaignIabItems = parsedIabItems;
                for (IabItem iabItem : parsedIabItems) {
                    productSkus.add(iabItem.getSku());
                }
                // Adding SKUs from stored receipts gets product data, and so a cached price, for
                // purchases still awaiting a retry.
                updateProductSkusWithRetryFiles();
                PurchasingService.getUserData();
            }

            @Override
            public void onFailed(Throwable cause) {
                AmazonIab.this.queryInventoryListener.onFailure("Failed to fetch iab items from " + skuFetchUrl + ", " + cause.getMessage());
            }
        });
    }

    /**
     * This variant does nothing for the Amazon store.
     */
    @Override
    public void initializePurchaseService(String userId, String apiKey, InAppBillingListener listener) {

    }

    /**
     * Without these SKUs a retried receipt would find no cached item when its success event is
     * built.
     */
    private void updateProductSkusWithRetryFiles() {
        productSkus.addAll(receiptFiles.getSkuSet());
    }

    /**
     * An empty or null list fails at once without touching the stored listener. Otherwise the
     * listener is replaced and product data is requested directly, skipping user data; campaign
     * merging still applies if campaign items were loaded.
     */
    @Override
    public void queryInventory(List<SkuItem> skuItems, IabManager.QueryInventoryListener queryInventoryListener) {
        if (skuItems == null || skuItems.isEmpty()) {
            queryInventoryListener.onFailure("Sku list is empty.");
            return;
        }
        this.queryInventoryListener = queryInventoryListener;

        Set<String> skuSet = new HashSet<String>();
        for (SkuItem skuItem : skuItems) {
            skuSet.add(skuItem.getSku());
        }
        PurchasingService.getProductData(skuSet);
    }

    @Override
    public List<OwnedItem> getNonConsumableItems() {
        return entitledItems;
    }

    /**
     * Replays the stored receipt as a retry, so its bundle comes from the receipt files rather
     * than currentBundle.
     */
    @Override
    public void restore(OwnedItem item) {
        handleReceipt(item.getAmazonReceipt(), item.getAmazonUserData(), true);
    }

    /**
     * Re-runs the user data chain, which also pulls purchase updates; requires an earlier
     * initialization to have created the receipt files.
     */
    @Override
    public void refresh() {
        updateProductSkusWithRetryFiles();
        PurchasingService.getUserData();
    }

    // ================================================================================
    // OnGetUserDataResponse Implementation
    // ================================================================================

    @Override
    public void onUserDataResponse(UserDataResponse response) {
        // Second link of the chain; any status outside the handled cases is ignored without a
        // callback.
        final UserDataResponse.RequestStatus status = response.getRequestStatus();
        debug("onGetUserDataResponse: requestId (" + response.getRequestId()
                + ") userIdRequestStatus: " + status + ")");

        switch (status) {
            case SUCCESSFUL:
                debug("onUserDataResponse: get user id (" + response.getUserData().getUserId()
                        + ", marketplace (" + response.getUserData().getMarketplace() + ") ");

                // The two requests that follow answer separately, in onProductDataResponse and
                // onPurchaseUpdatesResponse; passing false asks Amazon only for purchase updates
                // since the last request rather than the full history.
                amazonUserId = response.getUserData().getUserId();
                marketPlace = response.getUserData().getMarketplace();

                // Request product data from Amazon
                PurchasingService.getProductData(productSkus);

                // Check for purchase updates for a new installation
                // OR re-installation on the same device
                PurchasingService.getPurchaseUpdates(false);
                break;
            // Either failure status reaches the inventory listener and no further requests are
            // made.
            case FAILED:
            case NOT_SUPPORTED:
                debug("onUserDataResponse failed, status code is " + status);
                queryInventoryListener.onFailure("onUserDataResponse failed, status code is " + status);
                break;
        }
    }

    // ================================================================================
    // OnProductDataResponse implementation
    // ================================================================================

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        // Final link of the chain for inventory: products become IabItems, are sorted, cached and
        // passed to the current listener.
        final ProductDataResponse.RequestStatus status = response.getRequestStatus();
        debug("onProductDataResponse: RequestStatus (" + status + ")");
        debug("onProductDataResponse: RequestStatus Content(" + response.toString() + ")");


        switch (status) {
            case SUCCESSFUL:
                debug("onProductDataResponse: successful. Unavailable Skus : " + response.getUnavailableSkus());
                final Map<String, Product> products = response.getProductData();
                List<IabItem> iabItems = new ArrayList<IabItem>();
                // Without campaign items each product yields a new IabItem; with them, a product
                // whose SKU matches a campaign item updates that item, and any other falls back to
                // a new one.
                for (Product product : products.values()) {
                    if (campaignIabItems == null) {
                        iabItems.add(toIabItem(product));
                    } else {
                        iabItems.add(toCampaignIabItem(product, campaignIabItems));
                    }
                }
                IabManager.sortIabItems(iabItems);
                debug("query inventory success. iab items : " + iabItems);
                // Caching happens before onSuccess so the listener can already call
                // getCachedItemDetails.
                cacheIabItems(iabItems);
                queryInventoryListener.onSuccess(iabItems);
                break;
            case FAILED:
            case NOT_SUPPORTED:
                debug("onProductDataResponse: failed");
                queryInventoryListener.onFailure("onProductDataResponse: failed");
                break;
        }
    }

    /**
     * Null or empty input leaves the cache untouched; entries for SKUs missing from this list are
     * kept.
     */
    private synchronized void cacheIabItems(List<IabItem> iabItems) {
        if (iabItems == null || iabItems.isEmpty()) return;

        for (IabItem item : iabItems) {
            cachedIabItems.put(item.getSku(), item);
        }
        logger.d("Cached IAB Items : " + cachedIabItems.keySet());
    }

    /**
     * Updates the matching campaign iab item with the store's price, title and description.
     * Falls back to a plain iab item if the product is not in the campaign item set.
     */
    private IabItem toCampaignIabItem(Product product, List<IabItem> campaignIabItems) {
        // The matching campaign item is changed in place and returned, so the stored campaign list
        // carries the store prices too; a price value of 0.99 in USD sets the market price to "USD
        // 0.99" and the actual amount to "0.99".
        for (IabItem iabItem : campaignIabItems) {
            if (iabItem.getSku().equals(product.getSku())) {
                String productCurrency = product.getPrice().getCurrency().getCurrencyCode();
                String productValue = product.getPrice().getValue().toString();
                iabItem.setMarketPrice(formatPriceWithCurrency(productValue, productCurrency));
                iabItem.setTitle(product.getTitle());
                iabItem.setDescription(product.getDescription());
                iabItem.setPriceAmountActual(productValue);
                iabItem.setCurrencyCode(productCurrency);
                return iabItem;
            }
        }
        return toIabItem(product);
    }

    // ================================================================================
    // onPurchaseResponse implementation
    // ================================================================================

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        // Handles the answer to purchase; ALREADY_PURCHASED is processed like a fresh success.
        final String requestId = response.getRequestId().toString();
        final String userId = response.getUserData().getUserId();
        final PurchaseResponse.RequestStatus status = response.getRequestStatus();
        debug("onPurchaseResponse: requestId (" + requestId + ") userId (" + userId
                + ") purchaseRequestStatus (" + status + ")");
        switch (status) {
            case SUCCESSFUL:
            case ALREADY_PURCHASED:
                // A receipt is handled as a fresh purchase, so it is saved with currentBundle; a
                // null receipt is only logged and no event is posted.
                Receipt receipt = response.getReceipt();
                if (receipt != null) {
                    debug("onPurchaseResponse: receipt json:" + receipt.toJSON());
                    handleReceipt(receipt, response.getUserData(), false);
                } else {
                    debug("Receipt is null");
                }
                break;
            case INVALID_SKU:
            case FAILED:
            case NOT_SUPPORTED:
                debug("onPurchaseResponse: failed. Notify application...");

                // Failure statuses post an unsuccessful verification event marked as not a retry;
                // currentBundle is left as it was.
                PurchaseFailureEvent purchaseFailureEvent = new PurchaseFailureEvent("purchase response status " + status, PaymentType.AMAZON_STORE);
                bus.post(PurchaseVerificationEvent.unsuccessfulPurchase(purchaseFailureEvent, false));
                break;
            // Any other status is only logged.
            default:
                debug("onPurchaseResponse : Unexpected status received. " + status);
        }
    }

    // ================================================================================
    // onPurchaseUpdatesResponse implementation
    // ================================================================================

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        // Every receipt delivered here is treated as a retry, so its bundle must be found in the
        // receipt files.
        debug("onPurchaseUpdatesResponse: requestId (" + response.getRequestId()
                + ") purchaseUpdatesResponseStatus (" + response.getRequestStatus()
                + ") userId (" + response.getUserData().getUserId() + ")");

        final PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
        switch (status) {
            case SUCCESSFUL:
                debug("Number of receipts : " + response.getReceipts().size());
                for (Receipt receipt : response.getReceipts()) {
                    handleReceipt(receipt, response.getUserData(), true);
                }
                // Results come in pages; asking again with false fetches the next page, which
                // arrives back in this same method.
                if (response.hasMore()) {
                    PurchasingService.getPurchaseUpdates(false);
                }
                break;
            // A failure reaches the inventory listener, not the purchase event bus.
            case FAILED:
            case NOT_SUPPORTED:
                debug("onProductDataResponse: failed, should retry request");
                queryInventoryListener.onFailure("onProductDataResponse: failed, should retry request");
                break;
        }

    }

    // ================================================================================
    // Handle Receipt
    // ================================================================================

    private void handleReceipt(Receipt receipt, UserData userData, boolean isRetry) {
        // Shared path for fresh purchases and retries; any exception, including from reading or
        // writing receipt files, is logged and the receipt is skipped for this pass.
        try {
            debug("Handling receipt (retry : " + isRetry + ") : " + receipt);
            PurchaseBundle bundle = currentBundle;
            // Flagging the bundle as a retry lets every event posted for this receipt carry that
            // flag.
            if (isRetry) {
                bundle = receiptFiles.read(receipt);
                bundle.setRetryPurchase(true);
            } else {
                // The receipt is saved before verification, so it survives until a later step
                // deletes it after fulfillment.
                receiptFiles.write(receipt, bundle);
            }
            // Only consumable and entitled receipts are processed; any other product type does
            // nothing.
            switch (receipt.getProductType()) {
                case CONSUMABLE:
                    handleConsumablePurchase(receipt, userData, bundle);
                    break;
                case ENTITLED:
                    // The receipt JSON, receipt ID and the Amazon receipt and user data travel
                    // with the item so restore can replay it later.
                    OwnedItem item = new OwnedItem(receipt.getSku(), receipt.toJSON().toString(), receipt.getReceiptId());
                    item.setAmazonReceipt(receipt);
                    item.setAmazonUserData(userData);

                    handleEntitledPurchase(item, bundle);
                    break;
            }
        } catch (Exception e) {
            warn("Failed to handle receipt : " + receipt, e);
        }
    }

    /**
     * Verifies an entitlement. Success and already-verified add the item, delete its receipt file,
     * fulfill it and post the matching event. A failed verification fulfills but keeps the file
     * and does not add the item. An error only posts an event, leaving the receipt unfulfilled and
     * its file in place.
     */
    private void handleEntitledPurchase(final OwnedItem item, PurchaseBundle bundle) {
        final PurchaseSuccessEvent purchaseSuccessEvent = createPurchaseSuccessEvent(item.getAmazonReceipt(), item.getAmazonUserData(), bundle);
        final boolean isRetry = bundle.isRetryPurchase();

        purchaseVerifierInterface.verify(purchaseSuccessEvent,
            new PurchaseVerifierInterface.VerificationListener() {
                @Override
                public void onVerificationSuccess() {
                    addOwnedItemToEntitledItemList(item);
                    receiptFiles.delete(item.getAmazonReceipt());
                    PurchasingService.notifyFulfillment(item.getAmazonReceipt().getReceiptId(), FulfillmentResult.FULFILLED);
                    bus.post(PurchaseVerificationEvent.success(purchaseSuccessEvent, isRetry));
                }

                @Override
                public void onVerificationFailed() {
                    PurchasingService.notifyFulfillment(item.getAmazonReceipt().getReceiptId(), FulfillmentResult.FULFILLED);
                    bus.post(PurchaseVerificationEvent.failed(purchaseSuccessEvent, isRetry));
                }

                @Override
                public void onAlreadyVerified() {
                    addOwnedItemToEntitledItemList(item);
                    receiptFiles.delete(item.getAmazonReceipt());
                    PurchasingService.notifyFulfillment(item.getAmazonReceipt().getReceiptId(), FulfillmentResult.FULFILLED);
                    bus.post(PurchaseVerificationEvent.alreadyVerified(purchaseSuccessEvent, isRetry));
                }

                @Override
                public void onError(Throwable cause) {
                    bus.post(PurchaseVerificationEvent.error(purchaseSuccessEvent, cause, isRetry));
                }
            });
    }

    /**
     * Duplicate checks use OwnedItem.equals, so replaying the same receipt does not add it twice.
     */
    private void addOwnedItemToEntitledItemList(OwnedItem item) {
        if (!entitledItems.contains(item)) {
            entitledItems.add(item);
            debug("Owned item cached. " + item);
        }
    }

    /**
     * Verifies a consumable. Success, failure and already-verified all consume the receipt,
     * fulfilling it and deleting its file, before posting the event; an error leaves both in place
     * so the receipt can come back as a retry.
     */
    private void handleConsumablePurchase(final Receipt receipt, UserData userData, PurchaseBundle bundle) {
        debug("handleConsumablePurchase " + receipt.getReceiptId() + " retry : " + bundle.isRetryPurchase());
        final boolean isRetry = bundle.isRetryPurchase();
        final PurchaseSuccessEvent purchaseSuccessEvent = createPurchaseSuccessEvent(receipt, userData, bundle);

        purchaseVerifierInterface.verify(purchaseSuccessEvent, new PurchaseVerifierInterface.VerificationListener() {
            @Override
            public void onVerificationSuccess() {
                debug("Purchase verified successfully. isRetry " + isRetry);
                consumePurchase(receipt);
                bus.post(PurchaseVerificationEvent.success(purchaseSuccessEvent, isRetry));
            }

            @Override
            public void onVerificationFailed() {
                debug("Purchase verification failed.");
                consumePurchase(receipt);
                bus.post(PurchaseVerificationEvent.failed(purchaseSuccessEvent, isRetry));
            }

            @Override
            public void onAlreadyVerified() {
                debug("Purchase already verified.");
                consumePurchase(receipt);
                bus.post(PurchaseVerificationEvent.alreadyVerified(purchaseSuccessEvent, isRetry));
            }

            @Override
            public void onError(Throwable cause) {
                warn("Purchase verification error.", cause);
                bus.post(PurchaseVerificationEvent.error(purchaseSuccessEvent, cause, isRetry));
            }
        });
    }

    /**
     * The receipt ID serves as the signature, and the price comes from the item cache, so product
     * data for the SKU must have been cached first.
     */
    private PurchaseSuccessEvent createPurchaseSuccessEvent(Receipt receipt, UserData userData, PurchaseBundle bundle) {
        String productId = receipt.getSku();
        String signature = receipt.getReceiptId();

        IabItem iabItem = getCachedItemDetails(productId);

        return new PurchaseSuccessEvent.PurchaseSuccessEventBuilder(productId, signature, bundle)
                .json(receipt.toJSON().toString())
                .paymentType(PaymentType.AMAZON_STORE)
                .price(iabItem.getMarketPrice())
                .marketUserId(userData.getUserId())
                .build();
    }

    /**
     * Marks the receipt fulfilled with Amazon, then removes its saved file so it is not replayed.
     */
    private void consumePurchase(Receipt receipt) {
        PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
        receiptFiles.delete(receipt);
        debug("Purchase consumed." + receipt.getReceiptId());
    }

    private void debug(String unformated) {
        logger.d("Amazon-IAP " + unformated);
    }

    private void warn(String unformated, Throwable cause) {
        logger.w("Amazon-IAP " + unformated, cause);
    }

    /**
     * Builds a plain item from a store product; the market price is the formatted string, while
     * the raw amount and currency code are kept separately.
     */
    private IabItem toIabItem(Product p) {
        String productValue = p.getPrice().getValue().toString();
        String productCurrency = p.getPrice().getCurrency().getCurrencyCode();
        IabItem item = new IabItem(p.getTitle(), p.getDescription(), formatPriceWithCurrency(productValue, productCurrency), p.getSku());
        item.setPriceAmountActual(productValue);
        item.setCurrencyCode(productCurrency);
        return item;
    }

    /**
     * Currency comes first, separated by a space: "EUR" and "1.99" give "EUR 1.99".
     */
    private String formatPriceWithCurrency(String price, String currency) {
        return currency + " " + price;
    }


    /**
     * Null until onUserDataResponse succeeds; the same holds for getMarketPlace.
     */
    public String getAmazonUserId() {
        return amazonUserId;
    }

    public String getMarketPlace() {
        return marketPlace;
    }
}
