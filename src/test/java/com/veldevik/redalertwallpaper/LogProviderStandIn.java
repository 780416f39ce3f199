package com.veldevik.redalertwallpaper;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Test stand-in for the host's call log and SMS providers: one in-memory table with the columns
 * both are read by (date, number, name, type, new; address, read), queried with the caller's own
 * selection. An insert notifies observers of the uri, as the real providers do.
 */
public class LogProviderStandIn extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database that is lost with the provider.
        db = SQLiteDatabase.create(null);
        db.execSQL("create table log (date integer, number text, name text, type integer, new integer, address text, read integer)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // The uri is not matched, so every uri reads the one table.
        return db.query("log", projection, selection, args, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        db.insert("log", null, values);
        // Observers of the call log or SMS re-read on this notification.
        getContext().getContentResolver().notifyChange(uri, null);
        return uri;
    }

    /** Changes rows without telling the observers. */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update("log", values, selection, args);
    }

    @Override public String getType(Uri uri) { return null; }
    /**
     * Deletes nothing and reports 0 rows.
     */
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
}
