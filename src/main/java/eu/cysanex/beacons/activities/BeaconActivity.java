/*
 * Shows the beacons ranged by the WelbeZo SDK in a list and, when the nearest one changes, pops up
 * its promotion and moves the user's marker on a route map. Ranging results reach
 * didRangeBeaconsInRegion, wait 2000 ms, are filtered by accuracy and are sorted into listBeacons,
 * the same list the adapter draws. showPromo(list) then decides whether enough time has passed to
 * switch promotions and calls showPromo() to find the matching BeaconFilter stored by Dao.
 * Category and promotion overlays sit on top of the route fragment, and currentFragment and two
 * loaded flags are kept in step by the click handlers and onBackPressed.
 */
package eu.cysanex.beacons.activities;

import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.Toast;

import com.welbezo.WelbeZoApplication;
import com.welbezo.WelbeZoManager;
import com.welbezo.WelbeZoSDKListener;
import com.welbezo.model.Tag;
import com.welbezo.model.web.Coupon;
import com.welbezo.service.api.oauth.AuthenticationMode;
import com.syvibex.IBeacon;

import eu.cysanex.beacons.R;
import eu.cysanex.beacons.adapters.BeaconAdapter;
import eu.cysanex.beacons.beaconsUtils.ContentReceiver;
import eu.cysanex.beacons.dao.Dao;
import eu.cysanex.beacons.dialogs.SmallBeaconDialog;
import eu.cysanex.beacons.fragments.ChosenCategoriesFragment;
import eu.cysanex.beacons.fragments.PromotionsFragment;
import eu.cysanex.beacons.fragments.RouteFragment;
import eu.cysanex.beacons.holders.BeaconFilter;
import eu.cysanex.beacons.holders.FirstBeacon;
import eu.cysanex.beacons.utils.IBeaconComparatorByAccuracy;
import eu.cysanex.beacons.x_base.BaseActivityFragments;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BeaconActivity extends BaseActivityFragments implements WelbeZoSDKListener {

	
	/**
	 * Backing list handed to BeaconAdapter in init; it is cleared and refilled in place, never
	 * replaced, so the adapter keeps seeing the current beacons.
	 */
	private ArrayList<IBeacon> listBeacons;		   
	private ListView list_beacons;
	private BeaconAdapter beaconAdapter;

	private WelbeZoManager mManager;
    private ContentReceiver mContentReceiver;
    private String CONTENT_INTENT_FILTER;
    
    private SmallBeaconDialog smallBeaconDialog;
    
    private ChosenCategoriesFragment chosenCategoriesFragment;
    private PromotionsFragment promotionsFragment;
    private boolean chosenCategoriesFragmentLoaded;
    private boolean promotionsFragmentLoaded;
	private Dao dao;
	/**
	 * Set by showPromo(list) when at least INTERVAL_CHANGE_PROMO has passed since firstBeacon's
	 * time stamp; while it is false, didRangeBeaconsInRegion rebuilds firstBeacon with the current
	 * time on each pass.
	 */
	private boolean auTrecutsec=false;
    /**
     * Guards onPause so unregisterReceiver is called only after a registration.
     */
    private boolean receiverRegistered = false;
    
    private CurrentFragment currentFragment;
    
    private FirstBeacon firstBeacon;
    public static final long  INTERVAL_CHANGE_PROMO= 7000;//milisecunde dupa care se poate schimba promotia afisata
    public static final String EXTRA_COUPONS = "coupons";
	private RouteFragment routeFragment;
	/**
	 * Minor and major of the beacon whose promotion is shown; both stay null until the first
	 * non-empty ranging result.
	 */
	private Integer firstMinor;
	private Integer firstMajor;
	/**
	 * Time of the last promotion switch, compared with INTERVAL_CHANGE_PROMO in showPromo(list).
	 */
	private long timeStampChange;
    public boolean emptyMaps=false;
    private int countChangePromo=0;
    

	@Override
	protected int getLayoutResId() {
		
		return R.layout.beacon_activity;
	}
	
	
	
	@Override
	protected void linkUI() {
		super.linkUI();
		list_beacons = (ListView) views.get(R.id.list_beacons);
		chosenCategoriesFragment = new ChosenCategoriesFragment();
		
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only the landscape and portrait cases change visibility; any other orientation value
		// leaves the navigation and buttons as they were.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			views.get(R.id.fr_nav).setVisibility(View.GONE);
			views.get(R.id.lin_lay_btns).setVisibility(View.GONE);
			}

			else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			views.get(R.id.fr_nav).setVisibility(View.VISIBLE);
			views.get(R.id.lin_lay_btns).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		System.out.println("onResume BeaconActivity");

		mContentReceiver = ContentReceiver.getInstance();

		// set WelbeZoListener to this activity.
		mContentReceiver.setWelbeZoSDKListener(this);

		// for broadcast
		CONTENT_INTENT_FILTER = getPackageName() + ".content";
		receiverRegistered = true;
        // Foreground mode is switched on while the screen is visible and off again in onPause,
        // which relies on mManager being set here.
        mManager = WelbeZoApplication.getWelbeZoManager(this);
        mManager.setForegroundMode(true);

		registerReceiver(mContentReceiver, new IntentFilter(
				CONTENT_INTENT_FILTER));
		receiverRegistered = true;
        
	}

	@Override
	protected void onPause() {
		System.out.println("onPause");
		super.onPause();
		if (receiverRegistered) {
			unregisterReceiver(mContentReceiver);
			receiverRegistered = false;
		}
		
		mManager.setForegroundMode(false);

	}



	@Override
	protected void init() {
		super.init();
		System.out.println("init");
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); /* used to stay screen ON  */
		Dao.getInstance(BeaconActivity.this).readBeaconsFilter();
		
		dao = new Dao(this);
		Bundle bundle = getIntent().getExtras();
		// emptyMaps stays false unless the starting intent carries the
		// CategoriiActivity.EMPTY_MAPS extra.
		if( bundle != null && bundle.containsKey( CategoriiActivity.EMPTY_MAPS ) ) {
			emptyMaps = bundle.getBoolean( CategoriiActivity.EMPTY_MAPS, false );
		}
		
		listBeacons = new ArrayList<IBeacon>();
		beaconAdapter = new BeaconAdapter(this, listBeacons);
		list_beacons.setAdapter(beaconAdapter);
		
		
		
		mContentReceiver = ContentReceiver.getInstance();
		CONTENT_INTENT_FILTER = getPackageName() + ".content";
        
        registerReceiver(mContentReceiver, new IntentFilter(CONTENT_INTENT_FILTER));
        receiverRegistered = true;
        
        // Get the global Instance.
		mManager = WelbeZoApplication.getWelbeZoManager(this);
		
		// Coupon, scan, geofencing and authentication settings are applied only when Bluetooth is
		// available; otherwise the manager is asked to enable Bluetooth and none of these settings
		// are made in this call.
		if(mManager.isBluetoothAvailable()){
    		// Set true if you need the coupons when found the beacon.
    		mManager.setCouponEnabled(true);
    		
    		// Set true if you need the coupons from server.
    		mManager.setAPIContentEnabled(true);
    		
    		// Pause between background scans
    		mManager.setBackgroundBetweenScanPeriod(10000);
       		
    		mManager.enableGeofencing(true);
    		
    		mManager.setAuthenticationMode(AuthenticationMode.CLIENT_SECRET_BASED, null);
    		
    	}else{
    		mManager.enableBluetooth();
    	}
		
		routeFragment = new RouteFragment();
		// The route fragment is the base layer; the category and promotion fragments are added on
		// top of it by the click handlers.
		setFragment(routeFragment);
		
		// currentFragment records the overlay on top. onBackPressed uses it to decide which
		// loaded flag to clear.
		currentFragment = CurrentFragment.RouteFragment;
		chosenCategoriesFragmentLoaded = false;
		promotionsFragmentLoaded = false;
	}

	@Override
	protected void setActions() {
		super.setActions();

		views.get(R.id.smart_shopping_settings).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						{
							// Hides the fragment area and shows the beacon list instead; no loaded
							// flag or currentFragment is changed.
							views.get(R.id.fragment_container).setVisibility(View.GONE);
							views.get(R.id.list_beacons).setVisibility(View.VISIBLE);
						}
					}
		});
		
		views.get(R.id.txt_category).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// A first tap adds a fresh categories overlay. Later taps act only when
						// promotions is on top: onBackPressed pops it, and because categories is
						// still loaded, currentFragment becomes CategoriesFragment.
						if(!chosenCategoriesFragmentLoaded){
							chosenCategoriesFragment = new ChosenCategoriesFragment();
							addFragment(chosenCategoriesFragment);
							chosenCategoriesFragmentLoaded = true;
							currentFragment = CurrentFragment.CategoriesFragment;
						}else{
							if( currentFragment == CurrentFragment.PromotionsFragment ){
								onBackPressed();
							}
						}
					}
		});
		views.get(R.id.txt_promotions).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// Mirrors the category handler: a first tap adds promotions, and a later
						// tap while categories is on top pops that overlay, leaving the promotions
						// overlay below it on top again.
						if(!promotionsFragmentLoaded){
							promotionsFragment = new PromotionsFragment();
							addFragment(promotionsFragment);
							promotionsFragmentLoaded = true;
							currentFragment = CurrentFragment.PromotionsFragment;
						}else{
							if( currentFragment == CurrentFragment.CategoriesFragment ){
								onBackPressed();
							}
						}
					}
		});
		
		
	}

	/**
	 * The back stack is popped first. Then only the loaded flag of the fragment recorded in
	 * currentFragment is cleared, and currentFragment becomes the overlay left on top.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		if( currentFragment == CurrentFragment.CategoriesFragment ){
			chosenCategoriesFragmentLoaded = false;
		}
		if( currentFragment == CurrentFragment.PromotionsFragment ){
			promotionsFragmentLoaded = false;
		}
		// Example: promotions is added, then categories on top; back clears
		// chosenCategoriesFragmentLoaded, and the still true promotionsFragmentLoaded makes
		// PromotionsFragment current.
		currentFragment = promotionsFragmentLoaded ? CurrentFragment.PromotionsFragment : chosenCategoriesFragmentLoaded ? CurrentFragment.CategoriesFragment : CurrentFragment.RouteFragment;
		
	}

	private void showPromo( final ArrayList<IBeacon>  listBeacons ){
		// An empty list leaves every field unchanged.
		if( listBeacons.size()>0 ){
			
			// The first non-empty result only records the head beacon and the time; no dialog is
			// shown for it here.
			if(firstMinor==null && firstMajor==null ){
				firstMinor = listBeacons.get(0).getMinor();
				firstMajor = listBeacons.get(0).getMajor();
				timeStampChange =System.currentTimeMillis();
			}else{
				long dif = System.currentTimeMillis()-timeStampChange;
				System.out.println("dif="+dif); 
				System.out.println("firstMinor="+firstMinor+", firstMajor="+firstMajor);
				System.out.println("getMinor  ="+listBeacons.get(0).getMinor()+",   getMajor="+listBeacons.get(0).getMajor());
				// A different head beacon switches the promotion only after more than
				// INTERVAL_CHANGE_PROMO ms since the last switch. For example, a change 3000 ms
				// after the last one is ignored, while one at 8000 ms updates the ids and time and
				// calls showPromo().
				if(	( firstMinor != listBeacons.get(0).getMinor() ) ||
					( firstMajor != listBeacons.get(0).getMajor() ) ){
					if(dif>INTERVAL_CHANGE_PROMO){
						firstMinor = listBeacons.get(0).getMinor();
						firstMajor = listBeacons.get(0).getMajor();
						timeStampChange =System.currentTimeMillis();
						System.out.println("------------   s-a schimbat PROMO, firstMinor="+firstMinor+",  firstMajor="+firstMajor);
						showPromo();
					}
				}
				
			}
			
			
			
			if((System.currentTimeMillis()-timeStampChange)>INTERVAL_CHANGE_PROMO){
				
			}
			// Apart from the switch above, firstBeacon moves to the current head once its time
			// stamp is at least 7000 ms old, and auTrecutsec keeps the outcome for the next
			// ranging pass.
			if((System.currentTimeMillis()-firstBeacon.getTimeStamp())>=INTERVAL_CHANGE_PROMO){
				Toast.makeText(getApplicationContext(), "s-a schimbat promo", Toast.LENGTH_SHORT).show();
				firstBeacon.setiBeacon(listBeacons.get(0));
				firstBeacon.setTimeStamp(System.currentTimeMillis());
				auTrecutsec=true;
			}else{
				auTrecutsec=false;
			}
		}
	
	}


	
	/**
	 * Called by the SDK with each ranging result. The work moves to the UI thread and runs 2000 ms
	 * later through a Handler, so listBeacons and the adapter are updated on that thread.
	 */
	@Override
	public void didRangeBeaconsInRegion(final List<IBeacon> list) {
	
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new Handler().postDelayed(new Runnable() {
					public void run() {
						ArrayList<IBeacon> filteredBeacons = new ArrayList<IBeacon>();
						filteredBeacons.addAll(list);
						int count=0;
						int size = filteredBeacons.size();
						IBeacon iBeacon;
						// keep only the beacons with an accuracy between 1 and 7
						for(int i=0; i<size; i++) {
							// Each removal shifts later items left, so count is subtracted from i.
							// For example, accuracies 0.5, 3 and 9 read index 0 (removed), then 0
							// (kept), then 1 (removed), leaving only 3.
							iBeacon = filteredBeacons.get(i-count);
							if ((iBeacon.getAccuracy() >= 1.0) && (iBeacon.getAccuracy() <= 7.0)) {
							} else {
								filteredBeacons.remove(i-count);
								count++;
							}
						}
						
						// While auTrecutsec is false, firstBeacon is rebuilt with the current
						// time, first from the previous head here and then from the new unsorted
						// head below once it exists. On the very first result firstBeacon stays
						// null, so showPromo is skipped.
						if( listBeacons.size()>0 && (auTrecutsec==false)){
							firstBeacon = new FirstBeacon( listBeacons.get(0) , System.currentTimeMillis(), 0 );
						}
						listBeacons.clear();
						listBeacons.addAll(filteredBeacons);
						
						if( firstBeacon!=null &&
							listBeacons.size()>0 &&
							(auTrecutsec==false)){
							firstBeacon = new FirstBeacon( listBeacons.get(0) , System.currentTimeMillis(), 0 );
						}
						
						// Sorting happens after firstBeacon is taken, so firstBeacon can hold a
						// different beacon than the sorted head that showPromo reads.
						Collections.sort(listBeacons, new IBeaconComparatorByAccuracy());
						
						
						if( firstBeacon!=null ){
							showPromo(listBeacons);
						}
						
						// The adapter already holds listBeacons, so notifying it is enough to
						// redraw the list.
						beaconAdapter.notifyDataSetChanged();
					}
				}, 2000);
			}
		});
		
	}

	/**
	 * Required by WelbeZoSDKListener. Coupons, tags and errors are ignored here.
	 */
	@Override
	public void onCouponsReceived(List<Coupon> coupons) {
	}
	
	@Override
	public void onTagsReceived(List<Tag> tags) {
	}

	@Override
	public void onError(int errorCode, Exception e) {
	}

	
	@Override
	protected int getFragmentContainerId() {
		return R.id.fragment_container;
	}
	
	private void showPromo(){

		// Re-reads the stored filter list on each call; the last entry whose minor and major equal
		// firstMinor and firstMajor wins.
		ArrayList<BeaconFilter> listBeaconsFilter = Dao.getInstance(this).readBeaconsFilter();
		
		BeaconFilter myBeacon = null;

		// Any exception from reading, showing or writing is printed and otherwise ignored, so the
		// ranging callback carries on.
		try{
			for (BeaconFilter fB :listBeaconsFilter) {
				if (fB.getMinor() == firstMinor && fB.getMajor() == firstMajor) {
					myBeacon = fB;
				}
			}
			if( myBeacon == null ){
				System.out.println("No beacon found!");
			}else{
				System.out.println("Trebuie show la sm");
				// Any earlier small dialog and its large dialog are closed first, so only one
				// promotion dialog is up at a time.
				if(smallBeaconDialog!=null){
					smallBeaconDialog.dismiss();
					smallBeaconDialog.closeLargeDialog();
					smallBeaconDialog=null;
				}
				smallBeaconDialog = new SmallBeaconDialog(myBeacon);
				smallBeaconDialog.show(getFragmentManager() , "");
				
				// Beacon coordinates are scaled by 10 before they are passed to the route map; for
				// example, (3, 4) becomes (30, 40).
				routeFragment.updateUserLocation(myBeacon.getCoords_x()*10, myBeacon.getCoords_y()*10);
				
				
				// Adds the shown beacon to the stored promotion list once, using the list's
				// contains check, and writes the whole list back.
				ArrayList<BeaconFilter> promoCheck = Dao.getInstance(this).readBeaconsFilterPromo();
				
				
				if(!promoCheck.contains(myBeacon)){
					promoCheck.add(myBeacon);
				}
				
				Dao.getInstance(this).writeBeaconsFilterPromo(promoCheck);
			}
			
			
		}catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Which overlay onBackPressed treats as the one on top.
	 */
	private enum CurrentFragment{
		CategoriesFragment, PromotionsFragment, RouteFragment, None
	}
	
	
}
