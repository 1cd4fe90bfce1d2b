/*
 * Records, for one integer tag, when each beacon was last seen. updateBeaconsHash stores the
 * current time for a beacon, overwriting any earlier entry, and getBeaconsHash returns the live
 * map itself.
 */
package com.welbezo.model;

import com.syvibex.IBeacon;
import com.syvibex.Region;

import java.util.Calendar;
import java.util.HashMap;

public class TagActivity
{
    private HashMap<IBeacon, Calendar> mBeaconsHash = new HashMap<IBeacon, Calendar>();
    

    private int mTag;
    
    public TagActivity(int tag)
    {
        mTag = tag;
    }
    
    public void updateBeaconsHash(IBeacon iBeacon, Region region)
    {
        Calendar visitDate = Calendar.getInstance();
        getBeaconsHash().put(iBeacon, visitDate);
    }

    public int getTag()
    {
        return mTag;
    }

    public HashMap<IBeacon, Calendar> getBeaconsHash()
    {
        return mBeaconsHash;
    }
    
    
}
