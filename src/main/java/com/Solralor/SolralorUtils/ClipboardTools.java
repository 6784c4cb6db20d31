/*
 * Copies plain text to the system clipboard and reads the first item back as text. The read takes
 * the SDK's stored application context, so its caller passes no context.
 */
package com.Solralor.SolralorUtils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.quatetia.sdk.app.AppContext;

public class ClipboardTools
{
	public static void copyTextToClipboard(Context context, String text)
	{
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		// The label "text" is only a description of the clip; the copied content is the given
		// string.
		clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
	}

	/**
	 * The clipboard's first item as text; an empty clipboard throws, which the caller reports.
	 */
	public static String getTextFromClipboard()
	{
		Context context = AppContext.getContext();
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		return clipboard.getPrimaryClip().getItemAt(0).coerceToText(context).toString();
	}
}
