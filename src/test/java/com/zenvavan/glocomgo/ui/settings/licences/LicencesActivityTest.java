/*
 * Starts the licences screen under Robolectric and finds its list inside the fragment container.
 * It checks that more than five licences are listed with AndroidX first, and that tapping that row
 * shows its name as the action bar title.
 */
package com.zenvavan.glocomgo.ui.settings.licences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telcoswitch.callswitchcommunicator6.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LicencesActivityTest {

    @Test
    public void listsTheShippedLicencesAndOpensOne() {
        ActivityController<LicencesActivity> controller = Robolectric.buildActivity(LicencesActivity.class).setup();
        LicencesActivity activity = controller.get();
        // Runs work posted to the main looper during setup, before the list is searched for.
        ShadowLooper.idleMainLooper();
        RecyclerView list = findRecycler(activity.findViewById(R.id.fragment_container));
        // Measures and lays out the list by hand because RecyclerView only creates child rows in a
        // layout pass; without it getChildAt(0) would give null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        assertTrue(list.getAdapter().getItemCount() > 5);
        // Takes the row's first child as its title text, so the check depends on the row layout
        // putting the name first.
        TextView first = (TextView) ((android.view.ViewGroup) list.getChildAt(0)).getChildAt(0);
        assertEquals("AndroidX", first.getText().toString());

        list.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("AndroidX", activity.getSupportActionBar().getTitle());
    }

    /**
     * Depth-first search of the view tree that returns the first RecyclerView met, or null if
     * there is none; an absent list then fails at the first use of the result.
     */
    private static RecyclerView findRecycler(android.view.View view) {
        if (view instanceof RecyclerView) return (RecyclerView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                RecyclerView found = findRecycler(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
