/*
 * Full-screen dialog that asks the SDK backend for a payment page and shows it in a WebView.
 * onCreate configures the WebView and buttons, then starts an HTTP request with this dialog as its
 * callback. A resultCode of 200 loads data.paymentUrl; anything else shows an error alert that
 * closes the dialog and reports through the Listener. The request callbacks and the page start and
 * finish events share the loading overlay and the loading flag. Back presses first clear the
 * overlay, then walk the web history, and callback UI work goes through runOnUiThread.
 */
package com.quatetia.sdk.ui.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quatetia.sdk.PaymentParam;
import com.quatetia.sdk.network.HttpCallback;
import com.quatetia.sdk.network.HttpRequest;
import com.quatetia.sdk.network.RequestFactory;
import com.quatetia.sdk.ui.circularprogress.CircularProgressBar;
import com.quatetia.sdk.utils.DialogFactory;
import com.quatetia.sdk.utils.ResourceIds;

import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class PaymentDialog extends Dialog implements HttpCallback {
	/**
	 * Set only by the two-argument constructor and passed unchanged to the request factory in
	 * requestPayment.
	 */
	private PaymentParam paymentParam;
	private View rootView;
	private WebView webView;
	private View progressView;
	/**
	 * True between displayLoading and finishLoading; while it is set, back only hides the overlay.
	 */
	private boolean loading;
	/**
	 * dismiss and the error alert both call this directly, so it has to be set before either can
	 * happen.
	 */
	private Listener listener;
	
	public PaymentDialog(Activity activity, PaymentParam param) {
		this(activity);
		this.paymentParam = param;
	}

	public PaymentDialog(Activity activity) {
		super(activity, ResourceIds.getStyleId("quatetia_dialog_full"));
		setOwnerActivity(activity);
	}
	
	public void setListener(Listener listener) {
		this.listener = listener;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		rootView = getLayoutInflater().inflate(ResourceIds.getLayoutId("quatetia_view_web"), null);
		webView = (WebView)rootView.findViewById(ResourceIds.getViewId("webview"));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);

		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		
		webView.getSettings().setBuiltInZoomControls(false);
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Example: "sms:12345?body=Hi%20there" opens an SMS app on "sms:12345" with
				// sms_body "Hi there". A link without "?body=" is opened as is. If no app can take
				// it, the exception is swallowed.
				if (url.startsWith("sms:")) {
					Uri messageUri = Uri.parse(url);
					String uriScheme = messageUri.getScheme();
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, messageUri);
						// Move a "?body=" part of the link into the SMS text extra
						String[] messageParse = url.split("\\?body=");
						if (uriScheme.equalsIgnoreCase("sms")
								&&messageParse.length > 1) {
							intent = new Intent(Intent.ACTION_VIEW, Uri.parse(messageParse[0]));
							String messageContent = messageParse[1];
							messageContent = URLDecoder.decode(messageContent);
							intent.putExtra("sms_body", messageContent);
						}
						getOwnerActivity().startActivity(intent);
					} catch (Exception e) {
					}
					return true;
				}
				// http and https links load in this WebView. Any other scheme is consumed and goes
				// nowhere, because true is returned either way.
				if (url.startsWith("http:") || url.startsWith("https:")) {  
                    view.loadUrl(url);  
                }
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				hideLoading();
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Each page start shows the overlay, and onPageFinished hides it again.
				showLoading();
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				super.onProgressChanged(view, progress);
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				// Returning false lets the WebView show its default alert dialog.
				return false;
			}

			// Like alerts, confirm calls get the WebView's own dialog, which resolves the result.
			@Override
			public boolean onJsConfirm(WebView view, String url, String message,
					JsResult result) {
				return false;
			}
		});
		
		setContentView(rootView);
		
		AlphaAnimation anim = new AlphaAnimation(0, 1);
		anim.setDuration(200);
		rootView.startAnimation(anim);
		
		// Resize mode makes the keyboard shrink the window instead of covering form fields.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		rootView.findViewById(ResourceIds.getViewId("btnBack")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Goes through onBackPressed, so the button follows the same loading and history
				// rules as the hardware key.
				PaymentDialog.this.onBackPressed();
			}
		});
		
		View btnClose = rootView.findViewById(ResourceIds.getViewId("btnClose"));
		btnClose.setVisibility(View.VISIBLE);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PaymentDialog.this.dismiss();
			}
		});
		
		progressView = rootView.findViewById(ResourceIds.getViewId("progress_view"));
		
		// The request starts as soon as the dialog is created, so paymentParam must already be set
		// by the two-argument constructor.
		requestPayment();
	}
	
	private void requestPayment() {
		HttpRequest req = RequestFactory.tppRequest(paymentParam);
		req.setHttpCallback(this);
		req.start();
	}
	
	private void showErrorDialog(final String message) {
		getOwnerActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The alert is not cancelable, so its button is the only way out. That button
				// closes the dialog without the fade and without onDismiss, and reports the
				// message through onError.
				AlertDialog.Builder b = DialogFactory.createAlertBuilder(getOwnerActivity(), "Brightmoor", message);
				b.setCancelable(false);
				b.setPositiveButton(getOwnerActivity().getString(ResourceIds.getStringId("quatetia_btn_done")), 
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								PaymentDialog.super.dismiss();
								listener.onError(message);
							}
						});
				b.show();
			}
		});
	}
	
	private void loadPaymentUrl(final String url) {
		getOwnerActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl(url);
			}
		});
	}
	
	private void showLoading() {
		getOwnerActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				displayLoading();
			}
		});
	}
	
	private void displayLoading() {
		progressView.setVisibility(View.VISIBLE);
		AlphaAnimation anim = new AlphaAnimation(0, 1);
		anim.setDuration(200);
		progressView.startAnimation(anim);

		final CircularProgressBar progress = (CircularProgressBar)rootView
				.findViewById(ResourceIds.getViewId("progress_bar"));
		progress.startProgress();
		
		loading = true;
	}
	
	private void hideLoading() {
		getOwnerActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				finishLoading();
			}
		});
	}
	
	private void finishLoading() {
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
				progressView.setVisibility(View.GONE);
			}
		});
		progressView.startAnimation(anim);

		final CircularProgressBar progress = (CircularProgressBar)rootView
				.findViewById(ResourceIds.getViewId("progress_bar"));
		progress.stopProgress();
		
		loading = false;
	}
	
	@Override
	public void dismiss() {
		// Fades to 30% over 100 ms before the real dismiss, but onDismiss is reported at once, not
		// after the fade.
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
				PaymentDialog.super.dismiss();
			}
			
		});
		rootView.startAnimation(anim);
		
		listener.onDismiss();
	}
	
	@Override
	public void onBackPressed() {
		//如果正在加载不再执行返回操作
		if (loading) {
			hideLoading();
			return;
		}
		if (webView.canGoBack()) {
			webView.goBack();
			return;
		}
		super.onBackPressed();
	}
	
	public interface Listener {
		
		void onError(String message);
		
		void onDismiss();
		
	}
	
	@Override
	public void requestDidStart(HttpRequest req) {
		showLoading();
	}
	
	@Override
	public void requestDidSuccess(HttpRequest req, JSONObject json) {
		// A missing resultCode reads as 0 and takes the error path.
		int resultCode = json.optInt("resultCode");
		if (resultCode != 200) {
			// The message field is the fallback; the first entry of a non-empty data array takes
			// precedence. For example, {"resultCode":500,"message":"Failed","data":["Card
			// declined"]} shows "Card declined".
			String message = json.optString("message");
			JSONArray data = json.optJSONArray("data");
			if (data != null && data.length() > 0) {
				message = data.optString(0);
			}
			
			showErrorDialog(message);
			return;
		}
		// On success, data is an object rather than an array, and holds paymentUrl.
		JSONObject data = json.optJSONObject("data");
		String url = data.optString("paymentUrl");
		loadPaymentUrl(url);
		
	}
	
	@Override
	public void requestDidFailed(HttpRequest req, Exception e) {
		// The overlay shown in requestDidStart is hidden before the error alert appears.
		hideLoading();
		showErrorDialog(e.getMessage());
	}
}
