/*
 * Shows picked files in a RecyclerView, one inflated file-share view per item, and reports taps on
 * an item's remove icon to the listener given at construction. The adapter keeps the list it is
 * given, so getItemCount and binding read whatever that list holds at the time.
 * updateSelectedFiles swaps in a new list and redraws every row. Each holder's bind picks either a
 * thumbnail loaded from the file's URI or a generic file icon, based on the file's media type.
 */
package com.zenvavan.glocomgo.ui.sms;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.telcoswitch.callswitchcommunicator6.R;

import java.util.List;

public final class SelectedFilesAdapter extends RecyclerView.Adapter<SelectedFilesAdapter.FileViewHolder> {
    private List<SmsPickedFile> selectedFiles;
    private OnFileRemoveListener fileRemoveClickListener;

    public SelectedFilesAdapter(List<SmsPickedFile> selectedFiles, OnFileRemoveListener fileRemoveClickListener) {
        super();
        this.selectedFiles = selectedFiles;
        this.fileRemoveClickListener = fileRemoveClickListener;
    }

    @Override
    public void onBindViewHolder(FileViewHolder holder, int position) {
        holder.bind(selectedFiles.get(position));
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_file_share, parent, false);
        return new FileViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return selectedFiles.size();
    }

    /**
     * No per-item diff is computed, so notifyDataSetChanged rebinds all visible rows, even those
     * whose file did not change.
     */
    public final void updateSelectedFiles(List<SmsPickedFile> selectedFiles) {
        this.selectedFiles = selectedFiles;
        notifyDataSetChanged();
    }

    public final class FileViewHolder extends RecyclerView.ViewHolder {
        private final ImageView thumbnailImage;
        private final ImageView removeIcon;
        private final TextView fileNameText;
        private final ImageView fileIcon;
        private final ImageView videoButton;

        public FileViewHolder(View view) {
            super(view);
            thumbnailImage = view.findViewById(R.id.fileShareViewThumbnailImage);
            removeIcon = view.findViewById(R.id.fileShareViewRemoveIcon);
            fileNameText = view.findViewById(R.id.fileShareViewFileName);
            fileIcon = view.findViewById(R.id.fileShareViewThumbnailFile);
            videoButton = view.findViewById(R.id.fileShareViewVideoButton);
        }

        /**
         * Holders are recycled, so both branches set the visibility of all three image views.
         * Otherwise a row that earlier showed a video could keep its play button. For example, a
         * MIME type of "video/mp4" gives the media type "video": the thumbnail and play button are
         * shown and the file icon is hidden. A null MIME type gives "" and takes the file-icon
         * branch.
         */
        public final void bind(final SmsPickedFile smsPickedFile) {
            if (smsPickedFile.getMediaType().equals("image") || smsPickedFile.getMediaType().equals("video")) {
                thumbnailImage.setVisibility(View.VISIBLE);
                fileIcon.setVisibility(View.GONE);
                if (smsPickedFile.getMediaType().equals("video")) {
                    videoButton.setVisibility(View.VISIBLE);
                } else {
                    videoButton.setVisibility(View.GONE);
                }
                // Glide is given the view itself, so the load is tied to that view and starts
                // again whenever the holder is rebound.
                Glide.with(thumbnailImage)
                        .load(smsPickedFile.getUri())
                        .centerCrop()
                        .into(thumbnailImage);
            } else {
                videoButton.setVisibility(View.GONE);
                thumbnailImage.setVisibility(View.GONE);
                fileIcon.setVisibility(View.VISIBLE);
                Glide.with(fileIcon)
                        .load(R.drawable.ic_selected_file)
                        .circleCrop()
                        .into(fileIcon);
            }

            // Text is set only for a non-empty name; otherwise the view is cleared.
            if (!TextUtils.isEmpty(smsPickedFile.getFileName())) {
                fileNameText.setText(smsPickedFile.getFileName());
            } else {
                fileNameText.setText("");
            }

            // A new listener is set on every bind, so a tap always reports the file currently
            // bound to this holder, not the one it showed when it was created.
            removeIcon.setOnClickListener(view -> fileRemoveClickListener.onRemoveClick(smsPickedFile));
        }
    }

    public interface OnFileRemoveListener {
        void onRemoveClick(SmsPickedFile smsPickedFile);
    }

}
