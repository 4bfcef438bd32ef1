/*
 * Shows a list of callback numbers as rows with label, number, an icon and a selection marker, and
 * reports row taps to the listener given at construction. The whole list is replaced by setItems,
 * which triggers a full rebind. Each bind reads the entry at that position and installs a fresh
 * click handler that looks the item up again at tap time.
 */
package com.zenvavan.glocomgo.ui.settings.countryphonecallback;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.utils.Logger;
import com.telcoswitch.callswitchcommunicator6.R;

import java.util.ArrayList;
import java.util.List;

public class CallbackNumbersAdapter extends RecyclerView.Adapter<CallbackNumbersAdapter.CallbackNumberViewHolder> {
   /**
    * Starts empty so getItemCount works before setItems; setItems keeps the caller's list
    * reference, so that list must not be null.
    */
   private List<CallbackNumber> items = new ArrayList<>();
   private OnNumberClickListener listener;

   public CallbackNumbersAdapter(OnNumberClickListener listener) {
      this.listener = listener;
   }

   @Override
   public CallbackNumberViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
      View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_callback_number, viewGroup, false);
      return new CallbackNumberViewHolder(v);
   }

   @Override
   public void onBindViewHolder(CallbackNumberViewHolder holder, int position) {
      holder.nameView.setText(this.items.get(position).getLabel());
      holder.numberView.setText(this.items.get(position).getNumber());
      // A zero icon id falls back to the question-mark drawable, because 0 is not a usable
      // resource id.
      if(this.items.get(position).getIconResId() == 0) {
         holder.flagView.setImageResource(R.drawable.ic_question_mark);
      } else {
         holder.flagView.setImageResource(this.items.get(position).getIconResId());
      }

      if(this.items.get(position).getNumber().equals("+15550100000")) {
         Logger.debug("NumbersAdapter", "isSelected: " + this.items.get(position).isSelected());
      }

      // Selection is shown only through the view's selected state, not through a checked state.
      holder.radioButton.setSelected(this.items.get(position).isSelected());
      holder.itemView.setOnClickListener(new View.OnClickListener() {
         public void onClick(View view) {
            // The position is read at tap time rather than captured during the bind, so a row that
            // has moved since binding reports its current item. NO_POSITION, a missing listener or
            // an index past the end of the list make the tap do nothing.
            int adapterPos = holder.getAdapterPosition();
            if(adapterPos != RecyclerView.NO_POSITION && CallbackNumbersAdapter.this.listener != null && CallbackNumbersAdapter.this.items != null && CallbackNumbersAdapter.this.items.size() > adapterPos) {
               CallbackNumbersAdapter.this.listener.onNumberClicked(CallbackNumbersAdapter.this.items.get(adapterPos));
            }

         }
      });
   }

   @Override
   public int getItemCount() {
      return this.items.size();
   }

   public void setItems(List<CallbackNumber> items) {
      this.items = items;
      this.notifyDataSetChanged();
   }

   public class CallbackNumberViewHolder extends RecyclerView.ViewHolder {
      TextView numberView;
      TextView nameView;
      ImageView flagView;
      View radioButton;

      public CallbackNumberViewHolder(View itemView) {
         super(itemView);
         this.numberView = itemView.findViewById(R.id.phoneNumberTextView);
         this.nameView = itemView.findViewById(R.id.phoneNumberNameTextView);
         this.radioButton = itemView.findViewById(R.id.radioButton);
         this.flagView = itemView.findViewById(R.id.countryImageView);
      }
   }

   public interface OnNumberClickListener {
      void onNumberClicked(CallbackNumber callbackNumber);
   }
}
