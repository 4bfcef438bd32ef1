/*
 * Builds Retrofit services for any base URL, each with a fresh OkHttpClient from
 * HttpClientFactory. Requests pass through ResponseLogInterceptor, which logs every response body,
 * and an HttpLoggingInterceptor whose level is NONE.
 */
package com.zenvavan.glocomgo.network;

import com.zenvavan.glocomgo.ui.settings.feedbackform.FeedbackApi;
import com.zenvavan.glocomgo.utils.HttpClientFactory;
import com.zenvavan.glocomgo.utils.Logger;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.Retrofit;

public class RetrofitFactory {
    public static Retrofit createRetrofit(String baseUrl) {
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl(baseUrl);
        builder.client(createHttpClient());
        // Retrofit tries converters in the order added, so scalars handles String and primitive
        // bodies and Gson takes every other type.
        builder.addConverterFactory(ScalarsConverterFactory.create());

        builder.addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create());
        return builder.build();
    }
    public static BrandingApi createBrandingApi(String baseUrl) {
        return createRetrofit(baseUrl).create(BrandingApi.class);
    }
    public static FeedbackApi createFeedbackFormApi(String baseUrl) {
        return createRetrofit(baseUrl).create(FeedbackApi.class);
    }
    private static HttpLoggingInterceptor createLoggingInterceptor() {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                Logger.debug("HttpLoggingInterceptor", message);
            }
        });
        interceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
        return interceptor;
    }

    public static class ResponseLogInterceptor implements Interceptor {
        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            Request request = chain.request();
            Response response = chain.proceed(request);

            // string() reads the whole body into memory and consumes it, so a new body with the
            // same content type is built from the text and returned in its place; otherwise
            // callers would get an already consumed body.
            String body = response.body().string();

            Logger.debug("ResponseLogInterceptor", "response\n" + body);

            Response.Builder builder = response.newBuilder();
            ResponseBody newResponseBody = ResponseBody.create(response.body().contentType(), body);
            builder.body(newResponseBody);
            return builder.build();
        }
    }

    private static OkHttpClient createHttpClient() {
        OkHttpClient.Builder builder = HttpClientFactory.newBuilder();
        // Application interceptors run in the order added, so ResponseLogInterceptor wraps the
        // logging interceptor and sees the response last.
        builder.addInterceptor(new ResponseLogInterceptor());
        builder.addInterceptor(createLoggingInterceptor());

        return builder.build();
    }
}
