/*
 * Declares the storage operations on FetchJob records: lookups, inserts and deletes by id or key.
 */
package com.zenvavan.glocomgo.roomdb;

public interface RecordDao {
    FetchJob findFirst();

    FetchJob findById(long id);

    void deleteById(long id);

    int insertRecord(FetchJob record);

    long insertRow(FetchJob retry);

    void clear();

    void deleteByKey(String web);
}
