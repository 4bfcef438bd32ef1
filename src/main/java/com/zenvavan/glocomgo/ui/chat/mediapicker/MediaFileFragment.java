/*
 * Shows the photos and videos of one media bucket in a three-column grid and returns the chosen
 * item to the hosting activity as its result. onCreateView resolves the bucket id and title, wires
 * the views, starts loading and builds the send-button animators. The load runs on the disk I/O
 * executor, queries MediaRepository and posts the list back to the UI thread. There the list is
 * wrapped into unselected models for MediaFileAdapter, whose selection callbacks store
 * selectedFile and scale the send button in or out. On send, images are returned at once with
 * compression requested, while videos first pass a size limit and a duration limit derived from
 * it.
 */
package com.zenvavan.glocomgo.ui.chat.mediapicker;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.utils.GlideUtils;
import com.zenvavan.glocomgo.utils.Logger;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.telcoswitch.callswitchcommunicator6.R;

import java.util.ArrayList;
import java.util.List;

public class MediaFileFragment extends Fragment implements MediaFileAdapter.SelectionListener {

    private String bucketId;
    private String folderTitle;
    private RecyclerView recyclerView;
    private MediaFileAdapter adapter;
    private FloatingActionButton sendButton;
    /**
     * Null while nothing is selected; onFileSelected and onSelectionCleared are its only writers.
     */
    private MediaAttachment selectedFile = null;
    /**
     * Both sets are built in onCreateView, and each one's start callback cancels the other, so
     * both must exist before either starts.
     */
    private AnimatorSet showAnimator = null;
    private AnimatorSet hideAnimator = null;

    private void findViews(View view) {
        Logger.logDebug("MediaPickerFileFragment", "findViews: ");

        recyclerView = view.findViewById(R.id.recyclerview_fragment_media_picker_file);
        TextView noItemsTextView = view.findViewById(R.id.textview_fragment_media_picker_file_no_images);
        sendButton = view.findViewById(R.id.mediaPickerFileFragmentSendFAB);
    }

    /**
     * bucketId and folderTitle go into fields and into the Bundle handed over here.
     */
    public static MediaFileFragment newInstance(String folderBucketId, String folderTitle) {
        Logger.logDebug("MediaPickerFileFragment", "getInstance: ");

        MediaFileFragment fragment = new MediaFileFragment();
        fragment.setBucketId(folderBucketId);
        fragment.setFolderTitle(folderTitle);
        // The arguments survive fragment recreation while the fields do not, and onCreateView
        // falls back to them when the fields are null.
        Bundle args = new Bundle();
        args.putString("bucket_id", folderBucketId);
        args.putString("folder_title", folderTitle);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only videos strictly under the limit pass, with the limit in MB converted at 1,000,000 bytes
     * per MB. For example, a 10 MB limit accepts 9,999,999 bytes but not 10,000,000. Null and
     * non-video files give false.
     */
    private boolean isWithinSizeLimit(MediaAttachment file) {
        if (file != null && file.isVideo()) {
            long maxFileSize = getMaxFileSize() * 1000000L; // Max file size in bytes
            if (file.getSize() < maxFileSize) {
                return true;
            }
        }
        return false;
    }

    /**
     * Allows five seconds of video per megabyte of limit. Example: with 10 MB, a 45,000 ms clip
     * becomes 45 s by integer division and 45 < 50 passes, while 60,000 ms gives 60 and fails.
     */
    private boolean isCompressible(MediaAttachment file) {
        if (file != null && file.isVideo()) {
            long modifiedMaxFileSize = getMaxFileSize(); // Max file size in MB
            long duration = file.getDuration() / 1000; // In seconds

            if (duration > -1 && duration < modifiedMaxFileSize * 5) {
                return true;
            }
        }
        return false;
    }

    /**
     * Inside the picker activity its value applies, which comes from the launching intent extra or
     * the profile default; elsewhere the profile value is used directly.
     */
    private int getMaxFileSize() {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity instanceof MediaPickerActivity) {
            return ((MediaPickerActivity) activity).getMaxFileSize();
        } else {
            return App.getInstance().profile.getFssMaxFileSize();
        }
    }

