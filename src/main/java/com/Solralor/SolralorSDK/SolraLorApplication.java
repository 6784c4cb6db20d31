package com.Solralor.SolralorSDK;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.Solralor.SolraLorConfig;
import com.quatetia.sdk.QuatetiaSDK;

/**
 * Manifest meta-data is read into SolraLorConfig before the SDK starts, so every activity sees
 * filled-in values.
 */
public class SolraLorApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // This must run before initSDK, which reads SolraLorConfig.ClientId; swapping the two would
        // start the SDK with an empty client id.
        metaDataInit();
        
        /*初始化*/
        QuatetiaSDK.initSDK(this, SolraLorConfig.ClientId);
        QuatetiaSDK.getInstance().setSandbox(false);

        Log.i(SolraLorConfig.UnityTAG, "SDK init from application: " + SolraLorConfig.ClientId);
    }

    /*获取metaData*/
    private void metaDataInit() {
        try {
            ApplicationInfo appInfo = this.getPackageManager()
                    .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // A missing meta-data key becomes the text "null" through String.valueOf, not an empty
            // string.
            SolraLorConfig.appId = String.valueOf(appInfo.metaData.get("JH_APPID"));   // appid
            SolraLorConfig.acid = String.valueOf(appInfo.metaData.get("JH_ACID"));  // acid
            //渠道号
            SolraLorConfig.channelId = String.valueOf(appInfo.metaData.get("JH_CHANNEL_ID"));          // channelid
            SolraLorConfig.gameChannelId = String.valueOf(appInfo.metaData.get("JH_GAME_CHANNEL_ID"));// gamechannelid
            SolraLorConfig.ShopPrefix = String.valueOf(appInfo.metaData.get("SHOP_PREFIX"));// cashshopid
            SolraLorConfig.ClientId = String.valueOf(appInfo.metaData.get("Client_ID"));            // clientID
            
            Log.i(SolraLorConfig.UnityTAG, "SDK get meta data success");
        } catch (PackageManager.NameNotFoundException  e) {
            // If the lookup fails, all fields keep their empty defaults and the SDK is still
            // started with an empty client id.
            Log.i(SolraLorConfig.UnityTAG, "SDK get meta data fail, log: " + e.toString());
        }
    }
}
