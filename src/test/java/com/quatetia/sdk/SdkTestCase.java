/*
 * Shared base for the SDK's Robolectric tests. Servers start once per test class, and startGame
 * opens the game activity with storage already granted. Helpers find views by resource name, type
 * into them, tap them, and read tips, alerts, Unity messages and recorded requests, waiting
 * through Device.await where the SDK answers asynchronously. After each test, resetSingletons puts
 * the SDK's static state back so the next test initialises it again.
 */
package com.quatetia.sdk;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Solralor.SolralorSDK.SolraLorUnityActivity;
import com.quatetia.sdk.ui.view.SdkTipsTextView;
import com.quatetia.sdk.utils.ResourceIds;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;

import standin.Device;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in servers once, and after each test clears the SDK's process-wide singletons,
 * which outlive Robolectric's per-test application.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {

    /**
     * Runs once per test class, before any of its tests.
     */
    @BeforeClass
    public static void servers() throws Exception {
        Device.startServers();
    }

    /** A class that pays through a store puts the server's default payment channel back. */
    @AfterClass
    public static void webChannel() throws Exception {
        // JUnit runs this after a subclass's own class teardown, so a channel a subclass set in
        // its @BeforeClass stays in force for all of that subclass's tests.
        Device.api.config.put("paymentChannel", "web");
    }

    @Before
    public void device() {
        Device.withoutPlayServices();
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The game activity as the launcher gate opens it, storage already granted. */
    protected static SolraLorUnityActivity startGame() {
        // The permission is granted before the activity opens, so the activity finds storage
        // already granted when it starts.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Device.open(SolraLorUnityActivity.class, null);
    }

    protected static String lastUnity(String method) {
        String found = null;
        // Iterates while holding the list's own monitor, so writers that lock the same list cannot
        // change it mid-loop. found is overwritten on every match, so the result is the newest
        // message starting with JunhaiSDK. plus the method name, or null if there is none.
        synchronized (Device.unityMessages) {
            for (String message : Device.unityMessages) {
                if (message.startsWith("JunhaiSDK." + method)) found = message;
            }
        }
        return found;
    }

    /** The SDK dialog on top, once one shows. */
    protected static Dialog dialog() {
        // Returns the dialog Robolectric recorded as shown last, so callers get the most recently
        // opened one.
        Device.await("an SDK dialog", () -> ShadowDialog.getLatestDialog() != null);
        return ShadowDialog.getLatestDialog();
    }

    /** The view on top of an account dialog's stack. */
    protected static View top(Dialog dialog) {
        // The child of container_view added last is the top of the stack. An empty container gives
        // getChildAt(-1), which returns null.
        ViewGroup container = (ViewGroup) dialog.findViewById(ResourceIds.getViewId("container_view"));
        return container.getChildAt(container.getChildCount() - 1);
    }

    protected static View find(View root, String name) {
        // The name is resolved to an id through ResourceIds at run time. If no view under root has
        // that id the result is null, and type or tap then throw NullPointerException.
        return root.findViewById(ResourceIds.getViewId(name));
    }

    protected static void type(View root, String name, String text) {
        ((TextView) find(root, name)).setText(text);
    }

    protected static void tap(View root, String name) {
        find(root, name).performClick();
        // The condition is always true, so this call serves only what Device.await does around its
        // check; it waits for no particular state.
        Device.await("the tap", () -> true);
    }

    /** The tip that a field check or a short server message put on the form's button. */
    protected static String tip(View root, String button) throws Exception {
        final View view = find(root, button);
        // The tip is read once it appears and then cleared with reset(). Without the reset, a
        // later tip() on the same button would return the old tip instead of waiting for a new
        // one. The view must be an SdkTipsTextView.
        Device.await("a tip on " + button, () -> Device.tip(view) != null);
        String tip = Device.tip(view);
        ((SdkTipsTextView) view).reset();
        return tip;
    }

    protected static JSONObject last(String event) {
        List<JSONObject> requests = Device.api.requests(event);
        // Requests come back newest last. If none were recorded for the event, get(-1) throws
        // IndexOutOfBoundsException.
        return requests.get(requests.size() - 1);
    }

    protected static String alertMessage() {
        Device.await("an alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Waits until the latest alert is showing, then reads its message through the shadow.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @After
    public void resetSingletons() throws Exception {
        // These singletons outlive each test's application, so each flag or reference that records
        // initialisation, a listener or a current object is cleared by reflection; the heartbeat
        // is stopped first.
        com.quatetia.sdk.helper.Heartbeat.getInstance().stop();
        set(QuatetiaSDK.getInstance(), "isSdkInit", false);
        set(QuatetiaSDK.getInstance(), "accountListener", null);
        set(QuatetiaSDK.getInstance(), "mainHandler", null);
        set(com.quatetia.sdk.state.SdkState.getInstance(), "currentUser", null);
        set(com.quatetia.sdk.billing.IabResultHandler.getInstance(), "listener", null);
        set(null, com.quatetia.sdk.permission.PermissionManager.class, "instance", null);
        set(null, com.quatetia.sdk.billing.iab.WalletInstaller.class, "instance", null);
        set(null, com.quatetia.sdk.analytics.Analytics.class, "instance", null);
        set(com.quatetia.sdk.naver.NaverLoginManager.getInstance(), "initialized", false);
        set(com.quatetia.sdk.billing.GoogleIabManager.getInstance(), "setupDone", false);
        set(com.quatetia.sdk.onestore.billing.OnestoreIabManager.getInstance(), "connected", false);
        set(null, com.quatetia.sdk.ui.login.LoginDialog.class, "current", null);
        com.quatetia.sdk.ui.login.DialogManager.getInstance().clearDialog();
        // SessionInfo's static session fields are set back to the empty string, not to null.
        for (String field : new String[]{"accountId", "serverId", "serverName", "roleId", "roleName"}) {
            set(null, com.quatetia.sdk.network.SessionInfo.class, field, "");
        }
        // Device's message and activity lists and its SDK activity are emptied, so the next test
        // sees only what it produced itself.
        Device.unityMessages.clear();
        Device.sdkActivity = null;
        Device.activities.clear();
    }

    /**
     * getDeclaredField searches only target's runtime class, so a field declared in a superclass
     * throws NoSuchFieldException; target must not be null.
     */
    private static void set(Object target, String name, Object value) throws Exception {
        set(target, target.getClass(), name, value);
    }

    /**
     * With a null target the field must be static. setAccessible allows private fields to be
     * written.
     */
    private static void set(Object target, Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
