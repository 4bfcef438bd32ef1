/*
 * Holds one attachment message's metadata and content, and for upload messages parses the content
 * into upload details on first request. The transfer state is not set by the constructor, so it
 * starts at 0 until setTransferState is called.
 */
package com.zenvavan.glocomgo.roomdb;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.network.FileUploadResponse;

public final class MessageAttachment {
  private int chatType;
  private int messageType;
  private String content;
  private int fileSize;
  private int direction;
  private int transferState;
  private String localFilePath;
  private String contentType;
  private String fileName;
  private FileUploadResponse fileInfo;
  private long timestamp;

  public MessageAttachment(int chatType, int messageType, String content, int fileSize, int direction, String localFilePath, String contentType, String fileName, long timestamp) {
    this.chatType = chatType;
    this.messageType = messageType;
    this.content = content;
    this.fileSize = fileSize;
    this.direction = direction;
    this.localFilePath = localFilePath;
    this.contentType = contentType;
    this.fileName = fileName;
    this.timestamp = timestamp;
  }

  public final String getContent() {
    return this.content;
  }

  public final String getContentType() {
    return this.contentType;
  }

  public final String getFileName() {
    return this.fileName;
  }

  public final long getTimestamp() {
    return this.timestamp;
  }

  public final int getFileSize() {
    return this.fileSize;
  }

  public final int getTransferState() {
    return this.transferState;
  }

  public final String getLocalFilePath() {
    return this.localFilePath;
  }

  public final int getChatType() {
    return this.chatType;
  }

  public final int getMessageType() {
    return this.messageType;
  }

  /**
   * A successful parse is cached, but a null result from a message type other than 2 or from a
   * failed parse leaves the field null, so the next call tries again.
   */
  public final FileUploadResponse getFileInfo() {
    if (fileInfo == null) {
      loadFileInfo();
    }

    return fileInfo;
  }

  private void loadFileInfo() {
    // Messages of type 2 carry the upload response as JSON in their content
    if (this.messageType == 2) {
      // A JSON parse error is printed and swallowed, leaving the cached value null rather than
      // throwing to the caller.
      FileUploadResponse res = null;
      try {
        res = App.getInstance().gson.fromJson(this.content, FileUploadResponse.class);
      } catch (Exception e) {
        e.printStackTrace();
      }

      fileInfo = res;
    }
  }

  public final int getDirection() {
    return this.direction;
  }
  /**
   * Changing content does not clear cached file info, so getFileInfo keeps returning the value
   * parsed from the earlier content.
   */
  public final void setContent(String s) {
    this.content = s;
  }

  public final void setTransferState(int i) {
    this.transferState = i;
  }
}
