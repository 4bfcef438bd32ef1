/*
 * Shows the info screen for one chat as a list of rows (header, mute switch, participants, leave
 * and delete actions) built from the chat record and its participant list. onCreate reads the chat
 * id, and onActivityCreated observes the view model's session state. The first usable state is
 * stored in chatDetails, a participant fetch is requested for group chats, and the participant
 * list is then observed; each change of that list rebuilds the rows through refreshList,
 * loadChatItems and buildItems, which fills the shared items list off the UI thread and then
 * attaches or refreshes the adapter on it. Row taps come back through onItemClick, which opens
 * dialogs or menus or posts PwEvents to the EventBus; later session-state changes only patch the
 * name header and mute row in place.
 */
package com.zenvavan.glocomgo.ui.chat;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.model.Profile;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.roomdb.CallerDisplayName;
import com.zenvavan.glocomgo.roomdb.Chat;
import com.zenvavan.glocomgo.roomdb.ChatParticipant;
import com.zenvavan.glocomgo.roomdb.ConversationContact;
import com.zenvavan.glocomgo.roomdb.Extension;
import com.zenvavan.glocomgo.ui.chat.chatinfo.AddParticipantItem;
import com.zenvavan.glocomgo.ui.chat.chatinfo.ChatInfoAdapter;
import com.zenvavan.glocomgo.ui.chat.chatinfo.ChatInfoItem;
import com.zenvavan.glocomgo.ui.chat.chatinfo.CreateConfItem;
import com.zenvavan.glocomgo.ui.chat.chatinfo.DeleteItem;
import com.zenvavan.glocomgo.ui.chat.chatinfo.HeaderItem;
import com.zenvavan.glocomgo.ui.chat.chatinfo.InputDialogFragment;
import com.zenvavan.glocomgo.ui.chat.chatinfo.LeaveItem;
import com.zenvavan.glocomgo.ui.chat.chatinfo.MuteItem;
import com.zenvavan.glocomgo.ui.chat.chatinfo.ParticipantItem;
import com.zenvavan.glocomgo.ui.chat.chatinfo.ShowAllItem;
import com.zenvavan.glocomgo.ui.chat.chatinfo.TitleItem;
import com.zenvavan.glocomgo.ui.chat.menu.ChatMenuActions;
import com.zenvavan.glocomgo.ui.chat.menu.ContextMenuDialogFragment;
import com.zenvavan.glocomgo.utils.AppUtils;
import com.zenvavan.glocomgo.utils.ConfirmDialog;
import com.zenvavan.glocomgo.utils.Logger;
import com.telcoswitch.callswitchcommunicator6.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registers itself as the adapter's click listener, so every row tap arrives at onItemClick.
 */
public class ChatInfoFragment extends Fragment implements ChatInfoAdapter.OnItemClickListener {

    private final static String TAG = ChatInfoFragment.class.getSimpleName();

    /**
     * Stays -1 when no chat id was passed; onCreate sets it and onActivityCreated hands it to the
     * view model factory.
     */
    long chatId = -1;
    private RecyclerView recyclerView;
    /**
     * Replaced on each emission of the view model's participant list and read by buildItems on the
     * background thread.
     */
    ArrayList<ConversationContact> participants;
    /**
     * Filled by buildItems on the disk IO thread while the adapter reads it on the UI thread; a
     * copy-on-write list lets iteration go on through a concurrent clear or add without throwing.
     */
    CopyOnWriteArrayList<ChatInfoItem> items;
    /**
     * Created once, in buildItems, around the items list; refreshList uses whether it and items
     * are null to tell the first load from later ones.
     */
    ChatInfoAdapter adapter;
    /**
     * Null until the first session state with a chat arrives; holds the chat record, and the
     * contact for one-to-one chats.
     */
    private CallerDisplayName chatDetails;
    /**
     * While false, a group shows at most two participant rows plus a Show all row; the show-all
     * row sets it to true, and only the first load resets it.
     */
    private boolean showAllParticipants = false;

