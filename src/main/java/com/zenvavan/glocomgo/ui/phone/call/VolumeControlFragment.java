/*
 * Shows a dialog with speaker and microphone seek bars. Each bar runs from 0 to 100 and maps
 * linearly to a level from 0.0 to 2.0, stored as the SPEAKER_LEVEL and MIC_LEVEL float
 * preferences. When the view is created, the saved levels, defaulting to 1.0, position the bars.
 * When a touch ends, the touched bar's level is sent to the SIP service and saved.
 */
package com.zenvavan.glocomgo.ui.phone.call;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.fragment.app.DialogFragment;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.utils.Logger;
import com.telcoswitch.callswitchcommunicator6.R;

import org.pjsip.utils.PjSipException;

public class VolumeControlFragment extends DialogFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    static String TAG = VolumeControlFragment.class.getSimpleName();
    private SeekBar speakerSeekBar, micSeekBar;
    /**
     * Written by every progress change from either bar; the level that gets applied is read from
     * the touched bar instead.
     */
    public int currentLevel = 100;
    /**
     * Set from the application context in onCreate; onViewCreated and onStopTrackingTouch both
     * depend on it.
     */
    App app;


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger.debug(TAG, "onViewCreated");
        getDialog().setTitle(R.string.volume_control);
        speakerSeekBar.setMax(100);
        micSeekBar.setMax(100);

        // The listeners are attached before setProgress below, so the initial positioning also
        // passes through onProgressChanged.
        speakerSeekBar.setOnSeekBarChangeListener(this);
        micSeekBar.setOnSeekBarChangeListener(this);

        float speakerLevel = app.preferences.getFloat("SPEAKER_LEVEL", 1.0f);
        float micLevel = app.preferences.getFloat("MIC_LEVEL", 1.0f);

        // Maps a saved level back onto the bar: 1.0 gives 50 and 1.5 gives 75. The cast truncates
        // any fraction.
        speakerSeekBar.setProgress((int) (speakerLevel / 2.0f * 100));
        micSeekBar.setProgress((int) (micLevel / 2.0f * 100));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug(TAG, "onCreate");
        app = (App) getContext().getApplicationContext();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fragment_in_call_volume_control_ok) {
            getDialog().dismiss();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        Logger.debug(TAG, "onProgressChanged");
        // One shared value for both bars. It holds the last progress from either one; the level
        // applied when the touch ends is read from the touched bar itself.
        currentLevel = i;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        Logger.debug(TAG, "onStopTrackingTouch");

        // The inverse mapping: progress 75 gives 1.5 and 100 gives 2.0.
        float level = (float) seekBar.getProgress() / 100.0f * 2.0f;

        Logger.debug(TAG, "level=" + level);

        try {
            // The level is saved only after the service call returns. If it throws, the stored
            // preference keeps its previous value.
            if (seekBar.getId() == R.id.fragment_in_call_volume_control_speaker) {
                app.pwService.adjustSpeakerLevel(level);
                App.getInstance().preferences.edit().putFloat("SPEAKER_LEVEL", level).apply();
            }

            if (seekBar.getId() == R.id.fragment_in_call_volume_control_mic) {
                app.pwService.adjustMicLevel(level);
                App.getInstance().preferences.edit().putFloat("MIC_LEVEL", level).apply();
            }

        } catch (PjSipException e) {
            Logger.warn(TAG, "Error adjusting volume: "+e.getMessage());
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug(TAG, "onCreateView");
        View volumeControlFragmentLayout = inflater.inflate(R.layout.fragment_in_call_volume_control, container, false);
        // onCreateView runs before onViewCreated, so both bars exist by the time they are
        // configured.
        speakerSeekBar = (SeekBar) volumeControlFragmentLayout.findViewById(R.id.fragment_in_call_volume_control_speaker);
        micSeekBar = (SeekBar) volumeControlFragmentLayout.findViewById(R.id.fragment_in_call_volume_control_mic);
        volumeControlFragmentLayout.findViewById(R.id.fragment_in_call_volume_control_ok).setOnClickListener(this);

        return volumeControlFragmentLayout;
    }
}
