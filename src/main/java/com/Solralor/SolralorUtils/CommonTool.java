/*
 * Writes and reads whole UTF-8 text files in the app's private files directory. Both methods catch
 * and log any failure, so no exception reaches the caller.
 */
package com.Solralor.SolralorUtils;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Small text files in the app's private storage.
 */
public class CommonTool
{
	private static final String TAG = "CommonTool";

	public static void writeFile(Context context, String fileName, String text)
	{
		try
		{
			// MODE_PRIVATE replaces any existing file, so the file ends up holding only the given
			// text; nothing is appended.
			FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			out.write(text.getBytes("UTF-8"));
			out.close();
		}
		catch (Exception e)
		{
			Log.e(TAG, "writeFile " + fileName + ": " + e);
		}
	}

	/**
	 * The file's text, or "" when it does not exist or can't be read.
	 */
	public static String readFile(Context context, String fileName)
	{
		try
		{
			FileInputStream in = context.openFileInput(fileName);
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1)
			{
				text.write(buffer, 0, count);
			}
			in.close();
			// The bytes are decoded only after all of them are gathered, so a multi-byte character
			// split across two 4096-byte reads still comes out whole.
			return text.toString("UTF-8");
		}
		catch (Exception e)
		{
			Log.e(TAG, "readFile " + fileName + ": " + e);
			return "";
		}
	}
}
