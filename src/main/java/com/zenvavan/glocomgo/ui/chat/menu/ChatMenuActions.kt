/*
 * Builds the long-press menu entries for chat sessions, chat messages, SMS conversations, group
 * participants and recent calls. Each factory returns a ContextMenuItem whose title is fixed when
 * it is built, and whose click listener acts only when tapped. A tap either posts a PwEvents
 * object on the default EventBus, deletes Room rows off the main thread, starts an activity, or
 * calls back into the caller. Many actions first check that the chat server connection is up and
 * show a toast instead when it is not. Message deletion runs through the private dialog and
 * posting helpers at the end of the object.
 */
package com.zenvavan.glocomgo.ui.chat.menu

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.pw.events.MessageIdsRequest
import com.zenvavan.glocomgo.pw.model.PwEvents
import com.zenvavan.glocomgo.roomdb.ChatListItem
import com.zenvavan.glocomgo.roomdb.ChatWithRelations
import com.zenvavan.glocomgo.roomdb.ChatMessage
import com.zenvavan.glocomgo.roomdb.Recent
import com.zenvavan.glocomgo.roomdb.SmsConversationWithLastMessage
import com.zenvavan.glocomgo.ui.chat.ChatActivity
import com.zenvavan.glocomgo.ui.chat.ChatSyncManager
import com.zenvavan.glocomgo.ui.chat.MessageRecyclerAdapter
import com.zenvavan.glocomgo.ui.chat.chatinfo.ParticipantItem
import com.zenvavan.glocomgo.ui.main.ExtensionInfoActivity
import com.zenvavan.glocomgo.ui.phone.PhoneMainFragment
import com.zenvavan.glocomgo.ui.phone.PhonePagerAdapter
import com.zenvavan.glocomgo.ui.phone.call.CallbackDialogs
import com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivity
import com.zenvavan.glocomgo.ui.phone.recent.InsertContactUtil
import com.zenvavan.glocomgo.ui.share.ShareActivity
import com.zenvavan.glocomgo.utils.AppUtils
import com.telcoswitch.callswitchcommunicator6.R
import androidx.core.text.HtmlCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

/**
 * Holds no state of its own; every Context, Fragment or row object a factory receives stays
 * captured by its listener for as long as the menu item is kept.
 */
object ChatMenuActions {

    /**
     * The contact editor's result comes back to this fragment's onActivityResult under the given
     * requestCode.
     */
    fun addToContacts(fragment: Fragment, recent: Recent, requestCode: Int) : ContextMenuItem {
        val menuItem = ContextMenuItem(fragment.getString(R.string.add_to_contacts))
        menuItem.clickListener = object : ContextMenuItem.ClickListener {
            override fun onClick(view: View) {
                val intent: Intent = InsertContactUtil.createInsertIntent(recent.number)
                fragment.startActivityForResult(intent, requestCode)
            }
        }

        return menuItem
    }

    fun callParticipant(context: Context, item: ParticipantItem) : ContextMenuItem {
        // The title is formatted with item.name even when it is null, while the tap below needs it
        // non-null.
        val menuItem = ContextMenuItem(context.getString(R.string.chat_participant_call, item.name))
        menuItem.clickListener = object : ContextMenuItem.ClickListener {
            override fun onClick(view: View) {
                // The call starts only when both username and name are non-null; otherwise the tap
                // does nothing and gives no feedback.
                item.username?.let { uExt ->
                    item.name?.let { dispName ->
                        val intent = OngoingCallActivity.createMakeCallIntent(context, uExt, dispName, false)
                        context.startActivity(intent)
                    }
                }
            }
        }

        return menuItem
    }

    fun callbackParticipant(context: Context, item: ParticipantItem) : ContextMenuItem {
        val menuItem = ContextMenuItem(context.getString(R.string.call_using_callback, item.name))
        menuItem.clickListener = object : ContextMenuItem.ClickListener {
            override fun onClick(view: View) {
                // Only username is required here; item.name is passed on as it is and may be null.
                item.username?.let { uExt ->
                    val builder = CallbackDialogs.instance.buildCallDialog(
                        context, uExt, item.name)
                    builder.create().show()
                }
            }
        }

        return menuItem
    }

