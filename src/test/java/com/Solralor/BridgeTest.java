/*
 * Robolectric tests of the game bridge. They cover the permission launcher, which opens the game
 * once storage is granted, asks again through a tip dialog after a denial, or sends the player to
 * app settings after a permanent one. They also cover the game activity's exit, device info,
 * keyboard, disk, restart, clipboard, voice recording, notification and log-only calls. Game
 * activities come from startGame, and messages sent to the game are read with lastUnity, both
 * inherited from SdkTestCase. Device supplies waits and Device.api records server requests.
 */
package com.Solralor;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.view.View;

import com.Solralor.SolralorSDK.PermissionActivity;
import com.Solralor.SolralorSDK.SolraLorUnityActivity;
import com.Solralor.SolralorUtils.MediaRecorderUtil;
import com.quatetia.sdk.SdkTestCase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;

import standin.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BridgeTest extends SdkTestCase {
    /**
     * The only permission the launcher requests before it opens the game.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private static Intent nextStarted() {
        // Returns the activity intents the app has started, one per call in order, and null once
        // they are used up.
        return shadowOf(app()).getNextStartedActivity();
    }

    private static void tapTip() {
        // Presses the tip dialog's positive button; the Device.await call with an always-true
        // condition comes before any assertion about what the click started.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.await("the click", () -> true);
    }

    /** The player refuses the system's permission prompt. */
    private static void deny(PermissionActivity gate) throws Exception {
        // Android refuses a new permission request while its private pending-request flag is set,
        // so the flag is cleared before the denial is delivered, letting the activity ask again
        // from its result handler.
        Field pending = android.app.Activity.class.getDeclaredField("mHasCurrentPermissionsRequest");
        pending.setAccessible(true);
        pending.set(gate, false);
        gate.onRequestPermissionsResult(901, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
    }

    @Test
    public void theLauncherOpensTheGameOnceStorageIsGranted() {
        shadowOf(app()).grantPermissions(STORAGE);
        PermissionActivity gate = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        // With storage already granted, setup goes straight to the game activity and finishes the
        // launcher.
        assertEquals(SolraLorUnityActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(gate.isFinishing());
    }

    @Test
    public void aDenialAsksAgainThroughTheTip() throws Exception {
        PermissionActivity gate = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        assertEquals(STORAGE, shadowOf(gate).getLastRequestedPermission().requestedPermissions[0]);
        // Marking the rationale as showable makes the denial look like a first refusal rather than
        // a permanent one.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        deny(gate);
        assertEquals("저장 권한이 있어야 정상적으로 실행됩니다.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Drains the intents started so far, including the first permission request, so the next
        // nextStarted call returns only what the tip's button starts.
        while (nextStarted() != null) {
            // the first request is behind us
        }
        tapTip();
        // Robolectric records a permission request as a started intent with this action, so the
        // tip asked for storage again and the launcher stays open.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", nextStarted().getAction());
        assertFalse(gate.isFinishing());
    }

    @Test
    public void aPermanentDenialSendsToSettingsAndRechecksOnReturn() throws Exception {
        ActivityController<PermissionActivity> controller = Robolectric.buildActivity(PermissionActivity.class).setup();
        PermissionActivity gate = controller.get();
        // The rationale flag is left at its default false, so this denial counts as permanent and
        // the tip opens the app's settings page instead.
        deny(gate);
        tapTip();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted().getAction());

        shadowOf(app()).grantPermissions(STORAGE);
        // Going through restart and resume makes the launcher check again after the player returns
        // from settings, and with storage now granted it opens the game.
        controller.pause().stop().restart().start().resume();
        assertEquals(SolraLorUnityActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void utilityCallsAnswerTheGame() throws Exception {
        SolraLorUnityActivity game = startGame();
        game.exit("");
        // exit sends ShowExitUI with an empty argument to the game.
        assertEquals("JunhaiSDK.ShowExitUI ", lastUnity("ShowExitUI"));
        assertEquals("{\"channel_id\":\"google\",\"game_channel_id\":\"3001\",\"game_id\":\"1001\"}", game.getSdkInfo(""));
        double height = new JSONObject(game.getKeyboardHeight("")).getDouble("height");
        // The keyboard height is reported as a fraction, so it must lie in [0, 1).
        assertTrue(height >= 0 && height < 1);
        // The path keeps its surrounding spaces, and the answer must still parse as a non-negative
        // number.
        assertTrue(Long.parseLong(game.GetFreeDiskSpace(" /sdcard/game ")) >= 0);

        game.HideBottomUIMenu();
        assertTrue((game.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);

        game.overInStallApk("file:///sdcard/update.apk");
        Intent install = nextStarted();
        assertEquals("application/vnd.android.package-archive", install.getType());

        long before = System.currentTimeMillis();
        // The restart asks for 50 ms, yet the alarm must fall at least 200 ms after the call. The
        // activity then finishes and the process is killed.
        game.doRestart("{\"intTimeMs\":\"50\"}");
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        long at = shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs();
        assertTrue(at - before >= 200);
        assertTrue(game.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void clipboardRoundTrip() {
        SolraLorUnityActivity game = startGame();
        // An empty clipboard answers with the text "null" rather than an empty string.
        assertEquals("null", game.getTextFromClipboard(""));
        game.copyTextToClipboard("invite code 42");
        assertEquals("invite code 42", game.getTextFromClipboard(""));
    }

    /**
     * Reads a private field of the MediaRecorderUtil that the game keeps in mRecorder, through two
     * reflection steps.
     */
    private static Object recorderField(SolraLorUnityActivity game, String name) throws Exception {
        Field util = SolraLorUnityActivity.class.getDeclaredField("mRecorder");
        util.setAccessible(true);
        Field field = MediaRecorderUtil.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(util.get(game));
    }

    @Test
    public void voiceRecordingNeedsTheMicrophoneAndPlaysBack() throws Exception {
        // before storage is granted there is no recorder, and stopping or cancelling does nothing
        SolraLorUnityActivity waiting = Robolectric.buildActivity(SolraLorUnityActivity.class).setup().get();
        waiting.StopRecording();
        waiting.CancelRecording();

        SolraLorUnityActivity game = startGame();
        File dir = app().getFilesDir();
        String record = "{\"rootPath\":\"" + dir + "\",\"fileName\":\"voice.m4a\",\"maxRecordLength\":10}";
        // CheckAudioPower reports "false" until RECORD_AUDIO is granted. Starting to record
        // without it only requests the permission and creates no recorder.
        assertEquals("false", game.LazyCall("{\"method\":\"CheckAudioPower\",\"params\":\"\"}"));
        game.StartRecording(record);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(game).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(recorderField(game, "recorder"));

        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals("true", game.LazyCall("{\"method\":\"CheckAudioPower\",\"params\":\"\"}"));
        game.StartRecording(record);
        MediaRecorder recorder = (MediaRecorder) recorderField(game, "recorder");
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
        // The shadow recorder reports no sound, so the amplitude reads "0".
        assertEquals("0", game.GetCurAmplitude());
        game.StopRecording();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());

        File voice = new File(dir, "voice.m4a");
        // The shadow recorder writes no file, so one is created so that playback and cancelling
        // have something to act on.
        assertTrue(voice.exists() || voice.createNewFile());
        // Registers a 1000 ms clip with no preparation delay so the shadow MediaPlayer can play
        // this path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        game.PlayRecord(record);
        MediaPlayer player = (MediaPlayer) recorderField(game, "player");
        assertTrue(player.isPlaying());
        game.StopPlayRecord();
        // Stopping playback clears the player field.
        assertNull(recorderField(game, "player"));

        game.StartRecording(record);
        game.CancelRecording();
        // Cancelling a recording removes the recorded file.
        assertFalse(voice.exists());
        // requestAudioPower answers "1" when a params value is given and "null" when the params
        // key is missing.
        assertEquals("1", game.LazyCall("{\"method\":\"requestAudioPower\",\"params\":\"\"}"));
        assertEquals("null", game.LazyCall("{\"method\":\"requestAudioPower\"}"));
    }

    @Test
    public void notificationsAreStoredPostedOpenedAndCancelled() {
        SolraLorUnityActivity game = startGame();
        game.SetNotificationContent("[{\"id\":3,\"title\":\"Energy\",\"text\":\"Full\"}]");
        // SetNotificationContent keeps the list and GetNotificationContent returns it wrapped
        // under "notifying"; text that is not JSON clears it, so the next read is empty.
        assertEquals("{\"notifying\":[{\"id\":3,\"title\":\"Energy\",\"text\":\"Full\"}]}", game.GetNotificationContent(""));
        game.SetNotificationContent("not json");
        assertEquals("", game.GetNotificationContent(""));

        game.NotifyUser("{\"id\":3,\"title\":\"Energy\",\"text\":\"Full\"}");
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The JSON id becomes the notification id, and CancelNotification takes that id as a
        // string.
        Notification posted = shadowOf(manager).getNotification(3);
        assertEquals("Energy", shadowOf(posted).getContentTitle().toString());
        Intent open = shadowOf(posted.contentIntent).getSavedIntent();
        // Tapping a notification goes back through the permission launcher, and so does
        // JumpStartInterface.
        assertEquals(PermissionActivity.class.getName(), open.getComponent().getClassName());
        game.CancelNotification("3");
        assertNull(shadowOf(manager).getNotification(3));

        game.JumpStartInterface("");
        assertEquals(PermissionActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void loggedOnlyCallsAndBrokenArgumentsChangeNothing() {
        SolraLorUnityActivity game = startGame();
        // Counts order requests before the calls, so any new order would change the count.
        int orders = Device.api.requests("tpp").size();
        game.buyItem("{\"item\":\"sword\"}");
        game.uploadUserData("{\"level\":3}");
        game.buy("{broken");
        game.selectGameServer("{\"intServerId\":\"1\"}");
        Device.await("nothing", () -> true);
        // buyItem and uploadUserData only log their arguments. buy with broken JSON logs exactly
        // once under its own tag, sends no order request, and selectGameServer with these
        // arguments leaves serverId empty.
        String log = ShadowLog.getLogsForTag(SolraLorConfig.UnityTAG).toString() + ShadowLog.getLogsForTag(SolraLorConfig.UnityTAG + "->buy");
        assertTrue(log.contains("buyItem: {\"item\":\"sword\"}") && log.contains("uploadUserData: {\"level\":3}"));
        assertTrue(ShadowLog.getLogsForTag(SolraLorConfig.UnityTAG + "->buy").size() == 1);
        assertEquals("", com.quatetia.sdk.network.SessionInfo.serverId);
        assertEquals(orders, Device.api.requests("tpp").size());
    }
}
