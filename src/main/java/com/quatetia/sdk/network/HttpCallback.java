/*
 * Receives one HttpRequest's lifecycle: its start, success with the parsed JSON reply, or failure
 * with its exception.
 */
package com.quatetia.sdk.network;

import org.json.JSONObject;

public interface HttpCallback {

    void requestDidStart(HttpRequest request);

    void requestDidSuccess(HttpRequest request, JSONObject result);

    void requestDidFailed(HttpRequest request, Exception e);

}
