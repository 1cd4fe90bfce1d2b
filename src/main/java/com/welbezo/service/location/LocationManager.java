/*
 * Keeps one shared instance that drives a Google Play Services location client for two features,
 * location tracking and geofencing, and each feature connects that same client when turned on and
 * disconnects it when turned off. Once the client is connected, fused location updates flow into
 * onLocationChanged. That method keeps a coarse current position for tracking. On the first fix
 * with geofencing on, it also asks the server for nearby geofences and registers a large exit
 * geofence around that fix. Beacons seen per region are reported to the server only the first time
 * each appears, and failed posts are saved in a local database for a later resend. A broadcast
 * receiver handed out to callers turns geofence enter events into server posts and restarts the
 * geofence setup when the large geofence is left.
 */
package com.welbezo.service.location;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welbezo.activity.LocationActivity;
import com.welbezo.model.server.BeaconsLocationResponse;
import com.welbezo.model.web.GeofenceInfo;
import com.welbezo.model.web.GeofenceInfoResponse;
import com.welbezo.model.web.NearbyGeofencesResponse;
import com.welbezo.model.web.OBLocation;
import com.welbezo.model.web.WelbeZo;
import com.welbezo.model.web.OnyxGeofence;
import com.welbezo.service.SyviBex;
import com.welbezo.service.api.WelbeZoWebService;
import com.welbezo.service.db.BeaconsDb;
import com.welbezo.utilities.Utilities;
import com.syvibex.IBeacon;
import com.syvibex.Region;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Implements every callback interface itself, so the same object is passed as the connection,
 * failure, location and geofence-result listener.
 */
public class LocationManager implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener, ResultCallback<Status> {


    private final static String TAG = "LocationManager";

    private LocationRequest mLocationRequest;

    /**
     * Set on the first getInstance call and never cleared, so every later call returns this same
     * object.
     */
    private static LocationManager sInstance;

    private Context mContext;

    private GoogleApiClient mGoogleApiClient;

    private Location mCurrentLocation;

    /**
     * Only read in onConnectionFailed; while it is true no error screen is started.
     */
    private boolean mResolvingError = false;

    /**
     * Distance in meters, as measured by Location.distanceTo, that a new fix must exceed before it
     * replaces mCurrentLocation.
     */
    private float AREA_TRESHOLD = 50;

    /**
     * For each region, the beacons already reported to the server; a beacon in this list is
     * skipped by lastSeenBeacons until the map is cleared.
     */
    private HashMap<Region, ArrayList<IBeacon>> beaconsMap = new HashMap<Region, ArrayList<IBeacon>>();

    /**
     * Priority passed to createLocationRequest each time updates are requested, both on connect
     * and after leaving the large geofence.
     */
    private int mPriority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;

    private boolean mLocationTrackingEnabled = false;

    /**
     * True once the large geofence has been registered for the current position; it stops
     * onLocationChanged from registering again and is reset only when the large geofence is
     * exited.
     */
    private boolean mGeofencingSetup = false;

    private boolean mGeofencingEnabled = false;

    /**
     * Set by onConnected and cleared by disconnectGoogleApiClient; the geofence receiver uses it
     * to choose between requesting updates directly and reconnecting first.
     */
    private boolean mPlayServicesConnected = false;

    /**
     * Field initializers such as mLog and gson run before this body, so the debug call here
     * already has a logger. The client is built but not connected; connecting waits for one of the
     * enable setters.
     */
    private LocationManager(Context context, WelbeZoWebService welbeZoWebService, SyviBex syviBex) {
        this.mContext = context;
        this.mLocationListener = this;
        this.mWelbeZoWebService = welbeZoWebService;
        this.mSyviBex = syviBex;
        mBeaconsDb = new BeaconsDb(mContext);
        mLog.debug("Init Location Manager");
        buildGoogleApiClient();
    }

    /**
     * The arguments are used only on the first call; later calls return the existing instance and
     * ignore whatever context and services they pass.
     */
    public static LocationManager getInstance(Context context, WelbeZoWebService welbeZoWebService, SyviBex syviBex) {
        if (sInstance != null) {
            return sInstance;
        } else {
            sInstance = new LocationManager(context, welbeZoWebService, syviBex);
            return sInstance;
        }
    }

