package com.zenvavan.glocomgo.network;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import p.a0.t;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

/**
 * Paths are relative to the ApiClient base URL. Download and upload share the "fss/file" path that
 * getFileUrl also builds.
 */
public interface FileApi {
    @GET("fss/file")
    Call<ResponseBody> getFile(@t("id") String id);
    @POST("fss/file")
    Call<FileUploadResponse> uploadFile(@t("name") String name, @Body RequestBody requestBody);
}
