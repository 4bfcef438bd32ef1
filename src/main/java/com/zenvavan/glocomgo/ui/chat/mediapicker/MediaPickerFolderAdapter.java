/*
 * Shows media folders as a grid of cards, each with a thumbnail, a title and an item count, and
 * reports taps through FolderClickListener. The owner passes the listener and an image request
 * manager at construction, then supplies data through setFolders. Until then the adapter reports
 * zero items. onCreateViewHolder inflates a card and keeps its views in a FolderViewHolder, and
 * bind fills the card and sets its tap handler.
 */
package com.zenvavan.glocomgo.ui.chat.mediapicker;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.utils.GlideRequestManager;
import com.zenvavan.glocomgo.utils.Logger;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.telcoswitch.callswitchcommunicator6.R;

import java.util.List;

public class MediaPickerFolderAdapter extends RecyclerView.Adapter<MediaPickerFolderAdapter.FolderViewHolder> {

    /**
     * Receives the tapped folder's bucket id and title; the folder fragment passes them on to open
     * that folder's files.
     */
    public interface FolderClickListener {
        void onFolderSelected(String bucketId, String name);
    }

    /**
     * Held by reference, not copied. It stays null until setFolders gets a non-null list, and
     * getItemCount and onBindViewHolder treat null as empty.
     */
    private List<MediaFolder> folders;
    private FolderClickListener clickListener;
    private GlideRequestManager imageRequestManager;

    public MediaPickerFolderAdapter(FolderClickListener clickListener, GlideRequestManager imageRequestManager) {
        Logger.log("MediaPickerFolderAdapte", "MediaPickerFolderAdapter: ");
        this.imageRequestManager = imageRequestManager;
        this.clickListener = clickListener;
    }

    @Override
    public void onBindViewHolder(FolderViewHolder holder, int position) {
        if (folders != null) {
            MediaFolder folder = folders.get(position);
            if (folder != null) {
                holder.bind(folder);
            }
        }
    }

    @Override
    public FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.list_item_mediapicker_folder, parent, false);
        return new FolderViewHolder(view);
    }

    /**
     * A null list is ignored, so the current items stay on screen. Any other list, including an
     * empty one, replaces the old list and redraws every row, because no per-item change is worked
     * out.
     */
    public void setFolders(List<MediaFolder> folders) {
        if (folders != null) {
            this.folders = folders;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        if (folders != null) {
            return folders.size();
        }
        return 0;
    }

    public class FolderViewHolder extends RecyclerView.ViewHolder {

        private ImageView thumbnailView;

        private TextView nameView;

        private TextView countView;

        public FolderViewHolder(View itemView) {
            super(itemView);
            thumbnailView = itemView.findViewById(R.id.imageview_mediapicker_folder_thumbnail);
            ImageView iconView = itemView.findViewById(R.id.imageview_mediapicker_folder_icon);
            nameView = itemView.findViewById(R.id.textview_mediapicker_folder_name);
            countView = itemView.findViewById(R.id.textview_mediapicker_folder_count);
        }

        private void onItemClicked(MediaFolder folder, View view) {
            if (clickListener != null) {
                clickListener.onFolderSelected(folder.getBucketId(), folder.getTitle());
            }
        }

        public void bind(MediaFolder folder) {
            nameView.setText(folder.getTitle());
            countView.setText(String.valueOf(folder.getItemCount()));
            // Video folders have their thumbnail decoded at a fixed 380 by 380 pixels, while image
            // folders load at the view's own size. Both are cached on disk and cross-fade in.
            if (folder.isVideo()) {
                imageRequestManager.loadObject(folder.getThumbnailUri())
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .override(380, 380)
                        .into(thumbnailView);
            } else {
                imageRequestManager.loadObject(folder.getThumbnailUri())
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(thumbnailView);
            }
            // The handler is set again on every bind because a recycled holder is reused for other
            // positions, so the lambda must capture the folder now shown.
            itemView.setOnClickListener(view -> {
                onItemClicked(folder, view);
            });
        }
    }
}
