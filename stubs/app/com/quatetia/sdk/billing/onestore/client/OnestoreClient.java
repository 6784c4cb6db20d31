// Stand-in for ONE store's purchase client (the client and the store can't be had here). It
// connects at once and answers unpaid: its purchase screen ends without a purchase unless a test's
// own call to setPaying(true) makes it pay; setLoggedIn(false), also test only, makes a purchase
// ask for the ONE store login. A paid purchase is owned until consumed, and its token is what the
// stand-in API server's onestore-verify accepts for that order and product.
package com.quatetia.sdk.billing.onestore.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class OnestoreClient {
    static boolean paying;
    static boolean loggedIn = true;
    static final Map<String, PurchaseData> owned = new LinkedHashMap<>();

    private final Handler main = new Handler(Looper.getMainLooper());
    private PurchaseListener purchaseListener;

    public interface ConnectionListener {
        void onConnected();

        void onDisconnected();

        void onError();
    }

    public interface PurchaseListener {
        void onSuccess(PurchaseData purchaseData);

        void onError(PurchaseError error);

        void onServiceUnavailable();

        void onInvalidCaller();

        void onUpdateRequired();
    }

    public interface ConsumeListener {
        void onSuccess(PurchaseData purchaseData);

        void onUpdateRequired();

        void onError(PurchaseError error);

        void onServiceUnavailable();

        void onInvalidCaller();
    }

    public interface RestoreListener {
        void onError(PurchaseError error);

        void onServiceUnavailable();

        void onInvalidCaller();

        void onUpdateRequired();
    }

    public interface InventoryListener {
        void onSuccess(List<PurchaseData> purchases, String nextPage);

        void onServiceUnavailable();

        void onError(PurchaseError error);

        void onInvalidCaller();

        void onUpdateRequired();
    }

    /**
     * Both arguments are ignored in this stub, whereas ONE store's client uses the public key to
     * check purchase signatures.
     */
    public OnestoreClient(Context context, String publicKey) {
    }

    public static void setPaying(boolean pay) {
        paying = pay;
    }

    public static void setLoggedIn(boolean login) {
        loggedIn = login;
    }

    /** The purchase token that the store issues for an order (developer payload) and product. */
    public static String issueToken(String payload, String productId) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest(("one-store-stand-in:" + payload + ":" + productId).getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Here onConnected is always posted and onDisconnected and onError are never called, whereas
     * ONE store's client reports the outcome of binding to the ONE store service.
     */
    public void setConnectionListener(final ConnectionListener listener) {
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onConnected();
            }
        });
    }

    public void launchPurchaseFlow(int apiVersion, Activity activity, int requestCode, String productId,
                                   String productName, String productType, String devPayload, String gameUserId,
                                   boolean promotionApplicable, PurchaseListener listener) {
        if (!loggedIn) {
            listener.onError(PurchaseError.RESULT_NEED_LOGIN);
            return;
        }
        purchaseListener = listener;
        activity.startActivityForResult(new Intent(activity, OnestoreScreenActivity.class)
                .putExtra("productId", productId).putExtra("payload", devPayload), requestCode);
    }

    public void startRestoreFlow(int apiVersion, Activity activity, int requestCode, RestoreListener listener) {
        activity.startActivityForResult(new Intent(activity, OnestoreScreenActivity.class)
                .putExtra("login", true), requestCode);
    }

    public void handleActivityResult(Intent data) {
        PurchaseListener listener = purchaseListener;
        purchaseListener = null;
        if (listener == null) {
            return;
        }
        String token = data == null ? null : data.getStringExtra("token");
        PurchaseData purchase;
        synchronized (owned) {
            purchase = token == null ? null : owned.get(token);
        }
        if (purchase == null) {
            listener.onError(PurchaseError.RESULT_USER_CANCELED);
        } else {
            listener.onSuccess(purchase);
        }
    }

    /** Called by the purchase screen when the stand-in pays. */
    static String buy(String productId, String payload) {
        String token = issueToken(payload, productId);
        PurchaseData purchase = new PurchaseData("ONESTORE." + UUID.randomUUID(), UUID.randomUUID().toString(),
                productId, payload, token);
        synchronized (owned) {
            owned.put(token, purchase);
        }
        return token;
    }

    public void consumeItem(int apiVersion, final PurchaseData purchaseData, final ConsumeListener listener) {
        final boolean wasOwned;
        synchronized (owned) {
            wasOwned = owned.remove(purchaseData.getToken()) != null;
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                if (wasOwned) {
                    listener.onSuccess(purchaseData);
                } else {
                    listener.onError(PurchaseError.RESULT_ITEM_NOT_OWNED);
                }
            }
        });
    }

    public void queryInventory(int apiVersion, String productType, final InventoryListener listener) {
        final List<PurchaseData> purchases;
        synchronized (owned) {
            purchases = new ArrayList<>(owned.values());
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(purchases, "");
            }
        });
    }

    public static void showUpdateDialog(Activity activity) {
        new AlertDialog.Builder(activity).setMessage("ONE store needs an update.")
                .setPositiveButton(android.R.string.ok, null).show();
    }
}
