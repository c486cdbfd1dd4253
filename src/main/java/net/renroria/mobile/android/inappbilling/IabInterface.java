/*
 * Declares the billing calls a store implementation offers. The service can be started three ways:
 * with fixed skus, with skus fetched from a URL and parsed, or with a user id and API key.
 * Inventory queries, cached item lookups, purchases, restores and refresh follow.
 */
package net.renroria.mobile.android.inappbilling;

import java.util.List;

import net.renroria.mobile.android.inappbilling.verify.PurchaseBundle;
import net.renroria.mobile.android.newbilling.IabItem;
import net.renroria.mobile.android.newbilling.IabManager;
import net.renroria.mobile.android.newbilling.OwnedItem;
import net.renroria.mobile.android.newbilling.SkuItem;

/**
 * A store's in-app billing, as the game sees it. Purchase results arrive on the event bus as
 * {@link net.renroria.mobile.android.inappbilling.verify.PurchaseVerificationEvent}s.
 */
public interface IabInterface {
    void initializePurchaseService(List<SkuItem> skus, IabManager.QueryInventoryListener listener);

    void initializePurchaseService(String skuFetchUrl, IabManager.PaymentItemParser paymentsParser, IabManager.QueryInventoryListener listener);

    void initializePurchaseService(String userId, String apiKey, InAppBillingListener listener);

    void queryInventory(List<SkuItem> skus, IabManager.QueryInventoryListener listener);

    IabItem getCachedItemDetails(String sku);

    /**
     * Takes no listener; the outcome comes back on the bus, carrying this bundle.
     */
    void purchase(String sku, PurchaseBundle purchaseBundle);

    List<OwnedItem> getNonConsumableItems();

    void restore(OwnedItem item);

    void refresh();
}
