/*
 * Holds one shared OkHttp client and sends form posts over it. getInstance lazily creates the
 * single instance, and post builds a one-field form whose value is the Base64 of the JSON text,
 * waits for the call and Base64-decodes the reply body. An interceptor logs each call's round-trip
 * time, and randomKey supplies the form field name for every post.
 */
package com.quatetia.sdk.network;

import android.util.Base64;

import com.quatetia.sdk.utils.SdkLog;

import java.io.IOException;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpClient {

    private OkHttpClient client;
    private static volatile HttpClient instance;

    /**
     * Connects and writes give up after 10 seconds and reads after 30; the interceptor runs for
     * every call made through this client.
     */
    HttpClient() {
        client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        long t1 = System.nanoTime();
                        Request request = chain.request();
                        Response response = chain.proceed(request);
                        long t2 = System.nanoTime();
                        // Nanoseconds become milliseconds with one decimal, so a gap of 123456789
                        // ns is logged as 123.5ms.
                        SdkLog.info(String.format("Received response for %s in %.1fms%n", request.url(), (t2 - t1) / 1e6d));
                        return response;
                    }
                })
                .build();
    }

    public static HttpClient getInstance() {
        // Double-checked locking: the volatile field lets later callers skip the lock once it is
        // set, and the second check inside the lock keeps two racing threads from each building a
        // client.
        if (instance == null) {
            synchronized (HttpClient.class) {
                if (instance == null) {
                    instance = new HttpClient();
                }
            }
        }
        return instance;
    }

    public OkHttpClient getClient() {
        return client;
    }

    // The payload is sent Base64-encoded under a random form field name; the reply is Base64 too
    public String post(String url, String json) throws IOException {
        RequestBody formBody = new FormBody.Builder()
                .add(HttpClient.randomKey(), Base64.encodeToString(json.getBytes(), Base64.DEFAULT))
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();
        // execute runs the call synchronously and blocks the calling thread until the reply
        // arrives or a timeout fires.
        Response response = client.newCall(request).execute();
        return new String(Base64.decode(response.body().string(), Base64.DEFAULT));
    }

    public static String randomKey() {
        String string = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        Random random = new Random();
        // Yields a length of 1 to 16, with each character drawn from the 62 digits and letters; a
        // draw of 0 gives a one-character name.
        int n = random.nextInt(16) + 1;
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < n; ++i) {
            char character = string.charAt(random.nextInt(string.length()));
            stringBuilder.append(character);
        }
        return stringBuilder.toString();
    }
}
