/*
 * Shows one voicemail, looked up by the ID in the fragment arguments, and plays its audio file
 * from the app's files directory, asking for a download over EventBus when the file is missing.
 * onViewCreated gets a per-voicemail view model and binds views; onActivityCreated then restores
 * the saved position and observes the row, and each emission fills the folder, file and caller
 * fields and rebinds the screen. While playing, a runnable refreshes the seek bar, elapsed time
 * and waveform every 100 ms. Archive, delete and download results return as events, received only
 * between onResume and onPause.
 */
package com.zenvavan.glocomgo.ui.voicemail;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.roomdb.Voicemail;
import com.zenvavan.glocomgo.ui.phone.call.CallbackDialogs;
import com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivity;
import com.zenvavan.glocomgo.ui.widgets.ContactIconView;
import com.zenvavan.glocomgo.ui.widgets.IconButton;
import com.zenvavan.glocomgo.utils.Logger;
import com.zenvavan.glocomgo.utils.TimeFormatUtils;
import com.telcoswitch.callswitchcommunicator6.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rm.com.audiowave.AudioWaveView;
import rm.com.audiowave.OnProgressListener;

public class VoicemailPlayFragment extends Fragment implements SeekBar.OnSeekBarChangeListener,
    View.OnClickListener, MediaPlayer.OnCompletionListener {
    public static final String TAG = VoicemailPlayFragment.class.getSimpleName();

    /**
     * Bundle key for the playback position in milliseconds, written in onSaveInstanceState and
     * read back in onActivityCreated.
     */
    private static final String SAVED_PROGRESS = "SAVED_PROGRESS";

    /**
     * Optional boolean argument; when present it sets autoPlay, which makes bindVoicemail press
     * play as soon as the voicemail is bound. newInstance does not add it.
     */
    private static final String EXTRA_AUTO_PLAY = "EXTRA_AUTO_PLAY";

    private ContactIconView avatarView;
    private TextView nameView;
    private TextView detailsView;
    private SeekBar seekBar;
    private TextView durationView;
    private TextView elapsedView;
    private IconButton playButton;

    private View speakerButton;

    private AudioWaveView waveView;

    private View waveformWrapper;

    /**
     * The only player instance; null until a play starts and again after onStop, onCompletion or a
     * failed start, which is why the click handlers check it before use.
     */
    MediaPlayer mediaPlayer;

    ProgressDialog downloadDialog;

    /**
     * Server folder name for the current voicemail, either "new" or "old" as set in setVoicemail;
     * it is part of the local file path and of the archive and delete events.
     */
    String folder;

    String fileName;

    String callerName;

    String callNumber;

    boolean autoPlay;

    /**
     * Position in milliseconds to resume from. It is filled by onStop, restored from saved state
     * and updated by waveform drags, and a non-zero value makes bindVoicemail start playback.
     */
    int savedProgress;

    EventBus eventBus = EventBus.getDefault();

    /**
     * Runs progressRunnable; the no-argument constructor binds it to the looper of the thread that
     * creates the fragment.
     */
    Handler handler = new Handler();

    /**
     * Reposts itself every 100 ms and reads mediaPlayer each time, so it must be removed before
     * the player is released or nulled.
     */
    Runnable progressRunnable = new ProgressUpdater();

    /**
     * Set by the download dialog's cancel button; the next VoicemailFile event is then ignored
     * once and the flag cleared.
     */
    boolean downloadCancelled = false;

    private ProgressDialog progressDialog;
    private Voicemail voicemail;

    private boolean isLandscape;

    private VoicemailViewModel viewModel;

    /**
     * Read from the arguments in onViewCreated; used to key the view model, load the row and fill
     * the archive and delete events.
     */
    private long voicemailId;

    /**
     * Posts a single-item archive request for this voicemail and shows the archived toast at once;
     * the server outcome arrives later in onEvent(VoicemailArchive). Does nothing when no view
     * model was obtained.
     */
    private void archiveVoicemail() {
        if (viewModel != null) {
            List<Long> ids = new ArrayList<>();
            ids.add(voicemailId);
            List<String> fileNames = new ArrayList<>();
            fileNames.add(fileName);
            eventBus.post(new PwEvents.ArchiveVoicemail(fileNames, folder, ids));
            Toast.makeText(getContext(), R.string.message_archived, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts a single-item delete request and shows a progress dialog that onEvent(VoicemailDelete)
     * dismisses when the result arrives.
     */
    private void deleteVoicemail() {
        if (viewModel != null) {
            List<Long> ids = new ArrayList<>();
            ids.add(voicemailId);
            List<String> fileNames = new ArrayList<>();
            fileNames.add(fileName);
            eventBus.post(new PwEvents.DeleteVoicemail(fileNames, folder, ids));
            showProgressDialog(getString(R.string.deleting_voicemail));
        }
    }

    // Requests the voicemail file and shows a cancellable progress dialog meanwhile
    private void downloadVoicemailFile() {
        Logger.debug(TAG, "downloadFile");
        downloadDialog = new ProgressDialog(getContext(), R.style.MyDialogTheme);
        downloadDialog.setMessage(getString(R.string.downloading_voicemail));
        // The dialog can't be dismissed with back or an outside tap; the cancel button only sets
        // downloadCancelled and closes it, so the request already posted is not withdrawn.
        downloadDialog.setCancelable(false);
        downloadDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                downloadCancelled = true;
                downloadDialog.dismiss();
            }
        });
        downloadDialog.show();

        // The reply comes back as a PwEvents.VoicemailFile event handled in onEvent.
        PwEvents.FetchVoicemailFile event = new PwEvents.FetchVoicemailFile(fileName, folder);
        eventBus.post(event);
    }

    /**
     * Reads the whole file into an array sized from file.length(). If the file can't be opened or
     * read, the array is returned as allocated, and a missing file gives an empty array because
     * its length is 0.
     */
    public static byte[] readFileBytes(File file) {
        byte[] bytes = new byte[(int) file.length()];
        BufferedInputStream buf;
        try {
            buf = new BufferedInputStream(new FileInputStream(file));
            buf.read(bytes, 0, bytes.length);
            buf.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytes;
    }

    /**
     * Caches the views that bindVoicemail, onClick and the progress runnable write to, so it must
     * run before any of them.
     */
    private void bindViews(View root) {
        avatarView = root.findViewById(R.id.fragment_voicemail_play_avatar);
        nameView = root.findViewById(R.id.fragment_voicemail_play_name);
        detailsView = root.findViewById(R.id.fragment_voicemail_play_details);
        seekBar = root.findViewById(R.id.fragment_voicemail_play_seekBar);
        durationView = root.findViewById(R.id.fragment_voicemail_play_duration);
        elapsedView = root.findViewById(R.id.fragment_voicemail_play_elapsed);
        playButton = root.findViewById(R.id.fragment_voicemail_play_playBtn);
        speakerButton = root.findViewById(R.id.fragment_voicemail_play_speaker);
        waveView = root.findViewById(R.id.wave);
        waveformWrapper = root.findViewById(R.id.fragment_voicemail_play_waveform_wrapper);
    }

    private void onVoicemailLoaded(Voicemail voicemail) {
        setVoicemail(voicemail);
    }

    /**
     * Long-press handler for the call button: shows the call-options dialog for the current number
     * and name. Returning true consumes the long press so the normal click does not also start a
     * call.
     */
    private boolean showCallOptions(View v, View anchor) {
        CallbackDialogs.instance.buildCallDialog(v.getContext(), callNumber, callerName)
                .create().show();
        return true;
    }

    /**
     * Stores the ID under the key that onViewCreated reads back.
     */
    public static VoicemailPlayFragment newInstance(long voicemailId) {
        Bundle args = new Bundle();
        args.putLong("EXTRA_VOICEMAIL_ID", voicemailId);

        VoicemailPlayFragment fragment = new VoicemailPlayFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stores the row and, when it is non-null, derives the playback fields from it: folder 0 maps
     * to "new" and any other value, such as 1, to "old". A null row only clears the stored
     * voicemail and leaves the previous fields and views as they were.
     */
    private void setVoicemail(Voicemail voicemail) {
        this.voicemail = voicemail;
        if (voicemail != null) {
            this.folder = this.voicemail.getFolder() == 0 ? "new" : "old";
            this.fileName = this.voicemail.getFileName();
            this.callerName = this.voicemail.getFromName();
            this.callNumber = this.voicemail.getFromExtension();
            // The folder decides the menu's archive item (onPrepareOptionsMenu).
            getActivity().invalidateOptionsMenu();
            bindVoicemail(voicemail);
        }
    }

    /**
     * Replaces any existing player with a new one for the local file, starting at position
     * milliseconds. prepare() runs synchronously and throws if the file is missing or unreadable,
     * so callers wrap this in try/catch and clean up.
     */
    private void playVoicemailFile(int position, boolean useSpeaker) throws Exception {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // Local layout is filesDir/voicemail/<folder>/<fileName>, the same path built in
        // bindVoicemail, onClick and onEvent.
        File voicemailFile = new File(getActivity().getFilesDir() + "/voicemail/" + folder + "/" + fileName);
        Uri voicemailUri;
        // From API 24 the file is handed over as a content URI from the app's FileProvider, whose
        // authority is the package name plus ".provider"; older versions use the plain path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            voicemailUri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", voicemailFile);
        } else {
            voicemailUri = Uri.parse(voicemailFile.getAbsolutePath());
        }

        mediaPlayer = new MediaPlayer();
        // The speaker toggle chooses media attributes when selected and voice-communication
        // attributes otherwise; before API 21 the same choice maps to the music or voice-call
        // stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setContentType(useSpeaker
                            ? AudioAttributes.CONTENT_TYPE_MUSIC
                            : AudioAttributes.CONTENT_TYPE_SPEECH)
                    .setUsage(useSpeaker
                            ? AudioAttributes.USAGE_MEDIA
                            : AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .build();
            mediaPlayer.setAudioAttributes(attributes);
        } else {
            mediaPlayer.setAudioStreamType(useSpeaker ?
                    AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL);
        }
        mediaPlayer.setDataSource(getContext(), voicemailUri);
        mediaPlayer.prepare();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.start();
        // Seeking after start moves the fresh player to the requested offset, e.g. 0 for a first
        // play or savedProgress when resuming.
        mediaPlayer.seekTo(position);
        // Starts the 100 ms progress loop for the new player.
        handler.post(progressRunnable);
    }

    /**
     * Observes the row with the view lifecycle, so updates stop when the view is destroyed; each
     * emission goes through setVoicemail. Without a view model nothing loads.
     */
    private void loadVoicemail(long voicemailId) {
        if (viewModel != null) {
            viewModel.getVoicemail(voicemailId).observe(getViewLifecycleOwner(), VoicemailPlayFragment.this::onVoicemailLoaded);
        }
    }

    /**
     * Routes the call, transcript, play and speaker buttons to onClick, and the call button's long
     * press to showCallOptions.
     */
    private void setupButtons(View view) {
        IconButton btnCall = view.findViewById(R.id.fragment_voicemail_play_call);
        btnCall.setOnClickListener(this);
        btnCall.setOnLongClickListener(v -> showCallOptions(view, v));

        view.findViewById(R.id.fragment_voicemail_play_transcript)
                .setOnClickListener(this);
        view.findViewById(R.id.fragment_voicemail_play_playBtn)
                .setOnClickListener(this);
        view.findViewById(R.id.fragment_voicemail_play_speaker)
                .setOnClickListener(this);
    }

    /**
     * Fills the header from the row and sets up the seek bar in milliseconds: the duration in
     * seconds times 1000, so a 45-second voicemail gets a max of 45000, matching MediaPlayer
     * positions. Then it presses play when there is a position to resume or autoPlay is set, and
     * loads the waveform from the local file bytes, which are empty when the file has not been
     * downloaded.
     */
    private void bindVoicemail(final Voicemail voicemail) {
        if (voicemail != null) {
            String extension = voicemail.getFromExtension();
            String name = voicemail.getFromName();
            String duration = voicemail.getFormattedDuration();
            int durationSeconds = voicemail.getDuration();

            App app = App.getInstance();

            avatarView.setAvatarUrl(app.pwClient.getAvatarUrl(extension));
            avatarView.setLetter(name);
            nameView.setText(name);
            detailsView.setText(extension);
            durationView.setText(duration);

            seekBar.setOnSeekBarChangeListener(this);
            seekBar.setMax(durationSeconds * 1000);

            playButton.setOnClickListener(this);
            if (savedProgress != 0 || autoPlay) {
                playButton.performClick();
            }

            File voicemailFile = new File(getActivity().getFilesDir() + "/voicemail/" + folder + "/" + fileName);
            waveView.setRawData(readFileBytes(voicemailFile));
            waveView.setOnProgressListener(new OnProgressListener() {
                @Override
                public void onProgressChanged(float progress, boolean fromUser) {
                    if (fromUser) {
                        // Converts the waveform's 0–100 percentage into milliseconds of the seek
                        // bar range: 20% of 45000 gives 9000. Storing it in savedProgress makes a
                        // later fresh start begin there too.
                        int position = (int) (seekBar.getMax() * (progress / 100f));
                        savedProgress = position;
                        if (mediaPlayer != null) {
                            mediaPlayer.seekTo(position);
                        }
                    }
                }

                @Override
                public void onStartTracking(float progress) {

                }

                @Override
                public void onStopTracking(float progress) {

                }
            });
        }
    }

    /**
     * Cancels any dialog still showing before creating the next one, so these progress dialogs
     * don't stack.
     */
    private void showProgressDialog(String message) {
        Logger.debug(TAG, "showProgressDialog " + message);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
        progressDialog = new ProgressDialog(getContext(), R.style.MyDialogTheme);
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
    }

    /**
     * Runs once per loaded row, guarded by the seen flag: it sets the flag in memory and then
     * calls removeVoicemailInBackground, which deletes the row with this ID on the disk executor.
     */
    private void markAsRead() {
        if (voicemail != null && !voicemail.isSeen() && viewModel != null) {
            voicemail.setSeen(true);
            viewModel.removeVoicemailInBackground(voicemail.getId());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.verbose(TAG, "onPause called");
        // Subscriber methods stop receiving events here, so a download or delete result posted
        // while paused does not reach this fragment.
        eventBus.unregister(this);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Archive is hidden and disabled for voicemails in the "old" folder; before the row loads
        // folder is null and the item stays visible.
        if (folder != null && folder.equals("old")) {
            menu.findItem(R.id.menu_voicemail_archive).setVisible(false);
            menu.findItem(R.id.menu_voicemail_archive).setEnabled(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.verbose(TAG, "onResume called");
        // Pairs with the unregister in onPause, so the fragment is registered at most once at a
        // time.
        eventBus.register(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Logger.verbose(TAG, "onSaveInstanceState called");
        // The current position is saved when a player exists. Otherwise the position kept at
        // onStop is saved.
        if (mediaPlayer != null) {
            outState.putInt(SAVED_PROGRESS, mediaPlayer.getCurrentPosition());
        } else {
            outState.putInt(SAVED_PROGRESS, savedProgress);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.verbose(TAG, "onStart called");
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.verbose(TAG, "onStop called");
        // Stops the progress loop before releasing the player, because the runnable reads
        // mediaPlayer; the position is kept so the next play or saved state resumes from it.
        handler.removeCallbacks(progressRunnable);
        if (mediaPlayer != null) {
            savedProgress = mediaPlayer.getCurrentPosition();
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        voicemailId = getArguments().getLong("EXTRA_VOICEMAIL_ID");
        if (getActivity() != null) {
            // The view model is scoped to the activity under the key "v" plus the ID, e.g. "v42",
            // so each voicemail page keeps its own instance for as long as the activity lives.
            // Without an activity it stays null and the load, archive, delete and mark-read paths
            // do nothing.
            viewModel = new ViewModelProvider(getActivity()).get("v" + voicemailId, VoicemailViewModel.class);
        }
        // Views are bound here, before onActivityCreated triggers the load that writes into them.
        bindViews(view);
        setupButtons(view);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        Logger.verbose(TAG, "onViewStateResotored called");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Decides in onEvent(VoicemailDelete) whether to remove only this fragment or finish the
        // activity.
        isLandscape = getResources().getBoolean(R.bool.landscape);

        Bundle args = getArguments();
        if (args.containsKey(EXTRA_AUTO_PLAY)) {
            autoPlay = args.getBoolean(EXTRA_AUTO_PLAY);
        }
        // savedProgress is restored before loadVoicemail so that bindVoicemail sees it and resumes
        // playback.
        if (savedInstanceState != null) {
            savedProgress = savedInstanceState.getInt(SAVED_PROGRESS);
        }

        LinearLayout contentView = getView().findViewById(R.id.fragment_voicemail_play_root);
        contentView.setClipToPadding(false);

        loadVoicemail(voicemailId);

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_voicemail_play, menu);
    }

    @Override
    public void onClick(View v) {
        // Toggling the speaker rebuilds the player at its current position with the new audio
        // routing and, if it was paused, pauses the new one again and stops the progress loop.
        // With no player the isPlaying call throws, and the catch resets the controls to the
        // stopped state while the toggle keeps its new selection.
        if (v.getId() == R.id.fragment_voicemail_play_speaker) {
            speakerButton.setSelected(!speakerButton.isSelected());
            try {
                boolean wasPlaying = mediaPlayer.isPlaying();
                playVoicemailFile(mediaPlayer.getCurrentPosition(), speakerButton.isSelected());
                if (!wasPlaying) {
                    mediaPlayer.pause();
                    handler.removeCallbacks(progressRunnable);
                }
            } catch (Exception e) {
                e.printStackTrace();
                handler.removeCallbacks(progressRunnable);
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                playButton.setSelected(false);
                playButton.setLabel(getString(R.string.play));
                elapsedView.setText("00:00");
            }
        } else if (v.getId() == R.id.fragment_voicemail_play_call) {
            // Starts an outgoing call to the voicemail's sender number and name.
            startActivity(OngoingCallActivity.createMakeCallIntent(getContext(), callNumber, callerName, false));
        } else if (v.getId() == R.id.fragment_voicemail_play_playBtn) {
            // Mark the voicemail as read
            markAsRead();

            // Start/stop media player
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                // Pausing keeps the player, so the next click resumes from the same position.
                mediaPlayer.pause();
                playButton.setSelected(false);
                playButton.setLabel(getString(R.string.play));
                handler.removeCallbacks(progressRunnable);
            } else {
                // A paused player is resumed in place; returning skips the file check and a fresh
                // start.
                if (mediaPlayer != null) {
                    mediaPlayer.start();
                    playButton.setSelected(true);
                    playButton.setLabel(getString(R.string.pause));
                    handler.post(progressRunnable);
                    return;
                }

                // start a new mediaPlayer if the voicemail file exists, o/w download it first
                File voicemailFile = new File(getActivity().getFilesDir() + "/voicemail/" + folder + "/" + fileName);
                Logger.debug(TAG, "voicemail file at " + voicemailFile.getAbsolutePath() + " exists: " + voicemailFile.exists());
                // Playback starts at savedProgress, which is 0 unless a position was kept by
                // onStop or saved state or set by a waveform drag.
                if (voicemailFile.exists()) {
                    try {
                        playVoicemailFile(savedProgress, speakerButton.isSelected());
                        playButton.setSelected(true);
                        playButton.setLabel(getString(R.string.pause));
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (mediaPlayer != null) {
                            mediaPlayer.release();
                            mediaPlayer = null;
                        }
                    }
                } else {
                    // The file arrives through onEvent(VoicemailFile), which presses play again
                    // once the name matches this fragment's file.
                    downloadVoicemailFile();
                }
            }
        }
    }

    /**
     * Resets the controls and waveform to the start and releases the finished player, so the next
     * click builds a new one from savedProgress.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        handler.removeCallbacks(progressRunnable);
        playButton.setSelected(false);
        playButton.setLabel(getString(R.string.play));
        seekBar.setProgress(0);
        elapsedView.setText("00:00");
        mp.reset();
        mp.release();
        mediaPlayer = null;
        waveView.setProgress(0f);
    }

    /**
     * The seek bar works in milliseconds. With no player any change, including the user's drag, is
     * snapped back to 0; with a player only user changes seek, so the runnable's own setProgress
     * calls don't cause seeks.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        MediaPlayer mp = mediaPlayer;
        if (mp == null) {
            seekBar.setProgress(0);
        } else if (fromUser && mp != null) {
            mp.seekTo(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Every registered fragment gets this event. A pending cancel swallows it once; otherwise the
     * download dialog closes and an error is shown as a toast. On success, play is pressed only
     * when the file name matches this fragment's, and the waveform is revealed and reloaded from
     * the now-local file.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.VoicemailFile event) {
        Logger.debug(TAG, "onEvent VoicemailFileEvent: " + event.toString());
        if (downloadCancelled) {
            downloadCancelled = false;
            return;
        }

        if (downloadDialog != null && downloadDialog.isShowing()) {
            downloadDialog.dismiss();
        }
        if (event.getError() != null) {
            Toast.makeText(getContext(), event.getError(), Toast.LENGTH_SHORT).show();
        } else {
            if (event.getFileName().equals(fileName)) {
                playButton.performClick();
            }

            waveformWrapper.setVisibility(View.VISIBLE);
            File voicemailFile = new File(getActivity().getFilesDir() + "/voicemail/" + folder + "/" + fileName);
            waveView.setRawData(readFileBytes(voicemailFile));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layout = R.layout.fragment_voicemail_play_new;
        return inflater.inflate(layout, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.verbose(TAG, "onDestroy called");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.verbose(TAG, "onDetach called");
    }

    /**
     * Returns false for items this fragment doesn't own, so the host can handle them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_voicemail_archive:
                archiveVoicemail();
                return true;
            case R.id.menu_voicemail_delete:
                deleteVoicemail();
                return true;
        }
        return false;
    }

    /**
     * On success the rows named in the event are deleted locally through the view model before
     * leaving the screen; on failure the progress dialog is closed and the server's message shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.VoicemailDelete event) {
        Logger.debug(TAG, "onEvent " + event);
        dismissProgressDialog();
        if (event.successful) {
            Toast.makeText(getContext(), R.string.message_deleted, Toast.LENGTH_SHORT).show();
            if (viewModel != null) {
                viewModel.deleteVoicemails(event.voicemailIds);
            }
            // In landscape only this fragment is removed by a transaction. Otherwise
            // getActivity().finish() is called.
            if (isLandscape) {
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.remove(this);
                transaction.commit();
            } else {
                getActivity().finish();
            }
        } else {
            Toast.makeText(getContext(), event.errorMessage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * On success the rows are marked seen locally and the activity finishes, both only when a view
     * model exists; on failure the error message is shown. Unlike delete, landscape is not treated
     * separately.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.VoicemailArchive event) {
        Logger.debug(TAG, "onEvent " + event);
        dismissProgressDialog();
        if (event.successful) {
            Toast.makeText(getContext(), R.string.message_archived, Toast.LENGTH_SHORT).show();
            if (viewModel != null) {
                viewModel.archiveVoicemails(event.voicemailIds);
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        } else {
            Toast.makeText(getContext(), event.errorMessage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs every 100 ms while posted: it moves the seek bar and elapsed label to the player's
     * position and converts it into a 0–100 percentage for the waveform. Example: 9000 ms of a
     * 45000 ms range gives 20. A zero max gives NaN for position 0 or infinity otherwise, which
     * the clamps turn into 0 and 100.
     */
    class ProgressUpdater implements Runnable {
        @Override
        public void run() {
            seekBar.setProgress(mediaPlayer.getCurrentPosition());
            // Reposting before the rest of the update keeps the loop going; only removeCallbacks
            // stops it.
            handler.postDelayed(progressRunnable, 100);
            elapsedView.setText(TimeFormatUtils.formatTimeMinutes(mediaPlayer.getCurrentPosition()));
            double percent = (double) seekBar.getMax();
            double diff = (double) mediaPlayer.getCurrentPosition() / percent;
            double progress = diff * 100;
            if (progress > 100) {
                progress = 100;
            }
            if (progress < 0 || Double.isNaN(progress)) {
                progress = 0;
            }
            waveView.setProgress((float) progress);
        }
    }

}
