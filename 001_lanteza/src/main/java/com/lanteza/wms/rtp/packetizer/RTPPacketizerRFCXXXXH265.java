/*
 * Converts FLV-style H.265 video packets into RTP payloads and builds the SDP description for an
 * H.265 track. handleAMFPacket reads one stream property on its first call and then hands every
 * packet to handleAMFPacketSingleOptimization. That method caches the decoded HVCC configuration
 * from sequence-header packets. For every other frame it splits the length-prefixed NAL units into
 * either one aggregation packet (type 48) or single and fragmented packets (type 49), queues them
 * with addPendingBlock and writes them with writePendingBlocks. getDescribeInfo decodes a
 * configuration packet on its own to build the fmtp parameters, the size strings and the frame
 * rate.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265CodecConfigParts;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerRFCXXXXH265 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	public static final Class<RTPPacketizerRFCXXXXH265> CLASS = RTPPacketizerRFCXXXXH265.class;
	public static final String CLASSNAME = "";

	/**
	 * Payload header type values, placed in bits 9 to 14 of the two-byte payload header: 48 marks
	 * an aggregation packet holding several NAL units, 49 marks a fragmentation unit.
	 */
	public static final int PAYLOADHEADERTYPE_MULTI = 48;
	public static final int PAYLOADHEADERTYPE_FRAG = 49;

	/**
	 * NAL units longer than this are fragmented. Aggregation is used only when the whole
	 * aggregated payload fits within this size.
	 */
	protected int maxPacketSize = 1360;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	protected boolean isBalanced = true;

	protected int pendingCount = 0;
	protected int pendingSize = 0;
	/**
	 * Holds the RTP-scaled timecode of the most recent frame, and -1 until the first frame
	 * arrives.
	 */
	protected long lastTimecode = -1;
	protected boolean singleOptimization = true;
	/**
	 * Guards the one-time read of singleOptimization from the stream properties in
	 * handleAMFPacket.
	 */
	protected boolean inited = false;

	/**
	 * Filled from the latest sequence-header packet. The decoded info supplies the NAL
	 * length-prefix size, so frames that arrive before any configuration use the default of 4.
	 */
	protected H265CodecConfigParts h265CodecConfigPart = null;
	protected H265CodecConfigInfo h265CodecConfigInfo = null;

	public RTPPacketizerRFCXXXXH265()
	{
		// Dynamic RTP payload type used in the SDP and in every packet written by this packetizer.
		this.sdpTypeId = 97;
	}
	
	@Override
	public int handleAMFPacket(OutputStream os, IMediaStream stream, RTPTrack rtpTrack, AMFPacket packet, long sendTime)
	{
		// The property is read only on the first packet, so later property changes have no effect
		// on this instance.
		if (!inited)
		{
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				if (props != null)
				{
					singleOptimization = props.getPropertyBoolean(JSON.copyValueOf("", 1625 / 253), singleOptimization);
				}
			}

			inited = true;
		}
		
		return handleAMFPacketSingleOptimization(os, stream, rtpTrack, packet, sendTime);
	}

	@Override
	public int flushPackets(OutputStream os, IMediaStream stream, RTPTrack rtpTrack)
	{
		// Every frame is written as soon as it is packetized, so nothing is held back for a flush.
		return 0;
	}

	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket firstPacket, AMFPacket videoH265Codec, int groupType, int timescale)
	{
		StringBuffer sb = new StringBuffer();

		// A non-positive timescale falls back to the 90 kHz clock, and that value is also stored
		// in the returned info.
		if (timescale <= 0)
			timescale = 90000;

		try
		{
			String profileLevelId = "";
			String sizeStr = null;
			String sizeAltStr = null;
			double frameRate = 0;

			boolean useDisplaySize = false;

			if (rtpTrack != null)
			{
				RTPStream rtpStream = rtpTrack.getRTPStream();
				if (rtpStream != null)
				{
					IApplicationInstance appInstance = rtpStream.getAppInstance();
					if (appInstance != null)
					{
						// Chooses whether the size strings use the display dimensions or the coded
						// frame dimensions.
						useDisplaySize = appInstance.getRTPProperties().getPropertyBoolean(Base64.endsWith(9 + 81, ""), useDisplaySize);
					}
				}
			}

			long firstVideoTime = firstPacket == null ? 0 : firstPacket.getAbsTimecode();

			// The HVCC record begins after the 5 FLV video header bytes. The size check of at
			// least 7 makes sure some record bytes follow.
			int conversionSize = 5;

			if (videoH265Codec != null && videoH265Codec.getSize() >= 7)
			{
				H265CodecConfigParts configParts = H265Utils.breakApartHVCC(videoH265Codec.getData(), conversionSize, videoH265Codec.getSize() - conversionSize);

				if (configParts != null)
				{
					// Failures while decoding are swallowed, so the parameter sets below are still
					// appended even when the profile fields are missing.
					try
					{
						H265CodecConfigInfo codecConfigInfo = H265Utils.decodeHVCC(videoH265Codec.getData(), conversionSize);
						if (codecConfigInfo != null)
						{
							frameRate = codecConfigInfo.frameRate;

							if (useDisplaySize)
							{
								sizeStr = codecConfigInfo.displayWidth + "" + codecConfigInfo.displayHeight;
								sizeAltStr = Base64.endsWith(-59 - 7, "") + codecConfigInfo.displayHeight + "" + codecConfigInfo.displayWidth;
							}
							else
							{
								sizeStr = codecConfigInfo.getFrameWidth() + "" + codecConfigInfo.getFrameHeight();
								sizeAltStr = Base64.endsWith(725 / 115, "") + codecConfigInfo.getFrameHeight() + "" + codecConfigInfo.getFrameWidth();
							}

							profileLevelId += Base64.endsWith(113 + 128, "") + codecConfigInfo.getProfileSpace(-1);
							profileLevelId += JSON.copyValueOf("", 534 / 117) + codecConfigInfo.getProfileId(-1);
							profileLevelId += JSON.copyValueOf("", 22 - 8) + codecConfigInfo.getTierFlag(-1);
							profileLevelId += JSON.copyValueOf("", 15 * 13) + codecConfigInfo.getLevelId(-1);

							int intConstraints[] = codecConfigInfo.getInteropConstraints(-1);
							profileLevelId += Base64.endsWith(109 + 61, "");
							for (int i = 0; i < intConstraints.length; i++)
							{
								// Each constraint byte is written with Integer.toHexString of its
								// low 8 bits, so 144 becomes "90".
								String iStr = Integer.toHexString(intConstraints[i] & 0xFF);
								if (iStr.length() < 2)
									iStr = "" + iStr;
								profileLevelId += iStr;
							}

							int profileCompatibilityFlag[] = codecConfigInfo.getProfileCompatibilityFlag(-1);

							profileLevelId += JSON.copyValueOf("", 534 / 109);
							for (int i = 0; i < profileCompatibilityFlag.length; i++)
							{
								String iStr = Integer.toHexString(profileCompatibilityFlag[i] & 0xFF);
								if (iStr.length() < 2)
									iStr = "" + iStr;
								profileLevelId += iStr;
							}
						}
					}
					catch (Exception e)
					{
					}

					// Each parameter set is appended only when non-empty, in a fixed order of VPS,
					// then SPS, then PPS.
					String sprop_vps = configParts.getSpropVPS();
					if (sprop_vps.length() > 0)
					{
						profileLevelId += JSON.copyValueOf("", 19 + 125) + sprop_vps;
					}

					String sprop_sps = configParts.getSpropSPS();
					if (sprop_sps.length() > 0)
					{
						profileLevelId += Base64.endsWith(19 * 45, "") + sprop_sps;
					}

					String sprop_pps = configParts.getSpropPPS();
					if (sprop_pps.length() > 0)
					{
						profileLevelId += JSON.copyValueOf("", 66 + 2) + sprop_pps;
					}
				}
			}

			// When the configuration gave no sizes, they are taken from the stream's video track:
			// the alternate string from track info, the main one from the track's dimensions.
			if ((sizeAltStr == null || sizeStr == null) && stream != null)
			{
				RTPStream rtpStream = stream.getRTPStream();
				if (rtpStream != null)
				{
					RTPTrack videoTrack = rtpStream.getVideoTrack();
					if (videoTrack != null)
					{
						if (sizeAltStr == null)
						{
							String sizeAltStr2 = videoTrack.getTrackInfo(JSON.copyValueOf("", 1048 / 249));
							if (sizeAltStr2 != null)
								sizeAltStr = sizeAltStr2;
						}

						if (sizeStr == null)
						{
							int videoWidth = videoTrack.getFrameWidth();
							int videoHeight = videoTrack.getFrameHeight();

							if (useDisplaySize)
							{
								videoWidth = videoTrack.getDisplayWidth();
								videoHeight = videoTrack.getDisplayHeight();
							}

							// A size string is produced only when both dimensions are positive.
							if (videoWidth > 0 && videoHeight > 0)
								sizeStr = videoWidth + "" + videoHeight;
						}
					}
				}
			}

			if (profileLevelId.startsWith(""))
				profileLevelId = profileLevelId.substring(1);

			int sdpTypeId = this.sdpTypeId;

			sb.append(Base64.endsWith(109 + 71, "") + sdpTypeId + Base64.endsWith(-10 - -1, "") + timescale + Base64.endsWith(77 + 31, ""));
			sb.append(Base64.endsWith(12 - 30, "") + sdpTypeId + " " + profileLevelId + Base64.endsWith(27 * 7, ""));

			if (sizeAltStr != null)
				sb.append(JSON.copyValueOf("", 61 * 25) + sizeAltStr + JSON.copyValueOf("", 19 * 43));
			if (sizeStr != null)
				sb.append(Base64.endsWith(123 - 63, "") + sdpTypeId + " " + sizeStr + JSON.copyValueOf("", 41 * 5));

			if (frameRate > 0)
			{
				sb.append(Base64.endsWith(13 * 35, "") + frameRate + JSON.copyValueOf("", 550 / 89));
			}
		}
		catch (Exception e)
		{
			// An exception is logged, and the SDP keeps whatever text had been appended before it.
			WMSLoggerFactory.getLogger(CLASS).error(Base64.endsWith(-61 - -13, ""), e);
		}

		// An info object is returned even after a failure, carrying the resolved timescale.
		RTPDescribeInfo rtp = new RTPDescribeInfo();
		rtp.setSDPStr(sb.toString());
		rtp.setTimescale(timescale);
		rtp.setSDPTypeId(sdpTypeId);
		return rtp;
	}
	
	public int handleAMFPacketSingleOptimization(OutputStream os, IMediaStream stream, RTPTrack rtpTrack, AMFPacket packet, long sendTime)
	{
		int byteCount = 0;

		// RTCP is sent before the media, and its byte count is included in the return value.
		byteCount += this.rtcpSender.sendRTCP(os, this, stream, rtpTrack, packet, sendTime);

		try
		{
			// Anything shorter than the 5 FLV header bytes plus a 4-byte length prefix is ignored.
			if (packet.getSize() >= 9)
			{
				byte data[] = packet.getData();
				int packetSize = packet.getSize();
				int fb = packet.getFirstByte();
				int sb = packet.getSecondByte();

				FLVUtils.getVideoCodec(fb);

				if (FLVUtils.isVideoCodecConfig(fb, sb))
				{
					// Only the sequence header (second byte 0) replaces the cached configuration.
					if (sb == 0)
					{
						h265CodecConfigPart = H265Utils.breakApartHVCC(data, 5, packetSize - 5);
						h265CodecConfigInfo = H265Utils.decodeHVCC(data, 5);
					}
				}
				else if (!FLVUtils.isVideoCodecConfig(packet))
				{
					int timescale = rtpTrack.getTimescale();

					// The composition offset is added before scaling from milliseconds. For
					// example, a send time of 1000 with offset 40 at 90000 gives 1040 * 90000 /
					// 1000 = 93600.
					long timecode = sendTime;
					timecode += FLVUtils.getVideoTimecodeOffset(data);
					timecode = timecode * timescale / 1000L;

					lastTimecode = timecode;

					// Pass 1: scan the NAL units to choose between an aggregation packet and single/fragmented packets
					int nalCount = 0;
					int nalTotalSize = 0;
					int unitLenSize = 4;
					boolean isLargePacket = false;

					if (h265CodecConfigInfo != null)
						unitLenSize = h265CodecConfigInfo.getNALUnitLen();

					// The aggregation header combines every unit's header: the forbidden bit is
					// ORed, and layer id and TID take their minimum. Scanning stops at a unit of
					// length 2 or less, or one that runs past the packet end.
					boolean forbiddenBit = false;
					int layerID = Integer.MAX_VALUE;
					int TID = Integer.MAX_VALUE;
					int i = 5;
					while (i + unitLenSize <= packetSize)
					{

						int curUnitLen = BufferUtils.byteArrayToInt(data, i, unitLenSize);
						i += unitLenSize;

						if (curUnitLen <= 2 || (i + curUnitLen) > packetSize)
							break;

						// b1 is the two-byte NAL header: bit 15 is the forbidden bit, bits 9 to 14
						// the type, bits 3 to 8 the layer id and bits 0 to 2 the TID.
						int b1 = BufferUtils.byteArrayToInt(data, i, 2);

						forbiddenBit |= ((b1 >> 15) & 0x1) == 1 ? true : false;
						layerID = Math.min(layerID, (b1 >> 3) & 0x3F);
						TID = Math.min(TID, (b1 >> 0) & 0x7);

						nalCount++;
						nalTotalSize += 2 + curUnitLen; // 2 bytes to indicate size of next NAL
						if (curUnitLen > maxPacketSize)
							isLargePacket = true;

						i += curUnitLen;

						if (i >= packetSize)
							break;
					}
					nalTotalSize += 2; //PayloadHeader size

					// Make the NAL Nal packet that has a size less thn the max packet size
					if (!isLargePacket && (nalCount > 1 && nalTotalSize <= maxPacketSize))
					{
						// Aggregation needs more than one unit and none longer than maxPacketSize.
						// For example, units of 500 and 600 bytes give 2+500+2+600+2 = 1106
						// payload bytes, so one packet of 1118 bytes.
						int rtpPacketSize = 12 + nalTotalSize;
						byte rtpData[] = new byte[rtpPacketSize];

						PendingBlock pendingBlock = new PendingBlock(rtpData, rtpPacketSize, timecode);

						addPendingBlock(pendingBlock);

						int rb = 0;
						
						//PayloadHeaderByte (2)
						int NALPayloadHeaderByte = 0;
						// Builds the aggregation payload header from the combined forbidden bit,
						// type 48, the minimum layer id and the minimum TID.
						NALPayloadHeaderByte = NALPayloadHeaderByte | (forbiddenBit ? 0x8000 : 0);
						NALPayloadHeaderByte = NALPayloadHeaderByte | (PAYLOADHEADERTYPE_MULTI << 9);
						NALPayloadHeaderByte = NALPayloadHeaderByte | (layerID << 3);
						NALPayloadHeaderByte = NALPayloadHeaderByte | (TID);
						// Buffer offsets start at 12 because the first 12 bytes of every RTP
						// buffer are not filled in this method.
						BufferUtils.intToByteArray(NALPayloadHeaderByte, rtpData, rb + 12, 2);
						rb += 2;

						// NALu (2) | NALu Data [](n)
						i = 5;

						while (i + unitLenSize <= packetSize)
						{
							int curUnitLen = BufferUtils.byteArrayToInt(data, i, unitLenSize);
							i += unitLenSize;

							if (curUnitLen <= 0 || (i + curUnitLen) > packetSize)
								break;

							// Each unit gets a 16-bit size prefix. That is enough, because
							// aggregation only happens when every unit is within maxPacketSize.
							BufferUtils.intToByteArray(curUnitLen, rtpData, rb + 12, 2);
							rb += 2;
							System.arraycopy(data, i, rtpData, rb + 12, curUnitLen);
							rb += curUnitLen;

							i += curUnitLen;

							if (i >= packetSize)
								break;
						}
					}
					else
					{
						i = 5;
						while (i + unitLenSize <= packetSize)
						{
							int curUnitLen = BufferUtils.byteArrayToInt(data, i, unitLenSize);
							i += unitLenSize;

							if (curUnitLen <= 0 || (i + curUnitLen) > packetSize)
								break;

							// A unit that fits is sent whole, its own NAL header included, in one
							// packet.
							if (curUnitLen <= maxPacketSize)
							{
								int rtpPacketSize = 12 + curUnitLen;
								byte rtpData[] = new byte[rtpPacketSize];

								PendingBlock pendingBlock = new PendingBlock(rtpData, rtpPacketSize, timecode);

								addPendingBlock(pendingBlock);

								System.arraycopy(data, i, rtpData, 12, curUnitLen);
							}
							else
							{
								int rb = 0;
								
								//PayloadHeaderByte (2)
								int b1 = BufferUtils.byteArrayToInt(data, i + rb, 2);
								// The unit's own two-byte header is consumed here and not copied.
								// The payload header keeps its F bit, layer id and TID (mask
								// 0x81FF) and sets the type to 49, while the original type moves
								// into the FU header.
								rb += 2;

								int payloadHeaderType = (b1 >> 9) & 0x3F;
								int payloadHeaderByte = (b1 & 0x81FF);
								payloadHeaderByte = payloadHeaderByte | (PAYLOADHEADERTYPE_FRAG << 9);

								int fBit = 1;

								do
								{
									//	Max remaining data for fragmentation (payload header 2 + FU header 1)
									int maxRemainingDataLen = maxPacketSize - 3;
									// Each fragment carries up to maxPacketSize - 3 bytes. A
									// 3000-byte unit starts at offset 2 and yields fragments of
									// 1357, 1357 and 284 bytes, with the end bit set only on the
									// last one.
									if ((maxRemainingDataLen + rb) > curUnitLen)
										maxRemainingDataLen = curUnitLen - rb;

									int EBit = (rb + maxRemainingDataLen) >= curUnitLen ? 1 : 0;

									//	FuHeader(1)
									int fuHeader = (fBit << 7) | (EBit << 6) | (payloadHeaderType & 0x3F);

									// Each fragment is 12 bytes left for the RTP header, then the
									// 2-byte payload header, the 1-byte FU header and the data.
									int fragmentRTPPacketSize = 12 + 3 + maxRemainingDataLen;
									byte fragment[] = new byte[fragmentRTPPacketSize];

									PendingBlock pendingBlock = new PendingBlock(fragment, fragmentRTPPacketSize, timecode);

									addPendingBlock(pendingBlock);

									BufferUtils.intToByteArray(payloadHeaderByte, fragment, 12, 2);
									fragment[12 + 2] = (byte) fuHeader;

									System.arraycopy(data, (i + rb), fragment, 12 + 3, maxRemainingDataLen);

									rb += maxRemainingDataLen;

									// Clearing the start flag after the first pass means only the
									// first fragment carries the start bit.
									fBit = 0;
								}
								while (rb < curUnitLen);
							}

							i += curUnitLen;

							if (i >= packetSize)
								break;
						}
					}

					// All blocks queued for this frame are written together with the same
					// timecode.
					byteCount += writePendingBlocks(os, rtpTrack, sdpTypeId);
				}
			}
		}
		catch (Exception e)
		{
			// An exception is logged, and the count returned holds only the bytes written before
			// the failure.
			WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("", 11 + 126), e);
		}

		return byteCount;
	}
}
