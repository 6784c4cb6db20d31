/*
 * Sends a password reset email for an address the user enters, allowing one send per hour for each
 * address. The button handler hides the keyboard and validates the address. It then checks the
 * last send time, which PreferenceStore keeps with the address itself as the key, and only then
 * starts the reset request. A successful reply records the send time, pushes a message view with
 * the address highlighted and clears the field.
 */
package com.quatetia.sdk.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quatetia.sdk.app.AppContext;
import com.quatetia.sdk.network.HttpRequest;
import com.quatetia.sdk.network.RequestFactory;
import com.quatetia.sdk.utils.PreferenceStore;
import com.quatetia.sdk.utils.ResourceIds;

import org.json.JSONObject;

public class ForgetPasswdView extends BaseLinearLayout {

    private EditText emailEdit;



    public ForgetPasswdView() {
        super(AppContext.getCurrentActivity());
    }

    public ForgetPasswdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ForgetPasswdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ForgetPasswdView(Context context) {
        super(context);
    }

    @Override
    public void initViews() {
        TextView des = (TextView) findViewById(ResourceIds.getViewId("text_mes"));
        // Fills the placeholder in the description text with a fixed name.
        des.setText(String.format(getResources().getString(ResourceIds.getStringId("quatetia_find_pwd_message")),"Quatetia"));

        emailEdit = (EditText) findViewById(ResourceIds.getViewId("account_edit"));


        TextView btnForgetPW = (TextView)findViewById(ResourceIds.getViewId("btnForgetPw"));
        btnForgetPW.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before validation, so it is gone even when a field error
                // follows.
                showSdkPanel();
                String email = emailEdit.getText().toString().trim();
                if (email == null || email.length() == 0) {

                    showFieldError(emailEdit, emailEdit.getHint().toString());
                    return;
                } else if (!isValidEmail(email)) {
                    showFieldErrorRes(emailEdit, stringId("quatetia_email_format_error"));
                    return;
                }

                // 同一邮箱一小时内只发送一次
                long lastSendTime = PreferenceStore.getLong(email, 0l);
                // A stored 0 means no send has been recorded. Example: a send recorded 30 minutes
                // ago gives 1,800,000 ms, under 3,600,000, so only the tip is shown and no request
                // goes out.
                if (lastSendTime > 0l && System.currentTimeMillis() - lastSendTime < 3600000) {
                    showTipsRes(stringId("quatetia_forget_pw_tips"));
                    return;
                }
                HttpRequest request = RequestFactory.passwordResetRequest(email);
                startRequest(request);

            }
        });
    }

    public static ForgetPasswdView create(Context context) {
        if (context == null)
            return null;

        ForgetPasswdView forgetPasswdView = (ForgetPasswdView)
                LayoutInflater.from(context).inflate(ResourceIds.getLayoutId("quatetia_view_forget_pw"), null);
        forgetPasswdView.initViews();
        return forgetPasswdView;
    }

    @Override
    public void onDataReceived(JSONObject response) {
        String email = emailEdit.getText().toString().trim();
        // The time is recorded only on success, so a failed request leaves the address free to
        // retry at once.
        PreferenceStore.setLong(email, System.currentTimeMillis());

        SpannableString spannableString = new SpannableString(getContext().getString(ResourceIds.getStringId("quatetia_to_email"),emailEdit.getText().toString()));
        // The highlight covers the first occurrence of the trimmed address in the formatted
        // message.
        int startIndex = spannableString.toString().indexOf(email);

        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#20a3b3")), startIndex,
                startIndex + email.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        pushView(SdkMessageView.create(getContext(), null,spannableString));

        // The field is cleared last because the lines above still read it.
        emailEdit.setText("");
    }
    @Override
    public String getViewTitle() {
        return getContext().getString(ResourceIds.getStringId("quatetia_find_pwd"));
    }

}
