/*
 * Checks the web payment path from the game's buy call: the payment dialog's WebView loads a
 * server pay URL for the order, closing the dialog reports start then finish to the payment
 * listener, and a server refusal shows its message in an alert whose confirmation sends Unity a
 * PayBack with intResult 0.
 */
package com.quatetia.sdk;

import android.app.Dialog;
import android.content.DialogInterface;
import android.webkit.WebView;

import com.Solralor.SolralorSDK.SolraLorUnityActivity;
import com.quatetia.sdk.interf.PaymentListener;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import standin.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebPaymentTest extends SdkTestCase {

    @Test
    public void thePaymentPageComesFromTheServerAndClosingFinishes() {
        SolraLorUnityActivity game = startGame();
        final List<String> events = new ArrayList<>();
        // Each callback appends a fixed label to events, so the final toString check pins both the
        // order and the absence of success, failure or setup callbacks.
        QuatetiaSDK.getInstance().setPaymentListener(new PaymentListener() {
            public void paymentStart(String msg) { events.add("start " + msg); }
            public void paymentSuccess(String msg) { events.add("success"); }
            public void paymentFailed(String msg) { events.add("failed"); }
            public void setupHelperFailed() { events.add("setupFailed"); }
            public void otherPaymentFinish() { events.add("finish"); }
        });
        game.buy(GooglePaymentTest.GEM);
        Dialog payment = dialog();
        final WebView page = (WebView) find(payment.getWindow().getDecorView(), "webview");
        // The page is checked only after Device.await sees a non-null last loaded URL on the
        // WebView's shadow.
        Device.await("the payment page", () -> shadowOf(page).getLastLoadedUrl() != null);
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(Device.api.url() + "/pay?order="));
        assertEquals("4.99", last("tpp").optString("amount"));

        tap(payment.getWindow().getDecorView(), "btnClose");
        // Only start, carrying the product id, and finish are expected, so closing the page counts
        // as neither success nor failure.
        assertEquals("[start com.solralor.shop.gem1, finish]", events.toString());
    }

    @Test
    public void aServerRefusalShowsItsMessageAndFails() {
        SolraLorUnityActivity game = startGame();
        // An amount of "0" is the input this test expects the server to refuse with the message
        // asserted below.
        game.buy("{\"strShopId2\":\"gem1\",\"amount\":\"0\",\"currency\":\"USD\",\"extra\":\"x\"}");
        assertEquals("The amount of this order is not valid", alertMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.await("PayBack", () -> lastUnity("PayBack") != null);
        assertEquals("JunhaiSDK.PayBack {\"intResult\" : 0}", lastUnity("PayBack"));
    }
}
