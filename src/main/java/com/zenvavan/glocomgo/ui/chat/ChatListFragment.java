package com.zenvavan.glocomgo.ui.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.model.MarkAsUnreadResponse;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.roomdb.ChatWithRelations;
import com.zenvavan.glocomgo.roomdb.Extension;
import com.zenvavan.glocomgo.ui.BaseDrawerActivity;
import com.zenvavan.glocomgo.ui.chat.menu.ChatMenuActions;
import com.zenvavan.glocomgo.ui.chat.menu.ContextMenuDialogFragment;
import com.zenvavan.glocomgo.ui.chat.menu.ContextMenuItem;
import com.zenvavan.glocomgo.ui.chat.menu.ContextMenuTitleFactory;
import com.zenvavan.glocomgo.ui.chat.reorder.ReorderDialogFragment;
import com.zenvavan.glocomgo.ui.main.PickContactsActivity;
import com.zenvavan.glocomgo.ui.phone.CallListAdapter;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.telcoswitch.callswitchcommunicator6.R;

import androidx.paging.PagedList;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ChatListFragment extends Fragment implements ChatSessionAdapter.SessionActionListener {
    /**
     * Request code checked in onActivityResult for the contact picker result.
     */
    private int PICK_CONTACTS = 1;
    private ChatSessionAdapter adapter;
    private MenuItem searchItem;
    private ChatListViewModel viewModel;

    private RecyclerView recyclerView;
    private TextView emptyView;
    private FloatingActionButton addChatButton;

    /**
     * Session pinned from the long-press menu; a later pin-change event for the same session
     * scrolls the list to the top.
     */
    private String pinnedChatId = null;

    @Override
    public void onItemLongClick(int position, final ChatWithRelations chat) {
        Context context = getContext();
        // No context when the fragment is detached, so no menu is built.
        if (context == null) return;

        ContextMenuDialogFragment dialog = new ContextMenuDialogFragment();

        // Build title
        dialog.setHeaderView(ContextMenuTitleFactory.INSTANCE.createChatTitle(context, chat));

        // Build actions
        ChatMenuActions menuActions = ChatMenuActions.INSTANCE;
        dialog.addItem(menuActions.pinChat(
                context,
                chat,
                () -> {
                    pinnedChatId = chat.sessionId;
                    return null;
                }
        ));
        dialog.addItem(menuActions.markUnread(
                context,
                chat,
                () -> {
                    // Acts as a toggle. A chat marked unread or with unread messages is marked
                    // seen up to its last message; otherwise it is marked unread.
                    if (chat.markedAsUnread || chat.unread > 0) {
                        ChatSyncManager.getInstance().sendSeenEvent(chat.sessionId, chat.lastMsgUid, chat.lastMsgSentTimestamp, chat.markedAsUnread);
                    } else {
                        ChatSyncManager.getInstance().markSessionUnread(chat.sessionId);
                    }
                    return null;
                }
        ));
        // Leave is offered only for group chats that are also hidden.
        if (chat.type.equals("group_chat") && chat.isHidden) {
            dialog.addItem(menuActions.createLeaveAction(context, chat));
        }
        dialog.addItem(menuActions.deleteChat(context, chat));
        if (chat.updatedTimestamp > 0) {
            dialog.addItem(new ContextMenuItem(
                    getString(R.string.reorder_pinned_chats),
                    v -> showReorderPinnedDialog(v)
            ));
        }

        Activity activity = getActivity();
        // The dialog is not shown on a missing or finishing activity.
        if (activity != null && !activity.isFinishing()) {
            dialog.show(getActivity().getSupportFragmentManager(), "ChatLongClickDialog");
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Guarded so a repeat call does not subscribe twice; J1 undoes this and the active marker.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        markChatListActive();
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        clearActiveChatList();
    }

    @Override
    public void onItemClick(int position, ChatWithRelations chat) {
        // A non-positive id has no local session row, so the chat opens by remote extension, or
        // not at all without one.
        if (chat.id <= 0) {
            if (chat.remote != null) {
                ChatActivity.openChatWithExtension(getContext(), chat.remote);
            }
            return;
        }

        if (chat.type.equals("group_chat")) {
            ChatActivity.startChatWithGroupIcon(getContext(), chat.id);
        } else {
            ChatActivity.startChat(getContext(), chat.id);
        }
    }

    public void scrollListToTop() {
        // Does nothing before the view and adapter exist.
        if (recyclerView == null || adapter == null) return;

        if (adapter.getItemCount() > 0) {
            recyclerView.scrollToPosition(0);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        if (getActivity() instanceof BaseDrawerActivity) {
            BaseDrawerActivity activity = (BaseDrawerActivity) getActivity();
            activity.drawerToggle.syncState();

            FrameLayout frameLayout = getView().findViewById(R.id.notif_wrapper);
            ((BaseDrawerActivity) getActivity()).setNotificationArea(frameLayout);
        }

        viewModel = new ViewModelProvider(this).get(ChatListViewModel.class);
        adapter = new ChatSessionAdapter(this);
        viewModel.chatSessions.observe(getViewLifecycleOwner(), new Observer<PagedList<ChatWithRelations>>() {
            @Override
            public void onChanged(PagedList<ChatWithRelations> chatWithRelations) {
                // The empty view appears only when the list is empty, both observables exist and
                // are not loaded yet, and pwService exists and is ready. In every other case,
                // including an empty list, the list is shown and passed to the adapter.
                if (chatWithRelations.isEmpty() && App.getInstance().presenceObservable != null && !App.getInstance().presenceObservable.isLoaded()
                        && App.getInstance().chatObservable != null && !App.getInstance().chatObservable.isLoaded()
                        && App.getInstance().pwService != null && App.getInstance().pwService.isClientReady()) {

                    ChatListFragment.this.showEmptyView();
                } else {
                    ChatListFragment.this.showChatRecycler();
                    adapter.submitList(chatWithRelations);
                }
            }
        });
        // Relies on onCreateView having already set recyclerView.
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new CallListAdapter.LineDividerDecoration(getContext()));

        // Starts with no search filter.
        viewModel.searchQuery.resetFilter("");
    }

    /**
     * Clears the search filter when the search view is closed.
     */
    private boolean clearSearchQuery() {
        if (viewModel != null) {
            viewModel.searchQuery.setFilter("");
        }

        // Returning true tells SearchView the close was handled, so its default clear-and-collapse
        // is skipped.
        return true;
    }

    /**
     * Opens the contact picker to select participants for a new chat.
     */
    private void openContactPicker(View view) {
        ArrayList<String> idsForChat = new ArrayList<>();

        Intent intent = PickContactsActivity.createExtensionsIntent(getContext(), idsForChat, true);
        startActivityForResult(intent, PICK_CONTACTS);
    }

    private void showChatRecycler() {
        if (recyclerView != null) {
            recyclerView.setVisibility(View.VISIBLE);
        }

        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Requests a group chat session with the selected extensions.
     */
    private void startGroupChat(List<Extension> extensions) {
        // Needs pwService to exist and serviceOne to be connected. The reply arrives as
        // MyGroupChatCreated, which opens the new chat.
        if (App.getInstance().pwService != null && App.getInstance().serviceOne.isPwConnected()) {
            List<String> users = new ArrayList<>();
            for (Extension s : extensions)
                users.add(s.getUserId());
            PwEvents.StartGroupSession pwEvent = new PwEvents.StartGroupSession(users);
            EventBus.getDefault().post(pwEvent);
        } else {
            Toast.makeText(getContext(), R.string.not_connected_to_chat_server, Toast.LENGTH_LONG).show();
        }
    }

    private void clearActiveChatList() {
        // Cleared only while the marker still names this fragment, so another screen's marker is
        // left alone.
        if (App.getInstance().contactObservable != null && App.getInstance().contactObservable.matchesText("ChatListFragment")) {
            App.getInstance().contactObservable.setText("");
        }
    }

    private void markChatListActive() {
        if (App.getInstance().contactObservable != null) {
            App.getInstance().contactObservable.setText("ChatListFragment");
        }
    }

    private void showEmptyView() {
        if (recyclerView != null) {
            recyclerView.setVisibility(View.GONE);
        }
        if (emptyView != null) {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    private void scrollListToTopDelayed() {
        scrollListToTop();
    }

    private void showReorderPinnedDialog(View view) {
        ReorderDialogFragment reorderDialog = new ReorderDialogFragment();
        reorderDialog.show(getParentFragmentManager(), "ChatListFragment");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == PICK_CONTACTS && data != null) {
            List<Extension> returnedExtensions = data.getParcelableArrayListExtra("EXTRA_SELECTED_EXTENSIONS");
            if (returnedExtensions != null) {
                // One pick opens a direct chat, several start a group chat, and none does nothing.
                if (returnedExtensions.size() == 1) {
                    ChatActivity.openChatWithExtension(getContext(), returnedExtensions.get(0).getUserId());
                } else if (returnedExtensions.size() > 1) {
                    startGroupChat(returnedExtensions);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.chat, menu);
        // Search item
        searchItem = menu.findItem(R.id.chat_search);
        if (searchItem == null) return;
        final SearchView actionView = (SearchView) searchItem.getActionView();
        actionView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // User pressed the search button
                if (viewModel != null) {
                    // Wrapped in % for a LIKE substring match. For example, "ann" becomes "%ann%",
                    // and empty text becomes "%%", which matches every chat.
                    viewModel.searchQuery.setFilter("%" + query + "%");
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // User changed the text
                if (viewModel != null) {
                    viewModel.searchQuery.setFilter("%" + newText + "%");
                }
                return true;
            }
        });
        actionView.setOnCloseListener(this::clearSearchQuery);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final PwEvents.MyGroupChatCreated event) {
        ChatActivity.startChat(getContext(), event.sessionId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View fragView = inflater.inflate(R.layout.fragment_chat_list, container, false);

        Toolbar myToolbar = fragView.findViewById(R.id.activity_module_toolbar);
        myToolbar.setTitle(R.string.chats);
        // Clears any subtitle left on the toolbar. The casts below require the host to be an
        // AppCompatActivity.
        myToolbar.setSubtitle(null);

        ((AppCompatActivity) getActivity()).setSupportActionBar(myToolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);

        emptyView = fragView.findViewById(R.id.emptyChatListTextView);

        addChatButton = fragView.findViewById(R.id.chatListFloatingActionButton);
        addChatButton.setOnClickListener(this::openContactPicker);


        recyclerView = fragView.findViewById(R.id.chatListRecyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        return fragView;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.ChatSessionsPinChanged event) {
        // Reacts only to the session pinned from this fragment and only when the event has a
        // positive timestamp.
        if (Objects.equals(pinnedChatId, event.getSessionId()) && event.getTimestamp() > 0) {
            // Reset first so repeated events for the same session schedule only one scroll.
            pinnedChatId = null;

            Handler handler = new Handler();
            handler.postDelayed(this::scrollListToTopDelayed, 500L);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MarkAsUnreadResponse event) {
        if (!event.isSuccessful()) {
            // Error code 1000 gets the "not supported" dialog; other failures get a short toast.
            // Successes show nothing.
            if (event.getErrorCode() == 1000) {
                new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                        .setTitle(R.string.action_not_supported)
                        .setMessage(R.string.action_not_yet_supported)
                        .setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss())
                        .show();
            } else {
                Toast.makeText(getContext(), R.string.session_mark_unread_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

}
