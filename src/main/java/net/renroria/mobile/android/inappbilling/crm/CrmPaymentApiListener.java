/*
 * Result of a CRM product fetch: the products or the failure.
 */
package net.renroria.mobile.android.inappbilling.crm;

import java.util.List;

public interface CrmPaymentApiListener {
    void onSuccess(List<IabProduct> products);

    void onFailure(Throwable t);
}
