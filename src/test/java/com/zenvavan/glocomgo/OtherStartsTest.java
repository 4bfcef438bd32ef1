/*
 * Drives the app from starts other than a plain launch, each against the test server started
 * before each test. Helpers log in through the login screen and, where a test needs it, wait for
 * the main screen with both connection flags ready. Another app's intent is resolved through the
 * manifest's filters and then started explicitly. The tests check toasts, visible texts, finishing
 * activities, the call count kept by the app's service and the update file on disk.
 */
package com.zenvavan.glocomgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.telcoswitch.callswitchcommunicator6.R;
import com.zenvavan.glocomgo.ui.UpdateActivity;
import com.zenvavan.glocomgo.ui.main.MainActivity;
import com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivity;
import com.zenvavan.glocomgo.ui.settings.SettingsActivity;
import com.zenvavan.glocomgo.ui.settings.SettingsItem;
import com.zenvavan.glocomgo.ui.settings.SubSettingsActivity;
import com.zenvavan.glocomgo.ui.setup.LoginActivity;
import com.zenvavan.glocomgo.utils.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Starts other than the launcher's login: the forced new password's rules, deep links, another
 * app's tel: intent, the biometric lock on the return to the app and the update reminder's screen.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherStartsTest {

    @Before
    public void startServer() throws IOException {
        AppDriver.startServer();
    }

    /**
     * The login screen is returned rather than the main one, so a test can go on with whatever the
     * login leads to on that same screen.
     */
    private static Activity logIn(String email, String password) {
        AppDriver.launch();
        // The host passed is the loopback address where the test server listens.
        Activity login = AppDriver.awaitActivity(LoginActivity.class, 1000);
        AppDriver.logIn(login, email, password, "127.0.0.1");
        return login;
    }

    private static Activity loggedInMain() {
        logIn("alice@example.test", "alice-pass");
        Activity main = AppDriver.awaitActivity(MainActivity.class, 30000);
        // Both the service and the SIP connection must report ready within twenty seconds, so
        // later calls have a connected service to go through.
        assertTrue(AppDriver.idleUntil(() -> App.getInstance().connectionStatus.isPwReady()
                && App.getInstance().connectionStatus.isSipConnected(), 20000));
        return main;
    }

    /** Another app's intent, delivered to the activity that the manifest's intent filters pick. */
    private static Activity startFromOtherApp(Intent intent) {
        // Flags of zero are enough to pick the activity; setting its class makes the intent
        // explicit, so AppDriver.start starts exactly the activity the filters chose.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        return AppDriver.start(intent.setClassName(target.activityInfo.packageName, target.activityInfo.name));
    }

    @Test
    public void theNewPasswordsRulesDialogShowsEachRule() {
        // For this account, the login leads to the new password form, so the test waits for its
        // strength icon instead of the main screen.
        Activity login = logIn("carol@example.test", "carol-first");
        assertTrue(AppDriver.idleUntil(() -> login.findViewById(R.id.pwd_strength_info) != null, 30000));
        ((EditText) login.findViewById(R.id.fragment_new_password)).setText("abc");
        login.findViewById(R.id.pwd_strength_info).performClick();
        // A fixed wait, since the condition never holds, lets the rules dialog be shown before its
        // texts are read.
        AppDriver.idleUntil(() -> false, 300);
        List<String> texts = AppDriver.visibleTexts(login);
        // Every rule must be listed, and passing the texts as the message prints everything
        // visible when one is missing.
        assertTrue(texts.toString(), texts.containsAll(List.of("Password rules", "At least 8 characters",
                "At least one lowercase letter", "At least one uppercase letter", "At least one digit",
                "At least one special character: ! % * _ -", "Only letters, digits and ! % * _ -")));
    }

    @Test
    public void aCreateConfLinkFinishesOnTheServersAnswerAndACallLinkPlacesTheCall() {
        loggedInMain();
        Activity conf = startFromOtherApp(new Intent(Intent.ACTION_VIEW,
                Uri.parse("com.telcoswitch.callswitchcommunicator6://create-conf?numbers=101&numbers=102")));
        // The link's activity finishes only once the server has answered the conference request.
        assertTrue(AppDriver.idleUntil(conf::isFinishing, 10000));
        assertEquals("Conference started", ShadowToast.getTextOfLatestToast());

        Activity link = startFromOtherApp(new Intent(Intent.ACTION_VIEW,
                Uri.parse("com.telcoswitch.callswitchcommunicator6://call?number=15551234567")));
        assertNotNull(AppDriver.awaitActivity(OngoingCallActivity.class, 5000));
        // The link's activity finishes after handing over to the call screen.
        assertTrue(link.isFinishing());
        // The count is exactly one after both links, so the conference link placed no call through
        // this service.
        assertEquals(1, App.getInstance().pwService.getCallCount());
    }

    @Test
    public void aTelIntentPlacesOneCallAndOneWithNoNumberNone() {
        loggedInMain();
        startFromOtherApp(new Intent(Intent.ACTION_CALL, Uri.parse("tel:15551234567")));
        assertNotNull(AppDriver.awaitActivity(OngoingCallActivity.class, 5000));
        // After another second, no further call screen has been started and the count is still
        // one, so the intent was handled once.
        AppDriver.idleUntil(() -> false, 1000);
        assertNull(AppDriver.startedActivity(OngoingCallActivity.class));
        assertEquals(1, App.getInstance().pwService.getCallCount());

        // A tel: URI with nothing after the scheme finishes the activity at once with a toast and
        // places no call.
        Activity noNumber = startFromOtherApp(new Intent(Intent.ACTION_CALL, Uri.parse("tel:")));
        assertTrue(noNumber.isFinishing());
        assertEquals("Couldn't extract number", ShadowToast.getTextOfLatestToast());
        assertEquals(1, App.getInstance().pwService.getCallCount());
    }

    /**
     * A depth-first search that returns the first ListView in the view tree, or null when there is
     * none.
     */
    private static ListView list(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        // The loop only runs for view groups; any other view ends the search of its branch with
        // null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = list(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void theBiometricLockShowsOnTheReturnToTheAppOnceTurnedOn() {
        // A device with a fingerprint enrolled.
        Shadow.<ShadowBiometricManager>extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class))
                .setCanAuthenticate(true);
        Activity main = loggedInMain();
        // Settings (the drawer's row), its Security row, the lock's switch and a finger on the sensor.
        ListView rows = list(AppDriver.start(new Intent(main, SettingsActivity.class)).getWindow().getDecorView());
        // The row is found by its item id rather than by a fixed position, so the order of the
        // settings rows can change.
        int security = 0;
        while (((SettingsItem) rows.getItemAtPosition(security)).getId() != 12) {
            security++;
        }
        // The position is passed as both the position and the id of the clicked row.
        rows.performItemClick(rows.getChildAt(security), security, security);
        Activity securitySettings = AppDriver.awaitActivity(SubSettingsActivity.class, 3000);
        // The security screen's first row is clicked with no view, as only its position is used.
        list(securitySettings.getWindow().getDecorView()).performItemClick(null, 0, 0);
        // A successful prompt is what turns the lock on and raises the toast checked below.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        AppDriver.idleUntil(() -> false, 200);
        assertEquals("Biometric lock turned on", ShadowToast.getTextOfLatestToast());

        // Leaving the app and coming back to any of its screens must bring up the lock within two
        // seconds.
        AppDriver.leaveApp();
        AppDriver.returnTo(securitySettings);
        Activity lock = AppDriver.awaitActivity(BiometricAuthenticationActivity.class, 2000);
        assertNotNull(lock);
        assertTrue(AppDriver.visibleTexts(lock).contains("GlocomGo is locked"));
        // A successful prompt on the lock screen finishes it, uncovering the screen returned to.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        AppDriver.idleUntil(() -> false, 200);
        assertTrue(lock.isFinishing());
    }

    /**
     * The update screen, as the update reminder's notification opens it: a download that the
     * server refuses closes its progress, says so and leaves no part of the file.
     */
    @Test
    public void aRefusedUpdateDownloadClosesItsProgressAndOffersTheDownloadAgain() {
        Activity main = loggedInMain();
        // The stored version and link point the update screen at a file the test server does not
        // serve.
        App.getInstance().preferences.edit().putString("UPDATE_VERSION", "9.9.9")
                .putString("UPDATE_LINK", "https://127.0.0.1/no-such-update.apk").apply();
        Activity update = AppDriver.start(new Intent(main, UpdateActivity.class));
        Button button = update.findViewById(R.id.activity_update_action);
        button.performClick();
        // The storage permission asked for after the click is granted, so the download actually
        // starts.
        AppDriver.allowPermissions(update);
        assertTrue(AppDriver.idleUntil(() -> "Failed".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The latest dialog is the download's progress, which must be closed once the failure is
        // reported.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(button.isEnabled());
        assertEquals("Download and install update", button.getText().toString());
        // No partly downloaded file may remain at the path kept for this version.
        assertFalse(new File(AppUtils.getApkPath("9.9.9")).exists());
    }
}
