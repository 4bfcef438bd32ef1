/*
 * SMS failure event that can name a message by the app-side glocom_id, by the server id, or by
 * both. isValid asks the SMS store about status 4 using whichever id is usable, and equality and
 * hashing cover both boxed ids.
 */
package com.zenvavan.glocomgo.pw.events;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.model.BaseSMSEvent;

import java.util.Objects;

import com.google.gson.annotations.SerializedName;

public final class SmsFailedEvent extends BaseSMSEvent {
  @SerializedName(value = "glocom_id")
  private final Integer glocomId;
  @SerializedName(value = "id")
  private final Integer serverId;

  /**
   * glocomId takes priority when it is positive; otherwise a positive serverId is used. With
   * glocomId 0 and serverId 7, the second branch runs; when neither id is positive, the result is
   * false.
   */
  @Override
  public boolean isValid() {
    Integer id;
    if ((id = this.glocomId) != null && id > 0) {
      return App.database.getSmsStore().getCountByThread(this.glocomId, 4) > 0;
    } else if ((id = this.serverId) != null && id > 0) {
      // Both branches set status 4: by the app's own message id, or by the server's id.
      return App.database.getSmsStore().getCountByStatus(this.serverId, 4) > 0;
    } else {
      return false;
    }
  }

  public final Integer getGlocomId() {
    return this.glocomId;
  }

  public final Integer getServerId() {
    return this.serverId;
  }

  public SmsFailedEvent(Integer glocomId, Integer serverId) {
    this.glocomId = glocomId;
    this.serverId = serverId;
  }

  public SmsFailedEvent() {
    this(null, null);
  }

  @Override
  public boolean equals(Object other) {
    if (this != other) {
      if (other instanceof SmsFailedEvent) {
        SmsFailedEvent event = (SmsFailedEvent) other;
        if (Objects.equals(this.glocomId, event.glocomId) && Objects.equals(this.serverId, event.serverId)) {
          return true;
        }
      }

      return false;
    } else {
      return true;
    }
  }

  /**
   * Null ids hash as 0, then the fold is glocomId*31 + serverId; ids 2 and 5 give 2*31+5 = 67.
   */
  @Override
  public int hashCode() {
    Integer value = this.glocomId;
    int glocomIdHash;
    if (value != null) {
      glocomIdHash = value.hashCode();
    } else {
      glocomIdHash = 0;
    }

    value = this.serverId;
    int serverIdHash;
    if (value != null) {
      serverIdHash = value.hashCode();
    } else {
      serverIdHash = 0;
    }

    return glocomIdHash * 31 + serverIdHash;
  }

  @Override
  public String toString() {
    return "SmsFailedEvent(glocomId=" + this.glocomId + ", serverId=" + this.serverId + ")";
  }
}
