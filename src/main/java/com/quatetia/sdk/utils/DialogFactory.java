package com.quatetia.sdk.utils;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Static helpers only; the class keeps no state.
 */
public class DialogFactory {

	/**
	 * A builder with the title and message set; the caller adds its buttons and shows it.
	 */
	public static AlertDialog.Builder createAlertBuilder(Context context, String title, String message) {
		return new AlertDialog.Builder(context).setTitle(title).setMessage(message);
	}
}
