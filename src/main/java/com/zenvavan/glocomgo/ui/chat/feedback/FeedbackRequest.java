/*
 * Gathers the feedback text together with account and device details into one object and turns it
 * into the JSON body sent by the feedback dialog. The constructor reads license, extension, server
 * address, proxy API version and tenant code from the app profile. It takes the email from
 * CredentialStore, the device model and OS version from App, and the version name from the package
 * manager. toJson writes each field under a fixed key, in snake_case for the multi-word ones, and
 * toString prints the same fields as text.
 */
package com.zenvavan.glocomgo.ui.chat.feedback;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.Limits;
import com.zenvavan.glocomgo.utils.keystore.CredentialStore;

import com.google.gson.JsonObject;

public class FeedbackRequest {
    public String hash;
    public String ext;
    public String email;
    public String host;
    public int edition;
    public int brand;
    public String version;
    public String pwproxyApiVersion;
    public String tenantCode;
    public String phoneModel;
    public String osVersion;
    public String feedback;

    /**
     * Everything is read at construction, so the request reflects the profile at the moment it is
     * built. feedback is stored as given; the dialog passes it already URL-encoded.
     */
    public FeedbackRequest(Context c, String feedback) {
        hash = App.getInstance().profile.getLicense();
        ext = App.getInstance().profile.getExtension();
        email = CredentialStore.UserEmailProvider.getEmail();
        host = App.getInstance().profile.getServerAddress();
        // edition is a constant and brand is copied from Limits.maxRetries; toJson adds both as
        // JSON numbers.
        edition = 8;
        brand = Limits.maxRetries;
        version = getVersionName(c);
        pwproxyApiVersion = App.getInstance().profile.getPasswordProxyApiVersion();
        tenantCode = App.getInstance().profile.getTenantCode();
        phoneModel = App.getInstance().getDeviceModel();
        osVersion = App.getInstance().getOsVersion();
        this.feedback = feedback;
    }


    /**
     * Returns the installed package's versionName. When the context is null or the package lookup
     * fails, it returns the "7" fallback instead.
     */
    public static String getVersionName(Context context) {
        String result = "7";
        try {
            if (context != null) {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                result = pInfo.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Each call builds a new object from the current field values, so changing a public field
     * after construction changes the next body.
     */
    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("hash", hash);
        o.addProperty("ext", ext);
        o.addProperty("email", email);
        o.addProperty("host", host);
        o.addProperty("edition", edition);
        o.addProperty("brand", brand);
        o.addProperty("version", version);
        o.addProperty("pwproxy_api_version", pwproxyApiVersion);
        o.addProperty("tenant_code", tenantCode);
        o.addProperty("phone_model", phoneModel);
        o.addProperty("os_version", osVersion);
        o.addProperty("feedback", feedback);

        return o;
    }

    @Override
    public String toString() {
        // Lists the same fields as toJson, but labelled with the Java field names rather than the
        // JSON keys.
        return "Feedback{" +
                "hash='" + hash + '\'' +
                ", ext='" + ext + '\'' +
                ", email='" + email + '\'' +
                ", host='" + host + '\'' +
                ", edition=" + edition +
                ", brand=" + brand +
                ", version='" + version + '\'' +
                ", pwproxyApiVersion='" + pwproxyApiVersion + '\'' +
                ", tenantCode='" + tenantCode + '\'' +
                ", phoneModel='" + phoneModel + '\'' +
                ", osVersion='" + osVersion + '\'' +
                ", feedback='" + feedback + '\'' +
                '}';
    }
}
