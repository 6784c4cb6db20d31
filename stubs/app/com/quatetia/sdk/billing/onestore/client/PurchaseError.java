// Stand-in for ONE store's purchase error codes.
package com.quatetia.sdk.billing.onestore.client;

public enum PurchaseError {
    RESULT_USER_CANCELED("The purchase was cancelled."),
    RESULT_NEED_LOGIN("ONE store login is needed."),
    RESULT_ITEM_NOT_OWNED("The item is not owned.");

    private final String message;

    PurchaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
