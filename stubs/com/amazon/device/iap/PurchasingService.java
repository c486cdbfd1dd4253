/*
 * Stand-in for the Amazon Appstore IAP SDK's PurchasingService, which no registry here serves:
 * only the members this project calls, plus the controls a test uses (catalogue, user, paid).
 * Like the real service it answers every request through the registered listener, posted to the
 * main looper. A purchase answers unpaid (FAILED) unless a test's own call sets it paid; a paid
 * purchase gives a receipt of the product's type that stays in the purchase updates until it is
 * fulfilled.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PurchasingService {
    public static final boolean IS_SANDBOX_MODE = true;

    private static PurchasingListener listener;
    private static final Map<String, Product> catalogue = new HashMap<String, Product>();
    private static final List<Receipt> unfulfilled = new ArrayList<Receipt>();
    private static UserData userData;
    private static boolean paid;
    private static int receiptCount;

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static RequestId getUserData() {
        final RequestId requestId = new RequestId();
        final UserData user = userData;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onUserDataResponse(new UserDataResponse(requestId, user == null
                        ? UserDataResponse.RequestStatus.FAILED : UserDataResponse.RequestStatus.SUCCESSFUL, user));
            }
        });
        return requestId;
    }

    public static RequestId getProductData(Set<String> skus) {
        final RequestId requestId = new RequestId();
        final Map<String, Product> products = new HashMap<String, Product>();
        final Set<String> unavailable = new HashSet<String>();
        for (String sku : skus) {
            if (catalogue.containsKey(sku)) {
                products.put(sku, catalogue.get(sku));
            } else {
                unavailable.add(sku);
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onProductDataResponse(new ProductDataResponse(requestId,
                        ProductDataResponse.RequestStatus.SUCCESSFUL, products, unavailable));
            }
        });
        return requestId;
    }

    public static RequestId getPurchaseUpdates(boolean reset) {
        final RequestId requestId = new RequestId();
        final UserData user = userData;
        final List<Receipt> receipts = new ArrayList<Receipt>(unfulfilled);
        post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId,
                        PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, user, receipts));
            }
        });
        return requestId;
    }

    public static RequestId purchase(String sku) {
        final RequestId requestId = new RequestId();
        final UserData user = userData;
        Product product = catalogue.get(sku);
        final PurchaseResponse.RequestStatus status;
        Receipt receipt = null;
        if (product == null) {
            status = PurchaseResponse.RequestStatus.INVALID_SKU;
        } else if (!paid) {
            status = PurchaseResponse.RequestStatus.FAILED;
        } else {
            status = PurchaseResponse.RequestStatus.SUCCESSFUL;
            receipt = new Receipt("receipt-" + (++receiptCount), sku, product.getProductType());
            unfulfilled.add(receipt);
        }
        final Receipt answer = receipt;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseResponse(new PurchaseResponse(requestId, user, status, answer));
            }
        });
        return requestId;
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        if (result != FulfillmentResult.FULFILLED) {
            return;
        }
        for (Receipt receipt : new ArrayList<Receipt>(unfulfilled)) {
            if (receipt.getReceiptId().equals(receiptId)) {
                unfulfilled.remove(receipt);
            }
        }
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    // Stand-in controls, for tests and the example only.

    /**
     * Empties the catalogue and the receipts, signs in the given user (null: user data fails) and
     * sets purchases unpaid.
     */
    public static void reset(UserData user) {
        catalogue.clear();
        unfulfilled.clear();
        userData = user;
        paid = false;
        listener = null;
    }

    public static void addProduct(Product product) {
        catalogue.put(product.getSku(), product);
    }

    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    /**
     * The receipts the store still holds as not fulfilled.
     */
    public static List<Receipt> getUnfulfilledReceipts() {
        return new ArrayList<Receipt>(unfulfilled);
    }
}
