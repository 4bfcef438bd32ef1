/*
 * Abstract data access for per-session last-seen timestamps. Subclasses supply the lookup, insert,
 * update and delete queries, and upsertLastSeen combines the lookup with either an insert or an
 * update.
 */
package com.zenvavan.glocomgo.roomdb;

public abstract class ChatLastSeenDao {
    public abstract ChatLastSeen getBySessionId(String sessionId);

    public abstract int updateLastSeen(ChatLastSeen lastSeen);

    public abstract long insertLastSeen(ChatLastSeen lastSeen);

    // Inserts a missing entry or only moves an existing timestamp forward; returns 0 when nothing is written.
    public long upsertLastSeen(String sessionId, long timestamp) {
        ChatLastSeen lastSeen = getBySessionId(sessionId);
        if (lastSeen == null) {
            return insertLastSeen(new ChatLastSeen(sessionId, timestamp));
        } else if (lastSeen.getTimestamp() < timestamp) {
            lastSeen.setTimestamp(timestamp);
            // This branch returns updateLastSeen's int widened to long, while the insert branch
            // returns insertLastSeen's long.
            return updateLastSeen(lastSeen);
        } else {
            return 0;
        }
    }

    public abstract ChatLastSeen findBySessionIdAndTimestamp(String sessionId, long timestamp);

    public abstract void deleteAll();

    public abstract void deleteBySessionId(String sessionId);
}
