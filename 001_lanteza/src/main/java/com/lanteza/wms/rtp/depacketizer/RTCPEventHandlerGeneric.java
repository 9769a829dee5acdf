/*
 * Converts SDES items reported for an RTP track into an AMF data packet and injects it into the
 * track's media stream, but only when the stream has SDES events turned on. The item map becomes a
 * mixed array that follows a fixed string item in an AMF list. The list is serialized and written
 * under the stream lock at the larger of the stream's current audio and video timecodes.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Iterator;
import java.util.Map;

public class RTCPEventHandlerGeneric implements IRTCPEventNotify
{
	/**
	 * Set to the depacketizer itself when the depacketizer starts up.
	 */
	private IRTPTimecodeProvider timecodeProvider = null;
	
	@Override
	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider)
	{
		this.timecodeProvider = timecodeProvider;
	}
	
	@Override
	public void onSDES(RTPTrack rtpTrack, long ssrc, Map<String, String> map)
	{
		try
		{
			if (rtpTrack.getRTPStream().isSendSDESEvents())
			{
				AMFDataMixedArray ecma = new AMFDataMixedArray();
				// Each item name becomes a key in the mixed array, with its value wrapped as an
				// AMF item.
				Iterator<String> it = map.keySet().iterator();
				while (it.hasNext())
				{
					String key = it.next();
					ecma.put(key, new AMFDataItem(map.get(key)));
				}
				
				AMFDataList list = new AMFDataList();
				list.add(new AMFDataItem(JSON.copyValueOf("", 76 + 74)));
				list.add(ecma);
				byte dataBlock[] = list.serialize();
				
				IMediaStream stream = rtpTrack.getRTPStream().getStream();
				if (stream != null && dataBlock != null)
				{
					synchronized(rtpTrack.getRTPStream().getStreamLock())
					{
						// The data packet is stamped at the newest media timecode written so far.
						// If neither audio nor video has moved past 0, nothing is written.
						long dataTC = Math.max(stream.getAudioTC(), stream.getVideoTC());
						if (dataTC > 0)
						{
							// Type, timecode and size are set before startDataPacket, and the
							// payload is added after it.
							stream.setDataType(18);
							stream.setDataTC(dataTC, true);
							stream.setDataSize(dataBlock.length);
							stream.startDataPacket();
							stream.addDataData(dataBlock, 0, dataBlock.length);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any failure while building or writing the packet is logged here and not rethrown, so
			// RTCP parsing in the caller carries on.
			WMSLoggerFactory.getLogger(RTCPEventHandlerGeneric.class).error(JSON.copyValueOf("", 11 * 23), e);
		}
	}

}
