/*
 * Streams an InputStream as an OkHttp request body for an upload run from a WorkManager Worker. It
 * checks the worker's stop flag between chunks, so a stopped job ends the upload instead of
 * finishing it.
 */
package com.zenvavan.glocomgo.ui.settings.feedbackform;

import androidx.work.Worker;

import com.zenvavan.glocomgo.utils.Logger;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okio.BufferedSink;
import retrofit2.Call;

public final class FileWorkRequestBody extends RequestBody {
    private Call<ResponseBody> call;
    private final InputStream inputStream;
    private final Worker worker;

    public FileWorkRequestBody(Worker worker, InputStream inputStream) {
        this.worker = worker;
        this.inputStream = inputStream;
    }

    @Override
    public MediaType contentType() {
        // contentLength is not overridden, so OkHttp sees the length as unknown (-1).
        return MediaType.get("multipart/form-data");
    }

    // Copies the stream into the sink until it ends or the worker is stopped.
    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        Logger.logDebug("FileWorkRequestBody", "writeTo()");
        // Chunks are 102400 bytes, and the stop flag is checked once per chunk, so a stop takes
        // effect after at most one more read and write.
        byte[] buffer = new byte[102400];
        try {
            while (true) {
                if (this.worker.isStopped()) {
                    break;
                }
                int read = this.inputStream.read(buffer);
                if (read == -1) {
                    break;
                }
                Logger.logDebug("FileWorkRequestBody", "writing:");
                sink.write(buffer, 0, read);
            }
            // Rechecking the flag tells a stop apart from end of stream. Throwing IOException
            // makes OkHttp fail the request rather than treat a truncated body as complete.
            if (this.worker.isStopped()) {
                Logger.logDebug("FileWorkRequestBody", "stopped!");
                Call<ResponseBody> call = this.call;
                if (call != null) {
                    call.cancel();
                }
                throw new IOException("Worker stopped");
            }
        } finally {
            Logger.logDebug("FileWorkRequestBody", "closeInputStream");
            // The stream is closed after a normal end, a stop or an error, so this body can be
            // written only once.
            this.inputStream.close();
        }
    }
}
