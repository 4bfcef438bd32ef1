package com.zenvavan.glocomgo.ui.settings.countryphonecallback;

import android.content.DialogInterface;

/**
 * Stateless, so a single shared instance serves every delete dialog.
 */
final class ConfirmDeleteListener implements DialogInterface.OnClickListener {
   public static final ConfirmDeleteListener INSTANCE = new ConfirmDeleteListener();

   // No-op; the positive button gets its own click listener once the dialog is shown
   public final void onClick(DialogInterface dialogInterface, int i) {
   }

   ConfirmDeleteListener() {
   }
}
