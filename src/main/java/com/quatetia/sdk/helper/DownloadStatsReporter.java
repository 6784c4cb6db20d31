/*
 * Gathers download progress reports and batches them for upload, one batch per name and version.
 * reportDownload posts each report to a single background handler thread, which wraps it in a
 * DownloadRecord and adds it to the UploadQueue stored under the key name_version. A fresh queue
 * replaces one whose upload loop has ended. reportError skips the batching and sends one
 * "cdnError" tracking request at once.
 */
package com.quatetia.sdk.helper;

import android.os.Handler;
import android.os.HandlerThread;

import com.quatetia.sdk.app.JsonProvider;
import com.quatetia.sdk.network.RequestFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadStatsReporter {

    /**
     * Created on the first reportDownload, with its own handler thread that runs every report task
     * one after another.
     */
    private static DownloadStatsReporter instance;

    private Handler handler;
    private Map<String, UploadQueue> pendingReports = new HashMap<>();

    private DownloadStatsReporter(){
        // This code never quits the thread's looper, so the thread lives as long as the singleton.
        HandlerThread thread = new HandlerThread("count_time_handler_thread");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    private static synchronized DownloadStatsReporter getInstance(){
        if(null == instance){
            instance = new DownloadStatsReporter();
        }

        return instance;
    }

    public static void reportDownload(String name, String version, long size, long downloaded, float speed) {
        DownloadStatsReporter.getInstance().postReport(name, version, size, downloaded, speed);
    }

    /**
     * Does not use the singleton or any queue; the error text is sent under the key "er".
     */
    public static void reportError(String error){
        HashMap<String, Object> data = new HashMap<>();
        data.put("er", error);
        RequestFactory.trackingCustomerEventRequest("cdnError", data).start();
    }

    /**
     * Copies the arguments at post time, so the handler thread works on the values as they were
     * when reported.
     */
    private class DownloadReportTask implements Runnable {
        String name, version;
        long size, current;
        float speed;

        public DownloadReportTask(String name, String version, long size, long current, float speed) {
            this.name = name;
            this.version = version;
            this.size = size;
            this.current = current;
            this.speed = speed;
        }

        @Override
        public void run() {
            synchronized (pendingReports) {
                // startTime is when this task runs on the handler thread, not when reportDownload
                // was called.
                DownloadRecord downloadRecord = new DownloadRecord(name, version, size, current, speed, System.currentTimeMillis());
                // Name "game" and version "1.2" give the key "game_1.2", so every report for that
                // pair shares one queue while its loop runs.
                UploadQueue queue = pendingReports.get(downloadRecord.getKey());
                // A new queue is created when none exists or when its upload loop is stopped, so
                // records only go to a queue whose upload loop is still looping.
                if (queue == null || queue.isStopped()) {
                    queue = UploadQueue.create();
                    pendingReports.put(downloadRecord.getKey(), queue);
                }

                queue.enqueue(downloadRecord);
            }
        }
    }

    public class DownloadRecord implements JsonProvider {

        private String name;
        private String version;
        private long size;
        private long current;
        private float speed;
        private long startTime;

        public DownloadRecord(String name, String version, long size, long current, float speed, long startTime) {
            this.name = name;
            this.version = version;
            this.size = size;
            this.current = current;
            this.speed = speed;
            this.startTime = startTime;
        }

        @Override
        public JSONObject toJson() {
            JSONObject data = new JSONObject();
            try {
                // Every field is sent as text, and the "" + prefix turns a null name or version
                // into "null".
                data.put("name", "" + name);
                data.put("version", "" + version);
                data.put("size", "" + size);
                data.put("current", "" + current);
                data.put("speed", "" + speed);
                // Seconds from record creation to serialization, cut down by integer division:
                // made at 10,000 ms and serialized at 40,500 ms gives 30.
                data.put("downloadTime", "" + (System.currentTimeMillis() - startTime) / 1000);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return data;
        }

        public String getKey(){
            return name + "_" + version;
        }
    }

    private void postReport(String name, String version, long size, long current, float speed) {
        handler.post(new DownloadReportTask(name, version, size, current, speed));
    }
}
