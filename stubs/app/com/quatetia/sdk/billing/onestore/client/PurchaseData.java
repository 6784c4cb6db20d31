// Stand-in for ONE store's purchase record: the store's order id, the purchase id and token, and
// the developer payload (the SDK's order id).
package com.quatetia.sdk.billing.onestore.client;

/**
 * Holds no signature or purchase time, which ONE store's purchase data carries.
 */
public class PurchaseData {
    private final String orderId;
    private final String purchaseId;
    private final String productId;
    private final String payload;
    private final String token;

    public PurchaseData(String orderId, String purchaseId, String productId, String payload, String token) {
        this.orderId = orderId;
        this.purchaseId = purchaseId;
        this.productId = productId;
        this.payload = payload;
        this.token = token;
    }

    public String getProductId() {
        return productId;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public String getPayload() {
        return payload;
    }

    public String getToken() {
        return token;
    }

    public String getTransactionId() {
        return orderId;
    }

    @Override
    public String toString() {
        return "PurchaseData{orderId=" + orderId + ", purchaseId=" + purchaseId + ", productId=" + productId
                + ", payload=" + payload + "}";
    }
}
