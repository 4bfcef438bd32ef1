/*
 * Shows the call history as a paged RecyclerView with an empty-state label, a search box in the
 * options menu, and a menu action that deletes the whole history after a confirmation.
 * onViewCreated looks up the views, then onActivityCreated creates the RecentViewModel, attaches
 * the adapter and subscribes to the paged calls and the conference list; because the search
 * callbacks can run before that, they check the view model for null. Row events come back through
 * RecentActionListener: calls go to OngoingCallActivity or a conference join event, long presses
 * open a context menu, and plain clicks open RecentInfoActivity. Request code 512 links the
 * context menu's add-to-contacts action to onActivityResult.
 */
package com.zenvavan.glocomgo.ui.phone.recent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.model.Conference;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.roomdb.GroupChatSummary;
import com.zenvavan.glocomgo.roomdb.Recent;
import com.zenvavan.glocomgo.ui.chat.menu.ChatMenuActions;
import com.zenvavan.glocomgo.ui.chat.menu.ContextMenuDialogFragment;
import com.zenvavan.glocomgo.ui.chat.menu.ContextMenuTitleFactory;
import com.zenvavan.glocomgo.ui.phone.PhoneFragment;
import com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivity;
import com.zenvavan.glocomgo.utils.AppUtils;
import com.zenvavan.glocomgo.utils.Logger;
import com.telcoswitch.callswitchcommunicator6.R;

import androidx.paging.PagedList;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

public class RecentFragment extends PhoneFragment implements RecentAdapter.RecentActionListener {

    private RecentViewModel viewModel;
    private RecyclerView recyclerView;
    private RecentAdapter adapter;
    private TextView emptyView;

    /**
     * Logged-in users get the deletion through a DeleteCallHistory event on the EventBus. When
     * logged out, the local Room table is emptied directly, and this runs on the disk IO executor
     * so the database work stays off the main thread.
     */
    private void clearHistory() {
        if (!App.getInstance().profile.isLoggedOut()) {
            EventBus.getDefault().post(new PwEvents.DeleteCallHistory());
        } else {
            App.getInstance().getAppExecutors().getDiskIoExecutor().execute(() ->
                    App.getInstance().roomDb.getRecentDao().deleteAll());
        }
    }

    /**
     * The adapter is attached even without a context. The layout manager and item decoration are
     * added only while the fragment still has a context.
     */
    private void setupRecyclerView() {
        adapter = new RecentAdapter(this);
        recyclerView.setAdapter(adapter);
        Context context = getContext();
        if (context != null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.addItemDecoration(new RecentItemDecoration(context));
        }
    }

