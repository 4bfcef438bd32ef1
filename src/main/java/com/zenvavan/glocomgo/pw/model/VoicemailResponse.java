/*
 * Response model that splits voicemail entries into the "old" and "new" JSON arrays, mapped
 * straight to the Room Voicemail entity; both lists start empty, so a missing key gives an empty
 * list.
 */
package com.zenvavan.glocomgo.pw.model;

import com.zenvavan.glocomgo.roomdb.Voicemail;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class VoicemailResponse extends PwResponse {
  @SerializedName("old")
  private List<Voicemail> oldMessages = new ArrayList<>();
  @SerializedName("new")
  private List<Voicemail> newMessages = new ArrayList<>();

  public List<Voicemail> getNewMessages() {
    return newMessages;
  }

  public List<Voicemail> getOldMessages() {
    return oldMessages;
  }
}
