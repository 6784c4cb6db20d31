package com.quatetia.sdk.network;

/**
 * Every request built by RequestFactory posts to this one base URL.
 */
public class ApiConfig {
    public static String getBaseUrl() {
        // The system property "quatetia.api.url" points the SDK at another server, such as a local stand-in.
        return System.getProperty("quatetia.api.url", "https://api.sdkvendor.example");
    }
}
