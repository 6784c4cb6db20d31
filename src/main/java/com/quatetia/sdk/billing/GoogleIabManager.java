/*
 * Singleton that runs Google in-app billing through IabHelper. initialize sets up the helper; once
 * setup succeeds it queries the inventory and consumes any purchases already owned. pay stores the
 * order under a fresh UUID in PreferenceStore and opens an activity with action_key GoogleIab.
 * launchPurchase is called after that with an activity and starts the purchase flow, whose result
 * comes back through onActivityResult. A finished purchase is consumed, and consumeListener
 * matches it against the stored orders, adds the token and transaction id, saves the order and
 * passes it to the callback. purchasingMap blocks a second pay for a product while its flow is
 * running, and paymentParam holds the current order that every listener reads.
 */
package com.quatetia.sdk.billing;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.quatetia.sdk.PaymentParam;
import com.quatetia.sdk.app.AppContext;
import com.quatetia.sdk.billing.iab.IabHelper;
import com.quatetia.sdk.billing.iab.IabResult;
import com.quatetia.sdk.billing.iab.Inventory;
import com.quatetia.sdk.billing.iab.Purchase;
import com.quatetia.sdk.billing.iab.WalletInstaller;
import com.quatetia.sdk.interf.PaymentHandler;
import com.quatetia.sdk.utils.PreferenceStore;
import com.quatetia.sdk.utils.SdkLog;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleIabManager {
	/**
	 * Request code passed to launchPurchaseFlow; onActivityResult forwards a result to the helper
	 * only when it carries this code.
	 */
	private static final int RC_REQUEST = 9001;
	/**
	 * The JVM initializes the holder class on the first getInstance call, so the single instance
	 * is created lazily and only once.
	 */
	private static class InstanceHolder {
		private static final GoogleIabManager instance = new GoogleIabManager();
	}
	public static GoogleIabManager getInstance() {
		return InstanceHolder.instance;
	}
	
	private WalletInstaller walletChecker;
	private IabHelper helper;
    private PaymentHandler callback;
    private boolean setupDone;
    /**
     * Maps each product id to true while its purchase flow runs; launchPurchase sets it true, and
     * a failed purchase or a finished consumption sets it back to false.
     */
    private HashMap<String, Boolean> purchasingMap;
    /**
     * The order being paid now; the purchase and consume listeners and reinitializeHelper all read
     * it, so a later pay call replaces it for any callbacks still pending.
     */
    private PaymentParam paymentParam;

    private GoogleIabManager(){}
    public boolean isSetupDone(){
    	return this.setupDone;
    }
    
	/**
	 * Disposes any earlier helper before creating a new one, so repeated calls leave a single
	 * helper; it also replaces purchasingMap, which drops every in-flight flag.
	 */
	public void initialize(){
		setupDone = false;
        
		if(helper != null) {
			helper.dispose();
			helper = null;
		}
		
		purchasingMap = new HashMap<String, Boolean>();
		walletChecker = WalletInstaller.getInstance(AppContext.getContext());
		helper = new IabHelper(AppContext.getContext());
        helper.enableDebugLogging(false);
		helper.startSetup(new IabHelper.OnSetupListener() {
            @Override
            public void onSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
                    // Failed setup still calls onSetupDone on the callback, so the caller hears
                    // back even though setupDone stays false.
                    if(callback != null) callback.onSetupDone();
					return;
				}
                // The helper may have been disposed before this callback arrived.
                if (helper == null) return;

                setupDone = true;
				// Querying right after setup lets owned purchases left from earlier sessions be
				// consumed through inventoryListener.
				helper.queryInventoryAsync(inventoryListener);
			}

            @Override
            public void onSetupRetry() {
                // A retry runs the whole initialization again, which disposes this helper.
                initialize();
            }
        });
	}
	
	public void setCallback(PaymentHandler callback){
		this.callback = callback;
	}
    public WalletInstaller getWalletChecker(){
		return walletChecker;
	}
	public void consumePurchase(Purchase purchase){
		if(helper == null) return;
		helper.consumeAsync(purchase, consumeListener);
	}
	public void consumePurchases(List<Purchase> purchases){
		if(helper == null) return;
		helper.consumeAsync(purchases, new IabHelper.BatchConsumeListener() {

			@Override
			public void onBatchConsumeFinished(List<Purchase> consumed, List<IabResult> results) {
				// Passes each batch result to consumeListener, pairing consumed purchases with
				// results by index.
				for(int i = 0; i < consumed.size(); i++)
					consumeListener.onConsumeFinished(consumed.get(i), results.get(i));
			}
		});
	}
	
	/**
	 * Returns true only when the request code matches and the helper handled the result; the
	 * caller routes any other result elsewhere.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data){
		if (requestCode == RC_REQUEST && helper != null) {
			return helper.handleActivityResult(requestCode, resultCode, data);
		}
		return false;
	}
	
	IabHelper.QueryInventoryListener inventoryListener = new IabHelper.QueryInventoryListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        	if (helper == null) return;
        	
			if(result == null || result.isFailure()) {
				return;
        	}
			
			List<Purchase> purchaseList = inventory.getPurchases();
			// Owned purchases found after setup go through consumeListener in the same way as new
			// ones.
			if(purchaseList.size() > 0) consumePurchases(purchaseList);
        }
    };

    IabHelper.PurchaseListener purchaseListener = new IabHelper.PurchaseListener() {
        @Override
        public void onPurchaseFinished(IabResult result, Purchase purchase) {
        	// The no-helper path and the failed-result path both clear the product's in-flight
        	// flag and report the result message, so the product can be paid for again.
        	if(helper == null) {
        		purchasingMap.put(paymentParam.getProductId(), false);
        		if(callback != null) callback.notifyFailure(result.getMessage());
        		return;
        	}
        	
            if (result.isFailure()) {
            	purchasingMap.put(paymentParam.getProductId(), false);
            	if(callback != null) callback.notifyFailure(result.getMessage());
                return;
            }
            
            // A successful purchase is consumed at once; the order is only completed in
            // consumeListener.
            consumePurchase(purchase);
        }
    };

    IabHelper.ConsumeListener consumeListener = new IabHelper.ConsumeListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
        	if (helper == null){
        		return;
        	}

            if (result.isSuccess()) {
            	String purchaseOrderId = purchase.getOrderId();
                // Scans the stored orders for one whose order id matches the purchase's order id,
                // ignoring case; the first match is updated and the loop stops.
                JSONArray orderArray = PreferenceStore.getOrders("google");
                for(int i = 0; i < orderArray.length(); i++){
					try{
						JSONObject object = (JSONObject)orderArray.get(i);
						PaymentParam param = new PaymentParam(object);
                        if(param.getOrderId().equalsIgnoreCase(purchaseOrderId)){
							param.setToken(purchase.getToken());
							param.setTransactionId(purchase.getTransactionId());
							param.setPayload(purchase.getOrderId());

                            // The updated order overwrites the stored copy before the callback
                            // verifies it and starts payment handling.
                            PreferenceStore.saveOrder("google", param.toJSON());
							callback.verifyPayment(param);
							
							if(callback != null) callback.startPayment(param);
							break;
				        }
					}catch (JSONException e) {
						e.printStackTrace();
					}
				}
            }
            else{
            	if(callback != null) callback.notifyFailure(result.getMessage());
            }
            
            // Clears the in-flight flag for the product in the current paymentParam, after success
            // and failure alike.
            purchasingMap.put(paymentParam.getProductId(), false);
        }
    };

    /**
     * Waits one second on the main looper, then disposes the helper and builds a new one; when
     * that setup succeeds, pay runs again with the stored paymentParam.
     */
    private void reinitializeHelper(){
		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				setupDone = false;
				SdkLog.info("wallet dispose n setup...");
				helper.dispose();
				helper = new IabHelper(AppContext.getContext());
				helper.enableDebugLogging(true);
				helper.startSetup(new IabHelper.OnSetupListener() {
					@Override
					public void onSetupFinished(IabResult result) {
						if (!result.isSuccess()) {
							// A failed setup ends here without notice, and setupDone stays false.
							return;
						}
						if(helper == null) return;
						
						setupDone = true;
						pay(paymentParam);
					}
					
					@Override
					public void onSetupRetry() {
					}
				});
			}
		}, 1000);
	}
    
    /**
     * A product that was never recorded counts as not purchasing.
     */
    private boolean isPurchasing(String productId){
    	if(purchasingMap.containsKey(productId)){
    		return purchasingMap.get(productId);
    	}
    	
    	return false;
    }

    public void pay(PaymentParam paymentParam){
    	SdkLog.info("isGoogleIabSetupOK == " + isSetupDone() +
                ", isWalletPay == " + getWalletChecker().getAvailable() +
                ", isWalletInstall == " + getWalletChecker().isStoreInstalled());
    	
		// A second pay for a product whose flow is still running is ignored.
		if(isPurchasing(paymentParam.getProductId())){
			return;
		}
		
		this.paymentParam = paymentParam;
		// When the wallet is available, the store package must be installed and the helper must
		// use that package. If checkAndInstall returns false, pay stops here, and its listener
		// rebuilds the helper once the package is added. If the helper's package differs from the
		// store package, the helper is rebuilt and pay is retried.
		if(walletChecker.getAvailable()){
			if(walletChecker.checkAndInstall(new WalletInstaller.PackageAddedListener() {
				@Override
				public void onPackageAdded() {
					reinitializeHelper();
				}
			})) {
			}
			else{
				return;
			}

			if(!helper.getPackageName().equals(walletChecker.getStorePackage())){
				reinitializeHelper();
				return;
			}
		}

		if(isSetupDone()){
			// Each payment gets a random UUID as its order id. It is saved with the order before
			// the purchase screen opens, so consumeListener can find it later.
			String orderId = UUID.randomUUID().toString();

			try{
                Activity activity = AppContext.getCurrentActivity();

				this.paymentParam.setOrderId(orderId);
                PreferenceStore.saveOrder("google", this.paymentParam.toJSON());

                if(callback != null) callback.showMessage(this.paymentParam.getProductId());

                Intent intent = new Intent();
				// launchPurchase needs an activity and the current paymentParam, so it is expected
				// to run from the activity started here.
				intent.setComponent(new ComponentName(AppContext.getContext().getPackageName(), "com.quatetia.sdk.ui.MainActivity"));
				intent.putExtra("action_key", "GoogleIab");
				activity.startActivity(intent);
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		else{
            // If setup has not finished, onSetupDone is called instead of starting the payment.
            if(callback != null) callback.onSetupDone();
		}		
	}
	
	/**
	 * Marks the product as in flight and starts the flow with the order id as the last argument;
	 * the result reaches purchaseListener through onActivityResult.
	 */
	public void launchPurchase(Activity activity){
		purchasingMap.put(paymentParam.getProductId(), true);
		helper.launchPurchaseFlow(activity, paymentParam.getProductId(), RC_REQUEST, purchaseListener, paymentParam.getOrderId());
	}
}
