/*
 * Retrofit interface for the multipart feedback upload. The caller supplies the Authorization
 * value, the "data" part and the file parts, and a fixed agent header is always added.
 */
package com.zenvavan.glocomgo.ui.settings.feedbackform;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface FeedbackApi {

    @Headers("X-Glocom-Agent: gloCOM")
    @Multipart
    @POST("/feedback")
    Call<ResponseBody> sendFeedback(@Header("Authorization") String auth, @Part("data") RequestBody req, @Part MultipartBody.Part[] files);

}
