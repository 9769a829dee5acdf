package com.lanteza.wms.transport.mpeg2;

import java.io.IOException;

/**
 * Handles the transport packets of one PID (PES streams, PSI sections).
 */
public interface IMPEG2PacketProcessor
{
	/**
	 * Receives each transport packet of the PID this processor handles.
	 */
	public void processMpeg2Packet(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet) throws IOException;

	/**
	 * @param value true when the adaptation fields of the packets should be decoded and passed on
	 */
	public void notifyAdaptationHeaders(boolean value);
}
