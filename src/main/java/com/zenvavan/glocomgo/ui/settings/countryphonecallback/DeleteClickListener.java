/*
 * Click handler bound to one callback number that forwards it to the listener's onDeleteClick, and
 * does nothing when no listener was given. EditableCallbackNumbersAdapter creates one on every
 * bind for the delete icon.
 */
package com.zenvavan.glocomgo.ui.settings.countryphonecallback;

import android.view.View;

final class DeleteClickListener implements View.OnClickListener {
    final EditableCallbackNumbersAdapter.NumberActionListener clickListener;
    final CallbackNumber callbackPhoneNumber;

    DeleteClickListener(EditableCallbackNumbersAdapter.NumberActionListener clickListener, CallbackNumber callbackPhoneNumber) {
        this.clickListener = clickListener;
        this.callbackPhoneNumber = callbackPhoneNumber;
    }

    @Override
    public final void onClick(View it) {
        EditableCallbackNumbersAdapter.NumberActionListener listener = this.clickListener;
        if (listener != null) {
            listener.onDeleteClick(this.callbackPhoneNumber);
        }

    }
}
