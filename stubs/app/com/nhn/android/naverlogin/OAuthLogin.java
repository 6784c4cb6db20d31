// Stand-in for Naver login's OAuthLogin (a sign-in service, not rebuilt). There is no Naver
// account on this device unless a test or the run sets one through signInAs; a login without one fails
// with "user_cancel".
package com.nhn.android.naverlogin;

import android.content.Context;

import com.nhn.android.naverlogin.data.OAuthErrorCode;

public class OAuthLogin {
    private static final OAuthLogin instance = new OAuthLogin();

    private String clientId;
    private String deviceAccessToken;
    private String deviceRefreshToken;
    private String accessToken;
    private String refreshToken;
    private String lastError = "";

    public static OAuthLogin getInstance() {
        return instance;
    }

    public void init(Context context, String clientId, String clientSecret, String clientName) {
        // clientSecret and clientName are ignored here; the real OAuthLogin uses them for its
        // token requests.
        this.clientId = clientId;
    }

    /** The Naver account signed in on this device, which a login grants; set by a test or the run. */
    public void signInAs(String accessToken, String refreshToken) {
        deviceAccessToken = accessToken;
        deviceRefreshToken = refreshToken;
    }

    /** The login that OAuthLoginButton starts: grants the device's account, if any. */
    public boolean login() {
        if (clientId == null || deviceAccessToken == null) {
            lastError = clientId == null ? "not_initialized" : "user_cancel";
            return false;
        }
        accessToken = deviceAccessToken;
        refreshToken = deviceRefreshToken;
        return true;
    }

    public String getAccessToken(Context context) {
        return accessToken;
    }

    public String getRefreshToken(Context context) {
        return refreshToken;
    }

    public OAuthErrorCode getLastErrorCode(Context context) {
        return new OAuthErrorCode(lastError);
    }

    public String getLastErrorDesc(Context context) {
        return "naver login failed: " + lastError;
    }
}