    /**
     * Returns true when the item's display name equals the profile's user id; in that case
     * showParticipantMenu opens no menu.
     */
    private boolean isCurrentUser(ParticipantItem item) {
        return (item.getDisplayName().equals(App.getInstance().profile.getUserId()));
    }

    private void hideKeyboard(Context context) {
        if (context != null) {
            AppUtils.hideKeyboard(context);
        }
    }

    /**
     * Ignores the item: true only when a chat is loaded, it is a group chat, and its admin is the
     * signed-in user. It decides the kick action and whether deleted participants get a menu.
     */
    private boolean isGroupOwner(ParticipantItem item) {
        return chatDetails != null
                && chatDetails.chat.type.equals("group_chat")
                && Objects.equals(chatDetails.chat.admin, App.getInstance().profile.getUserId());
    }

    private void attachAdapter() {
        recyclerView.setAdapter(adapter);
    }

    private void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Synchronized so two executor runs cannot interleave their clears and adds on items. Every
     * argument is a snapshot taken by loadChatItems, and a null name leaves the list untouched.
     */
    private synchronized void buildItems(String sessionName
            , String sessionType
            , final boolean isMuted
            , final boolean isGroupActive
            , final int participantCount
            , final String sessionAdmin
            , final Extension contactSession) {

        if (sessionName == null) {
            return;
        }
        // Each build replaces every row, so the adapter sees an empty list until the rows below
        // are added.
        items.clear();
        List<ParticipantItem> participantList;
        List<ParticipantItem> extensionParticipants = new ArrayList<>();
        Profile profile = App.getInstance().profile;

        if (sessionType.equals("group_chat")) {
            items.add(new HeaderItem(sessionName));
            items.add(new MuteItem(getString(R.string.mute_notifications), isMuted, isGroupActive));
            // The conference row appears only for groups of up to 20 participants: a count of 20
            // shows it, 21 hides it.
            if (participantCount <= 20) {
                items.add(new CreateConfItem());
            }
            items.add(new TitleItem(getString(R.string.chat_admin)));
            // Admin
            if (isGroupActive) {
                // The admin row appears only while the group is active. It comes from the profile
                // when the admin is the signed-in user, otherwise from a lookup by user id; if
                // that lookup finds nothing, the admin title stands with no row under it.
                if (sessionAdmin != null && sessionAdmin.equals(profile.getUserId())) { // Admin is you
                    items.add(new ParticipantItem(profile.getUserId(),
                            App.getInstance().getString(R.string.you) + " (" + profile.getName() + ")",
                            profile.getExtension(),
                            profile.getAvatarFileName(), false, true));
                } else if (sessionAdmin != null) {                            // Admin is not you
                    // A synchronous Room query, which is fine here because buildItems runs on the
                    // disk IO executor.
                    Extension contact = App.getInstance().roomDb.getExtensionDao().findByUserId(sessionAdmin);
                    if (contact != null) {
                        items.add(new ParticipantItem(contact.getUserId(),
                                contact.getName(),
                                contact.getExtension(),
                                contact.getAvatar(), contact.isArchived(), true));
                    }
                }
            }
            // Participants
            boolean isCurrentUserInChat = false;
            // Builds rows for everyone except the admin and the signed-in user. The else branch
            // only records that the signed-in user is a non-admin member, so the "You" row is not
            // listed twice. Entries without an extension record that are not the user are dropped.
            for (ConversationContact contact : participants) {
                ChatParticipant chatParticipant = contact.participant;
                if (contact.extension != null && !contact.extension.getUserId().equals(sessionAdmin)
                        && !contact.extension.getUserId().equals(App.getInstance().profile.getUserId())) {
                    extensionParticipants.add(new ParticipantItem(contact.extension.getUserId(),
                            contact.extension.getName(),
                            contact.extension.getExtension(),
                            contact.extension.getAvatar(), contact.extension.isArchived(), false));
                } else if (chatParticipant != null && chatParticipant.userId != null
                        && !chatParticipant.userId.equals(sessionAdmin)
                        && contact.participant.userId.equals(App.getInstance().profile.getUserId())) {
                    isCurrentUserInChat = true;
                }
            }
            // Sorts by ParticipantItem's own ordering first, so the "You" row inserted next always
            // stays at index 0.
            Collections.sort(extensionParticipants);
            if (isCurrentUserInChat) {
                extensionParticipants.add(0, new ParticipantItem(profile.getUserId(),
                        App.getInstance().getString(R.string.you) + " (" + profile.getName() + ")",
                        profile.getExtension(), profile.getAvatarFileName(), false, false));
            }
            // The count covers every collected row, including "You", but not the admin. Example:
            // an admin, you and three others gives "(4)".
            items.add(new TitleItem(getString(R.string.chat_participants) + " (" + extensionParticipants.size() + ")"));
            items.add(new AddParticipantItem());

            // subList is a view of the first two rows. Five participants give two rows plus Show
            // all; exactly two give both rows and no Show all; fewer than two give the whole list.
            participantList = !showAllParticipants && extensionParticipants.size() >= 2
                    ? extensionParticipants.subList(0, 2)
                    : extensionParticipants;
            items.addAll(participantList);
            if (!showAllParticipants && extensionParticipants.size() > 2) {
                items.add(new ShowAllItem());
            }
        } else {
            // One-to-one chats are always titled with a count of 2 and list the signed-in user,
            // then the contact when one is known.
            items.add(new TitleItem(getString(R.string.chat_participants) + " (" + 2 + ")"));
            items.add(new AddParticipantItem());
            items.add(new ParticipantItem(profile.getUserId(),
                    App.getInstance().getString(R.string.you) + " (" + profile.getName() + ")",
                    profile.getExtension(),
                    profile.getAvatarFileName(), false, false));
            if (contactSession != null) {
                items.add(new ParticipantItem(contactSession.getUserId(),
                        contactSession.getName(),
                        contactSession.getExtension(),
                        contactSession.getAvatar(), contactSession.isArchived(), false));
            }
        }
        // Leave is offered only while the group is active; a delete row always ends the list.
        if (sessionType.equals("group_chat")) {
            if (isGroupActive) {
                items.add(new LeaveItem(getString(R.string.leave_group)));
            }
            items.add(new DeleteItem(getString(R.string.delete_group)));
        } else {
            items.add(new DeleteItem(getString(R.string.delete_chat)));
        }

        // A null activity means the fragment is detached; items is then filled but no adapter is
        // created or refreshed.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // The first build wraps the shared items list in a new adapter and attaches it on the UI
        // thread; later builds only signal a full data change.
        if (adapter == null) {
            adapter = new ChatInfoAdapter(items, this);
            activity.runOnUiThread(() -> attachAdapter());
        } else {
            activity.runOnUiThread(() -> refreshAdapter());
        }
    }

