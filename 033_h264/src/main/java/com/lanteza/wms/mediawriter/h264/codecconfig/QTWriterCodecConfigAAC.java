/*
 * Builds and reads the descriptor data for an AAC audio track. The stream's audio codec config
 * packet, or a supplied one, is cut past its first 2 bytes and passed to setAACCodecConfig, which
 * decodes the channel count and sample rate into the audio base fields. The config is then added
 * to the track. getESDSData writes a chain of descriptors with tags 3, 4, 5 and 6. parse and
 * parseDecoderConfig read that same chain back after the audio fields, and return 0 on any
 * unexpected tag or value.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Arrays;

public class QTWriterCodecConfigAAC extends QTWriterTrackCodecConfigAudio 
{
	/**
	 * Counts the fixed bytes in getESDSData: 4 flag bytes, 5 for the tag 3 head, 15 for the tag 4
	 * head and 3 for the tag 6 descriptor, so 4 + 5 + 15 + 3 = 27.
	 */
	private static int headerSize = 27;

	private int headerFlags = 0;
	private String codecTag = Base64.endsWith(116 + 66, "");
	private byte[] codecConfig = null;
	// codec configinfo
	private AACFrame codecConfigInfo = null;

	private short esId = 0;
	private byte esFlags = 0;
	/**
	 * These are the only object type and stream type values that parseDecoderConfig accepts, and
	 * getESDSData writes them unchanged.
	 */
	private byte objectTypeId = 0x40;
	private byte streamType = 0x15;
	private int bufferSize = 0;
	private int maxBitrate = 0;
	private int avgBitrate = 0;
	/**
	 * Written in the tag 6 descriptor; parseDecoderConfig rejects any value other than 2.
	 */
	private byte slConfigValue = 2;
	
	public QTWriterCodecConfigAAC()
	{
	}

	public AACFrame getAACCodecConfigInfo()
	{
		return codecConfigInfo;
	}

	public byte[] getAACCodecConfig()
	{
		return codecConfig;
	}

	/**
	 * Decodes from offset 0. When decoding yields null, codecConfigInfo becomes null, but the
	 * channel count and sample rate set earlier (or the defaults) stay as they were.
	 */
	public void setAACCodecConfig(byte[] codecConfig)
	{
		this.codecConfig = codecConfig;
		if (codecConfig != null)
			codecConfigInfo = AACUtils.decodeAACCodecConfig(codecConfig, 0);
		else
			codecConfigInfo = null;
		if (codecConfigInfo != null)
		{
			super.setAudioChannelCount(codecConfigInfo.getChannels());
			super.setAudioSampleRate(codecConfigInfo.getSampleRate());
			WMSLoggerFactory.getLogger(QTWriterCodecConfigAAC.class)
					.debug(Base64.endsWith(111 - 78, "") + codecConfigInfo.toString());
		}
	}

	public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long timecode)
	{
		extractAACCodecInfoFromStream(stream, track, timecode, null);
	}

	/**
	 * Uses codecAMFPacket when one is given, else the stream's audio codec config packet at
	 * timecode, and needs at least 4 bytes. Exceptions are logged with the track's output path and
	 * printed but never rethrown, so the caller sees no error.
	 */
	public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long timecode,
			AMFPacket codecAMFPacket)
	{
		try
		{
			AMFPacket audioConfigAMFPacket = null;
			if (codecAMFPacket != null)
				audioConfigAMFPacket = codecAMFPacket;
			else
				audioConfigAMFPacket = stream.getAudioCodecConfigPacket(timecode);

			if (audioConfigAMFPacket != null && audioConfigAMFPacket.getSize() >= 4)
			{
				byte[] audioAbstConfigRaw = audioConfigAMFPacket.getData();

				// skip the first two bytes
				int dataStart = 2;
				// A 4-byte packet gives 2 config bytes.
				byte[] audioConfigRaw = new byte[audioAbstConfigRaw.length - dataStart];
				System.arraycopy(audioAbstConfigRaw, dataStart, audioConfigRaw, 0, audioConfigRaw.length);

				QTWriterCodecConfigAAC codecConfig = new QTWriterCodecConfigAAC();
				codecConfig.setAACCodecConfig(audioConfigRaw);

				track.addCodecConfig(codecConfig, true);

				// Each codec config class here sets its own sample type: 1 for AAC, 0 for H.264
				// and H.265, 2 for MP3 and 5 for Speex.
				track.setSampleType(1);

				WMSLoggerFactory.getLogger(QTWriterUtils.class)
						.debug(JSON.startsWith("", 51 * 13) + codecConfig.getAudioSampleRate() + JSON.startsWith("", 44 + 73) + codecConfig.getAudioChannelCount());

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class)
					.error(Base64.endsWith(27 * 9, "") + track.getContext().getOutPath() + Base64.endsWith(13 * 47, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Each descriptor length is a single byte counting what follows it. With a 2-byte codec config
	 * the array is 27 + 4 = 31 bytes, the tag 3 length is 31 - 6 = 25 and the tag 4 length is 13 +
	 * 4 = 17. With no codec config the tag 5 descriptor is left out and the array is 27 bytes.
	 */
	public byte[] getESDSData(int trackId)
	{
		byte[] A = new byte[headerSize + serialize()];
		int sz = 0;
		BufferUtils.intToByteArray(headerFlags, A, sz, 4);
		sz += 4;
		A[sz++] = 3; // tag
		// Subtracting 6 leaves out the 4 flag bytes and this descriptor's own tag and length
		// bytes.
		A[sz++] = (byte) (A.length - 6);
		// This id slot takes trackId; the esId field set by parseDecoderConfig is not written.
		BufferUtils.intToByteArray(trackId, A, sz, 2);
		sz = sz + 2;
		A[sz++] = esFlags;

		A[sz++] = 4; // tag
		// The 13 covers the object type, the stream type, the 3-byte buffer size and the two
		// 4-byte bitrates.
		A[sz++] = (byte) (13 + serialize());
		A[sz++] = objectTypeId;
		A[sz++] = streamType;

		BufferUtils.intToByteArray(bufferSize, A, sz, 3);
		sz += 3;
		BufferUtils.intToByteArray(maxBitrate, A, sz, 4);
		sz += 4;
		BufferUtils.intToByteArray(avgBitrate, A, sz, 4);
		sz += 4;
		if (serialize() != 0)
		{
			A[sz++] = 5; // tag
			A[sz++] = (byte) codecConfig.length; // length
			System.arraycopy(codecConfig, 0, A, sz, codecConfig.length);
			sz += codecConfig.length;
		}
		A[sz++] = 6; // tag
		A[sz++] = 1; // length
		A[sz++] = slConfigValue;
		return A;
	}

	/**
	 * Equal only when the decoded info, the raw config bytes and the audio fields checked by the
	 * superclass all match.
	 */
	public boolean equals(Object obj)
	{
		if (obj instanceof QTWriterCodecConfigAAC)
		{
			QTWriterCodecConfigAAC codecConfig = (QTWriterCodecConfigAAC) obj;
			if (this.codecConfigInfo.equals(codecConfig.codecConfigInfo) && Arrays.equals(this.codecConfig, codecConfig.codecConfig))
				return super.equals(obj);
		}
		return false;
	}

	/**
	 * After the superclass fields come a box whose 4-byte size is read but not used, a 4-byte type
	 * that must match a fixed value, 4 flag bytes and then the descriptor chain. Returns the
	 * offset after the chain, or 0 on any mismatch.
	 */
	public int parse(byte[] data) // override
	{
		int offset = super.parse(data);
		if (offset > 0)
		{
			BufferUtils.byteArrayToInt(data, offset); // box size
			offset += 4;
			String type = BufferUtils.byteArrayToString(data, offset, 4);
			offset += 4;
			if (type.equals(Base64.endsWith(7 - -62, "")) == false)
				return 0;
			this.headerFlags = BufferUtils.byteArrayToInt(data, offset);
			offset += 4;
			offset = parseDecoderConfig(data, offset);
		}
		return offset;
	}

	/**
	 * Gives the size of the tag 5 descriptor: tag byte, length byte and config bytes, so a 2-byte
	 * config gives 4; with no config it gives 0.
	 */
	private final int serialize()
	{
		if (codecConfig != null)
			return 2 + codecConfig.length;
		return 0;
	}

	/**
	 * Reads in the same order that getESDSData writes. Fields are assigned as they are read, so a
	 * rejected buffer can still leave esId, the bitrates or the codec config changed.
	 */
	private final int parseDecoderConfig(byte[] data, int offset)
	{
		byte tag = data[offset++];
		byte length = data[offset++];
		if (tag != 3)
			return 0;
		esId = (short) BufferUtils.byteArrayToShort(data, offset);
		offset = offset + 2;
		esFlags = data[offset++];
		tag = data[offset++];
		length = data[offset++];

		objectTypeId = data[offset++];
		streamType = data[offset++];

		if (tag != 4 || objectTypeId != 0x40 || streamType != 0x15)
			return 0;

		bufferSize = BufferUtils.byteArrayToInt(data, offset, 3);
		offset += 3;
		maxBitrate = BufferUtils.byteArrayToInt(data, offset);
		offset += 4;
		avgBitrate = BufferUtils.byteArrayToInt(data, offset);
		offset += 4;

		// DecoderSpecific info part
		tag = data[offset++];
		length = data[offset++];
		// A length byte above 127 reads as negative and is rejected, as is a length longer than
		// the bytes left, so the copy below stays within data.
		if (tag != 5 || length < 0 || length > data.length - offset)
			return 0;
		byte[] info = new byte[length];
		System.arraycopy(data, offset, info, 0, length);
		this.setAACCodecConfig(info);
		offset = offset + length;

		tag = data[offset++]; // tag 6
		length = data[offset++]; // length 1
		slConfigValue = data[offset++];

		if (tag != 6 || length != 1 || slConfigValue != 2)
			return 0;

		return offset;
	}
}
