/*
 * A dialog button listener with no action; the dialog still dismisses itself.
 */
package com.zenvavan.glocomgo.ui.settings.feedbackform

import android.content.DialogInterface

object NoOpDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) { }
}
