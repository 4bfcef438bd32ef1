/*
 * Holds one feedback report: type and product codes, free-text answers, up to three image
 * attachments and one video, and a duration. Each attachment is kept as a content URI string plus
 * a file URI string. FeedbackDaoImpl stores the object as a row keyed by recordId, and toJson
 * turns it into a JSON request body. toJson adds the user's name and email and a device metadata
 * array, all read from the app singleton at call time, but leaves out the attachments, duration
 * and recordId. addFile fills the image slots in order.
 */
package com.zenvavan.glocomgo.ui.settings.feedbackform;

import android.net.Uri;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.ui.chat.feedback.FeedbackRequest;
import com.zenvavan.glocomgo.utils.keystore.CredentialStore;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

public final class AdvanceFeedback {

    public AdvanceFeedback() {
    }

    /**
     * Row key, starting at 1, which is also the id FeedbackDao's helpers fall back to. Unless
     * setRecordId changes it, each insert replaces the row with id 1.
     */
    private int recordId = 1;

    /**
     * These names apply when Gson serializes the object by reflection; toJson ignores them and
     * writes its own keys.
     */
    @SerializedName(value = "type")
    private int type;

    @SerializedName(value = "product")
    private int product;

    @SerializedName(value = "message")
    private String message = "";

    @SerializedName(value = "location")
    private String location = "";

    @SerializedName(value = "attention")
    private String attention = "";

    @SerializedName(value = "when")
    private String when = "";

    @SerializedName(value = "benefit")
    private String benefit = "";

    /**
     * Attachment slots: addFile fills the file and content strings in matching pairs, while the
     * video pair and duration are set only through their setters.
     */
    private String fileImage1;

    private String fileImage2;

    private String fileImage3;

    private String fileVideo;

    private String contentImage1;

    private String contentImage2;

    private String contentImage3;

    private String contentVideo;

    private long duration;

    /**
     * Builds a JSON array of four objects with "name" and "value" in a fixed order: device model,
     * OS version, app version name, and profile.getPasswordProxyApiVersion() under "pwProxy".
     * Example element: {"name":"OS","value":<OS version>}.
     */
    private JsonArray buildMetadata() {
        JsonArray metadata = new JsonArray();

        JsonObject metadataDevice = new JsonObject();
        metadataDevice.addProperty("name", "Device");
        metadataDevice.addProperty("value", App.getInstance().getDeviceModel());

        JsonObject metadataOS = new JsonObject();
        metadataOS.addProperty("name", "OS");
        metadataOS.addProperty("value", App.getInstance().getOsVersion());

        JsonObject metadataGlocom = new JsonObject();
        metadataGlocom.addProperty("name", "gloCOM");
        metadataGlocom.addProperty("value", FeedbackRequest.getVersionName(App.getInstance()));

        JsonObject metadataPWProxy = new JsonObject();
        metadataPWProxy.addProperty("name", "pwProxy");
        metadataPWProxy.addProperty("value", App.getInstance().profile.getPasswordProxyApiVersion());

        metadata.add(metadataDevice);
        metadata.add(metadataOS);
        metadata.add(metadataGlocom);
        metadata.add(metadataPWProxy);

        return metadata;
    }

    /**
     * User block with the profile name and the email from CredentialStore, read fresh on each
     * toJson call.
     */
    private JsonObject buildUserInfo() {

        JsonObject user = new JsonObject();

        user.addProperty("name", App.getInstance().profile.getName());
        user.addProperty("email", CredentialStore.UserEmailProvider.getEmail());

        return user;
    }

    public final void setFileImage1(String fileImage1) {
        this.fileImage1 = fileImage1;
    }

    public final void setFileImage2(String fileImage2) {
        this.fileImage2 = fileImage2;
    }

    public final void setFileImage3(String fileImage3) {
        this.fileImage3 = fileImage3;
    }

    public final void setProduct(int product) {
        this.product = product;
    }

