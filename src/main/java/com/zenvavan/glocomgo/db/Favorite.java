/*
 * Keeps favourite contact ids in the favorites table through static helpers that each take an open
 * SQLiteDatabase from the caller. Ids are written as text and read back as longs.
 */
package com.zenvavan.glocomgo.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * A device contact marked as favourite, stored by contact id in DbHelper's favorites table.
 */
public class Favorite {

    static final String TABLE = "favorites";

    private final String contactId;

    public Favorite(String contactId) {
        this.contactId = contactId;
    }

    public static void insert(Favorite favorite, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("contact_id", favorite.contactId);
        // A contact id already stored is left as it is, so marking a favourite twice keeps one
        // row.
        db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public static void delete(String contactId, SQLiteDatabase db) {
        db.delete(TABLE, "contact_id=?", new String[]{contactId});
    }

    /** The contact ids of all favourites. */
    public static List<Long> getContactIds(SQLiteDatabase db) {
        List<Long> ids = new ArrayList<>();
        try (Cursor cursor = db.query(TABLE, new String[]{"contact_id"}, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                // The stored text is parsed back to a long. A non-numeric id throws
                // NumberFormatException, and the try-with-resources still closes the cursor.
                ids.add(Long.parseLong(cursor.getString(0)));
            }
        }
        return ids;
    }

    public static List<Long> getAll(SQLiteDatabase db) {
        return getContactIds(db);
    }
}
