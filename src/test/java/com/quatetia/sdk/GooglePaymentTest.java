/*
 * Robolectric tests of store payments started from the game activity. Each test installs the
 * store, starts the game and waits until billing setup is done. It then checks what the game is
 * told through PayBack, which verification request is sent and which orders stay saved, for
 * unpaid, paid, repeated and forged purchases and for a failed store setup. StoreBillingService
 * decides whether a purchase is paid, and the flag is reset after each test.
 */
package com.quatetia.sdk;

import android.content.Intent;

import com.Solralor.SolralorSDK.SolraLorUnityActivity;
import com.android.vending.billing.StoreBillingService;
import com.quatetia.sdk.billing.GoogleIabManager;
import com.quatetia.sdk.billing.IabResultHandler;
import com.quatetia.sdk.interf.PaymentListener;
import com.quatetia.sdk.ui.MainActivity;
import com.quatetia.sdk.utils.PreferenceStore;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import standin.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GooglePaymentTest extends SdkTestCase {
    /**
     * The purchase arguments the game passes to buy; strShopId2 "gem1" becomes product
     * "com.solralor.shop.gem1" in the verification request.
     */
    static final String GEM = "{\"strShopId2\":\"gem1\",\"amount\":\"4.99\",\"currency\":\"USD\",\"extra\":\"x\"}";

    private SolraLorUnityActivity game;

    @BeforeClass
    public static void googleChannel() throws Exception {
        // Sets the payment channel in the configuration the server hands out, so every test in
        // this class pays through the store.
        Device.api.config.put("paymentChannel", "google");
    }

    /** The store is installed when the game starts; a start-up that ran before it sets up again. */
    @Before
    public void storeAndGame() {
        Device.installPlayStore();
        game = startGame();
        IabResultHandler.getInstance().setup();
        Device.await("billing set up", () -> GoogleIabManager.getInstance().isSetupDone());
    }

    @After
    public void unpaid() {
        // Resets the store so the next test starts unpaid unless it sets paying itself.
        StoreBillingService.setPaying(false);
    }

    @Test
    public void unpaidPurchaseTellsUnityItFailed() {
        game.buy(GEM);
        // Opens the purchase screen the buy started; an unpaid store ends it with intResult 0.
        Device.openStartedActivities();
        Device.await("PayBack", () -> lastUnity("PayBack") != null);
        assertEquals("JunhaiSDK.PayBack {\"intResult\" : 0}", lastUnity("PayBack"));
    }

    @Test
    public void paidPurchaseIsConsumedVerifiedAndReported() throws Exception {
        StoreBillingService.setPaying(true);
        game.buy(GEM);
        Device.openStartedActivities();
        Device.await("PayBack", () -> lastUnity("PayBack") != null);
        assertEquals("JunhaiSDK.PayBack {\"intResult\" : 1}", lastUnity("PayBack"));
        assertEquals("com.solralor.shop.gem1", last("google-play-verify").getString("productId"));
        // After a paid purchase is consumed and verified, no google order remains saved.
        assertEquals(0, PreferenceStore.getOrders("google").length());
    }

    @Test
    public void aSecondPayForAProductInFlightIsIgnored() {
        game.buy(GEM);
        Intent purchase = shadowOf(app()).getNextStartedActivity();
        // The first purchase screen is open but not finished, so the second buy for the same
        // product adds no order and the game gets a single PayBack.
        Device.sdkActivity = Robolectric.buildActivity(MainActivity.class, purchase).setup().get();
        game.buy(GEM);
        assertEquals(1, PreferenceStore.getOrders("google").length());
        Device.openStartedActivities();
        Device.await("PayBack", () -> lastUnity("PayBack") != null);
        assertEquals(1, Device.unityMessages.size());
    }

    @Test
    public void aFailedVerificationKeepsTheOrder() throws Exception {
        PaymentParam order = new PaymentParam("com.solralor.shop.gem1", "4.99", "USD", "x");
        order.setOrderId("order-1");
        order.setPayload("order-1");
        order.setToken("forged");
        // A saved order with a token the verification rejects: the game is told it failed and the
        // order stays saved under its orderId.
        PreferenceStore.saveOrder("google", order.toJSON());
        IabResultHandler.getInstance().verifyPayment(order);
        Device.await("PayBack", () -> lastUnity("PayBack") != null);
        assertEquals("JunhaiSDK.PayBack {\"intResult\" : 0}", lastUnity("PayBack"));
        assertEquals("order-1", PreferenceStore.getOrders("google").getJSONObject(0).getString("orderId"));
    }

    @Test
    public void aSetupFailureReachesTheListener() {
        final List<String> events = new ArrayList<>();
        QuatetiaSDK.getInstance().setPaymentListener(new PaymentListener() {
            public void paymentStart(String msg) { events.add("start"); }
            public void paymentSuccess(String msg) { events.add("success"); }
            public void paymentFailed(String msg) { events.add("failed"); }
            public void setupHelperFailed() { events.add("setupFailed"); }
            public void otherPaymentFinish() { events.add("finish"); }
        });
        // Removing the store's billing service makes initialize fail, which must reach
        // setupHelperFailed.
        shadowOf(app().getPackageManager()).removeResolveInfosForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), "com.android.vending");
        GoogleIabManager.getInstance().initialize();
        Device.await("set-up failure", () -> events.contains("setupFailed"));
        game.buy(GEM);
        // After the buy exactly two events are recorded, the second being setupFailed, and no
        // purchase screen is started.
        assertEquals(2, events.size());
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertTrue(events.get(1).equals("setupFailed"));
    }
}
