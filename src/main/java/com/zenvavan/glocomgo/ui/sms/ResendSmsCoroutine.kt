/*
 * Re-sends a stored SMS whose status is 4 by setting its timestamp to now and posting a SendSms
 * event on the default EventBus; other statuses are ignored.
 */
package com.zenvavan.glocomgo.ui.sms

import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.pw.model.PwEvents
import org.greenrobot.eventbus.EventBus

private fun resendSmsMessage(
    messageObject: SmsMessageWithSlide,
) {
    if (messageObject.status == 4) {
        val timeStamp = System.currentTimeMillis()
        App.roomDb.getSmsStore().updateTimestampById(messageObject.id, timeStamp)

        val smsMessage = messageObject.toEntity()

        val event = PwEvents.SendSms(smsMessage)
        EventBus.getDefault().post(event)
    }
}
