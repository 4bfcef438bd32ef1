/*
 * Holds one page of call history: the Recent entries, the missed-call count, a sync timestamp and
 * a last-deleted value. applyToProfile pushes the count and timestamp into the app's shared
 * profile.
 */
package com.zenvavan.glocomgo.pw.model;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.roomdb.Recent;
import com.zenvavan.glocomgo.utils.Logger;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class CallHistoryResponse extends PwResponse {
    @SerializedName("calls")
    private List<Recent> calls;
    @SerializedName("last_deleted")
    private long lastDeleted;
    @SerializedName("missed_calls_count")
    private int missedCallsCount;
    @SerializedName("sync_timestamp")
    private long syncTimestamp;

    public final List<Recent> getCalls() {
        return calls;
    }

    public final int getMissedCallsCount() {
        return missedCallsCount;
    }

    /**
     * Normalizes each Recent in place, then stores the missed-call count and the sync timestamp on
     * the profile. A null calls list throws NullPointerException at the loop. lastDeleted is not
     * applied.
     */
    public final void applyToProfile() {
        Logger.debug("CallHistoryResponse", "setup()");

        for (Recent recent : calls)
        {
            Recent.normalize(recent);
        }

        Profile profile = App.getInstance().profile;
        profile.setMissedCallCount(missedCallsCount);

        Profile profile2 = App.getInstance().profile;
        profile2.setRecentsSyncTimestamp(syncTimestamp);
    }

    @Override
    public String toString() {
        return "CallHistoryResponse(calls=" + this.calls + ", lastDeleted=" + this.lastDeleted + ", missedCallCount=" + this.missedCallsCount + ", syncTimestamp=" + this.syncTimestamp + ")";
    }
}
