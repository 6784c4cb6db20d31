package com.Solralor;

/**
 * Holds the values SolraLorApplication reads from manifest meta-data at process start. They stay
 * empty until then.
 */
public class SolraLorConfig {
    //get from Application
    public static String appId = "";                //app id
    public static String acid = "";                 //account center id
    public static String channelId = "";            //渠道ID
    public static String gameChannelId = "";        //游戏渠道ID
    public static String ShopPrefix = "";             //商品ID前缀
    public static String ClientId = "";              //SDK client id

    public static String UnityTAG = "SolraLorUnityActivity";
    public boolean isRequestWriteExternalStorage = false;
}
