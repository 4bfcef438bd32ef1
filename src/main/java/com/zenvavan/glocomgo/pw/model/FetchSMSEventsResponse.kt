/*
 * Carries the fetched SMS events. processEvents parses each one, collects every smsId and each
 * SmsReceivedEvent serverId, and posts one SmsAckEvent on the default EventBus. Nothing is posted
 * when events is null or empty.
 */
package com.zenvavan.glocomgo.pw.model

import com.zenvavan.glocomgo.models.SmsAckEvent
import com.zenvavan.glocomgo.pw.events.SmsReceivedEvent
import com.google.gson.annotations.SerializedName
import org.greenrobot.eventbus.EventBus

data class FetchSMSEventsResponse(
    @SerializedName("events")
    private var events: List<RawFetchedSMSEvent>? = mutableListOf()
) : PwResponse() {


    fun processEvents() {
        events?.let { nonNullEvents ->
            if(nonNullEvents.isNotEmpty()) {
                val smsIdList = arrayListOf<Int>()
                val smsServerIdList = arrayListOf<Int>()
                nonNullEvents.forEach {
                    // Parsing comes before smsId and event are read. Only SmsReceivedEvents with a
                    // non-null serverId reach the second list, so the two lists can differ in
                    // length.
                    it.parseEvent()
                    smsIdList.add(it.smsId)
                    (it.event as? SmsReceivedEvent)?.serverId?.let { nonNullServerId ->
                        smsServerIdList.add(nonNullServerId)
                    }
                }
                val ev = SmsAckEvent(smsIdList, smsServerIdList)
                EventBus.getDefault().post(ev)
            }
        }
    }

}
