/*
 * Gson-mapped payload naming a chat session by session_id, with equality and hashing based on that
 * id alone.
 */
package com.zenvavan.glocomgo.pw.events;

import java.util.Objects;

import com.google.gson.annotations.SerializedName;

public final class ChatSessionUnread {
  @SerializedName(value = "session_id")
  private String sessionId;

  public final String getSessionId() {
    return sessionId;
  }

  /**
   * Two instances are equal when their ids match, including when both are null; hashCode below
   * uses 0 for a null id, so equal objects hash alike.
   */
  @Override
  public boolean equals(Object other) {
    if (this != other) {
      if (other instanceof ChatSessionUnread) {
        ChatSessionUnread unread = (ChatSessionUnread) other;
        if (Objects.equals(this.sessionId, unread.sessionId)) {
          return true;
        }
      }

      return false;
    } else {
      return true;
    }
  }

  @Override
  public int hashCode() {
    String sessionId = this.sessionId;
    return sessionId != null ? sessionId.hashCode() : 0;
  }

  @Override
  public String toString() {
    return "ChatSessionUnread(sessionId=" + this.sessionId + ")";
  }
}
