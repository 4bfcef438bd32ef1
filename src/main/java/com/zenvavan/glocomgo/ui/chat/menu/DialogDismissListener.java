/*
 * A shared stateless click listener that dismisses the dialog and ignores the index of the pressed
 * button.
 */
package com.zenvavan.glocomgo.ui.chat.menu;

import android.content.DialogInterface;

final class DialogDismissListener implements DialogInterface.OnClickListener {
	public static final DialogDismissListener INSTANCE = new DialogDismissListener();

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
