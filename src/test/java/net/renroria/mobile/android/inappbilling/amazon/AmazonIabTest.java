/*
 * Robolectric tests of the Amazon billing path against PurchasingService, which setUp resets with
 * user amz-user, gold as a consumable and vip as an entitlement. Results are read three ways:
 * Unity messages from the UnityPlayer log tag, listener answers in answers, and receipt files
 * under the package's receipts directory. The first test drives the game's IabUnityAdapter; the
 * others call AmazonIab directly, with a verifier stub or a catalogue URL.
 */
package net.renroria.mobile.android.inappbilling.amazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import backend.BackEndStandIn;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Price;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.squareup.otto.Bus;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Currency;
import java.util.List;

import net.renroria.mobile.android.Fixtures;
import net.renroria.mobile.android.buildinfo.ApplicationBuildImpl;
import net.renroria.mobile.android.common.util.LocalTextFileManager;
import net.renroria.mobile.android.inappbilling.events.PurchaseSuccessEvent;
import net.renroria.mobile.android.inappbilling.unity.IabFactory;
import net.renroria.mobile.android.inappbilling.unity.IabUnityAdapter;
import net.renroria.mobile.android.inappbilling.unity.activities.IabUnityAmazonPlayerActivity;
import net.renroria.mobile.android.inappbilling.verify.PurchaseBundle;
import net.renroria.mobile.android.inappbilling.verify.PurchaseVerifierInterface;
import net.renroria.mobile.android.log.AndroidLogger;
import net.renroria.mobile.android.net.HttpRequestHelper;
import net.renroria.mobile.android.newbilling.IabItem;
import net.renroria.mobile.android.newbilling.IabManager;
import net.renroria.mobile.android.newbilling.OwnedItem;
import net.renroria.mobile.android.newbilling.SkuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AmazonIabTest {
    private final List<String> answers = new ArrayList<String>();
    private IabUnityAmazonPlayerActivity activity;

    private final IabManager.QueryInventoryListener listener = new IabManager.QueryInventoryListener() {
        @Override
        public void onSuccess(List<IabItem> result) {
            for (IabItem item : result) {
                answers.add(item.getSku() + " " + item.getMarketPrice());
            }
        }

        @Override
        public void onFailure(String reason) {
            answers.add("failure");
        }
    };

    @Before
    public void setUp() {
        // reset sets amz-user, which ends each success message; until setPaid(true) is called,
        // purchases fail, as the first test checks.
        PurchasingService.reset(new UserData("amz-user", "US"));
        PurchasingService.addProduct(new Product("gold", ProductType.CONSUMABLE, "Gold", "Gold pile",
                new Price(new BigDecimal("0.99"), Currency.getInstance("USD"))));
        PurchasingService.addProduct(new Product("vip", ProductType.ENTITLED, "VIP", "VIP status",
                new Price(new BigDecimal("4.99"), Currency.getInstance("USD"))));
        activity = Robolectric.buildActivity(IabUnityAmazonPlayerActivity.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String lastUnityMessage() {
        // Returns the newest message logged under the UnityPlayer tag, where messages to the game
        // appear in these tests.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("UnityPlayer");
        return logs.get(logs.size() - 1).msg;
    }

    private List<String> receiptFiles() {
        // Each pending purchase is kept as one file here until it is committed or settled.
        return LocalTextFileManager.getFilesUnder(activity.getPackageName() + "/receipts");
    }

    @Test
    public void gameBuysThroughTheAmazonActivity() {
        IabUnityAdapter adapter = Fixtures.initIab();
        assertEquals("Shop.onPeakPaymentSuccess(ok)", lastUnityMessage());
        // Price data is the amount, the currency with the amount, the sku and the currency, joined
        // by '|'.
        assertEquals("0.99|USD 0.99|gold|USD", adapter.getPriceData("gold"));

        adapter.startPurchase("gold", "u1", "t1");
        idle();
        // Without payment the purchase fails, and the adapter sends a failure code to Shop.
        assertEquals("Shop.onPeakPurchaseFail(unknown-4)", lastUnityMessage());

        PurchasingService.setPaid(true);
        adapter.startPurchase("gold", "u1", "t2");
        idle();
        // The success message carries userId-transactionId, the receipt id, the sku, one more
        // field and the Amazon user, joined by '#'.
        assertTrue(lastUnityMessage().matches("Shop\\.onPeakPurchaseSuccess\\(u1-t2#receipt-\\d+#gold#.*#amz-user\\)"));
        // The receipt file written for t2 stays until commitTransaction.
        assertEquals(1, receiptFiles().size());

        // Not committed: the next start finds it pending and retries it with its stored bundle.
        ShadowLog.clear();
        adapter.refresh();
        idle();
        assertTrue(lastUnityMessage().startsWith("Shop.onPeakPurchaseSuccess(u1-t2#receipt-"));

        // Committing by transaction id deletes the file and fulfils the receipt with the store.
        adapter.commitTransaction("t2");
        assertTrue(receiptFiles().isEmpty());
        assertTrue(PurchasingService.getUnfulfilledReceipts().isEmpty());

        // A pending receipt whose file is gone (app data cleared) is still settled.
        adapter.startPurchase("gold", "u1", "t3");
        idle();
        // Only the file is removed; the receipt stays unfulfilled, so refresh has to settle it,
        // and it ends with a failure code instead of a success.
        LocalTextFileManager.deleteFile(activity.getPackageName() + "/receipts", receiptFiles().get(0));
        adapter.refresh();
        idle();
        assertEquals("Shop.onPeakPurchaseFail(300001)", lastUnityMessage());
        assertTrue(PurchasingService.getUnfulfilledReceipts().isEmpty());
    }

    @Test
    public void verifierErrorKeepsTheReceiptAndEntitlementsAreKeptOnce() throws Exception {
        final List<PurchaseSuccessEvent> verified = new ArrayList<PurchaseSuccessEvent>();
        // A one-element array lets the anonymous verifier read a flag that the test changes later.
        final boolean[] fail = {true};
        HttpRequestHelper helper = new HttpRequestHelper(new AndroidLogger(), new ApplicationBuildImpl(activity, true));
        helper.initialize();
        AmazonIab iab = new AmazonIab(new Bus(), new AndroidLogger(), new PurchaseVerifierInterface() {
            @Override
            public void verify(PurchaseSuccessEvent event, VerificationListener verificationListener) {
                verified.add(event);
                if (fail[0]) {
                    verificationListener.onError(new Exception("down"));
                } else {
                    verificationListener.onVerificationSuccess();
                }
            }
        }, new ApplicationBuildImpl(activity, true), helper);
        iab.onCreate(activity);
        iab.initializePurchaseService(Arrays.asList(new SkuItem("gold"), new SkuItem("vip")), listener);
        idle();
        assertEquals(Arrays.asList("gold USD 0.99", "vip USD 4.99"), answers);

        PurchasingService.setPaid(true);
        PurchaseBundle bundle = PurchaseBundle.fromJson("{\"bundleData\":{\"transactionId\":\"t5\"}}");
        // With the verifier failing, the paid vip purchase leaves one receipt file and one
        // unfulfilled receipt.
        iab.purchase("vip", bundle);
        idle();
        assertEquals(1, receiptFiles().size());
        Receipt receipt = PurchasingService.getUnfulfilledReceipts().get(0);

        fail[0] = false;
        // Builds the owned item from the pending receipt, with its JSON, id, receipt and user, as
        // restore expects.
        OwnedItem item = new OwnedItem("vip", receipt.toJSON().toString(), receipt.getReceiptId());
        item.setAmazonReceipt(receipt);
        item.setAmazonUserData(new UserData("amz-user", "US"));
        // Restoring twice still lists the item only once; the verification is a retry that uses
        // the stored t5 bundle and clears the receipt file.
        iab.restore(item);
        iab.restore(item);
        assertEquals("t5", verified.get(1).getPurchaseBundle().getBundleData("transactionId"));
        assertTrue(verified.get(1).getPurchaseBundle().isRetryPurchase());
        assertEquals(Collections.singletonList(item), iab.getNonConsumableItems());
        assertTrue(receiptFiles().isEmpty());

        answers.clear();
        // An empty SKU list is reported as a failure.
        iab.queryInventory(new ArrayList<SkuItem>(), listener);
        assertEquals(Collections.singletonList("failure"), answers);
    }

    @Test
    public void catalogueFromUrlGetsStorePricesAndFailuresReachTheListener() throws Exception {
        BackEndStandIn backEnd = new BackEndStandIn("key", "api-key");
        backEnd.addCatalogueItem("vip", 0, false);
        String base = backEnd.start();
        // The interface IabFactory returns here is an AmazonIab, which the cast relies on.
        AmazonIab iab = (AmazonIab) IabFactory.getIabInterface();
        IabManager.PaymentItemParser parser = new IabManager.PaymentItemParser() {
            @Override
            public List<IabItem> parse(String response) throws Exception {
                // Only the sku is read from the catalogue; the title and price come from the
                // store, as the VIP title check shows.
                return Collections.singletonList(new IabItem("", "", "", new org.json.JSONArray(response)
                        .getJSONObject(0).getString("sku")));
            }
        };
        try {
            iab.initializePurchaseService(base + "/catalogue", parser, listener);
            // The catalogue fetch completes off the test thread, so the loop polls for up to five
            // seconds and drains the main looper each time.
            for (int i = 0; i < 100 && answers.isEmpty(); i++) {
                Thread.sleep(50);
                idle();
            }
            assertEquals(Collections.singletonList("vip USD 4.99"), answers);
            assertEquals("VIP", iab.getCachedItemDetails("vip").getTitle());
        } finally {
            backEnd.stop();
        }

        answers.clear();
        // No server answers on port 1, so this fetch ends in a failure reported to the listener.
        iab.initializePurchaseService("http://127.0.0.1:1/catalogue", parser, listener);
        for (int i = 0; i < 100 && answers.isEmpty(); i++) {
            Thread.sleep(50);
        }
        // After reset(null) there is no user data, and the refresh that follows onCreate must also
        // report failure through the listener.
        PurchasingService.reset(null);
        iab.onCreate(activity);
        iab.refresh();
        idle();
        assertEquals(Arrays.asList("failure", "failure"), answers);
    }
}
