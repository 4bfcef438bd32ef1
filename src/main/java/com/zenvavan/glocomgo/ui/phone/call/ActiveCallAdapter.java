/*
 * Shows the active calls as RecyclerView rows, each with name, number, hold label, avatar and hold
 * and hang-up buttons. Taps are not acted on here: they go to an ActiveCallListener as call ids,
 * and the row only changes once the owner updates the list through setItems or removeCall. The
 * adapter keeps the caller's own list, so the owner and the adapter share one list.
 */
package com.zenvavan.glocomgo.ui.phone.call;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.utils.GlideUtils;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.telcoswitch.callswitchcommunicator6.R;

import java.util.ArrayList;
import java.util.List;

public class ActiveCallAdapter extends RecyclerView.Adapter
{
    /**
     * Starts empty, so getItemCount returns 0 until setItems is called.
     */
    private List<CallItem> items = new ArrayList<>();
    private LayoutInflater inflater;
    private ActiveCallListener listener;

    /**
     * Both status colors are resolved once in the constructor, so they are not looked up again on
     * every bind.
     */
    private int activeColor;
    private int onHoldColor;

    /**
     * Each callback receives the call id, not the adapter position, so it stays correct after rows
     * shift.
     */
    public static interface ActiveCallListener
    {
        void hangUp(int callId);

        void setHold(int callId , boolean hold );

        void onCallClicked(int callId);
    }

    /**
     * Looks up each row's views once when the row is inflated, so binding only sets values.
     */
    public static class CallViewHolder extends RecyclerView.ViewHolder
    {
        TextView nameView;
        TextView numberView;
        TextView statusView;
        View hangupButton;
        ImageView holdButton;
        ImageView avatarView;

        public CallViewHolder(View itemView)
        {
            super(itemView);

            nameView = itemView.findViewById(R.id.list_item_active_call_name);
            numberView = itemView.findViewById(R.id.list_item_active_call_number);
            statusView = itemView.findViewById(R.id.list_item_active_call_status);
            hangupButton = itemView.findViewById(R.id.list_item_active_call_hangup);
            holdButton = itemView.findViewById(R.id.list_item_active_call_hold);
            avatarView = itemView.findViewById(R.id.list_item_active_call_avatar);
        }
    }

    public ActiveCallAdapter(Context context)
    {
        super();

        inflater = LayoutInflater.from(context);

        activeColor = context.getResources().getColor(R.color.green_500);
        onHoldColor = context.getResources().getColor(R.color.red_500);
    }

    /**
     * The loop does not stop at the first match, so with duplicate ids the last one wins. For
     * example, ids [3, 5, 3] with removeCall(3) removes index 2. An unknown id changes nothing and
     * sends no notification.
     */
    public void removeCall(int callId)
    {
        int foundIndex = -1;
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).getCallId() == callId)
            {
                foundIndex = i;
            }
        }
        if (foundIndex > -1)
        {
            items.remove(foundIndex);
            notifyItemRemoved(foundIndex);
        }
    }

    public void setItems(List<CallItem> items)
    {
        // The reference is stored, not copied, so later changes the caller makes to this list are
        // shown only after another notify.
        this.items = items;
        notifyDataSetChanged();
    }

    public void setListener(ActiveCallListener listener)
    {
        this.listener = listener;
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        CallViewHolder vh = (CallViewHolder) holder;
        final CallItem item = items.get(position);

        vh.nameView.setText(item.getName());
        vh.numberView.setText(item.getNumber());

        // Hides the number when it would repeat the name. getName() must be non-null here.
        if (item.getName().equals(item.getNumber()))
        {
            vh.numberView.setVisibility(View.GONE);
        }
        else
        {
            vh.numberView.setVisibility(View.VISIBLE);
        }

        // Text, color and visibility are all set in both branches because recycled holders keep
        // whatever the previous row set.
        if (item.isOnHold())
        {
            vh.statusView.setVisibility(View.VISIBLE);
            vh.statusView.setText(R.string.on_hold);
            vh.statusView.setTextColor(onHoldColor);
        }
        else
        {
            vh.statusView.setVisibility(View.GONE);
            vh.statusView.setText(R.string.active);
            vh.statusView.setTextColor(activeColor);
        }

        // An Integer avatar is used as a drawable resource id. For any other value the CallItem
        // itself, not getAvatar(), is passed to Glide as the model.
        if (item.getAvatar() instanceof Integer)
        {
            vh.avatarView.setImageResource((Integer) item.getAvatar());
        }
        else
        {
            GlideUtils.with(vh.avatarView)
                    .load(item)
                    .placeholder(R.drawable.ic_profile)
                    .transform(new CircleCrop())
                    .into(vh.avatarView);
        }

        vh.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // item is captured at bind time. Clicks are dropped once its call has been removed.
                if (items.contains(item) && listener != null && item != null)
                {
                    listener.onCallClicked(item.getCallId());
                }
            }
        });

        vh.holdButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (items.contains(item) && listener != null && item != null)
                {
                    // Asks for the opposite of the state captured at bind time. The adapter never
                    // flips onHold itself.
                    listener.setHold(item.getCallId(), !item.isOnHold());
                }
            }
        });

        vh.hangupButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (items.contains(item) && listener != null && item != null)
                {
                    listener.hangUp(item.getCallId());
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        return new CallViewHolder(inflater.inflate(R.layout.list_item_active_call, parent, false));
    }
}
