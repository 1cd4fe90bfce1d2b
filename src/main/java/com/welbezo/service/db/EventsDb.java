/*
 * Keeps coupon events in one SQLite table until they can be sent. createEvent adds a row,
 * getAllEvents reads every row as EventEntity objects in insertion order, and deleteEvent removes
 * one row by its _id, which EventEntity.getDbid returns. Each method opens its own database handle
 * and closes it before returning.
 */
package com.welbezo.service.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welbezo.model.analytics.CouponMetrics;

import java.util.ArrayList;

/**
 * SQLite store of the coupon events whose report failed, sent again later as one event log.
 */
public class EventsDb extends SQLiteOpenHelper {

    /**
     * Raising this makes onUpgrade drop the table, which loses every stored event.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "WelbeZoEventsDb";

    private static final String TABLE_EVENTS = "Events";

    private static final String KEY_ID = "_id";
    private static final String KEY_COUPON_ID = "couponId";
    private static final String KEY_EVENT = "event";
    private static final String KEY_MAJOR = "major";
    private static final String KEY_MINOR = "minor";
    private static final String KEY_UUID = "uuid";
    private static final String KEY_TRIGGER_ID = "triggerid";

    /**
     * getAllEvents reads columns by position 0 to 6, so this column order must match its indexes.
     * The four NULL columns take the values that may be absent.
     */
    private static final String CREATE_TABLE_EVENTS = "CREATE TABLE " + TABLE_EVENTS
            + "(" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + KEY_COUPON_ID + " INTEGER, "
            + KEY_EVENT + " TEXT, "
            + KEY_MAJOR + " INTEGER NULL, "
            + KEY_MINOR + " INTEGER NULL, "
            + KEY_UUID + " TEXT NULL, "
            + KEY_TRIGGER_ID + " INTEGER NULL"
            + " )";

    public EventsDb(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_EVENTS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Stored events are not migrated: they are deleted, and an empty table is created.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_EVENTS);
        onCreate(db);
    }

    /**
     * Stores the event and returns its row id, or -1 when the insert fails.
     */
    public long createEvent(CouponMetrics metrics) {
        ContentValues values = new ContentValues();
        values.put(KEY_COUPON_ID, metrics.getCouponId());
        values.put(KEY_EVENT, metrics.getEvent());
        values.put(KEY_MAJOR, metrics.getMajor());
        values.put(KEY_MINOR, metrics.getMinor());
        values.put(KEY_UUID, metrics.getUuid());
        values.put(KEY_TRIGGER_ID, metrics.getTriggerid());
        SQLiteDatabase db = getWritableDatabase();
        // insert returns -1 on failure instead of throwing, so callers must check the id.
        long id = db.insert(TABLE_EVENTS, null, values);
        db.close();
        return id;
    }

    public ArrayList<EventEntity> getAllEvents() {
        ArrayList<EventEntity> events = new ArrayList<EventEntity>();
        SQLiteDatabase db = getReadableDatabase();
        // Null columns select all columns in table order. Ordering by the AUTOINCREMENT _id
        // returns the oldest events first.
        Cursor cursor = db.query(TABLE_EVENTS, null, null, null, null, null, KEY_ID);
        while (cursor.moveToNext()) {
            // Cursor.getInt returns 0 for SQL NULL, so the isNull checks keep an absent major,
            // minor or trigger id as null rather than 0. getString already gives null for NULL.
            events.add(new EventEntity(cursor.getLong(0), cursor.getLong(1), cursor.getString(2),
                    cursor.isNull(3) ? null : cursor.getInt(3), cursor.isNull(4) ? null : cursor.getInt(4),
                    cursor.getString(5), cursor.isNull(6) ? null : cursor.getInt(6)));
        }
        cursor.close();
        db.close();
        return events;
    }

    public void deleteEvent(long dbid) {
        SQLiteDatabase db = getWritableDatabase();
        // An id with no row deletes nothing and raises no error, so deleting the same event twice
        // is harmless.
        db.delete(TABLE_EVENTS, KEY_ID + " = ?", new String[]{String.valueOf(dbid)});
        db.close();
    }
}
