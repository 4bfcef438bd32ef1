/*
 * Keeps the local Room chat store in step with the server and with live chat events, from a single
 * shared instance obtained through getInstance. Input arrives from several places: push
 * notifications (handleChatNotification), live events, pending-job and fetch-job responses, and a
 * zipped backup file (downloadChatBackup). Most public entry points move their work onto the app's
 * disk-IO executor, and the private helpers then write Room rows. Paging runs through FetchJob
 * rows: processFetchedChatMessage queues them, handleFetchedMessages continues or deletes them,
 * and FetchChatMessagesFromPendingJob is posted to ask for the next page. Results leave through
 * EventBus posts (delivered and seen receipts, UI notifications) or NotificationHelper, and the
 * pendingMessageIds, syncing and chatsLoaded fields are shared across these paths.
 */
package com.zenvavan.glocomgo.ui.chat;

import android.content.Context;
import android.text.TextUtils;

import androidx.work.WorkManager;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.network.ApiClient;
import com.zenvavan.glocomgo.pw.PwService;
import com.zenvavan.glocomgo.pw.events.CarbonCopyEvent;
import com.zenvavan.glocomgo.pw.events.CarbonSeenEvent;
import com.zenvavan.glocomgo.pw.events.ChatDeliveredEvent;
import com.zenvavan.glocomgo.pw.events.ChatRawEvent;
import com.zenvavan.glocomgo.pw.events.ChatSeenEvent;
import com.zenvavan.glocomgo.pw.events.ChatSentEvent;
import com.zenvavan.glocomgo.pw.events.ChatSessionsEvent;
import com.zenvavan.glocomgo.pw.events.GroupCreatedEvent;
import com.zenvavan.glocomgo.pw.events.GroupRenamedEvent;
import com.zenvavan.glocomgo.pw.events.ChatListDeliveredEvent;
import com.zenvavan.glocomgo.pw.events.MessageIdsRequest;
import com.zenvavan.glocomgo.pw.events.MessageReceivedEvent;
import com.zenvavan.glocomgo.pw.events.ParticipantAddedEvent;
import com.zenvavan.glocomgo.pw.events.ParticipantJoinedEvent;
import com.zenvavan.glocomgo.pw.events.ParticipantKickedEvent;
import com.zenvavan.glocomgo.pw.events.ParticipantLeftEvent;
import com.zenvavan.glocomgo.pw.events.SessionEvent;
import com.zenvavan.glocomgo.pw.events.PinnedMessageEvent;
import com.zenvavan.glocomgo.pw.events.SessionCreatedEvent;
import com.zenvavan.glocomgo.pw.events.ChatSessionUnread;
import com.zenvavan.glocomgo.pw.events.SessionMutedEvent;
import com.zenvavan.glocomgo.pw.events.UnpinMessageEvent;
import com.zenvavan.glocomgo.pw.model.BaseFetchedChatMessage;
import com.zenvavan.glocomgo.pw.model.EventFetchedChatMessage;
import com.zenvavan.glocomgo.pw.model.FetchChatMessagesResponse;
import com.zenvavan.glocomgo.pw.model.FileFetchedChatMessage;
import com.zenvavan.glocomgo.pw.model.FileFetchedChatMessageBody;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.pw.model.TextFetchedChatMessage;
import com.zenvavan.glocomgo.pw.model.TextFetchedChatMessageBody;
import com.zenvavan.glocomgo.roomdb.Chat;
import com.zenvavan.glocomgo.roomdb.ChatMessageDao2;
import com.zenvavan.glocomgo.roomdb.ChatLastMessage;
import com.zenvavan.glocomgo.roomdb.ChatMessage;
import com.zenvavan.glocomgo.roomdb.ChatParticipant;
import com.zenvavan.glocomgo.roomdb.ChatPinnedMessage;
import com.zenvavan.glocomgo.roomdb.Extension;
import com.zenvavan.glocomgo.roomdb.FetchJob;
import com.zenvavan.glocomgo.roomdb.MessageDao;
import com.zenvavan.glocomgo.roomdb.RoomDb;
import com.zenvavan.glocomgo.service.NotificationHelper;
import com.zenvavan.glocomgo.utils.AppUtils;
import com.zenvavan.glocomgo.utils.GroupChatIconUtils;
import com.zenvavan.glocomgo.utils.Logger;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * Callers reach the one shared instance through getInstance; the worker runnables call back into
 * it through ChatSyncManager.this or getInstance.
 */
public class ChatSyncManager {
    public static final String TAG = "b1";
    /**
     * Created lazily by the synchronized getInstance; createGroupChat reads this field directly,
     * so it relies on getInstance having run first.
     */
    private static ChatSyncManager instance;
    /**
     * Set from outside through setChatsLoaded; createGroupChat posts MyGroupChatCreated only while
     * this is true.
     */
    private boolean chatsLoaded = false;
    /**
     * Message ids taken from push payloads for sessions that are not yet stored (see
     * addPendingMessageId). handleFetchedMessages later looks up each fetched uid here to decide
     * whether it should raise a notification, and removes it once matched.
     */
    private List<String> pendingMessageIds = new ArrayList<>();
    /**
     * onMessageReceived uses this to drop the sender from the session's typing list once a live
     * message from them is stored.
     */
    public TypingUsersManager subscriptionManager = new TypingUsersManager();
    /**
     * Switched on by downloadChatBackup before the import. onMessageReceived, onMessageSynced and
     * onMessageSent read it to choose between a plain write and a dirty write.
     */
    private boolean syncing = false;

    /**
     * Applies a list of server-side deletions to one chat. For each id that exists locally it:
     * lowers the unread count, removes the downloaded file or cancels its transfer work, and then
     * deletes the row or flags it. It also clears the pin if the deleted message was pinned,
     * rebuilds the chat preview if the deleted message was the last one, and removes the message
     * from any shown notification.
     */
    private void handleDeletedMessageIds(Chat chat, List<String> messageIds, boolean hardDelete) {
        ChatPinnedMessage pinnedMessage;
        // The pinned record is loaded once before the loop and only when the chat says it has a
        // pin; a null here turns off the pin check for every id.
        if (chat.pinnedMsgEventUid != null) {
            pinnedMessage = App.getInstance().roomDb.getPinnedMessageDao().getByEventUid(chat.sessionId);
        } else {
            pinnedMessage = null;
        }
        NotificationHelper notificationHelper = NotificationHelper.getInstance(App.getInstance());
        for (String messageId : messageIds) {
            ChatMessage message = App.getInstance().roomDb.getMessageDao().findById(messageId);
            if (message != null) {
                if (!message.outgoing) {
                    // Only incoming messages still in "delivered" state were counted as unread, so
                    // only they decrement. The unread > 0 test reads the value on the passed Chat
                    // object, which decrementUnread does not refresh.
                    if (message.status.equals("delivered") && chat.unread > 0) {
                        App.getInstance().roomDb.getChatDao().decrementUnread(chat.id);
                    }
                    // A non-empty fileUrl on a file message is treated as a local path and the
                    // file is deleted. Any exception is logged so that the row deletion below
                    // still happens.
                    if (Objects.equals(message.type, "file") && !TextUtils.isEmpty(message.fileUrl)) {
                        try {
                            File file = new File(message.fileUrl);
                            if (file.exists()) {
                                file.delete();
                            }
                        } catch (Exception e) {
                            Logger.error(TAG, e.getMessage());
                        }
                    }
                    // An empty fileUrl means nothing was saved yet, so any WorkManager job tagged
                    // with the message uid is cancelled instead.
                    if (Objects.equals(message.type, "file") && TextUtils.isEmpty(message.fileUrl)) {
                        WorkManager.getInstance(App.getInstance()).cancelAllWorkByTag(message.uid);
                    }
                }
                // hardDelete chooses deleteById; the backup import and processFetchedChatMessage
                // both pass false, so their deletions go through markDeleted.
                if (hardDelete) {
                    App.getInstance().roomDb.getMessageDao().deleteById(messageId);
                } else {
                    App.getInstance().roomDb.getMessageDao().markDeleted(messageId);
                }
            }
            // This runs whether or not the message was found locally, so a pin pointing at an
            // unknown id is still cleared.
            if (pinnedMessage != null && Objects.equals(pinnedMessage.msgUid, messageId)) {
                clearPinnedMessage(chat.sessionId);
            }
            // When the deleted id was the chat's last message, the cached preview row is always
            // dropped. It is then replaced by the result of findPending(chat.id), or set to null
            // when that returns nothing.
            String lastMsgId = chat.lastMsgId;
            if (lastMsgId != null && Objects.equals(lastMsgId, messageId)) {
                ChatMessage latestMessage = App.getInstance().roomDb.getMessageDao().findPending(chat.id);
                if (latestMessage != null) {
                    App.getInstance().roomDb.getLastMessageDao().deleteById(chat.id);
                    App.getInstance().roomDb.getChatDao().saveMessageIfNewer(latestMessage.toLastMessage(), chat.id, chat.sessionId);
                } else {
                    App.getInstance().roomDb.getLastMessageDao().deleteById(chat.id);
                    App.getInstance().roomDb.getChatDao().updateLastMessage(chat.id, null);
                }
            }
            // The notification entry is removed for every id, including ids that had no local row.
            notificationHelper.removeChatMessage(chat, messageId);
        }
    }

    /**
     * Turns one page of fetched server messages into ChatMessage rows and saves them. Along the
     * way it collects incoming "sent" ids for one batched delivered receipt, picks which messages
     * to notify, and updates the FetchJob that requested the page. A null fetchJob is the
     * backup-import case: the chat preview is merged here instead, and no job bookkeeping is done.
     */
    private void handleFetchedMessages(Chat chat, FetchJob fetchJob, List<BaseFetchedChatMessage> fetchedMessages) {
        // Without a job, jobType defaults to 2, so buildEventMessage applies its participant and
        // group-state side effects during backup import too.
        int jobType = fetchJob != null ? fetchJob.getType() : 2;
        List<ChatMessage> messages = new ArrayList<>();
        List<ChatMessage> notifyMessages = new ArrayList<>();
        List<String> deliveredIds = new ArrayList<>();
        Iterator<BaseFetchedChatMessage> iterator = fetchedMessages.iterator();
        // latestTimestamp ends as the newest sentTimestamp among the acknowledged messages; it
        // stays 0 only when deliveredIds is empty, and then nothing is posted.
        long latestTimestamp = 0L;
        // Used only by type 1 jobs: it turns true once the page contains the job's stored
        // lastMessageId, and that stops further paging.
        boolean anchorReached = false;
        while (iterator.hasNext()) {
            BaseFetchedChatMessage next = iterator.next();
            ChatMessage chatMessage;
            // Dispatch is on the type string: "text", "event" and "file" build a ChatMessage, and
            // any other type yields null and is dropped from the page.
            if (next.getType().equals("text")) {
                TextFetchedChatMessage textMessage = (TextFetchedChatMessage) next;
                TextFetchedChatMessageBody body = textMessage.getBody();
                // outgoing is true exactly when the sender equals the logged-in user id; status
                // comes unchanged from the server body.
                chatMessage = new ChatMessage(textMessage.getUid(), chat.id, textMessage.getSessionId(), body.getContent(),
                        App.getInstance().profile.getUserId().equals(body.getFrom()), body.getStatus(),
                        textMessage.getTimestamp(), body.getFrom(), textMessage.getType(), null);
                chatMessage.deleted = body.isDeleted();
                // An incoming message still in "sent" state has not been acknowledged yet, so its
                // uid is queued for the delivered receipt. Example: incoming sent messages at 100
                // and 250 give deliveredIds of both uids and latestTimestamp 250.
                if (!chatMessage.outgoing && chatMessage.status.equals("sent")) {
                    deliveredIds.add(chatMessage.uid);
                    if (chatMessage.sentTimestamp > latestTimestamp) {
                        latestTimestamp = chatMessage.sentTimestamp;
                    }
                }
            } else if (next.getType().equals("event")) {
                chatMessage = buildEventMessage(chat, (EventFetchedChatMessage) next, jobType);
                // buildEventMessage always builds events with outgoing false, so every event in
                // "sent" state is acknowledged. Events caused by the current user were switched to
                // "seen" there and are skipped here.
                if (chatMessage != null && chatMessage.status.equals("sent")) {
                    deliveredIds.add(chatMessage.uid);
                    if (chatMessage.sentTimestamp > latestTimestamp) {
                        latestTimestamp = chatMessage.sentTimestamp;
                    }
                }
            } else if (!next.getType().equals("file")) {
                chatMessage = null;
            } else {
                FileFetchedChatMessage fileMessage = (FileFetchedChatMessage) next;
                FileFetchedChatMessageBody body = fileMessage.getBody();
                chatMessage = new ChatMessage(fileMessage.getUid(), chat.id, fileMessage.getSessionId(), body.getContent(),
                        App.getInstance().profile.getUserId().equals(body.getFrom()), body.getStatus(),
                        fileMessage.getTimestamp(), body.getFrom(), fileMessage.getType(), null);
                chatMessage.deleted = body.isDeleted();
                if (!chatMessage.outgoing && chatMessage.status.equals("sent")) {
                    deliveredIds.add(chatMessage.uid);
                    if (chatMessage.sentTimestamp > latestTimestamp) {
                        latestTimestamp = chatMessage.sentTimestamp;
                    }
                }
            }
            if (chatMessage != null) {
                messages.add(chatMessage);
                // A message is notified only if the chat has unread messages, the message is not
                // seen, and its id arrived earlier through a push. Removing the id means each
                // pushed id notifies at most once.
                if (chat.unread > 0 && !chatMessage.status.equals("seen") && getPendingMessageIds().contains(chatMessage.uid)) {
                    getPendingMessageIds().remove(chatMessage.uid);
                    notifyMessages.add(chatMessage);
                }
                // For type 1 jobs this checks each stored uid against the job's saved anchor, and
                // only until the first match.
                if (fetchJob != null && fetchJob.getType() == 1 && !anchorReached && !TextUtils.isEmpty(fetchJob.getLastMessageId())
                        && fetchJob.getLastMessageId().equals(chatMessage.uid)) {
                    anchorReached = true;
                }
            }
        }
        long savedCount;
        // The count returned by insertMessages is used only in the log lines below.
        if (!messages.isEmpty()) {
            savedCount = App.getInstance().roomDb.getMessageDao().insertMessages(messages);
            // Backup import only: the last element of the list is taken as the newest message and
            // merged into the chat preview, unless the stored preview is newer. Example: a stored
            // preview at 500 and a fetched newest at 400 leave the preview unchanged.
            if (fetchJob == null) {
                ChatLastMessage lastMessage = null;
                if (chat.lastMsgId != null) {
                    lastMessage = App.getInstance().roomDb.getLastMessageDao().findLatestBySession(chat.lastMsgId);
                }
                ChatMessage newestMessage = messages.get(messages.size() - 1);
                if (lastMessage == null || lastMessage.sentTimestamp <= newestMessage.sentTimestamp) {
                    App.getInstance().roomDb.getChatDao().mergeMessage(newestMessage.toLastMessage(), chat);
                }
            }
        } else {
            savedCount = 0L;
        }
        if (!notifyMessages.isEmpty()) {
            // notify at most the five most recent messages
            List<ChatMessage> recentMessages = notifyMessages.size() > 5
                    ? notifyMessages.subList(notifyMessages.size() - 5, notifyMessages.size())
                    : notifyMessages;
            // Example: 8 candidates give subList(3, 8), the last five. One-to-one chats ("chat")
            // post NewChatMessageNotify. Other chat types notify only when fromRecord can read the
            // row as a ParticipantAddedEvent; other group messages are not notified here.
            for (ChatMessage chatMessage : recentMessages) {
                if (chat.type.equals("chat")) {
                    EventBus.getDefault().post(new PwEvents.NewChatMessageNotify(chat, chatMessage));
                    continue;
                }
                ParticipantAddedEvent addedEvent = ParticipantAddedEvent.fromRecord(chatMessage);
                if (addedEvent != null) {
                    notifyGroupAdded(addedEvent, chat);
                }
            }
        }
        // One SendListDelivered per page carries every queued uid together with the newest of
        // their timestamps.
        if (!deliveredIds.isEmpty()) {
            PwEvents.SendListDelivered delivered = new PwEvents.SendListDelivered(chat.sessionId, deliveredIds, latestTimestamp);
            EventBus.getDefault().post(delivered);
        }
        // A page of exactly 20 counts as full, so more may follow. Type 2 jobs continue on any
        // full page and store the page's last uid. Type 1 jobs continue only while their anchor is
        // unseen and set, and store the page's first uid. Otherwise the job row is deleted.
        // Example: a type 1 page of 20 without the anchor continues; a page of 13 ends the job.
        if (fetchJob != null) {
            if (!messages.isEmpty() && messages.size() == 20
                    && (fetchJob.getType() == 2 || fetchJob.getType() == 1 && !anchorReached && !TextUtils.isEmpty(fetchJob.getLastMessageId()))) {
                if (fetchJob.getType() == 2) {
                    fetchJob.setLastMessageId(messages.get(messages.size() - 1).uid);
                    // Type 2 keeps the same job object and writes it back through insertRecord
                    // with the new lastMessageId.
                    App.roomDb.getFetchJobDao().insertRecord(fetchJob);
                } else {
                    fetchJob.setLastMessageId(messages.get(0).uid);
                    // Type 1 deletes the row and inserts a replacement built with the
                    // four-argument constructor, which is not given the old job id.
                    App.roomDb.getFetchJobDao().deleteById(fetchJob.getId());
                    App.roomDb.getFetchJobDao().insertRow(new FetchJob(fetchJob.getChatId(), fetchJob.getType(), fetchJob.getAnchorMsgId(), fetchJob.getLastMessageId()));
                }
                Logger.debug(TAG, "handleFetchedMessagesFromJob: job updated. continue fetch. Saved " + savedCount);
            } else {
                Logger.debug(TAG, "handleFetchedMessagesFromJob: job finished and deleted. Saved " + savedCount);
                App.roomDb.getFetchJobDao().deleteById(fetchJob.getId());
            }
        }
    }

