/*
 * Named failure kinds for in-app billing setup, inventory queries and purchases.
 */
package com.dalbedex.inboxit.InAppBillingUtils;

public enum Errors {
    CANT_COMPLETE_SETUP,
    IAB_NOT_READY,
    ERROR_QUERYING_INVENTORY,
    PURCHASE_ERROR
}
