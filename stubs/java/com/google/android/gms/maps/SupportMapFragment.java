/*
 * Stand-in for Google Maps' com.google.android.gms.maps.SupportMapFragment (not served here): a
 * support fragment whose view is the stand-in map's surface; getMap() is null until that view
 * exists, as with the old library.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

    private GoogleMap map;

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map = new GoogleMap(inflater.getContext());
        return map.getSurface();
    }

    @Override
    public void onDestroyView() {
        map.setMyLocationEnabled(false);
        map = null;
        super.onDestroyView();
    }

    public GoogleMap getMap() {
        return map;
    }
}
