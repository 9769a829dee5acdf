package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

/**
 * State of one transport stream PID while packetizing: the PES fields of the frame
 * being wrapped (stream id, PTS, DTS, PCR, flags) and the PID's continuity counter.
 */
public class CupertinoTransportStreamPIDContext
{
	public int pid = 0;
	public int streamId = 0;
	/**
	 * A value of -1 means absent: tsWrap writes a PTS, DTS or PCR only when the value is 0 or
	 * more.
	 */
	public long pts = -1;
	public long dts = -1;
	public long pcr = -1;
	/**
	 * When false, tsWrap adds no PES header and the data is packetized as given.
	 */
	public boolean isMediaData = true;
	public boolean sendZeroLengthPES = false;
	public boolean signalSyncFrame = false;
	public boolean signalDiscontinuity = false;
	public int continuityCounter = 0;

	public void resetContinuity()
	{
		continuityCounter = 0;
	}

	/**
	 * The counter for the next packet carrying payload (0-15).
	 */
	public int nextContinuityCounter()
	{
		// Returns the current value and advances modulo 16, so 15 is followed by 0.
		int counter = continuityCounter & 0x0F;
		continuityCounter = (continuityCounter + 1) & 0x0F;
		return counter;
	}
}
