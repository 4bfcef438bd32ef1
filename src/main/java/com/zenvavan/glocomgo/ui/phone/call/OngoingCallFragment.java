/*
 * Runs the in-call screen for one SIP call. The fragment reads the call id from its arguments,
 * fetches that call's CallInfo from App.getInstance().pwService, and renders the caller, the call
 * timer, the encryption badge and the recording bar. Clicks on the call buttons go through
 * onClick, which re-reads the call and then either calls pwService directly (hang up, hold,
 * reinvite, DTMF) or posts PwEvents on the EventBus (switch device, add participants, recording
 * state). Incoming updates arrive through onCallStateChanged, onCallUpdated,
 * onRecordingStateUpdated and onPhoneCallStateChanged. The callId field is the shared key across
 * all of these, and a value of -1 means the call is gone.
 */
package com.zenvavan.glocomgo.ui.phone.call;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.events.IpChangeEvent;
import com.zenvavan.glocomgo.bus.events.NetworkStateEvent;
import com.zenvavan.glocomgo.events.SetBluetoothOn;
import com.zenvavan.glocomgo.models.CallerDisplay;
import com.zenvavan.glocomgo.pw.events.CallUpdatedEvent;
import com.zenvavan.glocomgo.pw.model.Call;
import com.zenvavan.glocomgo.pw.model.Conference;
import com.zenvavan.glocomgo.pw.model.PbxwareConfig;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.roomdb.Extension;
import com.zenvavan.glocomgo.service.NotificationHelper;
import com.zenvavan.glocomgo.sip.service.CallAudioController;
import com.zenvavan.glocomgo.ui.chat.menu.ContextMenuDialogFragment;
import com.zenvavan.glocomgo.ui.chat.menu.ContextMenuItem;
import com.zenvavan.glocomgo.ui.chat.menu.ContextMenuTitleFactory;
import com.zenvavan.glocomgo.ui.chat.options.adapter.CallOptionAdapter;
import com.zenvavan.glocomgo.ui.chat.options.adapter.DeviceSwitchAdapter;
import com.zenvavan.glocomgo.ui.contacts.Contact;
import com.zenvavan.glocomgo.ui.main.PhoneNumber;
import com.zenvavan.glocomgo.ui.main.PickContactsActivity;
import com.zenvavan.glocomgo.ui.settings.countryphonecallback.CallbackNumber;
import com.zenvavan.glocomgo.ui.widgets.Dialpad;
import com.zenvavan.glocomgo.ui.widgets.IconButton;
import com.zenvavan.glocomgo.utils.AppUtils;
import com.zenvavan.glocomgo.utils.GlideUtils;
import com.zenvavan.glocomgo.utils.Logger;
import com.zenvavan.glocomgo.utils.PermissionUtils;
import com.bumptech.glide.request.RequestOptions;
import com.telcoswitch.callswitchcommunicator6.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.pjsip.call.CallInfo;
import org.pjsip.media.SrtpInfo;
import org.pjsip.utils.PjSipException;

/**
 * Serves four roles at once: the view click listener, the dialpad listener (only onDigitPressed
 * does any work), a receiver of recording results and errors, and a receiver of pause, resume and
 * stop requests from CallRecordingView. Views are bound in onCreateView, and onActivityCreated
 * wires them up. Every handler therefore assumes those two callbacks have already run.
 */
