/*
 * Runs a repeating Bluetooth LE scan loop inside an Android service, collects beacons parsed from
 * advertisements and, after each scan window, matches them against regions stored in a content
 * provider, where mode 1 rows are monitored and mode 2 rows are ranged. Control runs
 * startScanCycle, startScanning, scheduleScanStop polling until scanStopTime, then
 * finishScanCycle, which stops the scan, processes regions and has scheduleScanStart poll until
 * nextScanStartTime before the cycle repeats. Results go to each region's package over its
 * registered Messenger, or else as a broadcast limited to that package. Registered clients in
 * mClients decide the scan periods: any registration applies the foreground defaults, and an empty
 * map means background periods read from IBeaconSettings. mScannedBeacons is cleared at each scan
 * start, filled by the scan callback and read by region processing.
 */
package com.syvibex.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.gson.Gson;
import com.syvibex.IBeacon;
import com.syvibex.IBeaconFactory;
import com.syvibex.IBeaconSettings;
import com.syvibex.Region;
import com.syvibex.dto.RegionDTO;
import com.syvibex.provider.IBeaconContract;
import com.syvibex.utils.LogUtils;
import com.syvibex.utils.ServiceUtils;
import com.radiusnetworks.bluetooth.BluetoothCrashResolver;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class IBeaconService extends Service {

    /**
     * Appended to a region's package name to form the broadcast action used when that package has
     * no registered Messenger.
     */
    private static final String BEACONS_INTENT_SUFFIX = ".ibeacons";
    private static final String NOTIFICATION_SCANNER_TITLE = "Beacons scanner";
    private static final String NOTIFICATION_SCANNER_DESCRIPTION = "Providing real world context for your device";

    /**
     * Set by startScanning and cleared by stopScanning; together with nextScanStartTime it decides
     * isDoingNothing.
     */
    private boolean mIsScanningGoing = false;

    /**
     * These timestamps are epoch milliseconds taken from Date.getTime.
     */
    private long lastScanStartTime = 0l;
    private long lastScanEndTime = 0l;
    /**
     * Stays 0 until the first finishScanCycle schedules a start, which is what isDoingNothing
     * checks.
     */
    private long nextScanStartTime = 0l;
    /**
     * Deadline that scheduleScanStop polls toward; setScanPeriods may pull it earlier.
     */
    private long scanStopTime = 0l;
    /**
     * Scan window of 1100 ms until setScanPeriods replaces it; 0 for the between period means the
     * next scan starts right after processing.
     */
    private long mScanPeriod = 1100l;
    private long mBetweenScanPeriod = 0l;
    /**
     * Static so isServiceRunning can be read without an instance; set in onCreate and cleared in
     * onDestroy.
     */
    private static boolean sIsServiceRunning = false;

    /**
     * Created in onCreate without a Looper argument, so all polling runnables run on the thread
     * that called onCreate.
     */
    private Handler mRunnableHandler;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Scan reports with this RSSI value are dropped by the callback before parsing.
     */
    private int LOLLIPOP_INVALID_RSSI = 127;
    private Gson gson = new Gson();

    private Logger mLog = Logger.getLogger("IBeaconService");
    /**
     * Lets IncomingHandler pass the service as a Context to IBeaconSettings.
     */
    private IBeaconService instance;
    private BluetoothCrashResolver mCrashResolver;

    // Clients
    private Map<String, Messenger> mClients = new HashMap<String, Messenger>();
    /**
     * Raised in onBind and lowered in onUnbind.
     */
    private int mBindCount = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.LOG("IBeaconService onCreate library");
        System.out.println("XS Service onCreate");
        sIsServiceRunning = true;
        mRunnableHandler = new Handler();
        instance = this;
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // The resolver is started here, told about each valid scan report by the callback, and
        // stopped in onDestroy.
        mCrashResolver = new BluetoothCrashResolver(this);
        mCrashResolver.start();
    }

    /**
     * Starts a scan cycle with the background scan periods if no scan cycle is running yet.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        System.out.println("XS onStartCommand");
        // Starts a cycle only if none has run yet, so repeated start commands do not launch
        // parallel polling chains.
        if (isDoingNothing()) {
            setScanPeriods(IBeaconSettings.getBackgroundScanPeriod(this), IBeaconSettings
                    .getBackgroundBetweenScanPeriod(this));
            startScanCycle();
        }
        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // not read here.
        return START_STICKY;
    }

    private void startScanCycle() {
        startScanning();
        // The deadline is measured from after the scan starts; with a 1100 ms period and start at
        // T, the stop falls at T+1100, reached by polls at T+1000 and T+1100.
        scanStopTime = new Date().getTime() + mScanPeriod;
        scheduleScanStop();
    }

    /**
     * Turns on scan time periods for ranging and monitoring
     */
    private void startScanning() {
        // Guard so a second call during a scan does not clear the beacons already collected.
        if (!mIsScanningGoing) {
            mIsScanningGoing = true;
            mScannedBeacons.clear();
            // With Bluetooth off no LE scan runs, yet the flag and timers still advance, so the
            // cycle keeps going and processes an empty list.
            if (mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.startLeScan(mLeScanCallback);
            }
            lastScanStartTime = new Date().getTime();
        }
    }

    /**
     * Collects the beacons detected during a scan, without duplicates.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            if (rssi != LOLLIPOP_INVALID_RSSI) {
                // The factory result is checked for null, so records it cannot turn into a beacon
                // are skipped.
                IBeacon iBeacon = IBeaconFactory.fromScanData(scanRecord, rssi, device);

                // contains relies on IBeacon equality, so repeated advertisements from the same
                // beacon within one window are stored once.
                if (iBeacon != null && !mScannedBeacons.contains(iBeacon)) {
                    mScannedBeacons.add(iBeacon);
                }
                // Every report with an accepted RSSI reaches the crash resolver, whether or not it
                // parsed as a beacon.
                mCrashResolver.notifyScannedDevice(device, mLeScanCallback);
            }
        }
    };


    private void scheduleScanStop() {
        // Polls in steps of at most one second so a scanStopTime shortened by setScanPeriods takes
        // effect within a second; 2500 ms remaining waits 1000, 1000, then 500 before finishing.
        long millisecondsUntilStop = scanStopTime - new Date().getTime();
        if (millisecondsUntilStop > 0) {
            // re-check at most once per second until the stop time is reached
            mRunnableHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scheduleScanStop();
                }
            }, millisecondsUntilStop > 1000 ? 1000 : millisecondsUntilStop);
        } else {
            finishScanCycle();
        }
    }

    /**
     * Turns off scan time periods for ranging and monitoring
     */
    private void stopScanning() {
        try {
            if (mIsScanningGoing) {
                // The flag is cleared before stopLeScan, so even if that call throws and the error
                // is only logged, the next startScanning can begin a new scan.
                mIsScanningGoing = false;
                if (mBluetoothAdapter.isEnabled()) {
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                }
                lastScanEndTime = new Date().getTime();
            }
        } catch (Exception e) {
            mLog.error("Stop scan " + e.getMessage());
        }
    }

    private void scheduleScanStart() {
        // Same one-second polling as scheduleScanStop, so an earlier nextScanStartTime set by
        // setScanPeriods is noticed promptly.
        long millisecondsUntilStart = nextScanStartTime - new Date().getTime();
        if (millisecondsUntilStart > 0) {
            // re-check at most once per second until the start time is reached
            mRunnableHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scheduleScanStart();
                }
            }, millisecondsUntilStart > 1000 ? 1000 : millisecondsUntilStart);
        } else {
            startScanCycle();
        }
    }

    /**
     * Stops the current scan, processes the detected beacons and schedules the next scan cycle.
     */
    private void finishScanCycle() {
        stopScanning(); // don't forget to turn off the scan!

        // Processing runs on the list gathered in the window just closed, before the next
        // startScanning clears it.
        processIBeacons();

        // Foreground here means at least one client is registered; with a between period of 5000
        // ms and finish at T, the next scan starts at T+5000.
        if (!isInBackground()) {//In foreground, keep scanning after the between period
            System.out.println("SCAN Foreground");
            nextScanStartTime = new Date().getTime() + mBetweenScanPeriod;
            scheduleScanStart();
        } else {
            // in background, switch to the background scan periods
            System.out.println("SCAN Background. Set scan periods. Background scan period " + IBeaconSettings.getBackgroundScanPeriod(this) + " Between scan period " + IBeaconSettings.getBackgroundBetweenScanPeriod(this));
            // Background periods are reloaded from settings each cycle, so a value stored by a
            // client message takes effect at the next finish.
            setScanPeriods(IBeaconSettings.getBackgroundScanPeriod(this), IBeaconSettings
                    .getBackgroundBetweenScanPeriod(this));
            nextScanStartTime = new Date().getTime() + mBetweenScanPeriod;
            scheduleScanStart();
        }
    }


    /**
     * Sets the scan period and the period between scans. Pending scan start and stop times are moved earlier
     * if the new periods make them due sooner.
     * @param newScanPeriod
     * @param newBetweenScanPeriod
     */
    protected void setScanPeriods(long newScanPeriod, long newBetweenScanPeriod) {
        // Pending deadlines can only move earlier, never later: if a scan began at S with stop
        // S+10000 and the new period is 1100, the stop becomes S+1100, and if that is already past
        // the next poll finishes the cycle at once.
        mLog.info("Setting new scan periods : " + newScanPeriod + "," + newBetweenScanPeriod);
        System.out.println("Setting new scan periods : " + newScanPeriod + "," + newBetweenScanPeriod);

        mScanPeriod = newScanPeriod;
        mBetweenScanPeriod = newBetweenScanPeriod;
        long now = new Date().getTime();
        // Only deadlines still in the future are adjusted; the pending start is recomputed from
        // the last scan end plus the new between period.
        if (nextScanStartTime > now) {
            long proposedNextStop = lastScanEndTime + newBetweenScanPeriod;
            if (proposedNextStop < nextScanStartTime) {
                nextScanStartTime = proposedNextStop;
            }
        }

        if (scanStopTime > now) {
            long proposedScanStop = lastScanStartTime + newScanPeriod;
            if (proposedScanStop < scanStopTime) {
                scanStopTime = proposedScanStop;
            }
        }
    }


    /**
     * Beacons seen in the current scan window, without duplicates.
     */
    private ArrayList<IBeacon> mScannedBeacons = new ArrayList<IBeacon>();

    protected void processIBeacons() {
        try {
            // Exits are handled first from the stored region state, then enter and state messages,
            // then ranging; each step queries the provider itself.
            processExpiredMonitorRegions();
            processMonitorRegions();
            processRangeRegions();
        } catch (ConcurrentModificationException e) {
            mLog.error("Process IBeacons " + e.getMessage());
        }

    }

    private void processRangeRegions() {
        try {
            // Mode 2 rows are the ranged regions.
            Cursor cursor = getRegions(2);
            List<RegionDTO> matchedRegionList = getRegionsFromCursor(cursor);

            Map<RegionDTO, ArrayList<IBeacon>> matchedRegionMap = new HashMap<RegionDTO,
                    ArrayList<IBeacon>>();
            // Every ranged region gets an entry, possibly with an empty list, so each one receives
            // a range message every cycle even when no beacon matches.
            for (RegionDTO region : matchedRegionList) {
                ArrayList<IBeacon> ranges = new ArrayList<IBeacon>();
                for (IBeacon scannedIBeacon : this.mScannedBeacons) {
                    if (region.region.matchesIBeacon(scannedIBeacon)) {
                        ranges.add(scannedIBeacon);
                    }
                }
                matchedRegionMap.put(region, ranges);
            }


            for (RegionDTO region : matchedRegionMap.keySet()) {
                ArrayList<IBeacon> ranges = matchedRegionMap.get(region);
                Bundle dataBundle = new Bundle();
                dataBundle.putParcelable(ServiceUtils.EXTRA_REGION, region.region);
                dataBundle.putParcelableArrayList(ServiceUtils.EXTRA_IBEACONS, ranges);
                // The action is also put in the bundle so broadcast receivers, which have no
                // msg.what, can tell the message type.
                dataBundle.putInt(ServiceUtils.EXTRA_ACTION, ServiceUtils.MSG_ON_RANGE_BEACONS);

                Message msg = Message.obtain(null, ServiceUtils.MSG_ON_RANGE_BEACONS);
                msg.setData(dataBundle);

                // deliver to the bound client, or broadcast to the app if it is not connected
                Messenger ibeaconPipe = mClients.get(region.packageName);
                if (ibeaconPipe != null) {
                    try {
                        ibeaconPipe.send(msg);
                    } catch (DeadObjectException e) {
                        e.printStackTrace();
                        // the client's process died without unregistering
                        mClients.remove(region.packageName);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else {
                    // The action is the package name plus the suffix, and setPackage restricts
                    // delivery to that app.
                    Intent intent = new Intent(region.packageName + BEACONS_INTENT_SUFFIX);
                    intent.setPackage(region.packageName);
                    intent.putExtras(dataBundle);
                    sendBroadcast(intent);
                }
            }
        } catch (Exception e) {
            // Any failure, including provider errors, is logged and the rest of this cycle's range
            // messages are skipped.
            mLog.error("Process range region " + e.getMessage());
        }
    }

    private void processMonitorRegions() {
        Uri iBeaconUri = ServiceUtils.getContentUri(this);
        // Mode 1 rows are the monitored regions.
        Cursor cursor = getRegions(1);
        List<RegionDTO> monitoredRegionList = getRegionsFromCursor(cursor);
        List<RegionDTO> matchedRegionList = new ArrayList<RegionDTO>();

        for (RegionDTO region : monitoredRegionList) {
            for (IBeacon scannedIBeacon : this.mScannedBeacons) {
                // One matching beacon is enough; the break keeps a region from being added once
                // per matching beacon.
                if (region.region.matchesIBeacon(scannedIBeacon)) {
                    matchedRegionList.add(region);
                    break;
                }
            }
        }

        for (RegionDTO region : matchedRegionList) {// triggering enter events
            if (region.monitorState != null) {
                // An enter message is sent only when markInside returns true; the row is updated
                // either way.
                if (region.monitorState.markInside()) {// we should trigger entry event for this
                    sendMonitorUpdate(ServiceUtils.MSG_ON_ENTER, region);
                }
                ContentValues updatedValues = new ContentValues();
                // The inside flag and last-seen time are written back for every matched region
                // with a state, so the next cycle reads them from the provider.
                updatedValues.put(IBeaconContract.Regions.COLUMN_IS_INSIDE, region.monitorState.isInside());
                updatedValues.put(IBeaconContract.Regions.COLUMN_LAST_SEEN_TIME, region.monitorState.getLastSeenTime());
                getContentResolver().update(iBeaconUri, updatedValues, "_id = ?", new String[]{region.id});
            }
        }


        // Every monitored region, matched or not, gets a state message; matched regions share
        // objects with matchedRegionList, so their state reflects markInside.
        for (RegionDTO region : monitoredRegionList) { // state update for every monitored region
            sendMonitorUpdate(ServiceUtils.MSG_ON_STATE_DETERMINED, region);
        }
    }

    /**
     * Marks the monitored regions that are newly outside as not inside and triggers their exit events
     */
    private void processExpiredMonitorRegions() {
        Uri iBeaconUri = ServiceUtils.getContentUri(this);
        Cursor cursor = getRegions(1);
        List<RegionDTO> monitoredRegionList = getRegionsFromCursor(cursor);
        ContentValues updatedValues = new ContentValues();
        // One ContentValues object serves every update because only the inside flag, set to 0, is
        // written.
        updatedValues.put(IBeaconContract.Regions.COLUMN_IS_INSIDE, 0);
        for (RegionDTO region : monitoredRegionList) { //processing leave or exit region
            // Regions without a monitor state are skipped, and each newly outside region is
            // written to the provider before its exit message is sent.
            if (region.monitorState != null && region.monitorState.isNewlyOutside()) {
                getContentResolver().update(iBeaconUri, updatedValues, "_id = ?", new String[]{region.id});
                sendMonitorUpdate(ServiceUtils.MSG_ON_EXIT, region);
            }
        }
    }

    private void sendMonitorUpdate(int action, RegionDTO region) {
        Bundle dataBundle = new Bundle();
        dataBundle.putParcelable(ServiceUtils.EXTRA_REGION, region.region);
        // The state is 1 only when a monitor state exists and reports inside; a missing state
        // gives 0.
        if (action == ServiceUtils.MSG_ON_STATE_DETERMINED) {
            dataBundle.putInt(ServiceUtils.EXTRA_REGION_STATE, region.monitorState != null && region.monitorState.isInside() ? 1 : 0);
        }
        Message msg = Message.obtain(null, action);
        msg.setData(dataBundle);

        // deliver to the bound client, or broadcast to the app if it is not connected
        Messenger ibeaconPipe = mClients.get(region.packageName);
        if (ibeaconPipe != null) {
            try {
                ibeaconPipe.send(msg);
            } catch (DeadObjectException e) {
                // A dead client is dropped so later sends to this package use broadcasts instead.
                mClients.remove(region.packageName);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Intent intent = new Intent(region.packageName + BEACONS_INTENT_SUFFIX);
            intent.setPackage(region.packageName);
            // EXTRA_ACTION is added only on the broadcast path, since Messenger receivers get the
            // action from msg.what.
            dataBundle.putInt(ServiceUtils.EXTRA_ACTION, action);
            intent.putExtras(dataBundle);
            sendBroadcast(intent);
        }
    }

    private boolean isInBackground() {
        // Background means no registered client, judged only by mClients.
        return mClients.size() == 0;
    }

    private boolean isDoingNothing() {
        // once started, the cycle runs on (scanning, or waiting for its scheduled next start)
        boolean doingNothing = !(mIsScanningGoing) && nextScanStartTime == 0l;
        return doingNothing;
    }

    public static boolean isServiceRunning() {
        return sIsServiceRunning;
    }

    private Cursor getRegions(int mode) {
        Uri regionDb = ServiceUtils.getContentUri(this);
        String selection = IBeaconContract.Regions.COLUMN_MODE + " = ?";
        // The mode column is compared against the text form of the mode value.
        String[] selectionArgs = {String.valueOf(mode)}; // selection arguments must be strings
        return getContentResolver().query(regionDb, null, selection, selectionArgs, null);
    }

    private ArrayList<RegionDTO> getRegionsFromCursor(Cursor cursor) {
        ArrayList<RegionDTO> regions = new ArrayList<RegionDTO>();
        // The cursor is closed on both paths; an empty result yields an empty list.
        if (!cursor.moveToFirst()) {
            cursor.close();
        } else {
            do {
                regions.add(new RegionDTO(cursor));
            } while (cursor.moveToNext());

            cursor.close();
        }

        return regions;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        sIsServiceRunning = false;
        // Removing every pending runnable ends the polling chains so no cycle restarts after
        // destruction.
        mRunnableHandler.removeCallbacksAndMessages(null);
        mCrashResolver.stop();
        if (mIsScanningGoing) {
            stopScanning();
        }
        mBluetoothAdapter = null;
        mClients.clear();
    }

    /**
     * When the IBeaconManager binds to this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Incrementation for binding clients
        this.mBindCount++;
        // Every bind returns the binder of the same Messenger, so all clients talk to one
        // IncomingHandler.
        return this.mMessenger.getBinder();
    }

    /**
     * When the IBeaconManager unbinds from this service.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Decrementation for binding clients
        this.mBindCount--;
        return super.onUnbind(intent);
    }

    // Messenger
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    /**
     * Handler of incoming messages from clients
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            // The payload is expected as a Bundle in msg.obj; messages without one are ignored.
            Bundle extras = (Bundle) msg.obj;
            if (extras != null) {
                // The class loader must be set so Region parcelables inside the bundle can be
                // unparceled.
                extras.setClassLoader(Region.class.getClassLoader());
                String packageName = extras.getString(ServiceUtils.EXTRA_PACKAGE_NAME);
                switch (msg.what) {

                    case ServiceUtils.MSG_REGISTER_CLIENT:
                        // register the client and switch to the foreground scan periods
                        mClients.put(packageName, msg.replyTo);

                        // Any registration applies the foreground default periods to the whole
                        // service, shortening pending deadlines if they are due later.
                        setScanPeriods(ServiceUtils.DEFAULT_FOREGROUND_SCAN_PERIOD, ServiceUtils.DEFAULT_FOREGROUND_BETWEEN_SCAN_PERIOD);

                        // getLong returns 0 when the extra is missing, and that 0 is still stored
                        // as the background between period.
                        long newBetweenScanPeriod = extras.getLong(ServiceUtils.EXTRA_BACKGROUND_BETWEEN_SCAN_PERIOD);
                        System.out.println("between scan period= " + newBetweenScanPeriod);
                        IBeaconSettings.setBackgroundBetweenScanPeriod(instance, newBetweenScanPeriod, packageName);

                        // The cycle is started here only if none has ever run; otherwise the
                        // running cycle picks up the new periods.
                        if (isDoingNothing()) {
                            startScanCycle();
                        }
                        break;

                    case ServiceUtils.MSG_UNREGISTER_CLIENT:
                        mClients.remove(packageName);
                        // with no clients left, fall back to the background scan periods
                        if (isInBackground()) {
                            // Background periods are applied only once no client is left.
                            setScanPeriods(IBeaconSettings.getBackgroundScanPeriod(instance), IBeaconSettings
                                    .getBackgroundBetweenScanPeriod(instance));
                            if (isDoingNothing()) {
                                startScanCycle();
                            }
                        }

                        break;
                    case ServiceUtils.MSG_SET_BACKGROUND_BETWEEN_SCAN_PERIOD:
                        // The value is only stored; it takes effect when finishScanCycle next runs
                        // with no clients and reloads the background periods.
                        long backgroundBetweenScanPeriod = extras.getLong(ServiceUtils.EXTRA_BACKGROUND_BETWEEN_SCAN_PERIOD);
                        System.out.println("SCAN Background between scan " + backgroundBetweenScanPeriod);
                        IBeaconSettings.setBackgroundBetweenScanPeriod(instance, backgroundBetweenScanPeriod, packageName);
                        break;

                    default:
                        // Unknown message codes go to the default Handler behaviour.
                        super.handleMessage(msg);
                }
            }
        }
    }
}
