/*
 * Builds the dashboard screen: call counts, talk time, bill, registered devices, and switches for
 * call forwarding, do-not-disturb, caller ID blocking and choosing an outgoing caller ID number.
 * Data moves over EventBus: onResume registers the fragment and posts fetch requests, the replies
 * (DashboardDataFetched, CallerIdNumbersResponse, InitDone, NoOpMarker) arrive on the main thread,
 * and updateDashboard redraws every view from App.getInstance().dashboard. Switch changes update
 * that shared dashboard object locally, then post a request or call pwService, and a progress
 * dialog stays up until the matching *SettingsUpdated event arrives. Caller ID number choices live
 * in App preferences under CALLER_ID_NUMBER, CALLER_ID_NUMBER_ALWAYS and CALLER_ID_NUMBER_ENABLED,
 * and serviceOne is told after each change. onCreateView must bind the views before
 * updateDashboard or any event handler runs, because they all use the fields it sets.
 */
package com.zenvavan.glocomgo.ui.dashboard;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.models.NoOpMarker;
import com.zenvavan.glocomgo.pw.model.CallerIdNumbersResponse;
import com.zenvavan.glocomgo.pw.model.DashboardResponse;
import com.zenvavan.glocomgo.pw.model.PbxwareConfig;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.ui.BaseDrawerActivity;
import com.zenvavan.glocomgo.ui.main.MainActivity;
import com.zenvavan.glocomgo.ui.settings.CallerIdNumberAdapter;
import com.zenvavan.glocomgo.ui.settings.PhoneNumber;
import com.zenvavan.glocomgo.utils.AppUtils;
import com.zenvavan.glocomgo.utils.Logger;
import com.zenvavan.glocomgo.utils.TimeFormatUtils;
import com.telcoswitch.callswitchcommunicator6.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The fragment is its own refresh, click and checked-change listener, so each callback tells its
 * sources apart by view id rather than by having separate listener objects.
 */
public class DashboardFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener {


    /**
     * Used as the log tag in every Logger call in this class.
     */
    public final static String TAG = DashboardFragment.class.getSimpleName();

    private TextView totalCallsText, answeredCallsText, talkTimeText, billText;
    private LinearLayout devicesContainer;
    private View billingView;
    private SwipeRefreshLayout refreshLayout;
    private View contentView;

    private SwitchCompat callForwardingSwitch;
    private SwitchCompat dndSwitch;
    private SwitchCompat callerIdSwitch;
    private SwitchCompat callerIdNumberSwitch;
    private View callForwardingWrapper;
    private EditText callForwardingNumberInput;
    private TextView callForwardingStatusText;
    private TextView dndStatusText;
    private TextView callerIdStatusText;
    private TextView oneTimeCallerIdStatusText;

    private ProgressDialog progressDialog;
    private RecyclerView callerIdRecycler;
    private CallerIdNumberAdapter callerIdAdapter;

    /**
     * Holds the last non-empty caller ID number list received, so that turning the number switch
     * on later can fill the list without a new request; it stays null until such a response
     * arrives.
     */
    private CallerIdNumbersResponse callerIdNumbers;

    public DashboardFragment() {

    }

