/*
 * Immutable record of a failed store purchase: the reason text and which store reported it,
 * wrapped by PurchaseVerificationEvent.unsuccessfulPurchase.
 */
package net.renroria.mobile.android.inappbilling.events;

import net.renroria.mobile.android.inappbilling.PaymentType;

public class PurchaseFailureEvent {
    private final String reason;
    private final PaymentType paymentType;

    public PurchaseFailureEvent(String reason, PaymentType paymentType) {
        this.reason = reason;
        this.paymentType = paymentType;
    }

    public String getReason() {
        return reason;
    }

    public PaymentType getPaymentType() {
        return paymentType;
    }
}
