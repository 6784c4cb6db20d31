/*
 * Receives payment outcomes: start, success, failure, helper setup failure and completion of other
 * payments.
 */
package com.quatetia.sdk.interf;

public interface PaymentListener {

    void paymentStart(String msg);

    void paymentSuccess(String msg);

    void paymentFailed(String msg);

    void setupHelperFailed();

    void otherPaymentFinish();
}
