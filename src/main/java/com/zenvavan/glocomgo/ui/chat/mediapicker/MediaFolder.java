/*
 * Summarises one media bucket: its id, display title, item count, thumbnail URI, a timestamp and
 * an optional MIME type. MediaFolderCollection changes the count as items are added or collections
 * are merged.
 */
package com.zenvavan.glocomgo.ui.chat.mediapicker;

import android.net.Uri;

public class MediaFolder {
    private String bucketId;
    private String title;
    /**
     * Starts at 0 with the first constructor; MediaFolderCollection.addItem increments it when
     * storing a new folder, so a fresh folder counts 1.
     */
    private int itemCount = 0;
    private Uri thumbnailUri;
    private long timestamp;
    private String mimeType;

    public MediaFolder(String id, String title, Uri thumbnailUri, long timestamp, String mimeType) {
        this.bucketId = id;
        this.title = title;
        this.thumbnailUri = thumbnailUri;
        this.timestamp = timestamp;
        this.mimeType = mimeType;
    }

    /**
     * This form takes a ready count but no MIME type, so isVideo gives false for such folders.
     */
    public MediaFolder(String id, String title, Uri thumbnailUri, long timestamp, int count) {
        this.bucketId = id;
        this.title = title;
        this.itemCount = count;
        this.thumbnailUri = thumbnailUri;
        this.timestamp = timestamp;
    }

    public void addItemCount(int count) {
        this.itemCount += count;
    }

    public String getBucketId() {
        return bucketId;
    }

    public void incrementItemCount() {
        itemCount++;
    }

    public int getItemCount() {
        return itemCount;
    }

    public Uri getThumbnailUri() {
        return thumbnailUri;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getTitle() {
        return title;
    }

    public void setItemCount(int count) {
        this.itemCount = count;
    }

    /**
     * True only for a non-null type beginning with "video/".
     */
    public boolean isVideo() {
        return mimeType != null && mimeType.startsWith("video/");
    }

    @Override
    public String toString() {
        return "MediaFolder{" +
                "bucketId='" + bucketId + '\'' +
                ", title='" + title + '\'' +
                ", itemCount=" + itemCount +
                ", thumbnailUri=" + thumbnailUri +
                ", timestamp=" + timestamp +
                ", mimeType='" + mimeType + '\'' +
                ", isVideo='" + isVideo() + '\'' +
                '}';
    }
}
