package net.renroria.mobile.android.inappbilling.amazon;

import com.amazon.device.iap.model.Receipt;

import java.util.Set;

import net.renroria.mobile.android.inappbilling.verify.PurchaseBundle;

/**
 * Keeps each Amazon receipt that is not yet fulfilled, with the purchase bundle it was bought
 * with, so that a later run can verify it again.
 */
public interface IReceiptFiles {
    void write(Receipt receipt, PurchaseBundle bundle) throws Exception;

    /**
     * The stored bundle, or an empty bundle when the receipt has no file.
     */
    PurchaseBundle read(Receipt receipt) throws Exception;

    void delete(Receipt receipt);

    /**
     * The skus of all stored receipts.
     */
    Set<String> getSkuSet();
}
