/*
 * Stand-in for Google Play services' com.google.android.gms.location.LocationServices (not served
 * here) and the phone's location service behind it. The host (device console or a test) gives the
 * fixes with deliverLocation: each is handed to the listeners that asked for updates (asking on a
 * client not connected throws, as Play services does), and the registered geofences it enters or
 * leaves fire their PendingIntent with a GeofencingEvent.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LocationServices {

    public static final Api API = new Api("LocationServices.API");

    private static final Map<LocationListener, GoogleApiClient> listeners = new LinkedHashMap<LocationListener, GoogleApiClient>();
    private static final List<Registered> geofences = new ArrayList<Registered>();
    private static Location lastLocation;
    private static int connectionError = ConnectionResult.SUCCESS;

    private static class Registered {
        final Geofence.Circle geofence;
        final PendingIntent pendingIntent;
        final Context context;
        Boolean inside;

        Registered(Geofence.Circle geofence, PendingIntent pendingIntent, Context context) {
            this.geofence = geofence;
            this.pendingIntent = pendingIntent;
            this.context = context;
        }
    }

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        @Override
        public Location getLastLocation(GoogleApiClient client) {
            // The client is not checked here or in the geofencing calls, while the real calls
            // throw IllegalStateException for a client that is not connected yet; only
            // requestLocationUpdates checks it in this stub.
            return lastLocation;
        }

        @Override
        public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            if (!client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
            synchronized (LocationServices.class) {
                listeners.put(listener, client);
            }
            return new PendingResult<Status>(new Status(0));
        }

        @Override
        public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            synchronized (LocationServices.class) {
                listeners.remove(listener);
            }
            return new PendingResult<Status>(new Status(0));
        }
    };

    public static final GeofencingApi GeofencingApi = new GeofencingApi() {
        @Override
        public PendingResult<Status> addGeofences(GoogleApiClient client, List<Geofence> list, PendingIntent pendingIntent) {
            List<Registered> added = new ArrayList<Registered>();
            synchronized (LocationServices.class) {
                for (Geofence geofence : list) {
                    Geofence.Circle circle = (Geofence.Circle) geofence;
                    remove(pendingIntent, circle.requestId);
                    Registered registered = new Registered(circle, pendingIntent, client.getContext());
                    geofences.add(registered);
                    added.add(registered);
                }
            }
            if (lastLocation != null) {
                check(added, lastLocation);
            }
            // The result is always success in this stub, whereas the real call can fail, for
            // instance when the app goes past its geofence limit or geofencing is not available.
            return new PendingResult<Status>(new Status(0));
        }

        @Override
        public PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
            synchronized (LocationServices.class) {
                remove(pendingIntent, null);
            }
            return new PendingResult<Status>(new Status(0));
        }
    };

    private static void remove(PendingIntent pendingIntent, String requestId) {
        for (Iterator<Registered> it = geofences.iterator(); it.hasNext(); ) {
            Registered registered = it.next();
            if (registered.pendingIntent.equals(pendingIntent)
                    && (requestId == null || registered.geofence.requestId.equals(requestId))) {
                it.remove();
            }
        }
    }

    /** Host side: a new location fix of the phone. */
    public static void deliverLocation(Location location) {
        List<LocationListener> targets;
        List<Registered> fences;
        synchronized (LocationServices.class) {
            lastLocation = location;
            targets = new ArrayList<LocationListener>(listeners.keySet());
            fences = new ArrayList<Registered>(geofences);
        }
        for (LocationListener listener : targets) {
            listener.onLocationChanged(location);
        }
        check(fences, location);
    }

    /** Host side: the error a client's connect() gets (ConnectionResult.SUCCESS to connect). */
    public static void setConnectionError(int error) {
        connectionError = error;
    }

    public static int getConnectionError() {
        return connectionError;
    }

    /** Host side: the geofences registered now, as request ids. */
    public static synchronized List<String> registeredGeofenceIds() {
        List<String> ids = new ArrayList<String>();
        for (Registered registered : geofences) {
            ids.add(registered.geofence.requestId);
        }
        return ids;
    }

    /**
     * Host side: the location service reports a transition (Geofence.GEOFENCE_TRANSITION_*) of the
     * registered geofences with these request ids, at the last fix.
     */
    public static void deliverTransition(int transition, List<String> ids) {
        Map<PendingIntent, ArrayList<String>> fired = new LinkedHashMap<PendingIntent, ArrayList<String>>();
        Map<PendingIntent, Context> contexts = new LinkedHashMap<PendingIntent, Context>();
        synchronized (LocationServices.class) {
            for (Registered registered : geofences) {
                if (ids.contains(registered.geofence.requestId) && (registered.geofence.transitionTypes & transition) != 0) {
                    registered.inside = transition != Geofence.GEOFENCE_TRANSITION_EXIT;
                    if (!fired.containsKey(registered.pendingIntent)) {
                        fired.put(registered.pendingIntent, new ArrayList<String>());
                        contexts.put(registered.pendingIntent, registered.context);
                    }
                    fired.get(registered.pendingIntent).add(registered.geofence.requestId);
                }
            }
        }
        for (Map.Entry<PendingIntent, ArrayList<String>> entry : fired.entrySet()) {
            Intent fillIn = new Intent();
            fillIn.putExtra(GeofencingEvent.EXTRA_TRANSITION, transition);
            fillIn.putStringArrayListExtra(GeofencingEvent.EXTRA_IDS, entry.getValue());
            fillIn.putExtra(GeofencingEvent.EXTRA_LOCATION, lastLocation);
            try {
                entry.getKey().send(contexts.get(entry.getKey()), 0, fillIn);
            } catch (PendingIntent.CanceledException e) {
                synchronized (LocationServices.class) {
                    remove(entry.getKey(), null);
                }
            }
        }
    }

    /** Host side: a new phone, with no fix, clients or geofences. */
    public static synchronized void reset() {
        listeners.clear();
        geofences.clear();
        lastLocation = null;
        connectionError = ConnectionResult.SUCCESS;
    }

    /** A client that disconnects gets no more fixes. */
    public static synchronized void disconnected(GoogleApiClient client) {
        listeners.values().removeIf(c -> c == client);
    }

    private static void check(List<Registered> fences, Location location) {
        Map<PendingIntent, Map<Integer, ArrayList<String>>> fired = new LinkedHashMap<PendingIntent, Map<Integer, ArrayList<String>>>();
        Map<PendingIntent, Context> contexts = new LinkedHashMap<PendingIntent, Context>();
        long now = System.currentTimeMillis();
        for (Registered registered : fences) {
            Geofence.Circle circle = registered.geofence;
            // Expired geofences are dropped here only when a later fix or addGeofences reaches
            // them, while the real service removes them once they expire.
            if (circle.expirationTime < now) {
                synchronized (LocationServices.class) {
                    geofences.remove(registered);
                }
                continue;
            }
            float[] distance = new float[1];
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), circle.latitude, circle.longitude, distance);
            boolean inside = distance[0] <= circle.radius;
            // Dwell is never worked out from fixes here; only deliverTransition can report it,
            // whereas the real service sends it after the geofence's loitering delay.
            int transition = 0;
            if (inside && !Boolean.TRUE.equals(registered.inside)) {
                transition = Geofence.GEOFENCE_TRANSITION_ENTER;
            } else if (!inside && Boolean.TRUE.equals(registered.inside)) {
                transition = Geofence.GEOFENCE_TRANSITION_EXIT;
            }
            registered.inside = inside;
            if (transition != 0 && (circle.transitionTypes & transition) != 0) {
                Map<Integer, ArrayList<String>> byTransition = fired.get(registered.pendingIntent);
                if (byTransition == null) {
                    byTransition = new LinkedHashMap<Integer, ArrayList<String>>();
                    fired.put(registered.pendingIntent, byTransition);
                    contexts.put(registered.pendingIntent, registered.context);
                }
                if (!byTransition.containsKey(transition)) {
                    byTransition.put(transition, new ArrayList<String>());
                }
                byTransition.get(transition).add(circle.requestId);
            }
        }
        for (Map.Entry<PendingIntent, Map<Integer, ArrayList<String>>> entry : fired.entrySet()) {
            for (Map.Entry<Integer, ArrayList<String>> event : entry.getValue().entrySet()) {
                Intent fillIn = new Intent();
                fillIn.putExtra(GeofencingEvent.EXTRA_TRANSITION, event.getKey().intValue());
                fillIn.putStringArrayListExtra(GeofencingEvent.EXTRA_IDS, event.getValue());
                fillIn.putExtra(GeofencingEvent.EXTRA_LOCATION, location);
                try {
                    entry.getKey().send(contexts.get(entry.getKey()), 0, fillIn);
                } catch (PendingIntent.CanceledException e) {
                    synchronized (LocationServices.class) {
                        remove(entry.getKey(), null);
                    }
                }
            }
        }
    }
}
