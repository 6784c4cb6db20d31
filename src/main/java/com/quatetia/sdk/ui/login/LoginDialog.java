/*
 * Full-screen login dialog offering guest, Facebook, Google, Naver and account-form login. Each
 * path ends in sendRequest, which makes this dialog the HTTP callback. requestDidStart shows the
 * progress overlay. requestDidSuccess either treats the response as a login (code 200, or 40009
 * with an extra alert) or shows the error as a toast. A login sets the current user in SdkState,
 * notifies the account listener and analytics, starts the heartbeat and dismisses the dialog after
 * a short delay. The static current field points at this dialog from show until the dismiss
 * animation ends.
 */
package com.quatetia.sdk.ui.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Toast;

import com.quatetia.sdk.QuatetiaSDK;
import com.quatetia.sdk.SdkUser;
import com.quatetia.sdk.analytics.Analytics;
import com.quatetia.sdk.app.AppContext;
import com.quatetia.sdk.app.DebugConfig;
import com.quatetia.sdk.state.SdkState;
import com.quatetia.sdk.google.GoogleLoginManager;
import com.quatetia.sdk.helper.FacebookLoginHelper;
import com.quatetia.sdk.helper.Heartbeat;
import com.quatetia.sdk.naver.NaverLoginManager;
import com.quatetia.sdk.network.HttpCallback;
import com.quatetia.sdk.network.HttpRequest;
import com.quatetia.sdk.network.RequestFactory;
import com.quatetia.sdk.ui.circularprogress.CircularProgressBar;
import com.quatetia.sdk.ui.view.BaseLinearLayout;
import com.quatetia.sdk.utils.DialogFactory;
import com.quatetia.sdk.utils.PreferenceStore;
import com.quatetia.sdk.utils.ResourceIds;
import com.quatetia.sdk.utils.SdkLog;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginDialog extends Dialog implements
		HttpCallback {

	/**
	 * Set true when the overlay is requested, and false once the hide step runs.
	 */
	private boolean loading;
	/**
	 * Counts title taps separated by less than one second; resetTapRunnable checks it after a
	 * pause.
	 */
	private int tapCount;

	/**
	 * Runs one second after the latest title tap: exactly 11 taps toggle debug logging, and any
	 * other count resets to 0. After a toggle the count stays at 11, so one more tap and a pause
	 * make 12, which resets it.
	 */
	private Runnable resetTapRunnable = new Runnable() {

		@Override
		public void run() {
			if (tapCount == 11) {
				DebugConfig.setLogEnabled(!DebugConfig.isLogEnabled());
			} else {
				tapCount = 0;
			}
		}
	};
	private View progressView;
	/**
	 * Mode given at construction, Login by default; this class only stores it.
	 */
	private LoginMode loginType;

	private View rootView;
  private Activity activity;

	public LoginDialog(Activity context) {
		this(context, LoginMode.Login);
	}

	public LoginDialog(Activity context,
                     LoginMode mode) {
		// Uses a full transparent dialog style looked up by name. The activity is kept both as
		// owner and for inflating the layout.
		super(context, ResourceIds.getStyleId("quatetia_dialog_full_transparent"));
		setOwnerActivity(context);
		loginType = mode;
    activity=context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
		SdkLog.info(LoginDialog.class.getSimpleName() + " onCreate");
	}

	/**
	 * The layout is inflated with the activity's inflater and fades in over 200 ms. Content must
	 * be set before bindListeners, which looks views up by id.
	 */
	private void initViews() {
		LayoutInflater layoutInflater = LayoutInflater
        .from(activity);
		View contentLayout = layoutInflater.inflate(ResourceIds.getLayoutId("quatetia_view_base_account"),
				null);
		this.rootView = contentLayout;
		setContentView(rootView);
		AlphaAnimation animation = new AlphaAnimation(
				0.f, 1.0F);
		animation.setDuration(200L);
		contentLayout.startAnimation(animation);

		progressView = findViewById(ResourceIds.getViewId("progress_view"));
		bindListeners();
	}

	/**
	 * Registers this as the current instance; dismiss clears it only when its fade ends.
	 */
	public void show() {
		super.show();
		current = this;
	}

	/**
	 * Facebook and Google buttons get handlers only when their ids are stored in preferences. The
	 * quick-login and account buttons are used without null checks, so the layout must contain
	 * them.
	 */
	private void bindListeners() {
		View textView = findViewById(getViewId("text_title"));
		if (textView != null) {
			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					tapCount += 1;
					// Each tap restarts the one-second timer, so the runnable only runs after a
					// pause in tapping.
					Handler handler = QuatetiaSDK.getInstance().getHandler();
					handler.removeCallbacks(resetTapRunnable);
					handler.postDelayed(resetTapRunnable, 1000L);
				}
			});
		}
		findViewById(getViewId("btnQuickLogin"))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						sendRequest(RequestFactory
								.guestRequest());
					}

				});
		if (!TextUtils.isEmpty(PreferenceStore
        .getStoredJsonValue("FBid"))) {
			findViewById(getViewId("btnFbLogin"))
					.setOnClickListener(
              new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                  onSocialLogin(BaseLinearLayout.ThirdPartyLogin.facebook);
                }
              });
		}
		View view = findViewById(getViewId("btnGoogleLogin"));
		if ((view != null)
        && (!TextUtils.isEmpty(PreferenceStore.getStoredJsonValue("googleId")))) {
			view.setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              onSocialLogin(BaseLinearLayout.ThirdPartyLogin.google);
            }
          });
		}
		findViewById(getViewId("btnQuatetiaLogin")).setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // The account form opens on the current foreground activity as its own dialog.
            new AccountDialog(AppContext
                .getCurrentActivity()).show();
          }
        });

		// Sets the shared Naver manager's callback to this dialog. On success both tokens go to
		// the server, and an error leaves the dialog as it is.
		NaverLoginManager.getInstance().setCallback(
				new NaverLoginManager.LoginListener() {
                  @Override
                  public void onSuccess(String accessToken, String refreshToken) {
                    LoginDialog.this.sendRequest(RequestFactory.thirdRefreshRequest(BaseLinearLayout.ThirdPartyLogin.naver.name(), accessToken, refreshToken));
                  }

                  @Override
                  public void onError(String err) {

                  }
                });
		NaverLoginManager.getInstance().bindLoginButton(findViewById(getViewId("btnNaverLogin")));
	}

	/**
	 * A null request is ignored. Otherwise this dialog receives the start, success and failure
	 * callbacks.
	 */
	protected void sendRequest(HttpRequest request) {
		if (request == null) {
      return;
    }
		request.setHttpCallback(this);
		request.start();
	}

	/**
	 * Only Facebook and Google are handled here; any other type does nothing.
	 */
	protected void onSocialLogin(
      BaseLinearLayout.ThirdPartyLogin type) {
		if (type == BaseLinearLayout.ThirdPartyLogin.facebook) {
			loginWithFacebook();
		} else if (type == BaseLinearLayout.ThirdPartyLogin.google) {
			loginWithGoogle();
		}
	}

	/**
	 * Only success sends a server request with the token; cancel and failure leave the dialog
	 * unchanged.
	 */
	protected void loginWithFacebook() {
		FacebookLoginHelper.getInstance()
      .loginWithCallback(new FacebookLoginHelper.LoginCallback() {
        @Override
        public void onSuccess(String authToken) {
          LoginDialog.this.sendRequest(RequestFactory.thirdRequest(BaseLinearLayout.ThirdPartyLogin.facebook.toString(), authToken));
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onFailure(String errorMsg) {
        }
      });
	}

  protected void loginWithGoogle() {
    // A progress indicator from DialogManager covers the Google flow. Both outcomes hide it before
    // any server request is sent.
    DialogManager.getInstance().showProgress();
    GoogleLoginManager.getInstance().startLogin(
        AppContext.getCurrentActivity(),
        new GoogleLoginManager.LoginListener() {
          @Override
          public void onSuccess(String accessToken, String userId) {
            DialogManager.getInstance().hideProgress();
            SdkLog.info("Google Login OnSuccess");
            LoginDialog.this.sendRequest(RequestFactory.thirdRequest(BaseLinearLayout.ThirdPartyLogin.google.toString(), accessToken));
          }

          @Override
          public void onError(int status) {
            DialogManager.getInstance().hideProgress();
            SdkLog.info("Google Login onFail " + status);
          }
        });
  }

	@Override
	public void requestDidStart(HttpRequest request) {
		showLoading();
	}

	/**
	 * Cases: resultCode 200 logs in with data, and 40009 logs in and then shows the message. Any
	 * other code shows the first entry of a non-empty data array, else the message. A missing
	 * resultCode throws, and any exception is passed to requestDidFailed.
	 */
	@Override
	public void requestDidSuccess(HttpRequest request,
                                JSONObject response) {
		try {
			hideLoading();
			int errorCode = response
					.getInt("resultCode");
			if (errorCode != 200) {
				String message = response.optString("message");
				if (errorCode == 40009) {
					onLoginSuccess(response
							.optJSONObject("data"));
					showAlert(message);
				} else {
					JSONArray dataArray = response.optJSONArray("data");
					if (dataArray != null && dataArray.length() > 0) {

						onRequestError(errorCode, dataArray.getString(0));
					} else {

						onRequestError(errorCode, message);
					}
				}
			} else {
				onLoginSuccess(response.optJSONObject("data"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			requestDidFailed(request, e);
		}
	}

	/**
	 * The alert is posted to the SDK handler and built on the current foreground activity, not on
	 * this dialog; OK only closes it.
	 */
	protected void showAlert(final String content) {
		QuatetiaSDK.getInstance()
        .getHandler()
        .post(
            new Runnable() {
              @Override
              public void run() {
                Activity activity = AppContext.getCurrentActivity();

                AlertDialog.Builder builder = DialogFactory
                    .createAlertBuilder(activity,
                        "Playbox", content);
                builder
                    .setPositiveButton(
                        activity.getString(ResourceIds
                            .getStringId("quatetia_btn_done")),
                        new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(
                              DialogInterface dialog,
                              int which) {
                          }
                        });
                builder.show();
              }
            });
	}

	/**
	 * The user becomes current in SdkState before listeners and analytics run. The dismiss is
	 * posted 300 ms later, and the notice dialog and heartbeat start right away.
	 */
	public void onLoginSuccess(JSONObject userObj) {
		SdkUser user = new SdkUser(userObj);
		SdkState.getInstance().setCurrentUser(user);

		notifyLoginListeners(user);
		QuatetiaSDK.getInstance()
        .getHandler()
        .postDelayed(new Runnable() {
                       @Override
                       public void run() {
                         dismiss();
                       }
                     },
            300L);

		QuatetiaSDK.getInstance().showNoticeDialog();
		Heartbeat.getInstance().start();
	}

	/**
	 * The error code is not shown; only the message appears, as a toast.
	 */
	protected void onRequestError(int errorCode,
                                final String message) {
		QuatetiaSDK.getInstance()
        .getHandler()
        .post(new Runnable() {

          @Override
          public void run() {
            showToast(message);
          }
        });
	}

	/**
	 * The listener is skipped for a null user, but the analytics below read user fields, so user
	 * must be non-null.
	 */
	protected void notifyLoginListeners(SdkUser user) {
		if (QuatetiaSDK.getInstance().getAccountListener() != null
        && user != null) {
      QuatetiaSDK
          .getInstance()
          .getAccountListener()
          .didLoginSuccess(user);
    }

		// The event is register when getIsRegister is 1, else login. The same name, account id and
		// email go to Analytics and logFirebaseEvent.
		String event = "login";
		if (user.getIsRegister() == 1) {
      event = "register";
    }

		Map<String, Object> params = Analytics.buildParams(
				user.getAccountId(), user.getEmail());
		Analytics.getInstance().trackEvent(event, params);

		Bundle bundle = new Bundle();
		bundle.putString("accountId", user.getAccountId());
		bundle.putString("email", user.getEmail());

		SdkState.getInstance().logFirebaseEvent(event, bundle);
	}

	/**
	 * Example: a response without resultCode throws JSONException, which shows the unknown-error
	 * text plus " -1". Any other exception shows the text alone.
	 */
	@Override
	public void requestDidFailed(HttpRequest request,
                               Exception exception) {
		hideLoading();
		String text = getContext().getResources().getString(getStringId("quatetia_err_unknown"));
		if ((exception instanceof JSONException)) {
      text = text + " -1";
    }
		showToast(text);
	}

	/**
	 * The toast is posted to the SDK handler rather than shown directly, and uses the dialog's
	 * context.
	 */
	protected void showToast(final String message) {
		QuatetiaSDK.getInstance()
        .getHandler()
        .post(new Runnable() {
          @Override
          public void run() {
            Toast.makeText(getContext(),
                message, Toast.LENGTH_SHORT)
                .show();
          }
        });
	}

  protected static int getViewId(String uri) {
    return ResourceIds.getViewId(uri);
  }

  protected static int getStringId(String descriptor) {
    return ResourceIds.getStringId(descriptor);
  }

	/**
	 * The overlay work is posted, but loading is set true at once, before that work runs.
	 */
	public void showLoading() {
		QuatetiaSDK.getInstance()
        .getHandler()
        .post(
            new Runnable() {
              @Override
              public void run() {
                progressView.setVisibility(View.VISIBLE);
                AlphaAnimation animation = new AlphaAnimation(0.f,
                    1.0F);
                animation.setDuration(200L);
                progressView
                    .startAnimation(animation);
                ((CircularProgressBar) rootView
                    .findViewById(ResourceIds.getViewId("progress_bar")))
                    .startProgress();
              }
            });
		loading = true;
	}

	/**
	 * Waits 500 ms, then fades the overlay out over 200 ms and stops the progress bar. loading is
	 * cleared when the fade starts, while the view becomes GONE only when the fade ends.
	 */
	public void hideLoading() {
		progressView.postDelayed(
        new Runnable() {
          @Override
          public void run() {
            AlphaAnimation animation = new AlphaAnimation(
                1.0F, 0.f);
            animation.setDuration(200L);
            animation
                .setAnimationListener(new Animation.AnimationListener() {
                  @Override
                  public void onAnimationStart(
                      Animation animation) {
                  }

                  @Override
                  public void onAnimationRepeat(
                      Animation animation) {
                  }

                  @Override
                  public void onAnimationEnd(
                      Animation animation) {
                    progressView
                        .setVisibility(View.GONE);
                  }
                });

            progressView
                .startAnimation(animation);
            ((CircularProgressBar) rootView
                .findViewById(ResourceIds.getViewId("progress_bar")))
                .stopProgress();

            loading = false;
          }
        }, 500L);
	}

	@Override
	public void dismiss(){
		Log.e("test: ", LoginDialog.class.getSimpleName() + " dismissed");
		AlphaAnimation animation = new AlphaAnimation(
				1.0F, 0.3F);
		animation.setDuration(100L);
		animation
				.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(
							Animation animation) {
					}

					@Override
					public void onAnimationRepeat(
							Animation animation) {

					}

					@Override
					public void onAnimationEnd(
							Animation animation) {
						LoginDialog.super.dismiss();
						current = null;
					}
				});
		rootView.startAnimation(animation);
	}

	@Override
	public void onBackPressed() {
		SdkLog.info("onBackPressed");
	}
	public static LoginDialog getCurrent() {
		return current;
	}


	/**
	 * Set by show and cleared after the dismiss fade. It is a single static slot, so showing a
	 * second dialog replaces the reference.
	 */
	static LoginDialog current;

	public enum LoginMode {
		Login,
		UpdateAccount,
		ChangePassword;
	}


}
