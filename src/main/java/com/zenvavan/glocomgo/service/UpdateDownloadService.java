/*
 * Downloads an APK over HTTP GET into the app folder as the given version name plus .apk, and
 * reports back through the caller's ResultReceiver. start packs the receiver, URL and version into
 * an Intent. onHandleIntent runs on the IntentService worker thread and streams the response body
 * to disk. It sends code 100 with a progress bundle as the percentage rises, 200 on success, and
 * 500 on any exception.
 */
package com.zenvavan.glocomgo.service;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zenvavan.glocomgo.utils.AppUtils;
import com.zenvavan.glocomgo.utils.Logger;

import android.support.v4.os.ResultReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateDownloadService extends IntentService {

    private static final String TAG = UpdateDownloadService.class.getSimpleName();

    private static final String EXTRA_RESULT_RECEIVER = "EXTRA_RESULT_RECEIVER";

    private static final String EXTRA_URL = "EXTRA_URL";

    private static final String EXTRA_VERSION = "EXTRA_VERSION";

    public UpdateDownloadService() {
        super(TAG);
    }

    /**
     * onHandleIntent reads all three extras packed here, so the service is meant to be started
     * through this method.
     */
    public static void start(Context context, ResultReceiver resultReceiver, String downloadUrl, String version) {
        Intent service = new Intent(context, UpdateDownloadService.class);
        service.putExtra(EXTRA_RESULT_RECEIVER, resultReceiver);
        service.putExtra(EXTRA_URL, downloadUrl);
        service.putExtra(EXTRA_VERSION, version);
        context.startService(service);
    }

    @SuppressLint("RestrictedApi")
    @Override
    protected void onHandleIntent(Intent intent) {
        ResultReceiver resultReceiver = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);
        String downloadUrl = intent.getStringExtra(EXTRA_URL);
        String version = intent.getStringExtra(EXTRA_VERSION);

        Logger.log(TAG, "downloadUrl=" + downloadUrl + " version=" + version);

        try {
            URL url = new URL(downloadUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.connect();

            // This is -1 when the server sends no length; the percentage below then stays negative
            // and no progress is ever sent.
            int fileLength = connection.getContentLength();

            Logger.log(TAG, "contentLength=" + fileLength);

            File folder = new File(AppUtils.getAppFolder());
            folder.mkdirs();

            File apkFile = new File(folder, version + ".apk");
            // The canonical parent must equal the canonical folder, so a version containing
            // separators such as "../x" or "a/b" is rejected before anything is written.
            File apkParent = apkFile.getCanonicalFile().getParentFile();
            if (apkParent == null || !apkParent.equals(folder.getCanonicalFile())) {
                connection.disconnect();
                throw new IOException("Invalid version name: " + version);
            }

            FileOutputStream fileOutput = null;
            InputStream inputStream = null;
            try {
                fileOutput = new FileOutputStream(apkFile);
                inputStream = connection.getInputStream();

                byte[] buffer = new byte[4096];
                int bufferLength;
                // Kept as a double so the division below is not integer division, which would
                // yield 0 until the last byte.
                double total = 0;
                int lastPerc = 0;

                while ((bufferLength = inputStream.read(buffer)) != -1) {
                    fileOutput.write(buffer, 0, bufferLength);
                    total += bufferLength;
                    // Example: with a length of 10000, perc is 40 after 4096 bytes and 81 after
                    // 8192, and progress is sent only when the whole percent rises.
                    final int perc = (int) ((total / fileLength) * 100);

                    if (perc > lastPerc) {
                        Bundle result = new Bundle();
                        result.putInt("progress", perc);
                        resultReceiver.send(100, result);
                        lastPerc = perc;
                    }
                }

                fileOutput.close();
                inputStream.close();
            } catch (IOException e) {
                // A failed copy deletes the partial file and rethrows, so the outer catch reports
                // 500.
                apkFile.delete();
                throw e;
            } finally {
                // Covers the exception path; after a normal close, these calls close the streams
                // again and ignore any error.
                closeQuietly(fileOutput);
                closeQuietly(inputStream);
                connection.disconnect();
            }

            // Sent only after the copy finished without an exception.
            resultReceiver.send(200, null);
        } catch (Exception e) {
            e.printStackTrace();
            resultReceiver.send(500, null);
        }
    }

    /**
     * Swallows close errors so that cleanup cannot replace the exception already in flight.
     */
    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
