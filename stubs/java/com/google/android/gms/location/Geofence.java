/*
 * Stand-in for Google Play services' com.google.android.gms.location.Geofence (not served here):
 * a circle with the transitions it reports.
 */
package com.google.android.gms.location;

public interface Geofence {

    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    int GEOFENCE_TRANSITION_DWELL = 4;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    final class Builder {
        private String requestId;
        private double latitude;
        private double longitude;
        private float radius;
        private int transitionTypes;
        /**
         * Expiration defaults to never expiring in this stub, while the real builder's build()
         * throws IllegalArgumentException when setExpirationDuration was never called.
         */
        private long expirationDuration = NEVER_EXPIRE;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            this.expirationDuration = durationMillis;
            return this;
        }

        public Geofence build() {
            if (requestId == null || transitionTypes == 0 || radius <= 0) {
                throw new IllegalArgumentException("Request id, transition types and region must be set");
            }
            return new Circle(requestId, latitude, longitude, radius, transitionTypes, expirationDuration);
        }
    }

    /** The geofence the builder makes. */
    final class Circle implements Geofence {
        public final String requestId;
        public final double latitude;
        public final double longitude;
        public final float radius;
        public final int transitionTypes;
        public final long expirationTime;

        Circle(String requestId, double latitude, double longitude, float radius, int transitionTypes, long duration) {
            this.requestId = requestId;
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            this.transitionTypes = transitionTypes;
            this.expirationTime = duration < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + duration;
        }

        @Override
        public String getRequestId() {
            return requestId;
        }
    }
}
