/*
 * Extends a recent-chat entry with a member count and builds a display title from it.
 */
package com.zenvavan.glocomgo.roomdb;

import com.zenvavan.glocomgo.App;
import com.telcoswitch.callswitchcommunicator6.R;

public class GroupChatSummary extends Recent {
  private int memberCount;

  /**
   * An empty name falls back to the number, a conference uses a fixed label, and a count above 1
   * is appended: "Sales" with 4 members gives "Sales (4)".
   */
  public String getTitle() {
    String title = super.getName();
    if (title.isEmpty()) {
      title = super.getNumber();
    } else if (super.isConference()) {
      title = App.getInstance().getString(R.string.dynamic_conference);
    }
    if (memberCount > 1) {
      title = title + " (" + memberCount + ")";
    }
    return title;
  }

  public int getMemberCount() {
    return memberCount;
  }

  public void setMemberCount(int memberCount) {
    this.memberCount = memberCount;
  }
}
