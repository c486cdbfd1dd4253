package net.renroria.mobile.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.PlayStoreStandIn;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import net.renroria.mobile.android.newbilling.IabManager;

import org.robolectric.RuntimeEnvironment;

/**
 * Shared set-up: the Play Store stand-in bound where the billing service is looked for.
 */
public class Fixtures {
    public static PlayStoreStandIn bindPlayStore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PlayStoreStandIn store = new PlayStoreStandIn(app);
        store.addProduct("gold", "Gold", "A pile of gold", 990000, "USD");
        store.addProduct("silver", "Silver", "Some silver", 490000, "USD");
        store.addProduct("vip", "VIP", "VIP status", 4990000, "USD");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(IabManager.BIND_ACTION).setPackage(IabManager.VENDING_PACKAGE),
                new ComponentName(IabManager.VENDING_PACKAGE, "PlayStoreStandIn"), store);
        return store;
    }

    public static <T> T next(BlockingQueue<T> queue) throws InterruptedException {
        T item = queue.poll(10, TimeUnit.SECONDS);
        if (item == null) {
            throw new AssertionError("nothing arrived");
        }
        return item;
    }
}
