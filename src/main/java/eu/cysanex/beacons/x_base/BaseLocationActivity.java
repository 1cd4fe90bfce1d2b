/*
 * Shows a Google map in an activity, centres it once on the device's first location fix and lets a
 * tap move a single location marker. onCreate sets the layout and then runs linkUI, init, setData
 * and setActions in that order. init swaps a new SupportMapFragment into R.id.map and posts
 * mapRunnable, which polls until the fragment yields a GoogleMap and then may call setMap. setMap
 * wires the click and my-location listeners, which share locationMarker so that each replaces the
 * marker the other placed. Subclasses supply the layout and the three empty hooks.
 */
package eu.cysanex.beacons.x_base;

import android.app.Dialog;
import android.app.FragmentManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import eu.cysanex.beacons.R;
import eu.cysanex.beacons.utils.ConnectionDetector;

public abstract class BaseLocationActivity extends FragmentActivity {

	/*******************************************************************
	 * Constants
	 *******************************************************************/

	public static final String TAG = "debug";
	/**
	 * Zoom used when the camera moves to the first location fix in setMap.
	 */
	public static final int MAP_LOCATION_ZOOM_LEVEL = 13;
	//zoom factor at city level
	public static final int MAP_CITY_ZOOM_LEVEL = 10;
	public static final int MAP_STREET_ZOOM_LEVEL = 17;

	
	/**
	 * Latitude and longitude of the first location fix, narrowed from double to float, so some
	 * precision is lost.
	 */
	private float myLat;
	private float myLng;
	/**
	 * Coordinates of the most recent map tap, also kept as float.
	 */
	private float newMyLat;
	private float newMyLng;
	/*******************************************************************
	 * Fields & Members
	 *******************************************************************/

	protected ViewHolder views; // links to layout views

	public LatLng currentLocation;

	protected FragmentManager fragmentManager;

	/**
	 * Set once the first fix has moved the camera, so later fixes leave camera and marker alone.
	 */
	private boolean movedToCurrentLocation = false;

	private GoogleMap map;
	private ConnectionDetector connectionDetector;
	// Map runnable variables
	private Handler mapHandler = new Handler();
	private SupportMapFragment mapFragment;
	private Marker locationMarker;

	/*******************************************************************
	 * Constructors & Bootstrap methods
	 *******************************************************************/

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.fragmentManager = this.getFragmentManager();

		// A subclass returning -1 skips the layout here; linkUI still runs against whatever the
		// window's content view holds.
		if (this.getLayoutResId() != -1) {
			this.setContentView(this.getLayoutResId());

		}
		// Views are bound before the hooks run, so overrides of init, setData and setActions can
		// use views.
		this.linkUI();
		this.init();
		this.setData();
		this.setActions();

	}

	protected int getLayoutResId() {

		return R.layout.location_activity;

	}

	/**
	 * Retrieves layout view handlers
	 */
	protected void linkUI() {
		// android.R.id.content is the window's content root, so the holder covers the whole
		// inflated layout.
		this.views = new ViewHolder(this.findViewById(android.R.id.content));
	}

	/**
	 * Initializes views (gets data from previous/parent activity, sets
	 * listeners) Should be overridden.
	 */
	protected void init() {
		connectionDetector = new ConnectionDetector(this);
		this.mapFragment = SupportMapFragment.newInstance();
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.map, this.mapFragment);
		fragmentTransaction.commit();
		// The transaction commits asynchronously, so getMap on the fresh fragment can still return
		// null here; mapRunnable covers that by polling, first after 400 ms.
		this.map = mapFragment.getMap();
		// start runnable for mapview loading

		this.mapHandler.postDelayed(this.mapRunnable, 400);


	}

	/**
	 * Sets data to views. Should be overridden.
	 */
	protected void setData() {
	}

	/**
	 * Sets views listeners. Should be overridden.
	 */
	protected void setActions() {
	}

	/**
	 * Rebinds views whenever a layout is set by View; the int form used in onCreate is not
	 * overridden, which is why onCreate calls linkUI itself.
	 */
	public void setContentView(View layout) {
		super.setContentView(layout);

		this.linkUI();
	}

	@Override
	protected void onDestroy() {
		// A map that never became available would keep mapRunnable polling.
		this.mapHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * ********************************************************** Map runnable **********************************************************
	 */

	/*
	 * This handler is to check map loading
	 */
	private Runnable mapRunnable = new Runnable() {

		public void run() {

			if (mapFragment != null) {


				map = mapFragment.getMap();

				if (map != null) {
					// setMap runs only when this check returns false; whatever it returns, pending
					// callbacks are removed next and polling stops.
					if(!connectionDetector.checkInternetConnectionAndDisplayDialog())
				setMap();
				
					// remove previous runnables if any
					mapHandler.removeCallbacksAndMessages(null);

				} else {
					// Map not ready yet: try again in 500 ms, until a map appears or onDestroy
					// clears the handler.
					mapHandler.postDelayed(this, 500);
				}

			}

		}
	};

	private void setMap() {
	

		if (map != null) {

			// Without usable Google Play services no listener is set and the error dialog is shown
			// with request code 10.
			int isAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
			if (isAvailable != ConnectionResult.SUCCESS) {

				Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(isAvailable,
						BaseLocationActivity.this, 10);
				errorDialog.show();
			} else {
				map.setOnMapClickListener(mapClickListener);

				// Turns on the my-location layer, whose fixes reach the listener below.
				map.setMyLocationEnabled(true);
				map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {

					@Override
					public void onMyLocationChange(Location location) {
						// only move the camera on the first location fix
						if (!movedToCurrentLocation) {

							myLat = (float) location.getLatitude();
							myLng = (float) location.getLongitude();
							System.out.println("myLat=" + myLat + ",  myLng=" + myLng);

							// Public so subclasses can read the first fix; it stays null until
							// that fix arrives.
							currentLocation = new LatLng(location.getLatitude(), location.getLongitude());
							CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(currentLocation,
									MAP_LOCATION_ZOOM_LEVEL);
							map.animateCamera(cameraUpdate);

							movedToCurrentLocation = true;
							MarkerOptions marker = new MarkerOptions();
							marker.position(currentLocation);
							marker.title(getResources().getString(R.string.my_location));
							// Kept so a map tap can remove it, which keeps at most one location
							// marker on the map; a tap's marker placed before this fix goes.
							if (locationMarker != null) {
								locationMarker.remove();
							}
							locationMarker = map.addMarker(marker);
							locationMarker.showInfoWindow();

						}

					}
				});

			}

		}

	}


	private GoogleMap.OnMapClickListener mapClickListener = new GoogleMap.OnMapClickListener() {

		@Override
		public void onMapClick(LatLng latLng) {
			// Removes the current marker, whether the first-fix marker or an earlier tap's, so at
			// most one stays on the map.
			if (locationMarker != null) {
				locationMarker.remove();
			}
			MarkerOptions marker = new MarkerOptions();
			marker.position(latLng);
			marker.title(getResources().getString(R.string.new_my_location));
			locationMarker = map.addMarker(marker);
			locationMarker.showInfoWindow();
			if (locationMarker != null) {
				System.out.println("newMyLat=" + newMyLat + ",   newMyLng" + newMyLng);

				// Stores the tapped position, read back from the new marker, as floats.
				newMyLat = (float) locationMarker.getPosition().latitude;
				newMyLng = (float) locationMarker.getPosition().longitude;
			}

		}

	};

}
