/*
 * A shared stateless click listener that dismisses the dialog whichever button index it receives
 * when tapped.
 */
package com.zenvavan.glocomgo.ui.chat.menu;

import android.content.DialogInterface;

final class DialogNeutralListener implements DialogInterface.OnClickListener {
	public static final DialogNeutralListener INSTANCE = new DialogNeutralListener();

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
