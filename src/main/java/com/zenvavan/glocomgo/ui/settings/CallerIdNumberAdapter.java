/*
 * Shows phone numbers with their labels in a RecyclerView and puts a check indicator on the row
 * that matches the current selection. A click on a row hands that row's PhoneNumber to the
 * registered listener. The adapter does not change its own selection on a click, so the caller
 * must call setSelected to move the check mark, which then rebinds every row.
 */
package com.zenvavan.glocomgo.ui.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telcoswitch.callswitchcommunicator6.R;

import java.util.List;

public class CallerIdNumberAdapter extends RecyclerView.Adapter<CallerIdNumberAdapter.NumberViewHolder> {
    LayoutInflater inflater;
    private List<PhoneNumber> items;
    private OnNumberSelectedListener listener;
    private PhoneNumber selected;

    public CallerIdNumberAdapter(Context context, List<PhoneNumber> items) {
        inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public void onBindViewHolder(final NumberViewHolder holder, int position) {
        holder.labelText.setText(items.get(position).label);
        holder.numberText.setText(items.get(position).phoneNumber);

        // Rows match the selection by the phoneNumber string, not by object identity, so a
        // separate PhoneNumber with the same number still shows as checked. With no selection,
        // every indicator is hidden. The else branch is needed because a recycled holder may still
        // show the indicator from the row it last displayed.
        if ((selected != null) && (selected.phoneNumber.equals(items.get(position).phoneNumber))) {
            holder.checkedIndicator.setVisibility(View.VISIBLE);
        } else {
            holder.checkedIndicator.setVisibility(View.GONE);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the click happens, not taken from the bind, because
                // rows can move after binding. NO_POSITION means the row is being removed or a
                // layout is pending, and the click is then ignored.
                if (listener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    listener.onSelected(items.get(holder.getAdapterPosition()));
                }
            }
        });
    }

    @Override
    public NumberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new NumberViewHolder(inflater.inflate(R.layout.list_item_callerid_number, parent, false));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setListener(OnNumberSelectedListener listener) {
        this.listener = listener;
    }

    public void setSelected(PhoneNumber phoneNumber) {
        selected = phoneNumber;
        // Both the old and the new checked rows must be rebound, and their positions are not
        // tracked, so the whole list is refreshed.
        notifyDataSetChanged(); // refresh
    }

    static public class NumberViewHolder extends RecyclerView.ViewHolder {
        public TextView numberText;
        public TextView labelText;
        View checkedIndicator;

        public NumberViewHolder(View itemView) {
            super(itemView);

            numberText = itemView.findViewById(R.id.list_item_callerid_number_number);
            labelText = itemView.findViewById(R.id.list_item_callerid_number_label);
            checkedIndicator = itemView.findViewById(R.id.list_item_callerid_number_checked_indicator);
        }
    }

    public interface OnNumberSelectedListener {
        void onSelected(PhoneNumber phoneNumber);
    }
}
