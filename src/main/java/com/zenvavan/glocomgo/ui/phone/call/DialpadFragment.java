/*
 * Provides an in-call dialpad dialog that sends DTMF tones for the call id given in its arguments.
 * Each key press is added to pendingKeys and restarts one delayed DtmfSender on the handler. Keys
 * typed within the delay are therefore sent together once typing pauses. The delay is the
 * DTMF_DELAY preference in seconds, read in onCreate with a default of 0. The other dialpad
 * callbacks are left empty.
 */
package com.zenvavan.glocomgo.ui.phone.call;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.ui.widgets.Dialpad;
import com.zenvavan.glocomgo.utils.AppUtils;
import com.zenvavan.glocomgo.utils.Logger;
import com.telcoswitch.callswitchcommunicator6.R;

import java.util.concurrent.CopyOnWriteArrayList;

import org.pjsip.utils.PjSipException;

public class DialpadFragment extends DialogFragment implements View.OnClickListener, Dialpad.DialpadListener {
    static String TAG = DialpadFragment.class.getSimpleName();
    private Dialpad dialpad;
    private int callId = -1;
    private int dtmfDelay;
    /**
     * Created with the fragment, so it posts to the looper of the thread that constructs it.
     */
    private Handler handler = new Handler();
    /**
     * A single shared Runnable, so removeCallbacks in onDigitPressed can cancel a pending send
     * before scheduling a new one.
     */
    private DtmfSender dtmfSender = new DtmfSender();
    /**
     * List of keys scheduled to be sent
     */
    private CopyOnWriteArrayList<String> pendingKeys = new CopyOnWriteArrayList<>();

    @Override
    public void onResume() {
        // Fixes the dialog at 300 by 410 dp, converted to pixels for this screen.
        getDialog().getWindow().setLayout(AppUtils.dpToPx(300), AppUtils.dpToPx(410));
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger.debug(TAG, "onViewCreated");
        getDialog().setTitle(null);
    }

    @Override
    public void onDigitPressed(String key) {
        // Debounces the send. With a 2-second delay and keys 1, 2 and 3 pressed a second apart,
        // each press cancels the previous schedule. One send of 1, 2, 3 then runs two seconds
        // after the 3. With a delay of 0, each key is still posted through the handler rather than
        // sent inline.
        pendingKeys.add(key);
        handler.removeCallbacks(dtmfSender);
        handler.postDelayed(dtmfSender, dtmfDelay * 1000);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug(TAG, "onCreate");
        dtmfDelay = App.getInstance().preferences.getInt("DTMF_DELAY", 0);
        // Requires arguments to be set; a missing key reads as 0, not -1.
        callId = getArguments().getInt("EXTRA_CALL_ID");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fragment_in_call_volume_control_ok) {
            getDialog().dismiss();
        }
    }

    @Override
    public void onCallRequested(String number, boolean useVideo) {

    }

    @Override
    public void onClearRequested() {

    }

    @Override
    public void onSendSmsRequested(String number) {

    }

    @Override
    public void onAddNumberRequested(String number) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug(TAG, "onCreateView");
        View dialpadFragmentLayout = inflater.inflate(R.layout.fragment_in_call_dialpad, container, false);
        dialpad = dialpadFragmentLayout.findViewById(R.id.fragment_in_call_dialpad);
        dialpad.setDialpadListener(this);
        dialpad.setTonesEnabled(App.getInstance().preferences.getBoolean("DIALPAD_TONES", true));
        dialpadFragmentLayout.findViewById(R.id.fragment_in_call_dialpad_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // The close button is hidden, so its dismiss listener above takes effect only if the
        // button is made visible.
        dialpadFragmentLayout.findViewById(R.id.fragment_in_call_dialpad_close).setVisibility(View.GONE);

        getDialog().getWindow().requestFeature(STYLE_NO_TITLE);

        return dialpadFragmentLayout;
    }

    /**
     * Sends every pending key in order through the SIP service. A failure on one key is printed
     * and the remaining keys are still sent. The list is emptied afterwards, so each scheduled
     * batch is sent once.
     */
    private class DtmfSender implements Runnable {

        @Override
        public void run() {
            Logger.debug(TAG, "dtmf keys to send: " + pendingKeys);
            for (String key : pendingKeys) {
                Logger.debug(TAG, "sending key: " + key);
                try {
                    App.getInstance().pwService.sendDtmf(callId, key);
                } catch (PjSipException e) {
                    e.printStackTrace();
                }
            }
            pendingKeys.clear();
        }
    }
}