    private void loadFiles(String bucketId) {
        // The repository query in queryFiles therefore runs off the main thread.
        App.getInstance().getAppExecutors().getDiskIoExecutor().execute(() -> loadFolderFiles(bucketId));
    }

    private void loadFolderFiles(String bucketId) {
        queryFiles(bucketId);
    }

    private void queryFiles(String bucketId) {
        // A detached fragment has no context, and the loaded list is then dropped without touching
        // the grid.
        Context ctx = getContext();
        if (ctx == null) return;

        // The result is posted back through the activity so the adapter is only updated on the UI
        // thread; the cast requires the host to be MediaPickerActivity.
        List<MediaAttachment> files = MediaRepository.getInstance().getMedia(bucketId, ctx);

        ((MediaPickerActivity) ctx).runOnUiThread(() -> showFiles(files));
    }

    private void showFiles(List<MediaAttachment> files) {
        updateAdapter(files);
    }

    /**
     * Images always request compression, while videos go through the limit checks in onFileChosen.
     */
    private void sendSelected(View view) {
        if (selectedFile != null) {
            if (selectedFile.isVideo()) {
                onFileChosen(selectedFile);
            } else {
                returnResult(selectedFile, true);
            }
        }
    }

    private void onSendClicked(View view) {
        Logger.logDebug("MediaPickerFileFragment", "Send Button Clicked");
        sendSelected(view);
    }

    /**
     * The order matters: a small enough video is sent uncompressed even if it is long. Compression
     * is requested only when the video is too large but short enough. Anything else shows a dialog
     * and leaves the picker open.
     */
    private void onFileChosen(MediaAttachment mediaFile) {
        if (isWithinSizeLimit(mediaFile)) {
            returnResult(mediaFile, false);
        } else if (isCompressible(mediaFile)) {
            returnResult(mediaFile, true);
        } else {
            showTooLongDialog();
        }
    }

