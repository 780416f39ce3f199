/*
 * Opens the ImageSelect SQLite database at version 2 for an ImageSelectStorage. A fresh install
 * creates the GreenAlertImages table with all three columns and switches the storage into legacy
 * mode. Upgrading from version 1 adds the thumbnail and islocal columns to the existing table.
 */
package app.alert;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

class ImageSelectDatabaseHelper extends SQLiteOpenHelper
{
    ImageSelectDatabaseHelper(ImageSelectStorage imageselectstorage, Context context)
    {
        // Version 2 here makes SQLiteOpenHelper call onUpgrade for any database still at version
        // 1.
        super(context, "ImageSelect", null, 2);
        storage = imageselectstorage;
    }

    @Override
    public void onCreate(SQLiteDatabase sqlitedatabase)
    {
        sqlitedatabase.execSQL("CREATE TABLE `GreenAlertImages` (`imageuri` TEXT, `thumbnail` BLOB,`islocal` INT );");
        ImageSelectStorage.setLegacyMode(storage, true);
        Log.d("RAWP:ImageSelectStorage", "Database created");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqlitedatabase, int oldVersion, int newVersion)
    {
        if(oldVersion < 2)
        {
            sqlitedatabase.execSQL("ALTER TABLE `GreenAlertImages` ADD COLUMN `thumbnail` BLOB");
            sqlitedatabase.execSQL("ALTER TABLE `GreenAlertImages` ADD COLUMN `islocal` INT");
            Log.d("RAWP:ImageSelectStorage", "Upgraded database 1");
        } else
        {
            Log.e("RAWP:ImageSelectStorage", "onUpgrade called but not implemented");
        }
    }

    final ImageSelectStorage storage;
}
