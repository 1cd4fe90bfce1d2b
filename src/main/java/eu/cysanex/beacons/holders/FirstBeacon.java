package eu.cysanex.beacons.holders;

import com.syvibex.IBeacon;

import eu.cysanex.beacons.x_base.BaseSerializable;

/**
 * Pairs a detected IBeacon with a timestamp and a position index. toString prints "minor/major"
 * read from the beacon, so it throws NullPointerException on an instance built with the
 * no-argument constructor until setiBeacon is called.
 */
public class FirstBeacon extends BaseSerializable {
    private IBeacon iBeacon;
    private int pos;
    private long timeStamp;

    public FirstBeacon() {

    }

    /**
     * Values are stored through the setters in the order beacon, timestamp, position, while the
     * parameters are in the order beacon, timestamp, pos.
     */
    public FirstBeacon(IBeacon iBeacon, long timeStamp, int pos) {
        setiBeacon(iBeacon);
        setTimeStamp(timeStamp);
        setPos(pos);
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public IBeacon getiBeacon() {
        return iBeacon;
    }

    public void setiBeacon(IBeacon iBeacon) {
        this.iBeacon = iBeacon;
    }

    public int getPos() {
        return pos;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }

    @Override
    public String toString() {
        return this.getiBeacon().getMinor() + "/" + this.getiBeacon().getMajor();
    }
}
