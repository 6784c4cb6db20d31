package com.quatetia.sdk.network;

public class ApiConfig {
    public static String getBaseUrl() {
        return "https://api.sdkvendor.example";
    }
}
