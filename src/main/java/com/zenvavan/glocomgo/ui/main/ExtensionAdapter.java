/*
 * Shows extensions in a RecyclerView as list rows or grid cells, each with an avatar, a presence
 * icon and an optional multi-select picker mode. New lists go through setExtensions, which has
 * DiffRunnable diff them on a background executor with DiffCallback; the result comes back through
 * DispatchRunnable to dispatchDiffResult on the main thread, where the shown list is replaced. The
 * holders' click and long-click handlers share the adapter's pickerMode flag and
 * selectedExtensions list, toggle selection and report to ExtensionSelectionListener, while the
 * list row's call button reports to CallActionListener. Presence is read from App's presences map
 * both at bind time and during the diff.
 */
package com.zenvavan.glocomgo.ui.main;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.model.ExtensionPresence;
import com.zenvavan.glocomgo.roomdb.Extension;
import com.zenvavan.glocomgo.ui.phone.call.CallbackDialogs;
import com.zenvavan.glocomgo.ui.widgets.ContactIconView;
import com.zenvavan.glocomgo.utils.Logger;
import com.telcoswitch.callswitchcommunicator6.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ExtensionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    public static final String TAG = "v";

    /**
     * The list being shown: item count, binding and every click handler index into it. In this
     * code its contents change only in dispatchDiffResult.
     */
    private List<Extension> extensions;
    /**
     * Extensions chosen in picker mode, matched by equals through contains and remove; the
     * handlers here add an extension only when it is absent, so each appears at most once.
     */
    private List<Extension> selectedExtensions;

    private LayoutInflater inflater;
    /**
     * Read only in onCreateViewHolder, so it decides the layout only of holders created after it
     * is set.
     */
    private boolean gridMode = false;
    /**
     * When true, items show the check indicator and taps toggle selection instead of opening the
     * item; list rows also hide their call button.
     */
    private boolean pickerMode;
    private CallActionListener callListener;
    private ExtensionSelectionListener selectionListener;

    public ExtensionAdapter(Context context, CallActionListener callActionListener, ExtensionSelectionListener selectionListener)
    {
        this.callListener = callActionListener;
        this.selectionListener = selectionListener;
        this.inflater = LayoutInflater.from(context);
        this.extensions = new ArrayList<>();
        this.selectedExtensions = new ArrayList<>();
    }

    @MainThread
    final void dispatchDiffResult(List<Extension> newList, DiffUtil.DiffResult diffResult)
    {
        // Returns without applying the diff when there is no list to update.
        if (extensions == null) {
            return;
        }

        // The notifications go out first and the contents are replaced right after, in the same
        // main-thread call; the list object itself is kept, so a reference from getExtensions
        // stays the live list.
        diffResult.dispatchUpdatesTo(this);
        extensions.clear();
        extensions.addAll(newList);
    }

    /**
     * Get the list of extensions in the adapter.
     *
     * @return The list of extensions in adapter.
     */
    public List<Extension> getExtensions()
    {
        // The live list, not a copy: its contents change whenever a diff is dispatched.
        return extensions;
    }

    public List<Extension> getSelectedExtensions()
    {
        // The live selection list; setPickerMode(false) and the tap handlers change it in place.
        return selectedExtensions;
    }

    public void setGridMode(boolean gridMode)
    {
        // Nothing is refreshed here, so holders that already exist keep their old layout.
        this.gridMode = gridMode;
    }

    public void setPickerMode(boolean pickerMode)
    {
        this.pickerMode = pickerMode;
        if (!pickerMode) {
            // Leaving picker mode drops the selection; the full refresh rebinds every item so
            // indicators and call buttons switch. Unlike the tap handlers, this does not call
            // onPickerModeChanged.
            selectedExtensions.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * The list that the adapter shows once every diff handed out so far has been dispatched.
     */
    private List<Extension> latestList = new ArrayList<>();

    /**
     * The list the previous call handed out is copied here, on the calling thread, so the
     * background diff compares against what the adapter holds when this diff is dispatched (the
     * diffs run and dispatch one at a time, in order). The adapter's own list is replaced later,
     * in dispatchDiffResult, on the main thread.
     */
    public void setExtensions(List<Extension> newList)
    {
        ArrayList oldList = new ArrayList<>(latestList);
        // The caller's list object is kept, not copied, as the next baseline and is later copied
        // into extensions, so changing it after this call changes what the next diff compares
        // against.
        latestList = newList;
        App.getInstance().getAppExecutors().getDiskIoExecutor().execute(new DiffRunnable(this, oldList, newList));
    }

    @Override
    public int getItemCount()
    {
        return extensions.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
    {
        // Positions index the adapter's own list, which holds newList only once dispatchDiffResult
        // has run.
        Extension extension = extensions.get(position);

        if (holder instanceof ListHolder) {
            ListHolder listHolder = (ListHolder)holder;

            listHolder.nameView.setText(extension.getName());
            // The status line is cleared first because a reused holder still carries the previous
            // item's text, and the lines below only append.
            listHolder.extensionView.setText("");
            listHolder.avatarView.setLetter(extension.getName());

            if (TextUtils.isEmpty(extension.getAvatar())) {
                listHolder.avatarView.resetAvatar();
            } else {
                listHolder.avatarView.setAvatarUrl(extension.getAvatar());
            }

            // Presence is looked up by the extension's getExtension value; with no entry the icon
            // is set to 0 and no status text is added.
            ExtensionPresence presence = App.getInstance().presences.get(extension.getExtension());
            if( presence != null ) {
                listHolder.avatarView.setPresenceIcon(presence.getStatusIcon());

                // A status message takes priority; otherwise a nonzero status code shows its label
                // string. An empty message with code 0 leaves the line empty.
                if( !presence.getStatusMessage().isEmpty() ) {
                    listHolder.extensionView.append(presence.getStatusMessage());
                } else if( presence.getStatusCode() != 0 ) {
                    listHolder.extensionView.append(inflater.getContext().getString(ExtensionPresence.getStatusLabelFor(presence.getStatusCode())));
                }
            } else {
                listHolder.avatarView.setPresenceIcon(0);
            }

            // Rows with no status text collapse the line completely.
            if (listHolder.extensionView.getText().toString().isEmpty()) {
                listHolder.extensionView.setVisibility(View.GONE);
            } else {
                listHolder.extensionView.setVisibility(View.VISIBLE);
            }

            // The indicator shows only in picker mode and is selected when the item is in
            // selectedExtensions; the call button is shown exactly when the indicator is not.
            listHolder.checkedIndicator.setVisibility(pickerMode ? View.VISIBLE : View.GONE);
            listHolder.checkedIndicator.setSelected(selectedExtensions.contains(extensions.get(position)));

            listHolder.callButton.setVisibility(pickerMode ? View.GONE : View.VISIBLE);

            if (pickerMode) {
                listHolder.checkedIndicator.setVisibility(View.VISIBLE);
            }
        } else {
            ExtensionHolder extensionHolder = (ExtensionHolder)holder;
            extensionHolder.nameView.setText(extensions.get(position).getName());

            extensionHolder.avatarView.setLetter(extension.getName());
            if (TextUtils.isEmpty(extension.getAvatar())) {
                extensionHolder.avatarView.resetAvatar();
            } else {
                extensionHolder.avatarView.setAvatarUrl(extension.getAvatar());
            }

            // Grid cells show only the presence icon, never the status text.
            if (App.getInstance().presences.containsKey(extension.getExtension())) {
                extensionHolder.avatarView.setPresenceIcon(App.getInstance().presences.get(extension.getExtension()).getStatusIcon());
            } else {
                extensionHolder.avatarView.setPresenceIcon(0);
            }

            // INVISIBLE keeps the indicator's space, so grid cells keep the same size whether
            // picker mode is on or off.
            extensionHolder.checkedIndicator.setVisibility(pickerMode ? View.VISIBLE : View.INVISIBLE);
            extensionHolder.checkedIndicator.setSelected(selectedExtensions.contains(extensions.get(position)));
        }
    }

    /**
     * Payloads are not used for partial updates: the avatar is reset through onViewRecycled and then the whole
     * item is bound again.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List payloads)
    {
        onViewRecycled(holder);
        onBindViewHolder(holder, position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        // The layout is picked from gridMode when the holder is created; getItemViewType is not
        // overridden, so both holder kinds share one view type.
        if (gridMode) {
            return new ExtensionHolder(inflater.inflate(R.layout.grid_item_extension, parent, false));
        } else {
            return new ListHolder(inflater.inflate(R.layout.list_item_extension, parent, false));
        }
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder)
    {
        super.onViewRecycled(holder);
        ContactIconView avatarView;
        // ListHolder extends ExtensionHolder, so both branches read the same inherited avatarView
        // field.
        if (holder instanceof ListHolder) {
            avatarView = ((ListHolder)holder).avatarView;
        } else {
            avatarView = ((ExtensionHolder)holder).avatarView;
        }

        if (avatarView != null) {
            // Clears the previous avatar so a reused holder does not show it before the next bind
            // sets a new one.
            avatarView.resetAvatar();
        }
    }

    public interface CallActionListener
    {
        void onCallClicked(Extension phoneNumber);
    }

    public interface ExtensionSelectionListener
    {
        void onPickerModeChanged(boolean pickerMode);
        void onSelectionChanged(Extension extension, boolean selected);
        void onItemClicked(int position, Extension extension, View sharedItem);
    }

    /**
     * Holder for grid cells and base class of ListHolder; its constructor finds the shared views
     * and attaches the avatar's tap and long-press handlers, which list rows inherit as well.
     */
    private class ExtensionHolder extends RecyclerView.ViewHolder
    {
        View rootView;
        ContactIconView avatarView;
        TextView nameView;
        View checkedIndicator;

        public ExtensionHolder(View itemView)
        {
            super(itemView);

            rootView = itemView.findViewById(R.id.item_extension_root);
            avatarView = itemView.findViewById(R.id.list_item_extension_contact_icon);
            nameView = itemView.findViewById(R.id.list_item_extension_name);
            checkedIndicator = itemView.findViewById(R.id.list_item_extension_checked_indicator);

            avatarView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // -1 is RecyclerView.NO_POSITION, returned when the holder has no current
                    // adapter position, so the tap is ignored.
                    int position = ExtensionHolder.this.getAdapterPosition();
                    if (position == -1) {
                        return;
                    }

                    Extension extension = extensions.get(position);

                    Logger.log(TAG, "pickerMode=" + pickerMode + " selectedExtensions=" + selectedExtensions);

                    if (pickerMode) {
                        // remove returns false when the item is absent, so one call both deselects
                        // and decides whether to add. Example: with selection [A], tapping B adds
                        // it, giving [A, B]; tapping A alone removes it and leaves the list empty.
                        if (!selectedExtensions.remove(extension)) {
                            selectedExtensions.add(extension);
                        }

                        selectionListener.onSelectionChanged(extension, selectedExtensions.contains(extension));
                        // Only this holder's indicator is updated; the other items are not
                        // refreshed unless the selection becomes empty.
                        checkedIndicator.setSelected(selectedExtensions.contains(extensions.get(position)));

                        // An empty selection ends picker mode; the full refresh hides every
                        // indicator and brings back the call buttons.
                        if (selectedExtensions.isEmpty()) {
                            pickerMode = false;
                            ExtensionAdapter.this.notifyDataSetChanged();
                            selectionListener.onPickerModeChanged(false);
                        }
                    } else {
                        // Outside picker mode the tap is passed on with the avatar view as
                        // sharedItem.
                        selectionListener.onItemClicked(position, extension, avatarView);
                    }
                }
            });

            avatarView.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    Logger.log(TAG, "onLongClick");
                    // A long press turns picker mode on, adds this item if absent and refreshes
                    // all items so every indicator appears; pickerMode is set before the position
                    // check.
                    pickerMode = true;

                    int position = ExtensionHolder.this.getAdapterPosition();
                    if (position == -1) {
                        return true;
                    }

                    Extension extension = extensions.get(position);
                    if (!selectedExtensions.contains(extension)) {
                        selectedExtensions.add(extension);
                    }
                    ExtensionAdapter.this.notifyDataSetChanged();
                    selectionListener.onPickerModeChanged(true);

                    return true;
                }
            });
        }
    }

    /**
     * List row holder: adds the status line and call button, and makes the whole row root respond
     * to taps and long presses with the same rules as the avatar.
     */
    private class ListHolder extends ExtensionHolder
    {
        TextView extensionView;
        View callButton;

        public ListHolder(View itemView)
        {
            super(itemView);

            extensionView = itemView.findViewById(R.id.list_item_extension_ext);
            callButton = itemView.findViewById(R.id.list_item_extension_call);

            // Same toggle logic as the avatar tap in ExtensionHolder; the two copies have to be
            // changed together to keep rows and avatars behaving alike.
            rootView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    int position = ListHolder.this.getAdapterPosition();
                    if (position == -1) {
                        return;
                    }
                    Extension extension = extensions.get(position);

                    Logger.log(TAG, "pickerMode=" + pickerMode + " selectedExtensions=" + selectedExtensions);

                    if (pickerMode) {
                        if (!selectedExtensions.remove(extension)) {
                            selectedExtensions.add(extension);
                        }

                        selectionListener.onSelectionChanged(extension, selectedExtensions.contains(extension));
                        checkedIndicator.setSelected(selectedExtensions.contains(extensions.get(position)));

                        if (selectedExtensions.isEmpty()) {
                            pickerMode = false;
                            ExtensionAdapter.this.notifyDataSetChanged();
                            selectionListener.onPickerModeChanged(false);
                        }
                    } else {
                        selectionListener.onItemClicked(position, extension, avatarView);
                    }
                }
            });

            callButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    int position = ListHolder.this.getAdapterPosition();
                    if (position == -1) {
                        return;
                    }

                    // The call button is hidden in picker mode at bind time, so this runs only
                    // outside picker mode.
                    callListener.onCallClicked(extensions.get(position));
                }
            });

            View.OnLongClickListener holderLongClickListener = new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    Logger.log(TAG, "onLongClick");
                    pickerMode = true;

                    int position = ListHolder.this.getAdapterPosition();
                    if (position == -1) {
                        return true;
                    }

                    Extension extension = extensions.get(position);
                    if (!selectedExtensions.contains(extension)) {
                        selectedExtensions.add(extension);
                    }
                    ExtensionAdapter.this.notifyDataSetChanged();
                    selectionListener.onPickerModeChanged(true);

                    return true;
                }
            };

            rootView.setOnLongClickListener(holderLongClickListener);
            // A long press on the call button opens the call dialog instead of entering picker
            // mode.
            callButton.setOnLongClickListener(v -> onCallButtonLongClick(v));
        }

        private boolean onCallButtonLongClick(View view)
        {
            int position = ListHolder.this.getAdapterPosition();
            if (position == -1) {
                return true;
            }

            Context context = view.getContext();

            // The dialog is built from the extension's getExtension value and name at the current
            // position, then created and shown at once.
            CallbackDialogs.instance.buildCallDialog(
                    context,
                    extensions.get(position).getExtension(),
                    extensions.get(position).getName()).create().show();

            return true;
        }
    }

    /**
     * Diff logic for comparing each extension.
     */
    static class DiffCallback extends DiffUtil.Callback
    {
        /**
         * Both lists are read-only here except for the presence stored on new items in
         * areContentsTheSame.
         */
        private List<Extension> oldList;
        private List<Extension> newList;

        public DiffCallback(List<Extension> oldList, List<Extension> newList)
        {
            this.oldList = oldList;
            this.newList = newList;
        }

        @Override
        public int getOldListSize()
        {
            // A null list counts as empty, so every item on the other side is seen as inserted or
            // removed.
            return oldList != null ? oldList.size() : 0;
        }

        @Override
        public int getNewListSize()
        {
            return newList != null ? newList.size() : 0;
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition)
        {
            // Item identity is the getExtension value, so an extension that changes position is
            // treated as moved, not removed and reinserted.
            return (newList.get(newItemPosition).getExtension().equals(oldList.get(oldItemPosition).getExtension()));
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition)
        {
            Extension oldExtension = oldList.get(oldItemPosition);
            Extension newExtension = newList.get(newItemPosition);

            // The avatar is compared in addition to equals, so an avatar change always counts as
            // changed content.
            boolean extensionsEquals = Objects.equals(oldExtension, newExtension)
                    && Objects.equals(oldExtension.getAvatar(), newExtension.getAvatar());

            // The current presence comes from App's map and is compared with the presence stored
            // on the old item.
            ExtensionPresence newPresence = App.getInstance().presences.get(newExtension.getExtension());
            boolean presencesEquals = extensionsEquals
                    && Objects.equals(newPresence, oldExtension.getPresence());
            if (!presencesEquals) {
                // The latest presence is written onto the new item whenever the result is false,
                // including when other fields differ. The next setExtensions copies latestList
                // into a new ArrayList holding these same objects, so the next diff compares
                // against it. Example: old item stored P1 and the map now holds P2, so P2 is
                // stored, false is returned and the row rebinds; if the map still holds P2 next
                // time, the item is seen as unchanged.
                newExtension.setPresence(newPresence);
            }

            return extensionsEquals && presencesEquals;
        }
    }
}
