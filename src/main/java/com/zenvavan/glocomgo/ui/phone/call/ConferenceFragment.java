/*
 * Shows the participants of a conference tied to one call, lets the user invite more people, and
 * lets them mute, unmute or remove a participant. newInstance packs the conference number and call
 * id. onActivityCreated reads them back, builds ParticipantsAdapter and registers on the EventBus;
 * onDestroyView unregisters. Every refresh and action resolves the conference again through
 * findConference. Invites go through PickContactsActivity with request code 1 and return in
 * onActivityResult, which posts an AddToCall event. Mute and kick requests are also posted as
 * EventBus events rather than sent from here.
 */
package com.zenvavan.glocomgo.ui.phone.call;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.events.ConferenceParticipantEvent;
import com.zenvavan.glocomgo.pw.model.Call;
import com.zenvavan.glocomgo.pw.model.Conference;
import com.zenvavan.glocomgo.pw.model.Conference.Participant;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.roomdb.Extension;
import com.zenvavan.glocomgo.ui.contacts.Contact;
import com.zenvavan.glocomgo.ui.main.PickContactsActivity;
import com.zenvavan.glocomgo.ui.main.PhoneNumber;
import com.zenvavan.glocomgo.ui.phone.ParticipantsAdapter;
import com.zenvavan.glocomgo.utils.Logger;
import com.telcoswitch.callswitchcommunicator6.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.pjsip.call.CallInfo;
import org.pjsip.utils.PjSipException;

public class ConferenceFragment extends Fragment implements View.OnClickListener, ParticipantsAdapter.OnParticipantClickListener {
    public static final String TAG = ConferenceFragment.class.getSimpleName();
    /**
     * Set in onCreateView and used by onActivityCreated, which runs after it.
     */
    private RecyclerView conferenceRecycler;
    private ParticipantsAdapter adapter;
    private String conferenceNumber;
    /**
     * Stays -1 until the arguments are read; onCallStateChanged sets it back to -1 once its call
     * ends.
     */
    private int callId = -1;

    /**
     * Looks the conference up by number first. If nothing matches, it maps callId through the SIP
     * service to its SIP call id, then to the notifier's Call. If that Call is a conference, it
     * looks up again by the Call's conference id. Returns null when both routes fail, including
     * when getCallInfo throws or no Call is found.
     */
    private Conference findConference(String participantNumber, int callId) {
        Conference conf = App.getInstance().pwEventRouter.findConferenceByConferenceId(participantNumber);
        Logger.debug(TAG, "conf=" + conf);
        if( conf == null ) {
            CallInfo callInfo = null;
            try {
                callInfo = App.getInstance().pwService.getCallInfo(callId);
            } catch (PjSipException e) {
                e.printStackTrace();
            }
            if( callInfo != null) {
                Call call = App.getInstance().pwNotifier.findCallBySipId(callInfo.getCallId());
                if( call != null && call.isConference()) {
                    conf = App.getInstance().pwEventRouter.findConferenceByConferenceId(call.getConferenceId());
                }
            }
        }
        return conf;
    }

