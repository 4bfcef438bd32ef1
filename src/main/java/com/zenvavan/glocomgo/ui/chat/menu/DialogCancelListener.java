/*
 * A shared stateless click listener that dismisses its dialog whichever button was pressed.
 */
package com.zenvavan.glocomgo.ui.chat.menu;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnClickListener {
	public static final DialogCancelListener INSTANCE = new DialogCancelListener();

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
