/*
 * Dialog button handler that only dismisses the dialog; its single shared instance serves the
 * Cancel button of the callback confirm dialog.
 */
package com.zenvavan.glocomgo.ui.phone.call;

import android.content.DialogInterface;

final class CallbackCancelListener implements DialogInterface.OnClickListener {
    public static final CallbackCancelListener INSTANCE = new CallbackCancelListener();

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
