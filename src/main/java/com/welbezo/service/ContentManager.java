package com.welbezo.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welbezo.WelbeZoApplication;
import com.welbezo.model.Tag;
import com.welbezo.model.analytics.CouponMetrics;
import com.welbezo.model.server.CouponMetricsResponse;
import com.welbezo.model.server.EventLogResponse;
import com.welbezo.model.web.ContentResponse;
import com.welbezo.model.web.Coupon;
import com.welbezo.model.web.CouponsForBeacon;
import com.welbezo.model.web.Trigger;
import com.welbezo.service.account.AccountManager;
import com.welbezo.service.analytics.AnalyticsManager;
import com.welbezo.service.api.WelbeZoWebService;
import com.welbezo.service.bluetooth.BleManager;
import com.welbezo.service.db.EventEntity;
import com.welbezo.service.db.EventsDb;
import com.syvibex.IBeacon;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 
 * Manages the content received from the server from the API calls and saves in the local storage the relevant content.
 * Checks when must display the content and sends broadcast events to notify other components accordingly.
 */
public class ContentManager { 
	
    private static final String TAG = "ContentManager"; 
    private static ContentManager sInstance;

    private SyviBex mOnyxService;
    private AnalyticsManager mAnalyticsManager;
    private WelbeZoWebService mOnyxWebService;
    private AccountManager mAccountManager;
    private BleManager mBleManager;

    private Gson gson;
    /**
     * True from the moment getCouponsForBeacons is sent until its response or error arrives.
     */
    private boolean mIsCouponRequestGoing;
	/**
	 * Beacons seen while a coupon request is in flight, waiting for the next request.
	 */
	private ArrayList<IBeacon> mRequestBeaconQueue;

	private SharedPreferences mPrefs;

	private Logger mLog;


	
	/**
	 * Compared with Trigger.getTriggerEntity().
	 */
	private final int ENTITY_BEACON = 1;
    private final int ENTITY_TAG = 0;
    private String SH_COUPONS_ENTRY = "CouponsHashMap";
    private String SH_TRIGGERS_ENTRY = "TriggersHashMap";
    private String SH_NO_HASH_MAP = "NoHashMap";

    /**
     * Compared with Trigger.getTriggerType(). Entry, exit and the proximity transitions are
     * handled in onBeaconChangedProximity. The dwell-time types 6 to 9 are handled in
     * onBeaconDetected.
     */
    private final int TYPE_ENTRY = 0;
    private final int TYPE_EXIT = 1;
    
    private final int TYPE_FAR_NEAR = 2;
    private final int TYPE_DWELL_TIME = 6;
    private final int TYPE_DWELL_TIME_FAR = 7;
    private final int TYPE_DWELL_TIME_NEAR = 8;
    private final int TYPE_DWELL_TIME_IMMEDIATE = 9;
    private final int TYPE_NEAR_IMMEDIATE = 3 ;
    private final int TYPE_IMMEDIATE_NEAR = 4;
    private final int TYPE_NEAR_FAR = 5;
    
	/**
	 * Larger values mean farther away. For example, the far to near trigger needs last 3 and
	 * current 2.
	 */
	private final int PROXIMITY_FAR = 3;
	private final int PROXIMITY_NEAR = 2;
	private final int PROXIMITY_IMMEDIATE = 1;
	private final int PROXIMITY_UNKNOWN = 0;
	
	
	
	private EventsDb mEventsDb;
	
	private ContentManager(SyviBex syviBex, AnalyticsManager analyticsManager, WelbeZoWebService onyxWebService, AccountManager accountManager, BleManager bleManager){
		mLog = Logger.getLogger(TAG);
		
		gson = new Gson(); 
		mIsCouponRequestGoing = false;
		mRequestBeaconQueue = new ArrayList<IBeacon>();
		mOnyxService = syviBex;
		mAnalyticsManager = analyticsManager;
		mOnyxWebService = onyxWebService;
		mAccountManager = accountManager;
		mBleManager = bleManager;
		mEventsDb = new EventsDb(syviBex.getApplicationContext());
		
        mPrefs = mOnyxService.getSharedPreferences(this.getClass().getCanonicalName(), Context.MODE_MULTI_PROCESS);
        // Both maps are loaded from SharedPreferences at construction, so triggers stored earlier
        // are active before any new fetch.
        mCouponsHash = loadCouponsHashMap();
		System.out.println("CM CONSTRUCTOR coupons "+ gson.toJson(mCouponsHash));

        mTriggersHash = loadTriggersHashMap();
		System.out.println("CM CONSTRUCTOR triggers "+ gson.toJson(mTriggersHash));
	}
	
	/**
	 * The arguments are used only on the first call. Later calls return the existing instance and
	 * ignore them.
	 */
	public static ContentManager getInstance(SyviBex onyxService,AnalyticsManager analyticsManager,WelbeZoWebService onyxWebService,AccountManager accountManager, BleManager bleManager) {
         if (sInstance == null) {
        	 sInstance = new ContentManager(onyxService,analyticsManager,onyxWebService,accountManager,bleManager);
         }
         return sInstance;
	}
	

	/**
	 * Read by the beacon callbacks without reloading. It is replaced only by addTriggers.
	 */
	private HashMap<Integer, Trigger> mTriggersHash;
	
	
	
