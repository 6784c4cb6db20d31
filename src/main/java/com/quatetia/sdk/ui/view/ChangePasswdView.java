/*
 * Shows a form for changing the logged-in user's password through old, new and confirm fields. The
 * change button's handler checks the three fields in order and stops at the first failure. It then
 * requires the new and confirm values to match before sending a change request. onDataReceived is
 * overridden, so a successful reply clears the fields and shows a success tip instead of running
 * the base class's login handling.
 */
package com.quatetia.sdk.ui.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quatetia.sdk.app.AppContext;
import com.quatetia.sdk.network.HttpRequest;
import com.quatetia.sdk.network.RequestFactory;
import com.quatetia.sdk.state.SdkState;
import com.quatetia.sdk.utils.ResourceIds;

import org.json.JSONObject;

public class ChangePasswdView extends BaseLinearLayout {

    private EditText oldPasswdEdit;
    private EditText newPasswdEdit;
    private EditText commitPasswdEdit;

    public ChangePasswdView() {
        super(AppContext.getCurrentActivity());
    }

    public ChangePasswdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ChangePasswdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChangePasswdView(Context context) {
        super(context);
    }

    @Override
    public void initViews() {
        oldPasswdEdit = (EditText) findViewById(viewId("old_passwd_edit"));
        oldPasswdEdit.setTypeface(Typeface.DEFAULT);
        newPasswdEdit = (EditText) findViewById(viewId("new_passwd_edit"));
        newPasswdEdit.setTypeface(Typeface.DEFAULT);
        commitPasswdEdit = (EditText) findViewById(viewId("commit_passwd_edit"));
        commitPasswdEdit.setTypeface(Typeface.DEFAULT);

        TextView changeButton = (TextView) findViewById(ResourceIds.getViewId("btnChangePw"));
        changeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String oldPasswd = oldPasswdEdit.getText().toString().trim();
                int result = checkPasswdLength(oldPasswd);
                // A result below 1 covers both failures: 0 shows the field's hint, -1 the length
                // message. Example: old password "12345" returns -1 and shows the length message.
                if (result < 1) {
                    showFieldError(oldPasswdEdit,
                            result == 0 ?
                                    oldPasswdEdit.getHint().toString() : getResources().getString(stringId("quatetia_common_passwd_length_err")));
                    return;
                }

                String newPasswd = newPasswdEdit.getText().toString().trim();
                result = checkPasswdLength(newPasswd);
                if (result < 1) {
                    showFieldError(newPasswdEdit,
                            result == 0 ?
                                    newPasswdEdit.getHint().toString() : getResources().getString(stringId("quatetia_common_passwd_length_err")));
                    return;
                }
                String commitPasswd = commitPasswdEdit.getText().toString().trim();
                result = checkPasswdLength(commitPasswd);
                if (result < 1) {
                    showFieldError(commitPasswdEdit,
                            result == 0 ?
                                    commitPasswdEdit.getHint().toString() : getResources().getString(stringId("quatetia_common_passwd_length_err")));
                    return;
                }
                // Both values are compared after trimming, so "abcdef " and "abcdef" count as
                // equal.
                if (!newPasswd.equals(commitPasswd)) {
                    showFieldErrorRes(commitPasswdEdit, stringId("quatetia_change_dlg_disagree"));
                    return;
                }

                // The logged-in user's token tells the server whose password changes.
                HttpRequest request = RequestFactory.passwordChangeRequest(oldPasswd, newPasswd,
                        SdkState.getInstance().getCurrentUser().getToken());
                // The reply comes back through the base class's requestDidSuccess, which calls the
                // onDataReceived override below.
                startRequest(request);
            }
        });


    }

    // 0: empty, -1: shorter than 6 characters, 1: valid
    private int checkPasswdLength(String passwd) {
        // Works on already-trimmed input; the limit matches the 6-character minimum used on the
        // login form.
        if (passwd == null || passwd.length() == 0) {
            return 0;
        } else if (passwd.length() < 6) {
            return -1;
        }
        return 1;
    }

    @Override
    public void onDataReceived(JSONObject response) {
        // Unlike the base version this sets no current user and dismisses nothing; it also runs
        // for a 40009 reply, since the base class sends that code's data here too.
        oldPasswdEdit.setText("");
        newPasswdEdit.setText("");
        commitPasswdEdit.setText("");
        showTipsRes(stringId("quatetia_change_dlg_success"));
    }
    public static ChangePasswdView create(Context context) {
        if (context == null)
            return null;

        // The cast requires the change-password layout's root element to be this class.
        ChangePasswdView changePasswdView = (ChangePasswdView)
                LayoutInflater.from(context).inflate(ResourceIds.getLayoutId("quatetia_view_change_pw"), null);
        changePasswdView.initViews();
        return changePasswdView;
    }
    @Override
    public String getViewTitle() {
        return getContext().getString(ResourceIds.getStringId("quatetia_account_changepassword"));
    }


}
