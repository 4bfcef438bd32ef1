/*
 * Draws the header row as a TextView built in code rather than inflated. createViewHolder styles
 * it once, and bind only swaps the text and click handler. getItemCount returns the view type that
 * ChatInfoAdapter uses as this renderer's key.
 */
package com.zenvavan.glocomgo.ui.chat.chatinfo;

import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.utils.AppUtils;
import com.telcoswitch.callswitchcommunicator6.R;

public class HeaderRenderer extends BaseItemAdapter<HeaderItem, HeaderRenderer.HeaderHolder> {

    /**
     * Unlike most renderers here, the click handler is always attached, and the listener is
     * checked for null at tap time.
     */
    @Override
    public void bind(final ChatInfoItem item, HeaderHolder holder, final int position, final ChatInfoAdapter.OnItemClickListener listener) {
        holder.label.setText(((HeaderItem) item).getText());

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
    public HeaderHolder createViewHolder(ViewGroup parent) {
        TextView textView = new TextView(parent.getContext());

        // The view spans the full width and wraps its height. Text is centered and capped at three
        // lines, with an ellipsis at the end.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, AppUtils.dpToPx(20), 0, AppUtils.dpToPx(20));
        textView.setLayoutParams(layoutParams);

        textView.setMaxLines(3);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        textView.setTypeface(App.getInstance().boldFont);
        textView.setTextColor(androidx.core.content.ContextCompat.getColor(App.getInstance().getApplicationContext(), R.color.primary));
        // This style is applied after the typeface and color, so any attributes it defines take
        // precedence over them. Below API 23 only the settings above apply.
        if (Build.VERSION.SDK_INT >= 23) {
            textView.setTextAppearance(R.style.TextAppearance_AppCompat_Headline);
        }
        return new HeaderHolder(textView);
    }

    @Override
    public int getItemCount() {
        return ChatInfoAdapter.ITEM_HEADER;
    }

    public class HeaderHolder extends RecyclerView.ViewHolder {

        TextView label;

        public HeaderHolder(View itemView) {
            super(itemView);

            label = (TextView) itemView;
        }
    }
}
