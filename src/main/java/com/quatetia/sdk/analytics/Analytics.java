/*
 * Routes purchase and custom events to one attribution SDK, AppsFlyer or Adjust, chosen at init,
 * and copies each event to Firebase Analytics. A lazily created singleton holds the chosen
 * platform, an initialized flag and the Firebase handle. init must run first, because
 * trackPurchase and trackEvent return at once, Firebase copy included, while the flag is false.
 * All Firebase logging goes through logFirebaseEvent, which does nothing when the Firebase handle
 * was never obtained.
 */
package com.quatetia.sdk.analytics;

import android.os.Bundle;
import android.text.TextUtils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;
import com.quatetia.sdk.app.AppContext;
import com.quatetia.sdk.app.DeviceInfo;
import com.quatetia.sdk.utils.SdkLog;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Facade
 */
public class Analytics {

    private static Analytics instance;

    private boolean initialized = false;
    private Platform platform;

    private FirebaseAnalytics firebaseAnalytics;

    public enum Platform {
        AF,
        ADJUST
    }

    /**
     * Builds the instance on the first call and takes the class lock only while the instance is
     * still null.
     */
    public static Analytics getInstance() {
        if (instance == null) {
            synchronized (Analytics.class) {
                if (instance == null) {
                    instance = new Analytics();
                }
            }
        }
        return instance;
    }

    private Analytics() {
    }

    /**
     * The platform field is stored before anything else, so the track methods choose their branch
     * from it even when SDK setup then fails and initialized stays false.
     */
    public void init(Platform platform, String appKey, boolean isSandbox) {
        this.platform = platform;
        // A null platform makes this switch throw NullPointerException, so neither SDK nor
        // Firebase is set up.
        switch (platform) {
            case AF:
                // A null or empty key is swapped for a fixed placeholder key, so AppsFlyer setup
                // still runs.
                if (TextUtils.isEmpty(appKey)) {
                    appKey = "YOUR_APPSFLYER_DEV_KEY";
                }
                try {
                    // If any AppsFlyer step throws, initialized stays false.
                    AppsFlyerLib.getInstance().init(appKey,
                            null, AppContext.getContext());
                    // The device id becomes the customer user id, the same value the Adjust branch
                    // sends as its session parameter.
                    AppsFlyerLib.getInstance().setCustomerUserId(DeviceInfo.getDeviceId());
                    AppsFlyerLib.getInstance().startTracking(AppContext.getApplication());
                    initialized = true;

                } catch (Exception e) {
                    SdkLog.info("Af init error " + e.getMessage());
                    e.printStackTrace();
                }
                break;
            case ADJUST:
                // The session parameter is added before Adjust.onCreate, and isSandbox only has an
                // effect on this branch.
                Adjust.addSessionCallbackParameter("customer_user_id", DeviceInfo.getDeviceId());
                String environment = isSandbox ? AdjustConfig.ENVIRONMENT_SANDBOX : AdjustConfig.ENVIRONMENT_PRODUCTION;

                AdjustConfig config = new AdjustConfig(AppContext.getContext(), appKey, environment);
                Adjust.onCreate(config);
                // This branch has no try, so an Adjust exception reaches the caller with
                // initialized still false and Firebase not set up.
                initialized = true;
                break;
            default:
                break;
        }
        SdkLog.info("No track platform found");

        try {
            // The Firebase handle is fetched whichever platform was chosen; on failure it stays
            // null and later Firebase logging is skipped.
            firebaseAnalytics = FirebaseAnalytics.getInstance(AppContext.getContext());
        } catch (Exception e) {
            SdkLog.info("FirebaseAnalytics init problem: " + e.getMessage());
        }
    }

    /**
     * track purchase
     */
    public void trackPurchase(double revenue, String currency) {
        if (!initialized) return;

        // Every platform other than AF takes the Adjust branch.
        if (platform == Platform.AF) {
            Map<String, Object> eventValue = new HashMap<>();
            eventValue.put(AFInAppEventParameterName.REVENUE, revenue);
            eventValue.put(AFInAppEventParameterName.CURRENCY, currency);
            AppsFlyerLib.getInstance().trackEvent(AppContext.getContext(), AFInAppEventType.PURCHASE, eventValue);
        } else {
            // Adjust gets the fixed event token "Purchase" with the revenue and currency attached.
            AdjustEvent adjustEvent = new AdjustEvent("Purchase");
            adjustEvent.setRevenue(revenue, currency);
            Adjust.trackEvent(adjustEvent);
        }

        try {

            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.CURRENCY, currency);
            // The value goes to Firebase as text, so revenue 4.99 is sent as "4.99".
            params.putString(FirebaseAnalytics.Param.VALUE, String.valueOf(revenue));
            logFirebaseEvent(FirebaseAnalytics.Event.ECOMMERCE_PURCHASE,params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This method does not check initialized, so callers can log Firebase events before or without
     * a tracking platform.
     */
    public void logFirebaseEvent(String name, Bundle params){
        if(firebaseAnalytics != null){
            firebaseAnalytics.logEvent(name,params);
        }
    }

    public void trackEvent(String eventName, Map<String, Object> eventMap) {
        if (!initialized) return;

        if (platform == Platform.AF) {
            AppsFlyerLib.getInstance().trackEvent(AppContext.getContext(), eventName, eventMap);
        } else {
            // Adjust receives only the event name; the values in eventMap are not attached.
            Adjust.trackEvent(new AdjustEvent(eventName));
        }

        try {
            // A null eventMap makes the loop throw, the catch swallows it, and no Firebase event
            // is logged.
            Bundle params = new Bundle();
            // Every value is passed to Firebase as its text.
            for (String key : eventMap.keySet()) {
                params.putString(key, String.valueOf(eventMap.get(key)));
            }
            logFirebaseEvent(eventName,params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keys are numbered by position from 1, so buildParams("level", 5) gives {af_param_1="level",
     * af_param_2=5}, and a call with no arguments gives an empty map.
     */
    public static Map<String, Object> buildParams(Object... params) {
        Map<String, Object> eventMap = new HashMap<>();
        int i=0;
        while (i < params.length) {
            eventMap.put("af_param_" + (i + 1), params[i]);
            i++;
        }

        return eventMap;
    }
}
