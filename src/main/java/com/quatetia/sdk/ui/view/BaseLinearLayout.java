/*
 * Base class for the SDK's panel views, supplying resource-id lookups, user feedback (tips,
 * toasts, alerts, field shakes), email validation and the callback side of each HTTP request a
 * view starts. A subclass inflates its layout, calls initViews, and sends requests through
 * startRequest, which registers the view as the callback. The callbacks show and hide the shared
 * progress indicator, then sort a reply by its resultCode into onDataReceived or showError. By
 * default onDataReceived treats the reply as a login and finishes the login flow, so subclasses
 * whose replies are not logins override it.
 */
package com.quatetia.sdk.ui.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.quatetia.sdk.QuatetiaSDK;
import com.quatetia.sdk.SdkUser;
import com.quatetia.sdk.analytics.Analytics;
import com.quatetia.sdk.app.AppContext;
import com.quatetia.sdk.state.SdkState;
import com.quatetia.sdk.helper.Heartbeat;
import com.quatetia.sdk.network.HttpCallback;
import com.quatetia.sdk.network.HttpRequest;
import com.quatetia.sdk.ui.login.DialogManager;
import com.quatetia.sdk.ui.login.LoginDialog;
import com.quatetia.sdk.utils.DialogFactory;
import com.quatetia.sdk.utils.ResourceIds;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class BaseLinearLayout extends LinearLayout implements HttpCallback,SdkViewHost

