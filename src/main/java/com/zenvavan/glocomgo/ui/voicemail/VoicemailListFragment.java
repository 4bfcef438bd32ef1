/*
 * Each folder's PagedList from VoicemailViewModel is observed. Every time a new list arrives,
 * watch and show copy its loaded items into a plain list, and a callback keeps that copy current
 * as pages load. RowAdapter builds its rows from the two copies on every call, so item count, view
 * types and bindings all come from rows(). A tap sends that voicemail's folder ids to
 * VoicemailActivity.
 */
package com.zenvavan.glocomgo.ui.voicemail;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.RecyclerView;

import com.telcoswitch.callswitchcommunicator6.R;
import com.zenvavan.glocomgo.roomdb.Voicemail;
import com.zenvavan.glocomgo.ui.BaseDrawerActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The voicemail screen of the main navigation (type 3): the new and the old voicemails of
 * VoicemailViewModel, each under its heading; a row opens VoicemailActivity on that voicemail,
 * paging through the others of its folder.
 */
public class VoicemailListFragment extends Fragment {

    /**
     * These hold only the loaded, non-null items of each PagedList. rows() and open() read these
     * copies and never the PagedLists themselves.
     */
    private final List<Voicemail> newVoicemails = new ArrayList<>();
    private final List<Voicemail> oldVoicemails = new ArrayList<>();
    private final RowAdapter adapter = new RowAdapter();
    private TextView emptyView;
    /**
     * The callbacks are kept in fields because addWeakCallback holds them only weakly; without a
     * strong reference a callback could be collected and updates would stop.
     */
    private PagedList.Callback newCallback;
    private PagedList.Callback oldCallback;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_voicemail_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        Toolbar toolbar = view.findViewById(R.id.activity_module_toolbar);
        toolbar.setTitle(R.string.voicemail);
        if (getActivity() instanceof BaseDrawerActivity) {
            BaseDrawerActivity activity = (BaseDrawerActivity) getActivity();
            activity.setSupportActionBar(toolbar);
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            activity.drawerToggle.syncState();
            activity.setNotificationArea(view.findViewById(R.id.notif_wrapper));
        }
        emptyView = view.findViewById(R.id.voicemail_list_empty);
        ((RecyclerView) view.findViewById(R.id.voicemail_list)).setAdapter(adapter);

        // The view model is scoped to this fragment, so it outlives view recreation and the
        // observers below reattach to its lists.
        VoicemailViewModel viewModel = new ViewModelProvider(this).get(VoicemailViewModel.class);
        // Each emission is a new PagedList, and watch replaces the stored callback with one
        // registered on that list.
        viewModel.getNewVoicemails().observe(getViewLifecycleOwner(), list -> newCallback = watch(newVoicemails, list));
        viewModel.getOldVoicemails().observe(getViewLifecycleOwner(), list -> oldCallback = watch(oldVoicemails, list));
    }

    /**
     * Any change, insert or removal re-copies the whole list instead of applying the reported
     * range.
     */
    private PagedList.Callback watch(List<Voicemail> shown, PagedList<Voicemail> list) {
        PagedList.Callback callback = new PagedList.Callback() {
            @Override
            public void onChanged(int position, int count) {
                show(shown, list);
            }

            @Override
            public void onInserted(int position, int count) {
                show(shown, list);
            }

            @Override
            public void onRemoved(int position, int count) {
                show(shown, list);
            }
        };
        // With a null previous snapshot no differences are dispatched, so only changes from now on
        // reach the callback, and show below draws the current state.
        list.addWeakCallback(null, callback);
        show(shown, list);
        return callback;
    }

    /**
     * show copies list into shown without null placeholders, then refreshes the empty view and
     * every row.
     */
    private void show(List<Voicemail> shown, PagedList<Voicemail> list) {
        shown.clear();
        for (Voicemail voicemail : list) {
            if (voicemail != null) {
                shown.add(voicemail);
            }
        }
        // The empty view depends on both folders, so an update to one folder doesn't show it while
        // the other still has items.
        emptyView.setVisibility(newVoicemails.isEmpty() && oldVoicemails.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
        // indexOf(null) finds the first placeholder not yet loaded. loadAround asks the PagedList
        // to load near it, and when that load lands the callback calls show again. Loading
        // therefore continues until no placeholder is left: with 20 of 50 loaded, missing is 20.
        int missing = list.indexOf(null);
        if (missing >= 0) {
            list.loadAround(missing);
        }
    }

    /** The rows in order: a heading, then the voicemails of that folder, for each folder that has any. */
    private List<Object> rows() {
        List<Object> rows = new ArrayList<>();
        if (!newVoicemails.isEmpty()) {
            rows.add(getString(R.string.voicemail_new));
            rows.addAll(newVoicemails);
        }
        if (!oldVoicemails.isEmpty()) {
            rows.add(getString(R.string.voicemail_old));
            rows.addAll(oldVoicemails);
        }
        return rows;
    }

    private void open(Voicemail voicemail) {
        // Folder 0 picks the new list and any other value the old list. indexOf finds the tapped
        // voicemail there, so tapping the third old voicemail opens the old ids at position 2.
        List<Voicemail> folder = voicemail.getFolder() == 0 ? newVoicemails : oldVoicemails;
        long[] ids = new long[folder.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = folder.get(i).getId();
        }
        startActivity(VoicemailActivity.newIntent(requireContext(), ids, folder.indexOf(voicemail)));
    }

    private class RowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemViewType(int position) {
            // Headings are the only String rows: 0 marks a heading and 1 a voicemail, and
            // onCreateViewHolder inflates by that type.
            return rows().get(position) instanceof String ? 0 : 1;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(parent.getContext()).inflate(
                    viewType == 0 ? R.layout.list_item_voicemail_heading : R.layout.list_item_voicemail, parent, false);
            // An empty holder is enough because binding looks its views up by id each time.
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            Object row = rows().get(position);
            // The heading layout's root is used as the TextView itself.
            if (row instanceof String) {
                ((TextView) holder.itemView).setText((String) row);
                return;
            }
            Voicemail voicemail = (Voicemail) row;
            TextView name = holder.itemView.findViewById(R.id.voicemail_item_name);
            // A blank sender name falls back to the extension.
            name.setText(voicemail.getFromName().trim().isEmpty() ? voicemail.getFromExtension() : voicemail.getFromName().trim());
            // Unseen voicemails are bold. The timestamp below is multiplied by 1000 because
            // DateUtils takes milliseconds, so it is stored in seconds.
            name.setTypeface(null, voicemail.isSeen() ? Typeface.NORMAL : Typeface.BOLD);
            ((TextView) holder.itemView.findViewById(R.id.voicemail_item_details)).setText(voicemail.getFromExtension() + "  "
                    + DateUtils.formatDateTime(getContext(), voicemail.getTimestamp() * 1000,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH));
            ((TextView) holder.itemView.findViewById(R.id.voicemail_item_duration)).setText(voicemail.getFormattedDuration());
            // The listener is set on every bind; otherwise a recycled row would open the voicemail
            // it showed before.
            holder.itemView.setOnClickListener(v -> open(voicemail));
        }

        @Override
        public int getItemCount() {
            return rows().size();
        }
    }
}
