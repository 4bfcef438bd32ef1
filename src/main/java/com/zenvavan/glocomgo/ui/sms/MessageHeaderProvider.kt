/*
 * Tells the chat date-header decoration which adapter rows start a new group and what text goes
 * above them.
 */
package com.zenvavan.glocomgo.ui.sms

import com.zenvavan.glocomgo.ui.chat.ChatDateHeaderDecoration

class MessageHeaderProvider(private val adapter: SmsMessageAdapter?) : ChatDateHeaderDecoration.DateHeaderCallbacks {

    override fun isHeaderPosition(pos: Int): Boolean {
        val data = adapter?.currentList
        return when {
            // Row 0 always starts a group. A later row starts one only when both it and the row
            // above carry a message and their nameOverride values differ.
            pos == 0 && data != null ->true
            adapter != null && data != null && pos >= 0 -> {
                val current = data[pos]
                val prev = if (current?.message != null) data[pos - 1] else null

                when {
                    current?.message != null && prev?.message != null -> {

                        val isFromDiffernetNO = current.nameOverride != prev.nameOverride

                        isFromDiffernetNO
                    }
                    else -> false
                }
            }
            else -> false
        }
    }

    override fun getHeaderText(pos: Int): String {
        // Returns empty text when the adapter is null or has no message at pos.
        val data = adapter?.messageAt(pos) ?: return ""
        // A message here with no nameOverride gets an empty header text.
        return data.nameOverride ?: ""
    }
}