	/**
	 * Add the triggers received from the API and store them in the Shared Preferences.
	 * @param triggers the triggers list
	 */
	public void addTriggers(ArrayList<Trigger> triggers) {
		
		// The merge starts from the stored copy, not from the in-memory map. A trigger with an
		// existing id replaces the old one; triggers are never removed here.
		mTriggersHash = loadTriggersHashMap();

		 for( Trigger trigger : triggers){
			 mTriggersHash.put(trigger.getId(), trigger);
		 }
		
		storeTriggersHashMap(mTriggersHash);
		
	}

	/**
	 * Serialize and store in SharedPreferences the Triggers hash map.
	 * @param triggersHashMap the triggers hash map
	 */
	public void storeTriggersHashMap(HashMap<Integer,Trigger> triggersHashMap ) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString(SH_TRIGGERS_ENTRY, gson.toJson(triggersHashMap) ); 
		editor.commit();
	}

	/**
	 * Load the triggers hash map from SharedPrefences and deserialize the object in the HashMap structure.
	 * @return the triggers hash map
	 */
	public HashMap<Integer,Trigger> loadTriggersHashMap() {

		HashMap<Integer,Trigger> currentHashMap ;

		String triggersHashMapAsString = mPrefs.getString(SH_TRIGGERS_ENTRY, SH_NO_HASH_MAP);
		// "NoHashMap" marks a missing entry and yields an empty map. Any other stored string is
		// parsed as JSON.
		if( !triggersHashMapAsString.equals(SH_NO_HASH_MAP)){
			Type type = new TypeToken<HashMap<Integer,Trigger>>(){}.getType();
			currentHashMap = gson.fromJson(triggersHashMapAsString, type);
		}else{
			currentHashMap = new HashMap<Integer,Trigger>();
		}

		return currentHashMap;
	}
	
	/**
	 * Reloaded from SharedPreferences at the start of every read-modify-write on coupons.
	 */
	private HashMap<Long, Coupon> mCouponsHash;
	
	
	
	/**
	 * Add the coupons received from the API and store them in SharedPreferences.
	 * Removes the expired coupons from the SharedPreferences. 
	 * @param coupons the coupons list
	 */
	public void addCoupons(ArrayList<Coupon> coupons) {
		mCouponsHash = loadCouponsHashMap();
		System.out.println("CM ADD COUPON, LOAD coupons "+ gson.toJson(mCouponsHash));

		 for( Coupon coupon : coupons){
			System.out.println("CM Coupons hash contains key "+coupon.couponId +", "+ mCouponsHash.containsKey(coupon.couponId) +" the actual entry "+ mCouponsHash.get(coupon.couponId));

			// An unexpired stored coupon keeps its own object, with its delivered flag and expiry
			// date. Only the display fields are copied from the incoming coupon, so a coupon
			// already shown is not shown again just because the server sent it again.
			if (mCouponsHash.containsKey(coupon.couponId)) {
				Coupon oldCoupon = mCouponsHash.get(coupon.couponId);
				
				Date now = new Date();
				// A stored coupon that has already expired is replaced by the incoming object as a
				// whole. Its delivered state then comes from the new object.
				if( oldCoupon.getExpiresAsDate().compareTo(now)< 0 ) {
					System.out.println("CM Coupon found expired with id "+ oldCoupon.couponId);
					mCouponsHash.put(coupon.couponId, coupon);
				}else{
					System.out.println("CM Coupon found updated with id "+ oldCoupon.couponId);

					oldCoupon.name = coupon.name;
					oldCoupon.type = coupon.type;
					oldCoupon.typeText = coupon.typeText;
					oldCoupon.image = coupon.image;
					oldCoupon.imageThumb = coupon.imageThumb;
					oldCoupon.description = coupon.description;
					oldCoupon.message = coupon.message;
					oldCoupon.couponURL = coupon.couponURL;
				}
			} else {
				System.out.println("CM Coupon not found. Insert coupon with id "+ coupon.couponId);
				mCouponsHash.put(coupon.couponId, coupon);
			}

		 }
		
		// Expired coupons are purged after the merge. This also drops incoming coupons that arrive
		// already expired.
		Iterator it = mCouponsHash.entrySet().iterator();
		
		while (it.hasNext()) {
			Map.Entry<Long,Coupon> pairs = (Map.Entry)it.next();
			 Coupon coupon = pairs.getValue();
			 
				Date now = new Date();
				if( coupon.getExpiresAsDate().compareTo(now)< 0 ) {
					it.remove();
				}
		}
		
		System.out.println("CM ADD COUPON Store Coupons = "+ gson.toJson(mCouponsHash));

		storeCouponsHashMap(mCouponsHash);
		
	}
	
	
	/**
	 * Delete a coupon by the id from the coupons Shared preferences
	 * @param couponId the id of the coupon that was delted
	 */
	public void deleteCoupon(long couponId) {
		mCouponsHash = loadCouponsHashMap();
		System.out.println("CM DELETE COUPONS Load OP coupons = "+ gson.toJson(mCouponsHash));
		
		// An unknown id leaves the map unchanged, but the map is still stored.
		if (mCouponsHash.containsKey(couponId)) {
			Coupon coupon = mCouponsHash.get(couponId);
			mCouponsHash.remove( coupon.couponId);
		}
		System.out.println("CM DELETE COUPONS Store OP coupon "+ gson.toJson(mCouponsHash));

             storeCouponsHashMap(mCouponsHash);
	}

	/**
	 * Store the coupons hash map in the shared preferences
	 * @param couponsHashMap the coupons hask map
	 */
	public void storeCouponsHashMap(HashMap<Long,Coupon> couponsHashMap ) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString(SH_COUPONS_ENTRY, gson.toJson(couponsHashMap) ); 
		editor.commit();
	}

	/**
	 * Load the coupons hask map form the shared preferences
	 * @return the coupons hash map
	 */
	public HashMap<Long,Coupon> loadCouponsHashMap() {

		HashMap<Long,Coupon> currentHashMap ;

		String couponsHashMapAsString = mPrefs.getString(SH_COUPONS_ENTRY, SH_NO_HASH_MAP);
		if( !couponsHashMapAsString.equals(SH_NO_HASH_MAP)){
			Type type = new TypeToken<HashMap<Long,Coupon>>(){}.getType();
			currentHashMap = gson.fromJson(couponsHashMapAsString, type);
		}else{
			currentHashMap = new HashMap<Long,Coupon>();
		}
		
		return currentHashMap;
	}

	/**
	 * Call when a beacon is detected.
	 * @param beacon the beacon detected
	 * @param beaconInfo the beacon info from the internal beacon service
	 */
	public void onBeaconDetected( IBeacon beacon, IBeaconInfo beaconInfo) {
		// Only the dwell-time trigger types are checked on detection. For tag entities only the
		// total dwell time type is checked.
		Iterator it = mTriggersHash.entrySet().iterator(); 
		
		while (it.hasNext()) {
			Map.Entry<Integer,Trigger> pairs = (Map.Entry)it.next();
			 Trigger trigger = pairs.getValue();
			 if (trigger.getTriggerEntity() == ENTITY_BEACON) {
				 if ( trigger.getTriggerType() == TYPE_DWELL_TIME_FAR) {
					 farDwellTimeTriggerForBeacon(trigger, beacon, beaconInfo);
				 }else if ( trigger.getTriggerType() == TYPE_DWELL_TIME_NEAR) {
					 nearDwellTimeTriggerForBeacon(trigger, beacon, beaconInfo);
				 }else if ( trigger.getTriggerType() == TYPE_DWELL_TIME_IMMEDIATE) {
					 immediateDwellTimeTriggerForBeacon(trigger, beacon, beaconInfo);
				 }else if ( trigger.getTriggerType() == TYPE_DWELL_TIME) {
					 totalDwellTimeTriggerForBeacon(trigger, beacon, beaconInfo);
				 }
			 }else if (trigger.getTriggerEntity() == ENTITY_TAG) {
				 if(trigger.getTriggerType() == TYPE_DWELL_TIME) {
					 totalDwellTimeTriggerForTag(trigger, beacon, beaconInfo);
				 }
			 }
			 
		 }
	}
	
	
	/**
	 * Call when the beacon changed proximity status
	 * @param beacon the beacon with changed proximity
	 * @param beaconInfo
	 */
	public void onBeaconChangedProximity(IBeacon beacon, IBeaconInfo beaconInfo) {
		
		Iterator it = mTriggersHash.entrySet().iterator(); 
		
		while (it.hasNext()) {
			Map.Entry<Integer,Trigger> pairs = (Map.Entry)it.next();
			 Trigger trigger = pairs.getValue();
			 if (trigger.getTriggerEntity() == ENTITY_BEACON) {

				 if ( trigger.getTriggerType() == TYPE_ENTRY) {
						entryTriggerForBeacon(trigger, beacon, beaconInfo);

				 }else if ( trigger.getTriggerType() == TYPE_EXIT) {
						exitTriggerForBeacon(trigger, beacon, beaconInfo, false);

				 }else if (trigger.getTriggerType() == TYPE_FAR_NEAR) {
					 farNearTriggerForBeacon(trigger, beacon, beaconInfo);

				 }else if (trigger.getTriggerType() == TYPE_NEAR_IMMEDIATE) {
					 nearImmediateTriggerForBeacon(trigger, beacon, beaconInfo);

				 }else if (trigger.getTriggerType() == TYPE_IMMEDIATE_NEAR) {
					 immediateNearTriggerForBeacon(trigger, beacon, beaconInfo);

				 }else if (trigger.getTriggerType() == TYPE_NEAR_FAR) {
					 nearFarTriggerForBeacon(trigger, beacon, beaconInfo);

				 }
			 }
		 }
	}
	

	/**
	 * React when a beacon is unseen from the internal times check validation.
	 * It's checking for beacons exit
	 * @param beacon the beacon unseen
	 * @param beaconInfo the beacon info
	 */
	public void onBeaconUnseen(IBeacon beacon, IBeaconInfo beaconInfo) {
		// Only exit triggers react to an unseen beacon, and they fire without any proximity check.
		Iterator it = mTriggersHash.entrySet().iterator(); 
		
		while (it.hasNext()) {
			Map.Entry<Integer,Trigger> pairs = (Map.Entry)it.next();
			 Trigger trigger = pairs.getValue();
			 if (trigger.getTriggerEntity() == ENTITY_BEACON) {
				 
				 if ( trigger.getTriggerType() == TYPE_EXIT) {
						exitTriggerForBeacon(trigger, beacon, beaconInfo, true);

				 }
			 }
		 }
	}
	
	 public void entryTriggerForTag(int tagId) {
			Iterator it = mTriggersHash.entrySet().iterator(); 
			
			while (it.hasNext()) {
				Map.Entry<Integer,Trigger> pairs = (Map.Entry)it.next();
				 Trigger trigger = pairs.getValue();
				 // A tag trigger with tag id 0 matches every tag id.
				 if ((trigger.getTriggerEntity() == ENTITY_TAG) &&
						 (trigger.getTagId() == tagId || trigger.getTagId() == 0 )) {
					 
					 if ( trigger.getTriggerType() == TYPE_ENTRY) {
							displayCoupon(trigger);

					 }
				 }
			 }
	 }
	
	 public void exitTriggerForTag(int tagId) {
			Iterator it = mTriggersHash.entrySet().iterator(); 
			
			while (it.hasNext()) {
				Map.Entry<Integer,Trigger> pairs = (Map.Entry)it.next();
				 Trigger trigger = pairs.getValue();
				 if ((trigger.getTriggerEntity() == ENTITY_TAG) &&
						 (trigger.getTagId() == tagId || trigger.getTagId() == 0 )) {
					 
					 if ( trigger.getTriggerType() == TYPE_EXIT) {
							displayCoupon(trigger);

					 }
				 }
			 }
	 }

	 /**
	  * Check trigger conditions for total dwell time for tag
	  * @param trigger the trigger
	  * @param beacon the beacon
	  * @param beaconInfo the beacon info
	  */
	private void totalDwellTimeTriggerForTag(Trigger trigger,
			IBeacon beacon, IBeaconInfo beaconInfo) {

		// A tag id of 0 means any tag in the account's list. The loop stops at the first tag that
		// meets the value, so one call delivers at most once.
		if (trigger.getTagId() == 0) {
			ArrayList<Tag> tags = mAccountManager.getTagsList();
			Iterator iterator = tags.iterator();

			while (iterator.hasNext()) {
				Tag tag = (Tag) iterator.next();
				int dwellTime = mAnalyticsManager
						.computeTotalDwellTimeForTag(tag.id);

					if (dwellTime >= trigger.getTriggerValue()) {
						displayCoupon(trigger);
						break;
					}

			}
		} else {
			int dwellTime = mAnalyticsManager
					.computeTotalDwellTimeForTag(trigger.getTagId());

				if (dwellTime >= trigger.getTriggerValue()) {
					displayCoupon(trigger);
				}

		}
	}
	
	/**
	 * Check trigger conditions for entry trigger for beacon
	 * @param trigger the trigger that must be triggered
	 * @param beacon
	 * @param beaconInfo
	 */
	private void entryTriggerForBeacon( Trigger trigger, IBeacon beacon, IBeaconInfo beaconInfo) {

		if( trigger.getBeacon().uuid.equals(beaconInfo.getRegion().getUniqueId())
				&& trigger.getBeacon().major == beacon.getMajor() &&
				trigger.getBeacon().minor == beacon.getMinor() ){
			
			Coupon coupon = mCouponsHash.get(trigger.getCouponId());

			// Fires when the last proximity is -1, when it rises from 0, or when the current
			// proximity is above 0. In effect any current proximity above 0 fires, for example
			// last 2 and current 2. Repeat display is held back only by the delivered flag in
			// displayCoupon.
			if( 
					((beaconInfo.getLastProximity() == IBeaconInfo.NOT_IN_RANGE ) ||
					(beaconInfo.getLastProximity() == 0 && beaconInfo.getCurrentProximity() > beaconInfo.getLastProximity()) ||
					(beaconInfo.getCurrentProximity() > 0 ) )
					
					) {

				displayCoupon(trigger);	
			}
				
			
			
		}

	}


	/**
	 * Check trigger conditions for exit trigger for beacon
	 * @param trigger the trigger that must be triggered
	 * @param beacon
	 * @param beaconInfo
	 * @param unseen 
	 */
	private void exitTriggerForBeacon( Trigger trigger, IBeacon beacon, IBeaconInfo beaconInfo, boolean unseen) {

		if( trigger.getBeacon().uuid.equals(beaconInfo.getRegion().getUniqueId())
				&& trigger.getBeacon().major == beacon.getMajor() &&
				trigger.getBeacon().minor == beacon.getMinor() ){

			// && binds tighter than ||, so an unseen beacon always fires. Otherwise the proximity
			// must drop to 0 from a value above 0.
			if( beaconInfo.getCurrentProximity() == 0 && beaconInfo.getLastProximity() > 0 || unseen) {
				displayCoupon(trigger);	
			}


		}


	}	
	
	/**
	 * Check trigger conditions for far to near trigger for beacon
	 * @param trigger the trigger that must be triggered
	 * @param beacon
	 * @param beaconInfo
	 */
	private void farNearTriggerForBeacon( Trigger trigger, IBeacon beacon, IBeaconInfo beaconInfo) {
		if( trigger.getBeacon().uuid.equals(beaconInfo.getRegion().getUniqueId())
				&& trigger.getBeacon().major == beacon.getMajor() &&
				trigger.getBeacon().minor == beacon.getMinor() ){
			
			if( beaconInfo.getCurrentProximity() == PROXIMITY_NEAR && beaconInfo.getLastProximity() == PROXIMITY_FAR) {
				displayCoupon(trigger);	
			}


		}


	}
	
	
	/**
	 * Check trigger conditions for near to immediate trigger for beacon
	 * @param trigger the trigger that must be triggered
	 * @param beacon
	 * @param beaconInfo
	 */
	private void nearImmediateTriggerForBeacon( Trigger trigger, IBeacon beacon, IBeaconInfo beaconInfo) {

		if( trigger.getBeacon().uuid.equals(beaconInfo.getRegion().getUniqueId())
				&& trigger.getBeacon().major == beacon.getMajor() &&
				trigger.getBeacon().minor == beacon.getMinor() ){
			
			if( beaconInfo.getCurrentProximity() == PROXIMITY_IMMEDIATE && beaconInfo.getLastProximity() == PROXIMITY_NEAR) {
				displayCoupon(trigger);	
			}


		}
	}
	
	
	/**
	 * Check trigger conditions for immediate to near for trigger beacon
	 * @param trigger the trigger that must be triggered
	 * @param beacon
	 * @param beaconInfo
	 */
	private void immediateNearTriggerForBeacon( Trigger trigger, IBeacon beacon, IBeaconInfo beaconInfo) {

		if( trigger.getBeacon().uuid.equals(beaconInfo.getRegion().getUniqueId())
				&& trigger.getBeacon().major == beacon.getMajor() &&
				trigger.getBeacon().minor == beacon.getMinor() ){
			
			if( beaconInfo.getCurrentProximity() == PROXIMITY_NEAR && beaconInfo.getLastProximity() == PROXIMITY_IMMEDIATE) {
				displayCoupon(trigger);	
			}


		}	

	}
	
	/**
	 * Check trigger conditions for near to far for trigger beacon
	 * @param trigger the trigger that must be triggered
	 * @param beacon
	 * @param beaconInfo
	 */
	private void nearFarTriggerForBeacon( Trigger trigger, IBeacon beacon, IBeaconInfo beaconInfo) {

		if( trigger.getBeacon().uuid.equals(beaconInfo.getRegion().getUniqueId())
				&& trigger.getBeacon().major == beacon.getMajor() &&
				trigger.getBeacon().minor == beacon.getMinor() ){

			if( beaconInfo.getCurrentProximity() == PROXIMITY_FAR && beaconInfo.getLastProximity() == PROXIMITY_NEAR) {
				displayCoupon(trigger);	
			}
		}

	}
	
	/**
	 * Check trigger conditions for total dwell time for trigger beacon
	 * @param trigger
	 * @param beacon
	 * @param beaconInfo
	 */
	private void totalDwellTimeTriggerForBeacon( Trigger trigger, IBeacon beacon, IBeaconInfo beaconInfo) {

		if( trigger.getBeacon().uuid.equals(beaconInfo.getRegion().getUniqueId())
				&& trigger.getBeacon().major == beacon.getMajor() &&
				trigger.getBeacon().minor == beacon.getMinor() ){
			
			mAnalyticsManager.computeTotalDwellTimeForBeacon(beacon, beaconInfo.getRegion());
			
			if( mAnalyticsManager.computeTotalDwellTimeForBeacon(beacon, beaconInfo.getRegion()) >= trigger.getTriggerValue()) {
				displayCoupon(trigger);	
			}

		}

	}	

	/**
	 * Check trigger conditions for far dwell time for beacon trigger 
	 * @param trigger
	 * @param beacon
	 * @param beaconInfo
	 */
	private void farDwellTimeTriggerForBeacon( Trigger trigger, IBeacon beacon, IBeaconInfo beaconInfo) {

		if( trigger.getBeacon().uuid.equals(beaconInfo.getRegion().getUniqueId())
				&& trigger.getBeacon().major == beacon.getMajor() &&
				trigger.getBeacon().minor == beacon.getMinor() ){

			// Compared with the trigger value in the same unit that computeFarDwellTimeForBeacon
			// returns.
			int iFarDwellTime = mAnalyticsManager.computeFarDwellTimeForBeacon(beacon, beaconInfo.getRegion());
			
			if(  iFarDwellTime >= trigger.getTriggerValue()) {
				displayCoupon(trigger);

			}

		}

	}	



	/**
	 * Check trigger conditions for near dwell time for trigger beacon
	 * @param trigger
	 * @param beacon
	 * @param beaconInfo
	 */
	private void nearDwellTimeTriggerForBeacon( Trigger trigger, IBeacon beacon, IBeaconInfo beaconInfo) {

		
		if( trigger.getBeacon().uuid.equals(beaconInfo.getRegion().getUniqueId())
				&& trigger.getBeacon().major == beacon.getMajor() &&
				trigger.getBeacon().minor == beacon.getMinor() ){
		
			int iNearDwellTime  = mAnalyticsManager.computeNearDwellTimeForBeacon(beacon, beaconInfo.getRegion());
			
			if(  iNearDwellTime >= trigger.getTriggerValue()) {
				displayCoupon(trigger);	
			}

		}

	}	


	/**
	 * Check trigger conditions for immediate dwell time for trigger beacon
	 * @param trigger
	 * @param beacon
	 * @param beaconInfo
	 */
	private void immediateDwellTimeTriggerForBeacon( Trigger trigger, IBeacon beacon, IBeaconInfo beaconInfo) {

		
		if( trigger.getBeacon().uuid.equals(beaconInfo.getRegion().getUniqueId())
				&& trigger.getBeacon().major == beacon.getMajor() &&
				trigger.getBeacon().minor == beacon.getMinor() ){
			
			int iImmediateDwellTime = mAnalyticsManager.computeImmediateDwellTimeForBeacon(beacon,beaconInfo.getRegion());
			
			if(  iImmediateDwellTime  >= trigger.getTriggerValue()) {
				displayCoupon(trigger);	
			}

		}

	}	
	
	/**
	 * Delete the coupons that are past their expiration date.
	 * Runs on every coupon delivery.
	 */
	private void checkCouponsValidity() {
		mCouponsHash = loadCouponsHashMap();
		System.out.println("CM CHECK VALIDITY load coupons = "+ gson.toJson(mCouponsHash));

		Iterator iter = mCouponsHash.entrySet().iterator();

		Date now = new Date();

		while (iter.hasNext()) {
			Map.Entry<Long,Coupon> entry = (Map.Entry) iter.next();
			Coupon coupon = entry.getValue();
			Date couponExpireDate = null;
			try {
				// The parse pattern expects a numeric zone offset such as +0200. An expiry that
				// fails to parse is logged and the coupon is kept.
				couponExpireDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ",Locale.ENGLISH).parse(coupon.expires );				
			} catch (Exception e) {
				mLog.error(e.getMessage());
				Log.v(TAG, e.getMessage());
			}

			if (couponExpireDate != null) {
				// A coupon whose expiry equals now is kept; only a strictly later now removes it.
				if (now.compareTo(couponExpireDate) > 0) {
					iter.remove();
				}
			}
		}		
		
		System.out.println("CM CHECK VALIDITY store coupons "+ gson.toJson(mCouponsHash));

		storeCouponsHashMap(mCouponsHash);

	}

	/**
	 * Delivers the coupon when is triggered.
	 * @param trigger the trigger that is activated
	 */
	private void displayCoupon(Trigger trigger) {
		mCouponsHash = loadCouponsHashMap();
		System.out.println("CM DISPLAY COUPON load coupons "+ gson.toJson(mCouponsHash));

		// checkCouponsValidity reloads and reassigns mCouponsHash, so the lookup below sees the
		// pruned map. A coupon expired at this moment is therefore never delivered.
		checkCouponsValidity();
		
		Coupon coupon = mCouponsHash.get(trigger.getCouponId());
		if(coupon != null) System.out.println("CM Coupon delivered status "+coupon.isDelivered() + " Coupon id is "+coupon.couponId);
		
		if( coupon != null && !coupon.isDelivered() ){
		   
			ArrayList<Coupon> coupons = new ArrayList<Coupon>();
			coupons.add(coupon);

			// The flag is set before broadcasting and is persisted by storeCouponsHashMap at the
			// end of this method. That makes each coupon go out at most once until addCoupons
			// replaces it after expiry.
			coupon.setDelivered(true);

			processCouponEvent(trigger.getCouponId(),
					WelbeZoApplication.COUPON_EVENT_TYPE_DELIVERED, trigger.getId(), null,
					null);

			sendCouponResult(coupons);
		}
		System.out.println("CM DISPLAY COUPON store coupon "+ gson.toJson(mCouponsHash));

		// Stores even when nothing was delivered, so the expiry pruning done above is also written
		// back.
		storeCouponsHashMap(mCouponsHash);

	}
	
    /**
     * Send the coupon result when triggered
     * @param coupons the coupons, the result, that must be sent to receivers
     */
    private void sendCouponResult(ArrayList<Coupon> coupons) {
        // Receivers must register for the package name followed by ".content". Coupons travel
        // under "extra_coupons", and "tags_type" is "coupon_type".
        Intent intent = new Intent(mOnyxService.getPackageName() +".content");
        intent.putExtra(WelbeZoApplication.PAYLOAD_TYPE, WelbeZoApplication.COUPON_TYPE);
        intent.putParcelableArrayListExtra(WelbeZoApplication.EXTRA_COUPONS, coupons);

        mOnyxService.sendBroadcast(intent);
    }
	
    /**
     * Send coupon metrics when event on coupon is triggered
     * @param couponId to notify server about the coupon ID
     * @param couponEvent the type of the event triggered
     * @param beacon the beacon for events different than sent
     * @param beaconInfo the beaconq info for events different than sent
     */
    public void processCouponEvent(long couponId, String couponEvent, int triggerId, IBeacon beacon, IBeaconInfo beaconInfo) {
    	
    	// An event string not matched below is reported as "sent".
    	String couponEventName = "sent"; 
    	
		if( couponEvent.equals(WelbeZoApplication.COUPON_EVENT_TYPE_OPENED)){
			couponEventName = "opened";
		}else if(couponEvent.equals(WelbeZoApplication.COUPON_EVENT_TYPE_TAPPED)){
			couponEventName = "tapped";
		}else if(couponEvent.equals(WelbeZoApplication.COUPON_EVENT_TYPE_DELIVERED)){
			couponEventName = "sent";
		}

		CouponMetrics couponMetrics;
        // beaconInfo must be non-null whenever beacon is. The trigger id is attached only to
        // "sent" events that have no beacon.
        if( beacon != null ){
            couponMetrics = new CouponMetrics(couponId,couponEventName,beacon.getMajor(),beacon.getMinor(),beaconInfo.getRegion().getUniqueId());
            Log.v(TAG,"CE ContentManager process, event "+couponEventName + " | for beacon " +beacon.getMajor() +"/"+ beacon.getMinor() + " from region "+ beaconInfo.getRegion().getUniqueId());
            mLog.info("CE ContentManager process, event "+couponEventName + " | for beacon " +beacon.getMajor() +"/"+ beacon.getMinor() + " from region "+ beaconInfo.getRegion().getUniqueId());
        }else{
            couponMetrics = new CouponMetrics(couponId, couponEventName);            
            if( couponEventName.equals("sent") ){
            	couponMetrics.setTriggerid(triggerId);
            }
            Log.v(TAG,"CE ContentManager process, event "+couponEventName);
            mLog.info("CE ContentManager process, event "+couponEventName);
        }
        sendCouponMetrics(couponMetrics);
    }

    /**
     * Send the metrics of the triggered coupons
     * @param couponMetrics the coupon metrics structure to send
     */
    private void sendCouponMetrics(final CouponMetrics couponMetrics) {
        Log.v(TAG,"CE sendCouponMetrics data = "+gson.toJson(couponMetrics));
        mLog.info("CE sendCouponMetrics data = "+gson.toJson(couponMetrics));

        final Response.Listener<CouponMetricsResponse> couponMetricsListener = new Response.Listener<CouponMetricsResponse>() {
			@Override
			public void onResponse(CouponMetricsResponse response) {

				// A successful post only logs; it changes no stored state.
				if (response.couponMetrics.result == true) {

					Coupon couponSent = mCouponsHash.get(couponMetrics.getCouponId());
                
					if (couponSent != null) {

						mLog.info("CE SUCCESS, Coupon metrics successfully "
								+ "sent for coupon "+mCouponsHash.get(couponMetrics.getCouponId()).name  );
				        Log.v(TAG,"CE SUCCESS, Coupon metrics successfully sent for coupon "+mCouponsHash.get(couponMetrics.getCouponId()).name );

					}
				}
			}
        };
        
        final HashMap<String, CouponMetrics> couponMetricsWrapper = new HashMap<String, CouponMetrics>();
        couponMetricsWrapper.put("couponMetrics", couponMetrics);

        mOnyxWebService.postCouponMetrics(gson.toJson(couponMetricsWrapper), couponMetricsListener, new Response.ErrorListener() {
            private boolean retried;

            @Override
            public void onErrorResponse(VolleyError error) {
				// A first 401 posts the same payload once more with the final argument true, and
				// with this same error listener. Any other error, a second 401 included, saves the
				// metrics in EventsDb for checkForCouponMetrics to upload later.
				if (!retried && error.networkResponse != null && error.networkResponse.statusCode == 401) {
					Log.v(TAG,"CE FAILED Coupon metrics unauthorized");
					retried = true;
					mOnyxWebService.postCouponMetrics(
							gson.toJson(couponMetricsWrapper), couponMetricsListener,
							this, true);
				} else {
					Log.v(TAG,"CE FAILED Coupon metrics. Start saving in DB for coupon "+couponMetrics.getCouponId()  );
					long eventId = mEventsDb.createEvent(couponMetricsWrapper.get("couponMetrics"));
					Log.v(TAG,"CE Event saved in db with id "+eventId );
				}
				// Called for every error, including the 401 that was just retried.
				mOnyxService.onErrorResponse(error);
            }
        } , false);
    }


    /**
     * Uploads every event stored after a failed metrics post, wrapped as {"eventLog": [...]}.
     * Nothing is sent when the store is empty or null.
     */
    public void checkForCouponMetrics() {

    	
    	ArrayList<EventEntity> events = mEventsDb.getAllEvents();
		
		final HashMap<String, ArrayList<EventEntity>>  eventsLog = new HashMap<String, ArrayList<EventEntity>>();
		eventsLog.put("eventLog", events);
	
    	if( events != null && events.size() > 0){
	        Log.v(TAG,"CE sendCouponMetrics log data = "+gson.toJson(eventsLog));

	        final Response.Listener<EventLogResponse> eventsLogListener = new Response.Listener<EventLogResponse>() {
				@Override
				public void onResponse(EventLogResponse response) {

					if (response.eventLog.result == true) {

						mLog.info("Coupon metrics log successfully sent" );
						
						// Deletes only the events captured in this request. Events stored while
						// the upload was running stay for the next call.
						for (EventEntity eventEntity : eventsLog.get("eventLog")) {
				        	mEventsDb.deleteEvent( eventEntity.getDbid());
				        }
						mLog.info("Events deleted");
						        Log.v(TAG,"CE Events deleted");

					}
				}
	        };
	        
	        
	        
	        mOnyxWebService.postEventsLog(gson.toJson(eventsLog), eventsLogListener, new Response.ErrorListener() {
	            private boolean retried;

	            @Override
	            public void onErrorResponse(VolleyError error) {
					// Only a first 401 is retried, once. Other failures leave the events in the
					// database for a later call.
					if (!retried && error.networkResponse != null) {
						if (error.networkResponse.statusCode == 401) {
							Log.v(TAG,"CE FAILED Coupon metrics log unauthorized");
							retried = true;
							mOnyxWebService.postEventsLog(
									gson.toJson(eventsLog), eventsLogListener,
									this, true);
						}
					}
					mOnyxService.onErrorResponse(error);
	            }
	        } , false);
    	}
    }

    /**
     * Fetch coupons for the beacons identified in the proximity.
     * If one coupon fetch request is processed another is taken on the list with the beacons detected while the process was running
     * @param beacons the beacons for which is searched the matching coupons on server
     */
	public void fetchCoupons(final ArrayList<IBeacon> beacons) {

		final ArrayList<IBeacon> beaconsList = new ArrayList<IBeacon>();

		// While a request is in flight, new beacons are only queued, deduplicated by equals. They
		// are sent along with the next call that has a non-empty list; nothing sends the queue on
		// its own.
		if( mIsCouponRequestGoing ){

			for( IBeacon beacon : beacons){
				if( !mRequestBeaconQueue.contains(beacon) ){
					mRequestBeaconQueue.add(beacon);
				}
			}
			return;

		}else if( beacons == null || beacons.size() == 0 ){
				return;
		}else{
				
			// Queued beacons go first, then the new ones not already present. The queue is cleared
			// only once it has been merged into this request.
			beaconsList.addAll(mRequestBeaconQueue);
					
			for( IBeacon beacon : beacons){
				if( !beaconsList.contains(beacon) ){
					beaconsList.add(beacon);
				}
			}
			mRequestBeaconQueue.clear();

			
		}
		// Cleared again by both the response listener and the error listener (not while a 401 is
		// retried).
		mIsCouponRequestGoing = true;
		mOnyxWebService.getCouponsForBeacons(beaconsList, couponsForBeaconsListener, new Response.ErrorListener() {
            private boolean retried;

            @Override
            public void onErrorResponse(VolleyError error) {
            	if (!retried && error.networkResponse != null) {
					if (error.networkResponse.statusCode == 401) {
						retried = true;
						mOnyxWebService.getCouponsForBeacons(beaconsList, couponsForBeaconsListener, this, true);
						return;
					}
				}
            	mIsCouponRequestGoing = false;

				mOnyxService.onErrorResponse(error);
            }
        } , false);
		
	}

	private Response.Listener<ContentResponse> couponsForBeaconsListener = new Response.Listener<ContentResponse>() {

		@Override
		public void onResponse(ContentResponse response) {
			// Cleared first, so a fetchCoupons call from within this handling can start a new
			// request.
			mIsCouponRequestGoing = false;

			ArrayList<Coupon> coupons = new ArrayList<Coupon>();

			// A null response still reaches addCoupons with an empty list, which still purges
			// expired coupons and stores the map.
			if (response != null) {
				IBeaconInfo beaconInfo;
				for (CouponsForBeacon contentForBeacon : response.beacons) {
					coupons.addAll(contentForBeacon.content);

					beaconInfo = mOnyxService.getBeaconInfo(
							contentForBeacon.beacon.major,
							contentForBeacon.beacon.minor);

					// Beacon settings and triggers are applied only for beacons known to the
					// service. Their coupons are added in any case.
					if (beaconInfo != null) {
						beaconInfo.setDelay(contentForBeacon.beacon.delay);
						beaconInfo.setRange(contentForBeacon.beacon.range);
						beaconInfo.setTags(contentForBeacon.beacon.tags);
						beaconInfo.setRealtime(contentForBeacon.beacon.realtime);
						beaconInfo.setMajor(contentForBeacon.beacon.major);
						beaconInfo.setMinor(contentForBeacon.beacon.minor);
						beaconInfo.setGetInfo(contentForBeacon.beacon.getInfo);

						mAnalyticsManager.setTagsForBeaconTimings(
								contentForBeacon.beacon.major,
								contentForBeacon.beacon.minor,
								contentForBeacon.beacon.tags, beaconInfo
										.getRegion().getUniqueId());

						addTriggers(contentForBeacon.triggers); 
						
						Log.v(TAG, "CHR Read info for beacon "+beaconInfo.getBeacon().getMinor()+" status "+beaconInfo.getGetInfo() + " date= "+new Date().toString());
						
						if( contentForBeacon.beacon.major==213 && contentForBeacon.beacon.minor==1338 ){
							System.out.println("CHR Read info for beacon "+beaconInfo.getBeacon().getMinor()+" status "+beaconInfo.getGetInfo() + " date= "+new Date().toString());
						}
						
						// Characteristics are read only when the server response set getInfo for
						// this beacon.
						if( beaconInfo.getGetInfo() ){
							mBleManager.readCharacteristicsForDevice(beaconInfo.getBeacon(), beaconInfo);
						}
					}
				}
			}
			addCoupons(coupons);
		}
	};


}
