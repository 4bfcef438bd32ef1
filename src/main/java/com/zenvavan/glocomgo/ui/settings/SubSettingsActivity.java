/*
 * Hosts one settings page. launch puts a SettingsItem in the intent, and onCreate reads it back
 * and places a SettingsPreferenceFragment built from it in the content area. While the activity is
 * started it is bound to PwService. getService returns null before the connection completes and
 * after a disconnect, so its callers must handle null. attachBaseContext wraps the context with
 * ViewPump.
 */
package com.zenvavan.glocomgo.ui.settings;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.PwService;
import com.zenvavan.glocomgo.ui.settings.SettingsItem;
import com.telcoswitch.callswitchcommunicator6.R;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class SubSettingsActivity extends AppCompatActivity {
    private PwService service;
    /**
     * Records whether bindService succeeded, so that onStop unbinds only a connection that exists.
     */
    private boolean bound;

    public static void launch(Activity activity, SettingsItem settingsItem) {
        Intent intent = new Intent(activity, SubSettingsActivity.class);
        // This key must match the one read back in onCreate.
        intent.putExtra("EXTRA_SETTINGS_ITEM", settingsItem);
        activity.startActivity(intent);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    public PwService getService() {
        return service;
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            service = ((PwService.LocalBinder) iBinder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            service = null;
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is set before setContentView so that the inflated layout uses it.
        setTheme(R.style.AppTheme);
        setContentView(R.layout.activity_subsettings);
        App app = (App) getApplication();

        Toolbar toolbar = findViewById(R.id.activity_module_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        SettingsItem settingsItem = getIntent().getParcelableExtra("EXTRA_SETTINGS_ITEM");

        // Uses the platform android.app fragment manager, not the androidx one, so the fragment
        // placed here comes from that framework.
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.activity_subsettings_content, SettingsPreferenceFragment.newInstance(settingsItem)).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true shows the menu, but no items are added to it.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            default:
                return super.onOptionsItemSelected(item);

            // The Up button closes this screen
            case android.R.id.home:
                finish();
                return true;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(this, PwService.class);
        // Binding in onStart and unbinding in onStop ties the service connection to the time the
        // activity is visible. BIND_AUTO_CREATE starts the service if it is not already running.
        bound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // bound is reset after unbinding because a second unbindService on the same connection
        // throws IllegalArgumentException.
        if (bound) {
            unbindService(serviceConnection);
            bound = false;
        }
    }
}
