package com.zenvavan.glocomgo.ui.phone.recent

import android.content.Context
import android.content.Intent
import android.provider.ContactsContract
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object InsertContactUtil {
    /**
     * Creates an intent for inserting a new contact.
     *
     * @param number   Phone number for the new contact to be inserted.
     */
    fun createInsertIntent(number: String): Intent {
        val intent = Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI).apply {
            putExtra(ContactsContract.Intents.Insert.PHONE, number)
            // This flag makes the contacts editor return to the caller once the contact is saved,
            // so the result can be read back.
            putExtra("finishActivityOnSaveCompleted", true)
        }
        return intent
    }

    /**
     * Starts coroutine to launch async process of getting contact info with [ContactResolver]
     * from the returned intent data.
     * Result data are passed to [RecentViewModel].
     *
     * @param context   Context
     * @param data      Intent data
     * @param viewModel RecentViewModel
     * @return          Job
     */
    fun launchProcessAndUpdate(context: Context?, data: Intent?, viewModel: RecentViewModel): Job =
        GlobalScope.launch(Dispatchers.Main) {
            // Starts on the main thread; the contact lookup runs on an IO thread. A null context or
            // a null result intent ends the coroutine without touching the view model.
            if (context == null) return@launch
            data ?: return@launch
            val cr = withContext(Dispatchers.IO) { ContactResolver().getContact(context, data.data!!) }
            // If no contact is resolved, name, number and photo are all passed as null.
            viewModel.updateContact(cr?.name, cr?.number, cr?.photoUri)
        }
}
