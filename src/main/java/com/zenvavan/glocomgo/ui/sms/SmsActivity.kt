/*
 * Shows one SMS or MMS conversation for the phone number passed in the PHONE_NUMBER_ID extra, with
 * a paged message list, a composer, attachment picking and in-conversation search. onCreate binds
 * the views and a SmsSessionViewModel, and the view model's LiveData then drives the screen: the
 * first non-null conversation title creates the message adapter and starts observing message
 * pages, picked files switch the composer between SMS and MMS mode, and search results feed
 * searchStatus, which scrolls to and highlights each match. Outgoing messages are written to the
 * Room stores first and only then handed to the EventBus (SMS) or to the view model's upload
 * (MMS). The scrollPending flag mirrors whether the scroll-to-bottom button is shown and holds
 * back the automatic scrolls while it is set. While started, the activity subscribes to the
 * EventBus and stops delivery of new-message and failed-message notices for its own number.
 */
package com.zenvavan.glocomgo.ui.sms

import android.Manifest
import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.paging.PagedList
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.ViewIds
import com.zenvavan.glocomgo.models.NameHolder
import com.zenvavan.glocomgo.pw.model.Profile
import com.zenvavan.glocomgo.pw.model.PwEvents
import com.zenvavan.glocomgo.roomdb.MessageAttachment
import com.zenvavan.glocomgo.roomdb.SmsConversation
import com.zenvavan.glocomgo.roomdb.SmsMessage
import com.zenvavan.glocomgo.service.NotificationHelper
import com.zenvavan.glocomgo.ui.BaseDrawerActivity
import com.zenvavan.glocomgo.ui.chat.ChatDateHeaderDecoration
import com.zenvavan.glocomgo.ui.chat.menu.ChatMenuActions
import com.zenvavan.glocomgo.ui.chat.menu.ContextMenuDialogFragment
import com.zenvavan.glocomgo.ui.chat.menu.ContextMenuTitleFactory
import com.zenvavan.glocomgo.ui.main.MainActivity
import com.zenvavan.glocomgo.ui.phone.call.CallbackDialogs
import com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivity
import com.zenvavan.glocomgo.ui.widgets.ChatShareView
import com.zenvavan.glocomgo.ui.widgets.MessageSearchView
import com.zenvavan.glocomgo.utils.ConfirmDialog
import com.zenvavan.glocomgo.utils.ConsumableValue
import com.zenvavan.glocomgo.utils.FilePickerHelper
import com.zenvavan.glocomgo.utils.Logger
import com.zenvavan.glocomgo.utils.PermissionUtils
import com.zenvavan.glocomgo.utils.Throttler
import com.zenvavan.glocomgo.utils.UriUtils
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.telcoswitch.callswitchcommunicator6.R
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Implements MessageActionListener so that SmsMessageAdapter reports taps, long presses, retries
 * and read events back here, where they are routed to the context menu, resend, attachment
 * download or open, and mark-as-read.
 */
class SmsActivity : BaseDrawerActivity(), SmsMessageAdapter.MessageActionListener {
    private val TAG = "SmsActivity"
    /**
     * Request code used when write-storage permission is missing for an attachment download; its
     * grant in onRequestPermissionsResult downloads the slide id held in pendingMessage.
     */
    private val PERMISSION_STORAGE_DOWNLOAD_SMS = 107
    /**
     * When this request is granted, onRequestPermissionsResult opens the document picker with the
     * profile's allowed MIME types.
     */
    private val PERMISSION_READ_EXTERNAL_STORAGE_ATTACHMENT_PICKER = 105
    /**
     * When this request is granted, onRequestPermissionsResult opens the media picker.
     */
    private val PERMISSION_CAMERA_AND_STORAGE_ATTACHMENT_PICKER = 106
    /**
     * Result code for the media picker; onActivityResult sends it to handleIntentFile, just as it
     * does PICK_FILE_REQUEST.
     */
    private val PICK_IMAGE_REQUEST = 1
    private val PICK_FILE_REQUEST = 2
    private lateinit var model: SmsSessionViewModel
    /**
     * Read from the intent in onCreate; it is compared with incoming event numbers, dialled by the
     * call button and shown as the toolbar subtitle.
     */
    private var phoneNumber: String? = null
    internal var adapter: SmsMessageAdapter? = null
    internal var mLayoutManager: LinearLayoutManager? = null
    /**
     * Created in onCreate with a 1000 ms window and used only by onMarkAsRead, so bursts of read
     * callbacks from the adapter mark the conversation read at a throttled rate.
     */
    private var throttler: Throttler? = null
    /**
     * Copy of the subtitle set by updateTitle, re-applied in onCreateOptionsMenu when the menu is
     * built after the title has arrived.
     */
    private var subtitle: String? = null
    /**
     * Slide id of an attachment whose download waits for the storage permission; only the
     * PERMISSION_STORAGE_DOWNLOAD_SMS grant reads it.
     */
    private var pendingMessage: Int? = null
    private lateinit var filesRecyclerViewAdapter: SelectedFilesAdapter
    private lateinit var actionSearchView: MessageSearchView

    private lateinit var toolbar: Toolbar
    /**
     * True exactly while the scroll-to-bottom button is shown, because setScrollFabVisible is its
     * only writer of true. scrollToLatestIfNeeded and scrollToBottomIfNeeded do nothing while it
     * is set, so a user reading older messages is not pulled to the bottom.
     */
    private val scrollPending: AtomicBoolean = AtomicBoolean(false)

    /**
     * Entry points for opening this screen from elsewhere in the app.
     */
    companion object SmsLauncher {
        enum class MessageType {
            SMS, MMS
        }

        // Hands the conversation and the context to StartSmsActivityRunnable on the disk I/O
        // executor instead of doing the work on the calling thread.
        fun openConversation(context: Context, smsConversation: SmsConversation) {
            App.getInstance().appExecutors.diskIoExecutor.execute(StartSmsActivityRunnable(smsConversation, context))
        }

        // The extra key must match the one onCreate reads; onCreate dereferences that extra with
        // !!, so an intent built without it fails there.
        fun createIntent(context: Context, number: String): Intent {
            val intent = Intent(context, SmsActivity::class.java)
            intent.putExtra("PHONE_NUMBER_ID", number)
            return intent
        }
    }


    /**
     * Replaces the call menu item's action view with a transparent ImageButton. A tap starts a
     * call; a long press opens the callback dialog for phoneNumber and consumes the event, and
     * when phoneNumber is null it returns false so the long press is not consumed. Nothing is done
     * when the menu or the item is missing.
     */
    private fun addCallButton(menu: Menu?) {
        if (menu == null) return

        val callAction = menu.findItem(R.id.sms_call_contact)
        val context = baseContext
        if (context != null && callAction != null) {
            val button = ImageButton(context)
            button.setImageResource(R.drawable.sht_ic_phone_blue)
            button.setBackgroundColor(Color.TRANSPARENT)
            button.setOnClickListener {
                startCall()
            }

            button.setOnLongClickListener {
                phoneNumber?.let { n ->
                    CallbackDialogs.instance.buildCallDialog(this, n, "").create().show()
                    return@setOnLongClickListener true
                }
                return@setOnLongClickListener false
            }
            callAction.actionView = button
        }
    }


