/*
 * Stand-in for Unity's native player activity: Unity cannot run here, so it is a plain activity.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerNativeActivity extends Activity {
}
