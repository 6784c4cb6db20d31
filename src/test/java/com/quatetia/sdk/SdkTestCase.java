package com.quatetia.sdk;

import android.Manifest;
import android.app.Application;

import com.Solralor.SolralorSDK.SolraLorUnityActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import standin.Device;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in servers once, and after each test clears the SDK's process-wide singletons,
 * which outlive Robolectric's per-test application.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {

    @BeforeClass
    public static void servers() throws Exception {
        Device.startServers();
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The game activity as the launcher gate opens it, storage already granted. */
    protected static SolraLorUnityActivity startGame() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(SolraLorUnityActivity.class).setup().get();
    }

    protected static String lastUnity(String method) {
        String found = null;
        synchronized (Device.unityMessages) {
            for (String message : Device.unityMessages) {
                if (message.startsWith("JunhaiSDK." + method)) found = message;
            }
        }
        return found;
    }

    @After
    public void resetSingletons() throws Exception {
        com.quatetia.sdk.helper.Heartbeat.getInstance().stop();
        set(QuatetiaSDK.getInstance(), "isSdkInit", false);
        set(QuatetiaSDK.getInstance(), "accountListener", null);
        set(QuatetiaSDK.getInstance(), "mainHandler", null);
        set(com.quatetia.sdk.state.SdkState.getInstance(), "currentUser", null);
        set(com.quatetia.sdk.billing.IabResultHandler.getInstance(), "listener", null);
        set(null, com.quatetia.sdk.permission.PermissionManager.class, "instance", null);
        set(null, com.quatetia.sdk.billing.iab.WalletInstaller.class, "instance", null);
        set(null, com.quatetia.sdk.analytics.Analytics.class, "instance", null);
        set(null, com.quatetia.sdk.ui.login.LoginDialog.class, "current", null);
        com.quatetia.sdk.ui.login.DialogManager.getInstance().clearDialog();
        for (String field : new String[]{"accountId", "serverId", "serverName", "roleId", "roleName"}) {
            set(null, com.quatetia.sdk.network.SessionInfo.class, field, "");
        }
        Device.unityMessages.clear();
        Device.sdkActivity = null;
    }

    private static void set(Object target, String name, Object value) throws Exception {
        set(target, target.getClass(), name, value);
    }

    private static void set(Object target, Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
