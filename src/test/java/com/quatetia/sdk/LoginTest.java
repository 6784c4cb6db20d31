/*
 * Drives the SDK's login screens inside the started game activity and checks what each flow sends
 * to the server and reports to Unity. Each test starts a fresh game, opens the login dialog
 * through the game's login call, taps views found by resource name, and waits on state the SDK
 * shares: the current user in SdkState, the current LoginDialog and the messages sent to Unity.
 * Where a flow needs an existing account, it is created first with a direct signup request.
 * restart() clears only the in-memory user, so the saved account carries over into the next
 * dialog.
 */
package com.quatetia.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import com.Solralor.SolralorSDK.SolraLorUnityActivity;
import com.quatetia.sdk.app.DebugConfig;
import com.quatetia.sdk.state.SdkState;
import com.quatetia.sdk.ui.login.AccountDialog;
import com.quatetia.sdk.ui.login.LoginDialog;
import com.quatetia.sdk.ui.view.AccountLoginView;
import com.quatetia.sdk.ui.view.ForgetPasswdView;
import com.quatetia.sdk.ui.view.QuickLoginView;
import com.quatetia.sdk.ui.view.RegisterView;
import com.quatetia.sdk.ui.view.SdkMessageView;
import com.quatetia.sdk.ui.view.UpdateAccountView;

import com.facebook.FacebookSdk;
import com.quatetia.sdk.utils.PreferenceStore;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

