package com.welbezo.model.web;

/**
 * Class used to report the information received from api on a config request
 */
public class OBLocation {
	/**
	 * Field names follow the response keys; no serialized names are declared.
	 */
	public String provider;
	
	public float speed;
	public double altitude;
	public float accuracy;
	public double lat;
	public double lng;
}
