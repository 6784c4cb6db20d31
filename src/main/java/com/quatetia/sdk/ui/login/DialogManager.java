/*
 * Process-wide singleton that holds the one AccountDialog currently created. Through it, code
 * without a reference can show or hide the dialog's progress, dismiss it, hide the keyboard or
 * change its view stack. Calls made while no dialog is registered do nothing. The view stack lives
 * in the dialog's container: pushing adds a view on top and hides the previous one, and popping
 * removes the top and reveals the one below.
 */
package com.quatetia.sdk.ui.login;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.quatetia.sdk.ui.view.SdkViewHost;

public class DialogManager {
	private AccountDialog dialog;
	
	/**
	 * Lazy holder: the instance is created on the first getInstance call, and class initialization
	 * makes that thread-safe.
	 */
	private static class Holder {
		private static final DialogManager instance = new DialogManager();
	}
	
	public static DialogManager getInstance() {
		return Holder.instance;
	}
	
	private DialogManager() {
		
	}
	
	public void setDialog(AccountDialog dialog) {
		this.dialog = dialog;
	}
	
	public void showProgress() {
		if (dialog != null) {
			dialog.showProgress();
		}
	}
	
	public void hideProgress() {
		if (dialog != null) {
			dialog.hideProgress();
		}
	}
	
	public void dismissDialog() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}
	
	public boolean pushView(SdkViewHost view) {
		if (dialog != null) {
			dialog.pushView(view);
			dialog.refreshBackButton(view);
			return true;
		}
		
		return false;
	}
	
	public void replaceTopView(ViewGroup container_view, SdkViewHost view) {
		if (container_view.getChildCount() > 0) {
			View preview = container_view.getChildAt(container_view.getChildCount() - 1);
			// Compares class names, so pushing a view of the same type as the current top is
			// ignored. An empty container gets nothing added.
			if (preview.getClass().getName().equals(view.getClass().getName())) {
				return;
			}
			container_view.addView((View)view, view.getSdkViewLayoutParams());
			preview.setVisibility(View.GONE);
		}
	}
	
	public boolean popView(ViewGroup container_view) {
		if (container_view != null) {
			if (container_view instanceof SdkViewHost) {
				if (((SdkViewHost)container_view).canDismiss()) {
					return true;
				}
			}
			
			// The last child is never popped. Returning false then lets the caller close the
			// dialog instead.
			if (container_view.getChildCount() > 1) {
				
				View preview = container_view.getChildAt(container_view.getChildCount() - 1);
				View topView = container_view.getChildAt(container_view.getChildCount() - 2);
				topView.setVisibility(View.VISIBLE);
				preview.setVisibility(View.GONE);
				
				container_view.removeView(preview);
				
				dialog.refreshBackButton((SdkViewHost)topView);
				return true;
			}
		}
		
		return false;
	}
	
	public void clearDialog() {
		if (dialog != null) {
			dialog = null;
		}
	}
	
	public void hideKeyboard(Context context) {
		if (dialog != null) {
			dialog.hideKeyboard(context);
		}
	}
}
