/*
 * Shows a one-tap login panel for a known user, greeting them by email or, when the user has no
 * email, by account id. The login button sends a token sign-in with the stored user's account id
 * and token, and success follows the base class's login handling. The switch button logs out and
 * opens a new LoginDialog, and users without an email also get a bind button that pushes
 * UpdateAccountView. showError routes code 40002 to an alert whose button opens the password login
 * form.
 */
package com.quatetia.sdk.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.quatetia.sdk.SdkUser;
import com.quatetia.sdk.app.AppContext;
import com.quatetia.sdk.state.SdkState;
import com.quatetia.sdk.network.HttpRequest;
import com.quatetia.sdk.network.RequestFactory;
import com.quatetia.sdk.ui.login.DialogManager;
import com.quatetia.sdk.ui.login.LoginDialog;
import com.quatetia.sdk.utils.DialogFactory;
import com.quatetia.sdk.utils.ResourceIds;

public class QuickLoginView extends BaseLinearLayout {

    /**
     * Read by initViews and again by the login button's click handler.
     */
    private SdkUser user;


    public QuickLoginView() {
        super(AppContext.getCurrentActivity());
    }

    public QuickLoginView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public QuickLoginView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QuickLoginView(Context context) {
        super(context);
    }

    @Override
    public void initViews() {
        // Starts true and turns false only for a user with a non-empty email; it decides the
        // button setup further down.
        boolean isTourist = true;
        // user must be set before initViews runs, which create does. Inflating this view any
        // other way leaves user null here.
        if (!TextUtils.isEmpty(user.getEmail())) {
            isTourist = false;
            TextView textView = (TextView) findViewById(viewId("welcomeTextView"));
            textView.setText(getResources().getString(stringId("quatetia_quick_login_user"),
                    user.getEmail()));
        } else {
            TextView textView = (TextView) findViewById(viewId("welcomeTextView"));
            textView.setText(getResources().getString(stringId("quatetia_quick_login_guest"),
                    user.getAccountId()));
        }

        View viewSwitch = findViewById(ResourceIds.getViewId("quickLoginViewSwitchBtn"));
        viewSwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                // Logging out comes before the dismissal, and the new LoginDialog is built on the
                // current activity rather than this view's context.
                SdkState.getInstance().logout();
                DialogManager.getInstance().dismissDialog();

                LoginDialog loginDialog = new LoginDialog(AppContext.getCurrentActivity());
                loginDialog.show();
            }
        });
        // Users with an email get the restyled switch button and lose the bind button and its tip;
        // the others keep them and get the bind handler.
        if (!isTourist) {
            findViewById(ResourceIds.getViewId("quickLoginViewSwitchBtn")).setBackgroundResource(ResourceIds.getDrawableId("quatetia_selector_orange_round"));
            findViewById(ResourceIds.getViewId("quickLoginViewBindBtn")).setVisibility(View.GONE);
            findViewById(ResourceIds.getViewId("bindEmailTips")).setVisibility(View.GONE);
        } else {
            findViewById(ResourceIds.getViewId("quickLoginViewBindBtn")).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    pushView(UpdateAccountView.create(getContext()));
                }
            });
        }
        findViewById(ResourceIds.getViewId("quickLoginViewLoginBtn")).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                // The account id and token are read from user at click time, not captured when the
                // view was built.
                HttpRequest request = RequestFactory.tokenRequest(user.getAccountId(), user.getToken());
                startRequest(request);
            }
        });
    }

    public static QuickLoginView create(Context context, SdkUser user) {
        if (context == null)
            return null;

        QuickLoginView loginView = (QuickLoginView)
                LayoutInflater.from(context).inflate(layoutId("quatetia_view_quick_login"), null);
        // The user has to be assigned before initViews, because that method reads it immediately.
        loginView.user = user;
        loginView.initViews();
        return loginView;
    }

    @Override
    public boolean isShowing() {
        // Returns true, unlike the other views here, which report false.
        return true;
    }

    @Override
    protected void showError(int resultCode, final String message) {
        // Only 40002 gets this alert; its done button pushes AccountLoginView so the user can sign
        // in with a password. Every other code falls back to the base class's length-based choice
        // between alert and tips.
        if (resultCode == 40002){
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    Activity activity = AppContext.getCurrentActivity();
                    AlertDialog.Builder builder=DialogFactory.createAlertBuilder(activity,"Quatetia",message);
                    builder.setPositiveButton(activity.getString(ResourceIds.getStringId("quatetia_btn_done")), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            pushView(AccountLoginView.create(getContext()));
                        }
                    });
                    builder.show();

                }
            });
        }else{
            super.showError(resultCode, message);
        }
    }
}
