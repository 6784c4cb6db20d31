/*
 * Checks whether a store billing service can be bound on the device and, when it cannot, fetches
 * an installer apk into a cache directory and asks the user to install it. checkAndInstall stores
 * a listener, then ensureInstalled either returns true at once or sets installCallback and calls
 * getApkFile. getApkFile starts one DownloadThread when the cached file is missing, and the
 * download result flows through installCallback to promptInstall or a toast. A receiver registered
 * in the constructor watches package-added broadcasts and fires the listener when the store
 * package arrives. One shared instance holds the latest context passed to getInstance.
 */
package com.quatetia.sdk.billing.iab;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.widget.Toast;

import com.quatetia.sdk.app.AppContext;
import com.quatetia.sdk.utils.DialogFactory;
import com.quatetia.sdk.utils.EncryptUtil;
import com.quatetia.sdk.utils.ResourceIds;

import java.io.File;
import java.util.List;

/**
 * Checks / Installs Google wallet.
 */
public class WalletInstaller {

  /**
   * Called from the package receiver when the store package is installed after checkAndInstall.
   */
  public interface PackageAddedListener {
    void onPackageAdded();
  }
  
  String downloadUrl;
  private String storePackage;

  Context context;
  FileLoader installCallback;
  boolean available;
  /**
   * Keeps downloadApk from starting a second thread while one runs; cleared in the download's
   * completion callback.
   */
  boolean downloading;
  /**
   * Downloaded apks are written here and looked up here by getApkFile.
   */
  String cacheDir;

  private PackageAddedListener resultListener;

  BroadcastReceiver packageReceiver;
  
  /**
   * Built by the first getInstance call; later calls reuse it.
   */
  static WalletInstaller instance;
  
  private WalletInstaller(Context context) {
    storePackage = "com.android.vending";
    this.context = context;
    // getExternalCacheDir returns null when external storage is unavailable, so the internal cache
    // is the fallback.
    File externalCache = context.getExternalCacheDir();
    cacheDir = (externalCache != null ? externalCache : context.getCacheDir()).getPath();
    // The receiver is registered on the context the instance is first built with.
    registerPackageReceiver();
  }
  
  /**
   * Builds the instance on the first call and afterwards swaps in any non-null context given, so
   * dialogs and package queries use the newest one; a null context on the very first call fails in
   * the constructor.
   */
  public static WalletInstaller getInstance(Context ctx) {
    if (instance == null) {
      instance = new WalletInstaller(ctx);
    }
    if (ctx != null) {
      instance.context = ctx;
    }
    return instance;
  }
  
  public String getStorePackage() {
    return storePackage;
  }
  
  public boolean getAvailable() {
    return available;
  }
  
  /** 
   * Returns the apk file from the download cache directory, named after the md5 of the download url.
   * Returns null after starting a download when the file is not cached yet.
   */
  private File getApkFile() {
    if (downloadUrl == null || downloadUrl.length() == 0) {
      return null;
    }
    
    // A hidden dot-file named by the md5 of the url, so the same url always maps to the same
    // cached file.
    File apkFile = new File(cacheDir + "/." + EncryptUtil.md5(downloadUrl) + ".apk");
    if (apkFile.exists()) {
      return apkFile;
    }
    
    // When the file is missing, start the download and return null; the file reaches the caller
    // later through installCallback.
    downloadApk();
    return null;
  }

  /** Downloads the wallet apk. */
  private void downloadApk() {
    if (downloading) {
      return;
    }
    downloading = true;
    // Uses the same dot-prefixed md5 name as getApkFile, so a finished download is found by the
    // next lookup.
    new DownloadThread(downloadUrl, cacheDir, 
        "." + EncryptUtil.md5(downloadUrl) + ".apk", new FileLoader() {

      @Override
      public void onFileReady(File file) {
        // Cleared before forwarding, so after a failed download (null file) a later call can start
        // again.
        downloading = false;
        if (installCallback != null) {
          installCallback.onFileReady(file);
        }
      }
    }).start();
  }
  
  /**
   * Returns true only when the billing service resolves; otherwise it starts the install path and
   * returns false, even when a cached apk is shown at once.
   */
  private boolean ensureInstalled() {
    if (isStoreInstalled()) {
      return true;
    }

    // Set before getApkFile so a download started by that call reports back here; a null file
    // means the download failed.
    installCallback = new FileLoader() {

      @Override
      public void onFileReady(File file) {
        if (file != null) {
          promptInstall(file);
        } else {
          Toast.makeText(context, "Wallet apk download fail.", android.widget.Toast.LENGTH_SHORT).show();
        }
      }
      
    };

    File file = getApkFile();
    if (file != null) {
      promptInstall(file);
    }
    return false;
  }
  
  private void registerPackageReceiver() {
    packageReceiver = new BroadcastReceiver() {
      
      @Override
      public void onReceive(Context context, Intent intent) {  
        // For a package-added broadcast the data uri is package:<name>, so the scheme-specific
        // part is the package name.
        String packageName = intent.getData().getSchemeSpecificPart();  
        if (packageName.equals(WalletInstaller.this.storePackage)) {  
          if (resultListener != null) {
            resultListener.onPackageAdded();
          }
          // Cleared after firing so the listener runs at most once per checkAndInstall.
          resultListener = null;
        } 
      }  
    };
    IntentFilter intentFilter = new IntentFilter();  
    intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);  
    intentFilter.addDataScheme("package");  
    context.registerReceiver(packageReceiver, intentFilter);         
  }
  
  /** Shows a dialog asking to install the apk in {@code file}. */
  private void promptInstall(final File file) {
    // The dialog must be built on the UI thread, while this can be reached from the download
    // thread's callback.
    AppContext.getCurrentActivity().runOnUiThread(new Runnable() {

      @Override
      public void run() {
        final Resources res = context.getResources();
        String btnName = res.getString(ResourceIds.getStringId("quatetia_btn_done"));
        String showText = res.getString(ResourceIds.getStringId("quatetia_install_wallet_msg"));
        AlertDialog.Builder builder = DialogFactory.createAlertBuilder(AppContext.getCurrentActivity(), "Quatetia", showText);
        builder.setPositiveButton(btnName,
            new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {
                Intent myIntent = new Intent(Intent.ACTION_VIEW);
                // NEW_TASK lets the start succeed when context is not an Activity.
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // A file uri with the apk mime type hands the file to the system package
                // installer.
                myIntent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                context.startActivity(myIntent);
              }
              
            });
        builder.show();
      }
      
    });
  }
  
  public boolean checkAndInstall(PackageAddedListener l) {
    // Stored before the check so an install that completes later can still reach it.
    this.resultListener = l;
    return ensureInstalled();
  }

  /**
   * Checks if the store's billing service is available on the device
   */
  public boolean isStoreInstalled() {
    // Resolves the billing bind action limited to storePackage; any matching service counts as
    // installed.
    Intent serviceIntent =
        new Intent("com.android.vending.billing.InAppBillingService.BIND");
    serviceIntent.setPackage(storePackage);
    List<ResolveInfo> intentServices =
        context.getPackageManager().queryIntentServices(serviceIntent, 0);
    return (intentServices != null && !intentServices.isEmpty());
  }
}
