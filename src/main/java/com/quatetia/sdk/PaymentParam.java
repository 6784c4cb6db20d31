/*
 * Keeps every order field in one JSONObject, so an order round-trips: toJSON returns a copy, and
 * the JSONObject constructor reads it back, including store results set later such as the token.
 * The first constructor takes the game's purchase data and copies account, server and role from
 * SessionInfo at that moment. Later changes to SessionInfo therefore do not reach an existing
 * order. Setters store their values through put, like the constructor does.
 */
package com.quatetia.sdk;

import com.quatetia.sdk.network.SessionInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One order: what the game buys and for which account, server and role, plus what the store hands
 * back for verification. A field never set reads as "".
 */
public class PaymentParam {

    private JSONObject fields = new JSONObject();

    public PaymentParam(String productId, String amount, String currency, String extra) {
        put("productId", productId);
        put("amount", amount);
        put("currencyCode", currency);
        put("extra", extra);
        put("accountId", SessionInfo.accountId);
        put("serverId", SessionInfo.serverId);
        put("serverName", SessionInfo.serverName);
        put("roleId", SessionInfo.roleId);
        put("roleName", SessionInfo.roleName);
    }

    public PaymentParam(JSONObject order) throws JSONException {
        // Parsing the string form makes a copy, so later changes to the passed object do not reach
        // this order.
        fields = new JSONObject(order.toString());
    }

    public JSONObject toJSON() throws JSONException {
        // Returns a copy, so a caller that adds keys to the result does not change this order.
        return new JSONObject(fields.toString());
    }

    private void put(String key, String value) {
        try {
            // Putting null would remove the key. Mapping null to "" keeps the key present in
            // toJSON output, while the getters read "" either way.
            fields.put(key, value == null ? "" : value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getProductId() {
        return fields.optString("productId");
    }

    public String getAmount() {
        return fields.optString("amount");
    }

    public String getCurrencyCode() {
        return fields.optString("currencyCode");
    }

    public String getExtra() {
        return fields.optString("extra");
    }

    public String getAccountId() {
        return fields.optString("accountId");
    }

    public String getServerId() {
        return fields.optString("serverId");
    }

    public String getServerName() {
        return fields.optString("serverName");
    }

    public String getRoleId() {
        return fields.optString("roleId");
    }

    public String getRoleName() {
        return fields.optString("roleName");
    }

    public String getOrderId() {
        return fields.optString("orderId");
    }

    public void setOrderId(String orderId) {
        put("orderId", orderId);
    }

    public String getToken() {
        return fields.optString("token");
    }

    public void setToken(String token) {
        put("token", token);
    }

    public String getTransactionId() {
        return fields.optString("transactionId");
    }

    public void setTransactionId(String transactionId) {
        put("transactionId", transactionId);
    }

    public String getPayload() {
        return fields.optString("payload");
    }

    public void setPayload(String payload) {
        put("payload", payload);
    }

    public String getPurchaseId() {
        return fields.optString("purchaseId");
    }

    public void setPurchaseId(String purchaseId) {
        put("purchaseId", purchaseId);
    }
}
