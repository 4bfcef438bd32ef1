/*
 * Handles the callback dialog's Confirm button. It keeps the context, number and name captured
 * when the dialog was built, and on click starts the ongoing-call screen for that callee.
 */
package com.zenvavan.glocomgo.ui.phone.call;

import android.content.Context;
import android.content.DialogInterface;

final class CallbackConfirmListener implements DialogInterface.OnClickListener {
    private final Context context;
    private final String calleeNumber;
    private final String calleeName;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Passes true as the last argument of createMakeCallIntent, where RecentInfoActivity's
        // ordinary call button passes false.
        this.context.startActivity(OngoingCallActivity.createMakeCallIntent(this.context, this.calleeNumber, this.calleeName, true));
    }

    CallbackConfirmListener(Context context, String calleeNumber, String calleeName) {
        this.context = context;
        this.calleeNumber = calleeNumber;
        this.calleeName = calleeName;
    }
}
