package com.zenvavan.glocomgo.utils;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * The one place where HTTP clients are configured; each caller adds its own interceptors.
 */
public class HttpClientFactory {

    public static OkHttpClient.Builder newBuilder() {
        return new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS);
    }
}
