package com.syvibex.client;

import android.content.Context;
import android.content.Intent;

import com.syvibex.Region;

import java.util.List;

/**
 * <p>IBeaconManager is a common interface which enables Android APP to communicate
 * with <code>IBeaconService</code>.</p>
 *
 */
public interface IBeaconManager {

    /**
     * Check if device has Bluetooth LE enabled.
     * @return Whether Bluetooth is enabled.
     * @throws BleNotAvailableException If Bluetooth LE is not supported by the device.
     */
    public boolean isBluetoothAvailable() throws BleNotAvailableException;

    /**
     * Check if the iBeacon service is available.
     * @return Whether iBeacon service is available.
     */
    public boolean isIBeaconServiceAvailable();

    /**
     * Get the Google Play Store intent for downloading <code>IBeaconService</code>.
     *
     * @return The Google Play Store Intent for downloading <code>IBeaconService</code>.
     */
    public Intent getIBeaconServicePlayStoreIntent();

    /**
     * Bind the current APP to the <code>IBeaconService</code>.
     *
     * <p>Based on how to implement your functionalities, you may choose bind your APP
     * with this service at Activity component, Service component or Application component.</p>
     *
     * @param context The current context.
     * @param rebind Whether to bind again even if the context is already bound.
     */
    public void bind(Context context, boolean rebind);

    /**
     * Unbind the current APP from <code>IBeaconService</code>.
     *
     * <p>Unbinding the APP from <code>IBeaconService</code> will cause the APP to stop
     * receiving messages from <code>IBeaconService</code>.</p>
     *
     * @param context The current context.
     */
    public void unBind(Context context);

    /**
     * Start ranging iBeacons in the given region.
     *
     * <p>The region is stored in the scanner's database.</p>
     *
     * @param region
     */
    public void startRangingBeaconsInRegion(Region region);
    /**
     * The implementation deletes by unique id without regard to mode. Stopping ranging also
     * removes a monitored region with the same id, and the reverse.
     */
    public void stopRangingBeaconsInRegion(Region region);

    /**
     * Stored with mode 1, while ranging uses mode 2, in the scanner's content provider.
     */
    public void startMonitoringBeaconsInRegion(Region region);
    public void stopMonitoringBeaconsInRegion(Region region);

    /**
     * Set the background between scan period, this period will make period
     * between two background scanning longer to save battery life. The unit
     * is milliseconds.
     *
     * @param backgroundBetweenScanPeriod
     */
    public void setBackgroundBetweenScanPeriod(long backgroundBetweenScanPeriod);

    /**
     * Listeners are called on the handler's thread whenever the service posts a ranging result.
     * The implementation ignores null.
     */
    public void addRangeListener(RangeListener rangeListener);
    public void removeRangeListener(RangeListener rangeListener);

    /**
     * Called for enter, exit and state messages from the service. The implementation ignores null.
     */
    public void addMonitorListener(MonitorListener monitorListener);
    public void removeMonitorListener(MonitorListener monitorListener);

    /**
     * Both lists hold only rows stored under the calling app's package name.
     */
    public List<Region> getMonitoredRegions();
    public List<Region> getRangedRegions();
}
