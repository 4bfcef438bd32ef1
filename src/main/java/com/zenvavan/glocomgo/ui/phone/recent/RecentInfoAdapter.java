/*
 * Binds a plain list of Recent entries to rows that each show an icon, a date and a subtitle made
 * of the direction and the duration. setItems swaps in the whole list and redraws every row. The
 * list starts empty, so getItemCount returns zero before any data arrives.
 */
package com.zenvavan.glocomgo.ui.phone.recent;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.roomdb.Recent;
import com.zenvavan.glocomgo.utils.TimeFormatUtils;
import com.zenvavan.glocomgo.utils.TimeFormatter;
import com.telcoswitch.callswitchcommunicator6.R;

import java.util.ArrayList;
import java.util.List;

public class RecentInfoAdapter extends RecyclerView.Adapter<RecentInfoAdapter.RecentInfoViewHolder> {

    private List<Recent> items;

    public RecentInfoAdapter() {
        this.items = new ArrayList<>();
    }

    @Override
    public void onBindViewHolder(RecentInfoViewHolder holder, int position) {
        // A null entry is skipped, so the recycled row keeps whatever it showed before.
        Recent recent = items.get(position);
        if (recent != null) {
            holder.bind(recent);
        }
    }

    @Override
    public RecentInfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View recentInfoView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_recent_info, parent, false);
        return new RecentInfoViewHolder(recentInfoView);
    }

    /**
     * The list is stored by reference, not copied, so later changes to it appear only after
     * another notify.
     */
    public void setItems(List<Recent> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    class RecentInfoViewHolder extends RecyclerView.ViewHolder {

        private ImageView icon;
        private TextView dateText;
        private TextView durationText;


        public RecentInfoViewHolder(View v) {
            super(v);
            this.icon = v.findViewById(R.id.imageview_list_item_recent_info);
            this.dateText = v.findViewById(R.id.textview_list_item_recent_info_date);
            this.durationText = v.findViewById(R.id.textview_list_item_recent_info_duration);
        }

        /**
         * Builds the second line from the direction label and the call duration in minutes and
         * seconds, separated by ', '.
         */
        private String getSubtitle(Recent recent) {
            return recent.getDirectionText(itemView.getContext())
                    + ", " + TimeFormatUtils.formatMinutesSeconds(recent.getDuration());
        }

        private void bindIcon(Recent recent) {
            int resource = recent.getIconRes();
            // -1 means no icon. The ImageView is then cleared.
            if (resource != -1) {
                icon.setImageResource(resource);
            } else {
                icon.setImageDrawable(null);
            }
        }

        public void bind(Recent recent) {
            bindIcon(recent);
            // The pattern gives the day, a short month name and 24-hour time. For example, a call
            // on 5 March at 14:30 shows as '05 Mar, 14:30' in an English locale.
            dateText.setText(TimeFormatter.format(recent.getTimestamp(), "dd MMM, HH:mm"));
            durationText.setText(getSubtitle(recent));
        }
    }
}
