/*
 * Drives a grid of media thumbnails from a list of MediaPickerFileModel entries and keeps at most
 * one entry selected. A tap goes from the holder's click listener through an ItemClickListener to
 * onItemClicked. onItemClicked passes the stored selectedPosition and the tapped position to
 * updateSelection. updateSelection flips the models' flags, redraws the affected rows and reports
 * the outcome to the SelectionListener. bind reads each model's flag to show padding and a check
 * mark, and shows a duration label only for videos. Nothing is displayed until setItems supplies a
 * list, since a null list yields zero items.
 */
package com.zenvavan.glocomgo.ui.chat.mediapicker;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.utils.AppUtils;
import com.zenvavan.glocomgo.utils.Logger;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.telcoswitch.callswitchcommunicator6.R;

import java.util.List;

public class MediaFileAdapter extends RecyclerView.Adapter<MediaFileAdapter.MediaFileViewHolder> {

    private com.zenvavan.glocomgo.utils.GlideRequestManager imageLoader;
    private List<MediaPickerFileModel> items;
    /**
     * -1 means nothing is selected; otherwise it indexes items and matches the single model whose
     * flag is true.
     */
    private int selectedPosition = -1;
    private SelectionListener listener;

    /**
     * Gets the attachment on each new selection, and a cleared call when the selection is removed
     * or the list is replaced.
     */
    public interface SelectionListener {
        void onFileSelected(MediaAttachment mediaFile);

        void onSelectionCleared();
    }

    private interface ItemClickListener {
        void onPositionClicked(int position);
    }

    public MediaFileAdapter(com.zenvavan.glocomgo.utils.GlideRequestManager imageLoader, SelectionListener listener) {
        this.imageLoader = imageLoader;
        this.listener = listener;
    }

    private void onItemClicked(final int position) {
        updateSelection(selectedPosition, position);
    }

    /**
     * Tapping the selected row again deselects it, and tapping another row moves the selection.
     * Example: with 2 selected, tapping 5 unflags and redraws 2, flags and redraws 5, stores 5 and
     * passes item 5's attachment to the listener. Tapping 5 again resets the index to -1 and calls
     * onSelectionCleared.
     */
    private void updateSelection(int previousPosition, int currentPosition) {
        if (previousPosition == currentPosition) {
            this.selectedPosition = -1;
            items.get(previousPosition).setSelected(false);
            notifyItemChanged(previousPosition);
            if (listener != null) {
                listener.onSelectionCleared();
            }
        } else {
            // With no earlier selection there is no row to unflag or redraw.
            if (previousPosition != -1) {
                items.get(previousPosition).setSelected(false);
                notifyItemChanged(previousPosition);
            }
            items.get(currentPosition).setSelected(true);
            notifyItemChanged(currentPosition);
            selectedPosition = currentPosition;
            if (listener != null) {
                MediaAttachment file = items.get(currentPosition).getMediaFile();
                listener.onFileSelected(file);
            }
        }
    }

    class MediaFileViewHolder extends RecyclerView.ViewHolder {
        private SquareImageView thumbnail;
        private View container;
        /**
         * Set in bind, and a click reports this stored index rather than querying the
         * RecyclerView.
         */
        private int position = -1;
        private FrameLayout videoContainer;
        private ImageView markImage;
        private TextView durationText;

        public MediaFileViewHolder(View itemView, final ItemClickListener itemClickListener) {
            super(itemView);
            container = itemView.findViewById(R.id.mediaPickerFileItemContainerFrameLayout);
            thumbnail = itemView.findViewById(R.id.squareimageview_item_mediapicker_file_thumbnail);
            videoContainer = itemView.findViewById(R.id.framelayout_item_mediapicker_file_video);
            markImage = itemView.findViewById(R.id.imageview_item_mediapicker_file_mark);
            durationText = itemView.findViewById(R.id.textview_item_mediapicker_video_duration);

            itemView.setOnClickListener(v -> {
                onItemClick(itemClickListener, v);
            });
        }

        private void onItemClick(ItemClickListener itemClickListener, View v) {
            if (itemClickListener != null) {
                itemClickListener.onPositionClicked(position);
            }
        }

        private void hideVideoInfo() {
            videoContainer.setVisibility(View.GONE);
            durationText.setVisibility(View.GONE);
        }

        private void showVideoInfo(MediaAttachment mediaFile) {
            videoContainer.setVisibility(View.VISIBLE);
            durationText.setVisibility(View.VISIBLE);

            // The stored duration is used here because showVideoInfo is only reached for videos,
            // where getDuration does not return -1.
            String duration = AppUtils.formatDuration(mediaFile.getDuration());
            durationText.setText(duration);
        }

        /**
         * Every branch sets visibility and padding both ways because holders are recycled and
         * would otherwise keep the previous item's look.
         */
        void bind(MediaPickerFileModel model, int position) {
            this.position = position;
            MediaAttachment mediaFile = model.getMediaFile();

            if (mediaFile.isVideo()) {
                // Video thumbnails are requested at 380 by 380 pixels through Glide's override.
                // Both branches load the content URI with full disk caching and a cross-fade.
                imageLoader
                        .load(mediaFile.getContentUri())
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                        .override(380, 380)
                        .into(thumbnail);

                showVideoInfo(mediaFile);
            } else {
                imageLoader
                        .load(mediaFile.getContentUri())
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                        .into(thumbnail);

                hideVideoInfo();
            }

            // Selection is drawn by insetting the container 25 pixels on each side and showing the
            // mark image.
            if (model.isSelected()) {
                container.setPadding(25, 25, 25, 25);
                markImage.setVisibility(View.VISIBLE);
            } else {
                container.setPadding(0, 0, 0, 0);
                markImage.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public MediaFileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_mediapicker_file, parent, false);
        // Each holder routes taps back into this adapter's selection logic.
        return new MediaFileViewHolder(v, position -> onItemClicked(position));
    }

    @Override
    public void onBindViewHolder(MediaFileViewHolder holder, int position) {
        Logger.logDebug("MediaPickerFileAdapter", "onBindViewHolder: ");
        // With no list, or with a null entry, the holder is left unbound.
        if (items != null) {
            MediaPickerFileModel model = items.get(position);
            if (model != null) {
                holder.bind(model, position);
            }
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * A null list is ignored and the old one kept. A new list resets the selection index and
     * notifies the listener, but the flags on the given models are left as they are;
     * MediaFileFragment builds them all unselected.
     */
    public void setItems(List<MediaPickerFileModel> fileItems) {
        if (fileItems != null) {
            this.items = fileItems;
            selectedPosition = -1;
            if (listener != null) {
                listener.onSelectionCleared();
            }
            notifyDataSetChanged();
        }
    }
}
