/*
 * Client-side singleton that connects an app to an iBeacon scanner service and passes results back
 * to listeners. bind either binds to the scanner package recorded by ServiceUtils or enables and
 * starts this app's own IBeaconService and records this app as the host. On connection the client
 * registers over a Messenger whose replyTo is IncomingHandler, which passes range and monitor
 * callbacks to the listener lists. Regions are not sent over the Messenger: they are inserted,
 * queried and deleted through the scanner's content provider, in rows keyed by this app's package
 * name and a mode. mService is the shared link: it is set on connection and cleared on disconnect,
 * on a failed registration, or when the last client unbinds.
 */
package com.syvibex.client.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.syvibex.IBeacon;
import com.syvibex.Region;
import com.syvibex.client.BleNotAvailableException;
import com.syvibex.client.IBeaconManager;
import com.syvibex.client.MonitorListener;
import com.syvibex.client.RangeListener;
import com.syvibex.provider.IBeaconContract;
import com.syvibex.service.IBeaconService;
import com.syvibex.utils.LogUtils;
import com.syvibex.utils.ServiceUtils;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * IBeaconManager implementation
 */
public class IBeaconManagerImpl implements IBeaconManager {

    private static final String TAG = "IBeaconManagerImpl";
    /**
     * Used as the service class name when bind targets another scanner package, and as the action
     * in getIBeaconServiceIntent.
     */
    private static final String IBEACON_SERVICE_ACTION = "com.syvibex.service.IBeaconService";

    /**
     * Holds the application context from the first getInstance call, so the singleton does not
     * keep an Activity alive.
     */
    private Context mContext;
    private Logger mLog = Logger.getLogger(TAG);
    /**
     * Created lazily without synchronization; the Context passed to any later getInstance call is
     * ignored.
     */
    private static IBeaconManagerImpl sInstance;

    /*
     * All the registered client should add itself in the mClients list, so that we will not bind
     * more than once.
     * */
    private List<Context> mClients = new ArrayList<Context>();

    /**
     * Held locally until a service is connected. It is sent with code 1 on register, with code 4
     * when set and with code 2 on unbind.
     */
    private long mBackgroundBetweenScanPeriod = ServiceUtils.DEFAULT_BACKGROUND_BETWEEN_SCAN_PERIOD;

    /**
     * Rejects null and duplicates in addRangeListener, so each range listener is called once per
     * message.
     */
    private List<RangeListener> mRangeListeners = new ArrayList<RangeListener>();
    /**
     * addMonitorListener rejects only null, so a listener added twice is called twice per event.
     */
    private List<MonitorListener> mMonitorListeners = new ArrayList<MonitorListener>();

    /**
     * Null while disconnected; every send is guarded by a null check, so calls made before
     * connection send nothing.
     */
    private Messenger mService = null;
    /**
     * The no-argument Handler is tied to the Looper of the thread that builds the singleton, so
     * callbacks run on that thread, and that thread needs a Looper.
     */
    private final Messenger mMessenger = new Messenger(new IncomingHandler());

