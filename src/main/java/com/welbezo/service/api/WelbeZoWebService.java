/*
 * Wraps the platform's REST API behind one shared Volley request queue, building an authorized
 * request per endpoint and handing parsed replies to caller listeners. Each public get/post method
 * wraps its matching execute method in a Callable and passes it to the OAuth manager's
 * checkTokenAndExecuteRequest. The execute method reads the access token, builds a Gson-based
 * Volley request with a Bearer header and adds it to the queue. URLs come from composeUrl, which
 * joins a base URL, the API version and a resource path. The queue, its disk cache, the image
 * loader and the OAuth manager are created once in the private constructor and shared through
 * getInstance. The UUID request also copies its response into the queue cache under a fixed key,
 * so getCacheUuids can read it back without a network call.
 */
package com.welbezo.service.api;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.welbezo.model.analytics.RealtimeData;
import com.welbezo.model.analytics.TimingsMetrics;
import com.welbezo.model.oauth.AccessToken;
import com.welbezo.model.server.BeaconsLocationResponse;
import com.welbezo.model.server.CouponMetricsResponse;
import com.welbezo.model.server.EventLogResponse;
import com.welbezo.model.server.LogsResponse;
import com.welbezo.model.server.SysInfoResponse;
import com.welbezo.model.server.TimingsResponse;
import com.welbezo.model.server.UserMetricsResponse;
import com.welbezo.model.web.ContentResponse;
import com.welbezo.model.web.DeviceTokenResponse;
import com.welbezo.model.web.GeofenceInfoResponse;
import com.welbezo.model.web.NearbyGeofencesResponse;
import com.welbezo.model.web.TagsResponse;
import com.welbezo.model.web.Uuids;
import com.welbezo.service.api.oauth.AuthenticationMode;
import com.welbezo.service.api.oauth.OAuthManager;
import com.syvibex.IBeacon;
import com.syvibex.utils.LogUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

/**
 * Singleton: every instance field below is set in the constructor and never reassigned in this
 * class, so all callers share one queue, one bitmap cache and one token manager.
 */
public class WelbeZoWebService {
    /**
     * Placed in every URL path by composeUrl, for example "/api/v2.1.2/tags", and also handed to
     * OAuthManager.
     */
    public static final String API_VERSION = "2.1.2";
    /**
     * Only passed to OAuthManager together with API_VERSION; nothing else in this class reads it.
     */
    public static final String SDK_VERSION = "2.2";
    /**
     * Handed only to OAuthManager; composeUrl takes its own prod flag, and every call site in this
     * class passes true.
     */
    public static final boolean IS_PRODUCTION = true;

    public static final String TAG = "WelbeZoWebService";

    // Base urls
    public static final String BASE_URL = "https://connect.api-host.example";
    /**
     * Chosen by composeUrl only when its prod argument is false.
     */
    public static final String BASE_STAGING_URL = "https://staging.api-host.example";

    // Resources
    public static final String UUIDS_RESOURCE = "uuids";
    public static final String TAGS_RESOURCE = "tags";
    /**
     * The beacon filters for this resource go into a query string built in
     * executeCouponsForBeaconsRequest, not into a body.
     */
    public static final String COUPONS_FOR_BEACONS_RESOURCE = "beacons/contents";
    public static final String POST_DEVICE_INFO_URL = "locations/regions/enter";
    /**
     * This path is shared: the user profile, coupon metrics, events log and beacon timings posts
     * all reach the same URL, and what differs is the body each one sends.
     */
    public static final String POST_USER_PROFILE = "metrics";
    public static final String POST_BEACONS_LOCATION = "beacons/location-update";
    public static final String POST_COUPON_METRICS = "metrics";
    public static final String POST_DEVICE_TOKEN = "consumer/save-device-token";
    public static final String POST_CHECK_FOR_GEOFENCES = "locations/regions/check";
    public static final String POST_BEACON_METRICS = "metrics";
    public static final String POST_REALTIME_DATA = "realtime";
    public static final String POST_LOGS = "logs";
    /**
     * Base of a per-system path; executeSysInfoRequest appends "/{sysId}/info" to it.
     */
    public static final String POST_SYS_INFO = "beacons";
    /**
     * Not a URL: this is the fixed cache key under which executeBeaconUuidsRequest stores the UUID
     * response and from which getCacheUuids reads it.
     */
    public static final String GET_UUIDS = "getUuids";

    /**
     * Number of network dispatcher threads created in newRequestQueue, so at most four requests
     * are on the network at once.
     */
    public static final int THREAD_POOL_SIZE = 4;
    /**
     * Created lazily in getInstance. It holds only the application context, so it can outlive any
     * Activity.
     */
    private static WelbeZoWebService sInstance;
    private RequestQueue mRequestQueue;
    private Context mApplicationContext;
    /**
     * In-memory bitmap cache given to mImageLoader, so repeated loadImage calls for the same URL
     * can skip the network.
     */
    private BitmapLruCache mCache;
    private ImageLoader mImageLoader;

