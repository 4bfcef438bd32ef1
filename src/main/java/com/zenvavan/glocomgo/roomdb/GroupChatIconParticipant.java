/*
 * Pairs a chat session ID with one participant ID, compared by value.
 */
package com.zenvavan.glocomgo.roomdb;

import java.util.Objects;

public final class GroupChatIconParticipant {

  /**
   * rowId is not set by the constructor and has no setter, so it reads 0 for objects built here.
   */
  private long rowId;

  private final String sessionId;

  private final String participantId;

  public GroupChatIconParticipant(String sessionId, String participantId) {
    this.sessionId = sessionId;
    this.participantId = participantId;
  }

  public final long getRowId() {
    return rowId;
  }

  public final String getParticipantId() {
    return participantId;
  }

  public final String getSessionId() {
    return sessionId;
  }

  /**
   * Equality and hashing use only sessionId and participantId and ignore rowId, so two objects for
   * the same pair with different row IDs are equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this != o) {
      if (!(o instanceof GroupChatIconParticipant)) return false;
      GroupChatIconParticipant other = (GroupChatIconParticipant) o;
      if (!Objects.equals(this.sessionId, other.sessionId)) return false;
      if (!Objects.equals(this.participantId, other.participantId)) return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // A null field contributes 0, so a pair with both IDs null hashes to 0.
    int result = 0;
    result = result * 31 + (this.sessionId != null ? this.sessionId.hashCode() : 0);
    result = result * 31 + (this.participantId != null ? this.participantId.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "GroupChatIconParticipant(sessionId=" + this.sessionId + ", participantId=" + this.participantId + ")";
  }
}
