/*
 * Unity player activity for the Google Play build. onCreate stores the local-notification flag,
 * reads the googlePlayApiKey meta-data entry of this activity, initializes IabFactory for Google
 * with it and hands the activity to the billing object. Each later lifecycle callback and activity
 * result is forwarded to that object, cast to AndroidIabBase, after the superclass call.
 */
package net.renroria.mobile.android.inappbilling.unity.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

import net.renroria.mobile.android.inappbilling.AndroidIabBase;
import net.renroria.mobile.android.inappbilling.unity.IabFactory;
import net.renroria.mobile.android.inappbilling.unity.IabUnityAdapter;

public class IabUnityAndroidPlayerActivity extends UnityPlayerActivity {

    private static final String TAG = "Unity";

    @Override
    protected void onStart() {
        super.onStart();

        ((AndroidIabBase) IabFactory.getIabInterface()).onStart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Takes the PEAK_LOCAL intent extra, false when absent, into the adapter's static flag
        // before billing is created.
        IabUnityAdapter.setLaunchedFromLocalNotification(getIntent().getBooleanExtra("PEAK_LOCAL", false));


        // Null when the entry or the whole meta-data bundle is missing; that null is passed on to
        // initForGoogle unchanged.
        String googlePlayApiKey = getStringMetaData("googlePlayApiKey");
        IabFactory.initForGoogle(googlePlayApiKey, this);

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

    /**
     * Looks up this activity's own manifest entry with meta-data included and returns the value
     * for key. A missing component is logged and yields null, and a value that is not a String
     * makes the cast throw ClassCastException.
     */
    private String getStringMetaData(String key) {
        PackageManager pm = getPackageManager();
        int flags = PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES;
        String value = null;
        try {
            ActivityInfo ai = pm.getActivityInfo(getComponentName(), flags);
            Bundle bundle = ai.metaData;
            if (bundle != null) {
                value = (String) bundle.get(key);
            } else {
                Log.d(TAG,"metaData is null. Unable to get meta data for "+key);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG,"metaData is null. Unable to get meta data for "+key);
        }
        return value;
    }
}
