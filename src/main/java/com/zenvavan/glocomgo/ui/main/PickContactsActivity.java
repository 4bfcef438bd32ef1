/*
 * Lets the user choose extensions, device contacts and typed phone numbers from tabbed lists and
 * hands them back to the caller as an activity result. The static create*Intent methods set extras
 * that readIntentExtras turns into mode flags, and these flags decide the tab pages, the menu and
 * how a typed number is handled. Selections live in an activity-scoped SelectionViewModel as four
 * typed lists plus one combined BaseContact list. The combined list drives the selected strip and
 * the invite button, while the typed lists are what returnSelection packs into the result. The
 * screen also listens for call state and closes when the call it was given reports an update.
 */
package com.zenvavan.glocomgo.ui.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.PwService;
import com.zenvavan.glocomgo.roomdb.Extension;
import com.zenvavan.glocomgo.ui.contacts.Contact;
import com.zenvavan.glocomgo.ui.contacts.ContactsFragment;
import com.zenvavan.glocomgo.ui.phone.FavoritesFragment;
import com.zenvavan.glocomgo.utils.AppUtils;
import com.zenvavan.glocomgo.utils.Logger;
import com.google.android.material.tabs.TabLayout;
import com.telcoswitch.callswitchcommunicator6.R;

import java.util.ArrayList;
import java.util.List;

import org.pjsip.call.CallInfo;

public class PickContactsActivity extends AppCompatActivity implements View.OnClickListener, PwService.CallStateListener, SelectedContactsAdapter.SelectionListener, AddNumberDialogFragment.AddNumberListener {

    public static final String TAG = PickContactsActivity.class.getSimpleName();

    private LinearLayout selectedNumbersLayout;
    private RecyclerView selectedRecycler;
    private TextView deselectAllView, inviteButton;
    private SelectedContactsAdapter contactsAdapter;

    /**
     * Passed to the tab fragments; submit also refuses to add any extension found in this list.
     */
    private ArrayList<String> excludeExtensions = new ArrayList<String>();
    private ArrayList<String> excludeContacts = new ArrayList<String>();
    /**
     * Sent back unchanged in the result under EXTRA_CONFERENCE_NUMBER.
     */
    private String conferenceNumber = "";
    /**
     * The call whose updates close this screen; -1 when no call id was read.
     */
    private int callId = -1;
    private boolean onlyExtensions = false;
    private boolean onlyContacts = false;
    private boolean fromChat = false;
    /**
     * When false, submit and addPickedNumber return the selection as soon as one entry is added.
     */
    private boolean multiSelect;
    private boolean pickerMode;

    private SelectionViewModel viewModel;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(io.github.inflationx.viewpump.ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_contacts);

        viewModel = new ViewModelProvider(this).get(SelectionViewModel.class);

        // Extras must be read before setupViews, because setupTabs builds the pager whose page
        // count and fragments depend on onlyExtensions and onlyContacts.
        readIntentExtras();
        setupToolbar();
        setupViews();

        // Any finish that does not go through returnSelection, such as the up button or a call
        // update, reports RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);

        // The adapter must exist before observing starts, since updateSelected ignores updates
        // while contactsAdapter is null.
        setupRecycler();
        observeSelected();

        // Unregistered again in onDestroy and in onCallInfo.
        if (App.getInstance().pwService != null) {
            App.getInstance().pwService.registerCallStateListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        if (App.getInstance().pwService != null) {
            App.getInstance().pwService.unregisterCallStateListener(this);
        }

        super.onDestroy();
    }

