/*
 * An IOException for a failed HTTP request that keeps the status code and appends it to the
 * message, so status 404 gives "Http request failed, status code: 404".
 */
package com.bumptech.glide.load;

import java.io.IOException;

public final class HttpException extends IOException {
  private final int statusCode;

  public HttpException(int statusCode) {
    this("Http request failed", statusCode);
  }

  public int getStatusCode() {
    return statusCode;
  }

  public HttpException(String message, int statusCode) {
    this(message, statusCode, /*cause=*/ null);
  }

  public HttpException(String message, int statusCode, Throwable cause) {
    super(message + ", status code: " + statusCode, cause);
    this.statusCode = statusCode;
  }
}
