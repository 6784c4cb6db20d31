// The device's part of a run, for the Unity host and the tests: it starts the stand-in servers and
// points the SDK at them, installs the Play Store billing stand-in, opens the activities that the
// app starts (the way Android would), lets the store screens answer, and runs the main looper.
package standin;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.android.vending.billing.StoreBillingService;
import com.android.vending.billing.StoreScreenActivity;
import com.quatetia.sdk.billing.onestore.client.OnestoreScreenActivity;
import com.quatetia.sdk.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public final class Device {
    public static SdkApiServer api;
    public static GameLoginServer game;
    /** Every UnitySendMessage line printed since the servers started. */
    public static final List<String> unityMessages = Collections.synchronizedList(new ArrayList<String>());
    /** The SDK's trampoline activity that the app opened last. */
    public static MainActivity sdkActivity;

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
     * screens, whose results go back to the SDK activity. Returns the other intents (settings,
     * browser, picker, the sign-in services' screens), which nothing here opens.
     */
    public static List<Intent> openStartedActivities() {
        List<Intent> outside = new ArrayList<>();
        Intent intent;
        Application app = RuntimeEnvironment.getApplication();
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            ComponentName component = intent.getComponent();
            String name = component == null ? "" : component.getClassName();
            if (name.equals(StoreScreenActivity.class.getName()) || name.equals(OnestoreScreenActivity.class.getName())) {
                Activity screen = Robolectric.buildActivity(classFor(name), intent).setup().get();
                ShadowActivity screenShadow = shadowOf(screen);
                ShadowActivity sdk = shadowOf(sdkActivity);
                if (sdk.getLastIntentSenderRequest() != null) {
                    int requestCode = sdk.getLastIntentSenderRequest().requestCode;
                    sdkActivity.onActivityResult(requestCode, screenShadow.getResultCode(), screenShadow.getResultIntent());
                } else {
                    sdk.receiveResult(intent, screenShadow.getResultCode(), screenShadow.getResultIntent());
                }
            } else if (component != null && (name.startsWith("com.Solralor.") || name.startsWith("com.quatetia."))) {
                Activity activity = Robolectric.buildActivity(classFor(name), intent).setup().get();
                if (activity instanceof MainActivity) sdkActivity = (MainActivity) activity;
            } else {
                outside.add(intent);
            }
        }
        return outside;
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
