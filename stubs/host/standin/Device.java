// The device's part of a run, for the Unity host and the tests: it starts the stand-in servers and
// points the SDK at them, installs the Play Store billing stand-in, opens the activities that the
// app starts and closes those that finish (the way Android would), lets the store and sign-in
// screens answer, gives a run its microphone, speaker and alarms, and runs the main looper.
package standin;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.View;

import com.android.vending.billing.StoreBillingService;
import com.android.vending.billing.StoreScreenActivity;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginBehavior;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.quatetia.sdk.billing.onestore.client.OnestoreScreenActivity;
import com.quatetia.sdk.ui.MainActivity;
import com.quatetia.sdk.ui.view.SdkTipsTextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public final class Device {
    public static SdkApiServer api;
    public static GameLoginServer game;
    /** Every UnitySendMessage line printed since the servers started. */
    public static final List<String> unityMessages = Collections.synchronizedList(new ArrayList<String>());
    /** The SDK's trampoline activity that the app opened last. */
    public static MainActivity sdkActivity;
    /** The app's activities that the device opened and that have not closed, the top one last. */
    public static final List<ActivityController<? extends Activity>> activities = new ArrayList<>();

    private Device() {
    }

    public static synchronized void startServers() throws Exception {
        if (api != null) return;
        api = SdkApiServer.start();
        game = GameLoginServer.start(api);
        System.setProperty("quatetia.api.url", api.url());
        final PrintStream out = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            private final StringBuilder line = new StringBuilder();

            @Override
            public synchronized void write(int b) {
                out.write(b);
                if (b != '\n') {
                    line.append((char) b);
                    return;
                }
                if (line.toString().startsWith("UnitySendMessage ")) unityMessages.add(line.substring(17));
                line.setLength(0);
            }
        }, true));
    }

    /**
     * This device has no Google Play services: binding their advertising id service fails at once,
     * as it does on such a device, instead of waiting forever for a binder.
     */
    public static void withoutPlayServices() {
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
    }

    /** Makes the Play Store's billing service present and bindable. */
    public static void installPlayStore() {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = StoreBillingService.class.getName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        StoreBillingService store = Robolectric.setupService(StoreBillingService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", StoreBillingService.class.getName()), store.onBind(bind));
    }

    /** Runs the main looper, letting time pass, until the condition holds (15 s at most). */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                    System.err.println("thread " + thread.getKey().getName() + java.util.Arrays.toString(thread.getValue()));
                }
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the activities that the app asked for, as Android would: the app's own, and the store
     * screens, whose results go back to the SDK activity. Prints each other intent; Google's and
     * Facebook's sign-in screens answer for the device's account, and the rest (settings, browser,
     * installer, picker) are returned, as nothing here opens them.
     */
    public static List<Intent> openStartedActivities() {
        closeFinished();
        List<Intent> outside = new ArrayList<>();
        Intent intent;
        Application app = RuntimeEnvironment.getApplication();
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            ComponentName component = intent.getComponent();
            String name = component == null ? "" : component.getClassName();
            boolean store = name.equals(StoreScreenActivity.class.getName()) || name.equals(OnestoreScreenActivity.class.getName());
            if (!store && component != null && (name.startsWith("com.Solralor.") || name.startsWith("com.quatetia."))) {
                Activity activity = open(classFor(name), intent);
                if (activity instanceof MainActivity) sdkActivity = (MainActivity) activity;
                continue;
            }
            System.out.println(("[device] opens " + (intent.getAction() == null ? "" : intent.getAction() + " ")
                    + (intent.getDataString() == null ? "" : intent.getDataString() + " ")
                    + (intent.getType() == null ? "" : intent.getType() + " ") + name).trim());
            if (store) {
                Activity screen = Robolectric.buildActivity(classFor(name), intent).setup().get();
                ShadowActivity screenShadow = shadowOf(screen);
                ShadowActivity sdk = shadowOf(sdkActivity);
                if (sdk.getLastIntentSenderRequest() != null) {
                    int requestCode = sdk.getLastIntentSenderRequest().requestCode;
                    sdkActivity.onActivityResult(requestCode, screenShadow.getResultCode(), screenShadow.getResultIntent());
                } else {
                    sdk.receiveResult(intent, screenShadow.getResultCode(), screenShadow.getResultIntent());
                }
            } else if (name.equals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity")) {
                shadowOf(sdkActivity).receiveResult(intent, Activity.RESULT_OK, googleSignIn());
            } else if (name.equals("com.facebook.FacebookActivity")) {
                sdkActivity.onActivityResult(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(), Activity.RESULT_OK, facebookLogin());
            } else {
                outside.add(intent);
            }
        }
        return outside;
    }

    /** The tip that a form's button shows now (a field check or a short server message), or null. */
    public static String tip(View button) {
        try {
            Field field = SdkTipsTextView.class.getDeclaredField("tipText");
            field.setAccessible(true);
            return (String) field.get(button);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens one of the app's activities over the others, which pause, as Android would. */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        if (!activities.isEmpty()) activities.get(activities.size() - 1).pause();
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        activities.add(controller);
        return controller.get();
    }

    /** Closes the app's activities that finished; when the top one closes, the one below resumes. */
    private static void closeFinished() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> finished = activities.get(i);
            if (!finished.get().isFinishing()) continue;
            activities.remove(i);
            if (i == activities.size()) {
                finished.pause();
                if (!activities.isEmpty()) activities.get(activities.size() - 1).resume();
            }
            finished.stop().destroy();
        }
    }

    /** Google's sign-in screen, answered as this device's one signed-in Google account would be. */
    private static Intent googleSignIn() {
        try {
            GoogleSignInAccount account = GoogleSignInAccount.zaa(
                    "{\"tokenId\":\"google-id-token\",\"email\":\"g@example.com\",\"expirationTime\":4102444800,\"obfuscatedIdentifier\":\"g1\",\"grantedScopes\":[]}");
            return new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Facebook's login screen, answered with a token for this device's one Facebook account. */
    private static Intent facebookLogin() {
        try {
            Class<?> requestClass = Class.forName("com.facebook.login.LoginClient$Request");
            Constructor<?> newRequest = requestClass.getDeclaredConstructor(LoginBehavior.class, Set.class, DefaultAudience.class,
                    String.class, String.class, String.class);
            newRequest.setAccessible(true);
            Object request = newRequest.newInstance(LoginBehavior.NATIVE_WITH_FALLBACK, new HashSet<>(Arrays.asList("email")),
                    DefaultAudience.FRIENDS, "rerequest", FacebookSdk.getApplicationId(), "auth");
            Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result").getDeclaredMethod("createTokenResult", requestClass, AccessToken.class);
            tokenResult.setAccessible(true);
            AccessToken token = new AccessToken("facebook-token", FacebookSdk.getApplicationId(), "fb-user", Arrays.asList("email"),
                    null, AccessTokenSource.WEB_VIEW, null, null, null);
            return new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) tokenResult.invoke(null, request, token));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The run's alarms: each remembers when the app set it, so the run tells its delay as set. */
    @Implements(AlarmManager.class)
    public static class Alarms extends ShadowAlarmManager {
        public static long lastSetAt;

        @Implementation
        @Override
        protected void set(int type, long triggerAtTime, PendingIntent operation) {
            lastSetAt = System.currentTimeMillis();
            super.set(type, triggerAtTime, operation);
        }
    }

    /** The run's microphone: a recording writes its file, which then plays for as long as it recorded. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        private long started;

        @Implementation
        @Override
        protected void start() {
            super.start();
            started = SystemClock.uptimeMillis();
            System.out.println("[device] microphone records into " + getOutputPath());
        }

        @Implementation
        @Override
        protected void stop() {
            super.stop();
            try {
                // The file stays empty; MediaRecorder would write the recorded audio into it.
                new File(getOutputPath()).createNewFile();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            long length = SystemClock.uptimeMillis() - started;
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(getOutputPath()), new ShadowMediaPlayer.MediaInfo((int) length, 0));
            System.out.println("[device] microphone stops after " + length + " ms");
        }
    }

    /** The run's speaker: says what it plays. */
    @Implements(MediaPlayer.class)
    public static class Speaker extends ShadowMediaPlayer {
        private String path;

        @Implementation
        @Override
        protected void setDataSource(String path) throws IOException {
            this.path = path;
            super.setDataSource(path);
        }

        @Implementation
        @Override
        protected void start() {
            super.start();
            System.out.println("[device] speaker plays " + path);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classFor(String name) {
        try {
            return (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
