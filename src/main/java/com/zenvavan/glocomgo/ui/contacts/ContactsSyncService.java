package com.zenvavan.glocomgo.ui.contacts;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service through which Android runs ContactsSyncAdapter for the app's account
 * (xml/sync_contacts.xml): it hands out the adapter's binder. One adapter serves every bind.
 */
public class ContactsSyncService extends Service {

    private static ContactsSyncAdapter syncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (ContactsSyncService.class) {
            if (syncAdapter == null) {
                syncAdapter = new ContactsSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
