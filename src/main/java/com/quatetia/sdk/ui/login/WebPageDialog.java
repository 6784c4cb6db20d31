/*
 * Small dialog that shows HTML content in a WebView sized to a fixed dp box, 320x480 in portrait
 * and 380x320 in landscape, and hands every link to an outside app. The string stored in url is
 * HTML markup, loaded with loadDataWithBaseURL either in onCreate or through loadHtml. The back
 * and close buttons are set up in onCreate, so setClosable only takes effect if called before the
 * first show.
 */
package com.quatetia.sdk.ui.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.quatetia.sdk.utils.ResourceIds;

public class WebPageDialog extends Dialog {
	private static final FrameLayout.LayoutParams matchParent = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT);
	private View contentView;
	private WebView webView;
	/**
	 * Width and height in dp, converted to pixels in onCreate.
	 */
	private static final float[] portraitSize = new float[] { 320F, 480F };
	private static final float[] landscapeSize = new float[] { 380F, 320F };
	private String url;
	/**
	 * Read only in setupButtons during onCreate, so a later change does not affect a dialog
	 * already created.
	 */
	private boolean closable;
	private Activity activity;

	public WebPageDialog(Activity activity, String url) {
		super(activity);
		this.activity = activity;
		this.url = url;
	}

	public WebPageDialog(Activity activity) {
		this(activity, null);
	}

	public void loadHtml(String data, String mimeType, String encoding) {
		try {
			// show() runs first because onCreate, which creates webView, runs on the first show.
			// The new HTML then replaces whatever was loaded.
			show();
			url = data;
			webView.loadDataWithBaseURL(null, data, mimeType, encoding, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setClosable(boolean closable) {
		this.closable = closable;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before addContentView below, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		contentView = LayoutInflater.from(activity).inflate(ResourceIds.getLayoutId("quatetia_view_web"), null);
		setupWebView();
		setupButtons();
		
		Display d = getWindow().getWindowManager().getDefaultDisplay();
		float density = getContext().getResources().getDisplayMetrics().density;
		// Orientation comes from the display's width and height; wider than tall, or square,
		// counts as landscape.
		boolean portrait = d.getWidth() < d.getHeight();
		float[] bounds = portrait ? portraitSize : landscapeSize;
		// Converts dp to pixels with rounding. At density 1.5 in portrait, 320*1.5+0.5 = 480.5
		// gives 480 wide and 480*1.5+0.5 = 720.5 gives 720 tall.
		addContentView(contentView,
				new FrameLayout.LayoutParams((int) ((bounds[0]) * density + 0.5F),
						(int) ((bounds[1]) * density + 0.5F)));
		
		// Not cancelable, so back presses and outside taps do not close it; only the close button
		// or a dismiss() call can.
		setCancelable(false);
	}

	private void setupButtons() {
		contentView.findViewById(ResourceIds.getViewId("btnBack")).setVisibility(View.GONE);
		if (closable) {
			View closeBtn = contentView.findViewById(ResourceIds.getViewId("btnClose"));
			closeBtn.setVisibility(View.VISIBLE);
			closeBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					WebPageDialog.this.dismiss();
				}
			});
		} else {
			View closeBtn = contentView.findViewById(ResourceIds.getViewId("btnClose"));
			closeBtn.setVisibility(View.GONE);
		}
	}

	private void setupWebView() {
		webView = (WebView) contentView.findViewById(ResourceIds.getViewId("webview"));
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setBuiltInZoomControls(false);
		// Null when created with the one-argument constructor; content then comes only from
		// loadHtml.
		if (url != null) {
			webView.loadDataWithBaseURL(null, url, "text/html; charset=UTF-8", null, null);
		}
		webView.setLayoutParams(matchParent);
		webView.setWebViewClient(new ExternalLinkClient());
	}

	private class ExternalLinkClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			try {
				activity.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}

			// Every link is opened outside the dialog; one that no app can open is dropped.
			return true;
		}
	}

}
