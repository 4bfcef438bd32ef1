/*
 * Shows the extension directory as a 3-column grid or a list, and lets the user filter by
 * department, sort, search, call one extension, open its details, or select several for a
 * conference. The department, sort mode and view mode live in the "glocomFragment" preferences.
 * Each drawer or search change writes there or to searchQuery, then calls loadActiveExtensions,
 * which reads them back and hands App's filtered list to the adapter. EventBus events arrive only
 * between onResume and onPause. Most refresh events are skipped while a multi-select action mode
 * is open. A conference request goes out as a PwEvents.StartConference event, and its result
 * returns as a StartConferenceResponse event.
 */
package com.zenvavan.glocomgo.ui.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.pw.model.StartConferenceResponse;
import com.zenvavan.glocomgo.pw.PwEmptyMarker;
import com.zenvavan.glocomgo.roomdb.Extension;
import com.zenvavan.glocomgo.ui.BaseDrawerActivity;
import com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivity;
import com.zenvavan.glocomgo.ui.settings.countryphonecallback.CountryAndPhoneActivity;
import com.zenvavan.glocomgo.utils.AppUtils;
import com.zenvavan.glocomgo.utils.Logger;
import com.telcoswitch.callswitchcommunicator6.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as both adapter listeners: setupAdapter passes this object twice, once for call and item
 * clicks and once for selection and picker-mode changes.
 */
