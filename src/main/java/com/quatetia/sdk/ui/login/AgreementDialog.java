/*
 * Shows a full-screen web page in a dialog. onCreate wires the close button and a
 * JavaScript-enabled WebView whose client hides the spinner when a page finishes. The feedback
 * type first asks the server for its URL; the other two read a URL from the stored configuration.
 * Every path ends in load, which posts to the SDK handler and either opens the URL with the
 * spinner showing or, when no URL is available, just hides the spinner.
 */
package com.quatetia.sdk.ui.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quatetia.sdk.QuatetiaSDK;
import com.quatetia.sdk.network.HttpCallback;
import com.quatetia.sdk.network.HttpRequest;
import com.quatetia.sdk.network.RequestFactory;
import com.quatetia.sdk.ui.circularprogress.CircularProgressBar;
import com.quatetia.sdk.utils.PreferenceStore;
import com.quatetia.sdk.utils.ResourceIds;

import org.json.JSONObject;

/**
 * Full-screen page for the policy and user-protection texts, whose addresses the start-up
 * configuration holds, and for the feedback page, whose address the server hands out.
 */
public class AgreementDialog extends Dialog {

	/**
	 * userFeedback takes its URL from feedbackRequest, Policy from policyUrl and userProtect from
	 * userProtectUrl.
	 */
	public enum AgreementType {
		userFeedback, Policy, userProtect
	}

	private AgreementType type;
	private View rootView;
	private WebView webView;

	/**
	 * Going through the Context constructor and then setting the owner activity lets callers
	 * without an Activity still open the dialog.
	 */
	public AgreementDialog(Activity activity, AgreementType type) {
		this((Context) activity, type);
		setOwnerActivity(activity);
	}

	public AgreementDialog(Context context, AgreementType type) {
		super(context, ResourceIds.getStyleId("quatetia_dialog_full"));
		this.type = type;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rootView = getLayoutInflater().inflate(ResourceIds.getLayoutId("quatetia_view_web"), null);
		setContentView(rootView);
		// Only closing is offered; the back button in the shared web layout is hidden.
		rootView.findViewById(ResourceIds.getViewId("btnBack")).setVisibility(View.GONE);
		rootView.findViewById(ResourceIds.getViewId("btnClose")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		webView = (WebView) rootView.findViewById(ResourceIds.getViewId("webview"));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				setLoading(false);
			}
		});

		if (type == AgreementType.userFeedback) {
			requestFeedbackPage();
		} else {
			// Any type other than Policy here (only userProtect remains) reads userProtectUrl.
			load(PreferenceStore.getStoredJsonValue(type == AgreementType.Policy ? "policyUrl" : "userProtectUrl"));
		}
	}

	private void requestFeedbackPage() {
		HttpRequest request = RequestFactory.feedbackRequest();
		request.setHttpCallback(new HttpCallback() {
			@Override
			public void requestDidStart(HttpRequest request) {
			}

			@Override
			public void requestDidSuccess(HttpRequest request, JSONObject result) {
				JSONObject data = result.optJSONObject("data");
				// A missing data object gives null and a missing url field gives an empty string;
				// load treats both as no page, hides the spinner and leaves the view blank.
				load(data == null ? null : data.optString("url"));
			}

			@Override
			public void requestDidFailed(HttpRequest request, Exception e) {
				load(null);
			}
		});
		// The spinner shows before the request starts, so it stays visible until a callback
		// reaches load.
		setLoading(true);
		request.start();
	}

	private void load(final String url) {
		// Both the request callbacks and onCreate go through this post, so the WebView and spinner
		// are touched on the SDK handler's thread.
		QuatetiaSDK.getInstance().getHandler().post(new Runnable() {
			@Override
			public void run() {
				if (url == null || url.length() == 0) {
					setLoading(false);
					return;
				}
				setLoading(true);
				webView.loadUrl(url);
			}
		});
	}

	private void setLoading(boolean loading) {
		// The progress_view overlay and the progress_bar itself are switched together; hiding uses
		// GONE for the overlay but INVISIBLE for the bar.
		rootView.findViewById(ResourceIds.getViewId("progress_view")).setVisibility(loading ? View.VISIBLE : View.GONE);
		CircularProgressBar progress = (CircularProgressBar) rootView.findViewById(ResourceIds.getViewId("progress_bar"));
		if (loading) {
			progress.startProgress();
		} else {
			progress.stopProgress();
		}
	}
}
