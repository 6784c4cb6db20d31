/*
 * Holds process-wide session values and gathers the device fields added to each request built
 * through buildJson. The static fields start as empty strings and are read by
 * HttpRequest.buildJson only for keys the request lacks. buildDeviceInfo builds a fresh map on
 * each call, and its entries overwrite request parameters of the same name.
 */
package com.quatetia.sdk.network;

import android.os.Build;

import com.quatetia.sdk.app.AppContext;
import com.quatetia.sdk.app.DeviceInfo;

import java.util.HashMap;

public class SessionInfo {
    public static String appId = "";
    public static String accountId = "";
    public static String serverName = "";
    public static String serverId = "";
    public static String roleId = "";
    public static String roleName = "";

    /**
     * Needs AppContext to hold a context, since getPackageName is called on it. The platform and
     * versionType values are fixed strings, and the rest come from Build and DeviceInfo.
     */
    public static HashMap<String, String> buildDeviceInfo() {
        HashMap<String, String> map = new HashMap<>();
        map.put("model", Build.MODEL);
        map.put("imei", DeviceInfo.getAdvertisingIdString());
        map.put("androidid", DeviceInfo.getAndroidId());
        map.put("appVersionCode", DeviceInfo.getVersionCode());
        map.put("appVersionName", DeviceInfo.getVersionName());
        map.put("sysVersionCode", "" + Build.VERSION.SDK_INT);
        map.put("sysVersionName", Build.VERSION.RELEASE);
        map.put("language", DeviceInfo.getLocale());
        map.put("screenSize", DeviceInfo.getScreenResolution());
        map.put("package", AppContext.getContext().getPackageName());
        map.put("gid", DeviceInfo.getAdvertisingId());
        map.put("campaign", DeviceInfo.getCampaign());
        map.put("netType", DeviceInfo.getNetworkType());
        map.put("phoneMnc", DeviceInfo.getSimOperator());
        map.put("countryCode", DeviceInfo.getNetworkCountryIso());
        map.put("platform", "android");
        map.put("channel", DeviceInfo.getChannelName());
        map.put("customerId", DeviceInfo.getDeviceId());
        map.put("versionType", "sdkvendor");
        map.put("isRooted", String.valueOf(DeviceInfo.getRootStatus()));
        return map;
    }


}