    /**
     * Builds a GroupCreatedEvent from a push payload and hands it to createGroupChat, which does
     * the work on the disk-IO executor. The keys timestamp, name, participant_count, session_id
     * and admin must all be present, because Gson's get returns null for a missing key and the
     * getAs call then throws.
     */
    private void handleGroupCreatedEvent(String sessionId, JsonObject jsonObject) {
        Logger.info(TAG, "CHAT_EVENT_GROUP_CREATED: ");
        GroupCreatedEvent groupCreatedEvent = new GroupCreatedEvent(sessionId, jsonObject.get("timestamp").getAsLong(),
                jsonObject.get("name").getAsString(), jsonObject.get("participant_count").getAsInt(),
                jsonObject.get("session_id").getAsString(), jsonObject.get("admin").getAsString());
        Logger.info(TAG, "GroupCreatedEvent: " + groupCreatedEvent);
        createGroupChat(groupCreatedEvent);
    }

    /**
     * Prefers "msg_id" and falls back to "id"; a payload with neither adds nothing.
     * handleFetchedMessages later matches these ids against fetched uids.
     */
    private void addPendingMessageId(JsonObject jsonObject) {
        String messageId;
        if (jsonObject.has("msg_id")) {
            messageId = jsonObject.get("msg_id").getAsString();
        } else if (jsonObject.has("id")) {
            messageId = jsonObject.get("id").getAsString();
        } else {
            messageId = null;
        }
        if (messageId != null) {
            getPendingMessageIds().add(messageId);
        }
    }

    /**
     * Only muting clears the chat's notifications; an unmute leaves them in place.
     */
    private void clearNotificationsIfMuted(Chat chat, SessionMutedEvent event) {
        if (event.getMuted()) {
            NotificationHelper.getInstance(App.getInstance()).clearChatNotifications(chat.sessionId, chat.id);
        }
    }

    /**
     * Turns a fetched "event" message into a ChatMessage of type "event" whose last column holds
     * the event JSON. The body must carry "event" and "status". With jobType 2 it also writes
     * participant rows and the group's active state; processFetchedChatMessage passes -1 to skip
     * those writes. The icon updates for joins and additions run whatever the jobType.
     */
    private ChatMessage buildEventMessage(Chat chat, EventFetchedChatMessage message, int jobType) {
        JsonObject body = message.getBody();
        String eventName = body.get("event").getAsString();
        String status = body.get("status").getAsString();
        ChatMessage chatMessage = null;
        if (eventName != null && status != null) {
            String eventJson;
            String sender;
            switch (eventName) {
                // The new icon count is the chat's stored count plus the joined list size, for
                // example 4 + 2 = 6; chat.participantCount itself is not changed here.
                case "participants_joined": {
                    sender = body.get("from").getAsString();
                    Type type = new TypeToken<List<String>>() {}.getType();
                    List<String> participants = App.getInstance().gson.fromJson(body.get("participants"), type);
                    GroupChatIconUtils groupChatIconUtils = GroupChatIconUtils.INSTANCE;
                    Context applicationContext = App.getInstance().getApplicationContext();
                    String sessionId = chat.sessionId;
                    int participantCount = chat.participantCount;
                    int newCount = participantCount + participants.size();
                    groupChatIconUtils.updateGroupParticipants(applicationContext, sessionId, participantCount, newCount,
                            App.getInstance().roomDb.getGroupChatIconDao(), App.getInstance().profile, true);
                    ParticipantJoinedEvent joinedEvent = new ParticipantJoinedEvent(chat.sessionId, participants, sender, message.getUid(), message.getTimestamp());
                    // Only jobType 2 inserts a participant row for each joined user, and only for
                    // users not already present.
                    if (jobType == 2) {
                        for (String participant : joinedEvent.getParticipants()) {
                            insertParticipantIfAbsent(chat, participant);
                        }
                    }
                    eventJson = joinedEvent.toJson();
                    break;
                }
                // For a kick, sender is the kicked user. When that user is the current user and
                // jobType is 2, the group is marked inactive, saved, and its icon is left. The
                // participant row is then removed.
                case "participant_kicked": {
                    sender = body.get("participant").getAsString();
                    ParticipantKickedEvent kickedEvent = new ParticipantKickedEvent(chat.sessionId, sender, message.getUid(), message.getTimestamp());
                    if (jobType == 2) {
                        if (kickedEvent.getParticipant().equals(App.getInstance().profile.getUserId())) {
                            chat.groupActive = false;
                            App.getInstance().roomDb.getChatDao().updateChat(chat);
                            GroupChatIconUtils groupChatIconUtils = GroupChatIconUtils.INSTANCE;
                            Context applicationContext = App.getInstance().getApplicationContext();
                            String sessionId = chat.sessionId;
                            groupChatIconUtils.leaveGroup(applicationContext, sessionId, App.getInstance().roomDb.getGroupChatIconDao(), false);
                        }
                        App.getInstance().roomDb.getParticipantDao().deleteBySessionAndUser(kickedEvent.getSessionId(), kickedEvent.getParticipant());
                    }
                    eventJson = kickedEvent.toJson();
                    // An event caused by the current user is stored as "seen", so
                    // handleFetchedMessages neither acknowledges it nor counts it for
                    // notification.
                    if (sender != null && sender.equals(App.getInstance().profile.getUserId())) {
                        status = "seen";
                    }
                    break;
                }
                // participant_count here is an absolute value and goes to the icon as the new
                // count. With jobType 2 the group is reactivated and the current user's
                // participant row is ensured.
                case "added": {
                    sender = body.get("from").getAsString();
                    String name = body.get("name").getAsString();
                    int participantCount = body.get("participant_count").getAsInt();
                    GroupChatIconUtils groupChatIconUtils = GroupChatIconUtils.INSTANCE;
                    Context applicationContext = App.getInstance().getApplicationContext();
                    String sessionId = chat.sessionId;
                    int oldCount = chat.participantCount;
                    groupChatIconUtils.updateGroupParticipants(applicationContext, sessionId, oldCount, participantCount,
                            App.getInstance().roomDb.getGroupChatIconDao(), App.getInstance().profile, true);
                    ParticipantAddedEvent addedEvent = new ParticipantAddedEvent(chat.sessionId, sender, name, participantCount, message.getUid(), message.getTimestamp());
                    if (jobType == 2) {
                        chat.groupActive = true;
                        App.getInstance().roomDb.getChatDao().updateChat(chat);
                        insertParticipantIfAbsent(chat, App.getInstance().profile.getUserId());
                    }
                    eventJson = addedEvent.toJson();
                    break;
                }
                // participant_left reads the same "participant" field for both the leaving user
                // and the sender.
                case "participant_left": {
                    String participant = body.get("participant").getAsString();
                    sender = body.get("participant").getAsString();
                    ParticipantLeftEvent leftEvent = new ParticipantLeftEvent(chat.sessionId, participant, message.getUid(), message.getTimestamp());
                    if (jobType == 2) {
                        if (leftEvent.getParticipant().equals(App.getInstance().profile.getUserId())) {
                            chat.groupActive = false;
                            App.getInstance().roomDb.getChatDao().updateChat(chat);
                            GroupChatIconUtils groupChatIconUtils = GroupChatIconUtils.INSTANCE;
                            Context applicationContext = App.getInstance().getApplicationContext();
                            String sessionId = chat.sessionId;
                            groupChatIconUtils.leaveGroup(applicationContext, sessionId, App.getInstance().roomDb.getGroupChatIconDao(), false);
                        }
                        App.getInstance().roomDb.getParticipantDao().deleteBySessionAndUser(leftEvent.getSessionId(), leftEvent.getParticipant());
                    }
                    eventJson = leftEvent.toJson();
                    break;
                }
                // Only the user id is copied into a new PinnedMessageEvent before it is
                // serialised; the other fields keep their defaults.
                case "message_pinned": {
                    sender = body.get("user_id").getAsString();
                    PinnedMessageEvent pinnedEvent = new PinnedMessageEvent();
                    pinnedEvent.setUserId(sender);
                    eventJson = pinnedEvent.toJson();
                    if (sender != null && sender.equals(App.getInstance().profile.getUserId())) {
                        status = "seen";
                    }
                    break;
                }
                // The created event is serialised with a participant count of 0 and the chat's own
                // session id.
                case "group_created": {
                    String name = body.get("name").getAsString();
                    sender = body.get("admin").getAsString();
                    eventJson = new GroupCreatedEvent(message.getUid(), message.getTimestamp(), name, 0, chat.sessionId, sender).toJson();
                    break;
                }
                // The rename sender is not read from the body; the chat's stored admin is used,
                // and the JSON comes from toJsonFor(chat).
                case "group_renamed": {
                    sender = chat.admin;
                    String name = body.get("name").getAsString();
                    eventJson = new GroupRenamedEvent(name, chat.sessionId, message.getUid(), message.getTimestamp()).toJsonFor(chat);
                    break;
                }
                case "message_unpinned": {
                    sender = body.get("user_id").getAsString();
                    UnpinMessageEvent unpinEvent = new UnpinMessageEvent();
                    unpinEvent.setUserId(sender);
                    eventJson = unpinEvent.serialize();
                    if (sender != null && sender.equals(App.getInstance().profile.getUserId())) {
                        status = "seen";
                    }
                    break;
                }
                // Unknown event names are kept as raw JSON through ChatRawEvent, with no sender,
                // so they are still stored.
                default:
                    eventJson = new ChatRawEvent(message.getUid(), message.getBody()).toJson();
                    sender = null;
                    break;
            }
            // A message is built only when some branch produced JSON; its body text is null and
            // outgoing is false.
            if (eventJson != null) {
                chatMessage = new ChatMessage(message.getUid(), chat.id, chat.sessionId, null, false, status, message.getTimestamp(), sender, "event", eventJson);
            }
        }
        return chatMessage;
    }

    /**
     * Does nothing for an unknown session; otherwise it clears the chat's pin pointer first and
     * then deletes the session's pinned rows.
     */
    private void clearPinnedMessage(String sessionId) {
        if (App.getInstance().roomDb.getChatDao().getChatByUid(sessionId) == null) {
            return;
        }
        App.getInstance().roomDb.getChatDao().setPinnedMsgEventUid(sessionId, null);
        App.getInstance().roomDb.getPinnedMessageDao().deleteBySession(sessionId);
    }

