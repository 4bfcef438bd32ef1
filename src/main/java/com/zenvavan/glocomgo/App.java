package com.zenvavan.glocomgo;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;
import android.content.Intent;

import androidx.room.Room;
import androidx.work.Configuration;

import org.greenrobot.eventbus.EventBus;

import com.google.gson.Gson;
import com.telcoswitch.callswitchcommunicator6.R;
import com.zenvavan.glocomgo.db.DbHelper;
import com.zenvavan.glocomgo.events.app.DisconnectEvent;
import com.zenvavan.glocomgo.pw.PwClient;
import com.zenvavan.glocomgo.pw.PwService;
import com.zenvavan.glocomgo.pw.model.Profile;
import com.zenvavan.glocomgo.roomdb.Extension;
import com.zenvavan.glocomgo.roomdb.RoomDb;
import com.zenvavan.glocomgo.roomdb.RoomMigrations;
import com.zenvavan.glocomgo.service.NotificationHelper;
import com.zenvavan.glocomgo.ui.setup.LoginActivity;
import com.zenvavan.glocomgo.service.ObservableString;
import com.zenvavan.glocomgo.ui.settings.editablenav.NavItem;
import com.zenvavan.glocomgo.ui.settings.editablenav.NavSettings;
import com.zenvavan.glocomgo.pw.CallManager;
import com.zenvavan.glocomgo.pw.ConferenceManager;
import com.zenvavan.glocomgo.pw.model.DashboardResponse;
import com.zenvavan.glocomgo.pw.model.ExtensionPresence;
import com.zenvavan.glocomgo.service.ConnectionStatus;
import com.zenvavan.glocomgo.service.ObservableFlag;
import com.zenvavan.glocomgo.service.ObservableState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observer;

/**
 * The application: the one instance that the rest of the app reaches through getInstance(), and
 * the shared state it holds (preferences, Gson, executors, databases).
 */
public class App extends Application implements Configuration.Provider {

    public static final String TAG = App.class.getSimpleName();

    private static App instance;

    /** The Room database; database is the same object. */
    public static RoomDb roomDb;

    public static RoomDb database;

    /** The SQLite database of favourite contacts and extensions. */
    public static DbHelper dbHelper;

    /** The one Gson; gson and GSON are the same object. */
    public static Gson GSON;

    public Gson gson;

    /** Default shared preferences; prefs is the same object. */
    public SharedPreferences preferences;

    public SharedPreferences prefs;

    /** The signed-in account, kept in preferences. */
    public Profile profile;

    private AppExecutors appExecutors;

    /** The directory's extensions by extension number. */
    public Map<String, Extension> extensions = new HashMap<>();

    /** The running service, set by PwService while it is created. */
    public PwService pwService;

    /** The extensions' avatar file names. */
    public PwClient pwClient = new PwClient();

    /** True while one of the app's activities is started. */
    public boolean inForeground;

    /**
     * Cleared when the app goes to the background and set once the biometric lock was passed, so
     * the lock shows on the return to the foreground while the setting is on.
     */
    public boolean wasInBackground;

    /** The screen shown, by name ("ChatListFragment", "ChatFragment"); screenTracker is the same object. */
    public ObservableString contactObservable = new ObservableString();

    public ObservableString screenTracker = contactObservable;

    /** The items of the bottom navigation and of the drawer, stored as JSON under NAV_SETTINGS. */
    public NavSettings navSettings;

    /** Raised by BottomNavEditActivity when it changed navSettings. */
    public boolean flag;

    public Typeface regularFont = Typeface.DEFAULT;

    public Typeface boldFont = Typeface.DEFAULT_BOLD;

    public Handler mainHandler = new Handler(Looper.getMainLooper());

    /** The tab text colour, then the selected tab's text and indicator colour. */
    public int[] themeColors;

