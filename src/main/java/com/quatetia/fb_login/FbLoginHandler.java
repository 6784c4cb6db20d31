/*
 * Connects login and event calls to the a.b() object. Loading the class runs the static block,
 * which hands an f1 listener to s0.n(). When that listener's b() is called, it first passes the
 * application from t1.b() and the value s1.c returns for "FBid" to a.b(), then registers a w0
 * under a.c_3. Each of the w0's four methods forwards to one static method here, which forwards
 * again to a.b().
 */
package com.quatetia.fb_login;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import esf.a;
import esf.f1;
import esf.n0;
import esf.s0;
import esf.s1;
import esf.t1;
import esf.w0;

import java.util.HashMap;
import java.util.Map;

public class FbLoginHandler {

    static {
        s0.n().a(new f1() {
            @Override
            public void a() {

            }

            @Override
            public void b() {
                FbLoginHandler.init(t1.b());
                // init runs before initCallback, so no call through the registered w0 can reach
                // a.b() before a.b() has received the application and id.
                FbLoginHandler.initCallback();
            }
        });
    }
    
    public static void initCallback() {

        s0.n().a(a.c_3, new w0() {
            @Override
            public void a(Activity activity , n0 callback) {
                FbLoginHandler.login(activity , callback);
            }

            @Override
            public void a(Activity activity) {
                FbLoginHandler.loginReal(activity);
            }

            @Override
            public void a(int requestCode, int resultCode, Intent data) {
                FbLoginHandler.onActivityResult(requestCode , resultCode , data);
            }

            @Override
            public void a(String eventName, Bundle parameters) {
                FbLoginHandler.event(eventName,parameters);
            }
        
    });
        
    }

    public static void init(Application application) {
        a.b().a(application , s1.c("FBid"));
    }

    public static void login(Activity activity , n0 callback) {
        // The listener turns a success into a map with the keys "token" and "id", and passes
        // cancel and error straight through to the caller's n0.
        a.b().a(activity, new a.b() {

            @Override
            public void a(String token, String id) {
                Map<String,String> info = new HashMap<>();
                info.put("token" , token);
                info.put("id" , id);
                callback.a(info);
            }

            @Override
            public void onCancel() {
                callback.onCancel();
            }

            @Override
            public void a(String error) {
                callback.a(error);
            }
        });
    }

    public static void loginReal(Activity activity) {
        a.b().a(activity);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        a.b().a(requestCode , resultCode , data);
    }


    public static void event(String eventName , Bundle parameters) {
        a.b().a(eventName , parameters);
    }
}