    /**
     * Skips a kick notice whose id is already the chat's last message, because that event has
     * already been applied. Otherwise it hands the notice to the executor-based
     * onParticipantKicked.
     */
    private void onParticipantKickedNotice(Chat chat, ChatMessage chatMessage, String sessionId, JsonObject jsonObject) {
        if (Objects.equals(chat.lastMsgId, jsonObject.get("id").getAsString())) {
            return;
        }
        onParticipantKicked(new ParticipantKickedEvent(sessionId, jsonObject.get("participant").getAsString(),
                jsonObject.get("id").getAsString(), jsonObject.get("timestamp").getAsLong()));
    }

    /**
     * getIdBySessionAndUser returning 0 or less means there is no row yet. The method returns true
     * only when a new row was inserted with a positive id; it returns false when the row already
     * existed or the insert reported no id.
     */
    private boolean insertParticipantIfAbsent(Chat chat, String userId) {
        long count = App.getInstance().roomDb.getParticipantDao().getIdBySessionAndUser(chat.sessionId, userId);
        boolean inserted = false;
        if (count <= 0L) {
            ChatParticipant chatParticipant = new ChatParticipant();
            chatParticipant.chatId = chat.id;
            chatParticipant.sessionId = chat.sessionId;
            chatParticipant.userId = userId;
            if (App.getInstance().roomDb.getParticipantDao().insert(chatParticipant) > 0L) {
                inserted = true;
            }
        }
        return inserted;
    }

    /**
     * Posts a delivered receipt for one message; markDelivered only sets the extra delivered flag
     * on the event.
     */
    private void postDeliveredEvent(String sessionId, String messageId, long timestamp, boolean markDelivered) {
        PwEvents.SendDelivered delivered = new PwEvents.SendDelivered(sessionId, messageId, timestamp);
        if (markDelivered) {
            delivered.setDelivered(true);
        }
        EventBus.getDefault().post(delivered);
    }

    /**
     * Every local event write in this class acknowledges through this method, so it always sets
     * the flag; onMessageReceived builds its own receipt without it.
     */
    private void postEventDelivered(String sessionId, String messageId, long timestamp) {
        postDeliveredEvent(sessionId, messageId, timestamp, true);
    }

    /**
     * Notification pattern shared with the rename and added helpers: when any EventBus subscriber
     * exists for NewGroupChatEventNotify, the event is posted to it; otherwise NotificationHelper
     * shows a system notification. An unknown admin gives an empty name.
     */
    private void notifyNewGroup(GroupCreatedEvent groupCreatedEvent, Chat chat) {
        JsonObject jsonObject = App.getInstance().gson.fromJson(groupCreatedEvent.toJson(), JsonObject.class);
        Extension admin = App.getInstance().roomDb.getExtensionDao().findByUserId(groupCreatedEvent.getAdmin());
        String text = GroupCreatedEvent.formatGroupCreated(jsonObject, admin != null ? admin.getName() : "");
        if (EventBus.getDefault().hasSubscriberForEvent(PwEvents.NewGroupChatEventNotify.class)) {
            EventBus.getDefault().post(new PwEvents.NewGroupChatEventNotify(chat, text, groupCreatedEvent.getTimestamp()));
        } else {
            NotificationHelper.getInstance(App.getInstance()).showChatMessageNotification(chat, text, groupCreatedEvent.getTimestamp(), false);
        }
    }

    /**
     * The admin name comes from the chat's stored admin, not from the rename event.
     */
    private void notifyGroupRenamed(GroupRenamedEvent groupRenamedEvent, Chat chat) {
        Extension admin = App.getInstance().roomDb.getExtensionDao().findByUserId(chat.admin);
        String adminName = admin != null ? admin.getName() : "";
        String text = GroupRenamedEvent.formatGroupRenamed(App.getInstance().gson.fromJson(groupRenamedEvent.toJsonFor(chat), JsonObject.class), adminName);
        if (EventBus.getDefault().hasSubscriberForEvent(PwEvents.NewGroupChatEventNotify.class)) {
            EventBus.getDefault().post(new PwEvents.NewGroupChatEventNotify(chat, text, groupRenamedEvent.getTimestamp()));
        } else {
            NotificationHelper.getInstance(App.getInstance()).showChatMessageNotification(chat, text, groupRenamedEvent.getTimestamp(), false);
        }
    }

    /**
     * Also called from handleFetchedMessages for fetched "added" records, not only for live
     * events.
     */
    private void notifyGroupAdded(ParticipantAddedEvent addedEvent, Chat chat) {
        JsonObject jsonObject = App.getInstance().gson.fromJson(addedEvent.toJson(), JsonObject.class);
        Extension from = App.getInstance().roomDb.getExtensionDao().findByUserId(addedEvent.getFrom());
        String text = ParticipantAddedEvent.describe(jsonObject, from != null ? from.getName() : "");
        if (EventBus.getDefault().hasSubscriberForEvent(PwEvents.NewGroupChatEventNotify.class)) {
            EventBus.getDefault().post(new PwEvents.NewGroupChatEventNotify(chat, text, addedEvent.getTimestamp()));
        } else {
            NotificationHelper.getInstance(App.getInstance()).showChatMessageNotification(chat, text, addedEvent.getTimestamp(), false);
        }
    }

    /**
     * Unlike the created, renamed and added helpers, this one always posts to EventBus and has no
     * system-notification fallback; notifyParticipantLeft works the same way.
     */
    private void notifyParticipantsJoined(ParticipantJoinedEvent joinedEvent, Chat chat) {
        JsonObject jsonObject = App.getInstance().gson.fromJson(joinedEvent.toJson(), JsonObject.class);
        Extension from = App.getInstance().roomDb.getExtensionDao().findByUserId(joinedEvent.getFrom());
        String text = ParticipantJoinedEvent.describe(jsonObject, from != null ? from.getName() : "");
        EventBus.getDefault().post(new PwEvents.NewGroupChatEventNotify(chat, text, joinedEvent.getTimestamp()));
    }

    /**
     * With an EventBus subscriber, the kick is posted with handled set to isSelf. Without one, a
     * push notification is shown, but only when the current user was the one kicked.
     */
    private void showParticipantKickedNotification(ParticipantKickedEvent kickedEvent, Chat chat, boolean isSelf) {
        Logger.info(TAG, "showParticipantKickedNotification: ");
        JsonObject jsonObject = App.getInstance().gson.fromJson(kickedEvent.toJson(), JsonObject.class);
        Extension participant = App.getInstance().roomDb.getExtensionDao().findByUserId(kickedEvent.getParticipant());
        String name = participant != null ? participant.getName() : "";
        if (EventBus.getDefault().hasSubscriberForEvent(PwEvents.NewGroupChatEventNotify.class)) {
            showKickedNotificationForSubscribers(kickedEvent, chat, isSelf, ParticipantKickedEvent.describe(jsonObject, name));
        } else {
            showKickedPushNotification(kickedEvent, chat, isSelf);
        }
    }

    private void showKickedNotificationForSubscribers(ParticipantKickedEvent kickedEvent, Chat chat, boolean isSelf, String text) {
        Logger.info(TAG, "showParticipantKickedNotificationWhenHasSubscribers: ");
        PwEvents.NewGroupChatEventNotify newGroupChatEventNotify = new PwEvents.NewGroupChatEventNotify(chat, text, kickedEvent.getTimestamp());
        newGroupChatEventNotify.setHandled(isSelf);
        EventBus.getDefault().post(newGroupChatEventNotify);
    }

    private void showKickedPushNotification(ParticipantKickedEvent kickedEvent, Chat chat, boolean isSelf) {
        Logger.info(TAG, "showParticipantKickedPushNotification: ");
        if (!isSelf) {
            return;
        }
        String text = ParticipantKickedEvent.describeKick(chat);
        NotificationHelper.getInstance(App.getInstance()).showChatMessageNotification(chat, text, kickedEvent.getTimestamp(), true);
    }

    private void notifyParticipantLeft(ParticipantLeftEvent leftEvent, Chat chat) {
        JsonObject jsonObject = App.getInstance().gson.fromJson(leftEvent.toJson(), JsonObject.class);
        Extension participant = App.getInstance().roomDb.getExtensionDao().findByUserId(leftEvent.getParticipant());
        String text = ParticipantLeftEvent.describe(jsonObject, participant != null ? participant.getName() : "");
        EventBus.getDefault().post(new PwEvents.NewGroupChatEventNotify(chat, text, leftEvent.getTimestamp()));
    }

