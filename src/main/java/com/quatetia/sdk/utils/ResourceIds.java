package com.quatetia.sdk.utils;

import android.content.Context;

import com.quatetia.sdk.app.AppContext;

public class ResourceIds {

	private static Context getContext() {
		return AppContext.getContext();
	}

	public static int getLayoutId(String resourceLetter) {
		return getContext() == null ? 0 : getContext().getResources().getIdentifier(
				resourceLetter, "layout",
				getContext().getPackageName());
	}

	public static int getStringId(String resourceLetter) {
		return getContext() == null ? 0 : getContext().getResources().getIdentifier(
				resourceLetter, "string",
				getContext().getPackageName());
	}

	public static int getDrawableId(String resourceLetter) {
		return getContext() == null ? 0 : getContext().getResources().getIdentifier(
				resourceLetter, "drawable",
				getContext().getPackageName());
	}

	public static int getStyleId(String resourceLetter) {
		return getContext() == null ? 0 : getContext().getResources().getIdentifier(
				resourceLetter, "style",
				getContext().getPackageName());
	}

	public static int getViewId(String resourceLetter) {
		return getContext() == null ? 0 : getContext().getResources().getIdentifier(
				resourceLetter, "id",
				getContext().getPackageName());
	}
}