    /**
     * The two argument keys must match those read in onActivityCreated.
     */
    public static ConferenceFragment newInstance(String conferenceNumber, int callId) {
        Bundle args = new Bundle();
        args.putString("EXTRA_CONFERENCE_NUMBER", conferenceNumber);
        args.putInt("EXTRA_CALL_ID", callId);

        ConferenceFragment fragment = new ConferenceFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Ignores updates for any other call id. When invState is 6, the stored call id is cleared to
     * -1 so later lookups stop using it. The hosting activity is then finished only for last
     * status 0, 200 or 487; other statuses leave it open. In both cases the call's entry is
     * dropped from the notifier's conference lookup.
     */
    public void onCallStateChanged(CallInfo callInfo) {
        Logger.debug(TAG, "onCallStateChanged " + callInfo);
        if (callId != callInfo.getId()) {
            Logger.warn(TAG, "callId not matching, ignoring...");
            return;
        }
        int invState = callInfo.getInvState();
        int stateCode = callInfo.getLastStatus();


        if (invState == 6) {
            callId = -1;

            if (stateCode == 0 || stateCode == 200 || stateCode == 487) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }

            } else {
                Logger.debug(TAG, "Something went wrong!");
            }
            if (App.getInstance().pwNotifier.getConferenceLookup().containsKey(callInfo.getCallId())) {
                App.getInstance().pwNotifier.getConferenceLookup().remove(callInfo.getCallId());
            }
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A missing call id falls back to -1.
        conferenceNumber = getArguments().getString("EXTRA_CONFERENCE_NUMBER");
        callId = getArguments().getInt("EXTRA_CALL_ID", -1);

        Logger.debug(TAG, "conferenceNumber=" + conferenceNumber + " startedByMe: " + App.getInstance().pwEventRouter.isStartedByMe(conferenceNumber));

        adapter = new ParticipantsAdapter(getContext());
        conferenceRecycler.setAdapter(adapter);
        // Host mode comes from whether the router reports this conference as started by this user.
        // The click handler uses it to decide whether the participant menu offers Remove.
        adapter.setHostMode(App.getInstance().pwEventRouter.isStartedByMe(conferenceNumber));
        adapter.setListener(this);

        Logger.debug(TAG, "dynamic conferences: " + App.getInstance().pwEventRouter.getDynamicConferences());
        Logger.debug(TAG, "static conferences: " + App.getInstance().pwEventRouter.getStaticConferences());

        // The first fill. If the conference is not known yet, the list stays empty until one of
        // the update events below arrives.
        Conference conference = findConference(conferenceNumber, callId);
        if (conference != null) {
            adapter.setParticipants(conference.getParticipants());
        }
        EventBus.getDefault().register(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Logger.debug(TAG, "onActivityResult requstCode=" + requestCode + " resultCode=" + resultCode);

        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            List<Extension> extensions = data.getParcelableArrayListExtra("EXTRA_SELECTED_EXTENSIONS");
            List<Contact> contacts = data.getParcelableArrayListExtra("EXTRA_SELECTED_CONTACTS");
            List<PhoneNumber> numbers = data.getParcelableArrayListExtra("EXTRA_SELECTED_NUMBERS");

            Logger.debug(TAG, "extensions=" + extensions + " contacts=" + contacts);
            ArrayList<String> selectedNumbers = new ArrayList<>();
            if (extensions != null) {
                for (Extension extension : extensions) {
                    selectedNumbers.add(extension.getExtension());
                }
            }

            if (contacts != null) {
                for (Contact contact : contacts) {
                    selectedNumbers.add(contact.getNumber());
                }
            }

            if (numbers != null) {
                for (PhoneNumber number : numbers) {
                    selectedNumbers.add(number.getFormattedNumber());
                }
            }

            String callUid = null;

            Logger.debug(TAG, "onActivityResult confnum is " + conferenceNumber + "getCallIDS: " + App.getInstance().pwNotifier.getUidLookup());

            // The target call UID comes first from the notifier's UID lookup, keyed by conference
            // number.
            if(App.getInstance().pwNotifier.getUidLookup().containsKey(conferenceNumber)) {
                callUid = (String) App.getInstance().pwNotifier.getUidLookup().get(conferenceNumber);
            }
            if (callUid == null) {
                // Fall back to the UID of the call behind the call ID
                CallInfo callInfo = null;
                try {
                    callInfo = App.getInstance().pwService.getCallInfo(callId);
                } catch (PjSipException e) {
                    e.printStackTrace();
                }
                if( callInfo != null) {
                    Call call = App.getInstance().pwNotifier.findCallBySipId(callInfo.getCallId());
                    if( call != null ) {
                        callUid = call.getUid();
                    }
                }
            }

            // Without a UID nothing is posted and the user sees a short toast instead.
            if (callUid != null) {
                PwEvents.AddToCall addToCall = new PwEvents.AddToCall(callUid);
                addToCall.setParticipantNumbers(selectedNumbers);
                EventBus.getDefault().post(addToCall);
            } else {
                Toast.makeText(getContext(), R.string.call_not_found, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fragment_call_conference_invite) {
            ArrayList<String> validContacts = new ArrayList<>();
            ArrayList<String> excludedNumbers = new ArrayList<>();
            excludedNumbers.add(conferenceNumber);
            Conference conference = findConference(conferenceNumber, callId);
            if (conference != null) {
                excludedNumbers.clear();
                for (Participant participant : conference.getParticipants()) {
                    excludedNumbers.add(participant.getCid());
                }
            }


            // Raised before the picker opens so the ongoing call screen rebuilds its tabs when it
            // returns.
            OngoingCallActivity.forceTabsRefresh = true;
            // Request code 1 is the only code onActivityResult acts on.
            startActivityForResult(PickContactsActivity.createConferenceIntent(getContext(), excludedNumbers, validContacts, conferenceNumber, callId, false), 1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_call_conference, container, false);

        conferenceRecycler = rootView.findViewById(R.id.fragment_call_conference_recycler);

        rootView.findViewById(R.id.fragment_call_conference_invite).setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onActivityCreated, so no events reach this fragment after
        // its views are gone.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.ConferenceUpdatedByNumber conferenceUpdatedByNumber) {
        Logger.debug(TAG, "CONF onEvent " + conferenceUpdatedByNumber);
        Conference conference = findConference(conferenceNumber, callId);
        Logger.debug( TAG,"CONF conf=" + conference);
        if (conference != null) {
            adapter.setParticipants(conference.getParticipants());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConferenceParticipantEvent conferenceParticipantEvent) {
        Logger.debug(TAG, "onEvent " + conferenceParticipantEvent);
        Conference conference = findConference(conferenceNumber, callId);
        Logger.debug( TAG,"conf=" + conference);
        if (conference != null) {
            adapter.setParticipants(conference.getParticipants());
        }
    }

    @Override
    public void onParticipantClick(View view, int position, final Participant participant, boolean isHost) {
        PopupMenu popupMenu;
        popupMenu = new PopupMenu(getContext(), view);

        Conference conference = findConference(conferenceNumber, callId);
        final String callUid =  conference != null ? conference.getUid() : "";
        final String UNMUTE = getString(R.string.unmute);
        final String MUTE = getString(R.string.mute);
        final String REMOVE = getString(R.string.remove);

        final boolean canRemove = isHost;

        popupMenu.getMenu().
                add(Menu.NONE, 0, Menu.NONE, (participant.isMuted() == false) ? MUTE : UNMUTE);

        if (canRemove) {
            popupMenu.getMenu().add(Menu.NONE, 1, Menu.NONE, REMOVE);
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case 0:
                        //mute or unmute
                        PwEvents.MuteParticipant muteParticipant = new PwEvents.MuteParticipant();
                        muteParticipant.setCallUid(callUid);
                        muteParticipant.setParticipantNumber(participant.getUid());
                        // Requests the opposite of the current state, so a muted participant gets
                        // setMuted(false).
                        muteParticipant.setMuted(!participant.isMuted());
                        EventBus.getDefault().post(muteParticipant);
                        return true;
                    case 1:
                        if (!canRemove) {
                            return false;
                        }

                        final PwEvents.KickParticipant kickParticipant = new PwEvents.KickParticipant();
                        kickParticipant.setCallUid(callUid);
                        kickParticipant.setParticipantNumber(participant.getUid());
                        EventBus.getDefault().post(kickParticipant);
                        return true;
                }
                return false;
            }
        });
        popupMenu.show();
    }
}
