package com.zenvavan.glocomgo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.telcoswitch.callswitchcommunicator6.R;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.work.impl.WorkManagerImpl;

import com.zenvavan.glocomgo.contacts.ContactsProviderStandIn;
import com.zenvavan.glocomgo.media.MediaProviderStandIn;
import com.zenvavan.glocomgo.keystore.AndroidKeyStoreStandIn;
import com.zenvavan.glocomgo.service.NotificationHelper;
import com.zenvavan.glocomgo.ui.drawer.DrawerItem;
import com.zenvavan.glocomgo.ui.main.MainActivity;
import com.zenvavan.glocomgo.ui.setup.LoginActivity;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Runs the app under Robolectric as Android would, for its tests and the start command (AppStart):
 * the stand-in server of stubs/pwserver on loopback (HTTPS on 443, DNS on 53), the device's key
 * store and contacts provider stand-ins, DNS server and trust store, the launcher activity, and
 * every activity that the app starts after it (services: DeviceServices). Host names resolve
 * through stubs/pwserver/hosts (pom.xml).
 */
public final class AppDriver {

    private static Process server;
    /** Each activity started here, with the activity that started it. */
    private static final Map<Activity, Activity> callers = new HashMap<>();
    /** The app whose run this is: a new one means the previous test's app has ended. */
    private static Application runningApp;
    /** What the stand-in server has printed (stored feedback, password recovery links, ...). */
    public static final List<String> serverOutput = new CopyOnWriteArrayList<>();

    /** The activities started here, from the bottom of the task to its top, with what drives their lifecycle. */
    private static final Map<Activity, ActivityController<? extends Activity>> controllers = new LinkedHashMap<>();

    private AppDriver() {
    }

    /**
     * Installs the device's stand-ins; starts stubs/pwserver once per run and waits until it
     * listens; points the device at it. Tests of another graphics mode run in another sandbox with
     * its own copy of this class, so the JVM remembers the start.
     */
    public static synchronized void startServer() throws IOException {
        endPreviousRun();
        AndroidKeyStoreStandIn.install();
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(MediaProviderStandIn.class, MediaStore.AUTHORITY);
        // The device's DNS server, which minidns reads from the system properties as on Android.
        ShadowSystemProperties.override("net.dns1", "127.0.0.1");
        if (server != null || System.getProperty("pwserver.started") != null) {
            return;
        }
        trustServerCertificate();
        server = new ProcessBuilder("python3", "stubs/pwserver/pwserver.py").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        String line = out.readLine();
        if (line == null || !line.startsWith("pwserver:")) {
            throw new IOException("stand-in server did not start: " + line);
        }
        Thread drain = new Thread(() -> {
            try {
                for (String printed; (printed = out.readLine()) != null; ) {
                    serverOutput.add(printed);
                }
            } catch (IOException ignored) {
            }
        });
        drain.setDaemon(true);
        drain.start();
        Process started = server;
        Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
        System.setProperty("pwserver.started", "true");
    }

    /**
     * The app of the previous test ends as its process would: its activities go (its services went
     * with it, DeviceServices), so none of them still listens for events.
     */
    private static void endPreviousRun() {
        if (runningApp == RuntimeEnvironment.getApplication()) {
            return;
        }
        runningApp = RuntimeEnvironment.getApplication();
        callers.clear();
        for (ActivityController<? extends Activity> controller : new ArrayList<>(controllers.values())) {
            controllers.remove(controller.get());
            try {
                stop(controller);
                controller.destroy();
            } catch (RuntimeException ignored) {
                // what the ended app's screens still held is gone with it
            }
        }
        // The new process has its own default event bus. The earlier run's bus may still wait for
        // a delivery to the main thread that ended with that run's main looper, and would then hand
        // nothing from other threads to main-thread subscribers again.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        // FileProvider keeps the paths it read: the ended app's files folder, not this one's.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // Its notification helper too: the ended app's one makes the notifications' actions
        // (pending intents) in that app's context.
        ReflectionHelpers.setStaticField(NotificationHelper.class, "instance", null);
        // The new process has its own WorkManager over its own database (the ended app's ran its
        // chat transfers, and the new app's progress was read from them).
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
    }

