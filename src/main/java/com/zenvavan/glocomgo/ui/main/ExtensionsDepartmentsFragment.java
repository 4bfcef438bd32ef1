/*
 * Shows a searchable list of extensions, filtered by department, in which the user picks contacts;
 * picks are stored in a SelectionViewModel shared with the hosting activity. onCreateView inflates
 * the views, and onActivityCreated then reads the arguments, builds the spinner and list adapter,
 * and runs the first load. Each later reload queries App.filterExtensions with the current search
 * text and department, whether it comes from the spinner, the search box or an EventBus event. In
 * SMS mode a pick is a single phone number of an extension; otherwise it is the whole extension,
 * and the user's own extension can't be selected together with others. EventBus events arrive only
 * between onResume and onPause.
 */
package com.zenvavan.glocomgo.ui.main;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.pw.model.StartConferenceResponse;
import com.zenvavan.glocomgo.roomdb.Extension;
import com.zenvavan.glocomgo.ui.BaseDrawerActivity;
import com.zenvavan.glocomgo.ui.chat.menu.ContextMenuDialogFragment;
import com.zenvavan.glocomgo.ui.chat.menu.ContextMenuItem;
import com.zenvavan.glocomgo.ui.chat.options.adapter.ExtensionNumberAdapter;
import com.zenvavan.glocomgo.ui.settings.PhoneNumber;
import com.zenvavan.glocomgo.ui.widgets.ContactIconView;
import com.zenvavan.glocomgo.utils.AppUtils;
import com.zenvavan.glocomgo.utils.Logger;
import com.telcoswitch.callswitchcommunicator6.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ExtensionsDepartmentsFragment extends Fragment implements ExtensionListAdapter.ExtensionClickListener {

  /**
   * Tag for every log line here and for the options dialog shown by showOptionsDialog.
   */
  static String TAG = "ExtensionsDepartmentsFragment";
  /**
   * Extension ids read from the arguments; outside SMS mode, taps on these are ignored. Stays null
   * when the fragment has no arguments.
   */
  private List<String> excludeExtensions;
  private RecyclerView recyclerView;
  private ExtensionListAdapter adapter;
  private MenuItem searchMenuItem;

  private TextView emptyView;
  private Spinner departmentSpinner;
  /**
   * selectedDepartment is null until the spinner reports a choice, and searchQuery starts empty;
   * reloadExtensions passes both to filterExtensions.
   */
  private String selectedDepartment, searchQuery = "";
  private FragmentActivity activity;
  /**
   * Both are read from the arguments in onActivityCreated; fromSms switches between per-number and
   * per-extension selection.
   */
  private boolean excludeOffline = false, fromSms = false;
  /**
   * Obtained from ViewModelProvider(requireActivity()), so the activity and its other fragments
   * see the same selection.
   */
  private SelectionViewModel selectionViewModel = null;

  /**
   * Runs after each selection change: closes an open search and lets PickContactsActivity refresh
   * its invite button.
   */
  private void collapseSearchView() {
    if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
      searchMenuItem.collapseActionView();
    }
    if (getActivity() instanceof PickContactsActivity) {
      ((PickContactsActivity) getActivity()).updateInviteButton();
    }
  }

  /**
   * Builds the spinner entries from the stored department set: entries equal to the
   * all-departments label are dropped (ignoring case), the rest are sorted, and the label is put
   * at position 0. Example: {"Support", "Sales"} gives [all-departments label, Sales, Support].
   * Needs the views from onCreateView and the view lifecycle owner, so it can run only after the
   * view exists.
   */
  private void createAndSetAdapter() {
    Logger.log(TAG, "createAndSetAdapter");
    // When nothing is stored, the empty default leaves only the all-departments entry in the
    // spinner.
    Set<String> set = App.getInstance().preferences.getStringSet("deparments",
        new HashSet<>());
    List<String> departments = new ArrayList<>();
    for (String s : set) {
      if (!s.equalsIgnoreCase(getString(R.string.all_departments))) {
        departments.add(s);
      }
    }
    Collections.sort(departments);
    List<String> list = new ArrayList<>();
    list.add(getString(R.string.all_departments));
    list.addAll(departments);
    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(activity,
        R.layout.department_spinner_dropdown_item, list);
    spinnerArrayAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
    departmentSpinner.setAdapter(spinnerArrayAdapter);
    // Each choice stores the chosen label as the department filter and re-queries the list.
    departmentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        selectedDepartment = (String) parent.getItemAtPosition(position);
        reloadExtensions("mDepartmentSpinner onItemSelected");
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {

      }
    });

    // Starts with an empty list, which reloadExtensions fills. The observers below push the
    // activity's current picks into the adapter so its checkmarks follow the view model.
    adapter = new ExtensionListAdapter(new ArrayList<>(), excludeExtensions, this, excludeOffline,
        fromSms, (PickContactsActivity) activity);
    if (activity != null && activity instanceof PickContactsActivity) {
      PickContactsActivity contactsActivity = (PickContactsActivity) activity;


      // Tied to the view lifecycle, so updates stop once the view is destroyed. Per-number picks
      // are observed only in SMS mode, the one mode that selects by number.
      contactsActivity.getViewModel().getExtensions().observe(getViewLifecycleOwner(),
          this::onExtensionsChanged);
      if(fromSms) {
        contactsActivity.getViewModel().getExtensionPhoneNumbers().observe(getViewLifecycleOwner(),
            this::onDepartmentsChanged);
      }
    }
    LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
    recyclerView.setClipToPadding(false);
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.setAdapter(adapter);
  }

  /**
   * Lists the numbers of one extension: the SMS number first (only in SMS mode and when
   * non-empty), then each phone number in order. Every item starts with a check that shows whether
   * the view model already holds it.
   */
  private void showOptionsDialog(Extension extension) {
    ContextMenuDialogFragment dialog = new ContextMenuDialogFragment();
    dialog.setHeaderView(createTitleView(getContext(), extension));

    List<ContextMenuItem> items = new ArrayList<>();
    if (fromSms && extension.getSmsDid() != null && !extension.getSmsDid().isEmpty()) {
      ContextMenuItem item = createOptionItem(extension,
          getString(R.string.sms_number), extension.getSmsDid());
      items.add(item);
      dialog.addItem(item);
    }
    for (PhoneNumber phoneNumber : extension.getPhoneNumbers()) {
      ContextMenuItem item = createOptionItem(extension,
          phoneNumber.label, phoneNumber.phoneNumber);
      items.add(item);
      dialog.addItem(item);
    }
    dialog.setAdapter(new ExtensionNumberAdapter(getContext(), items));
    dialog.show(getParentFragmentManager(), TAG);
  }

  /**
   * Builds the lookup key from the number and the extension's name, id and avatar, the same fields
   * toggleExtensionSelection uses, so both find the same entry.
   */
  private ContextMenuItem createOptionItem(Extension extension, String label, String number){
    ExtensionPhoneNumber extensionPhoneNumber = new ExtensionPhoneNumber(number,
        extension.getName(), extension.getExtension(), extension.getAvatar());
    boolean selected = selectionViewModel.containsExtensionPhoneNumber(extensionPhoneNumber);
    ContextMenuItem item = new ContextMenuItem(number);
    item.setSubtitle(label);
    item.setSelected(selected);
    item.setClickListener(createClickListener(number, extension));
    return item;
  }

  /**
   * Dialog header: uses the avatar URL when it is non-empty, and otherwise a letter icon taken
   * from the name.
   */
  private View createTitleView(Context context, Extension extension){
    View view = LayoutInflater.from(context).inflate(R.layout.extension_numbers_title, null);
    TextView nameTextView = view.findViewById(R.id.nameTextView);
    TextView informationTextView = view.findViewById(R.id.informationTextView);
    ContactIconView contactIconView = view.findViewById(R.id.contactIconView);
    nameTextView.setText(extension.getName());

    informationTextView.setTypeface(null, Typeface.BOLD);
    if(extension.getAvatar() != null && !extension.getAvatar().isEmpty()){
      contactIconView.setAvatarUrl(extension.getAvatar());
    } else {
      contactIconView.setLetter(extension.getName());
    }
    return view;
  }

  /**
   * Hands the adapter a copy of the observed list instead of the LiveData's own instance.
   */
  private void onExtensionsChanged(List<Extension> extensions) {
    adapter.setSelectedExtensions(new ArrayList<>(extensions));
  }

  private void onDepartmentsChanged(List<ExtensionPhoneNumber> phoneNumbers) {
    adapter.setSelectedExtensionPhoneNumbers(new ArrayList<>(phoneNumbers));
  }

  /**
   * Adding a number marks the clicked row and at once calls returnSelection on the activity.
   * Removing drops both the number entry and the base contact entry. The indicator is looked up
   * inside the clicked item's view.
   */
  private void toggleExtensionSelection(String number, Extension extension, View view) {
    ExtensionPhoneNumber extensionPhoneNumber = new ExtensionPhoneNumber(number,
        extension.getName(), extension.getExtension(), extension.getAvatar());
    View selectionIndicator = view.findViewById(R.id.list_item_extension_checked_indicator);
    if (!selectionViewModel.containsExtensionPhoneNumber(extensionPhoneNumber)) {
      selectionViewModel.addExtensionPhoneNumber(extensionPhoneNumber);
      selectionIndicator.setSelected(true);
      ((PickContactsActivity) getActivity()).returnSelection();
    } else {
      selectionViewModel.removeExtensionPhoneNumber(extensionPhoneNumber);
      selectionViewModel.removeBaseContact(extensionPhoneNumber);
      selectionIndicator.setSelected(false);
    }
    collapseSearchView();
  }

  /**
   * Queries App with the current search text, department and SMS flag; the last argument asks to
   * include offline extensions unless excludeOffline is set. The result replaces the adapter's
   * list.
   */
  private void reloadExtensions(String from) {
    List<Extension> extensions =
        App.getInstance().filterExtensions(searchQuery, selectedDepartment, 2,
            fromSms, !excludeOffline);
    adapter.setExtensions(extensions);
  }

  /**
   * Packs the arguments that onActivityCreated reads back; the keys in both places must match.
   */
  public static ExtensionsDepartmentsFragment newInstance(ArrayList<String> excludeExtensions,
                                                          boolean excludeOffline, boolean fromSms) {
    ExtensionsDepartmentsFragment fragment = new ExtensionsDepartmentsFragment();
    Bundle bundle = new Bundle();
    bundle.putStringArrayList("EXTRA_EXCLUDE_EXTENSIONS", excludeExtensions);
    bundle.putBoolean("", excludeOffline);
    bundle.putBoolean("EXTRA_FROM_SMS", fromSms);
    fragment.setArguments(bundle);
    return fragment;
  }

  /**
   * Each dialog item captures its own number and extension for the toggle.
   */
  private ContextMenuItem.ClickListener createClickListener(String number, Extension extension){
    return view -> {
      toggleExtensionSelection(number, extension, view);
    };
  }

  /**
   * count is the number of phone numbers, plus one for an SMS number when in SMS mode. The SMS
   * number is picked first, otherwise the first phone number. With exactly one number it toggles
   * that number directly; otherwise it opens the dialog. Example: an SMS number and no phones
   * gives count 1, a direct toggle. An SMS number and one phone gives count 2, the dialog. No
   * numbers at all gives count 0, a dialog with no items.
   */
  private void toggleExtension(Extension extension){
    int count = extension.getPhoneNumbers().size();
    String phoneNumber = null;
    if(fromSms && extension.getSmsDid() != null && !extension.getSmsDid().isEmpty()){
      count += 1;
      phoneNumber = extension.getSmsDid();
    } else if(count > 0) {
      phoneNumber = extension.getPhoneNumbers().get(0).phoneNumber;
    }
    if(count == 1){
      ExtensionPhoneNumber extensionPhoneNumber = new ExtensionPhoneNumber(phoneNumber,
          extension.getName(), extension.getExtension(), extension.getAvatar());
      if (!selectionViewModel.containsExtensionPhoneNumber(extensionPhoneNumber)) {
        selectionViewModel.addExtensionPhoneNumber(extensionPhoneNumber);
        ((PickContactsActivity) getActivity()).returnSelection();
      } else {
        selectionViewModel.removeExtensionPhoneNumber(extensionPhoneNumber);
        selectionViewModel.removeBaseContact(extensionPhoneNumber);
      }
    } else {
      showOptionsDialog(extension);
    }
  }

  /**
   * Unregisters before super, mirroring onResume, so events are received only while the fragment
   * is resumed.
   */
  @Override
  public void onPause() {
    EventBus.getDefault().unregister(this);
    super.onPause();
    Logger.log(TAG, "onPause");
  }

  @Override
  public void onResume() {
    super.onResume();
    Logger.log(TAG, "onResume");
    EventBus.getDefault().register(this);
  }

  /**
   * Outside SMS mode, excluded extensions are ignored and the own extension is exclusive. Example:
   * own id 100 with {101} selected; tapping 100 shows a toast and returns. With {100} selected,
   * tapping 101 is refused, but tapping 100 again falls through and deselects it. In SMS mode none
   * of these checks apply.
   */
  @Override
  public void onExtensionClick(Extension extension, boolean activated) {
    if(fromSms){
      toggleExtension(extension);
    } else {
      if (excludeExtensions.contains(extension.getExtension())) {
        return;
      }

      Extension ownExtension =
          App.getInstance().getExtensionById(App.getInstance().profile.getExtension());
      if (ownExtension != null) {
        boolean hasOwnExtensionSelected = selectionViewModel.containsExtension(ownExtension);
        if (hasOwnExtensionSelected && !Objects.equals(extension, ownExtension)) {
          Toast.makeText(getContext(),
              getString(R.string.deselect_own_ext), Toast.LENGTH_SHORT)
              .show();
          return;
        } else if (!hasOwnExtensionSelected && Objects.equals(extension, ownExtension) && selectionViewModel.hasExtensions()) {
          // selected different extension, do not allow selecting own extension in that case
          Toast.makeText(getContext(),
              getString(R.string.deselect_other_extensions_to_add_own), Toast.LENGTH_SHORT)
              .show();
          return;
        }
      }

      // The extension list and the base contact list are changed together so they stay in step.
      if (selectionViewModel.containsExtension(extension)) {
        selectionViewModel.removeExtension(extension);
        selectionViewModel.removeBaseContact(extension);
      } else {
        selectionViewModel.addExtension(extension);
        selectionViewModel.addBaseContact(extension);
      }

      collapseSearchView();
    }
  }

  /**
   * Does nothing until onCreateOptionsMenu has set searchMenuItem.
   */
  public void toggleSearchView() {
    if (searchMenuItem == null)
      return;
    if (searchMenuItem.isActionViewExpanded()) {
      searchMenuItem.collapseActionView();
    } else {
      searchMenuItem.expandActionView();
    }
  }


  /**
   * The order matters: activity and view model first, since the adapter setup uses them; then the
   * arguments, since the adapter takes excludeOffline and fromSms; then the adapter, and only then
   * the first load.
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    Logger.log(TAG, "onActivityCreated");
    activity = getActivity();
    selectionViewModel = new ViewModelProvider(requireActivity()).get(SelectionViewModel.class);


    // Without arguments, excludeExtensions stays null and both flags stay false.
    if (getArguments() != null) {
      Bundle arguments = getArguments();
      excludeExtensions =
          arguments.getStringArrayList("EXTRA_EXCLUDE_EXTENSIONS");
      excludeOffline =
          arguments.getBoolean("",
              false);
      fromSms = arguments.getBoolean("EXTRA_FROM_SMS",
          false);
      Logger.log(TAG, "excludeExtensions=" + excludeExtensions);
    }
    createAndSetAdapter();
    reloadExtensions("onActivityCreated");
    setHasOptionsMenu(true);
  }

  /**
   * Sets searchMenuItem, which collapseSearchView and toggleSearchView check before use.
   */
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.extensions_departments, menu);
    searchMenuItem = menu.findItem(R.id.menu_extensions_departments_search);
    SearchView searchView = (SearchView) searchMenuItem.getActionView();

    // Expanding the search hides the activity's selected-numbers panel, and collapsing refreshes
    // the invite button; returning true lets the expand or collapse go ahead.
    searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

      @Override
      public boolean onMenuItemActionCollapse(MenuItem item) {
        Logger.log(TAG, "HIDE MENU ACTION");
        if (activity instanceof PickContactsActivity) {
          ((PickContactsActivity) activity).updateInviteButton();
        }
        return true;
      }

      @Override
      public boolean onMenuItemActionExpand(MenuItem item) {
        Logger.log(TAG, "SHOW MENU ACTION");


        if (activity instanceof PickContactsActivity) {
          ((PickContactsActivity) activity).hideSelectedNumbers();
        }

        return true;
      }
    });

    // Each change of the text re-queries at once, and a submit does the same with the final text.
    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
      @Override
      public boolean onQueryTextChange(String newText) {

        searchQuery = newText;
        reloadExtensions("onQueryTextChange");
        return true;
      }

      @Override
      public boolean onQueryTextSubmit(String query) {

        Logger.log(TAG, "onQueryTextSubmit query=" + query);
        searchQuery = query;
        reloadExtensions("onQueryTextSubmit");
        return true;
      }
    });

    // Reloads with the current searchQuery, which is not cleared here.
    searchView.setOnCloseListener(new SearchView.OnCloseListener() {
      @Override
      public boolean onClose() {
        reloadExtensions("setOnCloseListener");
        return true;
      }
    });

    // Shadows the field, but refers to the same host activity.
    FragmentActivity activity = getActivity();
    if (activity instanceof PickContactsActivity) {
      ((PickContactsActivity) activity).setupMenu(menu);
    }
  }

  /**
   * Delivered on the main thread, so the adapter can be updated directly.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(PwEvents.ExtensionsLoaded event) {
    Logger.log(TAG, "onEvent " + event.getClass().getSimpleName());
    reloadExtensions("PwEvents.ExtensionsLoaded");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    Logger.log(TAG, "onCreateView");
    View root = inflater.inflate(R.layout.fragment_extensions_departments, container, false);
    LinearLayout layout = root.findViewById(R.id.fragment_extensions_departments_root);
    recyclerView = root.findViewById(R.id.fragment_extensions_departments_recycler);
    emptyView =
        (TextView) LayoutInflater.from(getContext()).inflate(R.layout.view_empty, layout, false);
    emptyView.setText(R.string.no_one_is_online);
    departmentSpinner = root.findViewById(R.id.spinner_fragment_extensions_departments_department);

    return root;
  }

  /**
   * The drawer activity's search key opens or closes this fragment's search.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(BaseDrawerActivity.SearchKeyEvent event) {
    Logger.log(TAG, "onEvent SearchButtonClickedEvent");
    toggleSearchView();
  }

  /**
   * Changed phone numbers can change what the list shows, so the list is queried again.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(PwEvents.PhoneNumbersChanged event) {
    Logger.log(TAG, "onEvent PhoneNumbersChangedEvent");
    reloadExtensions("PwEvents.PhoneNumbersChanged");
  }

  /**
   * Shows a toast on success; on failure it shows an alert with the response's error message.
   * Delivered only while the fragment is resumed.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(StartConferenceResponse response) {
    Logger.log(TAG, "onEvent: " + response);
    if (response.isSuccessful()) {
      Toast.makeText(getContext(),
          R.string.conference_started_sucessfully, Toast.LENGTH_SHORT).show();
    } else {
      AppUtils.showAlertDialog(getContext(), getString(R.string.error_starting_conference),
          response.getErrorMessage());
    }
  }

  /**
   * Re-queries the list so it reflects the refreshed presence.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(PwEvents.ExtensionsPresenceRefreshed event) {
    reloadExtensions("ExtensionsPresenceRefreshed");
  }

}
