package com.zenvavan.glocomgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.telcoswitch.callswitchcommunicator6.R;
import com.zenvavan.glocomgo.ui.chat.menu.ContextMenuItem;
import com.zenvavan.glocomgo.ui.main.MainActivity;
import com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivity;
import com.zenvavan.glocomgo.ui.setup.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.call.CallInfo;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.List;

/**
 * The recents tab of the phone screen, as Alice reaches it after logging in: its rows, a row's
 * long-press menu and clearing the history.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class RecentsTest {

    @Before
    public void startServer() throws IOException {
        AppDriver.startServer();
    }

    /** Alice logged in, on the phone screen's recents tab, once her history has arrived. */
    static Activity aliceOnRecents() {
        AppDriver.launch();
        AppDriver.logIn(AppDriver.awaitActivity(LoginActivity.class, 1000), "alice@example.test", "alice-pass", "127.0.0.1");
        Activity main = AppDriver.awaitActivity(MainActivity.class, 30000);
        assertNotNull(main);
        AppDriver.idleUntil(() -> AppDriver.visibleTexts(main).contains("Bob Brown"), 10000);
        return main;
    }

    private static View row(Activity main, String text) {
        RecyclerView list = main.findViewById(R.id.fragment_recents_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (text.equals(((TextView) row.findViewById(R.id.list_item_recent_name_text_view)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Chooses the item of the context menu dialog on top that has the given title. */
    private static void choose(String title) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView items = find(dialog.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(((ContextMenuItem) items.getItemAtPosition(i)).getTitle())) {
                items.performItemClick(items.getChildAt(i), i, i);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void rowsShowNameOrNumberAndTimeAndTheCallItemCallsTheRowsNumber() throws Exception {
        Activity main = aliceOnRecents();
        View bob = row(main, "Bob Brown");
        View number = row(main, "15551234567");
        assertTrue(bob.getHeight() > 0 && bob.getHeight() < 200);
        assertTrue(number.getTop() >= bob.getBottom() || bob.getTop() >= number.getBottom());
        assertTrue(((TextView) bob.findViewById(R.id.list_item_recent_time_text_view)).getText().toString().matches("\\d{1,2} Dec"));

        bob.performLongClick();
        AppDriver.idleUntil(() -> false, 300);
        choose("Call");
        Activity call = AppDriver.awaitActivity(OngoingCallActivity.class, 3000);
        assertNotNull(call);
        assertTrue(AppDriver.idleUntil(() -> {
            try {
                List<CallInfo> calls = App.getInstance().pwService.getCalls();
                return calls.size() == 1 && calls.get(0).getRemoteInfo().contains("101");
            } catch (Exception e) {
                return false;
            }
        }, 5000));
    }

    @Test
    public void editAndCallPutsTheRowsNumberIntoTheDialpad() {
        Activity main = aliceOnRecents();
        row(main, "15551234567").performLongClick();
        AppDriver.idleUntil(() -> false, 300);
        choose("Edit and call");
        AppDriver.idleUntil(() -> false, 500);
        EditText number = main.findViewById(R.id.view_dialpad_number);
        assertEquals("15551234567", number.getText().toString());
        assertTrue(number.isShown());
    }

    @Test
    public void clearFromTheMenuEmptiesTheList() {
        Activity main = aliceOnRecents();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.menu_recents_clear, 0);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete every call from the history?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RecyclerView list = main.findViewById(R.id.fragment_recents_list);
        assertTrue(AppDriver.idleUntil(() -> list.getAdapter().getItemCount() == 0, 10000));
        assertTrue(AppDriver.visibleTexts(main).contains("No recent calls"));
    }
}
