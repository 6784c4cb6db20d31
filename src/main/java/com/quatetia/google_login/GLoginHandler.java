/*
 * Loading the class hands s0.n() an f1 listener whose b() registers a w0 under d.c. That w0
 * forwards login, the second login step and activity results to static methods here, each of which
 * calls d.a(). login wraps the caller's n0 so that d.a()'s numeric failures and account results
 * reach the caller as an error string, a cancel or a map.
 */
package com.quatetia.google_login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import esf.d;
import esf.f1;
import esf.n0;
import esf.s0;
import esf.s1;
import esf.w0;

import java.util.HashMap;
import java.util.Map;

public class GLoginHandler {

    static {
        s0.n().a(new f1() { // 初始化
            @Override
            public void a() {

            }

            @Override
            public void b() {
                GLoginHandler.initCallback();
            }
        });
    }


    public static void initCallback() {
        s0.n().a(d.c, new w0() {
            @Override
            public void a(Activity activity, n0 callback) {
                GLoginHandler.login(activity, callback);
            }

            @Override
            public void a(Activity activity) {
                GLoginHandler.loginReal(activity);
            }

            @Override
            public void a(int requestCode, int resultCode, Intent data) {
                GLoginHandler.onActivityResult(requestCode, resultCode, data);
            }

            @Override
            public void a(String eventName, Bundle parameters) {
            }
        });
    }

    public static void login(Activity activity, final n0 callback) {
        d.a().a(activity, new d.a() {
            @Override
            public void a(int errorCode) {
                String errorMessage = "Account info is null";
                // The message is chosen here: -1 keeps "Account info is null", and any other code
                // except 12501 becomes, for example, "Error code: 7" for 7.
                if (errorCode != -1) {
                    // 12501: sign-in cancelled by the user
                    if (errorCode == 12501) {
                        callback.onCancel();
                        return;
                    } else {
                        errorMessage = String.format("Error code: %s", String.valueOf(errorCode));
                    }
                }
                callback.a(errorMessage);
            }

            @Override
            public void a(String accessToken, String email, String id) {
                // A success reaches the caller as a map with the keys "token", "email" and "id".
                Map<String, String> result = new HashMap<>();
                result.put("token", accessToken);
                result.put("email", email);
                result.put("id", id);
                callback.a(result);
            }
        });
    }

    public static void loginReal(Activity activity) {
        // The second argument is the value s1.c returns for "googleId".
        d.a().a(activity, s1.c("googleId"));
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        d.a().a(requestCode, resultCode, data);
    }


}
