/*
 * Writes info-level messages under a fixed tag, only while DebugConfig reports logging as enabled.
 */
package com.quatetia.sdk.utils;

import android.util.Log;

import com.quatetia.sdk.app.DebugConfig;

/**
 * 日志输出
 * 
 */
public class SdkLog {
	public static void info(String message) {
		if (DebugConfig.isLogEnabled()) {
			Log.i("Nimbus_SDK_1.0.3", message);
		}
	}
}
