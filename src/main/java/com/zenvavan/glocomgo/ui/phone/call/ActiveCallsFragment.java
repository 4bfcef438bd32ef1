/*
 * Shows a dialog listing the calls the SIP service currently reports, and lets the user hang one
 * up or open its call screen. onCreateDialog inflates the layout and keeps the recycler.
 * onActivityCreated then attaches the adapter, registers on the EventBus and does the first fill.
 * onPause unregisters, and onResume registers again and refreshes. Each refresh turns the
 * service's CallInfo list into CallItem rows. The dialog closes itself whenever a hangup or
 * refresh leaves no rows.
 */
package com.zenvavan.glocomgo.ui.phone.call;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.models.CallerDisplay;
import com.zenvavan.glocomgo.pw.PwService;
import com.zenvavan.glocomgo.utils.Logger;
import com.telcoswitch.callswitchcommunicator6.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.pjsip.call.CallInfo;
import org.pjsip.utils.PjSipException;

public class ActiveCallsFragment extends DialogFragment implements ActiveCallAdapter.ActiveCallListener {
    public static final String TAG = ActiveCallsFragment.class.getSimpleName();
    private ActiveCallAdapter adapter;
    private RecyclerView callsRecycler;

    /**
     * Stops call-cleared events while paused. onResume registers again only if it is not already
     * registered, because onActivityCreated has registered for the first resume.
     */
    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void hangUp(int callId) {
        Logger.debug(TAG, "onCallHangupClicked callId=" + callId);
        try {
            App.getInstance().pwService.hangupCall(callId);
        } catch (PjSipException e) {
            e.printStackTrace();
        }
        adapter.removeCall(callId);
        if( adapter.getItemCount() == 0) {
            dismiss();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Stretches the dialog window to full width and content height each time it resumes.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setAttributes((android.view.WindowManager.LayoutParams) params);
        // This is true only after a pause has unregistered the fragment. The refresh then picks up
        // calls that changed while no events arrived.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
            updateActiveCalls();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View rootView = LayoutInflater.from(getContext())
                .inflate(R.layout.fragment_active_calls, null);

        callsRecycler = rootView.findViewById(R.id.fragment_active_calls_recycler);

        // The recycler reference kept above is used later by onActivityCreated, which attaches the
        // adapter.
        Dialog dialog = new Dialog(getContext(), R.style.ThemeOverlay_AppCompat_Dialog);
        dialog.setContentView(rootView);

        return dialog;
    }

    /**
     * Maps each CallInfo to one CallItem, in the same order. Each item gets the id, the local hold
     * flag, and the name and number from CallerDisplay. The avatar is set only when a display
     * number exists. An empty input gives an empty list.
     */
    private List<CallItem> convertCalls(List<CallInfo> callInfos) {
        Logger.debug(TAG, "convertCalls callInfos: " + callInfos.size());
        List<CallItem> items = new ArrayList<>();
        Logger.debug(TAG, "callInfos=" + callInfos);
        for (CallInfo callInfo : callInfos) {
            CallItem callItem = new CallItem();
            callItem.setCallId(callInfo.getId());
            callItem.setOnHold(callInfo.isLocalHold());

            CallerDisplay callerDisplay = new CallerDisplay(callInfo);
            callItem.setName(callerDisplay.getDisplayName());
            callItem.setNumber(callerDisplay.getNumber());

            if (callerDisplay.getDisplayNumber() != null) {
                callItem.setAvatar(callerDisplay.getDisplayNumber());
            }
            items.add(callItem);
        }

        return items;

    }

    /**
     * Needs the adapter, so it works only after onActivityCreated. If getCalls throws, the adapter
     * keeps its previous rows, and the zero-row check below still applies to them.
     */
    public void updateActiveCalls() {
        Logger.debug(TAG, "updateActiveCalls");
        try {
            adapter.setItems(convertCalls(App.getInstance().pwService.getCalls()));
        } catch (PjSipException e) {
            e.printStackTrace();
        }
        if( adapter.getItemCount() == 0) {
            dismiss();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.debug(TAG, "onActivityCreated");
        adapter = new ActiveCallAdapter(getContext());
        callsRecycler.setAdapter(adapter);
        adapter.setListener(this);

        EventBus.getDefault().register(this);

        updateActiveCalls();
    }

    /**
     * Hold toggles from the adapter are accepted but change nothing here.
     */
    @Override
    public void setHold(int callId, boolean onHold) {
    }

    /**
     * Runs on the main thread, so the adapter can be updated directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwService.CallClearedEvent callClearedEvent) {
        Logger.debug(TAG, "onEvent " + callClearedEvent);
        updateActiveCalls();
    }

    @Override
    public void onCallClicked(int callId) {
        Logger.warn(TAG, "onCallClicked");
        try {
            if (App.getInstance().pwService != null) {
                CallInfo callInfo = App.getInstance().pwService.getCallInfo(callId);
                if (callInfo != null) {
                    //fetching the Call object for saved outgo callIds
                    boolean hasOutgoingCallId = App.getInstance().pwNotifier.getConferenceLookup().get(callInfo.getCallId()) != null;
                    if (callInfo.isIncoming() || (callInfo.isEarly() && hasOutgoingCallId)) {
                        startActivity(IncomingCallActivity.createIntent(getContext(), callId));
                    } else {
                        startActivity(OngoingCallActivity.createShowCallIntent(getContext(), callId));
                    }
                } else {
                    startActivity(OngoingCallActivity.createShowCallIntent(getContext(), callId));
                }
            } else {
                //service is not connected so not sure what the state of the call
                startActivity(OngoingCallActivity.createShowCallIntent(getContext(), callId));
            }

        } catch (PjSipException e) {
            startActivity(OngoingCallActivity.createShowCallIntent(getContext(), callId));
        }
        dismiss();
    }
}
