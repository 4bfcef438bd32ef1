/*
 * Each async entry point starts its own thread, does the file work there and posts one result
 * through a main-looper Handler, so listeners run on the main thread. compressImage writes through
 * the synchronous compress into a stamped cache file, and prepareImage streams a byte copy into
 * the cache. Several methods are alternate names, with reordered parameters or another listener
 * type, that forward to these.
 */
package com.zenvavan.glocomgo.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.zenvavan.glocomgo.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Image files for avatars and attachments: copies a picked image into the app's files, and scales
 * an image down to a JPEG of at most MAX_SIDE pixels a side.
 */
public final class ImageCompressor {

    public static final String TAG = ImageCompressor.class.getSimpleName();
    /**
     * Sampling doubles until the longer side divided by the sample size is at most this: for 4000
     * px, 4000 and 2000 are too big and 1000 at sample 4 is kept.
     */
    private static final int MAX_SIDE = 1280;

    public interface CompressListener {
        void onSuccess(Uri uri);

        void onError(String error);
    }

    public interface PrepareListener {
        void onPrepared(Uri uri);
    }

    public interface ResolveListener {
        void onSuccess(Uri uri);
    }

    private ImageCompressor() {
    }

    /** A new empty JPEG file for a camera photo. */
    public static File createImageFile() throws IOException {
        // The timestamp only prefixes the name; createTempFile adds its own unique part.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File folder = new File(App.getInstance().getFilesDir(), "photos");
        // If the folder can't be made, createTempFile below throws IOException to the caller.
        folder.mkdirs();
        return File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", folder);
    }

    /** compress and compressImage are one job: a scaled-down copy, reported on the main thread. */
    public static void compressImage(final Context context, final Uri uri, final CompressListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            // The output goes to the cache directory, named with the current millisecond time.
            File out = new File(context.getCacheDir(), "compressed_" + System.currentTimeMillis() + ".jpg");
            if (compress(context, uri, out.getPath())) {
                // Only the posted lambdas touch the listener, so it runs on the main thread even
                // though the work runs here.
                main.post(() -> listener.onSuccess(Uri.fromFile(out)));
            } else {
                main.post(() -> listener.onError("can't compress " + uri));
            }
        }, TAG).start();
    }

    public static void compress(Context context, Uri uri, CompressListener listener) {
        compressImage(context, uri, listener);
    }

    /** prepareImage and resolve are one job: a local copy of a picked image (null if it can't be read). */
    public static void prepareImage(final Context context, final Uri uri, final PrepareListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Uri copy = null;
            File out = new File(context.getCacheDir(), "picked_" + System.currentTimeMillis());
            try (InputStream in = context.getContentResolver().openInputStream(uri);
                 OutputStream os = new FileOutputStream(out)) {
                byte[] buffer = new byte[8192];
                // Any failure here, including openInputStream returning null, is caught below and
                // leaves copy null.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    os.write(buffer, 0, n);
                }
                copy = Uri.fromFile(out);
            } catch (Exception e) {
                Logger.error(TAG, "can't copy " + uri + ": " + e);
            }
            // On failure the listener receives null instead of an error.
            final Uri result = copy;
            main.post(() -> listener.onPrepared(result));
        }, TAG).start();
    }

    public static void resolve(Context context, Uri uri, final ResolveListener listener) {
        // The method reference adapts ResolveListener to PrepareListener, so onSuccess also
        // receives null when the copy fails.
        prepareImage(context, uri, listener::onSuccess);
    }

    /** Writes the image at uri, scaled down, as a JPEG to outputPath; false if it can't. */
    public static boolean compress(Context context, Uri uri, String outputPath) {
        // Null arguments return false before any stream is opened.
        if (uri == null || outputPath == null) {
            return false;
        }
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // This pass reads only the dimensions into bounds without allocating pixels.
            bounds.inJustDecodeBounds = true;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, bounds);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // For 3000x2000, 3000 and 1500 exceed 1280 and 750 does not, so the sample is 4 and
            // the bitmap about 750x500. An unreadable image leaves both sides at -1, keeps sample
            // 1 and fails at the null check.
            while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_SIDE) {
                options.inSampleSize *= 2;
            }
            Bitmap bitmap;
            // The stream is opened again because the bounds pass consumed the first one.
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
            if (bitmap == null) {
                return false;
            }
            try (OutputStream out = new FileOutputStream(outputPath)) {
                // The result is Bitmap.compress's own success flag, at JPEG quality 80.
                return bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            }
        } catch (IOException e) {
            Logger.error(TAG, "can't compress " + uri + ": " + e);
            return false;
        }
    }

    /**
     * This is the same as compress(context, uri, outputPath) with the context last.
     */
    public static boolean compress(Uri uri, String outputPath, Context context) {
        return compress(context, uri, outputPath);
    }
}
