/*
 * Lazily creates and caches one FeedbackApi and one BrandingApi, each built on first request
 * through RetrofitFactory with its fixed base URL; later calls return the cached instance.
 */
package com.zenvavan.glocomgo.network;

import com.zenvavan.glocomgo.ui.settings.feedbackform.FeedbackApi;

public class ApiProvider {
    private static BrandingApi uploadApi;

    public static FeedbackApi getFeedbackFormApi() {
        return feedbackFormApi == null ? feedbackFormApi = RetrofitFactory.createFeedbackFormApi("https://feedback.example") : feedbackFormApi;
    }

    private static FeedbackApi feedbackFormApi;

    public static BrandingApi getUploadApi() {
        return uploadApi == null ? uploadApi = RetrofitFactory.createBrandingApi("https://branding.example/") : uploadApi;
    }

}
