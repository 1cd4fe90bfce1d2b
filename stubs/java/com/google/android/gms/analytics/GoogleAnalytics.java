/*
 * Stand-in for Google Play services analytics v4 (com.google.android.gms.analytics.GoogleAnalytics),
 * which no served Maven package holds: one instance a process, keeps the activities reported and
 * makes trackers that record their hits and send nothing.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    /** Simple names of the activities reported started, in order. */
    public final List<String> startedActivities = Collections.synchronizedList(new ArrayList<String>());

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    public void reportActivityStart(Activity activity) {
        startedActivities.add(activity.getClass().getSimpleName());
    }
}
