/*
 * Pairs a duplicate key string with a message uid. toString prints both fields, wrapping the uid
 * in quotes like the key.
 */
package com.zenvavan.glocomgo.roomdb;

public class DuplicateRecord {
    public String duplicateKey;

    public long messageUid;

    public DuplicateRecord(String duplicateKey, long messageUid) {
        this.duplicateKey = duplicateKey;
        this.messageUid = messageUid;
    }

    @Override
    public String toString() {
        return "Duplicate{" +
                "duplicateKey='" + duplicateKey + '\'' +
                ", messageUid='" + messageUid + '\'' +
                '}';
    }
}
