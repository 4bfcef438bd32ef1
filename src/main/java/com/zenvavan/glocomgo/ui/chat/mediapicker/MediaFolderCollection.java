/*
 * Groups media folders by bucket id while tracking an overall item count and the URI and timestamp
 * of the newest item. addItem counts items into folders, while incrementCount and updateLatest
 * maintain the totals separately, so callers update each. merge folds another collection into this
 * one, summing counts and keeping the newer folder object for each bucket.
 */
package com.zenvavan.glocomgo.ui.chat.mediapicker;

import android.net.Uri;
import android.util.ArrayMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class MediaFolderCollection {
    private Uri latestUri;
    private long latestTimestamp = 0;
    private int totalCount = 0;
    private Map<String, MediaFolder> folders = new HashMap<>();

    public MediaFolderCollection() {

    }

    /**
     * For a bucket present in both, counts are summed and the folder with the later timestamp is
     * kept, carrying the sum. Example: here "a" has 3 at time 100 and other has 2 at time 200, so
     * this folder becomes 5, the other folder is set to 5 and replaces it. Folder objects from
     * other are stored, not copied, and may have their counts changed.
     */
    public void merge(MediaFolderCollection other) {
        if (other == null || other.getFolders() == null) {
            return;
        }

        if (folders == null) {
            folders = new ArrayMap<>();
        }

        for (Map.Entry<String, MediaFolder> otherFolder : other.getFolders().entrySet()) {
            if (folders.containsKey(otherFolder.getKey())) {
                MediaFolder mediaFolder = folders.get(otherFolder.getKey());
                if (mediaFolder != null) {
                    mediaFolder.addItemCount(otherFolder.getValue().getItemCount());
                    if (otherFolder.getValue().getTimestamp() > mediaFolder.getTimestamp()) {
                        otherFolder.getValue().setItemCount(mediaFolder.getItemCount());
                        folders.put(otherFolder.getKey(), otherFolder.getValue());
                    }
                }
            } else {
                folders.put(otherFolder.getKey(), otherFolder.getValue());
            }
        }

        this.totalCount += other.getTotalCount();
        // The newest item is taken over only when it is strictly newer and the combined total is
        // positive.
        if (this.totalCount > 0 && this.latestTimestamp < other.getLatestTimestamp()) {
            this.latestUri = other.getLatestUri();
            this.latestTimestamp = other.getLatestTimestamp();
        }
    }

    /**
     * The folders map is shared by reference, so changes made through either collection appear in
     * both.
     */
    public MediaFolderCollection(MediaFolderCollection other) {
        if (other != null) {
            this.latestUri = other.latestUri;
            this.latestTimestamp = other.latestTimestamp;
            this.totalCount = other.totalCount;
            this.folders = other.folders;
        }
    }

    public int getTotalCount() {
        return totalCount;
    }

    public Map<String, MediaFolder> getFolders() {
        return folders;
    }

    public Uri getLatestUri() {
        return latestUri;
    }

    public long getLatestTimestamp() {
        return latestTimestamp;
    }

    public void incrementCount() {
        totalCount++;
    }

    /**
     * A new bucket stores the passed folder with its count raised by one. A known bucket only
     * increments the stored folder, and the passed object is dropped. totalCount is not changed
     * here.
     */
    public void addItem(MediaFolder mediaFolder) {
        if (folders.containsKey(mediaFolder.getBucketId())) {
            MediaFolder media = folders.get(mediaFolder.getBucketId());
            if (media != null) {
                media.incrementItemCount();
            }
        } else {
            mediaFolder.incrementItemCount();
            folders.put(mediaFolder.getBucketId(), mediaFolder);
        }
    }

    /**
     * The list order follows the map's iteration order, which a HashMap does not define.
     */
    public List<MediaFolder> getFolderList() {
        List<MediaFolder> list = new ArrayList<>();
        if (folders != null) {

            for (Map.Entry<String, MediaFolder> other : folders.entrySet()) {
                list.add(other.getValue());
            }
        }
        return list;
    }

    /**
     * The comparison is strict, so on equal timestamps the first URI stays.
     */
    public void updateLatest(long timestamp, Uri uri) {
        if (timestamp > latestTimestamp) {
            this.latestTimestamp = timestamp;
            this.latestUri = uri;
        }
    }
}
