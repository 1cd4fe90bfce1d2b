/*
 * Keeps beacon sightings in a single SQLite table. The insert methods flatten a WelbeZo and its
 * OBLocation into one row, getAllBeacons rebuilds both objects from every row, and the delete
 * methods remove rows by id. A dbid of -1 marks a sighting not yet stored, so batch insert takes
 * only those and batch delete skips them. Each method opens the database itself, and the write
 * methods close it before returning.
 */
package com.welbezo.service.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.welbezo.model.web.OBLocation;
import com.welbezo.model.web.WelbeZo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * SQLite store of beacon sightings, each with the device location at that time. Rows are keyed by
 * the autoincrement _id, which is copied into WelbeZo.dbid on read.
 */
public class BeaconsDb extends SQLiteOpenHelper
{

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which
     * deletes every stored row.
     */
    private static final int DATABASE_VERSION = 3;
    private static final String DATABASE_NAME = "OnyxBeaconDb1";

    private static final String TABLE_BEACONS = "Beacons";

    // Beacons Table Columns names
    private static final String KEY_ID = "_id";
    private static final String KEY_BEACON_UUID = "uuid";
    private static final String KEY_BEACON_MAJOR = "major";
    private static final String KEY_BEACON_MINOR = "minor";
    private static final String KEY_BEACON_RSSI = "rssi";
    private static final String KEY_BEACON_DISTANCE = "distance";
    private static final String KEY_LOCATION_LAT = "lat";
    private static final String KEY_LOCATION_LNG = "lng";
    private static final String KEY_LOCATION_ACCURACY = "accuracy";
    private static final String KEY_LOCATION_PROVIDER = "provider";
    private static final String KEY_LOCATION_ALTITUDE = "altitude";
    private static final String KEY_LOCATION_SPEED = "speed";

    private static final String TAG = "BeaconsDb";

    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Every column except _id allows NULL; column order does not matter to reads, which look
     * columns up by name.
     */
    private static final String CREATE_TABLE_BEACONS = "CREATE TABLE " + TABLE_BEACONS
            + "(" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + KEY_BEACON_UUID + " TEXT NULL,"
            + KEY_BEACON_MAJOR + " INTEGER NULL, "
            + KEY_BEACON_MINOR + " INTEGER NULL, "
            + KEY_BEACON_RSSI + " INTEGER NULL, "
            + KEY_BEACON_DISTANCE + " REAL NULL, "
            + KEY_LOCATION_LAT + " REAL NULL, "
            + KEY_LOCATION_LNG + " REAL NULL, "
            + KEY_LOCATION_ACCURACY + " REAL NULL, "
            + KEY_LOCATION_PROVIDER + " TEXT NULL, "
            + KEY_LOCATION_ALTITUDE + " REAL NULL, "
            + KEY_LOCATION_SPEED + " REAL NULL"
            + " )";

    public BeaconsDb(Context context)
    {
        super(context,DATABASE_NAME,null,DATABASE_VERSION);
        Log.v(TAG,"BeaconsDb constructor");
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase)
    {
        Log.v(TAG,"Create "+TABLE_BEACONS+" db");
        sqLiteDatabase.execSQL(CREATE_TABLE_BEACONS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion)
    {
        Log.v(TAG,"Upgrade "+TABLE_BEACONS+" db");
        // Any version change, for example 2 to 3, drops the table with its data and recreates it
        // empty; no rows are carried over.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_BEACONS);
        onCreate(sqLiteDatabase);
    }

    /**
     * Inserts only entries whose dbid is -1, so entries read back from the table, which carry
     * their row id, are not stored twice. Inserted entries keep dbid -1, so passing the same list
     * again stores them again. Each entry needs a non-null location.
     */
    public void insertBeacons(ArrayList<WelbeZo> beacons) {
        SQLiteDatabase db = this.getWritableDatabase();

        // One ContentValues is reused, but every insert sets all eleven columns, so no value from
        // the previous entry survives.
        ContentValues values = new ContentValues();
        for(WelbeZo beacon : beacons) {
            if(beacon.dbid == -1) {
                values.put(KEY_BEACON_UUID, beacon.uuid);
                values.put(KEY_BEACON_MAJOR, beacon.major);
                values.put(KEY_BEACON_MINOR, beacon.minor);
                values.put(KEY_BEACON_RSSI, beacon.rssi);
                values.put(KEY_BEACON_DISTANCE, beacon.distance);
                values.put(KEY_LOCATION_LAT, beacon.location.lat);
                values.put(KEY_LOCATION_LNG, beacon.location.lng);
                values.put(KEY_LOCATION_ACCURACY, beacon.location.accuracy);
                values.put(KEY_LOCATION_PROVIDER, beacon.location.provider);
                values.put(KEY_LOCATION_ALTITUDE, beacon.location.altitude);
                values.put(KEY_LOCATION_SPEED, beacon.location.speed);

                db.insert(TABLE_BEACONS, null, values);
            }
        }
        db.close();
    }

    /**
     * Stores one sighting whatever its dbid and returns the new row id, or -1 if SQLite rejects
     * the insert. The beacon's dbid is not updated, so callers that need it must assign the
     * result.
     */
    public long insertBeacon(WelbeZo beacon)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_BEACON_UUID, beacon.uuid);
        values.put(KEY_BEACON_MAJOR, beacon.major);
        values.put(KEY_BEACON_MINOR, beacon.minor);
        values.put(KEY_BEACON_RSSI, beacon.rssi);
        values.put(KEY_BEACON_DISTANCE, beacon.distance);