    /**
     * The device's trust store: the CA certificates of the JDK and the stand-in's certificate, which
     * the app's HTTPS clients then trust through the platform's default trust manager.
     */
    private static void trustServerCertificate() throws IOException {
        char[] password = "changeit".toCharArray();
        try (InputStream cacerts = new FileInputStream(new File(System.getProperty("java.home"), "lib/security/cacerts"))) {
            KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            store.load(cacerts, password);
            String pem = new String(Files.readAllBytes(Paths.get("stubs/pwserver/cert.pem")), StandardCharsets.US_ASCII);
            byte[] cert = pem.substring(pem.indexOf("-----BEGIN CERTIFICATE-----")).getBytes(StandardCharsets.US_ASCII);
            store.setCertificateEntry("pwserver", CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert)));
            Path file = Files.createTempFile("truststore", ".p12");
            file.toFile().deleteOnExit();
            try (OutputStream out = Files.newOutputStream(file)) {
                store.store(out, password);
            }
            System.setProperty("javax.net.ssl.trustStore", file.toString());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            System.setProperty("javax.net.ssl.trustStoreType", store.getType());
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** The launcher activity, started from the launcher intent of the manifest. */
    public static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        // The device's network is up: connected, with internet, validated.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = new NetworkCapabilities(connectivity.getNetworkCapabilities(connectivity.getActiveNetwork()));
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        ShadowMediaPlayer.setMediaInfoProvider(AppDriver::mediaInfo);
        // The external storage holds its public directories (Download, Pictures, ...), as on a device.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** The device's media player reads a WAV file's length from its header (44 bytes, PCM). */
    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        Uri uri = Uri.parse(ReflectionHelpers.getField(source, "dataSource"));
        byte[] header = new byte[44];
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            new DataInputStream(in).readFully(header);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        ByteBuffer wav = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        return new ShadowMediaPlayer.MediaInfo((int) (wav.getInt(40) * 1000L / wav.getInt(28)), 0);
    }

    /**
     * Starts the activity as the device does: on top of the task, pausing and then stopping the one
     * that showed; with CLEAR_TASK the task's activities finish, with CLEAR_TOP those above a
     * running instance (which takes the intent itself with SINGLE_TOP), and REORDER_TO_FRONT brings
     * a running instance back on top. Returns the activity that shows.
     */
    public static Activity start(Intent intent) {
        endPreviousRun();
        List<ActivityController<? extends Activity>> task = new ArrayList<>(controllers.values());
        ActivityController<? extends Activity> running = null;
        for (ActivityController<? extends Activity> controller : task) {
            if (controller.get().getClass().getName().equals(intent.getComponent().getClassName()) && !controller.get().isFinishing()) {
                running = controller;
            }
        }
        int flags = intent.getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            task.forEach(controller -> controller.get().finish());
            running = null;
        } else if (running != null && (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            task.subList(task.indexOf(running) + 1, task.size()).forEach(controller -> controller.get().finish());
            if ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) == 0) {
                running.get().finish();
                running = null;
            }
        } else if ((flags & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) == 0) {
            running = null;
        }
        ActivityController<? extends Activity> below = top();
        if (below != null && below != running && state(below).isAtLeast(Lifecycle.State.RESUMED)) {
            below.pause();
        }
        ActivityController<? extends Activity> shown;
        if (running != null) {
            controllers.remove(running.get());
            running.newIntent(intent);
            show(running);
            shown = running;
        } else {
            try {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                // Shown, its window gains the focus, as on a device.
                shown = Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        controllers.put(shown.get(), shown);
        if (below != null && below != shown) {
            callers.put(shown.get(), below.get());
        }
        if (below != null && below != shown) {
            stop(below);
        }
        destroyFinished();
        return shown.get();
    }

    /** The activity on top of the task that has not finished, null when there is none. */
    private static ActivityController<? extends Activity> top() {
        ActivityController<? extends Activity> top = null;
        for (ActivityController<? extends Activity> controller : controllers.values()) {
            if (!controller.get().isFinishing()) {
                top = controller;
            }
        }
        return top;
    }

    private static Lifecycle.State state(ActivityController<? extends Activity> controller) {
        return controller.get() instanceof LifecycleOwner
                ? ((LifecycleOwner) controller.get()).getLifecycle().getCurrentState() : Lifecycle.State.RESUMED;
    }

    /** Starts again and resumes an activity that comes back on top. */
    private static void show(ActivityController<? extends Activity> controller) {
        if (!state(controller).isAtLeast(Lifecycle.State.STARTED)) {
            controller.restart();
        }
        if (!state(controller).isAtLeast(Lifecycle.State.RESUMED)) {
            controller.resume();
        }
    }

    /** The user leaves the app (the Home key): every activity that shows is paused and stopped. */
    public static void leaveApp() {
        for (ActivityController<? extends Activity> controller : new ArrayList<>(controllers.values())) {
            stop(controller);
        }
    }

    /** Pauses and stops the activity as far as it was resumed and started. */
    private static void stop(ActivityController<? extends Activity> controller) {
        Lifecycle.State state = state(controller);
        if (state.isAtLeast(Lifecycle.State.RESUMED)) {
            controller.pause();
        }
        if (state.isAtLeast(Lifecycle.State.STARTED)) {
            controller.stop();
        }
    }

    /** The user comes back to the app (its task from recents): the activity on top starts again. */
    public static void returnTo(Activity activity) {
        show(controllers.get(activity));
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

    /**
     * The activity's view of that id once it exists (a fragment's view may come after its activity
     * started, when the fragment waits for data), else null when the time runs out.
     */
    public static <T extends View> T awaitView(Activity activity, int id, long millis) {
        idleUntil(() -> activity.findViewById(id) != null, millis);
        return activity.findViewById(id);
    }

    /** Lets time pass on the main looper, in step with the real clock, until the condition holds. */
    public static boolean idleUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            destroyFinished();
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
     * Destroys the started activities that have finished, as the device does once they have left,
     * and shows again the one that comes back on top.
     */
    private static void destroyFinished() {
        boolean left = false;
        for (ActivityController<? extends Activity> controller : new ArrayList<>(controllers.values())) {
            if (controller.get().isFinishing()) {
                controllers.remove(controller.get());
                stop(controller);
                controller.destroy();
                returnResult(controller.get());
                left = true;
            }
        }
        if (left && top() != null) {
            show(top());
        }
    }

    /**
     * Hands the result of an activity started for a result, once it has finished, to the
     * activity (or its fragment) that started it, before that one resumes.
     */
    private static void returnResult(Activity finished) {
        Activity caller = callers.remove(finished);
        if (caller == null || caller.isFinishing()) {
            return;
        }
        Object instrumentation = Shadow.extract(((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation());
        Object request;
        try {
            request = ReflectionHelpers.callInstanceMethod(instrumentation, "getTargetAndRequestCodeForIntent",
                    ReflectionHelpers.ClassParameter.from(Intent.class, finished.getIntent()));
        } catch (NullPointerException startedByTheRunner) {
            return;
        }
        if (ReflectionHelpers.<Integer>getField(request, "requestCode") >= 0) {
            shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        }
    }

    /** Answers the activity's last permission request as a user who allows each permission. */
    public static void allowPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            return;
        }
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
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

    /** Starts the app from the launcher and logs in through the login screen: the main screen, or null. */
    public static Activity logInFromLauncher(String email, String password) {
        launch();
        logIn(awaitActivity(LoginActivity.class, 1000), email, password, "127.0.0.1");
        return awaitActivity(MainActivity.class, 30000);
    }

    /**
     * Opens the main screen's drawer with the toolbar's button (on the screens opened from the
     * drawer, with a swipe from the edge) and taps the item of that name.
     */
    public static void openDrawerItem(Activity main, String name) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        DrawerLayout drawer = main.findViewById(R.id.activity_main_drawer_layout);
        for (int i = 0; toolbar != null && i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        if (toolbar == null) {
            drawer.openDrawer(GravityCompat.START);
        }
        if (!idleUntil(() -> drawer.isDrawerOpen(GravityCompat.START), 10000)) {
            throw new AssertionError("the drawer did not open");
        }
        ListView items = main.findViewById(R.id.activity_modules_drawer_menu);
        int row = 0;
        while (!(items.getItemAtPosition(row) instanceof DrawerItem)
                || !name.equals(((DrawerItem) items.getItemAtPosition(row)).getName())) {
            row++;
        }
        items.setSelection(row);
        idleUntil(() -> false, 200);
        int position = row;
        items.performItemClick(items.getChildAt(position - items.getFirstVisiblePosition()), position, items.getItemIdAtPosition(position));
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
