/*
 * Keeps the attachment list behind a feedback form's row of thumbnails, where a null entry marks
 * the add slot kept at index 0 and real attachments follow in insertion order. addAttachment and
 * removeAttachment edit that list and then rebind everything. The view holder's bind turns each
 * entry into either the add slot or a thumbnail with remove and video overlays. Taps to add or
 * open go out through AttachmentListener, while the remove tap calls removeAttachment directly,
 * which puts the add slot back.
 */
package com.zenvavan.glocomgo.ui.settings.feedbackform;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.ViewIds;
import com.zenvavan.glocomgo.ui.chat.mediapicker.MediaAttachment;
import com.zenvavan.glocomgo.utils.AppUtils;
import com.zenvavan.glocomgo.utils.GlideRequestManager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.telcoswitch.callswitchcommunicator6.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class FeedbackAttachmentAdapter extends RecyclerView.Adapter<FeedbackAttachmentAdapter.AttachmentViewHolder> {
    /**
     * Returned as is by getAttachments, so callers see the null add slot among the entries.
     */
    private final List<MediaAttachment> attachments;
    private final AttachmentListener listener;

    public FeedbackAttachmentAdapter(AttachmentListener attachmentListener) {
        this.listener = attachmentListener;
        this.attachments = new ArrayList();
    }

    // A null entry stands for the "add attachment" slot.
    public final void addAttachment(MediaAttachment mediaAttachment) {
        // A second add slot is ignored, so adding null twice never stores two nulls.
        if (mediaAttachment == null && this.attachments.contains(null)) {
            return;
        }
        if (mediaAttachment == null) {
            // The add slot goes first so it renders as the leading tile.
            this.attachments.add(0, mediaAttachment);
        } else {
            this.attachments.add(mediaAttachment);
            // Reaching five entries drops index 0. With the add slot at 0 and three attachments, a
            // fourth attachment makes five, the slot is removed and four attachments remain. One
            // more attachment then drops the oldest attachment instead.
            if (this.attachments.size() == 5) {
                this.attachments.remove(0);
            }
        }
        // The whole list is rebound because inserting or trimming at index 0 shifts every
        // position.
        notifyDataSetChanged();
    }

    /**
     * Returns the backing list itself, so a null add slot may appear among the results and later
     * edits show through.
     */
    public final List<MediaAttachment> getAttachments() {
        return this.attachments;
    }

    public final AttachmentListener getListener() {
        return this.listener;
    }

    @Override
    public void onBindViewHolder(AttachmentViewHolder attachmentViewHolder, int position) {
        attachmentViewHolder.bind(this.attachments.get(position));
    }

    @Override
    public AttachmentViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_feedback_attachment, viewGroup, false);
        return new AttachmentViewHolder(view);
    }

    public final void removeAttachment(MediaAttachment mediaAttachment) {
        // Removes the first equal entry. Whether or not anything was removed, the add slot is
        // reinserted at index 0 when it is absent.
        this.attachments.remove(mediaAttachment);
        if (!this.attachments.contains(null)) {
            this.attachments.add(0, null);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.attachments.size();
    }

    public final void onFeedbackEvent(GlideRequestManager glideRequestManager) {
    }

    /**
     * Receives taps on the add slot and on a thumbnail; removal is handled inside the adapter and
     * does not reach this listener.
     */
    public interface AttachmentListener {
        void onAddClick();

        void onAttachmentClick(MediaAttachment mediaAttachment);
    }

    public final class AttachmentViewHolder extends RecyclerView.ViewHolder {
        public AttachmentViewHolder(View view) {
            super(view);
        }

        /**
         * Each branch sets every overlay's visibility and click listener because recycled rows
         * keep the state of whatever entry they last showed.
         */
        public final void bind(MediaAttachment mediaAttachment) {
            if (mediaAttachment == null) {
                View view = this.itemView;
                ((ImageButton) view.findViewById(ViewIds.attachmentImageButton)).setImageResource(R.drawable.ic_add_small);
                View view2 = this.itemView;
                ((ImageButton) view2.findViewById(ViewIds.attachmentImageButton)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view3) {
                        FeedbackAttachmentAdapter.this.getListener().onAddClick();
                    }
                });
                View view3 = this.itemView;
                ImageButton imageButton = view3.findViewById(ViewIds.removeImageButton);
                // 8 is View.GONE, so the add slot shows no remove, video or duration overlays.
                imageButton.setVisibility(8);
                View view4 = this.itemView;
                ImageButton imageButton2 = view4.findViewById(ViewIds.videoImageButton);
                imageButton2.setVisibility(8);
                View view5 = this.itemView;
                TextView textView = view5.findViewById(ViewIds.videoLengthTextView);
                textView.setVisibility(8);
                return;
            }
            Uri uri = mediaAttachment.getUri();
            String path = uri.getPath();
            // Glide loads the thumbnail from the URI's filesystem path; a URI without a path skips
            // loading.
            if (path != null) {
                File file = new File(path);
                View view6 = this.itemView;
                RequestBuilder<Drawable> requestBuilder = Glide.with(view6.getContext()).load(file);
                View view7 = this.itemView;
                requestBuilder.into((ImageButton) view7.findViewById(ViewIds.attachmentImageButton));
            }
            View view8 = this.itemView;
            ImageButton imageButton3 = view8.findViewById(ViewIds.removeImageButton);
            imageButton3.setVisibility(0);
            View view9 = this.itemView;
            ((ImageButton) view9.findViewById(ViewIds.removeImageButton)).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view10) {
                    // The captured attachment is removed by equality, not by position, so the
                    // click stays correct after other rows shift.
                    FeedbackAttachmentAdapter.this.removeAttachment(mediaAttachment);
                }
            });
            View view10 = this.itemView;
            ((ImageButton) view10.findViewById(ViewIds.attachmentImageButton)).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view11) {
                    FeedbackAttachmentAdapter.this.getListener().onAttachmentClick(mediaAttachment);
                }
            });
            if (mediaAttachment.isVideo()) {
                View view11 = this.itemView;
                ImageButton imageButton4 = view11.findViewById(ViewIds.videoImageButton);
                imageButton4.setVisibility(0);
                View view12 = this.itemView;
                TextView textView2 = view12.findViewById(ViewIds.videoLengthTextView);
                textView2.setVisibility(0);
                String formattedDuration = AppUtils.formatDuration(mediaAttachment.getDuration());
                View view13 = this.itemView;
                TextView textView3 = view13.findViewById(ViewIds.videoLengthTextView);
                textView3.setText(formattedDuration);
                return;
            }
            View view14 = this.itemView;
            ImageButton imageButton5 = view14.findViewById(ViewIds.videoImageButton);
            // Non-video items hide the video icon and duration that a recycled video row may have
            // shown.
            imageButton5.setVisibility(8);
            View view15 = this.itemView;
            TextView textView4 = view15.findViewById(ViewIds.videoLengthTextView);
            textView4.setVisibility(8);
        }
    }
}
