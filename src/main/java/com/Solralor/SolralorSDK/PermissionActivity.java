/*
 * Keeps SolraLorUnityActivity from starting until the storage permission is granted. onCreate
 * either moves on at once or asks for the permission, and onRequestPermissionsResult moves on when
 * the grant arrives. On refusal, a tip dialog appears whose button, through
 * PermissionClickListener, either asks again or opens the permission settings.
 * isRequestWriteExternalStorage records whether the last dialog took the settings route, and
 * onRestart re-checks only in that case.
 */
package com.Solralor.SolralorSDK;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;

import com.Solralor.SolralorUtils.PermissionClickListener;
import com.Solralor.SolralorUtils.PermissionUtils;

/**
 * Launcher gate that holds off SolraLorUnityActivity until write-external-storage is granted; it only
 * ever asks for that one permission.
 */
public class PermissionActivity extends Activity
{
	private final static String UnityTAG = "JunHaiUnityActivity";
	private boolean isRequestWriteExternalStorage = false;
	private static final int CODE_WRITE_EXTERNAL_STORAGE = 901;
	private LinearLayout layout;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        // The screen stays an empty vertical layout; only the tip dialogs and the system
        // permission prompt appear over it.
        layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        setContentView(layout);

        int nResult = PermissionUtils.checkPermission(this, (Manifest.permission.WRITE_EXTERNAL_STORAGE));
		Log.d(UnityTAG, "onCreate:" + nResult);
	    if (nResult == PackageManager.PERMISSION_GRANTED)
	    {
	    	StartMainActivity();
		}
		else
		{
			PermissionUtils.requestPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, CODE_WRITE_EXTERNAL_STORAGE);
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissionNames, int[] permissionResults)
	{
		super.onRequestPermissionsResult(requestCode, permissionNames, permissionResults);
		Log.d(UnityTAG, "onRequestPermissionsResult:" + requestCode);

		if (CODE_WRITE_EXTERNAL_STORAGE == requestCode) {
			// If the result arrays come back empty, as when the request is interrupted, the loop
			// is skipped and the activity waits with no dialog.
			for (int permissionIndex = 0; permissionIndex < permissionNames.length; permissionIndex++) {
				String strPermissionName = permissionNames[permissionIndex];
				if (PermissionUtils.checkPermissionResult(permissionResults[permissionIndex]))
				{
					if (strPermissionName.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))
					{
						StartMainActivity();
					}
					Log.d(UnityTAG, "权限"+strPermissionName+"申请成功");
				} else {
					// The grant state is read again so the dialog can choose its route: a
					// re-requestable refusal gets a button that asks again, and any other value
					// gets a button that opens settings and sets the flag that onRestart checks.
					int nPermissionResult = PermissionUtils.checkPermission(this, strPermissionName);
					// 1: denied, but the permission can still be requested again
					if (1 == nPermissionResult) {
						isRequestWriteExternalStorage = false;
						ShowStorgeTipAlertDialog(strPermissionName, false, CODE_WRITE_EXTERNAL_STORAGE);
					}else{
						isRequestWriteExternalStorage = true;
						ShowStorgeTipAlertDialog(strPermissionName, true, CODE_WRITE_EXTERNAL_STORAGE);
					}
				}
			}
		}
	}



	@Override
	protected void onRestart()
	{
		super.onRestart();
		Log.d(UnityTAG, "onRestart, isRequestWriteExternalStorage:" + isRequestWriteExternalStorage);
		if (isRequestWriteExternalStorage)
		{
			int nResult = PermissionUtils.checkPermission(this, (Manifest.permission.WRITE_EXTERNAL_STORAGE));
			Log.d(UnityTAG, "onCreate:" + nResult);
			if (nResult == PackageManager.PERMISSION_GRANTED)
			{
				StartMainActivity();
			}
			else if (1 == nResult)
			{
				// The permission is still refused but can still be asked for, so the prompt is
				// raised again and the tip dialog is shown with its ask-again button.
				PermissionUtils.requestPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, CODE_WRITE_EXTERNAL_STORAGE);
				ShowStorgeTipAlertDialog(Manifest.permission.WRITE_EXTERNAL_STORAGE, false, CODE_WRITE_EXTERNAL_STORAGE);
			}
			else
			{
				ShowStorgeTipAlertDialog(Manifest.permission.WRITE_EXTERNAL_STORAGE, true, CODE_WRITE_EXTERNAL_STORAGE);
			}
		}

	}

	/**
	 * The boolean parameter shadows the field of the same name, so only the parameter's value
	 * reaches the listener: true means the settings route and false means asking again.
	 */
	private void ShowStorgeTipAlertDialog(final String strPermissionName,boolean isRequestWriteExternalStorage,final int requestCode)
	{
		AlertDialog.Builder dialog =new AlertDialog.Builder(PermissionActivity.this);
		dialog.setTitle("권한 설명");
		dialog.setMessage("저장 권한이 있어야 정상적으로 실행됩니다.");
		dialog.setPositiveButton("설정", new PermissionClickListener(this, strPermissionName, isRequestWriteExternalStorage, requestCode));
		dialog.show();
	}

	private void StartMainActivity()
	{
		Log.d(UnityTAG, "StartMainActivity:");
		startActivity(new Intent(this, SolraLorUnityActivity.class));
		// Finishing removes this activity from the back stack, so leaving the Unity activity does
		// not return to this empty screen.
		finish();
	}
}
