/*
 * Short-lived activity that SDK components start with an action_key extra to run one flow needing
 * an activity: a store purchase or restore, Facebook or Google sign-in, a permission request or an
 * image pick. onCreate picks the flow from the key. onActivityResult and
 * onRequestPermissionsResult pass results back to the matching manager. For the permission flow,
 * PermissionManager finishes this activity itself.
 */
package com.quatetia.sdk.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.quatetia.media.ImagePicker;
import com.quatetia.sdk.billing.IabResultHandler;
import com.quatetia.sdk.billing.GoogleIabManager;
import com.quatetia.sdk.onestore.billing.OnestoreIabManager;
import com.quatetia.sdk.google.GoogleLoginManager;
import com.quatetia.sdk.helper.FacebookLoginHelper;
import com.quatetia.sdk.permission.PermissionManager;

public class MainActivity extends Activity {

  private String actionKey;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    try {
      // Keys are compared case-insensitively against the enum names. A missing key returns without
      // finishing, leaving the activity open.
      actionKey = getIntent().getStringExtra("action_key");

      if (actionKey == null) {
        return;
      }
      if (actionKey.equalsIgnoreCase(
          ActionType.GoogleIab.toString())) {
        GoogleIabManager.getInstance()
            .launchPurchase(MainActivity.this);
      } else if (actionKey.equalsIgnoreCase(
          ActionType.OnestoreIab.toString())) {
        OnestoreIabManager.getInstance()
            .launchPurchaseFlow(MainActivity.this);
      } else if (actionKey.equalsIgnoreCase(
          ActionType.OnestoreLogin.toString())) {
        OnestoreIabManager.getInstance()
            .launchRestoreFlow(MainActivity.this);
      } else if (actionKey.equalsIgnoreCase(
          ActionType.FBLogin.toString())) {
        FacebookLoginHelper.getInstance()
            .login(MainActivity.this);
      } else if (actionKey.equalsIgnoreCase(
          "GoogleLogin")) {
        // While sign-in runs, this window receives no touch events.
        getWindow().addFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        GoogleLoginManager.getInstance()
            .launchSignIn(MainActivity.this, 9);
      } else if (actionKey.equalsIgnoreCase(
          ActionType.Permission.toString())) {
        getWindow().addFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        // PermissionManager keeps this activity and finishes it once the outcome is reported.
        PermissionManager.getInstance(MainActivity.this).startRequest(this);
      } else if (actionKey.equalsIgnoreCase(ActionType.IMAGE_PICK.toString())) {
        ImagePicker.getInstance().openPicker(MainActivity.this);
      } else {
        // Unknown action type
        finish();
      }
    } catch (Exception e) {
      // A failure while starting any flow closes the activity instead of leaving it open.
      e.printStackTrace();
      finish();
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode,
                               Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // All store flows send their results to the shared billing result handler.
    if (ActionType.GoogleIab.toString()
        .equalsIgnoreCase(actionKey)
        || ActionType.OnestoreLogin.toString()
        .equalsIgnoreCase(actionKey)
        || ActionType.OnestoreIab.toString()
        .equalsIgnoreCase(actionKey)) {
      IabResultHandler.getInstance().handleActivityResult(requestCode, resultCode,
          data);
      finish();
    } else if (ActionType.FBLogin.name()
        .equalsIgnoreCase(actionKey)
        && FacebookLoginHelper.getInstance()
          .handleActivityResult(requestCode, resultCode, data)) {
        finish();
    } else if (requestCode == 9) {
      GoogleLoginManager.getInstance().handleSignInResult(data);
      finish();
    } else{
      ImagePicker.getInstance().onActivityResult(requestCode, resultCode, data);
      finish();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Forwards every permission result; PermissionManager acts only on its own request code.
    PermissionManager.getInstance(MainActivity.this).handlePermissionResult(requestCode, permissions, grantResults);
  }

  /**
   * The constant names, via toString, are the action_key values callers put in the intent.
   */
  public enum ActionType {
    GoogleIab, OnestoreIab, OnestoreLogin, FBLogin, IMAGE_PICK,
    /**
     * 权限申请
     */
    Permission
  }

}
