/*
 * Writes debug lines only while debugEnabled is set, formatting main with params when given; a bad
 * format string is logged as an error rather than thrown.
 */
package net.renroria.peakapi.internal;

import android.util.Log;

public class PeakLog {
    private static final String TAG = "PeakApi";

    public static boolean debugEnabled = false;

    public static void d(String tag, String main, Object... params) {
        // Reads the flag once, so one call acts on a single value.
        boolean realDebugEnabled = debugEnabled;
        try {
            if (realDebugEnabled) {
                if (params == null) {
                    Log.d(tag, main);
                } else {
                    Log.d(tag, String.format(main, params));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Log problem with:" + main, e);
        }
    }

}
