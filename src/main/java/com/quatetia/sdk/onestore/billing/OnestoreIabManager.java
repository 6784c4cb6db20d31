/*
 * Runs in-app purchases through OnestoreClient and reports results to a PaymentHandler.
 * connectClient must run first, and each connection replays stored orders through
 * restorePendingPurchases. startPurchase tags the request with a random order id, saves it in
 * PreferenceStore under "onestore" and opens MainActivity. launchPurchaseFlow then buys the saved
 * purchaseParam, passing the order id with the purchase. A successful purchase is consumed, and
 * the consumed purchase's payload is matched back to the saved order, which gains token and ids
 * and goes to verifyPayment. Purchase and consume errors go to handleError, which reports failure.
 */
package com.quatetia.sdk.onestore.billing;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.Toast;

import com.quatetia.sdk.PaymentParam;
import com.quatetia.sdk.app.AppContext;
import com.quatetia.sdk.interf.PaymentHandler;
import com.quatetia.sdk.billing.onestore.client.OnestoreClient;
import com.quatetia.sdk.billing.onestore.client.ProductType;
import com.quatetia.sdk.billing.onestore.client.PurchaseData;
import com.quatetia.sdk.billing.onestore.client.PurchaseError;
import com.quatetia.sdk.utils.PreferenceStore;
import com.quatetia.sdk.utils.SdkLog;

