/*
 * Answers queries through one SQL view that joins each data row with its raw contact, name, lookup
 * key and phone flag. Unlike the platform provider, it handles only four URI paths and throws
 * IllegalArgumentException for any other.
 */
package com.zenvavan.glocomgo.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.PhoneNumberUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the device's contacts provider (authority com.android.contacts), which Robolectric
 * does not bring. Raw contacts and their data rows live in an in-memory SQLite database; raw
 * contacts of one display name are one contact, as the device aggregates them. It serves what the
 * app asks of it: inserts into raw_contacts and data (also through applyBatch), and queries of
 * data, data/phones (data rows joined with their contact's name, lookup key and has_phone_number)
 * and phone_lookup/number (a contact once, matched on the number's last seven digits). The host
 * registers it before the app runs, as Android has it.
 */
public class ContactsProviderStandIn extends ContentProvider {

    private static final int DATA = 1;
    private static final int PHONES = 2;
    private static final int PHONE_LOOKUP = 3;
    private static final int RAW_CONTACTS = 4;

    private static final Map<String, String> LOOKUP_COLUMNS = new HashMap<>();

    static {
        LOOKUP_COLUMNS.put(ContactsContract.PhoneLookup._ID, "contact_id AS _id");
        LOOKUP_COLUMNS.put(ContactsContract.PhoneLookup.DISPLAY_NAME, "display_name");
        LOOKUP_COLUMNS.put(ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI, "photo_thumb_uri");
    }

    private final UriMatcher uris = new UriMatcher(UriMatcher.NO_MATCH);
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        uris.addURI(ContactsContract.AUTHORITY, "data", DATA);
        uris.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        uris.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
        uris.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
        StringBuilder dataColumns = new StringBuilder();
        for (int i = 1; i <= 15; i++) {
            dataColumns.append(", data").append(i);
        }
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " account_name TEXT, account_type TEXT, sync1 TEXT)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
                + " mimetype TEXT NOT NULL" + dataColumns + ")");
        db.execSQL("CREATE VIEW view_data AS SELECT d.*, r.contact_id,"
                + " 'contact' || r.contact_id AS lookup, NULL AS photo_thumb_uri,"
                + " (SELECT n.data1 FROM data n JOIN raw_contacts nr ON nr._id = n.raw_contact_id"
                + " WHERE nr.contact_id = r.contact_id AND n.mimetype = '" + StructuredName.CONTENT_ITEM_TYPE + "'"
                + " ORDER BY n._id LIMIT 1) AS display_name,"
                + " CAST(EXISTS (SELECT 1 FROM data p JOIN raw_contacts pr ON pr._id = p.raw_contact_id"
                + " WHERE pr.contact_id = r.contact_id AND p.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "') AS INTEGER)"
                + " AS has_phone_number"
                + " FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("view_data");
        String groupBy = null;
        selectionArgs = selectionArgs == null ? new String[0] : selectionArgs;
        switch (uris.match(uri)) {
            case DATA:
                break;
            case PHONES:
                selection = DatabaseUtils.concatenateWhere("mimetype = ?", selection);
                selectionArgs = DatabaseUtils.appendSelectionArgs(new String[]{Phone.CONTENT_ITEM_TYPE}, selectionArgs);
                break;
            case PHONE_LOOKUP:
                builder.setProjectionMap(LOOKUP_COLUMNS);
                selection = DatabaseUtils.concatenateWhere("mimetype = ? AND substr(data4, -7) = substr(?, -7)", selection);
                selectionArgs = DatabaseUtils.appendSelectionArgs(new String[]{Phone.CONTENT_ITEM_TYPE,
                        PhoneNumberUtils.normalizeNumber(uri.getLastPathSegment())}, selectionArgs);
                groupBy = "contact_id";
                break;
            default:
                throw new IllegalArgumentException("Not served: " + uri);
        }
        Cursor cursor = builder.query(db, projection, selection, selectionArgs, groupBy, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id;
        switch (uris.match(uri)) {
            case RAW_CONTACTS:
                id = db.insertOrThrow("raw_contacts", "account_name", values);
                db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = ?", new Object[]{id});
                break;
            case DATA:
                String mimetype = values.getAsString(ContactsContract.Data.MIMETYPE);
                if (Phone.CONTENT_ITEM_TYPE.equals(mimetype) && !values.containsKey(Phone.NORMALIZED_NUMBER)) {
                    values.put(Phone.NORMALIZED_NUMBER, PhoneNumberUtils.normalizeNumber(values.getAsString(Phone.NUMBER)));
                }
                id = db.insertOrThrow("data", null, values);
                if (StructuredName.CONTENT_ITEM_TYPE.equals(mimetype)) {
                    db.execSQL("UPDATE raw_contacts SET contact_id = COALESCE((SELECT MIN(r.contact_id) FROM raw_contacts r"
                            + " JOIN data n ON n.raw_contact_id = r._id WHERE n.mimetype = ? AND n.data1 = ?), contact_id)"
                            + " WHERE _id = ?", new Object[]{mimetype, values.getAsString(StructuredName.DISPLAY_NAME),
                            values.getAsLong(ContactsContract.Data.RAW_CONTACT_ID)});
                }
                break;
            default:
                throw new IllegalArgumentException("Not served: " + uri);
        }
        getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Every update throws in this stub, whereas the platform contacts provider accepts updates
        // of raw contacts and data rows.
        throw new UnsupportedOperationException("The app updates no contacts: " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Every delete throws in this stub, whereas the platform contacts provider deletes raw
        // contacts and data rows.
        throw new UnsupportedOperationException("The app deletes no contacts: " + uri);
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI in this stub, whereas the platform provider answers with the
        // MIME types of its URIs.
        return null;
    }
}
