package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h265.H265CodecConfigParts;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * MPEG-2 transport stream packetizing for HLS: wraps elementary stream data into a PES
 * packet and 188 byte TS packets, turns FLV/AVCC video frames into Annex B access units,
 * and builds the ID3 timestamp tag that starts packed audio chunks.
 */
public class CupertinoTransportStreamUtils
{
	public static final int TS_PACKETLEN = 188;
	public static final int TS_HEADERLEN = 4;
	public static final int PES_HEADERLEN_PTS = 14;

	private static final byte[] START_CODE = {0x00, 0x00, 0x00, 0x01};
	private static final byte[] AUD_H264 = {0x00, 0x00, 0x00, 0x01, 0x09, (byte)0xF0};
	private static final byte[] AUD_H265 = {0x00, 0x00, 0x00, 0x01, 0x46, 0x01, 0x50};

	// owner identifier of the ID3 PRIV frame carrying the MPEG-2 timestamp of packed audio (HLS specification)
	private static final byte[] ID3_TIMESTAMP_OWNER = "com.apple.streaming.transportStreamTimestamp".getBytes(StandardCharsets.ISO_8859_1);

	/**
	 * Header bytes a PES costs in TS packets: [0] the first packet (TS header plus PES
	 * header with PTS), [1] each following packet (TS header).
	 */
	public static long[] getTSHeaderSizes()
	{
		// 4 + 14 = 18 bytes for the first packet (PES header of 9 bytes plus a 5-byte PTS) and 4
		// bytes for each later packet.
		return new long[] {TS_HEADERLEN + PES_HEADERLEN_PTS, TS_HEADERLEN};
	}

	private static void writeTimestamp(byte[] buf, int pos, int marker, long ts)
	{
		// A 33-bit timestamp is split 3 + 15 + 15 bits, each group followed by a marker bit of 1.
		// The top nibble of the first byte is the prefix passed in.
		ts &= 0x1FFFFFFFFL;
		buf[pos] = (byte)((marker << 4) | (int)((ts >> 29) & 0x0E) | 0x01);
		buf[pos + 1] = (byte)((ts >> 22) & 0xFF);
		buf[pos + 2] = (byte)(((ts >> 14) & 0xFE) | 0x01);
		buf[pos + 3] = (byte)((ts >> 7) & 0xFF);
		buf[pos + 4] = (byte)(((ts << 1) & 0xFE) | 0x01);
	}

	/**
	 * Builds the PES header for the frame described by the PID context.
	 */
	private static byte[] buildPESHeader(CupertinoTransportStreamPIDContext ctx, int payloadLen)
	{
		boolean hasPTS = ctx.pts >= 0;
		// A DTS is written only when it differs from the PTS; an equal DTS is left out.
		boolean hasDTS = hasPTS && ctx.dts >= 0 && ctx.dts != ctx.pts;
		int headerDataLen = (hasPTS ? 5 : 0) + (hasDTS ? 5 : 0);
		byte[] header = new byte[9 + headerDataLen];
		header[0] = 0x00;
		header[1] = 0x00;
		header[2] = 0x01;
		header[3] = (byte)ctx.streamId;
		int pesLen = 3 + headerDataLen + payloadLen;
		// A PES length of 0 means unbounded. It is used when it is requested or when the real
		// length does not fit 16 bits. Example: a 1000-byte payload with PTS only gives 3 + 5 +
		// 1000 = 1008.
		if (ctx.sendZeroLengthPES || pesLen > 0xFFFF)
			pesLen = 0;
		header[4] = (byte)((pesLen >> 8) & 0xFF);
		header[5] = (byte)(pesLen & 0xFF);
		// 0x04 is set only for stream ids 0xE0 to 0xEF.
		header[6] = (byte)(0x80 | (ctx.signalSyncFrame && (ctx.streamId & 0xF0) == 0xE0 ? 0x04 : 0x00)); // marker bits, data alignment for video key frames
		header[7] = (byte)((hasPTS ? 0x80 : 0x00) | (hasDTS ? 0x40 : 0x00));
		header[8] = (byte)headerDataLen;
		int pos = 9;
		if (hasPTS)
		{
			writeTimestamp(header, pos, hasDTS ? 0x03 : 0x02, ctx.pts);
			pos += 5;
		}
		if (hasDTS)
			writeTimestamp(header, pos, 0x01, ctx.dts);
		return header;
	}

