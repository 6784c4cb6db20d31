/*
 * Builds, signs and sends one SDK API call, optionally reporting progress to an HttpCallback.
 * Builder collects URL-encoded parameters. startOutOfSelfThread runs either directly or through
 * run when the request is started as a thread. It merges the parameters with event, device and
 * session data in buildJson, signs the key-sorted values with the native encrypt, posts through
 * the shared HttpClient and parses the reply as JSON. The native library is loaded when the class
 * is first initialized, before any signing.
 */
package com.quatetia.sdk.network;

import android.content.Context;

import com.quatetia.sdk.app.AppContext;
import com.quatetia.sdk.utils.SdkLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequest extends Thread {
    private String url;
    private String extra;
    private HttpCallback httpCallback;
    private HashMap<String, String> postData;
    private String event;

    public void setHttpCallback(HttpCallback httpCallback) {
        this.httpCallback = httpCallback;
    }

    public HttpRequest(String url, String event, HashMap<String, String> data) {
        this.url = url;
        this.event = event;
        this.postData = data;
    }


    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getEvent() {
        return event;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public void run() {
        startOutOfSelfThread();
    }


    /**
     * Keeps the first value: a key that is already present is left unchanged.
     */
    private void addPostData(String key, String value) {
        if (postData.containsKey(key)) {
            return;
        }
        postData.put(key, value);
    }

    /**
     * Runs on the calling thread and returns the decoded reply, or null after any exception.
     * Callbacks fire in order: requestDidStart, then requestDidSuccess or requestDidFailed. An
     * exception thrown inside requestDidSuccess is also caught and reported through
     * requestDidFailed.
     */
    public String startOutOfSelfThread() {
        if (httpCallback != null) {
            httpCallback.requestDidStart(this);
        }
        // buildJson writes the event, device and session fields into postData itself, so the log
        // line below shows them too, though not the signature.
        String data = buildJson(postData, event);
        try {
            SdkLog.info(String.format("Sending request %s %s", url, map2JSONString(postData)));
            String response = HttpClient.getInstance().post(url, data);
            SdkLog.info(String.format("Response for %s\n%s", url, response));
            if (httpCallback != null) {
                httpCallback.requestDidSuccess(this, new JSONObject(response));
            }
            return response;
        } catch (Exception e) {
            e.printStackTrace();
            if (httpCallback != null) {
                httpCallback.requestDidFailed(this, e);
            }
            return null;
        }
    }

    static {
        System.loadLibrary("quatetia-lib");
    }

    public static native String encrypt(Context context, String[] keys, String[] values);

    private String map2JSONString(Map<String, String> map) {
        JSONObject object = new JSONObject();
        for (String key : map.keySet()) {
            try {
                object.put(key, map.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return object.toString();

    }

    /**
     * A null map is replaced by an empty one. The event and the device fields overwrite parameters
     * of the same name, and time is in Unix seconds. The six session fields are added only when
     * absent, so values the caller put explicitly win.
     */
    public static String buildJson(HashMap<String, String> param, String event) {
        if (param == null) {
            param = new HashMap<>();
        }
        param.put("event", event);
        HashMap<String, String> deviceInfo = SessionInfo.buildDeviceInfo();
        param.putAll(deviceInfo);
        param.put("time", "" + System.currentTimeMillis() / 1000);
        if (!param.containsKey("appId")) {
            param.put("appId", SessionInfo.appId);
        }
        if (!param.containsKey("accountId")) {
            param.put("accountId", SessionInfo.accountId);
        }
        if (!param.containsKey("serverId")) {
            param.put("serverId", SessionInfo.serverId);
        }
        if (!param.containsKey("serverName")) {
            param.put("serverName", SessionInfo.serverName);
        }
        if (!param.containsKey("roleId")) {
            param.put("roleId", SessionInfo.roleId);
        }
        if (!param.containsKey("roleName")) {
            param.put("roleName", SessionInfo.roleName);
        }

        // TreeMap orders keys by String natural order, so the arrays passed to encrypt are sorted,
        // with uppercase before lowercase. A key named signature is skipped so that the signature
        // never signs itself, and the arrays are one shorter when that key is present.
        TreeMap<String, String> postData = new TreeMap<>();
        postData.putAll(param);
        JSONObject postDataJson = new JSONObject();
        try {
            int arrayLength = postData.containsKey("signature") ? postData.size() - 1 : postData.size();
            String[] key = new String[arrayLength];
            String[] value = new String[arrayLength];
            int index = 0;
            for (String k : postData.keySet()) {
                if ("signature".equalsIgnoreCase(k)) continue;
                String v = postData.get(k);
                postDataJson.put(k, v);
                key[index] = k;
                value[index] = v;
                index++;
            }


            // The signature is computed natively over the key-sorted parameters
            String sign = encrypt(AppContext.getContext(), key, value).trim();
            postDataJson.put("signature", sign);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return postDataJson.toString();
    }


    public static final class Builder {
        private final String url;
        private final HashMap<String, String> params;
        private final String event;

        public Builder(String url, String event) {
            this.url = url;
            this.event = event;
            params = new HashMap<>();
        }

        public Builder addParam(String name, String value) {
            if (name == null) throw new NullPointerException("name == null");
            if (value == null) throw new NullPointerException("value == null");
            try {
                // Values are stored URL-encoded as UTF-8, so "a b@c" is signed and sent as
                // "a+b%40c"; fields that buildJson adds later stay unencoded.
                params.put(name, URLEncoder.encode(value, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return this;
        }

        public HttpRequest build() {
            return new HttpRequest(url, event, params);
        }
    }

}
