package com.zenvavan.glocomgo.ui.sms

import androidx.recyclerview.widget.RecyclerView
import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.ViewIds
import com.zenvavan.glocomgo.roomdb.countMessages
import com.zenvavan.glocomgo.roomdb.loadRecord

private suspend fun SmsActivity.jumpToMessage(messageId: Long) {
    // A missing record ends the jump silently. The Long id is narrowed to Int.
    val smsMessage = App.roomDb.getExtensionDao().loadRecord(messageId.toInt()) ?: return

    var position = App.roomDb.getExtensionDao().countMessages(smsMessage.number, smsMessage.sentTimestamp)
    // For type 1, log entries are added to the count, e.g. 12 messages + 3 logs = position 15.
    if (smsMessage.type == 1) {
        val smsLog = App.roomDb.getSmsDao().countFileSlides(messageId.toInt())
        position += smsLog
    }
    val layoutManager = SmsActivity.getLayoutManager(this) ?: return
    val adapter = SmsActivity.getAdapter(this) ?: return
    layoutManager.G1(position)

    if ((adapter.c() - 1) == layoutManager.k2()) {
        SmsActivity.updateScrollFabState(this, false)
    } else {
        SmsActivity.updateScrollFabState(this, true)
    }

    // The highlight waits 200 ms after the scroll request.
    findViewById<RecyclerView>(ViewIds.rvSmsChat).postDelayed({
        SmsActivity.highlightMessage(
            this, position, smsMessage
        )
    }, 200)
}
