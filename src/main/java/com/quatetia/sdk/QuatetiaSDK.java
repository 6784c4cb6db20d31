/*
 * A singleton entry point that a game calls to start the SDK and reach its login, notice, payment,
 * permission and event-reporting features. initSDK must come first. It binds AppContext, and only
 * in the app's main process does it store the app key, initialize SdkState and schedule an install
 * report on the main thread. Many public methods forward straight to the SdkState,
 * IabResultHandler, DownloadStatsReporter or PermissionManager singletons. The dialog methods need
 * a current activity from AppContext.
 */
package com.quatetia.sdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.quatetia.sdk.app.AppContext;
import com.quatetia.sdk.billing.IabResultHandler;
import com.quatetia.sdk.state.SdkState;
import com.quatetia.sdk.helper.DownloadStatsReporter;
import com.quatetia.sdk.interf.AccountListener;
import com.quatetia.sdk.interf.PaymentListener;
import com.quatetia.sdk.naver.NaverLoginManager;
import com.quatetia.sdk.permission.PermissionCallback;
import com.quatetia.sdk.permission.PermissionManager;
import com.quatetia.sdk.ui.login.AccountDialog;
import com.quatetia.sdk.ui.login.AgreementDialog;
import com.quatetia.sdk.ui.login.LoginDialog;
import com.quatetia.sdk.ui.login.WebPageDialog;
import com.quatetia.sdk.utils.PreferenceStore;
import com.quatetia.sdk.utils.SdkLog;

import java.util.Map;

import org.json.JSONObject;

/**
 * Android SDK facade
 */
public class QuatetiaSDK {

    /**
     * The SDK's version.
     */
    public static final String SDK_VERSION = "1.0.3";

    /**
     * Set only after the main-process check passes. A call from another process leaves it false,
     * so later calls repeat the setup attempt.
     */
    private boolean isSdkInit = false;
    private AccountListener accountListener;
    private boolean isSandbox = false;
    private Handler mainHandler;

    private QuatetiaSDK() {
    }

    public static QuatetiaSDK getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public static void initSDK(Application application, String appKey) {
        InstanceHolder.INSTANCE.init(application, appKey);
    }

    private void init(Application application, String appKey) {
        if (isSdkInit) {
            return;
        }
        AppContext.init(application);
        // Secondary processes of the same app stop here. AppContext is bound, but there is no app
        // key, no SdkState setup and no install report.
        if (!isMainProcess(application)) {
            return;
        }
        SdkState.getInstance().setAppKey(appKey);
        isSdkInit = true;

        // Handle the startup initializations here
        SdkState.getInstance().initialize();
        // Reports the install 5000 ms after start on the main-thread handler. InstallReceiver also
        // reports immediately when its broadcast arrives, and both paths call
        // SdkState.reportInstall.
        InstallReceiver.scheduleInstall(getHandler(), 5000);
    }