    public final void setType(int type) {
        this.type = type;
    }

    public final void setContentVideo(String contentVideo) {
        this.contentVideo = contentVideo;
    }

    public final void setDuration(long duration) {
        this.duration = duration;
    }

    public final void setFileVideo(String fileVideo) {
        this.fileVideo = fileVideo;
    }

    public final void setMessage(String message) {
        // The non-null text setters throw on null through the Kotlin runtime check, so the text
        // fields, which start as "", stay non-null.
        Intrinsics.checkParameterIsNotNull(message, "<set-?>");
        this.message = message;
    }

    public final void setWhen(String when) {
        Intrinsics.checkParameterIsNotNull(when, "<set-?>");
        this.when = when;
    }

    public final void setLocation(String location) {
        Intrinsics.checkParameterIsNotNull(location, "<set-?>");
        this.location = location;
    }

    /**
     * Keys are written out here one by one, so sending a new field means adding a line here.
     */
    public final JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("type", this.type);
        json.addProperty("product", this.product);
        json.addProperty("message", this.message);
        json.addProperty("location", this.location);
        json.addProperty("attention", this.attention);
        json.addProperty("when", this.when);
        json.addProperty("benefit", this.benefit);
        json.add("user", this.buildUserInfo());
        json.add("metadata", this.buildMetadata());

        return json;
    }

    /**
     * Stores the pair in the first image slot whose content string is still null; once all three
     * are filled, further calls are ignored. Example: after two calls, slots 1 and 2 hold URIs and
     * a third call fills slot 3. Both URIs must be non-null.
     */
    public final void addFile(Uri contentUri, Uri fileUri) {
        Intrinsics.checkParameterIsNotNull(contentUri, "contentUri");
        Intrinsics.checkParameterIsNotNull(fileUri, "fileUri");
        if (this.contentImage1 == null) {
            this.contentImage1 = contentUri.toString();
            this.fileImage1 = fileUri.toString();
        } else if (this.contentImage2 == null) {
            this.contentImage2 = contentUri.toString();
            this.fileImage2 = fileUri.toString();
        } else if (this.contentImage3 == null) {
            this.contentImage3 = contentUri.toString();
            this.fileImage3 = fileUri.toString();
        }

    }

    public final String getAttention() {
        return this.attention;
    }

    public final String getBenefit() {
        return this.benefit;
    }

    public final int getRecordId() {
        return this.recordId;
    }

    public final String getContentImage1() {
        return this.contentImage1;
    }

    public final String getContentImage2() {
        return this.contentImage2;
    }

    public final String getContentImage3() {
        return this.contentImage3;
    }

    public final String getFileImage1() {
        return this.fileImage1;
    }

    public final String getFileImage2() {
        return this.fileImage2;
    }

    public final String getFileImage3() {
        return this.fileImage3;
    }

    public final int getProduct() {
        return this.product;
    }

    public final int getType() {
        return this.type;
    }

    public final String getContentVideo() {
        return this.contentVideo;
    }

    public final long getDuration() {
        return this.duration;
    }

    public final String getFileVideo() {
        return this.fileVideo;
    }

    public final String getMessage() {
        return this.message;
    }

    public final String getWhen() {
        return this.when;
    }

    public final String getLocation() {
        return this.location;
    }

    public final void setAttention(String attention) {
        Intrinsics.checkParameterIsNotNull(attention, "<set-?>");
        this.attention = attention;
    }

    public final void setBenefit(String benefit) {
        Intrinsics.checkParameterIsNotNull(benefit, "<set-?>");
        this.benefit = benefit;
    }

    public final void setRecordId(int recordId) {
        this.recordId = recordId;
    }

    public final void setContentImage1(String contentImage1) {
        this.contentImage1 = contentImage1;
    }

    public final void setContentImage2(String contentImage2) {
        this.contentImage2 = contentImage2;
    }

    public final void setContentImage3(String contentImage3) {
        this.contentImage3 = contentImage3;
    }
}
