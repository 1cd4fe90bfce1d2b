package com.welbezo;

import com.welbezo.service.api.oauth.AuthenticationMode;
import com.syvibex.IBeacon;

import java.util.List;

public interface WelbeZoManager 
{  
    /**
     * Returns true if the API is enabled for this app
     */
    public boolean isAPIEnabled();
    
    /**
     * Returns true if the coupon API is enabled for this application
     */
    public boolean isCouponEnabled();
    
    /**
     * Returns true if the tag API is enabled for this application
     */
    public boolean isTagEnabled();

    /**
     * Switch between the foreground mode and the background mode.
     */
    public void setForegroundMode(boolean isForeground);
    
    /*
     * General properties
     */
    public void setCouponEnabled(boolean enabled);
    public void setTagEnabled(boolean enabled);
    public void setAPIContentEnabled(boolean enabled);
    
    /**
     * Sets the frequency of the scans
     * NOTE: this method doesn't start the scan !!!!
     * 
     * @param samplePeriod on millis
     */
    public void setBackgroundBetweenScanPeriod(long samplePeriod);
    
    /**
     * Stops the beacon scan.
     */
    public void stopScan();
    
    /**
     * If the service scanner was stopped manually this method restarts it.
     */
    public void restartLocationTracking();
    
    /**
     * Returns true if this application has been launched on foreground mode, false otherwise.
     */
    public boolean isInForeground();
    
    /**
     * Starts the beacon scan.
     */
    public void startScan();
    
    /**
     * Function that enables the geofencing service
     * 
     * @param enabled : true to enable geofencing, false to disable it.
     */
    public void enableGeofencing(boolean enabled);

    /**
     * Returns true if the Bluetooth capabilities are available in the device.
     * 
     * @return true if the system has Bluetooth support enabled, false in
     *         another case.
     */
    public boolean isBluetoothAvailable();

    /**
     * Sends the device token.
     * 
     * @param gcmDeviceId the GCM registration token
     * @param bluemixDeviceId the push client's device id
     */
    public void sendDeviceToken(String gcmDeviceId, String bluemixDeviceId);

    /**
     * Sends a buzz using the default pattern
     * @param beacon {@link com.syvibex.IBeacon} that will receive the buzz
     */
    public void buzz(IBeacon beacon);

    /**
     * Sends a buzz using the given pattern
     * @param beacon {@link com.syvibex.IBeacon} that will receive the buzz
     * @param pattern pattern to buzz
     */
    public void buzz(IBeacon beacon, byte[] pattern);
    
    /**
     * Fetches content for the list of beacons specified
     * @param validatedBeacons beacons to fetch content for
     */
    public void fetchCouponsForBeacons(List<IBeacon> validatedBeacons);

    /**
     * Deletes a coupon
     * @param couponID
     */
    public void deleteCoupon(long couponID);

    /**
     * Marks a coupon as tapped
     * @param couponID coupon tapped
     */
    public void markAsTapped(long couponID);

    /**
     * Marks a coupon as opened
     * @param couponID id of the coupon opened
     */
    public void markAsOpened(long couponID);

    /**
     * Set flag for auth
     * 
     * @param pin
     */
    public void setAuthenticationMode(AuthenticationMode authenticationMode, String pin);

    public void sendGenericUserProfile(String userProfile);
    
    /**
     * Enables the Bluetooth adapter
     */
    public void enableBluetooth();

    /**
     * Sends the logs file
     */
    public void sendLogs(String origin_email);
    
    /**
     * Sets the location tracking flag
     * 
     * @param enable
     */
    public void setLocationTrackingEnabled(Boolean enable);
}
