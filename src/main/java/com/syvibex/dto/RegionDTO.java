package com.syvibex.dto;

import android.database.Cursor;

import com.syvibex.MonitorState;
import com.syvibex.Region;
import com.syvibex.provider.IBeaconContract;

/** One row of the regions provider: the region, the app that asked for it, its row id and state. */
public class RegionDTO {

    public Region region;
    public String packageName;
    public String id;
    public MonitorState monitorState;

    public RegionDTO(Cursor cursor) {
        region = IBeaconContract.Regions.from(cursor);
        packageName = cursor.getString(cursor.getColumnIndexOrThrow(IBeaconContract.Regions.COLUMN_PACKAGE_NAME));
        id = cursor.getString(cursor.getColumnIndexOrThrow(IBeaconContract.Regions._ID));
        monitorState = new MonitorState(
                cursor.getInt(cursor.getColumnIndexOrThrow(IBeaconContract.Regions.COLUMN_IS_INSIDE)) != 0,
                cursor.getLong(cursor.getColumnIndexOrThrow(IBeaconContract.Regions.COLUMN_LAST_SEEN_TIME)));
    }
}
