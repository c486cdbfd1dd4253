package net.renroria.mobile.android.inappbilling.verify;

import net.renroria.mobile.android.inappbilling.events.PurchaseSuccessEvent;

/**
 * Checks a store purchase with the game's server and answers through the listener.
 */
public interface PurchaseVerifierInterface {
    void verify(PurchaseSuccessEvent successEvent, VerificationListener listener);

    interface VerificationListener {
        void onVerificationSuccess();

        void onVerificationFailed();

        void onAlreadyVerified();

        void onError(Throwable t);
    }
}
