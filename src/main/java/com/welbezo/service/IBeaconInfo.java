package com.welbezo.service;

import com.google.gson.Gson;
import com.syvibex.IBeacon;
import com.syvibex.Region;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * Helper class to map IBeacons to System data type.
 */
public class IBeaconInfo {
	/**
	 * Beacon system id
	 */
	private String sysid;
	/**
	 * Beacon Battery level
	 */
	private int batt;
	/**
	 * Beacon frequency
	 */
	private int freq;
	/**
	 * Beacon firmware version
	 */
	private String fwver;
	/**
	 * Beacon hardware version
	 */
	private String hwver;
	/**
	 * Beacon major value
	 */
	private int major;
	/**
	 * Beacon minor value
	 */
	private int minor;
	/**
	 * Friendly name assgined to the beacon
	 */
	private String name;
	/**
	 * Beacon power value
	 */
	private int power;
	/**
	 * Beacon Revision code
	 */
	private int revision;
	/**
	 * Beacon getInfo flag, 1 when info should be requested for this beacon
	 */
	private int getInfo;
	/**
	 * Beacon realtime value used to specify that this beacon will scanned continuously
	 */
	private int realtime;
	/**
	 * Beacon tags array
	 */
	private ArrayList<Integer> tags;
	/**
	 * Beacon region
	 */
	private Region region;
	/**
	 * Beacon uuid value {@link java.util.UUID}
	 */
	private UUID uuid;
	/**
	 * Time of when the beacon was last seen
	 */
	private long lastSeenTime;
	private long lastContentRequestedTime;
	/**
	 * Same -1 that the proximity fields start with.
	 */
	public static final int NOT_IN_RANGE = -1;

	/**
	 * Beacon delay
	 */
	private int delay = 60;
	/**
	 * Beacon range
	 */
	private int range;
	/**
	 * Beacon last proximity
	 */
	private int lastProximity = NOT_IN_RANGE;
	/**
	 * Beacon Current proximity
	 */
	private int currentProximity = NOT_IN_RANGE;


	/**
	 * Reference to android BLE IBeacon mapping
	 */
	private IBeacon beacon;

	/**
	 * Class constructor
	 * @param region associated to this beacon
	 * @param lastFeedbackTime Time beacons was last scanned
	 */
	public IBeaconInfo(Region region, long lastFeedbackTime) {
		// The region must not be null before getSysInfo is called, since getSysInfo reads its
		// unique id.
		setRegion(region);
		setLastContentRequestedTime(lastFeedbackTime);
		setLastSeenTime(lastFeedbackTime);
	}

	/**
	 * Returns this beacon delay
	 * @return delay
	 */
	public int getDelay() {
		return delay;
	}

	/**
	 * Set this beacon delay
	 * @param delay value
	 */
	public void setDelay(int delay) {
		this.delay = delay;
	}

	/**
	 * Returns this beacon range
	 * @return range
	 */
	public int getRange() {
		return range;
	}

	/**
	 * Set this beacon range value
	 * @param range ranger of this beacon
	 */
	public void setRange(int range) {
		this.range = range;
	}

	/**
	 * Get this beacon last proximity
	 * @return the last proximity
	 */
	public int getLastProximity() {
		return lastProximity;
	}

	/**
	 * Set this beacon last proximity
	 * @param lastProximity
	 */
	public void setLastProximity(int lastProximity) {
		this.lastProximity = lastProximity;
	}

	/**
	 * Get current proximity detected for this beacon
	 * @return current proximity value
	 */
	public int getCurrentProximity() {
		return currentProximity;
	}

	/**
	 * Set current proximity detected for this beacon
	 * @param currentProximity value
	 */
	public void setCurrentProximity(int currentProximity) {
		this.currentProximity = currentProximity;
	}

	/**
	 * Returns all the beacon tags associated to this beacons
	 * @return array of tags
	 */
	public ArrayList<Integer> getTags() {
		return tags;
	}

	/**
	 * Set all the beacon tags associated to this beacons
	 * @param tags array of tags
	 */
	public void setTags(ArrayList<Integer> tags) {
		this.tags = tags;
	}

	/**
	 * Returns if this beacon is scanned in real time
	 * @return Real time running states
	 */
	public boolean isRealtime() {
		// Only the exact value 1 counts as realtime; any other number reads as false.
		return realtime == 1;
	}

	/**
	 * Returns all the system information of this beacon
	 * @return All the system information as a JSON string.
	 */
	public String getSysInfo() {
		HashMap<String, HashMap<String, HashMap<String,String>>> allInfoHash = new HashMap<String, HashMap<String, HashMap<String,String>>>();
		HashMap<String, HashMap<String,String>> sysInfoHash = new HashMap<String, HashMap<String,String>>();
		HashMap<String, String> beaconInfoHash = new HashMap<String, String>();
		beaconInfoHash.put("batt", String.valueOf(getBatteryLevel()));
		beaconInfoHash.put("freq", String.valueOf(getFrequency()));
		beaconInfoHash.put("fwver", getFwver());
		beaconInfoHash.put("hwver", getHwver());
		beaconInfoHash.put("major", String.valueOf(getMajor()));
		beaconInfoHash.put("minor", String.valueOf(getMinor()));
		beaconInfoHash.put("name", getName());
		beaconInfoHash.put("power", String.valueOf(getPower()));
		beaconInfoHash.put("revision", String.valueOf(getRevision()));
		beaconInfoHash.put("uuid", getRegion().getUniqueId());
		sysInfoHash.put(getSysid(), beaconInfoHash);
		allInfoHash.put("sysids", sysInfoHash);

		Gson gson = new Gson();
		return gson.toJson(allInfoHash);
	}

