/*
 * Batches JsonProvider records and uploads them on their own thread, one "cdn" tracking request
 * every 30 seconds. create starts the thread, and enqueue adds records. Each time the loop wakes
 * it drains every queued record into one JSON array. When a wake finds nothing queued the loop
 * ends, and isStopped then reports true so the owner makes a new queue.
 */
package com.quatetia.sdk.helper;

import com.quatetia.sdk.app.JsonProvider;
import com.quatetia.sdk.network.RequestFactory;

import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;

public class UploadQueue {

    private LinkedBlockingQueue<JsonProvider> queue;

    private volatile boolean running = false;
    /**
     * Built when the object is constructed but started only by create.
     */
    private Thread thread = createThread();

    private UploadQueue(){

    }

    public static UploadQueue create(){
        UploadQueue uploadQueue = new UploadQueue();
        uploadQueue.thread.start();
        return uploadQueue;
    }

    /**
     * The backing queue is created by the first enqueue call.
     */
    public void enqueue(JsonProvider provider){
        if(null == queue){
            queue = new LinkedBlockingQueue<>();
        }

        synchronized (queue) {
            queue.offer(provider);
        }
    }

    public boolean isStopped() {
        // True until the upload loop starts and again once it has ended.
        return !running;
    }

    /**
     * Records added at 5 s and 20 s both go out in one request at the 30 s wake; if nothing new
     * arrives by 60 s, the loop ends.
     */
    public Thread createThread(){
        return new Thread(){
            @Override
            public void run() {
                running = true;
                //sleep 30s for a new upload
                while (running){
                    try {
                        Thread.sleep(1000 * 30);
                    } catch (InterruptedException e) {
                    }

                    synchronized (queue) {
                        if(queue != null && queue.size() > 0){
                            JSONArray array = new JSONArray();
                            JsonProvider provider;
                            while((provider = queue.poll()) != null){
                                array.put(provider.toJson());
                            }
                            HashMap<String, Object> data = new HashMap<>();
                            // The whole batch is sent as one JSON string under the key "data".
                            data.put("data", array.toString());
                            RequestFactory.trackingCustomerEventRequest("cdn", data).start();
                        }else{
                            // An empty queue ends the loop, so later records need a new
                            // UploadQueue.
                            running = false;
                        }
                    }
                }
            }
        };
    }
}
