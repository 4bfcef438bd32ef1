/*
 * Logs in and opens Settings from the drawer before each test, then works sections through their
 * list rows and preference lists. The tests cover the keypad tone delay kept in preferences and
 * codec order changed by dragging and read back from the SIP stack. They also cover media clearing
 * with its toast, a callback number added and deleted through the server, and feedback checked and
 * then sent. Helpers open a settings row and wait for its activity, click a preference by key,
 * pick a dialog list row and send touch events to a list.
 */
package com.zenvavan.glocomgo.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.telcoswitch.callswitchcommunicator6.R;
import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.AppDriver;
import com.zenvavan.glocomgo.ui.main.MainActivity;
import com.zenvavan.glocomgo.ui.settings.countryphonecallback.AddPhoneNumberActivity;
import com.zenvavan.glocomgo.ui.settings.countryphonecallback.Country;
import com.zenvavan.glocomgo.ui.settings.countryphonecallback.MyPhoneNumbersActivity;
import com.zenvavan.glocomgo.ui.setup.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * Settings as Alice reaches them from the drawer, against the stand-in server: a section's value
 * stored and shown again, a codec dragged to the top reaching the SIP stack, a phone number added
 * and deleted on the server, and feedback stored by the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The settings activity reached in setup; openRow and the feedback test read its main list.
     */
    private Activity settings;

    @Before
    public void openSettings() throws IOException {
        AppDriver.startServer();
        AppDriver.launch();
        AppDriver.logIn(AppDriver.awaitActivity(LoginActivity.class, 1000), "alice@example.test", "alice-pass", "127.0.0.1");
        AppDriver.openDrawerItem(AppDriver.awaitActivity(MainActivity.class, 30000), "Settings");
        settings = AppDriver.awaitActivity(SettingsActivity.class, 10000);
    }

    /**
     * Clicks every row whose title matches, without stopping at the first, then waits up to 3
     * seconds for an activity of the given type and casts it.
     */
    private <T extends Activity> T openRow(String title, Class<T> type) {
        ListView rows = settings.findViewById(R.id.fragment_main_settings_list);
        for (int i = 0; i < rows.getCount(); i++) {
            if (title.equals(((SettingsItem) rows.getItemAtPosition(i)).getTitle())) {
                rows.performItemClick(rows.getChildAt(i), i, rows.getItemIdAtPosition(i));
            }
        }
        return type.cast(AppDriver.awaitActivity(type, 3000));
    }

    private static void clickPreference(Activity section, String key) {
        // The section's content is a framework PreferenceFragment, whose preferences sit in the
        // list with the platform's list id.
        PreferenceFragment fragment = (PreferenceFragment) section.getFragmentManager().findFragmentById(R.id.activity_subsettings_content);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof Preference && key.equals(((Preference) list.getItemAtPosition(i)).getKey())) {
                // getChildAt takes an index among visible children, so the adapter position is
                // shifted by the first visible position; the position also serves as the id.
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
            }
        }
    }

    private static void choose(AlertDialog dialog, int row) {
        // Clicks a dialog row by its visible child index, passing that index as both position and
        // id.
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(row), row, row);
    }

    @Test
    public void theKeypadToneDelayChosenInGeneralIsStoredAndShownWhenTheSectionOpensAgain() {
        Activity general = openRow("General", SubSettingsActivity.class);
        // Before any choice the section shows No delay.
        assertTrue(AppDriver.visibleTexts(general).contains("No delay"));
        clickPreference(general, "DTMF_DELAY");
        // Row 2 of the delay dialog must be stored as 2 and shown as 2 seconds when the section is
        // built again.
        choose((AlertDialog) ShadowDialog.getLatestDialog(), 2);
        assertEquals(2, App.getInstance().preferences.getInt("DTMF_DELAY", 0));
        general.finish();

        general = openRow("General", SubSettingsActivity.class);
        assertTrue(AppDriver.visibleTexts(general).contains("2 seconds"));
    }

    private static void touch(RecyclerView list, int action, float x, float y) {
        // Down and event times are both now, with no meta state; the event is recycled after
        // dispatch because obtain takes it from a pool.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void aCodecDraggedBelowTheNextReachesTheSipStackInItsNewOrder() {
        Activity general = openRow("General", SubSettingsActivity.class);
        clickPreference(general, "CODEC_PRIORITIES");
        // The codec screen shows a dialog on opening, answered by its neutral button on the next
        // line.
        Activity codecs = AppDriver.awaitActivity(CodecPriorityActivity.class, 3000);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        RecyclerView list = codecs.findViewById(R.id.recycler_view);
        // Waits for four codec rows; the result is not checked, so the later asserts fail if they
        // never appear.
        AppDriver.idleUntil(() -> list.getChildCount() == 4, 1000);

        // Opus, the first row, dragged by its handle past G.722.
        View row = list.getChildAt(0);
        View handle = row.findViewById(R.id.drag_handle);
        // The handle's centre: its top is relative to the row, so the row's top is added for y,
        // while x uses the handle's left alone.
        float x = handle.getLeft() + handle.getWidth() / 2f;
        float y = row.getTop() + handle.getTop() + handle.getHeight() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        // Twelve moves of a tenth of a row height each, 1.2 rows in all, carry the handle past the
        // next row's middle; the 50 ms idle after each lets the drag react.
        for (int step = 1; step <= 12; step++) {
            touch(list, MotionEvent.ACTION_MOVE, x, y + step * row.getHeight() * 1.2f / 12);
            AppDriver.idleUntil(() -> false, 50);
        }
        // Released at the final position, then given 300 ms to settle.
        touch(list, MotionEvent.ACTION_UP, x, y + row.getHeight() * 1.2f);
        AppDriver.idleUntil(() -> false, 300);

        // subList(1, 5) skips the first visible text and takes the four codec names.
        assertEquals(Arrays.asList("G.722", "Opus", "G.711 ulaw", "G.711 alaw"), AppDriver.visibleTexts(codecs).subList(1, 5));
        // Reads the app service's pjsua field by reflection and calls its getCodecsInfo; the
        // expected entries are matched as text.
        Object stack = ReflectionHelpers.getField(App.getInstance().pwService, "pjsua");
        List<Object> codecsInfo = Arrays.asList((Object[]) ReflectionHelpers.callInstanceMethod(stack, "getCodecsInfo"));
        assertTrue(codecsInfo.toString(), codecsInfo.contains("G722/16000/1=128"));
        assertTrue(codecsInfo.toString(), codecsInfo.get(0).toString().startsWith("opus/48000/2=127 "));
    }

    @Test
    public void clearNowConfirmedSaysWhatItCleared() throws IOException {
        // 1500 zero bytes in internal_media; the toast below expects 1.50KB, so the size is shown
        // in units of 1000 bytes with two decimals.
        File media = new File(settings.getFilesDir(), "internal_media/photo.jpg");
        media.getParentFile().mkdirs();
        Files.write(media.toPath(), new byte[1500]);
        Activity storage = openRow("Storage and Media", SubSettingsActivity.class);
        clickPreference(storage, "CLEAR_NOW");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Up to 20 seconds for the clear to finish and report by toast.
        assertTrue(AppDriver.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 20000));
        assertEquals("1.50KB freed up", ShadowToast.getTextOfLatestToast());
        assertFalse(media.exists());
    }

    @Test
    public void aPhoneNumberAddedReachesTheServerAndOneDeletedLeavesIt() {
        Activity numbers = openRow("My phone numbers", MyPhoneNumbersActivity.class);
        numbers.findViewById(R.id.addNumberFab).performClick();
        Activity add = AppDriver.awaitActivity(AddPhoneNumberActivity.class, 3000);
        EditText number = add.findViewById(R.id.activity_add_phone_number_number);
        // Saving with the number empty must set a required-field error on it.
        add.findViewById(R.id.activity_add_phone_number_save).performClick();
        assertEquals("This field is required", number.getError().toString());

        Spinner country = add.findViewById(R.id.activity_add_phone_number_country);
        // Selects the country whose name matches, scanning every entry.
        for (int i = 0; i < country.getCount(); i++) {
            if (((Country) country.getItemAtPosition(i)).getName().equals("United States (+1)")) {
                country.setSelection(i);
            }
        }
        number.setText("555 777 0199");
        ((EditText) add.findViewById(R.id.activity_add_phone_number_label)).setText("Desk");
        add.findViewById(R.id.activity_add_phone_number_save).performClick();
        // The list is filled from the server's answer only: the add screen stores nothing itself.
        assertTrue(AppDriver.idleUntil(() -> AppDriver.visibleTexts(numbers).contains("Desk"), 10000));
        // The add screen is finishing once the server's answer reaches the list, and the number is
        // shown with its +1 code and dashes.
        assertTrue(add.isFinishing());
        assertTrue(AppDriver.visibleTexts(numbers).contains("+1 555-777-0199"));

        ((Toolbar) numbers.findViewById(R.id.activity_module_toolbar)).getMenu().performIdentifierAction(R.id.menu_item_edit_number, 0);
        RecyclerView list = numbers.findViewById(R.id.callbackNumbersRecyclerView);
        // Edit mode shows delete icons; row 1 is the number added here, so the wait needs two rows
        // and that row's icon shown.
        assertTrue(AppDriver.idleUntil(() -> list.getChildCount() == 2 && list.getChildAt(1).findViewById(R.id.deleteImageView).isShown(), 3000));
        list.getChildAt(1).findViewById(R.id.deleteImageView).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((android.app.AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait ends when the confirm dialog closes; the short idle after lets the list redraw
        // before it is read.
        assertTrue(AppDriver.idleUntil(() -> !confirm.isShowing(), 10000));
        AppDriver.idleUntil(() -> false, 300);
        assertFalse(AppDriver.visibleTexts(numbers).contains("Desk"));
        // The number listed before the add is still there.
        assertTrue(AppDriver.visibleTexts(numbers).contains("Alice mobile"));
    }

    @Test
    public void feedbackTooShortShowsItsErrorAndFeedbackSentIsStoredByTheFeedbackHost() {
        ListView rows = settings.findViewById(R.id.fragment_main_settings_list);
        // The last row opens the feedback form; a null view and id 5 are passed as given.
        rows.performItemClick(null, rows.getCount() - 1, 5);
        AppDriver.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 1000);
        Dialog form = ShadowDialog.getLatestDialog();
        EditText text = form.findViewById(R.id.dialog_fragment_feedback_edittext);
        Toolbar toolbar = form.findViewById(R.id.dialog_fragment_feedback_toolbar);
        // too short has 9 characters, one under the minimum the error names.
        text.setText("too short");
        toolbar.getMenu().performIdentifierAction(R.id.menu_feedback_submit, 0);
        assertEquals("Feedback needs at least 10 characters", text.getError().toString());

        // A longer text passes; success shows a toast and closes the form.
        text.setText("Adding my desk number was easy");
        toolbar.getMenu().performIdentifierAction(R.id.menu_feedback_submit, 0);
        assertTrue(AppDriver.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
        assertEquals("Thank you for your feedback", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isShowing());
        // The server's log must record the feedback with ext 100 and the text form-encoded, spaces
        // as plus signs, within 3 seconds; the failure message prints the whole log.
        assertTrue(AppDriver.serverOutput.toString(), AppDriver.idleUntil(() -> AppDriver.serverOutput.stream().anyMatch(
                line -> line.startsWith("pwserver: feedback") && line.contains("'ext': '100'") && line.contains("Adding+my+desk+number+was+easy")), 3000));
    }
}
