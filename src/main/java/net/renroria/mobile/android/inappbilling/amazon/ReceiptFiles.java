/*
 * Stores pending receipts as JSON text files through LocalTextFileManager, one file per receipt id
 * with the ".receipt" suffix. write and read both derive the file name from the receipt id, so the
 * same receipt maps to the same file. getSkuSet scans every suffixed file in the folder.
 */
package net.renroria.mobile.android.inappbilling.amazon;

import com.amazon.device.iap.model.Receipt;

import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

import net.renroria.mobile.android.common.util.LocalTextFileManager;
import net.renroria.mobile.android.inappbilling.verify.PurchaseBundle;
import net.renroria.mobile.android.log.Logger;

/**
 * One local text file a pending receipt, named after the receipt id, under the folder
 * "packageName/receipts". Each holds {"sku": ..., "bundle": purchase bundle JSON}.
 */
public class ReceiptFiles implements IReceiptFiles {
    private static final String SUFFIX = ".receipt";
    private static final String KEY_SKU = "sku";
    private static final String KEY_BUNDLE = "bundle";

    private final String dir;
    private final Logger logger;

    public ReceiptFiles(String packageName, Logger logger) {
        this.dir = packageName + "/receipts";
        this.logger = logger;
    }

    @Override
    public void write(Receipt receipt, PurchaseBundle bundle) throws Exception {
        JSONObject json = new JSONObject();
        json.put(KEY_SKU, receipt.getSku());
        json.put(KEY_BUNDLE, bundle.toJson());
        LocalTextFileManager.writeTextFile(dir, fileName(receipt), json.toString(), false);
        logger.d("Receipt file written for " + receipt.getReceiptId());
    }

    @Override
    public PurchaseBundle read(Receipt receipt) throws Exception {
        String content = LocalTextFileManager.readTextFile(dir, fileName(receipt));
        if (content == null) {
            logger.w("No receipt file for " + receipt.getReceiptId());
            // No content means no file; the caller gets a fresh bundle with empty data and
            // retryPurchase false instead of an exception.
            return new PurchaseBundle();
        }
        // A file missing the bundle key, or holding bad JSON, throws to the caller, unlike
        // getSkuSet, which skips such files.
        return PurchaseBundle.fromJson(new JSONObject(content).getString(KEY_BUNDLE));
    }

    @Override
    public void delete(Receipt receipt) {
        LocalTextFileManager.deleteFile(dir, fileName(receipt));
    }

    @Override
    public Set<String> getSkuSet() {
        Set<String> skus = new HashSet<String>();
        for (String file : LocalTextFileManager.getFilesUnder(dir, SUFFIX)) {
            String content = LocalTextFileManager.readTextFile(dir, file);
            // A file that cannot be parsed is logged and skipped, so one bad file does not hide
            // the skus of the others; duplicate skus collapse in the set.
            try {
                skus.add(new JSONObject(content).getString(KEY_SKU));
            } catch (Exception e) {
                logger.w("Unreadable receipt file " + file, e);
            }
        }
        return skus;
    }

    private static String fileName(Receipt receipt) {
        // The id is used as is, so two receipts with the same id share one file.
        return receipt.getReceiptId() + SUFFIX;
    }
}