    /**
     * Registers this object for both connection callbacks, so onConnected and onConnectionFailed
     * receive this client's outcomes.
     */
    protected synchronized void buildGoogleApiClient() {
        mLog.debug("Build Google Play Client");
        mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Enables or disables geofencing by connecting or disconnecting the Google Play Services client.
     */
    public void setGeofencingEnabled(Boolean enable) {
        // The Boolean is unboxed here, so a null argument throws NullPointerException. Tracking
        // uses the same client, so disconnecting here also stops the updates that tracking
        // receives.
        mGeofencingEnabled = enable;
        mLog.debug("GEO Geofencing enabled " + enable);
        if (mGeofencingEnabled) {
            connectGoogleApiClient();
        } else {
            disconnectGoogleApiClient();
        }
    }

    /**
     * Uses the same shared client as setGeofencingEnabled, so turning either feature off
     * disconnects it for both.
     */
    public void setLocationTrackingEnabled(Boolean enabled) {
        this.mLocationTrackingEnabled = enabled;
        mLog.debug("Location tracking enabled " + mLocationTrackingEnabled);
        if (mLocationTrackingEnabled) {
            connectGoogleApiClient();
        } else {
            disconnectGoogleApiClient();
        }
    }

    /**
     * Only runs while tracking is on. Each beacon not yet in the region's stored list is wrapped
     * with the region id and the current location, and all of them are sent in one batch. For
     * example, with [A] stored and [A, B] seen, only B is posted and the stored list becomes [A,
     * B].
     */
    public void lastSeenBeacons(final List<IBeacon> lastSeenBeacons, final Region region) {
        if (mLocationTrackingEnabled) {
            /* Get Beacons that have been stored for specific region */
            ArrayList<IBeacon> beacons;
            if (beaconsMap.containsKey(region))
                beacons = beaconsMap.get(region);
            else
                beacons = new ArrayList<IBeacon>();
            ArrayList<WelbeZo> newBeacons = new ArrayList<WelbeZo>();

            // Matching goes through List.contains, so it depends on how IBeacon defines equality;
            // a beacon repeated within lastSeenBeacons is sent once because it is stored on its
            // first pass.
            for (IBeacon beacon : lastSeenBeacons) {
                if (!beacons.contains(beacon)) {

                    /* Transform device location to Web service object */
                    Location currentLocation = getCurrentLocation();
                    OBLocation obCurrentLocation = new OBLocation();
                    if (currentLocation != null) {
                        obCurrentLocation.lat = currentLocation.getLatitude();
                        obCurrentLocation.lng = currentLocation.getLongitude();
                        obCurrentLocation.accuracy = currentLocation.getAccuracy();
                        obCurrentLocation.altitude = currentLocation.getAltitude();
                        obCurrentLocation.speed = currentLocation.getSpeed();
                        obCurrentLocation.provider = currentLocation.getProvider();
                    }
                    /* Transform region and beacon information to Web service object */
                    WelbeZo welbeZo = new WelbeZo();
                    // The uuid field takes the region's unique id, not a value read from the
                    // beacon.
                    welbeZo.uuid = region.getUniqueId();
                    welbeZo.major = beacon.getMajor();
                    welbeZo.minor = beacon.getMinor();
                    welbeZo.rssi = beacon.getRssi();
                    welbeZo.distance = beacon.getAccuracy();
                    welbeZo.proximity = beacon.getProximity();
                    welbeZo.location = obCurrentLocation;
                    newBeacons.add(welbeZo);
                    /* Add beacon to the stored beacons */
                    beacons.add(beacon);
                }
            }
            /* Store new nearby beacons */
            beaconsMap.put(region, beacons);
            // No request is made when every seen beacon was already known, including when the
            // input list is empty.
            if (newBeacons.size() > 0) {
                sendLocationInformationToServer(newBeacons);
                mLog.debug("Number of new nearby beacons found is " + gson.toJson(newBeacons));
            }
        }
    }

    /**
     * Creates a location request object and sets the priority, interval and fastest interval.
     */
    protected void createLocationRequest(int priority) {
        // Interval and fastest interval are both 2000 ms, so updates are asked for about every two
        // seconds.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(2000);
        mLocationRequest.setFastestInterval(2000);
        mLocationRequest.setPriority(priority);
    }

    /**
     * Connect google play service client
     */
    public void connectGoogleApiClient() {
        mGoogleApiClient.connect();
    }

    /**
     * Disconnect google play service client
     */
    public void disconnectGoogleApiClient() {
        mGoogleApiClient.disconnect();
        // Cleared here so the geofence receiver reconnects instead of requesting updates on a
        // disconnected client.
        mPlayServicesConnected = false;
    }

    /**
     * Runs when a GoogleApiClient object successfully connects.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        mLog.debug("GEO Google Play Services Location connected");
        // A fresh request is built on each connect, so updates resume with mPriority after every
        // reconnect, and this object receives them in onLocationChanged.
        mPlayServicesConnected = true;
        createLocationRequest(mPriority);
        LocationServices.FusedLocationApi.requestLocationUpdates(
                mGoogleApiClient, mLocationRequest, this);
    }


    /**
     * The same component, request code 0 and FLAG_UPDATE_CURRENT on every call give back a
     * matching PendingIntent, which lets removeGeofences find what addGeofences registered with
     * it.
     */
    private PendingIntent getGeofencePendingIntent() {
        Intent intent = new Intent(mContext, GeofenceTransitionIntentService.class);
        return PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Callback called when connected GoogleApiClient is temporarily disconnected
     */
    @Override
    public void onConnectionSuspended(int cause) {
    }

    /**
     * Callback called when GoogleApiClient to location services failed.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        mLog.debug("Connection to Google Play Services Location service failed " + result.getErrorCode() + " Has Resolution " + result.hasResolution());
        // No screen is shown when the result has a resolution or its code is anything other than
        // service missing, update required or disabled; those cases are only logged.
        if (!mResolvingError) {
            if (!result.hasResolution() && (result.getErrorCode() == ConnectionResult.SERVICE_MISSING || result.getErrorCode() == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED || result.getErrorCode() == ConnectionResult.SERVICE_DISABLED)) {
                Intent errorIntent = new Intent(mContext, LocationActivity.class);
                errorIntent.putExtra("ERROR_CODE", result.getErrorCode());
                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a context that is
                // not an activity; the error code travels in the ERROR_CODE extra.
                errorIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(errorIntent);
            }
        }
    }

    /**
     * Setup location client listener
     * -----------------------------------------------------------------------------------------------------
     */
    private LocationListener mLocationListener;

    /**
     * Runs when the location of the device changes
     */
    @Override
    public void onLocationChanged(Location location) {
        mLog.debug("GEO Found location " + gson.toJson(location) + " is geofencing enabled " + mGeofencingEnabled);
        System.out.println("GEO Found location " + gson.toJson(location) + " is geofencing enabled " + mGeofencingEnabled);
        // Example: with a stored fix, a new one 30 m away is ignored and one 80 m away replaces
        // it, since only distances above 50 m count.
        if (mLocationTrackingEnabled) {
            if (mCurrentLocation == null)
                mCurrentLocation = location;
            else if (mCurrentLocation.distanceTo(location) > AREA_TRESHOLD) {
                mCurrentLocation = location;
            }
        }
        if (mGeofencingEnabled) {
            // Only the first fix after a reset of the setup flag builds the geofences; later fixes
            // skip this block until the large geofence is exited.
            if (!mGeofencingSetup) {
                mLog.debug("GEO Current location received " + gson.toJson(location));
                System.out.println("GEO Current location received " + gson.toJson(location));
                if (location != null) {
                    registerLargeGeofence(location);
                    // With tracking off, one fix is all geofencing needs, so updates are stopped;
                    // with tracking on, they keep feeding mCurrentLocation.
                    if (!mLocationTrackingEnabled) {
                        LocationServices.FusedLocationApi.removeLocationUpdates(
                                mGoogleApiClient, this);
                    }
                    // Set only when a non-null fix was used, so a null location leaves the setup
                    // pending for the next update.
                    mGeofencingSetup = true;
                }
            }
        }
    }

    private String LARGE_GEOFENCE_ID = "large_geofence";

    /**
     * Radius in meters, so the exit geofence spans 50 km around the fix.
     */
    private int LARGE_GEOFENCE_RADIUS = 50000;

    /**
     * Sends the fix to the server as a JSON object with lat and lng keys to fetch nearby
     * geofences. It then replaces every geofence tied to the shared PendingIntent with one
     * exit-only geofence centred on the fix. The server reply arrives through
     * queryNearbyGeofences, which registers the small geofences separately.
     */
    private void registerLargeGeofence(Location location) {
        System.out.println("GEO Location is different from null");
        mLog.debug("GEO Location is different from null. Create the big geofence.");

        HashMap<String, Double> currentLocation = new HashMap<String, Double>();
        currentLocation.put("lat", location.getLatitude());
        currentLocation.put("lng", location.getLongitude());
        queryNearbyGeofences(gson.toJson(currentLocation));

        //Remove existing geofences
        LocationServices.GeofencingApi.removeGeofences(mGoogleApiClient, getGeofencePendingIntent());

        // The exit transition is what lets the receiver rebuild the geofences once the device
        // moves farther than the radius.
        Geofence geofence = new Geofence.Builder()
                .setRequestId(LARGE_GEOFENCE_ID)
                .setCircularRegion(location.getLatitude(), location.getLongitude(), LARGE_GEOFENCE_RADIUS)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .build();
        ArrayList<Geofence> geofenceList = new ArrayList<Geofence>();
        geofenceList.add(geofence);
        // The status of this registration is delivered to onResult of this object.
        LocationServices.GeofencingApi.addGeofences(mGoogleApiClient, geofenceList, getGeofencePendingIntent()).setResultCallback(this);
    }

    /**
     * Each server geofence is added in its own addGeofences call with an enter-only transition,
     * and its id, as a string, becomes the request id that enter events later report. A null list
     * throws at the size call.
     */
    private void registerGeofences(ArrayList<OnyxGeofence> geofenceList) {
        mLog.debug("GEO Register small geofences " + geofenceList.size());
        System.out.println("GEO Register geofences " + geofenceList.size());
        for (OnyxGeofence onyxGeofence : geofenceList) {
            ArrayList<Geofence> geofenceListToRegister = new ArrayList<Geofence>();
            Geofence geofence = new Geofence.Builder()
                    .setRequestId(String.valueOf(onyxGeofence.id))
                    .setCircularRegion(onyxGeofence.lat, onyxGeofence.lng, onyxGeofence.radius)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .build();
            geofenceListToRegister.add(geofence);
            LocationServices.GeofencingApi.addGeofences(mGoogleApiClient, geofenceListToRegister, getGeofencePendingIntent());
        }
    }

    /**
     * Reset all stored beacons when a region is left or disconnects
     */
    public void clearRegionData(Region region) {
        // Clears every region's list, not only the given one, so all beacons count as new on the
        // next lastSeenBeacons call.
        beaconsMap.clear();
    }

    /**
     * Reset stored values on beacon service destroy
     */
    public void clearAllData() {
        beaconsMap.clear();
    }

    /**
     * Return current location
     */
    public Location getCurrentLocation() {
        // Returns the last fix kept under the 50 m rule; it stays null until tracking has received
        // a first update.
        return mCurrentLocation;
    }

    /**
     * Logger
     */
    private Logger mLog = Logger.getLogger(TAG);

    /**
     * Serialization and deserialization class between objects and JSON
     */
    private Gson gson = new Gson();

    private String BEACONS_LOCATION_INFORMATION_SENT = "Location data sent to Onyx CMS";

    /**
     * This object is used to store and retrieve nearby beacons if sending data to server failed.
     */
    private BeaconsDb mBeaconsDb;

    /**
     * Interface to send data to Onyx CMS server
     */
    private WelbeZoWebService mWelbeZoWebService;

    /**
     * Service notified about failed geofence requests
     */
    private SyviBex mSyviBex;

    /**
     * Send the beacons information stored in the db after earlier failed requests,
     * e.g. when internet connection is available again
     */
    public void sendStoredLocationInformation() {
        // Resends everything in the database as one batch; the shared response handling then
        // deletes those entries on success.
        ArrayList<WelbeZo> storedBeacons = mBeaconsDb.getAllBeacons();
        if (storedBeacons.size() > 0) {
            sendLocationInformationToServer(storedBeacons);
        }
    }

    /**
     * Send nearby beacons location information to server API
     */
    private void sendLocationInformationToServer(final ArrayList<WelbeZo> newBeacons) {
        /* Send new nearby beacon information to server */
        final Response.Listener<BeaconsLocationResponse> beaconsLocationListener =
                new Response.Listener<BeaconsLocationResponse>() {
                    @Override
                    public void onResponse(BeaconsLocationResponse response) {
                        mLog.debug("Send beacons location information to server " + gson.toJson(response));
                        // Stored copies are removed only when the server reports success. On a
                        // false result they stay in the database, and new ones are stored.
                        if (response.result) {
                            mBeaconsDb.deleteBeacons(newBeacons);
                        } else {
                            mBeaconsDb.insertBeacons(newBeacons);
                        }
                    }
                };
        // Created for each send, so retried belongs to this one request; the retry passes this
        // same listener, so a second 401 sees retried already set.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            private boolean retried;

            @Override
            public void onErrorResponse(VolleyError error) {
                // A 401 is retried once; a 401 of the retry keeps the beacons in the db as any
                // other failure does.
                if (!retried && error.networkResponse != null && error.networkResponse.statusCode == 401) {
                    retried = true;
                    mLog.debug("Send beacon location information request unauthorized");
                    mWelbeZoWebService.postBeaconsLocation(gson.toJson(newBeacons), beaconsLocationListener, this, true);
                } else {
                    mLog.debug("Send beacon location information request failed. Save beacons information in db.");
                    mBeaconsDb.insertBeacons(newBeacons);
                }
            }
        };
        // The first attempt passes false as the last argument; only the retry passes true.
        mWelbeZoWebService.postBeaconsLocation(gson.toJson(newBeacons), beaconsLocationListener, errorListener, false);
    }

    /**
     * Receives the status of the large-geofence registration; the status is not acted on.
     */
    @Override
    public void onResult(Status status) {
    }

    public void postGeofenceInfo(final String geofenceInfo) {
        System.out.println("GEO Post geofence info ");
        mLog.debug("GEO Post geofence info ");
        // This local instance comes from getInstance and serves the whole method, including the
        // retry, in place of the field.
        final WelbeZoWebService webService = WelbeZoWebService.getInstance(mContext);
        final Response.Listener<GeofenceInfoResponse> postGeofenceInfoListener = new Response.Listener<GeofenceInfoResponse>() {
            @Override
            public void onResponse(GeofenceInfoResponse response) {
                System.out.println("GEO Geofence data " + gson.toJson(response));
                mLog.debug("GEO Geofence data " + gson.toJson(response));
                // A null status in the response throws here; any value other than success is only
                // logged, and nothing is stored or resent.
                if (response.status.equals("success")) {
                    System.out.println("GEO Geofence data posted successfullly");
                    mLog.debug("GEO Geofence data posted successfullly");
                } else {
                    System.out.println("GEO Geofence data post failed");
                    mLog.debug("GEO Geofence data post failed");
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            private boolean retried;

            @Override
            public void onErrorResponse(VolleyError error) {
                System.out.println("geo error " + error);
                // A first 401 triggers one more post with true as the last argument; a 401 of that
                // post is not retried. The service is still told about every error, including the
                // 401s.
                if (!retried && error.networkResponse != null && error.networkResponse.statusCode == 401) {
                    retried = true;
                    webService.postGeofenceInfo(geofenceInfo, postGeofenceInfoListener, this, true);
                }
                mSyviBex.onErrorResponse(error);
            }
        };
        webService.postGeofenceInfo(geofenceInfo, postGeofenceInfoListener, errorListener, false);
    }

    /**
     * Ask the server for the geofences near the given location and register them
     */
    public void queryNearbyGeofences(final String location) {
        // The location argument is the JSON string built in registerLargeGeofence; small geofences
        // are registered only when the reply's status is success.
        System.out.println("GEO Query nerby geofences " + location);
        mLog.debug("GEO Query nerby geofences");
        final Response.Listener<NearbyGeofencesResponse> queryNearbyGeofencesListener = new Response.Listener<NearbyGeofencesResponse>() {
            @Override
            public void onResponse(NearbyGeofencesResponse response) {
                System.out.println("GEO Received geofences " + gson.toJson(response));
                mLog.debug("GEO Received geofences " + gson.toJson(response));
                if (response.status.equals("success")) {
                    registerGeofences(response.regions);
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            private boolean retried;

            @Override
            public void onErrorResponse(VolleyError error) {
                // networkResponse is null when no HTTP reply came back, such as on a timeout or
                // with no connection, so none is logged instead.
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "none";
                System.out.println("GEO Query nearby geofences failed " + error.getMessage() + " with status code " + statusCode);
                mLog.debug("GEO Query nearby geofences failed " + error.getMessage() + " with status code " + statusCode);
                // Retries once on 401 like postGeofenceInfo. The service is notified of the error
                // in every case.
                if (!retried && error.networkResponse != null && error.networkResponse.statusCode == 401) {
                    retried = true;
                    mWelbeZoWebService.postQueryNearbyGeofences(location, queryNearbyGeofencesListener, this, true);
                }
                mSyviBex.onErrorResponse(error);
            }
        };
        mWelbeZoWebService.postQueryNearbyGeofences(location, queryNearbyGeofencesListener, errorListener, false);
    }

    /*
     * Handles geofence transition broadcasts.
     */
    private final BroadcastReceiver geofenceEventsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            System.out.println("GEO Received intent");
            // Actions are the package name plus a geofence.transition suffix; a missing action
            // throws here.
            String action = intent.getAction();
            if (action.equals(context.getPackageName() + ".geofence.transition.enter")) {
                System.out.println("GEO Catched enter transition");
                // The GEOFENCE_LIST extra holds a JSON array of geofence request ids; when the
                // extra is absent, Gson returns null and the loop below throws.
                ArrayList<String> triggeringEnterGeofences = gson.fromJson(intent.getStringExtra(Utilities.GEOFENCE_LIST), new TypeToken<ArrayList<String>>() {
                }.getType());
                for (String geofenceId : triggeringEnterGeofences) {
                    mLog.debug("GEO ENTER Geofence area " + geofenceId);
                    GeofenceInfo geofenceInfo = Utilities.getGeofenceInfo(geofenceId);
                    // Each entered geofence is posted in its own request, with its own retry and
                    // error handling.
                    postGeofenceInfo(gson.toJson(geofenceInfo));
                }

            } else if (action.equals(context.getPackageName() + ".geofence.transition.exit")) {
                System.out.println("GEO Catched exit transition");
                ArrayList<String> triggeringExitGeofences = gson.fromJson(intent.getStringExtra(Utilities.GEOFENCE_LIST), new TypeToken<ArrayList<String>>() {
                }.getType());
                for (String geofenceId : triggeringExitGeofences) {
                    // Only the large geofence matters on exit; the ids of other geofences are
                    // ignored.
                    if (geofenceId.equals(LARGE_GEOFENCE_ID)) {
                        mLog.debug("GEO Exist LARGE GEOFENCE");
                        // Clearing the flag makes the next fix in onLocationChanged query the
                        // server again and recentre the large geofence.
                        mGeofencingSetup = false;
                        if (mPlayServicesConnected) {
                            createLocationRequest(mPriority);
                            LocationServices.FusedLocationApi.requestLocationUpdates(
                                    mGoogleApiClient, mLocationRequest, mLocationListener);
                        } else {
                            // When the client is disconnected, onConnected requests the updates
                            // once the connection succeeds.
                            connectGoogleApiClient();
                        }
                    }
                }

            } else if (action.equals(context.getPackageName() + ".geofence.transition.dwell")) {
                System.out.println("GEO Catched dwell transition");
                ArrayList<Geofence> triggeringGeofence = gson.fromJson(intent.getStringExtra(Utilities.GEOFENCE_LIST), new TypeToken<ArrayList<Geofence>>() {
                }.getType());
            }
        }
    };

    /**
     * Return BroadCast Receiver for monitoring geofence events
     *
     * @return BroadCast Receiver
     */
    public BroadcastReceiver getGeofenceEventsReceiver() {
        // Not registered by this class; the caller has to register it for the transition actions
        // built from its package name, or no enter and exit events arrive.
        return geofenceEventsReceiver;
    }

}
