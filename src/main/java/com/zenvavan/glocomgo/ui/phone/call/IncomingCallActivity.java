/*
 * Full-screen incoming-call screen for one call id taken from the launch intent. onCreate sets
 * lock-screen window flags and binds PwService. On connection it registers for call-state updates,
 * checks that the call still exists and is not disconnected, starts a ring or an in-call tone,
 * fills in the caller UI, and then handles an auto-answer extra. Answering opens
 * OngoingCallActivity, and rejecting hangs up. The screen closes when the call reaches invite
 * state 5 or 6, when the service disconnects, or when call info is missing. onDestroy stops the
 * ring, unregisters and unbinds.
 */
package com.zenvavan.glocomgo.ui.phone.call;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.models.CallerDisplay;
import com.zenvavan.glocomgo.pw.PwService;
import com.zenvavan.glocomgo.sip.service.CallAudioController;
import com.zenvavan.glocomgo.ui.widgets.ContactIconView;
import com.zenvavan.glocomgo.utils.AppUtils;
import com.zenvavan.glocomgo.utils.Logger;
import com.telcoswitch.callswitchcommunicator6.R;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.pjsip.call.CallInfo;
import org.pjsip.utils.PjSipException;

public class IncomingCallActivity extends AppCompatActivity implements View.OnClickListener, PwService.CallStateListener
{
    private static final String TAG = IncomingCallActivity.class.getSimpleName();
    /**
     * Stays -1 when the launch intent has no EXTRA_CALL_ID.
     */
    private int callId = -1;

    View answerButton;
    View rejectButton;
    TextView callerNameView;
    TextView callNumberView;
    ContactIconView avatarView;

    /**
     * Non-null only between onServiceConnected and onServiceDisconnected. The answer branch
     * returns early while it is null.
     */
    private PwService pwService;
    private PwServiceConnection serviceConnection;
    /**
     * Records whether bindService succeeded, so onDestroy unbinds only a binding that exists.
     */
    private boolean bound;

    // Method to handle intents or incoming actions
    private void handleIntent(Intent intent)
    {
        Logger.log(TAG, "handleIntent");
        // The mere presence of the extra answers through the normal click path. Click listeners
        // are attached only in initializeUi, so before the service connects this performClick does
        // nothing.
        if (intent.hasExtra("EXTRA_HANDSET_ONHOOK"))
        {
            answerButton.performClick();
        }
    }

    // Method to handle the service connection when PwService is connected
    private void handlePwServiceConnected()
    {
        Logger.log(TAG, "handlePwServiceConnected");

        // Registered before the call info is read, so a state change after the read still reaches
        // onCallInfo.
        pwService.registerCallStateListener(this);

        CallInfo callInfo;
        try {
            callInfo = pwService.getCallInfo(callId);
            if (callInfo == null)
            {
                this.finish();
                return;
            }
            // Invite state 6: the call is already disconnected
            if (callInfo.getInvState() == 6)
            {
                this.finish();
                return;
            }
            // Rings only when the service holds exactly this one call and isPhoneCallActive is
            // false. A second call arriving during another one gets playInCallTone(1) instead.
            if(pwService.getCallCount()==1&&pwService.isPhoneCallActive()==false){
                // Start ringing if this is the first incoming call
                CallAudioController.getInstance(this).startRing("");
            } else {
                // Play an in-call tone for other cases
                CallAudioController.getInstance(this).playInCallTone(1);
            }
            initializeUi(callInfo);
        } catch (PjSipException e) {
            e.printStackTrace();
            this.finish();
            return;
        }
        // Runs after initializeUi so the answer button already has its listener when an
        // auto-answer extra is present.
        handleIntent(getIntent());
    }

