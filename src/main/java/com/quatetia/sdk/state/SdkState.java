/*
 * Keeps the SDK's session in one lazily created instance. initialize requests the start-up
 * configuration and stores it when the answer is usable. Then, on success or failure, it posts the
 * start of analytics, social login and billing to the SDK handler, which reads whatever
 * configuration is stored. setCurrentUser and logout keep SessionInfo.accountId and the saved-user
 * preference in step with the in-memory user. The game-side calls write server or role fields into
 * SessionInfo before they start the matching tracking request.
 */
package com.quatetia.sdk.state;

import android.os.Bundle;
import android.text.TextUtils;

import com.quatetia.sdk.QuatetiaSDK;
import com.quatetia.sdk.SdkUser;
import com.quatetia.sdk.analytics.Analytics;
import com.quatetia.sdk.billing.IabResultHandler;
import com.quatetia.sdk.helper.FacebookLoginHelper;
import com.quatetia.sdk.helper.Heartbeat;
import com.quatetia.sdk.naver.NaverLoginManager;
import com.quatetia.sdk.network.HttpCallback;
import com.quatetia.sdk.network.HttpRequest;
import com.quatetia.sdk.network.RequestFactory;
import com.quatetia.sdk.network.SessionInfo;
import com.quatetia.sdk.utils.PreferenceStore;
import com.quatetia.sdk.utils.SdkLog;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's session: the logged-in user and the saved account, the start-up configuration and the
 * tracking requests that carry the game's server and role.
 */
public class SdkState {

    // PreferenceStore.getStoredJsonValue reads the start-up configuration under this key
    private static final String CONFIG_KEY = "agqrasldfserwe";
    /**
     * Preference key holding the logged-in user as JSON text; a null value means no saved account,
     * and getSavedUser then returns null.
     */
    private static final String SAVED_USER_KEY = "savedUser";
    /**
     * Boolean preference that reportInstall sets before it sends the install request, so the
     * request goes out at most once per installation.
     */
    private static final String INSTALL_KEY = "installReported";

    /**
     * Held only in memory; nothing here restores it from the saved user, and getSavedUser leaves
     * it untouched.
     */
    private SdkUser currentUser;

    /**
     * Lazy holder idiom: the instance is built the first time getInstance touches Holder, and
     * class initialisation makes that creation happen exactly once even across threads.
     */
    private static class Holder {
        private static final SdkState instance = new SdkState();
    }

    public static SdkState getInstance() {
        return Holder.instance;
    }

    private SdkState() {
    }

    /**
     * SessionInfo.appId is static, so every request created afterwards can see the key.
     */
    public void setAppKey(String appKey) {
        SessionInfo.appId = appKey;
    }

    /**
     * Fetches the start-up configuration, then starts what it configures; when the server can't
     * be reached the configuration stored by an earlier start is used.
     */
    public void initialize() {
        // The callback below decides what gets stored, while startConfiguredServices always reads
        // from preferences, so the services start on the fresh configuration or on the one kept
        // from an earlier run.
        HttpRequest request = RequestFactory.ipcRequest();
        request.setHttpCallback(new HttpCallback() {
            @Override
            public void requestDidStart(HttpRequest request) {
            }

            @Override
            public void requestDidSuccess(HttpRequest request, JSONObject result) {
                JSONObject config = result.optJSONObject("data");
                // The configuration is stored only when resultCode is 200 and a data object is
                // present; any other answer keeps the previously stored configuration. If none was
                // ever stored, the empty checks in startConfiguredServices skip those services.
                if (result.optInt("resultCode") == 200 && config != null) {
                    PreferenceStore.setString(CONFIG_KEY, config.toString());
                }
                startConfiguredServices();
            }

            @Override
            public void requestDidFailed(HttpRequest request, Exception e) {
                startConfiguredServices();
            }
        });
        request.start();
        // The open-tracking request is started at once and does not wait for the configuration
        // answer.
        RequestFactory.trackingOpenRequest().start();
    }

