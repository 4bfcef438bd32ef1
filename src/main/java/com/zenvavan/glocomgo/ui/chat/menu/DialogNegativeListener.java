/*
 * A shared stateless click listener that dismisses its dialog and takes no other action for the
 * pressed button.
 */
package com.zenvavan.glocomgo.ui.chat.menu;

import android.content.DialogInterface;

final class DialogNegativeListener implements DialogInterface.OnClickListener {
	public static final DialogNegativeListener INSTANCE = new DialogNegativeListener();

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
