/*
 * Bridges a Unity game to the account and payment SDK and to device services. Unity calls the
 * public methods with JSON strings, and results go back through UnitySendMessage to one
 * GameObject. Startup waits for storage permission: onCreate, onRequestPermissionsResult and
 * onRestart each lead to StartMainActivity, which registers the SDK listeners, creates the
 * recorder and tracks a first_open event. Login has two steps: login() stores the server URL and
 * platform and opens the SDK login view. When the SDK reports success, its token is posted to that
 * URL, and only a resultCode of 200 sends LoginSus to Unity. The remaining methods parse JSON
 * fields and pass them to the SDK, the logs, or the notification, clipboard and recording helpers.
 */
package com.Solralor.SolralorSDK;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;

import com.Solralor.SolraLorConfig;
import com.Solralor.SolralorUtils.AsyncToServer;
import com.Solralor.SolralorUtils.ClipboardTools;
import com.Solralor.SolralorUtils.CommonTool;
import com.Solralor.SolralorUtils.IServerCallback;
import com.Solralor.SolralorUtils.MediaRecorderUtil;
import com.Solralor.SolralorUtils.NotificationData;
import com.Solralor.SolralorUtils.NotificationUtil;
import com.Solralor.SolralorUtils.PermissionUtils;
import com.quatetia.sdk.QuatetiaSDK;
import com.quatetia.sdk.PaymentParam;
import com.quatetia.sdk.SdkUser;
import com.quatetia.sdk.interf.AccountListener;
import com.quatetia.sdk.interf.PaymentListener;
import com.tencent.bugly.crashreport.CrashReport;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SolraLorUnityActivity extends UnityPlayerActivity {

    /**
     * Every sendCallback goes to this GameObject name, and the constants below are method names on
     * it, so both must match the objects and scripts in the Unity scene.
     */
    private static final String CALLBACK_GAMEOBJECT_NAME = "JunhaiSDK";    //与手机交互的GameObject
    private static final String CALLBACK_PAYBACK = "PayBack";    //接收手机充值结果
    private static final String CALLBACK_LoginSus = "LoginSus";    //接收手机登录结果
    private static final String CALLBACK_LoginFail = "LoginFail";    //接收手机登录结果
    private static final String CALLBACK_LOGOUT = "LogOut";        //接收手机登出消息
    private static final String CALLBACK_SHOWEXITUI = "ShowExitUI";    //展示退出界面
    /**
     * This tag differs from SolraLorConfig.UnityTAG and is used only by the permission and
     * onRestart logs, so a logcat filter on one tag misses the other's lines.
     */
    private static final String UnityTAG = "JunHaiUnityActivity";

    /**
     * Only 901 is acted on in onRequestPermissionsResult; an answer to the 902 audio request is
     * just logged there, and recording has to be started again from Unity.
     */
    private static final int CODE_WRITE_EXTERNAL_STORAGE = 901;
    private static final int CODE_RECORD_AUDIO = 902;

    /**
     * Filled on the first getKeyboardHeight call and reused for every later call.
     */
    private DisplayMetrics mDisplayMetrics;

    /**
     * Set from the SDK account id in didLoginSuccess and cleared in didLogout; the server reply
     * handler reads the field when the reply arrives, not when the request was sent.
     */
    private String userId;  //账号中心id

    /**
     * Both are overwritten by login(); until then the request would use an empty URL and the
     * platform "Android".
     */
    private String loginUrl = "";
    private String platform = "Android";

    /**
     * True only after the user permanently denied storage and was sent to the settings screen, so
     * onRestart knows to check again when the user returns.
     */
    private boolean isRequestWriteExternalStorage = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Crash reporting starts before the permission branch, so it covers both the granted path
        // and the path that waits for the user.
        CrashReport.initCrashReport(getApplicationContext());
        // checkPermission returns PERMISSION_GRANTED (0) for granted and 1 when the user may be
        // asked again. Any other value means the user must enable the permission in settings.
        if(PermissionUtils.checkPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
            // Storage is already granted, so the game starts at once without a dialog.
            StartMainActivity();
        }else{
            // Startup now continues in onRequestPermissionsResult, or in onRestart after a trip to
            // the settings screen.
            PermissionUtils.requestPermissions(this,Manifest.permission.WRITE_EXTERNAL_STORAGE,CODE_WRITE_EXTERNAL_STORAGE);
        }
    }

    /*开启游戏主界面*/
    private void StartMainActivity(){
        // mRecorder is null until this runs, so the recording methods depend on storage permission
        // having been granted first. Once it has run, onRestart checks nothing more.
        isRequestWriteExternalStorage = false;
        sdkInit();      //初始化

        mRecorder = new MediaRecorderUtil();
        trackEvent("first_open");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        //处理请求权限结果
        Log.d(UnityTAG,"onRequestPermissionsResult:"+requestCode);
        // Results come as parallel arrays, with grantResults[i] belonging to permissions[i], so
        // each requested permission is checked by its index.
        if(CODE_WRITE_EXTERNAL_STORAGE == requestCode) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                if(PermissionUtils.checkPermissionResult(grantResults[i])) {
                    // Only the storage permission starts the game; any other permission granted in
                    // the same result is only logged.
                    if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        StartMainActivity();
                    }
                    Log.d(UnityTAG,"权限"+permissions[i]+"申请成功");
                }else{
                    // When the user may be asked again, the dialog is shown again at once, so it
                    // keeps returning until the permission is granted or permanently refused.
                    if(1 == PermissionUtils.checkPermission(this,permission)) {//可以再次请求
                        PermissionUtils.requestPermissions(this, permissions[i], CODE_WRITE_EXTERNAL_STORAGE);
                    }else{      //拒绝请求了  引导用户手动开启
                        // The flag must be set before leaving for settings, because onRestart is
                        // the only place that sees the user come back.
                        isRequestWriteExternalStorage = true;
                        PermissionUtils.gotoPermission(this);
                    }
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d(UnityTAG,"onRestart, isRequestWriteExternalStorage:"+isRequestWriteExternalStorage);
        // An ordinary return from the background skips this block; only a return from the settings
        // screen re-checks the permission.
        if(isRequestWriteExternalStorage) {
            int per = PermissionUtils.checkPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Log.d(UnityTAG,"onCreate:"+per);
            // StartMainActivity clears the flag, so this branch runs once per return from
            // settings.
            if (per == PackageManager.PERMISSION_GRANTED) {
                StartMainActivity();
            }else{
                // The flag stays true here, and the answer to the new dialog arrives in
                // onRequestPermissionsResult.
                if(1 == per){    //再次请求权限
                    PermissionUtils.requestPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, CODE_WRITE_EXTERNAL_STORAGE);
                }else{      //拒绝请求了  引导用户手动开启
                    // Still refused: send the user to settings again, and the flag stays true, so
                    // the next return checks once more.
                    PermissionUtils.gotoPermission(this);
                }
            }
        }
    }

    /**
     * 初始化SDK
     */
    private void sdkInit() {
        //登录和登出回调
        QuatetiaSDK.getInstance().setAccountListener(new AccountListener() {
            // The SDK login is only the first step. The account id and token are sent to the game
            // server, and Unity hears of the login only from the server's reply. The clientid
            // field carries SolraLorConfig.appId; for example appId "100" and user "a b" give
            // "clientid=100&userid=a%20b&token=…&platform=Android".
            @Override
            public void didLoginSuccess(final SdkUser data) {

                // SDK登入成功后才有userId
                userId = data.getAccountId();
                Log.i(SolraLorConfig.UnityTAG, "DidLoginSuccess");

                /*登录后及时进行二次登录*/
                //传递参数
                String params = "clientid="+ Uri.encode(SolraLorConfig.appId)+"&userid="+Uri.encode(userId)+"&token="+Uri.encode(data.getToken())+
                        "&platform="+Uri.encode(platform);
                Log.i(SolraLorConfig.UnityTAG, "login to server: " + loginUrl);

                // loginUrl and platform come from the last login() call. If the SDK reports a
                // login before login() has run, the request goes to an empty URL.
                new AsyncToServer(loginUrl, params, new IServerCallback() {
                    @Override
                    public void onServerCallback(String data) {
                        Log.i(SolraLorConfig.UnityTAG, "SDK twice login success");
                        Log.i(SolraLorConfig.UnityTAG, "receive data: " + data);

                        // 登录成功返回
                        try {
                            // The reply must be JSON with an integer resultCode. Non-JSON text or
                            // a missing field lands in the catch and is sent to Unity as LoginFail
                            // with the raw reply.
                            JSONObject object = new JSONObject(data);
                            int resultCode = object.getInt("resultCode");
                            if(200 == resultCode)//服务器二次登录成功
                            {
                                // Unity receives, for example,
                                // {"uid":"u1","channel_id":"c","game_channel_id":"g","game_id":"100"},
                                // the same keys getSdkInfo returns plus uid.
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("uid",userId);
                                jsonObject.put("channel_id",SolraLorConfig.channelId);
                                jsonObject.put("game_channel_id",SolraLorConfig.gameChannelId);
                                jsonObject.put("game_id",SolraLorConfig.appId);
                                sendCallback(CALLBACK_LoginSus, jsonObject.toString());
                                Log.i(SolraLorConfig.UnityTAG, "uid: "+userId+"channel_id: "+SolraLorConfig.channelId+
                                        "game_channel_id: "+SolraLorConfig.gameChannelId+"game_id: "+SolraLorConfig.appId);
                                trackEvent("login_in");
                            }else//服务器二次登录失败
                            {
                                // The raw server reply is passed through so the Unity side can
                                // read whatever error fields the server sent.
                                sendCallback(CALLBACK_LoginFail, data);
                            }
                        } catch (JSONException e) {
                            sendCallback(CALLBACK_LoginFail, data);
                            Log.i(SolraLorConfig.UnityTAG, e.toString());
                        }
                    }
                }).start();
            }

            @Override
            public void didLogout() {
                // Cleared so that a later server reply or message cannot carry the previous
                // account id.
                userId = null;
                Log.i(SolraLorConfig.UnityTAG, "DidLogout");
                sendCallback(CALLBACK_LOGOUT);
            }
        });

        // Of these callbacks, only paymentFailed and paymentSuccess reach Unity, both as PayBack
        // with intResult 0 or 1; the other three only log.
        QuatetiaSDK.getInstance().setPaymentListener(new PaymentListener() {
            @Override
            public void setupHelperFailed() {
                //GooglePlay Init失败时，SDK不能进行购买
                Log.i(SolraLorConfig.UnityTAG, "GooglePlay InAppBilling Init failed");
            }

            @Override
            public void paymentStart(String productID) {
                // 订单开始，其中productID为传入的商品ID
                Log.i(SolraLorConfig.UnityTAG, "SDK buy start, productId: " + productID);
            }

            @Override
            public void paymentFailed(String log) {
                //订单失败，收到失败回调
                Log.i(SolraLorConfig.UnityTAG, "SDK buy Failed, Log: " + log);
                // Unity gets only the 0 flag; the SDK's failure text stays in the log.
                sendCallback(CALLBACK_PAYBACK, "{\"intResult\" : 0}");
            }

            @Override
            public void paymentSuccess(final String log) {
                //订单成功
                Log.i(SolraLorConfig.UnityTAG, "SDK buy success, productId: " + log);
                sendCallback(CALLBACK_PAYBACK, "{\"intResult\" : 1}");
                // The purchase event is tracked after Unity is told, with the same fixed score map
                // as every other event.
                trackEvent("purchase");
            }

            @Override
            public void otherPaymentFinish() {
                Log.i(SolraLorConfig.UnityTAG, "SDK buy finish");
            }
        });
    }

    /**
     * 登录
     */
    public void login(String params) {
        try {
            //{“loginUrl” : “loginUrl”, “platform” : “platform”}
            JSONObject obj = new JSONObject(params);
            // loginUrl is assigned before platform is read, so a missing platform key keeps the
            // new URL, leaves the old platform and skips the login view.
            loginUrl = obj.getString("loginUrl");
            platform = obj.getString("platform");

            Log.i(SolraLorConfig.UnityTAG, "SDK start login");
            //登录接口，可以开始登入SDK
            QuatetiaSDK.getInstance().popLoginView();

        } catch (JSONException e) {
            Log.i(SolraLorConfig.UnityTAG + "->login", params);
            Log.i(SolraLorConfig.UnityTAG + "->login", e.toString());
        }
    }

    /**
     * 登出
     */
    public void logout(String params) {
        // The logout call runs on the UI thread; the LogOut message to Unity comes from the
        // account listener's didLogout, not from this method.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i(SolraLorConfig.UnityTAG, "SDK start logout");
                QuatetiaSDK.getInstance().logout();
            }
        });
    }

    /**
     * 退出游戏界面
     */
    public void exit(String params) {
        // No exit dialog is shown on the Java side; Unity is told to show its own exit UI.
        Log.i(SolraLorConfig.UnityTAG, "channel has not exit ui");
        sendCallback(CALLBACK_SHOWEXITUI);
    }

    /**
     * 获取SDK渠道/游戏渠道/AppID等信息
     */
    public String getSdkInfo(String params) {
        // Returns the three config values as JSON; the empty string is returned only if a put
        // throws.
        JSONObject obj = new JSONObject();
        try {
            obj.put("channel_id", SolraLorConfig.channelId);
            obj.put("game_channel_id", SolraLorConfig.gameChannelId);
            obj.put("game_id", SolraLorConfig.appId);

            return obj.toString();
        } catch (JSONException e) {
            Log.i(SolraLorConfig.UnityTAG + "->getSdkInfo", e.toString());
        }

        return "";
    }

    private PaymentParam getPaymentParam(String productId, String amount, String currency, String extra) {
        return new PaymentParam(productId,amount,currency,extra);
    }


    /**
     * 充值
     */
    public void buy(String params) {
        try {
            //{"strShopId2":"shopid", "amount":"amount", "currency":"currency","extra":"extra"}
            JSONObject obj = new JSONObject(params);

            // The product id sent to the SDK is ShopPrefix plus strShopId2, so prefix "com.game."
            // and id "gem1" give "com.game.gem1". All four keys must be present, or paymentDefault
            // is never called, and the result arrives later through the payment listener.
            PaymentParam param = getPaymentParam(SolraLorConfig.ShopPrefix + obj.getString("strShopId2"),
                    obj.getString("amount"),
                    obj.getString("currency"),
                    obj.getString("extra"));

            Log.i(SolraLorConfig.UnityTAG, "order info -> id: " + SolraLorConfig.ShopPrefix + obj.getString("strShopId2") + "  money: " + obj.getString("amount")
                    + "currency: " + obj.getString("currency") + "extra: " + obj.getString("extra"));

            QuatetiaSDK.getInstance().paymentDefault(param);
        } catch (JSONException e) {
            Log.i(SolraLorConfig.UnityTAG + "->buy", e.toString());
        }
    }


    /**
     * 角色选择服务器
     */
    public void selectGameServer(String params) {
        try {
            //{"intServerId":"serverid", "strServerName":"servername"}
            JSONObject obj = new JSONObject(params);
            // getString also turns a numeric JSON value into text, so intServerId may be sent as a
            // number or as a string.
            Log.i(SolraLorConfig.UnityTAG, "selectServer Info -> serverId:" + obj.getString("intServerId")
                    + "severName: " + obj.getString("strServerName"));
            QuatetiaSDK.getInstance().selectGameServer(obj.getString("intServerId"), obj.getString("strServerName"));
        } catch (JSONException e) {
            Log.i(SolraLorConfig.UnityTAG + "->selectGameServer", e.toString());
        }
    }

    /**
     * 角色创建
     */
    public void createGameRole(String params) {
        try {
            //{"intRoleId":"roleid", "strRoleName":"rolename"}
            JSONObject obj = new JSONObject(params);
            // As with the server id, a numeric intRoleId is read as its text form.
            String roleId = obj.getString("intRoleId");
            String roleName = obj.getString("strRoleName");
            Log.i(SolraLorConfig.UnityTAG, "createGameRole Info -> roleID:" + obj.getString("intRoleId")
                    + "roleName: " + obj.getString("strRoleName"));
            QuatetiaSDK.getInstance().createGameRole(roleId, roleName);
            // The event name contains a space, unlike the other fixed event names.
            trackEvent("create role");
        } catch (JSONException e) {
            Log.i(SolraLorConfig.UnityTAG + "->createGameRole", e.toString());
        }
    }

    /**
     * 玩家进入游戏
     */
    public void enterGame(String params) {
        try {
            //{"intRoleId":"roleid", "strRoleName":"rolename", "intRoleLv":"rolelv"}
            JSONObject obj = new JSONObject(params);
            String roleId = obj.getString("intRoleId");
            String roleName = obj.getString("strRoleName");
            // getInt accepts a number or a numeric string such as "12"; any other value throws,
            // and enterGame is not called.
            int roleLv = obj.getInt("intRoleLv");
            QuatetiaSDK.getInstance().enterGame(roleId, roleName, roleLv);
        } catch (JSONException e) {
            Log.i(SolraLorConfig.UnityTAG + "->enterGame", e.toString());
        }
    }

    /**
     * 角色等级提升
     */
    public void roleLevelUpgrade(String params) {
        try {
            //{"intRoleLv":"rolelv"}
            JSONObject obj = new JSONObject(params);
            int roleLv = obj.getInt("intRoleLv");
            QuatetiaSDK.getInstance().roleLevelUpgrade(roleLv);
            // One event name per level, for example level 5 gives "rolelevel5".
            trackEvent(String.format("rolelevel%d", roleLv));
        } catch (JSONException e) {
            Log.i(SolraLorConfig.UnityTAG + "->roleLevelUpgrade", e.toString());
        }
    }


    /**
     * 购买道具和货币充值，只记录日志
     */
    public void buyItem(String params) {
        // The parameters are written to the log only; nothing is passed to the SDK.
        Log.i(SolraLorConfig.UnityTAG, "buyItem: " + params);
    }

    /**
     * 上传用户数据，只记录日志
     */
    public void uploadUserData(String params) {
        // 请直接调用selectGameServer和createGameRole
        Log.i(SolraLorConfig.UnityTAG, "uploadUserData: " + params);
    }

    /**
     * 供游戏内使用的上传事件接口
     */
    public void GameTracekEvent(String params) {
        // The event name is whatever the game sends; a missing eventName key is only logged.
        try {
            JSONObject obj = new JSONObject(params);
            String name = obj.getString("eventName");
            trackEvent(name);

        } catch (JSONException e) {
            Log.i(SolraLorConfig.UnityTAG + "--GameTracekEvent:", e.toString());
        }
    }

    private void trackEvent(String event) {
        Log.i(SolraLorConfig.UnityTAG, "trackEvent->  eventName:" + event);
        Map<String, Object> map = new HashMap<>();
        // Every event carries the same fixed score of 1000, whatever the event is.
        map.put("score", 1000);
        QuatetiaSDK.getInstance().trackEvent(event, map);
    }

    /**
     * Returns the part of the screen height that the visible window frame does not cover. For
     * heightPixels 2000 and a visible frame 1200 high: (2000 - 1200) / 2000 = 0.4. The visible
     * frame also leaves out system bars, so the value can be above zero with no keyboard; any
     * exception returns height 0.
     */
    public String getKeyboardHeight(String unusedParams) {
        try {
            if (mDisplayMetrics == null) {
                mDisplayMetrics = new DisplayMetrics();
                Display defaultDisplay = this.getWindowManager().getDefaultDisplay();
                defaultDisplay.getMetrics(mDisplayMetrics);
            }
            Rect rect = new Rect();
            mUnityPlayer.getView().getWindowVisibleDisplayFrame(rect);
            float h = mDisplayMetrics.heightPixels;

            float keyboardHeight = (h - rect.height()) / h;

            JSONObject obj = new JSONObject();
            obj.put("height", keyboardHeight);
            return obj.toString();
        } catch (Exception e) {
            Log.e(SolraLorConfig.UnityTAG, "getKeyboardHeight:" + e.toString());
            return "{\"height\" : 0}";
        }
    }

    // 覆盖安装apk，params为apk的uri
    public void overInStallApk(String params) {
        // Opens the system package viewer for the APK; the params string must be a URI that the
        // installer can read.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri uri = Uri.parse(params);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * 重启应用
     */
    public void doRestart(String params) {
        //{"intTimeMs":"time"}
        //毫秒
        try {
            JSONObject obj = new JSONObject(params);
            int delay = obj.getInt("intTimeMs");
            // The delay has a floor of 200 ms, so a request of 50 becomes 200.
            if (delay < 200)
                delay = 200;


            Log.d("Unity", "========restart " + delay);
            // Wraps the app's own launch intent so the alarm can start it again after this process
            // is gone.
            PendingIntent restartIntent = PendingIntent.getActivity(
                    this, 0,
                    getPackageManager().getLaunchIntentForPackage(
                            getPackageName()),
                    PendingIntent.FLAG_IMMUTABLE);
            AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // The alarm is set before the process is killed, because the alarm manager, not this
            // process, fires it; RTC counts in wall-clock time.
            mgr.set(AlarmManager.RTC, System.currentTimeMillis()
                    + delay, restartIntent);

            // The activity finishes and the process is killed so the relaunch starts a fresh
            // process.
            finish();
            android.os.Process.killProcess(android.os.Process.myPid());
        } catch (Exception e) {

        }
    }

    /************************************************************************************************************
     ******************************************************Clipboard Begin***************************************
     ************************************************************************************************************/

    /**
     * copy text to clipboard
     * param :text
     */
    public void copyTextToClipboard(String str) {
        try {
            // Any failure while copying is ignored, and nothing is reported to Unity.
            ClipboardTools.copyTextToClipboard(this, str);
        } catch (Exception e) {
        }
    }

    /**
     * get text from clipboard
     * param : str
     * return ： clipboard text, "null" on failure
     */
    public String getTextFromClipboard(String str) {
        try {
            // On any exception the literal text "null" is returned, not a Java null.
            return ClipboardTools.getTextFromClipboard();
        } catch (Exception e) {
            return "null";
        }
    }

    /************************************************************************************************************
     *******************************************************Clipboard END****************************************
     ************************************************************************************************************/

    private MediaRecorderUtil mRecorder;

    public void StartRecording(String str) {
        // Three cases: granted, may be asked again (1), or permanently refused, which sends the
        // user to settings.
        int per = PermissionUtils.checkPermission(this,Manifest.permission.RECORD_AUDIO);
        if(per == PackageManager.PERMISSION_GRANTED){
            //检测麦克风使用权限
            if(CheckAudioPower().equals("true"))
            {
                try {
                    JSONObject jsonObject = new JSONObject(str);
                    String rootPath = jsonObject.getString("rootPath");
                    String fileName = jsonObject.getString("fileName");
                    int maxRecordLength = jsonObject.getInt("maxRecordLength");
                    mRecorder.StartRecording(rootPath, fileName, maxRecordLength);
                } catch (Exception e) {
                    Log.i(SolraLorConfig.UnityTAG, e.toString());
                }
            }else{
                requestAudioPower();
            }
        }else{
            if(1 == per){    //再次请求权限
                requestAudioPower();
            }else{      //拒绝请求了  引导用户手动开启
                PermissionUtils.gotoPermission(this);
            }
        }
    }

    public void StopRecording()
    {
        // mRecorder stays null until StartMainActivity has run; until then these calls do nothing.
        if (mRecorder != null) mRecorder.StopRecording();
    }

    public void CancelRecording()
    {
        if (mRecorder != null) mRecorder.CancelRecording();
    }

    public void PlayRecord(String str)
    {
        try {
            JSONObject jsonObject = new JSONObject(str);
            String rootPath = jsonObject.getString("rootPath");
            String fileName = jsonObject.getString("fileName");
            // Uses the same rootPath and fileName keys as StartRecording. Any exception, including
            // one raised while mRecorder has not been created yet, is caught and logged.
            mRecorder.PlayRecord(rootPath,fileName);
        } catch (Exception e) {
            Log.i(SolraLorConfig.UnityTAG, e.toString());
        }
    }

    public void StopPlayRecord()
    {
        if (mRecorder != null) mRecorder.StopPlayRecord();
    }

    public String GetCurAmplitude()
    {
        // Returns "0" until the recorder exists.
        return String.valueOf(mRecorder == null ? 0 : mRecorder.GetCurAmplitude());
    }

    public void StartService(String str){

    }

    private void sendCallback(String backMessage, String param) {
        Log.i(SolraLorConfig.UnityTAG, backMessage + " -> " + param);
        // UnitySendMessage delivers param as the string argument of the method named backMessage
        // on the callback GameObject.
        UnityPlayer.UnitySendMessage(CALLBACK_GAMEOBJECT_NAME, backMessage, param);
    }

    private void sendCallback(String backMessage) {
        // Messages with no payload still send an empty string, since the Unity call takes a
        // parameter.
        sendCallback(backMessage, "");
    }

    /************************************************************************************************************
     *******************************************************权限管理开始*****************************************
     ************************************************************************************************************/

    public void requestAudioPower(){
        // The answer comes back with code 902, which onRequestPermissionsResult does not act on.
        PermissionUtils.requestPermissions(this,Manifest.permission.RECORD_AUDIO,CODE_RECORD_AUDIO);
    }

    public String CheckAudioPower(){
        int per = PermissionUtils.checkPermission(this,Manifest.permission.RECORD_AUDIO);
        // The result is "true" or "false" as text, because Unity reads the bridge's return value
        // as a string.
        return per == PackageManager.PERMISSION_GRANTED?"true":"false";
    }

    /**
     * Dispatches by name: {"method":"CheckAudioPower","params":""} returns "true" or "false",
     * requestAudioPower returns "1", and any other method returns "null".
     */
    public String LazyCall(String str) {

        try{
           JSONObject jsonObject = new JSONObject(str);
           String method = jsonObject.getString("method");
           // The params key is read only to require it; if it is missing, the exception is caught
           // and "null" is returned.
           jsonObject.getString("params");

           switch (method) {
              case "requestAudioPower":
                 requestAudioPower();
                 return "1";
              case "CheckAudioPower":
                 return CheckAudioPower();
              default:
                 return "null";
            }
        } catch (Exception e) {
            Log.i(SolraLorConfig.UnityTAG, e.toString());
        }
        return "null";
    }

    /************************************************************************************************************
     ******************************************************权限管理结束******************************************/

    public void HideBottomUIMenu() {
        //隐藏虚拟按键，并且全屏
        if (Build.VERSION.SDK_INT < 19) { // lower api
            // Below API 19 there is no sticky immersive mode, so the bars come back when the user
            // touches the screen.
            this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else {
            //for new api versions.
            View decorView = this.getWindow().getDecorView();
            // With IMMERSIVE_STICKY, a swipe shows the bars only for a moment, then they hide
            // again.
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    public String GetFreeDiskSpace(String path) {
        // The mount name is the first path segment, so "/sdcard/Android/x" gives "sdcard". The
        // path must start with a character before the segment and contain a second "/".
        path=path.trim();
        //判断是内置存储还是SD卡存储
        String mount=path.substring(1,path.indexOf("/",1));
        File directory;
        // External storage is measured only when the segment is "sdcard" and the storage state is
        // "mounted"; any other path measures the data partition.
        if(mount.equals("sdcard")&&android.os.Environment.getExternalStorageState().equals("mounted"))
            directory=Environment.getExternalStorageDirectory();
        else
            directory=Environment.getDataDirectory();

        StatFs stat=new StatFs(directory.getPath());
        //getAvailableBytes 从API 18开始才有
        long freeSpace=0;
        // Below API 18, blocks times block size are multiplied as long values so large volumes do
        // not overflow int.
        if(Build.VERSION.SDK_INT<18)
            freeSpace=(long)stat.getAvailableBlocks()*(long)stat.getBlockSize();
        else
            freeSpace=stat.getAvailableBytes();

        // Returns whole MiB, rounded down: 1,610,612,736 bytes gives "1536".
        long freeSpace_mb=freeSpace/(1024*1024);
        return String.valueOf(freeSpace_mb);
    }

    public void SetNotificationContent(String content) {
        Log.i(SolraLorConfig.UnityTAG,"->SetNotificationContent："+content);
        String str = "";
        try {
            // The content must be a JSON array and is stored wrapped, as {"notifying":[...]}. If
            // parsing fails, str stays "" and the empty string is still written to the cache file.
            JSONArray array = new JSONArray(content);
            JSONObject jobj = new JSONObject();
            jobj.put("notifying",array);
            str = jobj.toString();
            Log.i(SolraLorConfig.UnityTAG,"---------->str："+str);
        } catch (JSONException e) {
            e.printStackTrace();
        }        
        CommonTool.writeFile(getBaseContext(),"notification_cache.txt",str);
    }

    public String GetNotificationContent(String content){
        Log.i(SolraLorConfig.UnityTAG,"->GetNotificationContent："+content);
        // Returns the wrapped object as it was written, not the bare array that was passed to
        // SetNotificationContent.
        return CommonTool.readFile(getBaseContext(),"notification_cache.txt");
    }

    public void CancelNotification(String notificationId) {
        Log.i(SolraLorConfig.UnityTAG,"->CancelNotification："+notificationId);
        // The id must be a decimal integer string; parseInt throws NumberFormatException here, and
        // nothing in this method catches it.
        int id = Integer.parseInt(notificationId);
        NotificationUtil.cancelNotification(getBaseContext(),id);
    }

    public void NotifyUser(String data) {
        Log.i(SolraLorConfig.UnityTAG,"->NotifyUser："+data);
        try {
            JSONObject jsondata = new JSONObject(data);
            // NotificationData reads its fields from the parsed JSON; a JSON parse error is only
            // printed, and nothing is shown.
            NotificationData obj = new NotificationData(jsondata);
            NotificationUtil.notifyUser(getBaseContext(),obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void JumpStartInterface(String content) {
        NotificationUtil.jumpStartInterface(getBaseContext());
    }

    public void UserFeedback(String str){
        Log.i(SolraLorConfig.UnityTAG,"->UserFeedback");
        // The feedback screen is posted to the main looper, whatever thread Unity calls from.
        new Handler(Looper.getMainLooper()).post(
                new Runnable() {
                    @Override
                    public void run() {
                        QuatetiaSDK.getInstance().userFeedback();
                    }
                });
    }

    public void ShowCafeWindow(String str){
        Log.i(SolraLorConfig.UnityTAG,"->ShowCafeWindow");
        // Posted to the main looper like UserFeedback, so the sandbox toggle and the window call
        // run together on one thread.
        new Handler(Looper.getMainLooper()).post(
                new Runnable() {
                    @Override
                    public void run() {
                        // Sandbox mode is on only while the cafe window opens, then set back.
                        boolean sandbox = QuatetiaSDK.getInstance().isSandbox();
                        QuatetiaSDK.getInstance().setSandbox(true);
                        QuatetiaSDK.getInstance().showCafeWindow();
                        QuatetiaSDK.getInstance().setSandbox(sandbox);
                    }
                });
    }
}
