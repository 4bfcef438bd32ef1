/*
 * Shared negative-button handler for the delete confirmation dialog; it only dismisses the dialog,
 * skips a null one, and holds no state.
 */
package com.zenvavan.glocomgo.ui.settings.countryphonecallback;

import android.content.DialogInterface;

final class CancelDeleteListener implements DialogInterface.OnClickListener {
   public static final CancelDeleteListener INSTANCE = new CancelDeleteListener();

   public final void onClick(DialogInterface dialogInterface, int i) {
      if (dialogInterface != null) {
         dialogInterface.dismiss();
      }

   }

   CancelDeleteListener() {
   }
}
