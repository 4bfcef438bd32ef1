package com.zenvavan.glocomgo.roomdb

import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

// SmsStore is Java and declares its suspending queries in their compiled form, with the
// continuation last; these let Kotlin callers suspend on them as written.

suspend fun SmsStore.getIdsByNumber(number: String): List<Long>? =
    suspendCoroutineUninterceptedOrReturn { getIdsByNumber(number, it) }

suspend fun SmsStore.countMessages(number: String, timestamp: Long): Int =
    suspendCoroutineUninterceptedOrReturn { countMessages(number, timestamp, it) }

suspend fun SmsStore.loadRecord(id: Int): SmsMessage? =
    suspendCoroutineUninterceptedOrReturn { loadRecord(id, it) }
