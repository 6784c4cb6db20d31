/*
 * Tests what the SDK does by itself at start-up and in the services around the game: setting up
 * analytics, Naver and Facebook, reporting open and install, choosing the request channel and
 * campaign, and tracking servers, roles and downloads. It also covers the login notice, the
 * heartbeat, the web and cafe pages, permission requests, and image picking and upload. Private
 * state is read by reflection through field(), and progress is awaited on recorded server
 * requests, dialogs and started activities.
 */
package com.quatetia.sdk;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.Solralor.SolralorSDK.SolraLorUnityActivity;
import com.facebook.FacebookSdk;
import com.quatetia.media.ImagePicker;
import com.quatetia.media.SelectionLimit;
import com.quatetia.media.UploadTask;
import com.quatetia.sdk.analytics.Analytics;
import com.quatetia.sdk.app.AppContext;
import com.quatetia.sdk.helper.Heartbeat;
import com.quatetia.sdk.naver.NaverLoginManager;
import com.quatetia.sdk.permission.PermissionCallback;
import com.quatetia.sdk.state.SdkState;
import com.quatetia.sdk.ui.login.AgreementDialog;
import com.quatetia.sdk.ui.login.LoginDialog;
import com.quatetia.sdk.ui.login.WebPageDialog;
import com.quatetia.sdk.utils.PreferenceStore;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartupTest extends SdkTestCase {

    /**
     * Reads a private field declared on the object's own runtime class, using the same lookup the
     * base class uses for writing.
     */
    private static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * Wraps the reflective read so it can serve as an await condition; a failed lookup becomes an
     * AssertionError that fails the test.
     */
    private static boolean initialized() {
        try {
            return (Boolean) field(Analytics.getInstance(), "initialized");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void applicationStartConfiguresTheServicesAndReportsTheInstallOnce() throws Exception {
        // The install count is taken first so that the checks count only install reports made
        // during this test.
        int installs = Device.api.requests("tracking-install").size();
        Device.await("configured services", StartupTest::initialized);
        assertEquals(Analytics.Platform.ADJUST, field(Analytics.getInstance(), "platform"));
        assertEquals(true, field(Analytics.getInstance(), "initialized"));
        assertEquals(true, field(NaverLoginManager.getInstance(), "initialized"));
        assertEquals("1234567890", FacebookSdk.getApplicationId());
        assertEquals("solralor-client", last("tracking-open").getString("appId"));

        // Runs main-thread tasks due within the next six seconds now, so the install report can go
        // out without real waiting.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        Device.await("tracking-install", () -> Device.api.requests("tracking-install").size() == installs + 1);
        // A referrer broadcast arrives after the report has gone out. The 300 ms pause gives any
        // second report time to arrive, and the count must still be exactly one more than at the
        // start.
        new InstallReceiver().onReceive(app(), new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ad"));
        Thread.sleep(300);
        assertEquals(installs + 1, Device.api.requests("tracking-install").size());
    }

    @Test
    public void theInstallReferrerIsTheCampaignOfLaterRequests() throws Exception {
        // The referrer from the broadcast becomes the campaign field of later requests, as the
        // online request shows.
        new InstallReceiver().onReceive(app(), new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=friend"));
        com.quatetia.sdk.network.RequestFactory.onlineRequest().startOutOfSelfThread();
        assertEquals("utm_source=friend", last("online").getString("campaign"));
    }

    @Test
    public void appsFlyerAloneStartsWithItsKey() throws Exception {
        AppContext.init(app());
        // AppsFlyer alone, with its key, initialises analytics, and nothing is logged under the
        // Adjust tag.
        Analytics.getInstance().init(Analytics.Platform.AF, "appsflyerkey", false);
        assertTrue(initialized());
        assertTrue(org.robolectric.shadows.ShadowLog.getLogsForTag("Adjust").isEmpty());
    }

    @Test
    public void theApkChannelIsTheChannelOfRequests() throws Exception {
        File apk = new File(app().getFilesDir(), "game.apk");
        // A zip holding the entry /META-INF/YZW_kakao is written and set as the application's
        // sourceDir; the channel of the online request must come out as kakao.
        java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new FileOutputStream(apk));
        zip.putNextEntry(new java.util.zip.ZipEntry("/META-INF/YZW_kakao"));
        zip.close();
        app().getApplicationInfo().sourceDir = apk.getPath();
        // DeviceInfo keeps the channel in a static field. It is cleared before init so it is
        // worked out again from the new sourceDir, and cleared again afterwards so later tests do
        // not inherit kakao.
        Field channel = com.quatetia.sdk.app.DeviceInfo.class.getDeclaredField("channelName");
        channel.setAccessible(true);
        channel.set(null, null);
        AppContext.init(app());
        com.quatetia.sdk.network.RequestFactory.onlineRequest().startOutOfSelfThread();
        channel.set(null, null);
        assertEquals("kakao", last("online").getString("channel"));
    }

    @Test
    public void gameTrackingCarriesTheSessionServerAndRole() throws Exception {
        SolraLorUnityActivity game = startGame();
        Device.await("analytics", StartupTest::initialized);
        java.io.ByteArrayOutputStream err = new java.io.ByteArrayOutputStream();
        java.io.PrintStream stderr = System.err;
        // System.err is captured only around these two calls; a ClassCastException printed there
        // fails the test, and the message shows the captured text. stderr is restored before the
        // assertion.
        System.setErr(new java.io.PrintStream(err, true));
        game.selectGameServer("{\"intServerId\":\"12\",\"strServerName\":\"Twelve\"}");
        game.createGameRole("{\"intRoleId\":\"700\",\"strRoleName\":\"Hero\"}");
        System.setErr(stderr);
        assertFalse("the Firebase copy failed: " + err, err.toString().contains("ClassCastException"));
        game.enterGame("{\"intRoleId\":\"700\",\"strRoleName\":\"Hero\",\"intRoleLv\":\"3\"}");
        game.roleLevelUpgrade("{\"intRoleLv\":\"4\"}");
        game.GameTracekEvent("{\"eventName\":\"tutorial_done\"}");
        // Waits for the tutorial_done event; the 300 ms pause that follows gives the other
        // tracking requests from the calls above time to arrive.
        Device.await("the tracking", () -> Device.api.requests("tracking-customer-event").stream()
                .anyMatch(r -> "tutorial_done".equals(r.optString("trackingCustomerEvent"))));
        Thread.sleep(300);
        assertEquals("12", last("tracking-server").getString("serverId"));
        assertEquals("Twelve", last("tracking-server").getString("serverName"));
        assertEquals("700", last("tracking-role").getString("roleId"));
        List<JSONObject> opens = Device.api.requests("tracking-open-server");
        // The last two open-server reports carry the levels from enterGame and roleLevelUpgrade, 3
        // and 4. Checking their sum, 7, passes whichever order they arrived in.
        assertEquals(7, Integer.parseInt(opens.get(opens.size() - 2).getString("level")) + Integer.parseInt(opens.get(opens.size() - 1).getString("level")));
        assertEquals("12", opens.get(opens.size() - 1).getString("serverId"));
        assertEquals("700", last("tracking-customer-event").getString("roleId"));
    }

    /** Guest login from the game's login call. */
    private static void login() {
        SolraLorUnityActivity game = startGame();
        // Waits for the notice configuration before logging in, so it is already stored when the
        // login completes.
        Device.await("start-up configuration", () -> PreferenceStore.getStoredJsonValue("notice") != null);
        game.login("{\"loginUrl\":\"" + Device.game.loginUrl() + "\",\"platform\":\"Android\"}");
        Device.await("login dialog", () -> LoginDialog.getCurrent() != null);
        tap(LoginDialog.getCurrent().getWindow().getDecorView(), "btnQuickLogin");
        Device.await("login", () -> SdkState.getInstance().getCurrentUser() != null && LoginDialog.getCurrent() == null);
    }

    @Test
    public void theNoticeShowsAfterLoginWithItsCloseButton() {
        login();
        // After a guest login, the latest dialog is the notice, a WebPageDialog, with its close
        // button visible.
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice instanceof WebPageDialog);
        assertEquals(View.VISIBLE, find(notice.getWindow().getDecorView(), "btnClose").getVisibility());

        // a link that no app on the device opens leaves the notice as it is
        shadowOf(app()).checkActivities(true);
        // checkActivities(true) makes Robolectric throw when no activity resolves an intent; the
        // web client still returns true for the URL, and the notice keeps showing.
        WebView page = (WebView) find(notice.getWindow().getDecorView(), "webview");
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "nothing-opens-this:notice"));
        assertTrue(notice.isShowing());
    }

    @Test
    public void noNoticeNoDialogAndNoCloseUnlessConfigured() throws Exception {
        Device.await("start-up configuration", () -> PreferenceStore.getStoredJsonValue("notice") != null);
        // The start-up configuration is stored as JSON under this preference key. Its notice entry
        // is replaced with isShowClose 0 before login, which hides the close button.
        JSONObject config = new JSONObject(PreferenceStore.getString("agqrasldfserwe", null));
        PreferenceStore.setString("agqrasldfserwe", config.put("notice", new JSONObject().put("isShowClose", "0").put("content", "x")).toString());
        login();
        assertEquals(View.GONE, find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "btnClose").getVisibility());

        // With the notice entry removed, showNoticeDialog opens nothing, so the latest dialog
        // stays the one from before.
        config.remove("notice");
        PreferenceStore.setString("agqrasldfserwe", config.toString());
        Dialog before = ShadowDialog.getLatestDialog();
        QuatetiaSDK.getInstance().showNoticeDialog();
        Device.await("the notice check", () -> true);
        assertEquals(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void theHeartbeatRunsOnlyWhileAUserIsLoggedIn() throws Exception {
        login();
        String accountId = SdkState.getInstance().getCurrentUser().getAccountId();
        Device.await("online", () -> !Device.api.requests("online").isEmpty()
                && accountId.equals(last("online").optString("accountId")));
        QuatetiaSDK.getInstance().logout();
        // Logout stops the heartbeat and leaves its worker null.
        assertNull(field(Heartbeat.getInstance(), "worker"));

        // a beat that the server refuses still waits for the next one
        SdkState.getInstance().setCurrentUser(new SdkUser(new JSONObject("{\"accountId\":\"0\",\"token\":\"gone\"}")));
        // The user has accountId 0 and a token the server refuses. After the first refused beat,
        // the count must not grow during the next 500 ms.
        Heartbeat.getInstance().start();
        Device.await("a refused beat", () -> "0".equals(last("online").optString("accountId")));
        int beats = Device.api.requests("online").size();
        Thread.sleep(500);
        assertEquals(beats, Device.api.requests("online").size());
    }

    @Test
    public void feedbackPolicyAndCafePagesOpen() throws Exception {
        SolraLorUnityActivity game = startGame();
        Device.await("start-up configuration", () -> PreferenceStore.getStoredJsonValue("naverCafeId") != null);
        // UserFeedback and the Policy agreement dialog load /feedback and /policy from the API
        // server's base URL.
        game.UserFeedback("");
        assertEquals(Device.api.url() + "/feedback", loadedPage());
        new AgreementDialog((Activity) game, AgreementDialog.AgreementType.Policy).show();
        assertEquals(Device.api.url() + "/policy", loadedPage());

        // With user 42 logged in, the cafe call starts an ACTION_VIEW intent whose address
        // contains 30000 and ends with user=42.
        SdkState.getInstance().setCurrentUser(new SdkUser(new JSONObject("{\"accountId\":\"42\"}")));
        game.ShowCafeWindow("");
        Device.await("cafe", () -> true);
        Intent cafe = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, cafe.getAction());
        assertTrue(cafe.getDataString().contains("30000") && cafe.getDataString().endsWith("user=42"));
        assertFalse(QuatetiaSDK.getInstance().isSandbox());

        JSONObject config = new JSONObject(PreferenceStore.getString("agqrasldfserwe", null));
        // Once naverCafeId is removed from the configuration, the cafe call shows a toast instead
        // of opening anything.
        config.remove("naverCafeId");
        PreferenceStore.setString("agqrasldfserwe", config.toString());
        game.ShowCafeWindow("");
        Device.await("toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals("此功能尚未开放", ShadowToast.getTextOfLatestToast());
    }

    private static String loadedPage() {
        final WebView page = (WebView) find(dialog().getWindow().getDecorView(), "webview");
        Device.await("a page", () -> shadowOf(page).getLastLoadedUrl() != null);
        return shadowOf(page).getLastLoadedUrl();
    }

    @Test
    public void downloadReportsAreBatchedByNameAndVersion() throws Exception {
        AppContext.init(app());
        // batches marks where this test's events start in the recorded list.
        int batches = Device.api.requests("tracking-customer-event").size();
        // Reports for map 1.2, half a second apart, and one for sound 1.0 must give two cdn
        // batches, one per name and version. The map batch holds both current values, 10 and 50,
        // and no sound entry.
        QuatetiaSDK.getInstance().onGameResourceLoading("map", "1.2", 100, 10, 0.1f);
        Thread.sleep(500);
        QuatetiaSDK.getInstance().onGameResourceLoading("map", "1.2", 100, 50, 0.5f);
        QuatetiaSDK.getInstance().onGameResourceLoading("sound", "1.0", 80, 8, 0.1f);
        QuatetiaSDK.getInstance().onGameResourceLoadError("timeout");
        // Polls every 500 ms for up to 40 s, recounting cdn events from batches onward on each
        // round, until two are found.
        long end = System.currentTimeMillis() + 40000;
        List<JSONObject> cdn = new ArrayList<>();
        while (cdn.size() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(500);
            cdn.clear();
            for (JSONObject r : Device.api.requests("tracking-customer-event").subList(batches, Device.api.requests("tracking-customer-event").size())) {
                if ("cdn".equals(r.optString("trackingCustomerEvent"))) cdn.add(r);
            }
        }
        assertEquals(2, cdn.size());
        // The two batches may arrive in either order, so the map batch is picked by its content.
        String mapBatch = cdn.get(0).getString("data").contains("map") ? cdn.get(0).getString("data") : cdn.get(1).getString("data");
        assertTrue(mapBatch, mapBatch.contains("\"current\":\"10\"") && mapBatch.contains("\"current\":\"50\"") && !mapBatch.contains("sound"));
        // The load error goes out as a cdnError event whose data holds er=timeout.
        assertTrue(Device.api.requests("tracking-customer-event").stream()
                .anyMatch(r -> "cdnError".equals(r.optString("trackingCustomerEvent")) && r.optString("data").contains("er=timeout")));
    }

    @Test
    public void permissionRequestsGrantDenyAndSendToSettings() {
        SolraLorUnityActivity game = startGame();
        final List<String> results = new ArrayList<>();
        PermissionCallback callback = new PermissionCallback() {
            public void onPermissionGranted() { results.add("granted"); }
            public void onPermissionDenied() { results.add("denied"); }
        };
        // startGame already granted storage, so the callback gets granted at once and no request
        // is made.
        QuatetiaSDK.getInstance().requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, "storage", callback);
        assertEquals("[granted]", results.toString());

        // RECORD_AUDIO is not granted, so the SDK activity is started to ask. Answering -1,
        // Android's denied value, gives denied.
        QuatetiaSDK.getInstance().requestPermission(Manifest.permission.RECORD_AUDIO, "voice", callback);
        Device.openStartedActivities();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(Device.sdkActivity).getLastRequestedPermission().requestedPermissions[0]);
        Device.sdkActivity.onRequestPermissionsResult(56, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{-1});
        assertEquals("[granted, denied]", results.toString());

        // Asking again after a denial shows an alert with the rationale passed in, voice. Its
        // positive button opens the app's details settings, and the game activity is not finished.
        QuatetiaSDK.getInstance().requestPermission(Manifest.permission.RECORD_AUDIO, "voice", callback);
        Device.openStartedActivities();
        assertEquals("voice", alertMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Device.await("the click", () -> true);
        List<Intent> settings = Device.openStartedActivities();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.get(0).getAction());
        assertFalse(game.isFinishing());
    }

    @Test
    public void pickedImagesAreCappedAndUploaded() throws Exception {
        startGame();
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        final List<List<Uri>> picked = new ArrayList<>();
        // The limit of two caps the three URIs in the picker result, so the callback receives two.
        ImagePicker.getInstance().pickImages(new SelectionLimit(2), picked::add);
        Intent picker = Device.openStartedActivities().get(0);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        ClipData clip = ClipData.newRawUri("a", Uri.parse("content://media/1"));
        clip.addItem(new ClipData.Item(Uri.parse("content://media/2")));
        clip.addItem(new ClipData.Item(Uri.parse("content://media/3")));
        Intent chosen = new Intent();
        chosen.setClipData(clip);
        shadowOf(Device.sdkActivity).receiveResult(picker, Activity.RESULT_OK, chosen);
        assertEquals(2, picked.get(0).size());

        ImagePicker.getInstance().pickImages(new SelectionLimit(2), picked::add);
        picker = Device.openStartedActivities().get(0);
        // A cancelled pick calls back with null.
        shadowOf(Device.sdkActivity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertNull(picked.get(1));

        File image = new File(app().getFilesDir(), "shot.png");
        FileOutputStream out = new FileOutputStream(image);
        // A 20 by 20 PNG is written as the file to upload.
        Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        final List<String> uploaded = new ArrayList<>();
        UploadTask.UploadCallback callback = new UploadTask.UploadCallback() {
            public void onSuccess(String result) { uploaded.add(result); }
            public void onError(String err) { uploaded.add("error " + err); }
        };
        // The upload result is a bracketed list starting with the server's /files/ address, and a
        // copy of the file is left in the cache directory.
        new UploadTask(Device.api.url() + "/upload", "upload", callback).executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, image.getPath());
        Device.await("the upload", () -> !uploaded.isEmpty());
        assertTrue(uploaded.get(0), uploaded.get(0).startsWith("[" + Device.api.url() + "/files/"));
        assertTrue(new File(app().getCacheDir(), "shot.png").exists());

        // a missing file reaches the callback as an error
        new UploadTask(Device.api.url() + "/upload", "upload", callback).executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, image.getPath() + ".gone");
        // The second callback entry is the onError prefix followed by the task's error text,
        // RESULT IS NULL.
        Device.await("the missing file", () -> uploaded.size() == 2);
        assertEquals("error RESULT IS NULL", uploaded.get(1));
    }
}