    /**
     * Dispatches messages from the scanner service to the registered range and monitor listeners.
     */
    class IncomingHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            try{
                Bundle bundle = msg.getData();
                // The class loader must be set before getParcelable, or the Region parcel cannot
                // be rebuilt in this app's process.
                bundle.setClassLoader(Region.class.getClassLoader());
                Region region = bundle.getParcelable(ServiceUtils.EXTRA_REGION);
                switch (msg.what) {
                    case ServiceUtils.MSG_ON_RANGE_BEACONS:
                        bundle.setClassLoader(IBeacon.class.getClassLoader());
                        ArrayList<IBeacon> beacons = bundle.getParcelableArrayList(ServiceUtils.EXTRA_IBEACONS);
                        // Iterating over a copy lets a listener add or remove listeners from
                        // inside its callback without breaking the loop.
                        for (RangeListener listener : new ArrayList<RangeListener>(mRangeListeners)) {
                            listener.onBeaconsRangedInRegion(beacons, region);
                        }
                        break;

                    case ServiceUtils.MSG_ON_ENTER:
                        for (MonitorListener listener : new ArrayList<MonitorListener>(mMonitorListeners)) {
                            listener.onEnterRegion(region);
                        }
                        break;

                    case ServiceUtils.MSG_ON_EXIT:
                        for (MonitorListener listener : new ArrayList<MonitorListener>(mMonitorListeners)) {
                            listener.onExitRegion(region);
                        }
                        break;

                    case ServiceUtils.MSG_ON_STATE_DETERMINED:
                        for (MonitorListener listener : new ArrayList<MonitorListener>(mMonitorListeners)) {
                            // The state falls back to 1 when the bundle has no state entry.
                            listener.onDetermineStateForRegion(bundle.getInt(ServiceUtils.EXTRA_REGION_STATE, 1), region);
                        }
                        break;
                    default:
                        // Unknown message codes go to the default Handler, which does nothing with
                        // them.
                        super.handleMessage(msg);
                }
            }catch (ConcurrentModificationException e){
                // Any listeners not yet called for this message are skipped; the exception is only
                // logged.
                Log.v(TAG, "Concurrent modification exception" + e.getMessage());
            }
        }

    }

    /**
     * One connection object serves every bound context, so registration happens only while
     * mService is null, not once per client.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Only the first connection (or the first after a disconnection) registers, with code 1,
            // this package name, the background period and the replyTo messenger. A failed send
            // clears mService so a later connection registers again.
            if (mService == null) {
                mService = new Messenger(service);
                try {
                    Log.d("PS", "Scanner service is connected");
                    Message msg = Message.obtain(null, ServiceUtils.MSG_REGISTER_CLIENT, constructClientCommonBundleWithBackgroundParams());
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                } catch (RemoteException e) {
                    mService = null;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // the scanner's process died: the system's reconnection registers again
            mService = null;
        }
    };

    private IBeaconManagerImpl(Context context) {
        // Calling getApplicationContext also fixes the scanner lookups below to this app's
        // context.
        mContext = context.getApplicationContext();
        System.out.println("PSX Write data in this content provider " + ServiceUtils.getScannerPackageName(mContext));
    }

    /**
     * Returns the same instance for every caller; not synchronized, so first calls from two
     * threads could build two instances.
     */
    public static IBeaconManagerImpl getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new IBeaconManagerImpl(context);
        }
        return sInstance;
    }

    @Override
    public boolean isBluetoothAvailable() throws BleNotAvailableException {
        // Bluetooth LE APIs first appear at API level 18, so older devices throw before any BLE
        // class is touched.
        if (Build.VERSION.SDK_INT < 18) {
            throw new BleNotAvailableException("Bluetooth LE not supported by this device");
        }

        // A device can run API 18 or later without LE hardware, which this feature check catches.
        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            throw new BleNotAvailableException("Bluetooth LE not supported by this device");
        }
        final BluetoothManager bluetoothManager =
                (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        // The result tells whether the adapter is switched on; support itself is reported by the
        // exceptions above.
        return bluetoothAdapter.isEnabled();
    }

    @Override
    public boolean isIBeaconServiceAvailable() {
        // getPackageInfo throws NameNotFoundException when the package is absent; that exception
        // is caught and logged here.
        try {
            PackageManager packageManager = mContext.getPackageManager();
            Log.v(TAG, "Check service for com.syvibex.service");
            packageManager.getPackageInfo("com.syvibex.service",
                    PackageManager.GET_SERVICES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            Log.v(TAG, "Service not found" + e.getMessage() + e.getStackTrace().toString());
        }
        return true;
    }

    @Override
    public Intent getIBeaconServicePlayStoreIntent() {
        Intent ibeaconServiceIntent = new Intent(Intent.ACTION_VIEW);
        // A market: URI intent; the caller is expected to start it.
        ibeaconServiceIntent.setData(Uri.parse("market://details?id=com.syvibex.service"));
        return ibeaconServiceIntent;
    }

    /**
     * Resolves an action-only intent to the one service that handles it. It returns null when zero
     * or several services match, for example two installed apps that both declare the action.
     * Otherwise it returns a copy of the given intent with its component set.
     */
    public static Intent createExplicitFromImplicitIntent(Context context, Intent implicitIntent) {
        // Retrieve all services that can match the given intent
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);

        Intent explicitIntent = null;
        // Make sure only one match was found
        if (resolveInfo == null || resolveInfo.size() != 1) {
            return null;
        }
        // Get component info and create ComponentName
        ResolveInfo serviceInfo = resolveInfo.get(0);
        String packageName = serviceInfo.serviceInfo.packageName;
        String className = serviceInfo.serviceInfo.name;
        ComponentName component = new ComponentName(packageName, className);

        // Create a new intent. Use the old one for extras and such reuse
        explicitIntent = new Intent(implicitIntent);

        // Set the component to be explicit
        explicitIntent.setComponent(component);

        return explicitIntent;
    }

    @Override
    public void bind(Context context, boolean rebind) {
        // Already bound and no rebind requested: the method only logs. With rebind true it binds
        // again, but the context is not added to mClients a second time.
        if (mClients.contains(context) && !rebind) {
            System.out.println("PSX Already bind");
            LogUtils.LOG("Client is already bound. No binding needed.");
            mLog.info("Client is already bound. No binding needed.");
        } else {
            System.out.println("PSX Client not bound or rebind = " + rebind);
            LogUtils.LOG("Client not bound.  binding: " + context);
            mLog.info("Client not bound.  binding: " + context);
            if (! mClients.contains(context)) {
                mClients.add(context);
            }
            boolean isScannerServiceRunning = false;
            // An empty stored name means no scanner host is recorded, so the flag stays false and
            // this app starts its own service.
            String packageName = ServiceUtils.loadPackageName();
            System.out.println("PSX Scanner package name " + packageName);
            Log.d("PSX", "1 Scanner package name " + packageName);
            if (!packageName.equals("")) {
                // A recorded host counts as running if that package is still installed, even if
                // its service is not currently up.
                if (ServiceUtils.isPackageExisted(packageName, mContext)) {
                    isScannerServiceRunning = true;
                } else {
                    isScannerServiceRunning = false;
                }
            }
            System.out.println("PSX Is scanner already running " + isScannerServiceRunning);
            Log.d("PSX", "2 Is scanner already running " + isScannerServiceRunning);
            if (isScannerServiceRunning) {
                Log.d("PSX", "3 Beacon scanner found");
                System.out.println("PSX Beacon scanner found");
                Intent intent = new Intent();
                // Explicit component: the recorded package plus the class name held in
                // IBEACON_SERVICE_ACTION.
                intent.setClassName(packageName, IBEACON_SERVICE_ACTION);
                context.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                Log.d("PSX", "4 Scanner is not running. enable scanner");
                System.out.println("PSX Scanner is not running. enable scanner");
                // Enables this app's own IBeaconService component; DONT_KILL_APP keeps this
                // process alive while the setting changes.
                context.getApplicationContext().getPackageManager().setComponentEnabledSetting(
                        new ComponentName(context, IBeaconService.class),
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP);
                // store this app's package name as the scanner host
                ServiceUtils.storePackageName(mContext.getPackageName());
                // Starting the service before binding keeps it running after every client unbinds,
                // until it is stopped.
                context.startService(new Intent(context, IBeaconService.class));
                context.bindService(new Intent(context, IBeaconService.class), mServiceConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    public void unBind(Context context) {
        // Contexts that never bound are ignored, so unbindService is not called for a connection
        // they do not hold.
        if (mClients.contains(context)) {
            LogUtils.LOG("Unbinding client: " + context + ".");
            if (mService != null) {
                // The unregister message goes out only while connected; a failed send is printed
                // and the unbind still proceeds.
                Message msg = Message.obtain(null, ServiceUtils.MSG_UNREGISTER_CLIENT, constructClientCommonBundleWithBackgroundParams());
                msg.replyTo = mMessenger;
                try {
                    mService.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            context.unbindService(mServiceConnection);
            mClients.remove(context);

            // mService is kept while other clients remain, so they can still send; it is cleared
            // only when the last client leaves.
            if (mClients.size() == 0) {
                mService = null;
            }
        } else {
            LogUtils.LOG("Client not bound. Nothing to unbind.");
        }
    }

    @Override
    public void startRangingBeaconsInRegion(Region region) {
        if (region != null) {
            Log.v(TAG, "Add Region " + region.getUniqueId());
            // Mode 2 marks a ranging row; startMonitoringBeaconsInRegion stores the same region
            // with mode 1.
            insert(2, region);
        }
    }

    @Override
    public void stopRangingBeaconsInRegion(Region region) {
        if (region != null) {
            // delete matches on package and unique id only, so this also removes a monitoring row
            // with the same id.
            delete(region);
        }
    }

    @Override
    public void startMonitoringBeaconsInRegion(Region region) {
        if (region != null) {
            insert(1, region);
        }
    }

    @Override
    public void setBackgroundBetweenScanPeriod(long backgroundBetweenScanPeriod) {
        System.out.println("SCN Background between is " + backgroundBetweenScanPeriod);
        mBackgroundBetweenScanPeriod = backgroundBetweenScanPeriod;
        if (mService != null) {
            Message msg = Message.obtain(null, ServiceUtils.MSG_SET_BACKGROUND_BETWEEN_SCAN_PERIOD, constructClientCommonBundleWithBackgroundParams());
            msg.replyTo = mMessenger;
            try {
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void stopMonitoringBeaconsInRegion(Region region) {
        if (region != null) {
            delete(region);
        }
    }

    @Override
    public void addRangeListener(RangeListener rangeListener) {
        if (rangeListener != null && !mRangeListeners.contains(rangeListener)) {
            mRangeListeners.add(rangeListener);
        }
    }

    @Override
    public void removeRangeListener(RangeListener rangeListener) {
        mRangeListeners.remove(rangeListener);
    }

    @Override
    public void addMonitorListener(MonitorListener monitorListener) {
        // No duplicate check here, unlike addRangeListener.
        if (monitorListener != null) {
            mMonitorListeners.add(monitorListener);
        }
    }

    @Override
    public void removeMonitorListener(MonitorListener monitorListener) {
        mMonitorListeners.remove(monitorListener);
    }

    @Override
    public List<Region> getMonitoredRegions() {
        // Mode 1 selects the regions stored by startMonitoringBeaconsInRegion.
        return getRegionsFromCursor(getRegions(1));
    }

    @Override
    public List<Region> getRangedRegions() {
        // Mode 2 selects the regions stored by startRangingBeaconsInRegion.
        return getRegionsFromCursor(getRegions(2));
    }

    private Bundle constructClientCommonBundle() {
        Bundle bundle = new Bundle();
        bundle.putString(ServiceUtils.EXTRA_PACKAGE_NAME, mContext.getPackageName());
        return bundle;
    }

    /**
     * Every message sent to the service carries this bundle, so each one reports the current
     * background period along with the package name.
     */
    private Bundle constructClientCommonBundleWithBackgroundParams() {
        Bundle bundle = new Bundle();
        bundle.putString(ServiceUtils.EXTRA_PACKAGE_NAME, mContext.getPackageName());
        bundle.putLong(ServiceUtils.EXTRA_BACKGROUND_BETWEEN_SCAN_PERIOD, mBackgroundBetweenScanPeriod);
        return bundle;
    }

    private Intent getIBeaconServiceIntent() {
        Intent intent = new Intent(IBEACON_SERVICE_ACTION);
        return intent;
    }

    /*
     * Communicate with content provider, insert, delete ,get regions and so on
     * */

    private Cursor getRegions(int mode) {
        Uri BASE_CONTENT_URI = Uri.parse("content://" + ServiceUtils.getScannerPackageName(mContext).concat(".provider"));
        Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("regions").build();
        String[] projection = null;
        // Filtering on this app's package and the mode keeps other client apps' rows out of the
        // result; the null projection returns all columns.
        String selection = IBeaconContract.Regions.COLUMN_PACKAGE_NAME + " = ? AND " + IBeaconContract.Regions.COLUMN_MODE + " = ?";
        String[] selectionArgs = {mContext.getPackageName(), String.valueOf(mode)};
        String sortOrder = null;
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, projection, selection, selectionArgs, sortOrder);
        return cursor;
    }

    /*
     * Insert region into database.
     * */
    private void insert(int mode, Region region) {
        Uri BASE_CONTENT_URI = Uri.parse("content://" + ServiceUtils.getScannerPackageName(mContext).concat(".provider"));
        Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("regions").build();
        // The row is tagged with this app's package name, which is what getRegions and delete
        // later filter on.
        ContentValues values = IBeaconContract.Regions.toContentValues(mContext.getPackageName(), mode, region);
        mContext.getContentResolver().insert(CONTENT_URI, values);
    }

    /*
     * Delete region from database.
     * */
    private void delete(Region region) {
        Uri BASE_CONTENT_URI = Uri.parse("content://" + ServiceUtils.getScannerPackageName(mContext).concat(".provider"));
        Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("regions").build();
        // Deletes every row of this app that has the region's unique id, whatever its mode.
        String selection = IBeaconContract.Regions.COLUMN_PACKAGE_NAME + " = ? AND " + IBeaconContract.Regions.COLUMN_UNIQUE_ID + " = ?";
        String[] selectionArgs = {mContext.getPackageName(), region.getUniqueId()};
        mContext.getContentResolver().delete(CONTENT_URI, selection, selectionArgs);
    }

    private ArrayList<Region> getRegionsFromCursor(Cursor cursor) {
        ArrayList<Region> regionList = new ArrayList<Region>();
        // An empty cursor gives an empty list; the cursor is closed on both paths.
        if (! cursor.moveToFirst()) {
            cursor.close();
        } else {
            do {
                // Builds one Region per row, starting from the first row.
                regionList.add(IBeaconContract.Regions.from(cursor));
            } while (cursor.moveToNext());
            cursor.close();
        }
        return regionList;
    }
}