    /**
     * The exclusion lists, conference number, call id and the only-extensions and from-chat flags
     * are read only when EXTRA_EXCLUDE_EXTENSIONS is present; the contact exclusion list is also
     * read when EXTRA_EXCLUDE_CONTACTS is present. Otherwise they keep their field defaults:
     * empty lists, "", -1 and false.
     */
    private void readIntentExtras() {
        if (getIntent().hasExtra("EXTRA_EXCLUDE_EXTENSIONS")) {
            excludeExtensions = getIntent().getStringArrayListExtra("EXTRA_EXCLUDE_EXTENSIONS");
            excludeContacts = getIntent().getStringArrayListExtra("EXTRA_EXCLUDE_CONTACTS");
            multiSelect = true;
            conferenceNumber = getIntent().getStringExtra("EXTRA_CONFERENCE_NUMBER");
            callId = getIntent().getIntExtra("EXTRA_CALL_ID", -1);
            onlyExtensions = getIntent().getBooleanExtra("EXTRA_SHOW_ONLY_EXTENSIONS", false);
            fromChat = getIntent().getBooleanExtra("EXTRA_FROM_CHAT", false);
        }
        if (getIntent().hasExtra("EXTRA_EXCLUDE_CONTACTS")) {
            excludeContacts = getIntent().getStringArrayListExtra("EXTRA_EXCLUDE_CONTACTS");
        }
        onlyContacts = getIntent().getBooleanExtra("EXTRA_SHOW_ONLY_CONTACTS", false);
        multiSelect = getIntent().getBooleanExtra("EXTRA_MULTISELECT", false);
        pickerMode = getIntent().getBooleanExtra("EXTRA_PICKERMODE", false);
    }

    /**
     * Multi-select picker showing only the directory page; the caller's list becomes
     * excludeExtensions.
     */
    public static Intent createExtensionsIntent(Context context, ArrayList<String> excludeExtensions, boolean fromChat) {
        Intent intent = new Intent(context, PickContactsActivity.class);
        intent.putStringArrayListExtra("EXTRA_EXCLUDE_EXTENSIONS", excludeExtensions);
        intent.putExtra("EXTRA_MULTISELECT", true);
        intent.putExtra("EXTRA_FROM_CHAT", fromChat);
        intent.putExtra("EXTRA_SHOW_ONLY_EXTENSIONS", true);

        return intent;
    }

    /**
     * Two-page picker in contacts-only mode; a typed number is returned at once through
     * addPickedNumber.
     */
    public static Intent createContactsIntent(Context context, ArrayList<String> excludeContacts) {
        Intent intent = new Intent(context, PickContactsActivity.class);
        intent.putStringArrayListExtra("EXTRA_EXCLUDE_CONTACTS", excludeContacts);
        intent.putExtra("EXTRA_MULTISELECT", true);
        intent.putExtra("EXTRA_SHOW_ONLY_CONTACTS", true);
        intent.putExtra("EXTRA_PICKERMODE", true);

        return intent;
    }

    /**
     * Conference invite picker; currentNumber comes back in the result as EXTRA_CONFERENCE_NUMBER,
     * and an update for callId closes the picker.
     */
    public static Intent createConferenceIntent(Context context, ArrayList<String> excludeExtensions, ArrayList<String> excludeContacts,
                                                String currentNumber, int callId,
                                                boolean onlyExtensions) {
        Intent intent = new Intent(context, PickContactsActivity.class);
        intent.putStringArrayListExtra("EXTRA_EXCLUDE_EXTENSIONS", excludeExtensions);
        intent.putStringArrayListExtra("EXTRA_EXCLUDE_CONTACTS", excludeContacts);
        intent.putExtra("EXTRA_MULTISELECT", true);
        intent.putExtra("EXTRA_CONFERENCE_NUMBER", currentNumber);
        intent.putExtra("EXTRA_CALL_ID", callId);
        intent.putExtra("EXTRA_SHOW_ONLY_EXTENSIONS", onlyExtensions);
        intent.putExtra("EXTRA_PICKERMODE", true);

        return intent;
    }