    /**
     * Both submitting and typing send the query to the view model with '%' on each side, so typing
     * 'ann' posts '%ann%'. Closing the search view posts an empty string instead.
     */
    private void setupSearch(MenuItem item) {
        if (item == null) {
            return;
        }
        SearchView searchView = (SearchView) item.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                if (viewModel != null) {
                    viewModel.searchQuery.postValue("%" + query + "%");
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (viewModel != null) {
                    viewModel.searchQuery.postValue("%" + newText + "%");
                }
                return true;
            }
        });
        searchView.setOnCloseListener(this::clearSearchQuery);
    }

    /**
     * Joining needs both a network and a logged-in profile, and a toast names whichever one is
     * missing. The join is only requested here, by posting a JoinConference event that carries the
     * conference number and uses its uid as the dynamic conference id.
     */
    private void joinConference(Context context, Conference conference) {

        if (!App.getInstance().isNetworkAvailable()) {
            Toast.makeText(context, R.string.cant_make_call_without_network, Toast.LENGTH_LONG)
                    .show();
        } else if (App.getInstance().profile.isLoggedOut()) {
            Toast.makeText(context, R.string.cant_make_call_when_logged_out, Toast.LENGTH_LONG)
                    .show();
        } else {
            PwEvents.JoinConference joinConference = new PwEvents.JoinConference(conference.getNumber());
            joinConference.setDynamicConferenceId(conference.getUid());
            EventBus.getDefault().post(joinConference);
        }
    }

    /**
     * Returning true tells SearchView that this listener handled the close, which replaces its
     * default close behaviour.
     */
    private boolean clearSearchQuery() {
        if (viewModel != null) {
            viewModel.searchQuery.postValue("");
        }
        return true;
    }

    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        clearHistory();
    }

    private void observeRecents() {
        viewModel.getConferences().observe(getViewLifecycleOwner(), this::updateConferences);
    }

    /**
     * The query is reset with setValue, unlike the postValue calls in the search listeners, so the
     * change is applied at once on the main thread.
     */
    private void retrieveRecents() {
        LiveData<PagedList<GroupChatSummary>> pagedCalls = viewModel.getPagedCalls();
        if (pagedCalls != null) {
            pagedCalls.observe(getViewLifecycleOwner(), pagedCalls1 -> onRecentsChanged(pagedCalls1));
        } else {
            Logger.logDebug("RecentFragment", "retrieveRecents: livePagedList is null");
        }
        viewModel.searchQuery.setValue("");
    }

    private void showClearHistoryDialog() {
        Context context = getContext();
        if (context != null) {

            AlertDialog alertDialog = new AlertDialog.Builder(context, R.style.AlertDialog)
                    .setTitle(R.string.delete_call_history)
                    .setMessage(R.string.are_you_sure_delete_call_history)
                    .setPositiveButton(R.string.delete, (dialog, which) ->
                            onDeleteConfirmed(dialog, which)
                    )
                    .setNegativeButton(R.string.cancel, null).create();
            alertDialog.show();
        }
    }

    private void updateConferences(ArrayList<Conference> conferences) {
        adapter.setConferences(conferences);
    }

    /**
     * The empty label follows the list size, so a search with no matches also shows it. The list
     * itself is handed to the adapter with submitList.
     */
    private void onRecentsChanged(PagedList<GroupChatSummary> pagedCalls) {
        updateEmptyView(pagedCalls.size());
        if (adapter != null) {
            adapter.submitList(pagedCalls);
        }
    }

    private void updateEmptyView(int size) {
        if (size > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = view.findViewById(R.id.fragment_recents_list);
        emptyView = view.findViewById(R.id.fragment_recents_empty_view);
    }

    /**
     * The view model is scoped to this fragment and must exist before setupRecyclerView and the
     * observers run. The observers use getViewLifecycleOwner, so they stop when the fragment's
     * view is destroyed.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        viewModel = new ViewModelProvider(this).get(RecentViewModel.class);
        setupRecyclerView();
        retrieveRecents();
        observeRecents();
    }

    /**
     * Only the add-to-contacts action from the long-press menu uses request code 512. A successful
     * result is passed, together with the view model, to InsertContactUtil.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (512 == requestCode && resultCode == Activity.RESULT_OK) {
            InsertContactUtil.INSTANCE.launchProcessAndUpdate(getContext(), data, viewModel);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called, and it is what builds the search field
        // and the clear-history item.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_recents, menu);
        setupSearch(menu.findItem(R.id.recent_search));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recent, container, false);
    }

    /**
     * Conference rows are looked up by number in the adapter's map and are joined only while that
     * conference is still among the router's dynamic conferences; otherwise the ended toast is
     * shown. Every other row starts an outgoing call to the row's number and name.
     */
    @Override
    public void onCallClick(GroupChatSummary gcs, HashMap<String, Conference> conferenceHashMap) {
        Context context = getContext();
        if (context != null) {
            if (gcs.isConference()) {
                Conference conference = conferenceHashMap.get(gcs.getNumber());
                if (App.getInstance().pwEventRouter.getDynamicConferences().contains(conference)) {
                    Logger.logDebug("RecentFragment", "Conference active trying to join");
                    joinConference(context, conference);
                } else {
                    Logger.logDebug("RecentFragment", "Conference ended");
                    Toast.makeText(context, R.string.conference_ended, Toast.LENGTH_LONG).show();
                }
            } else {
                Intent intent = OngoingCallActivity.createMakeCallIntent(context, gcs.getNumber(), gcs.getName(), false);
                context.startActivity(intent);
            }
        }
    }

    /**
     * The menu is built only for non-conference rows whose entry is a phone number.
     * Add-to-contacts appears only for regular entries, and call and message appear only when chat
     * is not disabled and the number is a key in the extensions map. Delete, edit-and-call and
     * copy are always added. True is returned in every case, so the long press is always consumed.
     */
    @Override
    public boolean onItemLongClick(GroupChatSummary gcs) {
        boolean isConf = gcs.isConference();
        Context context = getContext();
        if (context != null && !isConf && gcs.isPhoneNumber()) {
            ContextMenuDialogFragment dialogFragment = new ContextMenuDialogFragment();
            dialogFragment.setHeaderView(ContextMenuTitleFactory.INSTANCE.createRecentTitle(context, gcs));

            if (AppUtils.isRegularEntry(gcs)) {
                dialogFragment.addItem(ChatMenuActions.INSTANCE.addToContacts(this, gcs,
                        512));
            }

            ChatMenuActions actions = ChatMenuActions.INSTANCE;

            if (!App.getInstance().profile.isDisableChat() &&
                    App.getInstance().extensions.containsKey(gcs.getNumber())) {
                dialogFragment.addItem(actions.createCallItem(context, gcs));
                dialogFragment.addItem(actions.sendMessage(context, gcs));
            }
            dialogFragment.addItem(actions.createDeleteItem(this, gcs));
            dialogFragment.addItem(actions.editAndCall(this, gcs));

            dialogFragment.addItem(actions.copyText(context, gcs.getNumber(),
                    getString(R.string.number_copied_to_clipboard)));
            // The fragment's context is its host activity, and this cast expects that activity to
            // be an AppCompatActivity.
            dialogFragment.show(((AppCompatActivity) context).getSupportFragmentManager(), "RecentAdapter");
        }
        return true;
    }

    /**
     * Opens the detail screen for the row's number. The active-conference flag is set only for
     * conference rows whose number appears in the conference map.
     */
    @Override
    public void onItemClick(Recent recent, HashMap<String, Conference> conferenceHashMap) {

        Context context = getContext();
        if (context != null) {
            Intent intent = new Intent(context, RecentInfoActivity.class);
            intent.putExtra("EXTRA_RECENT_NUMBER", recent.getNumber());
            if (recent.isConference() && conferenceHashMap.containsKey(recent.getNumber())) {
                intent.putExtra("EXTRA_ACTIVE_CONFERENCE", true);
            }

            context.startActivity(intent);
        }
    }

    /**
     * Only the clear-history item is handled here; every other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() != R.id.menu_recents_clear) {
            return super.onOptionsItemSelected(item);
        }
        showClearHistoryDialog();
        return true;
    }
}
