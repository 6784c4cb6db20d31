/*
 * Reads a login reply's data object once and exposes its fields read-only. toJson writes the same
 * four keys the constructor reads, so new SdkUser(user.toJson()) gives back the same values.
 * Missing keys read as "", or as 0 for isRegister.
 */
package com.quatetia.sdk;

import com.quatetia.sdk.app.JsonProvider;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account that a login reply's "data" describes; saved as JSON for the quick login after a
 * restart.
 */
public class SdkUser implements JsonProvider {

    private String accountId;
    private String token;
    private String email;
    private int isRegister;

    public SdkUser(JSONObject data) {
        accountId = data.optString("accountId");
        token = data.optString("token");
        email = data.optString("email");
        isRegister = data.optInt("isRegister");
    }

    public String getAccountId() {
        return accountId;
    }

    public String getToken() {
        return token;
    }

    public String getEmail() {
        return email;
    }

    public int getIsRegister() {
        return isRegister;
    }

    @Override
    public JSONObject toJson() {
        JSONObject data = new JSONObject();
        try {
            data.put("accountId", accountId);
            data.put("token", token);
            data.put("email", email);
            data.put("isRegister", isRegister);
        } catch (JSONException e) {
            // put only throws for a null key or a non-finite number, and neither occurs with these
            // keys and values. Even so, whatever was built is still returned.
            e.printStackTrace();
        }
        return data;
    }
}
