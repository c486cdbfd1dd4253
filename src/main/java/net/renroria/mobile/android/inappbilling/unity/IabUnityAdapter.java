/*
 * Bridges a Unity script to an IabInterface billing backend. Unity-facing calls fill a SKU list,
 * start initialization, begin purchases, commit transactions and read back prices, and each one
 * delegates to the injected IabInterface or UnityPurchaseVerifier. populate fills the shared items
 * list that initIab hands to initializePurchaseService, so it should run first; getPriceData reads
 * the list set by setIabItems. The first initIab call fixes the owner object name, builds the
 * listeners and registers the failure listener on the Otto bus. A static flag records whether the
 * host activity was launched from a local notification.
 */
package net.renroria.mobile.android.inappbilling.unity;

import android.util.Log;

import com.squareup.otto.Bus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.renroria.mobile.android.inappbilling.IabInterface;
import net.renroria.mobile.android.inappbilling.unity.callbacks.InitIabListener;
import net.renroria.mobile.android.inappbilling.unity.callbacks.PurchaseFailedOrCancelled;
import net.renroria.mobile.android.inappbilling.unity.callbacks.UnityPurchaseVerifier;
import net.renroria.mobile.android.inappbilling.verify.PurchaseBundle;
import net.renroria.mobile.android.newbilling.IabItem;
import net.renroria.mobile.android.newbilling.SkuItem;

public class IabUnityAdapter {

    private static final String TAG = "Unity";
    private final UnityPurchaseVerifier unityPurchaseVerifier;
    /**
     * Shared SKU list: populate rewrites it in place, and this same list object is passed to
     * initializePurchaseService.
     */
    List<SkuItem> items = new ArrayList<SkuItem>();
    private PurchaseFailedOrCancelled failedListener;
    private InitIabListener initIabListener;
    private String ownerName;
    private IabInterface iab;
    private final Bus peakPaymentBus;
    /**
     * Static, so the activities' onCreate can set it without holding an adapter instance.
     */
    private static boolean launchedFromLocalNotification = false;

    public IabInterface getIab() {
        return iab;
    }

    public static boolean isLaunchedFromLocalNotification() {
        return launchedFromLocalNotification;
    }

    public static void setLaunchedFromLocalNotification(boolean launchedFromLocalNotification) {
        IabUnityAdapter.launchedFromLocalNotification = launchedFromLocalNotification;
    }

    /**
     * Stays null until setIabItems runs; getPriceData iterates it, so calling that method first
     * throws NullPointerException.
     */
    private List<IabItem> _iabItems;
    public IabUnityAdapter(Bus peakPaymentBus, UnityPurchaseVerifier unityPurchaseVerifier, IabInterface iab) {
        this.iab = iab;
        this.unityPurchaseVerifier = unityPurchaseVerifier;
        this.peakPaymentBus = peakPaymentBus;
    }

    public void setIabItems(List<IabItem> iabItems)
    {
        _iabItems = iabItems;
    }

    /**
     * Replaces the SKU list: each key becomes a SkuItem, and its value, parsed as an integer,
     * becomes that item's coin amount. Entries arrive in the HashMap's iteration order. A
     * non-numeric value throws NumberFormatException after that entry's item has already been
     * added, which leaves the list partly filled.
     */
    public void populate(HashMap<String, String> skuList) {
        Log.d(TAG, "PeakPayment populate Called.");
        items.clear();
        for (Map.Entry<String, String> entry : skuList.entrySet()) {
            SkuItem skuItem = new SkuItem(entry.getKey(), true);
            items.add(skuItem); // Order is ensured if it is only adds.
            skuItem.setCoin(Integer.parseInt(entry.getValue()));
        }
    } 

    public void initIab(String ownerObject) {
        Log.d(TAG, "PeakPayment initIab Called.");
        try {
            // Setup runs only while no owner is stored, so repeat calls just restart the purchase
            // service with the same listeners, and the failure listener is registered on the bus
            // once; a null ownerObject leaves ownerName null, so setup runs again on the next
            // call.
            if (ownerName == null) {
                ownerName = ownerObject;
                initIabListener = new InitIabListener(this, ownerObject);
                unityPurchaseVerifier.setOwner(ownerObject);
                failedListener = new PurchaseFailedOrCancelled(ownerObject);
                peakPaymentBus.register(failedListener);
            }
            iab.initializePurchaseService(items, initIabListener);
        } catch (Exception e) {
            Log.e("PeakMobile", "Init error", e);
        }
    }

    /**
     * Returns the first item whose SKU equals productId as four pipe-separated fields, actual
     * price amount, market price, SKU and currency code, or null when none matches; a null
     * productId throws NullPointerException.
     */
    public String getPriceData(String productId) {
        for(IabItem i : _iabItems)
        {
            if (productId.equals(i.getSku())) {
                return representation(i);
            }
        }
        return null;
    }



    public void startPurchase(String productId, String userId, String transactionId) {
        Log.d(TAG, "PeakPayment start Called.");
        // The user and transaction ids travel with the purchase in the bundle's data map; null
        // values are stored as they are.
        PurchaseBundle purchaseBundle = new PurchaseBundle();
        Map<String, String> params = new HashMap<String, String>();
        params.put("userId", userId);
        params.put("transactionId", transactionId);
        purchaseBundle.setBundleData(params);
        iab.purchase(productId, purchaseBundle);
    }

    public void commitTransaction(String transactionId) {
        Log.d(TAG, "PeakPayment commit Called.");
        unityPurchaseVerifier.commit(transactionId);
    }

    public void refresh()
    {
        Log.d(TAG, "PeakPayment refresh Called.");
        iab.refresh();
    }
    private String representation(IabItem i) {
        return i.getPriceAmountActual() + "|" + i.getMarketPrice() + "|" + i.getSku() + "|" + i.getCurrencyCode();
    }


}
