// Stand-in for Google's conversion tracking receiver (an ad service, not rebuilt): it only logs
// the install referrer that the real one would report.
package com.google.ads.conversiontracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class InstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("ConversionTracking", "install referrer " + intent.getStringExtra("referrer"));
    }
}
