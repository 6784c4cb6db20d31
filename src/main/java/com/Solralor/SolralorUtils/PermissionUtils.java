package com.Solralor.SolralorUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Runtime permission helpers for the launcher gate and the game activity. checkPermission answers
 * 0 when granted, 1 when the user may still be asked, 2 when only the settings page can grant it.
 */
public class PermissionUtils
{
	private static final String ASKED_PREFS = "solralor_permissions_asked";

	public static int checkPermission(Activity activity, String permission)
	{
		if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED)
		{
			return 0;
		}
		// shouldShowRequestPermissionRationale is false both before the first request and after
		// "don't ask again". The stored flag tells the two apart: never asked gives 1, asked and
		// no rationale gives 2.
		boolean asked = activity.getSharedPreferences(ASKED_PREFS, Context.MODE_PRIVATE).getBoolean(permission, false);
		if (!asked || ActivityCompat.shouldShowRequestPermissionRationale(activity, permission))
		{
			return 1;
		}
		return 2;
	}

	public static void requestPermissions(Activity activity, String permission, int requestCode)
	{
		// The flag is set before requesting so checkPermission knows the user has been asked.
		// apply() writes asynchronously.
		activity.getSharedPreferences(ASKED_PREFS, Context.MODE_PRIVATE).edit().putBoolean(permission, true).apply();
		ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
	}

	public static boolean checkPermissionResult(int result)
	{
		// Takes one entry of the grant results from onRequestPermissionsResult.
		return result == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Opens this app's page in the system settings, where the user can grant the permission.
	 */
	public static void gotoPermission(Activity activity)
	{
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.setData(Uri.parse("package:" + activity.getPackageName()));
		activity.startActivity(intent);
	}
}
