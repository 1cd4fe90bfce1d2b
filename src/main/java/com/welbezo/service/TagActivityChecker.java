/*
 * Keeps a tag-activity map and a region listener for a timer task, and derives a beacon expiry
 * interval, in seconds, from a region count.
 */
package com.welbezo.service;

import com.welbezo.model.TagActivity;

import java.util.HashMap;
import java.util.TimerTask;

class TagActivityChecker extends TimerTask {

	private HashMap<Integer, TagActivity> mTagActivityHash;
	private RegionsListener mRegionsListener;
	
	/**
	 * Set once in the constructor: the default of 10 regions gives 200 * 10 / 1000 + 2 = 4, and
	 * setNoOfRegions does not recompute it.
	 */
	private int EXPIRE_INTERVAL;
	private int mNoOfRegions = 10;
	private static final int SCAN_INTERVAL_PER_REGION = 200;
	private static final int PROCESSING_TIME = 2;
	
	public TagActivityChecker(HashMap<Integer, TagActivity> tagActivityHash, RegionsListener regionsListener) {
		mTagActivityHash = tagActivityHash;
		mRegionsListener = regionsListener;
		
		//Calculate expire interval based on the number of regions
		EXPIRE_INTERVAL = ( SCAN_INTERVAL_PER_REGION * mNoOfRegions ) / 1000 + PROCESSING_TIME;
	}

	@Override
	public void run() {
	}
	
	public void setNoOfRegions(int noOfRegions) {
		mNoOfRegions = noOfRegions;
	}
}
