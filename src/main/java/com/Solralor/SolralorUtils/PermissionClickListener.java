/*
 * Handles the positive button of the storage tip dialog, using the activity, permission name,
 * route flag and request code it was built with.
 */
package com.Solralor.SolralorUtils;

import android.app.Activity;
import android.content.DialogInterface;

public class PermissionClickListener implements DialogInterface.OnClickListener
{
	public Activity context;
	public String strPermissionName;
	public boolean isRequestWriteExternalStorage;
	public int requestCode;

	public PermissionClickListener(Activity context, String strPermissionName, boolean isRequestWriteExternalStorage, int requestCode)
	{
		this.context = context;
		this.strPermissionName = strPermissionName;
		this.isRequestWriteExternalStorage = isRequestWriteExternalStorage;
		this.requestCode = requestCode;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// True opens the permission settings; false asks for the permission again under the same
		// request code, whose result reaches that activity's onRequestPermissionsResult.
		if (isRequestWriteExternalStorage)
		{
			PermissionUtils.gotoPermission(context);
		}
		else
		{
			PermissionUtils.requestPermissions(context, strPermissionName, requestCode);
		}
	}
}
