/*
 * Shows one chat's messages in a paged RecyclerView and lets the user type, send, pin, unpin,
 * open, download and re-send messages and files. onCreate reads the chat id from the arguments,
 * and onActivityCreated builds a ChatViewModel for it and observes its session, paged messages and
 * pinned message LiveData. The first session value that carries a chat fills chatDetails, creates
 * the adapter and attaches the date-header decoration and scroll listeners; later values refresh
 * the title, menu, typing line and input state. Outgoing actions are posted as PwEvents on the
 * default EventBus or handed to ChatSyncManager and CallManager, and fetch, name and participant
 * events come back through EventBus subscribers registered between onStart and onStop. The shared
 * isScrolledUp flag decides whether list updates jump to the newest message.
 */
package com.zenvavan.glocomgo.ui.chat;

import android.Manifest;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.models.NameHolder;
import com.zenvavan.glocomgo.network.FileUploadResponse;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.roomdb.CallerDisplayName;
import com.zenvavan.glocomgo.roomdb.ChatListItem;
import com.zenvavan.glocomgo.roomdb.ChatMessage;
import com.zenvavan.glocomgo.roomdb.ChatPinnedMessage;
import com.zenvavan.glocomgo.roomdb.Extension;
import com.zenvavan.glocomgo.ui.main.ExtensionInfoActivity;
import com.zenvavan.glocomgo.ui.phone.call.CallbackDialogs;
import com.zenvavan.glocomgo.ui.widgets.ChatShareView;
import com.zenvavan.glocomgo.utils.AppUtils;
import com.zenvavan.glocomgo.utils.ConfirmDialog;
import com.zenvavan.glocomgo.utils.Debouncer;
import com.zenvavan.glocomgo.utils.Logger;
import com.zenvavan.glocomgo.utils.PermissionUtils;
import com.zenvavan.glocomgo.utils.Throttler;
import com.zenvavan.glocomgo.utils.UriUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.telcoswitch.callswitchcommunicator6.R;

import androidx.paging.PagedList;

import java.io.File;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the swipe-refresh listener, the adapter's message action listener and ChatActivity's
 * permission-result listener. Several handlers cast getActivity() to ChatActivity without a type
 * check, so the host is expected to be a ChatActivity.
 */
public class ChatFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        MessageRecyclerAdapter.MessageActionListener, ChatActivity.PermissionResultListener {

    private final static String TAG = "ChatFragment";

    private RecyclerView messagesRecyclerView;
    private MessageRecyclerAdapter adapter;
    private EditText messageEditText;
    private ImageButton sendButton;
    private ChatShareView shareView;
    private TextView typingTextView;
    private TextView unreadCountTextView;
    private FloatingActionButton scrollToBottomButton;
    private ConstraintLayout pinLayout;
    private TextView pinnedMessageTextView;
    private TextView pinnedMessageInfoTextView;
    private ImageButton unpinButton;
    private ChatViewModel viewModel;
    private SwipeRefreshLayout swipeRefreshLayout;
    private Throttler throttler;
    private Debouncer debouncer;
    /**
     * Uid of the received file whose download waited for the storage permission;
     * onPermissionsResult downloads it when request code 107 comes back granted.
     */
    private String pendingMessageId;
    private LinearLayoutManager layoutManager;
    private ConstraintLayout constraintLayout;
    /**
     * Latest value from viewModel.sessionState. It stays null until the first session value
     * arrives, and most handlers return early while it or its chat is null.
     */
    private CallerDisplayName chatDetails;
    private boolean isFirstLoad = true;     //  should scroll on first load only
    /**
     * Registered on the activity's fragment manager by observeBackStack and removed in
     * onDestroyView.
     */
    private FragmentManager.OnBackStackChangedListener backStackListener;

    /**
     * Stays -1 when the arguments are missing or lack CHATID; the ViewModel factory receives this
     * value.
     */
    long chatId = -1;
    /**
     * True while the user is away from the newest message. updateScrollButtons is its main writer,
     * and scrollToLatest and scrollToLatestAfterLayout do nothing while it is true, so new data
     * does not pull a reading user down.
     */
    private AtomicBoolean isScrolledUp = new AtomicBoolean(false);

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registering here and unregistering in onStop means the @Subscribe handlers receive
        // events only while the fragment is started.
        EventBus.getDefault().register(this);