public class ExtensionsFragment extends Fragment implements ExtensionAdapter.CallActionListener, ExtensionAdapter.ExtensionSelectionListener {
    static String TAG = ExtensionsFragment.class.getSimpleName();
    private FragmentActivity activity;
    private MainFragment mainContent;
    /**
     * fragmentPrefs holds the "department", "extSortMode" and "viewMode" keys; defaultPrefs
     * supplies the department set under the key "deparments".
     */
    SharedPreferences fragmentPrefs;
    SharedPreferences defaultPrefs;
    /**
     * Set when the conference action is tapped and cleared 200 ms later, so a repeated tap inside
     * that window is logged and ignored.
     */
    private boolean conferenceHandling;
    private ExtensionAdapter adapter;
    private RecyclerView recyclerView;
    private boolean gridMode;
    private FrameLayout rootLayout;
    /**
     * 1 means sort by online status and 2 means alphabetical, matching the radio mapping in
     * setupRightDrawer; the default is 2.
     */
    private int sortMode;
    /**
     * Added over the recycler in onCreateView and shown only when a delivered extension list is
     * empty.
     */
    TextView emptyView;
    View appNameHeader;
    View contactsHeader;
    private LinearLayoutManager layoutManager;
    private MenuItem searchMenuItem;
    /**
     * Replaced on every SearchView text change and submit, and passed to filterExtensions on each
     * reload.
     */
    private String searchQuery = "";
    private List<String> selectedIds = new ArrayList<>();
    /**
     * Non-null only while the multi-select action mode is open; several event handlers check it so
     * the list is not replaced mid-selection.
     */
    private ActionMode actionMode;
    EventBus eventBus = EventBus.getDefault();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.debug(TAG, "onActivityCreated");
        activity = getActivity();
        App application = (App) activity.getApplicationContext();
        mainContent = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.activity_main_content);

        // Mode 0 is Context.MODE_PRIVATE.
        fragmentPrefs = activity.getSharedPreferences("glocomFragment", 0);
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(activity);

        appNameHeader = LayoutInflater.from(activity).inflate(R.layout.view_favorites_header, null);
        ((TextView) appNameHeader.findViewById(R.id.view_favorites_header_title)).setText(R.string.app_name);

        contactsHeader = LayoutInflater.from(activity).inflate(R.layout.view_favorites_header, null);
        ((TextView) contactsHeader.findViewById(R.id.view_favorites_header_title)).setText(R.string.label_contacts);

        // Must come before loadActiveExtensions, which does nothing while adapter is null.
        setupAdapter();
        loadActiveExtensions("onActivityCreated");

        setupRightDrawer(mainContent.rightDrawerView);

        setHasOptionsMenu(true); // Enable menu-adding for this fragment
    }

    /**
     * Creates a fresh adapter and layout manager on every call, so a view-mode switch starts from
     * an empty adapter and drops any selection. Grid mode uses 3 columns with 7dp side padding.
     * Both modes keep 100dp of bottom padding, and with clipToPadding off the items scroll through
     * that padding instead of being clipped at it.
     */
    private void setupAdapter() {
        Logger.debug(TAG, "createAndSetAdapter");
        gridMode = fragmentPrefs.getBoolean("viewMode", true);
        Logger.debug(TAG, "grid on: " + gridMode);
        adapter = new ExtensionAdapter(activity, this, this);
        adapter.setGridMode(gridMode);

        if (gridMode) {
            layoutManager = new GridLayoutManager(activity, 3);
            recyclerView.setPadding(AppUtils.dpToPx(7), 0, AppUtils.dpToPx(7), AppUtils.dpToPx(100));
        } else {
            layoutManager = new LinearLayoutManager(activity);
            recyclerView.setPadding(0, 0, 0, AppUtils.dpToPx(100));
        }
        recyclerView.setClipToPadding(false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * The from argument is used only in the log line. With nothing saved, the department defaults
     * to the all_departments string and the sort to 2 (alphabetical). The filtered result goes
     * straight into the adapter.
     */
    private void loadActiveExtensions(String from) {
        Logger.debug(TAG, "loadActiveExtensions from=" + from);
        String department = fragmentPrefs.getString("department", getString(R.string.all_departments));
        int sort = fragmentPrefs.getInt("extSortMode", 2);

        if (adapter != null)
            adapter.setExtensions(App.getInstance().filterExtensions(searchQuery, department, sort, false, true));
    }

    private void setupRightDrawer(final ScrollView rightDrawerView) {
        final String all = getResources().getString(R.string.menu_departments_all);
        gridMode = fragmentPrefs.getBoolean("viewMode", true);
        sortMode = fragmentPrefs.getInt("extSortMode", 2);
        String department = fragmentPrefs.getString("department", all);

        Spinner departmentsSpinner = rightDrawerView.findViewById(R.id.glocom_right_drawer_departmentsSpinner);
        RadioGroup sortGroup = rightDrawerView.findViewById(R.id.glocom_right_drawer_sortRadioGroup);
        RadioGroup viewGroup = rightDrawerView.findViewById(R.id.glocom_right_drawer_viewRadioGroup);

        // Only sortMode 1 checks the online-status button; any other value checks alphabetical.
        sortGroup.check((sortMode == 1) ? R.id.glocom_right_drawer_sortByOnlineStatus : R.id.glocom_right_drawer_sortAlphabeticaly);
        viewGroup.check(gridMode ? R.id.glocom_right_drawer_viewGrid : R.id.glocom_right_drawer_viewList);

        // Setup departments spinner
        Set<String> deps = defaultPrefs.getStringSet("deparments", new HashSet<String>());

        List<String> departments = new ArrayList<>();

        // Skip the "all departments" entry, it is added first below
        for (String string : deps) {
            if (!string.equalsIgnoreCase(getString(R.string.all_departments))) {
                departments.add(string);
            }
        }

        // The named departments are sorted first and the all-departments entry is prepended after,
        // so it stays at index 0. For example, a stored set {"Sales", "Admin"} becomes
        // [all-departments entry, Admin, Sales].
        Collections.sort(departments);

        List<String> departmentsList = new ArrayList<>();
        departmentsList.add(getString(R.string.all_departments));
        departmentsList.addAll(departments);

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(activity, R.layout.simple_spinner_dropdown_item, departmentsList);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        departmentsSpinner.setAdapter(spinnerArrayAdapter);

        int position = 0;

        // If the saved department is no longer in the list, position stays 0, which selects the
        // all-departments entry.
        for (int i = 0; i < departmentsList.size(); i++) {
            if (department.equals(departmentsList.get(i))) {
                position = i;
            }
        }

        departmentsSpinner.setSelection(position);

        // An AtomicInteger gives the anonymous listener a mutable counter it can capture, because
        // captured locals must be effectively final.
        final AtomicInteger count = new AtomicInteger(0);

        departmentsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Ignore the first callback, fired by the initial selection
                if (count.get() == 0) {
                    count.incrementAndGet();
                    return;
                }

                String d = (String) parent.getItemAtPosition(position);
                Logger.debug(TAG, "departmentsSpinner onItemSelected d=" + d);
                // apply() updates the in-memory preferences at once and writes to disk later, so
                // the loadActiveExtensions call just below already sees the new department.
                fragmentPrefs.edit().putString("department", d).apply();
                loadActiveExtensions("departmentsSpinner");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        sortGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // Alphabetical maps to 2 and any other checked button maps to 1, the same codes
                // loadActiveExtensions reads.
                int so = checkedId == R.id.glocom_right_drawer_sortAlphabeticaly ? 2 : 1;
                fragmentPrefs.edit().putInt("extSortMode", so).apply();
                loadActiveExtensions("PREFS_SORT_GROUP");
            }
        });

        viewGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                boolean gm = checkedId == R.id.glocom_right_drawer_viewGrid;
                fragmentPrefs.edit().putBoolean("viewMode", gm).apply();
                // setupAdapter rebuilds the adapter empty, so the reload that follows is needed to
                // fill it for the new layout.
                setupAdapter();
                loadActiveExtensions("PREFS_GRID_ON");
            }
        });

        ((TextView) rightDrawerView.findViewById(R.id.glocom_right_drawer_closeButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainContent.toggleRightDrawer();
            }
        });
    }

    private void startMultiSelect() {
        // The callback also stores the mode in onCreateActionMode, so the field is set while the
        // callback runs, before startActionMode returns. Any earlier selectedIds are cleared, and
        // the title shows the adapter's current selection count.
        actionMode = recyclerView.startActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                ExtensionsFragment.this.actionMode = actionMode;
                selectedIds.clear();
                actionMode.getMenuInflater().inflate(R.menu.fragment_main_context_menu_2, menu);
                actionMode.setTitle(getString(R.string.selected_, adapter.getSelectedExtensions().size()));
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                // Returning false tells the framework the menu was not changed here; visibility
                // updates happen in onSelectionChanged instead.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.menu_fragment_main_context_conference:
                        if (ExtensionsFragment.this.conferenceHandling) {
                            Logger.warn(TAG, "Already handling conference action");
                            return true;
                        }
                        conferenceHandling = true;
                        // startConferenceCall reads the adapter's selection before finish() ends
                        // the mode, since ending it turns picker mode off in onDestroyActionMode.
                        ExtensionsFragment.this.startConferenceCall();

                        ExtensionsFragment.this.actionMode.finish();

                        recyclerView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                conferenceHandling = false;
                            }
                        }, 200);
                        return true;
                }
                // Any other menu item is left unhandled.
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
                ExtensionsFragment.this.actionMode = null;
                // Turns off the adapter's picker mode whenever the mode ends, whether by the
                // conference action, back navigation or another finish() call.
                adapter.setPickerMode(false);
            }
        });
    }

    private void startConferenceCall() {
        Logger.debug(TAG, "startConferenceCall");

        boolean sipOverMobile = App.getInstance().preferences.getBoolean("sipOverMobile", true);
        // The phone-number dialog can appear only on mobile data with sipOverMobile off. On Wi-Fi,
        // or with the setting on, the conference is requested directly.
        boolean showDialog = App.getInstance().isOnMobileData() && !sipOverMobile;
        // The dialog is shown only when all three hold: on mobile data, sipOverMobile off, and the
        // profile phone number empty. For example, on mobile data with sipOverMobile false and no
        // number, the dialog opens and no conference event is posted.
        if (showDialog && TextUtils.isEmpty(App.getInstance().profile.getPhoneNumber())) {
            showMissingPhoneNumberDialog();
        } else {
            Logger.info(TAG, "selectedExtensions: " + adapter.getSelectedExtensions());

            List<String> numbers = new ArrayList<>();
            for (Extension extension : adapter.getSelectedExtensions()) {
                // Participants are identified by each selected extension's getExtension() value.
                numbers.add(extension.getExtension());
            }

            PwEvents.StartConference event = new PwEvents.StartConference();
            event.setParticipantNumbers(numbers);
            event.setVideoEnabled(true);
            // Video is always requested. The reply is handled by the StartConferenceResponse
            // subscriber below.
            EventBus.getDefault().post(event);
        }
    }

    private void showMissingPhoneNumberDialog() {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AlertDialog);
        dialogBuilder.setTitle(R.string.missing_phone_number);
        dialogBuilder.setMessage(R.string.missing_phone_number_message);
        // Because the dialog is not cancelable, it closes only through Cancel or Open settings;
        // the latter opens CountryAndPhoneActivity.
        dialogBuilder.setCancelable(false);
        dialogBuilder.setNeutralButton(R.string.cancel, null);
        dialogBuilder.setPositiveButton(R.string.open_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(getActivity(), CountryAndPhoneActivity.class);
                startActivity(intent);
            }
        });
        dialogBuilder.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The options item opens or closes MainFragment's right drawer, where the department,
            // sort and view controls live.
            case R.id.menu_glocom_options:
                mainContent.toggleRightDrawer();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Logger.debug(TAG, "onPrepareoptionsMenu");
        // The options item is shown and enabled only when the host activity is a MainActivity.
        boolean view = (getActivity() instanceof MainActivity);
        MenuItem item = menu.findItem(R.id.menu_glocom_options);
        item.setEnabled(view);
        item.setVisible(view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug(TAG, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        rootLayout = view.findViewById(R.id.fragment_main_root);
        recyclerView = view.findViewById(R.id.fragment_main_recycler);

        // Inflated with rootLayout as parent so it gets layout params, then added explicitly; in
        // the FrameLayout it stacks on top of the recycler.
        emptyView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.view_empty, rootLayout, false);
        emptyView.setText(R.string.no_one_is_online);
        rootLayout.addView(emptyView);
        return view;
    }

    @Override
    public void onPause() {
        // Unregistering before super and registering after super in onResume means events posted
        // while paused are not delivered here.
        eventBus.unregister(this);
        super.onPause();
        Logger.debug(TAG, "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debug(TAG, "onResume");
        eventBus.register(this);
    }

    @Override
    public void onDestroy() {
        Logger.debug(TAG, "onDestroy");
        super.onDestroy();
        // Ends any open selection mode so it does not outlive the fragment.
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    @Override
    public void onCallClicked(Extension extension) {
        Intent intent = OngoingCallActivity.createMakeCallIntent(getContext(), extension.getExtension(), extension.getName(), false);
        startActivity(intent);
    }

    @Override
    public void onItemClicked(int position, Extension extension, View sharedView) {
        Intent intent = new Intent(getActivity(), ExtensionInfoActivity.class);
        // The extension is stored under the literal key "ContactInfoActivity.EXTRA_EXTENSION".
        intent.putExtra("ContactInfoActivity.EXTRA_EXTENSION", extension);
        startActivity(intent);
    }

    @Override
    public void onPickerModeChanged(boolean groupOn) {
        Logger.debug(TAG, "onMultiSelectActive groupActive=" + groupOn);
        // A mode starts only when groupOn is true and none is open. Every other case, including
        // groupOn true while a mode is already open, finishes the current mode if there is one.
        if (groupOn && actionMode == null) {
            startMultiSelect();
        } else {
            if (actionMode != null)
                actionMode.finish();
        }
    }

    public void scrollToTop() {
        // This does nothing before onCreateView has set the recycler, before the adapter exists,
        // or when the list is empty.
        if (recyclerView != null && adapter != null && adapter.getItemCount() > 0) {
            recyclerView.scrollToPosition(0);
        }
    }

    @Override
    public void onSelectionChanged(Extension extension, boolean selected) {
        if (actionMode != null) {
            // Refreshes the count in the title and hides the first menu item once the selection
            // drops to zero. For example, deselecting the last of two picked extensions leaves the
            // count at 0 and hides the item.
            actionMode.setTitle(getString(R.string.selected_, adapter.getSelectedExtensions().size()));
            if (actionMode.getMenu() != null) {
                if (actionMode.getMenu().size() > 0) {
                    MenuItem item = actionMode.getMenu().getItem(0);
                    if (item != null) {
                        if (adapter.getSelectedExtensions().size() == 0) {
                            item.setVisible(false);
                        } else {
                            item.setVisible(true);
                        }
                    }
                }
            }
        }
    }

    public void toggleSearch() {
        // searchMenuItem stays null until onCreateOptionsMenu has run, so earlier calls do
        // nothing.
        if (searchMenuItem == null)
            return;
        if (searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        } else {
            searchMenuItem.expandActionView();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // When the pager moves to another page, the visibility hint turns false and any selection
        // mode is finished.
        if (!isVisibleToUser) {
            if (actionMode != null)
                actionMode.finish();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.glocom, menu);
        searchMenuItem = menu.findItem(R.id.menu_glocom_search);
        final SearchView searchView = (SearchView) searchMenuItem.getActionView();
        // Both submit and each text change store the query and reload, so the list filters while
        // the user types.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Logger.debug(TAG, "onQueryTextSubmit query=" + query);
                searchQuery = query;
                loadActiveExtensions("onQueryTextSubmit");
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                searchQuery = newText;
                loadActiveExtensions("onQueryTextChange");
                return true;
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // This reloads with the current searchQuery and does not clear it. Returning true
                // overrides SearchView's default of clearing the text and closing.
                loadActiveExtensions("setOnCloseListener");
                return true;
            }
        });
    }

    // [START bus_events]

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.LoginSuccessful event) {
        // Login got successful
        Logger.debug(TAG, "onEvent " + event.getClass().getSimpleName());
        eventBus.post(new PwEmptyMarker());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.ExtensionsLoaded event) {
        Logger.debug(TAG, "onEvent " + event.getClass().getSimpleName());
        // Skipped while selecting, so the selection view is not replaced.
        if (actionMode == null) {
            loadActiveExtensions("PwEvents.ExtensionsLoaded");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.AvatarsDownloaded event) {
        Logger.debug(TAG, "onEvent " + event.getClass().getSimpleName());
        if (actionMode == null) {
            loadActiveExtensions("PwEvents.AvatarsDownloaded");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BaseDrawerActivity.SearchKeyEvent event) {
        Logger.debug(TAG, "onEvent SearchButtonClickedEvent");
        toggleSearch();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.PhoneNumbersChanged event) {
        Logger.debug(TAG, "onEvent PhoneNumbersChangedEvent");
        if (actionMode == null) {
            loadActiveExtensions("PwEvents.PhoneNumbersChanged");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(StartConferenceResponse response) {
        Logger.debug(TAG, "onEvent: " + response);

        // A success shows a short toast. A failure shows an alert carrying the response's error
        // message.
        if (response.isSuccessful()) {
            Toast.makeText(getContext(), R.string.conference_started_sucessfully, Toast.LENGTH_SHORT).show();
        } else {
            // Conference not started
            AppUtils.showAlertDialog(getContext(), getString(R.string.error_starting_conference), response.getErrorMessage());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(List<Extension> extensions) {
        Logger.debug(TAG, "onEvent extensions, size+" + extensions.size());
        // Getting filtered extensions
        emptyView.setVisibility(extensions.size() > 0 ? View.GONE : View.VISIBLE);

        // Refills the adapter's own list in place, then notifyDataSetChanged redraws every row.
        adapter.getExtensions().clear();
        adapter.getExtensions().addAll(extensions);

        adapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.ExtensionsPresenceRefreshed event) {
        // Unlike the other refresh handlers, this one reloads even while a selection mode is open.
        loadActiveExtensions("ExtensionsPresenceRefreshed");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.ExtensionPresenceUpdated event) {
        if (adapter != null) {
            // Also reloads during selection and reuses the ExtensionsPresenceRefreshed log label;
            // the adapter check only guards the period before setupAdapter has run.
            loadActiveExtensions("ExtensionsPresenceRefreshed");
        }
    }

    // [END bus_events]
}
