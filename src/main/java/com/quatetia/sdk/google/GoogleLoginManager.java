/*
 * Runs Google sign-in through a singleton: startLogin records the listener and opens the app's
 * MainActivity with action_key "GoogleLogin", launchSignIn starts the Play services sign-in
 * intent, and handleSignInResult reports the outcome. handleSignInResult relies on the listener
 * saved by startLogin, and a null listener throws there.
 */
package com.quatetia.sdk.google;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.quatetia.sdk.app.AppContext;
import com.quatetia.sdk.utils.PreferenceStore;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleLoginManager
{
    private LoginListener             listener;
    private GoogleSignInClient        signInClient;

    private static class SingletonHolder
    {
        private static final GoogleLoginManager instance = new GoogleLoginManager();
    }

    /**
     * The public constructor allows instances beside the singleton, each with its own listener and
     * client.
     */
    public GoogleLoginManager() {}

    public static GoogleLoginManager getInstance() {
        return SingletonHolder.instance;
    }

    public void startLogin(Activity activity, final LoginListener callback) {
        this.listener = callback;

        Intent intent = new Intent();
        // The activity is named by a string, so it must exist in this package or startActivity
        // throws ActivityNotFoundException.
        intent.setComponent(new ComponentName(AppContext.getContext().getPackageName(), "com.quatetia.sdk.ui.MainActivity"));
        intent.putExtra("action_key", "GoogleLogin");
        activity.startActivity(intent);
    }

    public void launchSignIn(Activity activity, int requestCode) {

        // The client is built once and then reused. Later calls keep the first options, including
        // the stored "googleId" passed as the server client ID for the ID token.
        if (this.signInClient == null) {
            GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestIdToken(PreferenceStore.getStoredJsonValue("googleId")).requestEmail()
                    .build();
            this.signInClient = GoogleSignIn.getClient(activity, options);
        }
        
        Intent signInIntent = this.signInClient.getSignInIntent();
        activity.startActivityForResult(signInIntent, requestCode);
    }

    public void handleSignInResult(Intent result) {
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(result);
        try {
            GoogleSignInAccount account = task.getResult(com.google.android.gms.common.api.ApiException.class);
            // Passes the ID token and the email, which arrive in parameters named accessToken and
            // userId.
            this.listener.onSuccess(account.getIdToken(), account.getEmail());
        }
        catch (ApiException ex) {
            // The Play services status code goes to onError; other exceptions are not caught here.
            this.listener.onError(ex.getStatusCode());
        }
    }

    public interface LoginListener
    {
        void onSuccess(String accessToken, String userId);

        void onError(int ret);
    }
}
