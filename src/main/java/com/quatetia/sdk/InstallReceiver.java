/*
 * Forwards the broadcast to the Google conversion-tracking receiver, stores the intent's referrer
 * extra under "campaign", and reports the install to SdkState.
 */
package com.quatetia.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.quatetia.sdk.state.SdkState;
import com.quatetia.sdk.utils.PreferenceStore;

public class InstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Any failure in the forwarded receiver, including a missing class, is swallowed so
            // the referrer is still stored.
            new com.google.ads.conversiontracking.InstallReceiver().onReceive(context, intent);
        } catch (Throwable ignored) {
        }
        PreferenceStore.setString("campaign", intent.getExtras().getString("referrer"));
        scheduleInstall(null, 0);
    }

    // Reports the install right away, or after the delay when a handler is given.
    public static void scheduleInstall(Handler handler, int delayMillis) {
        if (handler == null) {
            SdkState.getInstance().reportInstall();
        } else {
            // The delayed report runs on the thread of the given handler.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    SdkState.getInstance().reportInstall();
                }
            }, delayMillis);
        }
    }
}