        values.put(KEY_LOCATION_LAT, beacon.location.lat);
        values.put(KEY_LOCATION_LNG, beacon.location.lng);
        values.put(KEY_LOCATION_ACCURACY, beacon.location.accuracy);
        values.put(KEY_LOCATION_PROVIDER, beacon.location.provider);
        values.put(KEY_LOCATION_ALTITUDE, beacon.location.altitude);
        values.put(KEY_LOCATION_SPEED, beacon.location.speed);

        long event_id = db.insert(TABLE_BEACONS, null, values);
        db.close();
        return event_id;
    }

    /**
     * Reads every row with no filter and copies _id into dbid, so the result can later be passed
     * to deleteBeacons.
     */
    public ArrayList<WelbeZo> getAllBeacons()
    {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM "+TABLE_BEACONS, null);

        ArrayList<WelbeZo> beacons = new ArrayList<WelbeZo>();
        while (c.moveToNext())
        {
            // getColumnIndexOrThrow throws IllegalArgumentException if a column is missing, so a
            // schema change made without a version bump fails here.
            long beaconId = c.getLong(c.getColumnIndexOrThrow(KEY_ID));
            int beaconMajor = c.getInt(c.getColumnIndexOrThrow(KEY_BEACON_MAJOR));
            int beaconMinor = c.getInt(c.getColumnIndexOrThrow(KEY_BEACON_MINOR));
            String beaconUUID = c.getString(c.getColumnIndexOrThrow(KEY_BEACON_UUID));
            int rssi = c.getInt(c.getColumnIndexOrThrow(KEY_BEACON_RSSI));
            double beaconAccuracy = c.getDouble(c.getColumnIndexOrThrow(KEY_BEACON_DISTANCE));
            double lat = c.getDouble(c.getColumnIndexOrThrow(KEY_LOCATION_LAT));
            double lng = c.getDouble(c.getColumnIndexOrThrow(KEY_LOCATION_LNG));
            float locationAccuracy = c.getFloat(c.getColumnIndexOrThrow(KEY_LOCATION_ACCURACY));
            String provider = c.getString(c.getColumnIndexOrThrow(KEY_LOCATION_PROVIDER));
            double altitude = c.getDouble(c.getColumnIndexOrThrow(KEY_LOCATION_ALTITUDE));
            float speed = c.getFloat(c.getColumnIndexOrThrow(KEY_LOCATION_SPEED));
            WelbeZo beacon = new WelbeZo();
            beacon.dbid = beaconId;
            beacon.uuid = beaconUUID;
            beacon.rssi = rssi;
            beacon.major = beaconMajor;
            beacon.minor = beaconMinor;
            beacon.distance = beaconAccuracy;

            OBLocation location = new OBLocation();
            location.lat = lat;
            location.lng = lng;
            location.accuracy = locationAccuracy;
            location.provider = provider;
            location.altitude = altitude;
            location.speed = speed;

            beacon.location = location;
            beacons.add(beacon);
            Log.v(TAG,"From db -> BeaconId = "+beaconId+" UUID = "+beaconUUID+" Rssi = "+ rssi+" Major = "+beaconMajor+" Minor = "+beaconMinor+" Accuracy = "+beaconAccuracy+" Latitude = "+lat+" Longitude = "+lng+" Accuracy = "+locationAccuracy + " Provider = "+ provider+ " Altitude = "+altitude+" Speed = "+speed);
        }
        // The list holds values copied out of the cursor, so it stays valid after the cursor is
        // closed.
        c.close();
        return beacons;
    }

    /**
     * Deletes the row with this _id; an id with no row deletes nothing.
     */
    public void deleteBeacon(long beaconId)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_BEACONS, KEY_ID + "=?", new String[] {Long.toString(beaconId)});
        db.close();
    }


    /**
     * Removes the rows behind entries from getAllBeacons and skips dbid -1 entries, which were
     * never stored. For example, dbids 5, -1 and 7 issue two deletes.
     */
    public void deleteBeacons(ArrayList<WelbeZo> beacons)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        for(WelbeZo beacon : beacons) {
            if(beacon.dbid != -1) {
                db.delete(TABLE_BEACONS, KEY_ID + "=?", new String[]{Long.toString(beacon.dbid)});
            }
        }

        db.close();
    }
}
