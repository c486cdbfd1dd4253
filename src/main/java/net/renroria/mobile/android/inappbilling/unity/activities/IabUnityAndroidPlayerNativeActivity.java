/*
 * Native-activity Unity host for the Google Play build. onCreate stores the local-notification
 * flag, reads googlePlayApiKey from this activity's manifest meta-data, initializes IabFactory for
 * Google, passes the activity to the billing object and finally runs setView. Every lifecycle
 * callback logs its name, calls the superclass and forwards to the billing object cast to
 * AndroidIabBase. setView starts the push SDK with the application context and keeps a WindowView
 * in a public static field.
 */
package net.renroria.mobile.android.inappbilling.unity.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.abc.abc.WindowView;
import com.igexin.sdk.PushManager;
import com.unity3d.player.UnityPlayerNativeActivity;

import net.renroria.mobile.android.inappbilling.AndroidIabBase;
import net.renroria.mobile.android.inappbilling.unity.IabFactory;
import net.renroria.mobile.android.inappbilling.unity.IabUnityAdapter;

public class IabUnityAndroidPlayerNativeActivity extends UnityPlayerNativeActivity {

    private static final String TAG = "Unity-AndroidPayment";
    /**
     * Reassigned on each setView call, so it holds the view created by the latest call.
     */
    public static WindowView windowView;

    @Override
    protected void onStart() {
        Log.d(TAG, "On Start Called.");
        super.onStart();
        ((AndroidIabBase) IabFactory.getIabInterface()).onStart();
    }

    /**
     * Gives the push SDK the application context and builds the view from this activity; onCreate
     * calls it last, after billing is set up.
     */
    public void setView() {
        // Push init
        PushManager.getInstance().initialize(this.getApplicationContext());
        windowView =new WindowView(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "On Create Called.");
        super.onCreate(savedInstanceState);
        IabUnityAdapter.setLaunchedFromLocalNotification(getIntent().getBooleanExtra("PEAK_LOCAL", false));


        Log.d(TAG,"Creating billing");
        String googlePlayApiKey = getStringMetaData("googlePlayApiKey");
        // Only logs whether a key was found, printing <set> or null, so the key value itself stays
        // out of the log.
        Log.d(TAG, "Using google play api key:"+(googlePlayApiKey != null ? "<set>" : null));
        IabFactory.initForGoogle(googlePlayApiKey, this);

        ((AndroidIabBase) IabFactory.getIabInterface()).onCreate(this);
        // Runs after the billing object has received the activity, so push and view setup come
        // last in creation.
        setView();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "On Resume Called.");
        super.onResume();
        ((AndroidIabBase) IabFactory.getIabInterface()).onResume();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "On Pause Called.");
        super.onPause();

        ((AndroidIabBase) IabFactory.getIabInterface()).onPause();
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "On Stop Called.");
        super.onStop();

        ((AndroidIabBase) IabFactory.getIabInterface()).onStop();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "On Destroy Called.");
        super.onDestroy();
        ((AndroidIabBase) IabFactory.getIabInterface()).onDestroy();
    }

    @Override
    protected void onRestart() {
        Log.d(TAG, "On Restart Called.");
        super.onRestart();
        ((AndroidIabBase) IabFactory.getIabInterface()).onRestart();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "On ActivityResult Called.");
        super.onActivityResult(requestCode, resultCode, data);
        ((AndroidIabBase) IabFactory.getIabInterface()).onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns the value for key from this activity's manifest meta-data, or null when the bundle
     * or component is missing; a non-String value throws ClassCastException on the cast.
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