    /**
     * The attachment travels as a Parcelable extra next to its content URI and the compression
     * flag. The persistable URI permission flag is added on KitKat and later. A detached fragment
     * sets no result.
     */
    private void returnResult(MediaAttachment mediaFile, boolean compress) {
        if (mediaFile != null) {
            Intent data = new Intent();
            data.setData(mediaFile.getContentUri());
            data.putExtra("EXTRA_MEDIA_FILE", mediaFile);
            data.putExtra("EXTRA_SHOULD_COMPRESS", compress);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                data.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            }

            if (getActivity() != null) {
                getActivity().setResult(Activity.RESULT_OK, data);
                getActivity().finish();
            }
        }
    }

    public void setBucketId(String bucketId) {
        Logger.logDebug("MediaPickerFileFragment", "setBucketId: ");

        this.bucketId = bucketId;
    }

    public void setFolderTitle(String folderTitle) {
        this.folderTitle = folderTitle;
    }

    /**
     * The adapter is created before loading starts because updateAdapter ignores results while it
     * is null.
     */
    private void setupViews() {
        Logger.logDebug("MediaPickerFileFragment", "setViews: ");

        adapter = new MediaFileAdapter(GlideUtils.with(this), this);

        if (bucketId != null) {
            loadFiles(bucketId);
        }

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));

        updateToolbarTitle();

        sendButton.setOnClickListener(view -> onSendClicked(view));
    }

    private void updateToolbarTitle() {
        Logger.logDebug("MediaPickerFileFragment", "setToolbarTitle: ");
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity instanceof MediaPickerActivity) {
            // An empty or null title leaves the toolbar title as it was.
            if (!TextUtils.isEmpty(folderTitle)) {
                ((MediaPickerActivity) activity).setToolbarTitle(folderTitle);
            }
        }
    }

    private void showTooLongDialog() {
        Context ctx = getContext();
        if (ctx == null) return;

        long modifiedMaxFileSize = getMaxFileSize(); // Max file size in MB

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctx, R.style.AlertDialog);
        alertDialog.setTitle(R.string.video_is_too_long);
        alertDialog.setMessage(getSelectOtherVideoMessage(modifiedMaxFileSize));
        alertDialog.setPositiveButton(R.string.ok, (dialogInterface, i) -> {
            onDialogOk(dialogInterface, i);
        });

        alertDialog.create().show();
    }

    /**
     * Fills the string resource with maxFileSize * 5, the cap in seconds that isCompressible
     * applies, for example 50 for a 10 MB limit.
     */
    private String getSelectOtherVideoMessage(long maxFileSize) {
        return getString(
                R.string.video_duration_select_other_video,
                maxFileSize * 5
        );
    }

    private void onDialogOk(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    /**
     * Every file becomes an unselected model, and setItems then resets the selection and calls
     * onSelectionCleared, which may start the hide animation.
     */
    private void updateAdapter(List<MediaAttachment> files) {
        if (adapter != null) {
            List<MediaPickerFileModel> items = new ArrayList<>();
            for (MediaAttachment file : files) {
                items.add(new MediaPickerFileModel(file, false));
            }
            adapter.setItems(items);
        }
    }

    @Override
    public void onFileSelected(MediaAttachment mediaFile) {
        selectedFile = mediaFile;
        animateSendButton(true);
    }

    @Override
    public void onSelectionCleared() {
        selectedFile = null;
        animateSendButton(false);
    }

    /**
     * Show starts only when neither scale is 1, and hide only when neither scale is 0, so a button
     * already fully shown or fully hidden is left alone.
     */
    private void animateSendButton(boolean show) {
        if (show) {
            if (sendButton.getScaleX() != 1 && sendButton.getScaleY() != 1) {
                showAnimator.start();
            }
        } else {
            if (sendButton.getScaleX() != 0 && sendButton.getScaleY() != 0) {
                hideAnimator.start();
            }
        }
    }

    /**
     * Grows the button from scale 0 to 1 while turning it through 360 degrees, with all three
     * parts playing together over 300 ms.
     */
    private void createShowAnimator() {
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(sendButton, "scaleX", 0f, 1f);
        scaleX.setInterpolator(new LinearInterpolator());
        scaleX.setDuration(300);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(sendButton, "scaleY", 0f, 1f);
        scaleY.setInterpolator(new LinearInterpolator());
        scaleY.setDuration(300);
        ObjectAnimator rotation = ObjectAnimator.ofFloat(sendButton, "rotation", 0f, 360f);
        rotation.setDuration(300);
        showAnimator = new AnimatorSet();
        showAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Cancelling first lets a running hide set fire its end callback, which sets GONE,
                // before VISIBLE is applied here.
                hideAnimator.cancel();
                sendButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        showAnimator.play(scaleX).with(scaleY).with(rotation);
    }

    /**
     * Mirror of the show set: scales to 0 and turns back from 360 to 0 degrees over 300 ms.
     */
    private void createHideAnimator() {
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(sendButton, "scaleX", 1f, 0f);
        scaleX.setInterpolator(new LinearInterpolator());
        scaleX.setDuration(300);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(sendButton, "scaleY", 1f, 0f);
        scaleY.setInterpolator(new LinearInterpolator());
        scaleY.setDuration(300);
        ObjectAnimator rotation = ObjectAnimator.ofFloat(sendButton, "rotation", 360f, 0f);
        rotation.setDuration(300);
        hideAnimator = new AnimatorSet();
        hideAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                showAnimator.cancel();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Visibility changes only at the end, so the button stays visible while it
                // shrinks.
                sendButton.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        hideAnimator.play(scaleX).with(scaleY).with(rotation);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.logDebug("MediaPickerFileFragment", "onCreateView: ");
        View view = inflater.inflate(R.layout.fragment_media_picker_file, container, false);
        // Views are found before setupViews, which uses recyclerView and sendButton.
        findViews(view);
        Bundle args = getArguments();
        if (args != null) {
            // Fields set by newInstance take precedence; after recreation they are null and the
            // arguments restore them.
            if (bucketId == null) bucketId = args.getString("bucket_id");
            if (folderTitle == null) folderTitle = args.getString("folder_title");
        }
        setupViews();
        // Building the animators after setupViews still works because the file list reaches the
        // adapter later, posted from the background load, so no selection callback can run before
        // both sets exist.
        createShowAnimator();
        createHideAnimator();
        return view;
    }
}
