package com.zenvavan.glocomgo.roomdb;

import androidx.lifecycle.LiveData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public abstract class RecentDao {

    public abstract List<Recent> getAll();

    public abstract Recent getLast();

    public abstract List<Recent> getAllSorted();

    public abstract LiveData<List<Recent>> observeByNumber(String number);

    public abstract e.p.d_2.a<Integer, GroupChatSummary> getPagedAll();

    public abstract e.p.d_2.a<Integer, GroupChatSummary> getPagedByNumber(String number);

    protected abstract void insertAll(List<Recent> recents);

    public abstract long insert(Recent recent);

    public abstract void update(Recent recent);

    public abstract void clear();

    public abstract void deleteByUuid(String id);

    public abstract void deleteById(long id);

    public abstract void updateContact(String name, String number, String source);

    /**
     * Joins the group of the most recent stored entry when the new entry is a duplicate of it.
     * Otherwise it starts a new random group.
     */
    public long insertWithChain(Recent recent) {
        var last = getLast();
        if (recent.isDuplicateOf(last)) {
            recent.setGroupCriteria(last.getGroupCriteria());
        } else {
            recent.setGroupCriteria(UUID.randomUUID().toString());
        }
        return insert(recent);
    }

    /**
     * Chains in list order: each entry is compared with the one before it, and the first with the
     * last stored entry. The list must be in the order it is stored. An empty list still calls
     * insertAll.
     */
    public void insertAllWithChain(List<Recent> recents) {
        List<Recent> chained = new ArrayList<>();
        var last = getLast();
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
        insertAll(chained);
    }
}
