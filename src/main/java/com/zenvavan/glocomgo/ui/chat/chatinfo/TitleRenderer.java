/*
 * Draws section titles as a TextView built in code. createViewHolder sets the layout and styling
 * once, and bind only copies the item's text. getItemCount returns the view type under which
 * ChatInfoAdapter registers this renderer.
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

public class TitleRenderer extends BaseItemAdapter<TitleItem, TitleRenderer.TitleHolder> {

    /**
     * No click handler is attached, so title rows never reach the adapter listener.
     */
    @Override
    public void bind(final ChatInfoItem item, TitleHolder holder, final int position, final ChatInfoAdapter.OnItemClickListener listener) {
        holder.label.setText(((TitleItem) item).getText());
    }

    @Override
    public TitleHolder createViewHolder(ViewGroup parent) {
        TextView textView = new TextView(parent.getContext());

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Side margins come from activity_horizontal_margin, cast to whole pixels. The top margin
        // is AppUtils.dpToPx(10) and the bottom is AppUtils.dpToPx(5).
        layoutParams.setMargins((int) parent.getContext().getResources().getDimension(R.dimen.activity_horizontal_margin), AppUtils.dpToPx(10), (int) parent.getContext().getResources().getDimension(R.dimen.activity_horizontal_margin), AppUtils.dpToPx(5));
        textView.setLayoutParams(layoutParams);

        // A single line at 15sp, cut with an ellipsis when too long.
        textView.setMaxLines(1);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        textView.setTypeface(App.getInstance().boldFont);
        // The color is resolved from the parent's context, whereas HeaderRenderer and
        // ShowAllRenderer use the application context.
        textView.setTextColor(androidx.core.content.ContextCompat.getColor(parent.getContext(), R.color.grey_black_1000));

        return new TitleHolder(textView);
    }

    @Override
    public int getItemCount() {
        return ChatInfoAdapter.ITEM_TITLE;
    }

    public class TitleHolder extends RecyclerView.ViewHolder {

        TextView label;

        public TitleHolder(View itemView) {
            super(itemView);

            label = (TextView) itemView;
        }
    }
}