    fun chatParticipant(context: Context, item: ParticipantItem) : ContextMenuItem {
        val menuItem = ContextMenuItem(context.getString(R.string.chat_participant_chat_with, item.name))
        menuItem.clickListener = object : ContextMenuItem.ClickListener {
            override fun onClick(view: View) {
                // displayName, not username, is the key handed to openChatWithExtension.
                item.displayName?.let { dispName ->
                    ChatActivity.openChatWithExtension(context, dispName)
                }
            }
        }

        return menuItem
    }

    fun copyText(context: Context, stringToCopy: String, toastMessage: String) : ContextMenuItem {
        val menuItem = ContextMenuItem(context.getString(R.string.copy))
        menuItem.clickListener = object : ContextMenuItem.ClickListener {
            override fun onClick(view: View) {
                // AppUtils.copyToClipboard takes the toast text before the text to copy, so the
                // two arguments appear swapped relative to this method's parameters.
                AppUtils.copyToClipboard(context, toastMessage, stringToCopy)
            }
        }

        return menuItem
    }

    fun copyLink(context: Context, linkToCopy: String, toastLabel: String) : ContextMenuItem {
        val menuItem = ContextMenuItem(0, 2, context.getString(R.string.copy_link))
        menuItem.clickListener = object : ContextMenuItem.ClickListener {
            override fun onClick(view: View) {
                AppUtils.copyToClipboard(context, toastLabel, linkToCopy)
            }
        }

        return menuItem
    }

    fun deleteChat(context: Context, chat: ChatWithRelations?) : ContextMenuItem {
        val menuItem = ContextMenuItem(context.getString(R.string.delete))
        menuItem.clickListener = object : ContextMenuItem.ClickListener {
            override fun onClick(view: View) {
                // The null-safe equals on a String? makes a null chat or an unknown type fall
                // through to an empty message. For example, type "chat" names the remote
                // extension, "group_chat" uses the generic text, and anything else shows only the
                // title.
                val confirmMessage = when {
                    chat?.type.equals("chat") -> context.getString(R.string.delete_chat_with, chat?.remoteExtensionName)
                    chat?.type.equals("group_chat") -> context.getString(R.string.delete_chat_confirm)
                    else -> ""
                }
                AlertDialog.Builder(context, R.style.AlertDialog)
                    .setTitle(R.string.delete_chat)
                    .setMessage(confirmMessage)
                    .setPositiveButton(R.string.delete
                    ) { _, _ ->
                        val status = App.getInstance().serviceOne
                        // Connectivity is checked when the user confirms, not when the menu is
                        // built, so the state can change while the dialog is open.
                        if (!status.isPwConnected) {
                            Toast.makeText(context,
                                context.getString(R.string.check_network_connection),
                                Toast.LENGTH_SHORT).show()
                            // This labelled return leaves only the button lambda; the dialog still
                            // closes as usual.
                            return@setPositiveButton
                        }
                        chat?.let {
                            // Nothing is removed locally here; the deletion is left to whichever
                            // subscriber handles DeleteChatSession.
                            EventBus.getDefault().post(PwEvents.DeleteChatSession(chat.sessionId))
                        }
                    }
                    .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
                    .create()
                    .show()
            }
        }

        return menuItem
    }

    fun createLeaveAction(context: Context, chat: ChatWithRelations) : ContextMenuItem {
        val menuItem = ContextMenuItem(context.getString(R.string.leave_group))
        menuItem.clickListener = object : ContextMenuItem.ClickListener {
            override fun onClick(view: View) {
                // Unlike deleteChat, this path posts the leave event without checking the server
                // connection.
                AlertDialog.Builder(context, R.style.AlertDialog)
                    .setTitle(R.string.leave_group)
                    .setMessage(R.string.leave_chat_confirm)
                    .setPositiveButton(R.string.leave) { _, _ ->
                        EventBus.getDefault().post(PwEvents.LeaveChatSession(chat.sessionId))
                    }
                    .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
                    .create()
                    .show()
            }
        }

        return menuItem
    }

