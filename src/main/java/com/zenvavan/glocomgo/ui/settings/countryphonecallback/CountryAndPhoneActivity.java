/*
 * Hosts CallbackSettingsFragment, adding it only on a fresh start because the fragment manager
 * restores it afterwards. The visibility of the fragment's edit item is kept in a field that the
 * fragment sets through setEditNumberVisible. The menu is re-prepared only when that value
 * actually changes.
 */
package com.zenvavan.glocomgo.ui.settings.countryphonecallback;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.telcoswitch.callswitchcommunicator6.R;

/**
 * The callback settings screen (CallbackSettingsFragment). The fragment's menu has an edit item
 * that is shown only while there are numbers to edit; the fragment says when.
 */
public class CountryAndPhoneActivity extends AppCompatActivity {

    /**
     * False by default, so the edit item stays hidden until the fragment reports that there are
     * numbers.
     */
    private boolean editNumberVisible;

    public static Intent newIntent(Context context) {
        return new Intent(context, CountryAndPhoneActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_and_phone);
        Toolbar toolbar = findViewById(R.id.activity_module_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.callback);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.activity_country_and_phone_container, new CallbackSettingsFragment())
                    .commit();
        }
    }

    public void setEditNumberVisible(boolean visible) {
        // Only a real change invalidates the menu, so repeated reports of the same state cost
        // nothing.
        if (editNumberVisible != visible) {
            editNumberVisible = visible;
            invalidateOptionsMenu();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem editItem = menu.findItem(R.id.menu_item_edit_number);
        // The item comes from the fragment's menu and may not be inflated yet when this runs.
        if (editItem != null) editItem.setVisible(editNumberVisible);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen instead of navigating to a declared parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
