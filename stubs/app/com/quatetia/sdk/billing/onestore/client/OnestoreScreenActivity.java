// Stand-in for ONE store's purchase and login screens: the login one logs the device's ONE store
// account in; the purchase one ends cancelled unless the client stand-in was told to pay.
package com.quatetia.sdk.billing.onestore.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class OnestoreScreenActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        if (request.getBooleanExtra("login", false)) {
            OnestoreClient.loggedIn = true;
            setResult(RESULT_OK);
        } else if (OnestoreClient.paying) {
            String token = OnestoreClient.buy(request.getStringExtra("productId"), request.getStringExtra("payload"));
            setResult(RESULT_OK, new Intent().putExtra("token", token));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
