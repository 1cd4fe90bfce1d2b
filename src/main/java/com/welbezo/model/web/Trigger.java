/*
 * Holds one trigger from the API, linking an optional coupon id, a WelbeZo beacon, a tag and
 * numeric entity, type and value codes, with text forms beside two of them. The fields are private
 * with no annotations, so Gson maps them by field name. Each getter and setter reads or writes its
 * field directly, with no checks.
 */
package com.welbezo.model.web;

/**
 * Class used to report the information received from api containing information about the trigger
 */
public class Trigger {
	private int id;
	/**
	 * Boxed, unlike the int fields, so it stays null when the JSON omits it, while a missing int
	 * field reads as 0.
	 */
	private Long couponId;
	private String triggerEntityText;
	private int triggerEntity;
	private int triggerType;
	private String triggerTypeText;
	private WelbeZo beacon;
	private String tag;
	private int tagId;
	private int triggerValue;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * May return null, so unboxing the result into a long throws unless it is checked first.
	 */
	public Long getCouponId() {
		return couponId;
	}

	public void setCouponId(Long couponId) {
		this.couponId = couponId;
	}

	public String getTriggerEntityText() {
		return triggerEntityText;
	}

	public void setTriggerEntityText(String triggerEntityText) {
		this.triggerEntityText = triggerEntityText;
	}

	public int getTriggerEntity() {
		return triggerEntity;
	}

	public void setTriggerEntity(int triggerEntity) {
		this.triggerEntity = triggerEntity;
	}

	public int getTriggerType() {
		return triggerType;
	}

	public void setTriggerType(int triggerType) {
		this.triggerType = triggerType;
	}

	public String getTriggerTypeText() {
		return triggerTypeText;
	}

	public void setTriggerTypeText(String triggerTypeText) {
		this.triggerTypeText = triggerTypeText;
	}

	public WelbeZo getBeacon() {
		return beacon;
	}

	public void setBeacon(WelbeZo beacon) {
		this.beacon = beacon;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public int getTagId() {
		return tagId;
	}

	public void setTagId(int tagId) {
		this.tagId = tagId;
	}

	public int getTriggerValue() {
		return triggerValue;
	}

	public void setTriggerValue(int triggerValue) {
		this.triggerValue = triggerValue;
	}

	
}
