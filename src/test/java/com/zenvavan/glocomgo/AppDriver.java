package com.zenvavan.glocomgo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;

import com.telcoswitch.callswitchcommunicator6.R;
import com.zenvavan.glocomgo.keystore.AndroidKeyStoreStandIn;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app under Robolectric as Android would, for its tests and the start command (AppStart):
 * the stand-in server of stubs/pwserver on loopback, the device's key store stand-in, the launcher
 * activity, and every activity that the app starts after it (services: DeviceServices).
 */
public final class AppDriver {

    private static Process server;

    private AppDriver() {
    }

    /** Starts stubs/pwserver once per run and waits until it listens. */
    public static synchronized void startServer() throws IOException {
        AndroidKeyStoreStandIn.install();
        if (server != null) {
            return;
        }
        server = new ProcessBuilder("python3", "stubs/pwserver/pwserver.py", "--https-port", "18443")
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        String line = out.readLine();
        if (line == null || !line.startsWith("pwserver:")) {
            throw new IOException("stand-in server did not start: " + line);
        }
        Thread drain = new Thread(() -> {
            try {
                while (out.readLine() != null) {
                }
            } catch (IOException ignored) {
            }
        });
        drain.setDaemon(true);
        drain.start();
        Process started = server;
        Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
    }

    /** The launcher activity, started from the launcher intent of the manifest. */
    public static Activity launch() {
        // A new run of the app is a new process with its own default event bus: the services and
        // screens that earlier runs in this JVM left behind no longer hear the app's events.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        Application app = RuntimeEnvironment.getApplication();
        // The device's network is up: connected, with internet, validated.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = new NetworkCapabilities(connectivity.getNetworkCapabilities(connectivity.getActiveNetwork()));
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the main looper (and the world outside it) until the app starts an activity of the
     * given type, then starts it. Null when the time runs out.
     */
    public static Activity awaitActivity(Class<? extends Activity> type, long millis) {
        Activity[] found = new Activity[1];
        idleUntil(() -> (found[0] = startedActivity(type)) != null, millis);
        return found[0];
    }

    /** Starts the next activity that the app asked for if it is of the given type, else null. */
    public static Activity startedActivity(Class<? extends Activity> type) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
            return start(next);
        }
        return null;
    }

    /** Lets time pass on the main looper, in step with the real clock, until the condition holds. */
    public static boolean idleUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawFrames();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /**
     * Draws every window, as the device draws a frame: views advance their scrolls and animations
     * (the drawer's slide among them) when they are drawn.
     */
    private static void drawFrames() {
        List<View> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        for (View root : new ArrayList<>(roots)) {
            if (root.getWidth() > 0 && root.getHeight() > 0 && root.getVisibility() == View.VISIBLE) {
                root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
            }
        }
    }

    /** Types into the login screen and presses its button. */
    public static void logIn(Activity login, String email, String password, String serverAddress) {
        ((EditText) login.findViewById(R.id.fragment_login_email)).setText(email);
        ((EditText) login.findViewById(R.id.fragment_login_password)).setText(password);
        ((EditText) login.findViewById(R.id.fragment_login_serverAddress)).setText(serverAddress);
        login.findViewById(R.id.fragment_login_done).performClick();
    }

    /** The texts a user sees: the activity's visible views, the dialog on top and the last toast. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            texts.add(ShadowToast.getTextOfLatestToast());
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity's window into a PNG. */
    public static void savePng(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
