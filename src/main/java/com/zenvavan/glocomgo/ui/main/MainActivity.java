/*
 * onCreate binds the views, hands a logged-out or incomplete profile to LoginActivity and stops,
 * and otherwise sets up the toolbar, drawer, bottom menu and background service, then shows the
 * nav type named by the intent. Nav types are ints used alike as bottom menu item ids, drawer item
 * ids and the intent extra. showNavType checks the matching bottom item, and showNavItem swaps the
 * content fragment. A type with no fragment clears the content and shows this activity's own
 * toolbar, titled by NavItem. onResume rebuilds the menu when App.flag is raised.
 */
package com.zenvavan.glocomgo.ui.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.telcoswitch.callswitchcommunicator6.R;
import com.zenvavan.glocomgo.ui.chat.ChatListFragment;
import com.zenvavan.glocomgo.ui.dashboard.DashboardFragment;
import com.zenvavan.glocomgo.ui.phone.ConferencesFragment;
import com.zenvavan.glocomgo.ui.phone.PhoneMainFragment;
import com.zenvavan.glocomgo.ui.sms.SmsListFragment;
import com.zenvavan.glocomgo.ui.voicemail.VoicemailListFragment;
import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.PwService;
import com.zenvavan.glocomgo.pw.model.Profile;
import com.zenvavan.glocomgo.ui.BaseDrawerActivity;
import com.zenvavan.glocomgo.ui.settings.editablenav.NavItem;
import com.zenvavan.glocomgo.ui.setup.LoginActivity;
import com.zenvavan.glocomgo.utils.Logger;

/**
 * The launcher and home screen: a bottom navigation over the items of App.navSettings, the
 * drawer of BaseDrawerActivity with the side items, and the screen of the selected item. While
 * logged out it hands over to LoginActivity.
 */
public class MainActivity extends BaseDrawerActivity implements BottomNavigationView.OnNavigationItemSelectedListener {

    public static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Holds an int nav type; when absent, -1 is read, which means the first bottom item.
     */
    private static final String EXTRA_NAV_TYPE = "EXTRA_NAV_TYPE";

    private Toolbar toolbar;
    private FrameLayout activityNotificationArea;
    private BottomNavigationView bottomNavigation;

    /**
     * With CLEAR_TOP and SINGLE_TOP a running MainActivity is brought forward and gets the intent
     * in onNewIntent instead of a second copy starting.
     */
    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    public static Intent newChatListIntent(Context context) {
        // Type 8 maps to ChatListFragment in createFragment.
        return newIntent(context).putExtra(EXTRA_NAV_TYPE, 8);
    }

    public static Intent createMissedCallsIntent(Context context) {
        // Type 0 maps to PhoneMainFragment.
        return newIntent(context).putExtra(EXTRA_NAV_TYPE, 0);
    }

    public static Intent createVoicemailIntent(Context context) {
        // Type 3 maps to VoicemailListFragment.
        return newIntent(context).putExtra(EXTRA_NAV_TYPE, 3);
    }

    /**
     * The most items the bottom bar can hold.
     */
    public int getMaxBottomItemsCount() {
        return bottomNavigation.getMaxItemCount();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        toolbar = findViewById(R.id.activity_module_toolbar);
        activityNotificationArea = findViewById(R.id.notif_wrapper);
        // The drawer fields are inherited and must be set before setupDrawerToggle and
        // prepareDrawer use them.
        drawerLayout = findViewById(R.id.activity_main_drawer_layout);
        drawerContainer = findViewById(R.id.activity_modules_main_drawer);
        drawerList = findViewById(R.id.activity_modules_drawer_menu);
        bottomNavigation = findViewById(R.id.activity_main_bottom_navigation);
        bottomNavigation.setOnNavigationItemSelectedListener(this);

        Profile profile = App.getInstance().profile;
        // The return skips all setup, so nothing below runs for a user who is not logged in.
        if (profile.isLoggedOut() || !profile.isCompleted()) {
            Logger.info(TAG, "not logged in, opening login");
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        // A start after the app was quit runs it again.
        App.getInstance().preferences.edit().putBoolean("appQuit", false).apply();

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setupDrawerToggle();
        prepareDrawer(-1);
        // Syncs the toggle icon with the drawer's state once the toggle exists.
        drawerToggle.syncState();
        // Built before showNavType so that -1 can resolve to the first item.
        buildBottomNavigation();

        PwService.moveToStartedState(this);
        checkAudioPermission();
        checkMiuiPermission();

        showNavType(getIntent().getIntExtra(EXTRA_NAV_TYPE, -1));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes later getIntent calls return this intent rather than the one that started the
        // activity.
        setIntent(intent);
        showNavType(intent.getIntExtra(EXTRA_NAV_TYPE, -1));
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume still runs after onCreate called finish for the login redirect; returning early
        // skips the bus registration.
        if (isFinishing()) {
            return;
        }
        eventBus.register(this);
        // BottomNavEditActivity raises the flag when it changes the navigation.
        if (App.getInstance().flag) {
            // Cleared first so the rebuild runs once per change. Showing the first item again
            // avoids keeping a selection that may have left the menu.
            App.getInstance().flag = false;
            buildBottomNavigation();
            showNavType(-1);
        }
        updateDrawerNotifications();
        updateConnectionStatusNotification();

        if (App.getInstance().profile.isLoggedOut()) {
            startActivity(new Intent(this, LoginActivity.class));
        }
        finishIfLoggedOut();
    }

    @Override
    public void onPause() {
        // Checked because onResume can return before registering.
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }
        super.onPause();
    }

