/*
 * Shows an in-call keypad for one call and sends pressed digits as DTMF through the app's
 * PwService. Digits are queued, and a single DtmfSender runnable is rescheduled on each press. As
 * a result, a burst of keys is sent together once the configured delay passes without another
 * press. The screen registers as a call state listener while it exists and closes itself when its
 * call reaches invite state 6.
 */
package com.zenvavan.glocomgo.ui.phone.call;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.PwService;
import com.zenvavan.glocomgo.ui.widgets.Dialpad;
import com.zenvavan.glocomgo.ui.widgets.KeypadButton;
import com.zenvavan.glocomgo.utils.Logger;
import com.telcoswitch.callswitchcommunicator6.R;

import java.util.concurrent.CopyOnWriteArrayList;

import org.pjsip.call.CallInfo;
import org.pjsip.utils.PjSipException;

public class CallKeypadActivity extends AppCompatActivity implements PwService.CallStateListener {

    public static final String TAG = CallKeypadActivity.class.getSimpleName();

    /**
     * Callers pass the ID of the call that receives the DTMF and whose end closes the screen.
     */
    public static void start(Context context, int callId) {
        Intent starter = new Intent(context, CallKeypadActivity.class);
        starter.putExtra("EXTRA_CALL_ID", callId);
        context.startActivity(starter);
    }

    /**
     * Queued digits in press order, sent and then cleared by DtmfSender.
     */
    private CopyOnWriteArrayList<String> pendingKeys;
    private Handler handler;
    private DtmfSender dtmfSender;
    private int dtmfDelay;

    private int callId;

    public CallKeypadActivity() {
        dtmfSender = new DtmfSender();
        // The handler is created together with the activity on the main thread, so DtmfSender runs
        // on the same thread that queues digits.
        handler = new Handler();
        pendingKeys = new CopyOnWriteArrayList<>();
        // Stays -1 when the starting intent carries no call ID.
        callId = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Passing 0 for both animations closes the screen without a transition.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        callId = getIntent().getIntExtra("EXTRA_CALL_ID", -1);
        // DTMF_DELAY is in seconds and defaults to 0.
        dtmfDelay = App.getInstance().prefs.getInt("DTMF_DELAY", 0);

        setContentView(R.layout.activity_call_keypad);

        KeypadButton dialer = findViewById(R.id.dialer_1);
        dialer.findViewById(R.id.view_keypad_button_icon).setVisibility(View.GONE);

        findViewById(R.id.activity_call_keypad_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(0, 0);
            }
        });

        Dialpad keypad = findViewById(R.id.activity_call_keypad);
        keypad.setBackgroundColor(Color.TRANSPARENT);
        keypad.setNumberTextColor(Color.WHITE);
        keypad.setCallButtonShown(false);
        keypad.setDelButtonIcon(R.drawable.sht_ic_backspace_white);
        // Only digits matter here; the call, voicemail, SMS and add-number callbacks do nothing.
        keypad.setDialpadListener(new Dialpad.DialpadListener() {
            @Override
            public void onCallRequested(String number, boolean viaSim1) {
                return;
            }

            @Override
            public void onVoicemailRequested() {
                return;
            }

            @Override
            public void onSendSmsRequested(String number) {
                return;
            }

            @Override
            public void onAddNumberRequested(String number) {
                return;
            }

            @Override
            public void onDigitPressed(String c) {
                pendingKeys.add(c);

                // keys are sent together once no further key was pressed for the DTMF delay
                handler.removeCallbacks(dtmfSender);
                // Example: a DTMF_DELAY of 2 gives 2000 ms, so pressing 1 and then 2 within that
                // time sends both 2000 ms after the 2. With 0, the sender runs on the next pass of
                // the message loop.
                handler.postDelayed(dtmfSender, dtmfDelay * 1000);
            }
        });

        // Without a running service no listener is registered, so the screen will not close on its
        // own when the call ends.
        if (App.getInstance().pwService != null) {
            App.getInstance().pwService.registerCallStateListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (App.getInstance().pwService != null) {
            App.getInstance().pwService.unregisterCallStateListener(this);
        }
    }

    @Override
    public void onCallInfo(CallInfo remote) {
        Logger.log(TAG, "onCallStateChanged " + remote);
        if (callId == remote.getId() && remote.getInvState() == 6) { // DISCONNECTED
            finish();
            overridePendingTransition(0, 0);
        }

    }


    private class DtmfSender implements Runnable {

        @Override
        public void run() {
            Logger.log(TAG, "dtmf keys to send: " + pendingKeys);
            for (String key : pendingKeys) {
                Logger.log(TAG, "sending key: " + key);
                try {
                    // A failure on one key is printed, and the loop continues with the remaining
                    // keys.
                    App.getInstance().pwService.sendDtmf(callId, key);
                } catch (PjSipException e) {
                    e.printStackTrace();
                }
            }

            // Clearing after the loop empties the queue for the next burst.
            pendingKeys.clear();
        }
    }
}