import standin.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LoginTest extends SdkTestCase {

    /**
     * The game activity opened before each test; the game-side calls login and logout go through
     * it.
     */
    private SolraLorUnityActivity game;

    @Before
    public void startTheGame() {
        game = startGame();
    }

    /** The game calls login and the SDK's login dialog shows. */
    private Dialog loginDialog() {
        // The login call takes JSON naming the game server's login URL and the platform. The
        // dialog appears asynchronously, so the next line waits until LoginDialog reports a
        // current dialog that is showing.
        game.login("{\"loginUrl\":\"" + Device.game.loginUrl() + "\",\"platform\":\"Android\"}");
        Device.await("login dialog", () -> LoginDialog.getCurrent() != null && LoginDialog.getCurrent().isShowing());
        return LoginDialog.getCurrent();
    }

    /** A user is logged in and the login dialogs have closed. */
    private void awaitLogin() {
        // A user must be set and LoginDialog.getCurrent() must also be null, so callers continue
        // only once the dialog has closed, not merely once the login reply has arrived.
        Device.await("a logged-in user", () -> SdkState.getInstance().getCurrentUser() != null && LoginDialog.getCurrent() == null);
    }

    /** From the login dialog to the email login form. */
    private Dialog accountDialog() {
        // The SDK account button opens a second dialog; dialog() returns the latest one
        // Robolectric recorded, which is that account dialog.
        tap(loginDialog().getWindow().getDecorView(), "btnQuatetiaLogin");
        return dialog();
    }

    /**
     * Creates an account with a direct signup request, bypassing the forms. startOutOfSelfThread
     * returns the reply text, so a refused signup fails the calling test here, before any UI step.
     */
    private static String signup(String email, String password) throws Exception {
        JSONObject reply = new JSONObject(com.quatetia.sdk.network.RequestFactory.signupRequest(email, password).startOutOfSelfThread());
        assertEquals(200, reply.getInt("resultCode"));
        return reply.getJSONObject("data").getString("accountId");
    }

    @Test
    public void guestLoginReachesTheGameServerAndUnity() {
        // Quick login creates a guest without filling in any form.
        tap(loginDialog().getWindow().getDecorView(), "btnQuickLogin");

        Device.await("LoginSus", () -> lastUnity("LoginSus") != null);
        SdkUser user = SdkState.getInstance().getCurrentUser();
        // The uid in LoginSus and the accountId of the newest customer-event tracking request must
        // both equal the accountId the SDK stored.
        assertTrue(lastUnity("LoginSus").contains("\"uid\":\"" + user.getAccountId() + "\""));
        assertEquals(user.getAccountId(), Device.api.requests("tracking-customer-event").get(Device.api.requests("tracking-customer-event").size() - 1).optString("accountId"));
    }

    @Test
    public void gameServerRefusesATokenItsServerDidNotIssue() throws Exception {
        loginDialog();
        // The listener is called directly with a token the server never issued, skipping the login
        // request. The refusal therefore has to come from the game server's own check, which
        // reaches Unity as LoginFail carrying 40002.
        QuatetiaSDK.getInstance().getAccountListener().didLoginSuccess(new SdkUser(new JSONObject("{\"accountId\":\"1\",\"token\":\"forged\"}")));
        Device.await("LoginFail", () -> lastUnity("LoginFail") != null);
        assertTrue(lastUnity("LoginFail").contains("40002"));
    }

    @Test
    public void emailLoginChecksFieldsAndShowsTheServerMessage() throws Exception {
        signup("mina@example.com", "secret1");
        View form = top(accountDialog());
        assertTrue(form instanceof AccountLoginView);

        // An empty email, then the malformed mina@example, each put a tip on the button and send
        // no request.
        tap(form, "btnLogin");
        assertEquals("Please enter your email", tip(form, "btnLogin"));
        type(form, "account_edit", "mina@example");
        tap(form, "btnLogin");
        assertEquals("The email format is wrong", tip(form, "btnLogin"));
        type(form, "account_edit", "mina@example.com");
        type(form, "passwd_edit", "wrong-password");
        // A wrong password does reach the server. Its refusal appears as an alert, not a button
        // tip, and no user is logged in.
        tap(form, "btnLogin");
        assertEquals("The password is wrong", alertMessage());
        assertNull(SdkState.getInstance().getCurrentUser());

        // Only the password is retyped; the email field keeps its value on the same form.
        type(form, "passwd_edit", "secret1");
        tap(form, "btnLogin");
        awaitLogin();
        assertEquals("mina@example.com", SdkState.getInstance().getCurrentUser().getEmail());
        Device.await("LoginSus", () -> lastUnity("LoginSus") != null);
    }

    @Test
    public void quickLoginUsesTheSavedAccountAfterARestart() throws Exception {
        tap(loginDialog().getWindow().getDecorView(), "btnQuickLogin");
        awaitLogin();
        String accountId = SdkState.getInstance().getCurrentUser().getAccountId();
        // restart() drops only SdkState's in-memory user, so the account saved in preferences is
        // what the next account dialog offers.
        restart();

        // With a saved account, the account dialog opens on the quick login view instead of the
        // email form.
        View quick = top(accountDialog());
        assertTrue(quick instanceof QuickLoginView);
        tap(quick, "quickLoginViewLoginBtn");
        awaitLogin();
        assertEquals(accountId, SdkState.getInstance().getCurrentUser().getAccountId());
        // Quick login signs in with the saved account, so the newest token request carries the
        // guest's accountId.
        assertEquals(accountId, last("token").optString("accountId"));
    }

    @Test
    public void anExpiredTokenLeadsToTheEmailLogin() throws Exception {
        com.quatetia.sdk.app.AppContext.init(app());
        // The saved account is written straight into preferences with a token the server never
        // issued. Quick login then gets the expiry alert, and confirming it moves the dialog to
        // the email form.
        com.quatetia.sdk.utils.PreferenceStore.setString("savedUser", "{\"accountId\":\"5\",\"token\":\"old\",\"email\":\"old@example.com\"}");
        Dialog dialog = accountDialog();
        tap(top(dialog), "quickLoginViewLoginBtn");
        assertEquals("The login has expired, please log in again", alertMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.await("email login", () -> top(dialog) instanceof AccountLoginView);

        // the form is filled from the saved account, and its login tries the saved token first
        int tries = Device.api.requests("token").size();
        tap(top(dialog), "btnLogin");
        // The token request count is taken before the tap, so the wait ends on exactly one new
        // request, which must carry the saved accountId 5.
        Device.await("a token login", () -> Device.api.requests("token").size() == tries + 1);
        assertEquals("5", last("token").optString("accountId"));
    }

    /** The process ends with the saved account kept: the next start has no logged-in user. */
    private static void restart() throws Exception {
        // currentUser is private, so it is cleared by reflection. Renaming that field makes
        // getDeclaredField throw NoSuchFieldException in every test that restarts.
        Field current = SdkState.class.getDeclaredField("currentUser");
        current.setAccessible(true);
        current.set(SdkState.getInstance(), null);
    }

    @Test
    public void registerRefusesAMismatchAndLogsTheNewUserIn() throws Exception {
        Dialog dialog = accountDialog();
        // The register link replaces the top view of the same dialog with the register form.
        tap(top(dialog), "btnLoginViewRegister");
        View form = top(dialog);
        assertTrue(form instanceof RegisterView);
        type(form, "account_edit", "new@example.com");
        type(form, "passwd_edit", "secret1");
        type(form, "commit_passwd_edit", "secret2");
        // The policy checkbox is ticked so that the only check the first submit fails is the
        // mismatch between secret1 and secret2.
        tap(form, "policy_checkbox");
        tap(form, "btnRegister");
        assertEquals("The passwords do not match", tip(form, "btnRegister"));

        // Correcting just the confirmation lets the same form register. The new user is logged in
        // with isRegister 1, and the signup request carries the typed email.
        type(form, "commit_passwd_edit", "secret1");
        tap(form, "btnRegister");
        awaitLogin();
        assertEquals(1, SdkState.getInstance().getCurrentUser().getIsRegister());
        assertEquals("new@example.com", last("signup").getString("email"));
    }

    @Test
    public void passwordResetIsSentOnceAnHour() throws Exception {
        // The account is created first so that the reset names an email the server knows.
        signup("reset@example.com", "secret1");
        // sent is taken before both attempts, so the final check proves exactly one reset request
        // went out across the two.
        int sent = Device.api.requests("password-reset-request").size();
        Dialog dialog = accountDialog();
        tap(top(dialog), "btnLoginViewForgetPw");
        View form = top(dialog);
        assertTrue(form instanceof ForgetPasswdView);
        // The first attempt, despite a leading space in the email, still sends a request and opens
        // the message view.
        type(form, "account_edit", " reset@example.com");
        tap(form, "btnForgetPw");
        Device.await("message view", () -> top(dialog) instanceof SdkMessageView);

        // The await condition itself presses back on every check, until the top of the dialog's
        // stack is the same form view again.
        Device.await("back to the form", () -> {
            dialog.onBackPressed();
            return top(dialog) == form;
        });
        type(form, "account_edit", "reset@example.com");
        // A second reset for the same email is stopped in the SDK with a tip and sends nothing,
        // leaving the count at sent + 1.
        tap(form, "btnForgetPw");
        assertEquals("Already sent, try again in an hour", tip(form, "btnForgetPw"));
        assertEquals(sent + 1, Device.api.requests("password-reset-request").size());
    }

    @Test
    public void changedPasswordIsTheOneThatLogsIn() throws Exception {
        signup("change@example.com", "secret1");
        View form = top(accountDialog());
        type(form, "account_edit", "change@example.com");
        type(form, "passwd_edit", "secret1");
        tap(form, "btnLogin");
        awaitLogin();

        Activity activity = com.quatetia.sdk.app.AppContext.getCurrentActivity();
        // A ChangePassword-mode AccountDialog is built directly on the SDK's current activity
        // while the user is logged in. Its form takes the old password and the new one twice.
        AccountDialog change = new AccountDialog(activity, AccountDialog.DialogMode.ChangePassword);
        change.show();
        View changeForm = top(change);
        type(changeForm, "old_passwd_edit", "secret1");
        type(changeForm, "new_passwd_edit", "secret9");
        type(changeForm, "commit_passwd_edit", "secret9");
        tap(changeForm, "btnChangePw");
        assertEquals("Password changed", tip(changeForm, "btnChangePw"));

        // The change is proved against the server: a direct sign-in with secret9 must return
        // result code 200.
        JSONObject reply = new JSONObject(com.quatetia.sdk.network.RequestFactory.signinRequest("change@example.com", "secret9").startOutOfSelfThread());
        assertEquals(200, reply.getInt("resultCode"));
    }

    /** From the quick login view of a guest, Bind, then the upgrade form filled in and sent. */
    private static void upgrade(Dialog dialog, String email) {
        // Expects a guest on the quick login view. Bind opens the upgrade form in the same dialog,
        // and the policy box is ticked before sending.
        tap(top(dialog), "quickLoginViewBindBtn");
        View form = top(dialog);
        assertTrue(form instanceof UpdateAccountView);
        type(form, "account_edit", email);
        type(form, "passwd_edit", "secret1");
        type(form, "commit_passwd_edit", "secret1");
        tap(form, "policy_checkbox");
        tap(form, "btnUpgrade");
    }

    @Test
    public void guestUpgradesToAnEmailAccount() throws Exception {
        tap(loginDialog().getWindow().getDecorView(), "btnQuickLogin");
        awaitLogin();
        String guestId = SdkState.getInstance().getCurrentUser().getAccountId();
        Device.await("login dialog closed", () -> LoginDialog.getCurrent() == null);

        // While a guest is logged in, popLoginView opens the account dialog on that guest's quick
        // login view, where upgrade() begins.
        QuatetiaSDK.getInstance().popLoginView();
        upgrade(dialog(), "Guest.Up@Example.com");
        Device.await("upgraded", () -> !SdkState.getInstance().getCurrentUser().getEmail().isEmpty());
        assertEquals(guestId, SdkState.getInstance().getCurrentUser().getAccountId());
        assertEquals("guest.up@example.com", SdkState.getInstance().getCurrentUser().getEmail());
    }

    @Test
    public void theSavedGuestUpgradesAfterARestart() throws Exception {
        PreferenceStore.setString("akljqwerlewkrjads", "another-device"); // a guest that no other test upgrades
        tap(loginDialog().getWindow().getDecorView(), "btnQuickLogin");
        awaitLogin();
        String guestId = SdkState.getInstance().getCurrentUser().getAccountId();
        // After restart no user is logged in, but the dialog still offers the saved guest. The
        // upgrade ends with a login as that same account.
        restart();

        upgrade(accountDialog(), "later@example.com");
        awaitLogin();
        assertEquals(guestId, SdkState.getInstance().getCurrentUser().getAccountId());
        assertEquals("later@example.com", last("upgrade").getString("email"));
    }

    @Test
    public void logoutTellsUnityAndSwitchForgetsTheSavedAccount() {
        tap(loginDialog().getWindow().getDecorView(), "btnQuickLogin");
        awaitLogin();
        Device.await("login dialog closed", () -> LoginDialog.getCurrent() == null);

        // Logout from the game clears the current user and sends LogOut to Unity.
        game.logout("{}");
        Device.await("LogOut", () -> lastUnity("LogOut") != null);
        assertNull(SdkState.getInstance().getCurrentUser());
        // After logout the login dialog can be reopened, and the account dialog still shows the
        // saved account on its quick login view.
        QuatetiaSDK.getInstance().popLoginView();
        Device.await("login dialog", () -> LoginDialog.getCurrent() != null);

        tap(LoginDialog.getCurrent().getWindow().getDecorView(), "btnQuatetiaLogin");
        Dialog dialog = dialog();
        // Switch removes the saved account from SdkState and brings back a new login dialog.
        tap(top(dialog), "quickLoginViewSwitchBtn");
        assertNull(SdkState.getInstance().getSavedUser());
        Device.await("a new login dialog", () -> LoginDialog.getCurrent() != null && LoginDialog.getCurrent().isShowing());
    }

    @Test
    public void naverLoginHandsTheTokensToTheServer() {
        Dialog dialog = loginDialog();
        // Naver tokens are set on the library's login object before the tap. The third-party
        // request must carry type naver and the refresh token.
        com.nhn.android.naverlogin.OAuthLogin.getInstance().signInAs("naver-access", "naver-refresh");
        tap(dialog.getWindow().getDecorView(), "btnNaverLogin");
        awaitLogin();
        JSONObject third = last("third");
        assertEquals("naver", third.optString("thirdType"));
        assertEquals("naver-refresh", third.optString("thirdRefreshToken"));
    }

    @Test
    public void googleSignInResultReachesTheServer() throws Exception {
        // The Google button needs googleId from the start-up configuration, so the test waits
        // until preferences hold it.
        Device.await("start-up configuration", () -> PreferenceStore.getStoredJsonValue("googleId") != null);
        tap(loginDialog().getWindow().getDecorView(), "btnGoogleLogin");
        // Sign-in runs through the activities the tap started, so they are opened here before
        // waiting for the login.
        Device.openStartedActivities();
        awaitLogin();
        assertEquals("google", last("third").optString("thirdType"));
        assertEquals("google-id-token", last("third").optString("thirdAccessToken"));
    }

    @Test
    public void facebookCallbackReachesTheServer() throws Exception {
        // Facebook's SDK must be initialised before its button can log in.
        Device.await("Facebook started", FacebookSdk::isInitialized);
        tap(loginDialog().getWindow().getDecorView(), "btnFbLogin");
        Device.openStartedActivities();
        awaitLogin();
        assertEquals("facebook", last("third").optString("thirdType"));
        assertEquals("facebook-token", last("third").optString("thirdAccessToken"));
    }

    @Test
    public void elevenQuickTapsOnTheTitleSwitchDebugLogging() {
        View root = loginDialog().getWindow().getDecorView();
        boolean before = DebugConfig.isLogEnabled();
        // Eleven clicks in a row flip debug logging. The main looper is then advanced 1100 ms so
        // the clicks of this burst stop counting toward the next one.
        for (int i = 0; i < 11; i++) find(root, "text_title").performClick();
        Device.await("a second", () -> true);
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1100, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(!before, DebugConfig.isLogEnabled());

        // Ten clicks, one short of eleven, must leave the flag where the first burst put it; for
        // example, if it started false it stays true.
        for (int i = 0; i < 10; i++) find(root, "text_title").performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1100, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(!before, DebugConfig.isLogEnabled());
    }

    @Test
    public void code40009LogsInAndShowsTheMessage() throws Exception {
        // requestDidSuccess is handed a reply directly, as if the login request had returned. Code
        // 40009 still logs in accountId 9 from data and shows the message in an alert.
        Dialog dialog = loginDialog();
        ((LoginDialog) dialog).requestDidSuccess(null, new JSONObject(
                "{\"resultCode\":40009,\"message\":\"Your account will be deleted soon\",\"data\":{\"accountId\":\"9\",\"token\":\"t\"}}"));
        assertEquals("9", SdkState.getInstance().getCurrentUser().getAccountId());
        assertEquals("Your account will be deleted soon", alertMessage());
    }

    @Test
    public void otherCodesShowTheFirstDataEntryAndLogNobodyIn() throws Exception {
        // For 40011 the form ignores the message field and shows data[0], Try later, as the tip.
        // Nobody is logged in and no alert is opened.
        View form = top(accountDialog());
        ((AccountLoginView) form).requestDidSuccess(null, new JSONObject(
                "{\"resultCode\":40011,\"message\":\"ignored\",\"data\":[\"Try later\"]}"));
        assertEquals("Try later", tip(form, "btnLogin"));
        assertNull(SdkState.getInstance().getCurrentUser());
        // Passes both when no alert was ever shown and when an earlier alert is no longer showing.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