	/**
	 * Wraps the data (a PES payload, or for non media data a complete section/PES) into
	 * TS packets on the context's PID. The first packet carries the payload unit start
	 * flag and, when set in the context, the PCR, random access and discontinuity flags;
	 * the last packet is padded with adaptation field stuffing.
	 */
	public static byte[] tsWrap(CupertinoTransportStreamPIDContext ctx, List<PacketFragment> fragments, int size)
	{
		byte[] pesHeader = ctx.isMediaData ? buildPESHeader(ctx, size) : new byte[0];
		int totalLen = pesHeader.length + size;

		// gather the PES bytes
		byte[] pes = new byte[totalLen];
		System.arraycopy(pesHeader, 0, pes, 0, pesHeader.length);
		int pos = pesHeader.length;
		if (fragments != null)
		{
			for (PacketFragment fragment : fragments)
			{
				int len = Math.min(fragment.getLen(), totalLen - pos);
				if (len <= 0)
					break;
				System.arraycopy(fragment.getBuffer(), fragment.getOffset(), pes, pos, len);
				pos += len;
			}
		}

		boolean hasPCR = ctx.pcr >= 0;
		boolean firstFlags = hasPCR || ctx.signalSyncFrame || ctx.signalDiscontinuity;

		// count packets
		int packetCount = 0;
		int remaining = totalLen;
		boolean first = true;
		do
		{
			int capacity = TS_PACKETLEN - TS_HEADERLEN;
			if (first && firstFlags)
				capacity -= 2 + (hasPCR ? 6 : 0);
			remaining -= Math.min(capacity, remaining);
			packetCount++;
			first = false;
		}
		while (remaining > 0);

		byte[] ts = new byte[packetCount * TS_PACKETLEN];
		int dataPos = 0;
		for (int i = 0; i < packetCount; i++)
		{
			int p = i * TS_PACKETLEN;
			boolean isFirst = (i == 0);
			int adaptationLen = -1; // -1: no adaptation field
			int fixedAdaptation = 0;
			if (isFirst && firstFlags)
				fixedAdaptation = 1 + (hasPCR ? 6 : 0); // flags byte + PCR
			int left = totalLen - dataPos;
			int capacity = TS_PACKETLEN - TS_HEADERLEN - (fixedAdaptation > 0 ? fixedAdaptation + 1 : 0);
			int payloadLen = Math.min(capacity, left);
			int stuffing = capacity - payloadLen;
			if (fixedAdaptation > 0)
				adaptationLen = fixedAdaptation + stuffing;
			else if (stuffing > 0)
				adaptationLen = stuffing - 1; // the length byte itself takes one of the stuffing bytes

			ts[p] = 0x47;
			ts[p + 1] = (byte)(((isFirst ? 0x40 : 0x00)) | ((ctx.pid >> 8) & 0x1F));
			ts[p + 2] = (byte)(ctx.pid & 0xFF);
			int afc = (adaptationLen >= 0 ? 0x20 : 0x00) | (payloadLen > 0 ? 0x10 : 0x00);
			// The counter advances only on packets with payload. A stuffing-only packet repeats
			// the current value.
			ts[p + 3] = (byte)(afc | (payloadLen > 0 ? ctx.nextContinuityCounter() : (ctx.continuityCounter & 0x0F)));
			int q = p + TS_HEADERLEN;
			if (adaptationLen >= 0)
			{
				ts[q++] = (byte)adaptationLen;
				int afEnd = q + adaptationLen;
				if (adaptationLen > 0)
				{
					int flags = 0;
					if (isFirst && firstFlags)
					{
						if (ctx.signalDiscontinuity)
							flags |= 0x80;
						if (ctx.signalSyncFrame)
							flags |= 0x40;
						if (hasPCR)
							flags |= 0x10;
					}
					ts[q++] = (byte)flags;
					if (isFirst && hasPCR)
					{
						// The 33-bit PCR base is followed by six reserved 1 bits and a 9-bit
						// extension, which is always written as 0.
						long base = ctx.pcr & 0x1FFFFFFFFL;
						ts[q++] = (byte)((base >> 25) & 0xFF);
						ts[q++] = (byte)((base >> 17) & 0xFF);
						ts[q++] = (byte)((base >> 9) & 0xFF);
						ts[q++] = (byte)((base >> 1) & 0xFF);
						ts[q++] = (byte)(((base & 0x01) << 7) | 0x7E);
						ts[q++] = 0x00;
					}
					while (q < afEnd)
						ts[q++] = (byte)0xFF;
				}
			}
			System.arraycopy(pes, dataPos, ts, q, payloadLen);
			dataPos += payloadLen;
		}
		return ts;
	}

