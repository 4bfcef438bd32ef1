/*
 * Binds paged recent-call summaries into list rows and forwards taps to a RecentActionListener
 * supplied at construction. Each row shows an avatar, a title, a formatted time, a direction icon
 * and, when callable, a call button; a long press on that button opens a callback dialog directly.
 * A number-to-Conference map, replaced through setConferences, decides whether conference rows get
 * a call button and is handed to the listener on row and call taps. List diffing identifies rows
 * by row id, and positions that no longer resolve to an item are left unbound.
 */
package com.zenvavan.glocomgo.ui.phone.recent;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.model.Conference;
import com.zenvavan.glocomgo.roomdb.GroupChatSummary;
import com.zenvavan.glocomgo.roomdb.Recent;
import com.zenvavan.glocomgo.ui.phone.call.CallbackDialogs;
import com.zenvavan.glocomgo.ui.widgets.ContactIconView;
import com.zenvavan.glocomgo.utils.TimeFormatter;
import com.telcoswitch.callswitchcommunicator6.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public class RecentAdapter extends PagedListAdapter<GroupChatSummary, RecentAdapter.RecentViewHolder> {

    /**
     * Keyed by conference number. It is read at bind time and again at click time, so a tap after
     * setConferences sees the new map.
     */
    private HashMap<String, Conference> conferenceByNumber = new HashMap<>();

    /**
     * Holders are reused across rows, so each bind step sets view visibility and listeners
     * explicitly rather than relying on the state left by inflation.
     */
    class RecentViewHolder extends RecyclerView.ViewHolder {

        private ContactIconView contactIcon;

        private TextView nameView;

        private TextView timeView;

        private ImageButton callButton;

        private ImageView directionView;

        public RecentViewHolder(View itemView) {
            super(itemView);

            contactIcon = itemView.findViewById(R.id.list_item_recent_contact_icon);
            nameView = itemView.findViewById(R.id.list_item_recent_name_text_view);
            timeView = itemView.findViewById(R.id.list_item_recent_time_text_view);
            callButton = itemView.findViewById(R.id.list_item_recent_call_image_button);
            directionView = itemView.findViewById(R.id.list_item_recent_direciton_image_view);
        }

        private void showCallButton(final GroupChatSummary item) {
            callButton.setVisibility(View.VISIBLE);
            // A tap on the call button reports onCallClick.
            callButton.setOnClickListener(v -> onCallClicked(item, v));
            // For types 2 and 3 this returns false, which leaves the long press unconsumed. Any
            // other type builds the callback dialog from the row's number and name and consumes
            // the press.
            callButton.setOnLongClickListener(v -> {
                if (item.getType() != 2
                    && item.getType() != 3) {
                    Context context = v.getContext();
                    CallbackDialogs.instance.buildCallDialog(
                            context, item.getNumber(), item.getName()).create().show();
                    return true;
                } else {
                    return false;
                }
            });
        }

        /**
         * When the adapter was built with a null listener, call taps are dropped silently.
         */
        private void onCallClicked(final GroupChatSummary item, final View v) {
            if (listener != null) {
                listener.onCallClick(item, conferenceByNumber);
            }
        }

        private void onItemClicked(final GroupChatSummary item, final View v) {
            if (listener != null) {
                listener.onItemClick(item, conferenceByNumber);
            }
        }

        /**
         * Without a listener this returns false, so the long press is not consumed.
         */
        private boolean onItemLongClicked(final GroupChatSummary item,
                                          final View v) {
            if (listener != null) {
                return listener.onItemLongClick(item);
            }
            return false;
        }

        /**
         * The order of checks matters. Type 0 always takes the remote avatar URL built from the
         * number, even if a stored avatar exists. Other types use the stored avatar URI first,
         * then the default drawable only when the name is empty. A non-empty name with no avatar
         * gets just the letter, and onViewRecycled has already reset any earlier picture.
         */
        private void bindAvatar(final GroupChatSummary item) {
            String name = item.getTitle();
            contactIcon.setLetter(name);
            if (item.getType() == 0) {
                contactIcon.setAvatarUrl(App.getInstance().pwClient.getAvatarUrl(item.getNumber()));
            } else if (item.getAvatar() != null) {
                contactIcon.setUri(item.getAvatar());
            } else if (item.getName().isEmpty()) {
                contactIcon.setImageResource(R.drawable.ic_avatar);
            }
        }

        private void bindDirectionIcon(final GroupChatSummary item) {
            // Set visible first because a recycled holder may still be GONE from an earlier row
            // with another direction code. Codes 0, 1 and 2 pick the incoming, outgoing and missed
            // icons.
            directionView.setVisibility(View.VISIBLE);
            if (item.getDirection() == 0) {
                directionView.setImageResource(R.drawable.ic_incoming_call);
            } else if (item.getDirection() == 1) {
                directionView.setImageResource(R.drawable.ic_outgoing_call);
            } else if (item.getDirection() == 2) {
                directionView.setImageResource(R.drawable.ic_missed_call);
            } else {
                directionView.setVisibility(View.GONE);
            }
        }

        /**
         * Plain phone-number rows always get the button. Conference rows get it only when their
         * number is a key in conferenceByNumber, so a conference absent from the last
         * setConferences call hides it. Every other row hides it, which also clears a button left
         * visible on a recycled holder.
         */
        private void updateCallButton(final GroupChatSummary item) {
            if (!item.isConference() && item.isPhoneNumber()) {
                showCallButton(item);
            } else if (item.isConference()) {
                if (conferenceByNumber.containsKey(item.getNumber())) {
                    showCallButton(item);
                } else {
                    callButton.setVisibility(View.GONE);
                }
            } else {
                callButton.setVisibility(View.GONE);
            }
        }

        /**
         * The title drives both the avatar letter and the name text. Listeners are reattached on
         * every bind so they capture this row's item rather than the holder's previous one.
         */
        public void bind(final GroupChatSummary item) {
            bindAvatar(item);
            nameView.setText(item.getTitle());
            timeView.setText(TimeFormatter.format(item.getTimestamp()));
            bindDirectionIcon(item);
            updateCallButton(item);

            // A tap on the row reports onItemClick; a long press goes to onItemLongClick.
            itemView.setOnClickListener(v -> onItemClicked(item, v));
            itemView.setOnLongClickListener(v -> onItemLongClicked(item, v));
        }
    }

    /**
     * onItemClick is declared with Recent but receives the row's GroupChatSummary, so
     * GroupChatSummary must be assignable to Recent.
     */
    interface RecentActionListener {
        void onCallClick(GroupChatSummary recentItem, HashMap<String, Conference> conferenceByNumber);
        boolean onItemLongClick(GroupChatSummary recentItem);
        void onItemClick(Recent recentItem, HashMap<String, Conference>conferenceByNumber);
    }

    /**
     * The paging list diff uses areItemsTheSame to pair old and new entries. Only for pairs it
     * accepts does it consult areContentsTheSame to decide whether the row needs rebinding.
     */
    private static DiffUtil.ItemCallback<GroupChatSummary> diffCallback =
            new DiffUtil.ItemCallback<GroupChatSummary>() {
                // Two entries show the same contents when all their displayed fields match.
                @Override
                public boolean areContentsTheSame(@NonNull GroupChatSummary oldItem, @NonNull GroupChatSummary newItem) {
                    return Objects.equals(oldItem.getName(), newItem.getName()) &&
                            Objects.equals(oldItem.getNumber(), newItem.getNumber()) &&
                            Objects.equals(oldItem.getType(), newItem.getType()) &&
                            Objects.equals(oldItem.getAvatar(), newItem.getAvatar()) &&
                            Objects.equals(oldItem.getTimestamp(), newItem.getTimestamp()) &&
                            Objects.equals(oldItem.getDirection(), newItem.getDirection()) &&
                            Objects.equals(oldItem.getDuration(), newItem.getDuration()) &&
                            Objects.equals(oldItem.getMemberCount(), newItem.getMemberCount());
                }

                // Two entries are the same item when their row ids match.
                @Override
                public boolean areItemsTheSame(@NonNull GroupChatSummary oldItem, @NonNull GroupChatSummary newItem) {
                    return oldItem.getRowId() == newItem.getRowId();
                }
            };

    private RecentActionListener listener = null;

    /**
     * The listener may be null; every click path checks it before use.
     */
    protected RecentAdapter(RecentActionListener listener) {
        super(diffCallback);
        this.listener = listener;
    }

    /**
     * PagedList access can throw IndexOutOfBoundsException when a position outlives a list swap;
     * that case returns null instead of crashing.
     */
    protected GroupChatSummary getItemOrNull(int position) {
        try {
            return super.getItem(position);
        } catch (IndexOutOfBoundsException alreadyRecycled) {
            return null;
        }
    }

    @Override
    public void onBindViewHolder(RecentViewHolder holder, int position) {
        // A null item leaves the holder showing whatever it was last bound to.
        GroupChatSummary item = getItemOrNull(position);
        if (item != null) holder.bind(item);
    }

    @NonNull
    @Override
    public RecentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent without attaching, so the row gets the RecyclerView's layout
        // params while RecyclerView adds the view itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_recent, parent, false);
        return new RecentViewHolder(itemView);
    }

    // Resets the contact avatar of the holder.
    @Override
    public void onViewRecycled(@NonNull RecentViewHolder holder) {
        super.onViewRecycled(holder);
        // Any exception from the reset is swallowed so that recycling cannot fail. The picture is
        // cleared before reuse, which bindAvatar depends on when it sets only a letter.
        if (holder.contactIcon != null) {
            try {
                holder.contactIcon.resetAvatar();
            } catch (Exception ignore) { }
        }
    }

    /**
     * Builds a fresh map keyed by conference number, where a later conference with the same number
     * replaces an earlier one. It then swaps the field and rebinds every row so call buttons match
     * the new set. An empty list hides the call button on every conference row.
     */
    public void setConferences(ArrayList<Conference> conferences) {
        HashMap<String, Conference> conferenceById = new HashMap<>();
        for(final Conference conference : conferences) {
            conferenceById.put(conference.getNumber(), conference);
        }
        conferenceByNumber = conferenceById;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Returns the row id, or -1 for a position that has no item.
        Recent item = getItemOrNull(position);
        if (item != null) return item.getRowId();
        else return -1;
    }
}
