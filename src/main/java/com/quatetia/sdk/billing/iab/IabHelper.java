/*
 * Wraps the store's billing service for the application context. startSetup binds the service and
 * reports whether billing is supported. queryInventoryAsync, launchPurchaseFlow and consumeAsync
 * all call mService directly, so they need a finished set-up. Inventory queries and consumption
 * run on their own worker threads and post their results through a main-looper handler. A purchase
 * keeps its request code and listener in fields until handleActivityResult takes them, so only one
 * purchase flow is tracked at a time. dispose marks the helper finished and unbinds it.
 */
package com.quatetia.sdk.billing.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;
import com.quatetia.sdk.utils.SdkLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the store's in-app billing service (API version 3): binds it, then set-up, inventory
 * query, purchase flow and consumption. Every listener is called on the main thread.
 */
public class IabHelper {
   public static final int BILLING_RESPONSE_RESULT_OK = 0;
   public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
   public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
   /**
    * The helper produces these negative codes itself, which keeps them apart from the store's
    * response codes above.
    */
   public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
   public static final int IABHELPER_BAD_RESPONSE = -1002;
   public static final int IABHELPER_USER_CANCELLED = -1005;
   public static final int IABHELPER_SEND_INTENT_FAILED = -1004;

   static final String STORE_PACKAGE = "com.android.vending";
   static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
   static final String ITEM_TYPE_INAPP = "inapp";

   private final Context mContext;
   /**
    * Results from worker threads and binder callbacks are posted here so they reach the main
    * thread.
    */
   private final Handler mMainHandler = new Handler(Looper.getMainLooper());
   private boolean mDebugLog;
   /**
    * Set by dispose; a service connection that arrives later then returns at once.
    */
   private boolean mDisposed;
   private IInAppBillingService mService;
   private ServiceConnection mServiceConn;
   /**
    * Request code of the purchase in flight; handleActivityResult ignores results that carry any
    * other code.
    */
   private int mRequestCode;
   private PurchaseListener mPurchaseListener;

   public interface OnSetupListener {
      void onSetupFinished(IabResult result);

      /** The service went away after set-up; the caller sets up again. */
      void onSetupRetry();
   }

   public interface QueryInventoryListener {
      void onQueryInventoryFinished(IabResult result, Inventory inv);
   }

   public interface PurchaseListener {
      void onPurchaseFinished(IabResult result, Purchase info);
   }

   public interface ConsumeListener {
      void onConsumeFinished(Purchase purchase, IabResult result);
   }

   public interface BatchConsumeListener {
      void onBatchConsumeFinished(List<Purchase> purchases, List<IabResult> results);
   }

   public IabHelper(Context ctx) {
      // The application context outlives activities, so the service binding does not hold on to an
      // activity.
      mContext = ctx.getApplicationContext();
   }

   public void enableDebugLogging(boolean enable) {
      mDebugLog = enable;
   }

   /** The store whose billing service this helper binds. */
   public String getPackageName() {
      return STORE_PACKAGE;
   }

   public void startSetup(final OnSetupListener listener) {
      Intent serviceIntent = new Intent(BIND_ACTION);
      serviceIntent.setPackage(STORE_PACKAGE);
      // If no service answers the bind action in the store package, billing is reported
      // unavailable without binding. The report is posted, so the listener runs after startSetup
      // returns.
      if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
         post(new Runnable() {
            public void run() {
               listener.onSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
            }
         });
         return;
      }
      mServiceConn = new ServiceConnection() {
         @Override
         public void onServiceConnected(ComponentName name, IBinder binder) {
            if (mDisposed) return;
            mService = IInAppBillingService.Stub.asInterface(binder);
            IabResult result;
            try {
               // Version 3 is checked for inapp items; any code other than 0 makes the set-up
               // result a failure.
               int response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
               result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "In-app billing not supported.");
            } catch (Exception e) {
               result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
            }
            final IabResult setupResult = result;
            post(new Runnable() {
               public void run() {
                  listener.onSetupFinished(setupResult);
               }
            });
         }

