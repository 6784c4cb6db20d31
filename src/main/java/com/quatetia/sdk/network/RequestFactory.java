/*
 * Turns each SDK action into an unsent HttpRequest. Every request is aimed at the one base URL
 * from ApiConfig and is told apart only by its event name. Each factory method fills a parameter
 * map and hands it to buildRequest, which copies it into a Builder. The caller must start the
 * request, or call startOutOfSelfThread, to send it. Fields left out here, such as account, server
 * and role, are filled from SessionInfo when the request is signed.
 */
package com.quatetia.sdk.network;

import com.quatetia.sdk.PaymentParam;
import com.quatetia.sdk.SdkUser;
import com.quatetia.sdk.utils.EncryptUtil;

import java.util.HashMap;
import java.util.Map;

public class RequestFactory {

    /**
     * A null map yields a request with no parameters of its own. addParam throws
     * NullPointerException for a null value, so a null from any getter used below fails here,
     * before anything is sent.
     */
    public static HttpRequest buildRequest(String event, HashMap<String, String> param) {
        HttpRequest.Builder builder = new HttpRequest.Builder(ApiConfig.getBaseUrl(), event);
        if (param != null) {
            for (String key : param.keySet()) {
                builder.addParam(key, param.get(key));
            }
        }

        return builder.build();
    }

    public static HttpRequest tokenRequest(String accountId, String token) {
        HashMap<String, String> param = new HashMap<>();
        param.put("accountId", accountId);
        param.put("token", token);
        // The explicit accountId overrides SessionInfo.accountId, because buildJson only fills
        // keys that are absent.
        return buildRequest("token", param);
    }

    // Signin
    public static HttpRequest signinRequest(String userName, String password) {
        HashMap<String, String> param = new HashMap<>();
        param.put("email", userName);
        // The password is replaced by the EncryptUtil.md5 result before it goes into the map;
        // signup, upgrade and password change do the same.
        password = EncryptUtil.md5(password);// MD5
        param.put("password", password);
        return buildRequest("signin", param);
    }

    public static HttpRequest guestRequest() {
        // Guest sign-in sends no credentials, so only the device and session fields identify the
        // caller.
        return buildRequest("guest", null);
    }

    public static HttpRequest feedbackRequest() {
        HashMap<String, String> param = new HashMap<>(1);
        // Feedback always asks for the fixed area "kr".
        param.put("area", "kr");
        return buildRequest("feedback", param);
    }

    public static HttpRequest thirdRequest(String thirdType, String accessToken) {
        HashMap<String, String> param = new HashMap<>();
        param.put("thirdAccessToken", accessToken);
        param.put("thirdType", thirdType);
        return buildRequest("third", param);
    }

    /**
     * Shares the "third" event with thirdRequest; only the extra thirdRefreshToken field tells the
     * two apart.
     */
    public static HttpRequest thirdRefreshRequest(String thirdType, String accessToken, String refreshToken) {
        HashMap<String, String> param = new HashMap<>();
        param.put("thirdAccessToken", accessToken);
        param.put("thirdRefreshToken", refreshToken);
        param.put("thirdType", thirdType);
        return buildRequest("third", param);
    }

    // password-change
    public static HttpRequest passwordChangeRequest(String oldP, String newP, String token) {
        HashMap<String, String> param = new HashMap<>();
        oldP = EncryptUtil.md5(oldP);
        newP = EncryptUtil.md5(newP);
        param.put("currentPassword", oldP); // MD5
        param.put("newPassword", newP); // MD5
        // confirmPassword is the same hashed new password, so it always matches newPassword.
        param.put("confirmPassword", newP);
        param.put("token", token);
        return buildRequest("password-change", param);
    }

    // password-reset-request
    public static HttpRequest passwordResetRequest(String userName) {
        HashMap<String, String> param = new HashMap<>();
        param.put("email", userName);
        return buildRequest("password-reset-request", param);
    }

    // signup
    public static HttpRequest signupRequest(String userName, String password) {
        HashMap<String, String> param = new HashMap<>();
        param.put("email", userName);
        password = EncryptUtil.md5(password);
        param.put("password", password); // MD5
        return buildRequest("signup", param);
    }

    // Upgrade
    public static HttpRequest upgradeRequest(SdkUser sdkUser, String userName, String password) {
        HashMap<String, String> param = new HashMap<>();
        // A null sdkUser throws NullPointerException here. Its account and token replace the
        // session ones, because buildJson only fills keys that are absent.
        param.put("accountId", sdkUser.getAccountId());
        param.put("token", sdkUser.getToken());
        param.put("email", userName);
        password = EncryptUtil.md5(password);
        param.put("password", password); // MD5
        return buildRequest("upgrade", param);
    }

