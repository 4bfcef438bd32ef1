/*
 * Holds one picked file: its local URI, remote URI, MIME type, name and size, with a Gson
 * serialized name on each field. getMediaType gives the top-level type that the adapter uses to
 * choose between a thumbnail and an icon. equals and hashCode compare all five fields, so two
 * instances with the same values count as equal in sets and maps.
 */
package com.zenvavan.glocomgo.ui.sms;

import android.net.Uri;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

import kotlin.text.StringsKt;

public final class SmsPickedFile {
    @SerializedName("file_local_app_storage_uri")
    private Uri localUri;
    @SerializedName("file_remote_storage_uri")
    private Uri uri;
    @SerializedName("content_type")
    private final String mimeType;
    @SerializedName("file_name")
    private final String fileName;
    @SerializedName("file_size")
    private final long fileSize;

    public SmsPickedFile(Uri localUri, Uri uri, String mimeType, String fileName, long fileSize) {
        this.localUri = localUri;
        this.uri = uri;
        this.mimeType = mimeType;
        this.fileName = fileName;
        this.fileSize = fileSize;
    }

    public final String getFileName() {
        return fileName;
    }

    public final long getFileSize() {
        return fileSize;
    }

    public final Uri getLocalUri() {
        return localUri;
    }

    // Part of the MIME type before the "/", or "" when there is no MIME type.
    public final String getMediaType() {
        if (mimeType != null) {
            // The split has no limit, and a string with no slash comes back whole. So "image/png"
            // gives "image" and "text" gives "text".
            return StringsKt.split(mimeType, new String[]{"/"}, false, 0).get(0);
        }
        return "";
    }

    public final String getMimeType() {
        return mimeType;
    }

    public final Uri getUri() {
        return uri;
    }

    /**
     * URIs and strings are compared with Objects.equals, so two null values in the same field
     * count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof SmsPickedFile) {
                SmsPickedFile other = (SmsPickedFile) o;
                if (Objects.equals(localUri, other.localUri) && Objects.equals(uri, other.uri)
                        && Objects.equals(mimeType, other.mimeType) && Objects.equals(fileName, other.fileName)
                        && fileSize == other.fileSize) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Fields are folded with the multiplier 31 in the same order that equals uses, and a null
        // field adds 0. So equal objects always get the same hash.
        int result = (localUri != null ? localUri.hashCode() : 0) * 31;
        result = (result + (uri != null ? uri.hashCode() : 0)) * 31;
        result = (result + (mimeType != null ? mimeType.hashCode() : 0)) * 31;
        return (result + (fileName != null ? fileName.hashCode() : 0)) * 31 + Long.hashCode(fileSize);
    }

    @Override
    public String toString() {
        return "SmsPickedFile(localUri=" + localUri + ", uri=" + uri + ", mimeType=" + mimeType + ", fileName="
                + fileName + ", fileSize=" + fileSize + ")";
    }
}
