/*
 * Shows the "internal media not created" toast as a single shared, stateless Runnable, posted to
 * the main-thread executor by the media-clearing worker.
 */
package com.zenvavan.glocomgo.workers;

import android.content.Context;
import android.widget.Toast;

import com.zenvavan.glocomgo.App;
import com.telcoswitch.callswitchcommunicator6.R;

final class NotCreatedToast implements Runnable {
    public static final NotCreatedToast instance = new NotCreatedToast();

    @Override
    public final void run() {
        Context context = App.getInstance().getBaseContext();
        // No toast is shown when the base context is null.
        if (context != null) {
            String text = context.getString(R.string.internal_media_not_created);
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }
}