    /**
     * Copies the "content.json" entry of a zip stream into a new cache file and returns its path.
     * It returns null when no such entry exists or when an IOException occurs. Only the first
     * matching entry is copied, in 1 KB chunks.
     */
    private String extractChatJsonFromZip(InputStream inputStream) {
        try {
            ZipInputStream zipInputStream = new ZipInputStream(inputStream);
            byte[] buffer = new byte[1024];
            String path;
            while (true) {
                ZipEntry nextEntry = zipInputStream.getNextEntry();
                if (nextEntry == null) {
                    path = null;
                    break;
                }
                String name = nextEntry.getName();
                // Entries with a null name are not skipped by this test, so they are treated like
                // a match.
                if (name != null && !name.equals("content.json")) {
                    continue;
                }
                // The file name is unique per millisecond of wall-clock time; downloadChatBackup
                // deletes the file after a successful import.
                String fileName = "chat_" + System.currentTimeMillis() + ".json";
                path = App.getInstance().getApplicationContext().getCacheDir() + "/" + fileName;
                FileOutputStream fileOutputStream = new FileOutputStream(path);
                while (true) {
                    int read = zipInputStream.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    fileOutputStream.write(buffer, 0, read);
                }
                fileOutputStream.close();
                zipInputStream.closeEntry();
                break;
            }
            zipInputStream.close();
            return path;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Deletions for a session that has no local chat are dropped silently.
     */
    private void deleteMessagesFromSession(MessageIdsRequest messageIdsRequest, boolean hardDelete) {
        Chat chat = App.getInstance().roomDb.getChatDao().getChatByUid(messageIdsRequest.getSessionId());
        if (chat == null) {
            return;
        }
        handleDeletedMessageIds(chat, messageIdsRequest.getMsgIds(), hardDelete);
    }

    private void queueParticipantKicked(ParticipantKickedEvent kickedEvent) {
        applyParticipantKicked(kickedEvent);
    }

    private void handleSessionMuted(SessionMutedEvent event) {
        applySessionMuted(event);
    }

    /**
     * Stores the pinned entity, points the chat at its event uid, and adds the pin as a
     * "delivered" event message. It then acknowledges the event, merges it into the chat preview
     * and recomputes unread. Nothing happens for an unknown session.
     */
    private void processPinnedMessage(PinnedMessageEvent pinnedEvent) {
        ChatPinnedMessage pinnedMessage = pinnedEvent.toEntity();
        if (pinnedEvent != null) {
            Chat chat = App.getInstance().roomDb.getChatDao().getChatByUid(pinnedEvent.getSessionId());
            if (chat == null) {
                return;
            }
            App.getInstance().roomDb.getPinnedMessageDao().insert(pinnedMessage);
            App.getInstance().roomDb.getChatDao().setPinnedMsgEventUid(pinnedEvent.getSessionId(), pinnedMessage.eventUid);
            ChatMessage chatMessage = new ChatMessage(pinnedEvent.getMessageId(), chat.id, chat.sessionId, null, false, "delivered",
                    pinnedEvent.getTimestamp(), pinnedEvent.getUserId(), "event", pinnedEvent.toJson());
            postEventDelivered(pinnedEvent.getSessionId(), pinnedEvent.getMessageId(), pinnedEvent.getTimestamp());
            App.getInstance().roomDb.getMessageDao().insert(chatMessage);
            App.getInstance().roomDb.getChatDao().mergeMessage(chatMessage.toLastMessage(), chat);
            App.getInstance().roomDb.getChatDao().updateUnreadCount(chat.id);
        }
    }

    private void handlePinnedMessageDeleted(SessionEvent event) {
        clearPinnedMessage(event.getSessionId());
    }

    /**
     * Same order as pinning: the unpin event is stored as a delivered message and acknowledged,
     * then the pin pointer and pinned rows are cleared, and the preview and unread count are
     * refreshed.
     */
    private void processUnpinnedEvent(UnpinMessageEvent unpinMessageEvent) {
        Chat chat = App.getInstance().roomDb.getChatDao().getChatByUid(unpinMessageEvent.getSessionId());
        if (chat == null) {
            return;
        }
        ChatMessage chatMessage = new ChatMessage(unpinMessageEvent.getId(), chat.id, chat.sessionId, null, false, "delivered",
                unpinMessageEvent.getTimestamp(), unpinMessageEvent.getUserId(), "event", unpinMessageEvent.serialize());
        postEventDelivered(unpinMessageEvent.getSessionId(), unpinMessageEvent.getId(), unpinMessageEvent.getTimestamp());
        App.getInstance().roomDb.getMessageDao().insert(chatMessage);
        App.getInstance().roomDb.getChatDao().setPinnedMsgEventUid(unpinMessageEvent.getSessionId(), null);
        App.getInstance().roomDb.getPinnedMessageDao().deleteBySession(unpinMessageEvent.getSessionId());
        App.getInstance().roomDb.getChatDao().mergeMessage(chatMessage.toLastMessage(), chat);
        App.getInstance().roomDb.getChatDao().updateUnreadCount(chat.id);
    }

    /**
     * Removes a chat and every row tied to it: fetch jobs, messages, the cached last message,
     * last-seen data, participants and pins. It also clears its notifications and releases its
     * group icon. The chat row is deleted first, and the loaded Chat object still supplies the
     * keys for the later deletes. An unknown session is a no-op.
     */
    private void deleteChatSession(String sessionId) {
        Chat chat = App.getInstance().roomDb.getChatDao().getChatByUid(sessionId);
        if (chat == null) {
            return;
        }
        App.getInstance().roomDb.getChatDao().deleteChat(chat.sessionId);
        NotificationHelper.getInstance(App.getInstance()).clearChatNotifications(chat.sessionId, chat.id);
        App.getInstance().roomDb.getFetchJobDao().deleteByKey(chat.sessionId);
        App.getInstance().roomDb.getMessageDao().deleteByChat(chat.id);
        App.getInstance().roomDb.getLastMessageDao().deleteById(chat.id);
        App.getInstance().roomDb.getChatLastSeenDao().deleteBySessionId(chat.sessionId);
        App.getInstance().roomDb.getParticipantDao().deleteBySession(chat.sessionId);
        App.getInstance().roomDb.getPinnedMessageDao().deleteBySession(chat.sessionId);
        GroupChatIconUtils groupChatIconUtils = GroupChatIconUtils.INSTANCE;
        Context applicationContext = App.getInstance().getApplicationContext();
        groupChatIconUtils.leaveGroup(applicationContext, sessionId, App.getInstance().roomDb.getGroupChatIconDao(), true);
    }

    /**
     * Ignores a null event, an empty session id and an unknown chat before writing the muted flag.
     */
    private void applySessionMuted(SessionMutedEvent event) {
        if (event != null && !TextUtils.isEmpty(event.getSessionId())) {
            Chat chat = App.getInstance().roomDb.getChatDao().getChatByUid(event.getSessionId());
            if (chat != null) {
                App.getInstance().roomDb.getChatDao().setMuted(event.getSessionId(), event.getMuted());
                clearNotificationsIfMuted(chat, event);
            }
        }
    }

    /**
     * presenceObservable and chatObservable may be null while no UI has created them, so both
     * setters check first.
     */
    private void stopPresenceLoading() {
        if (App.getInstance().presenceObservable != null) {
            App.getInstance().presenceObservable.setLoading(false);
        }
    }

    private void setChatLoading(boolean loading) {
        if (App.getInstance().chatObservable != null) {
            App.getInstance().chatObservable.setLoading(loading);
        }
    }

    /**
     * Lazy singleton; synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized ChatSyncManager getInstance() {
        if (instance == null) {
            instance = new ChatSyncManager();
        }
        return instance;
    }

    /**
     * Replays a backup file into Room. For each session it finds the existing chat, soft-deletes
     * the listed ids, copies every field from the backup, and then inserts or updates the row.
     * Fetched messages go through handleFetchedMessages with no job, and deleted sessions are
     * removed last. The first failed insert throws and stops the rest of the import.
     */
    private void importChatsFromBackup(ChatFileSyncResponseContent content) throws Exception {
        RoomDb roomDb = App.getInstance().roomDb;
        List<ChatBackupItem> sessions = content.sessions;
        if (sessions != null) {
            for (ChatBackupItem item : sessions) {
                Chat chat;
                // One-to-one chats are matched on session id plus remote; every other type is
                // matched on session id alone.
                if (item.getType().equals("chat")) {
                    chat = roomDb.getChatDao().findChat(item.getSessionId(), item.getRemote());
                } else {
                    chat = roomDb.getChatDao().getChatByUid(item.getSessionId());
                }
                boolean exists = false;
                if (chat != null) {
                    List<String> deletedIds = item.getDeletedIds();
                    if (deletedIds != null && !deletedIds.isEmpty()) {
                        handleDeletedMessageIds(chat, deletedIds, false);
                    }
                    exists = true;
                } else {
                    chat = new Chat();
                }
                chat.sessionId = item.getSessionId();
                chat.type = item.getType();
                chat.unread = item.getUnread();
                chat.remote = item.getRemote();
                chat.draft = item.getDraft();
                chat.pinnedTimestamp = item.getPinnedTimestamp();
                chat.markedUnread = item.isMarkedUnread();
                // Group settings are optional; without them the chat keeps its existing group
                // fields, or the defaults for a new Chat.
                ChatSettings settings = item.getSettings();
                if (settings != null) {
                    chat.groupActive = settings.isGroupActive();
                    chat.isMuted = settings.isMuted();
                    chat.groupName = settings.getGroupName();
                    chat.admin = settings.getAdmin();
                    chat.participantCount = settings.getParticipantCount();
                }
                PinnedMessageEvent pinned = item.getPinned();
                if (pinned != null) {
                    // The pin is re-inserted only when the backup's pinned message id differs from
                    // the stored pin pointer. A backup with no pin clears the pointer but leaves
                    // any pinned rows.
                    if (!Objects.equals(pinned.getMessageId(), chat.pinnedMsgEventUid)) {
                        ChatPinnedMessage entity = pinned.toEntity();
                        if (entity != null) {
                            chat.pinnedMsgEventUid = entity.eventUid;
                            roomDb.getPinnedMessageDao().insert(entity);
                        }
                    }
                } else {
                    chat.pinnedMsgEventUid = null;
                }
                if (exists) {
                    roomDb.getChatDao().updateChat(chat);
                } else {
                    long chatId = roomDb.getChatDao().insertChat(chat);
                    // An insert id of 0 or less counts as failure; downloadChatBackup catches the
                    // exception and reports a failed sync.
                    if (chatId <= 0L) {
                        throw new Exception("Failed to save chat to db");
                    }
                    chat.id = chatId;
                }
                if (item.getMessages() != null) {
                    handleFetchedMessages(chat, null, item.getMessages());
                }
            }
        }
        List<String> deletedSessions = content.deletedSessions;
        if (deletedSessions != null) {
            for (String sessionId : deletedSessions) {
                deleteChatSession(sessionId);
            }
        }
    }

    /**
     * Applies a kick to a stored group. A self-kick deactivates the group, drops its fetch jobs
     * and blanks the avatar. Every kick then releases the icon, lowers the count, saves the chat,
     * removes the participant row, stores and acknowledges the event, merges the preview and shows
     * the notification.
     */
    private void applyParticipantKicked(ParticipantKickedEvent kickedEvent) {
        Chat chat = App.getInstance().roomDb.getChatDao().getChatByUid(kickedEvent.getSessionId());
        if (chat == null) {
            return;
        }
        boolean isSelf = Objects.equals(App.getInstance().profile.getUserId(), kickedEvent.getParticipant());
        if (isSelf) {
            chat.groupActive = false;
            App.getInstance().roomDb.getFetchJobDao().deleteByKey(chat.sessionId);
            chat.avatarUrl = "";
        }
        GroupChatIconUtils groupChatIconUtils = GroupChatIconUtils.INSTANCE;
        Context applicationContext = App.getInstance().getApplicationContext();
        String sessionId = chat.sessionId;
        groupChatIconUtils.leaveGroup(applicationContext, sessionId, App.getInstance().roomDb.getGroupChatIconDao(), false);
        // The count drops by one with no lower bound, for example 3 to 2.
        chat.participantCount--;
        App.getInstance().roomDb.getChatDao().updateChat(chat);
        App.getInstance().roomDb.getChatDao().updateUnreadCount(chat.id);
        App.getInstance().roomDb.getParticipantDao().deleteBySessionAndUser(kickedEvent.getSessionId(), kickedEvent.getParticipant());
        ChatMessage chatMessage = new ChatMessage(kickedEvent.getId(), chat.id, chat.sessionId, null, false, "delivered",
                kickedEvent.getTimestamp(), kickedEvent.getParticipant(), "event", kickedEvent.toJson());
        postEventDelivered(kickedEvent.getSessionId(), kickedEvent.getId(), kickedEvent.getTimestamp());
        App.getInstance().roomDb.getMessageDao().insert(chatMessage);
        App.getInstance().roomDb.getChatDao().mergeMessage(chatMessage.toLastMessage(), chat);
        showParticipantKickedNotification(kickedEvent, chat, isSelf);
    }

    /**
     * Handles a chat push. The notification's "message" field is a JSON string holding an array,
     * and only its first element is used; it must carry notif_type and session_id. For an unknown
     * session the id is remembered and the service is started and given a scheduled stop, so a
     * later sync can fetch it; a group-created push is applied at once.
     */
    public void handleChatNotification(final JsonObject notification) {
        App.getInstance().getAppExecutors().getDiskIoExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Built before dispatch with dirty set, and filled only by the chat_event_msg
                // case.
                ChatMessage chatMessage = new ChatMessage();
                chatMessage.dirty = true;
                String messageJson = notification.get("message").getAsString();
                JsonArray messages = App.getInstance().gson.fromJson(messageJson, JsonArray.class);
                JsonObject payload;
                if (messages != null && messages.size() > 0) {
                    payload = messages.get(0).getAsJsonObject();
                } else {
                    payload = null;
                }
                if (payload != null) {
                    String notifType = payload.get("notif_type").getAsString();
                    String sessionId = payload.get("session_id").getAsString();
                    Chat chat = App.roomDb.getChatDao().getChatByUid(sessionId);
                    if (chat == null) {
                        ChatSyncManager.this.addPendingMessageId(payload);
                        PwService.moveToStartedState(App.getInstance());
                        App.getInstance().scheduleServiceStop();
                        if (notifType != null && notifType.equals("chat_event_group_created")) {
                            ChatSyncManager.this.handleGroupCreatedEvent(sessionId, payload);
                        }
                        return;
                    }
                    if (notifType != null) {
                        switch (notifType) {
                            case "chat_event_group_created":
                                ChatSyncManager.this.handleGroupCreatedEvent(sessionId, payload);
                                break;
                            // A rename is applied only for group chats whose name actually
                            // changes; a missing name, timestamp or id defaults to "", 0 or "".
                            // Any other case ends the task here.
                            case "chat_event_group_renamed": {
                                String name = payload.has("name") ? payload.get("name").getAsString() : "";
                                if (Objects.equals(chat.type, "group_chat") && !Objects.equals(name, chat.groupName)) {
                                    long timestamp = payload.has("timestamp") ? payload.get("timestamp").getAsLong() : 0L;
                                    String id = payload.has("id") ? payload.get("id").getAsString() : "";
                                    GroupRenamedEvent groupRenamedEvent = new GroupRenamedEvent(name, chat.sessionId, id, timestamp);
                                    ChatSyncManager.this.handleGroupRenamed(groupRenamedEvent, true);
                                    break;
                                }
                                return;
                            }
                            // msg_ids must be a JSON array; a missing or empty list ends the task.
                            // Deletions from pushes are always soft.
                            case "chat_event_msgs_deleted": {
                                MessageIdsRequest messageIdsRequest = new MessageIdsRequest();
                                messageIdsRequest.setSessionId(sessionId);
                                List<String> messageIds = new ArrayList<>();
                                JsonElement element = payload.get("msg_ids");
                                if (element instanceof JsonArray) {
                                    JsonArray idArray = element.getAsJsonArray();
                                    for (int i = 0; i < idArray.size(); i++) {
                                        messageIds.add(idArray.get(i).getAsString());
                                    }
                                }
                                if (messageIds.isEmpty()) {
                                    return;
                                }
                                messageIdsRequest.setMsgIds(messageIds);
                                ChatSyncManager.this.deleteMessages(messageIdsRequest, false);
                                break;
                            }
                            // A missing timestamp becomes 0; the seen is applied with
                            // fromNotification set, which allows the fallback that clears
                            // notifications.
                            case "chat_event_carbon_seen": {
                                CarbonSeenEvent carbonSeenEvent = new CarbonSeenEvent();
                                carbonSeenEvent.setMsgId(payload.get("msg_id").getAsString());
                                carbonSeenEvent.setSessionId(sessionId);
                                carbonSeenEvent.setTimestamp(payload.get("timestamp") != null ? payload.get("timestamp").getAsLong() : 0L);
                                ChatSyncManager.this.onMessageSeen(carbonSeenEvent, true);
                                break;
                            }
                            // Skips the message when it is already the chat's last message or
                            // already stored. Otherwise it fills in a dirty "sent" message, with
                            // outgoing decided by the notification's "from", and passes it to
                            // onMessageReceived. A notification avatar is loaded only when no
                            // last-seen record matches this session and timestamp.
                            case "chat_event_msg": {
                                if (Objects.equals(chat.lastMsgId, payload.get("msg_id").getAsString())) {
                                    return;
                                }
                                chatMessage.uid = payload.get("msg_id").getAsString();
                                chatMessage.sessionId = sessionId;
                                if (App.roomDb.getMessageDao().findById(chatMessage.uid) != null) {
                                    return;
                                }
                                chatMessage.chatId = chat.id;
                                chatMessage.body = payload.get("body").getAsString();
                                chatMessage.type = payload.get("msg_type").getAsString();
                                chatMessage.sentTimestamp = payload.get("timestamp").getAsLong();
                                chatMessage.fromUser = notification.get("from").getAsString();
                                chatMessage.status = "sent";
                                chatMessage.outgoing = App.getInstance().profile.getUserId().equals(chatMessage.fromUser);
                                MessageReceivedEvent messageReceivedEvent = new MessageReceivedEvent(chatMessage.body, chatMessage.uid,
                                        chatMessage.sessionId, chatMessage.type, chatMessage.fromUser, chatMessage.sentTimestamp);
                                ChatSyncManager.this.onMessageReceived(messageReceivedEvent, true);
                                if (App.getInstance().roomDb.getChatLastSeenDao().findBySessionIdAndTimestamp(chatMessage.sessionId, chatMessage.sentTimestamp) == null) {
                                    NotificationHelper.getInstance(App.getInstance()).loadChatAvatar(chat, chatMessage, false);
                                }
                                break;
                            }
                            // Deduplicated against the chat's last message id; the adder is taken
                            // from the outer notification's "from", not from the payload.
                            case "chat_event_added": {
                                if (Objects.equals(chat.lastMsgId, payload.get("id").getAsString())) {
                                    return;
                                }
                                ParticipantAddedEvent participantAddedEvent = new ParticipantAddedEvent(sessionId,
                                        notification.get("from").getAsString(), payload.get("name").getAsString(),
                                        payload.get("participant_count").getAsInt(), payload.get("id").getAsString(),
                                        payload.get("timestamp").getAsLong());
                                ChatSyncManager.this.handleParticipantsAdded(participantAddedEvent, true);
                                break;
                            }
                            case "chat_event_participant_kicked":
                                Logger.info(ChatSyncManager.TAG, "CHAT_EVENT_PARTICIPANT_KICKED: ");
                                ChatSyncManager.this.onParticipantKickedNotice(chat, chatMessage, sessionId, payload);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        });
    }

    /**
     * Applies a pending-job result off the main thread. Each session summary goes through
     * processFetchedChatMessage, which queues FetchJobs; then deleted sessions are removed.
     * FetchChatMessagesFromPendingJob is posted so those jobs start. The loading indicators are
     * always stopped at the end.
     */
    public void processPendingJobResult(final PendingJobResponse pendingJobResponse) {
        App.getInstance().getAppExecutors().getDiskIoExecutor().execute(new Runnable() {
            @Override
            public void run() {
                List<FetchedMessage> messages = pendingJobResponse.messages;
                if (messages != null) {
                    for (FetchedMessage fetchedMessage : messages) {
                        ChatSyncManager.getInstance().processFetchedChatMessage(fetchedMessage);
                    }
                }
                List<String> deletedIds = pendingJobResponse.deletedIds;
                if (deletedIds != null) {
                    for (String sessionId : deletedIds) {
                        ChatSyncManager.this.deleteChatSession(sessionId);
                    }
                }
                EventBus.getDefault().post(new PwEvents.FetchChatMessagesFromPendingJob());
                // && binds tighter than ||, so the sync timestamp moves only when there were
                // messages or deleted ids; with an empty message list and null deletions it stays
                // where it was.
                if (messages != null && !messages.isEmpty() || deletedIds != null && !deletedIds.isEmpty()) {
                    App.getInstance().profile.setChatSyncTimestamp(pendingJobResponse.timestamp);
                }
                ChatSyncManager.this.stopPresenceLoading();
                ChatSyncManager.this.setChatLoading(false);
            }
        });
    }

    public void onSessionMarkedUnread(ChatSessionUnread event) {
        setSessionMarkedUnread(event.getSessionId(), true);
    }

    /**
     * Requests with no session id or no ids are rejected here, before any work is scheduled.
     */
    public void deleteMessages(MessageIdsRequest messageIdsRequest, boolean hardDelete) {
        if (messageIdsRequest != null && !TextUtils.isEmpty(messageIdsRequest.getSessionId()) && messageIdsRequest.getMsgIds() != null
                && !messageIdsRequest.getMsgIds().isEmpty()) {
            App.getInstance().getAppExecutors().getDiskIoExecutor().execute(() -> deleteMessagesFromSession(messageIdsRequest, hardDelete));
        }
    }

    /**
     * Both writes are keyed by the delivered message id and run on the disk-IO executor.
     */
    public void handleMessageUpdate(final ChatDeliveredEvent chatDeliveredEvent) {
        App.getInstance().getAppExecutors().getDiskIoExecutor().execute(new Runnable() {
            @Override
            public void run() {
                App.getInstance().roomDb.getMessageDao().updateDelivered(chatDeliveredEvent.getMsgId());
                App.getInstance().roomDb.getLastMessageDao().deleteByChatId(chatDeliveredEvent.getMsgId());
            }
        });
    }

    /**
     * Applies one server session summary on the calling thread. It finds or creates the chat,
     * updates the cached last message when the server's latest is newer, saves any changed chat
     * fields in one update, and queues a FetchJob to pull the missing history.
     * processPendingJobResult calls it from the disk-IO executor.
     */
    public void processFetchedChatMessage(FetchedMessage fetchedMessage) {
        BaseFetchedChatMessage message = fetchedMessage.getMessage();
        Chat chat;
        if (fetchedMessage.getType().equals("group_chat")) {
            chat = App.getInstance().roomDb.getChatDao().getChatByUid(fetchedMessage.getSessionId());
        } else {
            // A null remote is looked up as "" for one-to-one chats, but the new chat stores the
            // original value.
            String remote = fetchedMessage.getRemote() == null ? "" : fetchedMessage.getRemote();
            chat = App.getInstance().roomDb.getChatDao().findChat(fetchedMessage.getSessionId(), remote);
        }
        ChatMessage lastStoredMessage;
        ChatLastMessage lastMessage;
        boolean fetchParticipants;
        boolean existing;
        if (chat == null) {
            chat = new Chat();
            if (fetchedMessage.getType().equals("group_chat") && fetchedMessage.getSettings() != null) {
                chat.admin = fetchedMessage.getSettings().getAdmin();
                chat.groupName = fetchedMessage.getSettings().getGroupName();
                chat.groupActive = fetchedMessage.getSettings().isGroupActive();
                chat.isMuted = fetchedMessage.getSettings().isMuted();
                chat.participantCount = fetchedMessage.getSettings().getParticipantCount();
            } else {
                chat.remote = fetchedMessage.getRemote();
            }
            chat.sessionId = fetchedMessage.getSessionId();
            chat.type = fetchedMessage.getType();
            if (message != null) {
                chat.lastMsgId = message.getUid();
            }
            chat.unread = fetchedMessage.getUnread();
            chat.draft = fetchedMessage.getDraft();
            chat.pinnedTimestamp = fetchedMessage.getPinnedTimestamp();
            chat.markedUnread = fetchedMessage.isMarkedUnread();
            PinnedMessageEvent pinned = fetchedMessage.getPinned();
            if (pinned != null) {
                ChatPinnedMessage entity = pinned.toEntity();
                if (entity != null) {
                    chat.pinnedMsgEventUid = entity.eventUid;
                    App.getInstance().roomDb.getPinnedMessageDao().insert(entity);
                }
            } else {
                chat.pinnedMsgEventUid = null;
            }
            // The long row id is narrowed to int before it is stored on the chat.
            chat.id = (int) App.getInstance().roomDb.getChatDao().insertChat(chat);
            GroupChatIconUtils groupChatIconUtils = GroupChatIconUtils.INSTANCE;
            Context applicationContext = App.getInstance().getApplicationContext();
            String sessionId = chat.sessionId;
            groupChatIconUtils.createIcon(applicationContext, sessionId, App.getInstance().roomDb.getGroupChatIconDao(), App.getInstance().profile, false);
            lastStoredMessage = null;
            lastMessage = null;
            fetchParticipants = true;
            existing = false;
        } else {
            List<String> deletedIds = fetchedMessage.getDeletedIds();
            if (deletedIds != null && !deletedIds.isEmpty()) {
                handleDeletedMessageIds(chat, deletedIds, false);
            }
            // findPending supplies the newest locally stored message, which is compared with the
            // server's latest below; the cached preview row is loaded separately for the timestamp
            // check.
            lastStoredMessage = App.getInstance().roomDb.getMessageDao().findPending(chat.id);
            lastMessage = App.getInstance().roomDb.getLastMessageDao().findLatestBySession(chat.lastMsgId);
            // Participants are fetched for a new chat, or for an existing one that has no
            // participant rows.
            fetchParticipants = !App.getInstance().roomDb.getParticipantDao().hasContact(chat.sessionId);
            existing = true;
        }
        if (fetchedMessage.getType().equals("group_chat") && fetchedMessage.getSettings() != null && App.getInstance().pwService != null && fetchParticipants) {
            App.getInstance().pwService.fetchChatParticipants(chat.id, fetchedMessage.getSessionId());
        }
        String lastStoredUid = lastStoredMessage == null ? null : lastStoredMessage.uid;
        boolean lastMessageChanged;
        // lastMessageChanged becomes true whenever the server's latest uid differs from the stored
        // one, even when the preview is kept because it is newer. Example: stored uid A, server B
        // at 900, cached preview at 1000: the preview stays, yet a fetch job is still queued.
        if (message != null && message.getUid() != null && !message.getUid().equals(lastStoredUid)) {
            if (lastMessage == null || lastMessage.sentTimestamp <= message.getTimestamp()) {
                ChatLastMessage newLastMessage = new ChatLastMessage();
                newLastMessage.sessionId = fetchedMessage.getSessionId();
                newLastMessage.chatId = chat.id;
                newLastMessage.uid = message.getUid();
                newLastMessage.sentTimestamp = message.getTimestamp();
                newLastMessage.type = message.getType();
                // The body defaults to "", so the preview text is never null for text and file
                // messages that lack content.
                newLastMessage.body = "";
                if (message.getType().equals("text")) {
                    TextFetchedChatMessage textMessage = (TextFetchedChatMessage) fetchedMessage.getMessage();
                    TextFetchedChatMessageBody body = textMessage.getBody();
                    if (body != null) {
                        newLastMessage.status = textMessage.getBody().getStatus();
                        if (body.getContent() != null) {
                            newLastMessage.body = body.getContent();
                        }
                        if (body.getFrom() != null) {
                            newLastMessage.sender = body.getFrom();
                            if (App.getInstance().profile.getUserId().equals(body.getFrom())) {
                                newLastMessage.outgoing = true;
                            } else {
                                newLastMessage.outgoing = false;
                            }
                        }
                    }
                } else if (message.getType().equals("event")) {
                    // jobType -1 builds the event preview without participant or active-state
                    // writes.
                    ChatMessage eventMessage = buildEventMessage(chat, (EventFetchedChatMessage) fetchedMessage.getMessage(), -1);
                    if (eventMessage == null) {
                        newLastMessage = null;
                    } else {
                        newLastMessage = eventMessage.toLastMessage();
                    }
                } else if (message.getType().equals("file")) {
                    FileFetchedChatMessageBody body = ((FileFetchedChatMessage) fetchedMessage.getMessage()).getBody();
                    if (body != null) {
                        newLastMessage.status = body.getStatus();
                        if (body.getContent() != null) {
                            newLastMessage.body = body.getContent();
                        }
                        if (body.getFrom() != null) {
                            newLastMessage.sender = body.getFrom();
                            if (App.getInstance().profile.getUserId().equals(body.getFrom())) {
                                newLastMessage.outgoing = true;
                            } else {
                                newLastMessage.outgoing = false;
                            }
                        }
                    }
                }
                // Only a built preview is saved; chat.lastMsgId changes in memory and, for
                // existing chats, reaches the database through the updateChat below.
                if (newLastMessage != null) {
                    App.getInstance().roomDb.getLastMessageDao().insertMessage(newLastMessage);
                    chat.lastMsgId = newLastMessage.uid;
                }
            }
            lastMessageChanged = true;
        } else {
            lastMessageChanged = false;
        }
        // Each field that differs from the server copy is overwritten and marks the chat changed,
        // so at most one updateChat runs.
        if (existing) {
            boolean changed;
            if (chat.unread != fetchedMessage.getUnread()) {
                chat.unread = fetchedMessage.getUnread();
                // When the server reports zero unread, notifications are cleared and the messages
                // up to the chat's last message are marked seen locally.
                if (fetchedMessage.getUnread() == 0) {
                    NotificationHelper.getInstance(App.getInstance()).clearChatNotifications(chat.sessionId, chat.id);
                    if (chat.lastMsgId != null) {
                        App.getInstance().roomDb.getMessageDao().markSeen(chat.sessionId, chat.lastMsgId);
                        App.getInstance().roomDb.getChatDao().setLastSeenMsgId(chat.sessionId, chat.lastMsgId);
                    }
                }
                changed = true;
            } else {
                changed = false;
            }
            if (fetchedMessage.getDraft() != null && !fetchedMessage.getDraft().equals(chat.draft)) {
                chat.draft = fetchedMessage.getDraft();
                changed = true;
            }
            // If any one of the five group settings differs, all five are copied together.
            if (fetchedMessage.getType().equals("group_chat") && fetchedMessage.getSettings() != null
                    && (!Objects.equals(fetchedMessage.getSettings().getAdmin(), chat.admin)
                    || fetchedMessage.getSettings().isMuted() != chat.isMuted
                    || !Objects.equals(fetchedMessage.getSettings().getGroupName(), chat.groupName)
                    || fetchedMessage.getSettings().isGroupActive() != chat.groupActive
                    || fetchedMessage.getSettings().getParticipantCount() != chat.participantCount)) {
                chat.groupName = fetchedMessage.getSettings().getGroupName();
                chat.isMuted = fetchedMessage.getSettings().isMuted();
                chat.admin = fetchedMessage.getSettings().getAdmin();
                chat.groupActive = fetchedMessage.getSettings().isGroupActive();
                chat.participantCount = fetchedMessage.getSettings().getParticipantCount();
                changed = true;
            }
            if (!Objects.equals(fetchedMessage.getSessionId(), chat.sessionId)) {
                chat.sessionId = fetchedMessage.getSessionId();
                changed = true;
            }
            if (chat.pinnedTimestamp != fetchedMessage.getPinnedTimestamp()) {
                chat.pinnedTimestamp = fetchedMessage.getPinnedTimestamp();
                changed = true;
            }
            if (lastMessageChanged) {
                changed = true;
            }
            // A server pin with a new event uid is stored; no server pin clears the pointer and
            // leaves the pinned rows.
            PinnedMessageEvent pinned = fetchedMessage.getPinned();
            if (pinned != null) {
                ChatPinnedMessage entity = pinned.toEntity();
                if (entity != null && !Objects.equals(entity.eventUid, chat.pinnedMsgEventUid)) {
                    chat.pinnedMsgEventUid = entity.eventUid;
                    App.getInstance().roomDb.getPinnedMessageDao().insert(entity);
                    changed = true;
                }
            } else if (chat.pinnedMsgEventUid != null) {
                chat.pinnedMsgEventUid = null;
                changed = true;
            }
            if (chat.markedUnread != fetchedMessage.isMarkedUnread()) {
                chat.markedUnread = fetchedMessage.isMarkedUnread();
                changed = true;
            }
            if (changed) {
                App.getInstance().roomDb.getChatDao().updateChat(chat);
            }
        }
        // Queues the history fetch. An existing chat with stored messages gets a type 2 job. Its
        // anchor is the message found at the saved sync time when that one is not newer than the
        // newest stored message; otherwise it is the newest stored message. Example: sync message
        // at 700 and newest at 900 anchor at 700; a sync message at 950 anchors at the newest.
        if (lastMessageChanged) {
            if (existing && lastStoredMessage != null) {
                Logger.verbose(TAG, "Sync down from msg " + lastStoredMessage);
                ChatMessage syncMessage = App.getInstance().roomDb.getMessageDao().findByIdAndTime(chat.sessionId, App.getInstance().profile.getChatSyncTimestamp());
                long lastStoredTimestamp;
                if (lastStoredMessage == null) {
                    lastStoredTimestamp = -1L;
                } else {
                    lastStoredTimestamp = lastStoredMessage.sentTimestamp;
                }
                String anchorId = syncMessage != null && (lastStoredTimestamp == -1L || syncMessage.sentTimestamp <= lastStoredTimestamp)
                        ? syncMessage.uid
                        : lastStoredMessage != null ? lastStoredMessage.uid : null;
                App.getInstance().roomDb.getFetchJobDao().insertRow(new FetchJob(chat.sessionId, 2, anchorId));
            } else {
                // For a new or empty chat with more than 20 unread and a non-empty draft, a type 2
                // job is queued with the draft string as its third argument and the method
                // returns. Every other case queues a type 1 job with no anchor.
                if (chat.unread > 20) {
                    boolean hasDraft = fetchedMessage.getDraft() != null;
                    if (hasDraft && !fetchedMessage.getDraft().isEmpty()) {
                        App.getInstance().roomDb.getFetchJobDao().insertRow(new FetchJob(chat.sessionId, 2, fetchedMessage.getDraft()));
                        return;
                    }
                }
                App.getInstance().roomDb.getFetchJobDao().insertRow(new FetchJob(chat.sessionId, 1, null));
            }
        }
    }

    /**
     * Runs on the calling thread. It marks the message failed, then sends a
     * FailedChatMessageNotify to a UI subscriber, or shows a system notification when none exists.
     */
    public void onFailedMessage(ChatMessage chatMessage) {
        App.getInstance().roomDb.getMessageDao().updateFailed(chatMessage.uid);
        App.getInstance().roomDb.getLastMessageDao().countByChat(chatMessage.uid);
        if (EventBus.getDefault().hasSubscriberForEvent(PwEvents.FailedChatMessageNotify.class)) {
            EventBus.getDefault().post(new PwEvents.FailedChatMessageNotify(chatMessage));
        } else {
            NotificationHelper.getInstance(App.getInstance()).loadChatMessageNotification(chatMessage);
        }
    }

    public void onPinnedMessageDeleted(SessionEvent event) {
        App.getInstance().getAppExecutors().getDiskIoExecutor().execute(() -> handlePinnedMessageDeleted(event));
    }

    /**
     * Processes one fetch-job response. A null job or a job whose chat is gone only advances the
     * queue, and the orphan job is deleted. Every path posts FetchChatMessagesFromPendingJob so
     * the next job runs, and type 1 jobs also report FetchJobCompleted for their chat.
     */
    public void handleFetchChatMessagesResponse(final FetchJob fetchJob, final FetchChatMessagesResponse fetchChatMessagesResponse) {
        App.getInstance().getAppExecutors().getDiskIoExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (fetchJob == null) {
                    EventBus.getDefault().post(new PwEvents.FetchChatMessagesFromPendingJob());
                    return;
                }
                Chat chat = App.getInstance().roomDb.getChatDao().getChatByUid(fetchJob.getChatId());
                if (chat == null) {
                    App.roomDb.getFetchJobDao().deleteById(fetchJob.getId());
                    EventBus.getDefault().post(new PwEvents.FetchChatMessagesFromPendingJob());
                    return;
                }
                ChatSyncManager.this.handleFetchedMessages(chat, fetchJob, fetchChatMessagesResponse.getMessages());
                EventBus.getDefault().post(new PwEvents.FetchChatMessagesFromPendingJob());
                if (fetchJob.getType() == 1) {
                    EventBus.getDefault().post(new PwEvents.FetchJobCompleted(chat.id));
                }
            }
        });
    }

