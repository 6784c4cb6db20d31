// Stand-in for the Play Store's purchase screen: it ends at once, cancelled, unless the billing
// stand-in was told to pay; then the product is bought and owned until consumed.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class StoreScreenActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        if (!StoreBillingService.paying) {
            result.putExtra("RESPONSE_CODE", 1);
            setResult(RESULT_CANCELED, result);
            finish();
            return;
        }
        String sku = getIntent().getStringExtra("sku");
        String payload = getIntent().getStringExtra("payload");
        String token = StoreBillingService.issueToken(payload, sku);
        JSONObject purchase = new JSONObject();
        try {
            purchase.put("orderId", "GPA." + UUID.randomUUID());
            purchase.put("packageName", getIntent().getStringExtra("package"));
            purchase.put("productId", sku);
            purchase.put("purchaseTime", System.currentTimeMillis());
            purchase.put("purchaseState", 0);
            purchase.put("developerPayload", payload);
            purchase.put("purchaseToken", token);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        synchronized (StoreBillingService.owned) {
            StoreBillingService.owned.put(token, purchase.toString());
        }
        result.putExtra("RESPONSE_CODE", 0);
        result.putExtra("INAPP_PURCHASE_DATA", purchase.toString());
        // The signature is a fixed string here, whereas the Play Store returns a Base64 RSA
        // signature of the purchase data made with the app's key.
        result.putExtra("INAPP_DATA_SIGNATURE", "stand-in");
        setResult(RESULT_OK, result);
        finish();
    }
}
