package net.renroria.mobile.android.billing;

public class Base64 {
    /**
     * Standard Base64 on one line, without line breaks.
     */
    public static String encode(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }
}
