package com.welbezo.model.web;

import java.util.ArrayList;

/**
 * Class used to report the information received from api containing information about the beacon
 * coupons or API content for it.
 */
public class CouponsForBeacon {
	/**
	 * Beacon, with the coupons and triggers the response lists for it.
	 */
	public WelbeZo beacon;
	public ArrayList<Coupon> content;
	public ArrayList<Trigger> triggers;
}
