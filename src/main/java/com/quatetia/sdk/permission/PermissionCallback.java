/*
 * Pair of outcomes through which one permission request reports its result.
 */
package com.quatetia.sdk.permission;

import android.support.annotation.Keep;

@Keep
public interface PermissionCallback {

  void onPermissionGranted();

  /**
   * 权限缺失的时候回调,
   */
  void onPermissionDenied();
}
