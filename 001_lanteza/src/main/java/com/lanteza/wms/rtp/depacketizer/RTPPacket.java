/*
 * RTPPacket holds one depacketized media frame as a list of byte fragments, with a size kept equal
 * to the sum of their lengths, an RTP sequence number, timing values and FLV-style tag type, codec
 * and frame type. For H.264 video, write walks the 4 byte length prefixed NAL units to choose the
 * frame type, collect SPS and PPS, optionally drop NAL units at or above a type threshold, and
 * update the track's codec config. It then prepends an FLV-style tag header and streams header
 * plus fragments to the track's media stream. The length prefixed walks in write,
 * getH264CodecConfigInfo and getH265CodecConfigInfo expect the layout that h264StartCodesToLengths
 * builds from Annex B start codes. Per-stream settings are read from the stream properties once
 * per packet instance, on the first write.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentListReader;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RTPPacket
{
	/**
	 * Fragments point into buffers owned elsewhere; addFragment and clearFragments keep size in
	 * step with them, while setSize and incSize leave that to the caller.
	 */
	protected List<IPacketFragment>	fragments = new ArrayList<IPacketFragment>();
	protected long					seq = 0;
	protected long					timecode = 0;
	protected long					timecodeMillis = 0;
	protected long					timeoffset = 0;
	protected int					size = 0;
	/**
	 * FLV tag type: 9 video, 8 audio, 18 or 15 data; the default is video.
	 */
	protected int					type = 9;
	/**
	 * FLV codec id; 7 (AVC) is the only value that gets NAL unit parsing in write.
	 */
	protected int					codec = 7;
	/**
	 * FLV frame type for video (1 key, 2 inter, 3 disposable inter); for audio it fills the low
	 * nibble of the header byte instead.
	 */
	protected int					frameType = 0;
	protected boolean				debugLog = false;
	protected boolean				isRTPPacketDebug = false;
	/**
	 * When positive, write drops every NAL unit whose type is at or above this value; 0 or less
	 * turns filtering off.
	 */
	protected int					nalUnitFilter = -1;
	protected boolean				isISliceKey = true;
	/**
	 * When true, every non-IDR slice NAL unit marks the packet as a key frame, whatever its slice
	 * type.
	 */
	protected boolean				isAllISliceKey = false;
	/**
	 * True until loadStreamProperties has read the stream settings; clone copies it, so a clone of
	 * a written packet does not read them again.
	 */
	protected boolean				getProperties = true;
	protected boolean				fixH264WrappingProblems = true;
	protected boolean				sendCodecConfigChanges = false;

	/**
	 * Copies up to reqsize bytes from the start of the packet, walking fragments in order; for
	 * fragments of 3 and 5 bytes and reqsize 4 it takes all 3 bytes of the first and 1 of the
	 * second. Returns null when reqsize or size is zero or less.
	 */
	public byte[] getBytes(int reqsize)
	{
		byte[] buf = null;
		int bytesRead = 0;

		int readsize = Math.min(reqsize, this.size);
		if (readsize > 0)
		{
			buf = new byte[readsize];

			// read from all the fragments until we consume all the data we need or we run out of data
			for (IPacketFragment fragment : fragments)
			{
				int packetRead = (readsize - bytesRead);
				if (packetRead > fragment.getLen())
					packetRead = fragment.getLen();
				System.arraycopy(fragment.getBuffer(), fragment.getOffset(), buf, bytesRead, packetRead);
				bytesRead += packetRead;
				if (bytesRead >= reqsize)
					break;
			}
		}
		return buf;
	}

	public RTPPacket()
	{
	}

	/**
	 * The new packet gets its own fragment list, but the fragment objects, and so their buffers,
	 * are shared with this packet.
	 */
	@Override
	public RTPPacket clone()
	{
		RTPPacket packet = new RTPPacket();

		packet.seq = this.seq;
		packet.timecode = this.timecode;
		packet.timecodeMillis = this.timecodeMillis;
		packet.timeoffset = this.timeoffset;
		packet.size = this.size;
		packet.type = this.type;
		packet.codec = this.codec;
		packet.frameType = this.frameType;
		packet.debugLog = this.debugLog;
		packet.isRTPPacketDebug = this.isRTPPacketDebug;
		packet.nalUnitFilter = this.nalUnitFilter;
		packet.isISliceKey = this.isISliceKey;
		packet.isAllISliceKey = this.isAllISliceKey;
		packet.getProperties = this.getProperties;
		packet.fixH264WrappingProblems = this.fixH264WrappingProblems;
		packet.sendCodecConfigChanges = this.sendCodecConfigChanges;

		packet.fragments.addAll(this.fragments);

		return packet;
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

	public RTPPacket(long seq, long timecode)
	{
		this.seq = seq;
		this.timecode = timecode;
	}

	public List<IPacketFragment> getFragments()
	{
		return fragments;
	}

	/**
	 * Returns null when the packet has no fragments.
	 */
	public IPacketFragment getFirstFragment()
	{
		IPacketFragment packetFragment = null;

		if (fragments.size() > 0)
		{
			packetFragment = fragments.get(0);
		}

		return packetFragment;
	}

	/**
	 * Returns null when the packet has no fragments.
	 */
	public IPacketFragment getLastFragment()
	{
		IPacketFragment packetFragment = null;

		int lastFragmentIdx = fragments.size();
		if (lastFragmentIdx > 0)
		{
			packetFragment = fragments.get(lastFragmentIdx - 1);
		}

		return packetFragment;
	}

	public long getSeq()
	{
		return seq;
	}

	public void setSeq(long seq)
	{
		this.seq = seq;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public void incSize(int delta)
	{
		this.size += delta;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getFrameType()
	{
		return frameType;
	}

	public void setFrameType(int frameType)
	{
		this.frameType = frameType;
	}

	/**
	 * Appends the fragment and adds its length to size.
	 */
	public void addFragment(PacketFragment fragment)
	{
		fragments.add(fragment);
		size += fragment.getLen();
	}

	public void addFragment(int index, PacketFragment fragment)
	{
		fragments.add(index, fragment);
		size += fragment.getLen();
	}

	public void clearFragments()
	{
		fragments.clear();
		size = 0;
	}

	public long getTimeoffset()
	{
		return timeoffset;
	}

	public void setTimeoffset(long timeoffset)
	{
		this.timeoffset = timeoffset;
	}

	public void write(RTPTrack rtpTrack, long packetnum)
	{
		write(rtpTrack, packetnum, false);
	}

	/**
	 * With a single fragment at offset 0 the fragment's own buffer is returned without copying, so
	 * writes to the result change the fragment's data; otherwise all fragments are copied into a
	 * new array of size bytes. Returns null when there are no fragments.
	 */
	public byte[] toArray()
	{
		byte[] ret = null;
		int fragSize = fragments.size();
		if (fragSize > 0)
		{
			if (fragSize == 1)
			{
				IPacketFragment fragment = fragments.get(0);
				if (fragment.getOffset() == 0)
				{
					ret = fragment.getBuffer();
				}
			}

			if (ret == null)
			{
				ret = new byte[size];

				int packetOffset = 0;
				for (IPacketFragment fragment : fragments)
				{
					System.arraycopy(fragment.getBuffer(), fragment.getOffset(), ret, packetOffset, fragment.getLen());
					packetOffset += fragment.getLen();
				}
			}

		}

		return ret;
	}

	/**
	 * Repairs two layouts in which start-code framed data sits inside a single length prefix,
	 * rebuilding the fragments as length prefixed NAL units, and returns true when it rewrote
	 * them. Both reads need more than 8 bytes, and any exception ends the repair, returning the
	 * result so far.
	 */
	private final boolean fixH264WrappingProblems(RTPTrack rtpTrack, PacketFragmentListReader packetReader)
	{
		boolean ret = false;

		byte[] esSizeBytes = new byte[5];

		int packetsize = getSize();

		if (packetReader.remaining() > 8)
		{
			// check to see if we have 2 wrapped packets and fix it
			try
			{
				packetReader.get(esSizeBytes, 0, 4);
				int wrappedPacketSize1 = (int) BufferUtils.byteArrayToInt(esSizeBytes, 0, 4);
				packetReader.get(esSizeBytes, 0, 4);

				// Case one: the first 4 byte length covers the whole rest of the packet and the
				// next 4 bytes are a 00 00 00 01 start code. For a 20 byte packet [00 00 00
				// 10][start][6 bytes A][start][2 bytes B], the start code at 4 gets length 6, the
				// one at 14 gets length 2, and the outer length is dropped by starting the new
				// fragment at offset 4, leaving 16 bytes.
				if (wrappedPacketSize1 == packetsize - 4 && esSizeBytes[0] == 0x00 && esSizeBytes[1] == 0x00 && esSizeBytes[2] == 0x00 && esSizeBytes[3] == 0x01)
				{
					// toArray can return the existing buffer, in which case the rewrite below
					// happens in place.
					byte[] rawPacketDataTrimmed = toArray();
					int lastSeperatorPos = -1;
					for (int i = 4; i < rawPacketDataTrimmed.length - 4; i++)
					{
						if (rawPacketDataTrimmed[i] == 0x00 && rawPacketDataTrimmed[i + 1] == 0x00 && rawPacketDataTrimmed[i + 2] == 0x00 && rawPacketDataTrimmed[i + 3] == 0x01)
						{
							if (lastSeperatorPos >= 0)
								BufferUtils.intToByteArray(i - lastSeperatorPos - 4, rawPacketDataTrimmed, lastSeperatorPos, 4);
							lastSeperatorPos = i;
						}
					}
					if (lastSeperatorPos >= 0)
						BufferUtils.intToByteArray(rawPacketDataTrimmed.length - lastSeperatorPos - 4, rawPacketDataTrimmed, lastSeperatorPos, 4);

					fragments.clear();
					fragments.add(new PacketFragment(rawPacketDataTrimmed, 4, rawPacketDataTrimmed.length - 4));
					size = rawPacketDataTrimmed.length - 4;

					ret = true;
				}

				// The byte after the first length prefix is the first NAL unit header; its low 5
				// bits are the H.264 NAL unit type.
				int nal_unit_type = esSizeBytes[0] & 0x1f;

				String sprop = rtpTrack.getTrackInfo(Base64.indexOf(149 / 40, ""));
				if (sprop == null)
					sprop = "";
				// 1 = non-IDR slice, 5 = IDR slice
				if (sprop.equals("") && wrappedPacketSize1 == packetsize - 4 && nal_unit_type != 1 && nal_unit_type != 5)
				{
					byte[] rawPacketDataTrimmed = toArray();

					int lastSeperatorPos = 0;
					for (int i = 4; i < rawPacketDataTrimmed.length - 4; i++)
					{
						if (rawPacketDataTrimmed[i] == 0x00 && rawPacketDataTrimmed[i + 1] == 0x00 && rawPacketDataTrimmed[i + 2] == 0x00 && rawPacketDataTrimmed[i + 3] == 0x01)
						{
							if (lastSeperatorPos >= 0)
								BufferUtils.intToByteArray(i - lastSeperatorPos - 4, rawPacketDataTrimmed, lastSeperatorPos, 4);
							lastSeperatorPos = i;
						}
					}
					if (lastSeperatorPos >= 0)
						BufferUtils.intToByteArray(rawPacketDataTrimmed.length - lastSeperatorPos - 4, rawPacketDataTrimmed, lastSeperatorPos, 4);

					fragments.clear();
					fragments.add(new PacketFragment(rawPacketDataTrimmed, 0, rawPacketDataTrimmed.length));
					size = rawPacketDataTrimmed.length;

					ret = true;
				}

			}
			catch (Exception e)
			{
			}
		}

		return ret;
	}

	public RTPPacketCodecConfigInfo getH264CodecConfigInfo(RTPTrack rtpTrack)
	{
		RTPPacketCodecConfigInfo codecConfigInfo = null;
		byte[] esSizeBytes = new byte[5];

		int packetsize = getSize();
		PacketFragmentListReader packetReader = new PacketFragmentListReader(fragments, packetsize);

		if (fixH264WrappingProblems)
		{
			this.fixH264WrappingProblems(rtpTrack, packetReader);
			packetsize = getSize();
			// The repair can replace the fragments, so size and the reader are rebuilt from the
			// new list.
			packetReader = new PacketFragmentListReader(fragments, packetsize);
		}

		while (packetReader.remaining() >= 5)
		{
			// Each step reads the 4 byte length and the 1 byte NAL header together; framesize
			// includes the header, so framesize - 1 bytes of the unit are still unread.
			packetReader.get(esSizeBytes);
			int framesize = (int) BufferUtils.byteArrayToInt(esSizeBytes, 0, 4);
			int nal_unit_type = esSizeBytes[4] & 0x1f;
			// Stops at a negative length or one running past the data left.
			if (framesize - 1 > packetReader.remaining() || framesize < 0)
			{
				break;
			}

			// Counts the bytes of the current unit already consumed, so the skip below only moves
			// past the rest.
			int bytesToSkip = 0;

			// 7 = SPS, 8 = PPS
			if (framesize > 1 && (nal_unit_type == 7 || nal_unit_type == 8))
			{
				if (packetReader.remaining() >= framesize - 1 - bytesToSkip)
				{
					// construct sps packet from fragments
					byte[] esData = new byte[framesize];
					esData[0] = esSizeBytes[4];
					bytesToSkip += framesize - 1;
					packetReader.get(esData, 1, framesize - 1);

					if (codecConfigInfo == null)
					{
						codecConfigInfo = new RTPPacketCodecConfigInfo();
					}

					if (nal_unit_type == 7)
					{
						codecConfigInfo.sps = esData;
					}
					else if (nal_unit_type == 8)
					{
						if (codecConfigInfo.ppss == null)
							codecConfigInfo.ppss = new ArrayList<byte[]>();
						codecConfigInfo.ppss.add(esData);
					}
				}
			}
			// 9 = access unit delimiter
			else if (framesize > 1 && nal_unit_type == 9 && packetReader.remaining() >= framesize - 1 - bytesToSkip)
			{
				// construct aud packet from fragments
				byte[] esData = new byte[framesize];
				esData[0] = esSizeBytes[4];
				bytesToSkip += framesize - 1;
				packetReader.get(esData, 1, framesize - 1);

				// Scans the bytes after the first three of the AUD unit for embedded 3 byte start
				// codes and decodes each unit found there.
				AudDecode audDecode = decodeAud(esData, 3, esData.length - 3);
				if (audDecode.isKeyFrame)
					frameType = 1;
				if (audDecode.codecConfigInfo != null)
					codecConfigInfo = audDecode.codecConfigInfo;
			}

			// The unit runs past the end of the data, so the walk ends rather than skipping out of
			// range.
			if (packetReader.remaining() < framesize - 1 - bytesToSkip)
			{
				break;
			}

			packetReader.skip(framesize - 1 - bytesToSkip);
			if (packetReader.remaining() == 0)
			{
				break;
			}
		}

		if (codecConfigInfo != null)
		{
			if (codecConfigInfo.sps == null && rtpTrack != null)
			{
				codecConfigInfo.sps = rtpTrack.getSPS();
			}
			if (codecConfigInfo.ppss == null && rtpTrack != null)
			{
				codecConfigInfo.ppss = rtpTrack.getPPS();
			}

			if (codecConfigInfo.sps == null || codecConfigInfo.ppss == null)
				codecConfigInfo = null;
		}

		return codecConfigInfo;
	}

	/**
	 * Collects the parameter sets (VPS 32, SPS 33, PPS 34) of the length prefixed H.265 NAL units of
	 * this packet; the SPS and PPS the track already knows complete them.
	 *
	 * @return the parameter sets, null when the packet does not hold a complete set
	 */
	public RTPPacketCodecConfigInfo getH265CodecConfigInfo(RTPTrack rtpTrack)
	{
		RTPPacketCodecConfigInfo codecConfigInfo = null;
		byte[] esSizeBytes = new byte[4];

		int packetsize = getSize();
		PacketFragmentListReader packetReader = new PacketFragmentListReader(fragments, packetsize);

		// At least a 4 byte length and the 2 byte H.265 NAL header must remain.
		while (packetReader.remaining() >= 6)
		{
			packetReader.get(esSizeBytes);
			int framesize = (int) BufferUtils.byteArrayToInt(esSizeBytes, 0, 4);
			// Unlike the H.264 walk, framesize here is read whole, so it must fit in what remains
			// and hold at least the 2 header bytes.
			if (framesize > packetReader.remaining() || framesize < 2)
				break;

			byte[] esData = new byte[framesize];
			packetReader.get(esData, 0, framesize);

			// The H.265 type is bits 1 to 6 of the first header byte: 0x40 gives 32 (VPS), 0x42
			// gives 33 (SPS), 0x44 gives 34 (PPS).
			int nal_unit_type = (esData[0] >> 1) & 0x3f;
			if (nal_unit_type == 32 || nal_unit_type == 33 || nal_unit_type == 34)
			{
				if (codecConfigInfo == null)
					codecConfigInfo = new RTPPacketCodecConfigInfo();

				if (nal_unit_type == 32)
				{
					// Only the first VPS in the packet is kept.
					if (codecConfigInfo.vps == null)
						codecConfigInfo.vps = esData;
				}
				else if (nal_unit_type == 33)
				{
					// The first SPS also becomes sps; every SPS, including the first, is collected
					// in psps.
					if (codecConfigInfo.psps == null)
					{
						codecConfigInfo.psps = new ArrayList<byte[]>();
						codecConfigInfo.sps = esData;
					}
					codecConfigInfo.psps.add(esData);
				}
				else
				{
					if (codecConfigInfo.ppss == null)
						codecConfigInfo.ppss = new ArrayList<byte[]>();
					codecConfigInfo.ppss.add(esData);
				}
			}

			if (packetReader.remaining() == 0)
				break;
		}

		if (codecConfigInfo != null)
		{
			if (codecConfigInfo.sps == null && rtpTrack != null)
				codecConfigInfo.sps = rtpTrack.getSPS();
			if (codecConfigInfo.ppss == null && rtpTrack != null)
				codecConfigInfo.ppss = rtpTrack.getPPS();

			// Unlike H.264, a VPS is also required, and the track supplies no VPS.
			if (codecConfigInfo.vps == null || codecConfigInfo.sps == null || codecConfigInfo.ppss == null)
				codecConfigInfo = null;
		}

		return codecConfigInfo;
	}

	/**
	 * Results of decodeAud: whether a key picture was found and any SPS or PPS found on the way.
	 */
	class AudDecode
	{
		public boolean isKeyFrame = false;
		public RTPPacketCodecConfigInfo codecConfigInfo = null;
	}

	public void decodeAudNALUnit(AudDecode audDecode, byte[] ba, int audNALOffset, int audNALLen)
	{
		if (audNALLen >= 1)
		{
			byte nal_unit_type = (byte) (ba[audNALOffset + 0] & 0x1f);

			if (nal_unit_type == 5)
			{
				audDecode.isKeyFrame = true;
			}
			else if (nal_unit_type == 7 || nal_unit_type == 8)
			{
				if (audDecode.codecConfigInfo == null)
					audDecode.codecConfigInfo = new RTPPacketCodecConfigInfo();
				byte[] codecConfig = new byte[audNALLen];
				System.arraycopy(ba, audNALOffset, codecConfig, 0, audNALLen);

				if (nal_unit_type == 7)
				{
					audDecode.codecConfigInfo.sps = codecConfig;
				}
				else if (nal_unit_type == 8)
				{
					if (audDecode.codecConfigInfo.ppss == null)
						audDecode.codecConfigInfo.ppss = new ArrayList<byte[]>();
					audDecode.codecConfigInfo.ppss.add(codecConfig);
				}
			}
			else if (nal_unit_type == 1)
			{
				// strip emulation prevention bytes from the start of the slice header
				byte[] rbsp = new byte[20];
				int rbsp_size = 0;
				// Takes up to 20 bytes after the header byte, dropping each 0x03 that follows two
				// zero bytes, so the Exp-Golomb reads see the raw bit sequence.
				for (int i = 0 + 1; i < rbsp.length + 1 && i < audNALLen; i++)
				{
					if (i >= 2 && ba[audNALOffset + i] == 0x03 && ba[audNALOffset + i - 1] == 0x00 && ba[audNALOffset + i - 2] == 0x00)
					{
					}
					else
					{
						rbsp[rbsp_size++] = ba[audNALOffset + i];
					}
				}
				BitReader br = new BitReader(rbsp, rbsp_size);
				int first_mb_in_slice = br.readExpGolomb();
				int slice_type = br.readExpGolomb();
				// 2 and 7 are I slices
				if (slice_type == 2 || slice_type == 7)
				{
					audDecode.isKeyFrame = true;
				}
			}
		}
	}

	/**
	 * Splits esData[offset, offset + length) at 00 00 01 start codes; each unit runs from just
	 * after one start code to the next, and the last runs to the end. For 00 00 01 followed by 7
	 * bytes and then 00 00 01, the first unit starts at 3 with length 7. Start codes in the last 3
	 * bytes are not found.
	 */
	public AudDecode decodeAud(byte[] esData, int offset, int length)
	{
		AudDecode audDecode = new AudDecode();

		int k = 0;
		int audNALOffset = -1;
		int audNALLen = -1;
		for (k = 0; k < length - 3; k++)
		{
			if (esData[offset + k] == 0x00 && esData[offset + k + 1] == 0x00 && esData[offset + k + 2] == 0x01)
			{
				if (audNALOffset >= 0)
				{
					audNALLen = k - audNALOffset;
					decodeAudNALUnit(audDecode, esData, offset + audNALOffset, audNALLen);
					audNALOffset = -1;
				}
				audNALOffset = k + 3;
			}
		}
		// Decodes the final unit, which has no following start code to end it.
		if (audNALOffset > 0)
		{
			decodeAudNALUnit(audDecode, esData, offset + audNALOffset, length - audNALOffset);
		}
		return audDecode;
	}

	/**
	 * On the first call with a non-null stream, reads the NAL filter (default 0) and four boolean
	 * settings (defaulting to the field values) from the stream properties, then clears
	 * getProperties so later calls do nothing. The debug setting also forces debugLog on.
	 */
	private final void loadStreamProperties(IMediaStream stream)
	{
		if (getProperties && stream != null)
		{
			nalUnitFilter = stream.getProperties().getPropertyInt(Base64.indexOf(224 / 37, ""), 0);
			isISliceKey = stream.getProperties().getPropertyBoolean(JSON.subSequence("", 33 * 9), isISliceKey);
			isAllISliceKey = stream.getProperties().getPropertyBoolean(JSON.subSequence("", 17 * 41), isAllISliceKey);
			sendCodecConfigChanges = stream.getProperties().getPropertyBoolean(Base64.indexOf(24 - 13, ""), sendCodecConfigChanges);
			isRTPPacketDebug = stream.getProperties().getPropertyBoolean(Base64.indexOf(33 * 25, ""), isRTPPacketDebug);
			if (isRTPPacketDebug)
				debugLog = true;
			getProperties = false;
		}
	}

	/**
	 * Converts Annex B start codes to 4 byte lengths after copying all fragments into one array;
	 * packets shorter than 4 bytes or not starting with a start code are left as they are.
	 */
	public void h264StartCodesToLengths()
	{
		int packetSize = getSize();
		byte[] rawPacketData = new byte[packetSize];

		int packetOffset = 0;
		for (IPacketFragment fragment : fragments)
		{
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), rawPacketData, packetOffset, fragment.getLen());
			packetOffset += fragment.getLen();
		}
		if (packetSize >= 4)
		{
			// A 4 byte start code has room for a 4 byte length, so each one is overwritten in
			// place with the size of the unit after it. For [start][3 bytes A][start][2 bytes B],
			// 13 bytes, position 0 gets 3 and position 7 gets 2.
			if (rawPacketData[0] == 0x00 && rawPacketData[1] == 0x00 && rawPacketData[2] == 0x00 && rawPacketData[3] == 0x01)
			{
				int lastSeperatorPos = 0;
				for (int i = 4; i < rawPacketData.length - 4; i++)
				{
					if (rawPacketData[i] == 0x00 && rawPacketData[i + 1] == 0x00 && rawPacketData[i + 2] == 0x00 && rawPacketData[i + 3] == 0x01)
					{
						if (lastSeperatorPos >= 0)
							BufferUtils.intToByteArray(i - lastSeperatorPos - 4, rawPacketData, lastSeperatorPos, 4);
						lastSeperatorPos = i;
					}
				}
				if (lastSeperatorPos >= 0)
					BufferUtils.intToByteArray(rawPacketData.length - lastSeperatorPos - 4, rawPacketData, lastSeperatorPos, 4);

				fragments.clear();
				fragments.add(new PacketFragment(rawPacketData, 0, rawPacketData.length));
				size = rawPacketData.length;
			}
			else if (rawPacketData[0] == 0x00 && rawPacketData[1] == 0x00 && rawPacketData[2] == 0x01)
			{
				fragments.clear();
				size = 0;

				int lastSeperatorPos = 0;
				for (int i = 3; i < rawPacketData.length - 3; i++)
				{
					if (rawPacketData[i] == 0x00 && rawPacketData[i + 1] == 0x00 && rawPacketData[i + 2] == 0x01)
					{
						if (lastSeperatorPos >= 0)
						{
							int nalSize = i - lastSeperatorPos - 3;
							byte[] esSize = BufferUtils.intToByteArray(nalSize, 4);
							fragments.add(new PacketFragment(esSize, 0, esSize.length));
							fragments.add(new PacketFragment(rawPacketData, lastSeperatorPos + 3, nalSize));
							size += esSize.length + nalSize;
						}

						lastSeperatorPos = i;
					}
				}
				if (lastSeperatorPos >= 0)
				{
					int nalSize = rawPacketData.length - lastSeperatorPos - 3;
					byte[] esSize = BufferUtils.intToByteArray(nalSize, 4);
					fragments.add(new PacketFragment(esSize, 0, esSize.length));
					fragments.add(new PacketFragment(rawPacketData, lastSeperatorPos + 3, nalSize));
					size += esSize.length + nalSize;
				}

			}
		}
	}

	/**
	 * Turns Annex B start codes into 4 byte NAL unit lengths; H.265 uses the same byte stream framing as H.264.
	 */
	public void h265StartCodesToLengths()
	{
		h264StartCodesToLengths();
	}

	/**
	 * Sends the packet to the stream of rtpTrack's RTP stream, which must both be non-null; when
	 * that stream is null nothing is sent, though a codec config change can still be stored and
	 * written. For AVC the NAL units are parsed first, and any exception is logged and ends the
	 * write.
	 */
	public void write(RTPTrack rtpTrack, long packetnum, boolean nalUnitIsFiltered)
	{

		// silently drop filtered packets
		if (nalUnitIsFiltered)
		{
			return;
		}

		try
		{
			byte[] header_buf = null;

			IMediaStream stream = rtpTrack.getRTPStream().getStream();
			boolean isSendPacket = true;
			loadStreamProperties(stream);

			// 9 = video
			if (type == 9)
			{
				// 7 = AVC
				if (codec == 7)
				{
					// inter frame until a key frame is seen
					frameType = 2;

					// NAL units are prefixed with a 4 byte size

					byte[] esSizeBytes = new byte[5];
					byte[] sliceHeader = new byte[20];
					byte[] rbsp = new byte[20];

					int packetsize = getSize();
					// The reader walks the fragments as one byte sequence of packetsize bytes
					// without copying them.
					PacketFragmentListReader packetReader = new PacketFragmentListReader(fragments, packetsize);

					if (fixH264WrappingProblems)
					{
						this.fixH264WrappingProblems(rtpTrack, packetReader);
						packetsize = getSize();
						packetReader = new PacketFragmentListReader(fragments, packetsize);
					}

					RTPPacketCodecConfigInfo codecConfigInfo = null;

					// setup filtering
					int nal_unit_type;
					boolean isNALFiltered = false;
					List<IPacketFragment> newFragments = null;
					if (nalUnitFilter > 0)
					{
						newFragments = new ArrayList<IPacketFragment>();
					}

					// only NAL units carrying picture data or AUDs mark the packet for sending
					isSendPacket = false;

					do
					{
						// Fewer than 5 bytes cannot hold a length and header, so the packet is
						// trimmed to the reader's count and a warning is logged.
						if (packetReader.remaining() < 5)
						{
							int realBytes = packetReader.count();
							if (realBytes < 0)
								realBytes = 0;
							if (realBytes > 0)
							{
								PacketFragmentListReader.trim(fragments, realBytes);
							}
							size = realBytes;

							if (!nalUnitIsFiltered)
								WMSLoggerFactory.getLogger(RTPPacket.class).warn(JSON.subSequence("", 107 + 14));
							break;
						}

						// The count before this unit is where its length prefix starts; adding the
						// 4 byte prefix and framesize gives where it ends.
						int talliedBytes = packetReader.count();

						packetReader.get(esSizeBytes);
						int framesize = (int) BufferUtils.byteArrayToInt(esSizeBytes, 0, 4);
						nal_unit_type = esSizeBytes[4] & 0x1f;
						if (framesize - 1 > packetReader.remaining() || framesize < 0)
						{
							break;
						}
						talliedBytes += framesize + 4;

						if (debugLog)
						{
							StringBuilder sb = new StringBuilder();
							sb.append(JSON.subSequence("", 104 + 2));
							sb.append(Integer.toHexString(esSizeBytes[4] & 0xFF));
							sb.append(Base64.indexOf(-62 - 62, ""));
							sb.append(framesize);
							sb.append(packetsize);
							sb.append(Base64.indexOf(58 - -18, ""));
							sb.append(H264Utils.nalUnitTypeToStr(nal_unit_type));
							if (isRTPPacketDebug)
								WMSLoggerFactory.getLogger(RTPPacket.class).info(sb.toString());
							else
								WMSLoggerFactory.getLogger(RTPPacket.class).debug(sb.toString());
						}

						int bytesToSkip = 0;

						// IDR slice marks a key frame
						if (nal_unit_type == 5)
						{
							frameType = 1;
							isSendPacket = true;
						}
						else if (nal_unit_type == 9)
						{
							isSendPacket = true;
							if (packetReader.remaining() >= framesize - 1 - bytesToSkip)
							{
								// construct aud packet from fragments
								byte[] esData = new byte[framesize];
								esData[0] = esSizeBytes[4];
								bytesToSkip += framesize - 1;
								packetReader.get(esData, 1, framesize - 1);

								AudDecode audDecode = decodeAud(esData, 3, esData.length - 3);
								if (audDecode.isKeyFrame)
									frameType = 1;
								if (audDecode.codecConfigInfo != null)
									codecConfigInfo = audDecode.codecConfigInfo;
							}
						}
						else if (nal_unit_type == 7 || nal_unit_type == 8)
						{
							if (packetReader.remaining() >= framesize - 1 - bytesToSkip)
							{
								// construct sps packet from fragments
								byte[] esData = new byte[framesize];
								esData[0] = esSizeBytes[4];
								bytesToSkip += framesize - 1;
								packetReader.get(esData, 1, framesize - 1);

								if (codecConfigInfo == null)
								{
									codecConfigInfo = new RTPPacketCodecConfigInfo();
								}

								if (nal_unit_type == 7)
								{
									codecConfigInfo.sps = esData;
								}
								else if (nal_unit_type == 8)
								{
									if (codecConfigInfo.ppss == null)
										codecConfigInfo.ppss = new ArrayList<byte[]>();
									codecConfigInfo.ppss.add(esData);
								}
							}
						}
						else if (nal_unit_type == 1)
						{
							isSendPacket = true;

							// Reads at most 20 bytes of slice header, limited by the data left and
							// by the unit's own size, and records them in bytesToSkip.
							int k = sliceHeader.length;
							if (k > packetReader.remaining())
								k = packetReader.remaining();
							if (k > framesize - 1)
								k = framesize - 1;
							bytesToSkip = k;
							packetReader.get(sliceHeader, 0, k);
							int rbsp_size = 0;
							for (int i = 0; i < k; i++)
							{
								if (i >= 2 && sliceHeader[i] == 0x03 && sliceHeader[i - 1] == 0x00 && sliceHeader[i - 2] == 0x00)
								{
								}
								else
								{
									rbsp[rbsp_size++] = sliceHeader[i];
								}
							}
							BitReader br = new BitReader(rbsp, rbsp_size);
							int first_mb_in_slice = br.readExpGolomb();
							int slice_type = br.readExpGolomb();
							// 2 and 7 are I slices, 1 and 6 are B slices
							if (slice_type == 2 || slice_type == 7)
							{
								frameType = isISliceKey ? 1 : 2;
							}
							else if (slice_type == 1 || slice_type == 6)
							{
								frameType = 3;
							}
							if (isAllISliceKey)
							{
								frameType = 1;
							}

							if (debugLog)
							{
								StringBuilder sb = new StringBuilder();
								sb.append(Base64.indexOf(449 / 136, ""));
								sb.append(slice_type);
								sb.append(JSON.subSequence("", 43 * 59));
								sb.append(frameType);
								sb.append(FLVUtils.frameTypeToString(frameType));
								sb.append(Base64.indexOf(35 - 12, ""));
								sb.append(isISliceKey);
								sb.append(Base64.indexOf(121 - 61, ""));
								sb.append(isAllISliceKey);
								if (isRTPPacketDebug)
									WMSLoggerFactory.getLogger(RTPPacket.class).info(sb.toString());
								else
									WMSLoggerFactory.getLogger(RTPPacket.class).debug(sb.toString());
							}
						}
						else if (nal_unit_type <= 6)
						{
							isSendPacket = true;
						}

						if (newFragments != null)
						{
							// Units with a type below the filter are kept; with a filter of 6,
							// SEI, SPS, PPS and AUD units are dropped. The kept fragment covers
							// the unit from its length prefix, and its buffer is set later.
							if (nal_unit_type < nalUnitFilter)
							{
								// keep this NAL unit; the buffer is filled in once the whole packet is known
								newFragments.add(new PacketFragment(null, talliedBytes - (framesize + 4), framesize + 4));
							}
							else
							{
								isNALFiltered = true;
							}
						}

						// The unit runs past the data: the count minus the 5 header bytes and
						// bytesToSkip is where the unit began, so the packet is trimmed to end
						// before it.
						if (packetReader.remaining() < framesize - 1 - bytesToSkip)
						{
							int realBytes = packetReader.count() - 5 - bytesToSkip;
							if (realBytes < 0)
								realBytes = 0;
							if (realBytes > 0)
							{
								PacketFragmentListReader.trim(fragments, realBytes);
							}
							size = realBytes;

							if (!nalUnitIsFiltered)
								WMSLoggerFactory.getLogger(RTPPacket.class).warn(JSON.subSequence("", 91 - 81));
							break;
						}

						packetReader.skip(framesize - 1 - bytesToSkip);
					}
					while (packetReader.remaining() != 0);

					// filtering
					if (newFragments != null && isNALFiltered && getSize() >= 0)
					{
						// copy the packet into one buffer and replace all fragments with the kept NAL units
						byte[] newTrimmedData = new byte[getSize()];
						int offset = 0;
						for (IPacketFragment frag : fragments)
						{
							int len = frag.getLen();
							System.arraycopy(frag.getBuffer(), frag.getOffset(), newTrimmedData, offset, len);
							offset += len;
						}

						this.size = 0;
						for (IPacketFragment frag : newFragments)
						{
							frag.setBuffer(newTrimmedData);
							this.size += frag.getLen();
						}

						fragments = newFragments;
					}

					boolean sendCodecConfig = false;
					boolean codecConfigChanged = false;
					byte[] avccCodecConfig = null;
					// The first config seen on a track is always stored and sent; a later config
					// that differs is stored, and sent only when sendCodecConfigChanges is set.
					if (codecConfigInfo != null)
					{
						if (codecConfigInfo.sps != null && codecConfigInfo.ppss != null)
						{
							byte[] profileLevelIdBytes = rtpTrack.getProfileLevelIdBytes();
							avccCodecConfig = RTPUtils.formatH264CodecConfig(codecConfigInfo.sps, codecConfigInfo.ppss, profileLevelIdBytes);
							if (avccCodecConfig != null)
							{
								byte[] currentCodecConfig = rtpTrack.getCodecConfig();

								if (currentCodecConfig == null)
								{
									sendCodecConfig = true;
									codecConfigChanged = true;
								}
								else
								{
									if (isRTPPacketDebug)
									{
										H264CodecConfigInfo testInfo = H264Utils.decodeAVCC(H264Utils.codecConfigInfoToAVCC(codecConfigInfo));
										H264CodecConfigParts parts = H264Utils.breakApartAVCC(avccCodecConfig, 0, avccCodecConfig.length);
										String info = "";
										if (parts != null)
										{
											String profileLevel = parts.getProfileLevelIdStr();
											if (profileLevel.length() > 0)
												info = info + JSON.subSequence("", 114 + 43) + profileLevel.toUpperCase();
											String spropParameters = parts.getSpropParameterSetsStr();
											if (spropParameters.length() > 0)
												info = info + JSON.subSequence("", 45 * 19) + spropParameters;
										}
										WMSLoggerFactory.getLogger(RTPPacket.class).info(Base64.indexOf(785 / 122, "") + info);
										WMSLoggerFactory.getLogger(RTPPacket.class).info(Base64.indexOf(-61 - 28, "") + BufferUtils.encodeHexString(codecConfigInfo.sps));
										WMSLoggerFactory.getLogger(RTPPacket.class).info(Base64.indexOf(361 / 74, "") + BufferUtils.encodeHexString(codecConfigInfo.ppss.get(0)));
										WMSLoggerFactory.getLogger(RTPPacket.class).info(JSON.subSequence("", 421 / 71) + testInfo.toString());
									}

									codecConfigChanged = !Arrays.equals(currentCodecConfig, avccCodecConfig);

									if (sendCodecConfigChanges && !Arrays.equals(currentCodecConfig, avccCodecConfig))
									{
										sendCodecConfig = true;
									}
								}
							}
						}
					}

					if (codecConfigChanged)
					{
						rtpTrack.setCodecConfig(avccCodecConfig);
					}

					// The codec config is written before the frame itself, so a receiver has it
					// before the frame that uses it.
					if (sendCodecConfig)
					{
						RTPUtils.writeCodecConfig(rtpTrack, packetnum, avccCodecConfig);
					}

				}

				// Runs for all video codecs, not just AVC. For codecs 7, 8, 10, 11 and 12 the
				// header is 5 bytes: frame type in the high nibble and codec in the low nibble,
				// then 1, then the low 24 bits of timeoffset, high byte first. An AVC key frame
				// with timeoffset 0x012345 gives 17 01 01 23 45.
				switch (codec)
				{
					case 7:
					case 8:
					case 10:
					case 11:
					case 12:
						header_buf = new byte[5];
						header_buf[0] = (byte) (codec + (frameType << 4));
						header_buf[1] = 1;
						header_buf[2] = (byte) ((timeoffset >> 16) & 0xFF);
						header_buf[3] = (byte) ((timeoffset >> 8) & 0xFF);
						header_buf[4] = (byte) ((timeoffset & 0xFF));
						break;
					default:
						header_buf = new byte[1];
						header_buf[0] = (byte) (codec + (frameType << 4));
						break;
				}
			}
			// 8 = audio
			else if (type == 8)
			{
				// Audio puts the codec in the high nibble and frameType in the low nibble; for
				// codec 10 a second byte of 1 follows, which FLV defines as raw AAC data. Data
				// types get no header.
				switch (codec)
				{
					case 10:
						header_buf = new byte[2];
						header_buf[0] = (byte) ((codec << 4) + (frameType));
						header_buf[1] = 1;
						break;
					default:
						header_buf = new byte[1];
						header_buf[0] = (byte) ((codec << 4) + (frameType));
						break;
				}
			}

			if (isSendPacket && stream != null)
			{
				// The size is recomputed from the header and the fragments of positive length, the
				// same ones the loops below add, so the announced size matches the bytes written.
				int packetSize = 0;
				if (header_buf != null)
					packetSize += header_buf.length;

				if (fragments != null)
				{
					for (IPacketFragment fragment : fragments)
					{
						int fragSize = fragment.getLen();
						if (fragSize > 0)
							packetSize += fragSize;
					}
				}

				if (packetSize > 0)
				{
					// Called before each packet that is actually sent.
					rtpTrack.checkSendMetadata(packetnum);

					if (debugLog)
					{
						StringBuilder sb = new StringBuilder();
						sb.append(Base64.indexOf(29 * 5, ""));
						sb.append(type == 9 ? JSON.subSequence("", 823 / 125) : Base64.indexOf(629 / 149, ""));
						sb.append(Base64.indexOf(49 * 63, ""));
						sb.append(packetSize);
						sb.append(JSON.subSequence("", 51 * 39));
						sb.append(packetnum);
						sb.append(timecode);
						sb.append(System.currentTimeMillis());
						sb.append(timeoffset);
						sb.append((type == 9 ? Base64.indexOf(-7 - 1, "") + (frameType == 1) : ""));
						if (isRTPPacketDebug)
							WMSLoggerFactory.getLogger(RTPPacket.class).info(sb.toString());
						else
							WMSLoggerFactory.getLogger(RTPPacket.class).debug(sb.toString());
					}

					// send message
					if (type == 9)
					{
						// Each branch sets the timecode and size, starts the packet, then adds the
						// header and fragments in order; types other than 9, 8, 18 and 15 are not
						// sent.
						stream.setVideoTC(packetnum, true);
						stream.setVideoSize(packetSize);
						stream.startVideoPacket();

						if (header_buf != null)
							stream.addVideoData(header_buf, 0, header_buf.length);

						if (fragments != null)
						{
							for (IPacketFragment fragment : fragments)
							{
								if (fragment.getLen() <= 0)
									continue;
								stream.addVideoData(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
							}
						}
					}
					else if (type == 8)
					{
						stream.setAudioTC(packetnum, true);
						stream.setAudioSize(packetSize);
						stream.startAudioPacket();

						if (header_buf != null)
							stream.addAudioData(header_buf, 0, header_buf.length);

						if (fragments != null)
						{
							for (IPacketFragment fragment : fragments)
							{
								if (fragment.getLen() <= 0)
									continue;
								stream.addAudioData(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
							}
						}
					}
					// 18 and 15 are data packets
					else if (type == 18 || type == 15)
					{
						stream.setDataType(type);
						stream.setDataTC(packetnum, true);
						stream.setDataSize(packetSize);
						stream.startDataPacket();

						if (header_buf != null)
							stream.addDataData(header_buf, 0, header_buf.length);

						if (fragments != null)
						{
							for (IPacketFragment fragment : fragments)
							{
								if (fragment.getLen() <= 0)
									continue;
								stream.addDataData(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
							}
						}

					}

				}

			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacket.class).error(JSON.subSequence("", 41 * 47), e);
		}
	}

	public boolean isFixH264WrappingProblems()
	{
		return fixH264WrappingProblems;
	}

	public void setFixH264WrappingProblems(boolean fixH264WrappingProblems)
	{
		this.fixH264WrappingProblems = fixH264WrappingProblems;
	}

	public long getTimecodeMillis()
	{
		return timecodeMillis;
	}

	public void setTimecodeMillis(long timecodeMillis)
	{
		this.timecodeMillis = timecodeMillis;
	}

}
