/*
 * Shows the conferences held in the adapter's own list, one inflated row each, and forwards row
 * taps and the two button presses to a single optional listener. Because getItems returns the live
 * list, the owner changes it in place, and getItemCount reads it directly. Rows therefore show
 * changes only after the owner notifies the adapter. Until setListener is called, every click is
 * ignored.
 */
package com.zenvavan.glocomgo.ui.phone;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telcoswitch.callswitchcommunicator6.R;
import com.zenvavan.glocomgo.pw.model.Conference;

import java.util.ArrayList;
import java.util.List;

/**
 * The conferences list: name, number and participant count of each, with buttons to join and to
 * invite. The owner fills getItems() and calls notifyDataSetChanged().
 */
public class CallListAdapter extends RecyclerView.Adapter<CallListAdapter.ConferenceViewHolder> {

    /**
     * onItemClick gets the row's position at the moment of the click, not at bind time. onCall and
     * onInvite get only the conference.
     */
    public interface CallItemListener {
        void onItemClick(int position, Conference conference);

        void onCall(Conference conference);

        void onInvite(Conference conference);
    }

    /** The list divider, as the phone lists draw it. */
    public static class LineDividerDecoration extends com.zenvavan.glocomgo.ui.phone.LineDividerDecoration {
        public LineDividerDecoration(Context context) {
            super(context);
        }
    }

    private final Context context;
    /**
     * This is the one list instance for the adapter's whole life. Callers mutate it through
     * getItems, so replacing it would break that link.
     */
    private final List<Conference> items = new ArrayList<>();
    /**
     * Null until setListener. Every click handler checks for null before calling it.
     */
    private CallItemListener listener;

    public CallListAdapter(Context context) {
        this.context = context;
    }

    public List<Conference> getItems() {
        return items;
    }

    public void setListener(CallItemListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ConferenceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The row is inflated against the parent so that it gets its layout parameters, but it is
        // not attached, because RecyclerView attaches rows itself.
        return new ConferenceViewHolder(LayoutInflater.from(context).inflate(R.layout.list_item_conference, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final ConferenceViewHolder holder, int position) {
        // The bound conference is captured by the three listeners below, and rebinding a recycled
        // row replaces all three. A click therefore always reports the conference the row
        // currently shows.
        final Conference conference = items.get(position);
        holder.nameView.setText(conference.getName());
        holder.numberView.setText(conference.getNumber());
        // The count is formatted into the participants_ string, so 3 participants become that
        // string filled with 3. getParticipants() must not return null here.
        holder.participantsView.setText(context.getString(R.string.participants_, conference.getParticipants().size()));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition() is read at click time because the row may have moved since
                // it was bound. During a layout change it can be RecyclerView.NO_POSITION (-1).
                if (listener != null) listener.onItemClick(holder.getAdapterPosition(), conference);
            }
        });
        holder.callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onCall(conference);
            }
        });
        holder.inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onInvite(conference);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up the row's five views once per inflated row, so that binding never searches the view
     * tree.
     */
    static class ConferenceViewHolder extends RecyclerView.ViewHolder {
        final TextView nameView;
        final TextView numberView;
        final TextView participantsView;
        final ImageButton callButton;
        final ImageButton inviteButton;

        ConferenceViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.list_item_conference_name);
            numberView = itemView.findViewById(R.id.list_item_conference_number);
            participantsView = itemView.findViewById(R.id.list_item_conference_participants);
            callButton = itemView.findViewById(R.id.list_item_conference_call);
            inviteButton = itemView.findViewById(R.id.list_item_conference_invite);
        }
    }
}
