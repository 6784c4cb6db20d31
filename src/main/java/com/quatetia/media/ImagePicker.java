/*
 * A process-wide singleton that runs an image selection in three steps. pickImages checks storage
 * read permission and starts the SDK's MainActivity with an IMAGE_PICK action. openPicker opens
 * the Matisse gallery from the given activity. onActivityResult turns the gallery result into a
 * list of URIs for the callback. The limit and callback stay in fields between these calls, so a
 * second pickImages made before the result arrives replaces the first caller's callback.
 */
package com.quatetia.media;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.quatetia.sdk.app.AppContext;
import com.quatetia.sdk.permission.PermissionCallback;
import com.quatetia.sdk.permission.PermissionManager;
import com.quatetia.sdk.utils.ResourceIds;
import com.quatetia.sdk.utils.SdkLog;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;

import java.util.List;

public class ImagePicker {

    private PickCallback callback;
    List<Uri> selectedUris;
    private SelectionLimit limit;

    private ImagePicker() {
    }

    public static ImagePicker getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * On API 16 and up without the permission, this method requests it and returns. A grant
     * re-enters pickImages with the same arguments, so the check runs again. A denial only shows a
     * toast, and the callback is never called.
     */
    public void pickImages(final SelectionLimit limit, final PickCallback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (ContextCompat.checkSelfPermission(AppContext.getContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                PermissionManager.getInstance(AppContext.getContext()).request(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                        AppContext.getContext().getResources().getString(ResourceIds.getStringId("apply_permisson_msg")), new PermissionCallback() {

                            @Override
                            public void onPermissionGranted() {
                                pickImages(limit, callback);
                            }

                            @Override
                            public void onPermissionDenied() {
                                Toast.makeText(AppContext.getContext(), AppContext.getContext().getResources().getString(ResourceIds.getStringId("fail_permission_msg")), Toast.LENGTH_SHORT).show();
                            }
                        });
                return;
            }
        }

        // The fields are set only after the permission check passes, so they always belong to the
        // call that actually launched the activity.
        this.callback = callback;
        this.limit = limit;
        Context context = AppContext.getCurrentActivity();
        Intent startIntent = new Intent();
        startIntent.setComponent(new ComponentName(AppContext.getContext().getPackageName(), "com.quatetia.sdk.ui.MainActivity"));
        startIntent.putExtra("action_key", "IMAGE_PICK");
        context.startActivity(startIntent);
    }

    public void openPicker(Activity activity) {
        // Without a prior pickImages, limit is null and the cap falls back to 9. Request code 4660
        // must match the one checked in onActivityResult.
        Matisse.from(activity)
                .choose(MimeType.ofImage())
                .countable(true)
                .maxSelectable(limit != null ? limit.getMaxCount() : 9)
                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                .thumbnailScale(0.85f)
                .imageEngine(new GlideEngine())
                .forResult(4660);
    }

    /**
     * Returns true for any result with request code 4660, picked or cancelled, so a host can try
     * other handlers on false. A cancel reports null to the callback, not an empty list.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        SdkLog.info("request " + requestCode + ", result: " + resultCode);
        if (requestCode == 4660) {
            if(resultCode == Activity.RESULT_CANCELED) {
                if (callback != null) {
                    callback.onImagesPicked(null);
                }
                return true;
            }
            selectedUris = Matisse.obtainResult(data);
            Log.d("Matisse", "mSelected: " + selectedUris);
            for (Uri uri : selectedUris) {
                SdkLog.info("uri " + uri.getAuthority());
            }
            if (callback != null) {
                callback.onImagesPicked(selectedUris);
            }
            return true;
        }
        return false;
    }

    public interface PickCallback {
        void onImagesPicked(List<Uri> uris);
    }

    /**
     * The holder class loads on the first getInstance call, which creates the one instance lazily.
     */
    private static class SingletonHolder {
        private static ImagePicker INSTANCE = new ImagePicker();
    }
}
