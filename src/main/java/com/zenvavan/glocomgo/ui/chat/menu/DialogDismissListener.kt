/*
 * Shared dialog button listener whose only action is closing the dialog.
 */
package com.zenvavan.glocomgo.ui.chat.menu

import android.content.DialogInterface

object DialogDismissListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, which: Int) {
        di.dismiss()
    }
}