    /**
     * Applies a group rename. The title changes and a notification is raised only when the name
     * differs, but the event row is written either way. A push copy is stored dirty through
     * insertIgnore without an acknowledgement; a live event is acknowledged and written with
     * insert.
     */
    public void handleGroupRenamed(final GroupRenamedEvent event, final boolean fromNotification) {
        App.getInstance().getAppExecutors().getDiskIoExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Chat chat = App.getInstance().roomDb.getChatDao().getChatByUid(event.getSessionId());
                if (chat != null && chat.type.equals("group_chat")) {
                    if (!Objects.equals(event.getName(), chat.groupName)) {
                        App.getInstance().roomDb.getChatDao().setChatTitle(event.getSessionId(), event.getName());
                        ChatSyncManager.this.notifyGroupRenamed(event, chat);
                    }
                    ChatMessage chatMessage = new ChatMessage(event.getId(), chat.id, chat.sessionId, null, false, "delivered",
                            event.getTimestamp(), chat.admin, "event", event.toJson());
                    if (fromNotification) {
                        chatMessage.dirty = true;
                        App.getInstance().roomDb.getMessageDao().insertIgnore(chatMessage);
                    } else {
                        ChatSyncManager.this.postEventDelivered(event.getSessionId(), event.getId(), event.getTimestamp());
                        App.getInstance().roomDb.getMessageDao().insert(chatMessage);
                    }
                    App.getInstance().roomDb.getChatDao().mergeMessage(chatMessage.toLastMessage(), chat);
                    App.getInstance().roomDb.getChatDao().updateUnreadCount(chat.id);
                }
            }
        });
    }

    /**
     * The sync time is a nanosecond clock value, and it is applied to both the message row and the
     * cached preview for the same uid.
     */
    public void markMessageSyncTime(final ChatMessage chatMessage) {
        App.getInstance().getAppExecutors().getDiskIoExecutor().execute(new Runnable() {
            @Override
            public void run() {
                long currentTimeNanos = AppUtils.currentTimeNanos();
                App.getInstance().roomDb.getMessageDao().updateTimestamp(chatMessage.uid, currentTimeNanos);
                App.getInstance().roomDb.getLastMessageDao().updateStatusBefore(chatMessage.uid, currentTimeNanos);
            }
        });
    }

    /**
     * After a failed fetch job, moves the saved sync point back one day, deletes the job and keeps
     * the queue moving. The rewind happens even when the job can no longer be found.
     */
    public void onFetchJobFailed(final long jobId) {
        App.getInstance().getAppExecutors().getDiskIoExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // restart syncing from one day back
                long syncTimestamp = AppUtils.currentTimeNanos() - 86400000000000L;
                // The extra 1 puts the sync point one nanosecond before the one-day mark. Example:
                // now 200,000,000,000,000 gives 113,599,999,999,999.
                App.getInstance().profile.setChatSyncTimestamp(syncTimestamp - 1L);
                FetchJob fetchJob = App.getInstance().roomDb.getFetchJobDao().findById(jobId);
                if (fetchJob == null) {
                    EventBus.getDefault().post(new PwEvents.FetchChatMessagesFromPendingJob());
                    return;
                }
                Chat chat = App.getInstance().roomDb.getChatDao().getChatByUid(fetchJob.getChatId());
                if (chat == null) {
                    App.roomDb.getFetchJobDao().deleteById(jobId);
                    EventBus.getDefault().post(new PwEvents.FetchChatMessagesFromPendingJob());
                    return;
                }
                App.roomDb.getFetchJobDao().deleteById(jobId);
                EventBus.getDefault().post(new PwEvents.FetchChatMessagesFromPendingJob());
                if (fetchJob.getType() == 1) {
                    EventBus.getDefault().post(new PwEvents.FetchJobCompleted(chat.id));
                }
            }
        });
    }

    public void updateLastSeenMessage(final String sessionId, final String messageId) {
        App.getInstance().getAppExecutors().getDiskIoExecutor().execute(new Runnable() {
            @Override
            public void run() {
                App.getInstance().roomDb.getChatDao().setLastSeenMsgId(sessionId, messageId);
            }
        });
    }

    /**
     * A null id list is rejected before scheduling; the same list keys both the message and the
     * preview deletions.
     */
    public void deleteLocalMessages(final ChatListDeliveredEvent event) {
        if (event.getMsgIds() == null) {
            return;
        }
        App.getInstance().getAppExecutors().getDiskIoExecutor().execute(new Runnable() {
            @Override
            public void run() {
                App.getInstance().roomDb.getMessageDao().deleteByIds(event.getMsgIds());
                App.getInstance().roomDb.getLastMessageDao().deleteByIds(event.getMsgIds());
            }
        });
    }

    /**
     * Creates or refreshes a group chat from a created event. A new chat starts active and
     * unmuted, with one unread message and the event as its last message; others are notified only
     * when the admin is someone else. An existing chat has the same fields overwritten and its
     * unread count raised by one. In both cases participants are fetched, and the event is stored,
     * acknowledged and written straight into the preview table.
     */
    public void createGroupChat(final GroupCreatedEvent groupCreatedEvent) {
        App.getInstance().getAppExecutors().getDiskIoExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Chat chat = App.getInstance().roomDb.getChatDao().getChatByUid(groupCreatedEvent.getSessionId());
                boolean createdByMe = false;
                long chatId;
                if (chat == null) {
                    Chat newChat = new Chat();
                    newChat.sessionId = groupCreatedEvent.getSessionId();
                    newChat.type = "group_chat";
                    newChat.groupName = groupCreatedEvent.getName();
                    newChat.groupActive = true;
                    newChat.isMuted = false;
                    newChat.admin = groupCreatedEvent.getAdmin();
                    newChat.lastMsgId = groupCreatedEvent.getId();
                    newChat.unread = 1;
                    newChat.participantCount = groupCreatedEvent.getParticipantCount();
                    chatId = App.getInstance().roomDb.getChatDao().insertChat(newChat);
                    newChat.id = chatId;
                    GroupChatIconUtils groupChatIconUtils = GroupChatIconUtils.INSTANCE;
                    Context applicationContext = App.getInstance().getApplicationContext();
                    String sessionId = newChat.sessionId;
                    groupChatIconUtils.createIcon(applicationContext, sessionId, App.getInstance().roomDb.getGroupChatIconDao(), App.getInstance().profile, false);
                    // admin comes from the event; handleGroupCreatedEvent always supplies a
                    // string, so equals is called on a non-null value there.
                    if (newChat.admin.equals(App.getInstance().profile.getUserId())) {
                        createdByMe = true;
                    } else {
                        ChatSyncManager.this.notifyNewGroup(groupCreatedEvent, newChat);
                    }
                } else {
                    chatId = chat.id;
                    chat.groupName = groupCreatedEvent.getName();
                    chat.admin = groupCreatedEvent.getAdmin();
                    chat.lastMsgId = groupCreatedEvent.getId();
                    chat.groupActive = true;
                    chat.unread++;
                    chat.participantCount = groupCreatedEvent.getParticipantCount();
                    App.getInstance().roomDb.getChatDao().updateChat(chat);
                    if (chat.admin.equals(App.getInstance().profile.getUserId())) {
                        createdByMe = true;
                    }
                }
                if (chatId > 0L && App.getInstance().pwService != null) {
                    App.getInstance().pwService.fetchChatParticipants(chatId, groupCreatedEvent.getSessionId());
                }
                ChatMessage chatMessage = new ChatMessage(groupCreatedEvent.getId(), chatId, groupCreatedEvent.getSessionId(), null, false,
                        "delivered", groupCreatedEvent.getTimestamp(), groupCreatedEvent.getAdmin(), "event", groupCreatedEvent.toJson());
                ChatSyncManager.this.postEventDelivered(groupCreatedEvent.getSessionId(), groupCreatedEvent.getId(), groupCreatedEvent.getTimestamp());
                App.getInstance().roomDb.getMessageDao().insert(chatMessage);
                App.getInstance().roomDb.getLastMessageDao().insertMessage(chatMessage.toLastMessage());
                // MyGroupChatCreated is posted only for a group the current user created, only
                // after the chat list is loaded, and never when the chat id is -1.
                if (chatId != -1L && createdByMe && ChatSyncManager.instance.isChatsLoaded()) {
                    EventBus.getDefault().post(new PwEvents.MyGroupChatCreated(chatId));
                }
            }
        });
    }

    /**
     * Runs on the calling thread. It finds the one-to-one chat by session and remote (with "" for
     * a null remote), creates or updates it, and then re-posts the same event on EventBus unless
     * the chat id is -1.
     */
    public void handleNewChatSession(SessionCreatedEvent sessionCreatedEvent) {
        String remote = sessionCreatedEvent.getRemote() == null ? "" : sessionCreatedEvent.getRemote();
        Chat chat = App.getInstance().roomDb.getChatDao().findChat(sessionCreatedEvent.getSessionId(), remote);
        long chatId;
        if (chat == null) {
            Chat newChat = new Chat();
            newChat.remote = sessionCreatedEvent.getRemote();
            newChat.sessionId = sessionCreatedEvent.getSessionId();
            newChat.type = "chat";
            chatId = App.getInstance().roomDb.getChatDao().insertChat(newChat);
        } else {
            chat.sessionId = sessionCreatedEvent.getSessionId();
            App.getInstance().roomDb.getChatDao().updateChat(chat);
            chatId = chat.id;
        }
        if (chatId != -1L) {
            Logger.verbose(TAG, "POSTING NEW CHAT SESSION EVENT!!!");
            EventBus.getDefault().post(sessionCreatedEvent);
        }
    }

    /**
     * Does nothing unless the connection is up. Unsent text messages from findAllUnsent are
     * re-posted as SendMessage first, followed by every message returned by findAll.
     */
    public void resendPendingMessages() {
        if (App.getInstance().serviceOne.isPwConnected()) {
            for (ChatMessage chatMessage : App.getInstance().roomDb.getMessageDao().findAllUnsent()) {
                if (chatMessage.type.equals("text")) {
                    EventBus.getDefault().post(new PwEvents.SendMessage(chatMessage));
                }
            }
            for (ChatMessage chatMessage : App.getInstance().roomDb.getMessageDao().findAll()) {
                EventBus.getDefault().post(new PwEvents.SendMessage(chatMessage));
            }
        }
    }

    /**
     * Applies a "you were added" event. The acknowledgement goes out first, even for an unknown
     * chat, which instead triggers a single-session fetch. An existing non-dirty copy means the
     * event was already applied. Otherwise the icon, count and active state are updated, the
     * current user's row is ensured, and the describe text is stored as the body.
     */
    public void handleParticipantsAdded(final ParticipantAddedEvent addedEvent, final boolean fromNotification) {
        App.getInstance().getAppExecutors().getDiskIoExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Chat chat = App.getInstance().roomDb.getChatDao().getChatByUid(addedEvent.getSessionId());
                PwEvents.FetchSingleSession fetchSingleSession = new PwEvents.FetchSingleSession();
                fetchSingleSession.setSessionUid(addedEvent.getSessionId());
                ChatSyncManager.this.postEventDelivered(addedEvent.getSessionId(), addedEvent.getId(), addedEvent.getTimestamp());
                if (chat == null) {
                    EventBus.getDefault().post(fetchSingleSession);
                    return;
                }
                ChatMessage existingMessage = App.getInstance().roomDb.getMessageDao().findById(addedEvent.getId());
                // A dirty row came from a push, so a live copy still updates it; only a confirmed
                // row stops the handler.
                if (existingMessage != null && !existingMessage.dirty) {
                    return;
                }
                GroupChatIconUtils groupChatIconUtils = GroupChatIconUtils.INSTANCE;
                Context applicationContext = App.getInstance().getApplicationContext();
                String sessionId = chat.sessionId;
                int oldCount = chat.participantCount;
                int participantCount = addedEvent.getParticipantCount();
                groupChatIconUtils.updateGroupParticipants(applicationContext, sessionId, oldCount, participantCount,
                        App.getInstance().roomDb.getGroupChatIconDao(), App.getInstance().profile, false);
                chat.groupActive = true;
                chat.participantCount = addedEvent.getParticipantCount();
                App.getInstance().roomDb.getChatDao().updateChat(chat);
                ChatSyncManager.this.insertParticipantIfAbsent(chat, App.getInstance().profile.getUserId());
                Extension from = App.getInstance().roomDb.getExtensionDao().findByUserId(addedEvent.getFrom());
                String fromName = from != null ? from.getName() : "";
                ChatMessage chatMessage = new ChatMessage(addedEvent.getId(), chat.id, chat.sessionId,
                        ParticipantAddedEvent.describe(App.getInstance().gson.fromJson(addedEvent.toJson(), JsonElement.class).getAsJsonObject(), fromName),
                        App.getInstance().profile.getUserId().equals(addedEvent.getFrom()), "delivered", addedEvent.getTimestamp(),
                        addedEvent.getFrom(), "event", addedEvent.toJson());
                if (fromNotification) {
                    chatMessage.dirty = true;
                    App.getInstance().roomDb.getMessageDao().insertIgnore(chatMessage);
                } else {
                    App.getInstance().roomDb.getMessageDao().insert(chatMessage);
                }
                App.getInstance().roomDb.getChatDao().mergeMessage(chatMessage.toLastMessage(), chat);
                App.getInstance().roomDb.getChatDao().updateUnreadCount(chat.id);
                // Only a completely new event raises a notification, so the live copy of a pushed
                // event does not notify twice.
                if (existingMessage == null) {
                    ChatSyncManager.this.notifyGroupAdded(addedEvent, chat);
                }
                EventBus.getDefault().post(fetchSingleSession);
            }
        });
    }

    public void setSyncing(boolean syncing) {
        this.syncing = syncing;
    }

    /**
     * Applies a join: a null participant list is ignored. The count grows by the list size (for
     * example 5 + 2 = 7), a row is inserted for each new member, and the event is stored, merged,
     * acknowledged and posted to EventBus.
     */
    public void handleParticipantsJoined(final ParticipantJoinedEvent joinedEvent) {
        App.getInstance().getAppExecutors().getDiskIoExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (joinedEvent.getParticipants() != null) {
                    Chat chat = App.getInstance().roomDb.getChatDao().getChatByUid(joinedEvent.getSessionId());
                    if (chat == null) {
                        return;
                    }
                    GroupChatIconUtils groupChatIconUtils = GroupChatIconUtils.INSTANCE;
                    Context applicationContext = App.getInstance().getApplicationContext();
                    String sessionId = chat.sessionId;
                    int participantCount = chat.participantCount;
                    int newCount = joinedEvent.getParticipants().size() + participantCount;
                    groupChatIconUtils.updateGroupParticipants(applicationContext, sessionId, participantCount, newCount,
                            App.getInstance().roomDb.getGroupChatIconDao(), App.getInstance().profile, false);
                    chat.participantCount += joinedEvent.getParticipants().size();
                    App.getInstance().roomDb.getChatDao().updateChat(chat);
                    for (String participant : joinedEvent.getParticipants()) {
                        ChatSyncManager.this.insertParticipantIfAbsent(chat, participant);
                    }
                    ChatMessage chatMessage = new ChatMessage(joinedEvent.getId(), chat.id, chat.sessionId, null, false, "delivered",
                            joinedEvent.getTimestamp(), joinedEvent.getFrom(), "event", joinedEvent.toJson());
                    App.getInstance().roomDb.getMessageDao().insert(chatMessage);
                    App.getInstance().roomDb.getChatDao().mergeMessage(chatMessage.toLastMessage(), chat);
                    App.getInstance().roomDb.getChatDao().updateUnreadCount(chat.id);
                    ChatSyncManager.this.postEventDelivered(joinedEvent.getSessionId(), joinedEvent.getId(), joinedEvent.getTimestamp());
                    ChatSyncManager.this.notifyParticipantsJoined(joinedEvent, chat);
                }
            }
        });
    }

    public void setChatsLoaded(boolean chatsLoaded) {
        this.chatsLoaded = chatsLoaded;
    }

    /**
     * Moves the kick onto the disk-IO executor, where applyParticipantKicked does the work.
     */
    public void onParticipantKicked(ParticipantKickedEvent kickedEvent) {
        App.getInstance().getAppExecutors().getDiskIoExecutor().execute(() -> queueParticipantKicked(kickedEvent));
    }

    /**
     * Applies a leave. When the current user left, the group is deactivated, its fetch jobs
     * dropped, the avatar blanked, the icon released and the event stored as "seen". When someone
     * else left, only the count and unread change and the event is "delivered". Both lower the
     * count by one and remove the participant row.
     */
    public void onParticipantLeft(final ParticipantLeftEvent leftEvent) {
        App.getInstance().getAppExecutors().getDiskIoExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Chat chat = App.getInstance().roomDb.getChatDao().getChatByUid(leftEvent.getSessionId());
                if (chat == null) {
                    return;
                }
                String status;
                if (leftEvent.getParticipant().equals(App.getInstance().profile.getUserId())) {
                    chat.groupActive = false;
                    App.getInstance().roomDb.getFetchJobDao().deleteByKey(chat.sessionId);
                    chat.participantCount--;
                    chat.avatarUrl = "";
                    App.getInstance().roomDb.getChatDao().updateChat(chat);
                    GroupChatIconUtils groupChatIconUtils = GroupChatIconUtils.INSTANCE;
                    Context applicationContext = App.getInstance().getApplicationContext();
                    String sessionId = chat.sessionId;
                    groupChatIconUtils.leaveGroup(applicationContext, sessionId, App.getInstance().roomDb.getGroupChatIconDao(), false);
                    status = "seen";
                } else {
                    chat.participantCount--;
                    App.getInstance().roomDb.getChatDao().updateChat(chat);
                    App.getInstance().roomDb.getChatDao().updateUnreadCount(chat.id);
                    status = "delivered";
                }
                App.getInstance().roomDb.getParticipantDao().deleteBySessionAndUser(leftEvent.getSessionId(), leftEvent.getParticipant());
                ChatMessage chatMessage = new ChatMessage(leftEvent.getId(), chat.id, chat.sessionId, null, false, status,
                        leftEvent.getTimestamp(), leftEvent.getParticipant(), "event", leftEvent.toJson());
                ChatSyncManager.this.postEventDelivered(leftEvent.getSessionId(), leftEvent.getId(), leftEvent.getTimestamp());
                App.getInstance().roomDb.getMessageDao().insert(chatMessage);
                App.getInstance().roomDb.getChatDao().mergeMessage(chatMessage.toLastMessage(), chat);
                ChatSyncManager.this.notifyParticipantLeft(leftEvent, chat);
            }
        });
    }

    /**
     * Stores an incoming live or pushed message. One-to-one chats take the sender from
     * chat.remote. An unknown chat triggers a single-session fetch instead. A delivered receipt is
     * always posted at the end, whether or not the chat exists.
     */
    public void onMessageReceived(final MessageReceivedEvent messageReceivedEvent, final boolean fromNotification) {
        App.getInstance().getAppExecutors().getDiskIoExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Chat chat = App.getInstance().roomDb.getChatDao().getChatByUid(messageReceivedEvent.getSessionId());
                if (chat != null) {
                    ChatMessage chatMessage = new ChatMessage();
                    chatMessage.chatId = chat.id;
                    chatMessage.uid = messageReceivedEvent.getMsgId();
                    chatMessage.sessionId = messageReceivedEvent.getSessionId();
                    chatMessage.body = messageReceivedEvent.getBody();
                    chatMessage.fromUser = messageReceivedEvent.getFrom();
                    chatMessage.outgoing = false;
                    chatMessage.status = "delivered";
                    chatMessage.sentTimestamp = messageReceivedEvent.getTimestamp();
                    chatMessage.type = messageReceivedEvent.getMsgType();
                    if (chat.type.equals("chat")) {
                        chatMessage.fromUser = chat.remote;
                    } else if (messageReceivedEvent.getFrom() != null) {
                        chatMessage.fromUser = messageReceivedEvent.getFrom();
                    }
                    // Only a live message during a sync is written directly. The user's own
                    // message updates the existing row, keeping its database id and file fields,
                    // and only if that row exists; others are inserted. Pushes, and live messages
                    // outside a sync, are stored dirty through insertIgnore.
                    if (!fromNotification && ChatSyncManager.getInstance().isSyncing()) {
                        if (Objects.equals(chatMessage.fromUser, App.getInstance().profile.getUserId())) {
                            ChatMessage storedMessage = App.getInstance().roomDb.getMessageDao().findById(chatMessage.uid);
                            if (storedMessage != null) {
                                chatMessage.databaseId = storedMessage.databaseId;
                                chatMessage.attachment = storedMessage.attachment;
                                chatMessage.fileUrl = storedMessage.fileUrl;
                                chatMessage.fileTransferStatus = storedMessage.fileTransferStatus;
                                chatMessage.fileInfo = storedMessage.fileInfo;
                                App.getInstance().roomDb.getMessageDao().update(chatMessage);
                            }
                        } else {
                            App.getInstance().roomDb.getMessageDao().insert(chatMessage);
                        }
                        ChatSyncManager.getInstance().subscriptionManager.removeTypingUser(chatMessage.sessionId, chatMessage.fromUser);
                    } else {
                        chatMessage.dirty = true;
                        App.getInstance().roomDb.getMessageDao().insertIgnore(chatMessage);
                    }
                    chatMessage.chatId = chat.id;
                    App.getInstance().roomDb.getChatDao().mergeMessage(chatMessage.toLastMessage(), chat);
                    // status was set to "delivered" above, so the unread recount always runs on
                    // this path.
                    if (!chatMessage.status.equals("seen")) {
                        App.getInstance().roomDb.getChatDao().updateUnreadCount(chat.id);
                    }
                    EventBus.getDefault().post(new PwEvents.NewChatMessageNotify(chat, chatMessage));
                } else {
                    PwEvents.FetchSingleSession fetchSingleSession = new PwEvents.FetchSingleSession();
                    fetchSingleSession.setSessionUid(messageReceivedEvent.getSessionId());
                    EventBus.getDefault().post(fetchSingleSession);
                }
                PwEvents.SendDelivered delivered = new PwEvents.SendDelivered(messageReceivedEvent.getSessionId(),
                        messageReceivedEvent.getMsgId(), messageReceivedEvent.getTimestamp());
                EventBus.getDefault().post(delivered);
            }
        });
    }

    /**
     * Hops to the executor, and markMessagesSeen then schedules a second task for the actual
     * write.
     */
    public void onChatSeen(final ChatSeenEvent chatSeenEvent) {
        App.getInstance().getAppExecutors().getDiskIoExecutor().execute(new Runnable() {
            @Override
            public void run() {
                ChatSyncManager.this.markMessagesSeen(chatSeenEvent.getSessionId(), chatSeenEvent.getMsgId());
            }
        });
    }

    /**
     * Records a server "sent" confirmation; the third updateSent argument is true only outside a
     * sync. It reads the session's cached last message, which must exist, and merges the confirmed
     * message as the preview when the confirmation is newer.
     */
    public void onMessageSynced(final ChatSentEvent chatSentEvent) {
        App.getInstance().getAppExecutors().getDiskIoExecutor().execute(new Runnable() {
            @Override
            public void run() {
                ChatMessageDao2 messageDao = App.getInstance().roomDb.getMessageDao();
                messageDao.updateSent(chatSentEvent.msgId, chatSentEvent.timestamp, !ChatSyncManager.getInstance().isSyncing());
                ChatLastMessage lastMessage = App.getInstance().roomDb.getLastMessageDao().findByUid(chatSentEvent.sessionId);
                if (chatSentEvent.timestamp > lastMessage.sentTimestamp) {
                    ChatMessage chatMessage = App.getInstance().roomDb.getMessageDao().findById(chatSentEvent.msgId);
                    Chat chat = App.getInstance().roomDb.getChatDao().getChatByUid(chatSentEvent.sessionId);
                    if (chat != null) {
                        App.getInstance().roomDb.getChatDao().mergeMessage(chatMessage.toLastMessage(), chat);
                    }
                }
                App.getInstance().roomDb.getLastMessageDao().deleteByUid(chatSentEvent.msgId);
            }
        });
    }

    public void onSessionMuted(SessionMutedEvent event) {
        App.getInstance().getAppExecutors().getDiskIoExecutor().execute(() -> handleSessionMuted(event));
    }

    public void onSessionsDeleted(final ChatSessionsEvent chatSessionsEvent) {
        App.getInstance().getAppExecutors().getDiskIoExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (chatSessionsEvent.getSessions() != null) {
                    for (String sessionId : chatSessionsEvent.getSessions()) {
                        ChatSyncManager.this.deleteChatSession(sessionId);
                    }
                }
            }
        });
    }

    public boolean isChatsLoaded() {
        return chatsLoaded;
    }

    public void onUnpinnedEvent(UnpinMessageEvent unpinMessageEvent) {
        if (unpinMessageEvent != null && !TextUtils.isEmpty(unpinMessageEvent.getSessionId())) {
            App.getInstance().getAppExecutors().getDiskIoExecutor().execute(() -> processUnpinnedEvent(unpinMessageEvent));
        }
    }

    public void markMessagesSeen(final String sessionId, final String messageId) {
        App.getInstance().getAppExecutors().getDiskIoExecutor().execute(new Runnable() {
            @Override
            public void run() {
                App.getInstance().roomDb.getMessageDao().markSeen(sessionId, messageId);
            }
        });
    }

    /**
     * Fails outgoing messages stuck past a time window; the nanosecond offsets are 60 s and 600 s
     * for the query and 1200 s (20 minutes) for files. Text messages returned by findRange are
     * always failed. File messages are failed only when sent more than 20 minutes ago, and their
     * transfer work is cancelled; other types are left alone.
     */
    public void failStuckMessages() {
        App.getInstance().getAppExecutors().getDiskIoExecutor().execute(new Runnable() {
            @Override
            public void run() {
                long currentTimeNanos = AppUtils.currentTimeNanos();
                long fileTimeout = currentTimeNanos - 1200000000000L;
                for (ChatMessage chatMessage : App.getInstance().roomDb.getMessageDao().findRange(currentTimeNanos - 60000000000L, currentTimeNanos - 600000000000L)) {
                    // continue skips non-text messages unless they are files older than the
                    // 20-minute cutoff. Example: a file sent 25 minutes ago is failed, while one
                    // sent 15 minutes ago is kept.
                    if (!"text".equals(chatMessage.type) && (!"file".equals(chatMessage.type) || chatMessage.sentTimestamp >= fileTimeout)) {
                        continue;
                    }
                    ChatSyncManager.this.onFailedMessage(chatMessage);
                    if ("file".equals(chatMessage.type)) {
                        WorkManager.getInstance(App.getInstance()).cancelAllWorkByTag(chatMessage.uid);
                    }
                }
            }
        });
    }

    public void markMessagePending(final String messageId) {
        App.getInstance().getAppExecutors().getDiskIoExecutor().execute(new Runnable() {
            @Override
            public void run() {
                App.getInstance().roomDb.getMessageDao().updateSending(messageId);
                App.getInstance().roomDb.getLastMessageDao().deleteByUidAndSession(messageId, "sending");
            }
        });
    }

    /**
     * Posts synchronously on the caller's thread, with no database access.
     */
    public void sendSeenEvent(String sessionId, String messageId, long timestamp, boolean explicit) {
        PwEvents.SendSeen sendSeen = new PwEvents.SendSeen(sessionId, messageId, timestamp, explicit);
        EventBus.getDefault().post(sendSeen);
    }

    /**
     * Reads the session's cached last message, which must exist, and sends a seen for its uid and
     * timestamp.
     */
    public void sendSeenForSession(String sessionId, boolean explicit) {
        App.getInstance().getAppExecutors().getDiskIoExecutor().execute(() -> {
            ChatLastMessage lastMessage = App.getInstance().roomDb.getLastMessageDao().findByUid(sessionId);
            PwEvents.SendSeen sendSeen = new PwEvents.SendSeen(sessionId, lastMessage.uid, lastMessage.sentTimestamp, explicit);
            EventBus.getDefault().post(sendSeen);
        });
    }

    public void setSessionMarkedUnread(String sessionId, boolean markedUnread) {
        App.getInstance().getAppExecutors().getDiskIoExecutor().execute(() -> {
            App.getInstance().roomDb.getChatDao().setFlagByKey(sessionId, markedUnread);
        });
    }

    public void markSessionUnread(String sessionId) {
        PwEvents.MarkSessionAsUnread markSessionAsUnread = new PwEvents.MarkSessionAsUnread();
        markSessionAsUnread.sessionUid = sessionId;
        EventBus.getDefault().post(markSessionAsUnread);
    }

    /**
     * Downloads and imports a chat backup on the executor. The response must name a file id. The
     * download runs synchronously, content.json is extracted to the cache, parsed with Gson and
     * imported with syncing switched on. Then the sync timestamp is stored and the service is told
     * the sync succeeded. Any exception, including a missing body or path, is logged and reported
     * as a failed sync.
     */
    public void downloadChatBackup(final ChatFileSyncResponse chatFileSyncResponse) {
        App.getInstance().getAppExecutors().getDiskIoExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ChatFileSyncResponse response = chatFileSyncResponse;
                    if (response == null || response.getFile() == null || chatFileSyncResponse.getFile().getId() == null
                            || chatFileSyncResponse.getFile().getId().isEmpty()) {
                        throw new Exception("Empty response or no file generated");
                    }
                    Response<ResponseBody> download = ApiClient.getInstance().getApi().getFile(chatFileSyncResponse.getFile().getId()).execute();
                    String path = ChatSyncManager.this.extractChatJsonFromZip(download.body().byteStream());
                    JsonReader jsonReader = new JsonReader(new FileReader(path));
                    ChatFileSyncResponseContent content = App.getInstance().gson.fromJson(jsonReader, ChatFileSyncResponseContent.class);
                    ChatSyncManager.getInstance().setSyncing(true);
                    ChatSyncManager.this.importChatsFromBackup(content);
                    App.getInstance().profile.setChatSyncTimestamp(chatFileSyncResponse.getTimestamp());
                    if (App.getInstance().pwService != null) {
                        App.getInstance().pwService.setSyncState(true);
                    }
                    new File(path).delete();
                } catch (Exception e) {
                    Logger.error(ChatSyncManager.TAG, "" + e.getLocalizedMessage());
                    if (App.getInstance().pwService != null) {
                        App.getInstance().pwService.setSyncState(false);
                    }
                }
                // The loading indicators are stopped on success and on failure alike.
                ChatSyncManager.this.stopPresenceLoading();
                ChatSyncManager.this.setChatLoading(false);
            }
        });
    }

    /**
     * Queues a type 1 job anchored at the message from findFirst, or from findOldest when that
     * returns nothing. A successful insert asks for the next job; no message or a failed insert
     * reports FetchJobCompleted for the chat.
     */
    public void handleFetchJobDone(final long chatId) {
        App.getInstance().getAppExecutors().getDiskIoExecutor().execute(new Runnable() {
            @Override
            public void run() {
                ChatMessage chatMessage = App.getInstance().roomDb.getMessageDao().findFirst(chatId);
                if (chatMessage == null) {
                    chatMessage = App.getInstance().roomDb.getMessageDao().findOldest(chatId);
                }
                if (chatMessage != null && App.roomDb.getFetchJobDao().insertRow(new FetchJob(chatMessage.sessionId, 1, chatMessage.uid)) > 0L) {
                    EventBus.getDefault().post(new PwEvents.FetchChatMessagesFromPendingJob());
                    return;
                }
                EventBus.getDefault().post(new PwEvents.FetchJobCompleted(chatId));
            }
        });
    }

    /**
     * Makes the participant table match the server list. Missing users are inserted, each server
     * id is removed from the local list, and whatever is left in that list is deleted. Example:
     * local [a, b, c] and server [b, d] insert d and delete a and c.
     */
    public void syncParticipants(final long chatId, final String sessionId, final ChatListItem chatListItem) {
        App.getInstance().getAppExecutors().getDiskIoExecutor().execute(new Runnable() {
            @Override
            public void run() {
                List<ChatListItem.Participant> participants = chatListItem.getParticipants();
                List<String> participantIds = App.getInstance().roomDb.getParticipantDao().getUserIdsByChatId(chatId);
                if (participants != null) {
                    for (ChatListItem.Participant participant : participants) {
                        if (App.getInstance().roomDb.getParticipantDao().getIdBySessionAndUser(sessionId, participant.getId()) <= 0L) {
                            ChatParticipant chatParticipant = new ChatParticipant();
                            chatParticipant.chatId = chatId;
                            chatParticipant.sessionId = sessionId;
                            chatParticipant.userId = participant.getId();
                            App.getInstance().roomDb.getParticipantDao().insert(chatParticipant);
                        }
                        participantIds.remove(participant.getId());
                    }
                }
                if (participantIds != null && !participantIds.isEmpty()) {
                    for (String userId : participantIds) {
                        App.getInstance().roomDb.getParticipantDao().deleteBySessionAndUser(sessionId, userId);
                    }
                }
            }
        });
    }

    /**
     * The lock covers only returning the list reference; callers change the returned list
     * directly.
     */
    public synchronized List<String> getPendingMessageIds() {
        return pendingMessageIds;
    }

    public boolean isSyncing() {
        return syncing;
    }

    /**
     * Stores a copy of a message the user sent from another device as an outgoing "sent" row; it
     * is dirty only outside a sync. Nothing is stored for an unknown chat, and the preview is
     * merged unless this message is already the chat's last one.
     */
    public void onMessageSent(final CarbonCopyEvent carbonCopyEvent) {
        App.getInstance().getAppExecutors().getDiskIoExecutor().execute(new Runnable() {
            @Override
            public void run() {
                ChatMessage chatMessage = new ChatMessage();
                chatMessage.uid = carbonCopyEvent.getMsgId();
                chatMessage.sessionId = carbonCopyEvent.getSessionId();
                chatMessage.body = carbonCopyEvent.getBody();
                chatMessage.outgoing = true;
                chatMessage.status = "sent";
                chatMessage.type = carbonCopyEvent.getMsgType();
                chatMessage.sentTimestamp = carbonCopyEvent.getTimestamp();
                chatMessage.dirty = !ChatSyncManager.getInstance().isSyncing();
                Chat chat = App.getInstance().roomDb.getChatDao().getChatByUid(carbonCopyEvent.getSessionId());
                if (chat != null) {
                    chatMessage.fromUser = App.getInstance().profile.getUserId();
                    chatMessage.chatId = chat.id;
                    App.getInstance().roomDb.getMessageDao().insert(chatMessage);
                    String lastMsgId = chat.lastMsgId;
                    if (lastMsgId == null || !lastMsgId.equals(chatMessage.uid)) {
                        App.getInstance().roomDb.getChatDao().mergeMessage(chatMessage.toLastMessage(), chat);
                    }
                }
            }
        });
    }

    /**
     * Requires a session id and a message id before scheduling processPinnedMessage.
     */
    public void onMessagePinned(PinnedMessageEvent pinnedMessageEvent) {
        if (pinnedMessageEvent != null && !TextUtils.isEmpty(pinnedMessageEvent.getSessionId()) && pinnedMessageEvent.getMessageId() != null) {
            App.getInstance().getAppExecutors().getDiskIoExecutor().execute(() -> processPinnedMessage(pinnedMessageEvent));
        }
    }

    /**
     * Applies a seen. It marks the message and preview seen, stores the session's last-seen
     * timestamp and clears the marked-unread flag. When the cached preview for that id belongs to
     * the session, it records the last-seen id and clears notifications. Otherwise, for pushes
     * only, notifications are cleared unless the message is stored here and countUnseenAfter is
     * non-zero.
     */
    public void onMessageSeen(final CarbonSeenEvent carbonSeenEvent, final boolean fromNotification) {
        App.getInstance().getAppExecutors().getDiskIoExecutor().execute(new Runnable() {
            @Override
            public void run() {
                App.getInstance().roomDb.getMessageDao().updateStatus(carbonSeenEvent.getMsgId(), "seen");
                App.getInstance().roomDb.getLastMessageDao().deleteByUidAndSession(carbonSeenEvent.getMsgId(), "seen");
                App.getInstance().roomDb.getChatLastSeenDao().upsertLastSeen(carbonSeenEvent.getSessionId(), carbonSeenEvent.getTimestamp());
                App.getInstance().roomDb.getChatDao().setFlagByKey(carbonSeenEvent.getSessionId(), false);
                ChatLastMessage lastMessage = App.getInstance().roomDb.getLastMessageDao().findLatestBySession(carbonSeenEvent.getMsgId());
                if (lastMessage != null && lastMessage.sessionId.equals(carbonSeenEvent.getSessionId())) {
                    App.getInstance().roomDb.getChatDao().setLastSeenMsgId(carbonSeenEvent.getSessionId(), carbonSeenEvent.getMsgId());
                    NotificationHelper.getInstance(App.getInstance()).clearChatNotifications(lastMessage.sessionId, lastMessage.chatId);
                } else if (fromNotification) {
                    Chat chat = App.getInstance().roomDb.getChatDao().getChatByUid(carbonSeenEvent.getSessionId());
                    if (chat == null) {
                        return;
                    }
                    ChatMessage chatMessage = App.getInstance().roomDb.getMessageDao().findById(carbonSeenEvent.getMsgId());
                    if (chatMessage != null && chatMessage.sessionId.equals(carbonSeenEvent.getSessionId())) {
                        if (App.getInstance().roomDb.getMessageDao().countUnseenAfter(carbonSeenEvent.getSessionId(), 0L) != 0) {
                            return;
                        }
                    }
                    NotificationHelper.getInstance(App.getInstance()).clearChatNotifications(chat.sessionId, chat.id);
                }
            }
        });
    }

    /**
     * Rejects an empty session id or a negative timestamp; 0 is accepted. After writing, a shift
     * runs only when both count queries for that timestamp return non-zero.
     */
    public void updatePinnedTimestamp(String sessionId, long pinnedTimestamp) {
        if (!TextUtils.isEmpty(sessionId) && pinnedTimestamp >= 0L) {
            App.getInstance().getAppExecutors().getDiskIoExecutor().execute(() -> {
                MessageDao chatDao = App.getInstance().roomDb.getChatDao();
                chatDao.updatePinnedTimestamp(sessionId, pinnedTimestamp);
                if (chatDao.countByPinnedTimestamp(pinnedTimestamp) == 0) {
                    return;
                }
                if (chatDao.countDuplicatePinnedTimestamp(pinnedTimestamp) == 0) {
                    return;
                }
                chatDao.shiftPinnedTimestamps(pinnedTimestamp, sessionId);
            });
        }
    }
}
