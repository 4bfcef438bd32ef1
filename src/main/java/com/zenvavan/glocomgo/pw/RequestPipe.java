package com.zenvavan.glocomgo.pw;

import com.zenvavan.glocomgo.utils.Logger;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLSocket;

public class RequestPipe {

  private static final String TAG = "v";

  private SSLSocket socket;
  private Executor executor;

  public RequestPipe(SSLSocket socket) {
    executor = Executors
        .newSingleThreadExecutor(); // Separate thread for PW requests
    this.socket = socket;
  }

  /**
   * Write the message to the socket's output stream on the pipe's thread
   * @param message
   */
  public void send(final String message, final RequestCallback callback) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        try {
          socket.getOutputStream().write(message.concat("\n").getBytes()); // Separate message end line
          socket.getOutputStream().flush();
          callback.onSent();
          // Message content is not logged, it may carry credentials
          Logger.debug(TAG, "sent:\n" + message.length() + " chars");
        } catch (Exception ex){
          Logger.debug(TAG, "failed to write to socket:\n" + socket);
          ex.printStackTrace();
          callback.onSendError(ex);
        }
      }
    });
  }

  public interface RequestCallback {
    void onSent();
    void onSendError(Throwable t);
  }
}
