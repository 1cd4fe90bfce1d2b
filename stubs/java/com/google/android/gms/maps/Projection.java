/*
 * Stand-in for Google Maps' com.google.android.gms.maps.Projection (not served here): Web
 * Mercator, 256 px tiles, the camera target at the centre of the map's surface.
 */
package com.google.android.gms.maps;

import android.graphics.Point;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {

    private final CameraPosition camera;
    private final View surface;

    Projection(CameraPosition camera, View surface) {
        this.camera = camera;
        this.surface = surface;
    }

    private double scale() {
        // A tile counts as 256 pixels here whatever the screen density, while on the real map the
        // world at zoom 0 is about 256 dp wide.
        return 256 * Math.pow(2, camera.zoom);
    }

    private static double x(LatLng l) {
        return (l.longitude + 180) / 360;
    }

    private static double y(LatLng l) {
        double s = Math.sin(Math.toRadians(l.latitude));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round((x(location) - x(camera.target)) * scale() + surface.getWidth() / 2.0),
                (int) Math.round((y(location) - y(camera.target)) * scale() + surface.getHeight() / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = x(camera.target) + (point.x - surface.getWidth() / 2.0) / scale();
        double y = y(camera.target) + (point.y - surface.getHeight() / 2.0) / scale();
        double lat = Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y) * 2 * Math.PI)) - Math.PI / 2);
        return new LatLng(lat, x * 360 - 180);
    }
}
