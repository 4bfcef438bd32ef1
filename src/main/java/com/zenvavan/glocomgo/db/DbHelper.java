package com.zenvavan.glocomgo.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The plain SQLite database beside Room: favourite device contacts (Favorite) and favourite
 * directory extensions (extensions_favorites, read and written by the directory screens).
 */
public class DbHelper extends SQLiteOpenHelper {

    public DbHelper(Context context) {
        super(context, "favorites.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + Favorite.TABLE + " (contact_id TEXT PRIMARY KEY)");
        db.execSQL("CREATE TABLE extensions_favorites (fav_extension TEXT PRIMARY KEY)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
