/*
 * Full-screen login dialog that keeps a stack of SDK views in one container. The first view
 * depends on the dialog mode and on whether a saved user exists. The dialog registers itself with
 * the DialogManager singleton in onCreate and unregisters in onStop, so other code can push views,
 * toggle the progress overlay or dismiss it through that manager only while it is created.
 * DialogManager adds each later view on top and hides the one below, and back presses pop them
 * until one remains, then close the dialog. A tap outside every EditText hides the soft keyboard.
 */
package com.quatetia.sdk.ui.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quatetia.sdk.QuatetiaSDK;
import com.quatetia.sdk.SdkUser;
import com.quatetia.sdk.state.SdkState;
import com.quatetia.sdk.ui.circularprogress.CircularProgressBar;
import com.quatetia.sdk.ui.view.AccountLoginView;
import com.quatetia.sdk.ui.view.ChangePasswdView;
import com.quatetia.sdk.ui.view.QuickLoginView;
import com.quatetia.sdk.ui.view.SdkViewHost;
import com.quatetia.sdk.ui.view.UpdateAccountView;
import com.quatetia.sdk.utils.ResourceIds;

public class AccountDialog extends Dialog {
	private View baseView;
	private LinearLayout container_view;
	private View progressView;
	private ImageView centerLogoView;
	private ImageView btnLoginViewBack;
	/**
	 * Fixed at construction and read only in setupContent, to pick the first view.
	 */
	private DialogMode mode;
	
	/**
	 * True from the moment showProgress is called until the delayed hide runs; while it is set,
	 * back presses are ignored.
	 */
	private boolean progressShowing;
	private Activity activity;
	/**
	 * Y of the last ACTION_DOWN, compared on ACTION_UP to tell a tap from a drag.
	 */
	private float down_y;
	
	public enum DialogMode {
		Login, UpdateAccount, ChangePassword,
	}

	public AccountDialog(Activity activity) {
		this(activity, DialogMode.Login);
	}

	public AccountDialog(Activity activity, DialogMode mode) {
		super(activity, ResourceIds.getStyleId("quatetia_dialog_full"));
		setOwnerActivity(activity);
		this.mode = mode;
		this.activity = activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Registering here rather than in the constructor means the manager only sees dialogs that
		// have actually been shown.
		DialogManager.getInstance().setDialog(this);
		
		setupContent();
	}