    fun deleteSmsConversation(context: Context, sms: SmsConversationWithLastMessage) : ContextMenuItem {
        val menuItem = ContextMenuItem(context.getString(R.string.sms_delete_conversation))
        menuItem.clickListener = object : ContextMenuItem.ClickListener {
            override fun onClick(view: View) {
                AlertDialog.Builder(context, R.style.AlertDialog)
                    .setTitle(R.string.sms_delete_conversation)
                    .setMessage(R.string.delete_sms_conversation_confirmation)
                    .setPositiveButton(R.string.delete
                    ) { _, _ ->
                        GlobalScope.launch(Dispatchers.IO) {
                            // Both deletes run one after the other in the same IO coroutine, so an
                            // exception from the first one skips the second.
                            App.roomDb.getSmsDao().deleteById(sms.id)
                            App.roomDb.getSmsStore().deleteByNumber(sms.number)
                        }
                    }
                    .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
                    .create()
                    .show()
            }
        }

        return menuItem
    }

    fun deleteMessage(context: Context, cme: ChatListItem) : ContextMenuItem {
        val menuItem = ContextMenuItem(context.getString(R.string.delete_message))
        menuItem.clickListener = object : ContextMenuItem.ClickListener {
            override fun onClick(view: View) {
                // Failed or scheduled messages are deleted through the sync manager without a dialog
                if (cme.message.status == "failed"
                    || cme.message.status == "scheduled") {
                    // A request naming this single message's uid is handed straight to
                    // ChatSyncManager. No confirmation dialog is shown and no connection check is
                    // made, since this branch comes before that test.
                    val deleteRequest = MessageIdsRequest()
                    deleteRequest.sessionId = cme.message.sessionId
                    deleteRequest.msgIds = listOf(cme.message.uid)
                    ChatSyncManager.getInstance().deleteMessages(deleteRequest, true)

                } else if (App.getInstance().pwService == null
                    || !App.getInstance().serviceOne.isPwConnected) {

                    // Messages that are neither failed nor scheduled need a live chat server, so
                    // without one the user only gets this toast.
                    Toast.makeText(context, R.string.not_connected_to_chat_server, Toast.LENGTH_SHORT).show()
                } else {
                    val builder = AlertDialog.Builder(context, R.style.AlertDialog)
                        .setTitle(R.string.delete_message)
                        .setPositiveButton(R.string.delete_for_myself
                        ) { _, _ ->
                            showDeleteForMyselfDialog(context, cme.message.sessionId, cme.message.uid)
                        }

                    // Only outgoing messages get "delete for everyone". In that case it takes the
                    // negative slot, so cancel moves to the neutral button; incoming messages keep
                    // cancel as the negative button.
                    if (cme.message?.outgoing == true) {
                        builder.setNegativeButton(R.string.delete_for_everyone
                        ) { _, _ ->
                            postDeleteChatMessage(cme.message.sessionId, cme.message.uid, true)
                        }
                        builder.setNeutralButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
                    } else {
                        builder.setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
                    }

                    builder
                        .create()
                        .show()
                }
            }
        }

        return menuItem
    }

