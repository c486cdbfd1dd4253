package net.renroria.mobile.android.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.PlayStoreStandIn;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.List;

import net.renroria.mobile.android.Fixtures;
import net.renroria.mobile.android.inappbilling.unity.IabFactory;
import net.renroria.mobile.android.inappbilling.unity.IabUnityAdapter;
import net.renroria.mobile.android.inappbilling.unity.activities.IabUnityAndroidPlayerActivity;
import net.renroria.mobile.android.newbilling.IabManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Does Unity's part against the Play Store stand-in and prints every message sent to the game:
 * mvn -q test -Dtest=UnityGameExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {
    private int printed;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PlayStoreStandIn store = Fixtures.bindPlayStore();
        ActivityInfo info = new ActivityInfo();
        info.packageName = app.getPackageName();
        info.name = IabUnityAndroidPlayerActivity.class.getName();
        info.metaData = new Bundle();
        info.metaData.putString("googlePlayApiKey", store.getPublicKey());
        shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
        IabUnityAndroidPlayerActivity activity = Robolectric.buildActivity(IabUnityAndroidPlayerActivity.class).setup().get();

        IabUnityAdapter adapter = IabFactory.getIabUnityAdapter();
        HashMap<String, String> skus = new HashMap<String, String>();
        skus.put("gold", "100");
        skus.put("silver", "40");
        adapter.populate(skus);
        adapter.initIab("Shop");
        shadowOf(Looper.getMainLooper()).idle();
        print();
        System.out.println("getPriceData(gold) = " + adapter.getPriceData("gold"));

        for (boolean paid : new boolean[]{false, true}) {
            store.setPaid(paid);
            System.out.println("startPurchase(gold), store paid: " + paid);
            adapter.startPurchase("gold", "player1", paid ? "tx2" : "tx1");
            Instrumentation.ActivityResult result = store.finishBuyFlow();
            shadowOf(activity).callOnActivityResult(IabManager.PURCHASE_REQUEST_CODE, result.getResultCode(),
                    result.getResultData());
            print();
        }
        adapter.commitTransaction("tx2");
        System.out.println("commitTransaction(tx2): store still owns gold: " + store.owns("gold"));
    }

    private void print() {
        List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag(UnityPlayer.TAG);
        for (; printed < messages.size(); printed++) {
            System.out.println("UnitySendMessage " + messages.get(printed).msg);
        }
    }
}
