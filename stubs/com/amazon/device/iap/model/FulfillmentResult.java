/*
 * Stand-in for the Amazon Appstore IAP SDK, which no registry here serves: only the members this
 * project calls. See PurchasingService.
 */
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED,
    UNAVAILABLE
}
