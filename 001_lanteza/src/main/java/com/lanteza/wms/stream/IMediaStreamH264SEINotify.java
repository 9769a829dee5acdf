package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.h264.H264SEIMessages;

/**
 * Listener handed the SEI messages of the H.264 video packets of a stream.
 */
public interface IMediaStreamH264SEINotify
{
	/**
	 * seiMessages holds the SEI messages taken from this packet.
	 */
	public void onVideoH264Packet(IMediaStream stream, AMFPacket packet, H264SEIMessages seiMessages);
}
