/*
 * Inserts one raw contact for a display name under the app's own account type, as a single
 * applyBatch of three operations: the raw contact, a structured-name row, and a custom-mimetype
 * row that carries the "call with app" labels. Both data rows take their raw contact ID by back
 * reference to the first operation, so that insert must stay first in the list.
 */
package com.zenvavan.glocomgo.ui.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.Context;
import android.provider.ContactsContract;

import com.zenvavan.glocomgo.utils.Logger;
import com.telcoswitch.callswitchcommunicator6.R;

import java.util.ArrayList;
import java.util.Arrays;

public class ContactsManager {

    /**
     * The same string ContactsSyncAdapter queries to find contacts that already have this row.
     */
    private static String mimeType = "vnd.android.cursor.item/com.telcoswitch.callswitchcommunicator6";

    /**
     * Does not check for an existing contact with this name; the sync adapter filters names before
     * calling.
     */
    public static void addContact(Context context, String name) {
         Logger.d("ContactsManager", "updateMyContact name=" + name + " contactId=");

        ArrayList<ContentProviderOperation> operationList = new ArrayList<>();

        //Create Raw Contact
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert( ContactsContract.RawContacts.CONTENT_URI);
        builder.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, AccountConstants.ACCOUNT_NAME);
        builder.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, "com.telcoswitch.callswitchcommunicator6");
        builder.withValue(ContactsContract.RawContacts.SYNC1, 1234567890);

        operationList.add(builder.build());

        // Create name
        ContentProviderOperation.Builder builder2 = ContentProviderOperation.newInsert( ContactsContract.Data.CONTENT_URI);
        // Back reference 0 fills RAW_CONTACT_ID with the ID from the first operation's result, so
        // no separate lookup is needed.
        builder2.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0); // This is mandatory for bulk insert
        builder2.withValue(ContactsContract.Data.MIMETYPE,  ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        builder2.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name);
        operationList.add(builder2.build());

        //Create Call capability
        String appName = context.getString(R.string.app_name);
        // DATA2 and DATA3 both receive the same formatted label built from the app name.
        operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, mimeType)
                .withValue(ContactsContract.Data.DATA1, 12345)
                        .withValue(ContactsContract.Data.DATA2, context.getString(R.string.call_with_app, appName))
                            .withValue(ContactsContract.Data.DATA3, context.getString(R.string.call_with_app, appName))
                  .build());

        try {
            // Any exception is printed and swallowed, so callers get no sign that the insert
            // failed.
            ContentProviderResult[] result = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
            // The first result's URI ends in the new raw contact ID; it is only logged.
            long contactId = ContentUris.parseId(result[0].uri);
            Logger.d("ContactsManager", "results=" + Arrays.asList(result));
            Logger.d("ContactsManager", "contactId=" + contactId);
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
