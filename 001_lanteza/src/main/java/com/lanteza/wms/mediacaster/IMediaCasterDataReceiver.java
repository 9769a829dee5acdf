package com.lanteza.wms.mediacaster;

import org.apache.mina.common.ByteBuffer;

/**
 * Receives the raw data a media caster connection reads.
 */
public interface IMediaCasterDataReceiver
{
	/**
	 * data is the MINA ByteBuffer type, not java.nio.ByteBuffer.
	 */
	public void onData(ByteBuffer data);
}
