/*
 * Drives the main screen's directory through its tabs after a real login against the server
 * started for each test. It covers opening extension info from the grid, calling voicemail, and
 * marking a favourite that the favourites tab shows and then drops. It also covers listing,
 * searching, calling and favouriting device contacts, the conference picker's departments and
 * selection chips, and ExtensionAdapter receiving two lists in a row. Most tests reach the screen
 * through directory(), which returns once the extension grid shows three rows. Small helpers
 * switch tabs, insert device contacts and dig a popup's list out of its window.
 */
package com.zenvavan.glocomgo.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.telcoswitch.callswitchcommunicator6.R;
import com.zenvavan.glocomgo.AppDriver;
import com.zenvavan.glocomgo.roomdb.Extension;
import com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivity;
import com.zenvavan.glocomgo.ui.setup.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The directory screen as Alice uses it: extensions, extension info, device contacts, favourites, the contact picker. */
@RunWith(RobolectricTestRunner.class)
public class DirectoryTest {

    /**
     * Runs before each test, so every test, the adapter-only one included, has the server started.
     */
    @Before
    public void startServer() throws IOException {
        AppDriver.startServer();
    }

    /** Alice logged in, permissions allowed, on the Directory screen with its three extensions shown. */
    private static MainActivity directory() {
        AppDriver.launch();
        AppDriver.logIn(AppDriver.awaitActivity(LoginActivity.class, 1000), "alice@example.test", "alice-pass", "127.0.0.1");
        MainActivity main = (MainActivity) AppDriver.awaitActivity(MainActivity.class, 30000);
        AppDriver.allowPermissions(main);
        ((BottomNavigationView) main.findViewById(R.id.activity_main_bottom_navigation)).setSelectedItemId(1);
        // Position 1 of the bottom navigation is selected above; the wait passes once the grid
        // exists and shows three rows, failing after 10 seconds.
        assertTrue(AppDriver.idleUntil(() -> main.<RecyclerView>findViewById(R.id.fragment_main_recycler) != null
                && main.<RecyclerView>findViewById(R.id.fragment_main_recycler).getChildCount() == 3, 10000));
        return main;
    }

    /**
     * Selects a page of the view pager: the tests use 1 for device contacts and 2 for favourites.
     */
    private static void showTab(MainActivity main, int tab) {
        main.<ViewPager>findViewById(R.id.fragment_activity_main_view_pager).setCurrentItem(tab);
        // The condition never holds, so this waits out the full 500 ms to let the page switch and
        // its loading run; the result is ignored.
        AppDriver.idleUntil(() -> false, 500);
    }

