/*
 * Builds the Retrofit FileApi client for the fss/file requests against the profile's server. The
 * constructor reads the username and password once, turns them into a Basic Authorization header
 * that an interceptor adds to every request, then derives the base URL from the profile's server
 * address. getInstance caches one ApiClient until clearInstance drops it, after which the next
 * getInstance rebuilds it with fresh credentials and address.
 */
package com.zenvavan.glocomgo.network;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.utils.HttpClientFactory;
import com.zenvavan.glocomgo.utils.keystore.CredentialStore;

import java.io.IOException;

import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {

    private static ApiClient instance;

    private FileApi api;
    private String baseUrl;
    private String authorization;
    private OkHttpClient httpClient;

    public ApiClient() {
        authorization = Credentials.basic(
                CredentialStore.INSTANCE.getUsername(),
                CredentialStore.INSTANCE.getPassword());
        OkHttpClient.Builder builder = HttpClientFactory.newBuilder();
        builder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                Request request = chain.request();

                HttpUrl url = request.url().newBuilder().build();

                Request.Builder requestBuilder = request.newBuilder();
                requestBuilder.url(url);
                requestBuilder.addHeader("Authorization", authorization);
                return chain.proceed(requestBuilder.build());
            }
        });

        httpClient = builder.build();

        baseUrl = App.getInstance().profile.getServerAddress() == null ? "" : App.getInstance().profile.getServerAddress();
        if(!baseUrl.contains("https://")){
            baseUrl = "https://" + baseUrl;
        }
        Retrofit.Builder retrofit2 = new Retrofit.Builder();
        retrofit2.baseUrl(baseUrl);
        retrofit2.client(httpClient);

        retrofit2.addConverterFactory(GsonConverterFactory.create());

        api = retrofit2.build().create(FileApi.class);
    }

    public static synchronized void clearInstance() {
        instance = null;
    }

    public static synchronized ApiClient getInstance() {
        return instance == null ? instance = new ApiClient() : instance;
    }

    public FileApi getApi() {
        return api;
    }

    public String getAuthorization() {
        if (authorization == null) {
            getApi();
        }
        return authorization;
    }

    public String getBaseUrl() {
        if (baseUrl == null) {
            getApi();
        }
        return baseUrl;
    }

    /**
     * Builds the same path and query getFile requests, so the URL names that resource; fid is
     * appended as given, without encoding.
     */
    public String getFileUrl(String fid) {
        return getBaseUrl() + "/"+"fss"+"/"+"file?id=" + fid;
    }
    public OkHttpClient getHttpClient() {
        if (httpClient == null) {
            getApi();
        }
        return httpClient;
    }
}