    /**
     * NEW_TASK lets a non-activity context start this screen. SINGLE_TOP with CLEAR_TOP reuses a
     * running instance, so a repeat launch arrives in onNewIntent, where callId is not re-read.
     */
    public static Intent createIntent(Context context, int callId) {
        Intent intent = new Intent(context, IncomingCallActivity.class);
        intent.putExtra("EXTRA_CALL_ID", callId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    protected void attachBaseContext(Context newBase)
    {
        // Wraps the base context so ViewPump interceptors apply to every view this activity
        // inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onClick(View v)
    {
        // Stop the ringtone and unfocus the call audio controller.
        CallAudioController.getInstance(this).stopRingAndUnfocus();;
        // Answer call button
        if (v.getId() == R.id.activity_incoming_call_answer)
        {
            if (pwService == null) {
                return;
            }
            // The ring has already been stopped at the top of onClick, so refusing here leaves the
            // call unanswered and silent.
            if (pwService.isPhoneCallActive())
            {
                Toast.makeText(this, R.string.action_unavailable_while_phone_call, Toast.LENGTH_SHORT).show();
                return;
            }

            App.getInstance().acquireWakeLocks();

            try
            {
                // Order matters: service state change, answer, open the ongoing-call screen, then
                // finish. If answerCall throws, the ongoing screen is not opened and this screen
                // stays until its dialog is dismissed.
                PwService.moveToStartedState(this);
                pwService.answerCall(callId);
                startActivity(OngoingCallActivity.createShowCallIntent(this, callId));
                finish();
            } catch (PjSipException e) {
                e.printStackTrace();

                AppUtils.showAlertDialog(this, getResources().getString(R.string.error),
                        getResources().getString(R.string.error_answering_call)+e.getMessage());

                // The OK button stops the ring again and closes this screen.
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
                builder.setTitle(R.string.error);
                builder.setMessage(getResources().getString(R.string.error_answering_call)+e.getMessage());
                builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        CallAudioController.getInstance(IncomingCallActivity.this).stopRingAndUnfocus();
                        finish();
                    }
                });
                builder.show();
            }
        }
        // Handle reject call button
        if (v.getId() == R.id.activity_incoming_call_reject)
        {
            try
            {
                // On success the screen closes at once. On failure it stays open behind an error
                // dialog until OK is tapped.
                pwService.hangupCall(callId);
                finish();
            } catch (PjSipException e) {
                e.printStackTrace();
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
                builder.setTitle(R.string.error);
                builder.setMessage(getString(R.string.error_hanging_up_, e.getMessage()));
                builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        CallAudioController.getInstance(IncomingCallActivity.this).stopRingAndUnfocus();
                        finish();
                    }
                });
                builder.show();
            }
        }
    }

    // Lifecycle methods for the activity
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Set the window flags to be displayed over the lock screen and keep the screen on
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // Obtain a new WakeLock instance
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // With reference counting off, one release() frees the lock no matter how many acquire()
        // calls came before.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE, getApplicationContext().getPackageName() + ".onIncomingCall");
        wl.setReferenceCounted(false);

        App app = (App) getApplicationContext();

        callId = getIntent().getIntExtra("EXTRA_CALL_ID", -1);

        // Set the content view to the incoming call activity layout
        setContentView(R.layout.activity_incoming_call);
        setSupportActionBar(findViewById(R.id.activity_module_toolbar));
        answerButton = findViewById(R.id.activity_incoming_call_answer);
        rejectButton = findViewById(R.id.activity_incoming_call_reject);
        callerNameView = findViewById(R.id.activity_incoming_call_caller);
        callNumberView = findViewById(R.id.activity_incoming_call_number);
        avatarView = findViewById(R.id.activity_incoming_call_avatar);

        serviceConnection = new PwServiceConnection();
        // BIND_AUTO_CREATE creates the service if it is not running. If this returns false,
        // onServiceConnected never fires and the screen shows no caller details.
        bound = bindService(new Intent(this, PwService.class), serviceConnection, Context.BIND_AUTO_CREATE);

        // Paired with the unregister in onDestroy. String events are delivered on the main thread.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Logger.log(TAG, "onDestroy");
        EventBus.getDefault().unregister(this);

        // Stop the ringtone and unfocus the call audio controller.
        CallAudioController.getInstance(this).stopRingAndUnfocus();;

        // pwService is non-null only between connect and disconnect. After onServiceDisconnected,
        // unregistering is skipped; the binding is released whenever bindService succeeded.
        if (pwService != null)
        {
            pwService.unregisterCallStateListener(this);
        }
        if (bound)
        {
            bound = false;
            unbindService(serviceConnection);
        }
    }

    // EventBus listener for events posted
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(String msg){
        Logger.log(TAG, "onEvent " + msg);
        // Only CALL_STATE_RINGING does anything (it silences this ring). The other listed strings
        // and any unknown string are ignored.
        switch (msg)
        {
            case "CALL_STATE_RINGING":
                CallAudioController.getInstance(this).stopRingAndUnfocus();
                break;
            case "CALL_STATE_OFFHOOK":
                break;
            case "CALL_STATE_IDLE":
                break;
        }
    }

    // Handle volume key events to stop the ringtone
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        Logger.log(TAG, "onKeyDown: ");
        // Both volume keys are consumed, so they never change the volume on this screen. Only
        // volume down also silences the ring.
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                Logger.log(TAG, "onKeyDown: KEYCODE_VOLUME_DOWN");
                CallAudioController.getInstance(
                        IncomingCallActivity.this.getBaseContext()
                ).stopRingAndUnfocus();
                Logger.log(TAG, "onKeyDown: KEYCODE_VOLUME_UP");
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    // Lifecycle methods for activity resume, pause, start, and stop
    @Override
    public void onNewIntent(Intent intent)
    {
        // Only the auto-answer extra is looked at. The call id in the new intent is ignored.
        super.onNewIntent(intent);
        Logger.log(TAG, "onNewIntent");
        handleIntent(intent);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Logger.log(TAG, "onStart");
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        Logger.log(TAG, "onStop");
    }

    void initializeUi(CallInfo ci)
    {
        Logger.log(TAG, "initializeUi");

        // Set the caller name and number based on the CallInfo
        CallerDisplay callerDisplay = new CallerDisplay(ci);

        // CallerDisplay derives the name, the number and the avatar lookup number from the call
        // info. The name also supplies the avatar's fallback letter.
        callerNameView.setText(callerDisplay.getDisplayName());
        callNumberView.setText(callerDisplay.getNumber());
        avatarView.setLetter(callerDisplay.getDisplayName());

        // If the caller's name is the same as the phone number, hide the number label
        if (Objects.equals(callerDisplay.getDisplayName(), callerDisplay.getNumber())) {
            callNumberView.setVisibility(View.GONE);
        }

        // If the caller's number is available, set it as the avatar URI
        if (callerDisplay.getDisplayNumber() != null) {
            // The avatar is reset before the new URI is set, so an earlier image does not carry
            // over.
            avatarView.resetAvatar();
            avatarView.setUri(callerDisplay.getDisplayNumber());
        }

        // Set click listeners for the answer and reject buttons
        answerButton.setOnClickListener(this);
        rejectButton.setOnClickListener(this);
    }

    @Override
    public void onCallInfo(CallInfo callInfo)
    {
        Logger.log(TAG, "onCallStateChanged " + callInfo);
        // The service reports every call, so updates for other call ids are dropped.
        if (callId != callInfo.getId())
        {
            return;
        }

        if (pwService == null)
        {
            finish();
            return;
        }
        int callState = callInfo.getInvState();
        // Invite states 5 (confirmed) and 6 (disconnected) end the incoming call screen
        if (callState == 5 ||
            callState == 6)
        {
            CallAudioController.getInstance(this).stopRingAndUnfocus();;
            // Skips a second finish() when a later state update arrives after the screen is
            // already closing.
            if (!this.isFinishing())
            {
                this.finish();
            }
        }
    }

    // ServiceConnection implementation for PwService
    private class PwServiceConnection implements ServiceConnection
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            Logger.log(TAG, "onServiceConnected " + className.getClassName());
            // The cast needs PwService's LocalBinder, meaning the service runs in this process.
            pwService = ((PwService.LocalBinder) service).getService();
            handlePwServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            Logger.log(TAG, "onServiceDisconnected " + className.getClassName());
            pwService = null;
            // Without the service the screen cannot answer or reject, so it closes.
            finish();
        }
    }
}
