/*
 * A background task that uploads local image files one by one to a single URL and reports the
 * collected replies. The worker thread compresses each image into the cache directory and wraps it
 * with a Base64 JSON part into a multipart form. It posts the requests in order and joins each
 * reply's data field into one string. onPostExecute then hands that string, or null, to the
 * callback.
 */
package com.quatetia.media;

import android.os.AsyncTask;
import android.util.Base64;

import com.quatetia.sdk.app.AppContext;
import com.quatetia.sdk.network.HttpClient;
import com.quatetia.sdk.network.HttpRequest;
import com.quatetia.sdk.utils.ImageFileUtil;
import com.quatetia.sdk.utils.SdkLog;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class UploadTask extends AsyncTask<String, Integer, String> {

    private final UploadCallback listener;
    private final String uploadUrl;
    private final String event;

    @Override
    protected String doInBackground(String... params) {
        return upload(params);
    }

    @Override
    protected void onPostExecute(String result) {
        onUploadResult(result);
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        onProgress(values);
    }

    public UploadTask(String url, String event, UploadCallback callback) {
        this.event = event;
        this.uploadUrl = url;
        this.listener = callback;
    }

    protected String upload(String... params) {
        File[] files = new File[params.length];
        for (int i = 0; i < params.length; i++) {
            files[i] = new File(params[i]);
        }
        // Every path is checked before any upload; one missing file fails the whole task with a
        // null result.
        if (!allFilesExist(files)) {
            return null;
        }
        try {
            // An entry stays null when its reply is not valid JSON, so one bad reply shows as
            // "null" in the result instead of failing the task.
            String[] resFiles = new String[files.length];

            RequestBody[] bodies = buildBodies(files);
            Request[] requests = buildRequests(bodies);

            for (int i = 0; i < files.length; i++) {
                Response response = HttpClient.getInstance().getClient().newCall(requests[i]).execute();
                // Each reply body is Base64 text holding JSON. An undecodable body throws
                // IllegalArgumentException, which ends the whole task with null. The calls are
                // synchronous, so this must run off the main thread.
                String json = new String(Base64.decode(response.body().string(), Base64.DEFAULT));
                SdkLog.info("Reponse for " + requests[i].url() + ": " + json);
                try {
                    resFiles[i] = new JSONObject(json).optString("data");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // For two replies with data "a" and "b", the result is "[a, b]".
            return Arrays.toString(resFiles);
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    private RequestBody[] buildBodies(File[] files) {
        RequestBody[] bodies = new RequestBody[files.length];
        for (int i = 0; i < files.length; i++) {
            // The output path is the cache directory plus the source file's name, so inputs with
            // equal names from different folders target the same cache path.
            String compressedPath = ImageFileUtil.compressImage(files[i].getPath(), new File(AppContext.getContext().getCacheDir(), files[i].getName()).getPath(), 100);
            File file = new File(compressedPath);
            RequestBody fileBody = RequestBody.create(MediaType.parse("application/octet-stream"), file);
            // The extension is the text after the last dot: "photo.jpg" gives "jpg". With no dot,
            // lastIndexOf gives -1 and the whole path is used.
            String ext = compressedPath.substring(compressedPath.lastIndexOf('.') + 1);
            HashMap<String, String> params = new HashMap<>();
            params.put("ext", ext);
            String queryString = HttpRequest.buildJson(params, event);
            SdkLog.info("json: " + queryString);
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            // The metadata part's key comes from HttpClient.randomKey, and its value is the event
            // JSON in Base64.
            builder.addFormDataPart("img", file.getName(), fileBody)
                    .addFormDataPart(HttpClient.randomKey(), Base64.encodeToString(queryString.getBytes(), Base64.DEFAULT));
            bodies[i] = builder.build();
        }
        return bodies;
    }

    private Request[] buildRequests(RequestBody[] bodies) {
        Request[] requests = new Request[bodies.length];
        for (int i = 0; i < bodies.length; i++) {
            Request request = new Request.Builder()
                    .url(uploadUrl)
                    .post(bodies[i])
                    .build();
            requests[i] = request;
        }
        return requests;
    }

    private boolean allFilesExist(File[] files) {
        for (File file : files) {
            if (!file.exists()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs on the main thread. A null result covers a missing file and a network or decode failure
     * alike, and the callback cannot tell them apart.
     */
    protected void onUploadResult(String result) {
        SdkLog.info("upload finish data: " + result);
        if (listener == null) {
            SdkLog.info("upload callback is null");
            return;
        }
        if (result == null) {
            listener.onError("RESULT IS NULL");
        } else {
            listener.onSuccess(result);
        }
    }

    protected void onProgress(Integer... progress) {

    }

    public interface UploadCallback {

        void onSuccess(String result);

        void onError(String err);
    }
}
