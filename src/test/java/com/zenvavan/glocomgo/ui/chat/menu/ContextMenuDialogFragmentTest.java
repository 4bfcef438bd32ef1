/*
 * Shows ContextMenuDialogFragment over a Robolectric FragmentActivity and finds its ListView
 * inside the dialog window. It then clicks the first row to check that the item's click listener
 * runs and that the dialog and its fragment go away.
 */
package com.zenvavan.glocomgo.ui.chat.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContextMenuDialogFragmentTest {

    /** The long-press menus of the chat list and the chat: sorted items, a tap runs the item and closes. */
    @Test
    public void tappedItemRunsItsActionAndClosesTheMenu() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        List<String> clicked = new ArrayList<>();
        ContextMenuDialogFragment menu = new ContextMenuDialogFragment();
        // Delete is added first with 2 as its second argument, and Pin second with 1; the list is
        // expected to put Pin at index 0.
        menu.addSortedItem(new ContextMenuItem(1, 2, "Delete"));
        ContextMenuItem pin = new ContextMenuItem(2, 1, "Pin");
        pin.setClickListener(view -> clicked.add("pin"));
        menu.addSortedItem(pin);

        menu.show(activity.getSupportFragmentManager(), "menu");
        // Lets the show transaction commit, so getDialog returns the created dialog.
        ShadowLooper.idleMainLooper();
        Dialog dialog = menu.getDialog();
        ListView list = findList(dialog.getWindow().getDecorView());
        assertEquals("Pin", ((ContextMenuItem) list.getAdapter().getItem(0)).getTitle());
        // Clicks position 0, the Pin row, using a row view taken from the adapter.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Drains the main looper so the dismissal has finished before the checks.
        ShadowLooper.idleMainLooper();

        assertEquals(List.of("pin"), clicked);
        assertFalse(dialog.isShowing());
        // Once dismissed, the fragment manager no longer has a fragment with this tag.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("menu"));
    }

    /**
     * Searches the view tree depth-first and returns the first ListView in pre-order, or null when
     * there is none.
     */
    private static ListView findList(android.view.View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