    /**
     * Single-selection picker over all three pages; adding one entry returns it immediately.
     */
    public static Intent createPickerIntent(Context context, int callId) {
        Intent intent = new Intent(context, PickContactsActivity.class);
        intent.putExtra("EXTRA_MULTISELECT", false);
        intent.putExtra("EXTRA_PICKERMODE", true);
        intent.putExtra("EXTRA_CALL_ID", callId);

        return intent;
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    private void setupViews() {
        selectedNumbersLayout = findViewById(R.id.layout_activity_pick_contacts_selected_numbers);
        selectedRecycler = findViewById(R.id.recyclerview_activity_pick_contacts_selected_numbers);
        deselectAllView = (TextView) findViewById(R.id.activity_pick_contacts_deselect_all);
        inviteButton = (TextView) findViewById(R.id.activity_pick_contacts_invite_selected);
        // The strip starts hidden and appears once the observed selection is non-empty.
        selectedNumbersLayout.setVisibility(View.GONE);
        setupTabs();
        deselectAllView.setEnabled(false);
        inviteButton.setOnClickListener(this);
        deselectAllView.setOnClickListener(this);
    }

    private class PickerPagerAdapter extends FragmentPagerAdapter {

        public PickerPagerAdapter(FragmentManager fm) {
            // 1 is FragmentPagerAdapter's BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, so only the
            // visible page's fragment reaches the resumed state.
            super(fm, 1);
        }

        // page count
        @Override
        public int getCount() {
            Logger.d(TAG, "getCount()");
            // onlyExtensions is checked first and wins if both flags are set: 1 page, otherwise 2
            // in contacts-only mode, otherwise 3.
            return onlyExtensions ? 1 : (onlyContacts ? 2 : 3);
        }

        // page fragment
        @Override
        public Fragment getItem(int position) {
            Logger.d(TAG, "getItem()");
            // In extensions-only mode getCount is 1, so only position 0 is requested and the else
            // branch supplies the directory page; the trailing true selects the contacts-only
            // variant of each page.
            if (onlyContacts) {
                switch (position) {
                    case 0: return ExtensionsDepartmentsFragment.newInstance(excludeExtensions, fromChat, true);
                    case 1: return ContactsFragment.newInstanceWithOneContact(excludeContacts, multiSelect, pickerMode, true);
                    default: return null;
                }
            } else {
                switch (position) {
                    case 0: return ExtensionsDepartmentsFragment.newInstance(excludeExtensions, fromChat, false);
                    case 1: return ContactsFragment.newInstance(excludeContacts, multiSelect, pickerMode);
                    case 2: return FavoritesFragment.newInstance(true, excludeExtensions, excludeContacts);
                    default: return null;
                }
            }
        }

        // page title
        @Override
        public CharSequence getPageTitle(int position) {
            Logger.d(TAG, "getPageTitle()");
            // Titles depend only on position, which matches the page order in both branches of
            // getItem.
            switch (position) {
                case 0:
                    return getString(R.string.directory);
                case 1:
                    return getString(R.string.contacts);
                case 2:
                    return getString(R.string.favorites);
                default:
                    return "N/A";
            }
        }
    }

    private void setupTabs() {
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        ViewPager viewPager = findViewById(R.id.activity_pick_contacts_invite_view_pager);

        // With a single page the tab strip is hidden.
        if (onlyExtensions) {
            tabLayout.setVisibility(View.GONE);
        }
        viewPager.setAdapter(new PickerPagerAdapter(getSupportFragmentManager()));
        tabLayout.setupWithViewPager(viewPager);


        AppUtils.setTabTypeface(tabLayout, App.getInstance().regularFont);
    }

    private boolean showAddNumberDialog(MenuItem item) {
        AddNumberDialogFragment.newInstance(getString(R.string.add_phone_number),
                getString(R.string.enter_phone_number))
                .show(this.getSupportFragmentManager(), "fragment_add_phone_number");
        return true;
    }

    /**
     * Runs on each change of the combined list; for example, 3 entries show the strip, enable both
     * buttons and label the invite button "Invite (3) ". An empty list hides the strip and
     * disables both buttons but keeps the previous label.
     */
    private void updateSelected(List<BaseContact> list) {
        if (contactsAdapter != null) {
            if (list.size() > 0) {
                selectedNumbersLayout.setVisibility(View.VISIBLE);
                deselectAllView.setEnabled(true);
                inviteButton.setEnabled(true);
                String text = getString(R.string.invite) + " (" + list.size() + ") ";
                inviteButton.setText(text);
            } else {
                selectedNumbersLayout.setVisibility(View.GONE);
                deselectAllView.setEnabled(false);
                inviteButton.setEnabled(false);
            }
            contactsAdapter.setContacts(list);
            contactsAdapter.notifyDataSetChanged();
        }
    }

    private void setupRecycler() {
        final LinearLayoutManager layoutManager =
                new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        contactsAdapter = new SelectedContactsAdapter(this, this);
        selectedRecycler.setAdapter(contactsAdapter);
        selectedRecycler.setLayoutManager(layoutManager);
    }

    private void observeSelected() {
        // The observer is bound to this activity's lifecycle, so updates stop once it is
        // destroyed.
        viewModel.getBaseContacts().observe(this, list -> updateSelected(list));
    }

    @Override
    public void onSelectedRemoved(int position, BaseContact contact) {
        // types: 0 contact, 1 extension, 2 phone number, 3 extension phone number
        if (contact.getType() == 0) {
            viewModel.removeContact((Contact) contact);
        } else if (contact.getType() == 1) {
            viewModel.removeExtension((Extension) contact);
        } else if (contact.getType() == 2) {
            viewModel.removePickerPhoneNumber((PhoneNumber) contact);
        } else if (contact.getType() == 3) {
            viewModel.removeExtensionPhoneNumber((ExtensionPhoneNumber) contact);
        }
        // Each entry sits both in its typed list, which invite and returnSelection read, and in
        // the combined list shown in the strip, so both removals are needed.
        viewModel.removeBaseContact(contact);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_pick_contacts_invite_selected:
                Logger.d(TAG, "onClick: invite");
                // The typed lists, not the combined one, decide emptiness because they are what
                // returnSelection sends; getValue is dereferenced directly, so each list must
                // already hold a value.
                boolean emptySelectedExtensions = viewModel.getExtensions().getValue().isEmpty();
                boolean emptySelectedContacts = viewModel.getContacts().getValue().isEmpty();
                boolean emptySelectedNumbers = viewModel.getPickerPhoneNumbers().getValue().isEmpty();
                boolean emptyExtensionNumbers = viewModel.getExtensionPhoneNumbers().getValue().isEmpty();
                if (emptySelectedExtensions && emptySelectedContacts
                        && emptySelectedNumbers && emptyExtensionNumbers) {
                    Toast.makeText(PickContactsActivity.this, R.string.select_contacts_to_invite,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                returnSelection();
                break;
            case R.id.activity_pick_contacts_deselect_all:
                viewModel.clearAll();
                // Refreshes the strip and buttons right away instead of waiting for the observer.
                updateInviteButton();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // In extensions-only mode no menu is inflated, so the add-number item is absent.
        if (onlyExtensions) {
            return true;
        }
        getMenuInflater().inflate(R.menu.pick_contacts, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        // The up arrow finishes with the RESULT_CANCELED set in onCreate.
        if (itemId == android.R.id.home) {
            finish();
            return true;
        } else if (itemId == R.id.menu_pick_contacts_add_numbers) {
            AddNumberDialogFragment.newInstance(getString(R.string.add_phone_number),
                    getString(R.string.enter_phone_number))
                    .show(this.getSupportFragmentManager(), "fragment_add_phone_number");
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Counts the combined list; for example, 2 entries give "Invite (2) " with both buttons
     * enabled, while 0 resets the label to the plain invite string, disables the buttons and hides
     * the strip.
     */
    public void updateInviteButton() {
        int numbersSize = viewModel.getBaseContacts().getValue().size();
        String text = getString(R.string.invite) + " (" + numbersSize + ") ";
        inviteButton.setText(text);
        if (numbersSize == 0) {
            selectedNumbersLayout.setVisibility(View.GONE);
            inviteButton.setText(R.string.invite);
            inviteButton.setEnabled(false);
            deselectAllView.setEnabled(false);
        } else {
            selectedNumbersLayout.setVisibility(View.VISIBLE);
            inviteButton.setEnabled(true);
            deselectAllView.setEnabled(true);
        }
    }

    @Override
    public void onCallInfo(CallInfo info) {
        Logger.d(TAG, "onCallStateChanged " + info);
        // Any update for the call held in callId closes the picker, unregistering first so that no
        // further callbacks arrive.
        if (info.getId() == callId) {
            if (App.getInstance().pwService != null) {
                App.getInstance().pwService.unregisterCallStateListener(this);
            }
            finish();
        }
    }

    /**
     * Copies each typed LiveData list into an ArrayList for the parcelable extras and finishes
     * with RESULT_OK; the combined list is not sent.
     */
    public void returnSelection() {
        Intent result = new Intent();
        result.putParcelableArrayListExtra("EXTRA_SELECTED_EXTENSIONS",
                new ArrayList<Extension>(viewModel.getExtensions().getValue()));
        result.putParcelableArrayListExtra("EXTRA_SELECTED_CONTACTS",
                new ArrayList<Contact>(viewModel.getContacts().getValue()));
        result.putParcelableArrayListExtra("EXTRA_SELECTED_NUMBERS",
                new ArrayList<PhoneNumber>(viewModel.getPickerPhoneNumbers().getValue()));
        result.putParcelableArrayListExtra("EXTRA_SELECTED_EXTENSION_NUMBERS",
                new ArrayList<ExtensionPhoneNumber>(viewModel.getExtensionPhoneNumbers().getValue()));
        result.putExtra("EXTRA_CONFERENCE_NUMBER", conferenceNumber);

        setResult(Activity.RESULT_OK, result);
        finish();
    }

    /**
     * Returns the activity-scoped instance, the same one ViewModelProvider gives for this
     * activity.
     */
    public SelectionViewModel getViewModel() {
        return viewModel;
    }

    /**
     * Hides only the strip; the next change through updateSelected or updateInviteButton sets its
     * visibility again.
     */
    public void hideSelectedNumbers() {
        selectedNumbersLayout.setVisibility(View.GONE);
    }

    /**
     * Handles text from the add-number dialog. In contacts-only mode every entry is a phone
     * number. Otherwise an all-digit entry as long as the user's own extension is looked up as an
     * extension: with a 4-digit extension, "1002" is looked up and "5551234" becomes a phone
     * number. An unknown extension falls back to a phone number.
     */
    @Override
    public void submit(String content) {
        if (TextUtils.isEmpty(content)) {
            return;
        }
        if (onlyContacts) {
            addPickedNumber(content);
            return;
        }
        if (TextUtils.isDigitsOnly(content) && App.getInstance().profile.getExtension().length() == content.length()) {
            Extension e = App.getInstance().extensions.get(content);
            if (e == null) {
                addPickedNumber(content);
                return;
            }
            // An excluded extension is dropped without any message and without returning a
            // selection.
            if (!excludeExtensions.contains(e.getExtension())) {
                viewModel.addExtension(e);
                if (!onlyContacts) {
                    viewModel.addBaseContact(e);
                }
                if (!multiSelect) {
                    returnSelection();
                }
            }
        } else {
            addPickedNumber(content);
        }
    }

    /**
     * The duplicate check uses PhoneNumber equality on the formatted form. In contacts-only mode
     * the number stays out of the combined strip and the selection returns at once, even with
     * multi-select.
     */
    private void addPickedNumber(String content) {
        PhoneNumber n = new PhoneNumber(content);
        if (!viewModel.getPickerPhoneNumbers().getValue().contains(n)) {
            viewModel.addPickerPhoneNumber(n);
            if (!onlyContacts) {
                viewModel.addBaseContact(n);
            }
        }
        if (!multiSelect || onlyContacts) {
            returnSelection();
        }
    }

    /**
     * Returns null when the text is acceptable and an error message otherwise; empty text is not
     * flagged here because submit ignores it.
     */
    @Override
    public String validate(String content) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        // Allows an optional leading "+" followed only by digits: "+15551234" passes, "555-1234"
        // fails.
        if (!content.matches("^\\+?[0-9]+$")) {
            return getString(R.string.error_phone_number_only_digits);
        }

        // Built the same way submit builds it, so duplicates are judged on the formatted form.
        PhoneNumber n = new PhoneNumber(content);
        if (viewModel.getPickerPhoneNumbers().getValue().contains(n)) {
            return getString(R.string.error_phone_number_already_added);
        } else {
            // check in extensions
            Extension e = new Extension();
            // The probe objects carry only the typed text and are matched against the selected
            // extensions and contacts with contains.
            e.setExtension(content);
            if (viewModel.getExtensions().getValue().contains(e)) {
                return getString(R.string.error_phone_number_already_added);
            } else {
                Contact c = new Contact();
                c.setPhoneNumber(content);
                if (viewModel.getContacts().getValue().contains(c)) {
                    return getString(R.string.error_phone_number_already_added);
                }
            }
        }

        return null;
    }

    /**
     * Wires the add-number item of a given menu to the same dialog that the options menu opens.
     */
    public void setupMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.menu_pick_contacts_add_numbers);
        if (menuItem != null) {
            menuItem.setOnMenuItemClickListener(item -> showAddNumberDialog(item));
        }
    }

}