    private void buildBottomNavigation() {
        Menu menu = bottomNavigation.getMenu();
        // The menu is cleared and refilled from navSettings; each item id is its nav type, so a
        // selection hands the type straight back.
        menu.clear();
        for (NavItem item : App.getInstance().navSettings.getBottomItems()) {
            menu.add(Menu.NONE, item.type, Menu.NONE, item.getTitle()).setIcon(item.getIconResId(this));
        }
        // An empty bottom list hides the bar.
        bottomNavigation.setVisibility(menu.size() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Shows the nav item of the given type; -1 stands for the first bottom item.
     */
    private void showNavType(int type) {
        Menu menu = bottomNavigation.getMenu();
        // With an empty menu, -1 stays -1; createFragment then returns null and the fallback
        // toolbar is shown.
        if (type == -1 && menu.size() > 0) {
            type = menu.getItem(0).getItemId();
        }
        // Types not in the bottom bar, such as drawer items, are still shown, just with no bottom
        // item checked.
        if (menu.findItem(type) != null) {
            menu.findItem(type).setChecked(true);
        }
        showNavItem(type);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        showNavItem(item.getItemId());
        // Returning true lets the bar show the item as selected.
        return true;
    }

    @Override
    protected void onDrawerItemSelected(int id) {
        // Drawer item ids are nav types as well.
        showNavType(id);
    }

    /**
     * The screen of a nav type, or null where that screen is not part of the app yet.
     */
    private Fragment createFragment(int type) {
        // Types without a case, for example 5, fall to default and give null, which leads
        // showNavItem to the fallback.
        switch (type) {
            case 0:
                return PhoneMainFragment.newInstance();
            case 1:
                return new MainFragment();
            case 2:
                return new ConferencesFragment();
            case 3:
                return new VoicemailListFragment();
            case 4:
                return new DashboardFragment();
            case 8:
                return new ChatListFragment();
            case 10:
                return new SmsListFragment();
            default:
                return null;
        }
    }

    private void showNavItem(int type) {
        Logger.info(TAG, "showNavItem type=" + type);
        Fragment fragment = createFragment(type);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The fragment path hides the activity toolbar, and the banner area is emptied so no
        // banner from the fallback stays.
        if (fragment != null) {
            // The screen brings its own toolbar and connection banner.
            toolbar.setVisibility(View.GONE);
            activityNotificationArea.removeAllViews();
            transaction.replace(R.id.activity_main_content, fragment);
        } else {
            // The fallback first removes whatever screen is showing so it does not stay under the
            // toolbar.
            Fragment shown = getSupportFragmentManager().findFragmentById(R.id.activity_main_content);
            if (shown != null) {
                transaction.remove(shown);
            }
            toolbar.setVisibility(View.VISIBLE);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // A NavItem with an empty string is made only to get the title for this type.
            getSupportActionBar().setTitle(new NavItem(type, "").getTitle());
            drawerToggle.syncState();
            // Gives this activity's banner area to the base class, which the fragment path
            // cleared.
            setNotificationArea(activityNotificationArea);
        }
        // One commit covers both paths; commit throws if it runs after the activity's state was
        // saved.
        transaction.commit();
    }
}
