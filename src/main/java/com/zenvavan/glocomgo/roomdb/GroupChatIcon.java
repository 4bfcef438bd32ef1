/*
 * Value object for one group chat's icon state: a fixed session id, two mutable flags (dirty and
 * reload-participants) and a database id set after construction through setId. equals, hashCode
 * and toString cover the session id and both flags but not the id, so a stored copy and an unsaved
 * copy with the same state are equal.
 */
package com.zenvavan.glocomgo.roomdb;

import java.util.Objects;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class GroupChatIcon {
    /**
     * Stays 0 until setId is called; the insert adapter turns 0 into NULL so the database picks
     * the id.
     */
    private long id;
    private final String sessionId;
    private boolean isDirty;
    private boolean reloadParticipants;
    public GroupChatIcon(String sessionId, boolean isDirty, boolean reloadParticipants) {
        this.sessionId = sessionId;
        this.isDirty = isDirty;
        this.reloadParticipants = reloadParticipants;
    }

    public final long getId() {
        return this.id;
    }

    public final boolean isReloadParticipants() {
        return this.reloadParticipants;
    }

    public final String getSessionId() {
        return this.sessionId;
    }

    public final boolean isDirty() {
        return this.isDirty;
    }

    public final void setDirty(boolean isDirty) {
        this.isDirty = isDirty;
    }

    public final void setId(long id) {
        this.id = id;
    }

    // Bits 2 and 4 of mask select the defaults isDirty = true and reloadParticipants = false.
    public GroupChatIcon(String sessionId, boolean isDirty, boolean reloadParticipants, int mask, DefaultConstructorMarker marker) {
        // Mask 6 with isDirty false and reloadParticipants true yields isDirty true and
        // reloadParticipants false; mask 0 passes both arguments through unchanged.
        this(sessionId, (mask & 2) != 0 ? true : isDirty, (mask & 4) != 0 ? false : reloadParticipants);
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof GroupChatIcon)) {
                return false;
            }
            GroupChatIcon groupChatIcon = (GroupChatIcon) obj;
            if (!Objects.equals(this.sessionId, groupChatIcon.sessionId) ||
                    this.isDirty != groupChatIcon.isDirty ||
                    this.reloadParticipants != groupChatIcon.reloadParticipants){
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        String sessionId = this.sessionId;
        // A null session id counts as 0, and each flag adds 1 when true before the next multiply
        // by 31. For example, a null id with dirty true and reload false gives (0 + 1) * 31 + 0 =
        // 31.
        int hashCode = (sessionId != null ? sessionId.hashCode() : 0) * 31;
        boolean dirty = this.isDirty;
        int result = (hashCode + (dirty ? 1 : 0)) * 31;
        boolean reload = this.reloadParticipants;
        return result + (reload ? 1 : 0);
    }

    @Override
    public String toString() {
        return "GroupChatIcon(sessionId=" + this.sessionId + ", isDirty=" + this.isDirty + ", reloadParticipants=" + this.reloadParticipants + ")";
    }
}
