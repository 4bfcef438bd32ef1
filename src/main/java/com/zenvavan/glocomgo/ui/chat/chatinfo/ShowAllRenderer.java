/*
 * Draws the show-all row as a TextView built in code, with its label fixed at creation from a
 * string resource. bind only attaches a click handler, which checks for a listener at tap time and
 * then reports the item and its bound position. getItemCount returns the view type that
 * ChatInfoAdapter uses to register this renderer.
 */
package com.zenvavan.glocomgo.ui.chat.chatinfo;

import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.utils.AppUtils;
import com.telcoswitch.callswitchcommunicator6.R;

public class ShowAllRenderer extends BaseItemAdapter<ShowAllItem, ShowAllRenderer.ShowAllHolder> {

    @Override
    public void bind(final ChatInfoItem item, ShowAllHolder holder, final int position, final ChatInfoAdapter.OnItemClickListener listener) {
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(item, position);
                }
            }
        });
    }

    @Override
    public ShowAllHolder createViewHolder(ViewGroup parent) {
        TextView textView = new TextView(parent.getContext());

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Side margins come from the activity_horizontal_margin dimension, truncated to whole
        // pixels by the int cast. Top and bottom margins use AppUtils.dpToPx(5).
        layoutParams.setMargins((int) parent.getContext().getResources().getDimension(R.dimen.activity_horizontal_margin), AppUtils.dpToPx(5), (int) parent.getContext().getResources().getDimension(R.dimen.activity_horizontal_margin), AppUtils.dpToPx(5));
        textView.setLayoutParams(layoutParams);

        // One line at 15sp, ellipsized at the end if it does not fit.
        textView.setMaxLines(1);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        textView.setTypeface(App.getInstance().boldFont);
        textView.setTextColor(androidx.core.content.ContextCompat.getColor(App.getInstance().getApplicationContext(), R.color.primary));
        // The text is set only here, since every show-all row reads the same; bind never changes
        // it.
        textView.setText(parent.getContext().getString(R.string.show_all_participants));

        return new ShowAllHolder(textView);
    }

    @Override
    public int getItemCount() {
        return ChatInfoAdapter.ITEM_SHOW_ALL;
    }


    public class ShowAllHolder extends RecyclerView.ViewHolder {

        public ShowAllHolder(View itemView) {
            super(itemView);

            TextView label = (TextView) itemView;
        }
    }
}
