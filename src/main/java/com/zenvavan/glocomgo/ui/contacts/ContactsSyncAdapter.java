/*
 * On each sync, finds the display names of phone-bearing contacts that have no data row with the
 * app's custom mimetype, and creates a linked raw contact for each one through
 * ContactsManager.addContact. Names are compared as plain strings, so contacts sharing a name
 * count as one. A name that appears on any row with the app mimetype is skipped. The new contacts
 * carry that mimetype, so the next sync finds them in the first query and does not add them again.
 */
package com.zenvavan.glocomgo.ui.contacts;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.zenvavan.glocomgo.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Define a sync adapter for the app.
 * Instantiate a concrete implementation of this class. */
public class ContactsSyncAdapter extends AbstractThreadedSyncAdapter {

    /** Set up the sync adapter. */
    public ContactsSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        Logger.d("SyncAdapter", "Sync adapter created");
    }

    /**
     * Runs two Data queries and returns the second name set minus the first. Example: Ann has an
     * app row and Bob has only name and phone rows, so the first set is [Ann], the second is [Ann,
     * Bob], and the result is [Bob].
     */
    private ArrayList<String> getNamesWithoutApp(){
        ArrayList<String> namesWith = new ArrayList<>();
        Uri uri = ContactsContract.Data.CONTENT_URI;
        String[] projection = new String[]{"mimetype", "display_name"};
        // HAS_PHONE_NUMBER = "1" limits both queries to contacts that have at least one number.
        String selection = ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER  +" = ? AND " +
                ContactsContract.Data.MIMETYPE + "=?";
        String[] arg = new String[]{"1", "vnd.android.cursor.item/com.telcoswitch.callswitchcommunicator6"};
        Cursor contactCursor = getContext().getContentResolver().query(uri, projection, selection, arg, null);
        int nameIdx = contactCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
        while (contactCursor.moveToNext()) {
           // The contains check keeps one copy of each name, in cursor order.
           if(!namesWith.contains(contactCursor.getString(nameIdx))) {
               namesWith.add(contactCursor.getString(nameIdx));
           }
        }
        contactCursor.close();

        ArrayList<String> namesWithout = new ArrayList<>();
        Uri uri2 = ContactsContract.Data.CONTENT_URI;
        String[] projection2 = new String[]{"mimetype", "display_name"};
        String selection2 = ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER  +" = ? AND " +
                ContactsContract.Data.MIMETYPE + " != ?";
        // Reuses arg, so the "!=" clause excludes only rows of the app mimetype and gathers names
        // from every other kind of row.
        Cursor contactCursor2 = getContext().getContentResolver().query(uri2, projection2, selection2, arg, null);
        int nameIdx2 = contactCursor2.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
        while (contactCursor2.moveToNext() ) {
            if(!namesWithout.contains(contactCursor2.getString(nameIdx2))) {
                namesWithout.add(contactCursor2.getString(nameIdx2));
            }
        }
        contactCursor2.close();

        Logger.d("SyncAdapter", "namesWithout=" + namesWithout + " namesWith=" + namesWith);
        // Drops every name found with an app row, even if that name also belongs to another
        // contact without one.
        namesWithout.removeAll(namesWith);

        Logger.d("SyncAdapter", "namesWithout=" + namesWithout);
        return namesWithout;
    }


    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {

        Logger.d("SyncAdapter", "onPerformSync");
        // Runs on the sync adapter's background thread, so the blocking provider batches in
        // addContact stay off the main thread; one batch is sent per name.
        List<String> names = getNamesWithoutApp();
        for(int i = 0; i < names.size(); i++)
            ContactsManager.addContact(getContext(), names.get(i));
    }
}
