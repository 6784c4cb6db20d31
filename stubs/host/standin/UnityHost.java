// Stand-in for the Unity engine's side of a run (the engine is not rebuilt): it starts the
// stand-in servers, puts the run's payment channel (-Dchannel, web unless set) into the server's
// configuration, boots the app from its manifest under Robolectric (the application, the launcher
// gate with storage and the microphone granted as a player would, then the game activity), then
// plays the game: each line of the calls file ("method {json}") is called on SolraLorUnityActivity
// as Unity calls it, about a second of the main looper's clock passes, and each return value and
// UnitySendMessage is printed, with each dialog, alert, tip, page, toast and notification that the
// app shows and each activity outside the app that it opens. "${loginUrl}" in a line stands for the
// stand-in game server's login address. Four lines play the player and the engine's waiting:
// "tap VIEW" and "type VIEW TEXT" act on the view on top of the top SDK dialog (VIEW is a view's
// resource name), "tap TEXT" presses the alert's button with that text, "back" presses Back on the
// dialog on top, and "wait NAME" runs the game until Unity has received NAME. When the app kills
// its process (doRestart), the run prints the alarm that would start it again and ends.
package standin;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.Solralor.SolralorSDK.PermissionActivity;
import com.Solralor.SolralorSDK.SolraLorUnityActivity;
import com.quatetia.sdk.ui.view.SdkTipsTextView;
import com.quatetia.sdk.utils.ResourceIds;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.Microphone.class, Device.Speaker.class, Device.Alarms.class})
public class UnityHost {
    private static final Set<Dialog> dialogsShown = Collections.newSetFromMap(new IdentityHashMap<Dialog, Boolean>());
    private static final Map<Integer, Notification> notificationsShown = new HashMap<>();
    private static final Map<View, Object> viewsShown = new IdentityHashMap<>();
    private static int toastsShown;

