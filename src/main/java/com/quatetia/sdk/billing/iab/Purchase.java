package com.quatetia.sdk.billing.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it. getOrderId() is the developer payload, that is the SDK's own
 * order id; getTransactionId() is the store's order id.
 */
public class Purchase {
   String mOriginalJson;
   String mSignature;
   String mStoreOrderId;
   String mSku;
   String mDeveloperPayload;
   String mToken;

   public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
      mOriginalJson = jsonPurchaseInfo;
      mSignature = signature;
      // Invalid JSON throws, and callers report it as a bad response or a failed query.
      JSONObject o = new JSONObject(mOriginalJson);
      mStoreOrderId = o.optString("orderId");
      mSku = o.optString("productId");
      mDeveloperPayload = o.optString("developerPayload");
      // "token" is preferred over "purchaseToken"; with neither present the token is "".
      mToken = o.optString("token", o.optString("purchaseToken"));
   }

   public String getOrderId() { return mDeveloperPayload; }
   public String getTransactionId() { return mStoreOrderId; }
   public String getSku() { return mSku; }
   /**
    * consumeAsync sends this token to the store.
    */
   public String getToken() { return mToken; }
   public String getSignature() { return mSignature; }

   @Override
   public String toString() { return "PurchaseInfo:" + mOriginalJson; }
}
