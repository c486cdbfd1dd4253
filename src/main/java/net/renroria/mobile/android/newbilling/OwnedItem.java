package net.renroria.mobile.android.newbilling;

import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;

/**
 * A purchase the store holds for the user: its sku, the store's purchase data and its signature
 * (on Amazon, the receipt id).
 */
public class OwnedItem {
    private final String sku;
    private final String data;
    private final String signature;
    private Receipt amazonReceipt;
    private UserData amazonUserData;

    public OwnedItem(String sku, String data, String signature) {
        this.sku = sku;
        this.data = data;
        this.signature = signature;
    }

    public String getSku() {
        return sku;
    }

    public String getData() {
        return data;
    }

    public String getSignature() {
        return signature;
    }

    public Receipt getAmazonReceipt() {
        return amazonReceipt;
    }

    public void setAmazonReceipt(Receipt amazonReceipt) {
        this.amazonReceipt = amazonReceipt;
    }

    public UserData getAmazonUserData() {
        return amazonUserData;
    }

    public void setAmazonUserData(UserData amazonUserData) {
        this.amazonUserData = amazonUserData;
    }

    /**
     * Two owned items are the same purchase when sku, data and signature match.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof OwnedItem)) {
            return false;
        }
        OwnedItem other = (OwnedItem) o;
        return equal(sku, other.sku) && equal(data, other.data) && equal(signature, other.signature);
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[]{sku, data, signature});
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public String toString() {
        return "OwnedItem{sku=" + sku + ", data=" + data + "}";
    }
}