{
    // 第三方登录
    public enum ThirdPartyLogin {
        facebook,
        google,
        naver
    }
    /**
     * Cached tips view found by tag on first use; when none is found it stays null and is looked
     * up again on the next call.
     */
    private SdkTipsTextView tipsView;


    public BaseLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BaseLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseLinearLayout(Context context) {
        super(context);
    }



    /**
     * Empty hook; each create method in these views calls it right after inflating, once the child
     * views exist.
     */
    public void initViews() {

    }
    @Override
    public LayoutParams getSdkViewLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
    }
    @Override
    public boolean isShowing() {
        return false;
    }


    @Override
    public boolean canDismiss() {

        // Only a view with more than one child defers to its last child, and only when that child
        // is an SdkViewHost; every other case returns false.
        if (this.getChildCount() > 1) {
            View view = getChildAt(this.getChildCount() - 1);
            if (view instanceof SdkViewHost) {
                return ((SdkViewHost) view).canDismiss();
            }
        }

        return false;
    }

    public String getViewTitle() {
        return null;
    }

    protected void pushView(SdkViewHost view) {
        DialogManager.getInstance().pushView(view);
    }
    protected void showSdkPanel(){
        DialogManager.getInstance().hideKeyboard(getContext());
    }

    protected void showTips(final String tips) {

        // Posting to the view's handler runs the lookup and display on the main thread, whatever
        // thread showTips is called from.
        this.getHandler().post(new Runnable() {
            @Override
            public void run() {
                // 查找界面中带此标签的提示控件，找不到时改用 Toast
                if (tipsView==null) {
                    tipsView= (SdkTipsTextView) findViewWithTag("122454124");
                }
                if (tipsView != null) {
                    tipsView.showTips(tips);
                } else {
                    showToast(tips);
                }
            }
        });
    }
    protected void showAlert(final String tips) {
        this.getHandler().post(new Runnable() {
            @Override
            public void run() {
                // The alert is built on the current activity rather than this view's context; its
                // done button has an empty listener, so pressing it just closes the dialog.
                Activity activity = AppContext.getCurrentActivity();
                AlertDialog.Builder builder=DialogFactory.createAlertBuilder(activity,"Quatetia",tips);
                builder.setPositiveButton(activity.getString(ResourceIds.getStringId("quatetia_btn_done")),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();
            }
        });
    }
    protected void showToast(final String tips) {

        getHandler().post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(), tips, Toast.LENGTH_SHORT).show();
            }
        });
    }

    protected void showTipsRes(int res) {
        showTips(getContext().getResources().getString(res));
    }

    protected void showFieldWarning(EditText editText) {
        if (editText == null){
            return;
        }
        // Only a field whose direct parent is a WarningLinearLayout shakes; other fields get the
        // tip alone.
        if (editText.getParent() instanceof  WarningLinearLayout){
            ((WarningLinearLayout)editText.getParent()).startShake();
        }
    }

    public boolean isValidEmail(String accountname) {
        boolean result = false;
        try {
            String regEx = ".*@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
            Pattern p = Pattern.compile(regEx);
            Matcher m = p.matcher(accountname);
            result = m.matches();
            return result;
        } catch (Exception e) {

        }

        return result;
    }


    protected static int layoutId(String layoutId) {
        return ResourceIds.getLayoutId(layoutId);
    }
    protected static int viewId(String viewId) {
        return ResourceIds.getViewId(viewId);
    }

    protected static int stringId(String stringId) {
        return ResourceIds.getStringId(stringId);
    }

    protected static int drawableId(String name) {
        return ResourceIds.getDrawableId(name);
    }
    protected void startRequest(HttpRequest request) {
        if (request == null)
            return;

        // The callback is set before start so requestDidStart and the later callbacks reach this
        // view.
        request.setHttpCallback(this);
        request.start();
    }

    @Override
    public void requestDidStart(HttpRequest request) {

        DialogManager.getInstance().showProgress();
    }

    @Override
    public void requestDidFailed(HttpRequest request, Exception e) {

        DialogManager.getInstance().hideProgress();
        // The unknown-error text gets " -1" appended only when the failure is a JSONException.
        String tips = getContext().getResources().getString(stringId("quatetia_err_unknown"))
                + (e instanceof JSONException ? " -1" : "");
        showTips(tips);
    }

    public void showFieldError(EditText field, String errMessage) {
        showTips(errMessage);
        showFieldWarning(field);
    }

    public void showFieldErrorRes(EditText field, int errRes) {
        showTipsRes(errRes);
        showFieldWarning(field);
    }

    @Override
    public void requestDidSuccess(final HttpRequest request, final JSONObject response) {
        // Replies arrive on the request's thread, and the views may only be touched on the main one.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Off the main thread the same call is re-posted to the SDK handler, and this
            // invocation returns without handling the reply.
            QuatetiaSDK.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    requestDidSuccess(request, response);
                }
            });
            return;
        }
        try {
            /**
             *  失败和错误返回通用一个格式
             ＊ 200 成功
             ＊   非200 失败 message
             */


            DialogManager.getInstance().hideProgress();

            // Progress is hidden before parsing, so a reply without resultCode still clears it;
            // the resulting exception is only printed below.
            int resultCode = response.getInt("resultCode");
            if (resultCode != 200) {
                String message = response.optString("message");
                // Code 40009 is handled like a success, running onDataReceived on its data, and
                // also shows the message in an alert.
                if (resultCode == 40009) {
                    final JSONObject data = response.optJSONObject("data");
                    onDataReceived(data);
                    showAlert(message);
                } else {
                    JSONArray dataArray = response.optJSONArray("data");
                    // The first entry of a data array wins over message. Example: {resultCode:500,
                    // message:"Failed", data:["Email taken"]} shows "Email taken"; with no array
                    // or an empty one it shows "Failed".
                    String errMessage = dataArray != null && dataArray.length() > 0 ? dataArray.getString(0) : message;
                    showError(resultCode, errMessage);
                }
            } else {
                final JSONObject data = response.optJSONObject("data");
                onDataReceived(data);
            }


        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    public void onDataReceived(JSONObject data) {


        // The current user is stored before onUserLoggedIn, so the account listener runs with the
        // new user already in SdkState.
        SdkUser user = new SdkUser(data);
        SdkState.getInstance().setCurrentUser(user);
        onUserLoggedIn(user);

        // Dismissal waits 300 ms on this view's handler, while the notice dialog and heartbeat
        // start immediately.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                //删除界面
                DialogManager.getInstance().dismissDialog();
                LoginDialog dialog = LoginDialog.getCurrent();
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        }, 300);


        QuatetiaSDK.getInstance().showNoticeDialog();//显示公告


        Heartbeat.getInstance().start();
    }


    protected void showError(int resultCode, final String message) {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                // Messages over 12 characters go to an alert, shorter or null ones to the tips
                // line: "Wrong password" has 14 characters and becomes an alert.
                if (message != null && message.length() > 12){
                    showAlert(message);
                }else{
                    showTips(message);
                }
            }
        });
    }

    protected void onUserLoggedIn(SdkUser sdkUser) {

        // The account listener is called only when one is set and the user is non-null.
        if (QuatetiaSDK.getInstance().getAccountListener() != null && sdkUser != null) {
            QuatetiaSDK.getInstance().getAccountListener().didLoginSuccess(sdkUser);
        }

        String eventType = "login";
        // A getIsRegister value of 1 logs the event as register; any other value logs it as login.
        if (sdkUser.getIsRegister() == 1)
            eventType = "register";

        // The same account id and email feed both the analytics parameters and the bundle logged
        // through SdkState.
        Map<String, Object> params = Analytics.buildParams(sdkUser.getAccountId(), sdkUser.getEmail());
        Bundle bundle = new Bundle();
        bundle.putString("accountId", sdkUser.getAccountId());
        bundle.putString("email", sdkUser.getEmail());
        SdkState.getInstance().logFirebaseEvent(eventType, bundle);

        Analytics.getInstance().trackEvent(eventType, params);
    }


}
