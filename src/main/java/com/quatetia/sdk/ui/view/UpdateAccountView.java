/*
 * Builds a form that upgrades the saved SDK user to an email account with a password. The account
 * field strips and lowercases its input as it is typed and is checked when it loses focus. The
 * policy box switches the upgrade button on and off. On click the code checks, in order, the
 * account, the password, the confirmation and whether the two match, and it stops at the first
 * error and shows it on that field. It then sends an upgrade request, unless the saved user
 * already has an email, in which case it only closes the dialog.
 */
package com.quatetia.sdk.ui.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.quatetia.sdk.SdkUser;
import com.quatetia.sdk.app.AppContext;
import com.quatetia.sdk.state.SdkState;
import com.quatetia.sdk.network.RequestFactory;
import com.quatetia.sdk.ui.login.AgreementDialog;
import com.quatetia.sdk.ui.login.DialogManager;
import com.quatetia.sdk.utils.ResourceIds;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateAccountView extends BaseLinearLayout {

    private EditText accountEdit;
    private EditText passwordEdit;
    private EditText confirmPasswordEdit;

    /**
     * Takes its context from AppContext's current activity instead of a caller-supplied one.
     */
    public UpdateAccountView() {
        super(AppContext.getCurrentActivity());
    }

    public UpdateAccountView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public UpdateAccountView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UpdateAccountView(Context context) {
        super(context);
    }


    /**
     * Every widget is looked up by id, so this must run after the layout is inflated; create calls
     * it.
     */
    @Override
    public void initViews() {
        accountEdit = (EditText) findViewById(viewId("account_edit"));
        accountEdit.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String accountText = accountEdit.getText().toString().trim();
                if (!hasFocus) {
                    validateAccount(accountText);
                }
            }

        });
        accountEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the field itself rather than s and rewrites it only when normalizing
                // changes something. The rewrite fires this listener again, but that second pass
                // finds normal text and stops. Moving the cursor to the end keeps typing in place
                // after the rewrite.
                String inputText = accountEdit.getText().toString();
                String correctText = normalizeAccount(inputText);
                if (!inputText.equals(correctText)) {
                    accountEdit.setText(correctText);
                    accountEdit.setSelection(correctText.length());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });
        passwordEdit = (EditText) findViewById(viewId("passwd_edit"));
        passwordEdit.setTypeface(Typeface.DEFAULT);
        confirmPasswordEdit = (EditText) findViewById(viewId("commit_passwd_edit"));
        confirmPasswordEdit.setTypeface(Typeface.DEFAULT);
        final TextView upgradeButton = (TextView) findViewById(ResourceIds.getViewId("btnUpgrade"));
        final CheckBox policyCheckbox = (CheckBox) findViewById(ResourceIds.getViewId("policy_checkbox"));
        policyCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The upgrade button's enabled state tracks only this first policy box.
                upgradeButton.setEnabled(isChecked);
            }
        });
        final CheckBox userProtectCheckbox = (CheckBox) findViewById(ResourceIds.getViewId("policy_checkbox2"));
        upgradeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String account = accountEdit.getText().toString().trim();
                if (!validateAccount(account)) {
                    return;
                }
                String password = passwordEdit.getText().toString().trim();
                // A result of 0 means empty, and the field's hint is shown as the error; -1 means
                // shorter than 6 characters, and the length message is shown.
                int length = checkPasswordLength(password);
                if (length < 1) {
                    String err = length == 0 ? passwordEdit.getHint().toString() : getResources()
                            .getString(stringId("quatetia_common_passwd_length_err"));
                    showFieldError(passwordEdit, err);
                    return;
                }
                String confirmPassword = confirmPasswordEdit.getText().toString().trim();
                length = checkPasswordLength(confirmPassword);
                if (length < 1) {
                    String err = length == 0 ? confirmPasswordEdit.getHint().toString() : getResources()
                            .getString(stringId("quatetia_common_passwd_length_err"));
                    showFieldError(confirmPasswordEdit, err);
                    return;
                }
                // Both values were trimmed, so spaces at either end do not affect the match.
                if (!password.equals(confirmPassword)) {
                    showFieldErrorRes(confirmPasswordEdit, stringId("quatetia_change_dlg_disagree"));
                    return;
                }
                SdkUser user = SdkState.getInstance().getSavedUser();
                // A saved user who already has an email gets no request; the dialog is simply
                // dismissed.
                if (!TextUtils.isEmpty(user.getEmail())) {
                    DialogManager.getInstance().dismissDialog();
                    return;
                }
                startRequest(RequestFactory.upgradeRequest(user, account, password));
            }

        });
        View policyView = findViewById(ResourceIds.getViewId("txtAgreement"));
        policyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AgreementDialog(getContext(), AgreementDialog.AgreementType.Policy).show();
                // Ticks the box 500 ms after the dialog opens, and through the listener above this
                // also enables the upgrade button.
                policyCheckbox.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        policyCheckbox.setChecked(true);
                    }
                }, 500);
            }
        });
        View userProtectView = findViewById(ResourceIds.getViewId("txtUgreement"));
        userProtectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as the policy link, for the second agreement and its own box.
                new AgreementDialog(getContext(), AgreementDialog.AgreementType.userProtect).show();
                userProtectCheckbox.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        userProtectCheckbox.setChecked(true);
                    }
                }, 500);
            }
        });
    }

    public static String normalizeAccount(String account) {
        Pattern pattern = Pattern.compile("[^a-zA-Z0-9.@_-]");
        Matcher matcher = pattern.matcher(account);
        String result = matcher.replaceAll("").trim();
        return result.toLowerCase();
    }

    /**
     * 验证账号是否合法
     */
    private boolean validateAccount(String email) {
        // Empty input shows the field's hint as its error; non-empty input must also pass
        // isValidEmail or the email format message is shown.
        if (email == null || email.length() == 0) {
            String err = accountEdit.getHint().toString();
            showFieldError(accountEdit, err);
            return false;
        } else if (!isValidEmail(email)) {
            int err = stringId("quatetia_email_format_error");
            showFieldErrorRes(accountEdit, err);
            return false;
        }
        return true;
    }

    /**
     * 判断密码长度
     *
     * @return 0 密码为空；负值 密码长度<6位；大于0 格式正确
     */
    private int checkPasswordLength(String password) {
        if (password == null || password.length() == 0) {
            return 0;
        } else if (password.length() < 6) {
            return -1;
        }
        return 1;
    }

    public static UpdateAccountView create(Context context) {
        if (context == null) {
            return null;
        }
        // Returns null for a null context; the root of the layout must be an UpdateAccountView or
        // the cast throws.
        UpdateAccountView instance = (UpdateAccountView) LayoutInflater.from(context)
                .inflate(ResourceIds.getLayoutId("quatetia_view_update"), null);
        instance.initViews();
        return instance;
    }

    @Override
    public String getViewTitle() {
        // The title is read from a string resource on each call rather than stored.
        return getContext().getString(ResourceIds.getStringId("quatetia_upgrade_account"));
    }

}
