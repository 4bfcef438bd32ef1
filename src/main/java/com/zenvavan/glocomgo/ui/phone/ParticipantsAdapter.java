/*
 * Binds conference participants to list rows. Each row shows a name, a number or status text, an
 * avatar, a mute icon and a more button that reports clicks to an OnParticipantClickListener. The
 * caller supplies data with setParticipants and changes setHostMode, and both of these rebind
 * every row, while setShowActions only takes effect on the next bind. The host flag is not used
 * for display; it is only passed to the listener on each click. Recycled rows have their avatar
 * reset before reuse.
 */
package com.zenvavan.glocomgo.ui.phone;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.models.CallerDisplay;
import com.zenvavan.glocomgo.pw.model.Conference;
import com.zenvavan.glocomgo.ui.widgets.ContactIconView;
import com.telcoswitch.callswitchcommunicator6.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ParticipantsAdapter extends RecyclerView.Adapter<ParticipantsAdapter.ParticipantViewHolder> {

    private LayoutInflater inflater;
    /**
     * Starts empty, so getItemCount is 0 before the first setParticipants.
     */
    private List<Conference.Participant> participants = new ArrayList<>();

    private boolean showActions = true;
    private boolean hostMode;

    public ParticipantsAdapter(Context ctx) {
        this.inflater = LayoutInflater.from(ctx);
    }

    public void setHostMode(boolean hostMode) {
        this.hostMode = hostMode;
        notifyDataSetChanged();
    }

    public interface OnParticipantClickListener {
        /**
         * asHost is the adapter's hostMode at the moment of the click, not at bind time.
         */
        void onParticipantClick(View v, int position, Conference.Participant participant, boolean asHost);
    }

    private OnParticipantClickListener listener;

    public void setListener(OnParticipantClickListener listener) {
        this.listener = listener;
    }

    public void setParticipants(List<Conference.Participant> participants) {
        // The given list is stored as is, not copied, so later changes to it appear after the next
        // notify.
        this.participants = participants;
        notifyDataSetChanged();
    }

    public void setShowActions(boolean showActions) {
        this.showActions = showActions;
    }

    @Override
    public int getItemCount() {
        return participants.size();
    }

    @Override
    public void onBindViewHolder(ParticipantViewHolder holder, final int position) {
        if (participants == null) {
            return;
        }
        final Conference.Participant participant = participants.get(position);
        if (participant == null) {
            return;
        }

        // CallerDisplay derives the shown name and number from the participant's caller ID name
        // and number.
        CallerDisplay callerDisplay = new CallerDisplay(participant.getCidName(), participant.getCid());

        holder.nameView.setText(callerDisplay.getDisplayName());
        holder.numberView.setText(callerDisplay.getNumber());
        holder.avatarView.setLetter(callerDisplay.getDisplayName());
        // The row for the user's own extension uses the profile avatar; other rows look up an
        // avatar by the display number.
        if (participant.getCid().equals(App.getInstance().profile.getExtension())) {
            holder.avatarView.setAvatarUrl(App.getInstance().profile.getAvatarFileName());
        } else {
            holder.avatarView.setUri(callerDisplay.getDisplayNumber());
        }

        // When the display name and number are equal, the number line is hidden so the same text
        // is not shown twice. The status check below may show that line again.
        if (Objects.equals(callerDisplay.getDisplayName(), callerDisplay.getNumber())) {
            holder.numberView.setVisibility(View.GONE);
        } else {
            holder.numberView.setVisibility(View.VISIBLE);
        }

        // for any state other than 0 and 4 the state text is shown instead of the number
        if (participant.getStatus() != 0 && participant.getStatus() != 4) {
            holder.numberView.setVisibility(View.VISIBLE);
            holder.numberView.setText(participant.getStatusText());
        }


        // The mute icon appears only when actions are shown and the participant is muted;
        // otherwise a transparent image keeps the slot empty.
        if (showActions) {
            if (participant.isMuted()) {
                holder.statusIcon.setImageResource(R.drawable.ic_mic_off_blue_24dp);
            } else {
                holder.statusIcon.setImageResource(R.drawable.ic_transparent);
            }
        } else {
            holder.statusIcon.setImageResource(R.drawable.ic_transparent);
        }

        if (showActions) {
            // The click handler captures this bind's position and participant, and it rechecks the
            // listener and the list size when the click happens.
            holder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener == null || participants.size() <= 0) {
                        return;
                    }

                    listener.onParticipantClick(v, position, participant, hostMode);
                }
            });

            // The more button is hidden for the user's own row and for any status above 0 other
            // than 4. For example, status 4 shows it and status 2 hides it.
            if (participant.getCid().equals(App.getInstance().profile.getExtension())) {
                holder.moreButton.setVisibility(View.GONE);
            } else
            if (participant.getStatus() <= 0 || participant.getStatus() == 4) {
                holder.moreButton.setVisibility(View.VISIBLE);
            }  else {
                holder.moreButton.setVisibility(View.GONE);
            }
        } else {
            holder.moreButton.setVisibility(View.GONE);
        }
    }

    @Override
    public ParticipantViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        return new ParticipantViewHolder(inflater.inflate(R.layout.list_item_participant, parent, false));
    }

    @Override
    public void onViewRecycled(ParticipantViewHolder holder) {
        super.onViewRecycled(holder);

        if (holder.avatarView != null) {
            holder.avatarView.resetAvatar();
        }
    }

    /**
     * Looks up the row's views once when the holder is created, so binding avoids repeated
     * findViewById calls.
     */
    public static class ParticipantViewHolder extends RecyclerView.ViewHolder {

        public TextView nameView;
        public TextView numberView;
        ContactIconView avatarView;
        public View moreButton;
        public ImageView statusIcon;

        public ParticipantViewHolder(View itemView) {
            super(itemView);

            nameView = itemView.findViewById(R.id.list_item_participant_name);
            numberView = itemView.findViewById(R.id.list_item_participant_number);
            moreButton = itemView.findViewById(R.id.list_item_participant_more);
            avatarView = itemView.findViewById(R.id.list_item_participant_avatar);
            statusIcon = itemView.findViewById(R.id.list_item_participant_status);
        }
    }

}
