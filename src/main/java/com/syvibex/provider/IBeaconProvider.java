/*
 * Exposes one SQLite table of regions through the ContentProvider interface; the helper creates
 * the database on first access. Every operation targets that table whatever the Uri is. Selection,
 * arguments and sort order pass straight to SQLite, so callers filter by package or mode in the
 * selection themselves.
 */
package com.syvibex.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.syvibex.provider.IBeaconContract.Regions;

/**
 * The scanner's regions, shared by every app that ranges or monitors through this host. One row per
 * package, unique id and mode: inserting it again replaces it.
 */
public class IBeaconProvider extends ContentProvider {

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "ibeacon_regions.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // A replacing insert deletes the old row and adds a new one. The row gets a new
                // _ID, and is_inside and last_seen_time fall back to 0, so re-registering a
                // monitored region resets its state.
                db.execSQL("CREATE TABLE " + Regions.TABLE_NAME + " ("
                        + Regions._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Regions.COLUMN_PACKAGE_NAME + " TEXT NOT NULL, "
                        + Regions.COLUMN_MODE + " INTEGER NOT NULL, "
                        + Regions.COLUMN_UNIQUE_ID + " TEXT NOT NULL, "
                        + Regions.COLUMN_PROXIMITY_UUID + " TEXT, "
                        + Regions.COLUMN_MAJOR + " INTEGER, "
                        + Regions.COLUMN_MINOR + " INTEGER, "
                        + Regions.COLUMN_IS_INSIDE + " INTEGER NOT NULL DEFAULT 0, "
                        + Regions.COLUMN_LAST_SEEN_TIME + " INTEGER NOT NULL DEFAULT 0, "
                        + "UNIQUE (" + Regions.COLUMN_PACKAGE_NAME + ", " + Regions.COLUMN_UNIQUE_ID
                        + ", " + Regions.COLUMN_MODE + ") ON CONFLICT REPLACE)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mHelper.getReadableDatabase().query(Regions.TABLE_NAME, projection, selection, selectionArgs,
                null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert returns -1 on failure, which becomes a null Uri. Otherwise the new
        // row id is appended to the caller's Uri.
        long id = mHelper.getWritableDatabase().insert(Regions.TABLE_NAME, null, values);
        return id < 0 ? null : Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Returns the number of rows changed. A null selection updates every row of every package.
        return mHelper.getWritableDatabase().update(Regions.TABLE_NAME, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A null selection deletes all rows of all packages.
        return mHelper.getWritableDatabase().delete(Regions.TABLE_NAME, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd." + getContext().getPackageName() + ".regions";
    }
}
