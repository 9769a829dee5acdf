package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;
import java.util.List;

/**
 * Supplies the packets (metadata, codec configs) a player gets when a stream starts.
 */
public interface IMediaStreamMetaDataProvider
{
	/**
	 * Implementations add their packets to the given list; timecode is where the stream starts.
	 */
	public void onStreamStart(List<AMFPacket> packets, long timecode);
}
