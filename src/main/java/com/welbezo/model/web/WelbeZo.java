package com.welbezo.model.web;

import java.util.ArrayList;

/**
 * Class used to report the information received from api containing information about the beacon
 */
public class WelbeZo {
	public int delay;
	public int range;
	public ArrayList<Integer> tags;
	public OBLocation location;
	public int realtime;
	public int getInfo;

	public int rssi;
	public int proximity;
	public String uuid;
	public int major;
	public int minor;
	/**
	 * Stays -1 until a value is assigned or read from the response.
	 */
	public long dbid = -1;

	public double distance;

}