	private static void addStartCodeNAL(CupertinoTransportStreamVideoFrameResult result, byte[] nal)
	{
		if (nal == null || nal.length == 0)
			return;
		result.add(new PacketFragment(START_CODE, 0, START_CODE.length));
		result.add(new PacketFragment(nal, 0, nal.length));
	}

	private static byte[] baselineSPS(byte[] sps)
	{
		// Works on a copy so the shared codec config keeps its own profile. Byte 1 is the profile
		// byte after the NAL header. Shorter arrays pass through unchanged.
		if (sps == null || sps.length < 4)
			return sps;
		byte[] copy = sps.clone();
		copy[1] = 66; // profile_idc: baseline
		return copy;
	}

	/**
	 * Turns an FLV H.264/H.265 frame (length prefixed NAL units after the 5 byte video tag
	 * header) into an Annex B access unit: access unit delimiter, parameter sets in front
	 * of key frames (when the frame does not carry its own), then each NAL unit with a start code.
	 */
	public static CupertinoTransportStreamVideoFrameResult prepareVideoFrame(CupertinoTransportStreamVideoFrameContext context, AMFPacket amfPacket)
	{
		CupertinoTransportStreamVideoFrameResult result = new CupertinoTransportStreamVideoFrameResult();
		if (amfPacket == null)
			return result;
		byte[] data = amfPacket.getData();
		int size = amfPacket.getSize();
		if (data == null || size <= 5)
			return result;

		// The low nibble is the codec id and the high nibble is the frame type; frame type 1 is a
		// key frame.
		int codecId = data[0] & 0x0F;
		boolean isKeyFrame = ((data[0] >> 4) & 0x0F) == 1;
		boolean isH265 = (codecId == 12);
		int nalUnitLen = 4;
		H264CodecConfigParts h264Parts = context.h264CodecConfigPart;
		H265CodecConfigParts h265Parts = context.h265CodecConfigPart;
		// H.265 always uses 4-byte NAL lengths. H.264 uses the length size from its codec config
		// when one is set.
		if (!isH265 && h264Parts != null && h264Parts.nalUnitLen > 0)
			nalUnitLen = h264Parts.nalUnitLen;

		// look for parameter sets in the frame itself
		boolean frameHasParameterSets = false;
		int pos = 5;
		while (pos + nalUnitLen <= size)
		{
			int nalLen = readLength(data, pos, nalUnitLen);
			pos += nalUnitLen;
			// A zero, negative or overrunning length ends the scan. NAL units after it are not
			// copied in the loop below either.
			if (nalLen <= 0 || pos + nalLen > size)
				break;
			int nalType = isH265 ? ((data[pos] >> 1) & 0x3F) : (data[pos] & 0x1F);
			// H.264 type 7 is an SPS. H.265 types 32 and 33 are a VPS and an SPS.
			if ((!isH265 && nalType == 7) || (isH265 && (nalType == 32 || nalType == 33)))
				frameHasParameterSets = true;
			pos += nalLen;
		}

		byte[] aud = isH265 ? AUD_H265 : AUD_H264;
		// A single delimiter goes first; delimiters already in the frame are skipped below, so the
		// access unit holds exactly one.
		result.add(new PacketFragment(aud, 0, aud.length));

		if (isKeyFrame && !frameHasParameterSets)
		{
			if (isH265 && h265Parts != null)
			{
				addStartCodeNAL(result, h265Parts.vps);
				addStartCodeNAL(result, h265Parts.sps);
				for (byte[] pps : h265Parts.ppss)
					addStartCodeNAL(result, pps);
			}
			else if (!isH265 && h264Parts != null)
			{
				addStartCodeNAL(result, context.forceH264BaselineProfile ? baselineSPS(h264Parts.sps) : h264Parts.sps);
				for (byte[] pps : h264Parts.ppss)
					addStartCodeNAL(result, pps);
			}
		}

		pos = 5;
		while (pos + nalUnitLen <= size)
		{
			int nalLen = readLength(data, pos, nalUnitLen);
			pos += nalUnitLen;
			if (nalLen <= 0 || pos + nalLen > size)
				break;
			int nalType = isH265 ? ((data[pos] >> 1) & 0x3F) : (data[pos] & 0x1F);
			boolean isAUD = isH265 ? (nalType == 35) : (nalType == 9);
			if (!isAUD)
			{
				result.add(new PacketFragment(START_CODE, 0, START_CODE.length));
				result.add(new PacketFragment(data, pos, nalLen));
			}
			pos += nalLen;
		}
		return result;
	}

