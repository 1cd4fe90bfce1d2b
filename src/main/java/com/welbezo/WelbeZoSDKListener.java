package com.welbezo;

import com.welbezo.model.Tag;
import com.welbezo.model.web.Coupon;
import com.syvibex.IBeacon;

import java.util.List;

/**
 * This interface must be implemented and the instance registered to class
 * {@link com.welbezo.service.WelbeZoManagerImpl}
 * in order to deliver the coupons and tags and errors that were fetched for validated beacons.
 * Also, to receive updates from the SDK when a beacon is in range
 */
public interface WelbeZoSDKListener extends WelbeZoErrorListener {
	
	/**
     * Delivers coupons for validated beacons.
     * @param coupons A coupon list for a range of a beacon for the scanning app.
     */
	public void onCouponsReceived(List<Coupon> coupons);
	
	/**
	 * Delivers tags for validated beacons.
	 * @param tags
	 */
    public void onTagsReceived(List<Tag> tags);

    /**
     * Called when a list of beacon becomes available or leaves the range.
     * @param list list of beacons which are in range at this moment.
     */
    public void didRangeBeaconsInRegion(List<IBeacon> list);
    
}
