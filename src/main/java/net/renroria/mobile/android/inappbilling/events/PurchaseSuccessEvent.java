/*
 * Holds a paid store purchase. Its sku, signature and purchase bundle are fixed at construction;
 * the JSON, price, payment type and market user id are filled in through the nested builder. The
 * constructor is private, so only PurchaseSuccessEventBuilder makes these events; fields the
 * builder never sets stay null.
 */
package net.renroria.mobile.android.inappbilling.events;

import net.renroria.mobile.android.inappbilling.PaymentType;
import net.renroria.mobile.android.inappbilling.verify.PurchaseBundle;

/**
 * A purchase the store reports as paid, waiting for verification.
 */
public class PurchaseSuccessEvent {
    private final String sku;
    private final String signature;
    private final PurchaseBundle purchaseBundle;
    /**
     * Written only by the builder in this class; the event itself has no setters.
     */
    private String json;
    private String price;
    private PaymentType paymentType;
    private String marketUserId;

    private PurchaseSuccessEvent(String sku, String signature, PurchaseBundle purchaseBundle) {
        this.sku = sku;
        this.signature = signature;
        this.purchaseBundle = purchaseBundle;
    }

    public String getSku() {
        return sku;
    }

    public String getSignature() {
        return signature;
    }

    public PurchaseBundle getPurchaseBundle() {
        return purchaseBundle;
    }

    /**
     * The store's purchase data or receipt as JSON text.
     */
    public String getJson() {
        return json;
    }

    public String getPrice() {
        return price;
    }

    public PaymentType getPaymentType() {
        return paymentType;
    }

    public String getMarketUserId() {
        return marketUserId;
    }

    public static class PurchaseSuccessEventBuilder {
        private final PurchaseSuccessEvent event;

        /**
         * The event is created at once and the setters write into it, so build() returns that same
         * object each time; a setter called after build() changes an event already handed out.
         */
        public PurchaseSuccessEventBuilder(String sku, String signature, PurchaseBundle purchaseBundle) {
            event = new PurchaseSuccessEvent(sku, signature, purchaseBundle);
        }

        public PurchaseSuccessEventBuilder json(String json) {
            event.json = json;
            return this;
        }

        public PurchaseSuccessEventBuilder price(String price) {
            event.price = price;
            return this;
        }

        public PurchaseSuccessEventBuilder paymentType(PaymentType paymentType) {
            event.paymentType = paymentType;
            return this;
        }

        public PurchaseSuccessEventBuilder marketUserId(String marketUserId) {
            event.marketUserId = marketUserId;
            return this;
        }

        public PurchaseSuccessEvent build() {
            return event;
        }
    }
}
