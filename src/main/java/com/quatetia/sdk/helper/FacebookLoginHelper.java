/*
 * Wraps Facebook SDK login and app-event logging in a holder-based singleton. initialize sets the
 * application id and starts the SDK. loginWithCallback checks that setup, logs out, registers the
 * caller's callback on the shared CallbackManager and opens com.quatetia.sdk.ui.MainActivity with
 * the "FBLogin" action. The callback only fires once that activity's result is passed back through
 * handleActivityResult into the same CallbackManager.
 */
package com.quatetia.sdk.helper;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.quatetia.sdk.app.AppContext;
import com.quatetia.sdk.utils.SdkLog;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

public class FacebookLoginHelper {

    /**
     * Created on first use and then reused, so the login registration and handleActivityResult
     * work on the same manager.
     */
    private CallbackManager callbackManager;

    private AppEventsLogger appEventsLogger;

    private static class FacebookHolder {
        private static final FacebookLoginHelper instance = new FacebookLoginHelper();
    }

    public static FacebookLoginHelper getInstance() {
        return FacebookHolder.instance;
    }


    /**
     * Starts a login without registering a callback here, so the result goes only to a callback
     * registered earlier on the shared manager.
     */
    public void login(Activity activity) {
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "email"));
    }

    public void loginWithCallback(LoginCallback callback) {
        // An uninitialised SDK or one without an application id is reported as a failure.
        if (!FacebookSdk.isInitialized() || FacebookSdk.getApplicationId() == null ||
                FacebookSdk.getApplicationId().length() == 0) {
            SdkLog.info("FacebookSdk.isInitialized() ==" + FacebookSdk.isInitialized());
            callback.onFailure("FacebookSdk is not initialized");
            return;
        }

        // Logging out first clears the current access token, so the login that follows starts a
        // new session.
        LoginManager.getInstance().logOut();

        LoginManager.getInstance().registerCallback(getCallbackManager(), new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The callback gets only the token string; the profile fetch starts after it
                // returns.
                callback.onSuccess(loginResult.getAccessToken().getToken());
                Profile.fetchProfileForCurrentAccessToken();
            }

            @Override
            public void onCancel() {
                callback.onCancel();
                SdkLog.info("Facebook Login onCancel");
            }

            @Override
            public void onError(FacebookException e) {
                SdkLog.info("Facebook Login onError");
                // The message of a FacebookException can be null, so onFailure may receive null
                // here.
                callback.onFailure(e.getMessage());
            }
        });

        // AppContext.getCurrentActivity() must not be null here, or starting the activity throws
        // after the callback is already registered.
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(AppContext.getContext().getPackageName(),
                "com.quatetia.sdk.ui.MainActivity"));
        intent.putExtra("action_key", "FBLogin");
        AppContext.getCurrentActivity().startActivity(intent);
    }

    public CallbackManager getCallbackManager() {
        if (callbackManager == null) {
            callbackManager = CallbackManager.Factory.create();
        }
        return callbackManager;
    }

    public void initialize(String applicationId) {
        // The application id has to be set before sdkInitialize so that the checks in
        // loginWithCallback pass.
        FacebookSdk.setApplicationId(applicationId);
        FacebookSdk.sdkInitialize(AppContext.getContext());
        AppEventsLogger.activateApp(AppContext.getApplication());
    }

    public void logEvent(String key, Bundle value) {
        // Events logged before the SDK is initialized are dropped without notice.
        if (!FacebookSdk.isInitialized()) return;

        if (appEventsLogger == null) {
            appEventsLogger = AppEventsLogger.newLogger(AppContext.getContext());
        }
        appEventsLogger.logEvent(key, value);
    }

    public interface LoginCallback {
        void onSuccess(String token);

        void onFailure(String error);

        void onCancel();
    }

    /**
     * Returns true when the shared CallbackManager took the result; the activity that gets the
     * login result has to forward it here.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {

        if (getInstance().getCallbackManager() == null)
            return false;

        return getInstance().getCallbackManager().onActivityResult(requestCode, resultCode, data);
    }

}
