package com.zenvavan.glocomgo;

import android.app.Activity;

import com.zenvavan.glocomgo.ui.main.MainActivity;
import com.zenvavan.glocomgo.ui.setup.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The start command (README): starts the app under Robolectric from its launcher, with the
 * stand-in server of stubs/pwserver running, prints what the screen shows and saves it to
 * target/screen.png. With -Dlogin=email:password it types these into the login screen (the server
 * field from -Dserver, 127.0.0.1 by default) and presses the button, then shows where that leads.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        AppDriver.startServer();
        Activity activity = AppDriver.launch();
        Activity login = AppDriver.awaitActivity(LoginActivity.class, 1000);
        if (login != null) {
            activity = login;
        }
        String credentials = System.getProperty("login");
        if (credentials != null && activity instanceof LoginActivity) {
            String[] parts = credentials.split(":", 2);
            AppDriver.logIn(activity, parts[0], parts[1], System.getProperty("server", "127.0.0.1"));
            Activity[] main = new Activity[1];
            AppDriver.idleUntil(() -> (main[0] = AppDriver.startedActivity(MainActivity.class)) != null
                    || ShadowToast.getTextOfLatestToast() != null, 30000);
            if (main[0] != null) {
                activity = main[0];
                AppDriver.idleUntil(() -> false, 3000);
            }
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        for (String text : AppDriver.visibleTexts(activity)) {
            System.out.println("  " + text);
        }
        try {
            File png = new File("target/screen.png");
            AppDriver.savePng(activity, png);
            System.out.println("Saved " + png.getPath());
        } catch (Throwable e) {
            System.out.println("No PNG (native graphics can't draw here): " + e);
        }
    }
}
