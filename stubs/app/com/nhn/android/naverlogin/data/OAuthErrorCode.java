// Stand-in for Naver login's error code: the code of the last failed login.
package com.nhn.android.naverlogin.data;

public class OAuthErrorCode {
    private final String code;

    public OAuthErrorCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
