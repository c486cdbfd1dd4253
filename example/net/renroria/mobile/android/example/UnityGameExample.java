/*
 * Runs the Unity billing path end to end under Robolectric. It binds a store, launches the Unity
 * player activity with the store's public key and initializes billing through the adapter. It then
 * buys "gold" twice, once with the store set unpaid and once paid. Each buy flow's result is
 * handed back to the activity as an activity result, and the Unity messages logged since the last
 * print are echoed to standard out.
 */
package net.renroria.mobile.android.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;

import com.android.vending.billing.PlayStoreStandIn;
import com.unity3d.player.UnityPlayer;

import java.util.List;

import net.renroria.mobile.android.Fixtures;
import net.renroria.mobile.android.inappbilling.unity.IabUnityAdapter;
import net.renroria.mobile.android.inappbilling.unity.activities.IabUnityAndroidPlayerActivity;
import net.renroria.mobile.android.newbilling.IabManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Does Unity's part against the Play Store stand-in and prints every message sent to the game:
 * mvn -q test -Dtest=UnityGameExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {
    /**
     * How many Unity log messages are already printed, so each print() shows only the new ones.
     */
    private int printed;

    @Test
    public void run() throws Exception {
        PlayStoreStandIn store = Fixtures.bindPlayStore();
        IabUnityAndroidPlayerActivity activity =
                Fixtures.launch(IabUnityAndroidPlayerActivity.class, store.getPublicKey()).get();
        // The game's populate({gold: 100, silver: 40}) and initIab("Shop").
        IabUnityAdapter adapter = Fixtures.initIab();
        print();
        System.out.println("getPriceData(gold) = " + adapter.getPriceData("gold"));

        // The unpaid attempt runs first with transaction tx1, then the paid one with tx2, which is
        // the one committed below.
        for (boolean paid : new boolean[]{false, true}) {
            store.setPaid(paid);
            System.out.println("startPurchase(gold), store paid: " + paid);
            adapter.startPurchase("gold", "player1", paid ? "tx2" : "tx1");
            Instrumentation.ActivityResult result = store.finishBuyFlow();
            // Delivers the store's result as if the purchase screen had returned, under the
            // request code IabManager defines for purchases.
            shadowOf(activity).callOnActivityResult(IabManager.PURCHASE_REQUEST_CODE, result.getResultCode(),
                    result.getResultData());
            print();
        }
        adapter.commitTransaction("tx2");
        // Shows whether the committed item is still owned in the store afterwards.
        System.out.println("commitTransaction(tx2): store still owns gold: " + store.owns("gold"));
    }

    private void print() {
        List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag(UnityPlayer.TAG);
        // Starts at the count already shown, so messages from earlier steps are not printed twice.
        for (; printed < messages.size(); printed++) {
            System.out.println("UnitySendMessage " + messages.get(printed).msg);
        }
    }
}
