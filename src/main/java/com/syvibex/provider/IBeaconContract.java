/*
 * Maps Region objects to and from rows of the regions table. toContentValues builds the row an app
 * inserts, tagged with its package and mode. from rebuilds the Region from a cursor positioned on
 * a row, and RegionDTO reads the remaining columns of that same row.
 */
package com.syvibex.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.syvibex.Region;

/**
 * The regions table of the scanner's provider, content://&lt;scanner package&gt;.provider/regions.
 * Mode 1 rows are monitored, mode 2 rows ranged.
 */
public class IBeaconContract {

    public static class Regions implements BaseColumns {

        public static final String TABLE_NAME = "regions";
        public static final String COLUMN_PACKAGE_NAME = "package_name";
        public static final String COLUMN_MODE = "mode";
        public static final String COLUMN_UNIQUE_ID = "unique_id";
        public static final String COLUMN_PROXIMITY_UUID = "proximity_uuid";
        public static final String COLUMN_MAJOR = "major";
        public static final String COLUMN_MINOR = "minor";
        public static final String COLUMN_IS_INSIDE = "is_inside";
        public static final String COLUMN_LAST_SEEN_TIME = "last_seen_time";

        /**
         * Neither _ID nor the inside and last-seen columns are set here. An insert therefore gets
         * a new row id and the table's default of 0 for both.
         */
        public static ContentValues toContentValues(String packageName, int mode, Region region) {
            ContentValues values = new ContentValues();
            values.put(COLUMN_PACKAGE_NAME, packageName);
            values.put(COLUMN_MODE, mode);
            values.put(COLUMN_UNIQUE_ID, region.getUniqueId());
            values.put(COLUMN_PROXIMITY_UUID, region.getProximityUuid());
            values.put(COLUMN_MAJOR, region.getMajor());
            values.put(COLUMN_MINOR, region.getMinor());
            return values;
        }

        public static Region from(Cursor cursor) {
            // isNull is checked before reading, so a stored NULL comes back as a null wildcard
            // rather than as a number.
            int major = cursor.getColumnIndexOrThrow(COLUMN_MAJOR);
            int minor = cursor.getColumnIndexOrThrow(COLUMN_MINOR);
            return new Region(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_UNIQUE_ID)),
                    cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PROXIMITY_UUID)),
                    cursor.isNull(major) ? null : cursor.getInt(major),
                    cursor.isNull(minor) ? null : cursor.getInt(minor));
        }
    }
}
