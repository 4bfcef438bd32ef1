/*
 * Holds the state of one chat screen, keyed by chatId. The chat row is read from Room into
 * sessionState, the pinned message into pinnedMessage and a paged, pre-formatted message list into
 * messagesState, along with the chat participants. Two observers pass source emissions on to the
 * mediators, skipping the re-delivery of an instance already passed on. Sending a file, sending
 * seen receipts, queueing fetch jobs and loading the pinned message all run on the disk IO
 * executor. Results come back through postValue or EventBus events. The constructor makes several
 * blocking database reads on the thread that creates it.
 */
package com.zenvavan.glocomgo.ui.chat;

import android.app.Application;
import android.net.Uri;
import android.widget.Toast;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.network.FileUploadResponse;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.roomdb.CallerDisplayName;
import com.zenvavan.glocomgo.roomdb.ChatLastMessage;
import com.zenvavan.glocomgo.roomdb.ChatListItem;
import com.zenvavan.glocomgo.roomdb.ChatMessage;
import com.zenvavan.glocomgo.roomdb.ChatMessageDao2;
import com.zenvavan.glocomgo.roomdb.ChatPinnedMessage;
import com.zenvavan.glocomgo.roomdb.ChatPinnedMessageDao;
import com.zenvavan.glocomgo.roomdb.ConversationContact;
import com.zenvavan.glocomgo.roomdb.ConversationDao;
import com.zenvavan.glocomgo.roomdb.FetchJob;
import com.zenvavan.glocomgo.roomdb.MessageDao;
import com.zenvavan.glocomgo.utils.AppUtils;
import com.zenvavan.glocomgo.utils.UriUtils;
import com.telcoswitch.callswitchcommunicator6.R;