    public static void main(String[] args) {
        if (args.length != 1) {
            System.err.println("usage: UnityHost CALLS_FILE");
            System.exit(2);
        }
        System.setProperty("unity.calls", new java.io.File(args[0]).getAbsolutePath());
        Result result = new JUnitCore().run(UnityHost.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @org.junit.BeforeClass
    public static void servers() throws Exception {
        Device.startServers();
    }

    @Test
    public void play() throws Exception {
        Device.withoutPlayServices();
        String channel = System.getProperty("channel", "web");
        Device.api.config.put("paymentChannel", channel);
        if ("google".equals(channel)) Device.installPlayStore();
        com.nhn.android.naverlogin.OAuthLogin.getInstance().signInAs("naver-access-token", "naver-refresh-token");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
        for (java.io.File disk : new java.io.File[]{android.os.Environment.getExternalStorageDirectory(), android.os.Environment.getDataDirectory()}) {
            java.io.File onDisk = disk;
            while (!onDisk.exists()) onDisk = onDisk.getParentFile();
            int blocks = (int) (onDisk.getUsableSpace() / ShadowStatFs.BLOCK_SIZE); // this machine's free space
            ShadowStatFs.registerStats(disk, blocks, blocks, blocks);
        }
        // The alarm service is up before the game starts, as on a device, so it reads an alarm's delay as the app sets it.
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        PendingIntent nothing = PendingIntent.getBroadcast(RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
        alarms.set(AlarmManager.RTC, 0, nothing);
        alarms.cancel(nothing);
        Device.open(PermissionActivity.class, null);
        Device.openStartedActivities();
        Activity current = com.quatetia.sdk.app.AppContext.getCurrentActivity();
        if (!(current instanceof SolraLorUnityActivity)) throw new IllegalStateException("the game activity did not start");
        SolraLorUnityActivity game = (SolraLorUnityActivity) current;
        System.out.println("[host] game activity started, payment channel " + channel);

        for (String line : Files.readAllLines(Paths.get(System.getProperty("unity.calls")), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            int space = line.indexOf(' ');
            String name = space < 0 ? line : line.substring(0, space);
            String argument = space < 0 ? null : line.substring(space + 1).replace("${loginUrl}", Device.game.loginUrl());
            if (name.equals("wait")) {
                waitFor(argument);
            } else if (name.equals("tap") || name.equals("type") || name.equals("back")) {
                player(name, argument);
            } else {
                Object value;
                try {
                    // Each bridge method runs here on the main looper's thread, so what it posts
                    // to that looper runs only in settle() or waitFor(). Unity calls them from its
                    // own game thread instead, not from Android's UI thread.
                    value = call(game, name, argument);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    value = "throws " + e.getCause(); // as Unity gets it, and the game goes on
                } catch (IllegalArgumentException e) {
                    value = e.getMessage();
                }
                System.out.println("[host] " + name + (argument == null ? "" : " " + argument) + " -> " + value);
            }
            settle();
            if (org.robolectric.shadows.ShadowProcess.wasKilled(android.os.Process.myPid())) {
                for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
                    System.out.println("[device] alarm in " + (alarm.triggerAtTime - Device.Alarms.lastSetAt) + " ms opens "
                            + shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
                }
                System.out.println("[device] the app's process was killed; the run ends");
                return;
            }
        }
        settle();
    }

    private static Object call(SolraLorUnityActivity game, String name, String argument) throws Exception {
        for (Method method : SolraLorUnityActivity.class.getMethods()) {
            if (!method.getName().equals(name)) continue;
            // A method is matched only by name and by having one parameter or none, and the first
            // match in getMethods() order wins. The line's argument is always passed as one
            // String, so a method that takes another parameter type fails with
            // IllegalArgumentException, which play() prints as the return value. Unity's
            // AndroidJavaObject.Call instead picks the overload that fits the types of the values
            // it is given.
            if (method.getParameterCount() == 1 && argument != null) return method.invoke(game, argument);
            if (method.getParameterCount() == 0 && argument == null) return method.invoke(game);
        }
        throw new IllegalArgumentException("no bridge method " + name + (argument == null ? " without an argument" : " with one argument"));
    }

    /** The dialog shown last that still shows. */
    private static Dialog topDialog() {
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) return shown.get(i);
        }
        return null;
    }

    private static void player(String action, String argument) {
        Dialog dialog = topDialog();
        if (dialog == null) throw new IllegalStateException("no dialog shows for " + action);
        System.out.println("[host] " + action + (argument == null ? "" : " " + argument));
        if (action.equals("back")) {
            dialog.onBackPressed();
            return;
        }
        if (dialog instanceof AlertDialog && action.equals("tap")) {
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                Button button = ((AlertDialog) dialog).getButton(which);
                if (button != null && button.getText().toString().equals(argument)) {
                    button.performClick();
                    return;
                }
            }
        }
        String[] words = argument.split(" ", 2);
        // An account dialog stacks its views in container_view; only the last one is visible.
        View root = dialog.getWindow().getDecorView();
        View stack = root.findViewById(ResourceIds.getViewId("container_view"));
        if (stack instanceof ViewGroup && ((ViewGroup) stack).getChildCount() > 0) {
            root = ((ViewGroup) stack).getChildAt(((ViewGroup) stack).getChildCount() - 1);
        }
        View view = root.findViewById(ResourceIds.getViewId(words[0]));
        if (view == null) throw new IllegalStateException("no view " + words[0] + " on the SDK dialog on top, " + dialog.getClass().getSimpleName());
        if (action.equals("tap")) {
            view.performClick();
        } else {
            ((TextView) view).setText(words.length > 1 ? words[1] : "");
        }
    }

    /** "wait LoginSus" runs the looper until Unity has received that message. */
    private static void waitFor(final String message) {
        Device.await(message, () -> {
            Device.openStartedActivities();
            report();
            synchronized (Device.unityMessages) {
                for (String line : Device.unityMessages) if (line.startsWith("JunhaiSDK." + message)) return true;
            }
            return false;
        });
    }

    /** About a second on the main looper's clock, and as long for the app's requests to finish. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Device.openStartedActivities();
            report();
            Thread.sleep(50);
        }
    }

    /** Prints a tip that a form puts on its button (a field check or a short server message) and a page that loads. */
    private static void shown(View view) {
        Object now = null;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) shown(((ViewGroup) view).getChildAt(i));
        }
        if (view instanceof WebView) {
            ShadowWebView web = shadowOf((WebView) view);
            now = web.getLastLoadedUrl() != null ? web.getLastLoadedUrl() : web.getLastLoadDataWithBaseURL() != null ? web.getLastLoadDataWithBaseURL().data : null;
        } else if (view instanceof SdkTipsTextView) {
            now = Device.tip(view);
        }
        if (now == null) {
            viewsShown.remove(view);
        } else if (!now.equals(viewsShown.put(view, now))) {
            System.out.println("[device] " + (view instanceof WebView ? "page " : "tip ") + now);
        }
    }

    /** Prints the dialogs, alerts, tips, pages, toasts and notifications that appeared or went since the last report. */
    private static void report() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing() || !dialogsShown.add(dialog)) continue;
            if (dialog instanceof AlertDialog) {
                ShadowAlertDialog alert = shadowOf((AlertDialog) dialog);
                System.out.println("[device] alert " + (alert.getTitle() == null ? "" : alert.getTitle() + ": ") + alert.getMessage());
            } else {
                System.out.println("[device] dialog " + dialog.getClass().getSimpleName());
            }
        }
        Dialog top = topDialog();
        if (top != null) shown(top.getWindow().getDecorView());
        if (ShadowToast.shownToastCount() > toastsShown) {
            toastsShown = ShadowToast.shownToastCount();
            System.out.println("[device] toast " + ShadowToast.getTextOfLatestToast());
        }
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Map<Integer, Notification> active = new HashMap<>();
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            active.put(posted.getId(), posted.getNotification());
            if (notificationsShown.get(posted.getId()) != posted.getNotification()) {
                System.out.println("[device] notification posted " + posted.getId() + ": " + shadowOf(posted.getNotification()).getContentTitle()
                        + " / " + shadowOf(posted.getNotification()).getContentText());
            }
        }
        for (Integer id : notificationsShown.keySet()) {
            if (!active.containsKey(id)) System.out.println("[device] notification cancelled " + id);
        }
        notificationsShown.clear();
        notificationsShown.putAll(active);
    }
}
