/*
 * SMS event carrying a server message id. Its isValid check asks the SMS store for a count of
 * records with this id and status value 3, and equality and hashing use the id alone.
 */
package com.zenvavan.glocomgo.pw.events;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.model.BaseSMSEvent;

import com.google.gson.annotations.SerializedName;

public final class SmsDeliveredEvent extends BaseSMSEvent {
  @SerializedName(value = "id")
  private final int serverId;

  /**
   * True only for a positive count; when the id is missing, the field keeps the 0 set by the
   * no-argument constructor.
   */
  @Override
  public boolean isValid() {
    return App.database.getSmsStore().getCountByStatus(this.serverId, 3) > 0;
  }

  public SmsDeliveredEvent(int serverId) {
    this.serverId = serverId;
  }

  public SmsDeliveredEvent() {
    this(0);
  }

  @Override
  public boolean equals(Object other) {
    if (this != other) {
      if (other instanceof SmsDeliveredEvent) {
        SmsDeliveredEvent event = (SmsDeliveredEvent) other;
        if (this.serverId == event.serverId) {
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
    return this.serverId;
  }

  @Override
  public String toString() {
    return "SmsDeliveredEvent(serverId=" + this.serverId + ")";
  }
}
