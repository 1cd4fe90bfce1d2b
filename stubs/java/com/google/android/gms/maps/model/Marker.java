/*
 * Stand-in for Google Maps' com.google.android.gms.maps.model.Marker (not served here). The marker
 * lives on the stand-in map's surface, which draws it as a pin; its info window is a TextView
 * with its title on that surface.
 */
package com.google.android.gms.maps.model;

import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

public final class Marker {

    private final ViewGroup surface;
    private final List<Marker> markers;
    private final LatLng position;
    private final String title;
    private TextView infoWindow;

    /** Made by GoogleMap.addMarker: joins the map's markers. */
    public Marker(ViewGroup surface, List<Marker> markers, MarkerOptions options) {
        this.surface = surface;
        this.markers = markers;
        this.position = options.getPosition();
        this.title = options.getTitle();
        markers.add(this);
        surface.invalidate();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void showInfoWindow() {
        if (infoWindow == null && title != null) {
            infoWindow = new TextView(surface.getContext());
            infoWindow.setText(title);
            surface.addView(infoWindow);
        }
    }

    public void hideInfoWindow() {
        if (infoWindow != null) surface.removeView(infoWindow);
        infoWindow = null;
    }

    public void remove() {
        hideInfoWindow();
        markers.remove(this);
        surface.invalidate();
    }
}
