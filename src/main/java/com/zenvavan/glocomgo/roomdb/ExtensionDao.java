/*
 * Declares the reads and writes on the extensions table and adds replaceAll, which rebuilds the
 * table from two lists and then posts an ExtensionsLoaded event on the default EventBus.
 */
package com.zenvavan.glocomgo.roomdb;

import com.zenvavan.glocomgo.pw.model.PwEvents;

import java.util.ArrayList;
import java.util.List;

public abstract class ExtensionDao {
    public abstract List<Extension> findByExtensions(ArrayList<String> extensionArrayList);

    public abstract List<Extension> findByUserIds(ArrayList<String> userIdArrayList);

    public abstract Extension findByUserId(String userId);

    public abstract List<Extension> findActive();

    public abstract void insertAll(List<Extension> extensions);

    // Clears the table, stores both lists and announces the reload.
    public void replaceAll(List<Extension> delete, List<Extension> insert) {
        deleteAll();
        // Null lists are skipped. The list named delete is also inserted, and it goes first, so a
        // row in insert that conflicts with one from delete replaces it under INSERT OR REPLACE.
        if (delete != null) {
            insertAll(delete);
        }
        if (insert != null) {
            insertAll(insert);
        }
        // Posted after both writes. Under ExtensionDao_Impl this still runs inside the outer
        // transaction.
        org.greenrobot.eventbus.EventBus.getDefault().post(new PwEvents.ExtensionsLoaded());
    }

    public abstract void deleteAll();
}
