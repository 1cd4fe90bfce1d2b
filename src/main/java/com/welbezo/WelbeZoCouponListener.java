package com.welbezo;

import com.welbezo.model.web.Coupon;

import java.util.List;

/**
 * This interface must be implemented and the instance registered to class
 * {@link com.welbezo.service.WelbeZoManagerImpl}
 * in order to deliver the coupons that were fetched for validated beacons.
 * Also, receive SDK events such as errors.
 */
public interface WelbeZoCouponListener extends WelbeZoErrorListener 
{

    /**
     * Delivers coupons for validated beacons.
     * @param coupons A coupon list for a range of a beacon for the scanning app.
     */
    public void onCouponsReceived(List<Coupon> coupons);
    
}
