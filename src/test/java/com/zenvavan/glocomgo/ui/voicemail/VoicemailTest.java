/*
 * Logs Alice in against the local server and opens the voicemail tab from the bottom navigation.
 * It checks that a new and an old voicemail are listed and that the profile counts one voicemail.
 * It then checks that playing one writes its file to app storage by the time the player shows
 * Pause.
 */
package com.zenvavan.glocomgo.ui.voicemail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.telcoswitch.callswitchcommunicator6.R;
import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

/**
 * The voicemail screen as Alice reaches it (bottom navigation, Voicemail), with the new and the old
 * voicemail of stubs/pwserver/accounts.json.
 */
@RunWith(RobolectricTestRunner.class)
public class VoicemailTest {

    @Test
    public void bothVoicemailsAreListedAndPlayingOneDownloadsItsFile() throws Exception {
        AppDriver.startServer();
        Activity main = AppDriver.logInFromLauncher("alice@example.test", "alice-pass");
        // Looks up the item with view id 3 inside the bottom navigation and clicks it.
        main.findViewById(R.id.activity_main_bottom_navigation).findViewById(3).performClick();
        assertTrue(AppDriver.idleUntil(() -> AppDriver.visibleTexts(main).containsAll(Arrays.asList("New", "Bob Brown", "Old", "15551234567")), 10000));
        // The drawer's voicemail badge counts the new one only.
        AppDriver.idleUntil(() -> App.getInstance().profile.getVoicemailCount() > 0, 3000);
        assertEquals(1, App.getInstance().profile.getVoicemailCount());

        ((RecyclerView) main.findViewById(R.id.voicemail_list)).getChildAt(1).performClick();
        Activity player = AppDriver.awaitActivity(VoicemailActivity.class, 3000);
        assertNotNull(player);
        assertTrue(AppDriver.idleUntil(() -> AppDriver.visibleTexts(player).contains("101"), 5000));
        player.findViewById(R.id.fragment_voicemail_play_playBtn).performClick();
        File file = new File(player.getFilesDir(), "voicemail/new/msg0001.wav");
        assertTrue(AppDriver.idleUntil(() -> AppDriver.visibleTexts(player).contains("Pause"), 10000));
        // Expects 44 header bytes plus 8000 × 2 × 3 = 48000 data bytes, 48044 in all.
        assertEquals(8000 * 2 * 3 + 44, file.length());
    }
}
