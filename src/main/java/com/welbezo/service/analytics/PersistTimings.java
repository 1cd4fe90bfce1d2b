/*
 * A timer task that, on each run, saves every region's metrics held in memory and then sends visit
 * files whose region is no longer held. It reads the map that AnalyticsManager writes and lists
 * .visit files in the BeaconsData folder on external storage. Each finished file with timings goes
 * to sendStoredVisitData, and a finished empty one is deleted instead.
 */
package com.welbezo.service.analytics;

import android.os.Environment;

import com.welbezo.model.analytics.TimingsMetrics;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimerTask;

class PersistTimings extends TimerTask {

    private HashMap<String, TimingsMetrics> timingsHash;

    private static final String[] NO_FILES = new String[0];

    /**
     * Accepts names ending in .visit; the directory argument is not looked at.
     */
    private FilenameFilter visitFilter = new FilenameFilter() {

        File f;

        @Override
        public boolean accept(File dir, String name) {
            return name.endsWith(".visit");
        }

    };

    private AnalyticsManager analyticsManager;

    public PersistTimings(HashMap<String, TimingsMetrics> timingsHash,
                            AnalyticsManager analyticsManager){
        this.timingsHash=timingsHash;
        this.analyticsManager = analyticsManager;
    }

    @Override
    public void run() {
        // Each in-memory metrics object is saved on every run, whether or not it changed since the
        // last one.
        Iterator<Map.Entry<String, TimingsMetrics>> timingsIterator = timingsHash.entrySet().iterator();
        while(timingsIterator.hasNext()){
            TimingsMetrics tm = timingsIterator.next().getValue();
            tm.saveData();
        }

        String absolutePath = Environment
                .getExternalStorageDirectory()
                +File.separator
                + "BeaconsData";
        File folder=new File(absolutePath);
        boolean success=true;

        // If the folder cannot be created or listed, visitArray is NO_FILES and no file is handled.
        if(!folder.exists()){
            success=folder.mkdirs();
        }
        String[] visitArray=NO_FILES;
        if(success){
            visitArray = folder.list(visitFilter);
        }
        if(visitArray==null){
            visitArray=NO_FILES;
        }
        // A file counts as ongoing when its name contains the id of any metrics in the map. The
        // test is containment, not equality, so id ab also keeps abc.visit; such files wait for a
        // later run.
        for(String visitFile : visitArray){
            boolean visitOver=true;
            Iterator<Map.Entry<String, TimingsMetrics>> ti=timingsHash.entrySet().iterator();
            while(ti.hasNext()){
                Map.Entry<String, TimingsMetrics> entry = ti.next();
                if(visitFile.indexOf(entry.getValue().getId())>-1){
                    visitOver=false;
                }
            }
            if(visitOver){

                // When loadData returns null, the file is left in place and is tried again on the
                // next run.
                TimingsMetrics timingsMetrics=TimingsMetrics.loadData(visitFile);
                if(timingsMetrics!=null) {
                    if(timingsMetrics.getBeaconTimings().size()>0) {
                        analyticsManager.sendStoredVisitData(timingsMetrics);
                    }else {
                        // There is nothing to send, so the file is removed at once.
                        analyticsManager.deleteVisitFile(visitFile);
                    }
                }
            }

        }

    }
}
