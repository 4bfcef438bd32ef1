/*
 * Lets the user pick chats for content shared from other apps or for a file message being
 * forwarded, then writes outgoing messages into the Room database and hands them on for sending.
 * onCreate checks login and the chat-disabled flag, wires the lists, observers and toolbar, and
 * for shares calls loadShareContent, which checks storage permission, filters the streams by size
 * and duration, and watches viewModel.status to copy the files before showing the chat list. On
 * Send, a single chat is handled at once and ChatActivity is opened. For several chats, those with
 * a session go straight into selectedSessions. The others get a PwEvents.StartSession post and are
 * added in onEvent when SessionCreatedEvent arrives. Once all are gathered, viewModel.loading
 * becomes true and continueAfterSelection sends. pendingSessionId, selectedSessionCount and
 * selectedSessions carry this state between the send buttons and the EventBus callback.
 */
package com.zenvavan.glocomgo.ui.share

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Observer
import androidx.paging.PagedList
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.pw.events.SessionCreatedEvent
import com.zenvavan.glocomgo.pw.model.PwEvents
import com.zenvavan.glocomgo.roomdb.Chat
import com.zenvavan.glocomgo.roomdb.ChatMessage
import com.zenvavan.glocomgo.roomdb.ChatWithRelations
import com.zenvavan.glocomgo.roomdb.DuplicateRecord
import com.zenvavan.glocomgo.ui.chat.Attachment
import com.zenvavan.glocomgo.ui.chat.CallManager
import com.zenvavan.glocomgo.ui.chat.ChatActivity
import com.zenvavan.glocomgo.ui.main.MainActivity
import com.zenvavan.glocomgo.ui.setup.LoginActivity
import com.zenvavan.glocomgo.utils.AppUtils
import com.zenvavan.glocomgo.utils.Logger
import com.zenvavan.glocomgo.utils.PermissionUtils
import com.zenvavan.glocomgo.utils.UriUtils
import com.telcoswitch.callswitchcommunicator6.R

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.UUID

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Acts as the click listener for both lists: rows of the chat list toggle selection, and chips in
 * the selected strip remove a chat.
 */
