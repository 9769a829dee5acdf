/*
 * The callbacks fall into logging (logThrottleDoLog returns a boolean about logging), parsed
 * tables (PAT, PMT and SCTE-35 splice information), adaptation fields, and elementary stream
 * payloads. The video and audio callbacks receive the transport packet, a byte length and the PES
 * header. MPEG2AudioPacketProcessor calls audioAvailable from handlePESData with the bytes read
 * and the header.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.wms.ads.InsertionCueingSCTE35.SpliceInformationTable;

/**
 * Receives what an MPEG-2 transport stream demultiplexer finds: tables, PES payloads, adaptation fields;
 * and its log output.
 */
public interface IMPEG2StreamListener
{
	public boolean logThrottleDoLog();

	public void logFatal(String msg);

	public void logError(String msg);

	public void logError(String msg, Exception ex);

	public void logWarn(String msg);

	public void logInfo(String msg);

	public void logDebug(String msg);

	public void patAvailable(ProgramAssociationTable pat);

	public void pmtAvailable(ProgramMapTable pmt);

	public void sitAvailable(SpliceInformationTable sit);

	public void adaptationFieldAvailable(AdaptationField adaptationField);

	public void videoAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet, int length, MPEG2PESPacket.PESHeader header);

	public void audioAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet, int length, MPEG2PESPacket.PESHeader header);
}