    private OAuthManager mOAuthManager;
    /**
     * The app's package name. It is sent as parameters.identifier in every body built by
     * newJsonObjectBody and is also passed to OAuthManager.
     */
    private String mIdentifier;
    /**
     * Used by the push-id and timings posts to turn maps and model objects into JSON inside
     * getBody, that is, when the request is sent.
     */
    private Gson gson = new Gson();


    /**
     * Subdirectory of the app cache directory that backs the queue's DiskBasedCache; the GET_UUIDS
     * entry is stored there too.
     */
    public static final String WELBEZO_CACHE = "onyx_cache";
    private Logger mLog = Logger.getLogger("WelbeZoWebServ");

    /**
     * Order matters here: the queue must exist before ImageLoader and OAuthManager are built,
     * because both receive it, and mIdentifier must be set before OAuthManager is given it.
     */
    private WelbeZoWebService(Context context) {
        mLog.info("Webservice initialized");
        // Only the application context is kept, so the static singleton does not hold on to the
        // caller's Activity.
        mApplicationContext = context.getApplicationContext();
        mRequestQueue = newRequestQueue(mApplicationContext);
        mIdentifier = mApplicationContext.getPackageName();
        mCache = new BitmapLruCache();
        mImageLoader = new ImageLoader(mRequestQueue, mCache);
        mOAuthManager = new OAuthManager(SDK_VERSION, API_VERSION, mIdentifier, mApplicationContext, mRequestQueue, IS_PRODUCTION);
    }

