/*
 * A shared stateless click listener that dismisses its dialog, ignoring which button was pressed.
 */
package com.zenvavan.glocomgo.ui.chat.menu;

import android.content.DialogInterface;

final class DialogOkListener implements DialogInterface.OnClickListener {
	public static final DialogOkListener INSTANCE = new DialogOkListener();

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