    /**
     * Turns each row map into a PhoneNumber by taking a key as the number and its value as the
     * label, e.g. the row {"100": "Office"} gives PhoneNumber("100", "Office"). A new adapter is
     * built on every call. The list must be non-empty because numbers.get(0) is read when nothing
     * is stored yet; callers only pass responses that onEvent(CallerIdNumbersResponse) has already
     * checked for emptiness.
     */
    private void populateCallerIdNumbers(CallerIdNumbersResponse response) {
        if (response == null) {
            return;
        }
        List<PhoneNumber> numbers = new ArrayList<>();
        for (Map<String, String> row : response.getNumbers()) {
            // Only the first key in the map's iteration order is used; any further entries in the
            // same row are ignored.
            String phoneNumber = (String) row.keySet().toArray()[0];
            String label = row.get(phoneNumber);
            PhoneNumber phoneNumber1 = new PhoneNumber(phoneNumber, label);
            numbers.add(phoneNumber1);
        }

        callerIdAdapter = new CallerIdNumberAdapter(requireContext(), numbers);
        callerIdAdapter.setListener(new CallerIdNumberAdapter.OnNumberSelectedListener() {
            @Override
            public void onSelected(PhoneNumber number) {
                // The selection is marked and the whole list redrawn so the highlight moves.
                // Saving the number resets CALLER_ID_NUMBER_ALWAYS to false until the dialog
                // answer sets it.
                callerIdAdapter.setSelected(number);
                callerIdAdapter.notifyDataSetChanged();
                App.getInstance().preferences.edit().putString("CALLER_ID_NUMBER", number.phoneNumber).putBoolean("CALLER_ID_NUMBER_ALWAYS", false).apply();
                showAlwaysDialog();
            }
        });

        // With no stored number, the first entry becomes the default and is saved at once, and the
        // user is asked whether to keep it; otherwise the stored number is marked as selected.
        String last = App.getInstance().preferences.getString("CALLER_ID_NUMBER", "");
        if (TextUtils.isEmpty(last)) {
            callerIdAdapter.setSelected(numbers.get(0));
            App.getInstance().preferences.edit().putString("CALLER_ID_NUMBER", numbers.get(0).phoneNumber).putBoolean("CALLER_ID_NUMBER_ALWAYS", false).apply();
            showAlwaysDialog();
        }
        else {
            // The label is left empty because preferences keep only the number.
            PhoneNumber pn = new PhoneNumber(last, "");
            callerIdAdapter.setSelected(pn);
        }
        callerIdRecycler.setAdapter(callerIdAdapter);
    }

