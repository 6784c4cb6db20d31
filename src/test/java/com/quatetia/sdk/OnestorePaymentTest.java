/*
 * Runs purchases through the game's ONE store billing path. The payment channel on the server is
 * switched to onestore before any test, and each test waits for the billing client to connect
 * after the game starts. OnestoreClient's paying and logged-in flags select each outcome. Results
 * are read from the PayBack message sent to Unity and from the pending orders kept in
 * PreferenceStore under onestore.
 */
package com.quatetia.sdk;

import com.Solralor.SolralorSDK.SolraLorUnityActivity;
import com.quatetia.sdk.billing.onestore.client.OnestoreClient;
import com.quatetia.sdk.onestore.billing.OnestoreIabManager;
import com.quatetia.sdk.utils.PreferenceStore;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

public class OnestorePaymentTest extends SdkTestCase {
    private SolraLorUnityActivity game;

    @BeforeClass
    public static void onestoreChannel() throws Exception {
        // Runs once, before the game starts in any test here; SdkTestCase's class teardown later
        // sets the channel back to web.
        Device.api.config.put("paymentChannel", "onestore");
    }

    @Before
    public void connected() {
        game = startGame();
        Device.await("ONE store connected", () -> OnestoreIabManager.getInstance().isConnected());
    }

    @After
    public void unpaid() {
        // After each test the flags return to not paying and logged in, so a test that changed
        // them cannot affect the next.
        OnestoreClient.setPaying(false);
        OnestoreClient.setLoggedIn(true);
    }

    private String buy() {
        // Clearing Unity messages first makes lastUnity return this purchase's PayBack rather than
        // one from an earlier buy.
        Device.unityMessages.clear();
        game.buy(GooglePaymentTest.GEM);
        Device.openStartedActivities();
        Device.await("PayBack", () -> lastUnity("PayBack") != null);
        return lastUnity("PayBack");
    }

    @Test
    public void unpaidThenPaidPurchases() throws Exception {
        // With paying off the result is intResult 0; with paying on it is 1, and only the paid
        // purchase is verified, for gem1.
        assertEquals("JunhaiSDK.PayBack {\"intResult\" : 0}", buy());
        OnestoreClient.setPaying(true);
        assertEquals("JunhaiSDK.PayBack {\"intResult\" : 1}", buy());
        assertEquals("com.solralor.shop.gem1", last("onestore-verify").getString("productId"));
        // only the unpaid order is still pending
        assertEquals(1, PreferenceStore.getOrders("onestore").length());
        // The verified payload differs from the orderId still pending, so the order left is the
        // unpaid one.
        assertNotEquals(last("onestore-verify").getString("developerPayload"),
                PreferenceStore.getOrders("onestore").getJSONObject(0).getString("orderId"));
    }

    @Test
    public void aPurchaseWithoutOnestoreLoginOpensTheLogin() {
        // When logged out of ONE store, the purchase fails with 0 and the SDK activity opens with
        // the OnestoreLogin action.
        OnestoreClient.setLoggedIn(false);
        assertEquals("JunhaiSDK.PayBack {\"intResult\" : 0}", buy());
        assertEquals("OnestoreLogin", Device.sdkActivity.getIntent().getStringExtra("action_key"));
    }

    @Test
    public void pendingOrdersAreVerifiedAgainOnConnect() throws Exception {
        PaymentParam order = new PaymentParam("com.solralor.shop.gem2", "9.99", "USD", "x");
        order.setOrderId("pending-1");
        order.setPayload("pending-1");
        order.setTransactionId("ONESTORE.1");
        order.setToken(OnestoreClient.issueToken("pending-1", "com.solralor.shop.gem2"));
        // The order is stored as pending before connecting, with a token issued for its orderId
        // and product, so the restore on connect has an order to verify.
        PreferenceStore.saveOrder("onestore", order.toJSON());

        OnestoreIabManager.getInstance().connectClient();
        // the start-up connection's restore thread may read the order too; one of the two verifies it
        Device.await("PayBack 1", () -> Device.unityMessages.contains("JunhaiSDK.PayBack {\"intResult\" : 1}"));
        // Once verified, the order is removed from the pending onestore orders.
        assertEquals(0, PreferenceStore.getOrders("onestore").length());
    }
}
