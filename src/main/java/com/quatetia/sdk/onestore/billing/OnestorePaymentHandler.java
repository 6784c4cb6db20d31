/*
 * Shows a PaymentDialog for one purchase and passes its outcome to the callback held by
 * IabResultHandler: paymentStart before the dialog opens, paymentFailed on an error message, and
 * otherPaymentFinish on dismissal. Each relay is skipped when no callback is registered. One
 * lazily created instance acts as listener for every dialog.
 */
package com.quatetia.sdk.onestore.billing;

import com.quatetia.sdk.PaymentParam;
import com.quatetia.sdk.app.AppContext;
import com.quatetia.sdk.billing.IabResultHandler;
import com.quatetia.sdk.ui.login.PaymentDialog;

public class OnestorePaymentHandler
  implements PaymentDialog.Listener
{
  private static class InstanceHolder
  {
    private static final OnestorePaymentHandler INSTANCE = new OnestorePaymentHandler();
  }

  public static OnestorePaymentHandler getInstance()
  {
    return InstanceHolder.INSTANCE;
  }

  private OnestorePaymentHandler() {}

  public void showPayment(PaymentParam data)
  {
    if (IabResultHandler.getInstance().getCallback() != null) {
      IabResultHandler.getInstance().getCallback().paymentStart(data.getProductId());
    }
    // Built on the current activity so the dialog opens over the screen in front.
    PaymentDialog dialog = new PaymentDialog(AppContext.getCurrentActivity(), data);
    dialog.setListener(this);
    dialog.show();
  }

  @Override
  public void onError(String message)
  {
    if (IabResultHandler.getInstance().getCallback() != null)
      IabResultHandler.getInstance().getCallback().paymentFailed(message);
  }

  @Override
  public void onDismiss()
  {
    if (IabResultHandler.getInstance().getCallback() != null)
      IabResultHandler.getInstance().getCallback().otherPaymentFinish();
  }

}