class ShareActivity : AppCompatActivity(), ShareAdapter.OnItemClickListener,
    SelectedContactsAdapter.OnContactClickListener {

    /**
     * Remote uid of the one selected chat whose session was requested in handleSingleSelection;
     * onEvent only acts on a created chat whose remote matches it, then resets it to null.
     */
    private var pendingSessionId: String? = null
    /**
     * Number of chats selected when Send was pressed; 1 sends onEvent down the single-chat path,
     * any other value makes checkSelectionComplete wait until selectedSessions reaches this size.
     */
    private var selectedSessionCount = 0

    /**
     * Stays null until setupToolbar runs; menu item 0 is the search item, which the state methods
     * enable or disable.
     */
    private var toolbar: Toolbar? = null

    // The views of activity_share.
    private val shareRecyclerView by lazy { findViewById<RecyclerView>(R.id.shareRecyclerView) }
    private val selectedRecycler by lazy { findViewById<RecyclerView>(R.id.selectedRecycler) }
    private val selectionLinearLayout by lazy { findViewById<LinearLayout>(R.id.selectionLinearLayout) }
    private val processingTextView by lazy { findViewById<TextView>(R.id.processingTextView) }
    private val grantPermissionTextView by lazy { findViewById<TextView>(R.id.grantPermissionTextView) }
    private val grantPermissionButton by lazy { findViewById<Button>(R.id.grantPermissionButton) }
    private val shareNoSessionsTextView by lazy { findViewById<TextView>(R.id.shareNoSessionsTextView) }
    private val chatDisabledTextView by lazy { findViewById<TextView>(R.id.chatDisabledTextView) }
    private val cancelBtn by lazy { findViewById<Button>(R.id.cancelBtn) }
    private val sendBtn by lazy { findViewById<Button>(R.id.sendBtn) }

    /**
     * sessionAdapter shows the paged chat list and selectedItemsAdapter the horizontal strip; the
     * selectedItems observer feeds both the same list so row highlights and chips stay in step.
     */
    private val sessionAdapter = ShareAdapter()
    private val selectedItemsAdapter = SelectedContactsAdapter()

    /**
     * Scoped to the activity by viewModels(), so selection, copy status and copied URIs outlive
     * configuration changes.
     */
    val viewModel: ShareViewModel by viewModels()

    /**
     * Chats with a known session that a multi-chat send goes to; filled in
     * registerSelectedSessions on the main thread and in onEvent on the disk IO executor.
     */
    private var selectedSessions: MutableList<ChatWithRelations> = mutableListOf()
    /**
     * Selection cap checked in onItemClick and shown in the subtitle; onCreate raises it to 10
     * when forwarding.
     */
    private var maximumSessions = 5



    /**
     * A null result means permission is missing, so the permission view is shown. A non-empty list
     * needs the internal_media folder and a processing view until the status observer reports the
     * copy. An empty list, such as a text share, goes straight to the chat list. This runs again
     * after the storage permission is granted.
     */
    private fun loadShareContent() {
        val uris = collectShareUris()
        if (uris == null) {
            showPermissionDenied()
        } else if (uris.isNotEmpty()) {
            // The folder is created before copying starts; if it cannot be made, the error
            // dialog's OK finishes the activity.
            val folderCreated = createInternalMediaDir()
            showProcessingState()

            if (folderCreated) {
                // Each status change is passed to onUploadResult with this call's URI list, so
                // status 0 copies exactly the files that passed the limits.
                viewModel.status.observe(this, Observer<Int> {
                    onUploadResult(it, uris)
                })
            } else {
                showErrorDialog(getString(R.string.folder_creating_failed))
            }
        } else {
            showReadyState()
        }
    }


    /**
     * Shows the no-sessions text only when a list has been submitted and it is empty; with no page
     * yet, currentList is null and the text stays as it was.
     */
    private fun showReadyState() {
        processingTextView.visibility = View.GONE
        grantPermissionTextView.visibility = View.GONE
        grantPermissionButton.visibility = View.GONE
        shareRecyclerView.visibility = View.VISIBLE

        toolbar?.menu?.getItem(0)?.isEnabled = true

        sessionAdapter.currentList?.let {
            if (it.size == 0) shareNoSessionsTextView.visibility = View.VISIBLE
        }
    }

    /**
     * Search is disabled while files are copied, so the chat list cannot be queried behind the
     * processing text.
     */
    private fun showProcessingState() {
        processingTextView.visibility = View.VISIBLE
        grantPermissionTextView.visibility = View.GONE
        grantPermissionButton.visibility = View.GONE
        shareRecyclerView.visibility = View.GONE

        toolbar?.menu?.getItem(0)?.isEnabled = false
    }

    /**
     * Both submit and every keystroke post the query wrapped in % signs, so typing "ann" posts
     * "%ann%". Closing the search posts the same empty query that observeViewModel sets at start.
     * postValue hands the value to the main thread.
     */
    private fun setupSearch(shareMenuItem: MenuItem?) {
        val searchView = shareMenuItem?.actionView as SearchView?

        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(newText: String?): Boolean {
                viewModel.searchQuery.postValue("%$newText%")
                return true
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                viewModel.searchQuery.postValue("%$newText%")
                return true
            }
        })

        searchView?.setOnCloseListener {
            viewModel.searchQuery.postValue("")
            true
        }
    }

    private fun observeViewModel() {
        // An empty page shows the no-sessions text only when status is not 0 and storage can be
        // read, so it stays hidden while a copy is about to start or permission is missing.
        viewModel.pagedList.observe(this, Observer<PagedList<ChatWithRelations>> {
            if (it.isNullOrEmpty()) {
                val canFs =
                    PermissionUtils.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                if ((viewModel.status.value != 0) && canFs)
                    shareNoSessionsTextView.visibility = View.VISIBLE
            } else {
                shareNoSessionsTextView.visibility = View.GONE
            }

            sessionAdapter.submitList(it)
        })

        // The selection strip is visible only while at least one chat is selected.
        viewModel.selectedItems.observe(this, Observer<ArrayList<ChatWithRelations>> { items ->
            if (items.isNullOrEmpty()) selectionLinearLayout.visibility = View.GONE
            else selectionLinearLayout.visibility = View.VISIBLE

            sessionAdapter.setItems(items)
            selectedItemsAdapter.setItems(items)
        })

        //init
        viewModel.searchQuery.setValue("")
    }

    /**
     * Adding a chat is refused once maximumSessions are selected, but an already selected chat can
     * always be removed. For example, with 5 of 5 selected, tapping a new chat shows the toast and
     * returns without touching the subtitle, while tapping a selected chat drops the count to 4.
     * If selectedItems has no value yet, selectedCount is null and the cap is not checked.
     */
    override fun onItemClick(cr: ChatWithRelations) {
        val selectedCount = viewModel.selectedItems.value?.size
        val isSelected = viewModel.isSelected(cr)

        when {
            selectedCount != null && selectedCount >= maximumSessions && !isSelected -> {
                //Show msg here if max sessions selected
                Toast.makeText(
                    this,
                    getString(R.string.max_selected_sessions, maximumSessions),
                    Toast.LENGTH_SHORT
                ).show()
                return
            }
            isSelected -> viewModel.removeSelected(cr)
            else -> viewModel.addSelected(cr)
        }

        updateSubtitle()
    }

    /**
     * A chip tap only ever removes, so it needs no cap check; a null item is ignored.
     */
    override fun onContactClick(item: ChatWithRelations?) {
        item?.let {
            viewModel.removeSelected(it)
            updateSubtitle()
        }
    }

    /**
     * The menu is inflated straight into the toolbar's own menu rather than the options menu, so
     * getItem(0) exists right away for setupSearch and the state methods.
     */
    private fun setupToolbar() {
        toolbar = findViewById(R.id.activity_module_toolbar)

        this.menuInflater.inflate(R.menu.menu_share, toolbar?.menu)

        setupSearch(toolbar?.menu?.getItem(0))

        toolbar?.title = getString(R.string.forward_to)
        updateSubtitle()

        toolbar?.setNavigationIcon(R.drawable.ic_arrow_back)
        // The back arrow cancels any running copy before finishing, the same as onBackPressed.
        toolbar?.setNavigationOnClickListener{
            viewModel.cancelCopying()
            finish()
        }
    }

    private fun updateSubtitle() {
        // Shows the count against the cap, for example "2/5", or "3/10" when forwarding.
        toolbar?.subtitle = "${viewModel.selectedItems.value?.size}/$maximumSessions"
    }

    /**
     * The rationale dialog comes first only when a rationale text is given and the system reports
     * that one should be shown; otherwise the request goes out directly. Either way the answer
     * arrives in onRequestPermissionsResult with requestId.
     */
    fun requestPermission(permission: String, requestId: Int, rationale: String?) {
        val hasPermissionRationale =
            ActivityCompat.shouldShowRequestPermissionRationale(this, permission)
        val permissionsToRequest = arrayOf(permission)

        if (rationale != null && hasPermissionRationale) {
            showPermissionRationale(rationale, permissionsToRequest, requestId)
        }
        else {
            ActivityCompat.requestPermissions(this, permissionsToRequest, requestId)
        }
    }

    /**
     * Warnings only dismiss; the share goes on with the files that passed.
     */
    private fun showWarningDialog(msg :String) {
        AlertDialog.Builder(this, R.style.AlertDialog)
            .setTitle(R.string.warning)
            .setMessage(msg)
            .setPositiveButton(R.string.ok, DismissDialogListener).create().show()
    }

    /**
     * Non-cancelable, and OK finishes the activity, so every error shown here ends the share.
     */
    private fun showErrorDialog(msg :String) {
        AlertDialog.Builder(this, R.style.AlertDialog)
            .setTitle(R.string.error).setMessage(msg).setCancelable(false)
            .setPositiveButton(R.string.ok){ _, _ ->  finish() }.create().show()
    }

    /**
     * OK sends the real permission request; Cancel does nothing and leaves the current view.
     */
    private fun showPermissionRationale(msg: String, requestPermissions: Array<String>, requestId: Int) {
        AlertDialog.Builder(this, R.style.AlertDialog)
            .setTitle(R.string.permission_needed)
            .setMessage(msg)
            .setPositiveButton(R.string.ok) { _, _ ->
                ActivityCompat.requestPermissions(this, requestPermissions, requestId)
            }.setNegativeButton(R.string.cancel, null).show()
    }

    /**
     * onCreate returns right after this, so no share content is loaded and no sends can start from
     * the hidden list.
     */
    private fun showChatDisabled() {
        chatDisabledTextView.visibility = View.VISIBLE
        shareRecyclerView.visibility = View.GONE
        toolbar?.menu?.getItem(0)?.isEnabled = false
        toolbar?.subtitle = ""
    }

    /**
     * Both the text and the button re-request the permission; a grant reloads the content through
     * onRequestPermissionsResult.
     */
    private fun showPermissionDenied() {
        grantPermissionTextView.visibility = View.VISIBLE
        grantPermissionButton.visibility = View.VISIBLE
        shareRecyclerView.visibility = View.GONE
        toolbar?.menu?.getItem(0)?.isEnabled = false
        toolbar?.subtitle = ""

        // Let the user ask for the storage permission again
        grantPermissionTextView.setOnClickListener {
            requestStoragePermission()
        }
        grantPermissionButton.setOnClickListener {
            requestStoragePermission()
        }
    }


    /**
     * A null id does nothing; otherwise ChatActivity opens with the "CHATID" extra and CLEAR_TOP,
     * and this activity finishes.
     */
    private fun openChat(chatId: Long?) {
        chatId?.let {
            Intent(this, ChatActivity::class.java).apply {
                putExtra("CHATID", it)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }.also {
                startActivity(it)
                finish()
            }
        }
    }

    /**
     * The toast is wrapped in runOnUiThread so this can be called from continueAfterSelection and
     * other callers without regard to thread; it then opens the chat list and finishes.
     */
    private fun returnToMain() {
        runOnUiThread {
            Toast.makeText(baseContext, getString(R.string.sending),
                Toast.LENGTH_SHORT)
                .show()
        }
        startActivity(MainActivity.newChatListIntent(baseContext))
        finish()
    }

    private fun openLogin() {
        Intent(this, LoginActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }.also {
            startActivity(it)
            finish()
        }
    }

    /**
     * The order matters here. The login check runs before any view setup. The lists, observers and
     * toolbar are set up before the chat-disabled check, so showChatDisabled has a toolbar to
     * change. The final updateSubtitle shows the cap that was chosen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share)

        // A logged-out user is sent to the login screen, and this method returns before any view
        // or observer is set up.
        if (App.getInstance().profile.isLoggedOut) {
            openLogin()
            Toast.makeText(baseContext,
                getString(R.string.to_use_share_function), Toast.LENGTH_LONG)
                .show()
            return
        }

        if (intent == null)
            finish()

        setupRecyclers()
        setupButtons()
        observeViewModel()
        setupToolbar()

        if (App.getInstance().profile.isDisableChat) {
            showChatDisabled()
            return
        }

        // A forward takes its file from intent extras rather than streams, so nothing is copied;
        // only the cap is raised.
        if (intent.hasExtra("EXTRA_FORWARDING"))
            maximumSessions = 10
        else
            loadShareContent()

        updateSubtitle()
    }

    /**
     * The chat list is laid out vertically and the selected strip horizontally, each reporting
     * clicks back to this activity.
     */
    private fun setupRecyclers() {
        sessionAdapter.setListener(this)
        shareRecyclerView.adapter = sessionAdapter
        shareRecyclerView.layoutManager = LinearLayoutManager(this)

        selectedItemsAdapter.setListener(this)
        selectedRecycler.adapter = selectedItemsAdapter
        selectedRecycler.layoutManager = LinearLayoutManager(
            this,
            LinearLayoutManager.HORIZONTAL, false
        )
    }

    private fun setupButtons() {
        cancelBtn.setOnClickListener { onCancelClicked() }
        sendBtn.setOnClickListener { onSendSelected() }
    }

    /**
     * Clears the selection, then rebinds every row so highlighted rows lose their selected state.
     */
    private fun onCancelClicked() {
        viewModel.clearSelection()
        sessionAdapter.notifyDataSetChanged()
        updateSubtitle()
    }

    /**
     * Asks only when the permission is missing; code 108 is what onRequestPermissionsResult checks
     * for.
     */
    private fun requestStoragePermission() {
        if (!PermissionUtils.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            val appName = getString(R.string.app_name)
            val rationale =
                getString(R.string.rationale_external_storage_, appName)
            requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 108, rationale)
        }
    }

    /**
     * Without storage permission, this requests it and returns, so the user has to press Send
     * again. With exactly one chat, handleSingleSelection runs; any other count goes to
     * registerSelectedSessions. Both read the selection synchronously, so clearing it afterwards
     * is safe for them. Later steps rely on selectedSessionCount and selectedSessions instead.
     */
    private fun onSendSelected() {
        if (!PermissionUtils.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            val appName = getString(R.string.app_name)
            val rationale =
                getString(R.string.rationale_external_storage_, appName)
            requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 108, rationale)
            return
        }

        val selected = viewModel.selectedItems.value

        selected?.let {
            selectedSessionCount = it.size

            if (selectedSessionCount == 1)
                handleSingleSelection()
            else
                registerSelectedSessions()

            viewModel.clearSelection()
        }
    }

    /**
     * Each copied URI is queued once for all gathered chats, then the user is sent to the chat
     * list.
     */
    private fun sendAllSelectedFiles() {
        viewModel.fileUris?.let { uris->
            for (uri in uris)
                queueFileForSessions(uri, selectedSessions)
        }

        returnToMain()
    }

    /**
     * Builds the attachment once, then for each chat inserts a scheduled "file" message and
     * updates the chat's last message. The inserted ids are then linked under one group id, and
     * upload is started once through uploadWithDuplicates with the last message built. Database
     * calls run on the calling thread, unlike the executor-based send methods. If the attachment
     * cannot be prepared, nothing is inserted.
     */
    private fun queueFileForSessions(uri: Uri, sessions: List<ChatWithRelations>?) {
        val messageIds = ArrayList<Long>()
        val attachment = prepareAttachment(uri) ?: return

        var outboundMessage = ChatMessage()
        sessions?.forEach { session ->
            val guid = UUID.randomUUID().toString().toLowerCase()
            outboundMessage =
                ChatMessage(
                    guid, session.id, session.sessionId, null, true,
                    "scheduled",
                    AppUtils.currentTimeNanos(),
                    App.getInstance().profile.userId,
                    "file", null)

            // Keeps the new message after the chat's latest one: if that one was sent at 1500 and
            // now is 1000, the new timestamp becomes 1501; if now is 2000, it stays 2000.
            session.lastMsgId?.let {
                val lastMsgTimeStamp = App.roomDb.getMessageDao().findById(it)?.sentTimestamp

                lastMsgTimeStamp?.let { lastMsgTime ->
                    if (lastMsgTime > outboundMessage.sentTimestamp) {
                        outboundMessage.sentTimestamp = lastMsgTime + 1
                    }
                }
            }

            outboundMessage.attachment = attachment
            outboundMessage.messageInfo = App.getInstance().gson.toJson(attachment)

            val msgId = App.roomDb.getMessageDao().insert(outboundMessage)
            App.roomDb.getChatDao().saveMessageIfNewer(
                outboundMessage.toLastMessage(),
                session.id,
                session.sessionId
            )
            messageIds.add(msgId)
        }

        // Link all copies of the file message so it is uploaded only once
        val groupId = UUID.randomUUID().toString().toLowerCase()
        for (msgId in messageIds) {
            App.roomDb.getDuplicateMessageDao().insert(DuplicateRecord(groupId, msgId))
        }

        CallManager.getInstance().uploadWithDuplicates(outboundMessage)
    }

    /**
     * Compressible images are always marked compressed. A compressible video is compressed only
     * when it is over the size limit but within the duration limit, and it is dropped, returning
     * null, when it is over both. Other types are used as they are. On unreadable files this
     * toasts and returns null.
     */
    private fun prepareAttachment(uri: Uri): Attachment? {
        val localFileInfo = UriUtils.getAttachmentInfo(this, uri)

        if (localFileInfo == null) {
            Toast.makeText(this, getString(R.string.failed_to_open_file),
                Toast.LENGTH_LONG).show()
            return null
        }

        if ("image" == localFileInfo.type && localFileInfo.isCompressible) {
            localFileInfo.setCompressed(true)
        } else if ("video" == localFileInfo.type && localFileInfo.isCompressible) {
            val compress = validateMediaSize(uri, localFileInfo.size) ?: return null

            localFileInfo.setCompressed(compress)
        }

        return localFileInfo
    }

    /**
     * Returns true whether the folder already existed or was just made; mkdir creates only this
     * one level inside filesDir.
     */
    private fun createInternalMediaDir(): Boolean {
        val file = File(filesDir.path, "internal_media")
        if (!file.exists()) {
            file.mkdir()
        }
        return file.exists()
    }

    /**
     * The loading observer is registered first so it can react to any later change. Chats that
     * already have a session are added at once; the others get a session request and join through
     * onEvent. The final check covers the case where every chat already had a session.
     */
    private fun registerSelectedSessions() {
        val selected = viewModel.selectedItems.value
        viewModel.loading.observe(this, Observer<Boolean> { isFinished ->
            continueAfterSelection(isFinished)
        })

        selected?.forEach{
            if (it.sessionId != null)
                selectedSessions.add(it)
            else startSession(it.remote)
        }

        checkSelectionComplete()
    }

    /**
     * false values are ignored, since only a completed gathering should send. A text/plain intent
     * sends the text to each gathered chat, a forward sends the file extras, and anything else
     * sends the copied files.
     */
    private fun continueAfterSelection(completed: Boolean) {
        if (!completed) {
            return
        }

        if ("text/plain" == intent.type) {
            selectedSessions.forEach {
                shareText(intent, it.id, it.sessionId,
                    it.lastMsgId)

                returnToMain()
            }
        }
        else if (intent.hasExtra("EXTRA_FORWARDING"))
            forwardExtraFiles()
        else
            sendAllSelectedFiles()
    }

    /**
     * With an existing session, this sends to the chat at once and opens it. Otherwise it requests
     * a session and stores the chat's remote, and onEvent does the send when the matching chat is
     * created. Here the selection is known to hold exactly one chat.
     */
    private fun handleSingleSelection() {
        val selected = viewModel.selectedItems.value
        val session = selected?.get(0)

        if (session?.sessionId != null) {
            val chatId = session.id
            val sessionId = session.sessionId
            val lastMsgId = session.lastMsgId
            val remote = session.remote
            handleIncomingIntent(intent, chatId, sessionId,
                lastMsgId, remote)

            openChat(session.id)
        } else {
            startSession(session?.remote)

            pendingSessionId = session?.remote
        }
    }

    /**
     * The request goes out on EventBus; the reply comes back to onEvent as SessionCreatedEvent,
     * which only arrives while this activity is resumed.
     */
    private fun startSession(participantUid: String?) {
        val startSessionRequest = PwEvents.StartSession()
        startSessionRequest.setParticipantUid(participantUid)
        EventBus.getDefault().post(startSessionRequest)
    }

    /**
     * Posted to the main executor because loading is set with setValue, which LiveData requires on
     * the main thread. For example, with 3 chats where 2 already have sessions, the size after
     * registration is 2, so nothing happens. After one SessionCreatedEvent the size is 3, loading
     * becomes true, and continueAfterSelection sends. This acts only while loading is false.
     */
    private fun checkSelectionComplete() {
        App.getInstance().appExecutors.getMainThreadExecutor().execute {
            if (viewModel.loading.value == false) {
                if (selectedSessions.size == selectedSessionCount)
                    viewModel.loading.setValue(true)
            }
        }
    }

    /**
     * Delivered on the main thread, but the chat lookup runs on the disk IO executor. In
     * single-chat mode, events for other remotes are ignored. In multi-chat mode, each created
     * chat is added and completion is checked again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(sessionCreatedEvent: SessionCreatedEvent) {
        Logger.debug("ShareActivity", "Session has been created")

        App.getInstance().appExecutors.getDiskIoExecutor().execute {
            val chat = App.roomDb.getChatDao().getChatByUid(sessionCreatedEvent.sessionId)

            if (selectedSessionCount == 1) {
                if (chat != null && chat.remote == pendingSessionId) {
                    handleIncomingIntent(intent, chat.id, chat.sessionId,
                        chat.lastMsgId, chat.remote)

                    pendingSessionId = null
                    runOnUiThread {
                        Toast.makeText(baseContext, getString(R.string.sending),
                            Toast.LENGTH_SHORT).show()
                    }
                    openChat(chat?.id)
                }
            } else {
                selectedSessions.add(chat.toChatWithRelations())
                checkSelectionComplete()
            }
        }
    }

    /**
     * A chat without a session only gets a session request here, and nothing is sent until it is
     * created. EXTRA_FILE means forwarding an existing file by its URL. Otherwise the action
     * decides between text, a single supported stream and multiple streams, and any other action
     * finishes the activity.
     */
    private fun handleIncomingIntent(intent: Intent?,
                                     id: Long, sessionId: String?,
                                     lastMsgId: String?, remote: String?) {
        if (sessionId == null) {
            startSession(remote)
            return
        }

        if (intent == null) {
            finish()
            return
        }

        if (intent.hasExtra("EXTRA_FILE"))  {
            val fileUrl = intent.getStringExtra("EXTRA_FILE")
            val fileLocalPath = intent.getStringExtra("EXTRA_LOCAL_FILE_PATH")
            val messageInfo = intent.getStringExtra("EXTRA_MESSAGE_INFO")
            fileUrl?.let {
                sendFileMessage(id, sessionId, lastMsgId, it, fileLocalPath, messageInfo)
            }
        }
        else {
            when (intent.action) {
                Intent.ACTION_SEND -> {
                    if ("text/plain" == intent.type) {
                        shareText(intent, id, sessionId, lastMsgId)
                    } else if (isSupportedMimeType(intent)) {
                        shareSingleMedia(id, sessionId, lastMsgId)
                    }
                }
                Intent.ACTION_SEND_MULTIPLE -> {
                    shareMultipleFiles(id, sessionId, lastMsgId)
                }
                else -> finish()
            }
        }
    }

    /**
     * Works on the URIs the view model copied, not on the intent, and uploads each file to this
     * one chat as a separate message. More than 5 files toasts and finishes without sending.
     */
    private fun shareMultipleFiles(id: Long, sessionId: String,
                           lastMsgId: String?) {
        val uris = viewModel.fileUris
        uris?.let {
            if (it.size > 5) {
                Toast.makeText(
                    this,
                    getString(R.string.max_files_to_share, 5),
                    Toast.LENGTH_LONG
                ).show()
                finish()
                return
            }

            it.forEach { uri->
                Logger.debug("ShareActivity", "Content URI: $uris")
                uploadFile(uri, id, sessionId, lastMsgId)
            }
        }
    }

    /**
     * Reads the duration metadata, which MediaMetadataRetriever gives in milliseconds; a missing
     * value counts as 0.
     */
    private fun getMediaDuration(uri: Uri): Long {
        MediaMetadataRetriever().apply {
            setDataSource(baseContext, uri)

            val timeStr = extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            return timeStr?.toLong() ?: 0L
        }
    }

    /**
     * An intent without EXTRA_TEXT sends nothing; the text is also passed to
     * viewModel.onQueryChanged before sending.
     */
    private fun shareText(intent: Intent, id: Long, sessionId: String?,
                          lastMsgId: String?) {
        intent.getStringExtra(Intent.EXTRA_TEXT)?.let {text->
            viewModel.onQueryChanged(text)

            sendTextMessage(text, id, sessionId, lastMsgId)
        }
    }

    /**
     * Only the first copied URI is sent, matching ACTION_SEND's single stream.
     */
    private fun shareSingleMedia(id: Long, sessionId: String,
                                 lastMsgId: String?) {
        viewModel.fileUris?.get(0)?.let {
            uploadFile(it, id, sessionId, lastMsgId)
        }
    }

    /**
     * The same file URL, local path and message info go to each gathered chat. Without EXTRA_FILE,
     * nothing is sent and the activity stays open.
     */
    private fun forwardExtraFiles() {
        val fileUrl = intent.getStringExtra("EXTRA_FILE")
        val fileLocalPath = intent.getStringExtra("EXTRA_LOCAL_FILE_PATH")
        val messageInfo = intent.getStringExtra("EXTRA_MESSAGE_INFO")

        if (fileUrl != null) {
            selectedSessions.forEach {
                sendFileMessage(it.id, it.sessionId, it.lastMsgId,
                    fileUrl, fileLocalPath, messageInfo)
            }

            returnToMain()
        }
    }

    /**
     * The message text carries the file URL. A local path, when given, goes into fileUrl with
     * transfer status 0, and the given message info is kept as is. The message is built and stored
     * on the disk IO executor, then posted on EventBus as a send request, without a CallManager
     * upload.
     */
    private fun sendFileMessage(id: Long, sessionId: String?, lastMsgId: String?, text: String, fileLocalPath: String?, messageInfo: String?) {
        App.getInstance().appExecutors.getDiskIoExecutor().execute {
            val guid = UUID.randomUUID().toString().toLowerCase()
            val outboundMessage =
                ChatMessage(
                    guid, id, sessionId, text, true,
                    "scheduled",
                    AppUtils.currentTimeNanos(),
                    App.getInstance().profile.userId,
                    "file", null)

            if (fileLocalPath != null) {
                outboundMessage.fileUrl = fileLocalPath
                outboundMessage.fileTransferStatus = 0
            }

            if (messageInfo != null) {
                outboundMessage.messageInfo = messageInfo
            }

            // Same rule as in queueFileForSessions: the new message is dated one after the chat's
            // latest message when that one is later than now.
            lastMsgId?.let {
                val lastMsgTimeStamp = App.roomDb.getMessageDao().findById(it)?.sentTimestamp

                lastMsgTimeStamp?.let { lastMsgTime ->
                    if (lastMsgTime > outboundMessage.sentTimestamp) {
                        outboundMessage.sentTimestamp = lastMsgTime + 1
                    }
                }
            }

            App.roomDb.getMessageDao().insert(outboundMessage)
            App.roomDb.getChatDao().saveMessageIfNewer(
                outboundMessage.toLastMessage(),
                id,
                sessionId
            )
            val sendMessageRequest = outboundMessage.toSendMessage()
            EventBus.getDefault().post(sendMessageRequest)

            runOnUiThread {
                Toast.makeText(baseContext, getString(R.string.sending),
                    Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Same steps as sendFileMessage but with a "text" message whose body is the shared text,
     * applying the same timestamp rule before inserting and posting the send request.
     */
    private fun sendTextMessage(text: String, id: Long, sessionId: String?, lastMsgId: String?) {
        App.getInstance().appExecutors.getDiskIoExecutor().execute {
            val guid = UUID.randomUUID().toString().toLowerCase()
            val outboundMessage =
                ChatMessage(guid, id, sessionId, text, true,
                    "scheduled",
                    AppUtils.currentTimeNanos(),
                    App.getInstance().profile.userId,
                    "text", null)

            lastMsgId?.let {
                val lastMsgTimeStamp = App.roomDb.getMessageDao().findById(it)?.sentTimestamp

                lastMsgTimeStamp?.let { lastMsgTime ->
                    if (lastMsgTime > outboundMessage.sentTimestamp) {
                        outboundMessage.sentTimestamp = lastMsgTime + 1
                    }
                }
            }

            App.roomDb.getMessageDao().insert(outboundMessage)
            App.roomDb.getChatDao().saveMessageIfNewer(
                outboundMessage.toLastMessage(),
                id,
                sessionId
            )
            val sendMessageRequest = outboundMessage.toSendMessage()
            EventBus.getDefault().post(sendMessageRequest)
            runOnUiThread {
                Toast.makeText(
                    baseContext, getString(R.string.sending),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Returns false when file info cannot be read, when a video is over both limits, or when the
     * stream cannot be opened. Opening and closing the stream proves it can be read before any
     * message is stored. The message itself is built on the disk IO executor, so true means only
     * that it was scheduled.
     */
    private fun uploadFile(uri: Uri, id: Long, sessionId: String,
                           lastMsgId: String?): Boolean {

        Logger.debug("ShareActivity", "Upload file: $uri")
        val localFileInfo = UriUtils.getAttachmentInfo(this, uri)

        Logger.debug("ShareActivity", "localFileInfo1: $localFileInfo")
        if (localFileInfo == null) {
            Toast.makeText(this, getString(R.string.failed_to_open_file),
                Toast.LENGTH_LONG).show()
            return false
        }

        if ("image" == localFileInfo.type && localFileInfo.isCompressible) {
            localFileInfo.setCompressed(true)
        } else if ("video" == localFileInfo.type && localFileInfo.isCompressible) {
            val compress = validateMediaSize(uri, localFileInfo.size) ?: return false

            localFileInfo.setCompressed(compress)
        }

        try {
            contentResolver.openInputStream(uri)?.apply {
                close()
            }

            App.getInstance().appExecutors.getDiskIoExecutor().execute {
                val guid = UUID.randomUUID().toString().toLowerCase()
                val outboundMessage =
                    ChatMessage(
                        guid, id, sessionId, null, true,
                        "scheduled",
                        AppUtils.currentTimeNanos(),
                        App.getInstance().profile.userId,
                        "file", null)

                lastMsgId?.let {
                    val lastMsgTimeStamp = App.roomDb.getMessageDao().findById(it)?.sentTimestamp

                    lastMsgTimeStamp?.let { lastMsgTime ->
                        if (lastMsgTime > outboundMessage.sentTimestamp) {
                            outboundMessage.sentTimestamp = lastMsgTime + 1
                        }
                    }
                }

                outboundMessage.attachment = localFileInfo
                outboundMessage.messageInfo = App.getInstance().gson.toJson(localFileInfo)

                val msgId = App.roomDb.getMessageDao().insert(outboundMessage)

                App.roomDb.getChatDao().saveMessageIfNewer(
                    outboundMessage.toLastMessage(),
                    id,
                    sessionId
                )

                // Upload starts only when the insert returned an id other than -1.
                if (msgId != -1L) {
                    CallManager.getInstance().upload(outboundMessage)
                }
            }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            Toast.makeText(this, getString(R.string.failed_to_open_file),
                Toast.LENGTH_LONG).show()
            return false
        } catch (e: IOException) {
            Toast.makeText(this, getString(R.string.failed_to_open_file),
                Toast.LENGTH_LONG).show()
            e.printStackTrace()
            return false
        }

        return true
    }

    /**
     * Copies only id, sessionId and lastMsgId, which is all that continueAfterSelection and the
     * send methods read from a gathered chat.
     */
    private fun Chat.toChatWithRelations(): ChatWithRelations {
        return ChatWithRelations().apply {
            id = this@toChatWithRelations.id
            sessionId = this@toChatWithRelations.sessionId
            lastMsgId = this@toChatWithRelations.lastMsgId
        }
    }

    /**
     * On failure, the error dialog's OK finishes the activity.
     */
    private fun checkFileSizeLimit(fileSize: Long): Boolean {
        if (!isUnderMaxFileSize(fileSize)) {
            showErrorDialog(baseContext.getString(R.string.maximum_file_size_error))
            return false
        }

        return true
    }

    /**
     * Fails only when validateMediaSize returns null, which means over the size limit and over the
     * duration limit.
     */
    private fun checkVideoLimit(uri: Uri, fileSize: Long): Boolean {
        if (validateMediaSize(uri, fileSize) == null) {
            showErrorDialog(baseContext.getString(R.string.maximum_file_size_error))
            return false
        }

        return true
    }

    private fun isUnderMaxFileSize(fileSize: Long): Boolean {
        // The profile limit is multiplied by 1,000,000 and compared strictly: with a limit of 20,
        // a file of 19,999,999 bytes passes and one of 20,000,000 bytes does not.
        return (fileSize < App.getInstance().profile.fssMaxFileSize*1000000L)
    }

    private fun isSupportedMimeType(intent: Intent): Boolean {
        val imageType = intent.type
        return imageType != null &&
                (imageType.startsWith("image/") ||
                        imageType.startsWith("video/") ||
                        imageType.startsWith("audio/") ||
                        imageType.startsWith("application/"))
    }

    /**
     * Returns an empty list for an unsupported type, a missing or non-URI stream, unreadable info,
     * or a failed limit check; failures also show the finishing error dialog. Compressible images,
     * audio and pdf are checked by size, compressible videos by size and then duration, and other
     * types are accepted without a check.
     */
    private fun getSingleStreamUris(): List<Uri> {
        val uris = mutableListOf<Uri>()

        if (!isSupportedMimeType(intent))
            return uris
        val uri = intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri

        uri?.let {
            it.also {
                val localFileInfo = UriUtils.getAttachmentInfo(this, it)

                if (localFileInfo == null) {
                    showErrorDialog(baseContext.getString(R.string.failed_to_open_file))
                    return uris
                }

                if (("image" == localFileInfo.type && localFileInfo.isCompressible) ||
                    "audio" == localFileInfo.type  || "pdf" == localFileInfo.type) {
                    //Check if file is below file size limit
                    if (!checkFileSizeLimit(localFileInfo.size)) {
                        return uris
                    }
                } else if ("video" == localFileInfo.type && localFileInfo.isCompressible) {
                    if (!checkVideoLimit(it, localFileInfo.size)) {
                        return uris
                    }
                }
            }

            uris += uri
        }

        return uris
    }

    /**
     * A list of more than 5 is rejected as a whole. Otherwise each URI is kept or counted as
     * rejected by isFileShareable. For example, 4 files with 1 too large gives 3 URIs and a
     * warning, while 4 out of 4 rejected gives the finishing error. An empty stream list also
     * takes the all-rejected branch, since 0 equals 0. A missing extra returns an empty list with
     * no dialog.
     */
    private fun getMultipleStreamUris(): List<Uri> {
        val uris = mutableListOf<Uri>()

        val tempUris = intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
        var notUploadedFilesCount = 0

        tempUris?.let {

            // At most 5 files can be shared at once
            if (it.size > 5) {
                showErrorDialog(getString(R.string.max_files_to_share, 5))
                return uris
            }

            it.forEach { uri ->
                if (isFileShareable(uri)) {
                    uris += uri
                } else {
                    notUploadedFilesCount++
                }
            }

            if (1 <= notUploadedFilesCount && it.size > notUploadedFilesCount) {
                showWarningDialog(getString(R.string.some_files_exceed_limit))
            } else if (notUploadedFilesCount == it.size) {
                showErrorDialog(getString(R.string.all_files_exceed_limit))
            }
        }

        return uris
    }

    /**
     * Applies the same size and duration rules as getSingleStreamUris but without dialogs, so the
     * caller can count rejections; unreadable info counts as not shareable.
     */
    private fun isFileShareable(uri: Uri): Boolean {
        val localFileInfo = UriUtils.getAttachmentInfo(this, uri)

        localFileInfo?.let {
            if (("image" == it.type && it.isCompressible) ||
                "audio" == it.type || "pdf" == it.type) {
                if (!isUnderMaxFileSize(it.size)) {
                    return false
                }
            } else if ("video" == it.type && it.isCompressible) {
                if (validateMediaSize(uri, it.size) == null) {
                    return false
                }
            }
            return true
        }

        return false
    }

    /**
     * @return false if the file is under the maximum file size,
     * true if it is over it but the media duration is within the limit
     * and null if the media duration is over 5 times fss_max_size seconds
     */
    private fun validateMediaSize(uri: Uri, fileSize: Long): Boolean? {
        if (isUnderMaxFileSize(fileSize)) {
            return false
        }

        // Only files over the size limit reach this step. For example, with a limit of 20, a
        // 30,000,000-byte video lasting 80 s gives true, so it is compressed.
        if (isWithinDurationLimit(getMediaDuration(uri))) {
            return true
        }

        return null
    }

    private fun isWithinDurationLimit(mediaDuration: Long): Boolean {
        val maxFileSize = App.getInstance().profile.fssMaxFileSize.toLong()
        // Integer division turns milliseconds into whole seconds. With a limit of 20, the cutoff
        // is 100 s: 99,999 ms gives 99 and passes, while 100,000 ms gives 100 and fails. A missing
        // duration of 0 passes.
        val duration = mediaDuration/1000

        return duration > -1 && duration < (5*maxFileSize)
    }

    /**
     * Collects the shared files that can be sent.
     *
     * @return null if READ_EXTERNAL_STORAGE permission has not been granted.
     */
    private fun collectShareUris(): List<Uri>? {
        var uris: List<Uri> = listOf()

        if (!PermissionUtils.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            val appName = getString(R.string.app_name)
            val rationale =
                getString(R.string.rationale_external_storage_, appName)
            requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 108, rationale)
            Logger.debug("ShareActivity", "determineWhichFilesCanBeSent: permission has not been granted!")
            return null
        }

        // Actions other than SEND and SEND_MULTIPLE leave the list empty, so loadShareContent goes
        // straight to the ready state.
        when (intent?.action) {
            Intent.ACTION_SEND -> uris = getSingleStreamUris()
            Intent.ACTION_SEND_MULTIPLE -> uris = getMultipleStreamUris()
        }

        return uris
    }

    /**
     * Status 0 starts copying the filtered URIs, 2 shows the chat list and 3 shows the finishing
     * error. Any other value changes nothing, so the processing view stays up.
     */
    private fun onUploadResult(i: Int, uris: List<Uri>) {
        when (i) {
            0 -> {
                viewModel.copyUris(baseContext, uris)
            }
            3 -> {
                showErrorDialog(getString(R.string.failed_to_copy_files))
            }
            2 -> {
                showReadyState()
            }
        }
    }

    /**
     * Stops a running copy before the usual back handling closes the activity.
     */
    override fun onBackPressed() {
        viewModel.cancelCopying()
        super.onBackPressed()
    }

    /**
     * Session events are received only while resumed; the isRegistered checks keep register and
     * unregister from running twice.
     */
    override fun onPause() {
        super.onPause()
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
    }

    /**
     * Code 108 is used both by the permission view and by Send, so a grant from either reloads the
     * share content. A denial leaves the current view as it is.
     */
    override fun onRequestPermissionsResult(requestId: Int,
                                            permissions: Array<String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestId, permissions, grantResults)

        if (requestId == 108) {
            if (grantResults.isNotEmpty() &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadShareContent()
            }
        }
    }

    /**
     * One stateless listener shared by every warning dialog; it only dismisses.
     */
    private object DismissDialogListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, i: Int) {
            dialog.dismiss()
        }
    }
}
