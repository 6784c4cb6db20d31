/*
 * Sign-up form for an email account. initViews wires the fields, the agreement links and two
 * buttons. The register click normalises and checks the email, checks both password fields for
 * emptiness and length, then checks that they match, and only then starts the sign-up request
 * through the base class. The register button is enabled only while the policy box is ticked, and
 * opening an agreement ticks its box shortly afterwards.
 */
package com.quatetia.sdk.ui.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.quatetia.sdk.network.RequestFactory;
import com.quatetia.sdk.ui.login.AgreementDialog;
import com.quatetia.sdk.ui.login.DialogManager;
import com.quatetia.sdk.utils.ResourceIds;

/**
 * New email account: the same field checks and agreement boxes as the upgrade form; a successful
 * sign-up logs the new user in.
 */
public class RegisterView extends BaseLinearLayout {

    /**
     * Bound in initViews, which create calls right after inflating; other members assume initViews
     * has already run.
     */
    private EditText accountEdit;
    private EditText passwordEdit;
    private EditText confirmPasswordEdit;

    public RegisterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public RegisterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RegisterView(Context context) {
        super(context);
    }

    @Override
    public void initViews() {
        accountEdit = (EditText) findViewById(viewId("account_edit"));
        passwordEdit = (EditText) findViewById(viewId("passwd_edit"));
        // Password input types can switch an EditText to a monospace face, so both password fields
        // are reset to the default typeface to match the account field.
        passwordEdit.setTypeface(Typeface.DEFAULT);
        confirmPasswordEdit = (EditText) findViewById(viewId("commit_passwd_edit"));
        confirmPasswordEdit.setTypeface(Typeface.DEFAULT);

        final View registerButton = findViewById(viewId("btnRegister"));
        final CheckBox policyCheckbox = (CheckBox) findViewById(viewId("policy_checkbox"));
        // Only the policy box gates the button; the user-protection box has no listener. The
        // button's state before the first toggle comes from the layout.
        policyCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                registerButton.setEnabled(isChecked);
            }
        });
        final CheckBox userProtectCheckbox = (CheckBox) findViewById(viewId("policy_checkbox2"));
        bindAgreement("txtAgreement", AgreementDialog.AgreementType.Policy, policyCheckbox);
        bindAgreement("txtUgreement", AgreementDialog.AgreementType.userProtect, userProtectCheckbox);

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same normalisation as the upgrade form. An empty result shows the field's
                // hint as the error, and a non-empty but malformed address shows the format error.
                String account = UpdateAccountView.normalizeAccount(accountEdit.getText().toString());
                if (account.length() == 0) {
                    showFieldError(accountEdit, accountEdit.getHint().toString());
                    return;
                } else if (!isValidEmail(account)) {
                    showFieldErrorRes(accountEdit, stringId("quatetia_email_format_error"));
                    return;
                }
                String password = passwordEdit.getText().toString().trim();
                // The || short-circuits, so the confirmation field is checked only after the first
                // password passes, and only the first failing field shows an error.
                if (!checkPasswordField(passwordEdit, password) || !checkPasswordField(confirmPasswordEdit,
                        confirmPasswordEdit.getText().toString().trim())) {
                    return;
                }
                // Both values are trimmed before comparing, so "abc123" and " abc123 " match,
                // while "abc123" and "abc124" show the disagree error on the confirmation field.
                if (!password.equals(confirmPasswordEdit.getText().toString().trim())) {
                    showFieldErrorRes(confirmPasswordEdit, stringId("quatetia_change_dlg_disagree"));
                    return;
                }
                // startRequest comes from BaseLinearLayout; per the class comment, a successful
                // sign-up logs the new user in.
                startRequest(RequestFactory.signupRequest(account, password));
            }
        });

        findViewById(viewId("btnRegisterViewLogin")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops this view from the dialog stack held by its parent, returning to the view
                // beneath.
                DialogManager.getInstance().popView((ViewGroup) getParent());
            }
        });
    }

    /**
     * Opens the agreement and ticks its box 500 ms later. For the policy box the tick also fires
     * the listener above and enables registration.
     */
    private void bindAgreement(String viewName, final AgreementDialog.AgreementType type, final CheckBox checkBox) {
        findViewById(viewId(viewName)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AgreementDialog(getContext(), type).show();
                checkBox.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        checkBox.setChecked(true);
                    }
                }, 500);
            }
        });
    }

    /**
     * An empty field shows its hint, one under 6 characters the length error.
     */
    private boolean checkPasswordField(EditText field, String password) {
        // The caller trims first, so "  abc  " counts as 3 characters and "12345" (5) fails the
        // length check, while "123456" passes.
        if (password.length() == 0) {
            showFieldError(field, field.getHint().toString());
            return false;
        } else if (password.length() < 6) {
            showFieldErrorRes(field, stringId("quatetia_common_passwd_length_err"));
            return false;
        }
        return true;
    }

    /**
     * Returns null for a null context. Otherwise it inflates the layout, whose root must be a
     * RegisterView, and calls initViews itself because inflation alone does not.
     */
    public static RegisterView create(Context context) {
        if (context == null)
            return null;

        RegisterView registerView = (RegisterView)
                LayoutInflater.from(context).inflate(ResourceIds.getLayoutId("quatetia_view_register"), null);
        registerView.initViews();
        return registerView;
    }

    @Override
    public String getViewTitle() {
        return getContext().getString(ResourceIds.getStringId("quatetia_reg_new"));
    }
}
