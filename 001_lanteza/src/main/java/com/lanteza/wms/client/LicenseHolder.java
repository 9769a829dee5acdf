package com.lanteza.wms.client;

/**
 * Holds the license state of one licensed item (a transcoder, a recorder, a licensed stream):
 * whether it has been counted and whether its license was granted.
 */
public class LicenseHolder
{
	private boolean grabbed = false;
	private boolean accepted = false;

	public LicenseHolder()
	{
	}

	/**
	 * Marks the license as counted. Returns false if it was counted already.
	 */
	public synchronized boolean grabConnection(boolean accepted)
	{
		// A second grab changes nothing, so the accepted flag of the first grab stands and each
		// holder is counted once.
		if (grabbed)
			return false;
		grabbed = true;
		this.accepted = accepted;
		return true;
	}

	/**
	 * Releases the license. Returns {was counted, was accepted} as they stood before the release.
	 */
	public synchronized boolean[] releaseConnection()
	{
		// Both flags are read and cleared under one lock, so the caller learns exactly what it
		// released.
		boolean[] ret = new boolean[2];
		ret[0] = grabbed;
		ret[1] = accepted;
		grabbed = false;
		accepted = false;
		return ret;
	}

	/**
	 * True while the license is counted and was granted.
	 */
	public synchronized boolean isValid()
	{
		return grabbed && accepted;
	}
}