    /**
     * Needs chatDetails to be set; the mute row it serves exists only after a load.
     */
    private void toggleMute() {
        if (App.getInstance().isNetworkAvailable()) {
            muteChatSession(chatDetails.chat);
        } else {
            showNetworkError();
        }
    }

    /**
     * Sets a fixed "chat info" title, and only when the host is ChatActivity and a chat is loaded.
     */
    private void updateActivityTitle() {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (chatDetails != null) {
            if (activity != null) {
                if (activity instanceof ChatActivity) {
                    ((ChatActivity)activity).setToolbarTitle(getString(R.string.chat_info));
                }
            }
        }
    }

    /**
     * The first call needs both chatDetails and participants; it creates items and resets the
     * show-all flag. Later calls need the adapter. While items exists but no adapter has been made
     * yet, a call does nothing.
     */
    private void refreshList() {
        if (items == null && adapter == null) {
            if (chatDetails != null) {
                if (participants != null) {
                    items = new CopyOnWriteArrayList<>();
                    showAllParticipants = false;
                    loadChatItems();
                }
            }
        } else {
            if (adapter != null && chatDetails != null) {
                // Clears on the calling thread before the background rebuild, which clears again
                // under its lock.
                items.clear();
                loadChatItems();
            }
        }
    }

    private void showNetworkError() {
        Context context = getContext();
        if (context != null) {
            Toast.makeText(context, R.string.check_network_connection, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * On confirm, posts a DeleteChatSession for the loaded chat's session id to the default
     * EventBus. Cancel and dismiss change nothing.
     */
    private ConfirmDialog.ConfirmDialogListener deleteListener = new ConfirmDialog.ConfirmDialogListener() {
        @Override
        public void onConfirm() {
            if (chatDetails != null) {
                org.greenrobot.eventbus.EventBus.getDefault().post(
                        new PwEvents.DeleteChatSession(chatDetails.chat.sessionId));
            }
        }

        @Override
        public void onCancel() {
            // nothing to do
        }

        @Override
        public void onDismiss() {
            // nothing to do
        }
    };

    /**
     * Like deleteListener, but it also checks the chat record and posts LeaveChatSession.
     */
    private ConfirmDialog.ConfirmDialogListener leaveListener = new ConfirmDialog.ConfirmDialogListener() {
        @Override
        public void onConfirm() {
            if (chatDetails != null && chatDetails.chat != null) {
                org.greenrobot.eventbus.EventBus.getDefault().post(
                        new PwEvents.LeaveChatSession(chatDetails.chat.sessionId));
            }
        }

        @Override
        public void onCancel() {
            // nothing to do
        }

        @Override
        public void onDismiss() {
            // nothing to do
        }
    };

    /**
     * Needs the fragment to be attached, because getActivity is used without a null check. The
     * dialog is shown through the activity's fragment manager under its own tag.
     */
    private void showDeleteDialog(String title, String message) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        ConfirmDialog dialog = ConfirmDialog.newInstance(title,
                message,
                getString(R.string.delete),
                getString(R.string.cancel),
                null);
        dialog.setListener(deleteListener);
        dialog.show(fm, "fragment_delete");
    }

    /**
     * Prefills the input with the current group name. No listener is attached here, and it needs
     * an attached activity and a loaded chat.
     */
    private void showEditNameDialog() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        InputDialogFragment dialog = InputDialogFragment.newInstance(getString(R.string.edit_chat_name),
                null,
                chatDetails.chat.groupName);
        dialog.show(fm, "fragment_edit_name");
    }

    /**
     * Same pattern as showDeleteDialog, with leave wording and leaveListener.
     */
    private void showLeaveDialog() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        ConfirmDialog dialog = ConfirmDialog.newInstance(getString(R.string.leave_group),
                getString(R.string.leave_chat_confirm),
                getString(R.string.leave),
                getString(R.string.cancel),
                null);
        dialog.setListener(leaveListener);
        dialog.show(fm, "fragment_leave");
    }

