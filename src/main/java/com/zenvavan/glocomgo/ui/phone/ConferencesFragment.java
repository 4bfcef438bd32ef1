/*
 * Lists conference rooms from the app's event router in a swipe-to-refresh list, and turns picker
 * results and list taps into EventBus events or call screens. onCreateView finds the views, then
 * onActivityCreated builds the adapter and starts observing the view model, and onResume and
 * showConferences depend on that order. While resumed, the fragment is registered on the default
 * EventBus, and each subscribed event rebuilds the list from the router's static and dynamic
 * lists. The view model's live dynamic list rebuilds it too, and any rebuild clears the refresh
 * spinner that onResume or a pull-to-refresh started.
 */
package com.zenvavan.glocomgo.ui.phone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.events.CallStateEvent;
import com.zenvavan.glocomgo.pw.events.ConferenceParticipantEvent;
import com.zenvavan.glocomgo.pw.model.Call;
import com.zenvavan.glocomgo.pw.model.Conference;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.roomdb.Extension;
import com.zenvavan.glocomgo.ui.BaseDrawerActivity;
import com.zenvavan.glocomgo.ui.contacts.Contact;
import com.zenvavan.glocomgo.ui.main.PhoneNumber;
import com.zenvavan.glocomgo.ui.main.PickContactsActivity;
import com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivity;
import com.zenvavan.glocomgo.utils.AppUtils;
import com.zenvavan.glocomgo.utils.Logger;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.telcoswitch.callswitchcommunicator6.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.pjsip.call.CallInfo;
import org.pjsip.utils.PjSipException;