    /**
     * Inserts one device contact in a single batch: a raw contact at index 0, then a name row and
     * a mobile phone row that point to it through the back reference on index 0.
     */
    private static void addDeviceContact(String name, String number) throws Exception {
        ArrayList<ContentProviderOperation> contact = new ArrayList<>();
        contact.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI).build());
        contact.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.DISPLAY_NAME, name).build());
        contact.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, number)
                .withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
        RuntimeEnvironment.getApplication().getContentResolver().applyBatch(ContactsContract.AUTHORITY, contact);
    }

    /** The list of a popup menu's window. */
    private static ListView popupList(View view) {
        // Depth-first search from the popup's content view: returns the first ListView met, the
        // view itself included, or null when the tree holds none.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        // The instanceof check sits in the loop condition, so a leaf that is not a ListView skips
        // the loop and yields null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = popupList(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    @Test
    public void extensionInfoMarksAFavouriteThatTheFavouritesTabListsUntilItIsUnmarked() {
        MainActivity main = directory();
        RecyclerView grid = main.findViewById(R.id.fragment_main_recycler);
        // The second extension's contact icon opens its info screen, which must show the name,
        // number and the three actions checked next.
        grid.getChildAt(1).findViewById(R.id.list_item_extension_contact_icon).performClick();
        Activity info = AppDriver.awaitActivity(ExtensionInfoActivity.class, 3000);
        assertTrue(AppDriver.visibleTexts(info).toString(), AppDriver.visibleTexts(info).containsAll(Arrays.asList("Bob Brown", "101", "Call", "Chat", "Voicemail")));
        Menu menu = info.<Toolbar>findViewById(R.id.activity_module_toolbar).getMenu();
        assertEquals("Monitor call", menu.findItem(R.id.activity_extension_info_call_monitor).getTitle().toString());
        info.findViewById(R.id.activity_extension_info_call_voicemail).performClick();
        // The voicemail button starts an activity; the runner records it, and the number it
        // carries is read from that intent.
        Intent voicemail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("*123101", voicemail.getStringExtra("EXTRA_NUMBER"));

        // A fresh info screen is opened for the favourite step.
        grid.getChildAt(1).findViewById(R.id.list_item_extension_contact_icon).performClick();
        info = AppDriver.awaitActivity(ExtensionInfoActivity.class, 3000);
        View favourite = info.findViewById(R.id.activity_extension_info_favorite);
        favourite.performClick();
        info.findViewById(R.id.activity_extension_info_call_to_bottom).performClick();
        // The star view's selected state is what the test takes as marked.
        assertTrue(favourite.isSelected());
        info.finish();
        // After the info screen finishes, the favourites tab must list the marked extension within
        // 5 seconds.
        showTab(main, 2);
        RecyclerView favourites = main.findViewById(R.id.fragment_favorites_recycler);
        assertTrue(AppDriver.idleUntil(() -> AppDriver.visibleTexts(main).contains("Bob Brown"), 5000));

        // Row 1 of the favourites list opens the marked extension's info; clicking its star there
        // unmarks it, so the tab must fall back to its empty text.
        favourites.getChildAt(1).performClick();
        info = AppDriver.awaitActivity(ExtensionInfoActivity.class, 3000);
        info.findViewById(R.id.activity_extension_info_favorite).performClick();
        info.finish();
        assertTrue(AppDriver.idleUntil(() -> AppDriver.visibleTexts(main).contains("No favorites"), 5000));
        assertFalse(AppDriver.visibleTexts(main).contains("Bob Brown"));
    }

    @Test
    public void deviceContactsAreFoundByNameAndByNumberATapCallsAndAFavouriteIsListed() throws Exception {
        // Two contacts with differently formatted numbers, both stored as mobile, so the contacts
        // tab also shows the Mobile type label.
        addDeviceContact("Ann Lee", "(555) 123-4567");
        addDeviceContact("Zed Moe", "555 987 6543");
        MainActivity main = directory();
        showTab(main, 1);
        assertTrue(AppDriver.visibleTexts(main).containsAll(Arrays.asList("Ann Lee", "Zed Moe", "Mobile")));

        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The search item is expanded before its SearchView is fetched; setQuery with false only
        // changes the text and does not submit it.
        toolbar.getMenu().findItem(R.id.menu_contacts_search).expandActionView();
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.menu_contacts_search).getActionView();
        // Lower-case zed must match Zed Moe, so name search ignores case.
        search.setQuery("zed", false);
        RecyclerView contacts = main.findViewById(R.id.fragment_contacts_recycler);
        assertTrue(AppDriver.idleUntil(() -> contacts.getChildCount() == 1, 3000));
        assertTrue(AppDriver.visibleTexts(main).contains("Zed Moe"));
        // 4567 appears only in the first contact's number, so this checks search by digits inside
        // a formatted number.
        search.setQuery("4567", false);
        assertTrue(AppDriver.idleUntil(() -> AppDriver.visibleTexts(main).contains("Ann Lee") && contacts.getChildCount() == 1, 3000));
        // A query matching nothing must show the empty text.
        search.setQuery("nobody", false);
        assertTrue(AppDriver.idleUntil(() -> AppDriver.visibleTexts(main).contains("No contacts"), 3000));

        search.setQuery("ann", false);
        assertTrue(AppDriver.idleUntil(() -> contacts.getChildCount() == 1, 3000));
        // A tap calls the contact: the started activity must be the ongoing call screen, carrying
        // the number as stored.
        contacts.getChildAt(0).performClick();
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(OngoingCallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("(555) 123-4567", call.getStringExtra("EXTRA_NUMBER"));

        // A long press opens a popup menu; the short idle lets it show before the runner's latest
        // popup window is read.
        contacts.getChildAt(0).performLongClick();
        AppDriver.idleUntil(() -> false, 300);
        ListView popup = popupList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        assertEquals(1, popup.getCount());
        assertEquals("Add to favourites", ((MenuItem) popup.getItemAtPosition(0)).getTitle().toString());
        // Clicking its only item favourites the contact, and the favourites tab must list it with
        // the number followed by its type in brackets.
        popup.performItemClick(popup.getChildAt(0), 0, popup.getItemIdAtPosition(0));
        showTab(main, 2);
        assertTrue(AppDriver.visibleTexts(main).toString(), AppDriver.visibleTexts(main).containsAll(Arrays.asList("Ann Lee", "(555) 123-4567 (Mobile)")));
    }

    @Test
    public void thePickerListsEachDepartmentOnceAndReturnsTheExtensionsLeftSelected() {
        MainActivity main = directory();
        // Opens the conference picker with empty lists, an empty string and -1 as given, then
        // waits for its three extension rows.
        Activity picker = AppDriver.start(PickContactsActivity.createConferenceIntent(main, new ArrayList<>(), new ArrayList<>(), "", -1, false));
        RecyclerView extensions = picker.findViewById(R.id.fragment_extensions_departments_recycler);
        assertTrue(AppDriver.idleUntil(() -> extensions.getChildCount() == 3, 3000));
        Spinner departments = picker.findViewById(R.id.spinner_fragment_extensions_departments_department);
        List<Object> departmentNames = new ArrayList<>();
        // Reads every spinner entry; the expected list has All first and each department exactly
        // once.
        for (int i = 0; i < departments.getCount(); i++) {
            departmentNames.add(departments.getItemAtPosition(i));
        }
        assertEquals(Arrays.asList("All", "Sales", "Support"), departmentNames);
        // Rows 1 and 2 are picked, row 0 is not; each pick adds a chip, and the layout check needs
        // the second chip to start at or right of the first's right edge, so chips sit side by
        // side.
        extensions.getChildAt(1).performClick();
        extensions.getChildAt(2).performClick();
        AppDriver.idleUntil(() -> false, 300);
        assertTrue(extensions.getChildAt(1).findViewById(R.id.list_item_extension_checked_indicator).isSelected());
        assertFalse(extensions.getChildAt(0).findViewById(R.id.list_item_extension_checked_indicator).isSelected());
        RecyclerView chips = picker.findViewById(R.id.recyclerview_activity_pick_contacts_selected_numbers);
        assertEquals(2, chips.getChildCount());
        assertTrue(chips.getChildAt(1).getLeft() >= chips.getChildAt(0).getRight());

        // Tapping the first chip drops that pick, leaving the second one, 102, which the invite
        // button must return as the only listed extension with RESULT_OK.
        chips.getChildAt(0).performClick();
        AppDriver.idleUntil(() -> false, 300);
        assertEquals(1, chips.getChildCount());
        picker.findViewById(R.id.activity_pick_contacts_invite_selected).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        List<Extension> picked = shadowOf(picker).getResultIntent().getParcelableArrayListExtra("EXTRA_SELECTED_EXTENSIONS");
        assertEquals(Collections.singletonList("102"), Arrays.asList(picked.get(0).getExtension()));
    }

    /** Two reloads before the first reaches the list, as an extensions and a presence event at once. */
    @Test
    public void reloadsInARowLeaveTheListAsTheLastOneSaysAndItLaysOut() {
        // A bare activity holds only a RecyclerView with ExtensionAdapter, built with null for
        // both its other arguments, so this test uses none of the app's screens.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        ExtensionAdapter adapter = new ExtensionAdapter(activity, null, null);
        list.setAdapter(adapter);
        activity.setContentView(list);
        List<Extension> extensions = new ArrayList<>();
        for (String number : new String[]{"100", "101", "102"}) {
            Extension extension = new Extension();
            extension.setExtension(number);
            extension.setName("Ext " + number);
            extensions.add(extension);
        }
        // subList(1, 3) holds 101 and 102, so the list first lays out two rows.
        adapter.setExtensions(extensions.subList(1, 3));
        assertTrue(AppDriver.idleUntil(() -> list.getChildCount() == 2, 3000));
        // Two calls with no idling between them; the second passes a copy, a distinct list with
        // the same three items, and the list must end with three rows and three items.
        adapter.setExtensions(extensions);
        adapter.setExtensions(new ArrayList<>(extensions));
        assertTrue(AppDriver.idleUntil(() -> list.getChildCount() == 3, 3000));
        assertEquals(3, adapter.getItemCount());
    }
}
