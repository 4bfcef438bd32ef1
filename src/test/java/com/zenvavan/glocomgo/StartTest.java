/*
 * Checks the app from a cold launch against the test server. It covers the launcher sending a
 * logged-out user to login, logging in with a given or empty server address, a wrong password, the
 * drawer, quitting and signing out, and password reset. loginScreen expects the launched
 * MainActivity to finish and LoginActivity to follow; logIn chains it with AppDriver.logIn and
 * waits up to thirty seconds for the main screen. quitDialog and passwordReset wrap the multi-step
 * dialog flows so each test checks one outcome.
 */
package com.zenvavan.glocomgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.Menu;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.telcoswitch.callswitchcommunicator6.R;
import com.zenvavan.glocomgo.ui.main.MainActivity;
import com.zenvavan.glocomgo.ui.settings.SettingsActivity;
import com.zenvavan.glocomgo.ui.setup.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.List;

/**
 * The start of the app against the stand-in server: launcher, login, main screen, quit and sign out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Runs before each test; every login and password reset below talks to this server.
     */
    @Before
    public void startServer() throws IOException {
        AppDriver.startServer();
    }

    private static Activity loginScreen() {
        Activity launched = AppDriver.launch();
        // The launcher opens MainActivity, which must already be finishing while logged out;
        // LoginActivity must then come up within a second.
        assertTrue(launched instanceof MainActivity);
        assertTrue(launched.isFinishing());
        return AppDriver.awaitActivity(LoginActivity.class, 1000);
    }

    private static Activity logIn(String email, String password) {
        // Defaults to the loopback address; the three-argument form lets a test pass an empty
        // address instead.
        return logIn(email, password, "127.0.0.1");
    }

    private static Activity logIn(String email, String password, String server) {
        AppDriver.logIn(loginScreen(), email, password, server);
        // Thirty seconds allows for login and init; a null result means the main screen never came
        // up.
        return AppDriver.awaitActivity(MainActivity.class, 30000);
    }

    @Test
    public void launcherShowsLoginWhileLoggedOut() {
        Activity login = loginScreen();
        assertNotNull(login);
        assertNotNull(login.findViewById(R.id.fragment_login_email));
    }

    @Test
    public void loginWithAnAccountOfTheServerReachesMainWithItsBottomNavigation() {
        Activity main = logIn("alice@example.test", "alice-pass");
        assertNotNull(main);
        // Alice's extension comes from the server as 100, the same extension her deskphone
        // registers as in the SIP tests.
        assertEquals("100", App.getInstance().profile.getExtension());
        Menu menu = ((BottomNavigationView) main.findViewById(R.id.activity_main_bottom_navigation)).getMenu();
        assertEquals(4, menu.size());
        assertEquals("Phone", menu.getItem(0).getTitle().toString());
        assertEquals("Chats", menu.getItem(2).getTitle().toString());
    }

    @Test
    public void wrongPasswordShowsTheServersErrorAndStaysOnLogin() {
        Activity login = loginScreen();
        AppDriver.logIn(login, "bob@example.test", "not-bobs", "127.0.0.1");
        // The error arrives as a toast: the wait ends as soon as any toast exists, then its exact
        // text is compared.
        assertTrue(AppDriver.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 30000));
        assertEquals("Login failed: Wrong email or password", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
    }

    @Test
    public void aDrawerItemTappedOpensItsScreenOnceTheDrawerHasClosed() {
        Activity main = logIn("alice@example.test", "alice-pass");
        AppDriver.openDrawerItem(main, "Settings");
        Activity settings = AppDriver.awaitActivity(SettingsActivity.class, 3000);
        assertNotNull(settings);
        // Checked once Settings is open: by then the drawer must already be closed.
        assertFalse(((DrawerLayout) main.findViewById(R.id.activity_main_drawer_layout)).isDrawerOpen(GravityCompat.START));
        assertTrue(AppDriver.visibleTexts(settings).contains("My phone numbers"));
    }

    private static AlertDialog quitDialog(Activity main) {
        // Waits, unasserted, up to ten seconds for pwService before tapping quit, then takes the
        // latest dialog as the quit dialog.
        AppDriver.idleUntil(() -> App.getInstance().pwService != null, 10000);
        main.findViewById(R.id.view_main_drawer_quit).performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void quitFinishesTheAppAndTheNextStartShowsLoginAfterSignOut() {
        Activity main = logIn("alice@example.test", "alice-pass");
        // The dialog's buttons show their words in the app's colour, not white on the white dialog.
        AlertDialog quit = quitDialog(main);
        // The NEUTRAL button's text colour must equal the app's primary colour; the second half of
        // the test uses this same button to sign out.
        assertEquals(main.getColor(R.color.primary), quit.getButton(DialogInterface.BUTTON_NEUTRAL).getCurrentTextColor());
        quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity quitting = main;
        assertTrue(AppDriver.idleUntil(quitting::isFinishing, 2000));
        // Quitting must record appQuit in preferences; the next launch is then expected to stay on
        // the main screen rather than finish, because the user is still logged in.
        assertTrue(App.getInstance().preferences.getBoolean("appQuit", false));

        main = AppDriver.launch();
        assertFalse(main.isFinishing());
        // NEUTRAL here leads to login with the profile logged out, unlike POSITIVE above, which
        // only finished the app.
        quitDialog(main).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertNotNull(AppDriver.awaitActivity(LoginActivity.class, 5000));
        assertTrue(App.getInstance().profile.isLoggedOut());
    }

    @Test
    public void loginWithNoServerAddressFindsTheServerByTheDomainsSrvRecord() {
        // With an empty server address the domain comes from Bob's email, and the profile keeps
        // that domain as its server address.
        Activity main = logIn("bob@example.test", "bob-pass", "");
        assertNotNull(main);
        assertEquals("example.test", App.getInstance().profile.getServerAddress());
        assertEquals("101", App.getInstance().profile.getExtension());
    }

    /**
     * Forgot password on the login screen, then the reset dialog's button (and the user leaving the
     * app before the answer, and coming back): the server's answer.
     */
    private static List<String> passwordReset(String email, String server, boolean leaving) {
        Activity login = loginScreen();
        ((EditText) login.findViewById(R.id.fragment_login_email)).setText(email);
        ((EditText) login.findViewById(R.id.fragment_login_serverAddress)).setText(server);
        login.findViewById(R.id.fragment_login_forgotPasswordBtn).performClick();
        // The reset dialog is recognised by its button, because another dialog may be the latest
        // one before it appears.
        assertTrue(AppDriver.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.fragment_password_reset_btn) != null, 10000));
        ShadowDialog.getLatestDialog().findViewById(R.id.fragment_password_reset_btn).performClick();
        if (leaving) {
            // Leaving right after the tap means the answer arrives while the app is in the
            // background.
            AppDriver.leaveApp();
        }
        // The answer arrives as an AlertDialog that becomes the latest dialog, within thirty
        // seconds.
        assertTrue(AppDriver.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 30000));
        // Returning to login before reading the texts lets the leaving case be checked the same
        // way as the others.
        AppDriver.returnTo(login);
        return AppDriver.visibleTexts(login);
    }

    @Test
    public void passwordResetOfAnUnknownEmailShowsNotFound() {
        List<String> texts = passwordReset("nobody@example.test", "127.0.0.1", false);
        // The texts are included in the failure message so a different answer shows what was on
        // screen.
        assertTrue(texts.toString(), texts.contains("No account was found for this email."));
    }

    @Test
    public void passwordResetWithNoServerAddressFindsTheServerAndSendsTheLink() {
        List<String> texts = passwordReset("bob@example.test", "", false);
        assertTrue(texts.toString(), texts.contains("A password reset link was sent to your email."));
    }

    @Test
    public void aResetLinkSentWhileTheUserWasAwayIsShownOnReturn() {
        // Expects the same text as when the user stays, so leaving during the request must not
        // lose the answer.
        List<String> texts = passwordReset("bob@example.test", "127.0.0.1", true);
        assertTrue(texts.toString(), texts.contains("A password reset link was sent to your email."));
    }
}