    fun editAndCall(fragment: Fragment, recent: Recent) : ContextMenuItem {
        val menuItem = ContextMenuItem(fragment.getString(R.string.edit_and_call))
        menuItem.clickListener = object : ContextMenuItem.ClickListener {
            override fun onClick(view: View) {
                // The action works only when the hosting fragment's parent is PhoneMainFragment;
                // in any other host the tap is a no-op.
                val parentFrag = fragment.parentFragment
                if (parentFrag is PhoneMainFragment) {
                    val viewPager = parentFrag.viewPager
                    // The pager switches to page 0 before the dialpad view is looked up.
                    viewPager.setCurrentItem(0)
                    // The adapter cast fails if the pager uses another adapter type. The page's
                    // view is null when that page's view has not been created, and then the number
                    // is not filled in.
                    val pageView = (viewPager.adapter as PhonePagerAdapter).getItem(0).view
                    pageView?.let { pView ->
                        val editTextNumber: EditText? = pView.findViewById(R.id.view_dialpad_number)
                        editTextNumber?.setText(recent.number)
                    }
                }
            }
        }

        return menuItem
    }

    fun createCallItem(context: Context, recent: Recent) : ContextMenuItem {
        val menuItem = ContextMenuItem(context.getString(R.string.call))
        menuItem.clickListener = object : ContextMenuItem.ClickListener {
            override fun onClick(view: View) {
                // The call is placed to recent.number, with recent.name as the display name.
                context.startActivity(OngoingCallActivity.createMakeCallIntent(context, recent.number, recent.name, false))
            }
        }

        return menuItem
    }

    fun createDeleteItem(fragment: Fragment, recent: Recent) : ContextMenuItem {
        val menuItem = ContextMenuItem(fragment.getString(R.string.delete))
        menuItem.clickListener = object : ContextMenuItem.ClickListener {
            override fun onClick(view: View) {
                // The row stands for every call of its number, as RecentInfoActivity deletes them.
                App.getInstance().getAppExecutors().getDiskIoExecutor().execute {
                    App.roomDb.getRecentDao().deleteByNumber(recent.number)
                }
            }
        }

        return menuItem
    }

    fun forward(context: Context, msg: ChatMessage) : ContextMenuItem {
        val menuItem = ContextMenuItem(context.getString(R.string.forward))
        menuItem.clickListener = object : ContextMenuItem.ClickListener {
            override fun onClick(view: View) {
                val shareIntent = Intent(context, ShareActivity::class.java)
                // The message body is sent as EXTRA_FILE, while the file path and message info are
                // added only when they are non-empty, so ShareActivity can tell when they are
                // absent.
                shareIntent.putExtra("EXTRA_FILE", msg.body)
                shareIntent.putExtra("EXTRA_FORWARDING", true)
                if (msg.fileUrl?.isNotEmpty() == true) {
                    shareIntent.putExtra("EXTRA_LOCAL_FILE_PATH", msg.fileUrl)
                }
                if (msg.messageInfo?.isNotEmpty() == true) {
                    shareIntent.putExtra("EXTRA_MESSAGE_INFO", msg.messageInfo)
                }
                // ShareActivity is targeted explicitly, so ACTION_SEND here only labels the
                // intent; no MIME type is set, unlike forwardText.
                shareIntent.action = Intent.ACTION_SEND
                context.startActivity(shareIntent)
                Toast.makeText(context, context.getString(R.string.forwarding), Toast.LENGTH_SHORT).show()
            }
        }

        return menuItem
    }

    fun forwardText(context: Context, message: String) : ContextMenuItem {
        val menuItem = ContextMenuItem(context.getString(R.string.forward))
        menuItem.clickListener = object : ContextMenuItem.ClickListener {
            override fun onClick(view: View) {
                val shareIntent = Intent(context, ShareActivity::class.java)
                shareIntent.putExtra(Intent.EXTRA_TEXT, message)
                shareIntent.putExtra("EXTRA_FORWARDING", true)
                shareIntent.action = Intent.ACTION_SEND
                shareIntent.type = "text/plain"
                context.startActivity(shareIntent)
                Toast.makeText(context, context.getString(R.string.forwarding), Toast.LENGTH_SHORT).show()
            }
        }

        return menuItem
    }

