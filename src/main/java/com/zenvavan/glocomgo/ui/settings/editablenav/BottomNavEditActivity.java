/*
 * Lets the user reorder navigation entries by dragging them in one list. Entries above a divider
 * row form the bottom menu, and entries below it form the side menu. onCreate builds that list
 * from the app-wide navSettings, hands it to EditableNavAdapter and attaches an ItemTouchHelper
 * whose callback moves entries and saves after each accepted move. Every save rebuilds navSettings
 * from the adapter's two sections and writes it as JSON to shared preferences under
 * "NAV_SETTINGS". A move that would leave more than maxBottomItems entries above the divider is
 * undone, and a toast reports it once the drag ends.
 */
package com.zenvavan.glocomgo.ui.settings.editablenav;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.App;
import com.telcoswitch.callswitchcommunicator6.R;

import com.google.gson.Gson;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * This screen provides the ability to reorder items in the bottom navigation
 * and the side menu
 */
public class BottomNavEditActivity extends AppCompatActivity {

    private Gson gson = App.getInstance().gson;

    private EditableNavAdapter adapter;
    protected ItemTouchHelper touchHelper;
    /**
     * Upper bound on bottom-menu entries, read from the "KEY_MAX_BOTTOM_ITEMS_COUNT" extra; it
     * stays 0 when the extra is absent.
     */
    private int maxBottomItems;
    /**
     * Set by onMove when a move is undone and cleared by showMaxItemsError, so the toast appears
     * after the drop rather than during the drag.
     */
    private boolean limitExceeded = false;


    private void showMaxItemsError() {
        limitExceeded = false;
        Toast.makeText(getApplicationContext(), getString(R.string.max_bottom_menu_items_error, maxBottomItems), Toast.LENGTH_LONG).show();
    }

    /**
     * Rebuilds both lists from the adapter's current order, so it must run only after the adapter
     * exists. Bottom entries beyond maxBottomItems are appended to the end of the side list; for
     * example, with a limit of 4 and bottom entries A to F, E and F move to the side menu.
     */
    private void saveNavSettings() {
        App.getInstance().flag = true;
        App.getInstance().navSettings.getBottomItems().clear();
        App.getInstance().navSettings.getSideItems().clear();

        List<NavItem> bottomItems = adapter.getBottomMenuItems();
        List<NavItem> sideItems = adapter.getSideMenuItems();

        // move extra bottom items to the side menu if there are more than allowed
        if (bottomItems.size() > maxBottomItems) {
            List<NavItem> moved = new ArrayList<>();
            for (int i = maxBottomItems; i < bottomItems.size(); i++) {
                moved.add(bottomItems.get(i));
            }
            // removeAll matches with equals, which NavItem does not override, so exactly these
            // instances are removed.
            bottomItems.removeAll(moved);
            sideItems.addAll(moved);
        }

        App.getInstance().navSettings.setBottomItems(bottomItems);
        App.getInstance().navSettings.setSideItems(sideItems);
        // Serializes the whole NavSettings object with Gson; apply() writes it asynchronously.
        App.getInstance().preferences.edit().putString("NAV_SETTINGS", gson.toJson(App.getInstance().navSettings)).apply();

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bottom_nav_edit);

        Toolbar toolbar = findViewById(R.id.activity_module_toolbar);
        setSupportActionBar(toolbar);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            if (extras.containsKey("KEY_MAX_BOTTOM_ITEMS_COUNT")) {
                maxBottomItems = extras.getInt("KEY_MAX_BOTTOM_ITEMS_COUNT");
            }
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Only vertical drags are allowed and the swipe flags are 0, so onSwiped has nothing to
        // do.
        ItemTouchHelper.Callback callback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // get old and new positions
                int oldPosition = viewHolder.getAdapterPosition();
                // Example: with a limit of 3, three bottom entries and the divider at position 3,
                // dragging the side entry at 4 to position 2 makes four bottom entries, so the
                // move is reversed.
                int newPosition = target.getAdapterPosition();
                // update the new position
                adapter.moveItem(oldPosition, newPosition);

                // if the limit is exceeded after move reset items
                if (adapter.getBottomMenuItems().size() > maxBottomItems) {
                    // return items to original position
                    adapter.moveItem(newPosition, oldPosition);
                    // set flag to show message after drop
                    limitExceeded = true;
                    // Returning false tells ItemTouchHelper the move did not happen, so the
                    // dragged row stays where it was.
                    return false;
                } else {
                    // Each accepted step is saved at once, so the stored order matches the list
                    // even if the screen closes mid-drag.
                    saveNavSettings();
                }

                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {

            }

            @Override
            public boolean isLongPressDragEnabled() {
                // Long-press dragging is off. Drags start only from the ACTION_DOWN listener the
                // adapter puts on entry rows, so the divider row, which has no listener, cannot be
                // picked up.
                return false;
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);
                // show limit exceeded message after drop
                if (actionState == ItemTouchHelper.ACTION_STATE_IDLE && limitExceeded) {
                    showMaxItemsError();
                }
            }
        };

        touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(recyclerView);

        // The list is flattened as bottom entries, then one divider entry, then side entries; the
        // adapter finds the two sections by that single divider.
        List<EditableNavAdapter.NavEntry> items = new ArrayList<>();

        for (NavItem item : App.getInstance().navSettings.getBottomItems()) {
            items.add(new EditableNavAdapter.NavEntry(item));
        }

        items.add(new EditableNavAdapter.NavEntry(getString(R.string.side_menu_items)));

        for (NavItem item : App.getInstance().navSettings.getSideItems()) {
            items.add(new EditableNavAdapter.NavEntry(item));
        }

        adapter = new EditableNavAdapter(this, touchHelper, items);

        recyclerView.setAdapter(adapter);

        // save the current order once on open
        saveNavSettings();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // The Up button only closes the screen; the order was already saved after each
                // move.
                finish();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }


}
