package com.lanteza.wms.rtp.depacketizer;

/**
 * A depacketizer that sits in front of another one (packet sorting, loss simulation, recording...).
 */
public interface IRTPDePacketizerWrapper extends IRTPDePacketizer
{
	/**
	 * The depacketizer this one passes packets on to.
	 */
	public void setDePacketizer(IRTPDePacketizer dePacketizer);
}