    // tracking-install
    public static HttpRequest trackingInstallRequest() {
        // Tracking requests built with no map carry only the event, time, device and SessionInfo
        // fields.
        return buildRequest("tracking-install", null);
    }

    // Tracking-open
    public static HttpRequest trackingOpenRequest() {
        return buildRequest("tracking-open", null);
    }

    //	tracking-server
    public static HttpRequest trackingServerRequest() {
        return buildRequest("tracking-server", null);
    }

    // tracking-role
    public static HttpRequest trackingRoleRequest() {
        return buildRequest("tracking-role", null);
    }

    // tracking-open-server
    public static HttpRequest trackingOpenServerRequest(int level) {
        HashMap<String, String> param = new HashMap<>();
        // The level is sent as its decimal text, so 5 becomes "5".
        param.put("level", level + "");
        return buildRequest("tracking-open-server", param);
    }


    public static HttpRequest trackingCustomerEventRequest(String event, Map<String, Object> data) {
        HashMap<String, String> param = new HashMap<>();
        param.put("trackingCustomerEvent", event);
        // A null data map throws NullPointerException. Otherwise toString gives the map's text
        // form, for example {k=v} for a HashMap, which addParam then encodes to %7Bk%3Dv%7D.
        param.put("data", data.toString());
        return buildRequest("tracking-customer-event", param);
    }

    public static HttpRequest netAnalysisRequest(String netAnalysisData) {
        HashMap<String, String> param = new HashMap<>();
        // Reuses the customer-event endpoint with the fixed name netanalysis; the caller's text
        // goes into data as given and is then URL-encoded.
        param.put("trackingCustomerEvent", "netanalysis");
        param.put("data", netAnalysisData);
        return buildRequest("tracking-customer-event", param);
    }

    // online
    public static HttpRequest onlineRequest() {
        return buildRequest("online", null);
    }

    // tpp
    public static HttpRequest tppRequest(PaymentParam paymentParam) {
        // The PaymentParam's account, server and role fields are put explicitly, so they take
        // precedence over SessionInfo in buildJson.
        HashMap<String, String> param = new HashMap<>();
        param.put("productId", paymentParam.getProductId());
        param.put("extra", paymentParam.getExtra());
        param.put("amount", paymentParam.getAmount());
        param.put("currencyCode", paymentParam.getCurrencyCode());
        param.put("accountId", paymentParam.getAccountId());
        param.put("serverId", paymentParam.getServerId());
        param.put("serverName", paymentParam.getServerName());
        param.put("roleId", paymentParam.getRoleId());
        param.put("roleName", paymentParam.getRoleName());
        return buildRequest("tpp", param);
    }

    // google-play-verify
    public static HttpRequest googlePlayVerifyRequest(PaymentParam paymentParam) {
        HashMap<String, String> param = new HashMap<>();
        param.put("productId", paymentParam.getProductId());
        param.put("extra", paymentParam.getExtra());
        param.put("amount", paymentParam.getAmount());
        param.put("currencyCode", paymentParam.getCurrencyCode());
        // The purchase token goes out as receipt, and the payload goes out as developerPayload.
        param.put("receipt", paymentParam.getToken());
        param.put("transactionId", paymentParam.getTransactionId());
        param.put("developerPayload", paymentParam.getPayload());
        param.put("accountId", paymentParam.getAccountId());
        param.put("serverId", paymentParam.getServerId());
        param.put("serverName", paymentParam.getServerName());
        param.put("roleId", paymentParam.getRoleId());
        param.put("roleName", paymentParam.getRoleName());
        return buildRequest("google-play-verify", param);
    }

    // onestore-verify
    public static HttpRequest onestoreVerifyRequest(PaymentParam paymentParam) {
        HashMap<String, String> param = new HashMap<>();
        param.put("productId", paymentParam.getProductId());
        param.put("extra", paymentParam.getExtra());
        param.put("amount", paymentParam.getAmount());
        param.put("currencyCode", paymentParam.getCurrencyCode());
        param.put("receipt", paymentParam.getToken());
        param.put("transactionId", paymentParam.getTransactionId());
        param.put("developerPayload", paymentParam.getPayload());
        // Carries the same fields as the Google Play verification, plus purchaseId.
        param.put("purchaseId", paymentParam.getPurchaseId());

        param.put("accountId", paymentParam.getAccountId());
        param.put("serverId", paymentParam.getServerId());
        param.put("serverName", paymentParam.getServerName());
        param.put("roleId", paymentParam.getRoleId());
        param.put("roleName", paymentParam.getRoleName());
        return buildRequest("onestore-verify", param);
    }

    // IPC
    public static HttpRequest ipcRequest() {
        // ipc carries no parameters of its own, only what buildJson adds.
        return buildRequest("ipc", null);
    }
}
