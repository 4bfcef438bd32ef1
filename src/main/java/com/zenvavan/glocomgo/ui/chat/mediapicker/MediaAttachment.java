/*
 * Describes one picked media item and carries it between components as a Parcelable. The fields
 * are two URIs, the MIME type, a date, pixel width and height, a byte size, a timestamp and a
 * duration. The nine-argument constructor fills every field, while the four-argument one leaves
 * date, width, height, size and timestamp at zero. writeToParcel and the Parcel constructor must
 * keep the same field order, and CREATOR is what the framework calls to rebuild instances from a
 * parcel.
 */
package com.zenvavan.glocomgo.ui.chat.mediapicker;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class MediaAttachment implements Parcelable {
    private Uri contentUri;
    private long date;
    private Uri uri;
    private String mimeType;
    private int width;
    private int height;
    private long size;
    private long timestamp;
    private long duration;

    public MediaAttachment(Uri uri, String mimeType, long date,
                           int width, int height, long size, Uri contentUri,
                           long timestamp, long duration) {
        this.uri = uri;
        this.mimeType = mimeType;
        this.date = date;
        this.width = width;
        this.height = height;
        this.size = size;
        this.contentUri = contentUri;
        this.timestamp = timestamp;
        this.duration = duration;
    }

    /**
     * Date, width, height, size and timestamp stay 0 here, so a size check on such an instance
     * sees 0 bytes.
     */
    public MediaAttachment(Uri uri, String mimeType, Uri contentUri, long duration) {
        this.uri = uri;
        this.mimeType = mimeType;
        this.contentUri = contentUri;
        this.duration = duration;
    }

    public Uri getContentUri() {
        return contentUri;
    }

    public long getDate() {
        return date;
    }

    /**
     * Any non-video item gives -1 whatever duration was stored.
     */
    public long getDuration() {
        if (this.isVideo()) {
            return duration;
        } else {
            return -1;
        }
    }

    public Uri getUri() {
        return uri;
    }

    public String getMimeType() {
        return mimeType;
    }

    public long getSize() {
        return size;
    }

    /**
     * Classifies by MIME prefix only, and a null type counts as not video; for example "video/mp4"
     * gives true and "image/jpeg" gives false.
     */
    public boolean isVideo() {
        return mimeType != null && mimeType.startsWith("video/");
    }

    @Override
    public String toString() {
        // The timestamp and duration fields are not part of this text.
        return "MediaFile{" +
                "uri=" + uri +
                ", mimeType='" + mimeType + '\'' +
                ", date=" + date +
                ", width=" + width +
                ", height=" + height +
                ", size=" + size +
                ", contentUri=" + contentUri +
                '}';
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the read order in the Parcel constructor below, so adding,
        // removing or moving a field on one side without the other shifts every later value.
        dest.writeLong(this.timestamp);
        dest.writeParcelable(this.uri, flags);
        dest.writeString(this.mimeType);
        dest.writeLong(this.date);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeLong(this.size);
        dest.writeParcelable(this.contentUri, flags);
        dest.writeLong(this.duration);
    }

    protected MediaAttachment(Parcel in) {
        this.timestamp = in.readLong();
        // The Uri class loader is passed so the parcelled Uri can be rebuilt on read.
        this.uri = in.readParcelable(Uri.class.getClassLoader());
        this.mimeType = in.readString();
        this.date = in.readLong();
        this.width = in.readInt();
        this.height = in.readInt();
        this.size = in.readLong();
        this.contentUri = in.readParcelable(Uri.class.getClassLoader());
        this.duration = in.readLong();
    }

    /**
     * Parcelable requires this static CREATOR, which the framework uses to rebuild single objects
     * and arrays.
     */
    public static final Parcelable.Creator<MediaAttachment> CREATOR = new Parcelable.Creator<MediaAttachment>() {
        @Override
        public MediaAttachment createFromParcel(Parcel source) {
            return new MediaAttachment(source);
        }

        @Override
        public MediaAttachment[] newArray(int size) {
            return new MediaAttachment[size];
        }
    };
}
