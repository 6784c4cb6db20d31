// Stand-in for the Unity engine's side of a run (the engine is not rebuilt): it starts the
// stand-in servers, boots the app from its manifest under Robolectric (the application, the
// launcher gate with storage granted as a player would, then the game activity), then plays the
// game: each line of the calls file ("method {json}") is called on SolraLorUnityActivity as Unity
// calls it, the main looper runs, and each return value and UnitySendMessage is printed.
// "${loginUrl}" in a line stands for the stand-in game server's login address. Three lines play the
// player and the engine's waiting: "tap VIEW" and "type VIEW TEXT" act on the SDK dialog on top (VIEW
// is a view's resource name), "wait NAME" runs the game until Unity has received NAME.
package standin;

import android.Manifest;
import android.app.Activity;

import com.Solralor.SolralorSDK.PermissionActivity;
import com.Solralor.SolralorSDK.SolraLorUnityActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UnityHost {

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
        if ("google".equals(Device.api.config.optString("paymentChannel"))) Device.installPlayStore();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(PermissionActivity.class).setup();
        Device.openStartedActivities();
        Activity current = com.quatetia.sdk.app.AppContext.getCurrentActivity();
        if (!(current instanceof SolraLorUnityActivity)) throw new IllegalStateException("the game activity did not start");
        SolraLorUnityActivity game = (SolraLorUnityActivity) current;
        System.out.println("[host] game activity started");

        for (String line : Files.readAllLines(Paths.get(System.getProperty("unity.calls")), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            int space = line.indexOf(' ');
            String name = space < 0 ? line : line.substring(0, space);
            String argument = space < 0 ? null : line.substring(space + 1).replace("${loginUrl}", Device.game.loginUrl());
            if (name.equals("wait")) {
                waitFor(argument);
                continue;
            }
            if (name.equals("tap") || name.equals("type")) {
                player(name, argument);
                settle();
                continue;
            }
            Object value = call(game, name, argument);
            System.out.println("[host] " + name + (argument == null ? "" : " " + argument) + " -> " + value);
            settle();
        }
        settle();
    }

    private static Object call(SolraLorUnityActivity game, String name, String argument) throws Exception {
        for (Method method : SolraLorUnityActivity.class.getMethods()) {
            if (!method.getName().equals(name)) continue;
            if (method.getParameterCount() == 1 && argument != null) return method.invoke(game, argument);
            if (method.getParameterCount() == 0 && argument == null) return method.invoke(game);
        }
        throw new IllegalArgumentException("no bridge method " + name);
    }

    private static void player(String action, String argument) {
        String[] words = argument.split(" ", 2);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.view.View view = dialog == null ? null
                : dialog.findViewById(com.quatetia.sdk.utils.ResourceIds.getViewId(words[0]));
        if (view == null) throw new IllegalStateException("no view " + words[0] + " on the SDK dialog on top");
        if (action.equals("tap")) {
            view.performClick();
        } else {
            ((android.widget.TextView) view).setText(words.length > 1 ? words[1] : "");
        }
        System.out.println("[host] " + action + " " + argument);
    }

    /** "wait LoginSus" runs the looper until Unity has received that message. */
    private static void waitFor(final String message) {
        Device.await(message, () -> {
            Device.openStartedActivities();
            synchronized (Device.unityMessages) {
                for (String line : Device.unityMessages) if (line.startsWith("JunhaiSDK." + message)) return true;
            }
            return false;
        });
    }

    /** Lets the app's requests and posted work finish, opening what it starts. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Device.await("the main looper", () -> true);
            Device.openStartedActivities();
            Thread.sleep(50);
        }
    }
}
