/*
 * Retrofit interface for the file endpoint: getFile downloads by id as a raw body, and uploadFile
 * posts a body under a name query parameter.
 */
package com.zenvavan.glocomgo.network;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.http.Query;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface FileApi {
    @GET("fss/file")
    Call<ResponseBody> getFile(@Query("id") String id);
    @POST("fss/file")
    Call<FileUploadResponse> uploadFile(@Query("name") String name, @Body RequestBody requestBody);
}
