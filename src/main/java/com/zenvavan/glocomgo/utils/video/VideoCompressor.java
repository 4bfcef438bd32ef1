package com.zenvavan.glocomgo.utils.video;

import android.content.Context;
import android.net.Uri;

import androidx.work.ListenableWorker;

import com.otaliastudios.transcoder.Transcoder;
import com.otaliastudios.transcoder.TranscoderListener;

import java.io.File;
import java.net.URISyntaxException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Re-encodes a video into a smaller MP4 (the transcoder's default strategy: at most 720p) before
 * it is sent.
 */
public class VideoCompressor {
    private static VideoCompressor instance;

    private final Context context;

    private VideoCompressor(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized VideoCompressor getInstance(Context context) {
        if (instance == null) {
            instance = new VideoCompressor(context);
        }
        return instance;
    }

    /**
     * Writes the compressed video to folder/name and waits for it. False when the video could not
     * be compressed, needed no compression, or the worker was stopped meanwhile.
     */
    public boolean compress(Uri uri, String folder, String name, ListenableWorker worker) throws URISyntaxException {
        File output = new File(folder, name);
        Future<Void> task = Transcoder.into(output.getPath())
                .addDataSource(context, uri)
                .setListener(new TranscoderListener() {
                    @Override
                    public void onTranscodeProgress(double progress) {
                    }

                    @Override
                    public void onTranscodeCompleted(int successCode) {
                    }

                    @Override
                    public void onTranscodeCanceled() {
                    }

                    @Override
                    public void onTranscodeFailed(Throwable exception) {
                    }
                })
                .transcode();
        try {
            while (true) {
                if (worker.isStopped()) {
                    task.cancel(true);
                    return false;
                }
                try {
                    task.get(500, TimeUnit.MILLISECONDS);
                    break;
                } catch (TimeoutException stillRunning) {
                    // checks the worker again
                }
            }
        } catch (ExecutionException | InterruptedException | CancellationException e) {
            return false;
        }
        return output.length() > 0;
    }
}
