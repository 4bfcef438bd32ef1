package com.zenvavan.glocomgo.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the device's media provider (authority media), which Robolectric does not bring.
 * Like the device's media scanner it indexes the images and videos on the external storage: each
 * query first scans the storage into an in-memory SQLite table (one row a file, an id kept per
 * path), then answers with the caller's projection, selection and order. It serves the queries of
 * external/images/media, external/video/media and external/file, an item's row and type by its id,
 * the thumbnails of images and videos (a file is its own thumbnail), and reading an item's file. The host registers it before the app runs, as Android has it.
 */
public class MediaProviderStandIn extends ContentProvider {

    private static final int IMAGES = 1;
    private static final int IMAGE = 2;
    private static final int VIDEOS = 3;
    private static final int VIDEO = 4;
    private static final int FILES = 5;
    private static final int IMAGE_THUMBNAILS = 6;
    private static final int VIDEO_THUMBNAILS = 7;

    private final UriMatcher uris = new UriMatcher(UriMatcher.NO_MATCH);
    private final Map<String, Long> ids = new HashMap<>();
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        uris.addURI(MediaStore.AUTHORITY, "external/images/media", IMAGES);
        uris.addURI(MediaStore.AUTHORITY, "external/images/media/#", IMAGE);
        uris.addURI(MediaStore.AUTHORITY, "external/video/media", VIDEOS);
        uris.addURI(MediaStore.AUTHORITY, "external/video/media/#", VIDEO);
        uris.addURI(MediaStore.AUTHORITY, "external/file", FILES);
        uris.addURI(MediaStore.AUTHORITY, "external/images/thumbnails", IMAGE_THUMBNAILS);
        uris.addURI(MediaStore.AUTHORITY, "external/video/thumbnails", VIDEO_THUMBNAILS);
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, mime_type TEXT,"
                + " media_type INTEGER, date_added INTEGER, orientation INTEGER, width INTEGER, height INTEGER,"
                + " _size INTEGER, bucket_id TEXT, bucket_display_name TEXT, duration INTEGER)");
        // An item's thumbnail is its own file, of either kind.
        db.execSQL("CREATE VIEW thumbnails AS SELECT _id, _id AS image_id, _id AS video_id, kind, _data, media_type"
                + " FROM files, (SELECT 1 AS kind UNION SELECT 3)");
        return true;
    }

    /** Indexes the storage again: the rows are the media files that are there now. */
    private synchronized void scan() {
        db.delete("files", null, null);
        scan(Environment.getExternalStorageDirectory());
    }

    private void scan(File folder) {
        File[] files = folder.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            File file = files[i];
            String mime = URLConnection.guessContentTypeFromName(file.getName());
            if (file.isDirectory()) {
                scan(file);
            } else if (mime != null && (mime.startsWith("image/") || mime.startsWith("video/"))) {
                Long id = ids.get(file.getPath());
                if (id == null) {
                    id = ids.size() + 1L;
                    ids.put(file.getPath(), id);
                }
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getPath(), bounds);
                ContentValues row = new ContentValues();
                row.put("_id", id);
                row.put("_data", file.getPath());
                row.put("_display_name", file.getName());
                row.put("mime_type", mime);
                row.put("media_type", mime.startsWith("image/") ? MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                        : MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
                row.put("date_added", file.lastModified() / 1000);
                row.put("orientation", 0);
                row.put("width", Math.max(bounds.outWidth, 0));
                row.put("height", Math.max(bounds.outHeight, 0));
                row.put("_size", file.length());
                // As on Android: a folder's bucket is the hash of its path in lower case.
                row.put("bucket_id", String.valueOf(folder.getPath().toLowerCase().hashCode()));
                row.put("bucket_display_name", folder.getName());
                row.put("duration", 0);
                db.insertOrThrow("files", null, row);
            }
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        scan();
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("files");
        switch (uris.match(uri)) {
            case IMAGES:
                builder.appendWhere("media_type = " + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
                break;
            case VIDEOS:
                builder.appendWhere("media_type = " + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
                break;
            case IMAGE:
            case VIDEO:
                builder.appendWhere("_id = " + Long.parseLong(uri.getLastPathSegment()));
                break;
            case FILES:
                break;
            case IMAGE_THUMBNAILS:
            case VIDEO_THUMBNAILS:
                builder.setTables("thumbnails");
                builder.appendWhere("media_type = " + (uris.match(uri) == IMAGE_THUMBNAILS
                        ? MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE : MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO));
                break;
            default:
                throw new IllegalArgumentException("Not served: " + uri);
        }
        return builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor row = query(uri, new String[]{"_data"}, null, null, null)) {
            if (!row.moveToFirst()) {
                throw new FileNotFoundException("No media item " + uri);
            }
            return ParcelFileDescriptor.open(new File(row.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor row = query(uri, new String[]{"mime_type"}, null, null, null)) {
            return row.moveToFirst() ? row.getString(0) : null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("The app adds no media: " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The app changes no media: " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The app deletes no media: " + uri);
    }
}
