/*
 * Talks to the web service on behalf of the scanning service. It fetches beacon proximity UUIDs,
 * turns each into a monitored region in RegionsMonitor and hands the list to the scanner. It also
 * fetches tags and broadcasts them, and posts the user profile and push device id, broadcasting
 * any returned push credentials. Every request is first sent with false as its last argument; its
 * error listener reissues it once with true after a first 401 and otherwise reports the error. The
 * UUIDs, tags and rebind flag are state kept across calls in this single instance.
 */
package com.welbezo.service.account;

import android.content.Intent;

import com.android.volley.Cache;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.welbezo.WelbeZoApplication;
import com.welbezo.WelbeZoManager;
import com.welbezo.model.RegionActivity;
import com.welbezo.model.Tag;
import com.welbezo.model.server.UserMetricsResponse;
import com.welbezo.model.web.BeaconUUID;
import com.welbezo.model.web.BluemixApp;
import com.welbezo.model.web.DeviceTokenResponse;
import com.welbezo.model.web.TagsResponse;
import com.welbezo.model.web.Uuids;
import com.welbezo.service.InitException;
import com.welbezo.service.SyviBex;
import com.welbezo.service.RegionsMonitor;
import com.welbezo.service.api.WelbeZoWebService;
import com.syvibex.Region;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class AccountManager {

    private Logger mLog = Logger.getLogger("AccountManager");

    /**
     * Only instance; getInstance builds it on the first call and ignores its arguments on every
     * later call.
     */
    private static AccountManager sInstance;
    private RegionsMonitor mRegionsMonitor;
    private SyviBex mOnyxService;
    private WelbeZoWebService mOnyxWebService;
    private WelbeZoManager mWelbeZoManager;
    /**
     * Cleared and refilled in place on each UUID response, so callers holding the list from
     * getProximityUUIDList see the new contents.
     */
    private List<BeaconUUID> mProximityUUIDs = new ArrayList<BeaconUUID>();
    /**
     * Tags are appended on each successful tag response and nothing in this class clears them, so
     * each getTags success adds its tags again.
     */
    private ArrayList<Tag> mTags = new ArrayList<Tag>();
    private Gson gson = new Gson();

    
    /**
     * Passed to registerProximityUUDIDs when UUIDs arrive; its value is set only through
     * setRebindScanner.
     */
    private boolean rebindScanner = false;


    private AccountManager(RegionsMonitor regionsMonitor,
             SyviBex syviBex, WelbeZoWebService welbeZoWebService, WelbeZoManager welbeZoManager) {
        mRegionsMonitor = regionsMonitor;
        mOnyxService = syviBex;
        mOnyxWebService = welbeZoWebService;
        mWelbeZoManager = welbeZoManager;
    }

    public static AccountManager getInstance(RegionsMonitor regionsMonitor, 
            SyviBex syviBex, WelbeZoWebService welbeZoWebService, WelbeZoManager welbeZoManager) {
        if (sInstance == null) {
            sInstance = new AccountManager(regionsMonitor,
                    syviBex, welbeZoWebService, welbeZoManager);
        }
        return sInstance;
    }

    /**
     * Marks init as running. The flag is cleared when UUIDs arrive or on a non-401 error, not on a
     * first 401.
     */
    public void getProximityUUDIDs() {
        mLog.info("Get UUIDS ");
        System.out.println("STP Get UUIDS");
        mOnyxService.setIsInitGoing(true);
        mOnyxWebService.getBeaconUuids(uuidsListener,
                new Response.ErrorListener() {
                    // Belongs to this anonymous listener, so each getProximityUUDIDs call gets at
                    // most one retry.
                    private boolean retried;

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        System.out.println("UUID request " + error);
                        error.printStackTrace();
                        // A first 401 reissues the request with true as the last argument and this
                        // same error listener; a second 401 is handled as any other error.
                        if (!retried && error.networkResponse != null && 
                                error.networkResponse.statusCode == 401) {
                            // Retry the request
                            retried = true;
                            // Passing this keeps the retried flag shared with the retry, so a
                            // second 401 lands in the else branch.
                            mOnyxWebService.getBeaconUuids(uuidsListener, this,
                                    true);
                            return;
                        } else {
                            mOnyxService.setIsInitGoing(false);
                            // Fall back to the cached UUIDs, if any
                            Cache.Entry cache = mOnyxWebService.getRequestQueue()
                                    .getCache().get(WelbeZoWebService.GET_UUIDS);
                            // With no cached UUID response, init fails: the service reports an
                            // unreachable network, stops itself and leaves foreground scanning
                            // mode.
                            if (cache == null) {
                                mOnyxService.onError(
                                        WelbeZoApplication.INIT_NETWORK_UNREACHABLE,
                                        new InitException());
                                mOnyxService.stopSelf();
                                mOnyxService.setScannerForegroundMode(false);
                            } else {
                                // Cached UUIDs go through the same listener as a live response, so
                                // regions and the scanner are set up the same way.
                                uuidsListener.onResponse(mOnyxWebService.getCacheUuids());
                            }
                        }
                    }
                }, false);
    }

    /**
     * Shared by the live, retried and cached paths.
     */
    private Response.Listener<Uuids> uuidsListener = new Response.Listener<Uuids>() {
        @Override
        public void onResponse(Uuids response) {
            mLog.info("Uuids received " + gson.toJson(response));
            System.out.println("STP UUIDs received");

            // register regions for monitoring
            ArrayList<RegionActivity> regionActivityList = new ArrayList<RegionActivity>();
            // Each UUID becomes one region built with the UUID string as both of its first two
            // arguments; registerRegions skips any whose unique id is already registered and then
            // resizes its expiry interval, for example 3 regions give 200 * 3 / 1000 + 2 = 2
            // seconds.
            for (BeaconUUID uuid : response.uuids) {
                regionActivityList.add(new RegionActivity(new Region(uuid
                        .getUuid(), uuid.getUuid(), null, null)));
            }
            mRegionsMonitor.registerRegions(regionActivityList);
            
            // Replaced after the regions are registered, so the list matches the latest response
            // instead of growing.
            getProximityUUIDList().clear();
            getProximityUUIDList().addAll(response.uuids);

            // The scanner is given the UUIDs only when checkBleAndCloseIfNeeded returns false; the
            // beacon receiver is then unregistered if registered, with its flag cleared first.
            if (!mOnyxService.checkBleAndCloseIfNeeded()) {
                mOnyxService.registerProximityUUDIDs(isRebindScanner());
                if (mOnyxService.isBeaconReceiverRegistered()) {
                    mOnyxService.setBeaconReceiver(false);
                    mOnyxService.unregisterReceiver(mOnyxService.getBeaconReceiver());
                }
            }
            // Cleared on both branches, so the init flag set in getProximityUUDIDs ends here on
            // success or on the cached fallback.
            mOnyxService.setIsInitGoing(false);
        }
    };

    public List<BeaconUUID> getProximityUUIDList() {
        return mProximityUUIDs;
    }

    public void getTags() {
        mLog.info("Get tags");

        System.out.println("STP Get tags");

        Response.Listener<TagsResponse> tagsListener = new Response.Listener<TagsResponse>() {
            @Override
            public void onResponse(TagsResponse response) {
                // A response with null tags is logged as an error and leaves mTags unchanged.
                if (response.tags != null) {
                    mTags.addAll(response.tags);
                    mLog.info("Tags received " + gson.toJson(response.tags));
                    
                    // If tag is enabled, send broadcast
                    if (mWelbeZoManager.isTagEnabled()) 
                            sendTags();
                } else {
                    mLog.error("Tags not received " + gson.toJson(response.tags));
                }

            }

        };
        mOnyxWebService.getTags(tagsListener, new Response.ErrorListener() {
            private boolean retried;

            @Override
            public void onErrorResponse(VolleyError error) {
                // As for the UUID request, a first 401 is retried once and reported only if the
                // retry fails too.
                if (!retried && error.networkResponse != null && error.networkResponse.statusCode == 401) {
                    retried = true;
                    // Reissues with the same success listener and this error listener, so the
                    // retried flag stops a second retry.
                    mOnyxWebService.getTags(tagsListener, this, true);
                    return;
                }
                // Any non-401 error, or a 401 on the retry, goes to the service's generic error
                // handler.
                mOnyxService.onErrorResponse(error);
            }
        }, false);
    }
    
    private void sendTags() {
        // The action is the package name plus .content, and setPackage limits delivery to this
        // app; the payload type extra tells receivers this carries tags.
        Intent intent = new Intent(mOnyxService.getPackageName() + ".content");
        intent.setPackage(mOnyxService.getPackageName());
        intent.putExtra(WelbeZoApplication.PAYLOAD_TYPE, WelbeZoApplication.TAG_TYPE);
        intent.putParcelableArrayListExtra(WelbeZoApplication.EXTRA_TAGS, mTags);
        mOnyxService.sendBroadcast(intent);
    }
    
    public ArrayList<Tag> getTagsList() {
        return mTags;
    }

    public void sendGenericUserProfile(final String userProfile) {

          Response.Listener<UserMetricsResponse> userProfileListener = new Response.Listener<UserMetricsResponse>() {

          @Override
          public void onResponse(UserMetricsResponse response) {
            // A response whose result is false is only logged with the server message; nothing is
            // retried.
            if (response.userMetrics.result) {
              mLog.info("User profile sent ");
            } else {
              mLog.error("User profile not sent, msg='" + response.userMetrics.msg + "'");
            }

          }};

        mOnyxWebService.postGenericUserProfile(userProfile, userProfileListener, new Response.ErrorListener() {
            private boolean retried;

            @Override
            public void onErrorResponse(VolleyError error) {
                if (!retried && error.networkResponse != null && error.networkResponse.statusCode == 401) {
                    retried = true;
                    mOnyxWebService.postGenericUserProfile(userProfile, 
                            userProfileListener, this, true);
                    return;
                }
                mOnyxService.onErrorResponse(error);
            }
        }, false);

    }

    public void sendPushDeviceId(final String  gcmDeviceId, final String bluemixDeviceId) {
      System.out.println("PUSH Send device id");
      Response.Listener<DeviceTokenResponse> pushDeviceIdListener = new Response.Listener<DeviceTokenResponse>() {

        @Override
        public void onResponse(DeviceTokenResponse response) {
          System.out.println("PUSH Response status is " + response.status + " GCM Device is " + gcmDeviceId + " and bluemix id " + bluemixDeviceId);
          // Credentials are broadcast only when status is exactly success, the GCM id is non-empty
          // and bluemix_app is present; a non-success status is logged.
          if (response.status.equals("success")) {
            if (!gcmDeviceId.equals("") && response.bluemix_app != null) {
              System.out.println("PUSH received device response " + gson.toJson(response));
              sendBluemixCredentials(response.bluemix_app);
            }
          } else {
            mLog.error("sendPushDeviceId error " + gson.toJson(response));
          }
        }};

      mOnyxWebService.postPushDeviceId(gcmDeviceId, bluemixDeviceId, pushDeviceIdListener, new Response.ErrorListener() {
        private boolean retried;

        @Override
        public void onErrorResponse(VolleyError error) {
          System.out.println("PUSH Error " + error);
            if (!retried && error.networkResponse != null && error.networkResponse.statusCode == 401) {
              retried = true;
              // Retries once with both ids and the same listeners after a first 401.
              mOnyxWebService.postPushDeviceId(gcmDeviceId, bluemixDeviceId, pushDeviceIdListener, this, true);
              return;
            }
            mOnyxService.onErrorResponse(error);
        }
    }, false);

    }
    
    private void sendBluemixCredentials(BluemixApp bluemixApp) {
        Intent intent = new Intent(mOnyxService.getPackageName() + ".content");
        intent.setPackage(mOnyxService.getPackageName());
        // Same action and package as sendTags, but the push payload type marks this intent as
        // carrying the credentials object.
        intent.putExtra(WelbeZoApplication.PAYLOAD_TYPE, WelbeZoApplication.PUSH_TYPE);
        intent.putExtra(WelbeZoApplication.EXTRA_BLUEMIX, bluemixApp);
        mOnyxService.sendBroadcast(intent);
    }

    public boolean isRebindScanner() {
        return rebindScanner;
    }

    public void setRebindScanner(boolean rebindScanner) {
        this.rebindScanner = rebindScanner;
    }


}
