/*
 * Declares the Room queries over duplicate_message_table, where messages that share a
 * duplicate_key count as copies of one another. Lookups return the message ids of a whole group,
 * and deletes drop a whole group at once.
 */
package com.zenvavan.glocomgo.roomdb;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

@Dao
public abstract class DuplicateMessageDao {
    @Query("SELECT message_id FROM duplicate_message_table WHERE duplicate_key = (SELECT duplicate_key FROM duplicate_message_table WHERE message_id =:messageId)")
    public abstract long[] getDuplicateIds(long messageId);

    /**
     * Resolves the uid to the message's row id in the message table first, then returns the group
     * of that message.
     */
    @Query("SELECT message_id FROM duplicate_message_table WHERE duplicate_key = (SELECT duplicate_key FROM duplicate_message_table WHERE message_id = (SELECT _id FROM message WHERE uid = :uid))")
    public abstract long[] getDuplicateIdsByUid(String uid);

    /**
     * ABORT makes a conflicting insert throw instead of replacing the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    public abstract void insert(DuplicateRecord duplicateRecord);

    /**
     * Removes every row sharing the message's key, not only the message's own row.
     */
    @Query("DELETE FROM duplicate_message_table WHERE duplicate_key = (SELECT duplicate_key FROM duplicate_message_table WHERE message_id = :messageId)")
    public abstract void deleteByMessage(long messageId);

    @Query("DELETE FROM duplicate_message_table")
    public abstract void deleteAll();
}
