/*
 * SMS sent event pairing the app-side glocom_id with the server id. isValid passes both ids and
 * status value 2 to the SMS store's update call and reports whether that call returned a positive
 * count.
 */
package com.zenvavan.glocomgo.pw.events;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.model.BaseSMSEvent;

import java.util.Objects;

import com.google.gson.annotations.SerializedName;

public final class SmsSentEvent extends BaseSMSEvent {
  @SerializedName(value = "glocom_id")
  private final int glocomId;
  @SerializedName(value = "id")
  private final Integer serverId;

  @Override
  public boolean isValid() {
    return App.database.getSmsStore().updateStatusById(this.glocomId, this.serverId, 2) > 0;
  }

  public SmsSentEvent(int glocomId, Integer serverId) {
    this.glocomId = glocomId;
    this.serverId = serverId;
  }

  /**
   * Used by Gson, which then fills both final fields from the JSON; until then glocomId is 0 and
   * serverId is null.
   */
  public SmsSentEvent() {
    this(0, null);
  }

  @Override
  public boolean equals(Object other) {
    if (this != other) {
      if (other instanceof SmsSentEvent) {
        SmsSentEvent event = (SmsSentEvent) other;
        if (this.glocomId == event.glocomId && Objects.equals(this.serverId, event.serverId)) {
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
    // glocomId 3 with a null serverId gives 3*31+0 = 93.
    int result = this.glocomId * 31;
    Integer serverId = this.serverId;
    return result + (serverId != null ? serverId.hashCode() : 0);
  }

  @Override
  public String toString() {
    return "SmsSentEvent(glocomId=" + this.glocomId + ", serverId=" + this.serverId + ")";
  }
}
