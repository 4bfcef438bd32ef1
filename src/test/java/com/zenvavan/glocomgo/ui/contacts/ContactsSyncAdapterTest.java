package com.zenvavan.glocomgo.ui.contacts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;

import com.zenvavan.glocomgo.AppDriver;
import com.zenvavan.glocomgo.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** The device's contacts as the app reads and writes them (the runner's contacts provider). */
@RunWith(RobolectricTestRunner.class)
public class ContactsSyncAdapterTest {

    @Test
    public void syncGivesADeviceContactTheAppsCallRowOnceAndTheAppFindsItByNumber() throws Exception {
        AppDriver.startServer();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        ArrayList<ContentProviderOperation> contact = new ArrayList<>();
        contact.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI).build());
        contact.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.DISPLAY_NAME, "Ann Lee").build());
        contact.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, "(555) 123-4567").build());
        app.getContentResolver().applyBatch(ContactsContract.AUTHORITY, contact);

        ContactsSyncAdapter sync = new ContactsSyncAdapter(app, true);
        sync.onPerformSync(null, null, ContactsContract.AUTHORITY, null, null);
        sync.onPerformSync(null, null, ContactsContract.AUTHORITY, null, null);

        Cursor callRows = app.getContentResolver().query(Data.CONTENT_URI, new String[]{Data.DISPLAY_NAME},
                Data.MIMETYPE + " = ?", new String[]{"vnd.android.cursor.item/com.telcoswitch.callswitchcommunicator6"}, null);
        assertEquals(1, callRows.getCount());
        callRows.moveToFirst();
        assertEquals("Ann Lee", callRows.getString(0));
        callRows.close();
        assertEquals("Ann Lee", AppUtils.findContact("+1 555 123 4567").getName());
    }
}
