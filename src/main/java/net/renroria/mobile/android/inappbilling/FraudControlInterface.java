/*
 * Fraud check for a user at a URL, answered through FraudControlListener.
 */
package net.renroria.mobile.android.inappbilling;

public interface FraudControlInterface {
    void checkForFraud(String url, String userId, FraudControlListener listener);

    void updateKey(String key);
}
