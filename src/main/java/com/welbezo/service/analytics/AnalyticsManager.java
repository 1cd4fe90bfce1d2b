/*
 * Collects per-region beacon proximity timings in memory and sends them to the web service. One
 * shared instance, made by getInstance, keeps a map from region unique id to TimingsMetrics.
 * updateBeaconsTimingsForRegion fills the map, the dwell-time methods read it, and sendVisitData
 * posts a region's metrics and then replaces them with empty ones. The constructor also starts a
 * PersistTimings task every minute on a Timer thread; it saves every entry of the same map and
 * posts leftover visit files through sendStoredVisitData. Each post that fails with HTTP 401 is
 * sent once more, with its last argument true.
 */
package com.welbezo.service.analytics;

import android.os.Environment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.welbezo.model.analytics.BeaconTimings;
import com.welbezo.model.analytics.RealtimeData;
import com.welbezo.model.analytics.RealtimeTiming;
import com.welbezo.model.analytics.Timing;
import com.welbezo.model.analytics.TimingsMetrics;
import com.welbezo.model.server.TimingsResponse;
import com.welbezo.service.SyviBex;
import com.welbezo.service.api.WelbeZoWebService;
import com.syvibex.IBeacon;
import com.syvibex.Region;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.apache.log4j.Logger;

public class AnalyticsManager {

    /**
     * Set on the first getInstance call and returned from then on.
     */
    private static AnalyticsManager sInstance;
    /**
     * Keyed by Region.getUniqueId(). The same map object is handed to PersistTimings, which reads
     * it from its timer thread.
     */
    private HashMap<String, TimingsMetrics> timingsByRegion;

    private SyviBex mOnyxService;

    private WelbeZoWebService mOnyxWebService;

    private PersistTimings persistTimings;

    /**
     * Proximity codes; IMMEDIATE, NEAR and FAR are the values passed to
     * computeDwellTimeForBeaconInProximity by the dwell methods below.
     */
    private static final int PROXIMITY_UNKNOWN = 0;

    private static final int PROXIMITY_IMMEDIATE = 1;

    private static final int PROXIMITY_NEAR = 2;

    private static final int PROXIMITY_FAR = 3;

    /**
     * Period of the persistence task in milliseconds: 1000 * 60 = 60000, one minute.
     */
    private static final int PERSIST_VISIT_INTERVAL = 1000 * 60 ;

    private Logger mLog = Logger.getLogger(AnalyticsManager.class.getSimpleName());

    private Gson gson=new Gson();

    private AnalyticsManager(SyviBex syviBex, WelbeZoWebService onyxWebService){

        mLog.info("Analytics manager instantiated");
        timingsByRegion=new HashMap<String,TimingsMetrics>();
        mOnyxService=syviBex;
        mOnyxWebService=onyxWebService;

        // PersistTimings gets this very map instance, so later puts and resets made here are
        // visible to it.
        persistTimings = new PersistTimings(timingsByRegion, this);

        Timer visitTimer = new Timer();
        // The first run starts with no delay, then repeats every PERSIST_VISIT_INTERVAL ms on the
        // Timer's own thread, not the caller's.
        visitTimer.schedule(persistTimings, 0, PERSIST_VISIT_INTERVAL);

    }

    /**
     * The arguments are used only on the first call; later calls return the existing instance and
     * ignore what they pass.
     */
    public static AnalyticsManager getInstance(SyviBex syviBex,
                                               WelbeZoWebService onyxWebService){
        if(sInstance!=null){
            return sInstance;
        }
        sInstance=new AnalyticsManager(syviBex,onyxWebService);
        return sInstance;
    }


    /**
     * Adds a proximity timing, stamped with the current time, for each of the given beacons in region
     */
    public void updateBeaconsTimingsForRegion(Region region, List<IBeacon> newBeaconList){

        TimingsMetrics timingsMetrics;

        // Creates and stores empty metrics the first time a region id is seen, so later batches
        // add to the same object.
        if(timingsByRegion.containsKey(region.getUniqueId())){

            timingsMetrics=timingsByRegion.get(region.getUniqueId());

        } else{
            timingsMetrics = new TimingsMetrics(region.getUniqueId());
            timingsByRegion.put(region.getUniqueId(),timingsMetrics);
        }

        // One timestamp for the whole batch, so every beacon of one ranging update gets the same
        // instant.
        Date now=new Date();

        for(IBeacon beacon : newBeaconList){
            timingsMetrics.addTimingForBeacon(beacon, new Timing(beacon.getProximity(), now));
        }

    }

