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

import com.google.gson.Gson;
import com.zenvavan.glocomgo.db.DbHelper;
import com.zenvavan.glocomgo.service.ObservableString;
import com.zenvavan.glocomgo.ui.settings.editablenav.NavItem;
import com.zenvavan.glocomgo.ui.settings.editablenav.NavSettings;

/**
 * The application: the one instance that the rest of the app reaches through getInstance(), and
 * the shared state it holds (preferences, Gson, executors, databases).
 */
public class App extends Application {

    private static App instance;

    /** The SQLite database of favourite contacts and extensions. */
    public static DbHelper dbHelper;

    /** The one Gson; gson and GSON are the same object. */
    public static Gson GSON;

    public Gson gson;

    /** Default shared preferences; prefs is the same object. */
    public SharedPreferences preferences;

    public SharedPreferences prefs;

    private AppExecutors appExecutors;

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
        dbHelper = new DbHelper(this);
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

    public boolean hasCamera() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /**
     * Tracks whether the app is in the foreground.
     */
    private class ForegroundTracker implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityStarted(Activity activity) {
            if (startedActivities++ == 0) {
                inForeground = true;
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

    public AppExecutors getAppExecutors() {
        return appExecutors;
    }

    public AppExecutors getExecutors() {
        return appExecutors;
    }
}
