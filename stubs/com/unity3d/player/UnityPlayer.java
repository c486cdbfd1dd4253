/*
 * Stand-in for Unity's player: Unity cannot run here. UnitySendMessage, which would call a method
 * on a game object in the C# scripts, only logs object, method and message under the tag
 * "UnityPlayer".
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "UnityPlayer";

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, gameObject + "." + method + "(" + message + ")");
    }
}