	private static int readLength(byte[] data, int pos, int len)
	{
		int value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 8) | (data[pos + i] & 0xFF);
		return value;
	}

	private static void writeSyncSafe(byte[] buf, int pos, int value)
	{
		// 7 bits per byte, so values up to 2^28 - 1 are kept. Example: 200 gives 00 00 01 48.
		buf[pos] = (byte)((value >> 21) & 0x7F);
		buf[pos + 1] = (byte)((value >> 14) & 0x7F);
		buf[pos + 2] = (byte)((value >> 7) & 0x7F);
		buf[pos + 3] = (byte)(value & 0x7F);
	}

	/**
	 * The ID3v2.4 tag that starts a packed audio chunk: one PRIV frame holding the 33 bit
	 * MPEG-2 timestamp (90 kHz) of the chunk's first audio sample.
	 */
	public static byte[] getAudioID3TagHeader(long timecode90kHz, int audioCodecId, MediaCodecInfoAudio codecInfoAudio, ICupertinoEncryptor encryptor)
	{
		// The owner identifier is 44 bytes, plus a 0 terminator and 8 timestamp bytes, giving 53.
		// The frame is 63 bytes and the whole tag 73.
		int privDataLen = ID3_TIMESTAMP_OWNER.length + 1 + 8;
		int frameLen = 10 + privDataLen;
		byte[] tag = new byte[10 + frameLen];
		int pos = 0;
		tag[pos++] = 'I';
		tag[pos++] = 'D';
		tag[pos++] = '3';
		tag[pos++] = 0x04; // version 2.4
		tag[pos++] = 0x00;
		tag[pos++] = 0x00; // flags
		writeSyncSafe(tag, pos, frameLen);
		pos += 4;

		tag[pos++] = 'P';
		tag[pos++] = 'R';
		tag[pos++] = 'I';
		tag[pos++] = 'V';
		writeSyncSafe(tag, pos, privDataLen);
		pos += 4;
		tag[pos++] = 0x00;
		tag[pos++] = 0x00; // frame flags
		System.arraycopy(ID3_TIMESTAMP_OWNER, 0, tag, pos, ID3_TIMESTAMP_OWNER.length);
		pos += ID3_TIMESTAMP_OWNER.length;
		tag[pos++] = 0x00;
		// Masked to 33 bits, so the upper bytes of the 8-byte big-endian value are always 0.
		long ts = timecode90kHz & 0x1FFFFFFFFL;
		for (int i = 7; i >= 0; i--)
			tag[pos++] = (byte)((ts >> (i * 8)) & 0xFF);
		return tag;
	}
}
