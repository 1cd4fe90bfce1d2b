package com.welbezo.service;

import android.util.Log;

import com.welbezo.model.RegionActivity;
import com.welbezo.model.TagActivity;
import com.syvibex.IBeacon;
import com.syvibex.Region;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Tracks registered regions and the tags seen on their beacons, and reports enter and exit events
 * for both to the listener.
 */
public class RegionsMonitor {

	private static final String TAG = "RegionsMonitor";
	private static RegionsMonitor sInstance;
	private SyviBex mSyviBex;
	
	private static final int NO_OF_SCANS_TRESHOLD = 5;
	private ArrayList<RegionActivity> registeredRegions = new ArrayList<RegionActivity>();
	private HashMap<Integer, TagActivity> tagActivityHash = new HashMap<Integer, TagActivity>();
	private RegionsListener mRegionsListener;
	private int EXPIRE_INTERVAL = 5;
	private static final int SCAN_INTERVAL_PER_REGION = 200;
	private static final int PROCESSING_TIME = 2;
	
	private RegionsMonitor(RegionsListener regionsListener, SyviBex syviBex) {
		mRegionsListener = regionsListener;
		mSyviBex = syviBex;
	}
	
	/**
	 * Only the first call creates the instance; later calls return it and ignore their arguments.
	 */
	public static RegionsMonitor getInstance(RegionsListener regionsListener, SyviBex syviBex) {
		if (sInstance == null) {
			sInstance = new RegionsMonitor(regionsListener, syviBex);
		}
		return sInstance;
	}
	
	public void registerRegions(ArrayList<RegionActivity> regions) {
		ArrayList<RegionActivity> newRegionsFound = new ArrayList<RegionActivity>();

		/* Check ifone of the regions that want to be registered is not already 
		   present in result list */
		for (RegionActivity ra:regions) {
			Boolean regionFound = false;
			for (RegionActivity rae: registeredRegions) {
				// Regions are matched by unique id only. Incoming regions are checked against the
				// registered list, not against each other, so duplicates within one call are all
				// added.
				if (ra.getRegion().getUniqueId().equals(rae.getRegion().getUniqueId())){
					regionFound = true;
				}
			}
			if (!regionFound) {
				newRegionsFound.add(ra);
			}
		}
		
		registeredRegions.addAll(newRegionsFound);
		
		// Value is in seconds: 200 ms per region, integer-divided by 1000, plus 2. For 12 regions
		// it is 2400 / 1000 + 2 = 4; below 5 regions it stays at 2.
		EXPIRE_INTERVAL = ( SCAN_INTERVAL_PER_REGION * registeredRegions.size() ) / 1000 + PROCESSING_TIME;
	}
	
	/**
	 * Counts the scan for the region, then records each known beacon under its tags. onEnterTag
	 * fires only when a tag first enters tagActivityHash.
	 */
	public void updateRegionActivity(Region region, List<IBeacon> iBeacons) {
		//Update regions activity
		for (RegionActivity regionActivity:registeredRegions) {
			if (regionActivity.getRegion().getUniqueId().equals(region.getUniqueId())){
				regionActivity.incrementNoOfScans();
				regionActivity.setNoOfBeacons(regionActivity.getNoOfBeacons() + iBeacons.size());
			}
		}
		
		Map<IBeacon, IBeaconInfo> beaconMap = mSyviBex.getBeaconMap();
		
		//Update tags activity
		for (IBeacon beacon:iBeacons) {
			// Beacons missing from the service's beacon map are skipped, so their tags get no
			// activity.
			IBeaconInfo beaconInfo = beaconMap.get(beacon);
			if (beaconInfo != null) {
				ArrayList<Integer> tags = beaconInfo.getTags();
				if (tags != null) {
					for (int tag:tags) {
						if (tagActivityHash.containsKey(tag)) {
							//If tag is already present in the hash table, only update beacon activity
							TagActivity tagActivity = tagActivityHash.get(tag);
							tagActivity.updateBeaconsHash(beacon, region);
						} else {
							//If tag is not present in hash table, create new TagActivity and with this beacon
							TagActivity newTagActivity = new TagActivity(tag);
							newTagActivity.updateBeaconsHash(beacon, region);
							tagActivityHash.put(tag, newTagActivity);
							//Tag was entered
							mRegionsListener.onEnterTag(tag);
						}
					}
				}
			}
		}
		
		// Runs after the counters above are updated, so this scan counts toward enter and exit
		// decisions.
		checkRegionActivity();
		checkTagActivity();
	}
	
