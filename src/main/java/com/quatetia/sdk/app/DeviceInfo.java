/*
 * Gathers device, app and install details from Android system services, the installed APK and
 * stored preferences, mostly returning empty strings when a lookup fails. The advertising ID and
 * channel name are cached in static fields, and getDeviceId persists a hash built from the package
 * name, Android ID and advertising ID. Most methods read through AppContext.getContext, so
 * AppContext.init must have run or the call throws.
 */
package com.quatetia.sdk.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.quatetia.sdk.utils.EncryptUtil;
import com.quatetia.sdk.utils.PreferenceStore;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class DeviceInfo
{
    /**
     * Cached only once non-empty; a failed fetch leaves it unset, so the next call retries.
     */
    private static String      advertisingId;
    private static String      channelName;

    /**
     * 获取谷歌广告标识
     */
    public static String getAdvertisingId() {
        if (!TextUtils.isEmpty(advertisingId))
            return advertisingId;
        try {
            // This Play services call blocks. Catching Error as well as Exception turns linkage or
            // service failures into an empty result instead of a crash.
            advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(AppContext.getContext()).getId();
            return advertisingId;
        }
        catch (Error e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 获取谷歌广告标识
     */
    public static String getAdvertisingIdString() {
        return getAdvertisingId();
    }
    

    /****************************************************************************
     * 
     * 其他设备信息
     *
     ***************************************************************************/

    public static String getAndroidId() {
        return Settings.Secure.getString(AppContext.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * 获取当前应用版本号
     */
    public static String getVersionCode() {
        String version = "";
        try {
            // versionCode is an int concatenated into a string, e.g. 42 becomes "42"; any failure
            // yields "".
            version = AppContext.getContext().getPackageManager().getPackageInfo(AppContext.getContext().getPackageName(), 0).versionCode + "";
        }
        catch (Exception e) {
            // ignore
        }
        return version;
    }

    /**
     * 获取当前应用版本名
     */
    public static String getVersionName() {
        String version = "";
        try {
            version = AppContext.getContext().getPackageManager().getPackageInfo(AppContext.getContext().getPackageName(), 0).versionName;
        }
        catch (Exception e) {
            // ignore
        }
        return version;
    }

    public static String getNetworkCountryIso() {
        TelephonyManager telephonyManager = (TelephonyManager) AppContext.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getNetworkCountryIso();
    }

    public static String getScreenResolution() {
        DisplayMetrics dm = AppContext.getContext().getResources().getDisplayMetrics();
        // Width then height in pixels, e.g. "1080x2340".
        return dm.widthPixels + "x" + dm.heightPixels;
    }

    public static String getLocale() {
        return AppContext.getContext().getResources().getConfiguration().locale.toString();
    }

    @SuppressLint("MissingPermission")
    public static String getNetworkType() {
        // Only a Wi-Fi connection sets a non-empty value; every other path, including an
        // exception, returns "".
        String netType = "";
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo == null) {
                // 防止网络不可用导致空指针异常
                return "";
            }
            int nType = networkInfo.getType();
            if (nType == ConnectivityManager.TYPE_MOBILE) {
                Cursor cur = AppContext.getContext().getContentResolver().query(Uri.parse("content://telephony/carriers/preferapn"), null, null, null, null);
                if (cur != null) {
                    try {
                        cur.moveToFirst();
                        String proxyStr = cur.getString(cur.getColumnIndex("user"));
                        TextUtils.isEmpty(proxyStr);
                    } finally {
                        // Closing in finally releases the cursor even when the column lookup
                        // throws.
                        cur.close();
                    }
                }
            }
            else if (nType == ConnectivityManager.TYPE_WIFI) {
                netType = "WIFI";
            }
        }
        catch (Exception e) {

        }
        return netType;
    }

    public static String getSimOperator() {
        TelephonyManager telManager = (TelephonyManager) AppContext.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        int simState = telManager.getSimState();
        String result = "";
        // The operator code is read only when the SIM reports ready; otherwise "" is returned.
        if (simState == TelephonyManager.SIM_STATE_READY) {
            result = telManager.getSimOperator();
            result = result == null ? "" : result;
        }
        return result;
    }

    public static String getChannelName() {
        // Any non-null value, including "", is reused without rescanning the APK.
        if (channelName != null) {
            return channelName;
        }

        try {
            // Scans the installed APK's entries for a marker file whose name carries the channel
            // after a fixed prefix; the first match wins.
            ZipFile zipFile = new ZipFile(AppContext.getContext().getApplicationInfo().sourceDir);
            Enumeration<?> entries = zipFile.entries();

            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                String name = entry.getName();
                if (name.startsWith("META-INF/YZW_")) {
                    // 13 is the length of "META-INF/YZW_", so "META-INF/YZW_abc" gives "abc".
                    channelName = name.substring(13, name.length());
                    break;
                }
                else if (name.startsWith("/META-INF/YZW_")) {
                    // 14 also skips the leading slash, so "/META-INF/YZW_abc" gives "abc".
                    channelName = name.substring(14, name.length());
                    break;
                }
            }
            zipFile.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        if (TextUtils.isEmpty(channelName)) {
            // Falls back to a stored JSON value when no marker entry exists or the scan failed.
            channelName = PreferenceStore.getStoredJsonValue("customerChannelName");
        }

        // Guards against a null fallback; a null channelName also makes the next call scan the APK
        // again.
        return TextUtils.isEmpty(channelName) ? "" : channelName;
    }

    /**
     * 获取渠道campaign
     */
    public static String getCampaign() {
        String referrerPref = "campaign";
        // A stored "campaign" preference takes priority, and a stored empty string is returned as
        // is because only null triggers the manifest fallback.
        String campaign = PreferenceStore.getString(referrerPref, null);
        if (campaign == null) {
            String metaCampaign = getMetaDataString(AppContext.getContext(), "OKGAME_CAMPAIGN");
            // getMetaDataString never returns null, so the length check is what catches a missing
            // OKGAME_CAMPAIGN entry and turns it into "other".
            if (metaCampaign == null || metaCampaign.length() == 0) {
                metaCampaign = "other";
            }
            return metaCampaign;
        }
        return campaign;
    }

    public static String getMetaDataString(Context context, String key) {
        String value = null;
        Bundle metaData = getMetaData(context);
        if (metaData != null) {
            value = metaData.getString(key);
        }
        // Missing metadata and a missing key both become "", so callers cannot tell them apart.
        return (value == null) ? "" : value;
    }


    /**
     * Returns null for a null context or an unknown package name.
     */
    private static Bundle getMetaData(Context context) {
        Bundle metaData = null;
        if (context == null) {
            return metaData;
        }
        PackageManager mgr = context.getPackageManager();
        try {
            ApplicationInfo appInfo = mgr.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo != null) {
                metaData = appInfo.metaData;
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return metaData;
    }

    public static String getDeviceId() {
        Context ctx = AppContext.getContext();
        String deviceIDPref = "akljqwerlewkrjads";
        // Once stored, the ID is never recomputed. It stays fixed even if the Android ID or
        // advertising ID changes later, and an empty advertising ID at first use still yields a
        // hash of the other two parts that is then persisted.
        String deviceId = PreferenceStore.getString(deviceIDPref, "");
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = EncryptUtil.md5(ctx.getPackageName() + getAndroidId() + getAdvertisingIdString());
            PreferenceStore.setString(deviceIDPref, deviceId);
        }
        return deviceId;
    }

    /**
     * Returns 1 when any check matches: test-keys build tags or /system/xbin/su on a non-emulator,
     * or /system/app/Superuser.apk on any device; otherwise returns 0.
     */
    public static int getRootStatus() {
        boolean isEmulator = isEmulator();
        String buildTags = Build.TAGS;
        if (!isEmulator && buildTags != null && buildTags.contains("test-keys")) {
            return 1;
        }

        if ((new File("/system/app/Superuser.apk")).exists()) {
            return 1;
        }
        else {
            File file = new File("/system/xbin/su");
            if (!isEmulator && file.exists()) {
                return 1;
            }
        }
        return 0;
    }


    /**
     * 判断是否为模拟器
     */
    private static boolean isEmulator() {
        // && binds tighter than ||, so BRAND and DEVICE must both start with "generic" for the
        // first clause, while every other test matches on its own.
        return Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic") || Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown") || Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu") || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for x86") || Build.MANUFACTURER.contains("Genymotion")
                || Build.PRODUCT.contains("sdk_google") || Build.PRODUCT.contains("google_sdk") || Build.PRODUCT.contains("sdk") || Build.PRODUCT.contains("sdk_x86")
                || Build.PRODUCT.contains("vbox86p") || Build.PRODUCT.contains("emulator") || Build.PRODUCT.contains("simulator");
    }

}
