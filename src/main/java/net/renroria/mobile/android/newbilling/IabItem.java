package net.renroria.mobile.android.newbilling;

import net.renroria.mobile.android.inappbilling.crm.IabProduct;

/**
 * A product as the store sells it: texts and price from the store, chips and consumability from
 * the game.
 */
public class IabItem {
    /**
     * Stands for "no such item" where null is not wanted.
     */
    public static final IabItem EMPTY_ITEM = new IabItem("", "", "", "");

    private String title;
    private String description;
    private String marketPrice;
    private final String sku;
    private String priceAmountActual;
    private String currencyCode;
    private boolean consumable;
    private long chips;

    public IabItem(String title, String description, String marketPrice, String sku) {
        this.title = title;
        this.description = description;
        this.marketPrice = marketPrice;
        this.sku = sku;
    }

    public boolean isEmpty() {
        return this == EMPTY_ITEM;
    }

    /**
     * Takes the game's values for this product: its chips and whether it is consumable.
     */
    public void mergeProduct(IabProduct product) {
        chips = product.getChips();
        consumable = product.isConsumable();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The price as the store shows it, with its currency.
     */
    public String getMarketPrice() {
        return marketPrice;
    }

    public void setMarketPrice(String marketPrice) {
        this.marketPrice = marketPrice;
    }

    public String getSku() {
        return sku;
    }

    /**
     * The bare amount, e.g. "0.99".
     */
    public String getPriceAmountActual() {
        return priceAmountActual;
    }

    public void setPriceAmountActual(String priceAmountActual) {
        this.priceAmountActual = priceAmountActual;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public boolean isConsumable() {
        return consumable;
    }

    public void setConsumable(boolean consumable) {
        this.consumable = consumable;
    }

    public long getChips() {
        return chips;
    }

    public void setChips(long chips) {
        this.chips = chips;
    }

    @Override
    public String toString() {
        return "IabItem{sku=" + sku + ", price=" + marketPrice + ", chips=" + chips + ", consumable=" + consumable + "}";
    }
}
