/*
 * Backs one SMS conversation screen, keyed by the number handed to its factory. Construction wires
 * two mediators: one republishes the conversation's latest-message row and restores a saved draft
 * on its first emission, the other republishes a paged message list whose pages get day and time
 * labels and which starts at a position read from the store. Picked attachments and draft text
 * live in LiveData, which saveDraft writes into the conversation row and applyDraft reads back
 * out. Search, read-marking and deletion call the Room stores directly, some of them on background
 * dispatchers.
 */
package com.zenvavan.glocomgo.ui.sms

import android.app.Application
import androidx.arch.core.util.Function
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.roomdb.SmsConversation
import com.zenvavan.glocomgo.roomdb.SmsDao
import com.zenvavan.glocomgo.roomdb.SmsStore
import com.zenvavan.glocomgo.roomdb.getIdsByNumber
import com.zenvavan.glocomgo.utils.ConsumableValue
import com.zenvavan.glocomgo.utils.Logger
import com.google.gson.reflect.TypeToken
import com.telcoswitch.callswitchcommunicator6.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SmsSessionViewModel(application: Application, smsConversationNumber: String) : AndroidViewModel(application) {

    companion object {
        /**
         * Pass the returned factory to ViewModelProvider so the conversation number reaches the
         * constructor.
         */
        fun createViewModelFactory(application: Application, smsConversationNumber: String): ViewModelProvider.Factory {
            return ViewModelFactory(application, smsConversationNumber)
        }
    }

    private val conversationNumber: String = smsConversationNumber

    val config = SmsMessageCount()
    /**
     * performSearch posts the matching message ids here, wrapped in ConsumableValue so each result
     * is handled once.
     */
    val mmsUploadResult = MutableLiveData<ConsumableValue<List<Long>>>()
    var selectedIds: List<Long> = ArrayList()
    /**
     * performSearch posts -1 here after each search completes.
     */
    val searchStatus = MutableLiveData<Int>()
    private val pickedFiles = MutableLiveData<List<SmsPickedFile>>()
    val pickedFilesLive = pickedFiles as LiveData<List<SmsPickedFile>>
    var messageType = SmsActivity.SmsLauncher.MessageType.SMS
    private val draftTextMutable = MutableLiveData<String>("")
    val draftText = draftTextMutable as LiveData<String>
    private val conversationDao: SmsDao? = App.roomDb.getSmsDao()
    private val smsDao: SmsStore? = App.roomDb.getSmsStore()
    private val conversationSource = conversationDao?.watchLastMessage(conversationNumber)
    val conversationMediator = MediatorLiveData<SmsSessionTitle>()
    var messageCount = 0
    var unreadIndex: Int = 0
        private set
    var sendInProgress = false
        set(value) {
            field = value
        }
    val lastSearchCount = 0
    private val messagePagesSource: LiveData<PagedList<SmsMessageWithSlide>>
    val messagePagesMediator = MediatorLiveData<PagedList<SmsMessageWithSlide>>()

    class ViewModelFactory(private val application: Application, private val conversationNumber: String) : ViewModelProvider.Factory {
        // modelClass is ignored and the result is cast unchecked, so this factory must only be
        // asked for SmsSessionViewModel.
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return SmsSessionViewModel(application, conversationNumber) as T
        }
    }

    init {
        // Throws if App.roomDb.getSmsDao() returned null.
        conversationMediator.addSource(conversationSource!!, object : Observer<SmsSessionTitle?> {
            private var initialized = false
            private var last: SmsSessionTitle? = null

            // The first emission is always forwarded, even when null, and only that one can
            // restore a draft. Later emissions are forwarded only when they differ by equals from
            // the last forwarded row, so identical re-emissions from Room do not notify observers
            // again.
            override fun onChanged(lastMessage: SmsSessionTitle?) {
                if (!initialized) {
                    initialized = true
                    last = lastMessage
                    lastMessage?.conversation?.let { conversation ->
                        if (App.getInstance().profile.filedSmsNumber.isNotEmpty()) {
                            applyDraft(conversation)
                        }
                    }
                    conversationMediator.setValue(last)
                } else if (lastMessage == null && last != null || lastMessage != last) {
                    last = lastMessage
                    conversationMediator.setValue(last)
                }
            }
        })

        class DateLabelMapper(private val date: Date, private val dateFormat: SimpleDateFormat, private val today: String, private val yesterday: String, private val timeFormat: SimpleDateFormat) : Function<List<SmsMessageWithSlide>, List<SmsMessageWithSlide>> {
            override fun apply(input: List<SmsMessageWithSlide>?): List<SmsMessageWithSlide> {
                return applyDateLabels(input)
            }

            private fun applyDateLabels(list: List<SmsMessageWithSlide>?): List<SmsMessageWithSlide> {
                // The Date and both formatters are shared by every page mapped, so the block
                // serialises their use across page loads.
                if (list != null) synchronized(date) {
                    for (message in list) {
                        date.time = message.sentTimestamp
                        var nameOverride = dateFormat.format(date)
                        // A message sent on the current day formats to the same yyyy-MM-dd string
                        // as today and is labelled with R.string.today; older days keep the
                        // formatted date.
                        if (nameOverride == today) {
                            nameOverride = App.getInstance().getString(R.string.today)
                        } else if (nameOverride == yesterday) {
                            nameOverride = App.getInstance().getString(R.string.yesterday)
                        }
                        message.nameOverride = nameOverride
                        // resolvedNumber is reused to carry the HH:mm time of the message.
                        message.resolvedNumber = timeFormat.format(date)
                    }
                }
                return list!!
            }

        }

        class MessageBoundaryCallback : PagedList.BoundaryCallback<SmsMessageWithSlide>() {
        }

        val date = Date(0)
        val dateFormat = SimpleDateFormat("yyyy-MM-dd")
        val timeFormat = SimpleDateFormat("HH:mm")
        val calendar = Calendar.getInstance()
        // today and yesterday are computed once, when the view model is built, and every later
        // page is compared against these two strings.
        val today = dateFormat.format(calendar.time)
        calendar.add(Calendar.DATE, -1)
        val yesterday = dateFormat.format(calendar.time)

        val builder = PagedList.Config.Builder()
        // Twenty rows per page, with placeholders so the list has its full size and the initial
        // load key can land in the middle.
        builder.setPageSize(20)
        builder.setEnablePlaceholders(true)
        val config = builder.build()

        val dateLabelMapper = DateLabelMapper(date, dateFormat, today, yesterday, timeFormat)
        val dataSourceFactory = smsDao?.getPagedMessages(smsConversationNumber)?.mapByPage(dateLabelMapper)

        val boundaryCallback = MessageBoundaryCallback()

        val sourceBuilder = LivePagedListBuilder<Int, SmsMessageWithSlide>(dataSourceFactory!!, config)
        sourceBuilder.setBoundaryCallback(boundaryCallback)

        // choose the initial load position
        messageCount = App.roomDb.getSmsStore().getCountByNumber(smsConversationNumber)
        if (messageCount > 0) {
            unreadIndex = App.roomDb.getSmsStore().getIdByNumber(smsConversationNumber)
        }
        var position: Int
        // With 57 messages and a stored id of 12, loading starts at key 57. With no messages or a
        // non-positive id, it uses the unread position from the store.
        position = if (messageCount > 0 && unreadIndex > 0) {
            messageCount
        } else {
            App.roomDb.getSmsStore().getUnreadByNumber(smsConversationNumber)
        }
        sourceBuilder.setInitialLoadKey(position)

        messagePagesSource = sourceBuilder.build()
        // Same first-always, then-only-on-change forwarding as the conversation title mediator
        // above.
        messagePagesMediator.addSource(messagePagesSource, object : Observer<PagedList<SmsMessageWithSlide>?> {
            private var initialized = false
            private var last: PagedList<SmsMessageWithSlide>? = null
            override fun onChanged(pagedLists: PagedList<SmsMessageWithSlide>?) {
                if (!initialized) {
                    initialized = true
                    last = pagedLists
                    messagePagesMediator.setValue(last)
                } else if (pagedLists == null && last != null || pagedLists != last) {
                    last = pagedLists
                    messagePagesMediator.setValue(last)
                }
            }
        })
    }

    // restores a saved draft: attachments and text
    private fun applyDraft(conversation: SmsConversation) {

        // parse draft attachments
        val filesJson = conversation.name
        // name holds the attachment list as JSON, as written by saveDraft; a null or empty value
        // leaves the picked files as they are.
        if (!filesJson.isNullOrEmpty()) {
            val type = object : TypeToken<List<SmsPickedFile>>() {}.type
            pickedFiles.value = App.getInstance().gson.fromJson(filesJson, type)
        }

        // read draft message text
        val draft = conversation.note ?: ""
        // sendSms only sets draftText, so this puts the saved note back into the input without
        // sending anything.
        sendSms(draft)
    }

    fun removePickedFile(pickedFile: SmsPickedFile) {
        val list = pickedFiles.value?.toMutableList()
        // Removes the first equal element from a copy. If no list was ever set, the value stays
        // null.
        list?.remove(pickedFile)
        pickedFiles.value = list
    }

    fun deleteConversation() {
        // Deletes the number's messages from the store, then calls countByNumber on the
        // conversation DAO and discards its result.
        App.roomDb.getSmsStore().deleteByNumber(conversationNumber)
        App.roomDb.getSmsDao().countByNumber(conversationNumber)
    }

    /** The unread position the list was last scrolled to; none yet. */
    var lastUnreadIndex: Int = -1

    /** Clears the conversation's unread count, which the unread badges count from. */
    fun markConversationRead() {
        // Does nothing until the title row has loaded. Otherwise it sets direction to 0 and writes
        // the row back.
        conversationMediator.value?.conversation?.let { conversation ->
            conversation.direction = 0
            App.roomDb.getSmsDao().updateConversation(conversation)
        }
    }

    /** markConversationRead, off the main thread. */
    fun markRead() {
        viewModelScope.launch(Dispatchers.IO) { markConversationRead() }
    }

    fun saveDraft(text: String?) {
        conversationMediator.value?.conversation?.let { conversation ->
            pickedFilesLive.value?.takeIf { it.isNotEmpty() }?.let {
                conversation.name = App.getInstance().gson.toJson(it)
            } ?: run {
                conversation.name = null
            }
            conversation.note = text
            // GlobalScope is used so the write is not cancelled when the view model is cleared, as
            // viewModelScope would be.
            GlobalScope.launch { App.roomDb.getSmsDao().updateConversation(conversation) }
        }
    }

    fun sendSms(messageText: String) {
        draftTextMutable.value = messageText
    }

    fun uploadMmsFiles(messageId: Int) {
        Logger.debug("SmsSessionViewModel", "uploadMMSFiles")
        SmsUploadDownloadManager.instance.enqueueSmsUpload(messageId)
    }

    fun addPickedFile(pickedFile: SmsPickedFile) {
        // Builds a new list so observers get a fresh instance. The first file starts a new list
        // when none exists.
        val smsPickedFiles = pickedFiles.value?.toMutableList() ?: mutableListOf()
        smsPickedFiles.add(pickedFile)
        pickedFiles.value = smsPickedFiles
    }

    fun remainingAttachmentBytes(reservedBytes: Long): Long {
        // Files of 200000 and 100000 bytes with 12000 reserved leave 512000 - 300000 - 12000 =
        // 200000. The result goes negative once the limit is passed.
        var usedBytes = pickedFiles.value?.sumOf { it.fileSize } ?: 0L
        // 500 KB total attachment limit
        return 512000L - usedBytes - reservedBytes
    }

    fun clearPickedFiles() {
        // postValue applies asynchronously, so reading pickedFiles right after this can still
        // return the old list.
        pickedFiles.postValue(mutableListOf())
    }

    // builds a full-text match expression with prefix matching for each word
    private fun buildSearchQuery(criteria: String): String {
        // replace all occurrences of single quote with a double single quote;
        // sqlite understands double single quotes in ' ' (simple quotes) strings as a single single quote
        val trimmedCriteria = criteria.trim().replace("'", "''")

        // A leading double quote makes the whole input one phrase: "abc def becomes "abc def" with
        // no prefix star.
        if (trimmedCriteria.startsWith("\"")) {
            return "\"" + trimmedCriteria.replace("\"", "") + "\""
        }

        var query = ""
        // Splitting on single spaces leaves empty pieces for runs of spaces, and the filter drops
        // them. Input it's wo"r gives it''s* wor*, and input a "foo gives a* "foo"*. Empty input
        // returns an empty string.
        val words = trimmedCriteria.split(Regex(" ")).filter { it.isNotEmpty() }
        for (word in words) {
            val term = if (word.startsWith("\"")) {
                // word starting with a double quote: quoted prefix match
                "\"" + word.replace("\"", "") + "\"*"
            } else {
                word.replace("\"", "") + "*"
            }
            query = if (query.isEmpty()) {
                term
            } else {
                "$query $term"
            }
        }

        return query
    }

    fun performSearch(criteria: String) {
        // limit the match to this conversation's number
        val searchQuery = buildSearchQuery(criteria)
        // For input hello the match becomes number:<conversation number> hello*, which restricts
        // results to the number column.
        val finalQuery = "number:$conversationNumber $searchQuery"

        viewModelScope.launch(Dispatchers.IO) {
            // The query runs on the IO dispatcher, and a null result becomes an empty list.
            val smsIds = App.roomDb.getSmsStore().getIdsByNumber(finalQuery) ?: mutableListOf()
            searchStatus.postValue(-1)
            mmsUploadResult.postValue(ConsumableValue<List<Long>>(smsIds))
        }
    }

    fun loadMessageCount() {
        // This re-reads the count used for the initial load key. It does not rebuild the paged
        // list that was already created.
        messageCount = App.roomDb.getSmsStore().getCountByNumber(conversationNumber)
    }
}
