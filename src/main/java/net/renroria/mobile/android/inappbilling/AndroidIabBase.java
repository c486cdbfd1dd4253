package net.renroria.mobile.android.inappbilling;

import android.app.Activity;
import android.content.Intent;

import com.squareup.otto.Bus;

import net.renroria.mobile.android.log.Logger;

/**
 * Billing that lives with an activity: the activity forwards its lifecycle calls here.
 */
public abstract class AndroidIabBase implements IabInterface {
    protected final Bus bus;
    protected final Logger logger;
    protected Activity activity;

    public AndroidIabBase(Bus bus, Logger logger) {
        this.bus = bus;
        this.logger = logger;
    }

    public void onCreate(Activity activity) {
        this.activity = activity;
    }

    public void onStart() {
    }

    public void onRestart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    /**
     * @return true when the result belonged to billing and was handled
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
