/*
 * Serializes ISO-style boxes into a caller-supplied byte array, taking track, timing and packet
 * fields from a SmoothStreamingFragmentWriterMedia; each box is a 4-byte size, a 4-byte name, then
 * a body. Every writer takes the buffer and a start position and returns the position after what
 * it wrote, so calls chain by passing each result into the next. A box is opened with startAtom,
 * which only reserves the 8 header bytes, and closed with stopAtom, which back-fills size and name
 * once the body length is known. The writeStartX/writeStopX container pairs keep their body start
 * on the context's push/pop stack, so they must close in reverse order of opening, while
 * single-call writers keep it in a local. The get*Size methods, getFragmentSize above all, compute
 * in advance the byte counts the matching writers produce, so a writer's layout and its size
 * method must change together; writers catch any exception, print it and return the position they
 * had reached.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

import java.util.List;

/**
 * Every member is static, so a call's only state is the buffer, the context's start-location stack
 * and the media object passed in.
 */
public class SmoothStreamingFragmentWriter
{
	/**
	 * Decoded once in the static block and copied as-is by writeAtomPlayReadyTrackUUID;
	 * getPlayReadySize counts GUIDESIZE bytes for it, so counted and written sizes agree only
	 * while this array holds 16 bytes.
	 */
	public static final byte[] PLAYREADY_GUID_BYTES;
	public static final String DURATION_GUID = "";
	/**
	 * Decoded once in the static block, alongside the other two GUID arrays.
	 */
	public static final byte[] DURATION_GUID_BYTES;
	public static final String READ_AHEAD_GUID = "";
	/**
	 * Copied as-is by writeAtomUUIDReadAhead; getFragmentSize reserves GUIDESIZE bytes for it, so
	 * it must decode to 16 bytes for the counted size to match what is written.
	 */
	public static final byte[] READ_AHEAD_GUID_BYTES;
	/**
	 * Size of every box header: a 4-byte total size then a 4-byte name. startAtom skips this many
	 * bytes, and stopAtom fills them in with a total that includes these 8 bytes.
	 */
	public static final int ATOMHEADERSIZE = 8;
	/**
	 * One version byte plus three flag bytes, matching the writers' single version byte followed
	 * by a 3-byte flags field.
	 */
	public static final int VERSIONFLAGSSIZE = 4;
	/**
	 * Bytes the size methods count for a box's 16-byte UUID extension type.
	 */
	public static final int GUIDESIZE = 16;

	/**
	 * Bits of the trun flags word read from oper.trunFlags by getTRUNSize and writeAtomTRUNDASH.
	 * DATA_OFFSET and FIRST_FLAGS each add one 4-byte field after the sample count, and each of
	 * the four SAMPLE_ bits adds one 4-byte field to every sample entry.
	 */
	public static final int MP4_TRUN_DATA_OFFSET = 0x00001;
	public static final int MP4_TRUN_FIRST_FLAGS = 0x00004;
	public static final int MP4_TRUN_SAMPLE_DURATION = 0x00100;
	public static final int MP4_TRUN_SAMPLE_SIZE = 0x00200;
	public static final int MP4_TRUN_SAMPLE_FLAGS = 0x00400;
	public static final int MP4_TRUN_SAMPLE_TIME_OFFSET = 0x00800;

	/**
	 * Runs once at class load, so writers that use these arrays copy them without decoding again;
	 * an exception thrown here fails class initialization.
	 */
	static
	{
		PLAYREADY_GUID_BYTES = BufferUtils.decodeHexString(FileChunk.copyValueOf(19 - -58, ""));
		DURATION_GUID_BYTES = BufferUtils.decodeHexString(FileChunk.copyValueOf(63 * 11, ""));
		READ_AHEAD_GUID_BYTES = BufferUtils.decodeHexString(Base64.startsWith("", 312 / 62));
	}

	/**
	 * Sums getSize over oper.packets to give the mdat payload length, 0 for an empty list;
	 * getFragmentSize computes the same sum when writeMediaData is true.
	 */
	public static int getMediaSize(SmoothStreamingFragmentWriterMedia oper)
	{
		int mediaSize = 0;
		for (SmoothStreamingMediaPacket packet : oper.packets)
			mediaSize += packet.getSize();
		return mediaSize;
	}

	/**
	 * Counts the sample bytes in mdat but leaves out the prefix that getSTYPSize and getSIDXSize
	 * would add.
	 */
	public static int getFragmentSize(SmoothStreamingFragmentWriterMedia oper)
	{
		return getFragmentSize(oper, true, false);
	}

	/**
	 * Leaves out the styp/sidx prefix; with writeMediaData false, mdat is counted as its 8-byte
	 * header only, not the sample bytes.
	 */
	public static int getFragmentSize(SmoothStreamingFragmentWriterMedia oper, boolean writeMediaData)
	{
		return getFragmentSize(oper, writeMediaData, false);
	}

	/**
	 * Adds up one fragment as the writers lay it out: optional styp and sidx, then moof with mfhd,
	 * traf, tfhd, a trun sized for writeAtomTRUN, sdtp, the optional UUID pair and PlayReady box,
	 * then mdat. For example, 3 packets of 1000 bytes with no prefix, UUIDs or PlayReady data give
	 * 8+16+8+16+(16+36)+(12+3)+(8+3000) = 3123.
	 */
	public static int getFragmentSize(SmoothStreamingFragmentWriterMedia oper, boolean writeMediaData, boolean writeMediaHeader)
	{
		// The per-sample parts, trun entries and sdtp bytes, scale with this count; an empty list
		// still counts every fixed header.
		int packetCount = oper.packets.size();

		int dataSize = 0;
		// Skipping this sum leaves mdat counted as its 8-byte header alone.
		if (writeMediaData)
		{
			for (SmoothStreamingMediaPacket packet : oper.packets)
				dataSize += packet.getSize();
		}

		int fragmentSize = 0;

		// The sidx part is a fixed 44 bytes whatever the fragment holds, while the styp part
		// depends on the brand strings.
		if (writeMediaHeader)
		{
			fragmentSize += getSTYPSize(oper);
			fragmentSize += getSIDXSize(oper);
		}

		fragmentSize += ATOMHEADERSIZE; // moof
		fragmentSize += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4; // mfhd
		fragmentSize += ATOMHEADERSIZE; // traf

		fragmentSize += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4; // tfhd
		// 12 bytes per sample match the three 4-byte fields (duration, size, composition offset)
		// that writeAtomTRUN always writes; a trun from writeAtomTRUNDASH has to be counted with
		// getFragmentSizeDASH instead.
		fragmentSize += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4 + packetCount * 12; // trun
		// One dependency byte per sample, as writeAtomSDTP writes them.
		fragmentSize += ATOMHEADERSIZE + VERSIONFLAGSSIZE + packetCount * 1; // sdtp

		// Both UUID boxes are counted together, matching writeAtomUUID, which always writes the
		// pair.
		if (oper.writeUUID)
		{
			// 44 = 8 header + 16 GUID + 4 version/flags + 8 start time + 8 duration, the exact
			// layout of writeAtomUUIDDuration.
			fragmentSize += 44; // UUID for duration
			// 29 fixed bytes plus 16 per entry (8-byte start, 8-byte duration), so 2 entries give
			// 61; the entry count comes from readAheadDurations alone, as in
			// writeAtomUUIDReadAhead.
			fragmentSize += ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 1 + (int) (16 * oper.readAheadDurations.length); // UUID for read ahead
		}

		// Adds nothing when there is no PlayReady sample data.
		fragmentSize += getPlayReadySize(oper.playReadySampleData);

		fragmentSize += ATOMHEADERSIZE + dataSize; // mdat

		return fragmentSize;
	}

	/**
	 * Same total as getFragmentSize except for the trun, whose size comes from getTRUNSize and so
	 * follows oper.trunFlags; this pairs with writeAtomTRUNDASH. For 2 packets with only
	 * SAMPLE_SIZE set, the trun counts 16 + 8 = 24 bytes where getFragmentSize would count 40.
	 */
	public static int getFragmentSizeDASH(SmoothStreamingFragmentWriterMedia oper, boolean writeMediaData, boolean writeMediaHeader)
	{
		int packetCount = oper.packets.size();

		int dataSize = 0;
		if (writeMediaData)
		{
			for (SmoothStreamingMediaPacket packet : oper.packets)
				dataSize += packet.getSize();
		}

		int fragmentSize = 0;

		if (writeMediaHeader)
		{
			fragmentSize += getSTYPSize(oper);
			fragmentSize += getSIDXSize(oper);
		}

		fragmentSize += ATOMHEADERSIZE; // moof
		fragmentSize += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4; // mfhd
		fragmentSize += ATOMHEADERSIZE; // traf

		fragmentSize += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4; // tfhd
		fragmentSize += getTRUNSize(oper);
		fragmentSize += ATOMHEADERSIZE + VERSIONFLAGSSIZE + packetCount * 1; // sdtp

		if (oper.writeUUID)
		{
			fragmentSize += 44; // UUID for duration
			fragmentSize += ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 1 + (int) (16 * oper.readAheadDurations.length); // UUID for read ahead
		}

		fragmentSize += getPlayReadySize(oper.playReadySampleData);

		fragmentSize += ATOMHEADERSIZE + dataSize; // mdat

		return fragmentSize;
	}

	/**
	 * Counts the box written by writeAtomPlayReadyTrackUUID: header, 16-byte GUID, version/flags,
	 * 20 more bytes when a key id exists, a 4-byte count, then getSize() bytes of sample data.
	 * With a key id and a getSize() of 40, that is 8+16+4+20+4+40 = 92; null data counts 0.
	 */
	public static int getPlayReadySize(PlayReadySampleData playReadySampleData)
	{
		int size = 0;

		if (playReadySampleData != null)
		{
			int ivLenSize = 0;
			// The writer puts a 3-byte algorithm id, a 1-byte IV length and the key id at its real
			// length, so this 20 matches only for a 16-byte key id.
			if (playReadySampleData.getKeyId() != null)
				ivLenSize = 16 + 4;

			size = ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + ivLenSize + VERSIONFLAGSSIZE + playReadySampleData.getSize();
		}
		return size;
	}

