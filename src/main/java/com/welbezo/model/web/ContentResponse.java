package com.welbezo.model.web;

import java.util.ArrayList;

/**
 * Class used to report the information received from api containing information about the beacon
 * and the coupons or API content for it
 */
public class ContentResponse {
	/**
	 * One entry per beacon, each carrying its content and triggers.
	 */
	public ArrayList<CouponsForBeacon> beacons;

}
