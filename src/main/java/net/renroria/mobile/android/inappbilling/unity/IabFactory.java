/*
 * Builds the whole billing stack for a Unity activity in one static call and keeps the results in
 * static fields for Unity's scripts to fetch. initForGoogle and initForAmazon both go through
 * init. init makes a logger, build info, an initialized HTTP helper, a bus and one verifier, and
 * passes them to the store billing and the adapter. The getters return null until an init call has
 * run, and each init replaces the previous billing and adapter.
 */
package net.renroria.mobile.android.inappbilling.unity;

import android.app.Activity;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.AndroidNet;
import com.badlogic.gdx.backends.android.DefaultAndroidFiles;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import net.renroria.mobile.android.buildinfo.ApplicationBuildImpl;
import net.renroria.mobile.android.inappbilling.AndroidIab;
import net.renroria.mobile.android.inappbilling.IabInterface;
import net.renroria.mobile.android.inappbilling.amazon.AmazonIab;
import net.renroria.mobile.android.inappbilling.unity.callbacks.UnityPurchaseVerifier;
import net.renroria.mobile.android.log.AndroidLogger;
import net.renroria.mobile.android.log.Logger;
import net.renroria.mobile.android.net.HttpRequestHelper;

/**
 * Creates billing for the Unity activities and joins it to the one adapter that Unity's scripts
 * call.
 */
public class IabFactory {
    private static IabInterface iabInterface;
    private static IabUnityAdapter iabUnityAdapter;

    public static void initForGoogle(String publicRsaKey, Activity activity) {
        init(activity, false, publicRsaKey);
    }

    public static void initForAmazon(Activity activity) {
        init(activity, true, null);
    }

    /**
     * Gdx.files and Gdx.net, which the helpers use, are set over the activity here, since no
     * libGDX application does it in a Unity game.
     */
    private static void init(Activity activity, boolean amazon, String publicRsaKey) {
        Gdx.files = new DefaultAndroidFiles(activity.getAssets(), activity, false);
        Gdx.net = new AndroidNet(null, new AndroidApplicationConfiguration());
        Logger logger = new AndroidLogger();
        ApplicationBuildImpl buildInfo = new ApplicationBuildImpl(activity, amazon);
        HttpRequestHelper httpRequestHelper = new HttpRequestHelper(logger, buildInfo);
        // Initialized before the billing objects that receive it are built.
        httpRequestHelper.initialize();
        // ThreadEnforcer.ANY lets events be posted and handled on any thread, not only the main
        // one.
        Bus bus = new Bus(ThreadEnforcer.ANY);
        // The same verifier and bus go to both the store billing and the adapter.
        UnityPurchaseVerifier verifier = new UnityPurchaseVerifier();
        if (amazon) {
            iabInterface = new AmazonIab(bus, logger, verifier, buildInfo, httpRequestHelper);
        } else {
            iabInterface = new AndroidIab(bus, logger, publicRsaKey, 0, verifier, buildInfo, httpRequestHelper);
        }
        iabUnityAdapter = new IabUnityAdapter(bus, verifier, iabInterface);
    }

    public static IabInterface getIabInterface() {
        return iabInterface;
    }

    /**
     * The adapter Unity's scripts call.
     */
    public static IabUnityAdapter getIabUnityAdapter() {
        return iabUnityAdapter;
    }
}
