/*
 * Static helpers for files and content URIs. They format sizes and names, look up display name,
 * size, MIME type and image bounds through a ContentResolver, and grant URI permissions. The
 * methods share no state. The cursor-based helpers catch their exceptions and fall back to null,
 * an empty string or 0 rather than throwing.
 */
package com.zenvavan.glocomgo.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.ui.chat.CallManager;
import com.zenvavan.glocomgo.ui.chat.Attachment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class UriUtils {

    public static double toMegabytes(long bytes) {
        // bytes * 100 / 1000000 is long division, so the fraction is gone before Math.ceil runs.
        // The result is decimal megabytes truncated to hundredths: 1234567 bytes gives 123 and
        // then 1.23, and 5000 bytes gives 0.0.
        return Math.ceil((bytes * 100) / 1000000) / 100d;
    }

    public static boolean deleteFromFilesDir(Context context, Uri uri) {
        try {
            // The URI path is appended to the app's files directory as it is, so it must begin
            // with a slash and be relative to that directory, such as /mms/a.jpg. A false result
            // covers a missing file, a failed delete and any exception.
            String path = context.getFilesDir().toString() + uri.getPath();
            File f = new File(path);
            if (f.exists()) {
                return f.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static String getFileExtension(String name) {
        // Returns the text after the last dot, lowercased. "photo.JPG" gives "jpg", "a.tar.gz"
        // gives "gz", "file." gives an empty string, and a name without a dot gives null.
        if (name.contains(".")) {
            return name.substring(name.lastIndexOf(".") + 1).toLowerCase();
        }
        return null;
    }

    public static String getFileNameWithoutExtension(String name) {
        if (name.contains(".")) {
            // Also lowercases the kept part, so "My.Photo.JPG" gives "my.photo". A name without a
            // dot gives null, not the name itself.
            return name.substring(0, name.lastIndexOf(".")).toLowerCase();
        }
        return null;
    }

    public static String formatSize(double bytes) {
        double megaBytes = toMegabytes((long) bytes);
        // Sizes up to 0.1 MB show as whole KB, because Math.round returns a long and the / 10 is
        // integer division. 5000 bytes gives 50 / 10 = "5 KB", 100000 bytes gives "100 KB", and
        // 150000 bytes gives "0.15 MB".
        if (megaBytes <= 0.1d) {
            return Math.round((bytes * 10d) / 1000d) / 10 + " KB";
        }
        return megaBytes + " MB";
    }

    public static Attachment getAttachmentInfo(Context context, Uri uri) {
        ContentResolver contentResolver = context.getContentResolver();
        // The column order in this projection fixes the indexes used below: 0 for the display name
        // and 1 for the size.
        String[] projection = {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        Cursor cursor = null;
        Attachment attachment = null;
        try {
            cursor = contentResolver.query(uri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String name = cursor.getString(0);
                // Strips a leading CallManager.FILE_NAME_PREFIX followed by a 10 to 128 character
                // run of letters, digits and hyphens and then an underscore. The prefix is
                // inserted as regex syntax, not quoted.
                name = name.replaceAll("^" + CallManager.FILE_NAME_PREFIX + "[a-zA-Z0-9-]{10,128}_", "");
                attachment = new Attachment(uri.toString(), contentResolver.getType(uri), name, cursor.getLong(1));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Null when the query returns no row or anything in the block throws, including when the
        // display name is null.
        return attachment;
    }

    public static int[] getImageDimensions(Uri uri) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is decoded, so no bitmap is allocated. On a failed decode, BitmapFactory
        // leaves the out fields at -1, and they are returned as they are.
        options.inJustDecodeBounds = true;
        try {
            // Uses the application-wide resolver from App, so callers pass no Context.
            InputStream input = App.getInstance().getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(input, null, options);
            input.close();

            return new int[]{options.outWidth, options.outHeight};
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getMmsFilePath(Context context, String fileName) {
        String path = context.getFilesDir().toString() + "/mms";
        File dir = new File(path);
        // Creates files/mms on first use and returns null only when the directory neither exists
        // nor can be made. The file itself is not created.
        if (dir.exists() || dir.mkdirs()) {
            return new File(dir, fileName).getAbsolutePath();
        }
        return null;
    }

    public static String getMimeType(Context context, Uri uri) {
        String mimeType;
        String extension;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            ContentResolver cr = context.getContentResolver();
            mimeType = cr.getType(uri);
            // A generic binary type is replaced for .mov files
            if (mimeType != null && mimeType.equalsIgnoreCase("application/octet-stream")) {
                // The extension is taken from the URI string, not the display name, so a content
                // URI without .mov in its text keeps the generic type.
                extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
                if (extension != null && extension.equalsIgnoreCase("mov")) {
                    mimeType = "video/quicktime";
                }
            }
        } else {
            extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            // getFileExtensionFromUrl gives an empty string when it finds no extension, and the
            // lookup then returns null.
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        }
        return mimeType;
    }

    public static void grantUriPermissions(final Intent permissionIntent, final Uri uri, final Context context) {
        // Nothing happens below API 19 or for a null URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && uri != null) {
            try {
                // Persist URI only for KitKat or higher
                context.grantUriPermission(context.getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            } catch (IllegalArgumentException e) {
                // We had persistable flag, lets try without it.
                context.grantUriPermission(context.getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (SecurityException ignored) {
                Logger.error("", ignored.toString());
            }
            // Get persistable access permissions if intent is available
            if (permissionIntent == null) {
                return;
            }
            try {
                // Keeps only the read and write bits the intent carries; for example, read plus
                // persistable gives read only. Any SecurityException from persisting is logged and
                // ignored.
                final int takeFlags = permissionIntent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                context.getContentResolver().takePersistableUriPermission(uri, takeFlags);
            } catch (SecurityException ignored) {
                Logger.error("", ignored.toString());
            }
        }
    }

    public static String getDisplayName(ContentResolver contentResolver, Uri uri) {
        String filename = "";
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(uri, null, null, null, null);
            if (cursor != null) {
                // A missing column gives index -1, and an empty cursor has no current row. Either
                // way getString throws, the catch handles it, and the empty default is returned.
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                cursor.moveToFirst();
                filename = cursor.getString(nameIndex);
                // The cursor is closed here on success, and the finally block checks isClosed so
                // it is not closed twice.
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return filename;
    }

    public static long getFileSize(ContentResolver contentResolver, Uri uri) {
        // 0 is returned when there is no cursor, no SIZE column, an empty result or any exception,
        // so that case cannot be told apart from a real zero-byte file.
        long size = 0;
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(uri, null, null, null, null);
            if (cursor != null) {
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                cursor.moveToFirst();
                size = cursor.getLong(sizeIndex);
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return size;
    }
}