public class ConferencesFragment extends PhoneFragment
        implements CallListAdapter.CallItemListener, SwipeRefreshLayout.OnRefreshListener {

    public static final String TAG = ConferencesFragment.class.getSimpleName();

    /**
     * Request codes for startActivityForResult. REQUEST_ADD_NUMBERS comes back from the contact
     * picker, opened by the floating button or by onInvite. REQUEST_ADD_NUMBER comes back from
     * AddNumbersActivity via the options menu, and onActivityResult reads different extras for
     * each.
     */
    private static final int REQUEST_ADD_NUMBERS = 1;
    private static final int REQUEST_ADD_NUMBER = 2;

    private RecyclerView conferencesList;
    private CallListAdapter conferencesAdapter;
    private FloatingActionButton addNumbersButton;
    private SwipeRefreshLayout refreshLayout;
    private ConferencesViewModel viewModel;
    private TextView emptyText;

    /**
     * Opens the conference picker with no numbers or labels preselected and an empty conference
     * number; the selection returns to onActivityResult under REQUEST_ADD_NUMBERS.
     */
    private void onAddNumbersClicked(View view) {
        // Show add numbers screen
        final ArrayList<String> numbers = new ArrayList<>();
        final ArrayList<String> labels = new ArrayList<>();
        final Intent intent = PickContactsActivity.createConferenceIntent(getContext(), numbers, labels, "", -1, false);
        startActivityForResult(intent, REQUEST_ADD_NUMBERS);
    }


    /**
     * The empty text appears only when the list is empty and the service exists and reports
     * connected. An empty list while disconnected keeps the list visible and the text hidden. The
     * null check covers calls made before onActivityCreated has built the adapter.
     */
    private void updateEmptyState() {
        if (conferencesAdapter != null) {
            if (conferencesAdapter.getItems().isEmpty() && App.getInstance().pwService != null && App.getInstance().pwService.isConnected()) {
                conferencesList.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
            } else {
                conferencesList.setVisibility(View.VISIBLE);
                emptyText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Using the view lifecycle owner ties the observer to the fragment's view, so callbacks stop
     * once the view is destroyed and never touch views that no longer exist.
     */
    private void observeConferences() {
        viewModel.getConferences().observe(getViewLifecycleOwner(), conferences ->
                onConferencesChanged(conferences)
        );
    }

    /**
     * The LiveData carries only dynamic conferences, so the static list is read fresh from the
     * router on each change and both are shown together.
     */
    private void onConferencesChanged(ArrayList<Conference> conferences) {
        showConferences(App.getInstance().pwEventRouter.getStaticConferences(), conferences);
    }


    /**
     * Rebuilds the adapter's own list in place: static conferences first, then dynamic. For
     * example, 2 static and 3 dynamic fill positions 0-1 and 2-4. Both arguments must be non-null
     * because isEmpty is called on each. The spinner is always cleared here, which is what ends a
     * refresh started by onResume or onRefresh.
     */
    private void showConferences(ArrayList<Conference> staticConferences, ArrayList<Conference> dynamicConferences) {
        this.conferencesAdapter.getItems().clear();

        if (!staticConferences.isEmpty()) {
            this.conferencesAdapter.getItems().addAll(staticConferences);
        }
        if (!dynamicConferences.isEmpty()) {
            this.conferencesAdapter.getItems().addAll(dynamicConferences);
        }
        this.conferencesAdapter.notifyDataSetChanged();
        this.refreshLayout.setRefreshing(false);
        updateEmptyState();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Must stay balanced with register in onResume, since EventBus throws if the same
        // subscriber is registered twice.
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }


    @Override
    public void onResume() {
        super.onResume();
        org.greenrobot.eventbus.EventBus.getDefault().register(this);

        // Fills the list at once from the router's current lists rather than waiting for an event.
        // If the service is connected, it then asks for a fresh fetch, and a later subscribed
        // event rebuilds the list with the results.
        this.conferencesAdapter.getItems().clear();
        Logger.logDebug(TAG, "static confs: " + App.getInstance().pwEventRouter.getStaticConferences());
        Logger.logDebug(TAG, "dyn confs: " + App.getInstance().pwEventRouter.getDynamicConferences());
        if (!App.getInstance().pwEventRouter.getStaticConferences().isEmpty())
            this.conferencesAdapter.getItems().addAll(App.getInstance().pwEventRouter.getStaticConferences());
        if (!App.getInstance().pwEventRouter.getDynamicConferences().isEmpty())
            this.conferencesAdapter.getItems().addAll(App.getInstance().pwEventRouter.getDynamicConferences());
        this.conferencesAdapter.notifyDataSetChanged();
        updateEmptyState();
        if (App.getInstance().pwService != null && App.getInstance().pwService.isConnected()) {
            App.getInstance().pwService.fetchCalls();
        }
        // The spinner is shown only when there is nothing to display and a network is available;
        // the next showConferences call turns it off.
        if (conferencesAdapter.getItemCount() == 0 && App.getInstance().isNetworkAvailable()) {
            refreshLayout.setRefreshing(true);
        }
    }

    @Override
    public void onInvite(Conference conference) {
        // Each participant's cid is passed as both the number list and the label list, together
        // with the conference number. The picker therefore opens preloaded with the current
        // participants, and its result returns under REQUEST_ADD_NUMBERS.
        final ArrayList<String> numbers = new ArrayList<>();
        for (Conference.Participant participant : conference.getParticipants()) {
            numbers.add(participant.getCid());
        }
        final Intent intent = PickContactsActivity.createConferenceIntent(getContext(), numbers, numbers, conference.getNumber(), -1, false);
        startActivityForResult(intent, REQUEST_ADD_NUMBERS);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // When hosted by the drawer activity, this resyncs the drawer toggle with the toolbar set
        // in onCreateView and hands over this layout's notification frame. getView is non-null
        // here because onCreateView has already returned the root view.
        if (getActivity() instanceof BaseDrawerActivity) {
            ((BaseDrawerActivity) getActivity()).drawerToggle.syncState();
            ((BaseDrawerActivity) getActivity()).setNotificationArea((FrameLayout) getView().findViewById(R.id.notif_wrapper));
        }
        /* Setup adapter */
        conferencesAdapter = new CallListAdapter(getContext());
        // The adapter reports taps back through onItemClick, onCall and onInvite on this fragment.
        conferencesAdapter.setListener(this);
        conferencesList.setAdapter(conferencesAdapter);
        conferencesList.addItemDecoration(new CallListAdapter.LineDividerDecoration(getContext()));
        setHasOptionsMenu(true);
        // The view model is scoped to this fragment and survives configuration changes.
        // observeConferences must run after conferencesAdapter is assigned, because the observer
        // writes into the adapter.
        viewModel = new ViewModelProvider(this).get(ConferencesViewModel.class);
        observeConferences();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.logDebug(TAG, "onActivityResult requstCode=" + requestCode + " resultCode=" + resultCode);
        // Only RESULT_OK is handled, and the result intent is read directly, so the launched
        // screens must return data along with RESULT_OK.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_ADD_NUMBERS) {
                List<Extension> extensions = data.getParcelableArrayListExtra("EXTRA_SELECTED_EXTENSIONS");
                List<Contact> contacts = data.getParcelableArrayListExtra("EXTRA_SELECTED_CONTACTS");
                List<PhoneNumber> phoneNumbers = data.getParcelableArrayListExtra("EXTRA_SELECTED_NUMBERS");
                String conferenceNumber = data.getStringExtra("EXTRA_CONFERENCE_NUMBER");
                Logger.logDebug(TAG, "extensions=" + extensions + " contacts=" + contacts);
                // Numbers from the three extras are merged in a fixed order: extensions, then
                // contacts, then typed numbers, and any missing list is skipped. For example, one
                // extension and one typed number give a two-item list with the extension first.
                ArrayList<String> numbers = new ArrayList<>();
                if (extensions != null) {
                    for (Extension extension : extensions) {
                        numbers.add(extension.getExtension());
                    }
                }
                if (contacts != null) {
                    for (Contact contact : contacts) {
                        numbers.add(contact.getNumber());
                    }
                }
                if (phoneNumbers != null) {
                    for (PhoneNumber phoneNumber : phoneNumbers) {
                        numbers.add(phoneNumber.getFormattedNumber());
                    }
                }
                // There are four outcomes. If the conference exists and the user's own extension
                // is a participant, AddToCall is posted for the matching call, and nothing is
                // posted when no call matches. If it exists with dynamicConf 0, StartConference is
                // posted with video off. If it exists with any other dynamicConf, JoinConference
                // is posted with the conference uid. If it is not found, StartConference is
                // posted.
                Conference conference = App.getInstance().pwEventRouter.findConferenceByConferenceId(conferenceNumber);
                if (conference != null) {
                    if (conference.hasParticipant(App.getInstance().profile.getExtension())) {
                        // Already in conference just invite?
                        Call call = App.getInstance().pwNotifier.findCallBySipId(conference.getUid());
                        Logger.logDebug(TAG, "onActivityResult: REQUEST_ADD_NUMBERS: User laready in conference just inviting");
                        if (call != null) {
                            PwEvents.AddToCall addToCall = new PwEvents.AddToCall(call.getUid());
                            addToCall.setParticipantNumbers(numbers);
                            org.greenrobot.eventbus.EventBus.getDefault().post(addToCall);
                        }
                    } else if (conference.getDynamicConf() == 0) {
                        // Make a call
                        Logger.logDebug(TAG, "onActivityResult: REQUEST_ADD_NUMBERS: CONFERENCE IS STATIC. Making a call");
                        PwEvents.StartConference startConference = new PwEvents.StartConference();
                        startConference.setParticipantNumbers(numbers);
                        startConference.setConferenceNumber(conferenceNumber);
                        startConference.setVideoEnabled(false);
                        org.greenrobot.eventbus.EventBus.getDefault().post(startConference);
                    } else {
                        // Join
                        Logger.logDebug(TAG, "onActivityResult: REQUEST_ADD_NUMBERS: CONFERENCE IS DYNAMIC. Trying to join:" + conference);
                        PwEvents.JoinConference joinConference = new PwEvents.JoinConference(conference.getNumber());
                        joinConference.setDynamicConferenceId(conference.getUid());
                        joinConference.setParticipantNumbers(numbers);
                        org.greenrobot.eventbus.EventBus.getDefault().post(joinConference);
                    }
                } else {
                    // Start a new dynamic conference
                    Logger.logWarning(TAG, "onActivityResult: REQUEST_ADD_NUMBERS:Conference does not exist " + conferenceNumber + "Start dynamic conf.");
                    PwEvents.StartConference startConference = new PwEvents.StartConference();
                    startConference.setParticipantNumbers(numbers);
                    startConference.setConferenceNumber(conferenceNumber);
                    // Video is enabled only when no conference number came back, that is when it
                    // is null or "".
                    startConference.setVideoEnabled(TextUtils.isEmpty(conferenceNumber));
                    org.greenrobot.eventbus.EventBus.getDefault().post(startConference);
                }

            }
            // This is a separate if rather than an else-if; the two request codes differ, so only
            // one branch runs for a given result.
            if (requestCode == REQUEST_ADD_NUMBER) {
                // AddNumbersActivity returns its contacts under "SELECTED_CONTACTS", not the
                // EXTRA_-prefixed key the picker uses.
                List<Contact> contacts = data.getParcelableArrayListExtra("SELECTED_CONTACTS");
                String conferenceNumber = data.getStringExtra("EXTRA_CONFERENCE_NUMBER");
                Logger.logDebug(TAG, "confNumber=" + conferenceNumber + " contacts=" + contacts);

                ArrayList<String> numbers = new ArrayList<>();
                if (contacts != null) {
                    for (Contact contact : contacts) {
                        numbers.add(contact.getNumber());
                    }
                }
                PwEvents.StartConference startConference = new PwEvents.StartConference();
                startConference.setParticipantNumbers(numbers);
                startConference.setConferenceNumber(conferenceNumber);
                // Video is on for a null or all-digit conference number. TextUtils.isDigitsOnly
                // returns true for "", so an empty number turns video on too. For example "3000"
                // gives true and "conf-1" gives false.
                startConference.setVideoEnabled(conferenceNumber == null || TextUtils.isDigitsOnly(conferenceNumber));
                org.greenrobot.eventbus.EventBus.getDefault().post(startConference);
            }
        }

    }

    @Override
    public void onItemClick(int position, Conference conference) {
        // Opens the conference detail screen keyed by the conference uid.
        ConferenceActivity.start(getActivity(), conference.getUid());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.conferences, menu);
    }

    /**
     * ThreadMode.MAIN delivers this on the main thread, so showConferences can touch views. It
     * only arrives between onResume and onPause.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConferenceParticipantEvent event) {
        Logger.logDebug(TAG, "onEvent " + event);
        showConferences(App.getInstance().pwEventRouter.getStaticConferences(), App.getInstance().pwEventRouter.getDynamicConferences());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be an AppCompatActivity; the casts below throw ClassCastException
        // otherwise. The views found here are used later by onActivityCreated, the adapter
        // callbacks and the refresh listener.
        super.onCreateView(inflater, container, savedInstanceState);

        View contentContainer = inflater.inflate(R.layout.fragment_conferences, container, false);
        final Toolbar toolbar = contentContainer.findViewById(R.id.activity_module_toolbar);
        toolbar.setTitle(R.string.conferences);
        toolbar.setSubtitle(null);

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);

        emptyText = contentContainer.findViewById(R.id.fragment_conferences_text_view);

        addNumbersButton = contentContainer.findViewById(R.id.fragment_conferences_floating_action_button);
        addNumbersButton.setOnClickListener(this::onAddNumbersClicked);

        conferencesList = contentContainer.findViewById(R.id.fragment_conferences_recycler);

        refreshLayout = contentContainer.findViewById(R.id.fragment_conferences_swipe_refresh);
        refreshLayout.setOnRefreshListener(this);
        return contentContainer;
    }

    @Override
    public void onCall(Conference conference) {
        // With dynamicConf equal to 1, the user joins by the conference number and uid. Otherwise,
        // if the user's own extension is already a participant and the service exists, every live
        // call whose normalized remote info equals the conference number is brought up on screen.
        // If reading calls throws PjSipException, a refresh runs instead. In all remaining cases,
        // including a missing service, a new call is placed to the conference number under its
        // name.
        if (conference.getDynamicConf() == 1) {
            PwEvents.JoinConference joinConference = new PwEvents.JoinConference(conference.getNumber());
            Logger.logDebug(TAG, "onCallClicked: CONFERENCE IS DYNAMIC. Trying to join:" + conference);
            joinConference.setDynamicConferenceId(conference.getUid());
            org.greenrobot.eventbus.EventBus.getDefault().post(joinConference);
        } else {
            if (conference.hasParticipant(App.getInstance().profile.getExtension()) && App.getInstance().pwService != null) {
                try {
                    final ArrayList<CallInfo> calls = App.getInstance().pwService.getCalls();

                    for (CallInfo call : calls) {
                        String ext = AppUtils.normalizeNumber(call.getRemoteInfo());
                        Logger.logDebug(TAG, "ext=" + ext);
                        if (ext.equals(conference.getNumber())) {
                            startActivity(OngoingCallActivity.createShowCallIntent(getActivity(), call.getId()));
                        }
                    }
                } catch (PjSipException e) {
                    e.printStackTrace();
                    onRefresh();
                }
            } else {
                final Intent intent = OngoingCallActivity.createMakeCallIntent(getActivity(), conference.getNumber(), conference.getName(), false);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onRefresh() {
        // A fetch is issued only on a connected service; otherwise the spinner is stopped at once,
        // because no fetch was started.
        if (App.getInstance().pwService != null && App.getInstance().pwService.isConnected()) {
            App.getInstance().pwService.fetchCalls();
        } else {
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opens AddNumbersActivity with an empty starting value; its result returns under
        // REQUEST_ADD_NUMBER.
        if (item.getItemId() == R.id.conferences_invite_number) {
            final Intent intent = AddNumbersActivity.createIntent(getContext(), "");
            startActivityForResult(intent, REQUEST_ADD_NUMBER);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Any call state change rebuilds the whole list from the router, since it may change who is in
     * which conference.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CallStateEvent callStateEvent) {
        Logger.logDebug(TAG, "onEvent");
        showConferences(App.getInstance().pwEventRouter.getStaticConferences(), App.getInstance().pwEventRouter.getDynamicConferences());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final PwEvents.InitDone event) {
        Logger.logDebug(TAG, "onEvent");
        showConferences(App.getInstance().pwEventRouter.getStaticConferences(), App.getInstance().pwEventRouter.getDynamicConferences());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final PwEvents.ActiveCallsFetched event) {
        Logger.logDebug(TAG, "onEvent " + event);
        showConferences(App.getInstance().pwEventRouter.getStaticConferences(), App.getInstance().pwEventRouter.getDynamicConferences());
    }
}
