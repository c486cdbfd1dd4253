/*
 * Unity player activity for the Amazon build. onCreate records the local-notification flag,
 * initializes IabFactory for Amazon and then passes the activity to the billing object; every
 * other lifecycle callback and activity result is forwarded to the same object after the
 * superclass call. Each forward casts IabFactory.getIabInterface() to AndroidIabBase, so the
 * factory must produce that type or a ClassCastException is thrown.
 */
package net.renroria.mobile.android.inappbilling.unity.activities;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

import net.renroria.mobile.android.inappbilling.AndroidIabBase;
import net.renroria.mobile.android.inappbilling.unity.IabFactory;
import net.renroria.mobile.android.inappbilling.unity.IabUnityAdapter;

public class IabUnityAmazonPlayerActivity extends UnityPlayerActivity {
    @Override
    protected void onStart() {
        super.onStart();

        ((AndroidIabBase) IabFactory.getIabInterface()).onStart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the boolean extra PEAK_LOCAL from the launch intent, defaulting to false, into the
        // adapter's static flag.
        IabUnityAdapter.setLaunchedFromLocalNotification(getIntent().getBooleanExtra("PEAK_LOCAL", false));
        // The factory is set up here before the billing object is fetched and given the activity;
        // the later callbacks rely on this having run.
        IabFactory.initForAmazon(this);
        ((AndroidIabBase) IabFactory.getIabInterface()).onCreate(this);
    }


    @Override
    protected void onResume() {
        super.onResume();

        ((AndroidIabBase) IabFactory.getIabInterface()).onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        ((AndroidIabBase) IabFactory.getIabInterface()).onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

        ((AndroidIabBase) IabFactory.getIabInterface()).onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        ((AndroidIabBase) IabFactory.getIabInterface()).onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        ((AndroidIabBase) IabFactory.getIabInterface()).onRestart();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        ((AndroidIabBase) IabFactory.getIabInterface()).onActivityResult(requestCode, resultCode, data);
    }
}
