/*
 * Saves a conversation to the database on whatever thread runs it, then opens SmsActivity for its
 * number through the main-thread executor.
 */
package com.zenvavan.glocomgo.ui.sms

import android.content.Context
import android.content.Intent
import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.roomdb.SmsConversation

internal class StartSmsActivityRunnable(
    private val conversation: SmsConversation,
    private val context: Context,
) : Runnable {
    override fun run() {

            App.roomDb.getSmsDao().addConversation(conversation)

            val executor = App.getInstance().appExecutors.getMainThreadExecutor()
            executor.execute {
                val intent = Intent(context, SmsActivity::class.java)
                // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.putExtra("PHONE_NUMBER_ID", conversation.number)
                context.startActivity(intent)
            }

    }
}
