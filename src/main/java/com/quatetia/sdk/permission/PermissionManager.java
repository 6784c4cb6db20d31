/*
 * Drives one runtime-permission request through a helper activity. request stores the permission,
 * message and callback, then checks the grant. When nothing is missing it reports success at once;
 * otherwise it starts MainActivity with the Permission action, and that activity's onCreate calls
 * startRequest. From there requestOrExplain either asks the system with request code 56, whose
 * answer MainActivity forwards to handlePermissionResult, or shows a dialog that leads to the app
 * settings screen or reports the outcome. The singleton holds one pending permission and callback,
 * so a new request replaces the previous one, and each reporting path ends by calling
 * finishActivity.
 */
package com.quatetia.sdk.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.quatetia.sdk.app.AppContext;
import com.quatetia.sdk.ui.MainActivity;
import com.quatetia.sdk.utils.DialogFactory;
import com.quatetia.sdk.utils.PreferenceStore;
import com.quatetia.sdk.utils.ResourceIds;
import com.quatetia.sdk.utils.SdkLog;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class PermissionManager {

  /**
   * Permissions found missing by the last refresh or the last system result. After a refresh it
   * holds at most the stored permission, but handlePermissionResult fills it with every entry the
   * system reports as denied.
   */
  private final List<String> deniedPermissions = new LinkedList<>();
/**
 * Permission of the pending request; every later step reads it until the next request overwrites
 * it.
 */
private String permission;
private String rationaleMessage;
  private PermissionCallback callback;
  /**
   * Non-null while the settings dialog is on screen; showRationaleDialog returns early then, and
   * both buttons reset it to null.
   */
  private Dialog rationaleDialog;
  private static PermissionManager instance;
  /**
   * Application context, so the singleton holds no activity; it is used for grant checks and to
   * start the helper activity.
   */
  private Context context;
  /**
   * Helper activity set by startRequest. It is needed for the system request and the dialog, and
   * finishActivity clears it after finishing it.
   */
  private Activity activity;

  /**
   * Permissions the app's manifest requests, loaded once in the constructor. A permission not
   * listed here is never counted as denied.
   */
  private final Set<String> declaredPermissions = new HashSet<>(1);

  private PermissionManager(Context context) {
    this.context = context;
    loadDeclaredPermissions();
  }

  /**
   * Lazily creates the instance from the application context; a null context before the first
   * creation returns null.
   */
  public static PermissionManager getInstance(Context context) {

    if (instance == null && context != null) {
      instance = new PermissionManager(context.getApplicationContext());
    }

    return instance;
  }

  /**
   * If the package lookup fails or the app declares no permissions, the set stays empty and every
   * permission then counts as granted.
   */
  private synchronized void loadDeclaredPermissions() {
    PackageInfo packageInfo = null;
    try {
      packageInfo = context.getPackageManager()
          .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    if (packageInfo != null) {

      String[] requestedPermissions = packageInfo.requestedPermissions;
      if (requestedPermissions != null) {
        for (String requestedPermission : requestedPermissions) {
          declaredPermissions.add(requestedPermission);
        }
      }
    }
  }

  /**
   * 请求权限
   * @param permission 需要检查的权限
   * @param rationaleMessage 若被拒绝的提示
   * @param callback 回调
   */
  public synchronized void request(String permission, String rationaleMessage, PermissionCallback callback) {
    this.callback = callback;
    this.permission=permission;
    this.rationaleMessage=rationaleMessage;
    dispatchRequest();
  }

  /**
   * With the permission already held, success is reported without any UI. Otherwise the helper
   * activity takes over, and the callback fires later from handlePermissionResult or
   * onSettingsReturned.
   */
  private synchronized void dispatchRequest() {
    refreshDeniedPermissions();
    if (deniedPermissions.isEmpty()) {
      callback.onPermissionGranted();
      finishActivity();
    } else {


      launchPermissionActivity();
    }
  }

  /**
   * Below API 23 permissions are granted at install, so this returns early, leaving the denied
   * list empty; the callers then report success once.
   */
  public void refreshDeniedPermissions() {
    // Cleared first, so entries from an earlier request or system result never carry over.
    deniedPermissions.clear();
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return;
    }
    // Example: CAMERA declared in the manifest but not granted is added; an undeclared permission
    // is skipped even when not granted.
    if (declaredPermissions.contains(permission)
        && PermissionCompat.checkSelfPermission(context,
        permission) != PackageManager.PERMISSION_GRANTED) {
      deniedPermissions.add(permission);
    }
  }

  private synchronized void launchPermissionActivity() {
    Intent intent = new Intent();
    intent.setComponent(
        new ComponentName(
            AppContext.getContext().getPackageName(),
            "com.quatetia.sdk.ui.MainActivity"));
    intent.putExtra("action_key",
        MainActivity.ActionType.Permission.toString());
    // NEW_TASK is needed because context here is the application context, not an activity.
    intent.addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }

  public synchronized void requestOrExplain() {
    // Relies on the list filled by the refresh in dispatchRequest. If it is empty, the helper
    // activity closes without any callback being called.
    if (deniedPermissions.size() == 0) {
      finishActivity();
      return;
    }

    // A stored 0, the default, means this permission was never requested through this class. The
    // key is the permission name plus a fixed suffix.
    boolean isFirstRequest = (PreferenceStore.getInt(
        permission + "_xxx", 0) == 0);

    boolean shouldShowRational = PermissionCompat.shouldShowRationale(
        AppContext.getCurrentActivity(),
        permission);

    Log.e("XXXX",isFirstRequest+"--isFirstRequest");
    Log.e("XXXX",shouldShowRational+"--shouldShowRational");
    // Asks the system on a first request or when a rationale applies. Otherwise the dialog
    // pointing to settings is shown. Example: a later call after the user chose not to be asked
    // again gives flag 1 and rationale false, so the dialog appears.
    if (isFirstRequest || shouldShowRational) {
      // Marks the permission as asked before the system prompt appears, so the next call is not
      // treated as a first request.
      PreferenceStore.setInt(permission + "_xxx", 1);
      requestDenied();
    } else {
      showRationaleDialog(activity);
    }
  }

/**
 * Called from the helper activity's onCreate. The activity must be stored first, because
 * requestOrExplain uses it for the system request and the dialog.
 */
public void startRequest(Activity activity){
  this.activity=activity;
  requestOrExplain();
}



  /**
   * Re-checks the grant and reports through the stored callback; the dialog's cancel button calls
   * it.
   */
  public void onSettingsReturned() {
    refreshDeniedPermissions();
    if (deniedPermissions.isEmpty()) {
      callback.onPermissionGranted();
    } else {
      callback.onPermissionDenied();
    }

    finishActivity();
  }

  /**
   * 去请求被拒绝的权限
   */
  private void requestDenied() {
    String[] permissions = new String[deniedPermissions.size()];
    deniedPermissions.toArray(permissions);
    requestRuntimePermissions(permissions);
  }

  /**
   * Opens this app's system details screen from the current foreground activity; nothing is
   * reported to the callback here.
   */
  public void openAppSettings() {
    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    Uri uri = Uri.parse("package:" + AppContext.getContext().getPackageName());
    intent.setData(uri);
    AppContext.getCurrentActivity().startActivity(intent);
  }

  /**
   * 显示为何需要该权限的解释页面
   */
  private void showRationaleDialog(final Activity context) {
    if (rationaleDialog != null) {
      return;
    }

    final Resources resources = context.getResources();
    String ok = resources.getString(ResourceIds.getStringId("vsgm_core_btn_done"));
    String cancel = resources.getString(ResourceIds.getStringId("vsgm_core_btn_cancel"));

    String message = TextUtils.isEmpty(rationaleMessage) ? resources.getString(ResourceIds.getStringId("vsgm_core_permission_settings")) : rationaleMessage;
    AlertDialog.Builder builder = DialogFactory.createAlertBuilder(context, "Playbox", message);

    builder.setCancelable(false);
    builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        rationaleDialog = null;
        openAppSettings();
      }
    });

    builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        rationaleDialog = null;
            onSettingsReturned();
      }
    });

    rationaleDialog = builder.show();
  }

  /**
   * 请求在manifest中声明的权限
   */
  private synchronized void requestRuntimePermissions(String[] permissions) {
    // A null or empty array skips the system call. Request code 56 is the code
    // handlePermissionResult matches.
    if (permissions == null || permissions.length == 0) {
      return;
    }

    PermissionCompat.requestPermissions(activity, permissions, 56);
  }

  public synchronized void handlePermissionResult(
      int requestCode, String[] permissions, int[] grantResults) {
    // Results with any other code are ignored, since MainActivity forwards every result here.
    if (requestCode == 56) {
      List<String> grantPermissions = new LinkedList<>();
      // Refills the denied list from the system's answer, replacing what the refresh found.
      deniedPermissions.clear();
      for (int i = 0; i < permissions.length; i++) {

        String permission = permissions[i];
        SdkLog.info(permission + " " + grantResults[i]);
        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
          grantPermissions.add(permission);
        } else {

          deniedPermissions.add(permission);
        }
      }
      // must satisfy all the permission
      if (!grantPermissions.isEmpty() && deniedPermissions.isEmpty()) {
        callback.onPermissionGranted();
      }else{
        callback.onPermissionDenied();
      }
      finishActivity();
    }
  }

  /**
   * Nulling the field keeps a later call from finishing the same activity twice, and makes this a
   * no-op when no helper activity is open.
   */
  private void finishActivity() {
    if (activity != null) {
      activity.finish();
      activity=null;
    }

  }
}