    /**
     * Finds this pid among the running processes and counts it as main only if its process name
     * equals the package name. A name like "pkg:remote", or a pid that is not listed, gives false.
     */
    private boolean isMainProcess(Application application) {
        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) application.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                SdkLog.info("process name " + appProcess.processName);
                return appProcess.processName.equals(application.getApplicationContext().getPackageName());
            }
        }
        return false;
    }

    /**
     * Show the user feedback dialog
     */
    public void userFeedback() {
        new AgreementDialog(AppContext.getCurrentActivity(), AgreementDialog.AgreementType.userFeedback).show();
    }

    public boolean isSandbox() {
        return isSandbox;
    }

    /**
     * 开启或关闭沙盒模式，默认不开启
     *
     * @param sandbox true开启，false关闭
     */
    public void setSandbox(boolean sandbox) {
        this.isSandbox = sandbox;
    }

    /**
     * 获取用户登入登出回调
     */
    public AccountListener getAccountListener() {
        return accountListener;
    }

    /**
     * 设置用户登入登出回调
     */
    public void setAccountListener(AccountListener accountListener) {
        this.accountListener = accountListener;
    }

    /**
     * 设置支付回调
     */
    public void setPaymentListener(PaymentListener paymentListener) {
        IabResultHandler.getInstance().setListener(paymentListener);
    }

    /**
     * 数据统计接口
     */
    public void trackEvent(String event, Map<String, Object> data) {
        SdkState.getInstance().trackEvent(event, data);
    }

    public void popLoginView() {
        // Posting to the main looper lets callers on any thread open the dialog. The current
        // activity is read when the runnable runs, not when it is posted. A logged-in user gets
        // the account dialog instead of the login dialog.
        getHandler().post(new Runnable() {

            @Override
            public void run() {
                Activity ctx = AppContext.getCurrentActivity();
                if (ctx == null || ctx.isFinishing()) {
                    return;
                }
                try {
                    if (SdkState.getInstance().getCurrentUser() == null) {
                        new LoginDialog(ctx).show();
                    } else {
                        new AccountDialog(ctx).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void showCafeWindow() {
        // Opens the home page only when a "naverCafeId" value is stored. Otherwise it logs, and
        // shows a toast only in sandbox mode.
        if (PreferenceStore.getStoredJsonValue("naverCafeId") != null) {
            NaverLoginManager.getInstance().openHome();
        } else {
            SdkLog.info("cafe id is null");
            if (isSandbox()) {
                Toast.makeText(AppContext.getContext(), "此功能尚未开放", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void showNoticeDialog() {
        // Unlike popLoginView, this reads the current activity on the calling thread before
        // posting, then again inside the runnable to build the dialog.
        AppContext.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String resp = PreferenceStore.getStoredJsonValue("notice");
                    // With no stored notice nothing is shown. A malformed JSON string is caught
                    // and only printed.
                    if (TextUtils.isEmpty(resp)) {
                        return;
                    }
                    JSONObject json = new JSONObject(resp);
                    WebPageDialog noticeDialog = new WebPageDialog(AppContext.getCurrentActivity());
                    // setClosable gets true only when isShowClose is exactly "1"; any other or
                    // missing value passes false.
                    noticeDialog.setClosable("1".equals(json.optString("isShowClose")));
                    noticeDialog.loadHtml(json.optString("content"), "text/html; charset=UTF-8", null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 选择区服
     */
    public void selectGameServer(String id, String sessionName) {
        SdkState.getInstance().selectServer(id, sessionName);
    }

    /**
     * 创建角色
     */
    public void createGameRole(String id, String name) {
        SdkState.getInstance().createRole(id, name);
    }

    /**
     * 进入游戏
     */
    public void enterGame(String id, String name, int level) {
        SdkState.getInstance().enterGame(id, name, level);
    }

    /**
     * 上报下载进度
     *
     * @param resourceId 资源Id
     * @param url        资源地址
     * @param size       资源大小
     * @param loaded     已下载大小
     * @param progress   下载进度
     */
    public void onGameResourceLoading(String resourceId, String url, long size, long loaded, float progress) {
        DownloadStatsReporter.reportDownload(resourceId, url, size, loaded, progress);
    }

    public void onGameResourceLoadError(String message) {
        DownloadStatsReporter.reportError(message);
    }

    /**
     * 游戏内角色升级
     */
    public void roleLevelUpgrade(int level) {
        SdkState.getInstance().upgradeLevel(level);
    }

    /**
     * 执行支付
     *
     * @param params 支付所需参数
     */
    public void paymentDefault(PaymentParam params) {
        IabResultHandler.getInstance().payDefault(params);
    }

    /**
     * Created lazily on first use and always bound to the main looper, whichever thread asks for
     * it.
     */
    public Handler getHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }

        return mainHandler;
    }

    /**
     * Request the specified permission, callback will be invoked after a result is received
     */
    public void requestPermission(String permission, String msg, PermissionCallback permissionCallback) {
        PermissionManager.getInstance(AppContext.getContext()).request(permission, msg, permissionCallback);
    }

    /**
     * Clearing the current user makes the next popLoginView show the login dialog.
     */
    public void logout() {
        SdkState.getInstance().setCurrentUser(null);
    }

    /**
     * The single instance is created when this holder is first touched, by getInstance or initSDK.
     */
    private static class InstanceHolder {
        private static final QuatetiaSDK INSTANCE = new QuatetiaSDK();
    }
}
