package net.renroria.mobile.android.inappbilling.crm;

import java.util.ArrayList;
import java.util.List;

import net.renroria.mobile.android.newbilling.SkuItem;

public class CrmPaymentModel {
    /**
     * One sku item a product, in the products' order, carrying its chips as coins.
     */
    public static List<SkuItem> getAsSkuItems(List<IabProduct> products) {
        List<SkuItem> skuItems = new ArrayList<SkuItem>(products.size());
        for (IabProduct product : products) {
            SkuItem skuItem = new SkuItem(product.getName(), product.isConsumable());
            skuItem.setCoin((int) product.getChips());
            skuItems.add(skuItem);
        }
        return skuItems;
    }
}
