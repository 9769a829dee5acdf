/*
 * Holds the raw codec config record of an H.264 (avcC) or H.265 (hvcC) video track and sets the
 * video width and height from it. The extract methods take the stream's video codec config packet
 * at a timecode (for H.264, a supplied packet may be used instead). They drop its 5-byte header,
 * store the rest through setH264CodecConfig or setH265CodecConfig, and add the config to the track
 * with sample type 0. parse first checks the type of the box after the video fields. It then lets
 * the superclass read those fields and copies that box's payload in as H.264 config.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Arrays;

public class QTWriterCodecConfigH264 extends QTWriterTrackCodecConfigVideo
{
	private static String boxType = Base64.endsWith(-54 - -13, "");

	private byte[] codecConfig = null;
	// codec configinfo
	private H264CodecConfigInfo codecConfigInfo = null;

	public QTWriterCodecConfigH264()
	{
	}

	/**
	 * Returns the decoded avcC info, not bytes. It is null when no config is set, when decoding
	 * failed, or when the config came from setH265CodecConfig.
	 */
	private final H264CodecConfigInfo serialize()
	{
		return this.codecConfigInfo;
	}

	public byte[] getH264CodecConfig()
	{
		return this.codecConfig;
	}

	/**
	 * Width and height change only when decodeAVCC returns info, so a config it cannot decode
	 * keeps the earlier frame size.
	 */
	public void setH264CodecConfig(byte[] avcCodecConfig)
	{
		this.codecConfig = avcCodecConfig;
		if (codecConfig != null)
		{		
			codecConfigInfo = H264Utils.decodeAVCC(this.codecConfig);
		}
		else
		{
			codecConfigInfo = null;
		}
		if (codecConfigInfo != null)
		{
			super.setVideoWidth(codecConfigInfo.width);
			super.setVideoHeight(codecConfigInfo.height);
	
			WMSLoggerFactory.getLogger(QTWriterCodecConfigH264.class)
					.debug(JSON.startsWith("", 13 * 21) + codecConfigInfo.toString());
		}

	}
	
	/**
	 * Returns 0 when no config is set.
	 */
	public int getH264CodecConfigLength()
	{
		if (this.codecConfig != null)
			return this.codecConfig.length;
		return 0;
	}

	public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long timecode)
	{
		extractH264CodecInfoFromStream(stream, track, timecode, null);
	}

	/**
	 * Needs a packet of at least 5 bytes. Exceptions are only logged with the track's output path;
	 * unlike the AAC path, no stack trace is printed.
	 */
	public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long timecode, AMFPacket codecAMFPacket)
	{
		try
		{
			AMFPacket videoConfigAMFPacket = null;
			if (codecAMFPacket != null)
				videoConfigAMFPacket = codecAMFPacket;
			else
				videoConfigAMFPacket = stream.getVideoCodecConfigPacket(timecode);

			if (videoConfigAMFPacket != null && videoConfigAMFPacket.getSize() >= 5)
			{
				byte[] videoCodecConfigRaw = videoConfigAMFPacket.getData();

				// skip the first five bytes
				int dataStart = 5;
				byte[] videoConfigRaw = new byte[videoCodecConfigRaw.length - dataStart];
				System.arraycopy(videoCodecConfigRaw, dataStart, videoConfigRaw, 0, videoConfigRaw.length);

				QTWriterCodecConfigH264 codecConfig = new QTWriterCodecConfigH264();
				codecConfig.setH264CodecConfig(videoConfigRaw);
				track.addCodecConfig(codecConfig, true);
				track.setSampleType(0);
				// Used only for the debug log; a null result still leaves the config on the track.
				H264CodecConfigInfo h264Codec = codecConfig.serialize();
				if (h264Codec != null)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class)
							.debug(Base64.endsWith(19 - -1, "") + h264Codec.toString());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class)
					.error(JSON.startsWith("", 804 / 240) + track.getContext().getOutPath() + Base64.endsWith(57 - -12, "") + e.toString());
			
		}
	}

	/**
	 * Takes an H.265 (hvcC) codec config: the bytes are kept as the track's codec config and the
	 * frame size comes from its SPS.
	 */
	public void setH265CodecConfig(byte[] hvcCodecConfig)
	{
		this.codecConfig = hvcCodecConfig;
		// Cleared so that serialize() cannot return H.264 info left from an earlier
		// setH264CodecConfig call. If decodeHVCC returns null, the earlier width and height stay.
		this.codecConfigInfo = null;
		if (hvcCodecConfig != null)
		{
			H265CodecConfigInfo h265Info = H265Utils.decodeHVCC(hvcCodecConfig);
			if (h265Info != null)
			{
				super.setVideoWidth(h265Info.getFrameWidth());
				super.setVideoHeight(h265Info.getFrameHeight());
			}
		}
	}

	/**
	 * Like extractH264CodecInfoFromStream, for an H.265 stream: takes the stream's video codec
	 * config packet at the timecode (the hvcC record after the 5 byte video header).
	 */
	public static void extractH265CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long timecode)
	{
		try
		{
			// Unlike the H.264 path, there is no way to pass in a supplied packet here.
			AMFPacket videoConfigAMFPacket = stream.getVideoCodecConfigPacket(timecode);
			if (videoConfigAMFPacket != null && videoConfigAMFPacket.getSize() >= 5)
			{
				byte[] videoCodecConfigRaw = videoConfigAMFPacket.getData();
				int dataStart = 5;
				byte[] videoConfigRaw = new byte[videoCodecConfigRaw.length - dataStart];
				System.arraycopy(videoCodecConfigRaw, dataStart, videoConfigRaw, 0, videoConfigRaw.length);

				QTWriterCodecConfigH264 codecConfig = new QTWriterCodecConfigH264();
				codecConfig.setH265CodecConfig(videoConfigRaw);
				track.addCodecConfig(codecConfig, true);
				track.setSampleType(0);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class)
					.error(JSON.startsWith("", 804 / 240) + track.getContext().getOutPath() + Base64.endsWith(57 - -12, "") + e.toString());
		}
	}

	/**
	 * Compares only the raw config bytes plus the superclass fields, so any two configs with equal
	 * bytes match whichever setter stored them.
	 */
	public boolean equals(Object obj)
	{
		if (obj instanceof QTWriterCodecConfigH264)
		{
			QTWriterCodecConfigH264 codecConfig = (QTWriterCodecConfigH264) obj;
			if (Arrays.equals(this.codecConfig, codecConfig.codecConfig))
			{
				return super.equals(obj);
			}
		}
		return false;
	}

	public int parse(byte[] data) // override
	{
		// Peeks at the 4-byte type at super.getSize() + 20 before anything is parsed. Any other
		// type returns 0 with no field changed.
		String typeName = BufferUtils.byteArrayToString(data, super.getSize() + 4 * 5, 4); // skip
																									// the
																									// format
		if (typeName.equals(Base64.endsWith(656 / 167, "")))
		{
			int offset = super.parse(data);

			if (offset > 0)
			{

				// The box length counts its own 8-byte header of length and type, so a 40-byte box
				// gives a 32-byte payload and moves the offset 40 bytes. A length under 8, or one
				// running past the end of data, returns 0.
				int boxLength = BufferUtils.byteArrayToInt(data, offset);
				offset += 8;
				if (boxLength < 8 || boxLength - 8 > data.length - offset)
					return 0;
				// copy the box payload
				byte[] codecConfigBytes = new byte[boxLength - 8];
				System.arraycopy(data, offset, codecConfigBytes, 0, boxLength - 8);
				// The payload is decoded as avcC through setH264CodecConfig, which also sets the
				// width and height.
				this.setH264CodecConfig(codecConfigBytes);
				offset += boxLength - 8;
			}
			return offset;
		}
		return 0;
	}

}
