package eu.cysanex.beacons.x_base;

import java.io.Serializable;

/**
 * 
 * Base class for serializable objects
 *
 */
public class BaseSerializable implements Serializable 
{
	/*******************************************************************
	 * Constants
	 *******************************************************************/

	private static final long serialVersionUID = 3835097483173645957L;

	/*******************************************************************
	 * Public methods
	 *******************************************************************/

	/**
	 * Gets key for serializable object
	 */
	public String getKey()
	{
		// Returns the same key for every instance of one class. Anonymous and local classes have
		// no canonical name, so they return null.
		return this.getClass().getCanonicalName();
	}
}