    /**
     * Builds the instance on the first call. On later calls the context argument is ignored and
     * the existing instance is returned as is.
     */
    public static WelbeZoWebService getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new WelbeZoWebService(context);
        }
        return sInstance;
    }

    /**
     * Pure pass-through: this class keeps no copy of the mode or the app token.
     */
    public void setAuthenticationMode(AuthenticationMode authenticationMode, String appToken){
        mOAuthManager.setAuthenticationMode(authenticationMode, appToken);
    }

    /**
     * Reads a string from the app's manifest meta-data. It returns null when the package is not
     * found, when there is no meta-data bundle (ai.metaData is then null and the
     * NullPointerException is caught), or when the key is absent.
     */
    private String getAppMetaData(Context context, String name) {
        String metaDataValue = null;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            metaDataValue = bundle.getString(name);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("error", "Failed to load meta-data, NameNotFound: " + e.getMessage());
            mLog.error("Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            Log.e("error", "Failed to load meta-data, NullPointer: " + e.getMessage());
            mLog.error("Failed to load meta-data, NullPointer: " + e.getMessage());
        }
        return metaDataValue;
    }

    /**
     * Builds a queue with a disk cache in cacheDir/onyx_cache, an HttpURLConnection-based
     * HurlStack and THREAD_POOL_SIZE network threads. Responses are delivered on the main thread,
     * which is Volley's default for this constructor.
     */
    static RequestQueue newRequestQueue(Context context) {
        File cacheDir = new File(context.getCacheDir(), WELBEZO_CACHE);

        HttpStack stack = new HurlStack();
        Network network = new BasicNetwork(stack);
        RequestQueue queue = new RequestQueue(new DiskBasedCache(cacheDir), network, THREAD_POOL_SIZE);
        // Starting the queue here means requests added later are dispatched with no further call;
        // nothing in this class stops it.
        queue.start();

        return queue;
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    /**
     * Produces {"parameters":{"identifier":<package name>},"function":<command>}. For example,
     * command "SYS_INFO" in app com.example gives
     * {"parameters":{"identifier":"com.example"},"function":"SYS_INFO"}. The identifier is added
     * after parameters is attached, which still works because body holds the same JsonObject
     * reference.
     */
    private JsonObject newJsonObjectBody(String command) {
        JsonObject body = new JsonObject();
        JsonObject parameters = new JsonObject();
        body.add("parameters", parameters);
        parameters.addProperty("identifier", mIdentifier);
        body.addProperty("function", command);

        return body;
    }

    /**
     * Only wraps executeBeaconUuidsRequest in a Callable, so the request is built when the OAuth
     * manager calls it, not during this method. forceNew is passed through unchanged with true as
     * the last argument, the same pattern every public get/post method in this class follows.
     */
    public void getBeaconUuids(final Response.Listener<Uuids> listener, final Response.ErrorListener errorListener, final boolean forceNew) {
        mLog.info("Get beacon uuids");

        mOAuthManager.checkTokenAndExecuteRequest(new Callable<Integer>() {
            @Override
            public Integer call() {
                // The returned 1 is a constant. The Callable exists only for the side effect of
                // enqueueing the request.
                executeBeaconUuidsRequest(listener, errorListener);
                return 1;
            }
        }, forceNew, true);

    }

    /**
     * Can also be called directly, which skips checkTokenAndExecuteRequest. It then uses whatever
     * getAccessToken(true) returns at that moment.
     */
    public void executeBeaconUuidsRequest(Response.Listener<Uuids> listener, Response.ErrorListener errorListener) {

        // Captured once. getHeaders reads its token string when Volley sends the request, so every
        // retry of this request uses the same AccessToken object.
        final AccessToken accessToken = mOAuthManager.getAccessToken(true);
        GsonBaseRequestGet<Uuids> beaconUuidsRequest = new GsonBaseRequestGet<Uuids>(composeUrl(UUIDS_RESOURCE, true), Uuids.class, listener,
                errorListener) {

            // Keep the response in the queue cache so getCacheUuids() can read it back
            @Override
            protected Response<Uuids> parseNetworkResponse(NetworkResponse response) {
                // parseCacheHeaders and CACHE_MAX_AGE come from the base request class. The entry
                // is written under GET_UUIDS rather than the request's URL key, so getCacheUuids
                // can find it with a fixed key.
                Cache.Entry entry = parseCacheHeaders(response, CACHE_MAX_AGE);
                mRequestQueue.getCache().put(GET_UUIDS, entry);
                // The super call does the Gson parsing into Uuids. The cache write above runs
                // first, on Volley's network thread, so the entry is stored even if parsing then
                // fails.
                return super.parseNetworkResponse(response);
            }

            // The returned map replaces any headers the base class would supply, so Authorization
            // is the only header sent with this GET.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                String bearerToken = "Bearer " + accessToken.getAccessToken();
                headers.put("Authorization", bearerToken);
                return headers;
            }
        };

        // Volley delivers the response or error to the listeners after this returns, on the main
        // thread.
        mRequestQueue.add(beaconUuidsRequest);
    }

    /**
     * Same wrap-and-defer pattern as getBeaconUuids, but for the tags resource; this response is
     * not copied into the GET_UUIDS cache entry.
     */
    public void getTags(final Response.Listener<TagsResponse> listener, final Response.ErrorListener errorListener, final boolean forceNew) {
        mOAuthManager.checkTokenAndExecuteRequest(new Callable<Integer>() {
            @Override
            public Integer call() {
                executeTagsRequest(listener, errorListener);
                return 1;
            }
        }, forceNew, true);

    }

    /**
     * Sends a GET to the tags resource with only a Bearer header, and logs the final URL through
     * logRequest before enqueueing.
     */
    public void executeTagsRequest(Response.Listener<TagsResponse> listener, Response.ErrorListener errorListener) {
        LogUtils.LOG("Get uuid request");

        final AccessToken accessToken = mOAuthManager.getAccessToken(true);
        GsonBaseRequestGet<TagsResponse> tagsRequest = new GsonBaseRequestGet<TagsResponse>(composeUrl(TAGS_RESOURCE, true), TagsResponse.class,
                listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                String bearerToken = "Bearer " + accessToken.getAccessToken();
                headers.put("Authorization", bearerToken);
                return headers;
            }
        };
        logRequest(tagsRequest);
        mRequestQueue.add(tagsRequest);
    }

    /**
     * Returns the last UUID response stored by executeBeaconUuidsRequest, or null if nothing was
     * cached or the entry has no data. No network call is made and the entry's expiry is not
     * checked, so an old entry is still returned.
     */
    public Uuids getCacheUuids() {
        Cache.Entry entry = mRequestQueue.getCache().get(GET_UUIDS);
        if (entry != null && entry.data != null) {
            // The bytes are decoded with the platform default charset (UTF-8 on Android) and
            // parsed with the Gson instance shared by GsonBaseRequest.
            return GsonBaseRequest.mGson.fromJson(new String(entry.data), Uuids.class);
        } else {
            return null;
        }
    }

    /**
     * The Callable captures the beacon list by reference. The query string is only built when the
     * Callable runs, so changes made to the list before then are included.
     */
    public void getCouponsForBeacons(final List<IBeacon> beacons, final Response.Listener<ContentResponse> listener,
            final Response.ErrorListener errorListener, final boolean forceNew) {
        mOAuthManager.checkTokenAndExecuteRequest(new Callable<Integer>() {
            @Override
            public Integer call() {
                executeCouponsForBeaconsRequest(beacons, listener, errorListener);
                return 1;
            }
        }, forceNew, true);

    }

    public void executeCouponsForBeaconsRequest(List<IBeacon> beacons, Response.Listener<ContentResponse> listener, Response.ErrorListener errorListener) {
        LogUtils.LOG("Get coupons for beacons request");

        final AccessToken accessToken = mOAuthManager.getAccessToken(true);

        // Builds beacons[i][uuid], [major] and [minor] parameters: the first beacon starts with
        // "?" and every later one with "&". Two beacons A(1,2) and B(3,4) give
        // "?beacons[0][uuid]=A&beacons[0][major]=1&beacons[0][minor]=2&beacons[1][uuid]=B&beacons[1][major]=3&beacons[1][minor]=4".
        // An empty list leaves the string empty, so the bare resource URL is requested.
        String beaconsQueryString = "";
        for (int i = 0; i < beacons.size(); i++) {
            if (i == 0) {
                beaconsQueryString += "?beacons[" + i + "][uuid]=" + beacons.get(i).getProximityUuid();
                beaconsQueryString += "&beacons[" + i + "][major]=" + beacons.get(i).getMajor();
                beaconsQueryString += "&beacons[" + i + "][minor]=" + beacons.get(i).getMinor();
            } else {
                beaconsQueryString += "&beacons[" + i + "][uuid]=" + beacons.get(i).getProximityUuid();
                beaconsQueryString += "&beacons[" + i + "][major]=" + beacons.get(i).getMajor();
                beaconsQueryString += "&beacons[" + i + "][minor]=" + beacons.get(i).getMinor();
            }
        }

        // The query string is appended after composeUrl, so the URL logged inside composeUrl has
        // no beacons, while logRequest shows the full URL.
        GsonBaseRequestGet<ContentResponse> couponsForBeaconsRequest = new GsonBaseRequestGet<ContentResponse>(composeUrl(
                COUPONS_FOR_BEACONS_RESOURCE, true) + beaconsQueryString, new TypeToken<ContentResponse>() {
        }.getType(), listener, errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                String bearerToken = "Bearer " + accessToken.getAccessToken();
                headers.put("Authorization", bearerToken);
                return headers;
            }
        };
        logRequest(couponsForBeaconsRequest);
        mRequestQueue.add(couponsForBeaconsRequest);
    }

    /**
     * userProfile must already be the JSON text to send, because getBody writes it out unchanged.
     */
    public void postGenericUserProfile(final String userProfile, final Response.Listener<UserMetricsResponse> listener,
            final Response.ErrorListener errorListener, final boolean forceNew) {
        Log.v(TAG, "FCB Check auth and make request");

        mOAuthManager.checkTokenAndExecuteRequest(new Callable<Integer>() {
            @Override
            public Integer call() {
                executePostUserProfileRequest(userProfile, listener, errorListener);
                return 1;
            }
        }, forceNew, true);

    }

    public void executePostUserProfileRequest(final String userProfile, Response.Listener<UserMetricsResponse> listener, Response.ErrorListener errorListener) {
        Log.v(TAG, "FCB Execute request");
        LogUtils.LOG("Post user profile");

        final AccessToken accessToken = mOAuthManager.getAccessToken(true);
        // This JsonObject goes to the base constructor, but the getBody override below supplies
        // the bytes Volley actually writes.
        JsonObject jsonObject = newJsonObjectBody("POST_USER_PROFILE");
        GsonBaseRequest<UserMetricsResponse> postGenericUserProfile = new GsonBaseRequest<UserMetricsResponse>(composeUrl(POST_USER_PROFILE, true),
                jsonObject, new TypeToken<UserMetricsResponse>() {
        }.getType(), listener, errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                String bearerToken = "Bearer " + accessToken.getAccessToken();
                headers.put("Authorization", bearerToken);
                // application/vnd.api+json is the JSON:API media type. Every JSON post in this
                // class sets it next to the Bearer token.
                headers.put("Content-Type", "application/vnd.api+json");
                return headers;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                Log.v("GsonBaseRequest", "User profile body " + userProfile);
                // getBytes uses the default charset, UTF-8 on Android. This runs on Volley's
                // network thread when the request is sent.
                return userProfile.getBytes();
            }

        };
        logRequest(postGenericUserProfile);
        mRequestQueue.add(postGenericUserProfile);
    }

    public void postQueryNearbyGeofences(String geofenceData, final Response.Listener<NearbyGeofencesResponse> listener,
                                         final Response.ErrorListener errorListener, final boolean forceNew) {
        Log.v(TAG, "FCB Check auth and make request");

        // Copied into a final local so the anonymous Callable can capture it.
        final String locationData = geofenceData;
        mOAuthManager.checkTokenAndExecuteRequest(new Callable<Integer>() {
            @Override
            public Integer call() {
                executePostQueryNearbyGeofences(locationData, listener, errorListener);
                return 1;
            }
        }, forceNew, true);

    }

    /**
     * Posts the caller's ready-made location JSON to locations/regions/check. The GEOFENCE_DATA
     * function name is only placed in the base-class body object, since getBody returns
     * locationData.
     */
    public void executePostQueryNearbyGeofences(final String locationData, Response.Listener<NearbyGeofencesResponse> listener, Response.ErrorListener errorListener) {
        Log.v(TAG, "FCB Execute request");
        LogUtils.LOG("Post user profile");
        System.out.println("GEO Request post Nearby geofences");

        final AccessToken accessToken = mOAuthManager.getAccessToken(true);
        JsonObject jsonObject = newJsonObjectBody("GEOFENCE_DATA");
        GsonBaseRequest<NearbyGeofencesResponse> queryNearbyGeofencesRequest = new GsonBaseRequest<NearbyGeofencesResponse>(composeUrl(POST_CHECK_FOR_GEOFENCES, true),
                jsonObject, new TypeToken<NearbyGeofencesResponse>() {
        }.getType(), listener, errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                String bearerToken = "Bearer " + accessToken.getAccessToken();
                headers.put("Authorization", bearerToken);
                headers.put("Content-Type", "application/vnd.api+json");
                return headers;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                Log.v("GsonBaseRequest", "Location data " + locationData);
                return locationData.getBytes();
            }
        };

        logRequest(queryNearbyGeofencesRequest);
        mRequestQueue.add(queryNearbyGeofencesRequest);
    }

    /**
     * Sends deviceToOnyxPost to the locations/regions/enter resource through
     * executePostDeviceInfo, and the reply is parsed as GeofenceInfoResponse.
     */
    public void postGeofenceInfo(String deviceToOnyxPost, final Response.Listener<GeofenceInfoResponse> listener, final Response.ErrorListener errorListener, final boolean forceNew) {
        Log.v(TAG, "FCB Check auth and make request");

        final String deviceInfo = deviceToOnyxPost;
        mOAuthManager.checkTokenAndExecuteRequest(new Callable<Integer>() {
            @Override
            public Integer call() {
                executePostDeviceInfo(deviceInfo, listener, errorListener);
                return 1;
            }
        }, forceNew, true);

    }

    public void executePostDeviceInfo(final String deviceInfo, Response.Listener<GeofenceInfoResponse> listener, Response.ErrorListener errorListener) {
        Log.v(TAG, "FCB Execute request");

        // The device info is printed to stdout and also logged to log4j at debug level before the
        // request is built.
        System.out.println("GEO Request Post device info with data " + deviceInfo);
        mLog.debug("GEO Request Post device info with data " + deviceInfo);

        final AccessToken accessToken = mOAuthManager.getAccessToken(true);
        JsonObject jsonObject = newJsonObjectBody("POST_DEVICE_INFO");
        GsonBaseRequest<GeofenceInfoResponse> postDeviceInfoRequest = new GsonBaseRequest<GeofenceInfoResponse>(composeUrl(POST_DEVICE_INFO_URL, true),
                jsonObject, new TypeToken<GeofenceInfoResponse>() {
        }.getType(), listener, errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                String bearerToken = "Bearer " + accessToken.getAccessToken();
                headers.put("Authorization", bearerToken);
                headers.put("Content-Type", "application/vnd.api+json");

                return headers;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                Log.v("GsonBaseRequest", "Location data " + deviceInfo);
                return deviceInfo.getBytes();
            }
        };

        logRequest(postDeviceInfoRequest);
        mRequestQueue.add(postDeviceInfoRequest);
    }

    /**
     * Both ids are captured by the Callable and only combined into JSON inside getBody when the
     * request is sent.
     */
    public void postPushDeviceId(final String deviceToken, final String pushDeviceId, final Response.Listener<DeviceTokenResponse> listener, final Response.ErrorListener errorListener, final boolean forceNew){

        mOAuthManager.checkTokenAndExecuteRequest(new Callable<Integer>() {
            @Override
            public Integer call() {
                executePostPushDeviceId(deviceToken, pushDeviceId, listener, errorListener);
                return 1;
            }
        }, forceNew, true);
    }


    public void executePostPushDeviceId(final String deviceToken, final String pushDeviceId, Response.Listener<DeviceTokenResponse> listener, Response.ErrorListener errorListener){
        final AccessToken accessToken = mOAuthManager.getAccessToken(true);
        JsonObject jsonObject = newJsonObjectBody("POST_DEVICE_TOKEN");
        GsonBaseRequest<DeviceTokenResponse> postPushDeviceIdRequest = new GsonBaseRequest<DeviceTokenResponse>(composeUrl(POST_DEVICE_TOKEN, true),
                jsonObject, new TypeToken<DeviceTokenResponse>() {
        }.getType(), listener, errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                String bearerToken = "Bearer " + accessToken.getAccessToken();
                headers.put("Authorization", bearerToken);
                headers.put("Content-Type", "application/vnd.api+json");
                return headers;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                // The body is a two-key object, {"ibm_device_id": pushDeviceId, "device_token":
                // deviceToken}. Because it comes from a HashMap, the key order in the JSON text is
                // not fixed.
                HashMap<String, String> deviceTokenData = new HashMap<>();
                deviceTokenData.put("ibm_device_id", pushDeviceId);
                deviceTokenData.put("device_token", deviceToken);
                return gson.toJson(deviceTokenData).getBytes();
            }
        };
        logRequest(postPushDeviceIdRequest);
        mRequestQueue.add(postPushDeviceIdRequest);
    }

    public void postBeaconsLocation(String sendData, final Response.Listener<BeaconsLocationResponse> listener, final Response.ErrorListener errorListener, final boolean forceNew) {
        Log.v(TAG, "LOC Check auth and make request");

        // Copied into a final local so the anonymous Callable can capture it. The LOC prefix in
        // the log lines ties this wrap step to its execute step.
        final String beaconsLocation = sendData;
        mOAuthManager.checkTokenAndExecuteRequest(new Callable<Integer>() {
            @Override
            public Integer call() {
                executePostBeaconsLocationRequest(beaconsLocation, listener, errorListener);
                return 1;
            }
        }, forceNew, true);

    }

    /**
     * Sends the ready-made beacons-location JSON string as the body; the POST_BEACONS_LOCATION
     * function name only reaches the base-class body object.
     */
    public void executePostBeaconsLocationRequest(final String beaconsLocation, Response.Listener<BeaconsLocationResponse> listener, Response.ErrorListener errorListener) {
        Log.v(TAG, "LOC Execute request");
        LogUtils.LOG("LOC Post beacons location");

        final AccessToken accessToken = mOAuthManager.getAccessToken(true);

        JsonObject jsonObject = newJsonObjectBody("POST_BEACONS_LOCATION");
        GsonBaseRequest<BeaconsLocationResponse> postBeaconsLocation = new GsonBaseRequest<BeaconsLocationResponse>(composeUrl(POST_BEACONS_LOCATION, true),
                jsonObject, new TypeToken<BeaconsLocationResponse>() {
        }.getType(), listener, errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                String bearerToken = "Bearer " + accessToken.getAccessToken();
                headers.put("Authorization", bearerToken);
                headers.put("Content-Type", "application/vnd.api+json");
                return headers;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                Log.v("GsonBaseRequest", "LOC Beacons location " + beaconsLocation);
                return beaconsLocation.getBytes();
            }
        };
        logRequest(postBeaconsLocation);
        mRequestQueue.add(postBeaconsLocation);
    }


    /**
     * Both sysId and sysInfo are captured by the Callable; sysId becomes part of the URL path, not
     * the body.
     */
    public void postSysInfo(final String sysId, final String sysInfo, final Response.Listener<SysInfoResponse> listener, final Response.ErrorListener errorListener, final boolean forceNew) {
        Log.v(TAG, "FCB Check auth and make request");

        mOAuthManager.checkTokenAndExecuteRequest(new Callable<Integer>() {
            @Override
            public Integer call() {
                executeSysInfoRequest(sysId, sysInfo, listener, errorListener);
                return 1;
            }
        }, forceNew, true);

    }

    public void executeSysInfoRequest(final String sysId, final String sysInfo, Response.Listener<SysInfoResponse> listener, Response.ErrorListener errorListener) {
        final AccessToken accessToken = mOAuthManager.getAccessToken(true);

        JsonObject jsonObject = newJsonObjectBody("SYS_INFO");
        // For example, sysId "42" gives <base>/api/v2.1.2/beacons/42/info. sysId is concatenated
        // without encoding, so it must contain only path-safe characters.
        String url = composeUrl(POST_SYS_INFO, true) + "/" + sysId + "/info";
        GsonBaseRequest<SysInfoResponse> postSysInfoRequest = new GsonBaseRequest<SysInfoResponse>(url,
                jsonObject, new TypeToken<SysInfoResponse>() {
        }.getType(), listener, errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                String bearerToken = "Bearer " + accessToken.getAccessToken();
                headers.put("Authorization", bearerToken);
                headers.put("Content-Type", "application/vnd.api+json");
                return headers;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                Log.v("GsonBaseRequest", "SysInfo body " + sysInfo);
                return sysInfo.getBytes();
            }

        };
        logRequest(postSysInfoRequest);
        mRequestQueue.add(postSysInfoRequest);
    }


    /**
     * Copied into a final local so the anonymous Callable can capture it; the string is sent as
     * the body unchanged.
     */
    public void postCouponMetrics(String sendMetrics, final Response.Listener<CouponMetricsResponse> listener, final Response.ErrorListener errorListener, final boolean forceNew) {
        final String couponMetrics = sendMetrics;
        mOAuthManager.checkTokenAndExecuteRequest(new Callable<Integer>() {
            @Override
            public Integer call() {
                executePostCouponMetricsRequest(couponMetrics, listener, errorListener);
                return 1;
            }
        }, forceNew, true);

    }

    /**
     * Posts to the shared metrics path with POST_COUPON_METRICS as the base-class function name,
     * while the bytes sent are couponMetrics.
     */
    public void executePostCouponMetricsRequest(final String couponMetrics, Response.Listener<CouponMetricsResponse> listener, Response.ErrorListener errorListener) {
        LogUtils.LOG("Post coupon metrics");

        final AccessToken accessToken = mOAuthManager.getAccessToken(true);
        JsonObject jsonObject = newJsonObjectBody("POST_COUPON_METRICS");
        GsonBaseRequest<CouponMetricsResponse> postCouponMetrics = new GsonBaseRequest<CouponMetricsResponse>(composeUrl(POST_COUPON_METRICS, true),
                jsonObject, new TypeToken<CouponMetricsResponse>() {
        }.getType(), listener, errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                String bearerToken = "Bearer " + accessToken.getAccessToken();
                headers.put("Authorization", bearerToken);
                headers.put("Content-Type", "application/vnd.api+json");
                return headers;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                Log.v("GsonBaseRequest", "Coupon metrics "+ couponMetrics);
                return couponMetrics.getBytes();
            }

        };
        logRequest(postCouponMetrics);
        mRequestQueue.add(postCouponMetrics);
    }

    /**
     * Sends the events string to the same metrics path as the coupon metrics post and parses the
     * reply as EventLogResponse.
     */
    public void postEventsLog(String sendEvents, final Response.Listener<EventLogResponse> listener, final Response.ErrorListener errorListener, final boolean forceNew) {
        final String couponMetricsLog = sendEvents;
        mOAuthManager.checkTokenAndExecuteRequest(new Callable<Integer>() {
            @Override
            public Integer call() {
                executePostEventsLogRequest(couponMetricsLog, listener, errorListener);
                return 1;
            }
        }, forceNew, true);

    }

    public void executePostEventsLogRequest(final String eventsLog, Response.Listener<EventLogResponse> listener, Response.ErrorListener errorListener) {
        LogUtils.LOG("Post events log");

        final AccessToken accessToken = mOAuthManager.getAccessToken(true);
        // The function name differs from the coupon-metrics post, but the URL is identical because
        // POST_COUPON_METRICS is reused as the path.
        JsonObject jsonObject = newJsonObjectBody("POST_COUPON_METRICS_LOG");
        GsonBaseRequest<EventLogResponse> postEventsLog = new GsonBaseRequest<EventLogResponse>(composeUrl(POST_COUPON_METRICS, true),
                jsonObject, new TypeToken<EventLogResponse>() {
        }.getType(), listener, errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                String bearerToken = "Bearer " + accessToken.getAccessToken();
                headers.put("Authorization", bearerToken);
                headers.put("Content-Type", "application/vnd.api+json");

                return headers;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                Log.v("GsonBaseRequest", "Coupon metrics log"+eventsLog);
                return eventsLog.getBytes();
            }

        };
        logRequest(postEventsLog);
        mRequestQueue.add(postEventsLog);
    }

    /**
     * Logs only the final request URL, including any query string, to log4j at info level.
     */
    private void logRequest(Request request) {
        mLog.info("Request Url=" + request.getUrl());
    }

    /**
     * Uploads a log file. The path, file name and sender name are passed into the multipart
     * request when the Callable runs.
     */
    public void postLogs(final String logAbsolutePath, final String fileName, final String senderName, final Response.Listener<LogsResponse> listener, final Response.ErrorListener errorListener, final boolean forceNew) {
        mOAuthManager.checkTokenAndExecuteRequest(new Callable<Integer>() {
            @Override
            public Integer call() {
                executePostLogs(logAbsolutePath, fileName, senderName, listener, errorListener);
                return 1;
            }
        }, forceNew, true);

    }

    /**
     * Only Authorization is set here, without the JSON Content-Type used by the other posts. The
     * body is left to GsonBaseRequestMultipart, which receives the file path, file name and sender
     * name.
     */
    public void executePostLogs(final String logAbsolutePath, final String fileName, final String senderName, Response.Listener<LogsResponse> listener, Response.ErrorListener errorListener) {
        final AccessToken accessToken = mOAuthManager.getAccessToken(true);
        GsonBaseRequestMultipart<LogsResponse> postLogsRequest = new GsonBaseRequestMultipart<LogsResponse>(
                logAbsolutePath, fileName,
                senderName, composeUrl(POST_LOGS, true),
                new TypeToken<LogsResponse>() {
                }.getType(), listener, errorListener
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                String bearerToken = "Bearer " + accessToken.getAccessToken();
                headers.put("Authorization", bearerToken);

                return headers;
            }
        };

        logRequest(postLogsRequest);
        mRequestQueue.add(postLogsRequest);
    }

    /**
     * Delegates to executePostBeaconsMetricsRequest, which posts the timings to the shared metrics
     * path.
     */
    public void postBeaconsTimings(final TimingsMetrics timings, final Response.Listener<TimingsResponse> listener, final Response.ErrorListener errorListener, final boolean forceNew) {
        mOAuthManager.checkTokenAndExecuteRequest(new Callable<Integer>() {
            @Override
            public Integer call() {
                executePostBeaconsMetricsRequest(timings, listener, errorListener);
                return 1;
            }
        }, forceNew, true);
    }

    public void executePostBeaconsMetricsRequest(final TimingsMetrics timings, Response.Listener<TimingsResponse> listener, Response.ErrorListener errorListener) {
        LogUtils.LOG("Post beacon timings request");

        final AccessToken accessToken = mOAuthManager.getAccessToken(true);
        JsonObject jsonObject = newJsonObjectBody("POST_METRICS");
        GsonBaseRequest<TimingsResponse> postBeaconsTimings = new GsonBaseRequest<TimingsResponse>(composeUrl(POST_BEACON_METRICS, true),
                jsonObject, new TypeToken<TimingsResponse>() {
        }.getType(), listener, errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                String bearerToken = "Bearer " + accessToken.getAccessToken();
                headers.put("Authorization", bearerToken);
                headers.put("Content-Type", "application/vnd.api+json");

                return headers;
            }


            @Override
            public byte[] getBody() throws AuthFailureError {
                // Serialized on every getBody call, so the JSON reflects the TimingsMetrics
                // object's state when Volley sends it, including on retries. The JSON is logged
                // both to logcat and to log4j.
                final String timingsJson = gson.toJson(timings);
                Log.v("GsonBaseRequest", "Timings as json " + timingsJson);
                mLog.info("Timings as json " + timingsJson);
                return timingsJson.getBytes();
            }

        };
        logRequest(postBeaconsTimings);
        mRequestQueue.add(postBeaconsTimings);
    }



    /**
     * Same wrap-and-defer pattern as the other posts. The RLT prefix in the log lines ties this
     * wrap step to its execute step.
     */
    public void postBeaconRealtimeTimings(final RealtimeData realtime, final Response.Listener<TimingsResponse> listener, final Response.ErrorListener errorListener, final boolean forceNew) {
        Log.v(TAG, "RLT make realtime request");

        mOAuthManager.checkTokenAndExecuteRequest(new Callable<Integer>() {
            @Override
            public Integer call() {
                executePostBeaconsRealtimeTimingsRequest(realtime,listener, errorListener);
                return 1;
            }
        }, forceNew, true);
    }

    public void executePostBeaconsRealtimeTimingsRequest(final RealtimeData realtime, Response.Listener<TimingsResponse> listener, Response.ErrorListener errorListener) {
        LogUtils.LOG("RLT execute beacon realtime timings request");

        // Need to get access token and append to header
        final AccessToken accessToken = mOAuthManager.getAccessToken(true);
        // Goes to the realtime resource and parses the reply as TimingsResponse, the same response
        // type the beacon timings post uses.
        JsonObject jsonObject = newJsonObjectBody("POST_REALTIME_DATA");
        GsonBaseRequest<TimingsResponse> postBeaconsRealtimeTimings = new GsonBaseRequest<TimingsResponse>(composeUrl(POST_REALTIME_DATA, true),
                jsonObject, new TypeToken<TimingsResponse>() {
        }.getType(), listener, errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                String bearerToken = "Bearer " + accessToken.getAccessToken();
                headers.put("Authorization", bearerToken);
                headers.put("Content-Type", "application/vnd.api+json");

                return headers;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                // As with the timings post, the RealtimeData object is turned into JSON at send
                // time, so later changes to it before sending are included.
                final String timingsJson = gson.toJson(realtime);
                Log.v("GsonBaseRequest", "Realtime timings as json " + timingsJson);
                mLog.info("Realtime timings as json " + timingsJson);
                return timingsJson.getBytes();
            }
        };

        logRequest(postBeaconsRealtimeTimings);
        mRequestQueue.add(postBeaconsRealtimeTimings);
    }

    /**
     * When prod is true, the base URL can be overridden by the JVM system property welbezo.api.url
     * and otherwise is BASE_URL; when prod is false, it is always BASE_STAGING_URL. For example,
     * composeUrl("tags", true) with no property set gives BASE_URL + "/api/v2.1.2/tags". Every
     * call in this class passes true.
     */
    private String composeUrl(String path, boolean prod) {
        String baseUrl = prod ? System.getProperty("welbezo.api.url", BASE_URL) : BASE_STAGING_URL;
        String url = baseUrl + "/api/v" + API_VERSION + "/" + path;
        Log.v(TAG, "URL = " + url);
        mLog.info("URL = " + url);
        return url;
    }

    /**
     * Turns beacons into [{"major":..,"minor":..,"uuid":..}, ...]; a null list yields an empty
     * array rather than null.
     */
    private static JsonArray serializeIBeacons(List<? extends IBeacon> list) {
        JsonArray jsonArray = new JsonArray();

        if (list != null) {
            for (IBeacon beacon : list) {
                JsonObject beaconJson = new JsonObject();
                beaconJson.addProperty("major", beacon.getMajor());
                beaconJson.addProperty("minor", beacon.getMinor());
                beaconJson.addProperty("uuid", beacon.getProximityUuid());
                jsonArray.add(beaconJson);
            }
        }

        return jsonArray;
    }

    /**
     * The view fetches the image through mImageLoader, which checks the BitmapLruCache first and
     * otherwise queues an image request on the shared queue.
     */
    public void loadImage(String url, final NetworkImageView networkImageView) {
        networkImageView.setImageUrl(url, mImageLoader);

    }

    /**
     * Cancels only queued or running requests that are GsonBaseRequest instances. Image requests
     * from mImageLoader are not of that type and keep running. Cancelled requests deliver to
     * neither the response listener nor the error listener.
     */
    public void cancelAllRequests() {
        getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return request instanceof GsonBaseRequest;
            }
        });
    }
}
