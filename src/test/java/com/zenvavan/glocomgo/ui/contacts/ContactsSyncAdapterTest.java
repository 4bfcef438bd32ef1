/*
 * Checks that, after login creates the app's account, syncing that account twice through the app's
 * own sync service leaves exactly one app-specific data row for a device contact, named after it.
 * It also checks that the app's contact lookup finds that contact from a differently formatted
 * number. A raw contact with a name and a phone number is inserted first. The app is then driven
 * through login and permissions, the account is awaited, the service is bound and sync is called
 * directly on its binder. Last, the data table and the lookup are queried.
 */
package com.zenvavan.glocomgo.ui.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;

import com.zenvavan.glocomgo.AppDriver;
import com.zenvavan.glocomgo.ui.main.MainActivity;
import com.zenvavan.glocomgo.ui.setup.LoginActivity;
import com.zenvavan.glocomgo.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The device's contacts as the app reads and writes them (the runner's contacts provider). */
@RunWith(RobolectricTestRunner.class)
public class ContactsSyncAdapterTest {

    /**
     * Account type the app registers; the test waits for exactly one account of it and syncs that
     * account.
     */
    private static final String ACCOUNT_TYPE = "com.telcoswitch.callswitchcommunicator6";

    /** Runs a sync of the account as Android's sync manager does: through the binder, as the system. */
    private static void sync(ISyncAdapter adapter, Account account) throws Exception {
        // Counted down by the context's onFinished, so the await below fails the test if the
        // adapter does not report the end of the sync within 10 seconds.
        CountDownLatch finished = new CountDownLatch(1);
        // The binder's calling uid is set to the system only around startSync, so any caller check
        // inside the adapter's binder sees the system, as it would for the sync manager.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        try {
            adapter.startSync(new ISyncContext.Stub() {
                @Override
                public void sendHeartbeat() {
                }

                @Override
                public void onFinished(SyncResult result) {
                    finished.countDown();
                }
            }, ContactsContract.AUTHORITY, account, new Bundle());
        } finally {
            // Reset in finally so a throwing startSync cannot leave the faked uid in place for
            // later binder calls.
            ShadowBinder.reset();
        }
        assertTrue(finished.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void afterLoginTheAppsAccountSyncsADeviceContactsCallRowOnceAndTheAppFindsItByNumber() throws Exception {
        AppDriver.startServer();
        Application app = RuntimeEnvironment.getApplication();
        ArrayList<ContentProviderOperation> contact = new ArrayList<>();
        // Index 0 of the batch; the two data inserts below take its new row id as RAW_CONTACT_ID
        // through the back reference, so all three rows form one contact in one applyBatch.
        contact.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI).build());
        contact.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.DISPLAY_NAME, "Ann Lee").build());
        contact.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, "(555) 123-4567").build());
        app.getContentResolver().applyBatch(ContactsContract.AUTHORITY, contact);

        AppDriver.launch();
        AppDriver.logIn(AppDriver.awaitActivity(LoginActivity.class, 1000), "alice@example.test", "alice-pass", "127.0.0.1");
        Activity main = AppDriver.awaitActivity(MainActivity.class, 30000);
        AppDriver.allowPermissions(main);
        AccountManager accounts = AccountManager.get(app);
        // The account appears some time after login, so the test polls for up to 5 seconds until
        // there is exactly one of this type.
        assertTrue(AppDriver.idleUntil(() -> accounts.getAccountsByType(ACCOUNT_TYPE).length == 1, 5000));
        Account account = accounts.getAccountsByType(ACCOUNT_TYPE)[0];

        // Resolves the app's own service that answers the sync adapter action and binds to it by
        // that resolved component.
        Intent syncService = new Intent("android.content.SyncAdapter").setPackage(app.getPackageName());
        syncService.setComponent(app.getPackageManager().resolveService(syncService, 0).getComponentInfo().getComponentName());
        // One-element array so the anonymous connection can hand the binder out; it stays null
        // until onServiceConnected runs on a later looper turn, hence the poll below.
        IBinder[] binder = new IBinder[1];
        app.bindService(syncService, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binder[0] = service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        assertTrue(AppDriver.idleUntil(() -> binder[0] != null, 3000));
        sync(ISyncAdapter.Stub.asInterface(binder[0]), account);
        // A second sync of the same account must not add another row: the count below expects one,
        // not two.
        sync(ISyncAdapter.Stub.asInterface(binder[0]), account);

        Cursor callRows = app.getContentResolver().query(Data.CONTENT_URI, new String[]{Data.DISPLAY_NAME},
                Data.MIMETYPE + " = ?", new String[]{"vnd.android.cursor.item/com.telcoswitch.callswitchcommunicator6"}, null);
        assertEquals(1, callRows.getCount());
        callRows.moveToFirst();
        assertEquals("Ann Lee", callRows.getString(0));
        callRows.close();
        // The contact was stored as (555) 123-4567, so this lookup passes only if that form and
        // the +1 international form are matched as the same number.
        assertEquals("Ann Lee", AppUtils.findContact("+1 555 123 4567").getName());
    }
}
