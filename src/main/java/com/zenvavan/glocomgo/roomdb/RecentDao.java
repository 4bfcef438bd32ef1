/*
 * Recent DAO whose two save methods assign groupCriteria before inserting, so consecutive entries
 * with the same direction, number and day share one id.
 */
package com.zenvavan.glocomgo.roomdb;

import androidx.lifecycle.LiveData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public abstract class RecentDao {

    public abstract List<Recent> getUnnamedRecents();

    public abstract Recent getLast();

    public abstract List<Recent> getRecentsWithoutAvatar();

    public abstract LiveData<List<Recent>> watchByNumber(String number);

    public abstract androidx.paging.DataSource.Factory<Integer, GroupChatSummary> getGroupedRecents();

    public abstract androidx.paging.DataSource.Factory<Integer, GroupChatSummary> searchGroupedRecents(String number);

    protected abstract void insertAll(List<Recent> recents);

    public abstract long insert(Recent recent);

    public abstract void update(Recent recent);

    public abstract void deleteAll();

    public abstract void deleteByNumber(String id);

    public abstract void deleteOlderThan(long id);

    public abstract void updateNameAndAvatar(String name, String number, String source);

    /**
     * Compares with the stored last entry only; a duplicate inherits its criteria, and anything
     * else gets a new random UUID.
     */
    public long saveRecent(Recent recent) {
        var last = getLast();
        if (recent.isDuplicateOf(last)) {
            recent.setGroupCriteria(last.getGroupCriteria());
        } else {
            recent.setGroupCriteria(UUID.randomUUID().toString());
        }
        return insert(recent);
    }

    public void saveRecents(List<Recent> recents) {
        List<Recent> chained = new ArrayList<>();
        var last = getLast();
        // Each entry is compared with the one before it in the list, and the first with the stored
        // last. Example: with A stored, then B like A, C different and D like C, B takes A's id, C
        // gets a new one and D takes C's.
        for (int i = 0; i < recents.size(); i++) {
            var current = recents.get(i);
            if (last == null) {
                current.setGroupCriteria(UUID.randomUUID().toString());
            } else if (current.isDuplicateOf(last)) {
                current.setGroupCriteria(last.getGroupCriteria());
            } else {
                current.setGroupCriteria(UUID.randomUUID().toString());
            }
            chained.add(current);
            last = current;
        }
        // All entries go in through one insertAll call after grouping.
        insertAll(chained);
    }
}
