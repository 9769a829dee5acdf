package com.lanteza.wms.mediacaster;

/**
 * Hands out the ids of a virtual host's media casters. Callers synchronize on it.
 */
public class MediaCasterID
{
	private int mediaCasterId = 0;

	public MediaCasterID(int mediaCasterId)
	{
		this.mediaCasterId = mediaCasterId;
	}

	/**
	 * Returns the next id.
	 */
	public int incMediaCasterID()
	{
		// Returns the current value, then advances: new MediaCasterID(5) hands out 5, then 6.
		return mediaCasterId++;
	}
}
