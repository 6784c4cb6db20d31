/*
 * Package-private wrappers over the support library's ContextCompat and ActivityCompat calls.
 * PermissionManager uses them to check a grant, request permissions and ask whether a rationale
 * applies.
 */
package com.quatetia.sdk.permission;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionCompat {

  static int checkSelfPermission(Context context, String permission) {
    return ContextCompat.checkSelfPermission(context, permission);
  }

  static void requestPermissions(Activity context, String[] permissions, int requestCode) {
    ActivityCompat.requestPermissions(context, permissions, requestCode);
  }

  /**
   * True when the app asked before and the user denied without choosing not to be asked again.
   * PermissionManager combines this with its own first-request flag.
   */
  static boolean shouldShowRationale(Activity context, String permission) {
    return ActivityCompat.shouldShowRequestPermissionRationale(context, permission);
  }
}
