package com.zenvavan.glocomgo.ui.settings.editablenav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zenvavan.glocomgo.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Editing the navigation: the editor keeps at most the bottom bar's limit of items there, moves the
 * rest to the end of the side menu, and stores the result for the next start of the app.
 */
@RunWith(RobolectricTestRunner.class)
public class BottomNavEditActivityTest {

    private static List<Integer> types(List<NavItem> items) {
        List<Integer> types = new ArrayList<>();
        for (NavItem item : items) {
            types.add(item.type);
        }
        return types;
    }

    @Test
    public void openingTheEditorCapsTheBottomItemsAndStoresTheNavigation() {
        App app = App.getInstance();
        List<Integer> bottom = types(app.navSettings.getBottomItems());
        List<Integer> side = types(app.navSettings.getSideItems());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BottomNavEditActivity.class)
                .putExtra("KEY_MAX_BOTTOM_ITEMS_COUNT", bottom.size() - 1);
        Robolectric.buildActivity(BottomNavEditActivity.class, intent).setup();

        side.add(bottom.remove(bottom.size() - 1));
        assertEquals(bottom, types(app.navSettings.getBottomItems()));
        assertEquals(side, types(app.navSettings.getSideItems()));
        assertTrue(app.flag);

        NavSettings stored = app.gson.fromJson(app.preferences.getString("NAV_SETTINGS", null), NavSettings.class);
        assertEquals(bottom, types(stored.getBottomItems()));
        assertEquals(side, types(stored.getSideItems()));
    }
}
