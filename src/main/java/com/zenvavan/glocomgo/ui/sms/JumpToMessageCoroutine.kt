/*
 * Scrolls the SMS list to a stored message, then toggles the scroll button and highlights the
 * bubble after the list settles.
 */
package com.zenvavan.glocomgo.ui.sms

import androidx.recyclerview.widget.RecyclerView
import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.ViewIds
import com.zenvavan.glocomgo.roomdb.countMessages
import com.zenvavan.glocomgo.roomdb.loadRecord

private suspend fun SmsActivity.jumpToMessage(messageId: Long) {
    val smsMessage = App.roomDb.getSmsStore().loadRecord(messageId.toInt()) ?: return

    // The position is the count of messages for this number up to the sent time, plus the file
    // slides for type 1 messages.
    var position = App.roomDb.getSmsStore().countMessages(smsMessage.number, smsMessage.sentTimestamp)
    if (smsMessage.type == 1) {
        val smsLog = App.roomDb.getMmsSlideDao().countFileSlides(messageId.toInt())
        position += smsLog
    }
    val layoutManager = mLayoutManager ?: return
    val adapter = this.adapter ?: return
    layoutManager.scrollToPosition(position)

    // Posting lets the scroll apply first, so findLastVisibleItemPosition reflects the new
    // position.
    findViewById<RecyclerView>(ViewIds.smsScreenRecyclerView).post {
        if ((adapter.itemCount - 1) == layoutManager.findLastVisibleItemPosition()) {
            setScrollFabVisible(false)
        } else {
            setScrollFabVisible(true)
        }
    }

    findViewById<RecyclerView>(ViewIds.smsScreenRecyclerView).postDelayed({
        highlightMessageBubble(
            position, smsMessage
        )
    }, 200)
}
