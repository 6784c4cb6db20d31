/*
 * Wraps Naver OAuth login and the Glink cafe SDK in a singleton. init must run first, because it
 * sets the static OAuthLogin and the context that the login handler reads and flips the flag that
 * openHome checks. setCallback must be called before a login completes, since the handler calls
 * the listener without a null check. bindLoginButton attaches that handler to a login button.
 */
package com.quatetia.sdk.naver;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.quatetia.sdk.app.AppContext;
import com.quatetia.sdk.network.SessionInfo;
import com.quatetia.sdk.utils.SdkLog;
import com.naver.glink.android.sdk.Glink;
import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.OAuthLoginHandler;
import com.nhn.android.naverlogin.ui.view.OAuthLoginButton;

public class NaverLoginManager
{

    private boolean      initialized;
    private LoginListener callback;
    /**
     * Static although assigned on each init call, so every instance shares the most recently
     * initialized OAuthLogin.
     */
    private static OAuthLogin oauthLogin;
    private Context context;


    @SuppressLint("HandlerLeak")
    private OAuthLoginHandler loginHandler = new OAuthLoginHandler() {
        @Override
        public void run(boolean success) {
            if (success) {
                String accessToken = oauthLogin.getAccessToken(context);
                String refreshToken = oauthLogin.getRefreshToken(context);
                // The second callback argument is the refresh token.
                callback.onSuccess(accessToken, refreshToken);
            }
            else {
                // Reads the error code from the shared OAuthLogin, which only init sets.
                String errorCode = oauthLogin.getLastErrorCode(context).getCode();
                callback.onError(errorCode);
                SdkLog.info("errorCode:" + errorCode + ", errorDesc:" + oauthLogin.getLastErrorDesc(context));
            }
        };
    };

    public interface LoginListener
    {
        void onSuccess(String accessToken, String refreshToken);

        void onError(String error);
    }

    private static class SingletonHolder
    {
        private static final NaverLoginManager instance = new NaverLoginManager();
    }

    public NaverLoginManager() {

    }

    public static NaverLoginManager getInstance() {
        return SingletonHolder.instance;
    }

    public void init(String id, String secret, String name, String cafeIdStr) {
        oauthLogin = OAuthLogin.getInstance();
        context = AppContext.getContext();
        oauthLogin.init(context, id, secret, name);
        this.initialized = true;
        // Default cafe ID, used when cafeIdStr is empty or not a valid integer.
        int cafeId = 2312;
        try {
            if(!TextUtils.isEmpty(cafeIdStr)){
                // e.g. "12345" becomes 12345, while "abc" throws NumberFormatException, which is
                // printed and leaves the default.
                cafeId = Integer.valueOf(cafeIdStr);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        try {
            SdkLog.info("init cafe sdk client id: "+id+", cafe id: "+cafeId);
            // A Glink failure is logged but does not reset initialized, so openHome still calls
            // into Glink.
            Glink.init(AppContext.getContext(), id, secret, cafeId);
        }
        catch (Exception e) {
            e.printStackTrace();
            SdkLog.info("Naver SDK 初始化失败");
        }
    }

    
    public void setCallback(LoginListener callback) {
        this.callback = callback;
    }

    /**
     * Does nothing before init. The cafe gets the logged-in player's account id first. A null
     * current activity is passed straight to Glink.
     */
    public void openHome() {
        if(this.initialized) {
            Glink.syncGameUserId(AppContext.getContext(), SessionInfo.accountId);
            Glink.startHome(AppContext.getCurrentActivity());
        }
    }
    
    public void bindLoginButton(View button) {
        // Any View that is not an OAuthLoginButton throws ClassCastException here.
        OAuthLoginButton authBtn = (OAuthLoginButton)button;
        authBtn.setOAuthLoginHandler(loginHandler);
    }
}
