/*
 * Reads image and video metadata from the platform media store and turns it into folder and
 * attachment objects for the picker. To list folders, it queries the images and videos tables
 * separately with the same filter and folds each row into a MediaFolderCollection. It then merges
 * the two, sorts by title and puts an all-media entry first when any row was found. To list items,
 * it queries both tables for one bucket, or for every bucket when given the all-media id, and
 * merges the results newest first. Both public list methods return an empty list without the read
 * storage permission, and query exceptions are caught and logged, yielding empty results.
 */
package com.zenvavan.glocomgo.ui.chat.mediapicker;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.zenvavan.glocomgo.utils.Logger;
import com.zenvavan.glocomgo.utils.PermissionUtils;
import com.telcoswitch.callswitchcommunicator6.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MediaRepository {

    /**
     * Created when the class loads and returned by getInstance; the class has no other fields.
     */
    private static final MediaRepository INSTANCE = new MediaRepository();

    private MediaRepository() {
    }

    public static MediaRepository getInstance() {
        return INSTANCE;
    }

    private static String[] imageProjection() {
        return new String[]{
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.MIME_TYPE,
                MediaStore.Images.Media.DATE_ADDED,
                MediaStore.Images.Media.ORIENTATION,
                MediaStore.Images.Media.WIDTH,
                MediaStore.Images.Media.HEIGHT,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME
        };
    }

    private static String[] videoProjection() {
        return new String[]{
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.MIME_TYPE,
                MediaStore.Video.Media.DATE_ADDED,
                MediaStore.Video.Media.WIDTH,
                MediaStore.Video.Media.HEIGHT,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.BUCKET_DISPLAY_NAME
        };
    }

    private static String[] folderProjection() {
        return new String[]{
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.BUCKET_ID,
                MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME,
                MediaStore.Files.FileColumns.DATE_ADDED,
                MediaStore.Files.FileColumns.SIZE,
                MediaStore.Files.FileColumns.MIME_TYPE
        };
    }

    /**
     * The single placeholder is bound to the bucket id. Rows with no file path, zero size or no
     * bucket name are dropped, as are buckets whose name starts with a dot, such as ".thumbnails".
     */
    private static String bucketSelection() {
        return MediaStore.Files.FileColumns.BUCKET_ID + " = ? AND " +
                MediaStore.Files.FileColumns.DATA + " NOT NULL AND " +
                MediaStore.Files.FileColumns.SIZE + " > 0 AND " +
                MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME + " NOT NULL AND " +
                MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME + " NOT LIKE '.%'";
    }

    /**
     * Same filter as bucketSelection without the bucket condition, so it takes no selection
     * arguments.
     */
    private static String allMediaSelection() {
        return MediaStore.Files.FileColumns.DATA + " NOT NULL AND " +
                MediaStore.Files.FileColumns.SIZE + " > 0 AND " +
                MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME + " NOT NULL AND " +
                MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME + " NOT LIKE '.%'";
    }

    /**
     * Newest first by date_added; getImages uses it as well.
     */
    private static String videoSortOrder() {
        return MediaStore.Images.Media.DATE_ADDED + " DESC";
    }

    private static String folderSelection() {
        return MediaStore.Files.FileColumns.DATA + " NOT NULL AND " +
                MediaStore.Files.FileColumns.SIZE + " > 0 AND " +
                MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME + " NOT NULL AND " +
                MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME + " NOT LIKE '.%'";
    }

    private static String folderSortOrder() {
        // Rows come back grouped by bucket name, ignoring case, and newest first within each
        // bucket.
        return "bucket_display_name COLLATE NOCASE ASC, date_added DESC";
    }

    // For orientations other than 0 and 180 the stored width and height columns are swapped
    private String widthColumnForOrientation(int orientation) {
        if (orientation == 0 || orientation == 180) {
            return MediaStore.Images.Media.HEIGHT;
        }
        return MediaStore.Images.Media.WIDTH;
    }

    /**
     * Returns the column that imageFromCursor reads the width from, while
     * widthColumnForOrientation supplies the one it reads the height from.
     */
    private String heightColumnForOrientation(int orientation) {
        if (orientation == 0 || orientation == 180) {
            return MediaStore.Images.Media.WIDTH;
        }
        return MediaStore.Images.Media.HEIGHT;
    }

    /**
     * Builds one image attachment from the current row; DATA is non-null under every selection
     * used here, so Uri.fromFile always gets a path. Example: a file stored 4000 wide and 3000
     * high with orientation 90 reads width from HEIGHT (3000) and height from WIDTH (4000), giving
     * 3000 by 4000. The last constructor argument is -1 where videoFromCursor passes the duration.
     */
    private MediaAttachment imageFromCursor(Cursor cursor) {
        Uri externalUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
        Uri fileUri = Uri.fromFile(new File(filePath));
        String mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.MIME_TYPE));
        long dateAdded = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_ADDED));
        int orientation = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION));
        int width = cursor.getInt(cursor.getColumnIndex(heightColumnForOrientation(orientation)));
        int height = cursor.getInt(cursor.getColumnIndex(widthColumnForOrientation(orientation)));
        long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.SIZE));
        long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
        Uri itemUri = ContentUris.withAppendedId(externalUri, id);
        return new MediaAttachment(fileUri, mimeType, dateAdded, width, height, size, itemUri, id, -1);
    }

    private MediaAttachment videoFromCursor(Cursor cursor) {
        Uri externalUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA));
        Uri fileUri = Uri.fromFile(new File(filePath));
        String mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.MIME_TYPE));
        long dateAdded = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATE_ADDED));
        // Orientation is fixed at 0, so the width comes from the WIDTH column and the height from
        // HEIGHT, unswapped.
        int width = cursor.getInt(cursor.getColumnIndex(heightColumnForOrientation(0)));
        int height = cursor.getInt(cursor.getColumnIndex(widthColumnForOrientation(0)));
        long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns.SIZE));
        long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns._ID));
        long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION));
        Uri itemUri = ContentUris.withAppendedId(externalUri, id);
        return new MediaAttachment(fileUri, mimeType, dateAdded, width, height, size, itemUri, id, duration);
    }

    private MediaFolder folderFromCursor(Cursor cursor) {
        // Columns are read by their position in folderProjection, so reordering that array changes
        // which column feeds each field.
        String[] from = folderProjection();
        String filePath = cursor.getString(cursor.getColumnIndex(from[0]));
        Uri fileUri = Uri.fromFile(new File(filePath));
        String bucketId = cursor.getString(cursor.getColumnIndex(from[1]));
        String bucketName = cursor.getString(cursor.getColumnIndex(from[2]));
        long dateAdded = cursor.getLong(cursor.getColumnIndex(from[3]));
        String mimeType = cursor.getString(cursor.getColumnIndex(from[5]));
        return new MediaFolder(bucketId, bucketName, fileUri, dateAdded, mimeType);
    }

    private MediaFolderCollection loadAllFolders(Context context) {
        // Images and videos live in separate tables, so each is queried on its own, and the video
        // result is merged into a collection started from the image result.
        MediaFolderCollection imageFolders = queryFolders(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, context);
        MediaFolderCollection videoFolders = queryFolders(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, context);
        MediaFolderCollection collection = new MediaFolderCollection(imageFolders);
        collection.merge(videoFolders);
        return collection;
    }

    /**
     * Every matching row is added as a MediaFolder, counted once toward the total and offered as
     * the latest item along with its timestamp and file uri. If the query throws or returns null,
     * the collection comes back empty with a zero count.
     */
    public MediaFolderCollection queryFolders(Uri uri, Context context) {
        Logger.log("MediaRepository", "getFolders(Uri uri): ");
        MediaFolderCollection collection = new MediaFolderCollection();
        String[] fromProjection = folderProjection();
        String selection = folderSelection();
        String sortOrder = folderSortOrder();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, fromProjection, selection, null, sortOrder);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cursor != null) {
            while (cursor.moveToNext()) {
                MediaFolder mediaFolder = folderFromCursor(cursor);
                collection.incrementCount();
                collection.addItem(mediaFolder);
                collection.updateLatest(mediaFolder.getTimestamp(), mediaFolder.getThumbnailUri());
            }
            cursor.close();
        }
        return collection;
    }

    public List<MediaFolder> getFolders2(Context context) {
        Logger.log("MediaRepository", "getFolders(): ");

        if (!PermissionUtils.hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE))
            return Collections.emptyList();


        MediaFolderCollection folderCollection = loadAllFolders(context);
        List<MediaFolder> folders = folderCollection.getFolderList();
        // Case is ignored: "camera" and "Camera" compare equal, and "apps" sorts before "Camera".
        Collections.sort(folders, (o1, o2) -> o1.getTitle().toLowerCase().compareTo(o2.getTitle().toLowerCase()));

        // The all-media entry is added only when at least one row was found across both tables. It
        // goes in at index 0 after sorting, so it stays first, and it shows the newest file seen
        // and the total row count.
        if (folderCollection.getTotalCount() > 0) {
            folders.add(0, new MediaFolder(
                    "com.zenvavan.glocomgo.ui.chat.mediapicker.ALL_MEDIA_BUCKET_ID",
                    context.getResources().getString(R.string.all_media),
                    folderCollection.getLatestUri(),
                    folderCollection.getLatestTimestamp(),
                    folderCollection.getTotalCount()));
        }
        return folders;
    }

    /**
     * bucketId must be non-null, since equals is called on it. Passing the all-media id swaps in
     * the bucket-free filter and drops the selection argument, so images from every bucket are
     * returned.
     */
    public List<MediaAttachment> getImages(Context context, String bucketId) {
        Uri externalUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        List<MediaAttachment> medias = new ArrayList<>();
        String selection = bucketSelection();
        String[] selectionArgs = new String[]{bucketId};
        String sortOrder = videoSortOrder();
        String[] from = imageProjection();

        if (bucketId.equals("com.zenvavan.glocomgo.ui.chat.mediapicker.ALL_MEDIA_BUCKET_ID")) {
            selection = allMediaSelection();
            selectionArgs = null;
        }

        try {
            // An exception from the query or while reading rows is caught and logged, and whatever
            // was collected so far is returned.
            Cursor cursor = context.getContentResolver().query(externalUri, from, selection, selectionArgs, sortOrder);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    MediaAttachment media = imageFromCursor(cursor);
                    medias.add(media);
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return medias;
    }

    /**
     * Works like getImages on the video table, and also reads each item's duration.
     */
    public List<MediaAttachment> getVideos(Context context, String bucketId) {
        Uri externalUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        List<MediaAttachment> medias = new ArrayList<>();
        String selection = bucketSelection();
        String[] selectionArgs = new String[]{bucketId};
        String sortOrder = videoSortOrder();
        String[] from = videoProjection();

        if (bucketId.equals("com.zenvavan.glocomgo.ui.chat.mediapicker.ALL_MEDIA_BUCKET_ID")) {
            selection = allMediaSelection();
            selectionArgs = null;
        }

        try {
            Cursor cursor = context.getContentResolver().query(externalUri, from, selection, selectionArgs, sortOrder);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    MediaAttachment media = videoFromCursor(cursor);
                    medias.add(media);
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return medias;
    }

    public List<MediaAttachment> getMedia(String bucketId, Context context) {

        if (!PermissionUtils.hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE))
            return Collections.emptyList();

        // Each call returns its own list even when its query fails, so a failure in one table
        // still leaves the other table's items.
        List<MediaAttachment> imageMedias = getImages(context, bucketId);
        List<MediaAttachment> videoMedias = getVideos(context, bucketId);

        // The two lists are joined and then sorted together, so images and videos interleave by
        // date. For example, a video dated 200 comes before an image dated 100.
        List<MediaAttachment> medias = new ArrayList<>();
        medias.addAll(imageMedias);
        medias.addAll(videoMedias);

        // Newest first
        Collections.sort(medias, (o1, o2) -> Long.compare(o2.getDate(), o1.getDate()));
        return medias;
    }
}