	private void setupContent() {
		baseView = getLayoutInflater().inflate(ResourceIds.getLayoutId("quatetia_view_base"), null);
		container_view = (LinearLayout) baseView.findViewById(ResourceIds.getViewId("container_view"));
		setContentView(baseView);

		AlphaAnimation anim = new AlphaAnimation(0, 1);
		anim.setDuration(200);
		baseView.startAnimation(anim);
		
		btnLoginViewBack = (ImageView) findViewById(ResourceIds.getViewId("btnLoginViewBack"));
		btnLoginViewBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
			
		});
		
		progressView = findViewById(ResourceIds.getViewId("progress_view"));
		
		centerLogoView = (ImageView) findViewById(ResourceIds.getViewId("quatetia_center_logo"));

		// Login mode, the default, prefers a quick-login view for a saved user and falls back to
		// account login. The view added here is the bottom of the stack, which back presses never
		// pop.
		SdkViewHost view = null;
		if (mode == DialogMode.UpdateAccount) {
			view = UpdateAccountView.create(getContext());
		} else if (mode == DialogMode.ChangePassword) {
			view = ChangePasswdView.create(getContext());
		} else {
			SdkUser user = SdkState.getInstance().getSavedUser();
			if (user != null) {
				view = QuickLoginView.create(getContext(), user);
			} else {
				view = AccountLoginView.create(getOwnerActivity());
			}
		}
		
		container_view.addView((View)view, view.getSdkViewLayoutParams());
		refreshBackButton(view);
	}
	
	public void showProgress() {
		// Posted to the SDK handler so the overlay changes run there. The flag below is set at
		// once, so back is blocked even before the overlay appears.
		QuatetiaSDK.getInstance().getHandler().post(new Runnable() {
			@Override
			public void run() {
				progressView.setVisibility(View.VISIBLE);
				AlphaAnimation anim = new AlphaAnimation(0, 1);
				anim.setDuration(200);
				progressView.startAnimation(anim);
				final CircularProgressBar progress = (CircularProgressBar)baseView
						.findViewById(ResourceIds.getViewId("progress_bar"));
				progress.startProgress();					
			}
		});
		progressShowing = true;
	}

	public void hideProgress() {
		// Waits 500 ms before fading out. progressShowing stays true until this runs, so back
		// stays blocked for that half-second too.
		progressView.postDelayed(new Runnable() {

			@Override
			public void run() {
				AlphaAnimation anim = new AlphaAnimation(1, 0);
				anim.setDuration(200);
				anim.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// The view goes only after the 200 ms fade ends, so it fades rather than
						// vanishing abruptly.
						progressView.setVisibility(View.GONE);
					}
				});
				progressView.startAnimation(anim);

				final CircularProgressBar progress = (CircularProgressBar)baseView
						.findViewById(ResourceIds.getViewId("progress_bar"));
				progress.stopProgress();
				
				progressShowing = false;
			}

		}, 500);
	}

	/**
	 * If onCreate has not built the container yet, the push is dropped silently.
	 */
	public void pushView(SdkViewHost view) {
		if (container_view != null) {
			DialogManager.getInstance().replaceTopView(container_view, view);
		}
	}
	
	/**
	 * Back button visibility follows the given view's isShowing(): GONE while it returns true,
	 * VISIBLE otherwise.
	 */
	public void refreshBackButton(SdkViewHost view) {
		setBackButtonVisible(view.isShowing());
	}
	
	private void setBackButtonVisible(boolean visible) {
		if (visible) {
			btnLoginViewBack.setVisibility(View.GONE);
		} else {
			btnLoginViewBack.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Once cleared, manager calls made after the dialog stops do nothing.
		DialogManager.getInstance().clearDialog();
	}
	
	@Override
	public void dismiss() {
		// Fades to 30% opacity over 100 ms and only then closes the real dialog; calling
		// super.dismiss directly skips this fade.
		AlphaAnimation anim = new AlphaAnimation(1, 0.3f);
		anim.setDuration(100);
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				AccountDialog.super.dismiss();
			}
			
		});
		baseView.startAnimation(anim);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// ACTION_DOWN only records the start position and then still goes through the window
		// dispatch at the end.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			down_y = ev.getY();
		} else if (ev.getAction() == MotionEvent.ACTION_UP) {
			// A finger that moved more than 5 px vertically counts as a drag, so the keyboard
			// stays up. For example, down at y=300 and up at y=310 is a drag; up at y=303 is a
			// tap.
			if (Math.abs(ev.getY() - down_y) > 5) {
				return super.dispatchTouchEvent(ev);
			}
			View view = this.getCurrentFocus();
			boolean isTouchOutsideInput = isTouchOutsideInput(ev);
			if (isTouchOutsideInput) {
				InputMethodManager inputManager = (InputMethodManager) getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (view != null && inputManager != null)
					inputManager.hideSoftInputFromWindow(view.getWindowToken(),
							0);
			}
			return super.dispatchTouchEvent(ev);
		}

		// Every other action goes to the window's views first, and reaches Dialog's own handling
		// only if no view consumed it.
		if (getWindow().superDispatchTouchEvent(ev)) {
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Uses the given context's input service but the dialog's focused view. Any exception is
	 * swallowed, leaving the keyboard as it was.
	 */
	public void hideKeyboard(Context context) {
		try {
			InputMethodManager inputMethodManager = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (getCurrentFocus() != null)
				inputMethodManager.hideSoftInputFromWindow(
						AccountDialog.this.getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
		}
	}

	public boolean isTouchOutsideInput(MotionEvent event) {
		if (hasEditTextAt((ViewGroup) baseView, event)) {
			return false;
		}
		return true;
	}

	/**
	 * Depth-first search of the tree under baseView for an EditText whose window rectangle
	 * strictly contains the touch point. For example, an EditText at (40,100) sized 200x50 matches
	 * x between 40 and 240 and y between 100 and 150, edges excluded. Any exception ends the
	 * search with false.
	 */
	private boolean hasEditTextAt(ViewGroup viewgroup, MotionEvent event) {
		try {
			for (int i = 0; i < viewgroup.getChildCount(); ++i) {
				View childView = viewgroup.getChildAt(i);
				if (childView instanceof ViewGroup) {
					if (hasEditTextAt((ViewGroup) childView, event)) {
						return true;
					}
				} else if (childView instanceof EditText) {
					int[] location = new int[2];
					childView.getLocationInWindow(location);
					int x = location[0];
					int y = location[1];
					int height = childView.getHeight();
					int width = childView.getWidth();
					height += y;
					width += x;
					if (event.getX() > x && event.getX() < width
							&& event.getY() > y && event.getY() < height) {
						return true;
					}
				}
			}
		} catch (Exception e) {
		}
		return false;
	}
	
	@Override
	public void onBackPressed() {
		//如果正在加载不再执行返回操作
		SdkViewHost view = (SdkViewHost)container_view.getChildAt(container_view.getChildCount() - 1);
		if (view.isShowing() || progressShowing) {
			return;
		}

		// popView returns false when only the initial view remains, so a back press then closes
		// the dialog.
		if (!DialogManager.getInstance().popView(container_view)) {
			super.onBackPressed();
			dismiss();
		}
	}
}
