package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

/**
 * Lets a DVR store decide the UTC time of a chunk group (named in the store settings).
 */
public interface IDvrChunkUtcDelegate
{
	/**
	 * Binds the delegate to the store it decides UTC times for.
	 */
	public void init(IDvrStreamStore store);

	/**
	 * @param referenceTimecode the UTC time the store would use
	 * @return the UTC time to use for the chunk group
	 */
	public long determineUtcTime(long referenceTimecode, long audioTimecode, long audioAmfTime, AMFPacket firstAudioPacket, long videoTimecode, long videoAmfTime, AMFPacket firstVideoPacket);
}
