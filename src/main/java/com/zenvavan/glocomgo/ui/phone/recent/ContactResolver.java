/*
 * Looks up one phone entry in the device contacts provider from a contact URI and turns it into a
 * Contact. getContact and loadContact run the same query. The lookup key is taken from the URI's
 * third path segment and bound into a LOOKUP_KEY selection. A stored preference picks the number
 * column, and the first matching row becomes the Contact, with its number reduced to digits and
 * plus signs. Both return null when the URI is too short, the provider returns no cursor, or no
 * row matches.
 */
package com.zenvavan.glocomgo.ui.phone.recent;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.ui.contacts.Contact;

import kotlin.coroutines.Continuation;
import kotlin.text.Regex;

public final class ContactResolver {

    /**
     * Matches each run of one or more characters other than digits and '+'. Replacing those runs
     * with "" turns "+1 (555) 010-2000" into "+15550102000".
     */
    private final Regex nonDigitPattern = new Regex("[^0-9+]+");

    /**
     * The readers below look each column up by name, so the order here does not matter. The number
     * column must come from getNumberColumn so that the same name is later found in the cursor.
     */
    private final String[] getProjection() {
        return new String[]{
                ContactsContract.Data._ID,
                ContactsContract.Data.DISPLAY_NAME,
                getNumberColumn(),
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.Data.PHOTO_THUMBNAIL_URI,
                ContactsContract.Data.LOOKUP_KEY
        };
    }

    /**
     * Null becomes "" rather than null, so a Contact built here always gets a non-null number
     * string.
     */
    private final String normalizeNumber(String number) {
        return number == null ? "" : nonDigitPattern.replace(number, "");
    }

    /**
     * Reads the app preference on every call, with false as the default when it was never set.
     * True selects the provider's normalized number column and false selects the number as
     * entered. The projection and the cursor read both call this, so they name the same column
     * unless the preference changes between the two calls.
     */
    private final String getNumberColumn() {
        return App.getInstance().preferences.getBoolean("NORMALIZE_CONTACT_NUMBERS", false)
                ? ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER
                : ContactsContract.CommonDataKinds.Phone.NUMBER;
    }

    @SuppressLint("Recycle")
    public final Contact getContact(Context context, Uri contactUri) {
        Contact contact = null;

        if (contactUri.getPathSegments().size() > 2) {
            String lookupKey = contactUri.getPathSegments().get(2);

            // No sort order is passed. When the contact has several phone rows, the provider's
            // first row decides which number and type are used.
            Cursor cursor = context.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    getProjection(),
                    getSelection(),
                    getSelectionArgs(lookupKey),
                    null
            );

            if (cursor != null) {
                try {
                if (cursor.moveToFirst()) {
                    long id = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID));
                    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
                    String number = normalizeNumber(cursor.getString(cursor.getColumnIndex(getNumberColumn())));
                    // Phone.TYPE is read with getString, so the Contact receives the type value in
                    // text form.
                    String type = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                    String thumbnailUri = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.PHOTO_THUMBNAIL_URI));

                    contact = new Contact(id, thumbnailUri, name, number, type);
                }
                } finally {
                // Closing in finally releases the cursor even when a column read throws.
                cursor.close();
                }
            }
        }

        return contact;
    }

    /**
     * Runs the same query and mapping as getContact synchronously on the calling thread, and
     * returns the Contact, or null, directly as its result.
     */
    public final Object loadContact(Context context, Uri contactUri, Continuation<? super Contact> continuation) {
        Contact contact = null;

        if (contactUri.getPathSegments().size() > 2) {
            String lookupKey = contactUri.getPathSegments().get(2);

            Cursor cursor = context.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    getProjection(),
                    getSelection(),
                    getSelectionArgs(lookupKey),
                    null
            );

            if (cursor != null) {
                try {
                if (cursor.moveToFirst()) {
                    long id = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID));
                    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
                    String number = normalizeNumber(cursor.getString(cursor.getColumnIndex(getNumberColumn())));
                    String type = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                    String thumbnailUri = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.PHOTO_THUMBNAIL_URI));

                    contact = new Contact(id, thumbnailUri, name, number, type);
                }
                } finally {
                cursor.close();
                }
            }
        }

        return contact;
    }

    /**
     * Pairs with getSelectionArgs: the single ? placeholder is bound to the lookup key, so the key
     * travels as an argument and is never spliced into the SQL text.
     */
    private final String getSelection() {
        return ContactsContract.Data.LOOKUP_KEY + " = ?";
    }

    private final String[] getSelectionArgs(String lookupKey) {
        return new String[]{lookupKey};
    }

}
