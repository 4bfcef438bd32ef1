/*
 * Hosts the settings screen inside the drawer-based base activity and chooses which settings
 * fragment to show from the launching intent's action. The three factory intents differ only in
 * action: no action gives the default MainSettingsFragment, while the general and feedback actions
 * select the matching factory instances. It also relays the feedback flow: a granted 1231
 * permission result opens the media picker for result 100, and every activity result is forwarded
 * to each attached AdvancedFeedbackDialogFragment.
 */
package com.zenvavan.glocomgo.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.zenvavan.glocomgo.ui.BaseDrawerActivity;
import com.zenvavan.glocomgo.ui.chat.mediapicker.MediaPickerActivity;
import com.zenvavan.glocomgo.ui.settings.feedbackform.AdvancedFeedbackDialogFragment;
import com.zenvavan.glocomgo.utils.Logger;
import com.telcoswitch.callswitchcommunicator6.R;

public class SettingsActivity extends BaseDrawerActivity {

    public static final String TAG = SettingsActivity.class.getSimpleName();

    @Override
    public void onResume() {
        super.onResume();

        Logger.debug(TAG, "onResume");

        prepareDrawer(5);
        // Registered on each resume and unregistered in onPause, keeping the pair balanced.
        eventBus.register(this);

        updateConnectionStatusNotification();

        finishIfLoggedOut();
    }

    @Override
    public void onPause() {
        Logger.debug(TAG, "onPause");

        // Unregistering before super.onPause stops events from reaching this activity once it
        // leaves the foreground.
        eventBus.unregister(this);
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.info(TAG, "onStop called");
    }

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, SettingsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return intent;
    }


    /**
     * The action string must match the one onCreate compares against, or the default fragment is
     * shown instead.
     */
    public static Intent createGeneralSettingsIntent(Context context) {
        Intent intent = new Intent(context, SettingsActivity.class);
        intent.setAction("ACTION_SHOW_GENERAL_SETTINGS");
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return intent;
    }

    public static Intent createFeedbackIntent(Context context) {
        Intent intent = new Intent(context, SettingsActivity.class);
        intent.setAction("ACTION_SHOW_FEEDBACK");
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.activity_module_toolbar);

        setSupportActionBar(toolbar);

        notificationArea = (FrameLayout) findViewById(R.id.activity_settings_notifContainer);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        drawerContainer = (FrameLayout) findViewById(R.id.activity_modules_main_drawer);
        drawerList = (ListView) findViewById(R.id.activity_modules_drawer_menu);
        drawerLayout = (DrawerLayout) findViewById(R.id.activity_settings_drawer_layout);
        // Locked closed, so the drawer cannot be swiped open on this screen.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        String action = getIntent().getAction();
        // A null action is treated as empty so the equals checks below fall through to the default
        // fragment.
        if (action == null) {
            action = "";
        }

        MainSettingsFragment mainSettingsFragment;
        if (action.equals("ACTION_SHOW_GENERAL_SETTINGS")) {
            mainSettingsFragment = MainSettingsFragment.newGeneralInstance();
        } else if (action.equals("ACTION_SHOW_FEEDBACK")) {
            mainSettingsFragment = MainSettingsFragment.newFeedbackInstance();
        } else {
            mainSettingsFragment = new MainSettingsFragment();
        }

        // On recreation the fragment manager restores the previous fragment itself, so the chosen
        // instance is added only on a fresh start; replacing it again would discard the restored
        // state.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.activity_settings_content, mainSettingsFragment);
            transaction.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Logger.debug(TAG, "onOptionsItemSelected");

        switch (menuItem.getItemId()) {

            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Logger.debug(TAG, "onRequestPermissionsResult");

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only code 1231 with a granted first result opens the picker; any other code, a denial or
        // an empty result returns early.
        if (requestCode == 1231) {
            if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                return;
            }
        } else {
            return;
        }

        // Permission granted -> open media picker
        openMediaPicker();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug(TAG, "onActivityResult");

        super.onActivityResult(requestCode, resultCode, data);

        // After the base handling, each attached AdvancedFeedbackDialogFragment receives the
        // result, which is how results started by this activity, such as the media picker's 100,
        // reach the feedback form.
        for (Fragment fragment: getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AdvancedFeedbackDialogFragment) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Starts MediaPickerActivity titled with the feedback string and a size limit of 10,
     * requesting code 100 so that the result is forwarded through onActivityResult.
     */
    private void openMediaPicker() {
        final Intent intent = new Intent(getBaseContext(), MediaPickerActivity.class);
        intent.putExtra("EXTRA_CHAT_NAME", getString(R.string.feedback));
        intent.putExtra("EXTRA_MAX_FILE_SIZE", 10);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        startActivityForResult(intent, 100);
    }
}
