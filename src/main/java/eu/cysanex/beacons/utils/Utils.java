/*
 * Small helpers: reading the screen size, joining whitespace-separated words with underscores, and
 * copying lists between Beacon and BeaconFilter. The two converters are mirror images that copy
 * the same fourteen fields into new objects. Because they are instance methods, a Utils object is
 * needed to call them, while the other two helpers are static.
 */
package eu.cysanex.beacons.utils;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import eu.cysanex.beacons.holders.Beacon;
import eu.cysanex.beacons.holders.BeaconFilter;

import java.util.ArrayList;

public class Utils {

    /**
     * Display.getSize fills the Point with the default display's width and height in pixels for
     * the current rotation.
     */
    public static Point getScreenDimensions(Context context){
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * For example, "new york city" becomes "new_york_city". Leading whitespace yields an empty
     * first token, so "  new york" becomes "_new_york". Trailing whitespace is dropped by split.
     */
    public static String concatSeparateWords(String words)
    {
        String word="";
        String[] splited = words.split("\\s+");
        for(int i = 0; i<splited.length; i++)
        {
            word = word + splited[i] +"_";
        }

        // Removes the underscore added after the last token. Input of only whitespace leaves no
        // tokens, so the end index becomes -1 and subSequence throws; the empty string gives one
        // empty token and returns "".
        word = (String) word.subSequence(0,word.length()-1);
        return word;
    }

    /**
     * Builds a new Beacon for each filter entry and copies the fields one by one; an empty list
     * gives an empty list.
     */
    public ArrayList<Beacon> convertBeaconFilterToBeacon(ArrayList<BeaconFilter> listBeaconFilter)
    {
        ArrayList<Beacon> beaconArrayList = new ArrayList<Beacon>();
        for(BeaconFilter beacFilter : listBeaconFilter)
        {
            Beacon b = new Beacon();
            b.setId(beacFilter.getId());
            b.setMajor(beacFilter.getMajor());
            b.setMinor(beacFilter.getMinor());
            b.setStore_id(beacFilter.getStore_id());
            b.setName(beacFilter.getName());
            b.setLocation(beacFilter.getLocation());
            b.setCoords_x(beacFilter.getCoords_x());
            b.setCoords_y(beacFilter.getCoords_y());
            b.setPriority(beacFilter.getPriority());
            b.setPromo_title(beacFilter.getPromo_title());
            b.setPromo_text(beacFilter.getPromo_text());
            b.setPromo_percent(beacFilter.getPromo_percent());
            b.setPromo_discount(beacFilter.getPromo_discount());
            b.setPromo_photo(beacFilter.getPromo_photo());
            beaconArrayList.add(b);
        }
        return beaconArrayList;
    }

    /**
     * The inverse of convertBeaconFilterToBeacon; a field added to one converter also has to be
     * added to the other, or a round trip will lose it.
     */
    public ArrayList<BeaconFilter> convertBeaconToBeaconFilter(ArrayList<Beacon> listBeacon)
    {
        ArrayList<BeaconFilter> beaconFilterArrayList = new ArrayList<BeaconFilter>();
        for(Beacon beacon : listBeacon)
        {
            BeaconFilter b = new BeaconFilter();
            b.setId(beacon.getId());
            b.setMajor(beacon.getMajor());
            b.setMinor(beacon.getMinor());
            b.setStore_id(beacon.getStore_id());
            b.setName(beacon.getName());
            b.setLocation(beacon.getLocation());
            b.setCoords_x(beacon.getCoords_x());
            b.setCoords_y(beacon.getCoords_y());
            b.setPriority(beacon.getPriority());
            b.setPromo_title(beacon.getPromo_title());
            b.setPromo_text(beacon.getPromo_text());
            b.setPromo_percent(beacon.getPromo_percent());
            b.setPromo_discount(beacon.getPromo_discount());
            b.setPromo_photo(beacon.getPromo_photo());
            beaconFilterArrayList.add(b);
        }
        return beaconFilterArrayList;
    }

}