	/**
	 * Position 0 means outside and 1 means inside. onEnterRegion fires on the change from 0 to 1,
	 * onExitRegion on the change from 1 to 0.
	 */
	public void checkRegionActivity() {
		for (int i = 0; i < registeredRegions.size(); i++) {
			if (registeredRegions.get(i).getNoOfBeacons() > 0) {
				//In this case there is at lest one beacon detected for region, so we can tell that we entered in the region
				if (registeredRegions.get(i).getPosition() == 0) {
					//If position is outside region, that means that this is the first beacon detected so region onEnter method should be called
					mRegionsListener.onEnterRegion(registeredRegions.get(i).getRegion());
				}
				//Reset region activity and set position to inside region
				registeredRegions.get(i).resetActivity();
				registeredRegions.get(i).setPosition(1);
			} else if (registeredRegions.get(i).getNoOfBeacons() == 0) {
				//In this case, no beacons were detected for a region, so we should wait for a NO_OF_SCANS_TRESHOLD in order to be sure that we are outside
				if (registeredRegions.get(i).getNoOfScans() > NO_OF_SCANS_TRESHOLD) {
					if (registeredRegions.get(i).getPosition() == 1) {
						//We actually exited the region
						mRegionsListener.onExitRegion(registeredRegions.get(i).getRegion());
					}
					registeredRegions.get(i).setPosition(0);
					registeredRegions.get(i).resetActivity();
				}
			}
		}
	}
	
	public void checkTagActivity() {
		// Drops beacons older than EXPIRE_INTERVAL seconds. A tag exits only in the pass where it
		// loses its last beacon; a tag that was already empty is neither reported nor removed.
		try {
			Iterator<Map.Entry<Integer, TagActivity>> tagActivityIterator = tagActivityHash.entrySet().iterator();
			
			ArrayList<Integer> tagActivityToDelete = new ArrayList<Integer>();
			
			//Iterate tag activity list... 
			while (tagActivityIterator.hasNext()) {
				Map.Entry<Integer, TagActivity> tagActivityEntry = tagActivityIterator.next();
				Integer tag = tagActivityEntry.getKey();
				TagActivity tagActivity = tagActivityEntry.getValue();
				HashMap<IBeacon, Calendar> beaconsHashForActivity = tagActivity.getBeaconsHash();
				Iterator<Map.Entry<IBeacon, Calendar>> beaconIterator = beaconsHashForActivity.entrySet().iterator();
				int oldNoOfBeacons = beaconsHashForActivity.size();
				//1. Iterate over beacons list in order to remove old beacons
				while (beaconIterator.hasNext()) {
					Map.Entry<IBeacon, Calendar> beaconEntry = beaconIterator.next();
					Calendar beaconExpireDate = beaconEntry.getValue();
					// Clone so add() does not shift the timestamp stored in the beacon map.
					Calendar beaconExpireDateClone = (Calendar) beaconExpireDate.clone();
					beaconExpireDateClone.add(Calendar.SECOND, EXPIRE_INTERVAL);
					Calendar now = Calendar.getInstance();
					if (now.after(beaconExpireDateClone)) {
						beaconIterator.remove();
					}
				}
				int currentNoOfBeacons = beaconsHashForActivity.size();
				//Check if tag exit or not
				if (oldNoOfBeacons > 0 && currentNoOfBeacons == 0) {
					//Tag exit event
					mRegionsListener.onExitTag(tag);	
					//Delete this tag activity from hash table
					tagActivityToDelete.add(tag);
					
				}
			} 
			
			// Removal is deferred because removing from tagActivityHash while iterating its entry
			// set would throw ConcurrentModificationException.
			for (Integer tagKey:tagActivityToDelete) {
				tagActivityHash.remove(tagKey);
			}
		} catch (ConcurrentModificationException e) {
			// The rest of the pass is abandoned, so tags whose exit was already reported may stay
			// in the hash.
			Log.v(TAG, "Concurrent modification exception occured");
		}
	}
}
