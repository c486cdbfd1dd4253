/*
 * Robolectric tests of AndroidIab against the store bound by Fixtures. setUp wires an otto Bus
 * that delivers PurchaseVerificationEvents to onEvent, builds an HttpRequestHelper and a verifier
 * whose answer follows verdict, then calls onCreate. Inventory answers are flattened to one string
 * per call and queued in answers, so one compare checks a whole catalogue. Purchases go through
 * buy, which starts the flow and takes the store's result, and deliver, which feeds that result
 * back through onActivityResult.
 */
package net.renroria.mobile.android;

import static net.renroria.mobile.android.Fixtures.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;

import backend.BackEndStandIn;

import com.android.vending.billing.PlayStoreStandIn;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.AndroidNet;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.squareup.otto.ThreadEnforcer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.renroria.mobile.android.buildinfo.ApplicationBuildImpl;
import net.renroria.mobile.android.inappbilling.AndroidIab;
import net.renroria.mobile.android.inappbilling.InAppBillingListener;
import net.renroria.mobile.android.inappbilling.crm.CrmPaymentApiImpl;
import net.renroria.mobile.android.inappbilling.events.PurchaseSuccessEvent;
import net.renroria.mobile.android.inappbilling.verify.PurchaseBundle;
import net.renroria.mobile.android.inappbilling.verify.PurchaseVerificationEvent;
import net.renroria.mobile.android.inappbilling.verify.PurchaseVerifierInterface;
import net.renroria.mobile.android.log.AndroidLogger;
import net.renroria.mobile.android.net.HttpRequestHelper;
import net.renroria.mobile.android.newbilling.IabItem;
import net.renroria.mobile.android.newbilling.IabManager;
import net.renroria.mobile.android.newbilling.SkuItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayBillingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BlockingQueue<String> answers = new LinkedBlockingQueue<String>();
    /**
     * events holds each posted verification result and verified each event handed to the verifier,
     * both in arrival order, so tests index them by call.
     */
    private final List<PurchaseVerificationEvent> events = new ArrayList<PurchaseVerificationEvent>();
    private final List<PurchaseSuccessEvent> verified = new ArrayList<PurchaseSuccessEvent>();
    /** How the verifier answers: "success" or "error". */
    private String verdict = "success";
    private PlayStoreStandIn store;
    private Activity activity;
    private AndroidIab iab;

    /**
     * Writes each item as sku, market price, actual amount, currency, chips and consumable flag,
     * separated by spaces and ended by ';', for example "gold $0.99 0.99 USD 100 true;", so item
     * order and every field are checked together.
     */
    private final IabManager.QueryInventoryListener listener = new InAppBillingListener() {
        @Override
        public void onSuccess(List<IabItem> result) {
            StringBuilder text = new StringBuilder();
            for (IabItem item : result) {
                text.append(item.getSku()).append(' ').append(item.getMarketPrice()).append(' ')
                        .append(item.getPriceAmountActual()).append(' ').append(item.getCurrencyCode()).append(' ')
                        .append(item.getChips()).append(' ').append(item.isConsumable()).append(';');
            }
            answers.add(text.toString());
        }

        @Override
        public void onFailure(String reason) {
            // The reason is dropped; tests only check that failure was reported.
            answers.add("failure");
        }
    };

    @Before
    public void setUp() throws Exception {
        store = Fixtures.bindPlayStore();
        // Sets the global Gdx.net that libGDX HTTP calls, such as those made by GdxHttpInterface,
        // go through.
        Gdx.net = new AndroidNet(null, new AndroidApplicationConfiguration());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // ThreadEnforcer.ANY allows posting from any thread, including HTTP callback threads;
        // registering this object makes onEvent receive every PurchaseVerificationEvent.
        Bus bus = new Bus(ThreadEnforcer.ANY);
        bus.register(this);
        ApplicationBuildImpl buildInfo = new ApplicationBuildImpl(app, false);
        HttpRequestHelper helper = new HttpRequestHelper(new AndroidLogger(), buildInfo);
        helper.initialize();
        // The store's own public key is passed so the signatures the store makes will check; the
        // verifier records each event before answering by verdict.
        iab = new AndroidIab(bus, new AndroidLogger(), store.getPublicKey(), 0, new PurchaseVerifierInterface() {
            @Override
            public void verify(PurchaseSuccessEvent successEvent, VerificationListener verificationListener) {
                verified.add(successEvent);
                if (verdict.equals("success")) {
                    verificationListener.onVerificationSuccess();
                } else {
                    verificationListener.onError(new Exception("server down"));
                }
            }
        }, buildInfo, helper);
        // onCreate hands AndroidIab the activity that launches the buy flow; buy later inspects
        // that activity's last IntentSender request.
        iab.onCreate(activity);
    }

    @Subscribe
    public void onEvent(PurchaseVerificationEvent event) {
        events.add(event);
    }

    /**
     * Listed as gold, vip, silver; the expected answer comes back silver, gold, vip, in ascending
     * price order, and vip has no coin value set, so its chips read 0.
     */
    private static List<SkuItem> skus() {
        SkuItem gold = new SkuItem("gold", true);
        gold.setCoin(100);
        SkuItem vip = new SkuItem("vip", false);
        SkuItem silver = new SkuItem("silver", true);
        silver.setCoin(40);
        return Arrays.asList(gold, vip, silver);
    }

    /**
     * Starts the service, drains the main looper so the bind and query callbacks run, and returns
     * the one flattened answer.
     */
    private String initialize() throws Exception {
        iab.initializePurchaseService(skus(), listener);
        shadowOf(Looper.getMainLooper()).idle();
        return next(answers);
    }

    /**
     * Builds the payload JSON with only transactionId set; tests read it back from the
     * PurchaseBundle to check that it survived the store round trip.
     */
    private static String payload(String transactionId) throws Exception {
        PurchaseBundle bundle = new PurchaseBundle();
        bundle.setBundleData(new HashMap<String, String>());
        bundle.getBundleData().put("transactionId", transactionId);
        return bundle.toJson();
    }

    @Test
    public void initializeBindsQueriesAndSortsItems() throws Exception {
        // The same query also fills the item details cache that getCachedItemDetails reads.
        assertEquals("silver $0.49 0.49 USD 40 true;gold $0.99 0.99 USD 100 true;vip $4.99 4.99 USD 0 false;",
                initialize());
        assertEquals("$0.99", iab.getCachedItemDetails("gold").getMarketPrice());
    }

    @Test
    public void initializeFailsWithoutBillingService() throws Exception {
        // First the store reports billing as unsupported, then the bind itself is refused; both
        // must end in onFailure.
        store.setBillingSupported(false);
        assertEquals("failure", initialize());

        // Makes bindService for the billing action fail on the second attempt.
        shadowOf(app).declareActionUnbindable(IabManager.BIND_ACTION);
        assertEquals("failure", initialize());
    }

    private Instrumentation.ActivityResult buy(String sku, String transactionId) throws Exception {
        PurchaseBundle bundle = PurchaseBundle.fromJson(payload(transactionId));
        iab.purchase(sku, bundle);
        // The flow must be started with the manager's purchase request code, which deliver passes
        // back; any other code is not handled.
        assertEquals(IabManager.PURCHASE_REQUEST_CODE, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        return store.finishBuyFlow();
    }

    private boolean deliver(Instrumentation.ActivityResult result) {
        // Returns whether AndroidIab handled the result; the check with request code 1 in the paid
        // test shows that a foreign code gives false.
        return iab.onActivityResult(IabManager.PURCHASE_REQUEST_CODE, result.getResultCode(), result.getResultData());
    }

    @Test
    public void paidPurchaseIsVerifiedConsumedAndPosted() throws Exception {
        initialize();
        store.setPaid(true);
        assertTrue(deliver(buy("gold", "t1")));

        PurchaseSuccessEvent purchase = verified.get(0);
        assertEquals("gold", purchase.getSku());
        assertEquals("t1", purchase.getPurchaseBundle().getBundleData("transactionId"));
        // The store's orderId is copied into the bundle as PB_ORDER_ID before verification.
        assertEquals(new JSONObject(purchase.getJson()).getString("orderId"),
                purchase.getPurchaseBundle().getBundleData("PB_ORDER_ID"));
        assertEquals("$0.99", purchase.getPrice());
        // A verified consumable is consumed, so the store no longer owns it.
        assertFalse(store.owns("gold"));
        assertEquals(PurchaseVerificationEvent.State.SUCCESS, events.get(0).getState());
        assertFalse(events.get(0).isRetry());
        assertFalse(iab.onActivityResult(1, Activity.RESULT_OK, new Intent()));
    }

    @Test
    public void unpaidOrBadlySignedPurchaseIsUnsuccessful() throws Exception {
        initialize();
        // Without setPaid(true) the purchase is reported unsuccessful and never reaches the
        // verifier.
        assertTrue(deliver(buy("gold", "t1")));

        store.setPaid(true);
        Instrumentation.ActivityResult result = buy("silver", "t2");
        Intent data = result.getResultData();
        // The purchase data is changed after the store signed it, so its signature no longer
        // matches and this purchase is rejected before verification as well.
        data.putExtra(IabManager.INAPP_PURCHASE_DATA, data.getStringExtra(IabManager.INAPP_PURCHASE_DATA).replace("t2", "t3"));
        assertTrue(deliver(result));

        assertTrue(verified.isEmpty());
        // There is one UNSUCCESSFUL_MARKET_PURCHASE event per attempt, and the verifier is called
        // for neither.
        assertEquals(2, events.size());
        for (PurchaseVerificationEvent event : events) {
            assertEquals(PurchaseVerificationEvent.State.UNSUCCESSFUL_MARKET_PURCHASE, event.getState());
        }
    }

    @Test
    public void verifierErrorKeepsThePurchaseForTheRetryPass() throws Exception {
        initialize();
        store.setPaid(true);
        verdict = "error";
        // A verifier error posts ERROR and leaves the purchase unconsumed, so it can be sent again
        // later.
        deliver(buy("gold", "t1"));
        assertEquals(PurchaseVerificationEvent.State.ERROR, events.get(0).getState());
        assertTrue(store.owns("gold"));

        verdict = "success";
        // refresh sends the kept purchase again, marked as a retry both on the event and in its
        // bundle, and consumes it once it is verified.
        iab.refresh();
        assertEquals(PurchaseVerificationEvent.State.SUCCESS, events.get(1).getState());
        assertTrue(events.get(1).isRetry());
        assertTrue(verified.get(1).getPurchaseBundle().isRetryPurchase());
        assertFalse(store.owns("gold"));
    }

    @Test
    public void ownedItemsAreRetriedAtStartAndNonConsumablesKeptForRestore() throws Exception {
        // gold and vip are in the SKU list passed below; silver is owned but not listed.
        store.own("gold", payload("old"));
        store.own("vip", payload("vip-1"));
        store.own("silver", payload("unlisted"));
        iab.initializePurchaseService(skus().subList(0, 2), listener);
        shadowOf(Looper.getMainLooper()).idle();

        // Both owned consumables, including the unlisted silver, are verified and consumed at
        // start; vip is only kept as a non-consumable for restore.
        assertFalse(store.owns("gold"));
        assertFalse(store.owns("silver"));
        assertEquals(2, verified.size());
        assertEquals(1, iab.getNonConsumableItems().size());
        assertEquals("vip", iab.getNonConsumableItems().get(0).getSku());

        // restore verifies vip with its original payload as a non-retry and leaves it owned.
        iab.restore(iab.getNonConsumableItems().get(0));
        assertEquals("vip-1", verified.get(2).getPurchaseBundle().getBundleData("transactionId"));
        assertFalse(events.get(2).isRetry());
        assertTrue(store.owns("vip"));
    }

    @Test
    public void catalogueFromUrlAndCrmProductsGetPlayPrices() throws Exception {
        // ghost is in the catalogue but not in the store's products, so only vip comes back.
        BackEndStandIn backEnd = new BackEndStandIn("key", "api-key");
        backEnd.addCatalogueItem("vip", 0, false);
        backEnd.addCatalogueItem("ghost", 5, true);
        backEnd.addProduct("u1", "gold", 250, true);
        String base = backEnd.start();
        // Both CRM URLs point at the local back end; they are cleared in finally so that no later
        // test picks them up.
        System.setProperty(CrmPaymentApiImpl.LIVE_URL_PROPERTY, base + "/crm");
        System.setProperty(CrmPaymentApiImpl.TEST_URL_PROPERTY, base + "/crm");
        try {
            iab.initializePurchaseService(base + "/catalogue", new IabManager.PaymentItemParser() {
                @Override
                public List<IabItem> parse(String response) throws Exception {
                    JSONArray array = new JSONArray(response);
                    List<IabItem> items = new ArrayList<IabItem>();
                    for (int i = 0; i < array.length(); i++) {
                        // Only the sku is taken; price, currency and consumable flag come from the
                        // store, as the expected string shows.
                        items.add(new IabItem("", "", "", array.getJSONObject(i).getString("sku")));
                    }
                    return items;
                }
            }, listener);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("vip $4.99 4.99 USD 0 false;", next(answers));

            // CRM path: user u1 has gold with 250 chips, while its price still comes from the
            // store; the cast selects the overload that takes an InAppBillingListener.
            iab.initializePurchaseService("u1", "api-key", (InAppBillingListener) listener);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("gold $0.99 0.99 USD 250 true;", next(answers));
        } finally {
            backEnd.stop();
            System.clearProperty(CrmPaymentApiImpl.LIVE_URL_PROPERTY);
            System.clearProperty(CrmPaymentApiImpl.TEST_URL_PROPERTY);
        }
    }

    @Test
    public void onDestroyUnbindsTheService() throws Exception {
        initialize();
        // There is one connection after the bind and none after onDestroy.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        iab.onDestroy();
        assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
    }
}