        // Marks the screen tracker with "ChatFragment"; clearActiveChatFlag erases it only if it
        // still holds that text, so a value written meanwhile by another screen is kept.
        setActiveChatFlag();
    }

    @Override
    public void onStop() {
        super.onStop();

        EventBus.getDefault().unregister(this);

        clearActiveChatFlag();
        // Saves the trimmed input on each stop, so leaving the screen or backgrounding the app
        // keeps the draft; restoreDraft puts it back when the first session value arrives.
        saveDraft();
    }

    @Override
    public void onDestroyView() {
        // The listener was added to the activity's fragment manager, which outlives this view;
        // removing it stops back stack changes from re-attaching observers to a destroyed view
        // lifecycle.
        if (backStackListener != null && getActivity() != null) {
            getActivity().getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
            backStackListener = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The ViewModel is scoped to this fragment and keyed by chatId through the factory. It is
        // built here rather than in onCreate because observeChatAndPins needs
        // getViewLifecycleOwner(), which exists only after onCreateView.
        viewModel = new ViewModelProvider(this, ChatViewModel.createFactory(getActivity().getApplication(), chatId,
                1)).get(ChatViewModel.class);
        // Must follow the ViewModel creation above; the observers it attaches drive nearly all
        // later setup.
        observeChatAndPins();

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendTextMessage();
            }
        });

        setupShareView();

        messageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count > 0 means characters were inserted; pure deletions send no typing event.
                if (count > 0) {
                    // A loopback chat is a one-to-one chat whose remote id equals the current
                    // user's id.
                    if (chatDetails != null && chatDetails.chat != null
                            && Objects.equals(chatDetails.chat.type, "chat")
                            && Objects.equals(chatDetails.chat.remote,
                            App.getInstance().profile.getUserId())) {

                        //  avoid sending typing event for loopback chat
                        return;
                    }

                    // Goes through the Debouncer, so a burst of keystrokes does not post one
                    // typing event per key.
                    notifyTyping();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        scrollToBottomButton.setOnClickListener(this::onScrollToBottomClick);
        unpinButton.setOnClickListener(this::onUnpinClick);
        pinLayout.setOnClickListener(this::onPinLayoutClick);

        // Makes the activity call onCreateOptionsMenu. The menu depends on chatDetails, which is
        // still null here, so refreshOptionsMenu invalidates it once the session arrives.
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Reset before reading so a missing Bundle leaves the -1 marker.
        chatId = -1;
        if (args != null) {
            chatId = args.getLong("CHATID", -1);
        }

        // 1000 ms feeds the Throttler around sendSeenReceipt in onMessageBound. 5000 ms feeds the
        // Debouncer around typing events, which sendTextMessage resets.
        throttler = new Throttler(1000);
        debouncer = new Debouncer(5000);
    }

    /**
     * Public entry point for typing; the null check covers calls made before onCreate created the
     * debouncer.
     */
    public void notifyTyping() {
        if (debouncer != null) {
            debouncer.debounce(this::sendTypingEvent);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // A loopback chat gets no chat_session items at all, only what the superclass adds.
        if (chatDetails != null && chatDetails.chat != null && chatDetails.chat.type.equals("chat")
                && Objects.equals(chatDetails.chat.remote, App.getInstance().profile.getUserId())) {

            super.onCreateOptionsMenu(menu, inflater);
            return;
        }

        // Inflated on each invalidation, so the items below are recomputed from the current
        // chatDetails.
        inflater.inflate(R.menu.chat_session, menu);
        // The conference item is shown for chats with at most 20 participants; with 21 it keeps
        // the visibility from the menu resource.
        if (chatDetails != null && chatDetails.chat.participantCount <= 20) {
            MenuItem conference = menu.findItem(R.id.chat_create_conference);
            if (conference != null) {
                conference.setVisible(true);
            }
        }
        // Replaces the conference item's view with an ImageButton, so taps arrive at
        // onConferenceClick instead of onOptionsItemSelected.
        setupConferenceAction(menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Collapses the share menu before asking ChatActivity to start a conference or call with the
     * current chatDetails.
     */
    private void onConferenceClick(View v) {
        shareView.collapseMenu();
        ChatActivity activity = (ChatActivity) getActivity();
        if (activity != null) {
            activity.startConferenceOrCall(chatDetails);
        }
    }

    /**
     * Offers the callback dialog for non-group chats that have a contact. Returning true consumes
     * the long press; false lets normal long-press handling continue. chatDetails is non-null here
     * because setupConferenceAction attaches this listener only when it is set.
     */
    private boolean onConferenceLongClick(Context context, View view) {
        if (!"group_chat".equals(chatDetails.chat.type) && chatDetails.contact != null) {
            String number = chatDetails.contact.getExtension();
            String displayName = chatDetails.getdisplayName();

            CallbackDialogs.instance.buildCallDialog(context, number, displayName).create().show();
            return true;
        }
        return false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.FetchJobCompleted event) {
        // The event's job id is compared with the chat id, so fetches for other chats are ignored.
        if (chatDetails != null && chatDetails.chat != null && chatDetails.chat.id == event.getJobId()) {
            // Acts only when the pull-to-refresh spinner is showing, so fetches started elsewhere
            // do not rebind rows or nudge the scroll.
            if (swipeRefreshLayout == null || !swipeRefreshLayout.isRefreshing()) return;

            swipeRefreshLayout.setRefreshing(false);

            if (messagesRecyclerView != null) {
                // The 300 ms delay gives the paged list time to apply the fetched rows before they
                // are rebound.
                messagesRecyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Rebinds a window of up to six rows ending just past the last visible
                        // one. Example: last visible 12 gives lastVisiblePost 13 and
                        // firstVisiblePos 8, so positions 8 to 13 (count 6) are rebound; last
                        // visible 2 gives 3 and -2, clamped to 0, count 4.
                        int lastVisiblePost = ((LinearLayoutManager) messagesRecyclerView
                                .getLayoutManager()).findLastVisibleItemPosition() + 1;
                        int firstVisiblePos = lastVisiblePost - 5;

                        if (firstVisiblePos < 0) {
                            firstVisiblePos = 0;
                        }

                        // When nothing is visible the layout manager reports -1, which makes
                        // lastVisiblePost 0 and skips the update; the item-count check keeps the
                        // range inside the adapter.
                        if (lastVisiblePost > 0 && adapter != null && adapter.getItemCount() > lastVisiblePost) {
                            adapter.notifyItemRangeChanged(firstVisiblePos, lastVisiblePost - firstVisiblePos + 1);
                            // Moves the list up by 50 pixels so the user sees that the refresh
                            // loaded content.
                            messagesRecyclerView.smoothScrollBy(0, -50);
                        }
                    }
                }, 300);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(NameHolder nameHolder) {
        if (adapter != null) {
            // Passes the new name straight to the adapter, which rebinds whatever uses it.
            adapter.updateName(nameHolder.getName());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.ChatParticipantLeft event) {
        // When the current user is the one who left, the typed text is cleared.
        if (App.getInstance().profile.getUserId().equals(event.getParticipantUid())) {
            if (messageEditText != null) {
                messageEditText.setText("");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug(TAG, "onCreateView");
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_chat, container, false);

        constraintLayout = view.findViewById(R.id.constraint_layout_fragment_chat);
        messageEditText = view.findViewById(R.id.edittext_fragment_chat_message);
        sendButton = view.findViewById(R.id.button_fragment_chat_send);
        shareView = view.findViewById(R.id.chat_share_view_fragment_chat);
        typingTextView = view.findViewById(R.id.typing_text_view);
        typingTextView.setTypeface(null, Typeface.ITALIC);

        scrollToBottomButton = view.findViewById(R.id.fab_fragment_chat_scroll);
        unreadCountTextView = view.findViewById(R.id.textview_fragment_chat_unread_count);

        messagesRecyclerView = view.findViewById(R.id.recyclerview_fragment_chat_messages);

        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_fragment_chat);

        pinLayout = view.findViewById(R.id.pin_layout_fragment_chat_messages);
        pinnedMessageTextView = view.findViewById(R.id.textview_pinned_message_fragment_chat_message);
        pinnedMessageInfoTextView = view.findViewById(R.id.textview_pinned_message_info_fragment_chat_message);
        unpinButton = view.findViewById(R.id.imagebutton_unpin_message_fragment_chat_message);
        // Kept in a field because the scroll helpers query visible positions through it.
        layoutManager = new LinearLayoutManager(getContext());
        messagesRecyclerView.setLayoutManager(layoutManager);

        // Pull-to-refresh goes to onRefresh; the spinner is cleared there or by the
        // FetchJobCompleted subscriber.
        swipeRefreshLayout.setOnRefreshListener(this);

        return view;
    }

    /**
     * Called from the session observer right after the adapter is set, inside the branch that
     * creates it, so the listeners are added once per adapter.
     */
    public void setupRecyclerListeners() {

        messagesRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Mirrors RecyclerView's scroll state through compare-and-set steps: idle moves to
            // whatever state comes next, dragging moves to settling, and settling or dragging
            // moves back to idle. Tracing drag, fling, stop gives 0, 1, 2, 0.
            AtomicInteger scrollState = new AtomicInteger(0);

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                scrollState.compareAndSet(0, newState);
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        if (!scrollState.compareAndSet(RecyclerView.SCROLL_STATE_SETTLING, newState)) {
                            scrollState.compareAndSet(RecyclerView.SCROLL_STATE_DRAGGING, newState);
                        }
                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        scrollState.compareAndSet(RecyclerView.SCROLL_STATE_IDLE, newState);
                        break;
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        scrollState.compareAndSet(RecyclerView.SCROLL_STATE_DRAGGING, newState);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Layout-driven onScrolled calls, such as those after scrollToPosition, arrive
                // while the state is idle and leave the buttons alone; only user or animated
                // scrolls toggle them.
                if (scrollState.get() != RecyclerView.SCROLL_STATE_IDLE) {

                    // Uses the last completely visible position. Example: with 50 items, a fully
                    // shown item 49 hides the buttons, while a half-shown item 49 (last complete
                    // 48) shows them.
                    if (adapter != null && adapter.getItemCount() - 1 == layoutManager.findLastCompletelyVisibleItemPosition()) {

                        updateScrollButtons(false);
                    } else {
                        updateScrollButtons(true);
                    }
                }
            }
        });

        messagesRecyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // A shrinking bottom edge, for example when the soft keyboard opens, would hide
                // the newest messages, so the list is scrolled back to them.
                if (bottom < oldBottom) {
                    scrollToLatestAfterLayout();
                }
            }
        });
    }

    @Override
    public void onRefresh() {
        // Cancels the spinner at once when there is no chat yet or the service is missing or
        // disconnected, so it does not stay up waiting for a fetch event.
        if (chatDetails == null || chatDetails.chat == null || App.getInstance().pwService == null
                || !App.getInstance().pwService.isConnected()) {
            swipeRefreshLayout.setRefreshing(false);
            Logger.debug(TAG, "NOT refreshing since not connected or not init done");
            return;
        }

        // Passes the chat id to ChatSyncManager; the spinner is cleared later by the
        // FetchJobCompleted subscriber when the event carries the same id.
        ChatSyncManager.getInstance().handleFetchJobDone(chatDetails.chat.id);
    }

    @Override
    public void onAvatarClicked(int position) {
        if (adapter != null) {
            ChatListItem item = adapter.getItem(position);
            // Only incoming messages whose contact is present and not archived open the extension
            // info screen.
            if (item != null && item.message != null && !item.message.outgoing
                    && item.contact != null
                    && !item.contact.isArchived()) {
                Intent infoIntent = ExtensionInfoActivity.newIntent(getContext(), item.contact);
                startActivity(infoIntent);
            }
        }
    }

    @Override
    public void onRetryClicked(int position) {
        if (adapter != null) {
            ChatListItem item = adapter.getItem(position);
            // A retry goes through onMessageClicked, so it follows the same file and failed-text
            // branches as a tap.
            if (item != null && item.message != null) {
                onMessageClicked(item);
            }
        }
    }

    @Override
    public void onMessageClicked(ChatListItem item) {
        // File messages warn when the server file id is empty but still go on to
        // handleMessageClick. Failed outgoing text is re-posted; other types and statuses are
        // ignored.
        if ("file".equals(item.message.type)) {
            FileUploadResponse fileInfo = item.message.fileInfo;
            if (fileInfo != null && TextUtils.isEmpty(fileInfo.getId())) {
                Toast.makeText(requireContext(), getString(R.string.no_server_file_id), Toast.LENGTH_SHORT).show();
            }
            handleMessageClick(item);
        } else if ("text".equals(item.message.type) && item.message.status.equals("failed")) {
            ChatMessage failedMessage = item.message;
            if (failedMessage.outgoing) {
                resendMessage(failedMessage);
            }
        }
    }

    @Override
    public void onMessageBound(ChatListItem item) {
        // Calls go through the 1000 ms Throttler, and sendSeenReceipt is issued only while the chat has
        // unread messages.
        if (throttler != null) {
            throttler.throttle(new Runnable() {
                @Override
                public void run() {
                    // The checks run when the throttled task executes, not when the row was bound,
                    // so they see the latest chatDetails.
                    if (viewModel != null && chatDetails != null && chatDetails.chat != null) {
                        if (chatDetails.chat.unread > 0) {
                            viewModel.sendSeenReceipt();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onMessageSelected(final ChatListItem item) {
        // Pinning needs a message and a loaded chat, and an inactive group chat cannot pin.
        if (item == null || item.message == null) {
            return;
        }

        if (chatDetails == null || chatDetails.chat == null) {
            return;
        }

        if ("group_chat".equals(chatDetails.chat.type)
                && !chatDetails.chat.groupActive) {
            return;
        }

        final ChatMessage message = item.message;

        // A non-empty pinnedMsgEventUid means another message is already pinned, so the user
        // confirms replacing it first; cancel and dismiss leave the pin unchanged.
        if (!TextUtils.isEmpty(chatDetails.chat.pinnedMsgEventUid)) { // already pinned
            showConfirmDialog(getString(R.string.pin_message), getString(R.string.pin_override_confirm), new ConfirmDialog.ConfirmDialogListener() {
                @Override
                public void onConfirm() {
                    pinMessage(message);
                }

                @Override
                public void onCancel() {

                }

                @Override
                public void onDismiss() {
                }
            });
        } else {
            pinMessage(message);
        }
    }

    private void openChatInfo() {
        // Removes the session and messages observers so this fragment stops reacting while the
        // info screen covers it; observeBackStack attaches fresh ones through observeChatData when
        // the "info" fragment leaves the stack. The pinned message observer stays attached.
        viewModel.messagesState.removeObservers(getViewLifecycleOwner());
        viewModel.sessionState.removeObservers(getViewLifecycleOwner());

        Bundle args = new Bundle();
        args.putLong("CHATID", chatDetails.chat.id);
        Fragment infoFragment = new ChatInfoFragment();
        infoFragment.setArguments(args);
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        // Uses add rather than replace, so this fragment and its view stay in place under the info
        // screen.
        transaction.add(R.id.fragment_container, infoFragment, "info");
        transaction.addToBackStack("info");
        // commitAllowingStateLoss lets the transaction go through even after the activity saved
        // its state, at the cost of it not being restored.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Treats fileUrl as a local path and wraps it in a content Uri from the FileProvider whose
     * authority is the package name plus ".provider", which has to match the provider declared in
     * the manifest. Read permission is granted to the viewer through the intent flag.
     */
    private void openFileMessage(ChatListItem chatItem) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Uri selectedFileUri;
        File sFile = new File(chatItem.message.fileUrl);
        selectedFileUri = FileProvider.getUriForFile(App.getInstance(),
                App.getInstance().getPackageName() + ".provider",
                sFile);

        if (selectedFileUri != null) {
            intent.setDataAndType(selectedFileUri, UriUtils.getMimeType(App.getInstance(), selectedFileUri));
            // Starting the activity only when a viewer resolves avoids ActivityNotFoundException;
            // a SecurityException from the viewer is printed and dropped.
            if (getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
                try {
                    startActivity(intent);
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Outgoing messages: scheduled or sending cancels the transfer; failed with an attachment
     * retries; sent, delivered or seen with an attachment opens it; anything else with fileInfo
     * falls to handleUnsentMessage. Incoming messages go straight to handleUnsentMessage.
     */
    private void handleMessageClick(ChatListItem item) {
        if (item.message.outgoing) {
            if ("scheduled".equals(item.message.status) ||
                    "sending".equals(item.message.status)) {
                CallManager.getInstance().cancelTransfer(item.message.uid);
            } else if (("failed".equals(item.message.status)) &&
                    item.message.attachment != null) {
                // markMessagePending runs before either the send event or the upload is issued.
                ChatSyncManager.getInstance().markMessagePending(item.message.uid);
                // Job ids stored for this uid in the duplicate message table; they decide below
                // whether an upload is already in progress.
                long[] fileJobIds = App.getInstance().database.getDuplicateMessageDao().getDuplicateIdsByUid(item.message.uid);
                if (item.message.body != null) {
                    // A failed message with a body is retried by re-posting its SendMessage event
                    // rather than uploading again.
                    PwEvents.SendMessage sendMessageEvent = item.message.toSendMessage();

                    EventBus.getDefault().post(sendMessageEvent);
                } else {
                    // With more than one job id and at least one message counted for them, the row
                    // is switched to sending instead of starting another upload. Example: ids [4,
                    // 9] with a count of 1 updates the row; ids [4] alone starts a new upload.
                    if (fileJobIds != null && fileJobIds.length > 1) {
                        if (App.database.getMessageDao().countByJobIds(fileJobIds) > 0) {
                            App.database.getMessageDao().updateSendingFile(item.message.uid);
                        } else {
                            CallManager.getInstance().uploadFile(item.message);
                        }
                    } else {
                        CallManager.getInstance().uploadFile(item.message);
                    }
                }
            } else if (item.message.attachment != null && ("sent".equals(item.message.status) ||
                    "delivered".equals(item.message.status) ||
                    "seen".equals(item.message.status))) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The attachment's stored Uri and mime type are used as they are; no FileProvider
                // wrapping happens on this branch.
                intent.setDataAndType(Uri.parse(item.message.attachment.getUri()),
                        item.message.attachment.getMimeType());
                if (getActivity().getPackageManager().queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
                    try {

                        startActivity(intent);
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }
                }
            } else if (item.message.fileInfo != null) {
                handleUnsentMessage(item);
            }
        } else {
            // received message
            handleUnsentMessage(item);
        }
    }

    /**
     * A local fileUrl opens the file; fileTransferStatus equal to 1 cancels the transfer;
     * otherwise the file is downloaded, which needs WRITE_EXTERNAL_STORAGE first.
     */
    private void handleUnsentMessage(ChatListItem item) {
        if (item.message.fileUrl != null) {
            openFileMessage(item);
        } else if (item.message.fileTransferStatus == 1) {

            CallManager.getInstance().cancelTransfer(item.message.uid);
        } else {

            if (!PermissionUtils.hasPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The uid is remembered before the request so onPermissionsResult can start the
                // download. Request code 107 must match the one checked there. If the host is not
                // a ChatActivity no request is made and the tap does nothing.
                pendingMessageId = item.message.uid;
                FragmentActivity activity = getActivity();
                if (activity instanceof ChatActivity) {
                    ((ChatActivity) activity).requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            107, getString(R.string.rationale_external_storage_, getString(R.string.app_name)));
                }
            } else {
                CallManager.getInstance().downloadFile(item.message.uid);
            }
        }
    }

    @Override
    public void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked, which fits the single permission requested above.
        if (requestCode == 107 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            if (pendingMessageId != null) {
                CallManager.getInstance().downloadFile(pendingMessageId);
            }
        }
    }

    /**
     * The gallery and file pickers open only for one-to-one chats or active group chats;
     * onMenuToggled does nothing.
     */
    private void setupShareView() {
        shareView.setOnClickListener(new ChatShareView.ShareActionListener() {
            @Override
            public void onMenuToggled() {

            }

            @Override
            public void onGallerySelected() {
                if (chatDetails != null && chatDetails.chat != null &&
                        (Objects.equals(chatDetails.chat.type, "chat") || chatDetails.chat.groupActive)) {

                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        if (activity instanceof ChatActivity) {

                            ((ChatActivity) activity).pickMedia();
                        }
                    }
                }
            }

            @Override
            public void onFilesSelected() {
                if (chatDetails != null && chatDetails.chat != null &&
                        (Objects.equals(chatDetails.chat.type, "chat") || chatDetails.chat.groupActive)) {

                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        if (activity instanceof ChatActivity) {
                            ((ChatActivity) activity).pickFile();
                        }
                    }
                }
            }
        });

        // Both animators are built once and reused on each toggle: opening the share menu dims the
        // whole layout to 0.2 alpha over 300 ms, and closing restores full opacity.
        final ObjectAnimator fadeOut = ObjectAnimator.ofFloat(constraintLayout, "alpha",
                0.2f);
        fadeOut.setDuration(300);
        final ObjectAnimator fadeIn = ObjectAnimator.ofFloat(constraintLayout, "alpha",
                1f);
        fadeIn.setDuration(300);

        shareView.setOnShareMenuOpenListener(new ChatShareView.ShareMenuOpenListener() {
            @Override
            public void onMenuOpened() {
                fadeOut.start();
                // Drawn above its siblings so the dimmed layout does not cover the share menu.
                shareView.bringToFront();
                // Clears focus from the input and cycles its enabled state, which leaves it
                // enabled but without focus while the menu is open.
                messageEditText.clearFocus();
                messageEditText.setEnabled(false);
                messageEditText.setEnabled(true);
            }

            @Override
            public void onMenuClosed() {
                fadeIn.start();
            }
        });

        // Hooks touch handling across the whole layout so a tap outside the open share menu closes
        // it.
        setTouchListenersRecursively(constraintLayout);
    }

    /**
     * Walks the layout tree. Nested ViewGroups other than RecyclerView get a touch listener and
     * are descended into; other children get a touch listener, and RecyclerViews also get an item
     * touch listener because their rows would otherwise take the touch first. Each listener
     * collapses the menu and consumes the touch only when the menu was open, so the first tap just
     * closes it. setOnTouchListener replaces any touch listener a view already had.
     */
    private void setTouchListenersRecursively(ViewGroup parentView) {
        for (int i = 0; i < parentView.getChildCount(); i++) {
            if (parentView.getChildAt(i) instanceof ViewGroup &&
                    !(parentView.getChildAt(i) instanceof RecyclerView)) {
                parentView.getChildAt(i).setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        boolean menuOpen = shareView.isMenuVisible();
                        shareView.collapseMenu();
                        return menuOpen; // block touch when true
                    }
                });

                setTouchListenersRecursively((ViewGroup) parentView.getChildAt(i));
            } else {
                if (parentView.getChildAt(i) instanceof RecyclerView) {
                    ((RecyclerView) parentView.getChildAt(i)).addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
                        @Override
                        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                            boolean menuOpen = shareView.isMenuVisible();
                            shareView.collapseMenu();
                            return menuOpen; // block touch when true
                        }

                        @Override
                        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
                        }

                        @Override
                        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
                        }
                    });
                }

                parentView.getChildAt(i).setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        boolean menuOpen = shareView.isMenuVisible();
                        shareView.collapseMenu();
                        return menuOpen; // block touch when true
                    }
                });
            }
        }
    }

    /**
     * Disabling also clears the typed text; enabling keeps whatever is there.
     */
    private void setInputEnabled(boolean enabled) {
        sendButton.setEnabled(enabled);
        messageEditText.setEnabled(enabled);
        if (!enabled) {
            messageEditText.setText("");
        }
    }

    private void saveDraft() {
        // Nothing is saved before the session is known, because the draft is keyed by the chat's
        // session id.
        if (chatDetails == null || chatDetails.chat == null) {
            return;
        }

        String draftText = "";
        if (messageEditText != null) {
            // A blank field saves an empty string, which overwrites any earlier draft for the
            // session.
            draftText = messageEditText.getText().toString().trim();
        }

        App.database.getChatDao().updateDraft(chatDetails.chat.sessionId, draftText);
    }

    private void clearActiveChatFlag() {
        if (App.getInstance().screenTracker != null
                && App.getInstance().screenTracker.matchesText("ChatFragment")) {
            App.getInstance().screenTracker.setText("");
        }
    }

    private void setActiveChatFlag() {
        if (App.getInstance().screenTracker != null) {
            App.getInstance().screenTracker.setText("ChatFragment");
        }
    }

    /**
     * Yes/cancel dialog shown on the activity's fragment manager under the tag "fragment_confirm";
     * the caller's listener receives the outcome.
     */
    private void showConfirmDialog(String title, String message, ConfirmDialog.ConfirmDialogListener listener) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        ConfirmDialog confirmDialog = ConfirmDialog.newInstance(title, message, getString(R.string.yes),
                getString(R.string.cancel), null);
        confirmDialog.setListener(listener);
        confirmDialog.show(fragmentManager, "fragment_confirm");
    }

    /**
     * Builds the local row for an outgoing text. Status is sending when the app is online and
     * scheduled otherwise, and dirty is set when the Pw connection is down.
     */
    private ChatMessage createPendingMessage(String message, String messageUid) {
        ChatMessage pendingMessage = new ChatMessage();
        pendingMessage.chatId = chatDetails.chat.id;
        pendingMessage.uid = messageUid;
        pendingMessage.sessionId = chatDetails.chat.sessionId;
        pendingMessage.body = message;
        pendingMessage.outgoing = true;
        pendingMessage.status = App.getInstance().isOnline() ? "sending" : "scheduled";
        pendingMessage.sentTimestamp = AppUtils.currentTimeNanos();

        // Keeps the new message after the chat's last one. Example: last message at 1,000,500 and
        // now at 1,000,400 gives 1,000,501, so ordering by sentTimestamp still puts the new
        // message last.
        if (chatDetails.chat.lastMsgId != null) {
            ChatMessage lastMessage = App.database.getMessageDao().findById(chatDetails.chat.lastMsgId);
            if (lastMessage != null && lastMessage.sentTimestamp > pendingMessage.sentTimestamp) {
                pendingMessage.sentTimestamp = lastMessage.sentTimestamp + 1;
            }
        }

        pendingMessage.fromUser = App.getInstance().profile.getUserId();
        pendingMessage.type = "text";
        pendingMessage.dirty = !App.getInstance().serviceOne.isPwConnected();

        return pendingMessage;
    }

    /**
     * Validates, writes the row and chat summary to the database first so the message shows at
     * once, then posts the SendMessage event for the service.
     */
    private void sendTextMessage() {
        String messageText = messageEditText.getText().toString().trim();

        if (chatDetails == null || chatDetails.chat == null) {
            return;
        }
        if (messageText.isEmpty()) {
            return;
        }

        // The limit applies to the trimmed text: exactly 10000 characters is accepted, 10001 is
        // rejected with a toast and the text is kept.
        if (messageText.length() > 10000) {
            Toast.makeText(getContext(), R.string.max_number_of_characters_reached,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Without a session id the message cannot be addressed; the toast says whether the session
        // is still being created or the service is disconnected.
        if (chatDetails.chat.sessionId == null) {
            if (App.getInstance().pwService != null && App.getInstance().pwService.isConnected()) {
                Toast.makeText(getContext(), R.string.chat_session_not_yet_created, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getContext(), R.string.not_connected_to_chat_server, Toast.LENGTH_LONG).show();
            }

            return;
        }

        // The same lowercase uid goes into the database row and the send event, so later status
        // updates can be matched to the row.
        String messageUid = UUID.randomUUID().toString().toLowerCase();
        ChatMessage pendingMessage = createPendingMessage(messageText, messageUid);
        // add it to recyclerview as scheduled
        App.getInstance().database.getMessageDao().insert(pendingMessage);
        // set chat description text line to new scheduled message
        App.getInstance().database.getChatDao().mergeMessage(pendingMessage.toLastMessage(), chatDetails.chat);

        // send event to service
        PwEvents.SendMessage sendMessageEvent = pendingMessage.toSendMessage();

        // Clearing the scrolled-up flag and the unread position makes the next list update scroll
        // to the newest message, which is the one just sent.
        updateScrollButtons(false);
        viewModel.firstUnreadPosition = 0;
        EventBus.getDefault().post(sendMessageEvent);
        // The next keystroke after a send starts a fresh typing cycle.
        debouncer.reset();
        messageEditText.setText("");
    }

    /**
     * Jumps without animation, then waits 300 ms so the target row is laid out before
     * findViewByPosition looks for it.
     */
    private void scrollToAndHighlight(final int position, final ChatMessage pinnedMessage) {
        if (layoutManager == null || adapter == null) {
            return;
        }

        layoutManager.scrollToPosition(position);
        messagesRecyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                onMessageScrolled(position, pinnedMessage);
            }
        }, 300);
    }

    /**
     * Unlike the scroll listener this uses the last partly visible position, so a half-shown final
     * row counts as being at the bottom.
     */
    private void onMessageScrolled(int position, ChatMessage pinnedMessage) {
        if (adapter != null && adapter.getItemCount() - 1 == layoutManager.findLastVisibleItemPosition()) {
            updateScrollButtons(false);
        } else {
            updateScrollButtons(true);
        }

        highlightMessage(position, pinnedMessage);
    }

    /**
     * Fades the bubble tint from the pin focus color to the bubble's normal color over 2500 ms.
     * The target color is chosen in order: deleted, then failed, then outgoing gray, then
     * incoming. A row that is not laid out is skipped.
     */
    private void highlightMessage(int position, ChatMessage message) {
        View scrolledChild = layoutManager.findViewByPosition(position);
        if (scrolledChild == null) {
            return;
        }

        final View view = scrolledChild.findViewById(R.id.msgBubble);
        if (view == null) {
            return;
        }

        final ValueAnimator bubbleAnimation =
                ValueAnimator.ofObject(new ArgbEvaluator(),
                        ContextCompat.getColor(getContext(), R.color.chat_pin_focus_animation_bg),
                        ContextCompat.getColor(getContext(), message.deleted ? R.color.chat_deleted_msg_bg :
                                "failed".equals(message.status) ? R.color.chat_failed_msg_bg :
                                        message.outgoing ? R.color.gray : R.color.incoming_chat_msg_color));

        bubbleAnimation.setDuration(2500);

        bubbleAnimation.addUpdateListener(animation -> applyHighlightColor(view, bubbleAnimation, animation));

        bubbleAnimation.start();
    }

    /**
     * Applies one animation frame; the context check stops updates once the fragment is detached.
     */
    private void applyHighlightColor(View view, ValueAnimator bubbleAnimation, ValueAnimator animation) {
        if (view == null || getContext() == null) {
            return;
        }

        view.setBackgroundTintList(ColorStateList.valueOf((int) bubbleAnimation.getAnimatedValue()));
        view.refreshDrawableState();
        // ArgbEvaluator yields Integer values, so the tint is dropped only when the color reaches
        // the integer 0.
        if (bubbleAnimation.getAnimatedValue().equals(0)) {
            view.setBackgroundTintList(null);
        }
    }

    /**
     * Posts the pin request with the message's session id and uid; the banner changes when
     * viewModel.pinnedMessage delivers a new value.
     */
    private void pinMessage(ChatMessage chatMessage) {
        PwEvents.PinChatMessage event = new PwEvents.PinChatMessage(chatMessage.sessionId, chatMessage.uid);
        EventBus.getDefault().post(event);
    }

    public void observeChatAndPins() {
        viewModel.sessionState.observe(getViewLifecycleOwner(), new Observer<CallerDisplayName>() {
            @Override
            public void onChanged(CallerDisplayName callerDisplayName) {
                // First-time setup runs while chatDetails is still null and the value carries a
                // chat: draft, back stack listener, title, menu, adapter and list.
                if (chatDetails == null
                        && callerDisplayName != null && callerDisplayName.chat != null) {

                    chatDetails = callerDisplayName;
                    restoreDraft();
                    observeBackStack();
                    updateActivityTitle(callerDisplayName.getdisplayName());
                    refreshOptionsMenu();

                    // A chat marked unread with no unread messages reports that flag to
                    // ChatSyncManager for its session.
                    if (callerDisplayName.chat.markedUnread && callerDisplayName.chat.unread <= 0) {
                        ChatSyncManager.getInstance().setSessionMarkedUnread(callerDisplayName.chat.sessionId, callerDisplayName.chat.markedUnread);
                    }

                    // One-to-one chats with a contact get an adapter bound to that contact, group
                    // chats one without. Other cases leave adapter null, and the list and messages
                    // observer are not attached.
                    if (adapter == null) {
                        if (callerDisplayName.chat.type.equals("chat") && callerDisplayName.contact != null) {
                            adapter = new MessageRecyclerAdapter(callerDisplayName.contact, ChatFragment.this);
                        } else if (callerDisplayName.chat.type.equals("group_chat")) {
                            adapter = new MessageRecyclerAdapter(ChatFragment.this);
                        }

                        if (adapter != null) {
                            adapter.setChatDetails(callerDisplayName);
                            viewModel.messagesState.observe(getViewLifecycleOwner(), new Observer<PagedList<ChatListItem>>() {
                                @Override
                                public void onChanged(PagedList<ChatListItem> chatListItems) {
                                    adapter.submitList(chatListItems);

                                    // Scrolls to the first unread message when one is known and
                                    // loadedCount differs from initialCount. scrolledToUnread
                                    // lives in the ViewModel, so this happens once for that
                                    // ViewModel.
                                    if (viewModel.firstUnreadPosition > 0 &&
                                            viewModel.loadedCount != viewModel.initialCount) {

                                        if (!viewModel.scrolledToUnread) {
                                            viewModel.scrolledToUnread = true;

                                            scrollToFirstUnread();
                                        }
                                    } else {
                                        if (chatListItems.getLoadedCount() > 0) {
                                            // Without an unread jump, the first loaded page
                                            // scrolls straight to the newest message; later
                                            // updates refresh the buttons and scroll after 200 ms,
                                            // which scrollToLatest skips while the user is
                                            // scrolled up.
                                            if (isFirstLoad) {
                                                isFirstLoad = false;
                                                // scroll to unread didn't happen or not needed on first load
                                                scrollToLatest();
                                            } else {
                                                updateScrollButtons(isScrolledUp.get());
                                                // scroll to latest on any other load
                                                scrollToLatestDelayed(200);
                                            }
                                        }
                                    }
                                }
                            });

                            messagesRecyclerView.setAdapter(adapter);
                            // Adds date headers whose height comes from the section header
                            // dimension; createDecorationCallback decides where they go.
                            final ChatDateHeaderDecoration itemDecoration =
                                    new ChatDateHeaderDecoration(
                                            getResources().getDimensionPixelSize(R.dimen.recycler_section_header_height),
                                            createDecorationCallback(adapter));

                            messagesRecyclerView.addItemDecoration(itemDecoration);

                            setupRecyclerListeners();
                        }
                    }
                } else if (chatDetails != null && chatDetails.chat != null &&
                        callerDisplayName != null &&
                        callerDisplayName.chat.type.equals("group_chat")) {

                    if (!Objects.equals(callerDisplayName.chat.groupName,
                            chatDetails.chat.groupName)) {

                        updateActivityTitle(callerDisplayName.chat.groupName);
                    }

                    if (callerDisplayName.chat.participantCount !=
                            chatDetails.chat.participantCount) {

                        refreshOptionsMenu();
                    }
                }

                // Stored on each update, including null, so the checks below see the newest value.
                chatDetails = callerDisplayName;

                if (chatDetails != null && chatDetails.chat != null
                        && sendButton != null && messageEditText != null) {

                    // The typing line is refreshed from ChatSyncManager on each session update.
                    updateTypingIndicator(chatDetails.chat.sessionId);

                    // Input is enabled for a one-to-one chat with a non-archived contact or an
                    // active group chat. Example: an archived contact or an inactive group
                    // disables it and clears the text.
                    boolean enabled = (chatDetails.chat.type.equals("chat")
                            && chatDetails.contact != null && !chatDetails.contact.isArchived()) || (
                            chatDetails.chat.type.equals("group_chat")
                                    && chatDetails.chat.groupActive);

                    setInputEnabled(enabled);
                } else {
                    setInputEnabled(false);
                }

                // Re-applies the current visibility so the unread badge reflects the new unread
                // count.
                updateScrollButtons(isScrolledUp.get());
            }
        });

        viewModel.pinnedMessage.observe(getViewLifecycleOwner(), new Observer<ChatPinnedMessage>() {
            @Override
            public void onChanged(final ChatPinnedMessage pinned) {
                // A null value hides the banner; a non-null one is resolved in showPinnedMessage.
                if (pinned == null) {
                    pinLayout.setVisibility(View.GONE);
                } else {
                    showPinnedMessage(pinned);
                }
            }
        });
    }

    /**
     * Resolves the sender's name on the disk IO executor because it reads the extension table,
     * then binds the views on the main thread.
     */
    private void showPinnedMessage(final ChatPinnedMessage pinned) {
        App.getInstance().getExecutors().getDiskIoExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Scales eventTimestamp down by 1,000,000 into the milliseconds DateUtils expects;
                // for example 5,000,000,000 becomes 5,000.
                final long timestamp = pinned.eventTimestamp / 1000000l;
                String from;
                // The current user shows as the "you" string; others show their extension name, or
                // an empty string when no extension is stored.
                if (pinned.userId.equals(App.getInstance().profile.getUserId())) {
                    from = getString(R.string.you);
                } else {
                    Extension extension = App.getInstance().database.getExtensionDao().findByUserId(pinned.userId);
                    from = extension == null ? "" : extension.getName();
                }

                final String finalFrom = from;
                final String relativeTime = DateUtils.getRelativeTimeSpanString(timestamp).toString();

                // If the views were released meanwhile the banner is not updated.
                if (pinnedMessageTextView == null || pinnedMessageInfoTextView == null) {
                    return;
                }

                // Posting through the view moves the binding back to the main thread.
                pinnedMessageTextView.post(() -> bindPinnedMessage(pinned, finalFrom, relativeTime));
            }

            // File pins parse pinContent as JSON into a FileUploadResponse; a parse error yields
            // an empty response, and a missing name or type leaves the text empty. Images, GIFs
            // and videos get fixed labels, other files show their name. Other pin types show
            // pinContent as is.
            private void bindPinnedMessage(ChatPinnedMessage pinned, String finalFrom, String relativeTime) {
                String messageText = "";

                if ("file".equals(pinned.msgType)) { // file type
                    FileUploadResponse fileInfo = null;
                    try {
                        fileInfo = App.getInstance().gson.fromJson(pinned.pinContent, FileUploadResponse.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                        fileInfo = new FileUploadResponse("");
                    }

                    if (fileInfo == null || fileInfo.getName() == null || fileInfo.getType() == null) {
                        // messageText remains empty
                    } else {
                        switch (fileInfo.getType()) {
                            case "image":
                                messageText = getString(R.string.photo_message);
                                break;
                            case "gif":
                                messageText = getString(R.string.gif_message);
                                break;
                            case "video":
                                messageText = getString(R.string.video_message);
                                break;
                            default:
                                messageText = getString(R.string.last_message_file, fileInfo.getName());
                        }
                    }
                } else {
                    messageText = pinned.pinContent;
                }

                pinnedMessageTextView.setText(messageText);
                pinnedMessageInfoTextView.setText(getString(R.string.pinned_message_info, finalFrom, relativeTime));
                pinLayout.setVisibility(View.VISIBLE);

                // After each display the ViewModel is asked to sync the pin with the chat id,
                // session id and pinned message uid.
                if (viewModel != null && chatDetails != null && chatDetails.chat != null) {
                    viewModel.syncPinnedMessage(chatDetails.chat.id, chatDetails.chat.sessionId, pinned.msgUid);
                }
            }
        });
    }

    /**
     * Reads the current pin on the main thread and looks up its position on the disk IO executor.
     */
    private void scrollToPinnedMessage() {
        if (viewModel == null || viewModel.pinnedMessage == null || viewModel.pinnedMessage.getValue() == null) {
            return;
        }

        final String pinnedMsgUid = viewModel.pinnedMessage.getValue().msgUid;

        App.getInstance().getExecutors().getDiskIoExecutor().execute(() -> scrollToMessageById(pinnedMsgUid));
    }

    /**
     * Runs on the disk IO executor. A negative position, a missing message or a detached activity
     * stops the jump; otherwise scrolling and highlighting happen back on the UI thread.
     */
    private void scrollToMessageById(String pinnedMsgUid) {
        if (adapter == null || messagesRecyclerView == null) {
            return;
        }

        int position = App.getInstance().database.getMessageDao().getPosition(pinnedMsgUid);
        ChatMessage pinnedMessage = App.getInstance().database.getMessageDao().findById(pinnedMsgUid);
        Activity activity = (AppCompatActivity) getActivity();

        if (position < 0 || activity == null || pinnedMessage == null) {
            return;
        }

        activity.runOnUiThread(() -> scrollToAndHighlight(position, pinnedMessage));
    }

    /**
     * Headers go on position 0 once a list exists, and wherever an item's dateKey differs from the
     * one before it. Example: dateKeys A at 5 and B at 6 put a header at 6. Positions with null
     * placeholder items get no header.
     */
    private ChatDateHeaderDecoration.DateHeaderCallbacks createDecorationCallback(MessageRecyclerAdapter adapter) {
        return new ChatDateHeaderDecoration.DateHeaderCallbacks() {
            @Override
            public boolean isHeaderPosition(int position) {
                PagedList<ChatListItem> messages = adapter.getCurrentList();
                if (position == 0 && messages != null) {
                    return true;
                }

                if (adapter == null || messages == null || position < 0) {
                    return false;
                }

                ChatListItem listItem = messages.get(position);
                if (listItem == null || listItem.message == null) {
                    return false;
                }

                ChatListItem olderListItem = messages.get(position - 1);

                if (olderListItem == null || olderListItem.message == null) {
                    return false;
                }


                return !listItem.message.dateKey
                        .equals(olderListItem.message.dateKey);
            }

            @Override
            public String getHeaderText(int position) {
                ChatListItem listItem = adapter.getItem(position);
                // The header shows the item's dateKey as stored, or an empty string for a
                // placeholder.
                return (listItem == null || listItem.message == null ? "" : listItem.message.dateKey);
            }
        };
    }

    private void onUnpinClick(View v) {
        unpinMessage();
    }

    private void unpinMessage() {
        // Needs a pinned message event; the dialog then posts the unpin request for the chat's
        // session, using chatDetails as it is when confirmed.
        if (chatDetails == null || chatDetails.chat == null || chatDetails.chat.pinnedMsgEventUid == null) {
            return;
        }

        showConfirmDialog(getString(R.string.unpin_message), getString(R.string.unpin_confirm), new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onConfirm() {
                PwEvents.UnpinChatMessage event = new PwEvents.UnpinChatMessage(chatDetails.chat.sessionId);
                EventBus.getDefault().post(event);
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onDismiss() {
            }
        });
    }

    private void onPinLayoutClick(View v) {
        scrollToPinnedMessage();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items are consumed without action until the chat is known.
        if (chatDetails == null || chatDetails.chat == null) {
            return true;
        }
        switch (item.getItemId()) {
            case R.id.chat_info:
                shareView.collapseMenu();
                openChatInfo();
                return true;
            // Taps on the conference item go to its action view; this case only closes the share
            // menu.
            case R.id.chat_create_conference:
                shareView.collapseMenu();
                // handled with action view
                return true;
            case R.id.chat_add_participant:
                shareView.collapseMenu();
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    if (activity instanceof ChatActivity) {

                        ((ChatActivity) activity).addParticipants();
                    }
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Listens to back stack changes on the activity's manager; once the "info" fragment is gone
     * the title is restored and the observers removed by openChatInfo are attached again. Changes
     * that add the info fragment are ignored.
     */
    private void observeBackStack() {
        final FragmentManager manager = getActivity().getSupportFragmentManager();
        backStackListener = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (chatDetails != null && isAdded()) {
                    if (manager.findFragmentByTag("info") == null) {
                        updateActivityTitle(chatDetails.getdisplayName());
                        observeChatData();
                    }
                }
            }
        };
        manager.addOnBackStackChangedListener(backStackListener);
    }

    private void updateActivityTitle(String title) {
        if (isAdded()) {
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            if (activity == null) {
                return;
            }

            if (activity instanceof ChatActivity) {
                ((ChatActivity) activity).setToolbarTitle(title);
            }
        }
    }

    /**
     * Lighter observers used after the info screen closes: group name changes update the title,
     * messages are submitted and the list jumps to the newest item. Input state, typing line and
     * unread jump are not handled here.
     */
    private void observeChatData() {
        viewModel.sessionState.observe(getViewLifecycleOwner(), new Observer<CallerDisplayName>() {
            @Override
            public void onChanged(CallerDisplayName updatedDetails) {

                if (chatDetails != null && chatDetails.chat != null && updatedDetails != null) {
                    if (updatedDetails.chat != null && updatedDetails.chat.type.equals("group_chat")) {
                        if (!Objects.equals(updatedDetails.chat.groupName, chatDetails.chat.groupName)) {
                            updateActivityTitle(updatedDetails.chat.groupName);
                        }
                    }
                }

                chatDetails = updatedDetails;
                updateScrollButtons(isScrolledUp.get());
            }
        });

        viewModel.messagesState.observe(getViewLifecycleOwner(), new Observer<PagedList<ChatListItem>>() {
            @Override
            public void onChanged(PagedList<ChatListItem> chatListItems) {
                if (adapter != null) {
                    adapter.submitList(chatListItems);

                    updateScrollButtons(isScrolledUp.get());

                    if (chatListItems.getLoadedCount() > 0) {
                        scrollToLatest();
                    }
                }
            }
        });
    }

    /**
     * Makes the activity rebuild the menu, so onCreateOptionsMenu reruns with the current
     * chatDetails.
     */
    private void refreshOptionsMenu() {
        ChatActivity activity = (ChatActivity) getActivity();
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }
    }

    /**
     * Re-posts the existing message with its own uid; no new database row is written.
     */
    private void resendMessage(ChatMessage failedMessage) {
        PwEvents.SendMessage sendMessageEvent = failedMessage.toSendMessage();
        EventBus.getDefault().post(sendMessageEvent);
    }

    /**
     * A null draft leaves the field untouched; an empty draft clears it.
     */
    private void restoreDraft() {
        if (chatDetails == null || chatDetails.chat == null) {
            return;
        }

        String draftText = chatDetails.chat.draft;
        if (draftText == null) {
            return;
        }

        if (messageEditText != null) {
            messageEditText.setText(draftText);
        }
    }

    private void runScrollToFirstUnread() {
        scrollToFirstUnread();
    }

    /**
     * Runs on the disk IO executor, so the ViewModel reloads the first unread position there and
     * the scroll is posted back to the UI thread.
     */
    private void reloadAndScroll() {
        viewModel.loadFirstUnreadPosition();

        if (messagesRecyclerView != null) {
            messagesRecyclerView.post(new Runnable() {
                @Override
                public void run() {
                    runScrollToFirstUnread();
                }
            });
        }
    }

    private void onScrollToBottomClick(View v) {
        scrollToBottom();
    }

    /**
     * Writes isScrolledUp and sets the button. When shown with unread messages the arrow is
     * replaced by the count in primary color; for example 3 unread shows "3". With no unread the
     * arrow shows on its own background. false hides both the button and the count.
     */
    private void updateScrollButtons(boolean visible) {
        isScrolledUp.set(visible);
        if (visible) {
            unreadCountTextView.setVisibility(View.GONE);
            scrollToBottomButton.setImageDrawable(ContextCompat.getDrawable(getContext(),
                    R.drawable.ic_baseline_keyboard_arrow_down_24));
            scrollToBottomButton.setBackgroundTintList(ColorStateList.valueOf(
                    ContextCompat.getColor(getContext(), R.color.scroll_to_bottom_btn_bg)));
            scrollToBottomButton.setVisibility(View.VISIBLE);

            if (chatDetails != null && chatDetails.chat != null) {

                if (chatDetails.chat.unread > 0) {
                    // Concatenating with an empty string turns the int count into text for
                    // setText.
                    unreadCountTextView.setText("" + chatDetails.chat.unread);
                    scrollToBottomButton.setImageDrawable(null);
                    scrollToBottomButton.setBackgroundTintList(ColorStateList.valueOf(
                            ContextCompat.getColor(getContext(), R.color.primary)));

                    unreadCountTextView.setVisibility(View.VISIBLE);
                } else {
                    unreadCountTextView.setVisibility(View.GONE);
                }
            }
        } else {
            scrollToBottomButton.setVisibility(View.GONE);
            unreadCountTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Posts a SendTyping event for the chat's session; nothing is sent before the ViewModel and
     * chat are available.
     */
    private void sendTypingEvent() {
        if (viewModel == null || chatDetails == null || chatDetails.chat == null) {
            return;
        }

        PwEvents.SendTyping typingEvent = new PwEvents.SendTyping();
        typingEvent.setSessionUid(chatDetails.chat.sessionId);

        EventBus.getDefault().post(typingEvent);
    }

    /**
     * A null typing text hides the line with INVISIBLE, so it keeps its space and the layout does
     * not jump.
     */
    private void updateTypingIndicator(String sessionId) {
        String remoteDisplayName = ChatSyncManager.getInstance().subscriptionManager.getTypingText(sessionId);

        if (remoteDisplayName != null) {
            typingTextView.setText(remoteDisplayName);
            typingTextView.setVisibility(View.VISIBLE);
        } else {
            typingTextView.setText("");
            typingTextView.setVisibility(View.INVISIBLE);
        }
    }

    private void updateScrollButtonState() {
        // Shows the buttons unless the last item is at least partly visible.
        if (adapter != null && adapter.getItemCount() - 1 == layoutManager.findLastVisibleItemPosition()) {

            updateScrollButtons(false);
        } else {
            updateScrollButtons(true);
        }
    }

    /**
     * With no unread position the list goes to the newest message. Otherwise it jumps to the first
     * unread row 10 pixels below the top, clears the position so it is not reused, and updates the
     * buttons 200 ms later once the new layout is known.
     */
    private void scrollToFirstUnread() {
        if (layoutManager == null || messagesRecyclerView == null || adapter == null) {
            return;
        }

        int firstUnreadPosition = viewModel.firstUnreadPosition;

        if (firstUnreadPosition <= 0) {

            updateScrollButtons(false);
            scrollToLatest();
            return;
        }

        layoutManager.scrollToPositionWithOffset(firstUnreadPosition, 10);
        viewModel.firstUnreadPosition = 0;
        messagesRecyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateScrollButtonState();
            }
        }, 200);
    }

    private void scrollToLatest() {
        if (adapter == null || messagesRecyclerView == null) {
            return;
        }

        // Acts only when the list has loaded items and the user is not scrolled up.
        if (adapter.getCurrentList() != null &&
                adapter.getCurrentList().getLoadedCount() > 0 &&
                adapter.getItemCount() > 0 &&     // check if adapter has items
                !isScrolledUp.get()) {

            // The last index is the newest message; with 40 items this is position 39.
            int smoothScrollPosition = adapter.getItemCount() - 1;

            if (smoothScrollPosition < 0) {
                return;
            }

            layoutManager.scrollToPosition(smoothScrollPosition);
            isScrolledUp.getAndSet(false);
        }
    }

    private void scrollToLatestDelayed(long delay) {
        messagesRecyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollToLatest();
            }
        }, delay);
    }

    /**
     * This runs 100 ms after the layout change. It acts only when the user is not scrolled up, the
     * list has items, and the last position is not already the one reported by requireActivity().
     */
    private void scrollToLatestAfterLayout() {
        messagesRecyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (adapter != null && messagesRecyclerView != null &&
                        !isScrolledUp.get() &&
                        adapter.getCurrentList() != null &&
                        adapter.getCurrentList().getLoadedCount() > 0 &&
                        layoutManager.findLastVisibleItemPosition() != adapter.getItemCount() - 1) {
                    // Scrolls by a distance larger than the list usually is, so the RecyclerView
                    // stops at its end.
                    messagesRecyclerView.smoothScrollBy(0, 10000);
                    isScrolledUp.getAndSet(false);
                    updateScrollButtons(false);
                }
            }
        }, 100);
    }

    /**
     * With unread messages it jumps to the first unread one via reloadAndScroll; otherwise it goes
     * to the newest message. updateScrollButtons(false) must run first because scrollToLatest does
     * nothing while isScrolledUp is true.
     */
    private void scrollToBottom() {
        if (chatDetails != null && chatDetails.chat != null) {
            if (chatDetails.chat.unread > 0) {

                App.getInstance().getExecutors().getDiskIoExecutor().execute(() -> reloadAndScroll());
                return;
            }
        }

        updateScrollButtons(false);
        scrollToLatest();
    }

    /**
     * Puts a transparent phone ImageButton in the conference item: a tap starts a conference or
     * call, a long press offers the callback dialog. Nothing is set before chatDetails is known;
     * refreshOptionsMenu brings it in later.
     */
    private void setupConferenceAction(Menu menu) {
        if (menu == null) {
            return;
        }

        final MenuItem conference = menu.findItem(R.id.chat_create_conference);
        final Context context = getContext();
        if (chatDetails != null && conference != null && context != null) {
            ImageButton imageButton = new ImageButton(context);
            imageButton.setImageResource(R.drawable.sht_ic_phone_blue);
            imageButton.setBackgroundColor(0);
            imageButton.setOnClickListener(this::onConferenceClick);
            imageButton.setOnLongClickListener(view -> onConferenceLongClick(context, view));
            conference.setActionView(imageButton);
        }
    }
}