    /**
     * Makes the toolbar the support action bar with the up arrow enabled and no content insets;
     * the elevation is set to zero only on Lollipop and newer, where action bar elevation exists.
     */
    private fun setupToolbar() {
        toolbar = findViewById(R.id.activity_module_toolbar)
        toolbar.subtitle = null
        toolbar.setContentInsetsAbsolute(0, 0)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeButtonEnabled(true)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) supportActionBar!!.elevation = 0f
    }


    /**
     * True until the first non-empty page of messages arrives; that page jumps straight to the
     * latest message, and later pages only show the button and schedule a delayed retry through
     * postScrollDelayed.
     */
    private var autoScrollEnabled = true

    /**
     * Order matters here: the view model is created before the text watcher is attached, because
     * the watcher reads model.config, and setupToolbar runs before observeViewModel because
     * updateTitle writes the lateinit toolbar. LiveData observers registered here first fire once
     * the activity is started, after every setup call below has run.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sms)
        // prefs, drawerContainer, drawerList, drawerLayout and notificationArea are fields of
        // BaseDrawerActivity; the drawer is hidden and locked closed, so this screen has no side
        // menu.
        prefs = PreferenceManager.getDefaultSharedPreferences(this)
        drawerContainer = findViewById<FrameLayout>(R.id.activity_modules_main_drawer)
        drawerContainer.visibility = View.GONE
        drawerList = findViewById<ListView>(R.id.activity_modules_drawer_menu)
        drawerLayout = findViewById<DrawerLayout>(R.id.activity_sms_drawer_layout)
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        notificationArea = findViewById(R.id.notif_wrapper)
        mLayoutManager = LinearLayoutManager(this)

        findViewById<RecyclerView>(ViewIds.smsScreenRecyclerView).layoutManager = mLayoutManager
        throttler = Throttler(1000L)


        // A missing PHONE_NUMBER_ID extra leaves phoneNumber null and the !! on the next line
        // throws.
        phoneNumber = intent.getStringExtra("PHONE_NUMBER_ID")
        val factory = SmsSessionViewModel.createViewModelFactory(application, phoneNumber!!)
        model = ViewModelProvider(this, factory).get(SmsSessionViewModel::class.java)

        val editText = findViewById<EditText>(ViewIds.smsScreenEditText)
        editText.addTextChangedListener(textWatcher)
        // setText passes through textWatcher, so the character counter is filled in from
        // model.config before the user types.
        editText.setText("")

        setupToolbar()
        disableIfNoNumber()
        setupClickListeners()
        setupScrollListener()
        observeViewModel()
        setupShareMenu()
        setupAttachments()
        setupMmsVisibility()

    }

    /**
     * Disables both the send button and the input when the profile has an empty filedSmsNumber, so
     * nothing can be typed or sent; with a number present nothing is changed.
     */
    private fun disableIfNoNumber() {

        val profile: Profile = App.getInstance().profile
        val smsNumber: CharSequence = profile.filedSmsNumber

        if (smsNumber.isEmpty()) {
            val sendButton = findViewById<ImageButton>(ViewIds.smsScreenSendButton)
            sendButton.isEnabled = false
            val editText = findViewById<EditText>(ViewIds.smsScreenEditText)
            editText.isEnabled = false
        }
    }


    /**
     * Runs when the scroll button is tapped. A positive direction on the conversation (the value
     * setScrollFabVisible shows on the button as a count) first marks the conversation read on the
     * network executor, then posts the scroll back to the UI thread through the RecyclerView.
     * Otherwise the button is hidden first, which clears scrollPending so scrollToLatestIfNeeded
     * is not skipped.
     */
    private fun scrollToBottomAction() {
        currentConversation?.conversation?.let { smsSession ->
            if (smsSession.direction > 0) {
                App.getInstance().appExecutors.networkIoExecutor.execute {
                    model.markConversationRead()
                    findViewById<RecyclerView>(ViewIds.smsScreenRecyclerView)?.post {
                        scrollToLatestMessage()
                    }
                }
            } else {
                setScrollFabVisible(false)
                scrollToLatestIfNeeded()
            }
        }
    }

    /**
     * Jumps without animation to the last adapter index, only when the paged list has loaded items
     * and no scroll is pending; a list of 25 items scrolls to position 24. A missing adapter,
     * RecyclerView or current list ends the method silently.
     */
    private fun scrollToLatestIfNeeded() {
        val recyclerView = findViewById<RecyclerView>(ViewIds.smsScreenRecyclerView)
        adapter?.let { adapter ->
            recyclerView?.let {
                val currentList = adapter.currentList ?: return
                if (currentList.loadedCount > 0) {
                    if (adapter.itemCount > 0 && !scrollPending.get()) {
                        val itemsCount = adapter.itemCount - 1
                        if (itemsCount < 0) return
                        mLayoutManager?.scrollToPosition(itemsCount)
                        scrollPending.getAndSet(false)
                    }
                }
            }
        }
    }

    /**
     * Null until the view model delivers the first non-null title; sendMessage does nothing while
     * it is null, and later titles replace it so the unread value shown on the scroll button stays
     * current.
     */
    var currentConversation: SmsSessionTitle? = null

    private fun setupClickListeners() {
        findViewById<ImageButton>(ViewIds.smsScreenSendButton).setOnClickListener {
            sendMessage()
        }
        findViewById<FloatingActionButton>(ViewIds.smsScreenFabScroll).setOnClickListener {
            scrollToBottomAction()
        }
    }

    /**
     * Every edit measures the trimmed text in model.config. In MMS mode the counter holds the
     * remaining-kilobytes text set by applyMmsMode, so it is left alone; in SMS mode it shows
     * "remaining / parts" once more than one part is needed, e.g. "45 / 2", and otherwise just the
     * remaining count.
     */
    private val textWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            model.config.measure(s.toString().trim())

            if (model.messageType == SmsLauncher.MessageType.MMS) {
                return
            }

            val counterView = findViewById<TextView>(ViewIds.smsScreenCharCounterTextView)
            if (model.config.numberOfMessages > 1) {
                counterView.text =
                        "${model.config.remainingCharacters} / ${model.config.numberOfMessages}"
            } else {
                counterView.text = model.config.remainingCharacters.toString()
            }
        }

        override fun afterTextChanged(s: Editable?) {

        }
    }

    /**
     * Returns the trimmed input text, cut to its first 1000 characters; 1200 typed characters send
     * only the first 1000, with a toast. The toast is launched on the main dispatcher because
     * sendMmsAsync calls this from a background coroutine.
     */
    private fun getMessageText(): String {
        val editText = findViewById<EditText>(ViewIds.smsScreenEditText)
        var textToSend = ""
        if (editText.text.toString().isNotEmpty()) {
            textToSend = editText.text.toString().trim()
        }
        if (textToSend.length > 1000) {
            val message = baseContext.getString(R.string.max_mms_text_count, 1000)
            GlobalScope.launch(Dispatchers.Main) {
                Toast.makeText(
                    baseContext,
                    message,
                    Toast.LENGTH_SHORT
                ).show()
            }
            textToSend = textToSend.substring(0, 1000)
        }
        return textToSend
    }

    /**
     * Chooses the send path from model.messageType, which applyMmsMode and applySmsMode keep in
     * step with the picked files; nothing happens before a conversation has loaded.
     */
    private fun sendMessage() {
        if (currentConversation != null) {
            if (model.messageType == SmsLauncher.MessageType.SMS) {
                sendSms()
            } else {
                sendMmsAsync()
            }
        }
    }

    /**
     * The message row is inserted first because its generated id becomes the owner id of every
     * slide row and the key passed to uploadMmsFiles. The message is built like createSmsMessage's
     * except for the final argument, 1 here and 0 there.
     */
    private fun sendMmsAsync(): Job {
        return GlobalScope.launch {
            val text = getMessageText()
            val number = currentConversation?.conversation?.number!!
            val time = System.currentTimeMillis()
            val smsMessage = SmsMessage(
                    null,
                    number,
                    0,
                    text,
                    time,
                    0L,
                    true, 1)

            val recordId = App.roomDb.getSmsStore().insertRecord(smsMessage)
            smsMessage.id = recordId.toInt()

            // The slides are built from pickedFilesLive, so they must be built and uploaded before
            // clearPickedFiles empties that list below.
            val attachments = buildOutgoingMessages(smsMessage.id, text)
            App.roomDb.getMmsSlideDao().insertAll(attachments)

            App.roomDb.getSmsDao().notifyIfNewer(smsMessage, currentConversation?.conversation!!)
            model.uploadMmsFiles(smsMessage.id)
            model.clearPickedFiles()

            // Clearing the input touches a view, so it switches back to the main dispatcher.
            withContext(Dispatchers.Main) {
                val messageInput = findViewById<EditText>(ViewIds.smsScreenEditText)
                messageInput.text.clear()
            }
        }
    }
    /**
     * Sends nothing for blank text and stops with a toast when model.config reports the text
     * beyond the multipart limit the message names as 4. The record is inserted before the SendSms
     * event is posted, so the event carries the database id.
     */
    private fun sendSms() {
        val editText = findViewById<EditText>(ViewIds.smsScreenEditText)
        val text = editText.text.toString().trim()

        if (text.isEmpty()) return
        if (!model.config.isWithinMessageLimit) {
            Toast.makeText(
                this,
                getString(R.string.max_number_of_sms, 4),
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        val outgoingSms = createSmsMessage(text)

        outgoingSms.id = (App.roomDb.getSmsStore().insertRecord(outgoingSms)).toInt()
        App.roomDb.getSmsDao().notifyIfNewer(outgoingSms, currentConversation?.conversation!!)
        val smsEvent = PwEvents.SendSms(outgoingSms)

        setScrollFabVisible(false)
        // Resetting messageCount keeps the next page update out of the unread-jump branch in
        // observeViewModel.
        model.messageCount = 0
        EventBus.getDefault().post(smsEvent)
        model.sendSms("")
    }

    /**
     * Builds an outgoing message for the current conversation's number, stamped with the current
     * time; the conversation must already be loaded or the !! throws.
     */
    private fun createSmsMessage(text: String): SmsMessage {
        return SmsMessage(
                null,
                currentConversation?.conversation?.number!!,
                0,
                text,
                System.currentTimeMillis(),
                0L, true, 0)
    }

    /**
     * Makes one slide per picked file with kind 2, carrying its local URI, MIME type, name and
     * size, then one text slide with kind 1 and size -1 when the input is non-empty; two files
     * plus text give three entries, with the text last. A file with a null MIME type or name
     * throws at the !!.
     */
    private fun buildOutgoingMessages(msgId: Int, text: String): List<MessageAttachment> {
        val attachmentList = ArrayList<MessageAttachment>()
        val selectedFiles = model.pickedFilesLive.value
        if (selectedFiles != null) {
            for (file in selectedFiles) {
                attachmentList.add(MessageAttachment(
                        msgId,
                        2,
                        "",
                        0,
                        0,
                        file.localUri.toString(),
                        file.mimeType!!,
                        file.fileName!!,
                        file.fileSize
                ))
            }
        }

        val editText = findViewById<EditText>(ViewIds.smsScreenEditText)
        val message: CharSequence = editText.text
        if (message.isNotEmpty()) {
            attachmentList.add(MessageAttachment(
                    msgId,
                    1,
                    text,
                    0,
                    0,
                    "",
                    "",
                    "",
                    -1L
            ))
        }
        return attachmentList
    }



    /**
     * Wires the share menu: gallery opens the media picker and files opens the document picker
     * limited to the profile's allowed MIME types, each with its own request code for
     * onActivityResult. Opening the menu fades the main layout to 0.2 alpha over 300 ms and
     * closing it fades back to full.
     */
    private fun setupShareMenu() {
        val menu = findViewById<ChatShareView>(ViewIds.smsActivityShareView)
        menu.setOnClickListener(object : ChatShareView.ShareActionListener {
            override fun onGallerySelected() {
                FilePickerHelper.openMediaPicker(this@SmsActivity, PICK_IMAGE_REQUEST, null)
            }

            override fun onFilesSelected() {
                val types = Profile.getAllowedMimeTypes()
                FilePickerHelper.openDocumentPicker(this@SmsActivity, PICK_FILE_REQUEST, types)
            }

            override fun onMenuToggled() {}
        })

        @SuppressLint("Recycle") val fadeOutAnimation = ObjectAnimator.ofFloat(
                findViewById<ConstraintLayout>(ViewIds.smsActivityConstraintLayout),
                "alpha",
                0.2f)
        fadeOutAnimation.duration = 300L
        @SuppressLint("Recycle") val fadeInAnimation = ObjectAnimator.ofFloat(
                findViewById<ConstraintLayout>(ViewIds.smsActivityConstraintLayout),
                "alpha",
                1f)
        fadeInAnimation.duration = 300L

        menu.setOnShareMenuOpenListener(object : ChatShareView.ShareMenuOpenListener {
            override fun onMenuOpened() {
                // bringToFront lets the share view draw above the dimmed layout; the input then
                // loses focus and is toggled off and on, ending enabled.
                fadeOutAnimation.start()

                findViewById<ChatShareView>(ViewIds.smsActivityShareView).bringToFront()

                findViewById<EditText>(ViewIds.smsScreenEditText).clearFocus()
                findViewById<EditText>(ViewIds.smsScreenEditText).isEnabled = false
                findViewById<EditText>(ViewIds.smsScreenEditText).isEnabled = true
            }

            override fun onMenuClosed() {
                fadeInAnimation.start()
            }
        })

        // Touch handling is attached to the whole layout tree so a touch anywhere outside the menu
        // collapses it.
        val layout = findViewById<ConstraintLayout>(ViewIds.smsActivityConstraintLayout)
        attachTouchListeners(layout)
    }

    /**
     * Walks the view tree recursively. Nested ViewGroups other than RecyclerView get a touch
     * listener and are walked in turn; a RecyclerView gets an item touch listener; every other
     * child, the RecyclerView included, gets a touch listener. Each listener collapses the share
     * menu and returns whether it was open, so the touch that closes an open menu is consumed and
     * a touch with the menu closed passes on as usual.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun attachTouchListeners(group: ViewGroup) {
        for (i in 0 until group.childCount) {
            if (group.getChildAt(i) is ViewGroup && group.getChildAt(i) !is RecyclerView) {
                group.getChildAt(i).setOnTouchListener { _, _ ->
                    val isOpen =
                        findViewById<ChatShareView>(ViewIds.smsActivityShareView).isMenuVisible()
                    findViewById<ChatShareView>(ViewIds.smsActivityShareView).collapseMenu()
                    isOpen
                }
                attachTouchListeners(group.getChildAt(i) as ViewGroup)
            } else {
                if (group.getChildAt(i) is RecyclerView) {
                    (group.getChildAt(i) as RecyclerView).addOnItemTouchListener(
                        object :
                            RecyclerView.OnItemTouchListener {
                            override fun onInterceptTouchEvent(
                                rv: RecyclerView,
                                e: MotionEvent
                            ): Boolean {
                                val isOpen = findViewById<ChatShareView>(ViewIds.smsActivityShareView).isMenuVisible()
                                findViewById<ChatShareView>(ViewIds.smsActivityShareView).collapseMenu()
                                // Returning true while the menu is open intercepts the gesture, so
                                // the empty onTouchEvent receives it and the tap does not reach a
                                // message item underneath.
                                return isOpen
                            }

                            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
                            }

                            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
                            }
                        })
                }
                group.getChildAt(i).setOnTouchListener { _, _ ->
                    val isOpen =
                        findViewById<ChatShareView>(ViewIds.smsActivityShareView).isMenuVisible()
                    findViewById<ChatShareView>(ViewIds.smsActivityShareView).collapseMenu()
                    isOpen
                }
            }
        }
    }

    /**
     * Sets up the horizontal strip of picked attachments; removing one drops it from the view
     * model and deletes its local copy from the app's files directory.
     */
    private fun setupAttachments() {
        val layoutManager2 = LinearLayoutManager(
                this,
                LinearLayoutManager.HORIZONTAL,
                false)

        findViewById<RecyclerView>(ViewIds.smsActivitySmsBoxMMSItemsRecyclerView).layoutManager = layoutManager2
        filesRecyclerViewAdapter = SelectedFilesAdapter(
                emptyList(), object : SelectedFilesAdapter.OnFileRemoveListener {
            override fun onRemoveClick(smsPickedFile: SmsPickedFile) {
                model.removePickedFile(smsPickedFile)
                UriUtils.deleteFromFilesDir(baseContext, smsPickedFile.localUri)
            }

        })
        findViewById<RecyclerView>(ViewIds.smsActivitySmsBoxMMSItemsRecyclerView).adapter = (filesRecyclerViewAdapter)

    }

    private fun setupScrollListener() {
        val recyclerView = findViewById<RecyclerView>(ViewIds.smsScreenRecyclerView)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Tracks the scroll cycle idle → dragging → settling → idle with compare-and-set, so
            // each state only follows the one before it. A fling runs IDLE→DRAGGING,
            // DRAGGING→SETTLING, SETTLING→IDLE; a drag released without a fling goes from DRAGGING
            // to IDLE through the second compare-and-set; a smooth scroll started in code goes
            // from IDLE to SETTLING through the first compare-and-set.
            private val scrollState = AtomicInteger(RecyclerView.SCROLL_STATE_IDLE)

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                scrollState.compareAndSet(RecyclerView.SCROLL_STATE_IDLE, newState)
                when (newState) {
                    RecyclerView.SCROLL_STATE_IDLE -> {
                        if (!scrollState.compareAndSet(RecyclerView.SCROLL_STATE_SETTLING, newState)) {
                            scrollState.compareAndSet(RecyclerView.SCROLL_STATE_DRAGGING, newState)
                        }
                    }
                    RecyclerView.SCROLL_STATE_DRAGGING -> scrollState.compareAndSet(RecyclerView.SCROLL_STATE_IDLE, newState)
                    RecyclerView.SCROLL_STATE_SETTLING -> scrollState.compareAndSet(RecyclerView.SCROLL_STATE_DRAGGING, newState)
                }
            }

            // Every user-driven scroll shows the FAB, unless the last adapter index equals the
            // layout manager's findLastCompletelyVisibleItemPosition().
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // While the tracked state is idle, callbacks such as the one RecyclerView issues
                // after a layout pass are ignored.
                if (scrollState.get() == RecyclerView.SCROLL_STATE_IDLE) {
                    return
                }

                adapter?.let {
                    val count = it.itemCount - 1
                    // With 30 items, a last completely visible position of 29 means the bottom is
                    // in view, so the button is hidden.
                    if (count == mLayoutManager!!.findLastCompletelyVisibleItemPosition()) {
                        setScrollFabVisible(false)
                        return@onScrolled
                    }
                }

                setScrollFabVisible(true)
            }
        })

        // Only a decrease of the bottom edge triggers this, as when the list view is made shorter;
        // growth and unchanged layouts are ignored.
        recyclerView.addOnLayoutChangeListener { _, _, _, _, bottom, _, _, _, oldBottom ->
            // Keep the latest message in view when the list shrinks
            if (bottom < oldBottom) {
                scrollToBottomIfNeeded()
            }
        }

    }

    /**
     * Waits 100 ms so the shrink has been laid out. It scrolls only when the list has items, the
     * FAB is hidden, and the last index differs from the layout manager's
     * findLastVisibleItemPosition().
     */
    private fun scrollToBottomIfNeeded() {
        val recyclerView = findViewById<RecyclerView>(ViewIds.smsScreenRecyclerView)
        // The check runs inside the delayed callback, so adapter and view state are read as they
        // are 100 ms later.
        recyclerView.postDelayed(
                {
                    if (adapter == null) return@postDelayed
                    val ad = findViewById<RecyclerView>(ViewIds.smsScreenRecyclerView)
                            ?: return@postDelayed
                    if (!scrollPending.get() && adapter!!.currentList != null) {
                        if (adapter!!.currentList!!.loadedCount > 0) {
                            val pos = mLayoutManager!!.findLastVisibleItemPosition()
                            if (pos != adapter!!.itemCount - 1) {
                                // Scrolls by a large fixed pixel distance rather than to a
                                // position; the scroll stops at the end of the list.
                                ad.smoothScrollBy(0, 10000)
                                scrollPending.getAndSet(false)
                                setScrollFabVisible(false)
                            }
                        }
                    }
                },
                100
        )
    }

    /**
     * Loads the record on the I/O dispatcher and stops if it no longer exists or if the adapter
     * has no position for its id. Offset 0 puts the match at the top of the viewport; the
     * highlight is posted so it runs after the layout that places the item, since it looks the
     * view up by position.
     */
    private fun scrollToMessageAsync(messageId: Long) {
        lifecycleScope.launch(Dispatchers.Main) {
            val smsMessage = withContext(Dispatchers.IO) {
                App.roomDb.getSmsStore().getRecordById(messageId.toInt())
            } ?: return@launch
            val pos = adapter?.getPositionForId(messageId) ?: return@launch
            if (pos == RecyclerView.NO_POSITION) return@launch

            mLayoutManager?.scrollToPositionWithOffset(pos, 0)
            findViewById<RecyclerView>(ViewIds.smsScreenRecyclerView)?.post {
                highlightMessageBubble(pos, smsMessage)
            }
        }
    }

    /**
     * Animates the bubble background over 2500 ms from the pin focus color to a color chosen by
     * status: -1 ends on the incoming color, 4 on the failed color, any other status on gray. It
     * does nothing when the item or its msgBubble view is not laid out.
     */
    internal fun highlightMessageBubble(position: Int, smsMessage: SmsMessage) {
        val itemView = mLayoutManager!!.findViewByPosition(position) ?: return
        val bubble = itemView.findViewById<View>(R.id.msgBubble) ?: return
        val endColor = when (smsMessage.status) {
            -1 -> R.color.incoming_chat_msg_color
            4 -> R.color.chat_failed_msg_bg
            else -> R.color.gray
        }
        val colorAnimation = ValueAnimator.ofObject(
                ArgbEvaluator(),
                ContextCompat.getColor(this, R.color.chat_pin_focus_animation_bg),
                ContextCompat.getColor(this, endColor))
        colorAnimation.duration = 2500L
        colorAnimation.addUpdateListener {
            bubble.setBackgroundColor(colorAnimation.animatedValue as Int)
        }
        colorAnimation.start()
    }

    /**
     * Registers all view-model observers; none fire before the activity is started.
     */
    private fun observeViewModel() {
        model.conversationMediator?.observe(this, object : Observer<SmsSessionTitle?> {
            override fun onChanged(title: SmsSessionTitle?) {
                // Only the first non-null title sets up the screen: title, notification clearing,
                // adapter, page observer and date-header decoration. Later titles, and nulls, only
                // replace currentConversation.
                if (currentConversation == null && title != null) {
                    currentConversation = title
                    updateTitle(title.displayName)
                    notifyServiceOfConversation(currentConversation)

                    // The adapter and its page observer are created once; the page observer writes
                    // to the adapter field, so it must exist before any page arrives.
                    if (adapter == null) {
                        adapter = SmsMessageAdapter(currentConversation, this@SmsActivity)
                        val newAdapter = adapter
                        model.messagePagesMediator.observe(this@SmsActivity,
                                object : Observer<PagedList<SmsMessageWithSlide>> {
                                    override fun onChanged(smsList: PagedList<SmsMessageWithSlide>) {
                                        adapter?.submitList(smsList)
                                        // When messages were counted and the unread index moved,
                                        // the view jumps to them once; sendInProgress is set
                                        // first, so later pages skip this jump while it stays
                                        // true.
                                        if (model.messageCount > 0 && model.unreadIndex != model.lastUnreadIndex) {
                                            if (!model.sendInProgress) {
                                                model.sendInProgress = true
                                                scrollToLatestMessage()
                                            }
                                        } else {
                                            // The first non-empty page jumps to the latest
                                            // message. Later pages re-apply the current button
                                            // state and retry the bottom scroll after 200 ms, and
                                            // that retry does nothing while the button is shown.
                                            if (smsList.loadedCount > 0) {
                                                if (autoScrollEnabled) {
                                                    autoScrollEnabled = false
                                                    scrollToLatestIfNeeded()
                                                } else {
                                                    setScrollFabVisible(scrollPending.get())
                                                    postScrollDelayed(200L)
                                                }
                                            }
                                        }
                                    }
                                })

                        findViewById<RecyclerView>(ViewIds.smsScreenRecyclerView).adapter = newAdapter
                        // The section header height is the vertical space the date decoration
                        // reserves above each date group; MessageHeaderProvider gives it access to
                        // the adapter's items.
                        val topPadding = baseContext.resources.getDimensionPixelSize(R.dimen.recycler_section_header_height)
                        val callbacks = MessageHeaderProvider(adapter)

                        findViewById<RecyclerView>(ViewIds.smsScreenRecyclerView)
                                .addItemDecoration(ChatDateHeaderDecoration(topPadding, callbacks))
                    }
                } else {
                    currentConversation = title
                }

                // Re-run on every title update, because setScrollFabVisible reads the
                // conversation's direction to decide whether the button shows a count.
                setScrollFabVisible(scrollPending.get())
            }
        })


        // The value is taken with consume(); a null result ends the handler, so one that was
        // already taken is skipped. The ids become the search results, and a non-empty list sets
        // searchStatus to 0, which jumps to the first match.
        model.mmsUploadResult.observe(this, object : Observer<ConsumableValue<List<Long>>?> {
            override fun onChanged(searchResult: ConsumableValue<List<Long>>?) {
                if (searchResult == null) return
                val ids = searchResult.consume() ?: return
                model.selectedIds = ids

                if (ids.isNotEmpty()) {
                    model.searchStatus.postValue(0)
                }

                // next() adds one and previous() subtracts one with a floor of 0: at index 2,
                // previous gives 1, and at 0 it stays 0. next() has no upper bound, so with 5
                // results, next from index 4 gives 5, which the searchStatus observer drops.
                actionSearchView.addPositionListener(ids.size, this@SmsActivity.lifecycle, object : MessageSearchView.SearchPositionListener {
                    override fun next() {
                        val current = model.searchStatus.value
                        val value = if (current == null) 0 else current + 1
                        Logger.debug(TAG, "Next $value")
                        model.searchStatus.postValue(value)
                    }
                    override fun previous() {
                        var value = model.searchStatus.value
                        value = if (value != null && value > 0) value - 1 else 0
                        Logger.debug(TAG, "Previous $value")
                        model.searchStatus.postValue(value)
                    }
                })
            }



        })


        // Turns a search index into a message id from selectedIds and scrolls to it; negative
        // indexes are skipped.
        model.searchStatus.observe(this, object : Observer<Int> {
            override fun onChanged(t: Int) {
                if (t >= 0) {
                    try {
                        val msgId = model.selectedIds[t]
                        Logger.info(TAG, "JUMP TO MESSAGE "+ model.searchStatus.value + " with message ID "+ msgId)
                        scrollToMessageAsync(msgId)
                    } catch (ex: IndexOutOfBoundsException) {
                        // An index past the search results is ignored
                    }
                }
            }
        })

        // Any non-empty list switches to MMS mode and an empty one back to SMS mode; a null list
        // changes nothing, not even the strip.
        model.pickedFilesLive.observe(this, object : Observer<List<SmsPickedFile>?> {
            override fun onChanged(list: List<SmsPickedFile>?) {
                if (list != null) {
                    filesRecyclerViewAdapter.updateSelectedFiles(list)
                    if (list.isNotEmpty()) {
                        applyMmsMode()
                    } else {
                        applySmsMode()
                    }
                }
            }
        })

        // An empty draft clears the input; otherwise the text is set, which also runs textWatcher
        // and updates the counter.
        model.draftText.observe(this, object : Observer<String> {
            override fun onChanged(messageText: String) {
                if (messageText.isEmpty()) {
                    findViewById<EditText>(ViewIds.smsScreenEditText).text.clear()
                } else {
                    findViewById<EditText>(ViewIds.smsScreenEditText).setText(messageText)
                }
            }
        })
    }


    /**
     * With no counted messages this matches the button tap: hide the button and jump to the last
     * item. Otherwise it scrolls to the position equal to messageCount with a 10 px offset, e.g.
     * position 3 when messageCount is 3, resets the count, and 200 ms later shows the button
     * unless the last item is visible.
     */
    private fun scrollToLatestMessage() {
        val layoutManager = mLayoutManager

        val recyclerView = findViewById<RecyclerView>(ViewIds.smsScreenRecyclerView)
        if (layoutManager != null && recyclerView != null && adapter != null) {
            if (model.messageCount <= 0) {
                setScrollFabVisible(false)
                scrollToLatestIfNeeded()
                return
            }
            layoutManager.scrollToPositionWithOffset(model.messageCount, 10)
            model.messageCount = (0)
            recyclerView.postDelayed(
                    {
                        adapter?.let {
                            val count = it.itemCount - 1
                            if (count == mLayoutManager!!.findLastVisibleItemPosition()) {
                                setScrollFabVisible(false)
                                return@postDelayed
                            }
                        }

                        setScrollFabVisible(true)
                    },
                    200
            )
        }
    }

    /**
     * The retry runs on the RecyclerView's message queue after the given delay, so it sees the
     * list as it is then.
     */
    private fun postScrollDelayed(delay: Long) {
        findViewById<RecyclerView>(ViewIds.smsScreenRecyclerView).postDelayed({ this.scrollToLatestIfNeeded() }, delay)
    }


    /**
     * scrollPending is written first, so every check of it matches the button. When shown, the
     * button gets a down arrow on the scroll-button tint; if the conversation's direction is
     * positive, the arrow is replaced by that number in the count label on the primary tint, e.g.
     * "3". Hiding removes both the button and the label.
     */
    internal fun setScrollFabVisible(visible: Boolean) {
        scrollPending.set(visible)

        if (visible) {
            findViewById<TextView>(ViewIds.smsScreenUnreadCount).visibility = View.GONE
            findViewById<FloatingActionButton>(ViewIds.smsScreenFabScroll).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_baseline_keyboard_arrow_down_24))
            findViewById<FloatingActionButton>(ViewIds.smsScreenFabScroll).backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.scroll_to_bottom_btn_bg))
            findViewById<FloatingActionButton>(ViewIds.smsScreenFabScroll).visibility = View.VISIBLE

            if (currentConversation?.conversation?.let { it.direction > 0 } == true) {
                findViewById<TextView>(ViewIds.smsScreenUnreadCount).text = currentConversation?.conversation?.direction.toString()
                findViewById<FloatingActionButton>(ViewIds.smsScreenFabScroll).setImageDrawable(null)
                findViewById<FloatingActionButton>(ViewIds.smsScreenFabScroll).backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.primary))
                findViewById<TextView>(ViewIds.smsScreenUnreadCount).visibility = View.VISIBLE
            } else {
                findViewById<TextView>(ViewIds.smsScreenUnreadCount).visibility = View.GONE
            }

        } else {
            findViewById<FloatingActionButton>(ViewIds.smsScreenFabScroll).visibility = View.GONE
            findViewById<TextView>(ViewIds.smsScreenUnreadCount).visibility = View.GONE
        }
    }


    /**
     * Rejects a pick once 10 files are already selected. Images other than GIFs are copied without
     * a size check, since their size is checked on the local copy in addPickedFile; every other
     * type is checked against the remaining attachment budget first. Both paths copy on the I/O
     * dispatcher and then add the file on the main dispatcher.
     */
    private fun handleIntentFile(data: Intent?) {
        if (data == null) {
            return
        }

        val selectedCount = model.pickedFilesLive.value?.size ?: 0
        if (selectedCount >= 10) {
            Toast.makeText(
                this,
                R.string.sms_selected_number_of_files_limit_reached,
                Toast.LENGTH_LONG
            ).show()
            return
        }

        if (data.data != null) {
            val uri = data.data!!
            // Permissions on the picked URI are granted before it is read; a result without data
            // ends in the failure toast below.
            UriUtils.grantUriPermissions(data, uri, this)
            var mime = contentResolver.getType(uri)
            var localFile: Pair<Uri, File>? = null
            val type = mime
            if (type != null && type.contains("image") && !type.contains("gif")) {
                GlobalScope.launch(Dispatchers.IO) {
                    localFile = saveUriToLocalStorage(uri)
                    // When the resolver knows the MIME type of the local copy it replaces the one
                    // from the picked URI; otherwise the original type is kept.
                    localFile?.let { mime = contentResolver.getType(it.first) ?: mime }
                    withContext(Dispatchers.Main) {
                        addPickedFile(localFile?.first, uri, mime)
                    }
                }
            } else {
                if (model.remainingAttachmentBytes(UriUtils.getFileSize(contentResolver, uri)) < 0) {
                    Toast.makeText(
                        baseContext,
                        R.string.sms_file_too_large,
                        Toast.LENGTH_SHORT
                    ).show()
                    return
                }
                GlobalScope.launch(Dispatchers.IO) {
                    localFile = saveUriToLocalStorage(uri)
                    localFile?.let { mime = contentResolver.getType(it.first) ?: mime }
                    withContext(Dispatchers.Main) {
                        addPickedFile(localFile?.first, uri, mime)
                    }
                }
            }
        } else {
            Toast.makeText(
                baseContext,
                R.string.sms_file_add_fail,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Keeps only the last path segment of the display name and rejects empty, "." and ".." names
     * before building the target path. The whole stream is read into memory and written out; any
     * failure, a null stream included, logs and returns null. On success it returns the
     * FileProvider URI for the copy, using the packageName + ".provider" authority, together with
     * the File.
     */
    internal fun saveUriToLocalStorage(uri: Uri): Pair<Uri, File>? {
        val name = File(UriUtils.getDisplayName(contentResolver, uri) ?: "").name
        if (TextUtils.isEmpty(name) || name == "." || name == "..") {
            return null
        }

        return try {
            val localFile = File(UriUtils.getMmsFilePath(baseContext, name))
            val inputStream = contentResolver.openInputStream(uri)
            inputStream.use { input ->
                FileOutputStream(localFile).use {
                    it.write(input?.readBytes() ?: throw Exception())
                }
            }
            val uriForFile = FileProvider.getUriForFile(
                    baseContext,
                    baseContext.packageName + ".provider",
                    localFile
            )
            Pair(uriForFile, localFile)
        } catch (e: Exception) {
            Logger.error(TAG, "Saving file to local storage failed")
            e.printStackTrace()
            null
        }
    }

    /**
     * Takes the local copy's URI, the picked source URI and the MIME type. A negative
     * remainingAttachmentBytes for the copy's size means the file would exceed the budget, so the
     * copy is deleted and nothing is added. A null local URI, from a failed copy, only shows the
     * failure toast.
     */
    internal fun addPickedFile(
        uri: Uri?,
        remoteUri: Uri?,
        mimeType: String?
    ) {
        if (uri != null) {
            val name = UriUtils.getDisplayName(contentResolver, uri)
            val size = UriUtils.getFileSize(contentResolver, uri)
            val remainingSpace = model.remainingAttachmentBytes(size)
            Logger.debug(TAG, "uri: $uri")
            Logger.debug(TAG, "path: ${uri.path}")
            Logger.debug(TAG, "mime: $mimeType")
            Logger.debug(TAG, "name: $name")
            Logger.debug(TAG, "size: $size")
            Logger.debug(TAG, "remainingSpace: $remainingSpace")
            if (remainingSpace < 0) {
                Toast.makeText(
                    baseContext,
                    R.string.sms_file_too_large,
                    Toast.LENGTH_SHORT
                ).show()
                UriUtils.deleteFromFilesDir(baseContext, uri)
            } else {
                model.addPickedFile(
                    SmsPickedFile(
                        uri,
                        remoteUri,
                        mimeType,
                        name,
                        size
                    )
                )
            }
        } else {
            Toast.makeText(
                baseContext,
                R.string.sms_file_add_fail,
                Toast.LENGTH_SHORT
            ).show()
        }
    }


    /**
     * Sets the title when one is given; the phone number is added as the subtitle only when the
     * conversation has a display name or a contact id, and the early return skips it when both are
     * null.
     */
    private fun updateTitle(title: String?) {
        title?.let {
            toolbar.title = it

            if (currentConversation?.conversation?.displayName == null &&
                    currentConversation?.conversation?.contactId == null) {
                return
            }
            toolbar.subtitle = phoneNumber
            subtitle = phoneNumber
        }
    }


    /**
     * Shows the remaining attachment budget in the counter, truncated to whole kilobytes: 307200
     * bytes left read "300KB". The conversion toast and type change happen only on an actual
     * switch from SMS, but the counter and strip are refreshed on every call.
     */
    @SuppressLint("SetTextI18n")
    private fun applyMmsMode() {
        Logger.debug(TAG, "changeToMMS")
        Logger.debug(TAG, "reminder: "+ (model.remainingAttachmentBytes(0) / 1024f) + "KB")
        findViewById<TextView>(ViewIds.smsScreenCharCounterTextView).text = "${(model.remainingAttachmentBytes(0) / 1024f).toInt()}KB"
        if (model.messageType != SmsLauncher.MessageType.MMS) {
            Toast.makeText(this, R.string.sms_converting_to_mms, Toast.LENGTH_SHORT).show()
            model.messageType = SmsLauncher.MessageType.MMS
        }
        val attachmentsBox = findViewById<RecyclerView>(ViewIds.smsActivitySmsBoxMMSItemsRecyclerView)
        if (attachmentsBox.visibility == View.GONE) {
            attachmentsBox.visibility = View.VISIBLE
        }
    }

    /**
     * On a switch from MMS it restores the SMS counter from the last measurement before changing
     * the type, using the same format as textWatcher; the attachment strip is hidden in any case.
     */
    private fun applySmsMode() {
        if (model.messageType != SmsLauncher.MessageType.SMS) {
            Toast.makeText(this, R.string.sms_converting_to_sms, Toast.LENGTH_SHORT).show()

            if (model.config.numberOfMessages > 1) {
                findViewById<TextView>(ViewIds.smsScreenCharCounterTextView).text =  "${model.config.remainingCharacters} / ${model.config.numberOfMessages}"
            } else {
                findViewById<TextView>(ViewIds.smsScreenCharCounterTextView).text =  model.config.remainingCharacters.toString()
            }

            model.messageType = SmsLauncher.MessageType.SMS
        }
        val attachmentsBox = findViewById<RecyclerView>(ViewIds.smsActivitySmsBoxMMSItemsRecyclerView)
        if (attachmentsBox.visibility == View.VISIBLE) {
            attachmentsBox.visibility = View.GONE
        }
    }

    /**
     * With MMS disabled in the profile, the guideline is moved to 0 and the share view hidden, so
     * no attachment entry is shown; with MMS enabled the layout is left as inflated.
     */
    fun setupMmsVisibility() {
        val profile: Profile = App.getInstance().profile
        val isMMS = profile.isMmsEnabled()
        Logger.debug(TAG, "isMMSEnabled: $isMMS")
        if (!isMMS) {
            findViewById<Guideline>(ViewIds.smsActivityGuideline).setGuidelineBegin(0)
            findViewById<ChatShareView>(ViewIds.smsActivityShareView).visibility = View.GONE
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the composer's space in the layout while it is hidden
     * during search.
     */
    private fun setSmsBoxVisible(visible: Boolean) {
        findViewById<ConstraintLayout>(ViewIds.smsScreenSmsBox).visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Opens a context menu with the message text as its header and one action that copies the text
     * to the clipboard.
     */
    override fun onShowContextMenu(context: Context, smsMessage: SmsMessageWithSlide) {
        Logger.debug(TAG, "onSmsLongClicked")
        val contextMenuDialogFragment = ContextMenuDialogFragment()

        contextMenuDialogFragment.setHeaderView(
                ContextMenuTitleFactory.INSTANCE.createTitle(context, smsMessage.message, R.drawable.ic_chat_message))
        contextMenuDialogFragment.addItem(ChatMenuActions.copyText(
                context,
                smsMessage.message,
                context.getString(R.string.text_copied_to_clipboard)))
        contextMenuDialogFragment.show(supportFragmentManager, "SmsActivity")

    }

    /**
     * Retry takes the same path as a tap, once the adapter exists.
     */
    override fun onRetryClick(context: Context, smsMessage: SmsMessageWithSlide) {
        Logger.debug(TAG, "onSmsRetryClicked: ")
        if(adapter != null) {
            onMessageClick(context, smsMessage)
        }
    }

    /**
     * Type 1 goes through handleSmsTap; an empty server id on its slide only adds a toast and does
     * not stop that path. Type 0 is resent, and any other type is ignored.
     */
    override fun onMessageClick(context: Context, smsMessage: SmsMessageWithSlide) {
        Logger.debug(TAG,"onSmsClicked")
        if (smsMessage.type == 1) {
            if (smsMessage.slideInfo?.let { TextUtils.isEmpty(it.id) } == true) {
                Toast.makeText(baseContext, getString(R.string.no_server_file_id), Toast.LENGTH_SHORT).show()
            }
            handleSmsTap(smsMessage)
        } else if(smsMessage.type == 0) {
            resendSms(smsMessage)
        }
    }

    /**
     * Reloads the stored record on the I/O dispatcher and posts it as a new SendSms event; nothing
     * is sent when the record no longer exists.
     */
    private fun resendSms(smsMessage: SmsMessageWithSlide): Job {
        return GlobalScope.launch(Dispatchers.IO) {
            val failedMessage = App.roomDb.getSmsStore().getRecordById(smsMessage.id) ?: return@launch
            EventBus.getDefault().post(PwEvents.SendSms(failedMessage))
        }
    }

    /**
     * Checks in order: a local file is opened; a transfer status of 1 queues an upload; missing
     * write-storage permission stores the slide id and asks for it, and the grant resumes the
     * download; otherwise the download is queued.
     */
    private fun handleFileMessage(smsMessage: SmsMessageWithSlide) {
        if (!TextUtils.isEmpty(smsMessage.slideLocalFilePath)) {
            openFile(smsMessage)
            return
        }

        if (smsMessage.slideFileTransferStatus == 1) {
            SmsUploadDownloadManager.instance.enqueueSmsUpload(smsMessage.slideId!!)
            return
        }

        if (!PermissionUtils.isGranted(baseContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            pendingMessage = smsMessage.slideId
            val rationale = getString(R.string.rationale_external_storage_, getString(R.string.app_name))
            FilePickerHelper.requestPermissionWithRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    PERMISSION_STORAGE_DOWNLOAD_SMS,
                    rationale)
            return
        }

        SmsUploadDownloadManager.instance.enqueueMmsDownload(smsMessage.slideId!!)
    }

    /**
     * Both picker codes go to handleIntentFile; cancelled or failed results are dropped.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when(requestCode) {
                PICK_IMAGE_REQUEST -> {
                    handleIntentFile(data)
                }
                PICK_FILE_REQUEST -> {
                    handleIntentFile(data)
                }
            }
        }
    }

    /**
     * Only the first grant result is checked for each request code; an empty result, as when the
     * request is interrupted, does nothing.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            PERMISSION_READ_EXTERNAL_STORAGE_ATTACHMENT_PICKER -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    FilePickerHelper.openDocumentPicker(this, PICK_FILE_REQUEST, Profile.getAllowedMimeTypes())
                }
            }
            PERMISSION_CAMERA_AND_STORAGE_ATTACHMENT_PICKER -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    FilePickerHelper.openMediaPicker(this, PICK_IMAGE_REQUEST, null)
                }
            }
            PERMISSION_STORAGE_DOWNLOAD_SMS -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    val msgId = pendingMessage
                    if (msgId != null) {
                        SmsUploadDownloadManager.instance.enqueueMmsDownload(msgId)
                    }
                }
            }
        }
    }

    /**
     * Opens the attachment's local path in another app with read permission granted. Matching
     * activities are looked up first so a toast can be shown when none exists, and a failing
     * startActivity is only printed.
     */
    private fun openFile(smsMessageWithSlide: SmsMessageWithSlide) {
        val local_file = smsMessageWithSlide.slideLocalFilePath
        val mime_type = smsMessageWithSlide.slideContentType
        if (TextUtils.isEmpty(local_file)) {
            return
        }

        val intent = Intent(Intent.ACTION_VIEW)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.setDataAndType(Uri.parse(local_file), mime_type)


        val packageManager = packageManager
        val appList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        if (appList.isNotEmpty()) {
            try {
                startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            GlobalScope.launch(Dispatchers.Main) {
                Toast.makeText(this@SmsActivity.baseContext, R.string.no_apps_can_open, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Status -1 goes to handleFileMessage; 0 and 1 cancel the transfer; 2 and 3 open the file; 4
     * stamps the message with the current time and queues the download again; any other status
     * also goes to handleFileMessage.
     */
    private fun handleSmsTap(smsMessageWithSlide: SmsMessageWithSlide) {
        if (smsMessageWithSlide.status == -1) {
            handleFileMessage(smsMessageWithSlide)
            return
        }
        when(smsMessageWithSlide.status) {
            0, 1 -> {
                SmsUploadDownloadManager.instance.cancelSms(smsMessageWithSlide.id.toString())
            }
            2, 3 -> {
                openFile(smsMessageWithSlide)
            }
            4 -> {
                val time = System.currentTimeMillis()
                App.roomDb.getSmsStore().updateTimestampById(smsMessageWithSlide.id, time)
                SmsUploadDownloadManager.instance.enqueueMmsDownload(smsMessageWithSlide.slideId!!)
            }
            else -> {
                handleFileMessage(smsMessageWithSlide)
            }
        }
    }

    /**
     * Guarded by isRegistered because EventBus throws when the same subscriber is registered
     * twice.
     */
    override fun onStart() {
        super.onStart()
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    /**
     * Events are received only between start and stop; the trimmed input is saved as a draft so
     * draftText can restore it later.
     */
    override fun onStop() {
        super.onStop()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        val text = findViewById<EditText?>(ViewIds.smsScreenEditText)?.text.toString().trim()
        model.saveDraft(text)
    }

    /**
     * Clears the search, brings the composer back and rebuilds the options menu, so no search
     * state remains when the screen returns.
     */
    override fun onPause() {
        super.onPause()
        actionSearchView.clearQuery()
        setSmsBoxVisible(true)
        invalidateOptionsMenu()
    }

    /**
     * actionSearchView is assigned here, and onPause and the search result observer rely on it.
     * Expanding search collapses and hides the share menu and hides the call item, the delete item
     * and the composer; collapsing restores them. The cast throws if the menu lacks the search
     * item.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.sms_session, menu)
        if (subtitle != null) {
            toolbar.subtitle = subtitle
        }

        actionSearchView = menu?.findItem(R.id.sms_search)?.actionView as MessageSearchView
        actionSearchView.addSearchListener(lifecycle, object : MessageSearchView.SearchButtonListener {
            override fun onSearchDetached() {
                adapter?.setHighlightText(null)
            }

            override fun onQueryChanged(queryText: String?) {
                Logger.debug(TAG, "On search got query: $queryText")
                adapter?.setHighlightText(queryText)
                model.performSearch(queryText ?: "")
            }
        })

        menu!!.findItem(R.id.sms_search)?.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                findViewById<ChatShareView>(ViewIds.smsActivityShareView).collapseMenu()
                setSessionMenuVisible(menu, false)
                findViewById<ChatShareView>(ViewIds.smsActivityShareView).visibility = View.GONE
                return true
            }
            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                findViewById<ChatShareView>(ViewIds.smsActivityShareView).visibility = View.VISIBLE
                setSessionMenuVisible(menu, true)
                return true
            }
        })

        addCallButton(menu)

        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Hides or shows the call and delete items together with the composer, so search mode shows
     * only the search view.
     */
    private fun setSessionMenuVisible(menu: Menu, visible: Boolean) {
        menu.findItem(R.id.sms_call_contact).isVisible = visible
        menu.findItem(R.id.sms_delete_session).isVisible = visible
        setSmsBoxVisible(visible)
    }

    /**
     * Home opens the main screen first when this activity is the task root, so finishing does not
     * leave an empty task; finish is skipped if it is already finishing.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                if (isTaskRoot) {
                    startActivity(MainActivity.newIntent(this))
                }
                if (!isFinishing) {
                    finish()
                }
                true
            }
            R.id.sms_delete_session -> {
                findViewById<ChatShareView>(ViewIds.smsActivityShareView).collapseMenu()
                confirmDeleteConversation(baseContext, currentConversation?.conversation)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Does nothing for a null conversation. On confirm, the conversation row and every message for
     * its number are deleted on the disk executor, and finish runs afterwards on the main-thread
     * executor.
     */
    private fun confirmDeleteConversation(
        context: Context,
        smsConversation: SmsConversation?
    ) {
        if (smsConversation == null) {
            return
        }
        val confirmDialog = ConfirmDialog.newInstance(
            context.getString(R.string.sms_delete_conversation),
            context.getString(R.string.delete_sms_conversation_confirmation),
            context.getString(R.string.delete),
            context.getString(R.string.cancel), null
        )
        confirmDialog.setListener(object : ConfirmDialog.ConfirmDialogListener {
            override fun onConfirm() {
                App.getInstance().appExecutors.diskIoExecutor.execute {
                    App.roomDb.getSmsDao().deleteById(smsConversation.recordId)
                    App.roomDb.getSmsStore().deleteByNumber(smsConversation.number)
                    App.getInstance().appExecutors.mainThreadExecutor.execute(Runnable {
                        finish()
                    })
                }
            }

            override fun onCancel() {}
            override fun onDismiss() {}
        })
        confirmDialog.show(supportFragmentManager, "SmsActivity")
    }

    /**
     * Collapses the share menu and refuses to call without a network, showing a toast; otherwise
     * it opens the call screen for phoneNumber.
     */
    private fun startCall() {
        findViewById<ChatShareView>(ViewIds.smsActivityShareView).collapseMenu()
        val instance = App.getInstance()
        if (!instance.isNetworkAvailable) {
            val string = getString(R.string.cant_make_call_without_network)
            Toast.makeText(baseContext, string, Toast.LENGTH_SHORT).show()
            return
        }
        startActivity(OngoingCallActivity.createMakeCallIntent(baseContext, phoneNumber, "", false))
    }

    /**
     * Priority 1 runs ahead of subscribers with the default priority 0; cancelEventDelivery is
     * only allowed in the default posting thread mode used here.
     */
    @Subscribe(priority = 1)
    fun onEvent(event: PwEvents.NewSmsMessageNotify) {
        // The message belongs to the open conversation, so lower-priority subscribers don't get it
        if (event.smsSession.number == phoneNumber) {
            EventBus.getDefault().cancelEventDelivery(event)
        }
    }

    /**
     * Inside the throttled block, only a conversation with a positive direction is marked read, so
     * read callbacks on an already read conversation cost nothing.
     */
    override fun onMarkAsRead(msg: SmsMessageWithSlide) {
        throttler?.throttle {
            val conversation = currentConversation?.conversation ?: return@throttle
            if (conversation.direction > 0) {
                model.markRead()
            }
        }
    }


    /**
     * Called once, for the first title; clears the notifications for this number and record id. A
     * null title or conversation throws at the !!.
     */
    private fun notifyServiceOfConversation(title: SmsSessionTitle?) {
        val notificationHelper = NotificationHelper.getInstance(applicationContext)
        notificationHelper.clearSmsNotificationsAsync(
            title?.conversation?.number,
            title?.conversation?.recordId!!
        )
    }

    /**
     * Delivery is stopped only for a failed message whose number equals phoneNumber; a null event,
     * message or number lets it through.
     */
    @Subscribe(priority = 1)
    fun onEvent(event: PwEvents.FailedSmsMessageNotify?) {
        if (event != null && event.smsMessage != null) {
            if (phoneNumber == null) {
                return
            }
            if (phoneNumber == event.smsMessage.number) {
                EventBus.getDefault().cancelEventDelivery(event)
            }
        }
    }

    /**
     * Runs on the main thread and passes the name from the event to the adapter as a progress
     * update.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(progressEvent: NameHolder) {
        adapter?.updateProgress(progressEvent.getName())
    }
}