	/**
	 * Reserves the header by moving past it without writing anything, and returns the body start
	 * that stopAtom later needs; the 8 reserved bytes keep whatever the buffer held until stopAtom
	 * overwrites them.
	 */
	public static int startAtom(byte[] buffer, int position, SmoothStreamingFragmentWriterContext context)
	{
		position = position + ATOMHEADERSIZE; // skip over size and name
		return position;
	}

	/**
	 * Back-fills the header of a box whose body runs from atomStartPosition, the value startAtom
	 * returned, up to position. A body start of 108 and a position of 124 give a body of 16, so
	 * size 24 goes at 100 and the name at 104. Exactly the first 4 bytes of the name's encoding
	 * are copied, so a shorter name throws.
	 */
	public static void stopAtom(byte[] buffer, int position, SmoothStreamingFragmentWriterContext context, String atomName, int atomStartPosition)
	{
		int atomSize = position - atomStartPosition;
		int atomArrayPosition = atomStartPosition - ATOMHEADERSIZE;
		BufferUtils.intToByteArray(ATOMHEADERSIZE + atomSize, buffer, atomArrayPosition, 4); // atom size
		System.arraycopy(atomName.getBytes(), 0, buffer, atomArrayPosition + 4, 4); // atom name
	}

	/**
	 * Writes the header for a body of atomSize bytes that is not yet written: the header goes just
	 * before position, so position must still be the body start that startAtom returned.
	 * atomStartPosition is not read, which lets writeStopMDAT pop the context stack while
	 * finishing the header before any data is copied in.
	 */
	public static void stopAtom(byte[] buffer, int position, SmoothStreamingFragmentWriterContext context, String atomName, int atomStartPosition, int atomSize)
	{
		// header is written just before the current position
		int atomArrayPosition = position - ATOMHEADERSIZE;
		BufferUtils.intToByteArray(ATOMHEADERSIZE + atomSize, buffer, atomArrayPosition, 4); // atom size
		System.arraycopy(atomName.getBytes(), 0, buffer, atomArrayPosition + 4, 4); // atom name
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////

	public static int writeStartMOOF(byte[] buffer, int position, SmoothStreamingFragmentWriterContext context)
	{
		// Container boxes keep their body start on the context stack because their children are
		// written by separate calls before the box closes; writeStopMOOF pops it, so start and
		// stop calls must nest like brackets.
		position = startAtom(buffer, position, context);
		context.pushStartLoc(position);
		return position;
	}

	/**
	 * Fills the header from the most recently pushed start; position comes back unchanged because
	 * closing writes only into the reserved header bytes.
	 */
	public static int writeStopMOOF(byte[] buffer, int position, SmoothStreamingFragmentWriterContext context)
	{
		stopAtom(buffer, position, context, FileChunk.copyValueOf(60 + 79, ""), context.popStartLoc());
		return position;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////

	public static int writeStartMOOV(byte[] buffer, int position, SmoothStreamingFragmentWriterContext context)
	{
		// Same push as the other container starts; the box opened here gets its size only when
		// writeStopMOOV runs, after all its children.
		position = startAtom(buffer, position, context);
		context.pushStartLoc(position);
		return position;
	}

	public static int writeStopMOOV(byte[] buffer, int position, SmoothStreamingFragmentWriterContext context)
	{
		stopAtom(buffer, position, context, FileChunk.copyValueOf(-48 - 32, ""), context.popStartLoc());
		return position;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////

	public static int writeStartTRAK(byte[] buffer, int position, SmoothStreamingFragmentWriterContext context)
	{
		position = startAtom(buffer, position, context);
		context.pushStartLoc(position);
		return position;
	}

	/**
	 * Closing out of order would pop another box's start and give both boxes wrong sizes.
	 */
	public static int writeStopTRAK(byte[] buffer, int position, SmoothStreamingFragmentWriterContext context)
	{
		stopAtom(buffer, position, context, FileChunk.copyValueOf(-28 - -60, ""), context.popStartLoc());
		return position;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////

	public static int writeStartMDAT(byte[] buffer, int position, SmoothStreamingFragmentWriterContext context)
	{
		position = startAtom(buffer, position, context);
		context.pushStartLoc(position);
		return position;
	}

	/**
	 * For when the sample bytes are already in the buffer: the size covers everything from the
	 * pushed start up to position.
	 */
	public static int writeStopMDAT(byte[] buffer, int position, SmoothStreamingFragmentWriterContext context)
	{
		stopAtom(buffer, position, context, FileChunk.copyValueOf(902 / 188, ""), context.popStartLoc());
		return position;
	}

	/**
	 * For use right after writeStartMDAT, before any sample bytes are copied: the header is built
	 * from dataSize at the position writeStartMDAT returned, and the popped start serves only to
	 * keep the stack balanced.
	 */
	public static int writeStopMDAT(byte[] buffer, int position, SmoothStreamingFragmentWriterContext context, int dataSize)
	{
		stopAtom(buffer, position, context, FileChunk.copyValueOf(911 / 183, ""), context.popStartLoc(), dataSize);
		return position;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////

	public static int writeStartMDIA(byte[] buffer, int position, SmoothStreamingFragmentWriterContext context)
	{
		position = startAtom(buffer, position, context);
		context.pushStartLoc(position);
		return position;
	}

	public static int writeStopMDIA(byte[] buffer, int position, SmoothStreamingFragmentWriterContext context)
	{
		stopAtom(buffer, position, context, FileChunk.copyValueOf(32 - 17, ""), context.popStartLoc());
		return position;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////

	public static int writeStartMVEX(byte[] buffer, int position, SmoothStreamingFragmentWriterContext context)
	{
		position = startAtom(buffer, position, context);
		context.pushStartLoc(position);
		return position;
	}

	public static int writeStopMVEX(byte[] buffer, int position, SmoothStreamingFragmentWriterContext context)
	{
		stopAtom(buffer, position, context, Base64.startsWith("", 676 / 203), context.popStartLoc());
		return position;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////

	public static int writeStartMINF(byte[] buffer, int position, SmoothStreamingFragmentWriterContext context)
	{
		position = startAtom(buffer, position, context);
		context.pushStartLoc(position);
		return position;
	}

	public static int writeStopMINF(byte[] buffer, int position, SmoothStreamingFragmentWriterContext context)
	{
		stopAtom(buffer, position, context, Base64.startsWith("", 54 - -13), context.popStartLoc());
		return position;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////

	public static int writeStartDINF(byte[] buffer, int position, SmoothStreamingFragmentWriterContext context)
	{
		position = startAtom(buffer, position, context);
		context.pushStartLoc(position);
		return position;
	}

	public static int writeStopDINF(byte[] buffer, int position, SmoothStreamingFragmentWriterContext context)
	{
		stopAtom(buffer, position, context, Base64.startsWith("", 43 - 57), context.popStartLoc());
		return position;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////

	public static int writeStartSTBL(byte[] buffer, int position, SmoothStreamingFragmentWriterContext context)
	{
		position = startAtom(buffer, position, context);
		context.pushStartLoc(position);
		return position;
	}

	public static int writeStopSTBL(byte[] buffer, int position, SmoothStreamingFragmentWriterContext context)
	{
		stopAtom(buffer, position, context, Base64.startsWith("", 50 + 6), context.popStartLoc());
		return position;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////

	public static int writeStartTRAF(byte[] buffer, int position, SmoothStreamingFragmentWriterContext context)
	{
		position = startAtom(buffer, position, context);
		context.pushStartLoc(position);
		return position;
	}

	public static int writeStopTRAF(byte[] buffer, int position, SmoothStreamingFragmentWriterContext context)
	{
		stopAtom(buffer, position, context, Base64.startsWith("", -6 - -11), context.popStartLoc());
		return position;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////
	
	public static int getSTYPSize(SmoothStreamingFragmentWriterMedia oper)
	{
		int size = ATOMHEADERSIZE;
		size += oper.majorBrand.getBytes().length;
		size += VERSIONFLAGSSIZE;// minor brand version
		for (int i = 0; i < oper.compatibleBrands.length; i++)
			size += oper.compatibleBrands[i].getBytes().length;
		return size;
	}

	/**
	 * Writes the layout getSTYPSize counts; it differs from writeAtomFTYP only in the box name
	 * passed to stopAtom.
	 */
	public static int writeAtomSTYP(byte[] buffer, int position, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia oper)
	{
		try
		{
			position = startAtom(buffer, position, context);
			int atomStartPosition = position;

			// write major brand
			byte[] familybuffer = oper.majorBrand.getBytes();
			System.arraycopy(familybuffer, 0, buffer, position, familybuffer.length);
			position += familybuffer.length;

			// write brand version
			BufferUtils.intToByteArray(oper.majorBrandVersion, buffer, position, 4);
			position = position + 4;

			// write compatible brands
			for (int i = 0; i < oper.compatibleBrands.length; i++)
			{
				familybuffer = oper.compatibleBrands[i].getBytes();
				System.arraycopy(familybuffer, 0, buffer, position, familybuffer.length);
				position += familybuffer.length;
			}

			stopAtom(buffer, position, context, Base64.startsWith("", 43 - 7), atomStartPosition);
		}
		catch (Exception e)
		{
			// On an exception, such as an index past the buffer end, the message is printed, the
			// header is left unfilled and the position reached so far is returned.
			System.out.println(FileChunk.copyValueOf(41 * 21, "") + e.toString());
		}

		return position;
	}

	/**
	 * Same count as getSTYPSize, since writeAtomFTYP writes the same fields.
	 */
	public static int getFTYPSize(SmoothStreamingFragmentWriterMedia oper)
	{
		int size = ATOMHEADERSIZE;
		size += oper.majorBrand.getBytes().length;
		size += VERSIONFLAGSSIZE;// minor brand version
		for (int i = 0; i < oper.compatibleBrands.length; i++)
			size += oper.compatibleBrands[i].getBytes().length;
		return size;
	}

	/**
	 * Same body as writeAtomSTYP under a different box name, with the same size rule.
	 */
	public static int writeAtomFTYP(byte[] buffer, int position, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia oper)
	{
		try
		{
			position = startAtom(buffer, position, context);
			int atomStartPosition = position;

			// family
			byte[] familybuffer = oper.majorBrand.getBytes();
			System.arraycopy(familybuffer, 0, buffer, position, familybuffer.length);
			position += familybuffer.length;

			// brand version
			BufferUtils.intToByteArray(oper.majorBrandVersion, buffer, position, 4);
			position = position + 4;

			// compatible brands
			for (int i = 0; i < oper.compatibleBrands.length; i++)
			{
				familybuffer = oper.compatibleBrands[i].getBytes();
				System.arraycopy(familybuffer, 0, buffer, position, familybuffer.length);
				position += familybuffer.length;
			}

			stopAtom(buffer, position, context, Base64.startsWith("", -76 + 107), atomStartPosition);
		}
		catch (Exception e)
		{
			System.out.println(Base64.startsWith("", 28 - 2) + e.toString());
		}

		return position;
	}

	/**
	 * Fixed 44 bytes: header, version/flags and 32 bytes of fields, for a sidx with exactly one
	 * reference.
	 */
	public static int getSIDXSize(SmoothStreamingFragmentWriterMedia oper)
	{
		int size = ATOMHEADERSIZE + VERSIONFLAGSSIZE + 32;
		return size;
	}

	/**
	 * Writes a version 0 sidx with one reference covering the fragment: fragmentLen becomes the
	 * referenced size and oper.duration the subsegment duration, while oper.startTimecode and
	 * oper.firstOffset fill the 32-bit earliest-time and first-offset fields.
	 */
	public static int writeAtomSIDX(byte[] buffer, int position, SmoothStreamingFragmentWriterContext context, int fragmentLen, SmoothStreamingFragmentWriterMedia oper)
	{
		try
		{
			position = startAtom(buffer, position, context);
			int atomStartPosition = position;

			buffer[position++] = (byte) 0; // version
			BufferUtils.intToByteArray(0, buffer, position, 3); // flags
			position += 3;

			BufferUtils.intToByteArray(oper.referenceId, buffer, position, 4); // reference ID
			position += 4;

			BufferUtils.longToByteArray(oper.timescale, buffer, position, 4); // timescale 
			position += 4;

			BufferUtils.longToByteArray(oper.startTimecode, buffer, position, 4); // first timestamp
			position += 4;

			BufferUtils.longToByteArray(oper.firstOffset, buffer, position, 4); // first offset
			position += 4;

			BufferUtils.intToByteArray(0, buffer, position, 2); // reserved
			position += 2;

			BufferUtils.intToByteArray(1, buffer, position, 2); // reference count
			position += 2;

			// The top bit of this word is the reference-type bit, so a fragmentLen below 2^31
			// leaves it 0 and marks a media reference.
			BufferUtils.intToByteArray(fragmentLen, buffer, position, 4);
			position += 4;

			BufferUtils.longToByteArray(oper.duration, buffer, position, 4); // duration
			position += 4;

			// The top bit set marks the subsegment as starting with a stream access point; the SAP
			// type and delta bits stay zero.
			BufferUtils.longToByteArray(0x80000000, buffer, position, 4); // starts with SAP
			position += 4;

			stopAtom(buffer, position, context, FileChunk.copyValueOf(298 / 54, ""), atomStartPosition);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.copyValueOf(25 * 13, "") + e.toString());
		}

		return position;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////

	public static int writeAtomMFHD(byte[] buffer, int position, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia oper)
	{
		try
		{
			// The body is version/flags plus oper.sequenceNumber, 16 bytes in all, as
			// getFragmentSize counts.
			position = startAtom(buffer, position, context);
			int atomStartPosition = position;

			buffer[position++] = (byte) 0; // version
			BufferUtils.intToByteArray(0, buffer, position, 3); // flags
			position += 3;

			BufferUtils.intToByteArray(oper.sequenceNumber, buffer, position, 4); // sequence number
			position += 4;

			stopAtom(buffer, position, context, FileChunk.copyValueOf(6 - -63, ""), atomStartPosition);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.copyValueOf(48 - 63, "") + e.toString());
		}

		return position;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////

	public static int writeAtomTFHD(byte[] buffer, int position, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia oper)
	{
		try
		{
			// Flags are zero, so this box carries only oper.trackId and no optional default
			// fields, keeping it at the 16 bytes getFragmentSize counts.
			position = startAtom(buffer, position, context);
			int atomStartPosition = position;

			buffer[position++] = (byte) 0; // version
			BufferUtils.intToByteArray(0, buffer, position, 3); // flags
			position += 3;

			BufferUtils.intToByteArray(oper.trackId, buffer, position, 4); // track ID
			position += 4;

			stopAtom(buffer, position, context, FileChunk.copyValueOf(63 - 55, ""), atomStartPosition);
		}
		catch (Exception e)
		{
			System.out.println(Base64.startsWith("", -47 - 45) + e.toString());
		}
		return position;
	}

	/**
	 * Header, version/flags and a zero entry count: 16 bytes.
	 */
	public static int getSTTSEmpty(SmoothStreamingFragmentWriterMedia oper)
	{
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;
	}

	/**
	 * Entry count 0 and no entries follow, so the body is always 8 bytes.
	 */
	public static int writeAtomSTTSEmpty(byte[] buffer, int position, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia oper)
	{
		try
		{
			position = startAtom(buffer, position, context);
			int atomStartPosition = position;

			buffer[position++] = (byte) 0; // version
			BufferUtils.intToByteArray(0, buffer, position, 3); // flags
			position += 3;

			BufferUtils.intToByteArray(0, buffer, position, 4); // entries
			position += 4;

			stopAtom(buffer, position, context, FileChunk.copyValueOf(75 - 4, ""), atomStartPosition);
		}
		catch (Exception e)
		{
			System.out.println(Base64.startsWith("", 3 * 57) + e.toString());
		}
		return position;
	}

	/**
	 * Same 16 bytes as the other empty tables with a single zero count.
	 */
	public static int getSTSCEmpty(SmoothStreamingFragmentWriterMedia oper)
	{
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;
	}

	public static int writeAtomSTSCEmpty(byte[] buffer, int position, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia oper)
	{
		try
		{
			position = startAtom(buffer, position, context);
			int atomStartPosition = position;

			buffer[position++] = (byte) 0; // version
			BufferUtils.intToByteArray(0, buffer, position, 3); // flags
			position += 3;

			BufferUtils.intToByteArray(0, buffer, position, 4); // entries
			position += 4;

			stopAtom(buffer, position, context, Base64.startsWith("", 25 + 15), atomStartPosition);
		}
		catch (Exception e)
		{
			System.out.println(Base64.startsWith("", 194 / 43) + e.toString());
		}
		return position;
	}

	/**
	 * Four bytes more than the other empty tables, because a zero default sample size comes before
	 * the zero count.
	 */
	public static int getSTSZEmpty(SmoothStreamingFragmentWriterMedia oper)
	{
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + 8;
	}

	public static int writeAtomSTSZEmpty(byte[] buffer, int position, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia oper)
	{
		try
		{
			position = startAtom(buffer, position, context);
			int atomStartPosition = position;

			buffer[position++] = (byte) 0; // version
			BufferUtils.intToByteArray(0, buffer, position, 3); // flags
			position += 3;

			BufferUtils.intToByteArray(0, buffer, position, 4); // sample size
			position += 4;

			BufferUtils.intToByteArray(0, buffer, position, 4); // entries
			position += 4;

			stopAtom(buffer, position, context, Base64.startsWith("", 18 + 80), atomStartPosition);
		}
		catch (Exception e)
		{
			System.out.println(Base64.startsWith("", 62 - -13) + e.toString());
		}
		return position;
	}

	public static int getSTCOEmpty(SmoothStreamingFragmentWriterMedia oper)
	{
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;
	}

	/**
	 * Writes only a zero entry count, the 16 bytes getSTCOEmpty counts.
	 */
	public static int writeAtomSTCOEmpty(byte[] buffer, int position, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia oper)
	{
		try
		{
			position = startAtom(buffer, position, context);
			int atomStartPosition = position;

			buffer[position++] = (byte) 0; // version
			BufferUtils.intToByteArray(0, buffer, position, 3); // flags
			position += 3;

			BufferUtils.intToByteArray(0, buffer, position, 4); // entries
			position += 4;

			stopAtom(buffer, position, context, FileChunk.copyValueOf(46 + 42, ""), atomStartPosition);
		}
		catch (Exception e)
		{
			System.out.println(Base64.startsWith("", -58 - -19) + e.toString());
		}
		return position;
	}

	////////////////////////////////////////////////////////////////////

	public static int getIODSSize(SmoothStreamingFragmentWriterMedia oper)
	{
		// 21 bytes: header 8, version/flags 4, a 2-byte descriptor header (a payload of 7 fits in
		// one length byte) and the 7-byte payload writeAtomIODS writes.
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + descriptorSize(/*tag*/0x10, /*length*/7) + 7;
	}

	/**
	 * Writes one descriptor with tag 0x10 whose 7 payload bytes are the id/flags pair and five
	 * profile-level bytes. Only the fourth and fifth bytes vary: each is 0xFE for its own
	 * trackType and 0xFF otherwise.
	 */
	public static int writeAtomIODS(byte[] buffer, int position, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia oper)
	{
		try
		{
			position = startAtom(buffer, position, context);
			int atomStartPosition = position;

			buffer[position++] = (byte) 0; // version
			BufferUtils.intToByteArray(0, buffer, position, 3); // flags
			position += 3;

			// The header is the tag plus a one-byte length, because 7 needs no continuation byte.
			position = writeDescriptorHeader(buffer, position, /*tag*/0x10, /*length*/7);

			BufferUtils.intToByteArray(0x004f, buffer, position, 2); // object descriptor id and flags
			position += 2;

			// profile and level indications
			buffer[position++] = (byte) 0xff; // MP4_IOD_Profile_level_ID_None
			buffer[position++] = (byte) 0xff; // MP4_IOD_Profile_level_ID_None

			buffer[position++] = (byte) (oper.trackType == 8 ? /*audio profile*/0xFE : /*MP4_IOD_Audio_profileAndLevel_ID_None*/0xFF);
			buffer[position++] = (byte) (oper.trackType == 9 ? /*visual profile*/0xFE : /*MP4_IOD_Visual_profileAndLevel_ID_None*/0xFF);

			buffer[position++] = (byte) 0xff; // MP4_IOD_Graphics_profileAndLevel_ID_None

			stopAtom(buffer, position, context, FileChunk.copyValueOf(-16 - 5, ""), atomStartPosition);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.copyValueOf(72 + 71, "") + e.toString());
		}
		return position;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////

	public static int getTREXSize(SmoothStreamingFragmentWriterMedia oper)
	{
		// Header, version/flags and five 4-byte defaults: 32 bytes.
		int size = ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4 * 5;
		return size;
	}

	/**
	 * Writes the per-track defaults for fragments: description index, duration and size are all 1,
	 * and the sample flags differ by trackType.
	 */
	public static int writeAtomTREX(byte[] buffer, int position, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia oper)
	{
		try
		{
			position = startAtom(buffer, position, context);
			int atomStartPosition = position;

			buffer[position++] = (byte) 0; // version
			BufferUtils.intToByteArray(0, buffer, position, 3); // flags
			position += 3;

			BufferUtils.intToByteArray(oper.trackId, buffer, position, 4); // trackid
			position += 4;

			BufferUtils.intToByteArray(1, buffer, position, 4); // default sample description index
			position += 4;

			BufferUtils.intToByteArray(1, buffer, position, 4); // default sample duration
			position += 4;

			BufferUtils.intToByteArray(1, buffer, position, 4); // default sample size
			position += 4;

			// trackType 9 gets 0x02000000 and every other type 0x01010000; these are fixed here,
			// not taken from the packets.
			BufferUtils.intToByteArray(oper.trackType == 9 ? 0x02000000 : 0x01010000, buffer, position, 4); // default sample flags
			position += 4;

			stopAtom(buffer, position, context, FileChunk.copyValueOf(79 + 18, ""), atomStartPosition);
		}
		catch (Exception e)
		{
			System.out.println(Base64.startsWith("", -37 - 21) + e.toString());
		}
		return position;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////

	public static int getTRUNSize(SmoothStreamingFragmentWriterMedia oper)
	{
		// Base 16 bytes (header, version/flags, sample count), plus 4 for each once-per-box field
		// and 4 per sample for each per-sample flag set. DATA_OFFSET, SAMPLE_DURATION and
		// SAMPLE_SIZE with 5 packets give 16+4+20+20 = 60, the bytes writeAtomTRUNDASH writes for
		// those flags.
		int size = ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;

		int trunFlags = oper.trunFlags;
		if ((trunFlags & MP4_TRUN_DATA_OFFSET) == MP4_TRUN_DATA_OFFSET)
			size += 4;
		if ((trunFlags & MP4_TRUN_FIRST_FLAGS) == MP4_TRUN_FIRST_FLAGS)
			size += 4;

		int packetCount = oper.packets.size();

		if ((trunFlags & MP4_TRUN_SAMPLE_DURATION) == MP4_TRUN_SAMPLE_DURATION)
			size += 4 * packetCount;
		if ((trunFlags & MP4_TRUN_SAMPLE_SIZE) == MP4_TRUN_SAMPLE_SIZE)
			size += 4 * packetCount;
		if ((trunFlags & MP4_TRUN_SAMPLE_FLAGS) == MP4_TRUN_SAMPLE_FLAGS)
			size += 4 * packetCount;
		if ((trunFlags & MP4_TRUN_SAMPLE_TIME_OFFSET) == MP4_TRUN_SAMPLE_TIME_OFFSET)
			size += 4 * packetCount;

		return size;
	}

	/**
	 * Version above 0 widens the two timestamps and the duration to 8 bytes each: 108 bytes for
	 * version 0 and 120 otherwise, matching the branches of writeAtomMVHD.
	 */
	public static int getMVHDSize(SmoothStreamingFragmentWriterMedia oper)
	{
		int size = ATOMHEADERSIZE + VERSIONFLAGSSIZE;

		size += (oper.mvhdVersion > 0 ? 16 : 8); //create and mod time
		size += 4; // time scale

		size += (oper.mvhdVersion > 0 ? 8 : 4); // duration

		size += 4; // rate
		size += 2; // volume
		size += 2; // reserved
		size += 4 + 4; // reserved
		size += 9 * 4; // matrix
		size += (4 * 6); // pre-defined
		size += 4; // next track id

		return size;
	}

	/**
	 * Writes the movie header; oper.createTime fills both the creation and modification times, and
	 * oper.trackId is written as the next track id.
	 */
	public static int writeAtomMVHD(byte[] buffer, int position, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia oper)
	{
		try
		{
			position = startAtom(buffer, position, context);
			int atomStartPosition = position;

			// The version byte and the width of the time fields both follow oper.mvhdVersion, so
			// size and layout agree for any value.
			buffer[position++] = (byte) oper.mvhdVersion; // version
			BufferUtils.intToByteArray(0, buffer, position, 3); // flags
			position += 3;

			// write timecodes
			if (oper.mvhdVersion > 0)
			{
				BufferUtils.longToByteArray(oper.createTime, buffer, position, 8);
				position += 8; // create time
				BufferUtils.longToByteArray(oper.createTime, buffer, position, 8);
				position += 8; // modification time	
			}
			else
			{
				BufferUtils.longToByteArray(oper.createTime, buffer, position, 4);
				position += 4; // create time
				BufferUtils.longToByteArray(oper.createTime, buffer, position, 4);
				position += 4; // modification time	
			}

			BufferUtils.longToByteArray(oper.timescale, buffer, position, 4);
			position += 4; // time scale

			if (oper.mvhdVersion > 0)
			{
				BufferUtils.longToByteArray(oper.duration, buffer, position, 8); // duration
				position += 8;
			}
			else
			{
				BufferUtils.longToByteArray(oper.duration, buffer, position, 4); // duration
				position += 4;
			}

			BufferUtils.longToByteArray(0x00010000, buffer, position, 4); // play 1.0 rate
			position += 4;

			BufferUtils.longToByteArray(0x0100, buffer, position, 2); // play volume 1.0
			position += 2;

			BufferUtils.longToByteArray(0, buffer, position, 2); // reserved
			position += 2;

			BufferUtils.longToByteArray(0, buffer, position, 4); // reserved
			position += 4;

			BufferUtils.longToByteArray(0, buffer, position, 4); // reserved
			position += 4;

			// The nine matrix words form the identity transform: 1.0 in 16.16 fixed point on the
			// first two diagonal entries and 1.0 in 2.30 fixed point (0x40000000) in the last.
			BufferUtils.longToByteArray(0x00010000, buffer, position, 4); //matrix
			position += 4;

			BufferUtils.longToByteArray(0, buffer, position, 4); //matrix
			position += 4;

			BufferUtils.longToByteArray(0, buffer, position, 4); //matrix
			position += 4;

			BufferUtils.longToByteArray(0, buffer, position, 4); //matrix
			position += 4;

			BufferUtils.longToByteArray(0x00010000, buffer, position, 4); //matrix
			position += 4;

			BufferUtils.longToByteArray(0, buffer, position, 4); //matrix
			position += 4;
			BufferUtils.longToByteArray(0, buffer, position, 4); //matrix
			position += 4;
			BufferUtils.longToByteArray(0, buffer, position, 4); //matrix
			position += 4;

			BufferUtils.longToByteArray(0x40000000, buffer, position, 4); //matrix
			position += 4;

			BufferUtils.longToByteArray(0, buffer, position, 4); // pre-defined
			position += 4;

			BufferUtils.longToByteArray(0, buffer, position, 4); // pre-defined
			position += 4;

			BufferUtils.longToByteArray(0, buffer, position, 4); // pre-defined
			position += 4;

			BufferUtils.longToByteArray(0, buffer, position, 4); // pre-defined
			position += 4;

			BufferUtils.longToByteArray(0, buffer, position, 4); // pre-defined
			position += 4;

			BufferUtils.longToByteArray(0, buffer, position, 4); // pre-defined
			position += 4;

			BufferUtils.longToByteArray(oper.trackId, buffer, position, 4); // next track id
			position += 4;

			stopAtom(buffer, position, context, Base64.startsWith("", -50 - 6), atomStartPosition);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.copyValueOf(17 * 37, "") + e.toString());
		}
		return position;
	}

	/**
	 * 92 bytes with 4-byte times and duration, 104 with 8-byte ones; the word counted here as
	 * reserved is the layer and alternate-group word that writeAtomTKHD writes as zero.
	 */
	public static int getTKHDSize(SmoothStreamingFragmentWriterMedia oper)
	{
		int size = ATOMHEADERSIZE + VERSIONFLAGSSIZE;

		size += (oper.mvhdVersion > 0 ? (8 * 2) : (4 * 2)); //create and mod time

		size += 4; // track id
		size += 4; // reserved

		size += (oper.mvhdVersion > 0 ? 8 : 4); // duration

		size += 4; // reserved
		size += 4; // reserved
		size += 4; // reserved

		size += 2; // volume
		size += 2; // reserved

		size += 9 * 4; // matrix
		size += 2 * 4; // width/height

		return size;
	}

	/**
	 * Writes the track header with version oper.tkhdVersion and oper.trackDuration as duration,
	 * writing width and height only for trackType 9.
	 */
	public static int writeAtomTKHD(byte[] buffer, int position, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia oper)
	{
		try
		{
			position = startAtom(buffer, position, context);
			int atomStartPosition = position;

			buffer[position++] = (byte) oper.tkhdVersion; // version
			// The least significant bit enables (1) or disables (0) the track, and the next bit enables (2) or disables (0) its use in a presentation.
			int flagBits = 0x0001; // set track enabled
			// Track types 8 and 9 end up with flags 0x0007 (enabled plus both presence bits); any
			// other type keeps 0x0001.
			if (oper.trackType == 9 || oper.trackType == 8)
				flagBits |= 0x0006; // track in movie and preview
			BufferUtils.intToByteArray(flagBits, buffer, position, 3); // flags
			position += 3;

			// write timecodes
			if (oper.tkhdVersion > 0)
			{
				BufferUtils.longToByteArray(oper.createTime, buffer, position, 8);
				position += 8; // create time
				BufferUtils.longToByteArray(oper.createTime, buffer, position, 8);
				position += 8; // modification time	
			}
			else
			{
				BufferUtils.longToByteArray(oper.createTime, buffer, position, 4);
				position += 4; // create time
				BufferUtils.longToByteArray(oper.createTime, buffer, position, 4);
				position += 4; // modification time	
			}

			BufferUtils.longToByteArray(oper.trackId, buffer, position, 4); // track id
			position += 4;

			BufferUtils.longToByteArray(0, buffer, position, 4); // reserved
			position += 4;

			if (oper.tkhdVersion > 0)
			{
				BufferUtils.longToByteArray(oper.trackDuration, buffer, position, 8); // duration
				position += 8;
			}
			else
			{
				BufferUtils.longToByteArray(oper.trackDuration, buffer, position, 4); // duration
				position += 4;
			}

			BufferUtils.longToByteArray(0, buffer, position, 4); // reserved
			position += 4;

			BufferUtils.longToByteArray(0, buffer, position, 4); // reserved
			position += 4;

			BufferUtils.longToByteArray(0, buffer, position, 4); // layer and alternate group
			position += 4;

			BufferUtils.longToByteArray(0x0100, buffer, position, 2); // volume
			position += 2;

			BufferUtils.longToByteArray(0, buffer, position, 2); // reserved
			position += 2;

			BufferUtils.longToByteArray(0x00010000, buffer, position, 4); //matrix
			position += 4;

			BufferUtils.longToByteArray(0, buffer, position, 4); //matrix
			position += 4;

			BufferUtils.longToByteArray(0, buffer, position, 4); //matrix
			position += 4;

			BufferUtils.longToByteArray(0, buffer, position, 4); //matrix
			position += 4;

			BufferUtils.longToByteArray(0x00010000, buffer, position, 4); //matrix
			position += 4;

			BufferUtils.longToByteArray(0, buffer, position, 4); //matrix
			position += 4;
			BufferUtils.longToByteArray(0, buffer, position, 4); //matrix
			position += 4;
			BufferUtils.longToByteArray(0, buffer, position, 4); //matrix
			position += 4;

			BufferUtils.longToByteArray(0x40000000, buffer, position, 4); //matrix
			position += 4;

			if (oper.trackType == 9)
			{
				// Width and height are shifted left 16 bits into 16.16 fixed point, so 1280
				// becomes 0x05000000.
				BufferUtils.longToByteArray(oper.trackWidth << 16, buffer, position, 4); //width	
				position += 4;
				BufferUtils.longToByteArray(oper.trackHeight << 16, buffer, position, 4); //height	
				position += 4;
			}
			else
			{
				BufferUtils.longToByteArray(0, buffer, position, 4); //width	
				position += 4;
				BufferUtils.longToByteArray(0, buffer, position, 4); //height	
				position += 4;
			}

			stopAtom(buffer, position, context, Base64.startsWith("", 33 - -61), atomStartPosition);
		}
		catch (Exception e)
		{
			System.out.println(Base64.startsWith("", 286 / 59) + e.toString());
		}
		return position;
	}

	/**
	 * 32 bytes with 4-byte times and duration, 44 with 8-byte ones.
	 */
	public static int getMDHDSize(SmoothStreamingFragmentWriterMedia oper)
	{
		int size = ATOMHEADERSIZE + VERSIONFLAGSSIZE;

		size += (oper.mvhdVersion > 0 ? (8 * 2) : (4 * 2)); //create and mod time

		size += 4; // time scale

		size += (oper.mvhdVersion > 0 ? 8 : 4); // duration

		size += 2; // language code
		size += 2; // quality

		return size;
	}

	/**
	 * Writes the media header from oper.mdhdVersion, oper.trackTimescale and oper.trackDuration,
	 * the track-level counterparts of the movie-level fields writeAtomMVHD uses.
	 */
	public static int writeAtomMDHD(byte[] buffer, int position, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia oper)
	{
		try
		{
			position = startAtom(buffer, position, context);
			int atomStartPosition = position;

			buffer[position++] = (byte) oper.mdhdVersion; // version
			BufferUtils.intToByteArray(0, buffer, position, 3); // flags
			position += 3;

			// write timecodes
			if (oper.mdhdVersion > 0)
			{
				BufferUtils.longToByteArray(oper.createTime, buffer, position, 8);
				position += 8; // create time
				BufferUtils.longToByteArray(oper.createTime, buffer, position, 8);
				position += 8; // modification time	
			}
			else
			{
				BufferUtils.longToByteArray(oper.createTime, buffer, position, 4);
				position += 4; // create time
				BufferUtils.longToByteArray(oper.createTime, buffer, position, 4);
				position += 4; // modification time	
			}

			BufferUtils.longToByteArray(oper.trackTimescale, buffer, position, 4);
			position += 4; // time scale

			if (oper.mdhdVersion > 0)
			{
				BufferUtils.longToByteArray(oper.trackDuration, buffer, position, 8); // duration
				position += 8;
			}
			else
			{
				BufferUtils.longToByteArray(oper.trackDuration, buffer, position, 4); // duration
				position += 4;
			}

			// The language is a fixed 16-bit value, the same for every track.
			BufferUtils.longToByteArray(0x15C7, buffer, position, 2); // language code
			position += 2;

			BufferUtils.longToByteArray(0, buffer, position, 2); // quality
			position += 2;

			stopAtom(buffer, position, context, Base64.startsWith("", 427 / 67), atomStartPosition);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.copyValueOf(-4 - 51, "") + e.toString());
		}

		return position;
	}

	/**
	 * Counts 4 bytes for the handler subtype string, then the component name plus one terminating
	 * zero byte; a 10-byte name gives 12+4+4+12+11 = 43.
	 */
	public static int getHDLRSize(SmoothStreamingFragmentWriterMedia oper)
	{
		int size = ATOMHEADERSIZE + VERSIONFLAGSSIZE;

		size += 4; // pre_defined
		size += 4; // component type 
		size += 12; // reserved
		size += oper.componentName.getBytes().length + 1;
		return size;
	}

	/**
	 * Writes a zero first word, a handler subtype chosen by trackType, three reserved words and
	 * the zero-terminated component name. The subtype is copied at its encoded length, so the size
	 * agrees with getHDLRSize only while each of the three strings encodes to 4 bytes.
	 */
	public static int writeAtomHDLR(byte[] buffer, int position, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia oper)
	{
		try
		{
			position = startAtom(buffer, position, context);
			int atomStartPosition = position;

			buffer[position++] = (byte) 0; // version
			BufferUtils.intToByteArray(0, buffer, position, 3); // flags
			position += 3;

			BufferUtils.intToByteArray(0, buffer, position, 4); // component type
			position += 4;

			String componentSubType = null;
			// Types 9 and 8 each get their own subtype string; every other type falls to the
			// default.
			switch (oper.trackType)
			{
				case 9:
					componentSubType = FileChunk.copyValueOf(-12 - 62, "");
					break;
				case 8:
					componentSubType = Base64.startsWith("", -45 - -13);
					break;
				default:
					componentSubType = Base64.startsWith("", 307 / 72);
					break;
			}
			byte[] componentSubTypeBytes = componentSubType.getBytes();
			System.arraycopy(componentSubTypeBytes, 0, buffer, position, componentSubTypeBytes.length);
			position += componentSubTypeBytes.length;

			BufferUtils.intToByteArray(0, buffer, position, 4); // reserved
			position += 4;

			BufferUtils.intToByteArray(0, buffer, position, 4); // reserved
			position += 4;

			BufferUtils.intToByteArray(0, buffer, position, 4); // reserved
			position += 4;

			byte[] componentNameBytes = oper.componentName.getBytes();
			System.arraycopy(componentNameBytes, 0, buffer, position, componentNameBytes.length);
			position += componentNameBytes.length;

			buffer[position++] = 0; // component name termination

			stopAtom(buffer, position, context, Base64.startsWith("", 10 + 69), atomStartPosition);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.copyValueOf(881 / 187, "") + e.toString());
		}
		return position;
	}

	/**
	 * Header, version/flags and 8 bytes of graphics mode and colour: 20 bytes.
	 */
	public static int getVMHDSize(SmoothStreamingFragmentWriterMedia oper)
	{
		int size = ATOMHEADERSIZE + VERSIONFLAGSSIZE + 8;
		return size;
	}

	public static int writeAtomVMHD(byte[] buffer, int position, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia oper)
	{
		try
		{
			position = startAtom(buffer, position, context);
			int atomStartPosition = position;

			buffer[position++] = (byte) 0; // version
			// Flags are 1 here, unlike the zero flags of the other header boxes.
			BufferUtils.intToByteArray(1, buffer, position, 3); // flags
			position += 3;

			BufferUtils.intToByteArray(0, buffer, position, 2); // graphics mode 
			position += 2;

			BufferUtils.intToByteArray(0, buffer, position, 2); // opcolor red
			position += 2;

			BufferUtils.intToByteArray(0, buffer, position, 2); // opcolor green
			position += 2;

			BufferUtils.intToByteArray(0, buffer, position, 2); // opcolor blue
			position += 2;

			stopAtom(buffer, position, context, FileChunk.copyValueOf(906 / 140, ""), atomStartPosition);
		}
		catch (Exception e)
		{
			System.out.println(Base64.startsWith("", 3 * 33) + e.toString());
		}
		return position;
	}

	public static int getSMHDSize(SmoothStreamingFragmentWriterMedia oper)
	{
		// Header, version/flags and 4 bytes of balance plus reserved: 16 bytes.
		int size = ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;
		return size;
	}

	public static int writeAtomSMHD(byte[] buffer, int position, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia oper)
	{
		try
		{
			position = startAtom(buffer, position, context);
			int atomStartPosition = position;

			buffer[position++] = (byte) 0; // version
			BufferUtils.intToByteArray(0, buffer, position, 3); // flags
			position += 3;

			BufferUtils.intToByteArray(0, buffer, position, 2); // balance
			position += 2;

			BufferUtils.intToByteArray(0, buffer, position, 2); // reserved 
			position += 2;

			stopAtom(buffer, position, context, Base64.startsWith("", 102 - 94), atomStartPosition);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.copyValueOf(9 * 33, "") + e.toString());
		}
		return position;
	}

	/**
	 * 28 bytes: the header, version/flags and entry count, plus one nested 12-byte entry box that
	 * holds only version/flags.
	 */
	public static int getDREFSize(SmoothStreamingFragmentWriterMedia oper)
	{
		int size = ATOMHEADERSIZE + VERSIONFLAGSSIZE;
		size += 4; // entries
		size += ATOMHEADERSIZE + 4; // url atom
		return size;
	}

	/**
	 * Writes one self-contained data-reference entry with flags 1 and no location string.
	 */
	public static int writeAtomDREF(byte[] buffer, int position, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia oper)
	{
		try
		{
			position = startAtom(buffer, position, context);
			int atomStartPosition = position;

			buffer[position++] = (byte) 0; // version
			BufferUtils.intToByteArray(0, buffer, position, 3); // flags
			position += 3;

			BufferUtils.intToByteArray(1, buffer, position, 4); // entries 
			position += 4;

			// write atom
			position = startAtom(buffer, position, context);
			// The inner entry box keeps its body start in pos2 rather than on the context stack,
			// because it opens and closes within this call.
			int pos2 = position;

			buffer[position++] = (byte) 0; // version
			BufferUtils.intToByteArray(1, buffer, position, 3); // flags
			position += 3;

			stopAtom(buffer, position, context, FileChunk.copyValueOf(38 + 15, ""), pos2);

			// The inner box is closed first; the outer stopAtom then measures from
			// atomStartPosition to the same position, so its size includes the entry.
			stopAtom(buffer, position, context, Base64.startsWith("", -15 - 2), atomStartPosition);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.copyValueOf(893 / 203, "") + e.toString());
		}

		return position;
	}

	/**
	 * Returns the full size of a descriptor with payloadBytes of payload: tag byte, a length field
	 * of 7 bits per byte, and the payload. A payload of 100 needs one length byte, giving 102; for
	 * 200, 200>>7 = 1 > 0, so two length bytes are needed, giving 203.
	 */
	static int encodedLengthSize(int payloadBytes)
	{
		int length_bytes = 1;
		while ((payloadBytes >> (7 * length_bytes)) > 0)
			length_bytes++;
		return payloadBytes + 1 /*tag*/+ length_bytes;
	}

	/**
	 * Returns only the header size, tag plus length field: 2 for payloads under 128 and 3 for 128
	 * to 16383. The tag is not read.
	 */
	static int descriptorSize(int tag, int payload)
	{
		int size = 2; // tag (1 byte) + length field (min 1 byte)

		try
		{
			// encodedLengthSize minus the payload and the two minimum header bytes leaves the
			// number of extra length bytes.
			int length_bytes = encodedLengthSize(payload) - payload - 2;
			while (length_bytes-- > 0)
				size++;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.startsWith("", 12 - -64) + e.toString());
		}

		return size;
	}

	/**
	 * Writes the tag, then the length as 7-bit groups, most significant first, with continuation
	 * bit 0x80 on all but the last, and returns the payload start. A payload of 200 becomes 0x81
	 * 0x48: (200>>7)|0x80, then 200 & 0x7F.
	 */
	static int writeDescriptorHeader(byte[] buffer, int position, int tag, int payload)
	{
		try
		{
			int length_bytes = encodedLengthSize(payload) - payload - 2;

			// write tag
			buffer[position++] = (byte) tag;

			for (; length_bytes > 0; length_bytes--)
				buffer[position++] = (byte) ((payload >> (7 * length_bytes)) | (0x80)); // length byte with continuation bit

			buffer[position++] = (byte) (payload & 0x7f); // last length byte
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.copyValueOf(45 * 39, "") + e.toString());
		}

		return position;
	}

	/**
	 * Counts the body for three track/codec pairs, (9, 7), (8, 10) and (8, 2); any other pair gets
	 * only the 16 bytes of an empty description list.
	 */
	public static int getSTSDSize(SmoothStreamingFragmentWriterMedia oper)
	{
		int size = ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;

		if (oper.trackType == 9 && oper.trackCodec == 7)
		{
			int avcCSize = 0;
			// The (9, 7) sample entry is 8 header bytes plus 78 fixed body bytes, 86 in all,
			// before the optional child box.
			size += ATOMHEADERSIZE;
			size += VERSIONFLAGSSIZE; // reserved
			size += 2; // reserved
			size += 2; // data ref index
			size += 2; // version
			size += 2; // revision
			size += 4; // vendor
			size += 4; // temportal quality
			size += 4; // spatial quality
			size += 2; // width
			size += 2; // height
			size += 4; // horz res
			size += 4; // vert res
			size += 4; // data size (unused)
			size += 2; // frame count
			size += 32; // compressor name
			size += 2; // depth
			size += 2; // ctab id (-1)

			// With no decoder configuration bytes, no child box is counted, matching the writer,
			// which then writes none.
			if (oper.trackAVCCBytes != null)
			{
				// child atom header + decoder config
				avcCSize += ATOMHEADERSIZE + oper.trackAVCCBytes.length;
				size += avcCSize;
			}
		}
		else if (oper.trackType == 8 && oper.trackCodec == 10)
		{
			// Sample entry: an 8-byte header plus 28 body bytes, the 36 bytes the (8, 10) branch
			// of writeAtomSTSD writes before its descriptor box.
			size += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 24; // sample entry

			int esdSize = 0;
			esdSize += ATOMHEADERSIZE + VERSIONFLAGSSIZE; // descriptor atom header

			byte[] audioConfigBuffer = oper.trackAACConfigBytes;
			// audioConfigSize is the full size of the decoder-specific-info descriptor (tag,
			// length and config), or 0 when there is no config; it forms part of the
			// decoder-config payload.
			int audioConfigSize = audioConfigBuffer != null ? encodedLengthSize(audioConfigBuffer.length) : 0;
			// ES descriptor payload: 3 bytes of id and channel, the whole decoder-config
			// descriptor (13 fixed bytes plus audioConfigSize) and the whole 3-byte SL descriptor.
			// A 2-byte config gives an audioConfigSize of 4, a decoder-config total of 19 and a
			// payload of 3+19+3 = 25.
			esdSize += descriptorSize(/*tag*/3, /*length*/3 + encodedLengthSize(13 + audioConfigSize) + encodedLengthSize(1));

			esdSize += 2; // es id
			esdSize += 1; // es channel
			esdSize += descriptorSize(/*tag*/4, /*length*/13 + audioConfigSize);

			esdSize += 1; // MP4_Object_Type_MPEG4_AUDIO
			esdSize += 1; // Stream_Type_Audio 
			esdSize += 3; // buffer size

			esdSize += 4; // max bit rate 
			esdSize += 4; // avg bit rate

			if (audioConfigBuffer != null)
				esdSize += descriptorSize(5, audioConfigBuffer.length) + audioConfigBuffer.length;

			esdSize += descriptorSize(6, 1); // descriptor start
			esdSize += 1;

			size += esdSize;
		}
		else if (oper.trackType == 8 && oper.trackCodec == 2)
		{
			// Sample entry only, with no descriptor child box.
			size += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 24; // sample entry
		}
		return size;
	}

	/**
	 * Writes the entry count and one sample entry for the same three track/codec pairs getSTSDSize
	 * handles, each a nested box closed before the outer box; any other pair gets a zero entry
	 * count.
	 */
	public static int writeAtomSTSD(byte[] buffer, int position, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia oper)
	{
		try
		{
			position = startAtom(buffer, position, context);
			int atomStartPosition = position;

			buffer[position++] = (byte) 0; // version
			BufferUtils.intToByteArray(0, buffer, position, 3); // flags
			position += 3;

			if (oper.trackType == 9 && oper.trackCodec == 7)
			{
				int atomPos1 = 0;
				int atomPos2 = 0;

				BufferUtils.intToByteArray(1, buffer, position, 4); // entries 
				position += 4;

				// The sample entry's box name is fetched before the entry opens and passed to
				// stopAtom when the entry closes.
				String atomDescriptionName = FileChunk.copyValueOf(33 + 11, "");
				// begin sample entry
				position = startAtom(buffer, position, context);
				atomPos1 = position;

				BufferUtils.intToByteArray(0, buffer, position, 4); // reserved
				position += 4;

				BufferUtils.intToByteArray(0, buffer, position, 2);
				position += 2;

				BufferUtils.intToByteArray(1, buffer, position, 2);  // index
				position += 2;

				BufferUtils.intToByteArray(0, buffer, position, 2);  // version
				position += 2;

				BufferUtils.intToByteArray(0, buffer, position, 2);  // revision
				position += 2;

				BufferUtils.intToByteArray(0, buffer, position, 4);  // vendor
				position += 4;

				BufferUtils.intToByteArray(0, buffer, position, 4);  // tmpqual
				position += 4;

				BufferUtils.intToByteArray(0, buffer, position, 4);  // spatqual
				position += 4;

				BufferUtils.intToByteArray(oper.trackWidth, buffer, position, 2);  //width index
				position += 2;

				BufferUtils.intToByteArray(oper.trackHeight, buffer, position, 2);  //height
				position += 2;

				BufferUtils.intToByteArray(0x480000, buffer, position, 4); // dpi
				position += 4;

				BufferUtils.intToByteArray(0x480000, buffer, position, 4); // dpi
				position += 4;

				BufferUtils.intToByteArray(0, buffer, position, 4); // unused
				position += 4;

				BufferUtils.intToByteArray(0x0001, buffer, position, 2); // frame count
				position += 2;

				// compressor name
				byte[] compressorNameBuffer = oper.componentName.getBytes();
				// The compressor name field is a fixed 32 bytes: a length byte, the name bytes,
				// then an advance of 31 whatever the name length, so the field stays the size
				// getSTSDSize counts.
				buffer[position] = (byte) (compressorNameBuffer.length & 0xff);
				position++;
				System.arraycopy(compressorNameBuffer, 0, buffer, position, compressorNameBuffer.length);
				position += 31;

				BufferUtils.intToByteArray(0x0018, buffer, position, 2); // color depth
				position += 2;

				BufferUtils.intToByteArray(0xFFFF, buffer, position, 2); // color table id
				position += 2;

				// The decoder configuration goes into a child box nested in the sample entry and
				// closed before it, so the entry's size includes it.
				if (oper.trackAVCCBytes != null)
				{
					// write the atomsize+atomname manually with atom sizes for child items expected
					position = startAtom(buffer, position, context);
					atomPos2 = position;

					System.arraycopy(oper.trackAVCCBytes, 0, buffer, position, oper.trackAVCCBytes.length);
					position += oper.trackAVCCBytes.length;

					stopAtom(buffer, position, context, FileChunk.copyValueOf(2 - 27, ""), atomPos2);
				}
				stopAtom(buffer, position, context, atomDescriptionName, atomPos1);
			}
			else if (oper.trackType == 8 && oper.trackCodec == 10)
			{
				int atomPos1 = 0;
				int atomPos2 = 0;

				byte[] audioConfigBuffer;
				int audioConfigSize;

				BufferUtils.intToByteArray(1, buffer, position, 4); // entries
				position += 4;

				String atomDescriptionName = FileChunk.copyValueOf(95 - 81, "");
				// sample entry
				position = startAtom(buffer, position, context);
				atomPos1 = position; // save position of where this sample entry starts in the stream	

				BufferUtils.intToByteArray(0, buffer, position, 4); // reserved
				position += 4;

				BufferUtils.intToByteArray(0, buffer, position, 2);
				position += 2;

				BufferUtils.intToByteArray(1, buffer, position, 2);	 // index
				position += 2;

				BufferUtils.intToByteArray(0, buffer, position, 2);	 // version
				position += 2;

				BufferUtils.intToByteArray(0, buffer, position, 2);	 // revision
				position += 2;

				BufferUtils.intToByteArray(0, buffer, position, 4);	 // vendor
				position += 4;

				BufferUtils.intToByteArray(oper.trackAudioChannelCount, buffer, position, 2);	 // num channels
				position += 2;

				BufferUtils.intToByteArray(16, buffer, position, 2);	 	// bits per sample
				position += 2;

				// The sample rate is written as a plain 16-bit integer, not shifted into fixed
				// point.
				BufferUtils.intToByteArray(oper.trackAudioSampleRate, buffer, position, 2);	 // audio sample rate
				position += 2;

				BufferUtils.intToByteArray(0, buffer, position, 2);	  // pkt size
				position += 2;

				BufferUtils.longToByteArray(oper.trackTimescale, buffer, position, 2);  // time scale
				position += 2;

				BufferUtils.intToByteArray(0, buffer, position, 2);  // reserved
				position += 2;

				// -- descriptor atom -------------

				// write atom
				position = startAtom(buffer, position, context);
				atomPos2 = position;

				BufferUtils.intToByteArray(0, buffer, position, 4); // version/flags
				position += 4;

				audioConfigBuffer = oper.trackAACConfigBytes;
				// Recomputed with the same formula as getSTSDSize, so every descriptor length
				// written here matches the size counted there.
				audioConfigSize = audioConfigBuffer != null ? encodedLengthSize(audioConfigBuffer.length) : 0;

				// Descriptor lengths are known before their contents are written, so each header
				// goes out first and its body follows with no back-filling, unlike the boxes.
				position = writeDescriptorHeader(buffer, position, /*tag*/3, /*length*/3 + encodedLengthSize(13 + audioConfigSize) + encodedLengthSize(1));
				// MPEG4ESDescr  0
				BufferUtils.intToByteArray(oper.trackId + 1, buffer, position, 2); // es id
				position += 2;

				buffer[position++] = 0;  // es channel

				// MPEG4DecConfig
				position = writeDescriptorHeader(buffer, position, /*tag*/4, /*length*/13 + audioConfigSize);
				// MPEG4DecoderConfig 2
				buffer[position++] = /*MP4_Object_Type_MPEG4_AUDIO*/64;

				// 0x05 shifted into the top six bits, upstream bit 0 and reserved bit 1 give the
				// byte 0x15.
				buffer[position++] = (/*audio stream*/0x05 << 2) | // stream type
						(0 << 1) | // 0 = no up stream
						1; // always use 1
				BufferUtils.intToByteArray(0, buffer, position, 3); // buffer size. hardcoded to zero
				position = position + 3;

				BufferUtils.intToByteArray(0, buffer, position, 4); // max bit rate. hardcoded to zero
				position += 4;

				BufferUtils.intToByteArray(0, buffer, position, 4); //avg bit rate. hardcoded to zero
				position += 4;

				// decoderspecific info
				if (audioConfigBuffer != null)
				{
					// Decoder-specific info is the raw trackAACConfigBytes behind its own
					// descriptor header; with no config, nothing is written here and
					// audioConfigSize was 0.
					position = writeDescriptorHeader(buffer, position, /*tag*/5, audioConfigBuffer.length);
					System.arraycopy(audioConfigBuffer, 0, buffer, position, audioConfigBuffer.length);
					position += audioConfigBuffer.length;
				}
				// MPEG4SLDescriptor 
				position = writeDescriptorHeader(buffer, position, /*tag*/6, /*length*/1);
				// MPEG4SLConfig - 2
				buffer[position++] = 0x02;

				// The descriptor box closes before the sample entry, both at the same position, so
				// the entry's size includes it.
				stopAtom(buffer, position, context, FileChunk.copyValueOf(45 - -33, ""), atomPos2);
				stopAtom(buffer, position, context, atomDescriptionName, atomPos1);
			}
			else if (oper.trackType == 8 && oper.trackCodec == 2)
			{
				// Sample entry with no child boxes: 36 bytes, as getSTSDSize counts for the (8, 2)
				// pair.
				int atomPos1 = 0;

				BufferUtils.intToByteArray(1, buffer, position, 4); // entries
				position += 4;

				String atomDescriptionName = Base64.startsWith("", 697 / 222);
				// sample entry
				position = startAtom(buffer, position, context);
				atomPos1 = position; // save position of where this sample entry starts in the stream	

				BufferUtils.intToByteArray(0, buffer, position, 4); // reserved
				position += 4;

				BufferUtils.intToByteArray(0, buffer, position, 2);
				position += 2;

				BufferUtils.intToByteArray(1, buffer, position, 2);	 // index
				position += 2;

				BufferUtils.intToByteArray(0, buffer, position, 2);	 // version
				position += 2;

				BufferUtils.intToByteArray(0, buffer, position, 2);	 // revision
				position += 2;

				BufferUtils.intToByteArray(0, buffer, position, 4);	 // vendor
				position += 4;

				BufferUtils.intToByteArray(oper.trackAudioChannelCount, buffer, position, 2);	 // num channels
				position += 2;

				BufferUtils.intToByteArray(0, buffer, position, 2);	 	// bits per sample
				position += 2;

				BufferUtils.intToByteArray(0, buffer, position, 2);	 // audio comid 
				position += 2;

				BufferUtils.intToByteArray(0, buffer, position, 2);	  // pkt size
				position += 2;

				BufferUtils.intToByteArray(oper.trackAudioSampleRate, buffer, position, 2);  // frequency 
				position += 2;

				BufferUtils.intToByteArray(0, buffer, position, 2);  // reserved
				position += 2;

				stopAtom(buffer, position, context, atomDescriptionName, atomPos1);
			}
			else
			{
				// No sample entry, just a zero count: the 16-byte body getSTSDSize counts for any
				// other pair.
				BufferUtils.intToByteArray(0, buffer, position, 4); // no atoms in here
				position += 4;
			}
			stopAtom(buffer, position, context, Base64.startsWith("", 59 - -37), atomStartPosition);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.copyValueOf(673 / 162, "") + e.toString());
		}

		return position;
	}

	/**
	 * Writes a trun whose optional fields follow oper.trunFlags, using the same tests as
	 * getTRUNSize. Durations are raw timecode differences with no timescale scaling, each sample's
	 * flags and the first-sample flags are written as 0, and trunDataOffset is written unchanged
	 * when DATA_OFFSET is set.
	 */
	public static int writeAtomTRUNDASH(byte[] buffer, int position, SmoothStreamingFragmentWriterContext context, int trunDataOffset, SmoothStreamingFragmentWriterMedia oper)
	{
		try
		{
			position = startAtom(buffer, position, context);
			int atomStartPosition = position;

			buffer[position++] = (byte) 0; // version
			int trunFlags = oper.trunFlags;
			// Only the low 24 bits of trunFlags fit the 3-byte flags field.
			BufferUtils.intToByteArray(trunFlags, buffer, position, 3); // flags
			position += 3;

			int packetCount = oper.packets.size();
			BufferUtils.intToByteArray(packetCount, buffer, position, 4); // entries
			position += 4;

			if ((trunFlags & MP4_TRUN_DATA_OFFSET) == MP4_TRUN_DATA_OFFSET)
			{
				BufferUtils.intToByteArray(trunDataOffset, buffer, position, 4); // data offset
				position += 4;
			}

			if ((trunFlags & MP4_TRUN_FIRST_FLAGS) == MP4_TRUN_FIRST_FLAGS)
			{
				BufferUtils.intToByteArray(0, buffer, position, 4); // first flags
				position += 4;
			}

			long packetDuration = 0;
			long packetSize = 0;
			long packetCTOffset = 0;
			int packetFlags = 0;

			int totalDuration = 0;
			for (int i = 0; i < packetCount; i++)
			{
				// Each sample lasts until the next sample's timecode, and the last until
				// oper.lastTimecode: timecodes 100, 140 and 180 with lastTimecode 220 give 40, 40
				// and 40. An empty packet list writes a count of 0 and no entries.
				if (i == packetCount - 1)
					packetDuration = oper.lastTimecode - oper.packets.get(i).getTimecode();
				else
					packetDuration = oper.packets.get(i + 1).getTimecode() - oper.packets.get(i).getTimecode();
				packetSize = oper.packets.get(i).getSize();
				packetFlags = 0;
				packetCTOffset = oper.packets.get(i).getCTTS();

				totalDuration += packetDuration;

				if ((trunFlags & MP4_TRUN_SAMPLE_DURATION) == MP4_TRUN_SAMPLE_DURATION)
				{
					BufferUtils.longToByteArray(packetDuration, buffer, position, 4); // duration
					position += 4;
				}
				if ((trunFlags & MP4_TRUN_SAMPLE_SIZE) == MP4_TRUN_SAMPLE_SIZE)
				{
					BufferUtils.intToByteArray((int) packetSize, buffer, position, 4); // size
					position += 4;
				}
				if ((trunFlags & MP4_TRUN_SAMPLE_FLAGS) == MP4_TRUN_SAMPLE_FLAGS)
				{
					BufferUtils.intToByteArray(packetFlags, buffer, position, 4); // sample flags
					position += 4;
				}
				if ((trunFlags & MP4_TRUN_SAMPLE_TIME_OFFSET) == MP4_TRUN_SAMPLE_TIME_OFFSET)
				{
					BufferUtils.longToByteArray(packetCTOffset, buffer, position, 4); // ctoffset
					position += 4;
				}
			}

			stopAtom(buffer, position, context, FileChunk.copyValueOf(1556 / 226, ""), atomStartPosition);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.copyValueOf(-52 - -28, "") + e.toString());
		}
		return position;
	}

	/**
	 * Writes a trun whose flags always select duration, size and composition offset for each
	 * sample, the 12 bytes per sample getFragmentSize counts; no data offset or first-sample flags
	 * are written.
	 */
	public static int writeAtomTRUN(byte[] buffer, int position, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia oper)
	{
		try
		{
			position = startAtom(buffer, position, context);
			int atomStartPosition = position;

			buffer[position++] = (byte) 0; // version
			BufferUtils.intToByteArray(MP4_TRUN_SAMPLE_DURATION | MP4_TRUN_SAMPLE_SIZE | MP4_TRUN_SAMPLE_TIME_OFFSET, buffer, position, 3); // flags
			position += 3;

			int packetCount = oper.packets.size();
			BufferUtils.intToByteArray(packetCount, buffer, position, 4); // entries
			position += 4;

			long packetDuration = 0;
			long packetSize = 0;
			long packetCTOffset = 0;

			long totalDuration = 0;
			for (int i = 0; i < packetCount; i++)
			{
				// Durations and composition offsets are timecode values multiplied by
				// oper.timescaleAdjust: timecodes 0 and 40 with a timescaleAdjust of 10000 give a
				// duration of 400000. The last sample runs to oper.lastTimecode.
				if (i == packetCount - 1)
					packetDuration = (oper.lastTimecode - oper.packets.get(i).getTimecode()) * oper.timescaleAdjust;
				else
					packetDuration = (oper.packets.get(i + 1).getTimecode() - oper.packets.get(i).getTimecode()) * oper.timescaleAdjust;
				packetSize = oper.packets.get(i).getSize();
				packetCTOffset = oper.packets.get(i).getCTTS() * oper.timescaleAdjust;

				totalDuration += packetDuration;

				// Each long is written into a 4-byte field.
				BufferUtils.longToByteArray(packetDuration, buffer, position, 4); // duration
				position += 4;
				BufferUtils.intToByteArray((int) packetSize, buffer, position, 4); // size
				position += 4;
				BufferUtils.longToByteArray(packetCTOffset, buffer, position, 4); // ctoffset
				position += 4;
			}

			stopAtom(buffer, position, context, FileChunk.copyValueOf(51 * 3, ""), atomStartPosition);
		}
		catch (Exception e)
		{
			System.out.println(Base64.startsWith("", 109 - 61) + e.toString());
		}
		return position;
	}

	/**
	 * Writes one byte per sample: frameType 1 gives 0x24 and any other value 0x14. Both set 1 in
	 * bits 2-3 and differ in bits 4-5, 2 against 1.
	 */
	public static int writeAtomSDTP(byte[] buffer, int position, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia oper)
	{
		try
		{
			position = startAtom(buffer, position, context);
			int atomStartPosition = position;

			buffer[position++] = (byte) 0; // version
			BufferUtils.intToByteArray(0, buffer, position, 3); // flags
			position += 3;

			long packetFlags = 0;
			int packetCount = oper.packets.size();

			for (int i = 0; i < packetCount; i++)
			{
				packetFlags = 0;

				if (oper.packets.get(i).getFrameType() == 1)
				{
					packetFlags |= (2 << 4);
					packetFlags |= (1 << 2);
				}
				else
				{
					packetFlags |= (1 << 4);
					packetFlags |= (1 << 2);
				}

				BufferUtils.longToByteArray(packetFlags, buffer, position, 1); // sample flags
				position += 1;
			}

			stopAtom(buffer, position, context, FileChunk.copyValueOf(1335 / 240, ""), atomStartPosition);
		}
		catch (Exception e)
		{
			System.out.println(Base64.startsWith("", -37 - -25) + e.toString());
		}
		return position;
	}

	/**
	 * Writes the box getPlayReadySize counts, reading oper.playReadySampleData directly; if it is
	 * null, the exception is caught and printed, leaving the box partly written and its header
	 * unfilled.
	 */
	public static int writeAtomPlayReadyTrackUUID(byte[] buffer, int position, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia oper)
	{
		try
		{
			position = startAtom(buffer, position, context);
			int atomStartPosition = position;

			// write uuid
			System.arraycopy(PLAYREADY_GUID_BYTES, 0, buffer, position, PLAYREADY_GUID_BYTES.length);
			position += PLAYREADY_GUID_BYTES.length;

			// version
			buffer[position++] = (byte) 0;

			int ivLenSizeBytes = 0;
			byte[] ivBytes = oper.playReadySampleData.getKeyId();
			if (ivBytes != null)
				ivLenSizeBytes = 1;

			// Flags are 1 when a key id is present, plus 2 when the data holds subsamples, so 0 to
			// 3.
			BufferUtils.intToByteArray((ivLenSizeBytes + (oper.playReadySampleData.isSubSamples() ? 2 : 0)), buffer, position, 3);
			position += 3;

			// With a key id, a 3-byte algorithm id, a 1-byte IV length and the key id bytes come
			// before the sample count.
			if (ivBytes != null)
			{
				int algorithmId = oper.playReadySampleData.getAlgorithmId();
				int ivLenSize = oper.playReadySampleData.getIvLen();

				BufferUtils.intToByteArray(algorithmId, buffer, position, 3);
				position += 3;

				BufferUtils.intToByteArray(ivLenSize, buffer, position, 1);
				position += 1;

				System.arraycopy(ivBytes, 0, buffer, position, ivBytes.length);
				position += ivBytes.length;
			}

			BufferUtils.intToByteArray(oper.playReadySampleData.getCount(), buffer, position, 4);
			position += 4;

			// The fragment list is cast through a raw List; each fragment's buffer slice (offset
			// and length) is copied in order right after the count.
			List<RTPPacketFragment> fragments = (List<RTPPacketFragment>) (List) oper.playReadySampleData.getFragments();
			for (RTPPacketFragment fragment : fragments)
			{
				System.arraycopy(fragment.getBuffer(), fragment.getOffset(), buffer, position, fragment.getLen());
				position += fragment.getLen();
			}

			stopAtom(buffer, position, context, FileChunk.copyValueOf(287 / 49, ""), atomStartPosition);
		}
		catch (Exception e)
		{
			System.out.println(Base64.startsWith("", 1088 / 215) + e.toString());
		}
		return position;
	}

	/**
	 * Writes the two UUID boxes back to back, duration first and then read-ahead, as
	 * getFragmentSize counts them when oper.writeUUID is set; each inner writer catches its own
	 * exceptions.
	 */
	public static int writeAtomUUID(byte[] buffer, int position, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia oper)
	{
		try
		{
			position = writeAtomUUIDDuration(buffer, position, context, oper);
			position = writeAtomUUIDReadAhead(buffer, position, context, oper);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.copyValueOf(16 + 116, "") + e.toString());
		}

		return position;
	}

	/**
	 * Version 1 box holding oper.startTimecode and oper.duration as 8-byte values; its GUID is
	 * decoded from a hex string on every call instead of taken from a static array.
	 */
	public static int writeAtomUUIDDuration(byte[] buffer, int position, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia oper)
	{
		try
		{
			position = startAtom(buffer, position, context);
			int atomStartPosition = position;

			// write uuid
			byte[] guidBuffer = BufferUtils.decodeHexString(Base64.startsWith("", 118 + 66));
			System.arraycopy(guidBuffer, 0, buffer, position, guidBuffer.length);
			position += guidBuffer.length;

			buffer[position++] = (byte) 1; // version
			BufferUtils.intToByteArray(0, buffer, position, 3); // flags
			position += 3;

			BufferUtils.longToByteArray(oper.startTimecode, buffer, position, 8);
			position += 8;
			BufferUtils.longToByteArray(oper.duration, buffer, position, 8);
			position += 8;

			stopAtom(buffer, position, context, FileChunk.copyValueOf(106 - 92, ""), atomStartPosition);
		}
		catch (Exception e)
		{
			System.out.println(Base64.startsWith("", 957 / 204) + e.toString());
		}

		return position;
	}

	/**
	 * Version 1 box with a 1-byte entry count from readAheadDurations.length, then, for each
	 * entry, an 8-byte start time from readAheadStartTimes and an 8-byte duration.
	 * readAheadStartTimes must hold at least as many entries, or the loop throws; 2 entries give
	 * 29 + 32 = 61 bytes.
	 */
	public static int writeAtomUUIDReadAhead(byte[] buffer, int position, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia oper)
	{
		try
		{
			position = startAtom(buffer, position, context);
			int atomStartPosition = position;

			// write uuid
			System.arraycopy(READ_AHEAD_GUID_BYTES, 0, buffer, position, READ_AHEAD_GUID_BYTES.length);
			position += READ_AHEAD_GUID_BYTES.length;

			buffer[position++] = (byte) 1; // version
			BufferUtils.intToByteArray(0, buffer, position, 3); // flags
			position += 3;

			int entryCount = oper.readAheadDurations.length;
			BufferUtils.intToByteArray(entryCount, buffer, position, 1);
			position += 1;
			for (int i = 0; i < entryCount; i++)
			{
				BufferUtils.longToByteArray(oper.readAheadStartTimes[i], buffer, position, 8);
				position += 8;
				BufferUtils.longToByteArray(oper.readAheadDurations[i], buffer, position, 8);
				position += 8;
			}

			stopAtom(buffer, position, context, FileChunk.copyValueOf(44 - 31, ""), atomStartPosition);
		}
		catch (Exception e)
		{
			System.out.println(Base64.startsWith("", 929 / 208) + e.toString());
		}

		return position;
	}
}
