/*
 * Contract for a payment flow: start and verify a payment, report status or failure, setup
 * completion and messages.
 */
package com.quatetia.sdk.interf;

import com.quatetia.sdk.PaymentParam;

public interface PaymentHandler {
    void startPayment(PaymentParam param);

    void verifyPayment(PaymentParam param);

    void notifyStatus(String param);

    void notifyFailure(String param);

    void onSetupDone();

    void showMessage(String msg);
}
