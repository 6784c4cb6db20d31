// Stand-in for the Play Store's billing service (the store can't be had here). It answers unpaid:
// its purchase screen ends without a purchase unless a test's own call to setPaying(true) makes
// it pay. A paid purchase is owned until consumed, and its token is what the stand-in API
// server's google-play-verify accepts for that order and product.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class StoreBillingService extends Service {
    static boolean paying;
    // purchase token -> purchase data JSON
    static final Map<String, String> owned = new LinkedHashMap<>();

    public static void setPaying(boolean pay) {
        paying = pay;
    }

    /** The purchase token that the store issues for an order (developer payload) and product. */
    public static String issueToken(String payload, String productId) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] digest = md5.digest(("play-store-stand-in:" + payload + ":" + productId).getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            // An item already owned still gets a buy intent here, where the Play Store answers 7,
            // already owned.
            Intent screen = new Intent(StoreBillingService.this, StoreScreenActivity.class)
                    .putExtra("sku", sku).putExtra("payload", developerPayload).putExtra("package", packageName);
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", 0);
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(StoreBillingService.this, 0, screen,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            return result;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle result = new Bundle();
            synchronized (owned) {
                result.putInt("RESPONSE_CODE", 0);
                result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(owned.values()));
                ArrayList<String> signatures = new ArrayList<>();
                // Fixed text, not signatures made with the store's key as the Play Store sends.
                for (int i = 0; i < owned.size(); i++) signatures.add("stand-in");
                result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            }
            return result;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (owned) {
                return owned.remove(purchaseToken) != null ? 0 : 8;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
