package com.lanteza.wms.transport.mpeg2;

/**
 * The fields of an MPEG-2 transport packet's adaptation field (ISO/IEC 13818-1 2.4.3.4), as read by
 * MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet.adaptationFieldRead(). Clock values: 33 bit base (90 kHz) and
 * 9 bit extension (27 MHz).
 */
public class AdaptationField
{
	public boolean discontinuity = false;
	public boolean randomAccess = false;
	public boolean streamPriority = false;
	public boolean pcrFlag = false;
	public boolean opcrFlag = false;
	public boolean splicingPoint = false;
	public boolean privateDataFlag = false;
	public boolean extension = false;

	/**
	 * The base is 33 bits of 90 kHz ticks; the extension is 9 bits, 0-299 in 27 MHz ticks.
	 */
	public long pcrClock90 = 0;
	public long pcrClock27 = 0;
	public long opcrClock90 = 0;
	public long opcrClock27 = 0;

	public int splicCountdown = 0;

	public int privateDataLength = 0;
	public byte[] privateData = null;

	public boolean ltwFlag = false;
	public boolean piecewiseRateFlag = false;
	public boolean seemlessSpliceFlag = false;
	public boolean ltwValidFlag = false;
	public int ltwOffset = 0;
	public int piecewiseRate = 0;
	public int spliceType = 0;
	public long dtsNextAU = 0;

	/**
	 * @return the program clock reference in 27 MHz units (base * 300 + extension)
	 */
	public long getPCR()
	{
		// One 90 kHz tick is 300 ticks of 27 MHz. For example, base 1000 with extension 5 gives
		// 300005.
		return pcrClock90 * 300 + pcrClock27;
	}

	/**
	 * @return the original program clock reference in 27 MHz units (base * 300 + extension)
	 */
	public long getOPCR()
	{
		return opcrClock90 * 300 + opcrClock27;
	}
}
