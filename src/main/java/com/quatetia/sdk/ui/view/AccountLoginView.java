/*
 * Shows the email and password login form and sends either a password sign-in or, for a saved
 * user, a token sign-in. create inflates the login layout and calls initViews, which inflates the
 * input form into the container and wires its fields and buttons. The autoFilled flag, together
 * with savedUser, holds the token mode: it is set when a saved email is prefilled. It is cleared,
 * and the password field emptied, once the typed account differs from that email or the password
 * field gains focus. Replies go through the inherited request callbacks, so a successful sign-in
 * ends in the base class's login handling.
 */
package com.quatetia.sdk.ui.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.quatetia.sdk.SdkUser;
import com.quatetia.sdk.app.AppContext;
import com.quatetia.sdk.state.SdkState;
import com.quatetia.sdk.network.HttpRequest;
import com.quatetia.sdk.network.RequestFactory;
import com.quatetia.sdk.utils.ResourceIds;

public class AccountLoginView extends BaseLinearLayout {

    private EditText accountEdit;
    private EditText passwdEdit;
    /**
     * True only while the account field still holds the prefilled saved email; while true, the
     * login button sends savedUser's token instead of the typed password.
     */
    private boolean autoFilled;
    private int loginState = 0;
    private FrameLayout containerView;
    /**
     * Set together with autoFilled during prefill, so it is non-null whenever autoFilled is true.
     */
    private SdkUser savedUser;

    public AccountLoginView() {
        super(AppContext.getCurrentActivity());
    }

    public AccountLoginView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AccountLoginView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AccountLoginView(Context context) {
        super(context);
    }

    @Override
    public void initViews() {
        // The input form is not part of the outer layout; setupAccountInput inflates it into this
        // container.
        containerView = (FrameLayout) findViewById(viewId("container_view"));
        setupAccountInput();
        findViewById(viewId("btnLoginViewRegister")).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                pushView(RegisterView.create(getContext()));
            }
        });
    }

    private void setupAccountInput() {
        // Clearing first keeps a repeated call from stacking a second copy of the input form in
        // the container.
        containerView.removeAllViews();
        View view = LayoutInflater.from(getContext()).inflate(layoutId("quatetia_view_account_input"), null);
        containerView.addView(view);
        accountEdit = (EditText) view.findViewById(viewId("account_edit"));
        accountEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                String account = accountEdit.getText().toString().trim();
                // Validation runs when the field loses focus and only while this view is shown, so
                // a hidden view raises no field errors.
                if (isShown() && !hasFocus)
                    checkAccount(account);

            }
        });

        accountEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                String account = accountEdit.getText().toString().trim();
                if (autoFilled && !savedUser.getEmail().equals(account)) {
                    autoFilled = false;
                    passwdEdit.setText("");

                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        passwdEdit = (EditText) view.findViewById(viewId("passwd_edit"));
        passwdEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Entering the password field in token mode also ends it, so the user must type a
                // password before the next click.
                if (hasFocus && autoFilled) {
                    autoFilled = false;
                    passwdEdit.setText("");
                }
            }
        });
        passwdEdit.setTypeface(Typeface.DEFAULT);

        final SdkTipsTextView loginButton = (SdkTipsTextView) view.findViewById(ResourceIds.getViewId("btnLogin"));
        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Token mode ignores both text fields and signs in with the saved account id and
                // token.
                if (autoFilled && savedUser != null) {
                    HttpRequest request = RequestFactory.tokenRequest(savedUser.getAccountId(), savedUser.getToken());
                    startRequest(request);
                } else {
                    String account = accountEdit.getText().toString().trim();
                    // Each check shows its own field error, so the click just stops on the first
                    // failure.
                    if (!checkAccount(account))
                        return;

                    String password = passwdEdit.getText().toString().trim();
                    if (!checkPasswd(password))
                        return;

                    HttpRequest request = RequestFactory.signinRequest(account, password);
                    startRequest(request);
                }

            }
        });

        // Prefill happens only for a user with a non-empty email. The setText call fires the text
        // watcher above while autoFilled is still false, so nothing is cleared at this point; then
        // token mode starts.
        SdkUser user = SdkState.getInstance().getSavedUser();
        if (user != null && user.getEmail() != null && user.getEmail().length() > 0) {
            this.savedUser = user;
            accountEdit.setText(savedUser.getEmail());
            autoFilled = true;

        }
        view.findViewById(viewId("btnLoginViewForgetPw")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pushView(ForgetPasswdView.create(getContext()));

            }
        });

    }

    private boolean checkPasswd(String passwd) {
        // The caller has already trimmed the input, so "  abc12 " counts as 5 characters and fails
        // the minimum of 6; an empty value shows the field's hint as the message.
        if (passwd == null || passwd.length() == 0) {
            showFieldError(passwdEdit, passwdEdit.getHint().toString());
            return false;
        } else if (passwd.length() < 6) {
            showFieldErrorRes(passwdEdit, stringId("quatetia_common_passwd_length_err"));
            return false;
        }
        return true;
    }


    private boolean checkAccount(String account) {
        if (account == null || account.length() == 0) {
            // An empty account shows the input prompt; anything else must pass isValidEmail from
            // the base class.
            showFieldError(accountEdit, getContext().getString(ResourceIds.getStringId("quatetia_input_account")));
            return false;
        } else if (!isValidEmail(account)) {
            showFieldErrorRes(accountEdit, stringId("quatetia_email_format_error"));
            return false;
        }

        return true;
    }


    /**
     * Returns null for a null context. The view is built from the login layout and then wired
     * through initViews.
     */
    public static AccountLoginView create(Context context) {
        if (context == null)
            return null;

        // The cast requires the login layout's root element to be this class.
        AccountLoginView loginView = (AccountLoginView)
                LayoutInflater.from(context).inflate(layoutId("quatetia_view_login"), null);
        loginView.initViews();
        return loginView;
    }

    @Override
    public boolean isShowing() {
        // Reports false like the base class; among these views only QuickLoginView returns true.
        return false;
    }
}
