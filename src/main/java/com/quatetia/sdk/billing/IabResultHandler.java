/*
 * One shared instance sits between the game and the payment channels. setup, payDefault and
 * handleActivityResult read "paymentChannel" from PreferenceStore on each call and route to the
 * Google manager or the Onestore manager; payments on any other channel go to the web payment
 * page. The stores call back through the PaymentHandler methods. verifyPayment asks the SDK server
 * to check the receipt, then removes the stored order and tells the listener. Events meant for the
 * game are dropped while no listener is set, so setListener should come before any payment.
 */
package com.quatetia.sdk.billing;

import android.content.Intent;

import com.quatetia.sdk.PaymentParam;
import com.quatetia.sdk.analytics.Analytics;
import com.quatetia.sdk.interf.PaymentHandler;
import com.quatetia.sdk.interf.PaymentListener;
import com.quatetia.sdk.network.HttpCallback;
import com.quatetia.sdk.network.HttpRequest;
import com.quatetia.sdk.network.RequestFactory;
import com.quatetia.sdk.onestore.billing.OnestoreIabManager;
import com.quatetia.sdk.onestore.billing.OnestorePaymentHandler;
import com.quatetia.sdk.utils.PreferenceStore;
import com.quatetia.sdk.utils.SdkLog;

import org.json.JSONObject;

/**
 * Runs payments through the channel that the start-up configuration names ("google", "onestore",
 * anything else the web payment page) and hands the stores' events on to the game's listener.
 */
public class IabResultHandler implements PaymentHandler {

    private static final String GOOGLE = "google";
    private static final String ONESTORE = "onestore";

    private PaymentListener listener;

    private static class Holder {
        /**
         * The nested holder class delays creating the instance until getInstance first runs, and
         * class initialisation creates it once.
         */
        private static final IabResultHandler instance = new IabResultHandler();
    }

    public static IabResultHandler getInstance() {
        return Holder.instance;
    }

    private IabResultHandler() {
    }

    private String channel() {
        String channel = PreferenceStore.getStoredJsonValue("paymentChannel");
        // A missing setting becomes "", which matches neither store. Payments then go to the web
        // page, and setup does nothing.
        return channel == null ? "" : channel;
    }

    /**
     * Sets up the configured store and registers this handler with it.
     */
    public void setup() {
        String channel = channel();
        if (GOOGLE.equals(channel)) {
            GoogleIabManager.getInstance().setCallback(this);
            GoogleIabManager.getInstance().initialize();
        } else if (ONESTORE.equals(channel)) {
            OnestoreIabManager.getInstance().setCallback(this);
            OnestoreIabManager.getInstance().connectClient();
        }
    }

    public void setListener(PaymentListener listener) {
        this.listener = listener;
    }

    public PaymentListener getCallback() {
        return listener;
    }

    public void payDefault(PaymentParam param) {
        String channel = channel();
        if (GOOGLE.equals(channel)) {
            GoogleIabManager.getInstance().pay(param);
        } else if (ONESTORE.equals(channel)) {
            OnestoreIabManager.getInstance().startPurchase(param);
        } else {
            OnestorePaymentHandler.getInstance().showPayment(param);
        }
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        String channel = channel();
        if (GOOGLE.equals(channel)) {
            GoogleIabManager.getInstance().onActivityResult(requestCode, resultCode, data);
        } else if (ONESTORE.equals(channel)) {
            OnestoreIabManager.getInstance().handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void startPayment(PaymentParam param) {
        SdkLog.info("purchase of " + param.getProductId() + " sent for verification, order " + param.getOrderId());
    }

    /**
     * The server checks the store's receipt; only an accepted order leaves the pending list.
     */
    @Override
    public void verifyPayment(final PaymentParam param) {
        // The channel is read once and captured here, so the removal below uses the same store key
        // even if the setting changes before the reply.
        final String store = channel();
        // Every channel other than onestore is verified as a Google Play receipt.
        HttpRequest request = ONESTORE.equals(store) ? RequestFactory.onestoreVerifyRequest(param)
                : RequestFactory.googlePlayVerifyRequest(param);
        request.setHttpCallback(new HttpCallback() {
            @Override
            public void requestDidStart(HttpRequest request) {
            }

            @Override
            public void requestDidSuccess(HttpRequest request, JSONObject result) {
                // If the reply body's resultCode is anything other than 200, the order counts as
                // rejected even though the HTTP request succeeded, and it stays pending.
                if (result.optInt("resultCode") != 200) {
                    notifyFailure(result.optString("message"));
                    return;
                }
                // The order is removed first, so it is already off the pending list when the
                // listener runs.
                PreferenceStore.removeOrder(store, param.getOrderId());
                if (listener != null) listener.paymentSuccess(param.getProductId());
                try {
                    // Analytics takes the amount as a number, e.g. "4.99" gives 4.99. A
                    // non-numeric amount only logs and skips tracking; the payment still succeeds.
                    Analytics.getInstance().trackPurchase(Double.parseDouble(param.getAmount()), param.getCurrencyCode());
                } catch (NumberFormatException e) {
                    SdkLog.info("amount is not a number: " + param.getAmount());
                }
            }

            @Override
            public void requestDidFailed(HttpRequest request, Exception e) {
                // String.valueOf turns a null exception message into "null", so the listener still
                // gets a string.
                notifyFailure(String.valueOf(e.getMessage()));
            }
        });
        request.start();
    }

    @Override
    public void notifyStatus(String param) {
        SdkLog.info("purchase of " + param + " consumed");
    }

    @Override
    public void notifyFailure(String param) {
        if (listener != null) listener.paymentFailed(param);
    }

    @Override
    public void onSetupDone() {
        if (listener != null) listener.setupHelperFailed();
    }

    @Override
    public void showMessage(String msg) {
        if (listener != null) listener.paymentStart(msg);
    }
}
