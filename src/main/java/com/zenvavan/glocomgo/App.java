package com.zenvavan.glocomgo;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.zenvavan.glocomgo.db.DbHelper;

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
    }

    public AppExecutors getAppExecutors() {
        return appExecutors;
    }

    public AppExecutors getExecutors() {
        return appExecutors;
    }
}
