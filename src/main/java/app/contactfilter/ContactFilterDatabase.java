package app.contactfilter;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds one table of contact filters per data type (Calls, SMS, WhatsApp, ViberMsg, ViberCall),
 * each row linking a contact to its filter level.
 */
class ContactFilterDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "contactfilter.db";
    private static final int DATABASE_VERSION = 1;
    private static final String[] TABLES = { "Calls", "SMS", "WhatsApp", "ViberMsg", "ViberCall" };

    ContactFilterDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String table : TABLES) {
            db.execSQL("CREATE TABLE " + table + " (contactid INTEGER, lookupkey TEXT, filter INTEGER)");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // only one version so far
    }
}
