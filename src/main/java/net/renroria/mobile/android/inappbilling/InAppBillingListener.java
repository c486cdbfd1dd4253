package net.renroria.mobile.android.inappbilling;

import net.renroria.mobile.android.newbilling.IabManager;

/**
 * Told when billing is ready with its items, or why it is not.
 */
public interface InAppBillingListener extends IabManager.QueryInventoryListener {
}