    private void startConfiguredServices() {
        // Posting moves the service start off the HTTP callback and onto the SDK handler's thread.
        QuatetiaSDK.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                String platform = PreferenceStore.getStoredJsonValue("analyticsPlatform");
                String key = PreferenceStore.getStoredJsonValue("analyticsKey");
                if (!TextUtils.isEmpty(platform) && !TextUtils.isEmpty(key)) {
                    // The stored platform must match an Analytics.Platform constant name exactly,
                    // case included, because valueOf throws IllegalArgumentException on any other
                    // string.
                    Analytics.getInstance().init(Analytics.Platform.valueOf(platform), key,
                            QuatetiaSDK.getInstance().isSandbox());
                }
                String fbId = PreferenceStore.getStoredJsonValue("FBid");
                if (!TextUtils.isEmpty(fbId)) {
                    FacebookLoginHelper.getInstance().initialize(fbId);
                }
                String naverId = PreferenceStore.getStoredJsonValue("naverId");
                if (!TextUtils.isEmpty(naverId)) {
                    // Only naverId gates this call; the secret, name and cafe id are passed as
                    // stored, even when empty.
                    NaverLoginManager.getInstance().init(naverId, PreferenceStore.getStoredJsonValue("naverSecret"),
                            PreferenceStore.getStoredJsonValue("naverName"), PreferenceStore.getStoredJsonValue("naverCafeId"));
                }
                // Billing setup runs on every start, whatever the configuration holds.
                IabResultHandler.getInstance().setup();
            }
        });
    }

    /**
     * Sends tracking-install once per installation, whichever of the start-up timer and the
     * install referrer comes first.
     */
    public synchronized void reportInstall() {
        // synchronized together with setting the flag before the request starts means two
        // near-simultaneous triggers send one request. A request that then fails is not sent
        // again.
        if (PreferenceStore.getBoolean(INSTALL_KEY, false)) {
            return;
        }
        PreferenceStore.setBoolean(INSTALL_KEY, true);
        RequestFactory.trackingInstallRequest().start();
    }

    public SdkUser getCurrentUser() {
        return currentUser;
    }

    /**
     * A user logs in and becomes the saved account; null ends the login, stops the heartbeat and
     * tells the account listener.
     */
    public void setCurrentUser(SdkUser user) {
        // The previous user is kept so that didLogout fires only when someone was actually logged
        // in; calling setCurrentUser(null) twice notifies once.
        SdkUser previous = currentUser;
        currentUser = user;
        if (user != null) {
            SessionInfo.accountId = user.getAccountId();
            // Every login overwrites the saved account; didLoginSuccess is not called from here.
            PreferenceStore.setString(SAVED_USER_KEY, user.toJson().toString());
            return;
        }
        // Clearing currentUser alone leaves the saved-user preference in place; only logout also
        // removes it.
        SessionInfo.accountId = "";
        Heartbeat.getInstance().stop();
        if (previous != null && QuatetiaSDK.getInstance().getAccountListener() != null) {
            QuatetiaSDK.getInstance().getAccountListener().didLogout();
        }
    }

    /**
     * Returns null both when nothing is saved and when the saved text no longer parses as JSON.
     */
    public SdkUser getSavedUser() {
        String saved = PreferenceStore.getString(SAVED_USER_KEY, null);
        if (saved == null) {
            return null;
        }
        try {
            return new SdkUser(new JSONObject(saved));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Logs out and forgets the saved account, so the next login starts from the login dialog.
     */
    public void logout() {
        // The saved account is cleared first, because setCurrentUser(null) does not touch
        // SAVED_USER_KEY.
        PreferenceStore.setString(SAVED_USER_KEY, null);
        setCurrentUser(null);
    }

    /**
     * SessionInfo is updated before the tracking request starts, so the request is created after
     * the new server id and name are set.
     */
    public void selectServer(String id, String name) {
        SessionInfo.serverId = id;
        SessionInfo.serverName = name;
        RequestFactory.trackingServerRequest().start();
    }

    public void createRole(String id, String name) {
        SessionInfo.roleId = id;
        SessionInfo.roleName = name;
        RequestFactory.trackingRoleRequest().start();
    }

    /**
     * Overwrites the role like createRole but sends the open-server request with the level.
     * upgradeLevel sends the same request without changing the role.
     */
    public void enterGame(String id, String name, int level) {
        SessionInfo.roleId = id;
        SessionInfo.roleName = name;
        RequestFactory.trackingOpenServerRequest(level).start();
    }

    public void upgradeLevel(int level) {
        RequestFactory.trackingOpenServerRequest(level).start();
    }

    /**
     * The event goes both to the server as a customer-event request and to the analytics platform.
     */
    public void trackEvent(String event, Map<String, Object> data) {
        RequestFactory.trackingCustomerEventRequest(event, data).start();
        Analytics.getInstance().trackEvent(event, data);
    }

    /**
     * Unlike trackEvent, this sends nothing to the server; it only logs the name and forwards the
     * event to analytics.
     */
    public void logFirebaseEvent(String event, Bundle params) {
        SdkLog.info("firebase event " + event);
        Analytics.getInstance().logFirebaseEvent(event, params);
    }
}