    fun markUnread(context: Context, cwr: ChatWithRelations, callback: () -> Unit) : ContextMenuItem {
        val menuItem = ContextMenuItem(context.getString(R.string.session_mark_unread))
        // The title flips to "mark read" when the chat is flagged unread or has unread messages,
        // for example unread = 3. The callback alone decides what the tap actually does.
        if (cwr.markedAsUnread || cwr.unread > 0) {
            menuItem.title = context.getString(R.string.session_mark_read)
        }
        menuItem.clickListener = object : ContextMenuItem.ClickListener {
            override fun onClick(view: View) {
                if (App.getInstance().pwService == null
                    || !App.getInstance().serviceOne.isPwConnected) {

                    Toast.makeText(context, R.string.not_connected_to_chat_server, Toast.LENGTH_SHORT).show()
                } else {
                    callback()
                }
            }
        }

        return menuItem
    }

    fun mute(context: Context, chat: ChatWithRelations?) : ContextMenuItem {
        val menuItem = ContextMenuItem(context.getString(R.string.mute))
        // Only isMuted == 1 counts as muted; every other value shows "mute".
        chat?.let { cwr ->
            if (cwr.isMuted == 1) {
                menuItem.title = context.getString(R.string.unmute)
            }
        }
        menuItem.clickListener = object : ContextMenuItem.ClickListener {
            override fun onClick(view: View) {
                val status = App.getInstance().serviceOne
                if (!status.isPwConnected) {
                    Toast.makeText(
                        context,
                        context.getString(R.string.check_network_connection),
                        Toast.LENGTH_SHORT).show()
                    // This returns from onClick itself, so no event is posted while disconnected.
                    return
                }
                chat?.let {
                    // Toggles against the state captured at build time: isMuted 1 posts
                    // mute=false, and any other value posts mute=true.
                    val mute = chat.isMuted != 1
                    EventBus.getDefault().post(PwEvents.MuteChatSession(chat.sessionId, mute))
                }
            }
        }

        return menuItem
    }

    fun pinMessage(context: Context, cme: ChatListItem, listener: MessageRecyclerAdapter.MessageActionListener?) : ContextMenuItem {
        val menuItem = ContextMenuItem(context.getString(R.string.pin_message))
        menuItem.clickListener = object : ContextMenuItem.ClickListener {
            override fun onClick(view: View) {
                // Pinning is left to the listener's onMessageSelected; a null listener makes the
                // tap do nothing.
                listener?.onMessageSelected(cme)
            }
        }

        return menuItem
    }

    fun pinChat(context: Context, chat: ChatWithRelations, notifyPinSession: () -> Unit) : ContextMenuItem {
        val menuItem = ContextMenuItem(context.getString(R.string.pin_chat_session))
        // A positive updatedTimestamp is read as "pinned". For example, 0 shows "pin" and posts
        // PinChatSession, while any positive value shows "unpin" and posts UnpinChatSession.
        if (chat.updatedTimestamp > 0) {
            menuItem.title = context.getString(R.string.unpin_chat_session)
        }
        menuItem.clickListener = object : ContextMenuItem.ClickListener {
            override fun onClick(view: View) {
                if (App.getInstance().pwService == null
                    || !App.getInstance().serviceOne.isPwConnected) {

                    Toast.makeText(context, R.string.not_connected_to_chat_server, Toast.LENGTH_SHORT).show()
                } else {
                    // The caller's callback runs before the event is posted, and both use the chat
                    // snapshot captured when the item was built.
                    notifyPinSession()
                    if (chat.updatedTimestamp > 0) {
                        EventBus.getDefault().post(PwEvents.UnpinChatSession(chat.sessionId))
                    } else {
                        EventBus.getDefault().post(PwEvents.PinChatSession(chat.sessionId))
                    }
                }
            }
        }

        return menuItem
    }