    private int startedActivities;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        preferences = prefs = PreferenceManager.getDefaultSharedPreferences(this);
        gson = GSON = new Gson();
        appExecutors = new AppExecutors();
        profile = new Profile(this);
        dbHelper = new DbHelper(this);
        // Callers query on the main thread too (list adapters, display names).
        roomDb = database = Room.databaseBuilder(this, RoomDb.class, "roomdb")
                .addMigrations(RoomMigrations.MIGRATION_29_30, RoomMigrations.MIGRATION_30_31,
                        RoomMigrations.MIGRATION_31_32, RoomMigrations.MIGRATION_32_33,
                        RoomMigrations.MIGRATION_33_34, RoomMigrations.MIGRATION_34_35,
                        RoomMigrations.MIGRATION_35_36, RoomMigrations.MIGRATION_36_37,
                        RoomMigrations.MIGRATION_37_38, RoomMigrations.MIGRATION_38_39,
                        RoomMigrations.MIGRATION_39_40, RoomMigrations.MIGRATION_40_41,
                        RoomMigrations.MIGRATION_41_42, RoomMigrations.MIGRATION_42_43,
                        RoomMigrations.MIGRATION_43_44, RoomMigrations.MIGRATION_44_45,
                        RoomMigrations.MIGRATION_45_46, RoomMigrations.MIGRATION_46_47,
                        RoomMigrations.MIGRATION_47_48)
                .allowMainThreadQueries()
                .build();
        NotificationHelper.getInstance(this).initNotificationChannels();
        themeColors = new int[]{getResources().getColor(R.color.text_gray), getResources().getColor(R.color.primary)};
        navSettings = gson.fromJson(preferences.getString("NAV_SETTINGS", null), NavSettings.class);
        if (navSettings == null) {
            navSettings = defaultNavSettings();
        }
        registerActivityLifecycleCallbacks(new ForegroundTracker());
    }

    private static NavSettings defaultNavSettings() {
        NavSettings settings = new NavSettings();
        settings.getBottomItems().add(new NavItem(0, "sht_ic_phone"));
        settings.getBottomItems().add(new NavItem(1, "sht_ic_directory"));
        settings.getBottomItems().add(new NavItem(8, "sht_ic_chat"));
        settings.getBottomItems().add(new NavItem(3, "sht_ic_voicemail"));
        settings.getSideItems().add(new NavItem(2, "sht_ic_conf"));
        settings.getSideItems().add(new NavItem(4, "sht_ic_dashboard"));
        settings.getSideItems().add(new NavItem(10, "sht_ic_sms"));
        return settings;
    }

    public Extension findExtensionByNumber(String number) {
        return extensions.get(number);
    }

    public Extension getExtensionById(String number) {
        return findExtensionByNumber(number);
    }

    /**
     * The directory's extensions whose name or number holds the search text, in the department
     * (any, for the "all" entries), with a mobile number when withMobileOnly, and with a known
     * presence unless includeOffline; sorted by name (sort 2) or by presence first (sort 1).
     */
    public List<Extension> filterExtensions(String query, String department, int sort, boolean withMobileOnly, boolean includeOffline) {
        String text = query == null ? "" : query.toLowerCase(Locale.ROOT);
        boolean anyDepartment = TextUtils.isEmpty(department) || department.equals("All")
                || department.equals(getString(R.string.all_departments)) || department.equals(getString(R.string.menu_departments_all));
        List<Extension> result = new ArrayList<>();
        for (Extension extension : extensions.values()) {
            String name = extension.getName() == null ? "" : extension.getName().toLowerCase(Locale.ROOT);
            String number = extension.getExtension() == null ? "" : extension.getExtension();
            if ((name.contains(text) || number.contains(text))
                    && (anyDepartment || extension.getDepartments().contains(department))
                    && (!withMobileOnly || (extension.getPhoneNumbers() != null && !extension.getPhoneNumbers().isEmpty()))
                    && (includeOffline || presences.containsKey(number))) {
                result.add(extension);
            }
        }
        Comparator<Extension> byName = (a, b) -> String.valueOf(a.getName()).compareToIgnoreCase(String.valueOf(b.getName()));
        if (sort == 1) {
            Collections.sort(result, Comparator.comparingInt((Extension e) -> presences.containsKey(e.getExtension())
                    ? presences.get(e.getExtension()).getStatusCode() : Integer.MAX_VALUE).thenComparing(byName));
        } else {
            Collections.sort(result, byName);
        }
        return result;
    }

    /**
     * Signs out: the profile is marked logged out and saved, and the service closes its server
     * connection (it then wipes the account's data). A screen that asks for it is replaced by the
     * login screen.
     */
    public void logoutAsync(Activity activity) {
        appExecutors.getDiskIoExecutor().execute(() -> {
            profile.setLoggedOut(true);
            profile.saveToPreferences();
            EventBus.getDefault().post(new DisconnectEvent());
            if (activity != null) {
                appExecutors.getMainThreadExecutor().execute(() -> {
                    activity.startActivity(new Intent(activity, LoginActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                    activity.finish();
                });
            }
        });
    }

    /** Empties the account's stored data (the Room tables and the directory caches). */
    public void clearDatabaseCache() {
        roomDb.clearAllTables();
        extensions.clear();
        presences.clear();
    }

    /**
     * A service started for a push or a quick reply stops again a minute later, unless a screen of
     * the app is shown by then or a call is going on.
     */
    public void scheduleServiceStop() {
        mainHandler.postDelayed(() -> {
            if (pwService != null && !inForeground && pwService.getCallCount() == 0) {
                pwService.stopAll();
            }
        }, 60_000);
    }

    public boolean hasCamera() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /**
     * Tracks whether the app is in the foreground. With the biometric lock on, coming to the
     * foreground shows the lock screen until it has been passed (wasInBackground).
     */
    private class ForegroundTracker implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityStarted(Activity activity) {
            if (startedActivities++ == 0) {
                inForeground = true;
                if (preferences.getBoolean("BIOMETRIC_AUTHENTICATION", false) && !wasInBackground
                        && !(activity instanceof BiometricAuthenticationActivity)) {
                    activity.startActivity(new Intent(activity, BiometricAuthenticationActivity.class));
                }
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (--startedActivities == 0) {
                inForeground = false;
                wasInBackground = false;
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    /** WorkManager (chat and SMS file transfers) starts on its first use with the default setup. */
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    public AppExecutors getAppExecutors() {
        return appExecutors;
    }

    public AppExecutors getExecutors() {
        return appExecutors;
    }

    // The phone-system service's shared state.

    /**
     * Connection status of the server (PW) side and of the SIP registration; connectionStatus,
     * pwRegistration, sipStatus and connectionTracker are the same object.
     */
    public ConnectionStatus serviceOne = new ConnectionStatus();
    public ConnectionStatus connectionStatus = serviceOne;
    public ConnectionStatus pwRegistration = serviceOne;
    public ConnectionStatus sipStatus = serviceOne;
    public ConnectionStatus connectionTracker = serviceOne;

    /** The server's live calls and their SIP call ids; callsManager and callList are the same object. */
    public CallManager pwNotifier = new CallManager();
    public CallManager callsManager = pwNotifier;
    public CallManager callList = pwNotifier;

    /** Static and dynamic conferences of the phone system. */
    public ConferenceManager pwEventRouter = new ConferenceManager();

    /** The last dashboard data fetched from the server. */
    public static DashboardResponse dashboard = new DashboardResponse();

    /** The last presence the server reported for each extension number. */
    public HashMap<String, ExtensionPresence> presences = new HashMap<>();

    /** Whether the service is connected to the server. */
    public ObservableFlag pwServiceObservable = new ObservableFlag(false);

    /** Whether presence and chat are synchronised, and still loading. */
    public ObservableState presenceObservable = new ObservableState();
    public ObservableState chatObservable = new ObservableState();

    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    public void addConnectionStatusObserver(Observer observer) {
        serviceOne.addObserver(observer);
    }

    public void removeConnectionStatusObserver(Observer observer) {
        serviceOne.deleteObserver(observer);
    }

    public void addPwServiceObserver(Observer observer) {
        pwServiceObservable.addObserver(observer);
    }

    public void removePwServiceObserver(Observer observer) {
        pwServiceObservable.deleteObserver(observer);
    }

    public void addChatObserver(Observer observer) {
        chatObservable.addObserver(observer);
    }

    public void removeChatObserver(Observer observer) {
        chatObservable.deleteObserver(observer);
    }

    public void addPresenceObserver(Observer observer) {
        presenceObservable.addObserver(observer);
    }

    public void removePresenceObserver(Observer observer) {
        presenceObservable.deleteObserver(observer);
    }

    private NetworkInfo activeNetwork() {
        return ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    public boolean isNetworkAvailable() {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected();
    }

    public boolean isOnline() {
        return isNetworkAvailable();
    }

    /**
     * True when the active network is mobile data, despite its name. The callers ask
     * isOnMobileData, which shares its body with isOnMobileNetwork and isMobileConnected.
     */
    public boolean isWifiConnected() {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public boolean isOnMobileData() {
        return isWifiConnected();
    }

    public boolean isOnMobileNetwork() {
        return isWifiConnected();
    }

    public boolean isMobileConnected() {
        return isWifiConnected();
    }

    /** The mobile network's type, such as "LTE"; "none" without a network. */
    public String getNetworkTypeName() {
        NetworkInfo network = activeNetwork();
        return network == null ? "none" : network.getSubtypeName();
    }

    /** A call can be placed: over SIP, or as a callback through the server. */
    public boolean isCallAvailable() {
        return serviceOne.isSipConnected() || serviceOne.isPwConnected();
    }

    /** The device has a telephone, so callbacks can ring it. */
    public boolean isPhoneCapable() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getDeviceModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * Keeps the CPU and Wi-Fi awake while calls exist; releaseWakeLocks lets them sleep again.
     */
    public synchronized void acquireWakeLocks() {
        if (wakeLock == null) {
            wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "glocomgo:call");
            wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                    .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "glocomgo:call");
        }
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
            wifiLock.acquire();
        }
    }

    public synchronized void releaseWakeLocks() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wifiLock.release();
        }
    }
}