    /**
     * The dialog cannot be cancelled, so the user has to pick one of the two buttons. Both buttons
     * write CALLER_ID_NUMBER_ALWAYS before calling serviceOne.notifyChanged, so the flag is
     * already saved when the service is notified.
     */
    private void showAlwaysDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.AlertDialog);
        builder.setCancelable(false);
        builder.setTitle(R.string.caller_id_number);
        builder.setMessage(R.string.caller_id_always);
        builder.setPositiveButton(R.string.always, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                App.getInstance().preferences.edit().putBoolean("CALLER_ID_NUMBER_ALWAYS", true).apply();
                App.getInstance().serviceOne.notifyChanged();
            }
        });
        builder.setNegativeButton(R.string.one_time, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                App.getInstance().preferences.edit().putBoolean("CALLER_ID_NUMBER_ALWAYS", false).apply();
                App.getInstance().serviceOne.notifyChanged();
            }
        });
        builder.show();
    }

    @Override
    public void onPause() {
        Logger.debug(TAG, "onPause");
        // Matches the register call in onResume. Events posted while the fragment is paused are
        // not delivered here, and a later resume cannot register the subscriber a second time.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debug(TAG, "onResume");
        // Registration comes before the requests below, so the replies find the fragment already
        // subscribed.
        EventBus.getDefault().register(this);
        // When offline nothing is requested and the screen keeps whatever it last showed.
        if (App.getInstance().isNetworkAvailable()) {
            EventBus.getDefault().post(new PwEvents.CheckEnhancedServices());
            EventBus.getDefault().post(new PwEvents.FetchDashboardData());
            if (App.getInstance().pwService != null && App.getInstance().pwService.isConnected()) {
                // Status is refreshed only when the service exists and is connected.
                App.getInstance().pwService.refreshStatus();
            }

        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.info(TAG, "onStop called");
    }

    /**
     * Safe to call whether or not a dialog was ever created or is currently shown.
     */
    public void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Redraws every dashboard view from the shared App dashboard and does nothing while that
     * object is null. It can run many times (on fetch, InitDone, NoOpMarker, and from
     * onActivityCreated), so each section resets its views instead of adding to them. Missing
     * counts show "0", and missing talk time shows the zero-duration string.
     */
    public void updateDashboard() {
        if (App.getInstance().dashboard == null) {
            return;
        }

        totalCallsText.setText(App.getInstance().dashboard.hasTotalCalls() ? App.getInstance().dashboard.getTotalCalls() : "0");
        answeredCallsText.setText(App.getInstance().dashboard.hasAnsweredCalls() ? App.getInstance().dashboard.getAnsweredCalls() : "0");
        if (App.getInstance().dashboard.hasTimeOnCall())
            talkTimeText.setText(TimeFormatUtils.formatDuration(Long.parseLong(App.getInstance().dashboard.getTimeOnCall())));
        else
            talkTimeText.setText(getString(R.string.zero_min_zero_sec));

        if (App.getInstance().dashboard.isBillingEnabled()) {
            // The bill text comes from getTotalBill, while this log line prints the raw getBilling
            // value.
            Logger.warn(TAG, "BILLING IS ENABLED " + App.getInstance().dashboard.isBillingEnabled() + " -- " + App.getInstance().dashboard.getBilling());
            billText.setText(App.getInstance().dashboard.getTotalBill());
        } else
            billText.setText(R.string.disabled);

        // Clearing the container first keeps repeated redraws from stacking duplicate device rows.
        // A single listener serves every row and reads the device from the view tag.
        devicesContainer.removeAllViews();
        DeviceInfoClickListener listener = new DeviceInfoClickListener();
        if (App.getInstance().dashboard.getExtInfo().getContacts() != null) {
            for (DashboardResponse.ExtensionInfo.Contact contact : App.getInstance().dashboard.getExtInfo().getContacts()) {
                View v = LayoutInflater.from(requireContext()).inflate(R.layout.view_dashboard_registered_device2, devicesContainer, false);
                TextView userAgentText = v.findViewById(R.id.view_dashboard_registered_device_user_agent);
                userAgentText.setText(contact.getUserAgent());
                View infoButton = v.findViewById(R.id.view_dashboard_registered_device_info);
                infoButton.setTag(contact);
                infoButton.setOnClickListener(listener);
                devicesContainer.addView(v);
            }
        }

        // INVISIBLE rather than GONE keeps the billing area's space in the layout when billing is
        // off.
        billingView.setVisibility(App.getInstance().dashboard.isBillingEnabled() ? View.VISIBLE : View.INVISIBLE);
        // Stops the spinner that onRefresh started and shows the content that onCreateView hid
        // until the first data arrived.
        refreshLayout.setRefreshing(false);
        contentView.setVisibility(View.VISIBLE);

        // Status texts are hidden first, and each disabled service below shows its own again.
        callForwardingStatusText.setVisibility(View.GONE);
        dndStatusText.setVisibility(View.GONE);
        callerIdStatusText.setVisibility(View.GONE);

        callForwardingSwitch.setOnCheckedChangeListener(null);
        callerIdSwitch.setOnCheckedChangeListener(null);
        dndSwitch.setOnCheckedChangeListener(null);
        callerIdNumberSwitch.setOnCheckedChangeListener(null);

        // Each service is gated by its key in PbxwareConfig. When the service is off, the switch
        // is forced unchecked and disabled, and the "disabled" status text is shown in its place.
        if (PbxwareConfig.getInstance(requireContext()).isServiceEnabled("call_forward")) {
            callForwardingSwitch.setEnabled(true);
            callForwardingSwitch.setChecked(App.getInstance().dashboard.isCallForwardingEnabled());
            callForwardingNumberInput.setText(App.getInstance().dashboard.getCallForwardingNumber());
            // The number field is only visible while forwarding is on, matching what
            // onCheckedChanged does when the user toggles it.
            callForwardingWrapper.setVisibility(App.getInstance().dashboard.isCallForwardingEnabled() ? View.VISIBLE : View.GONE);
        }
        else {
            callForwardingSwitch.setChecked(false);
            callForwardingSwitch.setEnabled(false);
            callForwardingWrapper.setVisibility(View.GONE);
            callForwardingStatusText.setText(R.string.disabled_in_es);
            callForwardingStatusText.setVisibility(View.VISIBLE);
        }

        if (PbxwareConfig.getInstance(requireContext()).isServiceEnabled("dnd")) {
            dndSwitch.setEnabled(true);
            dndSwitch.setChecked(App.getInstance().dashboard.isDndEnabled());
        }
        else {
            dndSwitch.setChecked(false);
            dndSwitch.setEnabled(false);
            dndStatusText.setText(R.string.disabled_in_es);
            dndStatusText.setVisibility(View.VISIBLE);
        }

        if (PbxwareConfig.getInstance(requireContext()).isServiceEnabled("callerid")) {
            callerIdSwitch.setEnabled(true);
            // Checked here means the caller ID is blocked, the same meaning as the
            // BlockCallerId(isChecked) request posted from onCheckedChanged.
            callerIdSwitch.setChecked(App.getInstance().dashboard.isCallerIdBlocked());
        }
        else {
            callerIdSwitch.setChecked(false);
            callerIdSwitch.setEnabled(false);
            callerIdStatusText.setText(R.string.disabled_in_es);
            callerIdStatusText.setVisibility(View.VISIBLE);
        }

        // The preference can only turn the switch on here, never off. Because the listener is
        // still detached, this does not fill the number list; onEvent(CallerIdNumbersResponse)
        // does that.
        if (App.getInstance().preferences.getBoolean("CALLER_ID_NUMBER_ENABLED", false)) {
            callerIdNumberSwitch.setChecked(true);
        }

        // Listeners are detached while the states above are set and attached again only now, so
        // the programmatic setChecked calls do not post change requests.
        callForwardingSwitch.setOnCheckedChangeListener(this);
        callerIdSwitch.setOnCheckedChangeListener(this);
        dndSwitch.setOnCheckedChangeListener(this);
        callerIdNumberSwitch.setOnCheckedChangeListener(this);
    }

    /**
     * One dialog is created lazily and reused. A dialog already on screen is dismissed and shown
     * again with the new message, so this fragment never stacks two progress dialogs.
     */
    public void showProgress(String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(requireContext(), R.style.MyDialogTheme);
        }
        if (progressDialog.isShowing())
            progressDialog.dismiss();

        progressDialog.setMessage(message);
        progressDialog.show();
    }


    /**
     * Hooks the drawer toggle and notification area only when the host is a BaseDrawerActivity. If
     * dashboard data is already cached, it is drawn right away instead of waiting for a fetch.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() instanceof BaseDrawerActivity) {
            ((BaseDrawerActivity) getActivity()).drawerToggle.syncState();
            ((BaseDrawerActivity) getActivity()).setNotificationArea((FrameLayout) getView().findViewById(R.id.notif_wrapper));
        }
        EventBus.getDefault().post(new PwEvents.CheckEnhancedServices());

        if (App.getInstance().dashboard != null) {
            updateDashboard();
        }
    }

    /**
     * Runs only for user changes, because updateDashboard detaches this listener while it sets
     * states. Forwarding and DND change the shared dashboard right away, before any server reply.
     * The DND case calls pwService directly and shows no progress dialog. The number switch only
     * changes local preferences and notifies serviceOne.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (compoundButton.getId()) {

            case R.id.activity_self_care_call_forwarding_switch:
                callForwardingWrapper.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                if (isChecked) {
                    App.getInstance().dashboard.setCallForwardingEnabled(true);
                    AppUtils.expandView(callForwardingWrapper);
                    EventBus.getDefault().post(new PwEvents.SetCallForwardingEnabled(true));
                    showProgress(getString(R.string.updating_call_forwarding_settings));
                } else {
                    App.getInstance().dashboard.setCallForwardingEnabled(false);
                    // The number is cleared too, so a later redraw before a fresh fetch shows an
                    // empty field.
                    App.getInstance().dashboard.setCallForwardingNumber("");
                    AppUtils.collapseView(callForwardingWrapper);
                    EventBus.getDefault().post(new PwEvents.SetCallForwardingEnabled(false));
                    showProgress(getString(R.string.updating_call_forwarding_settings));
                }

                break;
            case R.id.activity_self_care_call_dnd_switch:
                App.getInstance().pwService.setDndStatus(isChecked);
                App.getInstance().dashboard.setDnd(isChecked ? "1" : "0");
                break;
            case R.id.activity_self_care_caller_id_switch:
                EventBus.getDefault().post(new PwEvents.BlockCallerId(isChecked));
                showProgress(getString(R.string.updating_caller_id_settings));
                break;
            case R.id.activity_self_care_caller_id_number_switch:
                callerIdRecycler.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                if (isChecked) {
                    // The list can only fill if a non-empty response was already stored; otherwise
                    // populateCallerIdNumbers returns and the list stays empty until one arrives.
                    populateCallerIdNumbers(callerIdNumbers);
                }
                App.getInstance().preferences.edit().putBoolean("CALLER_ID_NUMBER_ENABLED", isChecked).apply();
                App.getInstance().serviceOne.notifyChanged();
                break;
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.activity_self_care_call_forwarding_update:
                // Sends forwarding as enabled together with whatever number is typed, including an
                // empty string if the field is blank.
                PwEvents.SetCallForwardingEnabled event = new PwEvents.SetCallForwardingEnabled(true);
                event.forwardingNumber = callForwardingNumberInput.getText().toString();
                EventBus.getDefault().post(event);
                showProgress(getString(R.string.updating_call_forwarding_settings));
                break;
        }
    }

    /**
     * A successful fetch replaces the shared dashboard and redraws the screen. Failed fetches only
     * stop the spinner, so what is shown is left alone.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.DashboardDataFetched event) {
        Logger.debug(TAG, "onEvent " + event);
        // Unsuccessful fetches leave the previous dashboard data in place and only stop the
        // spinner.
        if (event.isFetched()) {
            App.getInstance().dashboard = (event.getDashboardResponse());
            updateDashboard();
            App.getInstance().pwService.refreshStatus();
        } else {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Binds every view field used elsewhere and starts the content, forwarding field, number list
     * and status texts hidden. Switch listeners are not attached here; updateDashboard attaches
     * them, so the switches do nothing until data has been drawn once.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_dashboard, container, false);
        Toolbar toolbar = v.findViewById(R.id.activity_module_toolbar);
        toolbar.setTitle(R.string.dashboard);
        toolbar.setSubtitle(null);
        // Set global toolbar (like the one from Parent Activity).
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);

        totalCallsText = (TextView) v.findViewById(R.id.view_dashboard_calls_total_count);
        answeredCallsText = (TextView) v.findViewById(R.id.view_dashboard_calls_answered_count);
        talkTimeText = (TextView) v.findViewById(R.id.view_dashboard_calls_talk_time);
        billText = (TextView) v.findViewById(R.id.view_dashboard_calls_bill);
        devicesContainer = v.findViewById(R.id.view_dashboard_devices_container);
        billingView = v.findViewById(R.id.view_dashboard_calls_billing);
        refreshLayout = v.findViewById(R.id.fragment_dashboard_swipe_refresh);
        contentView = v.findViewById(R.id.fragment_dashboard_content);
        contentView.setVisibility(View.INVISIBLE);
        refreshLayout.setOnRefreshListener(this);

        callForwardingSwitch = v.findViewById(R.id.activity_self_care_call_forwarding_switch);
        callForwardingWrapper = v.findViewById(R.id.activity_self_care_call_forwarding_wrapper);
        callForwardingNumberInput = v.findViewById(R.id.activity_self_care_call_forwarding_number);
        callerIdRecycler = v.findViewById(R.id.activity_self_care_recycler);

        // These start hidden; updateDashboard and the caller ID handlers show them when the state
        // calls for it.
        callForwardingWrapper.setVisibility(View.GONE);
        callerIdRecycler.setVisibility(View.GONE);

        dndSwitch = v.findViewById(R.id.activity_self_care_call_dnd_switch);
        callerIdSwitch = v.findViewById(R.id.activity_self_care_caller_id_switch);
        callerIdNumberSwitch = v.findViewById(R.id.activity_self_care_caller_id_number_switch);

        callForwardingStatusText = v.findViewById(R.id.activity_self_care_call_forwarding_status);
        dndStatusText = v.findViewById(R.id.activity_self_care_dnd_status);
        callerIdStatusText = v.findViewById(R.id.activity_self_care_caller_id_status);
        oneTimeCallerIdStatusText = v.findViewById(R.id.activity_self_care_one_time_cid_status);

        callForwardingStatusText.setVisibility(View.GONE);
        dndStatusText.setVisibility(View.GONE);
        callerIdStatusText.setVisibility(View.GONE);
        oneTimeCallerIdStatusText.setVisibility(View.GONE);

        // This update button is the only view routed to the fragment's onClick.
        v.findViewById(R.id.activity_self_care_call_forwarding_update).setOnClickListener(this);

        return v;
    }

    @Override
    public void onDestroy() {
        Logger.debug(TAG, "onDestroy");
        // Closes any progress dialog still on screen so it does not outlive the fragment.
        dismissProgress();
        super.onDestroy();
    }

    /**
     * Pull-to-refresh only posts the fetch request.
     */
    @Override
    public void onRefresh() {
        // The spinner is stopped once DashboardDataFetched arrives.
        EventBus.getDefault().post(new PwEvents.FetchDashboardData());
    }

    /**
     * Redraws from the shared dashboard once initialisation finishes; updateDashboard returns
     * early if no data exists yet.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.InitDone event) {
        Logger.debug(TAG, "onEvent");
        updateDashboard();
    }

    /**
     * All three settings-updated handlers do the same work: close the progress dialog, refresh the
     * host's connection notification and show a toast. The cast assumes the host activity is a
     * MainActivity.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.CallerIdSettingsUpdated event) {
        Logger.debug(TAG, "[onEvent PwEvents.CallerIdSettingsUpdated]");
        dismissProgress();
        ((MainActivity) getActivity()).updateConnectionStatusNotification();
        Toast.makeText(requireContext(), R.string.settings_updated, Toast.LENGTH_SHORT).show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.CallForwardingSettingsUpdated event) {
        Logger.debug(TAG, "[onEvent PwEvents.CallForwardingSettingsUpdated]");
        dismissProgress();
        ((MainActivity) getActivity()).updateConnectionStatusNotification();
        Toast.makeText(requireContext(), R.string.settings_updated, Toast.LENGTH_SHORT).show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.DndSettingsUpdated event) {
        Logger.debug(TAG, "[onEvent PwEvents.DndSettingsUpdated]");
        dismissProgress();
        ((MainActivity) getActivity()).updateConnectionStatusNotification();
        Toast.makeText(requireContext(), R.string.settings_updated, Toast.LENGTH_SHORT).show();
    }

    /**
     * An empty list disables the number switch and shows the one-time caller ID status text, and
     * it is not stored. A non-empty list is stored for later and shown at once if the number
     * preference is on.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CallerIdNumbersResponse response) {
        Logger.debug(TAG, "onEvent " + response);
        if (response.getNumbers().isEmpty()) {
            oneTimeCallerIdStatusText.setVisibility(View.VISIBLE);
            callerIdNumberSwitch.setEnabled(false);
        }
        else {
            callerIdNumbers = response;
            if (App.getInstance().preferences.getBoolean("CALLER_ID_NUMBER_ENABLED", false)) {
                callerIdRecycler.setVisibility(View.VISIBLE);
                populateCallerIdNumbers(response);
            }
        }
    }

    /**
     * Treated as a plain request to redraw from the current dashboard data.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(NoOpMarker event) {
        Logger.debug(TAG, "onEvent " + event);
        updateDashboard();
    }

    /**
     * Opens a details dialog for the device whose Contact was stored as the row's tag in
     * updateDashboard. It shows the address, user agent and a flag image.
     */
    private class DeviceInfoClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            DashboardResponse.ExtensionInfo.Contact contact = (DashboardResponse.ExtensionInfo.Contact) view.getTag();
            View v = LayoutInflater.from(requireContext()).inflate(R.layout.view_dashboard_registered_device, devicesContainer, false);
            TextView ipText = v.findViewById(R.id.view_dashboard_registered_device_ip);
            TextView userAgentText = v.findViewById(R.id.view_dashboard_registered_device_user_agent);
            TextView countryText = v.findViewById(R.id.view_dashboard_registered_device_country);
            ImageView flagImage = v.findViewById(R.id.view_dashboard_registered_device_country_flag);

            ipText.setText(contact.getAddress());
            userAgentText.setText(contact.getUserAgent());

            // "do" is a Java keyword and cannot be used as a drawable name
            String cc = contact.getIsoCode().toLowerCase();
            if (cc.equals("do"))
                cc = "d_";

            // The flag drawable is looked up by name at run time from the lowercased ISO code,
            // e.g. "FR" becomes the drawable named "fr", and "DO" becomes "d_".
            flagImage.setImageResource(getResources().getIdentifier(cc, "drawable", getActivity().getPackageName()));

            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.AlertDialog);
            builder.setTitle(R.string.device_info);
            builder.setView(v);
            // A null listener means Close just dismisses the dialog.
            builder.setPositiveButton(R.string.close, null);

            builder.show();
        }
    }
}
