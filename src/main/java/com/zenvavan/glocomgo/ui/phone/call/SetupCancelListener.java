/*
 * Handles the setup prompt's negative button; its one shared instance just dismisses the dialog
 * and does nothing else.
 */
package com.zenvavan.glocomgo.ui.phone.call;

import android.content.DialogInterface;

final class SetupCancelListener implements DialogInterface.OnClickListener {
    public static final SetupCancelListener INSTANCE = new SetupCancelListener();

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

}
