/*
 * Binds each scanned IBeacon to one beacon_item row by writing its identifiers and signal readings
 * into one text view and tinting that view's background. A fixed set of minor ids sets the row's
 * label prefix and color, and any other minor gets an empty prefix and white.
 */
package eu.cysanex.beacons.adapters;

import android.content.Context;

import com.syvibex.IBeacon;

import eu.cysanex.beacons.R;
import eu.cysanex.beacons.x_base.BaseAdapter;
import eu.cysanex.beacons.x_base.ViewHolder;

import java.util.ArrayList;

public class BeaconAdapter extends BaseAdapter<IBeacon> {
    /**
     * laCine and color are overwritten at the start of every setData call, so they carry nothing
     * between rows and only hold the values picked for the row being bound.
     */
    private String laCine;
    private int color;

    public BeaconAdapter(Context context, ArrayList<IBeacon> dataSet) {
        super(context, R.layout.beacon_item, dataSet);
    }

    @Override
    protected void setData(ViewHolder views, IBeacon beacon, int pos) {
        // label and color known test beacons by their minor id
        switch ((beacon.getMinor())) {
            case 22218: laCine = "Maria-mare, "; color = context.getResources().getColor(R.color.red); break;
            case 16303: laCine = "Maria-mic, "; color = context.getResources().getColor(R.color.red); break;
            case 24923: laCine = "Andrei-mare, "; color = context.getResources().getColor(R.color.blue_line);  break;
            case 18448: laCine = "Andrei-mic, ";  color = context.getResources().getColor(R.color.blue_line);   break;
            case 23715: laCine = "Birou-mare, "; color = context.getResources().getColor(R.color.gray);   break;
            case 16341: laCine = "Birou-mic, "; color = context.getResources().getColor(R.color.gray);  break;
            default: laCine = ""; color = context.getResources().getColor(R.color.white);  break;
        }

        // The line is built by string concatenation, so a null UUID or Bluetooth address prints as
        // "null" instead of throwing. laCine is placed in front of the comma-separated fields.
        views.getTextView(R.id.txt_beacon).setText(

                laCine+
                        "major=" + beacon.getMajor() + "/ minor=" + beacon.getMinor()+
                        ", RSSI " + beacon.getRssi()+
                        ", Proximity=" + beacon.getProximity()+
                        ", ProximityUuid=" + beacon.getProximityUuid()+
                        ", Accuracy=" + beacon.getAccuracy()+

                        ", bleAdd=" + beacon.getBluetoothAddress()+
                        ", TXPower=" + beacon.getTxPower()




        );

        views.getTextView(R.id.txt_beacon).setBackgroundColor(color);

    }
}
