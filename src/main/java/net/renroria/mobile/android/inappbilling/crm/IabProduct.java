package net.renroria.mobile.android.inappbilling.crm;

/**
 * A product from the CRM product list. Its name is the store sku.
 */
public class IabProduct {
    private final String name;
    private final long chips;
    private final boolean consumable;

    public IabProduct(String name, long chips, boolean consumable) {
        this.name = name;
        this.chips = chips;
        this.consumable = consumable;
    }

    public String getName() {
        return name;
    }

    public long getChips() {
        return chips;
    }

    public boolean isConsumable() {
        return consumable;
    }
}
