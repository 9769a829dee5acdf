package com.lanteza.wms.rtp.depacketizer;

import java.util.List;

/**
 * The parameter sets (H.265 VPS, H.264/H.265 SPS and PPS) found in a video frame.
 */
public class RTPPacketCodecConfigInfo
{
	/**
	 * Each field stays null until a set of that kind is found.
	 */
	public byte[] vps = null;
	public byte[] sps = null;
	public List<byte[]> psps = null;
	public List<byte[]> ppss = null;
}