    /**
     * No menu for the signed-in user. A deleted participant gets a menu only when you own the
     * group, and it then holds just the kick action. For anyone else: call, chat and view;
     * callback too in group chats; and kick when you own the group.
     */
    private void showParticipantMenu(ParticipantItem item) {
        if (isCurrentUser(item)) {
            return;
        }
        if (item.isDeleted() && !isGroupOwner(item)) {
            return;
        }
        Context context = getContext();
        if (context == null) {
            return;
        }

        ContextMenuDialogFragment menuDialogFragment = new ContextMenuDialogFragment();
        if (!item.isDeleted()) {
            menuDialogFragment
                    .addItem(ChatMenuActions.INSTANCE.callParticipant(context, item));
            menuDialogFragment
                    .addItem(ChatMenuActions.INSTANCE.chatParticipant(context, item));
            menuDialogFragment
                    .addItem(ChatMenuActions.INSTANCE.viewParticipant(context, item));
            if (chatDetails != null && chatDetails.chat.type.equals("group_chat")) {
                menuDialogFragment
                        .addItem(ChatMenuActions.INSTANCE.callbackParticipant(context, item));
            }
        }
        if (isGroupOwner(item) && chatDetails != null && chatDetails.chat != null) {
            menuDialogFragment
                    .addItem(ChatMenuActions.INSTANCE.kickParticipant(context, item, chatDetails.chat.sessionId));
        }
        // Uses the parent fragment manager, unlike the confirm dialogs, which use the activity's.
        menuDialogFragment.show(getParentFragmentManager(), ChatInfoFragment.class.getSimpleName());
    }