import androidx.paging.DataSource;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class ChatViewModel extends AndroidViewModel {
    /**
     * Gets the paged list through an observer that records loadedCount and initialCount and drops
     * repeated emissions of the same list instance.
     */
    public MediatorLiveData<PagedList<ChatListItem>> messagesState;
    /**
     * Relays sessionSource. sendAttachment and sendSeenReceipt read its current value, so both do
     * nothing until a chat row has been posted here.
     */
    public MediatorLiveData<CallerDisplayName> sessionState;
    /**
     * Set to null when the chat has no pinned event uid or no session id. Otherwise it is filled
     * by a background query of the pinned-message table.
     */
    public MutableLiveData<ChatPinnedMessage> pinnedMessage;
    private MessageDao chatDao;
    private ChatMessageDao2 messageRepository;
    private ChatPinnedMessageDao sessionRepository;
    /**
     * Used as the initial load key when no saved scroll position applies. loadFirstUnreadPosition
     * reads it again.
     */
    public int firstUnreadPosition;
    public boolean scrolledToUnread;
    /** The loaded counts of the first and of the latest page list. */
    public int initialCount;
    public int loadedCount;
    /**
     * Read only when the saved offset is positive. Otherwise it stays 0, which makes the paged
     * list open at the first unread message.
     */
    public int savedPositionIndex;
    public int savedPositionOffset;
    public boolean initialLoadDone = false;
    private LiveData<CallerDisplayName> sessionSource;
    private LiveData<PagedList<ChatListItem>> messagesSource;
    private ConversationDao attachmentRepository;

    public LiveData<List<ConversationContact>> pendingAttachments;
    /**
     * Kept so that loadFirstUnreadPosition and refreshSavedPosition can repeat their queries for
     * the same chat.
     */
    private long chatId;
    public LiveData<List<ConversationContact>> attachments;

    public ChatViewModel(Application app, long chatId, int unreadIndex) {
        super(app);
        this.chatId = chatId;
        // Read before the paged list is configured, because it may become the initial load key
        // below.
        this.firstUnreadPosition = App.getInstance().roomDb.getMessageDao().getFirstUnreadIndex(chatId);

        chatDao = App.getInstance().roomDb.getChatDao();
        sessionRepository = App.getInstance().roomDb.getPinnedMessageDao();
        sessionSource = chatDao.getContactLive(chatId);
        sessionState = new MediatorLiveData<>();
        pinnedMessage = new MutableLiveData<>();

        sessionState.addSource(sessionSource, new Observer<CallerDisplayName>() {
            private boolean initialized = false;
            private CallerDisplayName previous;

            @Override
            public void onChanged(CallerDisplayName current) {
                // With no pinned event pinnedMessage is cleared. Otherwise the pinned message is
                // loaded on the first emission, and later only when pinnedMsgEventUid changes.
                if ((current != null && current.chat != null && current.chat.pinnedMsgEventUid == null)) {
                    pinnedMessage.postValue(null);
                } else if (previous == null && current != null && current.chat != null) {
                    loadSessionAsync(current.chat.sessionId, current.chat.pinnedMsgEventUid);
                } else if (current != null && current.chat != null && previous.chat != null
                        && !Objects.equals(current.chat.pinnedMsgEventUid, previous.chat.pinnedMsgEventUid)) {
                    loadSessionAsync(current.chat.sessionId, current.chat.pinnedMsgEventUid);
                }

                // Only the first emission is passed on unconditionally, even when null, and only
                // it starts markSeenIfNeeded. Later emissions are passed on only when a different
                // object arrives.
                if (!initialized) {
                    initialized = true;
                    previous = current;
                    sessionState.postValue(current);
                    markSeenIfNeeded(current);
                } else {
                    // The check compares references, so a new object with equal content is still
                    // posted, while a repeated delivery of the same instance is dropped.
                    if ((current == null && previous != null) || current != previous) {
                        previous = current;
                        sessionState.postValue(current);
                    }
                }
            }
        });

        messageRepository = App.getInstance().roomDb.getMessageDao();
        // This Date is reused for each message's time, and it also serves as the lock that
        // serializes use of the shared, non-thread-safe SimpleDateFormat instances.
        Date epoch = new Date(0);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
        Calendar cal = Calendar.getInstance();
        // Today and yesterday are computed once here, so the Today and Yesterday labels are
        // relative to the day this view model was created.
        String today = dateFormat.format(cal.getTime());
        cal.add(Calendar.DATE, -1);
        String yesterday = dateFormat.format(cal.getTime());

        // mapByPage runs formatPage over every page loaded from the database before the page
        // reaches any observer.
        DataSource.Factory<Integer, ChatListItem> dataSourceFactory = messageRepository.getPagedByChat(chatId)
                .mapByPage(list -> {
                    synchronized (epoch) {
                        return formatPage(epoch, dateFormat, today, yesterday, timeFormat, list);
                    }
                });

        // With placeholders enabled, the list size equals the full query count and positions not
        // yet loaded read as null.
        PagedList.Config pagedListConfig = new PagedList.Config.Builder()
                .setPageSize(ChatMessageDao2.pageSize)
                .setEnablePlaceholders(true).build();

        LivePagedListBuilder<Integer, ChatListItem> pagedListBuilder =
                new LivePagedListBuilder<>(dataSourceFactory, pagedListConfig);
        pagedListBuilder.setBoundaryCallback(new PagedList.BoundaryCallback<ChatListItem>() {
            @Override
            public void onZeroItemsLoaded() {
                super.onZeroItemsLoaded();
            }

            @Override
            public void onItemAtEndLoaded(ChatListItem itemAtEnd) {
                super.onItemAtEndLoaded(itemAtEnd);
            }

            @Override
            public void onItemAtFrontLoaded(ChatListItem itemAtFront) {
                super.onItemAtFrontLoaded(itemAtFront);
            }
        });

        // Choosing the initial load key: offset 35 and index 120 start loading at 120. An offset
        // of 0, or a positive offset with index 0, falls back to firstUnreadPosition.
        savedPositionOffset = App.getInstance().roomDb.getMessageDao().getSavedPositionOffset(chatId);
        if (savedPositionOffset > 0) {
            savedPositionIndex = App.getInstance().roomDb.getMessageDao().getSavedPositionIndex(chatId);
        }

        if (savedPositionOffset > 0 && savedPositionIndex > 0) {
            pagedListBuilder.setInitialLoadKey(savedPositionIndex);
        } else {
            pagedListBuilder.setInitialLoadKey(this.firstUnreadPosition);
        }

        messagesSource = pagedListBuilder.build();
        messagesState = new MediatorLiveData<>();

        // loadedCount is refreshed from every non-null list. initialCount is taken only from the
        // first one.
        messagesState.addSource(messagesSource, new Observer<PagedList<ChatListItem>>() {
            private boolean initialized = false;
            private PagedList<ChatListItem> previous;

            @Override
            public void onChanged(PagedList<ChatListItem> current) {
                if (current != null) {
                    loadedCount = current.getLoadedCount();
                    if (!initialized) {
                        initialCount = loadedCount;
                    }
                }
                if (!initialized) {
                    initialized = true;
                    previous = current;
                    messagesState.postValue(current);
                } else {
                    if ((current == null && previous != null) || current != previous) {
                        previous = current;
                        messagesState.postValue(current);
                    }
                }
            }
        });

        attachmentRepository = App.getInstance().roomDb.getParticipantDao();
        pendingAttachments = attachmentRepository.observeByChatId(chatId);
        // distinctUntilChanged passes on a list only when it is not equal to the previous one,
        // while pendingAttachments gives every raw emission.
        attachments = Transformations.distinctUntilChanged(pendingAttachments);
    }

    /**
     * On the disk IO executor, compares the stored message for the chat's lastMsgId with the
     * last-message row looked up by that id. When the message is "seen" and the row's status
     * differs, it calls deleteByUidAndSession with the row's uid and "seen".
     */
    private void markSeenIfNeeded(CallerDisplayName caller) {
        App.getInstance().getAppExecutors().getDiskIoExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (caller != null && caller.chat != null && caller.chat.lastMsgId != null) {
                    ChatLastMessage lastMessage = App.getInstance().roomDb.getLastMessageDao().findLatestBySession(caller.chat.lastMsgId);
                    ChatMessage chatMessage = App.getInstance().roomDb.getMessageDao().findById(caller.chat.lastMsgId);
                    if (chatMessage != null && lastMessage != null && !Objects.equals(lastMessage.status, chatMessage.status) && chatMessage.status.equals("seen")) {
                        App.getInstance().roomDb.getLastMessageDao().deleteByUidAndSession(lastMessage.uid, "seen");
                    }
                }
            }
        });
    }

    /**
     * Each create call builds a new ChatViewModel, whatever modelClass is asked for; the result is
     * cast unchecked to T.
     */
    public static ViewModelProvider.Factory createFactory(Application app, long chatId, int unreadIndex) {
        return new ViewModelProvider.Factory() {
            @Override
            public <T extends ViewModel> T create(Class<T> modelClass) {
                return (T) new ChatViewModel(app, chatId, unreadIndex);
            }
        };
    }

    private void loadSessionSummary(String sessionId, String pinnedEventIfExists) {
        // This is a blocking query reached only through loadSessionAsync's executor, so the result
        // is sent with postValue.
        pinnedMessage.postValue(sessionRepository.getByEventUidAndSession(pinnedEventIfExists, sessionId));
    }

    // Fills in the date header, the time and the parsed file details of every message in a loaded page
    private static List<ChatListItem> formatPage(Date date, SimpleDateFormat dateFormat, String today,
            String yesterday, SimpleDateFormat timeFormat, List<ChatListItem> items) {
        // Works on the page in place and returns the same list, so the page handed to the paged
        // list is the one mutated here.
        for (ChatListItem item : items) {
            if (item == null) {
                // A null item or a null message ends the loop, and the rest of that page is left
                // unformatted.
                break;
            }
            ChatMessage message = item.message;
            if (message == null) {
                break;
            }
            // sentTimestamp is in nanoseconds, as with currentTimeNanos in sendAttachment.
            // Dividing by 1,000,000 gives milliseconds: 1,700,000,000,000,000,000 ns becomes
            // 1,700,000,000,000 ms.
            date.setTime(message.sentTimestamp / 1000000L);
            String sectionDate = dateFormat.format(date);
            // The formatted day strings are compared, so any time on the same calendar day gets
            // the Today or Yesterday label. Other days keep the yyyy-MM-dd text as their dateKey.
            if (sectionDate.equals(today)) {
                sectionDate = App.getInstance().getString(R.string.today);
            } else if (sectionDate.equals(yesterday)) {
                sectionDate = App.getInstance().getString(R.string.yesterday);
            }
            message.dateKey = sectionDate;
            message.timeText = timeFormat.format(date);
            // For file messages, messageInfo holds the attachment JSON that sendAttachment writes,
            // and body holds an upload response.
            if ("file".equals(message.type)) {
                if (message.messageInfo != null) {
                    message.attachment = App.getInstance().gson.fromJson(message.messageInfo, Attachment.class);
                }
                if (message.body != null) {
                    try {
                        message.fileInfo = App.getInstance().gson.fromJson(message.body, FileUploadResponse.class);
                    } catch (Exception e) {
                        // A body that fails to parse still leaves a non-null fileInfo, built from
                        // an empty string.
                        message.fileInfo = new FileUploadResponse("");
                        e.printStackTrace();
                    }
                }
            }
        }
        return items;
    }

    private void loadSessionAsync(String sessionId, String pinnedEventIfExists) {
        // When either argument is null, null is posted at once and no query is run.
        if (sessionId == null || pinnedEventIfExists == null) {
            pinnedMessage.postValue(null);
        } else {
            App.getInstance().getAppExecutors().getDiskIoExecutor().execute(() -> loadSessionSummary(sessionId, pinnedEventIfExists));
        }
    }

    private void sendAttachment(Uri uri, boolean isPreviewChecked) {
        // Returns without a toast while no chat row has been posted yet.
        if (sessionState.getValue() == null) return;
        if (uri == null) {
            Toast.makeText(getApplication(), getApplication().getString(R.string.failed_to_open_file), Toast.LENGTH_LONG).show();
        } else {
            Attachment finalAttachment = UriUtils.getAttachmentInfo(getApplication(), uri);
            if (finalAttachment == null) {
                Toast.makeText(getApplication(), getApplication().getString(R.string.failed_to_open_file), Toast.LENGTH_LONG).show();
            } else {
                // Compression is requested only when the preview option is checked, the type is
                // image or video, and the attachment reports that it can be compressed.
                if (isPreviewChecked && "image".equals(finalAttachment.getType()) && finalAttachment.isCompressible()) {
                    finalAttachment.setCompressed(true);
                }
                if (isPreviewChecked && "video".equals(finalAttachment.getType()) && finalAttachment.isCompressible()) {
                    finalAttachment.setCompressed(true);
                }

                try {
                    // Opening and closing the stream checks, on the calling thread, that the file
                    // can be read. A failure shows the toast below before anything is queued.
                    InputStream stream = getApplication().getContentResolver().openInputStream(uri);
                    stream.close();

                    App.getInstance().getAppExecutors().getDiskIoExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            CallerDisplayName caller = sessionState.getValue();
                            if (caller == null || caller.chat == null) {
                                return;
                            }

                            // The new message starts with status "scheduled" and a nanosecond
                            // timestamp.
                            ChatMessage outgoingChatMessage = new ChatMessage(UUID.randomUUID().toString().toLowerCase(), caller.chat.id, caller.chat.sessionId, null, true, "scheduled", AppUtils.currentTimeNanos(), App.getInstance().profile.getExtension(), "file", null);

                            if (caller.chat.lastMsgId != null) {
                                ChatMessage lastMessage = App.getInstance().roomDb.getMessageDao().findById(caller.chat.lastMsgId);
                                if (lastMessage != null) {
                                    // Keeps the new message after the chat's latest one: with a
                                    // last timestamp of 1000 and a current time of 990, the
                                    // message gets 1001.
                                    if (lastMessage.sentTimestamp > outgoingChatMessage.sentTimestamp) {
                                        long newTimestamp = lastMessage.sentTimestamp + 1;
                                        outgoingChatMessage.sentTimestamp = newTimestamp;
                                    }
                                }
                            }

                            outgoingChatMessage.attachment = finalAttachment;
                            // formatPage turns this JSON back into message.attachment when the
                            // message is read later.
                            outgoingChatMessage.messageInfo =  App.getInstance().gson.toJson(finalAttachment);

                            long id = App.getInstance().roomDb.getMessageDao().insert(outgoingChatMessage);
                            // The chat's last-message summary is merged before the insert result
                            // is checked, so it is updated even when the insert reports -1. Only
                            // the send is skipped then.
                            App.getInstance().roomDb.getChatDao().mergeMessage(outgoingChatMessage.toLastMessage(), caller.chat);
                            if (id == -1) {
                                return;
                            }

                            CallManager.getInstance().sendMessage(outgoingChatMessage);
                        }
                    });

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplication(), getApplication().getString(R.string.failed_to_open_file), Toast.LENGTH_LONG).show();
                } catch (IOException e) {
                    Toast.makeText(getApplication(), getApplication().getString(R.string.failed_to_open_file), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        }
    }

    public void enqueueFetchJob(long databaseId, String firstUid, String lastUid) {
        App.getInstance().getAppExecutors().getDiskIoExecutor().execute(() -> {
            // If a message with lastUid is already stored, nothing is queued.
            ChatMessage firstMessage = App.getInstance().roomDb.getMessageDao().findById(lastUid);
            if (firstMessage != null && lastUid.equals(firstMessage.uid)) {
                return ;
            }

            ChatMessage lastMessage = App.getInstance().roomDb.getMessageDao().getById(databaseId);
            if (lastMessage != null) {
                // A FetchJob from firstUid to lastUid is queued, with the uid of the message at
                // databaseId in the third slot. This happens only when that message exists and is
                // newer than the stored one, or when none is stored. A PwEvents event is then
                // posted so that pending jobs get processed.
                if (firstMessage == null || firstMessage.sentTimestamp < lastMessage.sentTimestamp) {
                    FetchJob job = new FetchJob(firstUid, 1, lastMessage.uid, lastUid);
                    App.getInstance().roomDb.getFetchJobDao().insertRow(job);
                    org.greenrobot.eventbus.EventBus.getDefault().post(new PwEvents.FetchChatMessagesFromPendingJob());
                }
            }
        });
    }

    /** Reads the position of the first unread message again. */
    public void loadFirstUnreadPosition() {
        firstUnreadPosition = App.getInstance().roomDb.getMessageDao().getFirstUnreadIndex(chatId);
    }

    /** Fetches older messages of the chat while its pinned message is not stored. */
    public void syncPinnedMessage(long chatId, String sessionId, String messageUid) {
        App.getInstance().getAppExecutors().getDiskIoExecutor().execute(() -> {
            // Only a non-null uid that is missing from the message table starts
            // handleFetchJobDone, called with the chatId argument.
            if (messageUid != null && App.getInstance().roomDb.getMessageDao().findById(messageUid) == null) {
                ChatSyncManager.getInstance().handleFetchJobDone(chatId);
            }
        });
    }

    public void refreshSavedPosition() {
        // Only the offset is read again; savedPositionIndex keeps its value from the constructor.
        savedPositionOffset = App.getInstance().roomDb.getMessageDao().getSavedPositionOffset(chatId);
    }

    public void sendSeenReceipt() {
        App.getInstance().getAppExecutors().getDiskIoExecutor().execute(new Runnable() {
            @Override
            public void run() {
                CallerDisplayName caller = sessionState.getValue();
                if (caller == null || caller.chat == null) {
                    return;
                }
                // With no message from findPending, the whole session is marked as seen locally.
                ChatMessage lastMessage = messageRepository.findPending(caller.chat.id);
                if (lastMessage == null) {
                    chatDao.markAsSeen(caller.chat.sessionId);
                } else {
                    // No receipt is sent when that message is already "seen", the unread count is
                    // 0 or less and the chat is not marked unread. Otherwise a SendSeen event
                    // carrying that message's session, uid and timestamp is posted.
                    if (lastMessage.status.equals("seen") && caller.chat.unread <= 0 && !caller.chat.markedUnread) {
                        return;
                    }
                    PwEvents.SendSeen sendSeen = new PwEvents.SendSeen(
                            lastMessage.sessionId,
                            lastMessage.uid,
                            lastMessage.sentTimestamp,
                            caller.chat.markedUnread
                    );
                    org.greenrobot.eventbus.EventBus.getDefault().post(sendSeen);
                }
            }
        });
    }

    public void sendFileCompressed(Uri selectedFileUri) {
        // Passes true as the preview flag, so images and videos that can be compressed are sent
        // compressed.
        sendAttachment(selectedFileUri, true);
    }

    public void sendFileAsIs(Uri selectedFileUri) {
        sendAttachment(selectedFileUri, false);
    }
}