import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnestoreIabManager
{
  private OnestoreClient client;

  private PaymentHandler callback;

  private boolean connected = false;

  /**
   * Set by startPurchase and read by launchPurchaseFlow, so startPurchase must run first.
   */
  private PaymentParam purchaseParam;

  /**
   * Success moves straight to consuming; service, caller and update problems only show a message
   * or dialog and do not notify callback.
   */
  private OnestoreClient.PurchaseListener purchaseListener = new OnestoreClient.PurchaseListener()
  {
    @Override
    public void onSuccess(PurchaseData purchaseData)
    {
      SdkLog.info("launchPurchaseFlowAsync onSuccess, " + purchaseData.toString());
      OnestoreIabManager.this.consumeItem(purchaseData);
    }

    @Override
    public void onError(PurchaseError error)
    {
      SdkLog.info("launchPurchaseFlowAsync onError, " + error.toString());
      OnestoreIabManager.this.handleError(error);
    }

    @Override
    public void onServiceUnavailable()
    {
      SdkLog.info("launchPurchaseFlowAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
      Toast.makeText(AppContext.getCurrentActivity(), "원스토어 서비스와 연결을 할 수 없습니다", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onInvalidCaller()
    {
      SdkLog.info("launchPurchaseFlowAsync onError, 비정상 앱에서 결제가 요청되었습니다");
      Toast.makeText(AppContext.getCurrentActivity(), "비정상 앱에서 결제가 요청되었습니다", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onUpdateRequired()
    {
      SdkLog.info("launchPurchaseFlowAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
      OnestoreClient.showUpdateDialog(AppContext.getCurrentActivity());
    }
  };

  /**
   * A consumed purchase is matched back to its saved order; service and caller outcomes here do
   * nothing.
   */
  private OnestoreClient.ConsumeListener consumeListener = new OnestoreClient.ConsumeListener()
  {
    @Override
    public void onSuccess(PurchaseData purchaseData)
    {
      SdkLog.info("consumeAsync onSuccess, " + purchaseData.toString());
      OnestoreIabManager.this.handlePurchaseResult(purchaseData);
    }

    @Override
    public void onUpdateRequired()
    {
      OnestoreClient.showUpdateDialog(AppContext.getCurrentActivity());
    }

    @Override
    public void onError(PurchaseError error)
    {
      OnestoreIabManager.this.handleError(error);
    }

    @Override
    public void onServiceUnavailable() {}

    @Override
    public void onInvalidCaller() {}
  };

  /**
   * Used only by the restore flow; apart from onError, which toasts the message, every outcome is
   * ignored.
   */
  private OnestoreClient.RestoreListener queryListener = new OnestoreClient.RestoreListener()
  {
    @Override
    public void onError(PurchaseError error) {
      Toast.makeText(AppContext.getContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onServiceUnavailable() {}

    @Override
    public void onInvalidCaller() {}

    @Override
    public void onUpdateRequired() {}
  };

  public void setCallback(PaymentHandler callback)
  {
    this.callback = callback;
  }

  /**
   * For RESULT_NEED_LOGIN it first opens MainActivity with the OnestoreLogin action; in every case
   * it toasts the message and reports failure to callback, which must already be set.
   */
  public void handleError(PurchaseError error)
  {
    SdkLog.info("onError, " + error.toString());
    if (error == PurchaseError.RESULT_NEED_LOGIN)
    {
      Activity activity = AppContext.getCurrentActivity();
      Intent intent = new Intent();
      intent.setComponent(new ComponentName(
              AppContext.getContext().getPackageName(),
              "com.quatetia.sdk.ui.MainActivity"));
      intent.putExtra("action_key", "OnestoreLogin");
      activity.startActivity(intent);
    }
    Toast.makeText(AppContext.getCurrentActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
    callback.notifyFailure(error.getMessage());
  }

  public void connectClient() {
    client = new OnestoreClient(AppContext.getContext(), "");
    // onConnected sets the flag and immediately replays pending purchases; disconnect and error
    // both clear it.
    client.setConnectionListener(new OnestoreClient.ConnectionListener() {
      @Override
      public void onConnected() {
        SdkLog.info("OnestoreService connected");
        OnestoreIabManager.this.connected = true;
        OnestoreIabManager.this.restorePendingPurchases();
      }

      @Override
      public void onDisconnected() {
        SdkLog.info("OnestoreService disconnected");
        OnestoreIabManager.this.connected = false;
      }

      @Override
      public void onError() {
        SdkLog.info("connect onError, 需要更新ONE store客户端 ");
        OnestoreIabManager.this.connected = false;
        OnestoreClient.showUpdateDialog(AppContext.getCurrentActivity());
      }
    });
  }

  public boolean isConnected() {
    return this.connected;
  }

  public void startPurchase(PaymentParam data)
  {
    SdkLog.info("isOnestoreIabSetupOK == " + isConnected());
    if (isConnected()) {
      // The random order id links this request to the purchase result that comes back later.
      final String orderCode = UUID.randomUUID().toString();
      try
      {
        Activity activity = AppContext.getCurrentActivity();

        data.setOrderId(orderCode);

        // Saved before purchasing so handlePurchaseResult can find the order by id, or a restart
        // can replay it.
        PreferenceStore.saveOrder("onestore", data.toJSON());

        purchaseParam = data;

        callback.showMessage(data.getProductId());

        Intent intent = new Intent();

        intent.setComponent(new ComponentName(
                AppContext.getContext().getPackageName(),
                "com.quatetia.sdk.ui.MainActivity"));
        intent.putExtra("action_key", "OnestoreIab");
        // The purchase UI continues in MainActivity; exceptions in this block are only printed, so
        // callback hears nothing.
        activity.startActivity(intent);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    else {
      // Without a connection no purchase starts; callback gets onSetupDone instead.
      callback.onSetupDone();
    }
  }

  public void launchPurchaseFlow(Activity activity)
  {
    String purchaseId = "";

    SdkLog.info(purchaseParam.getProductId());

    // Request code 9002 must match the check in handleActivityResult, or the result never reaches
    // the client.
    client.launchPurchaseFlow(5, activity,
        9002, purchaseParam.getProductId(), purchaseId,
        ProductType.Kind.IN_APP.getValue(), purchaseParam.getOrderId(),
        "", false, purchaseListener);
  }

  public void launchRestoreFlow(Activity activity) {
    // handleActivityResult forwards only 9002, so results for 9003 are not passed to the client
    // there.
    client.startRestoreFlow(5, activity, 9003, this.queryListener);
  }

  private void consumeItem(PurchaseData purchaseData)
  {
    SdkLog.info("consumeItem() :: getProductId - " + purchaseData.getProductId() + " getPurchaseId -" + purchaseData.getPurchaseId());
    // Covers a purchase result arriving when connectClient has not created the client.
    if (client == null) {
      SdkLog.info("PurchaseClient is not initialized");
      return;
    }
    client.consumeItem(5, purchaseData, this.consumeListener);
  }

  public void handleActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Only the purchase flow's request code is forwarded; any other result is ignored here.
    if (requestCode == 9002)
      client.handleActivityResult(data);
  }

  private void handlePurchaseResult(PurchaseData purchaseData)
  {
    // The payload carries the order id given in startPurchase.
    String orderCode = purchaseData.getPayload();

    JSONArray orders = PreferenceStore.getOrders("onestore");
    // Linear search; the first order whose id matches case-insensitively is updated, saved,
    // verified and reported, then the loop stops, and no match reports nothing.
    for (int index = 0; index<orders.length(); index++) {
      try {
        JSONObject orderJSON = (JSONObject) orders.get(index);
        PaymentParam pp = new PaymentParam(orderJSON);
        if (pp.getOrderId().equalsIgnoreCase(orderCode)) {
          pp.setToken(purchaseData.getToken());
          pp.setTransactionId(purchaseData.getTransactionId());
          pp.setPurchaseId(purchaseData.getPurchaseId());
          pp.setPayload(purchaseData.getPayload());

          // Stores the updated order so restorePendingPurchases, which needs the transaction id
          // and token, can replay it.
          PreferenceStore.saveOrder("onestore", pp.toJSON());

          callback.verifyPayment(pp);
          callback.notifyStatus(pp.getProductId());
          return;
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  public void restorePendingPurchases()
  {
    // Runs on a background thread whatever the connection state, resending each stored order that
    // already has a transaction id and token to verifyPayment, one second apart.
    new Thread() {
      public void run() {
        JSONArray orders = PreferenceStore.getOrders("onestore");
        for (int index = 0; index<orders.length(); index++) {
          try {
            JSONObject orderJSON = (JSONObject) orders.get(index);
            PaymentParam pp = new PaymentParam(orderJSON);
            // Orders that never got a purchase result have an empty token or transaction id and
            // are skipped.
            if (pp.getTransactionId().isEmpty() || pp.getToken().isEmpty())
              continue;
            callback.verifyPayment(pp);
            try {
              Thread.sleep(1000l);
            } catch (InterruptedException e) {
              e.printStackTrace();
            }
          } catch (JSONException e) {
            // malformed orders are skipped
          }
        }

      }
    }
            .start();



    // Only the inventory query needs a live client, so only this part waits for the connection.
    if (!this.connected) {
      return;
    }

    // Each unconsumed purchase listed is consumed, which routes it through consumeListener to
    // handlePurchaseResult like a fresh purchase.
    client.queryInventory(5, ProductType.Kind.IN_APP.getValue(), new OnestoreClient.InventoryListener()
    {
      @Override
      public void onSuccess(List<PurchaseData> list, String nextPage)
      {
        for (PurchaseData data : list)
        {
          OnestoreIabManager.this.client.consumeItem(
                  5, data, OnestoreIabManager.this.consumeListener);
        }
      }

      @Override
      public void onServiceUnavailable() {
      }

      @Override
      public void onError(PurchaseError error)
      {
      }

      @Override
      public void onInvalidCaller() {
      }

      @Override
      public void onUpdateRequired()
      {
      }
    });
  }

  /**
   * Holder idiom: the class loader creates INSTANCE lazily and thread-safely on the first
   * getInstance call.
   */
  public static OnestoreIabManager getInstance()
  {
    return InstanceHolder.INSTANCE;
  }

  private OnestoreIabManager() {
  }

  private static class InstanceHolder
  {
    private static final OnestoreIabManager INSTANCE = new OnestoreIabManager();
  }
}