    /**
     * regionUUID must be the key used by this class, Region.getUniqueId(). Nothing happens if the
     * region or the beacon, found by major and minor, has no timings yet.
     */
    public void setTagsForBeaconTimings(int major, int minor, ArrayList<Integer> tags, String regionUUID){

        TimingsMetrics timingsMetrics=timingsByRegion.get(regionUUID);
        if(timingsMetrics!=null){
            BeaconTimings beaconTimings=timingsMetrics.getBeaconTimingsForBeacon(major, minor);
            if(beaconTimings!=null){
                beaconTimings.setTags(tags);
            }
        }
    }

    /**
     * Resets all the timings of beacons defined in region
     */
    public void resetBeaconsTimingsForRegion(Region region){
        // Replaces the entry instead of clearing it, so code still holding the old TimingsMetrics,
        // such as a pending post from sendVisitData, keeps its data.
        timingsByRegion.put(region.getUniqueId(), new TimingsMetrics(region.getUniqueId()));
    }

    /**
     * Returns null when the region has no entry.
     */
    public TimingsMetrics getTimingsForRegion(Region region){
        return timingsByRegion.get(region.getUniqueId());
    }

    /**
     * The region must already have an entry, from updateBeaconsTimingsForRegion or a reset.
     * Otherwise the lookup yields null and the call throws NullPointerException; the same holds
     * for the far, near and immediate methods below.
     */
    public int computeTotalDwellTimeForBeacon(IBeacon beacon, Region region){
        TimingsMetrics timingsMetrics=timingsByRegion.get(region.getUniqueId());
        return timingsMetrics.computeTotalDwellTimeForBeacon(beacon);
    }

    /**
     * Sums the tag's dwell time over every stored region and returns 0 when no region is stored.
     */
    public int computeTotalDwellTimeForTag(int tag) {
        int totalDwellTime = 0;
        for (Map.Entry<String, TimingsMetrics> timingsMetricEntry : timingsByRegion.entrySet()) {
            totalDwellTime += timingsMetricEntry.getValue().computeTotalDwellTimeForTag(tag);
        }
        return totalDwellTime;
    }

    /**
     * Passes PROXIMITY_FAR (3) as the proximity whose dwell time is counted.
     */
    public int computeFarDwellTimeForBeacon(IBeacon beacon, Region region){
        return timingsByRegion.get(region.getUniqueId()).computeDwellTimeForBeaconInProximity(beacon, PROXIMITY_FAR);
    }

    public int computeNearDwellTimeForBeacon(IBeacon beacon, Region region){
        return timingsByRegion.get(region.getUniqueId()).computeDwellTimeForBeaconInProximity(beacon, PROXIMITY_NEAR);
    }

    public int computeImmediateDwellTimeForBeacon(IBeacon beacon, Region region){
        return timingsByRegion.get(region.getUniqueId()).computeDwellTimeForBeaconInProximity(beacon,PROXIMITY_IMMEDIATE);
    }

    /**
     * Sends one sample that is never stored in the map: the beacon's current proximity and
     * accuracy, the current time, its major and minor, and the region id. It is tagged with the id
     * of the region's metrics, so the region needs an entry.
     */
    public void sendRealTimeDataForBeacon(IBeacon beacon, Region region){
        RealtimeData realtimeData=new RealtimeData();
        realtimeData.id=timingsByRegion.get(region.getUniqueId()).getId();
        RealtimeTiming timings=new RealtimeTiming(beacon.getProximity(),
                beacon.getAccuracy(),
                new Date(),
                beacon.getMajor(),
                beacon.getMinor(),
                region.getUniqueId());
        realtimeData.timings=timings;
        sendRealtimeData(realtimeData);
    }

