/*
 * Holds one chat message row as plain public fields, with uid alone serving as its identity.
 */
package com.zenvavan.glocomgo.roomdb;

import java.util.Objects;

public class ChatLastMessage {
  public int rowId;

  public String uid;

  public long chatId;

  public String sessionId;

  public String body;

  public boolean outgoing;

  public String status;

  public boolean deleted;

  public long sentTimestamp;

  public String sender;

  public String type;

  public String messageInfo;

  /**
   * Two messages are equal when their uid values match, even if body, status or timestamps differ;
   * two null uids also compare equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || ChatLastMessage.class != o.getClass()) return false;
    ChatLastMessage message = (ChatLastMessage) o;
    return Objects.equals(uid, message.uid);
  }

  @Override
  public int hashCode() {
    // Hashes only uid so it agrees with equals; changing uid while the object is a hash set entry
    // or map key makes it unfindable.
    return Objects.hashCode(uid);
  }

  @Override
  public String toString() {
    return "ChatLastMessage{" +
      "id=" + rowId +
      ", uid='" + uid + '\'' +
      ", chatId='" + chatId + '\'' +
      ", sessionId='" + sessionId + '\'' +
      ", body='" + body + '\'' +
      ", isOutgoing=" + outgoing +
      ", status='" + status + '\'' +
      ", deleted='" + deleted + '\'' +
      ", sentTimestamp=" + sentTimestamp +
      ", from='" + sender + '\'' +
      ", type='" + type + '\'' +
      ", messageInfo='" + messageInfo + '\'' +
      '}';
  }
}