    fun kickParticipant(context: Context, item: ParticipantItem, sessionId: String) : ContextMenuItem {
        val menuItem = ContextMenuItem(context.getString(R.string.chat_participant_kick, item.name))
        menuItem.clickListener = object : ContextMenuItem.ClickListener {
            override fun onClick(view: View) {
                // displayName is sent as the participant id in the kick event, while item.name
                // only appears in the confirmation text.
                item.displayName?.let { uid ->
                    val confirmMessage = context.getString(R.string.kick_participant_confirm, item.name)
                    // The confirmation string is parsed as HTML with flags 0, which is
                    // HtmlCompat's legacy mode, so markup in the resource is rendered.
                    AlertDialog.Builder(context, R.style.AlertDialog)
                        .setTitle(R.string.confirm)
                        .setMessage(HtmlCompat.fromHtml(confirmMessage, 0))
                        .setPositiveButton(R.string.yes
                        ) { _, _ ->
                            EventBus.getDefault().post(PwEvents.KickChatParticipant(uid, sessionId))
                        }
                        .setNegativeButton(R.string.no) { dialog, _ -> dialog.dismiss() }
                        .create()
                        .show()
                }
            }
        }

        return menuItem
    }

    fun sendMessage(context: Context, recent: Recent) : ContextMenuItem {
        val menuItem = ContextMenuItem(context.getString(R.string.send_message))
        menuItem.clickListener = object : ContextMenuItem.ClickListener {
            override fun onClick(view: View) {
                // recent.number is looked up as an extension id, so numbers with no matching
                // extension, or with a null userId, make the tap do nothing. The empty-uid check
                // returns from onClick, because let is inline.
                App.getInstance().getExtensionById(recent.number)?.userId?.let { uid ->
                    if (TextUtils.isEmpty(uid)) {
                        return
                    }
                    GlobalScope.launch(Dispatchers.IO) {
                        // The Room lookup runs on the IO dispatcher, and starting the activity is
                        // switched back to Main.
                        val chat = App.roomDb.getChatDao().getChatByKey(uid)
                        withContext(Dispatchers.Main) {
                            // A stored chat that has a session opens by its row id; otherwise the
                            // chat is opened by the extension's userId.
                            chat?.sessionId?.let { _ ->
                                ChatActivity.startChat(context, chat.id)
                            } ?: run {
                                ChatActivity.openChatWithExtension(context, uid)
                            }
                        }
                    }
                }
            }
        }

        return menuItem
    }

    fun viewParticipant(context: Context, item: ParticipantItem) : ContextMenuItem {
        val menuItem = ContextMenuItem(context.getString(R.string.chat_participant_view, item.name))
        menuItem.clickListener = object : ContextMenuItem.ClickListener {
            override fun onClick(view: View) {
                // name must be non-null even though its value is unused, and nothing opens when
                // the extension lookup returns null.
                item.username?.let { uExt ->
                    item.name?.let { _ ->
                        App.getInstance().getExtensionById(uExt)?.let { ext ->
                            context.startActivity(ExtensionInfoActivity.newIntent(context, ext))
                        }
                    }
                }
            }
        }

        return menuItem
    }

    /**
     * This is the second confirmation for "delete for myself". Builder.show() both creates and
     * displays the dialog.
     */
    private fun showDeleteForMyselfDialog(context: Context, sessionId: String, messageUid: String) {
        AlertDialog.Builder(context, R.style.AlertDialog)
            .setTitle(R.string.delete_for_myself)
            .setMessage(context.getString(R.string.delete_for_myself_confirmation))
            .setNegativeButton(R.string.cancel, DialogDismissListener)
            .setPositiveButton(R.string.delete
            ) { _, _ ->
                postDeleteChatMessage(sessionId, messageUid, false)
            }
            .show()
    }

    /**
     * The event takes the message uid before the session id, the reverse order of this helper's
     * parameters.
     */
    private fun postDeleteChatMessage(sessionId: String, messageUid: String, forEveryone: Boolean) {
        EventBus.getDefault().post(PwEvents.DeleteChatMessage(messageUid, sessionId, forEveryone))
    }
}
