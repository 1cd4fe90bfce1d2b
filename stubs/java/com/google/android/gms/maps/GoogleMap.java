/*
 * Stand-in for Google Maps' com.google.android.gms.maps.GoogleMap (not served here): a plain map
 * renderer. Its surface (a FrameLayout) draws the markers as pins over a blank map; a tap on the
 * surface becomes a LatLng through the camera's projection and goes to the click listener; with
 * my-location on, the fixes of the phone's GPS provider go to the my-location listener.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    private final FrameLayout surface;
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private OnMapClickListener clickListener;
    private OnMyLocationChangeListener myLocationListener;
    private LocationListener gpsListener;

    GoogleMap(Context context) {
        final Paint pin = new Paint(Paint.ANTI_ALIAS_FLAG);
        pin.setColor(Color.RED);
        surface = new FrameLayout(context) {
            @Override
            protected void dispatchDraw(Canvas canvas) {
                canvas.drawColor(Color.rgb(0xE8, 0xF0, 0xD8));
                for (Marker marker : markers) {
                    Point p = getProjection().toScreenLocation(marker.getPosition());
                    canvas.drawCircle(p.x, p.y, 12, pin);
                }
                super.dispatchDraw(canvas);
            }
        };
        surface.setWillNotDraw(false);
        surface.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch that ends counts as a click here, drags included, and the map never
                // pans; the real map pans on a drag and reports a click only for a tap.
                if (event.getAction() == MotionEvent.ACTION_UP && clickListener != null)
                    clickListener.onMapClick(getProjection().fromScreenLocation(new Point((int) event.getX(), (int) event.getY())));
                return true;
            }
        });
    }

    View getSurface() {
        return surface;
    }

    public Projection getProjection() {
        return new Projection(camera, surface);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.position;
        surface.invalidate();
    }

    public void animateCamera(CameraUpdate update) {
        // The camera jumps at once here, while the real map animates the move.
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(surface, markers, options);
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationListener = listener;
    }

    public void setMyLocationEnabled(boolean enabled) {
        LocationManager locationManager = (LocationManager) surface.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (enabled && gpsListener == null) {
            gpsListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (myLocationListener != null) myLocationListener.onMyLocationChange(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            // No my-location dot is drawn in this stub, unlike the real map; the GPS fixes only
            // reach the my-location listener.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsListener, Looper.getMainLooper());
        } else if (!enabled && gpsListener != null) {
            locationManager.removeUpdates(gpsListener);
            gpsListener = null;
        }
    }
}
