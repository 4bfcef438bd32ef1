/*
 * Streams an InputStream as an octet-stream request body while reporting percentage progress to a
 * listener and following cancellation from the owning WorkManager Worker. writeTo copies in 100
 * KiB chunks and calls the listener at most every 500 ms, only when the percentage changed. It
 * stops copying once the worker is stopped, then cancels the call given through setCall, and
 * closes the stream in a finally block whether or not copying fails.
 */
package com.zenvavan.glocomgo.network;

import androidx.work.Worker;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;
import retrofit2.Call;

public class UploadRequestBody extends RequestBody {

    private InputStream stream;
    private long totalSize;
    private String fileName;
    private Call call;

    public void setCall(Call call) {
        this.call = call;
    }

    public interface ProgressListener {
        public void onProgress(String fileName, int progress);
    }

    private ProgressListener listener;
    private Worker worker;

    public UploadRequestBody(String fileName, InputStream stream, long totalSize, ProgressListener listener, Worker worker) {
        this.stream = stream;
        this.totalSize = totalSize;
        this.listener = listener;
        this.fileName = fileName;
        this.worker = worker;
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse("application/octet-stream");
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        long uploaded = 0;

        int read;
        int step = 100 * 1024;
        byte[] buffer = new byte[step];

        long updateProgressTime = System.currentTimeMillis();
        int onProgress = 0;
        int progress = 0;

        try {
        while (!worker.isStopped()&&(read = stream.read(buffer)) != -1) {
            uploaded += read;
            sink.write(buffer, 0, read);
            // Progress is the share of totalSize sent so far, for example 307200 of 1228800 bytes
            // gives 25.
            progress = (int) (((double) uploaded / (double) totalSize) * 100.0);
            long now = System.currentTimeMillis();

            if (now > updateProgressTime + 500 && onProgress != progress) {
                updateProgressTime = now;

                if (listener != null) {
                    listener.onProgress(fileName, progress);
                }

                onProgress = progress;
            }
        }

        // Reaching here with the worker stopped means the loop ended early, so the call is
        // cancelled if setCall supplied one.
        if(worker.isStopped()){
            if(call!=null){
                call.cancel();
            }
        }
        } finally {
        // Close stream
        stream.close();
        }

        // Come up with the final progress update
        if (listener != null && !worker.isStopped()) {
            listener.onProgress(fileName, progress);
        }
    }
}
