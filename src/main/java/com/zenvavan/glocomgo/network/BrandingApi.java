/*
 * Retrofit interface for branding lookups and generic POSTs. The two GETs fill license and tenant
 * into the path and take per-call headers. The POSTs take a full @Url that replaces the base path,
 * sending either form fields with a fixed User-Agent or a JSON body, optionally with headers.
 */
package com.zenvavan.glocomgo.network;

import com.zenvavan.glocomgo.pw.model.BrandingInfoResponse;
import com.google.gson.JsonObject;

import com.google.gson.JsonElement;

import java.util.Map;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.HeaderMap;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Url;

public interface BrandingApi {
    @GET("branding/{license}")
    Call<BrandingInfoResponse> getBranding(@Path("license") String license, @HeaderMap Map<String, String> headers);

    @GET("branding/{license}/{tenant}")
    Call<BrandingInfoResponse> getBrandingForTenant(@Path("license") String license, @Path("tenant") String tenant, @HeaderMap Map<String, String> headers);

    @FormUrlEncoded
    @Headers("User-Agent: gloCOM GO Android v6.4+build.240")
    @POST
    Call<JsonObject> postFormUrlEncoded(@Url String url, @FieldMap Map<String, String> fields);

    @POST
    Call<JsonElement> postToUrl(@Url String url, @Body JsonObject object);

    @POST
    Call<JsonObject> postWithFields(@Url String url, @HeaderMap Map<String, String> headers, @Body JsonObject object);
}