    /**
     * Asks for the opposite of the stored muted flag. The switch itself changes only when a new
     * session state reaches updateMuteSwitch.
     */
    private void muteChatSession(Chat chat) {
        if (chat != null) {
            PwEvents.MuteChatSession muteChatSession = new PwEvents.MuteChatSession(chat.sessionId, !chat.isMuted);
            org.greenrobot.eventbus.EventBus.getDefault().post(muteChatSession);
        }
    }

    /**
     * Dispatches on the row's view type; view types not handled below do nothing.
     */
    @Override
    public void onItemClick(ChatInfoItem item, int position) {

        if (item == null) {
            return;
        }

        switch (item.getViewType()) {
            case 1: // header
                // Only the group's admin can rename; once the group is inactive, a toast replaces
                // the dialog.
                if (chatDetails != null && chatDetails.chat != null
                        && Objects.equals(chatDetails.chat.admin, App.getInstance().profile.getUserId())) {
                    if (chatDetails.chat.groupActive) {
                        showEditNameDialog();
                    } else {
                        Toast.makeText(getContext(),
                                getString(R.string.rename_forbidden_group_left),
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
                break;
            case 2: // mute
                toggleMute();
                break;
            case 4: // participant
                showParticipantMenu((ParticipantItem) item);
                break;
            case 5: // add participant
                FragmentActivity activity = getActivity();
                if (activity != null && activity instanceof ChatActivity) {
                    ((ChatActivity) activity).addParticipants();
                }
                break;
            case 6: // show all participants
                // By now the adapter exists, so refreshList takes the rebuild branch and the flag
                // stays true.
                showAllParticipants = true;
                refreshList();
                break;
            case 7: // leave
                if (App.getInstance().isNetworkAvailable()) {
                    showLeaveDialog();
                } else {
                    showNetworkError();
                }
                break;
            case 8: // delete
                // Checks the network before showing any dialog. Type "chat" gets the single-chat
                // wording, and every other type gets the group wording.
                if (App.getInstance().isNetworkAvailable()) {
                    if (chatDetails.chat.type.equals("chat")) {
                        showDeleteDialog(getString(R.string.delete_chat),
                                getString(R.string.delete_single_chat_confirm));
                    } else {
                        showDeleteDialog(getString(R.string.delete_group),
                                getString(R.string.delete_chat_confirm));
                    }
                } else {
                    showNetworkError();
                }
                break;
            case 9: // create conference
                // The cast assumes the host is ChatActivity; the loaded chat details are passed on
                // to start the call.
                ChatActivity chatActivity = (ChatActivity) getActivity();
                if (chatActivity != null) {
                    chatActivity.startConferenceOrCall(chatDetails);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Copies the chat fields on the calling thread, so the background build works on one
     * consistent snapshot even if chatDetails is replaced meanwhile.
     */
    public void loadChatItems() {
        if (chatDetails == null || chatDetails.chat == null) {
            return;
        }
        final String sessionType = chatDetails.chat.type;
        final String sessionName = chatDetails.getdisplayName();
        final String sessionAdmin = chatDetails.chat.admin;
        final boolean isMuted = chatDetails.chat.isMuted;
        final boolean isGroupActive = chatDetails.chat.groupActive;
        final int participantCount = chatDetails.chat.participantCount;
        final Extension contactSession = chatDetails.contact;
        App.getInstance().getAppExecutors().getDiskIoExecutor().execute(() -> buildItems(sessionName
                , sessionType
                , isMuted
                , isGroupActive
                , participantCount
                , sessionAdmin
                , contactSession)
        );
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ChatViewModel model = new ViewModelProvider(this,
                ChatViewModel.createFactory(getActivity().getApplication(),
                chatId, 2))
                .get(ChatViewModel.class);

        model.sessionState.observe(getViewLifecycleOwner(), new Observer<CallerDisplayName>() {
            @Override
            public void onChanged(CallerDisplayName callerDisplayName) {
                // The first state with a chat triggers the one-time setup. Participants are
                // fetched only for group chats, and only while the service object exists.
                if (chatDetails == null && callerDisplayName != null && callerDisplayName.chat != null) {
                    chatDetails = callerDisplayName;
                    updateActivityTitle();
                    if (callerDisplayName.chat.type.equals("group_chat") &&
                            App.getInstance().pwService != null) {
                        org.greenrobot.eventbus.EventBus.getDefault()
                                .post(new PwEvents.FetchParticipants(callerDisplayName.chat.id
                                        , callerDisplayName.chat.sessionId));
                    }
                    // Drops earlier observers before adding one, so a repeated first-load path
                    // does not stack duplicate rebuilds.
                    model.attachments.removeObservers(getViewLifecycleOwner());
                    model.attachments.observe(getViewLifecycleOwner(), new Observer<List<ConversationContact>>() {
                        @Override
                        public void onChanged(List<ConversationContact> conversationContacts) {
                            // The cast assumes the emitted list is an ArrayList.
                            participants = (ArrayList<ConversationContact>) conversationContacts;
                            refreshList();
                        }
                    });
                } else if (chatDetails != null && chatDetails.chat != null
                        && callerDisplayName != null && callerDisplayName.chat != null) {
                    if (!Objects.equals(chatDetails.chat.groupName, callerDisplayName.chat.groupName)) {
                        updateActivityTitle();
                        updateChatName(callerDisplayName.chat.groupName);
                    }
                    if (chatDetails.chat.isMuted != callerDisplayName.chat.isMuted) {
                        updateMuteSwitch(callerDisplayName.chat.isMuted);
                    }
                }
                // Always keeps the latest state. If it is null, the next state with a chat runs
                // the first-load path again.
                chatDetails = callerDisplayName;
            }
        });
        getActivity().invalidateOptionsMenu();
        hideKeyboard(getContext());
    }

    /**
     * A group's mute row sits at index 1, behind the header. For one-to-one chats, index 0 holds
     * the title row, so the instanceof check leaves the list unchanged.
     */
    public void updateMuteSwitch(boolean isMuted) {
        int position = 0;
        if (chatDetails.chat.type.equals("group_chat")) {
            position = 1;
        }
        if (items != null && items.size() > 1 && adapter != null) {
            ChatInfoItem item = items.get(position);
            if (item != null && item instanceof MuteItem) {
                ((MuteItem) item).setMuted(isMuted);
                adapter.notifyItemChanged(position);
            }
        }
    }

    /**
     * Only a group's list starts with a HeaderItem; for other chats the check fails and nothing
     * changes.
     */
    public void updateChatName(String chatName) {
        if (items != null && items.size() > 0 && adapter != null) {
            ChatInfoItem item = items.get(0);
            if (item != null && item instanceof HeaderItem) {
                ((HeaderItem) item).setText(chatName);
                adapter.notifyItemChanged(0);
            }
        }
    }

    /**
     * Reads the chat id under "CHATID", falling back to -1, and turns on options menu callbacks.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        chatId = -1;
        if (args != null) {
            chatId = args.getLong("CHATID", -1);
        }
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears the menu first so that only the blank menu's items remain, not the host's.
        menu.clear();
        inflater.inflate(R.menu.blank, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Logger.log(TAG, "onCreateView");

        // The adapter is attached later, by buildItems, once rows exist.
        View view = inflater.inflate(R.layout.fragment_chat_info, container, false);

        recyclerView = view.findViewById(R.id.recyclerview_chat_info);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The home button pops the activity's fragment back stack, closing this screen.
        if (itemId == android.R.id.home) {
            getActivity().getSupportFragmentManager().popBackStack();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

}
