/*
 * Test helpers shared by the billing tests. bindPlayStore registers a PlayStoreStandIn with three
 * USD products as the target of the billing bind intent. launch registers an activity, with
 * optional googlePlayApiKey meta-data, before building it. initIab drives the Unity adapter
 * through populate and initIab and then drains the main looper. next waits a bounded time for a
 * queued answer.
 */
package net.renroria.mobile.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.PlayStoreStandIn;

import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import net.renroria.mobile.android.inappbilling.unity.IabFactory;
import net.renroria.mobile.android.inappbilling.unity.IabUnityAdapter;
import net.renroria.mobile.android.newbilling.IabManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Shared set-up: the Play Store stand-in bound where the billing service is looked for, and the
 * game's first steps.
 */
public class Fixtures {
    public static PlayStoreStandIn bindPlayStore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PlayStoreStandIn store = new PlayStoreStandIn(app);
        // Prices are in millionths of a unit; the tests read 990000 back as $0.99 and 4990000 as
        // $4.99.
        store.addProduct("gold", "Gold", "A pile of gold", 990000, "USD");
        store.addProduct("silver", "Silver", "Some silver", 490000, "USD");
        store.addProduct("vip", "VIP", "VIP status", 4990000, "USD");
        // Robolectric answers any bindService call whose intent has this action and vending
        // package with the store as the bound service; without it, binding finds no billing
        // service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(IabManager.BIND_ACTION).setPackage(IabManager.VENDING_PACKAGE),
                new ComponentName(IabManager.VENDING_PACKAGE, "PlayStoreStandIn"), store);
        return store;
    }

    public static <T> T next(BlockingQueue<T> queue) throws InterruptedException {
        // poll returns null after ten seconds with nothing queued, and that null becomes a test
        // failure instead of a value handed to the caller.
        T item = queue.poll(10, TimeUnit.SECONDS);
        if (item == null) {
            throw new AssertionError("nothing arrived");
        }
        return item;
    }

    /**
     * Launches the activity as the game's manifest would, with the key as its googlePlayApiKey
     * meta-data (none for null).
     */
    public static <T extends Activity> ActivityController<T> launch(Class<T> activityClass, String key) {
        Application app = RuntimeEnvironment.getApplication();
        ActivityInfo info = new ActivityInfo();
        info.packageName = app.getPackageName();
        info.name = activityClass.getName();
        if (key != null) {
            info.metaData = new Bundle();
            info.metaData.putString("googlePlayApiKey", key);
        }
        // The ActivityInfo, and so the meta-data key, is only visible to code that looks the
        // activity up through the package manager after it is registered here.
        shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
        return Robolectric.buildActivity(activityClass).setup();
    }

    /**
     * The game's populate and initIab("Shop") calls, answered.
     */
    public static IabUnityAdapter initIab() {
        IabUnityAdapter adapter = IabFactory.getIabUnityAdapter();
        HashMap<String, String> skus = new HashMap<String, String>();
        skus.put("gold", "100");
        skus.put("silver", "40");
        adapter.populate(skus);
        adapter.initIab("Shop");
        // Runs the queued main-looper tasks, so the billing set-up and its Unity callbacks have
        // finished when the adapter is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return adapter;
    }
}
