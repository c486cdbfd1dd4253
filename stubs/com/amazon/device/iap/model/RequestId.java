/*
 * Stand-in for the Amazon Appstore IAP SDK, which no registry here serves: only the members this
 * project calls. See PurchasingService.
 */
package com.amazon.device.iap.model;

import java.util.UUID;

public final class RequestId {
    private final String id = UUID.randomUUID().toString();

    @Override
    public String toString() {
        return id;
    }
}
