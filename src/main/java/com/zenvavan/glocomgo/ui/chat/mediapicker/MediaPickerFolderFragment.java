/*
 * Lists the device's media folders in a two-column grid inside the media picker and opens a
 * folder's files when one is tapped. onCreateView finds the views, then setupViews builds the
 * adapter, starts a background folder query and sets the toolbar subtitle. The query runs on the
 * disk IO executor. Its result is posted back to the UI thread through the host activity, and
 * updateList then toggles the empty message and fills the adapter. Taps travel from the adapter's
 * listener to MediaPickerActivity.showFileFragment.
 */
package com.zenvavan.glocomgo.ui.chat.mediapicker;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.utils.GlideUtils;
import com.zenvavan.glocomgo.utils.Logger;
import com.telcoswitch.callswitchcommunicator6.R;

import java.util.List;

public class MediaPickerFolderFragment extends Fragment {

    private TextView emptyView;
    private RecyclerView recyclerView;

    private MediaPickerFolderAdapter folderAdapter;

    private void findViews(View rootView) {
        Logger.log("MediaPickerFolderFragme", "findViews: ");
        recyclerView = rootView.findViewById(R.id.recyclerview_fragment_media_picker_file);
        emptyView = rootView.findViewById(R.id.textview_fragment_media_picker_file_no_images);
    }

    /**
     * The arguments are an empty Bundle, and nothing is read from them.
     */
    public static MediaPickerFolderFragment newInstance() {
        Logger.log("MediaPickerFolderFragme", "getInstance: ");
        MediaPickerFolderFragment fragment = new MediaPickerFolderFragment();
        Bundle arguments = new Bundle();
        fragment.setArguments(arguments);
        return fragment;
    }

    private MediaPickerFolderAdapter.FolderClickListener createFolderClickListener() {
        Logger.log("MediaPickerFolderFragme", "getMediaFolderClickListener: ");
        return new MediaPickerFolderAdapter.FolderClickListener() {

            @Override
            public void onFolderSelected(String bucketId, String name) {
                // Taps are dropped when the fragment is detached or hosted by any other activity.
                if (getActivity() != null && getActivity() instanceof MediaPickerActivity) {
                    ((MediaPickerActivity) getActivity()).showFileFragment(bucketId, name);
                }
            }
        };
    }

    private void showFolders(List<MediaFolder> folders) {
        updateList(folders);
    }

    private void loadFolders() {
        Logger.log("MediaPickerFolderFragme", "retrieveMediaListFromDB: ");
        App.getInstance().getAppExecutors().getDiskIoExecutor().execute(() -> queryMediaFolders());
    }

    /**
     * Runs on the disk IO thread. getContext returns null once the fragment is detached, so the
     * query is skipped then. Results are delivered only when the context is a MediaPickerActivity,
     * because its runOnUiThread is needed before the views can be touched.
     */
    private void queryMediaFolders() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        List<MediaFolder> folders = MediaRepository.getInstance().getFolders2(context);
        if (context instanceof MediaPickerActivity) {
            ((MediaPickerActivity) context).runOnUiThread(() -> {
                showFolders(folders);
            });
        }
    }

    private void updateToolbarTitle() {
        Logger.log("MediaPickerFolderFragme", "setToolbarTitle: ");
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity instanceof MediaPickerActivity) {
            setToolbarSubtitle((MediaPickerActivity) activity);
        }
    }

    private void setToolbarSubtitle(MediaPickerActivity activity) {
        String chatName = activity.getChatName();
        if (!TextUtils.isEmpty(chatName)) {
            // The subtitle is set only for a non-empty chat name, which is formatted into the
            // send_to_person string.
            activity.setToolbarSubtitle(getResources().getString(R.string.send_to_person, chatName));
        }
    }

    private void setupViews() {
        Logger.log("MediaPickerFolderFragme", "setViews: ");
        // The adapter is created before loadFolders so that the posted result finds folderAdapter
        // already set. The views from findViews must also exist by then, since updateList uses
        // emptyView.
        folderAdapter = new MediaPickerFolderAdapter(createFolderClickListener(), GlideUtils.with(this));
        loadFolders();
        recyclerView.setAdapter(folderAdapter);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        updateToolbarTitle();
    }

    private void updateList(List<MediaFolder> folders) {
        // A null list leaves the screen as it is. An empty list shows the no-media message and
        // still replaces the adapter's list with the empty one.
        if (folders != null) {
            if (folders.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
            if (folderAdapter != null) {
                folderAdapter.setFolders(folders);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.log("MediaPickerFolderFragme", "onCreateView: ");
        View rootView = inflater.inflate(R.layout.fragment_media_picker_folder, container, false);
        // findViews must run before setupViews, which uses recyclerView and, later, emptyView.
        findViews(rootView);
        setupViews();
        return rootView;
    }
}
