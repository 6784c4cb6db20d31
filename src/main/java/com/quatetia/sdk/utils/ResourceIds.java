/*
 * Looks up resource ids by name and type in the app's own package through Resources.getIdentifier,
 * so code can reach layouts, strings, drawables, styles and view ids without compiled R
 * references. Each method returns 0 when no context is available, the same value getIdentifier
 * gives for an unknown name, so callers must check for 0.
 */
package com.quatetia.sdk.utils;

import android.content.Context;

import com.quatetia.sdk.app.AppContext;

public class ResourceIds {

	private static Context getContext() {
		return AppContext.getContext();
	}

	public static int getLayoutId(String name) {
		return getContext() == null ? 0 : getContext().getResources().getIdentifier(
				name, "layout",
				getContext().getPackageName());
	}

	public static int getStringId(String name) {
		return getContext() == null ? 0 : getContext().getResources().getIdentifier(
				name, "string",
				getContext().getPackageName());
	}

	public static int getDrawableId(String name) {
		return getContext() == null ? 0 : getContext().getResources().getIdentifier(
				name, "drawable",
				getContext().getPackageName());
	}

	public static int getStyleId(String name) {
		return getContext() == null ? 0 : getContext().getResources().getIdentifier(
				name, "style",
				getContext().getPackageName());
	}

	public static int getViewId(String name) {
		return getContext() == null ? 0 : getContext().getResources().getIdentifier(
				name, "id",
				getContext().getPackageName());
	}
}
