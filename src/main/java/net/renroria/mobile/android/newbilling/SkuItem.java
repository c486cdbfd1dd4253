package net.renroria.mobile.android.newbilling;

/**
 * A product the game asks the store for, with the chips (coins) it gives. Consumable unless told
 * otherwise, as every sku the game lists is.
 */
public class SkuItem {
    private final String sku;
    private boolean consumable;
    private int coin;

    public SkuItem(String sku) {
        this(sku, true);
    }

    public SkuItem(String sku, boolean consumable) {
        this.sku = sku;
        this.consumable = consumable;
    }

    public String getSku() {
        return sku;
    }

    public boolean isConsumable() {
        return consumable;
    }

    public int getCoin() {
        return coin;
    }

    public void setCoin(int coin) {
        this.coin = coin;
    }
}
