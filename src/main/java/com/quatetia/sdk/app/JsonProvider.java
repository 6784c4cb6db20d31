/*
 * Contract for objects that can serialize themselves into an org.json JSONObject.
 */
package com.quatetia.sdk.app;

import org.json.JSONObject;

public interface JsonProvider{
    /**
     * 将对象转化为json
     */
    public JSONObject toJson();
}