	/**
	 * Assign if this beacon needs to be tracked in real time
	 * @param realtime
	 */
	public void setRealtime(int realtime) {
		this.realtime = realtime;
	}

	/**
	 * Return this beacon current bettery level
	 * @return battery level as int
	 */
	public int getBatteryLevel() {
		return batt;
	}

	/**
	 * Set this beacon current battery level
	 * @param batt as integer
	 */
	public void setBatteryLevel(int batt) {
		this.batt = batt;
	}

	/**
	 * Returns this bacon current frequency
	 * @return this beacon frequency
	 */
	public int getFrequency() {
		return freq;
	}

	/**
	 * Set this beacon current frequency
	 * @param freq to set
	 */
	public void setFrequency(int freq) {
		this.freq = freq;
	}

	/**
	 * Get this beacon current firmware version
	 * @return the firmware version
	 */
	public String getFwver() {
		return fwver;
	}

	/**
	 * Set this beacon current firmware version
	 * @param fwver version of the firmware
	 */
	public void setFwver(String fwver) {
		this.fwver = fwver;
	}

	/**
	 * Get this beacon hardware version
	 * @return hardware version
	 */
	public String getHwver() {
		return hwver;
	}

	/**
	 * Set this beacon hardware version
	 * @param hwver current version of the beacon
	 */
	public void setHwver(String hwver) {
		this.hwver = hwver;
	}

	/**
	 * Get this beacon friendly name
	 * @return the friendly name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Set this beacon friendly name
	 * @param name friendly name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Get current beacon power level
	 * @return the current power level
	 */
	public int getPower() {
		return power;
	}

	/**
	 * Set current beacon power level
	 * @param power current power level
	 */
	public void setPower(int power) {
		this.power = power;
	}


	/**
	 * Get current beacon Revision level
	 * @return the current revision level
	 */
	public int getRevision() {
		return revision;
	}

	/**
	 * Set current beacon revision level
	 * @param revision current revision level
	 */
	public void setRevision(int revision) {
		this.revision = revision;
	}

	/**
	 * Get current beacon system id
	 * @return the current system id
	 */
	public String getSysid() {
		return sysid;
	}

	/**
	 * Set current beacon system id
	 * @param sysid current system id
	 */
	public void setSysid(String sysid) {
		this.sysid = sysid;
	}

	/**
	 * Get current beacon major value
	 * @return the current system major value
	 */
	public int getMajor() {
		return major;
	}

	/**
	 * Set current beacon major value
	 * @param major current system major
	 */
	public void setMajor(int major) {
		this.major = major;
	}

	/**
	 * Get current beacon minor value
	 * @return the current system minor value
	 */
	public int getMinor() {
		return minor;
	}

	/**
	 * Set current beacon minor value
	 * @param minor current system minor value
	 */
	public void setMinor(int minor) {
		this.minor = minor;
	}

	/**
	 * Get current beacon UUID value
	 * @return the current system UUID value
	 */
	public UUID getUuid() {
		return uuid;
	}

	/**
	 * Set current beacon UUID value
	 * @param uuid current system UUID value
	 */
	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	/**
	 * Return the region assigned to this beacon
	 * @return {@link com.syvibex.Region} associated to this beacon
	 */
	public Region getRegion() {
		return region;
	}

	/**
	 * Set current beacon region
	 * @param region current system region as {@link com.syvibex.Region}
	 */
	public void setRegion(Region region) {
		this.region = region;
	}

	/**
	 * Return the last time the beacon was seen
	 * @return last time the beacon was seen
	 */
	public long getLastSeenTime() {
		return lastSeenTime;
	}

	/**
	 * Set the last time the beacon was seen
	 * @param lastSeenTime last time the beacon was seen
	 */
	public void setLastSeenTime(long lastSeenTime) {
		this.lastSeenTime = lastSeenTime;
	}

	/**
	 * Return if the getInfo flag is set for this beacon
	 * @return true or false
	 */
	public boolean getGetInfo() {
		// Only the exact value 1 counts as set; disableGetInfo stores 0.
		return getInfo == 1;
	}

	/**
	 * Clears the getInfo flag of this beacon
	 */
	public void disableGetInfo() {
		getInfo = 0;
	}

	/**
	 * Sets the getInfo flag of this beacon
	 * @param getInfo
	 */
	public void setGetInfo(int getInfo) {
		this.getInfo = getInfo;
	}

	/**
	 * Return the android BLE beacon associated to this beacon
	 * @return the android BLE beacon associated to this beacon
	 */
	public IBeacon getBeacon() {
		return beacon;
	}

	/**
	 * Sets the android BLE beacon associated to this beacon
	 * @param beacon the android BLE beacon associated to this beacon
	 */
	public void setBeacon(IBeacon beacon) {
		this.beacon = beacon;
	}

	/**
	 * Return the last time that content was requested for this beacon
	 * @return the last time that content was requested for this beacon
	 */
	public long getLastContentRequestedTime() {
		return lastContentRequestedTime;
	}

	/**
	 * Sets the last time that content was requested for this beacon
	 * @param lastContentRequestedTime the last time that content was requested for this beacon
	 */
	public void setLastContentRequestedTime(long lastContentRequestedTime) {
		this.lastContentRequestedTime = lastContentRequestedTime;
	}
}
