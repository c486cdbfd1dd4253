/*
 * Robolectric tests drive the Unity billing bridge through whole purchases. Each test launches a
 * player activity against the store bound in setUp, initialises an IabUnityAdapter through
 * Fixtures, starts a purchase and then hands the store's buy-flow result back to the activity's
 * onActivityResult. Whatever reached the game is read back from log entries under UnityPlayer.TAG
 * and compared with strings such as "Shop.onPeakPurchaseFail(unknown-4)". The last test skips the
 * activity and feeds verification events straight to PurchaseFailedOrCancelled and
 * UnityPurchaseVerifier.
 */
package net.renroria.mobile.android.inappbilling.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;

import com.android.vending.billing.PlayStoreStandIn;
import com.igexin.sdk.PushManager;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import net.renroria.mobile.android.Fixtures;
import net.renroria.mobile.android.billing.Base64;
import net.renroria.mobile.android.inappbilling.PaymentType;
import net.renroria.mobile.android.inappbilling.events.PurchaseFailureEvent;
import net.renroria.mobile.android.inappbilling.events.PurchaseSuccessEvent;
import net.renroria.mobile.android.inappbilling.unity.activities.IabUnityAndroidPlayerActivity;
import net.renroria.mobile.android.inappbilling.unity.activities.IabUnityAndroidPlayerNativeActivity;
import net.renroria.mobile.android.inappbilling.unity.callbacks.PurchaseFailedOrCancelled;
import net.renroria.mobile.android.inappbilling.unity.callbacks.UnityPurchaseVerifier;
import net.renroria.mobile.android.inappbilling.verify.PurchaseBundle;
import net.renroria.mobile.android.inappbilling.verify.PurchaseVerificationEvent;
import net.renroria.mobile.android.inappbilling.verify.PurchaseVerifierInterface;
import net.renroria.mobile.android.newbilling.IabManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityStartTest {
    /**
     * Read only at the end of the first test, to count the service connections still bound.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Rebound in setUp before every test; finishBuyFlow takes its pending buy-flow result, so a
     * purchase must be started before that call.
     */
    private PlayStoreStandIn store;

    @Before
    public void setUp() throws Exception {
        store = Fixtures.bindPlayStore();
    }

    /**
     * Collects the msg of every entry logged under UnityPlayer.TAG, in logging order. Calls to the
     * game are checked through these entries, and a test that reached the game nowhere gets an
     * empty list.
     */
    private static List<String> unityMessages() {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            messages.add(item.msg);
        }
        return messages;
    }

    private static String lastUnityMessage() {
        List<String> messages = unityMessages();
        // Throws IndexOutOfBoundsException on an empty log, so a missing call to the game fails
        // here before any assertEquals runs.
        return messages.get(messages.size() - 1);
    }

    /**
     * Delivers the store's result with IabManager.PURCHASE_REQUEST_CODE, as if the buy screen had
     * closed, so the activity's own result handling finishes the purchase.
     */
    private void finishBuyFlow(Activity activity) throws Exception {
        Instrumentation.ActivityResult result = store.finishBuyFlow();
        shadowOf(activity).callOnActivityResult(IabManager.PURCHASE_REQUEST_CODE, result.getResultCode(),
                result.getResultData());
    }

    @Test
    public void activityStartsBillingAndTheGameBuysAndCommits() throws Exception {
        ActivityController<IabUnityAndroidPlayerActivity> controller =
                Fixtures.launch(IabUnityAndroidPlayerActivity.class, store.getPublicKey());
        IabUnityAdapter adapter = Fixtures.initIab();
        // Launching the activity and calling initIab are enough to produce this first callback,
        // before any purchase is made.
        assertEquals("Shop.onPeakPaymentSuccess(ok)", lastUnityMessage());
        // Price data is pipe-joined as price, formatted price, sku and currency; an sku the store
        // does not list gives null.
        assertEquals("0.99|$0.99|gold|USD", adapter.getPriceData("gold"));
        assertNull(adapter.getPriceData("unknown"));

        // The store must be set to paid first; the next test runs the same flow without this call
        // and gets failure code 4.
        store.setPaid(true);
        adapter.startPurchase("gold", "u1", "t1");
        finishBuyFlow(controller.get());
        // The success message has five '#'-separated parts: "Shop.onPeakPurchaseSuccess(" with
        // userId-transactionId, the signature, the sku, the Base64 purchase JSON, and "null)" to
        // close the call.
        String[] parts = lastUnityMessage().split("#");
        assertEquals("Shop.onPeakPurchaseSuccess(u1-t1", parts[0]);
        assertEquals("gold", parts[2]);
        assertEquals("null)", parts[4]);
        assertTrue(store.owns("gold"));
        // Decoding part 3 recovers the signed JSON, so the test can check that part 1 is the
        // store's own signature over exactly that text.
        String json = new String(android.util.Base64.decode(parts[3], android.util.Base64.DEFAULT), "UTF-8");
        assertEquals(store.sign(json), parts[1]);

        // The purchase stays owned after delivery until the game commits its transaction id, and
        // only then is it consumed.
        adapter.commitTransaction("t1");
        assertFalse(store.owns("gold"));

        // Retry pass: a purchase the store still holds goes to the game again.
        PurchaseBundle bundle = new PurchaseBundle();
        // The userId and transactionId in the bundle become the "u1-t2" prefix of the message the
        // game receives.
        bundle.getBundleData().put("userId", "u1");
        bundle.getBundleData().put("transactionId", "t2");
        store.own("silver", bundle.toJson());
        // Refresh delivers a purchase the store still owns without any buy flow, so the game can
        // take it on a later pass.
        adapter.refresh();
        assertTrue(lastUnityMessage().startsWith("Shop.onPeakPurchaseSuccess(u1-t2#"));

        // Taking the activity through pause, stop and destroy must leave no bound service
        // connection.
        controller.pause().stop().destroy();
        assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void unpaidPurchaseOrMissingKeyFailsWithCode4() throws Exception {
        ActivityController<IabUnityAndroidPlayerActivity> controller =
                Fixtures.launch(IabUnityAndroidPlayerActivity.class, store.getPublicKey());
        IabUnityAdapter adapter = Fixtures.initIab();
        adapter.startPurchase("gold", "u1", "t1");
        finishBuyFlow(controller.get());
        assertEquals("Shop.onPeakPurchaseFail(unknown-4)", lastUnityMessage());

        // Without the key no purchase passes the signature check.
        ActivityController<IabUnityAndroidPlayerNativeActivity> nativeController =
                Fixtures.launch(IabUnityAndroidPlayerNativeActivity.class, null);
        // Launching the native activity also initialises PushManager and sets its static
        // windowView.
        assertTrue(PushManager.getInstance().isInitialized());
        assertTrue(IabUnityAndroidPlayerNativeActivity.windowView != null);
        // The adapter is initialised again after the native activity is launched and before its
        // purchase is started.
        adapter = Fixtures.initIab();
        store.setPaid(true);
        adapter.startPurchase("gold", "u1", "t3");
        finishBuyFlow(nativeController.get());
        // The store is paid here, so the failure comes only from the null key given at launch.
        assertEquals("Shop.onPeakPurchaseFail(unknown-4)", lastUnityMessage());
    }

    @Test
    public void failureCodesReachTheGame() throws Exception {
        // The bundle carries a transactionId but no userId; "t9" is the id seen in the expected
        // messages.
        PurchaseBundle bundle = new PurchaseBundle();
        bundle.getBundleData().put("transactionId", "t9");
        PurchaseSuccessEvent event = new PurchaseSuccessEvent.PurchaseSuccessEventBuilder("gold", "sig", bundle).build();
        // Six events of different kinds go to the same failure callback owned by "Shop".
        PurchaseFailedOrCancelled failures = new PurchaseFailedOrCancelled("Shop");
        failures.onPurchaseVerificationEvent(PurchaseVerificationEvent.failed(event, false));
        failures.onPurchaseVerificationEvent(PurchaseVerificationEvent.alreadyVerified(event, false));
        failures.onPurchaseVerificationEvent(PurchaseVerificationEvent.error(event, new Exception(), false));
        failures.onPurchaseVerificationEvent(PurchaseVerificationEvent.error(event, new Exception(), true));
        failures.onPurchaseVerificationEvent(PurchaseVerificationEvent.success(event, false));
        failures.onPurchaseVerificationEvent(PurchaseVerificationEvent.unsuccessfulPurchase(
                new PurchaseFailureEvent("cancelled", PaymentType.PLAY_STORE), false));

        final List<String> answers = new ArrayList<String>();
        // Only success and error are recorded, so calls to onVerificationFailed or
        // onAlreadyVerified leave no trace in answers.
        PurchaseVerifierInterface.VerificationListener listener = new PurchaseVerifierInterface.VerificationListener() {
            @Override
            public void onVerificationSuccess() {
                answers.add("success");
            }

            @Override
            public void onVerificationFailed() {
            }

            @Override
            public void onAlreadyVerified() {
            }

            @Override
            public void onError(Throwable t) {
                answers.add("error");
            }
        };
        UnityPurchaseVerifier verifier = new UnityPurchaseVerifier();
        verifier.setOwner("Shop");
        // Three verify calls: one with no bundle, one with a bundle holding only a transactionId,
        // and one whose bundle holds both userId and transactionId.
        verifier.verify(new PurchaseSuccessEvent.PurchaseSuccessEventBuilder("gold", "sig", null).build(), listener);
        verifier.verify(event, listener);
        verifier.verify(new PurchaseSuccessEvent.PurchaseSuccessEventBuilder("gold", "sig", PurchaseBundle.fromJson(
                "{\"bundleData\":{\"userId\":\"u\",\"transactionId\":\"t\"}}")).build(), listener);

        // The whole log must equal these six entries in this order, so any extra or missing call
        // to the game from either object fails the test.
        assertEquals(new ArrayList<String>(java.util.Arrays.asList("Shop.onPeakPurchaseFail(t9-1)",
                "Shop.onPeakPurchaseFail(t9-2)", "Shop.onPeakPurchaseFail(t9-3)", "Shop.onPeakPurchaseFail(unknown-4)",
                "Shop.onPeakPurchaseFail(300000)", "Shop.onPeakPurchaseFail(300001)")), unityMessages());
        // The listener answers must come to success, success, error, in that order.
        assertEquals(java.util.Arrays.asList("success", "success", "error"), answers);
    }
}