    /**
     * The first post passes false as its last argument. The success listener only logs, adding the
     * server's msg when result is false.
     */
    public void sendRealtimeData(final RealtimeData realtimeData) {
        final Response.Listener<TimingsResponse> postRealtimeTimingsListener = new Response.Listener<TimingsResponse>() {
            @Override
            public void onResponse(TimingsResponse timingsResponse) {
                System.out.println("Realtime response "+gson.toJson(timingsResponse));
                if (timingsResponse.timings.result) {
                    mLog.info("Realtime timings sent");

                } else {
                    mLog.error("Realtime timings not sent, msg=" + timingsResponse.timings.msg);
                }
            }
        };


        mOnyxWebService.postBeaconRealtimeTimings(realtimeData, postRealtimeTimingsListener, new Response.ErrorListener() {
            // This anonymous listener is itself passed to the retry, so this flag covers both
            // posts of this realtimeData.
            private boolean retried;

            @Override
            public void onErrorResponse(VolleyError error) {
                System.out.println("Realtime error "+error.getMessage());
                // Only a first 401 leads to a second post, with the last argument true and the same
                // listeners. Any other error, and a 401 of the second post, is only printed.
                if(!retried && error.networkResponse !=null&& error.networkResponse.statusCode==401) {
                    retried=true;
                    mOnyxWebService.postBeaconRealtimeTimings(realtimeData, postRealtimeTimingsListener, this,true);
                }
            }
        },false);

    }

    /**
     * The folder is BeaconsData under external storage, where PersistTimings looks for .visit
     * files. Returns false when the folder is missing or the delete fails.
     */
    public boolean deleteVisitFile(String filenameWithExtension) {

        String absolutePath = Environment.getExternalStorageDirectory() + File.separator  + "BeaconsData";
        File folder=new File(absolutePath);
        if (folder.exists()) {
            File outFile=new File(folder,filenameWithExtension);
            return outFile.delete();
        }
        return false;
    }

    /**
     * Posts the region's current metrics, then resets the region at once, without waiting for a
     * response. fTimingsMetricsForRegion keeps the old object, so the post and the later file
     * delete still refer to the sent data.
     */
    public void sendVisitData(Region region){
        final TimingsMetrics fTimingsMetricsForRegion=getTimingsForRegion(region);
        final AnalyticsManager manager=this;
        final Response.Listener postVisitTimingsListener = new Response.Listener<TimingsResponse>() {
            @Override
            public void onResponse(TimingsResponse timingsResponse) {
                System.out.println("REX Visit data sent. response is "+gson.toJson(timingsResponse));
                if (timingsResponse.timings.result) {
                    // Only a true result deletes the visit file named after the metrics id, for
                    // example id abc gives abc.visit, so PersistTimings does not send it again.
                    manager.deleteVisitFile(fTimingsMetricsForRegion.getId() + ".visit");
                    mLog.info("Visit timings sent");

                } else {
                    mLog.error("Visit timings not sent");
                }
            }
        };


        mOnyxWebService.postBeaconsTimings(fTimingsMetricsForRegion, postVisitTimingsListener, new Response.ErrorListener() {
            private boolean retried;

            @Override
            public void onErrorResponse(VolleyError error) {
                System.out.println("REX Visit data error "+gson.toJson(error));
                if(!retried && error.networkResponse !=null&& error.networkResponse.statusCode==401) {
                    retried=true;
                    mOnyxWebService.postBeaconsTimings(fTimingsMetricsForRegion, postVisitTimingsListener, this,true);
                }
            }
        },false);
        // Runs as soon as the post is queued, before any response or retry.
        resetBeaconsTimingsForRegion(region);
    }

    /**
     * Called by PersistTimings for metrics loaded from a visit file. It uses the same post and
     * single 401 retry as sendVisitData, resets nothing, and deletes the file only on a true
     * result.
     */
    public void sendStoredVisitData(final TimingsMetrics timingsMetrics) {
        final AnalyticsManager manager=this;
        final Response.Listener postVisitTimingsListener = new Response.Listener<TimingsResponse>() {
            @Override
            public void onResponse(TimingsResponse timingsResponse) {
                if (timingsResponse.timings.result) {
                    manager.deleteVisitFile(timingsMetrics.getId() + ".visit");
                    mLog.info(timingsMetrics.getId() + ".visit");

                } else {
                    mLog.error("Visit timings not sent");
                }
            }
        };


        mOnyxWebService.postBeaconsTimings(timingsMetrics, postVisitTimingsListener, new Response.ErrorListener() {
            private boolean retried;

            @Override
            public void onErrorResponse(VolleyError error) {
                if(!retried && error.networkResponse !=null&& error.networkResponse.statusCode==401) {
                    retried=true;
                    mOnyxWebService.postBeaconsTimings(timingsMetrics, postVisitTimingsListener, this,true);
                }
            }
        },false);
    }
}