public class OngoingCallFragment extends Fragment
        implements View.OnClickListener, Dialpad.DialpadListener, OngoingCallActivity.CallRecordingListener, CallRecordingView.CallRecordingControlListener {

    /**
     * Used as the log tag. It is also the fragment-manager tag under which both context-menu
     * dialogs are shown.
     */
    public static final String TAG = OngoingCallFragment.class.getSimpleName();

    /**
     * Set in onAttach only when the context is an Activity, and cleared in onDetach. The
     * permission checks and the "don't ask again" flag read it, so they need the fragment to be
     * attached.
     */
    private Activity activity;
    /**
     * Holds the latest CallInfo snapshot. onResume, onRecordingStateUpdated, onCallUpdated and
     * onPhoneCallStateChanged refresh it. If getCallInfo throws, the earlier value stays in place.
     * onClick declares a local variable with the same name that hides this field.
     */
    private CallInfo currentCall;

    protected ImageView avatarView;
    protected Chronometer timer;

    protected TextView nameView;
    protected TextView extView;

    /**
     * These are bound in onCreateView. Invite, options and hold are switched on and off together
     * by enableCallControls and disableCallControls, so they stay disabled until the call reaches
     * the confirmed state.
     */
    protected View muteButton;
    protected View holdButton;
    protected View inviteButton;
    protected View keypadButton;
    protected View optionsButton;
    protected View hangupButton;
    /**
     * Starts out as a speaker toggle. Once setupBluetooth finds a connected device, it turns into
     * an audio-route picker: its click listener is replaced, and it shows route icons instead of a
     * selected state.
     */
    protected IconButton speakerButton;

    /**
     * Shown, paused, resumed or hidden only through setRecordingState. onRecordingError resets it
     * for one particular status code.
     */
    private CallRecordingView recordingView;
    private View encryptionView;
    /**
     * Created in onActivityCreated. onPause removes pendingRunnable from it and sets both fields
     * to null, so nothing posted through this pair can run after the fragment pauses.
     */
    private Handler callbackHandler;
    private Runnable pendingRunnable;

    /**
     * When true, a 603 or 404 status still shows its toast, but onCallStateChanged leaves the
     * activity open.
     */
    private boolean suppressFinish;

    /**
     * Flipped by the Bluetooth item in the more-options menu and posted as SetBluetoothOn. It
     * starts as false, so the first tap asks for Bluetooth on.
     */
    private boolean btEnabled;

    /**
     * Found on the first invite click by looking up the normalized remote number in the uid
     * lookup. After that it is reused, and both AddToCall events in onActivityResult are addressed
     * to it.
     */
    private String remoteCallId;

    /**
     * Hidden when created. onNetworkStateChanged shows it with a waiting-for-network text while
     * the network is down.
     */
    private TextView networkChangeInfo;
    /**
     * Makes hang-up a two-stage action. The first press ends this call and sets the flag. A second
     * press while it is still set ends all calls and closes the screen.
     */
    private boolean forceHangup;
    /**
     * The DTMF debounce delay in seconds, read from the DTMF_DELAY preference with a default of 0.
     * onDigitPressed multiplies it by 1000 before passing it to postDelayed.
     */
    private int dtmfDelay;

    /**
     * These are keys waiting for the debounced DTMF send. The copy-on-write list lets DtmfSender
     * iterate over a snapshot while onDigitPressed keeps appending.
     */
    CopyOnWriteArrayList<String> pendingDtmf = new CopyOnWriteArrayList<>();
    /**
     * One shared Runnable instance, so removeCallbacks in onDigitPressed can cancel the pending
     * send and restart the wait.
     */
    DtmfSender dtmfSender = new DtmfSender();
    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that builds
     * the fragment.
     */
    Handler dtmfHandler = new Handler();

    /**
     * Local copies of the audio state. The mute case in onClick toggles muted and the speaker case
     * toggles speakerOn. updateCallUi resyncs speakerOn from CallAudioController, and the delayed
     * refresh in onResume resyncs muted from the mute button.
     */
    boolean muted = false;
    boolean speakerOn = false;
    /**
     * The SIP stack's numeric call id. It comes from the arguments in onActivityCreated, is
     * updated by updateCallUi, and is reset to -1 on disconnect. Once it is -1, onCallStateChanged
     * ignores every event and onClick closes the screen.
     */
    protected int callId = -1;

    /**
     * Set to true by setupBluetooth once any Bluetooth device is connected. While it is true,
     * updateAudioRouteIcon changes the speaker icon, and updateCallUi and the more-options
     * Bluetooth item leave the button's selected state alone.
     */
    private boolean btConnected = false;
    /**
     * Starts at -1 until the first state is applied. The options menu offers the record item only
     * while this is -1 or 0.
     */
    private int recordingState = -1;

    /**
     * Both flags are recomputed when the call is confirmed. The encryption badge is visible only
     * when both are true.
     */
    private boolean tlsInUse = false;
    private boolean srtpActive = false;

    /**
     * Stores the id under EXTRA_CALL_ID, which onActivityCreated reads back with -1 as the
     * default.
     */
    public static OngoingCallFragment newInstance(int callID) {
        Bundle args = new Bundle();
        args.putInt("EXTRA_CALL_ID", callID);

        OngoingCallFragment fragment = new OngoingCallFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The dialog cannot be cancelled, so the only way out is its button, which closes the host
     * activity. The message is formatted from the status text followed by the numeric code.
     */
    private void showErrorDialog(int statusCode, String statusComment) {
        AlertDialog.Builder alertDialogBuilder =
                new AlertDialog.Builder(
                        getActivity(), R.style.AlertDialog
                );
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setTitle(R.string.error);
        alertDialogBuilder.setMessage(getString(R.string.call_error_, statusComment, statusCode));
        alertDialogBuilder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Guards against the activity having gone away, or already finishing, between
                // showing the dialog and the tap.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    getActivity().finish();
                }
            }
        });
        alertDialogBuilder.show();
    }

    /**
     * The parameter is the SIP Call-ID string and hides the int callId field. If pwNotifier knows
     * no matching call, nothing changes and the recording bar keeps its current state.
     */
    private void applyRecordingStateForCall(String callId) {
        Call pwCall = App.getInstance().pwNotifier.findCallBySipId(callId);
        if (pwCall != null)
            setRecordingState(pwCall.getCallRecord());
    }

    /**
     * Fills the caller rows, avatar, timer and audio toggles from a CallInfo. If the session or
     * its remote info is null, it cancels the call notification and closes the activity instead.
     * As a side effect it copies the session's id into callId.
     */
    private void updateCallUi(final CallInfo callSession) {

        Logger.log(TAG, "showCallUiFromSession");

        if (callSession != null && callSession.getRemoteInfo() != null) {
            // This overwrites callId. onCallStateChanged relies on that, and returns before
            // calling here once it has reset callId to -1.
            callId = callSession.getId();

            CallerDisplay callerDisplay = new CallerDisplay(callSession);
            nameView.setText(callerDisplay.getDisplayName());
            extView.setText(callerDisplay.getNumber());
            // When the display name and the number are the same text, for example both "1001",
            // only the name row stays visible. This method never makes the row visible again;
            // onCallUpdated does that.
            if (Objects.equals(callerDisplay.getDisplayName(), callerDisplay.getNumber())) {
                extView.setVisibility(View.GONE);
            }

            // getDisplayNumber can hold two kinds of value. An Integer is treated as a drawable
            // resource id and set directly. Any other non-null value is loaded through Glide,
            // cropped to a circle, with the default avatar as the placeholder.
            if (callerDisplay.getDisplayNumber() != null) {

                if (callerDisplay.getDisplayNumber() instanceof Integer) {
                    avatarView.setImageResource((Integer) callerDisplay.getDisplayNumber());
                } else {
                    GlideUtils.with(this)
                            .load(callerDisplay.getDisplayNumber())
                            .placeholder(R.drawable.ic_avatar)
                            .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                            .apply(new RequestOptions()
                                    .circleCrop()
                            )
                            .into(avatarView);
                }
            } else {
                GlideUtils.with(this)
                        .load(R.drawable.ic_avatar)
                        .apply(new RequestOptions()
                                .circleCrop()
                        )
                        .into(avatarView);
            }

            // 5: call confirmed
            if (callSession.getInvState() == 5) {
                // Sets the chronometer base to "now minus the connect duration" so the timer
                // counts from when the call connected, not from when the screen opened. For
                // example, a 42-second connect duration gives elapsedRealtime() minus 42000 ms,
                // and the timer shows 00:42.
                timer.setBase(SystemClock.elapsedRealtime() - callSession.getConnectDuration() * 1000L);
                timer.start();
            }

            // While Bluetooth is connected, the button shows routes through its icon, so the
            // selected state must stay off.
            if (!btConnected) {
                speakerButton.setSelected(CallAudioController.getInstance(getContext()).isSpeakerphoneOn());
            }
            muteButton.setSelected(CallAudioController.getInstance(getContext()).isMicrophoneMuted());

            // Reads the real speaker state back from the controller so the next speaker click
            // toggles from the current value.
            speakerOn = CallAudioController.getInstance(getContext()).isSpeakerphoneOn();

        } else {
            Logger.warn(TAG, "callSession or getRemoteInfo null");
            cancelNotification();
            getActivity().finish();
        }
    }

    private void openKeypad(int ongoingCallId) {
        Fragment fragment = new DialpadFragment();
        Bundle args = new Bundle();
        args.putInt("EXTRA_CALL_ID", ongoingCallId);
        fragment.setArguments(args);
        CallKeypadActivity.start(getContext(), ongoingCallId);
    }


    /**
     * Builds a three-item list. The onClick switch matches item positions 0, 1 and 2 to the order
     * of the CharSequence array, so the two must be reordered together.
     */
    private void showMoreOptionsMenu(final int ongoingCallId) {

        AlertDialog.Builder builder =
                new AlertDialog.Builder(
                        requireContext(), R.style.AlertDialog
                );

        builder.setItems(new CharSequence[]{
                        getString(R.string.bluetooth),
                        getString(R.string.volume_settings),
                        getString(R.string.call_statistics)},
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0: {
                                // Speaker output is turned off before Bluetooth is toggled. It is
                                // switched off directly, since the button's click listener may be
                                // the route picker rather than the speaker toggle.
                                if (speakerOn) {
                                    speakerOn = false;
                                    if (!btConnected)
                                        speakerButton.setSelected(false);
                                    CallAudioController.getInstance(getContext()).setSpeakerphoneOn(false);
                                }
                                // Each pick from this menu flips the requested Bluetooth state and
                                // posts the new value as SetBluetoothOn.
                                btEnabled = !btEnabled;
                                EventBus.getDefault().post(new SetBluetoothOn(btEnabled));
                                break;
                            }
                            case 1: {
                                // Shown on the child fragment manager, so the volume dialog
                                // belongs to this fragment.
                                new VolumeControlFragment().show(getChildFragmentManager(), VolumeControlFragment.TAG);
                                break;
                            }
                            case 2: {
                                // Receives the id passed when the menu was opened, not a value
                                // re-read at the moment of the tap.
                                CallStatsActivity.start(getActivity(), ongoingCallId);
                                break;
                            }
                        }
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Cancel only dismisses the dialog. The listener passed in runs only on OK.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(
                        getContext(), R.style.AlertDialog
                );

        builder.setTitle(R.string.permission_needed);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, listener);
        builder.setNegativeButton(R.string.cancel, null);

        builder.show();
    }

    /**
     * Recording state 1 is the value that setRecordingState treats as active recording. The
     * request goes out as an event, and the view changes only when an update comes back.
     */
    private void startRecording() {
        requestRecordingState(1);
    }

    /**
     * Resolves the server-side call uid in two steps: first the SIP Call-ID through the SIP
     * lookup, then that result through the uid lookup. If the first step gives nothing, no event
     * is posted and the user gets no feedback. A null registrationId posts a switch with no target
     * device.
     */
    private void switchDevice(Integer registrationId) {
        Logger.log(TAG, "switchDevice");
        String callId = App.getInstance().pwNotifier.getSipLookup().get(currentCall.getCallId());
        if (!TextUtils.isEmpty(callId)) {
            String callUid = App.getInstance().pwNotifier.getUidLookup().get(callId);

            PwEvents.SwitchDevice switchDevice = new PwEvents.SwitchDevice(callUid, registrationId, null);
            EventBus.getDefault().post(switchDevice);
        }
    }

    /**
     * Uses the same two-step uid lookup as switchDevice, but posts the SwitchDevice event with no
     * registration and with the callback number as the target.
     */
    private void switchToGsm(String gsmNumber) {
        Logger.log(TAG, "switchGSM");

        String callId = App.getInstance().pwNotifier.getSipLookup().get(currentCall.getCallId());
        if (!TextUtils.isEmpty(callId)) {
            String callUid = App.getInstance().pwNotifier.getUidLookup().get(callId);

            PwEvents.SwitchDevice switchDevice = new PwEvents.SwitchDevice(callUid, null, gsmNumber);
            EventBus.getDefault().post(switchDevice);
        }
    }

    /**
     * Does nothing unless Bluetooth is connected. The speaker flag takes priority over Bluetooth:
     * (bt true, speaker true) gives the speaker icon, (true, false) gives the Bluetooth icon, and
     * (false, false) gives the earpiece icon.
     */
    private void updateAudioRouteIcon(Boolean btActive, Boolean speakerOn) {
        if (!btConnected) {
            return;
        }
        speakerButton.setSelected(false);
        if (btActive && !speakerOn) {
            // BT audio route.
            speakerButton.setIconResId(R.drawable.sht_ic_bluetooth);
        } else if (speakerOn) {
            // Speaker audio route.
            speakerButton.setIconResId(R.drawable.ic_speaker_blue);
        } else {
            // Earpiece audio route.
            speakerButton.setIconResId(R.drawable.sht_ic_earpiece);
        }
    }

    /**
     * The badge appears only when SRTP is active and TLS is used at both ends. Any other
     * combination hides it.
     */
    private void updateEncryptionView(Boolean isSrtpActive, Boolean isTlsInUse) {
        Logger.log(TAG, "Updating call encryption view visibility. SRTP " + isSrtpActive + " TLS " + isTlsInUse);
        if (isSrtpActive && isTlsInUse)
            encryptionView.setVisibility(View.VISIBLE);
        else
            encryptionView.setVisibility(View.GONE);
    }

    /**
     * Stores the state before updating the view, so the options menu sees the new value. States 1
     * and 2 show the bar (resumed or paused), and the recording icon appears only when the
     * "inst_rec" service is enabled. State 0 and every other value hide the bar.
     */
    private void setRecordingState(int newRecordingState) {
        recordingState = newRecordingState;
        switch (newRecordingState) {
            case 0: {
                recordingView.hideRecordingView();
                break;
            }
            case 1: {
                boolean showIcon = PbxwareConfig.getInstance(getContext()).isServiceEnabled("inst_rec");
                recordingView.show(showIcon);
                recordingView.resume();
                break;
            }
            case 2: {
                boolean showIcon = PbxwareConfig.getInstance(getContext()).isServiceEnabled("inst_rec");
                recordingView.show(showIcon);
                recordingView.pause();
                break;
            }
            default: {
                recordingView.hideRecordingView();
                break;
            }
        }
    }


    /**
     * Asks pwService for the SRTP info of callId. If the service is missing, the call throws, or
     * no info comes back, srtpActive ends up false, which hides the encryption badge.
     */
    private void updateSrtpState() {
        SrtpInfo srtpInfo = null;
        try {
            if (App.getInstance().pwService != null) {
                srtpInfo = App.getInstance().pwService.getCallSrtpInfo(callId);
            }
        } catch (PjSipException e) {
            e.printStackTrace();
        }
        if (srtpInfo != null) {
            srtpActive = srtpInfo.isActive();
        } else {
            srtpActive = false;
        }
        Logger.log(TAG, "srtpInfo: " + srtpInfo);
    }

    /**
     * Reads notificationID from the activity's launching intent. The default of -1 means there is
     * no notification to cancel.
     */
    private void cancelNotification() {
        if (getActivity().getIntent() != null) {
            int notID = getActivity().getIntent().getIntExtra("notificationID", -1);
            if (notID != -1) {
                Logger.log(TAG, "CANCEL NON EXISTING CALL");
                notID = getActivity().getIntent().getIntExtra("notificationID", -1);
                NotificationHelper.getInstance(getContext()).cancelNotification(notID);
            }
        }
    }

    /**
     * Checks each contact URI for "transport=TLS" or "transport=tls". tlsInUse is true only when
     * both ends match. For example, a local ";transport=tls" paired with a remote ";transport=udp"
     * gives false. A null callInfo, or an empty URI, counts as no TLS.
     */
    private void updateTlsState(CallInfo callInfo) {

        Boolean tlsInUseLocal = false;
        Boolean tlsInUseRemote = false;

        if (callInfo != null) {
            String localContactUrl = callInfo.getLocalContact();
            String remoteContactUrl = callInfo.getRemoteContact();

            if (!TextUtils.isEmpty(localContactUrl)) {
                tlsInUseLocal = localContactUrl.contains("transport=TLS");
                if (!tlsInUseLocal)
                    tlsInUseLocal = localContactUrl.contains("transport=tls");
            }

            if (!TextUtils.isEmpty(remoteContactUrl)) {
                tlsInUseRemote = remoteContactUrl.contains("transport=TLS");
                if (!tlsInUseRemote)
                    tlsInUseRemote = remoteContactUrl.contains("transport=tls");
            }
        }

        tlsInUse = tlsInUseLocal && tlsInUseRemote;
        Logger.log(TAG, "LocalContact TLS=" + tlsInUseLocal +
                " RemoteContactTLS=" + tlsInUseRemote);
        Logger.log(TAG, "TLS is in use " + tlsInUse);
    }

    /**
     * Used by the delayed refresh in onResume. Unlike onCallStateChanged, it never changes the
     * timer text. For states 5 and 6 it reads the currentCall field rather than a session
     * argument, so that field must already be current.
     */
    private void handleCallState(int state, int lastStatus) {
        // Invite states: 1 calling, 3 early, 4 connecting, 5 confirmed, 6 disconnected
        switch (state) {
            case 1:
            case 3:
            case 4: {
                // Calling, early and connecting states keep invite, options and hold disabled
                // until the call is confirmed.
                disableCallControls();
                break;
            }
            case 5: {
                updateTlsState(currentCall);
                updateSrtpState();
                updateEncryptionView(srtpActive, tlsInUse);

                enableCallControls();
                break;
            }
            case 6: {
                disableCallControls();
                // Reset before finishing, so any click that arrives late sees -1 and only closes
                // the screen.
                this.callId = -1;
                if (App.getInstance().pwNotifier.getConferenceLookup().containsKey(currentCall.getCallId())) {
                    App.getInstance().pwNotifier.getConferenceLookup().remove(currentCall.getCallId());
                }

                // 0, 200 and 487 (the SIP code for a terminated request) close the screen quietly.
                // Any other final status keeps it open behind an error dialog.
                if (lastStatus == 0 || lastStatus == 200 || lastStatus == 487) {
                    getActivity().finish();
                } else {
                    showErrorDialog(lastStatus, currentCall.getLastStatusText());
                }

                break;
            }
        }
    }

    private void enableCallControls() {
        inviteButton.setEnabled(true);
        optionsButton.setEnabled(true);
        holdButton.setEnabled(true);
    }

    /**
     * Opens a multi-choice dialog whose OK button runs the click action of every selected item.
     * "Ring all my devices" is preselected, so pressing OK at once keeps or restores ringing on
     * all devices.
     */
    private void showSwitchDeviceDialog() {

        ContextMenuDialogFragment contextMenuDialogFragment = new ContextMenuDialogFragment(
                new Pair<String, ContextMenuDialogFragment.ActionListener>(getString(R.string.cancel), (fragment, selectedItems) -> fragment.dismiss()),
                new Pair<String, ContextMenuDialogFragment.ActionListener>(getString(R.string.ok), (fragment, selectedItems) -> {
                    // Each selected item performs its click and then dismisses the dialog.
                    for (ContextMenuItem item : selectedItems) {
                        if (item.isSelected()) {
                            item.performClick(null);
                            fragment.dismiss();
                        }
                    }
                })
        );
        contextMenuDialogFragment.setHeaderView(ContextMenuTitleFactory.INSTANCE.createCallOptionView(requireContext(), getString(R.string.switch_device), getString(R.string.switch_device_desc)));

        // With device switching enabled, four fixed targets are listed, and the stored callback
        // numbers are added afterwards. Without it, only one item is shown, and it maps to the
        // switch with no target device.
        if (App.getInstance().profile.isDeviceSwitch()) {
            ContextMenuItem ringAllMyDevices = new ContextMenuItem(getString(R.string.ring_all_my_devices), this::onRingAllClicked);
            ringAllMyDevices.setSelected(true);
            ContextMenuItem softphone = new ContextMenuItem(getString(R.string.softphone), this::onSoftphoneClicked);
            ContextMenuItem deskphone = new ContextMenuItem(getString(R.string.deskphone), this::onDeskphoneClicked);
            ContextMenuItem mobileApp = new ContextMenuItem(getString(R.string.mobile_app), this::onMobileAppClicked);
            contextMenuDialogFragment.addItem(ringAllMyDevices);
            contextMenuDialogFragment.addItem(softphone);
            contextMenuDialogFragment.addItem(deskphone);
            contextMenuDialogFragment.addItem(mobileApp);
            // The Room query runs on the disk I/O executor because Room rejects main-thread
            // queries by default. Those rows are added after the fixed items, possibly after the
            // dialog is already showing.
            App.getInstance().getAppExecutors().getDiskIoExecutor().execute(() -> {
                addExtensionItems(contextMenuDialogFragment);
            });
        } else {
            ContextMenuItem ringAllMyDevices = new ContextMenuItem(getString(R.string.ring_all_my_devices), this::onDefaultDeviceClicked);
            ringAllMyDevices.setSelected(true);
            contextMenuDialogFragment.addItem(ringAllMyDevices);
        }

        DeviceSwitchAdapter adapter = new DeviceSwitchAdapter();
        contextMenuDialogFragment.setAdapter(adapter);

        contextMenuDialogFragment.show(getParentFragmentManager(), TAG);
    }

    /**
     * Each device handler passes one fixed registration value unchanged into SwitchDevice: 4 for
     * the mobile app, -1 for ring-all, 0 for softphone, 1 for deskphone, and null for the default
     * item.
     */
    private void onMobileAppClicked(View view) {
        switchDevice(4);
    }

    /**
     * Runs on the disk I/O thread. Each stored callback number becomes an item labelled "number
     * (label)", and tapping it moves the call to that number through switchToGsm.
     */
    private void addExtensionItems(ContextMenuDialogFragment contextMenuDialogFragment) {
        for (CallbackNumber extension : App.getInstance().roomDb.getCallbackPhoneNumberDao().getAll()) {
            contextMenuDialogFragment.addItem(new ContextMenuItem(extension.getNumber() + " (" + extension.getLabel() + ")", view -> onExtensionClicked(extension, view)));
        }
    }

    private void onDefaultDeviceClicked(View view) {
        switchDevice(null);
    }

    private void onRingAllClicked(View view) {
        switchDevice(-1);
    }

    private void onSoftphoneClicked(View view) {
        switchDevice(0);
    }

    private void onDeskphoneClicked(View view) {
        switchDevice(1);
    }

    private void onExtensionClicked(CallbackNumber callbackNumber, View view) {
        switchToGsm(callbackNumber.getNumber());
    }

    /**
     * Uses the id captured when the options menu was built, not the callId value at the time of
     * the tap.
     */
    private void onTransferClicked(int currentCallId, View view) {
        startActivity(TransferActivity.createIntent(getContext(), currentCallId));
    }

    private void onSwitchDeviceClicked(View view) {
        showSwitchDeviceDialog();
    }

    private void onRecordClicked(View view) {
        startRecording();
    }

    /**
     * Fed by the CallAudioController listener registered in onStart. It only refreshes the route
     * icon.
     */
    private void onMediaStateChanged(boolean isBtActive, boolean isSpeakerOn) {
        Logger.log(TAG, "Media state changed: (btConn: " + isBtActive + " speakerOn: " + isSpeakerOn + ")");
        updateAudioRouteIcon(isBtActive, isSpeakerOn);
    }


    /**
     * Picks one of three paths. If the system says to show a rationale, a dialog explains why and
     * then asks again. If the app flag records an earlier "don't ask again", the dialog sends the
     * user to the app's settings page instead. Otherwise it asks directly. Request code 101 is
     * what onRequestPermissionsResult matches.
     */
    private void requestRecordPermission() {
        final OngoingCallFragment self = this;
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO)) {
            String permissions = getString(R.string.rationale_record_audio_, getString(R.string.app_name));

            showPermissionDialog(permissions, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    if (self != null) {
                        self.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 101);
                    }
                }
            });
        } else if (PermissionUtils.getFlag(activity, "don't ask again record audio")) {
            String permissions = getString(R.string.rationale_record_audio_open_settings, getString(R.string.app_name));

            showPermissionDialog(permissions, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Opens the system details page for this package, where the microphone
                    // permission can be granted manually. onResume detects the grant when the user
                    // comes back.
                    Intent appSettingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
                    appSettingsIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    appSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(appSettingsIntent);
                }
            });

        } else {
            self.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 101);
        }
    }

    /**
     * Request call recording state change.
     */
    private void requestRecordingState(int newState) {
        boolean requestSent = false;
        if (currentCall != null) {
            Call pwCall = App.getInstance().pwNotifier.findCallBySipId(currentCall.getCallId());
            if (pwCall != null) {
                String pwCallUid = pwCall.getUid();
                if (pwCallUid != null && pwCallUid.length() > 0) {
                    final PwEvents.CallRecordingState event = new PwEvents.CallRecordingState();
                    event.state = newState;
                    event.callUid = pwCallUid;
                    EventBus.getDefault().post(event);
                    requestSent = true;
                }
            }
        }
        if (!requestSent) {
            Toast.makeText(getContext(), getString(R.string.ongoing_call_recording_state_change_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Called from onActivityCreated, onResume and onPhoneCallStateChanged. If at least one device
     * is connected, it relabels the speaker button, sets btConnected, and installs a popup
     * listener in place of the fragment's own listener, replacing any popup listener installed by
     * an earlier call. With no devices, it only logs.
     */
    @SuppressLint("RestrictedApi")
    public void setupBluetooth() {
        List<BluetoothDevice> btDevices = CallAudioController.getInstance(getContext()).getConnectedBluetoothDevices();
        if (!btDevices.isEmpty()) {

            for (BluetoothDevice device : btDevices) {
                Logger.log(TAG, "connected device: " + device.getName());
            }

            speakerButton.setSelected(false);
            speakerButton.setLabel(getString(R.string.audio));
            speakerButton.setIconResId(R.drawable.sht_ic_bluetooth);

            btConnected = true;

            // Re-applies the Bluetooth route only when the controller already reports it as on.
            // Otherwise the current route is left as it is.
            if (CallAudioController.getInstance(getContext()).isBluetoothOn()) {
                CallAudioController.getInstance(getContext()).setBluetoothOn(true);
            } else {
                Logger.log(TAG, "setupBluetooth: user does not want bluetooth");
            }

            final String earpiece = getString(R.string.earpiece);
            final String speaker = getString(R.string.speaker);
            final String bluetooth = getString(R.string.bluetooth);

            speakerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    PopupMenu popupMenu = new PopupMenu(getContext(), speakerButton);
                    popupMenu.getMenu().add(earpiece).setIcon(R.drawable.sht_ic_earpiece);
                    popupMenu.getMenu().add(speaker).setIcon(R.drawable.ic_speaker_blue);
                    popupMenu.getMenu().add(bluetooth).setIcon(R.drawable.sht_ic_bluetooth);


                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            // Items are matched by their title text, so the three strings captured
                            // above must stay different from each other.
                            if (item.getTitle().equals(bluetooth)) {
                                CallAudioController.getInstance(getContext()).setBluetoothOn(true);
                                speakerButton.setIconResId(R.drawable.sht_ic_bluetooth);
                            } else if (item.getTitle().equals(speaker)) {
                                CallAudioController.getInstance(getContext()).setBluetoothOn(false);
                                CallAudioController.getInstance(getContext()).setSpeakerphoneOn(true);
                                speakerButton.setIconResId(R.drawable.ic_speaker_blue);
                            } else if (item.getTitle().equals(earpiece)) {
                                speakerButton.setIconResId(R.drawable.sht_ic_earpiece);
                                // Choosing the earpiece turns off both Bluetooth and the speaker.
                                CallAudioController.getInstance(getContext()).setBluetoothOn(false);
                                CallAudioController.getInstance(getContext()).setSpeakerphoneOn(false);
                            }
                            // Returning false leaves the click unconsumed. The route change has
                            // already been applied by this point.
                            return false;
                        }
                    });

                    // The popup is shown through MenuPopupHelper so the menu icons appear. This
                    // helper is restricted library API, which is why the method carries the
                    // SuppressLint annotation.
                    MenuPopupHelper lo = new MenuPopupHelper(getContext(), (MenuBuilder) popupMenu.getMenu(), v);
                    lo.setForceShowIcon(true);
                    lo.show();

                }
            });

        } else {
            Logger.log(TAG, "setupBluetooth: empty list of devices");
        }
    }

    /**
     * Cancels anything posted as pendingRunnable before pausing, and drops the handler. It is not
     * recreated in onResume; a new one is only created in onActivityCreated.
     */
    @Override
    public void onPause() {

        if (callbackHandler != null) {
            callbackHandler.removeCallbacks(pendingRunnable);
            callbackHandler = null;
            pendingRunnable = null;
        }

        super.onPause();
        Logger.info(TAG, "onPause called");
    }

    /**
     * Only request code 101, the microphone request, is handled here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {


        switch (requestCode) {
            case 101: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Clearing the activated state ends "mic permission missing" mode. Reinviting
                    // the current call renegotiates it so the newly allowed microphone is used.
                    muteButton.setActivated(false);

                    try {
                        App.getInstance().pwService.reinviteCurrentCall();
                    } catch (PjSipException e) {
                        Log.e(TAG, "Error while reinviting current call" + e.getMessage());
                        e.printStackTrace();
                    }
                } else if ((grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED)) {
                    // A denial where the system says no rationale should be shown means the user
                    // chose "don't ask again". The stored flag sends the next request to the
                    // settings path instead.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO)) {
                        PermissionUtils.setFlag(activity, "don't ask again record audio", true);
                        Log.d(TAG, "Don't ask again clicked");
                    }
                }
            }
        }
    }

    /**
     * Runs two passes. The immediate pass re-reads the call, sets the timer text and controls by
     * invite state, recovers a microphone grant made outside the app, and applies the recording
     * state. The pass delayed by 200 ms refreshes hold, mute and call state through
     * handleCallState. Either pass closes the screen when the call or the service is gone.
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger.log(TAG, "onResume during");
        if (CallAudioController.getInstance(getContext()).isBluetoothOn()) {
            setupBluetooth();
        }
        // Refresh hold, mute and call state shortly after resuming.
        getView().postDelayed(new Runnable() {
            @Override
            public void run() {

                try {
                    if (App.getInstance().pwService != null) {
                        // The call id comes from the field, which may already be -1 after a
                        // disconnect. In that case the lookup fails, and the 171140 branch below
                        // handles it.
                        CallInfo currentCallSession = App.getInstance().pwService.getCallInfo(callId);
                        holdButton.setSelected(currentCallSession.isLocalHold());
                        muted = muteButton.isSelected();
                        handleCallState(currentCallSession.getInvState(), currentCallSession.getLastStatus());
                    } else {
                        Activity activity = getActivity();
                        if (activity != null && !activity.isFinishing()) {
                            cancelNotification();
                            getActivity().finish();
                        }
                    }
                } catch (PjSipException e) {
                    e.printStackTrace();
                    // 171140: the call no longer exists in the SIP stack
                    if (e.getCode() == 171140) {
                        Activity activity = getActivity();
                        if (activity != null && !activity.isFinishing()) {
                            cancelNotification();
                            getActivity().finish();
                        }
                    }
                }
            }
        }, 200);

        // A failed lookup is ignored here, so currentCall keeps whatever value it had before.
        if (App.getInstance().pwService != null) {
            try {
                currentCall = App.getInstance().pwService.getCallInfo(callId);
            } catch (PjSipException e) {
            }
        }

        if (currentCall != null && App.getInstance().pwService != null) {
            int state = currentCall.getInvState();
            Logger.log(TAG, String.valueOf(state));
            switch (state) {
                case 4: // connecting
                    timer.setText(getString(R.string.connecting));
                    disableCallControls();
                    break;
                case 1: // calling
                    timer.setText(getString(R.string.calling));
                    disableCallControls();
                    break;
                case 3: // early
                    timer.setText(getString(R.string.ringing));
                    disableCallControls();
                    break;
                // Confirmed: re-check encryption and restart the timer from the connect duration,
                // the same way onCallStateChanged does.
                case 5: // confirmed
                    updateTlsState(currentCall);
                    updateSrtpState();
                    updateEncryptionView(srtpActive, tlsInUse);
                    timer.setBase(SystemClock.elapsedRealtime() - currentCall.getConnectDuration() * 1000L);
                    timer.start();
                    enableCallControls();
                    break;
                default:
                    break;
            }

            // An activated mute button marks a missing microphone permission. If the permission is
            // granted now, for example after a trip to the settings page, the stored flag and the
            // marker are cleared and the call is reinvited so the microphone is used.
            if (muteButton.isActivated() && ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                PermissionUtils.setFlag(activity, "don't ask again record audio", false);
                muteButton.setActivated(false);

                try {
                    App.getInstance().pwService.reinviteCurrentCall();
                } catch (PjSipException e) {
                    Log.e(TAG, "Error while reinviting current call" + e.getMessage());
                    e.printStackTrace();
                }
            }

            if (currentCall != null) {
                String callUid = currentCall.getCallId();
                applyRecordingStateForCall(callUid);
            }

        } else {
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                cancelNotification();
                getActivity().finish();
            }
        }
    }

    /**
     * Registers the audio-route listener under this context. onStop removes it using the same
     * context, so the two calls must receive the same context.
     */
    @Override
    public void onStart() {
        super.onStart();
        CallAudioController.getInstance(getContext()).addListener(getContext(), (isBtActive, isSpeakerOn) -> onMediaStateChanged(isBtActive, isSpeakerOn));
    }

    @Override
    public void onStop() {
        super.onStop();
        CallAudioController.getInstance(getContext()).removeListener(getContext());
    }

    /**
     * Recording state 2 is the value that setRecordingState shows as paused.
     */
    @Override
    public void onPauseRequested() {
        requestRecordingState(2);
    }

    /**
     * Debounces DTMF. Each key is queued, the pending send is cancelled, and the send is
     * rescheduled. For example, with a delay of 2, presses of "1" at 0 s and "2" at 1.5 s are both
     * sent at 3.5 s, in that order. With a delay of 0, the send still waits for the handler's next
     * turn.
     */
    @Override
    public void onDigitPressed(String key) {

        Logger.log(TAG, "onKeyPressed key=" + key);
        pendingDtmf.add(key);
        dtmfHandler.removeCallbacks(dtmfSender);
        dtmfHandler.postDelayed(dtmfSender, dtmfDelay * 1000);

    }

    /**
     * Protected so a subclass can reuse it. Mute, keypad, speaker and hang-up stay enabled.
     */
    protected void disableCallControls() {
        inviteButton.setEnabled(false);
        optionsButton.setEnabled(false);
        holdButton.setEnabled(false);
    }

    /**
     * The description is appended directly to the generic error text. Only status code 141 also
     * resets the recording bar.
     */
    @Override
    public void onRecordingError(String description, int statusCode) {
        Toast.makeText(getContext(),
                getString(R.string.ongoing_call_recording_state_change_error) + description,
                Toast.LENGTH_SHORT).show();
        if (statusCode == 141) {
            recordingView.reset();
        }
    }

    /**
     * Only operation types 5 and 0 hide the banner. All other types leave it as it is.
     */
    public void onIpChange(IpChangeEvent event) {
        Logger.log(TAG, "handleIpChange " + event);
        if (event.getOpType() == 5 || event.getOpType() == 0) {
            networkChangeInfo.setVisibility(View.GONE);
        }
    }

    public void onNetworkStateChanged(NetworkStateEvent event) {
        if (event.isConnected()) {
            networkChangeInfo.setVisibility(View.GONE);
        } else {
            networkChangeInfo.setVisibility(View.VISIBLE);
            networkChangeInfo.setText(R.string.waiting_for_network);
        }
    }

    /**
     * The order of steps matters here. The microphone check sets the mute marker before listeners
     * are attached, and callId must be read from the arguments before setActiveCallId, getCallInfo
     * and updateCallUi use it. setupBluetooth runs last so it can replace the speaker listener
     * that was just set.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.log(TAG, "onActivityCreated");

        // Hides the network banner when the service's recording state is 5 or 0.
        if (App.getInstance().pwService.callRecordingState == 5
                || App.getInstance().pwService.callRecordingState == 0) {
            networkChangeInfo.setVisibility(View.GONE);
        }

        int permissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            Log.d(TAG, "No microphone permissions");
            // An activated mute button means the microphone permission is missing. The mute case
            // in onClick then asks for the permission instead of toggling mute.
            muteButton.setActivated(true);
        } else {
            Log.d(TAG, "Have microphone permissions");
            muteButton.setActivated(false);

            // The flag is still set but the permission is granted now, which happens after a grant
            // from the settings page. The call is reinvited to pick up the microphone, and the
            // flag is cleared.
            if (PermissionUtils.getFlag(activity, "don't ask again record audio")) {
                try {
                    App.getInstance().pwService.reinviteCurrentCall();
                } catch (PjSipException e) {
                    Log.e(TAG, "Error while reinviting current call" + e.getMessage());
                    e.printStackTrace();
                }
                PermissionUtils.setFlag(activity, "don't ask again record audio", false);
            }
        }

        muteButton.setOnClickListener(this);
        optionsButton.setOnClickListener(this);
        holdButton.setOnClickListener(this);
        keypadButton.setOnClickListener(this);
        hangupButton.setOnClickListener(this);
        speakerButton.setOnClickListener(this);
        inviteButton.setOnClickListener(this);
        recordingView.setCallRecordingControlListener(this);
        encryptionView.setOnClickListener(this);

        // Created here and dropped in onPause. Nothing in this code recreates it on resume.
        callbackHandler = new Handler();

        dtmfDelay = App.getInstance().preferences.getInt("DTMF_DELAY", 0);

        callId = getArguments().getInt("EXTRA_CALL_ID", -1);
        Logger.log(TAG, "callId=" + callId);

        App.getInstance().pwService.setActiveCallId(callId);

        try {
            currentCall = App.getInstance().pwService.getCallInfo(callId);
            updateCallUi(currentCall);
        } catch (PjSipException e) {
            e.printStackTrace();
        }

        setHasOptionsMenu(true);

        setupBluetooth();
    }

    /**
     * A cancelled result is ignored. Request 1 is the invite flow started from onClick. It merges
     * the chosen extensions, contacts and free numbers, in that order, into one AddToCall event
     * for remoteCallId. Request 2 reads a different set of extras but posts the same kind of
     * event, containing only the contact numbers.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.log(TAG, "onActivityResult requstCode=" + requestCode + " resultCode=" + resultCode);

        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }

        if (requestCode == 1) {

            List<Extension> extensions = data.getParcelableArrayListExtra("EXTRA_SELECTED_EXTENSIONS");
            List<Contact> contacts = data.getParcelableArrayListExtra("EXTRA_SELECTED_CONTACTS");
            List<PhoneNumber> numbers = data.getParcelableArrayListExtra("EXTRA_SELECTED_NUMBERS");


            Logger.log(TAG, "extensions=" + extensions + " contacts=" + contacts);
            ArrayList<String> participantNumbers = new ArrayList<>();


            if (extensions != null) {
                for (Extension extension : extensions) {
                    participantNumbers.add(extension.getExtension());
                }
            }

            if (contacts != null) {
                for (Contact contact : contacts) {
                    participantNumbers.add(contact.getNumber());
                }
            }

            if (numbers != null) {
                for (PhoneNumber number : numbers) {
                    participantNumbers.add(number.getFormattedNumber());
                }
            }

            PwEvents.AddToCall addToCallEvent = new PwEvents.AddToCall(remoteCallId);
            addToCallEvent.setParticipantNumbers(participantNumbers);
            EventBus.getDefault().post(addToCallEvent);
        }

        if (requestCode == 2) {

            List<Contact> contacts = data.getParcelableArrayListExtra("SELECTED_CONTACTS");
            String conferenceNumber = data.getStringExtra("EXTRA_CONFERENCE_NUMBER");

            Logger.log(TAG, "confNumber=" + conferenceNumber + " contacts=" + contacts);
            ArrayList<String> participantNumbers = new ArrayList<>();
            if (contacts != null) {
                for (Contact contact : contacts) {
                    participantNumbers.add(contact.getNumber());
                }
            }

            // The conference number read above is only logged. The event carries remoteCallId and
            // the participant list.
            PwEvents.AddToCall addToCallEvent = new PwEvents.AddToCall(remoteCallId);
            addToCallEvent.setParticipantNumbers(participantNumbers);
            EventBus.getDefault().post(addToCallEvent);
        }
    }

    /**
     * The host is kept only when it is an Activity, so activity stays null for any other context.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
    }

    /**
     * Re-reads the call, then applies the new state only when the event's uid matches the
     * server-side uid of this call. Updates for other calls are dropped.
     */
    @Override
    public void onRecordingStateUpdated(PwEvents.CallRecordingStateUpdatedEvent event) {
        Logger.log(TAG, "Handling event" + event.callUid + " " + event.state);

        try {
            currentCall = App.getInstance().pwService.getCallInfo(callId);
        } catch (PjSipException e) {
            e.printStackTrace();
        }

        String callSessionId = "";
        if (currentCall != null) {
            callSessionId = currentCall.getCallId();
        }
        Call pwCall = App.getInstance().pwNotifier.findCallBySipId(callSessionId);
        if (pwCall != null && pwCall.getUid() != null && pwCall.getUid().equals(event.callUid)) {
            setRecordingState(event.state);
        }
    }

    /**
     * Adds the in-call menu. onOptionsItemSelected handles its more-options item.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.in_call, menu);
    }

    /**
     * When callId is -1, any click only cancels the notification and closes the screen. Every
     * action except hang-up first requires the network. The call is then re-read, and if it is
     * null the screen closes. The local variable named currentCall hides the field from this point
     * on.
     */
    @Override
    public void onClick(View view) {

        Logger.log(TAG, "onClick callId=" + callId);

        if (callId == -1) {
            cancelNotification();
            getActivity().finish();
        } else {
            if (view.getId() != R.id.fragment_ongoing_call_hangup) {
                if (!App.getInstance().isNetworkAvailable()) {
                    Toast.makeText(getActivity(), R.string.call_actions_network_disconnected, Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            CallInfo currentCall = null;
            try {
                if (App.getInstance().pwService != null) {
                    currentCall = App.getInstance().pwService.getCallInfo(callId);
                }
            } catch (PjSipException e) {
                e.printStackTrace();
            }

            if (currentCall == null) {
                cancelNotification();
                getActivity().finish();
                return;
            }

            switch (view.getId()) {
                case R.id.fragment_ongoing_call_hangup:
                    Logger.log(TAG, "call hangup clicked, forceHangup=" + forceHangup);

                    if (TextUtils.isEmpty(currentCall.getRemoteInfo())) {
                        Logger.warn(TAG, "remoteInfo empty on call hangup");
                    }
                    // Two-stage hang-up. The first press ends this call, or ends all calls when
                    // the network is down, and disables the controls without closing the screen. A
                    // second press ends all calls, cancels the notification and closes the screen.
                    if (!forceHangup) {
                        forceHangup = true;
                        if (App.getInstance().isNetworkAvailable()) {
                            try {
                                App.getInstance().pwService.hangupCall(currentCall.getId());
                            } catch (PjSipException e) {
                                e.printStackTrace();
                            }
                            disableCallControls();
                        } else {
                            try {
                                App.getInstance().pwService.hangupAllCalls(true);
                            } catch (PjSipException e) {
                                e.printStackTrace();
                            }
                        }
                        long actionCallClickedAt = System.currentTimeMillis();
                    } else {
                        forceHangup = false;

                        try {
                            App.getInstance().pwService.hangupAllCalls(true);
                        } catch (PjSipException e) {
                            e.printStackTrace();
                        }
                        cancelNotification();
                        getActivity().finish();
                    }
                    break;
                // Blocked while pwService reports a phone call as active. The picker is
                // preselected with the remote number, or with every participant's caller id when a
                // conference matches, and it returns under request code 1 to onActivityResult.
                case R.id.fragment_ongoing_call_invite: {

                    if (App.getInstance().pwService.isPhoneCallActive()) {
                        Toast.makeText(getActivity(), R.string.action_unavailable_while_phone_call, Toast.LENGTH_SHORT).show();
                    } else {

                        String ext = AppUtils.normalizeNumber(currentCall.getRemoteInfo());

                        Logger.log(TAG, "remoteIfno=" + currentCall.getRemoteInfo());
                        Logger.log(TAG, "ext=" + ext);
                        Logger.log(TAG, "calls=" + App.getInstance().pwNotifier.getCalls());
                        Logger.log(TAG, "dynamic confs=" + App.getInstance().pwEventRouter.getDynamicConferences());
                        Logger.log(TAG, "static confs=" + App.getInstance().pwEventRouter.getStaticConferences());
                        Logger.log(TAG, "callIds=" + App.getInstance().pwNotifier.getUidLookup());

                        // The remote call uid is resolved only once, from the normalized number.
                        // If the number is not in the uid lookup, the invite stops with a toast.
                        if (TextUtils.isEmpty(remoteCallId)) {
                            if (!App.getInstance().pwNotifier.getUidLookup().containsKey(ext)) {
                                Toast.makeText(getContext(), R.string.call_not_found, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            remoteCallId = App.getInstance().pwNotifier.getUidLookup().get(ext);
                        }

                        Conference currentConference = null;


                        ArrayList<String> preselectedNumbers = new ArrayList<>();
                        ArrayList<String> excludeNumbers = new ArrayList<>();

                        preselectedNumbers.add(ext);

                        Call pwCall = App.getInstance().pwNotifier.findCallBySipId(currentCall.getCallId());
                        if (pwCall != null) {
                            if (pwCall.isConference()) {
                                currentConference = App.getInstance().pwEventRouter.findConferenceByConferenceId(pwCall.getConferenceId());
                            }
                        }

                        // If no conference was found through the server call, the normalized
                        // remote number is tried as a conference id.
                        if (currentConference == null) {
                            currentConference = App.getInstance().pwEventRouter.findConferenceByConferenceId(ext);
                        }

                        if (currentConference != null) {
                            preselectedNumbers.clear();
                            for (Conference.Participant participant : currentConference.getParticipants()) {
                                preselectedNumbers.add(participant.getCid());
                            }
                        } else {
                            Logger.warn(TAG, "Conf not found by number or sip call ID");
                        }


                        Intent intent = PickContactsActivity.createConferenceIntent(getContext(), preselectedNumbers, excludeNumbers,
                                currentConference == null ? "" : currentConference.getNumber(),
                                callId, false);
                        startActivityForResult(intent, 1);
                    }
                    break;
                }
                case R.id.fragment_ongoing_call_keypad:

                    Logger.log(TAG, "call keypad clicked");

                    // This local callId hides the field, and it holds the same SIP call's id.
                    int callId = currentCall.getId();
                    this.openKeypad(callId);
                    break;

                case R.id.fragment_ongoing_call_mute:

                    Logger.log(TAG, "call mute clicked");

                    // The button is not activated, so the permission is present and mute can be
                    // toggled directly. When it is activated, the tap starts the permission
                    // request flow.
                    if (!muteButton.isActivated()) {
                        muted = !muted;
                        CallAudioController.getInstance(getContext()).setMicrophoneMute(muted);
                        muteButton.setSelected(muted);

                    } else {
                        Log.d(TAG, "No permissions for microphone");
                        requestRecordPermission();
                    }

                    break;
                // Reached only while the fragment is still the speaker button's listener. Once
                // setupBluetooth finds a device, the route popup handles taps instead.
                case R.id.fragment_ongoing_call_speaker:
                    Logger.log(TAG, "call speaker clicked");
                    speakerOn = !speakerOn;
                    speakerButton.setSelected(speakerOn);
                    CallAudioController.getInstance(getContext()).setSpeakerphoneOn(speakerOn);
                    break;
                case R.id.fragment_ongoing_call_hold:
                    Logger.log(TAG, "call hold clicked, local hold: " + currentCall.isLocalHold());

                    // The button flips before the SIP request is made. If resuming is refused
                    // during an active phone call, it is set back to held.
                    holdButton.setSelected(!holdButton.isSelected());

                    // A local hold is resumed by reinviting the call. Otherwise the call is put on
                    // hold.
                    if (currentCall.isLocalHold()) {

                        if (App.getInstance().pwService.isPhoneCallActive()) {
                            Toast.makeText(getActivity(), R.string.action_unavailable_while_phone_call, Toast.LENGTH_SHORT).show();
                            holdButton.setSelected(true);
                        } else {
                            try {
                                App.getInstance().pwService.reinviteCall(currentCall.getId());
                            } catch (PjSipException e) {
                                e.printStackTrace();
                            }
                        }

                    } else {
                        try {
                            App.getInstance().pwService.holdCall(currentCall.getId());
                        } catch (PjSipException e) {
                            e.printStackTrace();
                        }
                    }

                    break;
                case R.id.fragment_ongoing_call_options:
                    Logger.log(TAG, "call options clicked");


                    int currentCallId = currentCall.getId();

                    ContextMenuDialogFragment contextMenuDialogFragment = new ContextMenuDialogFragment(null,
                            new Pair<String, ContextMenuDialogFragment.ActionListener>(getString(R.string.cancel), (fragment, selectedItems) -> fragment.dismiss())
                    );

                    ContextMenuItem transfer = new ContextMenuItem(getString(R.string.transfer_call), getString(R.string.transfer_call_desc), view1 -> onTransferClicked(currentCallId, view1));
                    ContextMenuItem switchDevice = new ContextMenuItem(getString(R.string.switch_device), getString(R.string.switch_device_desc), view1 -> onSwitchDeviceClicked(view1));
                    ContextMenuItem record = null;

                    // Recording is offered only when the "inst_rec" service is enabled and no
                    // recording has been reported yet (-1) or the last reported state is 0.
                    if (PbxwareConfig.getInstance(getContext()).isServiceEnabled("inst_rec") && (recordingState == -1 || recordingState == 0)) {
                        record = new ContextMenuItem(getString(R.string.ongoing_call_recording_title), getString(R.string.ongoing_call_recording_subtitle), (view1 -> onRecordClicked(view1)));
                    }
                    List<ContextMenuItem> menuItems = new ArrayList<>();
                    menuItems.add(transfer);
                    menuItems.add(switchDevice);
                    menuItems.add(record);
                    contextMenuDialogFragment.addItem(transfer);
                    contextMenuDialogFragment.addItem(switchDevice);
                    if (record != null) {
                        contextMenuDialogFragment.addItem(record);
                    }
                    // Only non-null items are added to the dialog. The adapter gets the full list
                    // built above.
                    final CallOptionAdapter adapter = new CallOptionAdapter(requireContext(), menuItems);
                    contextMenuDialogFragment.setAdapter(adapter);

                    contextMenuDialogFragment.show(getParentFragmentManager(), TAG);
                    break;
                // The badge opens an information dialog with a single close button.
                case R.id.ongoingCallFragmentEncryptionView: {
                    AlertDialog.Builder alertDialogBuilder =
                            new AlertDialog.Builder(
                                    getContext(), R.style.AlertDialog
                            );
                    alertDialogBuilder.setTitle(R.string.end_to_end_encryption_message);
                    alertDialogBuilder.setMessage(R.string.end_to_end_encryption_detail_message);
                    alertDialogBuilder.setNegativeButton(R.string.close, null);
                    alertDialogBuilder.show();
                }
            }
        }
    }

    /**
     * Binds every view that the later callbacks use. The network banner starts hidden.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle expandedState) {
        super.onCreateView(inflater, container, expandedState);

        Logger.log(TAG, "onCrateView");

        View v = inflater.inflate(R.layout.fragment_ongoing_call, container, false);

        muteButton = v.findViewById(R.id.fragment_ongoing_call_mute);
        holdButton = v.findViewById(R.id.fragment_ongoing_call_hold);
        inviteButton = v.findViewById(R.id.fragment_ongoing_call_invite);
        keypadButton = v.findViewById(R.id.fragment_ongoing_call_keypad);
        optionsButton = v.findViewById(R.id.fragment_ongoing_call_options);
        hangupButton = v.findViewById(R.id.fragment_ongoing_call_hangup);
        speakerButton = v.findViewById(R.id.fragment_ongoing_call_speaker);
        nameView = v.findViewById(R.id.fragment_ongoing_call_name);
        avatarView = v.findViewById(R.id.fragment_ongoing_call_avatar);
        timer = v.findViewById(R.id.fragment_ongoing_call_chronometer);
        extView = v.findViewById(R.id.fragment_ongoing_call_ext);
        networkChangeInfo = v.findViewById(R.id.view_in_call_network_change_info);
        networkChangeInfo.setVisibility(View.GONE);
        recordingView = v.findViewById(R.id.ongoingCallFragmentCallRecordingView);
        encryptionView = v.findViewById(R.id.ongoingCallFragmentEncryptionView);

        return v;
    }

    /**
     * The dialpad's add-number, call, SMS and voicemail callbacks do nothing on this screen. Only
     * onDigitPressed acts.
     */
    @Override
    public void onAddNumberRequested(String number) {

    }

    @Override
    public void onCallRequested(String number, boolean isVideo) {

    }

    @Override
    public void onSendSmsRequested(String number) {

    }

    /**
     * Recording state 4 is the value sent for a stop request.
     */
    @Override
    public void onStopRequested() {
        requestRecordingState(4);
    }

    @Override
    public void onResumeRequested() {
        // Recording state 3 is the value sent for a resume request.
        requestRecordingState(3);
    }

    @Override
    public void onVoicemailRequested() {

    }

    /**
     * Clears the stored activity so it is not held after the fragment detaches.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        this.activity = null;
    }

    /**
     * Ignores sessions whose id does not match callId, which includes every event once callId is
     * -1. The 603, 404 and 401 checks run before the state switch. States other than disconnect
     * end by refreshing the caller UI.
     */
    public void onCallStateChanged(CallInfo callSession) {

        Logger.log(TAG, "onCallStateChanged " + callSession);

        if (this.callId != callSession.getId()) {
            Logger.warn(TAG, "callId not matching, ignoring...");
            return;
        }

        int state = callSession.getInvState();
        int lastStatusCode = callSession.getLastStatus();
        Logger.info(TAG, "callSession=" + callSession);
        Logger.info(TAG, "lastStatusCode=" + lastStatusCode);
        Logger.info(TAG, "callState=" + state);
        Logger.info(TAG, "lastStatusComment=" + callSession.getLastStatusText());
        Logger.info(TAG, "localHold: " + callSession.isLocalHold());


        // SIP 603 (decline) and 404 (not found) show a toast and close the screen unless
        // suppressFinish is set.
        if (lastStatusCode == 603) {
            Toast.makeText(getContext(), "DECLINED (603)", Toast.LENGTH_SHORT).show();
            if (!suppressFinish) {
                getActivity().finish();
            }
        }
        if (lastStatusCode == 404) {
            Toast.makeText(getContext(), "NOT FOUND (404)", Toast.LENGTH_SHORT).show();
            if (!suppressFinish) {
                getActivity().finish();
            }
        }
        // 401 without active media (status 1) closes the screen
        if (lastStatusCode == 401 && callSession.getCallMediaStatus() != 1) {
            getActivity().finish();
        }

        Logger.log(TAG, "onCallStateChanged: Callstate" + state);

        switch (state) {
            case 4: // connecting
                timer.setText(R.string.connecting);
                disableCallControls();
                break;
            case 1: // calling
                timer.setText(R.string.calling);
                disableCallControls();
                break;
            case 3: // early
                timer.setText(R.string.ringing);
                disableCallControls();
                break;
            // Confirmed: re-check TLS and SRTP, then restart the timer from the connect duration.
            case 5: // confirmed
                updateTlsState(callSession);
                updateSrtpState();
                updateEncryptionView(srtpActive, tlsInUse);

                timer.setBase(SystemClock.elapsedRealtime() - callSession.getConnectDuration() * 1000L);
                timer.start();

                enableCallControls();
                break;
            case 6: // disconnected
                disableCallControls();
                timer.stop();
                timer.setText(getString(R.string.disconnected));
                this.callId = -1;

                if (lastStatusCode == 0 || lastStatusCode == 200 || lastStatusCode == 487) {
                    getActivity().finish();
                } else {
                    showErrorDialog(lastStatusCode, callSession.getLastStatusText());
                }
                if (App.getInstance().pwNotifier.getConferenceLookup().containsKey(callSession.getCallId())) {
                    App.getInstance().pwNotifier.getConferenceLookup().remove(callSession.getCallId());
                }
                // Returns early because updateCallUi would copy the disconnected session's id back
                // into callId, undoing the reset to -1 above.
                return;

        }

        updateCallUi(callSession);
    }

    /**
     * Re-reads the call, then acts only when the event names this call's SIP Call-ID or no Call-ID
     * at all, and only for event state 3. For that state it shows the invite button and syncs
     * recording. It then shows either conference details or details for the connected number.
     */
    public void onCallUpdated(CallUpdatedEvent callUpdatedEvent) {

        Logger.log(TAG, "onCallUpdated " + callUpdatedEvent);

        try {
            currentCall = App.getInstance().pwService.getCallInfo(callId);
        } catch (PjSipException e) {
            e.printStackTrace();
        }

        String updatedCallId = "";
        if (currentCall != null) {
            updatedCallId = currentCall.getCallId();
        }

        Logger.log(TAG, "onCallUpdated callID= " + updatedCallId);

        if (updatedCallId.equals(callUpdatedEvent.getSipCallId()) || callUpdatedEvent.getSipCallId() == null) {
            if (callUpdatedEvent.getState() == 3 && updatedCallId != null) {
                Call pwCall = App.getInstance().pwNotifier.findCallBySipId(updatedCallId);
                if (pwCall != null) {

                    inviteButton.setVisibility(View.VISIBLE);

                    Logger.log(TAG, "onCallUpdated call= " + pwCall);
                    setRecordingState(pwCall.getCallRecord());
                    if (pwCall.isConference()) {
                        Conference conference = App.getInstance().pwEventRouter.findConferenceByConferenceId(pwCall.getConferenceId());
                        Logger.warn(TAG, "onCallUpdated: CONFERENCE IS: " + conference);
                        if (conference != null) {
                            ((OngoingCallActivity) getActivity()).updateParticipantsTab(conference.getParticipants().size());
                            ((OngoingCallActivity) getActivity()).showConference(conference.getNumber());
                            if (conference.getName() != null) {
                                nameView.setText(conference.getName());
                            }
                            extView.setText(conference.getNumber());
                            avatarView.setImageResource(R.drawable.sht_ic_conf);
                        }
                    } else if (!TextUtils.isEmpty(callUpdatedEvent.getConnectedNum())) {
                        // The connected number is looked up first in the extension directory. Only
                        // when no extension matches does it fall back to a contact lookup.
                        Extension extension = App.getInstance().extensions.get(callUpdatedEvent.getConnectedNum());

                        if (extension == null) {
                            Pair<String, String> contact = AppUtils.lookupContactInfo(callUpdatedEvent.getConnectedNum());

                            // With no contact name, the number becomes the name and the number row
                            // turns INVISIBLE, which keeps its space in the layout.
                            if (TextUtils.isEmpty(contact.first)) {
                                nameView.setText(callUpdatedEvent.getConnectedNum());
                                extView.setVisibility(View.INVISIBLE);
                            } else {
                                nameView.setText(contact.first);
                                extView.setVisibility(View.VISIBLE);
                                extView.setText(callUpdatedEvent.getConnectedNum());
                            }

                            if (contact.second == null) {
                                GlideUtils.with(this)
                                        .load(R.drawable.ic_avatar)
                                        .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                                        .apply(new RequestOptions()
                                                .circleCrop()
                                        )
                                        .into(avatarView);
                            } else {
                                GlideUtils.with(this)
                                        .load(contact.second)
                                        .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                                        .apply(new RequestOptions()
                                                .circleCrop()
                                        )
                                        .into(avatarView);
                            }
                        } else {
                            nameView.setText(extension.getName());
                            extView.setVisibility(View.VISIBLE);
                            extView.setText(extension.getExtension());
                            GlideUtils.with(this)
                                    .load(AppUtils.getAvatarUrl(extension.getAvatar()))
                                    .placeholder(R.drawable.ic_avatar)
                                    .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                                    .apply(new RequestOptions()
                                            .circleCrop()
                                    )
                                    .into(avatarView);
                        }
                    }
                }
            }
        }
    }

    /**
     * Waits one second before re-reading the call, then refreshes the hold button and re-applies
     * the Bluetooth setup when the controller reports Bluetooth on.
     */
    public void onPhoneCallStateChanged() {

        Logger.log(TAG, "onPhoneCallStateChanged");

        getView().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (App.getInstance().pwService != null) {
                        currentCall = App.getInstance().pwService.getCallInfo(callId);
                        Logger.log(TAG, "onPhoneCallStateChanged local hold: " + currentCall.isLocalHold());
                        Logger.log(TAG, "onPhoneCallStateChanged remote hold: " + currentCall.isRemoteHold());

                        holdButton.setSelected(currentCall.isLocalHold());

                        if (CallAudioController.getInstance(getContext()).isBluetoothOn()) {
                            setupBluetooth();
                        }
                    }
                } catch (PjSipException e) {
                    e.printStackTrace();
                }

            }
        }, 1000);
    }

    /**
     * Only the more-options item is handled here. Every other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.in_call_more_options: {

                showMoreOptionsMenu(callId);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends every queued key in order through pwService.sendDtmf, then empties the queue. If one
     * key fails, the exception is logged and the remaining keys are still sent.
     */
    private class DtmfSender implements Runnable {

        @Override
        public void run() {

            Logger.log(TAG, "dtmf keys to send: " + pendingDtmf);

            for (String key : pendingDtmf) {
                Logger.log(TAG, "sending key: " + key);
                try {
                    App.getInstance().pwService.sendDtmf(callId, key);
                } catch (PjSipException e) {
                    e.printStackTrace();
                }
            }

            // Clearing after the loop means the next debounce window starts with an empty queue.
            pendingDtmf.clear();

        }
    }
}
