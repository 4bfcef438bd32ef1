/*
 * Holds a connection flag and two strings describing a connection change, with value equality over
 * all three fields.
 */
package com.zenvavan.glocomgo.pw.events;

import java.util.Objects;

public final class ConnectionStateEvent {
  private int connected;
  private String event;
  private String type;

  @Override
  public boolean equals(Object other) {
    if (this != other) {
      if (other instanceof ConnectionStateEvent) {
        ConnectionStateEvent state = (ConnectionStateEvent) other;
        if (this.connected == state.connected && Objects.equals(this.event, state.event) && Objects.equals(this.type, state.type)) {
          return true;
        }
      }

      return false;
    } else {
      return true;
    }
  }

  /**
   * Standard 31-multiplier fold over connected, event and type; for connected 1 with both strings
   * null, the result is (1*31+0)*31+0 = 961.
   */
  @Override
  public int hashCode() {
    int result = this.connected * 31;
    String event = this.event;
    result = (result + (event != null ? event.hashCode() : 0)) * 31;
    String type = this.type;
    return result + (type != null ? type.hashCode() : 0);
  }

  @Override
  public String toString() {
    return "ConnectionStateEvent(connected=" + this.connected + ", event=" + this.event + ", type=" + this.type + ")";
  }
}
