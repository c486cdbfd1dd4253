/*
 * Carries a purchase's verification outcome: a state, a retry flag and the event or cause that
 * goes with it. Only the static factories build it, one per state, and each fills just the fields
 * its state uses, leaving the others null. For example, error(e, t, false) carries e and t, while
 * unsuccessfulPurchase carries only the failure event.
 */
package net.renroria.mobile.android.inappbilling.verify;

import net.renroria.mobile.android.inappbilling.events.PurchaseFailureEvent;
import net.renroria.mobile.android.inappbilling.events.PurchaseSuccessEvent;

/**
 * The outcome of a purchase, posted on the bus. A retry is a purchase found again after the app
 * restarted or refreshed, not one the user has just made.
 */
public class PurchaseVerificationEvent {
    /**
     * The first four match the four VerificationListener callbacks by name; the last is for a
     * store-side failure, which carries a PurchaseFailureEvent instead of a success event.
     */
    public enum State {
        SUCCESS,
        FAILED,
        ALREADY_VERIFIED,
        ERROR,
        UNSUCCESSFUL_MARKET_PURCHASE
    }

    private final State state;
    private final boolean retry;
    private final PurchaseSuccessEvent purchaseSuccessEvent;
    private final PurchaseFailureEvent purchaseFailureEvent;
    private final Throwable cause;

    /**
     * Private so that the state and the filled fields always match through the factories.
     */
    private PurchaseVerificationEvent(State state, boolean retry, PurchaseSuccessEvent purchaseSuccessEvent,
                                      PurchaseFailureEvent purchaseFailureEvent, Throwable cause) {
        this.state = state;
        this.retry = retry;
        this.purchaseSuccessEvent = purchaseSuccessEvent;
        this.purchaseFailureEvent = purchaseFailureEvent;
        this.cause = cause;
    }

    public static PurchaseVerificationEvent success(PurchaseSuccessEvent event, boolean retry) {
        return new PurchaseVerificationEvent(State.SUCCESS, retry, event, null, null);
    }

    public static PurchaseVerificationEvent failed(PurchaseSuccessEvent event, boolean retry) {
        return new PurchaseVerificationEvent(State.FAILED, retry, event, null, null);
    }

    public static PurchaseVerificationEvent alreadyVerified(PurchaseSuccessEvent event, boolean retry) {
        return new PurchaseVerificationEvent(State.ALREADY_VERIFIED, retry, event, null, null);
    }

    /**
     * The only factory that keeps a Throwable; the purchase event travels with it, so the game
     * still knows which purchase it was.
     */
    public static PurchaseVerificationEvent error(PurchaseSuccessEvent event, Throwable cause, boolean retry) {
        return new PurchaseVerificationEvent(State.ERROR, retry, event, null, cause);
    }

    public static PurchaseVerificationEvent unsuccessfulPurchase(PurchaseFailureEvent event, boolean retry) {
        return new PurchaseVerificationEvent(State.UNSUCCESSFUL_MARKET_PURCHASE, retry, null, event, null);
    }

    public State getState() {
        return state;
    }

    public boolean isRetry() {
        return retry;
    }

    /**
     * Null for an unsuccessful market purchase.
     */
    public PurchaseSuccessEvent getPurchaseSuccessEvent() {
        return purchaseSuccessEvent;
    }

    /**
     * Set only for an unsuccessful market purchase.
     */
    public PurchaseFailureEvent getPurchaseFailureEvent() {
        return purchaseFailureEvent;
    }

    /**
     * Set only for an error.
     */
    public Throwable getCause() {
        return cause;
    }
}