         @Override
         public void onServiceDisconnected(ComponentName name) {
            mService = null;
            // mService is nulled first, so later calls hit a null service, which each method
            // catches and reports as a failure result.
            if (!mDisposed) post(new Runnable() {
               public void run() {
                  listener.onSetupRetry();
               }
            });
         }
      };
      // When bindService returns false the connection is never called, so the listener is told
      // here, directly on the calling thread.
      if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
         listener.onSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service could not be bound."));
      }
   }

   public void dispose() {
      mDisposed = true;
      // Unbinds only once a service is connected. For a bind still pending, mDisposed makes the
      // later callback return early.
      if (mServiceConn != null && mService != null) {
         mContext.unbindService(mServiceConn);
      }
      mServiceConn = null;
      mService = null;
      mPurchaseListener = null;
   }

   public void queryInventoryAsync(final QueryInventoryListener listener) {
      new Thread("iab-query") {
         public void run() {
            final Inventory inventory = new Inventory();
            IabResult result;
            try {
               Bundle owned = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
               int response = owned.getInt("RESPONSE_CODE");
               result = new IabResult(response, "Inventory query.");
               ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
               ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
               // Purchases are added only while the response is 0, with "" as the signature when
               // the list is missing. A purchase whose JSON fails to parse throws to the catch
               // below, and the listener then gets a remote-exception result with the purchases
               // added before it.
               for (int i = 0; response == BILLING_RESPONSE_RESULT_OK && data != null && i < data.size(); i++) {
                  inventory.addPurchase(new Purchase(data.get(i), signatures == null ? "" : signatures.get(i)));
               }
            } catch (Exception e) {
               result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory: " + e);
            }
            final IabResult queryResult = result;
            post(new Runnable() {
               public void run() {
                  listener.onQueryInventoryFinished(queryResult, inventory);
               }
            });
         }
      }.start();
   }

   /**
    * Starts the store's purchase screen for result from the activity; handleActivityResult reads
    * the outcome. The payload comes back in the purchase as its developer payload.
    */
   public void launchPurchaseFlow(Activity act, String sku, int requestCode, PurchaseListener listener, String payload) {
      IabResult failure;
      try {
         Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, payload);
         int response = buyIntentBundle.getInt("RESPONSE_CODE");
         if (response == BILLING_RESPONSE_RESULT_OK) {
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // These fields are stored only once the buy intent exists, so a failed launch leaves
            // the fields of any earlier flow unchanged.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // The activity must pass its onActivityResult on to handleActivityResult with this
            // same request code.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
            return;
         }
         failure = new IabResult(response, "Unable to buy item");
      } catch (Exception e) {
         failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent: " + e);
      }
      // Failures here are reported synchronously on the caller's thread, not posted.
      listener.onPurchaseFinished(failure, null);
   }

   public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
      // A false return means the result belongs to another request. The listener is cleared before
      // it is called, so each purchase result is delivered once.
      if (requestCode != mRequestCode || mPurchaseListener == null) return false;
      PurchaseListener listener = mPurchaseListener;
      mPurchaseListener = null;
      // A missing intent or missing code counts as a bad response. For example, RESULT_OK with no
      // data falls to the final branch with -1002.
      int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra("RESPONSE_CODE", IABHELPER_BAD_RESPONSE);
      if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
         try {
            Purchase purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
            listener.onPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
         } catch (Exception e) {
            listener.onPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
         }
      } else if (resultCode == Activity.RESULT_CANCELED) {
         // A user cancel maps to the helper's own -1005, whatever response the store gave.
         listener.onPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
      } else {
         listener.onPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
      }
      return true;
   }

   public void consumeAsync(final Purchase purchase, final ConsumeListener listener) {
      final List<Purchase> purchases = new ArrayList<Purchase>();
      purchases.add(purchase);
      consumeAsync(purchases, new BatchConsumeListener() {
         public void onBatchConsumeFinished(List<Purchase> purchases, List<IabResult> results) {
            // The single-item form wraps a one-element list, so index 0 holds that purchase and
            // its result.
            listener.onConsumeFinished(purchases.get(0), results.get(0));
         }
      });
   }

   public void consumeAsync(final List<Purchase> purchases, final BatchConsumeListener listener) {
      new Thread("iab-consume") {
         public void run() {
            final List<IabResult> results = new ArrayList<IabResult>();
            // Purchases are consumed one by one in list order, so results.get(i) belongs to
            // purchases.get(i). A failure on one does not stop the rest.
            for (Purchase purchase : purchases) {
               try {
                  int response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
                  results.add(new IabResult(response, "Consume " + purchase.getSku()));
               } catch (Exception e) {
                  results.add(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error consuming " + purchase.getSku()));
               }
            }
            post(new Runnable() {
               public void run() {
                  listener.onBatchConsumeFinished(purchases, results);
               }
            });
         }
      }.start();
   }

   private void post(Runnable r) {
      if (mDebugLog) SdkLog.info("IabHelper posting result");
      // Handler.post queues the runnable on the main looper, so it runs after the main thread's
      // current work finishes.
      mMainHandler.post(r);
   }
}
