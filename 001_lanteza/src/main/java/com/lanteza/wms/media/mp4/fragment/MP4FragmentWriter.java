/*
 * Computes the byte sizes of MP4 boxes and writes them into a byte array the caller supplies. It
 * covers init-segment boxes, fragment headers for plain and DASH output, and CENC and PlayReady
 * protection boxes. Most get...Size methods mirror a writeAtom... method field by field, so a
 * caller can add up the sizes, allocate the buffer and then write. Writers take the buffer, the
 * current index and a MP4FragmentWriterContext, and return the index after what they wrote; each
 * reserves 8 header bytes with startAtom and fills in size and type with stopAtom once the payload
 * is in place. Container boxes are split into writeStart.../writeStop... pairs that push and pop
 * the payload start on the context, so the pairs must nest in last-in-first-out order. Writers
 * catch and log any exception and return the index they had reached.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.cenc.ICencDRMInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashSampleAuxiliaryData;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.ac3.AC3Utils;

import java.util.ArrayList;
import java.util.List;

public class MP4FragmentWriter
{
	/**
	 * Copied whole into the PlayReady uuid box right after its header. getPlayReadySize counts
	 * GUIDESIZE bytes for it, so the decoded array must be 16 bytes long for the computed and
	 * written sizes to match.
	 */
	public static final byte[] PLAYREADY_GUID_BYTES = BufferUtils.decodeHexString(Base64.endsWith(57*17, ""));
	public static final String  DURATION_GUID = "";
	public static final byte[] DURATION_GUID_BYTES = BufferUtils.decodeHexString(Base64.endsWith(77, ""));
	public static final int DURATION_BUFFER_OFFSET_TO_START = 20;
	/**
	 * The duration field lies 8 bytes past the start field, which is the width of the 8-byte start
	 * timecode that writeAtomUUIDDuration writes just before the duration.
	 */
	public static final int DURATION_BUFFER_OFFSET_TO_DURATION = DURATION_BUFFER_OFFSET_TO_START + 8;
	public static final String  READ_AHEAD_GUID = "";
	public static final byte[] READ_AHEAD_GUID_BYTES = BufferUtils.decodeHexString(JSON.copyValueOf("", 85));

	/**
	 * Every box starts with a 4-byte total size and a 4-byte type; startAtom reserves exactly this
	 * many bytes and stopAtom fills them in.
	 */
	public static final int ATOMHEADERSIZE = 8;
	/**
	 * One version byte plus three flag bytes, the prefix of every full box written here.
	 */
	public static final int VERSIONFLAGSSIZE = 4;
	/**
	 * Width of a GUID or key ID. It is also the number of KID bytes copied into tenc and into the
	 * sample group entry.
	 */
	public static final int GUIDESIZE = 16;

	/**
	 * Bits of tfhdFlags. Each of the first five that is set adds one optional field in getTfhdSize
	 * and writeAtomTFHD, in this bit order; the 0x10000 and 0x20000 bits add no bytes.
	 */
	public static final int MP4_TFHD_BASE_DATA_OFFSET = 0x00001;
	public static final int MP4_TFHD_SAMPLE_DESC_IDX = 0x00002;
	public static final int MP4_TFHD_SAMPLE_DURATION = 0x00008;
	public static final int MP4_TFHD_DFLT_SAMPLE_SIZE = 0x00010;
	public static final int MP4_TFHD_DFLT_SAMPLE_FLAGS = 0x00020;
	public static final int MP4_TFHD_DURATION_IS_EMPTY = 0x10000;
	public static final int MP4_TFHD_DEFAULT_BASE_IS_MOOF = 0x20000;

	/**
	 * Bits of trunFlags, read by getTRUNSize and writeAtomTRUNDASH. The two header bits add one
	 * 4-byte field each, and each of the four per-sample bits adds 4 bytes per sample.
	 * writeAtomTRUN ignores trunFlags and always uses 0x100 | 0x200 | 0x800.
	 */
	public static final int MP4_TRUN_DATA_OFFSET = 0x000001;
	public static final int MP4_TRUN_FIRST_FLAGS = 0x000004; 
	public static final int MP4_TRUN_SAMPLE_DURATION = 0x00100; 
	public static final int MP4_TRUN_SAMPLE_SIZE = 0x00200;
	public static final int MP4_TRUN_SAMPLE_FLAGS = 0x00400;
	public static final int MP4_TRUN_SAMPLE_TIME_OFFSET = 0x00800;

	/**
	 * Total size of a non-DASH fragment, including the media payload in its mdat.
	 */
	static public int getFragmentSize(MP4FragmentWriterMedia outputMedia)
	{
		return MP4FragmentWriter.getFragmentSize(outputMedia, true);
	}

	/**
	 * Sums getSize() over all packets into an int; an empty packet list yields 0.
	 */
	static public int getMediaSize(MP4FragmentWriterMedia inputMedia)
	{
		int mediaSize = 0;
		for (IMP4MediaPacket media : inputMedia.packets)
			mediaSize += media.getSize();
		return mediaSize;
	}

	/**
	 * Size of a non-DASH fragment: moof with mfhd, traf, tfhd, trun and sdtp, the optional uuid
	 * boxes, the optional PlayReady box, then mdat. The trun term assumes 12 bytes per sample,
	 * matching writeAtomTRUN, and no tfdt is counted. Example with two samples, tfhdFlags 0, no
	 * uuid, no PlayReady and 1000 media bytes: moof is 8+16+8+16+40+14 = 102, mdat is 1008, total
	 * 1110.
	 */
	static public int getFragmentSize(MP4FragmentWriterMedia inputMedia, boolean includeMedia)
	{
		int fragmentSize = 0;

		int sampleCount = inputMedia.packets.size();

		int mediaSize = 0;
		// With includeMedia false, mediaSize stays 0 but the 8-byte mdat header is still counted,
		// so the result is the number of bytes that precede the payload.
		if (includeMedia)
		{
			for (IMP4MediaPacket media : inputMedia.packets)
			{
				mediaSize += media.getSize();
			}
		}


		int moofSize = 		ATOMHEADERSIZE																								// moof:=size(4) + type(4) 
						+	ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4																		// mfhd:=size(4) + type(4) + version/flags(4) + seq(4)
						+	ATOMHEADERSIZE																								// traf:=size(4) + type(4) 
						+	getTfhdSize(inputMedia)																						// tfhd
						+	ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4 + (12 * sampleCount)													// trun:=size(4) + type(4) + version/flags(4) + sampleCount(4) + (dur(4)+size(4)+timeOffset(4))*sampleCount
						+   ATOMHEADERSIZE + VERSIONFLAGSSIZE + sampleCount																// sdtp:=size(4) + type(4) + version/flags(4) + isIFrameAndOther(1)*sampleCount
						;

		// Two uuid boxes. The duration box is 44 bytes, and the read-ahead box is 29 bytes plus 16
		// per entry (61 bytes for two entries), matching what writeAtomUUIDDuration and
		// writeAtomUUIDReadAhead emit.
		if (inputMedia.writeUUID)
		{
			moofSize = moofSize 
						+ ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 16												// uuid:=size(4) + type(4) + guid(16) + version/flags(4) + startTimecode(8) + duration(8)
						+ ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 1 + (inputMedia.readAheadDurations.length << 4)		    // uuid:=size(4) + type(4) + guid + version/flags(4) + count(1) + samples*16
						;
		}

		// getPlayReadySize returns 0 when playReadySampleData is null, so unprotected fragments
		// add nothing here.
		moofSize = moofSize 
						+ getPlayReadySize(inputMedia.playReadySampleData)															// uuid:=size(4) + type(4) + guid(16) + version/flags(4) + keyId(16) + sampleCount(2) + subsampleCount(2) + .....+IV+count*6
						;

		int mdatSize =      ATOMHEADERSIZE + mediaSize;																					// mdat:=size(4) + type(4) + raw AVCC / AAC data length prefixed

		fragmentSize = moofSize + mdatSize;

		return fragmentSize;
	}

	/**
	 * Sums the init-segment size: ftyp; moov with mvhd; pssh boxes when any track is encrypted;
	 * iods; mvex with per-track mehd and trex; then a full trak tree per track. Either argument
	 * may be null but not both, because movie-level sizes are read from the first non-null of
	 * audio, then video. The per-track loops visit audio before video. useEncryption alone decides
	 * whether mehd boxes are counted, so the writer must decide the same way.
	 */
	public static int getDashInitFileSize(MP4FragmentWriterMedia inputMediaV, MP4FragmentWriterMedia inputMediaA, boolean useEncryption)
	{
		int initSize = 0;

		boolean isEnc = false;

		// Audio is preferred for movie-level fields (ftyp brands, mvhd version, pssh data); video
		// is used only when there is no audio track.
		MP4FragmentWriterMedia inputMediaModel = inputMediaA;
		if (inputMediaModel == null)
			inputMediaModel = inputMediaV;

		List<MP4FragmentWriterMedia> listMedia = new ArrayList<MP4FragmentWriterMedia>();
		if (inputMediaA != null)
		{
			listMedia.add(inputMediaA);
			if (inputMediaA.cencInfo != null && inputMediaA.cencInfo.isValid())
				isEnc = true;
		}
		if (inputMediaV != null)
		{
			listMedia.add(inputMediaV);
			if (inputMediaV.cencInfo != null && inputMediaV.cencInfo.isValid())
				isEnc = true;
		}

		initSize += getFTYPSize(inputMediaModel);

		initSize += ATOMHEADERSIZE;
		initSize += getMVHDSize(inputMediaModel);

		// isEnc becomes true if either track carries valid CENC info. One pssh box is then counted
		// per entry of the model track's DRM map, each sized by getPsshSize from that DRM's pssh
		// data.
		if (isEnc)
		{
            for (ICencDRMInfo drmInfo : inputMediaModel.cencInfo.getDRMs().values())
                initSize += getPsshSize(inputMediaModel, drmInfo);
		}

		initSize += getIODSSize(inputMediaModel);

		// Header of the container that holds the mehd and trex boxes counted next.
		initSize += ATOMHEADERSIZE;

		for (MP4FragmentWriterMedia inputMediaX : listMedia)
		{
			if (useEncryption)
				initSize += getMEHDSize(inputMediaX);
			initSize += getTREXSize(inputMediaX);
		}

		// Adds the trak hierarchy in the nesting the writers use. trak holds tkhd and mdia; mdia
		// holds mdhd, hdlr and minf; minf holds the media header, dinf with dref, and stbl; stbl
		// holds stsd and the four empty sample tables.
		for (MP4FragmentWriterMedia inputMediaX : listMedia)
		{
			initSize += ATOMHEADERSIZE; 																									// trak:=length 4 bytes + "trak" 4 bytes
			initSize += getTKHDSize(inputMediaX);																							// tkhd:=length 4 bytes + "tkhd" 4 bytes

			initSize += ATOMHEADERSIZE; 																									// mdia:=length 4 bytes + "mdia" 4 bytes
			initSize += getMDHDSize(inputMediaX) + getHDLRSize(inputMediaX);																// mdhd, hdlr

			initSize += ATOMHEADERSIZE; 																									// minf:=length 4 bytes + "minf" 4 bytes
			initSize += getVMHDSMHDSize(inputMediaX);																						// vhmd or smhd

			initSize += ATOMHEADERSIZE; 																									// dinf:=length 4 bytes + "dinf" 4 bytes
			initSize += getDREFSize(inputMediaX);																							// dref:=length 4 bytes + "dref" 4 bytes

			initSize += ATOMHEADERSIZE; 																									// stbl:=length 4 bytes + "stbl" 4 bytes
			initSize += getSTSDSize(inputMediaX);																							// stsd:=length 4 bytes + "stsd" 4 bytes 
			initSize += getSTTSEmpty(inputMediaX);
			initSize += getSTSCEmpty(inputMediaX);
			initSize += getSTSZEmpty(inputMediaX);
			initSize += getSTCOEmpty(inputMediaX);
		}

		return initSize;
	}

	/**
	 * Size of the per-segment prefix: styp followed by sidx.
	 */
	public static int getDashFragmentFileHeaderSize(MP4FragmentWriterMedia inputMediaV, MP4FragmentWriterMedia inputMediaA)
	{
		int initSize = 0;

		initSize += getSTYPSize(inputMediaV, inputMediaA);
		initSize += getSIDXSize(inputMediaV, inputMediaA);

		return initSize;
	}

	/**
	 * Bytes from the start of a combined moof up to and including the mdat header, for one or two
	 * tracks. Movie-level pssh boxes come from the audio track when present. Each present track
	 * adds traf, tfhd, tfdt and trun, plus the optional uuid boxes. When its CENC info is valid it
	 * also adds saiz, saio and senc, and with rotating keys sbgp and sgpd as well. The media
	 * payload is not included.
	 */
	public static int getDashFragmentMOOFHeaderSize(MP4FragmentWriterMedia inputMediaV, MP4FragmentWriterMedia inputMediaA)
	{
		int moofHeaderSize = 	ATOMHEADERSIZE																										// moof:=size(4) + type(4) 
							+	ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4																				// mfhd:=size(4) + type(4) + version/flags(4) + seq(4)
							;

		MP4FragmentWriterMedia inputMediaModel = inputMediaA;
		if (inputMediaModel == null)
			inputMediaModel = inputMediaV;

        if (inputMediaModel.cencInfo != null && inputMediaModel.cencInfo.isValid())
        {
            for (ICencDRMInfo drmInfo : inputMediaModel.cencInfo.getDRMs().values())
                moofHeaderSize += getPsshSize(inputMediaModel, drmInfo);
        }

		// Visits audio (i = 0), then video (i = 1), skipping a null track, so either track alone
		// also works.
		for (int i = 0;i < 2; i++)
		{
			MP4FragmentWriterMedia inputMedia = null;
			switch (i)
			{
			case 0:
				inputMedia = inputMediaA;
				break;
			case 1:
				inputMedia = inputMediaV;
				break;
			}
			if (inputMedia == null)
				continue;

			moofHeaderSize = moofHeaderSize + ATOMHEADERSIZE																							// traf:=size(4) + type(4) 
							+ getTfhdSize(inputMedia)																								// tfhd:=size(4) + type(4) + version/flags(4) + dataOffset(8)+ sampleDescIndex(4)
							+ getTFDTSize(inputMedia)																								// tfdt:=size(4) + type(4) + version/flags(4) + start timecode(8)
							+ getTRUNSize(inputMedia);
			if (inputMedia.writeUUID)
			{
				moofHeaderSize = moofHeaderSize
								+ ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 16																	// uuid:=size(4) + type(4) + guid(16) + version/flags(4) + startTimecode(8) + duration(8)
								+ ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 1 + (inputMedia.readAheadDurations.length << 4)		    			// uuid:=size(4) + type(4) + guid + version/flags(4) + count(1) + samples*16
								;
			}

			if (inputMedia.cencInfo != null && inputMedia.cencInfo.isValid())
			{
				moofHeaderSize = moofHeaderSize 
								+ getSAIZSize(inputMedia)
								+ getSAIOSize(inputMedia)
								+ getSENCDataSize(inputMedia); 
				// Rotating keys add the sample-to-group and group-description boxes, whose entry
				// carries the key ID from cencInfo. Their sizes are fixed at 28 and 44 bytes.
				if (inputMedia.cencInfo.getIsRotatingKeys())
					moofHeaderSize = moofHeaderSize
								+ getSBGPSize(inputMedia)
								+ getSGPDSize(inputMedia);
			}
		}

		// Counting the 8-byte mdat header makes the total equal the offset of the first media byte
		// from the start of moof, when the boxes are written in this order.
		moofHeaderSize += ATOMHEADERSIZE; // mdat:=size(4) + type(4) (atom header)



		return moofHeaderSize;
	}

	/**
	 * Single-track variant of the moof header size. It uses tfdt and a PlayReady uuid box instead
	 * of CENC boxes, ends with the 8-byte mdat header, and excludes the media payload.
	 */
	public static int getDashMediaHeaderSize(MP4FragmentWriterMedia inputMedia)
	{
		int moofHeaderSize = 	ATOMHEADERSIZE																									// moof:=size(4) + type(4) 
							+ 	ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4																			// mfhd:=size(4) + type(4) + version/flags(4) + seq(4)
							+ 	ATOMHEADERSIZE																									// traf:=size(4) + type(4) 
							+ 	getTfhdSize(inputMedia)																							// tfhd:=size(4) + type(4) + version/flags(4) + dataOffset(8)+ sampleDescIndex(4)
							+ 	getTFDTSize(inputMedia) 
							+ 	getTRUNSize(inputMedia)
							;
		if (inputMedia.writeUUID)
		{
			moofHeaderSize = moofHeaderSize
								+ ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 16																// uuid:=size(4) + type(4) + guid(16) + version/flags(4) + startTimecode(8) + duration(8)
								+ ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 1 + (inputMedia.readAheadDurations.length << 4)				   					   			// uuid:=size(4) + type(4) + guid + version/flags(4) + count(1) + samples*16
								;
		}
		moofHeaderSize = moofHeaderSize + getPlayReadySize(inputMedia.playReadySampleData);				// uuid:=size(4) + type(4) + guid(16) + version/flags(4) + keyId(16) + sampleCount(2) + subsampleCount(2) + .....+IV+count*6

		moofHeaderSize += ATOMHEADERSIZE; // mdat:=size(4) + type(4) (atom header)

		return moofHeaderSize;
	}

	/**
	 * Size of the PlayReady uuid box, or 0 for null input. Example with a key ID and getSize() of
	 * 100: 8+16+4 = 28, plus 20 for the key ID and algorithm fields, plus 4 for the count, plus
	 * 100, giving 152. Without a key ID it is 132.
	 */
	static public int getPlayReadySize(PlayReadySampleData playReadySampleData)
	{
		int playreadySize = 0;
		if (playReadySampleData != null)
		{
			playreadySize += 	ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE 													// uuid:=size(4) + type(4) + guid(16) + version/flags(4) + 
								;
			// Mirrors the writer, which adds 3 bytes of algorithm ID, 1 byte of IV length and the
			// key ID only when getKeyId() is non-null. The 16 counted here assume a 16-byte key
			// ID.
			if (playReadySampleData.getKeyId() != null)
				playreadySize += GUIDESIZE + 4;																					// + keyId(16) + ivLen(1) + algorithmId(3)
			// The writer copies every fragment from getFragments(), while the count here uses
			// getSize(), so both must describe the same bytes.
			playreadySize += 	4 																								// + sampleCount(4) + 
								+ playReadySampleData.getSize() 																// + IV+subsampleData
								;
		}
		return playreadySize;
	}

	/**
	 * Reserves the 8-byte size/type header by skipping over it without writing anything. It
	 * returns the payload start that stopAtom later needs; neither the buffer nor the context is
	 * touched.
	 */
	public static int startAtom(byte[] outputBuffer, int pos, @SuppressWarnings("unused") MP4FragmentWriterContext mp4Context)
	{
		pos += 8;
		return pos;
	}
	
	/**
	 * Fills in a header reserved by startAtom once the payload has been written. startPos is the
	 * payload start, so size is the payload length and the header sits 8 bytes before startPos.
	 * Example: startPos 108 and outputIndex 150 give size 42, the header at 100 and a stored total
	 * of 50. The first 4 bytes of atomName, in the platform default charset, become the type, so a
	 * name shorter than 4 bytes throws.
	 */
	public static void stopAtom(byte[] outputBuffer, int outputIndex, @SuppressWarnings("unused") MP4FragmentWriterContext mp4Context, String atomName, int startPos)
	{
		int size = outputIndex - startPos;
		int outputPos = outputIndex - size - 8;
		
		BufferUtils.intToByteArray(size + 8, outputBuffer, outputPos, 4);
		System.arraycopy(atomName.getBytes(), 0, outputBuffer, outputPos + 4, 4);
	}
	
	/**
	 * Variant for boxes whose size is known before their payload is written. outputIndex must be
	 * the payload start, the header goes at outputIndex - 8, and startPos is not read.
	 * writeStopMDAT with mdatSize uses this to stamp the mdat header ahead of the media bytes.
	 */
	public static void stopAtom(byte[] outputBuffer, int outputIndex, @SuppressWarnings("unused") MP4FragmentWriterContext mp4Context, String atomName, int startPos, int size)
	{
		int outputPos = outputIndex - 8;
		
		BufferUtils.intToByteArray(size + 8, outputBuffer, outputPos, 4);
		System.arraycopy(atomName.getBytes(), 0, outputBuffer, outputPos + 4, 4);
	}
	
	/**
	 * Opens a container by pushing its payload start on the context, so the matching writeStopMOOF
	 * can pop it after all children are written.
	 */
	public static int writeStartMOOF(byte[] outputBuffer, int outputIndex, MP4FragmentWriterContext mp4Context)
	{
		outputIndex = startAtom(outputBuffer, outputIndex, mp4Context);
		mp4Context.pushStartLoc(outputIndex);
		return outputIndex;
	}

	/**
	 * Pops the start pushed by the most recent writeStart... call, so any start/stop pair left
	 * unbalanced inside this box would close the wrong header. Only the reserved header is
	 * written, so the returned index is the one passed in.
	 */
	public static int writeStopMOOF(byte[] outputBuffer, int outputIndex, MP4FragmentWriterContext mp4Context)
	{
		stopAtom(outputBuffer, outputIndex, mp4Context, Base64.endsWith(23, ""), mp4Context.popStartLoc());
		return outputIndex;
	}

	public static int writeStartMOOV(byte[] outputBuffer, int outputIndex, MP4FragmentWriterContext mp4Context)
	{
		outputIndex = startAtom(outputBuffer, outputIndex, mp4Context);
		mp4Context.pushStartLoc(outputIndex);
		return outputIndex;
	}

	public static int writeStopMOOV(byte[] outputBuffer, int outputIndex, MP4FragmentWriterContext mp4Context)
	{
		stopAtom(outputBuffer, outputIndex, mp4Context, Base64.endsWith(4,""), mp4Context.popStartLoc());
		return outputIndex;
	}
	
	public static int writeStartSINF(byte[] outputBuffer, int outputIndex, MP4FragmentWriterContext mp4Context)
	{
		outputIndex = startAtom(outputBuffer, outputIndex, mp4Context);
		mp4Context.pushStartLoc(outputIndex);
		return outputIndex;
	}

	public static int writeStopSINF(byte[] outputBuffer, int outputIndex, MP4FragmentWriterContext mp4Context)
	{
		stopAtom(outputBuffer, outputIndex, mp4Context, JSON.copyValueOf("", 893), mp4Context.popStartLoc());
		return outputIndex;
	}

	public static int writeStartTRAK(byte[] outputBuffer, int outputIndex, MP4FragmentWriterContext mp4Context)
	{
		outputIndex = startAtom(outputBuffer, outputIndex, mp4Context);
		mp4Context.pushStartLoc(outputIndex);
		return outputIndex;
	}

	public static int writeStopTRAK(byte[] outputBuffer, int outputIndex, MP4FragmentWriterContext mp4Context)
	{
		stopAtom(outputBuffer, outputIndex, mp4Context, Base64.endsWith(27,""), mp4Context.popStartLoc());
		return outputIndex;
	}
	
	/**
	 * Pushes the payload start for mdat; it is popped by either writeStopMDAT overload.
	 */
	public static int writeStartMDAT(byte[] outputBuffer, int outputIndex, MP4FragmentWriterContext mp4Context)
	{
		outputIndex = startAtom(outputBuffer, outputIndex, mp4Context);
		mp4Context.pushStartLoc(outputIndex);
		return outputIndex;
	}
	
	public static int writeStopMDIA(byte[] outputBuffer, int outputIndex, MP4FragmentWriterContext mp4Context)
	{
		stopAtom(outputBuffer, outputIndex, mp4Context, Base64.endsWith(4,""), mp4Context.popStartLoc());
		return outputIndex;
	}

	public static int writeStartMDIA(byte[] outputBuffer, int outputIndex, MP4FragmentWriterContext mp4Context)
	{
		outputIndex = startAtom(outputBuffer, outputIndex, mp4Context);
		mp4Context.pushStartLoc(outputIndex);
		return outputIndex;
	}

	public static int writeStopMVEX(byte[] outputBuffer, int outputIndex, MP4FragmentWriterContext mp4Context)
	{
		stopAtom(outputBuffer, outputIndex, mp4Context, Base64.endsWith(671,""), mp4Context.popStartLoc());
		return outputIndex;
	}

	public static int writeStartMVEX(byte[] outputBuffer, int outputIndex, MP4FragmentWriterContext mp4Context)
	{
		outputIndex = startAtom(outputBuffer, outputIndex, mp4Context);
		mp4Context.pushStartLoc(outputIndex);
		return outputIndex;
	}

	public static int writeStopMINF(byte[] outputBuffer, int outputIndex, MP4FragmentWriterContext mp4Context)
	{
		stopAtom(outputBuffer, outputIndex, mp4Context, Base64.endsWith(61,""), mp4Context.popStartLoc());
		return outputIndex;
	}

	public static int writeStartMINF(byte[] outputBuffer, int outputIndex, MP4FragmentWriterContext mp4Context)
	{
		outputIndex = startAtom(outputBuffer, outputIndex, mp4Context);
		mp4Context.pushStartLoc(outputIndex);
		return outputIndex;
	}

	public static int writeStopDINF(byte[] outputBuffer, int outputIndex, MP4FragmentWriterContext mp4Context)
	{
		stopAtom(outputBuffer, outputIndex, mp4Context, JSON.copyValueOf("", 5), mp4Context.popStartLoc());
		return outputIndex;
	}

	public static int writeStartSTBL(byte[] outputBuffer, int outputIndex, MP4FragmentWriterContext mp4Context)
	{
		outputIndex = startAtom(outputBuffer, outputIndex, mp4Context);
		mp4Context.pushStartLoc(outputIndex);
		return outputIndex;
	}

	public static int writeStopSTBL(byte[] outputBuffer, int outputIndex, MP4FragmentWriterContext mp4Context)
	{
		stopAtom(outputBuffer, outputIndex, mp4Context, JSON.copyValueOf("", 451), mp4Context.popStartLoc());
		return outputIndex;
	}

	public static int writeStartDINF(byte[] outputBuffer, int outputIndex, MP4FragmentWriterContext mp4Context)
	{
		outputIndex = startAtom(outputBuffer, outputIndex, mp4Context);
		mp4Context.pushStartLoc(outputIndex);
		return outputIndex;
	}

	public static int writeStopMDAT(byte[] outputBuffer, int outputIndex, MP4FragmentWriterContext mp4Context)
	{
		stopAtom(outputBuffer, outputIndex, mp4Context, JSON.copyValueOf("", 3), mp4Context.popStartLoc());
		return outputIndex;
	}

	/**
	 * For an mdat whose payload is not yet in the buffer: the caller passes the payload start as
	 * outputIndex and the payload length as mdatSize. The popped start is passed on but not read
	 * by that stopAtom overload; popping it still keeps the context stack balanced.
	 */
	public static int writeStopMDAT(byte[] outputBuffer, int outputIndex, MP4FragmentWriterContext mp4Context, int mdatSize)
	{
		stopAtom(outputBuffer, outputIndex, mp4Context, JSON.copyValueOf("", 9), mp4Context.popStartLoc(), mdatSize);
		return outputIndex;
	}

	public static int writeStartTRAF(byte[] outputBuffer, int outputIndex, MP4FragmentWriterContext mp4Context)
	{
		outputIndex = startAtom(outputBuffer, outputIndex, mp4Context);
		mp4Context.pushStartLoc(outputIndex);
		return outputIndex;
	}

	public static int writeStopTRAF(byte[] outputBuffer, int outputIndex, MP4FragmentWriterContext mp4Context)
	{
		stopAtom(outputBuffer, outputIndex, mp4Context, Base64.endsWith(4,""), mp4Context.popStartLoc());
		return outputIndex;
	}

	/**
	 * Sizes the segment type box: 8 header bytes, 4 for the minor version, and the encoded lengths
	 * of the major and compatible brands. A 4-byte major brand and two 4-byte compatible brands
	 * give 24. Video is preferred here, unlike writeAtomSIDX, which prefers audio.
	 */
	public static int getSTYPSize(MP4FragmentWriterMedia inputVideoMedia, MP4FragmentWriterMedia inputAudioMedia)
	{
		int stypSize =   ATOMHEADERSIZE																	// styp:=size(4) + type(4) + 
				+	VERSIONFLAGSSIZE																// + minor version(4)
						;
		MP4FragmentWriterMedia inputMedia = inputVideoMedia;
		if (inputMedia == null)
			inputMedia = inputAudioMedia;
		
		stypSize += inputMedia.majorBrand.getBytes().length;

		for (int i = 0; i < inputMedia.compatibleBrands.length; i++)
			stypSize += inputMedia.compatibleBrands[i].getBytes().length;

		return stypSize;
	}

	/**
	 * Writes the major brand, the 4-byte majorBrandVersion, then each compatible brand in order,
	 * all from the video track when present, so the bytes match getSTYPSize for the same
	 * arguments. At least one track must be non-null.
	 */
	public static int writeAtomSTYP(byte[] outputBuffer, int outputIndex, MP4FragmentWriterContext mp4Context, MP4FragmentWriterMedia inputVideoMedia, MP4FragmentWriterMedia inputAudioMedia)
	{
		try
		{
			int atomStart = outputIndex = startAtom(outputBuffer, outputIndex, mp4Context);	

			MP4FragmentWriterMedia inputMedia = inputVideoMedia;
			if (inputMedia == null)
				inputMedia = inputAudioMedia;
			
			byte[] majorBrandBytes = inputMedia.majorBrand.getBytes();
			System.arraycopy(majorBrandBytes, 0, outputBuffer, outputIndex, majorBrandBytes.length);
			outputIndex += majorBrandBytes.length;

			BufferUtils.intToByteArray(inputMedia.majorBrandVersion, outputBuffer, outputIndex, 4);
			outputIndex += 4;

			for (int i = 0; i < inputMedia.compatibleBrands.length; i++)
			{
				byte[] compatibleBrandBytes = inputMedia.compatibleBrands[i].getBytes();
				System.arraycopy(compatibleBrandBytes, 0, outputBuffer, outputIndex, compatibleBrandBytes.length);
				outputIndex += compatibleBrandBytes.length;
			}
			stopAtom(outputBuffer, outputIndex, mp4Context, JSON.copyValueOf("", 855), atomStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.endsWith(94,""),e);
		}
		return outputIndex;
	}

	/**
	 * Same layout as getSTYPSize, but read from a single media object.
	 */
	public static int getFTYPSize(MP4FragmentWriterMedia inputMedia)
	{
		int ftypSize =   ATOMHEADERSIZE																			// ftyp:=size(4) + type(4) + 
										+	VERSIONFLAGSSIZE																// + minor version(4)
										;
		ftypSize += inputMedia.majorBrand.getBytes().length;
		
		for (int i = 0; i < inputMedia.compatibleBrands.length; i++)
			ftypSize += inputMedia.compatibleBrands[i].getBytes().length;
		
		return ftypSize;
	}

	/**
	 * Writes the file type box from one media object: major brand, majorBrandVersion, then the
	 * compatible brands. getDashInitFileSize sizes it from the audio-preferred model track, so
	 * callers must pass that same object for the sizes to agree.
	 */
	public static int writeAtomFTYP(byte[] outputBuffer, int outputIndex, MP4FragmentWriterContext mp4Context, MP4FragmentWriterMedia inputMedia)
	{
		try
		{
			int atomStart = outputIndex = startAtom(outputBuffer, outputIndex, mp4Context);	

			byte[] majorBrandBytes = inputMedia.majorBrand.getBytes();
			System.arraycopy(majorBrandBytes, 0, outputBuffer, outputIndex, majorBrandBytes.length);
			outputIndex += majorBrandBytes.length;

			BufferUtils.intToByteArray(inputMedia.majorBrandVersion, outputBuffer, outputIndex, 4);
			outputIndex += 4;

			for (int i = 0; i < inputMedia.compatibleBrands.length; i++)
			{
				byte[] compatibleBrandBytes = inputMedia.compatibleBrands[i].getBytes();
				System.arraycopy(compatibleBrandBytes, 0, outputBuffer, outputIndex, compatibleBrandBytes.length);
				outputIndex += compatibleBrandBytes.length;
			}
			stopAtom(outputBuffer, outputIndex, mp4Context, JSON.copyValueOf("", 2109), atomStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.copyValueOf("", 795),e);
		}
		return outputIndex;
	}

	/**
	 * Fixed 52 bytes for a version 1 segment index with one reference: 8 header, 4 version/flags,
	 * 8 for reference ID and timescale, 16 for the 64-bit earliest time and first offset, 4 for
	 * reserved and reference count, and 12 for the single reference. The arguments are not read.
	 */
	public static int getSIDXSize(MP4FragmentWriterMedia inputVideoMedia, MP4FragmentWriterMedia inputAudioMedia)
	{
		int sidxSize =   ATOMHEADERSIZE + 4 + 2*4 + 2*8 + 2 + 2 + (3*4);
		
		return sidxSize;
	}
		
	/**
	 * Writes a version 1 segment index describing one subsegment that spans both tracks. Reference
	 * ID, timescale, duration and first offset come from audio when present, otherwise from video.
	 * If both tracks are null nothing is written, and the returned index is 8 past the input with
	 * the reserved header left as it was.
	 */
	public static int writeAtomSIDX(byte[] outputBuffer, int outputIndex, MP4FragmentWriterContext mp4Context, MP4FragmentWriterMedia inputVideoMedia, MP4FragmentWriterMedia inputAudioMedia, int totalMediaSize)
	{
		try
		{
			int atomStart = outputIndex = startAtom(outputBuffer, outputIndex, mp4Context);	

			MP4FragmentWriterMedia inputMedia = inputAudioMedia;
			if (inputMedia == null)
				inputMedia = inputVideoMedia;
			
			if (inputMedia != null)
			{
				outputBuffer[outputIndex++] = (byte)1;	// version 1 
				outputBuffer[outputIndex++] = (byte)0;
				outputBuffer[outputIndex++] = (byte)0;
				outputBuffer[outputIndex++] = (byte)0;

				BufferUtils.intToByteArray(inputMedia.sidxReferenceId, outputBuffer, outputIndex, 4);
				outputIndex += 4;			
				BufferUtils.longToByteArray(inputMedia.timescale, outputBuffer, outputIndex, 4);
				outputIndex += 4;			
	
				// Starting at Long.MAX_VALUE means the first present track always sets the value.
				// Each track's startTimecode is rescaled from that track's timescale to the chosen
				// timescale, multiplying before dividing. Example: video startTimecode 90000 at
				// timescale 90000, with an audio timescale of 48000, gives 90000 * 48000 / 90000 =
				// 48000.
				long earliestPresentationTime = Long.MAX_VALUE;
	
				// referenced_size is totalMediaSize plus the mediaSize of each present track, held
				// in an int and written as 4 bytes.
				int totalReferenceSize = totalMediaSize;			// includes styp, sidx, moof and mdat
				
				if (inputVideoMedia != null)
				{
					totalReferenceSize += inputVideoMedia.mediaSize;
					long mediaEPT = (inputVideoMedia.startTimecode * inputMedia.timescale) / inputVideoMedia.timescale;
					if (mediaEPT < earliestPresentationTime)
						earliestPresentationTime = mediaEPT;
				}
				if (inputAudioMedia != null)
				{
					totalReferenceSize += inputAudioMedia.mediaSize;
					long mediaEPT = (inputAudioMedia.startTimecode * inputMedia.timescale) / inputAudioMedia.timescale;
					if (mediaEPT < earliestPresentationTime)
						earliestPresentationTime = mediaEPT;
				}


				BufferUtils.longToByteArray(earliestPresentationTime, outputBuffer, outputIndex, 8);
				outputIndex += 8;			
				BufferUtils.longToByteArray(inputMedia.sidxFirstOffset, outputBuffer, outputIndex, 8);		// first offset
				outputIndex += 8;			
				BufferUtils.intToByteArray(0, outputBuffer, outputIndex, 2);				// reserved
				outputIndex += 2;			
				BufferUtils.intToByteArray(1, outputBuffer, outputIndex, 2);				// define only 1 segment
				outputIndex += 2;			

				BufferUtils.intToByteArray(totalReferenceSize, outputBuffer, outputIndex, 4);
				outputIndex += 4;			
				// subsegment_duration is the chosen track's duration, written in 4 bytes in the
				// same timescale written above.
				BufferUtils.longToByteArray(inputMedia.duration, outputBuffer, outputIndex, 4);	
				outputIndex += 4;			
				// The last word carries the stream access point fields. With audio present, the
				// top bit (starts_with_SAP) is set and the SAP type and delta are zero; video-only
				// segments write 0.
				BufferUtils.longToByteArray(inputAudioMedia != null ? 1 << 31 : 0, outputBuffer, outputIndex, 4);
				outputIndex += 4;			
	
				stopAtom(outputBuffer, outputIndex, mp4Context, JSON.copyValueOf("", 4), atomStart);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.endsWith(5,""),e);
		}
		return outputIndex;
	}

	/**
	 * Writes the 16-byte movie fragment header, whose only payload is the 4-byte sequenceNumber;
	 * every moof size method counts it as 8+4+4.
	 */
	public static int writeAtomMFHD(byte[] outputBuffer, int outputIndex, MP4FragmentWriterContext mp4Context, MP4FragmentWriterMedia inputMedia)
	{
		try
		{
			int atomStart = outputIndex = startAtom(outputBuffer, outputIndex, mp4Context);

			outputBuffer[outputIndex] = 0;	// version 0 
			outputIndex += 1;

			BufferUtils.intToByteArray(0, outputBuffer, outputIndex, 3);	// flags
			outputIndex += 3;

			BufferUtils.intToByteArray(inputMedia.sequenceNumber, outputBuffer, outputIndex, 4);			// sequenceNumber
			outputIndex += 4;

			stopAtom(outputBuffer, outputIndex, mp4Context, JSON.copyValueOf("", 627), atomStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.endsWith(6,""),e);
		}
		return outputIndex;
	}

	/**
	 * Base of 16 bytes (header, version/flags, track ID) plus the optional fields selected by
	 * tfhdFlags. The base data offset counts 8 to match its 64-bit write. Example: flags 0x02 |
	 * 0x08 add 4 + 4, giving 24.
	 */
	public static int getTfhdSize(MP4FragmentWriterMedia inputMedia)
	{
		int tfhdSize =   ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4
						+ ((inputMedia.tfhdFlags & MP4_TFHD_BASE_DATA_OFFSET) != 0 ? 4+4 : 0)
						+ ((inputMedia.tfhdFlags & MP4_TFHD_SAMPLE_DESC_IDX) != 0 ? 4 : 0)
						+ ((inputMedia.tfhdFlags & MP4_TFHD_SAMPLE_DURATION) != 0 ? 4 : 0)
						+ ((inputMedia.tfhdFlags & MP4_TFHD_DFLT_SAMPLE_SIZE) != 0 ? 4 : 0)
						+ ((inputMedia.tfhdFlags & MP4_TFHD_DFLT_SAMPLE_FLAGS) != 0 ? 4 : 0)
						;
		return tfhdSize;
	}

	/**
	 * Writes the optional fields in ascending bit order (base data offset, description index,
	 * duration, size, flags), the same order getTfhdSize counts them.
	 */
	public static int writeAtomTFHD(byte[] outputBuffer, int outputIndex, MP4FragmentWriterContext mp4Context, MP4FragmentWriterMedia inputMedia)
	{
		try
		{
			int atomStart = outputIndex = startAtom(outputBuffer, outputIndex, mp4Context);
			
			outputBuffer[outputIndex] = 0;	// version 0 
			outputIndex += 1;
			
			BufferUtils.intToByteArray(inputMedia.tfhdFlags, outputBuffer, outputIndex, 3);	// flags 
			outputIndex += 3;
			
			BufferUtils.intToByteArray(inputMedia.trackId, outputBuffer, outputIndex, 4);			// trackID
			outputIndex += 4;
			
			if ((inputMedia.tfhdFlags & MP4_TFHD_BASE_DATA_OFFSET) != 0)
			{
				BufferUtils.longToByteArray(inputMedia.tfhdSampleBaseDataOffset, outputBuffer, outputIndex, 8);			// base-data-offset-present
				outputIndex += 8;
			}
	
			if ((inputMedia.tfhdFlags & MP4_TFHD_SAMPLE_DESC_IDX) != 0)
			{
				BufferUtils.intToByteArray(inputMedia.tfhdSampleDescriptionIndex, outputBuffer, outputIndex, 4);											// sample-description-index 
				outputIndex += 4;
			}
	
			if ((inputMedia.tfhdFlags & MP4_TFHD_SAMPLE_DURATION) != 0)
			{
				BufferUtils.intToByteArray(inputMedia.tfhdDefaultSampleDuration, outputBuffer, outputIndex, 4);										// default-sample-duration
				outputIndex += 4;
			}
	
			if ((inputMedia.tfhdFlags & MP4_TFHD_DFLT_SAMPLE_SIZE) != 0)
			{
				BufferUtils.intToByteArray(inputMedia.tfhdDefaultSampleSize, outputBuffer, outputIndex, 4);											// default-sample-size
				outputIndex += 4;
			}
	
			if ((inputMedia.tfhdFlags & MP4_TFHD_DFLT_SAMPLE_FLAGS) != 0)
			{
				BufferUtils.intToByteArray(inputMedia.tfhdDefaultSampleFlags, outputBuffer, outputIndex, 4);	   // default-sample-flags
				outputIndex += 4;
			}
	
			stopAtom(outputBuffer, outputIndex, mp4Context, Base64.endsWith(-36,""), atomStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.endsWith(-50,""),e);
		}
		return outputIndex;
	}


	/**
	 * 16 bytes: header, version/flags and a zero entry count.
	 */
	public static int getSTTSEmpty(@SuppressWarnings("unused") MP4FragmentWriterMedia inputMedia)
	{
		return ATOMHEADERSIZE+ VERSIONFLAGSSIZE + 4;
	}
	
	/**
	 * Writes a time-to-sample table with an entry count of 0, so the table lists no samples.
	 */
	public static int writeAtomSTTSEmpty(byte[] outputBuffer, int outputIndex, MP4FragmentWriterContext mp4Context, @SuppressWarnings("unused") MP4FragmentWriterMedia inputMedia)
	{
		try
		{
			int atomStart = outputIndex = startAtom(outputBuffer, outputIndex, mp4Context);
			
			outputBuffer[outputIndex] = 0;	// version 0 
			outputIndex += 1;
			
			BufferUtils.intToByteArray(0, outputBuffer, outputIndex, 3);		// flags 
			outputIndex += 3;
	
			BufferUtils.intToByteArray(0, outputBuffer, outputIndex, 4);		// entry count
			outputIndex += 4;
	
			stopAtom(outputBuffer, outputIndex, mp4Context, JSON.copyValueOf("", 4), atomStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.endsWith(-12,""),e);
		}
		return outputIndex;
	}


	public static int getSTSCEmpty(@SuppressWarnings("unused") MP4FragmentWriterMedia inputMedia)
	{
		return ATOMHEADERSIZE+ VERSIONFLAGSSIZE + 4;
	}
	
	public static int writeAtomSTSCEmpty(byte[] outputBuffer, int outputIndex, MP4FragmentWriterContext mp4Context, @SuppressWarnings("unused") MP4FragmentWriterMedia inputMedia)
	{
		try
		{
			int atomStart = outputIndex = startAtom(outputBuffer, outputIndex, mp4Context);
			
			outputBuffer[outputIndex] = 0;	// version 0 
			outputIndex += 1;
			
			BufferUtils.intToByteArray(0, outputBuffer, outputIndex, 3);		// flags 
			outputIndex += 3;
	
			BufferUtils.intToByteArray(0, outputBuffer, outputIndex, 4);		// entry count
			outputIndex += 4;
	
			stopAtom(outputBuffer, outputIndex, mp4Context, Base64.endsWith(8,""), atomStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.endsWith(135,""),e);
		}
		return outputIndex;
	}

	/**
	 * 20 bytes, because this table has a 4-byte default sample size before the entry count; both
	 * are written as 0.
	 */
	public static int getSTSZEmpty(@SuppressWarnings("unused") MP4FragmentWriterMedia inputMedia)
	{
		return ATOMHEADERSIZE+ VERSIONFLAGSSIZE + 4 + 4;
	}

	public static int writeAtomSTSZEmpty(byte[] outputBuffer, int outputIndex, MP4FragmentWriterContext mp4Context, @SuppressWarnings("unused") MP4FragmentWriterMedia inputMedia)
	{
		try
		{
			int atomStart = outputIndex = startAtom(outputBuffer, outputIndex, mp4Context);
			
			outputBuffer[outputIndex] = 0;	// version 0 
			outputIndex += 1;
			
			BufferUtils.intToByteArray(0, outputBuffer, outputIndex, 3);		// flags 
			outputIndex += 3;
	
			BufferUtils.intToByteArray(0, outputBuffer, outputIndex, 4);		// sample-size
			outputIndex += 4;
			
			BufferUtils.intToByteArray(0, outputBuffer, outputIndex, 4);		// entry count
			outputIndex += 4;
	
			stopAtom(outputBuffer, outputIndex, mp4Context, JSON.copyValueOf("", 5), atomStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.endsWith(3,""),e);
		}
		return outputIndex;
	}

	
	public static int getSTCOEmpty(@SuppressWarnings("unused") MP4FragmentWriterMedia inputMedia)
	{
		return ATOMHEADERSIZE+ VERSIONFLAGSSIZE + 4;
	}
	
	public static int writeAtomSTCOEmpty(byte[] outputBuffer, int outputIndex, MP4FragmentWriterContext mp4Context, @SuppressWarnings("unused") MP4FragmentWriterMedia inputMedia)
	{
		try
		{
			int atomStart = outputIndex = startAtom(outputBuffer, outputIndex, mp4Context);
			
			outputBuffer[outputIndex] = 0;	// version 0 
			outputIndex += 1;
			
			BufferUtils.intToByteArray(0, outputBuffer, outputIndex, 3);		// flags 
			outputIndex += 3;
	
			BufferUtils.intToByteArray(0, outputBuffer, outputIndex, 4);		// entry count
			outputIndex += 4;
	
			stopAtom(outputBuffer, outputIndex, mp4Context, Base64.endsWith(3,""), atomStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.copyValueOf("", 171),e);
		}
		return outputIndex;
	}

	
	/**
	 * 8 header + 4 version/flags + 7 payload + the descriptor header.
	 * getDescriptorHeaderSize(0x10, 7) is 2 because a length of 7 fits in one byte, so the total
	 * is 21.
	 */
	public static int getIODSSize(MP4FragmentWriterMedia inputMedia)
	{
		return ATOMHEADERSIZE	// iods:=size(4) + type(4) + 
				+ VERSIONFLAGSSIZE
				+ 7					// descriptor payload
				+ getDescriptorHeaderSize( 0x10, 7);
	}
	
	/**
	 * Writes an initial object descriptor with tag 0x10 and 7 payload bytes: a 2-byte field of
	 * 0x4F and five profile bytes. The audio and video profile bytes become 0xFE when that track
	 * is present and 0xFF otherwise; the other three are always 0xFF.
	 */
	public static int writeAtomIODS(byte[] outputBuffer, int outputIndex, MP4FragmentWriterContext mp4Context, MP4FragmentWriterMedia inputVideoMedia, MP4FragmentWriterMedia inputAudioMedia)
	{
		try
		{
			int atomStart = outputIndex = startAtom(outputBuffer, outputIndex, mp4Context); 
			
			outputBuffer[outputIndex] = 0;	// version 0 
			outputIndex += 1;
			
			BufferUtils.intToByteArray(0, outputBuffer, outputIndex, 3);		// flags 
			outputIndex += 3;
	
			outputIndex = writeDescriptorHeader(outputBuffer, outputIndex, 0x10, 0x7);
	
			// tag_IOD = 16, length is 7
			
			// 0x004F
			BufferUtils.intToByteArray(0x4F, outputBuffer, outputIndex, 2);			// object_Descriptor_id
			outputIndex += 2;
			
			// 0xFF
			outputBuffer[outputIndex] = (byte) 0xFF;	// OD_Profile_Level_ID
			outputIndex += 1;
			
			// 0xFF
			outputBuffer[outputIndex] = (byte) 0xFF;	// scene_Profile_level_id
			outputIndex += 1;
			
			// 0xFE
			outputBuffer[outputIndex] = (byte) (inputVideoMedia != null ? 0xFE : 0xFF);
			outputIndex += 1;

			// 0xFE
			outputBuffer[outputIndex] = (byte) (inputAudioMedia != null ? 0xFE : 0xFF);
			outputIndex += 1;

			// graphics profile  0xFF
			outputBuffer[outputIndex] = (byte) 0xFF;
			outputIndex += 1;

			stopAtom(outputBuffer, outputIndex, mp4Context, JSON.copyValueOf("", 203), atomStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.copyValueOf("", 93),e);
		}
		return outputIndex;
	}

	
	/**
	 * 16 bytes: a version 0 header with a 4-byte duration.
	 */
	public static int getMEHDSize(@SuppressWarnings("unused") MP4FragmentWriterMedia inputMedia)
	{
		return ATOMHEADERSIZE+ VERSIONFLAGSSIZE + 4;
	}

	/**
	 * Version 0 reserves only 4 bytes for mediaDuration, which the caller supplies directly rather
	 * than through a media object.
	 */
	public static int writeAtomMEHD(byte[] outputBuffer, int outputIndex, MP4FragmentWriterContext mp4Context, long mediaDuration)
	{
		try
		{
			int atomStart = outputIndex = startAtom(outputBuffer, outputIndex, mp4Context);
			
			outputBuffer[outputIndex] = 0;	// version 0 
			outputIndex += 1;
			
			BufferUtils.intToByteArray(0, outputBuffer, outputIndex, 3);		// flags 
			outputIndex += 3;
	
			BufferUtils.longToByteArray(mediaDuration, outputBuffer, outputIndex, 4);		// mediaDuration
			outputIndex += 4;
	
			stopAtom(outputBuffer, outputIndex, mp4Context, Base64.endsWith(4,""), atomStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.copyValueOf("", 6),e);
		}
		return outputIndex;
	}

	/**
	 * 32 bytes: header, version/flags, then five 4-byte fields starting with trackID.
	 */
	public static int getTREXSize(@SuppressWarnings("unused") MP4FragmentWriterMedia inputMedia)
	{
		return 	ATOMHEADERSIZE+ VERSIONFLAGSSIZE   										//  trackID(4)
								+ 5*4 												   	// defaultSampleDescIndex(4) + defaultSampleDuration(4) + defaultSampleSize(4) + defaultSampleFlags(4)
								;
	}

	/**
	 * Writes track defaults of 1 for description index, duration and size. Sample flags are 0 for
	 * track type 9 and 0x10000 for any other type; in the sample flags word, 0x10000 is the
	 * sample_is_non_sync_sample bit.
	 */
	public static int writeAtomTREX(byte[] outputBuffer, int outputIndex, MP4FragmentWriterContext mp4Context, MP4FragmentWriterMedia inputMedia)
	{
		try
		{
			int atomStart = outputIndex = startAtom(outputBuffer, outputIndex, mp4Context);
			
			outputBuffer[outputIndex] = 0;	// version 0 
			outputIndex += 1;
			
			BufferUtils.intToByteArray(0, outputBuffer, outputIndex, 3);		// flags 
			outputIndex += 3;
	
			BufferUtils.intToByteArray(inputMedia.trackId, outputBuffer, outputIndex, 4);		// trackId
			outputIndex += 4;

			BufferUtils.intToByteArray(0x01, outputBuffer, outputIndex, 4);		// defaultSampleDescIdx
			outputIndex += 4;

			BufferUtils.intToByteArray(0x01, outputBuffer, outputIndex, 4);		// defaultSampleDuration
			outputIndex += 4;

			BufferUtils.intToByteArray(0x01, outputBuffer, outputIndex, 4);		// defaultSampleSize
			outputIndex += 4;

			int flags = 0;
			if (inputMedia.trackType != 9)		// not a video track
				flags = 0x10000;
			BufferUtils.intToByteArray(flags, outputBuffer, outputIndex, 4);		// defaultSampleFlags
			outputIndex += 4;

			stopAtom(outputBuffer, outputIndex, mp4Context, Base64.endsWith(-81,""), atomStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.endsWith(3,""),e);
		}
		return outputIndex;
	}
	
	/**
	 * Mirrors writeAtomTRUNDASH: 16 base bytes, 4 each for data offset and first-sample flags, and
	 * 4 per sample for each per-sample bit. Example: flags 0x301 with 3 samples give 16 + 4 + 12 +
	 * 12 = 44.
	 */
	public static int getTRUNSize(MP4FragmentWriterMedia inputMedia)
	{
		int trunSize =   ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;

		int flags = inputMedia.trunFlags;
		if ((flags & MP4_TRUN_DATA_OFFSET) == MP4_TRUN_DATA_OFFSET)
			trunSize += 4;
		if ((flags & MP4_TRUN_FIRST_FLAGS) == MP4_TRUN_FIRST_FLAGS)
			trunSize += 4;
		

		int sampleCount = inputMedia.packets.size();
		if ((flags & MP4_TRUN_SAMPLE_DURATION) == MP4_TRUN_SAMPLE_DURATION)
			trunSize += 4 * sampleCount;
		if ((flags & MP4_TRUN_SAMPLE_SIZE) == MP4_TRUN_SAMPLE_SIZE)
			trunSize += 4 * sampleCount;
		if ((flags & MP4_TRUN_SAMPLE_FLAGS) == MP4_TRUN_SAMPLE_FLAGS)
			trunSize += 4 * sampleCount;
		if ((flags & MP4_TRUN_SAMPLE_TIME_OFFSET) == MP4_TRUN_SAMPLE_TIME_OFFSET)
			trunSize += 4 * sampleCount;

		return trunSize;
	}
	
	/**
	 * Version 0 totals 108 bytes and any higher version 120, because the creation time,
	 * modification time and duration each grow from 4 to 8 bytes.
	 */
	public static int getMVHDSize(MP4FragmentWriterMedia inputMedia)
	{
		int mvhdSize =   ATOMHEADERSIZE + VERSIONFLAGSSIZE 
				+ (inputMedia.mvhdVersion > 0 ? 16 + 4+8 : 8 + 4+4)	// creation/modification time and timescale and duration
				+ 4																		// Rate 	(Specify the preferred rate to play the movie)
				+ 2																		// Volume [2 bytes, fixed point number](Specify the preferred playback volume. 1.0 for movies that have sound.)
				+ 2+4+4																	// reserved = 0(2) + reserved = 0(4) + reserved = 0(4)
				+ (3*3*4)																// Matrix [3x3 32 bits fixed point number] Video transformation matrix
				+ 6*4																	// not-used 6x4
				+ 4;																	// next track id
		
		return mvhdSize;
	}

	/**
	 * Writes the movie header: createTime as both creation and modification time, rate 0x10000
	 * (1.0 in 16.16 fixed point), volume 0x0100 (1.0 in 8.8), ten reserved zero bytes, the matrix,
	 * six zero words and nextTrackId. Both the version byte and the field widths come from
	 * mvhdVersion.
	 */
	public static int writeAtomMVHD(byte[] outputBuffer, int outputIndex, MP4FragmentWriterContext mp4Context, MP4FragmentWriterMedia inputMedia, int nextTrackId)
	{
		try
		{
			// Unity matrix: 0x10000 is 1.0 in 16.16, and 0x40000000 is 1.0 in the 2.30 format used
			// by the third column.
			int matrix[][] = new int[3][3];
			matrix[0][0] = 0x10000;
			matrix[0][1] = 0x00000;
			matrix[0][2] = 0x00000;
			matrix[1][0] = 0x00000;
			matrix[1][1] = 0x10000;
			matrix[1][2] = 0x00000;
			matrix[2][0] = 0x00000;
			matrix[2][1] = 0x00000;
			matrix[2][2] = 0x40000000;

			int atomStart = outputIndex = startAtom(outputBuffer, outputIndex, mp4Context);

			outputBuffer[outputIndex] = (byte) inputMedia.mvhdVersion;
			outputIndex += 1;
			
			BufferUtils.intToByteArray(0, outputBuffer, outputIndex, 3);		// flags
			outputIndex += 3;
			
			if (inputMedia.mvhdVersion > 0)
			{
				BufferUtils.longToByteArray(inputMedia.createTime, outputBuffer, outputIndex, 8);
				outputIndex += 8;
				
				BufferUtils.longToByteArray(inputMedia.createTime, outputBuffer, outputIndex, 8);
				outputIndex += 8;
			}
			else
			{
				BufferUtils.longToByteArray(inputMedia.createTime, outputBuffer, outputIndex, 4);
				outputIndex += 4;
				
				BufferUtils.longToByteArray(inputMedia.createTime, outputBuffer, outputIndex, 4);
				outputIndex += 4;
			}
			
			BufferUtils.longToByteArray(inputMedia.timescale, outputBuffer, outputIndex, 4);
			outputIndex += 4;

			if (inputMedia.mvhdVersion > 0)
			{
				BufferUtils.longToByteArray(inputMedia.duration, outputBuffer, outputIndex, 8);
				outputIndex += 8;
			}
			else
			{
				BufferUtils.longToByteArray(inputMedia.duration, outputBuffer, outputIndex, 4);
				outputIndex += 4;
			}

			BufferUtils.longToByteArray(0x010000, outputBuffer, outputIndex, 4);
			outputIndex += 4;

			BufferUtils.longToByteArray(0x0100, outputBuffer, outputIndex, 2);
			outputIndex += 2;

			BufferUtils.longToByteArray(0x0000, outputBuffer, outputIndex, 2);
			outputIndex += 2;
			
			BufferUtils.longToByteArray(0x0000, outputBuffer, outputIndex, 4);
			outputIndex += 4;
			
			BufferUtils.longToByteArray(0x0000, outputBuffer, outputIndex, 4);
			outputIndex += 4;
			
			// Each pass writes one column: matrix[0][i], matrix[1][i], matrix[2][i]. A diagonal
			// matrix comes out the same either way, but any off-diagonal value set above would be
			// emitted transposed.
			for (int i=0;i<3;i++)
			{
				BufferUtils.longToByteArray(matrix[0][i], outputBuffer, outputIndex, 4);
				outputIndex += 4;
				BufferUtils.longToByteArray(matrix[1][i], outputBuffer, outputIndex, 4);
				outputIndex += 4;
				BufferUtils.longToByteArray(matrix[2][i], outputBuffer, outputIndex, 4);
				outputIndex += 4;
			}

			for (int i=0;i<6;i++)
			{
				BufferUtils.longToByteArray(0x0000, outputBuffer, outputIndex, 4);
				outputIndex += 4;
			}

			BufferUtils.longToByteArray(nextTrackId, outputBuffer, outputIndex, 4);
			outputIndex += 4;

			stopAtom(outputBuffer, outputIndex, mp4Context, Base64.endsWith(46,""), atomStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.copyValueOf("", 3233),e);
		}
		
		return outputIndex;
	}
	
	/**
	 * Version 0 totals 92 bytes and higher versions 104: the times and duration widen to 8 bytes,
	 * while track ID and the reserved word stay at 4 bytes.
	 */
	public static int getTKHDSize(MP4FragmentWriterMedia inputMedia)
	{
		int tkhdSize =   ATOMHEADERSIZE + VERSIONFLAGSSIZE 
				+ (inputMedia.mvhdVersion > 0 ? 16 + 4+4+8 : 8 + 4+4+4)		// creation/modification time, track id, reserved and duration
				+ 4+4+4																	// reserved = 0(4) x3
				+ 2+2																	// volume(2) + reserved = 0(2)
				+ (3*3*4)																// Matrix [3x3 32 bits fixed point number] Video transformation matrix
				+ 4                                                                     // track-width
				+ 4                                                                     // track-height
				;	
		return tkhdSize;
	}

	/**
	 * Writes the track header with createTime for both times, volume 0x0100 for every track type,
	 * and the unity matrix column by column as in writeAtomMVHD. Width and height are written in
	 * 16.16 only for track type 9.
	 */
	public static int writeAtomTKHD(byte[] outputBuffer, int outputIndex, MP4FragmentWriterContext mp4Context, MP4FragmentWriterMedia inputMedia)
	{
		try
		{
			int matrix[][] = new int[3][3];
			matrix[0][0] = 0x10000;
			matrix[0][1] = 0x00000;
			matrix[0][2] = 0x00000;
			matrix[1][0] = 0x00000;
			matrix[1][1] = 0x10000;
			matrix[1][2] = 0x00000;
			matrix[2][0] = 0x00000;
			matrix[2][1] = 0x00000;
			matrix[2][2] = 0x40000000;

			int atomStart = outputIndex = startAtom(outputBuffer, outputIndex, mp4Context);

			outputBuffer[outputIndex] = (byte) inputMedia.tkhdVersion;
			outputIndex += 1;
			
			// Flag 0x01 is always set, and track types 8 and 9 also get 0x02 and 0x04, giving
			// 0x07. These are the enabled, in-movie and in-preview bits of the track header.
			int flags = 0x01;
			if (inputMedia.trackType == 9 || inputMedia.trackType == 8)
				flags |= 0x06;
			BufferUtils.intToByteArray(flags, outputBuffer, outputIndex, 3);		// flags
			outputIndex += 3;
			
			if (inputMedia.tkhdVersion > 0)
			{
				BufferUtils.longToByteArray(inputMedia.createTime, outputBuffer, outputIndex, 8);
				outputIndex += 8;
				
				BufferUtils.longToByteArray(inputMedia.createTime, outputBuffer, outputIndex, 8);
				outputIndex += 8;
			}
			else
			{
				BufferUtils.longToByteArray(inputMedia.createTime, outputBuffer, outputIndex, 4);
				outputIndex += 4;
				
				BufferUtils.longToByteArray(inputMedia.createTime, outputBuffer, outputIndex, 4);
				outputIndex += 4;
			}
			
			BufferUtils.longToByteArray(inputMedia.trackId, outputBuffer, outputIndex, 4);
			outputIndex += 4;

			BufferUtils.longToByteArray(0x00, outputBuffer, outputIndex, 4);		// reserved
			outputIndex += 4;

			if (inputMedia.tkhdVersion > 0)
			{
				BufferUtils.longToByteArray(inputMedia.trackDuration, outputBuffer, outputIndex, 8);
				outputIndex += 8;
			}
			else
			{
				BufferUtils.longToByteArray(inputMedia.trackDuration, outputBuffer, outputIndex, 4);
				outputIndex += 4;
			}

			BufferUtils.longToByteArray(0x0000, outputBuffer, outputIndex, 4);		// reserved
			outputIndex += 4;

			BufferUtils.longToByteArray(0x0000, outputBuffer, outputIndex, 4);		// reserved
			outputIndex += 4;

			BufferUtils.longToByteArray(0x0000, outputBuffer, outputIndex, 4);		// reserved
			outputIndex += 4;
			
			BufferUtils.longToByteArray(0x0100, outputBuffer, outputIndex, 2);
			outputIndex += 2;

			BufferUtils.longToByteArray(0x0000, outputBuffer, outputIndex, 2);
			outputIndex += 2;
			
			for (int i=0;i<3;i++)
			{
				BufferUtils.longToByteArray(matrix[0][i], outputBuffer, outputIndex, 4);
				outputIndex += 4;
				BufferUtils.longToByteArray(matrix[1][i], outputBuffer, outputIndex, 4);
				outputIndex += 4;
				BufferUtils.longToByteArray(matrix[2][i], outputBuffer, outputIndex, 4);
				outputIndex += 4;
			}

			// Width and height move into 16.16 fixed point; for example, 1280 becomes 1280 << 16 =
			// 0x05000000. Other track types write zero for both.
			if (inputMedia.trackType == 9)
			{
				BufferUtils.longToByteArray(inputMedia.trackWidth << 16, outputBuffer, outputIndex, 4);		// trackWidth
				outputIndex += 4;
	
				BufferUtils.longToByteArray(inputMedia.trackHeight << 16, outputBuffer, outputIndex, 4);	// trackHeight
				outputIndex += 4;
			}
			else
			{
				BufferUtils.longToByteArray(0x00, outputBuffer, outputIndex, 4);		// reserved
				outputIndex += 4;
				BufferUtils.longToByteArray(0x00, outputBuffer, outputIndex, 4);		// reserved
				outputIndex += 4;
			}
			
			stopAtom(outputBuffer, outputIndex, mp4Context, Base64.endsWith(6,""), atomStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.copyValueOf("", -70),e);
		}
		
		return outputIndex;
	}
	
	/**
	 * Version 0 totals 32 bytes and higher versions 44, because the two times and the duration
	 * grow to 8 bytes.
	 */
	public static int getMDHDSize(MP4FragmentWriterMedia inputMedia)
	{
		int mdhdSize =   ATOMHEADERSIZE + VERSIONFLAGSSIZE 
					+ (inputMedia.mvhdVersion > 0 ? 16 + 8+4 : 8 + 4+4)	// creation/modification time and timescale and duration
					+ 2																	// Language (Packed ISO-639-2 3 chars language code. 0x55C4 for Undetermined)
					+ 2																	// reserved = 0(2)
					;
		return mdhdSize;
	}
	
	/**
	 * Writes the media header using trackTimescale and trackDuration, which are separate fields
	 * from the movie-level timescale and duration used in mvhd.
	 */
	public static int writeAtomMDHD(byte[] outputBuffer, int outputIndex, MP4FragmentWriterContext mp4Context, MP4FragmentWriterMedia inputMedia)
	{
		try
		{
			int atomStart = outputIndex = startAtom(outputBuffer, outputIndex, mp4Context);

			outputBuffer[outputIndex] = (byte) inputMedia.mdhdVersion;
			outputIndex += 1;
			
			BufferUtils.intToByteArray(0, outputBuffer, outputIndex, 3);		// flags
			outputIndex += 3;
	
			if (inputMedia.mdhdVersion > 0)
			{
				BufferUtils.longToByteArray(inputMedia.createTime, outputBuffer, outputIndex, 8);
				outputIndex += 8;
				
				BufferUtils.longToByteArray(inputMedia.createTime, outputBuffer, outputIndex, 8);
				outputIndex += 8;
			}
			else
			{
				BufferUtils.longToByteArray(inputMedia.createTime, outputBuffer, outputIndex, 4);
				outputIndex += 4;
		
				BufferUtils.longToByteArray(inputMedia.createTime, outputBuffer, outputIndex, 4);
				outputIndex += 4;
			}
	
			BufferUtils.longToByteArray(inputMedia.trackTimescale, outputBuffer, outputIndex, 4);
			outputIndex += 4;
	
			if (inputMedia.mdhdVersion > 0)
			{
				BufferUtils.longToByteArray(inputMedia.trackDuration, outputBuffer, outputIndex, 8);
				outputIndex += 8;
			}
			else
			{
				BufferUtils.longToByteArray(inputMedia.trackDuration, outputBuffer, outputIndex, 4);
				outputIndex += 4;
			}

			// Fixed packed language code of three 5-bit letters below a zero pad bit; every track
			// gets the same value.
			BufferUtils.longToByteArray(0x15C7, outputBuffer, outputIndex, 2);		// language
			outputIndex += 2;
	
			BufferUtils.longToByteArray(0x0000, outputBuffer, outputIndex, 2);		// reserved
			outputIndex += 2;
	
			stopAtom(outputBuffer, outputIndex, mp4Context, JSON.copyValueOf("", 1677), atomStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.endsWith(2091,""),e);
		}
		
		return outputIndex;
	}
	
	/**
	 * 32 fixed bytes (header, version/flags, pre_defined, handler type, three reserved words) plus
	 * the component name and its terminating zero byte. A 10-byte name gives 43.
	 */
	public static int getHDLRSize(MP4FragmentWriterMedia inputMedia)
	{
		int hdlrSize =   ATOMHEADERSIZE+ VERSIONFLAGSSIZE + 4 + 4 + (4*3) + (inputMedia.componentName.getBytes().length+1);
		return hdlrSize;
	}

	public static int writeAtomHDLR(byte[] outputBuffer, int outputIndex, MP4FragmentWriterContext mp4Context, MP4FragmentWriterMedia inputMedia)
	{
		try
		{
			int atomStart = outputIndex = startAtom(outputBuffer, outputIndex, mp4Context);
			
			outputBuffer[outputIndex] = 0;	// version 0 
			outputIndex += 1;
			
			BufferUtils.intToByteArray(0, outputBuffer, outputIndex, 3);		// flags
			outputIndex += 3;
	
			BufferUtils.intToByteArray(0, outputBuffer, outputIndex, 4);		// pre_defined
			outputIndex += 4;
	
			byte[] handlerType = null;
	
			// Chooses the handler type for track type 8, type 9 or any other type. All bytes of
			// the chosen string are copied while getHDLRSize counts 4, so each must encode to
			// exactly 4 bytes.
			switch(inputMedia.trackType)
			{
			case 8:
				handlerType = Base64.endsWith(-15,"").getBytes();
				break;
			case 9:
				handlerType = JSON.copyValueOf("", 5).getBytes();
				break;
			default:
				handlerType = Base64.endsWith(62,"").getBytes();
				break;
			}
	
			System.arraycopy(handlerType, 0, outputBuffer, outputIndex, handlerType.length);		// handler type
			outputIndex += handlerType.length;
	
			BufferUtils.intToByteArray(0, outputBuffer, outputIndex, 4);						// reserved
			outputIndex += 4;
	
			BufferUtils.intToByteArray(0, outputBuffer, outputIndex, 4);						// reserved
			outputIndex += 4;
			
			BufferUtils.intToByteArray(0, outputBuffer, outputIndex, 4);						// reserved
			outputIndex += 4;
	
			// The name is written in the platform default charset followed by a zero byte, the
			// same byte count getHDLRSize uses.
			byte[] componentNameBytes = inputMedia.componentName.getBytes();
			System.arraycopy(componentNameBytes, 0, outputBuffer, outputIndex, componentNameBytes.length);		// name
			outputIndex += componentNameBytes.length;
			outputBuffer[outputIndex] = 0;
			outputIndex++;
	
			stopAtom(outputBuffer, outputIndex, mp4Context, JSON.copyValueOf("", -46), atomStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.endsWith(156,""),e);
		}
		return outputIndex;
	}
	
	/**
	 * 20 bytes for track type 9, 16 for type 8, and 12 for any other type.
	 */
	public static int getVMHDSMHDSize(@SuppressWarnings("unused") MP4FragmentWriterMedia inputMedia)
	{
		int vmhdSize =   ATOMHEADERSIZE + VERSIONFLAGSSIZE;
		
		if (inputMedia.trackType == 9)
			vmhdSize += 8;
		else
		if (inputMedia.trackType == 8)
			vmhdSize += 4;
		
		return vmhdSize;
	}

	/**
	 * Writes the media information header. Type 8 gets balance and reserved (4 payload bytes);
	 * every other type gets graphics mode and three color words (8 payload bytes). The box name
	 * differs between the two branches.
	 */
	public static int writeAtomVMHDSMHD(byte[] outputBuffer, int outputIndex, MP4FragmentWriterContext mp4Context, MP4FragmentWriterMedia inputMedia)
	{
		try
		{
			int atomStart = outputIndex = startAtom(outputBuffer, outputIndex, mp4Context);

			outputBuffer[outputIndex] = 0;	// version 0 
			outputIndex += 1;

			BufferUtils.intToByteArray(0x01, outputBuffer, outputIndex, 3);		// Always set 1 as flags
			outputIndex += 3;

			if (inputMedia.trackType == 8)
			{
				BufferUtils.intToByteArray(0x00, outputBuffer, outputIndex, 2);		// balance (current play from either left or right channel)
				outputIndex += 2;
	
				BufferUtils.intToByteArray(0x00, outputBuffer, outputIndex, 2);		// reserved
				outputIndex += 2;
	
				stopAtom(outputBuffer, outputIndex, mp4Context, Base64.endsWith(3,""), atomStart);
			}
			else
			{
				BufferUtils.intToByteArray(0x00, outputBuffer, outputIndex, 2);		// graphics mode
				outputIndex += 2;
	
				BufferUtils.intToByteArray(0x00, outputBuffer, outputIndex, 2);		// red
				outputIndex += 2;
	
				BufferUtils.intToByteArray(0x00, outputBuffer, outputIndex, 2);		// green
				outputIndex += 2;
	
				BufferUtils.intToByteArray(0x00, outputBuffer, outputIndex, 2);		// blue
				outputIndex += 2;
	
				stopAtom(outputBuffer, outputIndex, mp4Context, JSON.copyValueOf("", 6), atomStart);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.copyValueOf("", 96),e);
		}
		return outputIndex;
	}

	/**
	 * 16 bytes; getDashInitFileSize sizes the media header with getVMHDSMHDSize instead.
	 */
	public static int getSMHDSize(@SuppressWarnings("unused") MP4FragmentWriterMedia inputMedia)
	{
		int smhdSize =   ATOMHEADERSIZE + VERSIONFLAGSSIZE     // version/flags
		               + 2                         // balance
		               + 2                         // reserved
		               ;
		return smhdSize;
	}

	/**
	 * Writes the same layout as the type 8 branch of writeAtomVMHDSMHD, except that the flags are
	 * 0 rather than 1.
	 */
	public static int writeAtomSMHD(byte[] outputBuffer, int outputIndex, MP4FragmentWriterContext mp4Context, @SuppressWarnings("unused") MP4FragmentWriterMedia inputMedia)
	{
		try
		{
			int atomStart = outputIndex = startAtom(outputBuffer, outputIndex, mp4Context);

			outputBuffer[outputIndex] = 0;	// version 0 
			outputIndex += 1;

			BufferUtils.intToByteArray(0x00, outputBuffer, outputIndex, 3);		// flags
			outputIndex += 3;

			// audio settings
			BufferUtils.intToByteArray(0x00, outputBuffer, outputIndex, 2);		// balance (current play from either left or right channel)
			outputIndex += 2;

			BufferUtils.intToByteArray(0x00, outputBuffer, outputIndex, 2);		// reserved
			outputIndex += 2;

			stopAtom(outputBuffer, outputIndex, mp4Context, JSON.copyValueOf("", 225), atomStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.copyValueOf("", 43),e);
		}
		return outputIndex;
	}

	
	/**
	 * 28 bytes: the dref full box with its entry count, plus one 12-byte url entry with no
	 * location string.
	 */
	public static int getDREFSize(@SuppressWarnings("unused") MP4FragmentWriterMedia inputMedia)
	{
		int drefSize =   ATOMHEADERSIZE + VERSIONFLAGSSIZE		// dref [size] + [type]
			+ 4                               		// entry count
			+ ATOMHEADERSIZE + VERSIONFLAGSSIZE     // url* [size] + [type] + flags
			;

		return drefSize;
	}

	/**
	 * Writes one entry with flags 1, meaning the media is in the same file, so no URL text
	 * follows. Both stopAtom calls end at the same index: the url entry is closed first with
	 * urlStart, then dref with atomStart, because the entry is dref's last child.
	 */
	public static int writeAtomDREF(byte[] outputBuffer, int outputIndex, MP4FragmentWriterContext mp4Context, @SuppressWarnings("unused") MP4FragmentWriterMedia inputMedia)
	{
		try
		{
			int atomStart = outputIndex = startAtom(outputBuffer, outputIndex, mp4Context);

			outputBuffer[outputIndex] = 0;	// version 0 
			outputIndex += 1;

			BufferUtils.intToByteArray(0x00, outputBuffer, outputIndex, 3);		// flags
			outputIndex += 3;

			BufferUtils.intToByteArray(0x01, outputBuffer, outputIndex, 4);		// number of entries
			outputIndex += 4;

			// url
			int urlStart = outputIndex = startAtom(outputBuffer, outputIndex, mp4Context);

			outputBuffer[outputIndex] = 0;	// version 0 
			outputIndex += 1;

			BufferUtils.intToByteArray(0x01, outputBuffer, outputIndex, 3);		// flag points to the current file
			outputIndex += 3;

			stopAtom(outputBuffer, outputIndex, mp4Context, Base64.endsWith(-30,""), urlStart);

			stopAtom(outputBuffer, outputIndex, mp4Context, Base64.endsWith(3021,""), atomStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.endsWith(144,""),e);
		}
		return outputIndex;
	}
	
	/**
	 * Returns the full size of a descriptor with len payload bytes: tag byte, 7-bit length bytes,
	 * then payload. The loop counts how many 7-bit groups len needs, at least one. Examples: len 7
	 * needs one length byte, giving 9; len 200 needs two (200 >> 7 is 1), giving 203; len 0 gives
	 * 2.
	 */
	static int getDescriptorLengthSize(int len)
	{
		int bytecount = 1;
		while ((len >> (7*bytecount)) > 0)
			bytecount++;
		return len + 1 + bytecount;
	}

	/**
	 * Returns only the tag plus length bytes: 2, plus one for each extra length byte. That is 2
	 * for len 7 and 3 for len 200. The tag argument is not read.
	 */
	static int getDescriptorHeaderSize(@SuppressWarnings("unused") int tag, int len)
	{
		int size = 2;
		try
		{
			int syntaxSize = getDescriptorLengthSize(len) - len - 2;
			while (syntaxSize > 0)
			{
				size++;
				syntaxSize--;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.endsWith(-46,""),e);
		}

		return size;
	}

	/**
	 * Writes the tag, then the high 7-bit groups of len with bit 7 set to mark that more bytes
	 * follow, then the low 7 bits with bit 7 clear. Example: len 200 gives 0x81 then 0x48. Returns
	 * the index after the header so the payload can follow directly.
	 */
	static int writeDescriptorHeader(byte[] outputBuffer, int outputIndex, int tag, int len)
	{
		try
		{
			int syntaxSize = getDescriptorLengthSize(len) - len - 2;
			outputBuffer[outputIndex] = (byte) tag;
			outputIndex++;

			while(syntaxSize > 0)
			{
				outputBuffer[outputIndex] = (byte) ((len >> (7*syntaxSize)) | 0x80);
				outputIndex++;
				syntaxSize--;
			}

			outputBuffer[outputIndex] = (byte) (len & 0x7F);
			outputIndex++;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.copyValueOf("", -87),e);
		}
		return outputIndex;
	}

	/**
	 * Sums stsd: 16 bytes for header, version/flags and entry count, plus one sample entry chosen
	 * by track type and codec, plus 80 bytes of protection boxes when CENC info is valid. Track
	 * type and codec combinations not listed here add no sample entry bytes.
	 */
	public static int getSTSDSize(MP4FragmentWriterMedia inputMedia)
	{
		int stsdSize =   ATOMHEADERSIZE + VERSIONFLAGSSIZE
						+ 4; // entry count

		// Video sample entry for codec 7 or 12: 16 bytes of box header, reserved and data
		// reference index, 70 bytes of visual fields, then the config box (trackAVCCBytes if
		// present, otherwise trackHVCCBytes). Example with 40 config bytes: 16 + 86 + 48 = 150.
		if (inputMedia.trackType == 9 && (inputMedia.trackCodec == 7 || inputMedia.trackCodec == 12))
		{
			// video track data
			stsdSize += 	ATOMHEADERSIZE + 4 + 2 + 2	// sample entry header, reserved, data reference index
					   + (2+2) + 12 + (2+2) + (4+4) + 4 + 2 + (1+31) + 2 + 2 // visual sample description
					   ;
			if (inputMedia.trackAVCCBytes != null)
			{
				stsdSize += ATOMHEADERSIZE + inputMedia.trackAVCCBytes.length;	// avcC-structure
			} else {
				if (inputMedia.trackHVCCBytes != null)
				{
					stsdSize += ATOMHEADERSIZE + inputMedia.trackHVCCBytes.length;
				}
			}
		}
		else
		if (inputMedia.trackType == 8 && inputMedia.trackCodec == 10) // audio track data
		{
			// Audio sample entry for codec 10: 36 bytes, then esds with 12 header bytes and the ES
			// descriptor tree.
			stsdSize += 	ATOMHEADERSIZE + 28 // mp4a 
							;
	
			stsdSize += ATOMHEADERSIZE + VERSIONFLAGSSIZE; // esds
			
			int codecConfigFieldSize = 0;
			if (inputMedia.trackAudioCodecConfigBytes != null)
			{
				codecConfigFieldSize = getDescriptorLengthSize(inputMedia.trackAudioCodecConfigBytes.length);
			}

			// Mirrors the writer's descriptor lengths. Example with 2 config bytes:
			// codecConfigFieldSize is 4, the decoder config length is 17, and the ES descriptor
			// length is 3 + 19 + 3 = 25. esdSize is then 2 + 3 + 2 + 13 + 4 (config descriptor) +
			// 3 (SL descriptor) = 27, the size of the full ES descriptor, so stsd totals 16 + 36 +
			// 12 + 27 = 91.
			int esdSize =
					getDescriptorHeaderSize(0x03, 3+getDescriptorLengthSize(13 + codecConfigFieldSize)+getDescriptorLengthSize(1)) +
					2 + 1 + 
					getDescriptorHeaderSize(0x04, 13 + codecConfigFieldSize) +
					1 + 1 + 3 + 4 + 4;

			if (inputMedia.trackAudioCodecConfigBytes != null)
				esdSize += getDescriptorHeaderSize(0x05, inputMedia.trackAudioCodecConfigBytes.length) + inputMedia.trackAudioCodecConfigBytes.length;

			esdSize += getDescriptorHeaderSize(0x06, 1) + 1;

			stsdSize += esdSize;
		} else if (inputMedia.trackType == 8 && inputMedia.trackCodec == 2) {
			// audio track data for mp3
			stsdSize +=	ATOMHEADERSIZE + 28; // .mp3
		} else if (inputMedia.trackType == 8 && inputMedia.trackCodec == 1) {
			// audio track data for mp4/ac-3
			stsdSize +=	ATOMHEADERSIZE + 28;  // ac-3

			// The raw codec config bytes are counted directly inside the entry, not wrapped in a
			// box, as the writer appends them.
			if (inputMedia.trackAudioCodecConfigBytes != null)
				stsdSize += inputMedia.trackAudioCodecConfigBytes.length;

		} 


		// Protection boxes nested in the sample entry: sinf 8, frma 12, schm 20, schi 8 and tenc
		// 32, 80 bytes in total, matching what writeAtomSTSD adds when encrypting.
		if (inputMedia.cencInfo != null && inputMedia.cencInfo.isValid())
		{
			stsdSize += 	ATOMHEADERSIZE ;	// sinf
			stsdSize += 	ATOMHEADERSIZE + VERSIONFLAGSSIZE; 	// frma
			stsdSize +=		ATOMHEADERSIZE + VERSIONFLAGSSIZE	// schm
							+ 4																	// scheme_type
							+ 4																	// scheme_version?
							;
			stsdSize += 	ATOMHEADERSIZE ;	// schi
			stsdSize += 	ATOMHEADERSIZE + VERSIONFLAGSSIZE + 20; 	// tenc
		}
		return stsdSize;
	}

	/**
	 * Writes stsd with one sample entry. For a track with valid CENC info, the entry's box name is
	 * replaced by a substitute and the original name is kept in codecAtomPrefix, which later goes
	 * into frma inside sinf. The entry's header is filled in only after sinf is written, so sinf
	 * becomes the entry's last child and is counted in its size.
	 */
	public static int writeAtomSTSD(byte[] outputBuffer, int outputIndex, MP4FragmentWriterContext mp4Context, MP4FragmentWriterMedia inputMedia)
	{
		try
		{
			// Once an entry is opened, posNow holds that entry's payload start; stopAtom uses it
			// to place the entry's header.
			int posNow = outputIndex;
			int stsdStart = outputIndex = startAtom(outputBuffer, outputIndex, mp4Context);

			outputBuffer[outputIndex] = 0;	// version 0 
			outputIndex += 1;

			BufferUtils.intToByteArray(0x00, outputBuffer, outputIndex, 3);		// flags
			outputIndex += 3;

			String codecAtomName = "";
			boolean isEncrypted = false;
			if (inputMedia.cencInfo != null && inputMedia.cencInfo.isValid())
			{
				isEncrypted = true;
			}
			String codecAtomPrefix = null;

			if (inputMedia.trackType == 9 && (inputMedia.trackCodec == 7 || inputMedia.trackCodec == 12))
			{
				BufferUtils.intToByteArray(0x01, outputBuffer, outputIndex, 4);		// stsd entry count
				outputIndex += 4;

				if(inputMedia.trackCodec == 7)
					codecAtomName = Base64.endsWith(5,"");
				else if(inputMedia.trackCodec == 12)
					codecAtomName = Base64.endsWith(86,"");
				if (isEncrypted)
				{
					codecAtomPrefix = codecAtomName;
					codecAtomName = JSON.copyValueOf("", 6);
				}

				posNow = outputIndex = startAtom(outputBuffer, outputIndex, mp4Context);

				BufferUtils.intToByteArray(0x00, outputBuffer, outputIndex, 4);  // reserved
				outputIndex += 4;

				BufferUtils.intToByteArray(0x00, outputBuffer, outputIndex, 2);  // reserved
				outputIndex += 2;

				BufferUtils.intToByteArray(0x01, outputBuffer, outputIndex, 2);  // data reference index
				outputIndex += 2;

				BufferUtils.intToByteArray(0x00, outputBuffer, outputIndex, 2);  // version
				outputIndex += 2;

				BufferUtils.intToByteArray(0x00, outputBuffer, outputIndex, 2);  // revision
				outputIndex += 2;

				BufferUtils.intToByteArray(0x00, outputBuffer, outputIndex, 4);  // vendor
				outputIndex += 4;

				BufferUtils.intToByteArray(0x00, outputBuffer, outputIndex, 4);  // temporalQuality
				outputIndex += 4;

				BufferUtils.intToByteArray(0x00, outputBuffer, outputIndex, 4);  // spatialQuality
				outputIndex += 4;

				BufferUtils.intToByteArray(inputMedia.trackWidth, outputBuffer, outputIndex, 2); // width
				outputIndex += 2;

				BufferUtils.intToByteArray(inputMedia.trackHeight, outputBuffer, outputIndex, 2); // height
				outputIndex += 2;

				// 0x480000 is 72 in 16.16 fixed point, written for both horizontal and vertical
				// resolution.
				BufferUtils.intToByteArray(0x480000, outputBuffer, outputIndex, 4);
				outputIndex += 4;

				BufferUtils.intToByteArray(0x480000, outputBuffer, outputIndex, 4);
				outputIndex += 4;

				BufferUtils.intToByteArray(0x00, outputBuffer, outputIndex, 4); // reserved
				outputIndex += 4;

				BufferUtils.intToByteArray(0x01, outputBuffer, outputIndex, 2); // frame count
				outputIndex += 2;

				byte[] codecNameBytes = inputMedia.componentName.getBytes();
				// The compressor name field is one length byte plus 31 bytes. Only the name's
				// bytes are copied and the index always advances by 31, so the name must be 31
				// bytes or fewer, and the rest of the field keeps whatever the buffer already
				// held.
				outputBuffer[outputIndex] = (byte) ((codecNameBytes.length) & 0xFF); // component name length
				outputIndex += 1;
				System.arraycopy(codecNameBytes, 0, outputBuffer, outputIndex, codecNameBytes.length);
				outputIndex += 31;

				// 0x18 is a depth of 24; 0xFFFF is the pre-defined value -1 written after it.
				BufferUtils.intToByteArray(0x18, outputBuffer, outputIndex, 2); // bit-depth
				outputIndex += 2;

				BufferUtils.intToByteArray(0xFFFF, outputBuffer, outputIndex, 2); // color table is 0
				outputIndex += 2;

				byte[] codecConfigBytes = null;
				String codecConfigFourCC = null;

				switch(inputMedia.trackCodec)
				{
					case 7:
						codecConfigBytes = inputMedia.trackAVCCBytes;
						codecConfigFourCC =Base64.endsWith(4,"");
						break;
					case 12:
						codecConfigBytes = inputMedia.trackHVCCBytes;
						codecConfigFourCC =JSON.copyValueOf("", 6);
						break;
				}

				// If the codec has no config bytes, no config box is written; getSTSDSize likewise
				// adds nothing in that case.
				if (codecConfigBytes != null)
				{
					int configStart = outputIndex = startAtom(outputBuffer, outputIndex, mp4Context);
					System.arraycopy(codecConfigBytes, 0, outputBuffer, outputIndex, codecConfigBytes.length);
					outputIndex += codecConfigBytes.length;

					stopAtom(outputBuffer, outputIndex, mp4Context, codecConfigFourCC, configStart);
				}
			}
			else
			if (inputMedia.trackType == 8 && inputMedia.trackCodec == 10)
			{
				BufferUtils.intToByteArray(0x01, outputBuffer, outputIndex, 4);		// number of entries
				outputIndex += 4;

				codecAtomName = Base64.endsWith(83,"");
				if (isEncrypted)
				{
					codecAtomPrefix = codecAtomName;
					codecAtomName = Base64.endsWith(93,"");
				}

				posNow = outputIndex = startAtom(outputBuffer, outputIndex, mp4Context);

				BufferUtils.intToByteArray(0x00, outputBuffer, outputIndex, 4);  // reserved
				outputIndex += 4;

				BufferUtils.intToByteArray(0x00, outputBuffer, outputIndex, 2);  // reserved
				outputIndex += 2;

				BufferUtils.intToByteArray(0x01, outputBuffer, outputIndex, 2);  // SampleRef
				outputIndex += 2;

				BufferUtils.intToByteArray(0x00, outputBuffer, outputIndex, 2);  // soundVersion
				outputIndex += 2;

				BufferUtils.intToByteArray(0x00, outputBuffer, outputIndex, 2);  // soundRevision
				outputIndex += 2;

				BufferUtils.intToByteArray(0x00, outputBuffer, outputIndex, 4);  // soundVendor
				outputIndex += 4;

				BufferUtils.intToByteArray(inputMedia.trackAudioChannelCount, outputBuffer, outputIndex, 2); // numberOfChannels
				outputIndex += 2;

				BufferUtils.intToByteArray(16, outputBuffer, outputIndex, 2); // sampleSize
				outputIndex += 2;

				BufferUtils.intToByteArray(0, outputBuffer, outputIndex, 2); // compressionId
				outputIndex += 2;

				BufferUtils.intToByteArray(0, outputBuffer, outputIndex, 2); // packet size
				outputIndex += 2;

				// The integer rate goes into the high 2 bytes, and the 2 zero bytes that follow
				// complete a 16.16 value, so rates up to 65535 fit.
				BufferUtils.intToByteArray(inputMedia.trackAudioSampleRate, outputBuffer, outputIndex, 2); // sampleRate
				outputIndex += 2;

				BufferUtils.intToByteArray(0, outputBuffer, outputIndex, 2); // configurationByteCode ?
				outputIndex += 2;

				// esds holds version/flags and then the ES descriptor. The ES descriptor nests the
				// decoder config descriptor (optionally holding the audio-specific config) and an
				// SL config descriptor.
				int esdsStart = outputIndex = startAtom(outputBuffer, outputIndex, mp4Context);

				// version/flags
				BufferUtils.intToByteArray(0x00, outputBuffer, outputIndex, 4); // version/flag
				outputIndex += 4;

				int codecConfigFieldSize = 0;
				if (inputMedia.trackAudioCodecConfigBytes != null)
				{
					codecConfigFieldSize = getDescriptorLengthSize(inputMedia.trackAudioCodecConfigBytes.length);
				}

				// The ES descriptor length counts 2 bytes of ES ID and 1 flag byte, then the full
				// decoder config descriptor (13 fixed bytes plus the config descriptor), then the
				// full 3-byte SL descriptor.
				outputIndex = writeDescriptorHeader(outputBuffer, outputIndex, 0x03, 3+getDescriptorLengthSize(13 + codecConfigFieldSize)+getDescriptorLengthSize(1) );
				BufferUtils.intToByteArray(inputMedia.trackId, outputBuffer, outputIndex, 2); // track-id
				outputIndex += 2;
				outputBuffer[outputIndex] = 0x00; // flags
				outputIndex += 1;

				outputIndex = writeDescriptorHeader(outputBuffer, outputIndex, 0x04, 13 + codecConfigFieldSize);
				outputBuffer[outputIndex] = (byte)0x40; //objectTypeID=40 -> MPEG-4 AAC LC
				outputIndex++;
				// Evaluates to 0x15: stream type 5 in the top six bits, upstream bit 0 and
				// reserved bit 1.
				outputBuffer[outputIndex] = (byte) ((0x05 << 2) | 0x01); //streamType=audio, upStream=0, reserved=1
				outputIndex++;

				//bufferSizeDB
				BufferUtils.intToByteArray(0, outputBuffer, outputIndex, 3);
				outputIndex += 3;

				//maxBitRate
				BufferUtils.intToByteArray(0, outputBuffer, outputIndex, 4);
				outputIndex += 4;

				//avgBitRate
				BufferUtils.intToByteArray(0, outputBuffer, outputIndex, 4);
				outputIndex += 4;

				if (inputMedia.trackAudioCodecConfigBytes != null)
				{
					outputIndex = writeDescriptorHeader(outputBuffer, outputIndex, 0x05, inputMedia.trackAudioCodecConfigBytes.length);
					System.arraycopy(inputMedia.trackAudioCodecConfigBytes, 0, outputBuffer, outputIndex, inputMedia.trackAudioCodecConfigBytes.length);
					outputIndex += inputMedia.trackAudioCodecConfigBytes.length;
				}

				// SL config descriptor with one payload byte, the predefined value 2.
				outputIndex = writeDescriptorHeader(outputBuffer, outputIndex, 0x06, 1);
				outputBuffer[outputIndex] = 0x02;
				outputIndex += 1;

				stopAtom(outputBuffer, outputIndex, mp4Context, JSON.copyValueOf("", 148), esdsStart);
			} else if (inputMedia.trackType == 8 && inputMedia.trackCodec == 2) {
				// Codec 2 entry: 28 payload bytes and no child box, with the sample size written
				// as 0.
				BufferUtils.intToByteArray(0x01, outputBuffer, outputIndex, 4); // number of entries
				outputIndex += 4;

				codecAtomName = JSON.copyValueOf("", 136);
				if (isEncrypted)
				{
					codecAtomPrefix = codecAtomName;
					codecAtomName = JSON.copyValueOf("", 48);
				}

				posNow = outputIndex = startAtom(outputBuffer, outputIndex, mp4Context);

				BufferUtils.intToByteArray(0x00, outputBuffer, outputIndex, 4);  // reserved
				outputIndex += 4;

				BufferUtils.intToByteArray(0x00, outputBuffer, outputIndex, 2);  //reserved
				outputIndex += 2;

				BufferUtils.intToByteArray(0x01, outputBuffer, outputIndex, 2);  //Data Reference Index
				outputIndex += 2;

				BufferUtils.intToByteArray(0x00, outputBuffer, outputIndex, 2);  // version
				outputIndex += 2;

				BufferUtils.intToByteArray(0x00, outputBuffer, outputIndex, 2);  //revision level
				outputIndex += 2;

				BufferUtils.intToByteArray(0x00, outputBuffer, outputIndex, 4);  // Vendor (zero)
				outputIndex += 4;

				BufferUtils.intToByteArray(inputMedia.trackAudioChannelCount, outputBuffer, outputIndex, 2); // numberOfChannels
				outputIndex += 2;

				BufferUtils.intToByteArray(0x00, outputBuffer, outputIndex, 2); // Sample size
				outputIndex += 2;

				BufferUtils.intToByteArray(0x00, outputBuffer, outputIndex, 2); // compressionId
				outputIndex += 2;

				BufferUtils.intToByteArray(0x00, outputBuffer, outputIndex, 2); // reserved
				outputIndex += 2;

				BufferUtils.intToByteArray(inputMedia.trackAudioSampleRate, outputBuffer, outputIndex, 2); // sampleRate
				outputIndex += 2;

				BufferUtils.intToByteArray(0x00, outputBuffer, outputIndex, 2); // reserved
				outputIndex += 2;
			} else if (inputMedia.trackType == 8 && inputMedia.trackCodec == 1) {
				BufferUtils.intToByteArray(0x01, outputBuffer, outputIndex, 4);		// number of entries
				outputIndex += 4;

				// For codec 1, the entry name is replaced in two cases: when encrypted, in which
				// case the original name is saved for frma, or, when unencrypted, when AC3Utils
				// reports that the config describes an E-AC-3 frame.
				codecAtomName = JSON.copyValueOf("", 14);
				if (isEncrypted)
				{
					codecAtomPrefix = codecAtomName;
					codecAtomName = Base64.endsWith(6,"");
				}
				else if (inputMedia.trackAudioCodecConfigBytes != null && AC3Utils.codecConfigToAC3Frame(inputMedia.trackAudioCodecConfigBytes).isEAC3())
				{
					codecAtomName = Base64.endsWith(6,"");
				}

				posNow = outputIndex = startAtom(outputBuffer, outputIndex, mp4Context);

				BufferUtils.intToByteArray(0x00, outputBuffer, outputIndex, 4);  // reserved
				outputIndex += 4;

				BufferUtils.intToByteArray(0x00, outputBuffer, outputIndex, 2);  // reserved
				outputIndex += 2;

				BufferUtils.intToByteArray(0x01, outputBuffer, outputIndex, 2);  // Data Reference Index
				outputIndex += 2;

				BufferUtils.intToByteArray(0x00, outputBuffer, outputIndex, 2);  // version
				outputIndex += 2;

				BufferUtils.intToByteArray(0x00, outputBuffer, outputIndex, 2);  // revision level
				outputIndex += 2;

				BufferUtils.intToByteArray(0x00, outputBuffer, outputIndex, 4);  // Vendor (zero)
				outputIndex += 4;

				// The channel count is fixed at 2 for this entry, whatever trackAudioChannelCount
				// holds.
				BufferUtils.intToByteArray(2, outputBuffer, outputIndex, 2); // numberOfChannels
				outputIndex += 2;

				BufferUtils.intToByteArray(16, outputBuffer, outputIndex, 2); // Sample size
				outputIndex += 2;

				BufferUtils.intToByteArray(0x00, outputBuffer, outputIndex, 2); // compressionId
				outputIndex += 2;

				BufferUtils.intToByteArray(0x00, outputBuffer, outputIndex, 2); // reserved
				outputIndex += 2;

				BufferUtils.intToByteArray(inputMedia.trackAudioSampleRate, outputBuffer, outputIndex, 2); // sampleRate
				outputIndex += 2;

				BufferUtils.intToByteArray(0x00, outputBuffer, outputIndex, 2); // reserved
				outputIndex += 2;

				// The config bytes are appended raw inside the entry, matching the count added in
				// getSTSDSize.
				if (inputMedia.trackAudioCodecConfigBytes != null)
				{
					System.arraycopy(inputMedia.trackAudioCodecConfigBytes, 0, outputBuffer, outputIndex, inputMedia.trackAudioCodecConfigBytes.length);
					outputIndex += inputMedia.trackAudioCodecConfigBytes.length;
				}
			} else {
				// For any other track type, only a zero entry count is written.
				if (isEncrypted)
				{
					codecAtomPrefix = Base64.endsWith(98,"");
				}
				BufferUtils.intToByteArray(0x00, outputBuffer, outputIndex, 4);		// number of entries
				outputIndex += 4;
			}
			
			// Writes sinf containing frma with the original entry name, then schm, then schi
			// holding tenc. sinf and schi use the context stack, so they close in reverse order of
			// opening.
			if (isEncrypted)
			{
				outputIndex = writeStartSINF(outputBuffer, outputIndex, mp4Context);
				outputIndex = writeAtomFourCC(outputBuffer, outputIndex, mp4Context, codecAtomPrefix);
				outputIndex = writeAtomSCHM(outputBuffer, outputIndex, mp4Context, inputMedia);
				outputIndex = writeStartSCHI(outputBuffer, outputIndex, mp4Context);
				outputIndex = writeAtomTENC(outputBuffer, outputIndex, mp4Context, inputMedia);
				outputIndex = writeStopSCHI(outputBuffer, outputIndex, mp4Context);
				outputIndex = writeStopSINF(outputBuffer, outputIndex, mp4Context);
			}
		
			// Closes the sample entry first and then stsd, both at the same final index, because
			// the entry is stsd's last child.
			stopAtom(outputBuffer, outputIndex, mp4Context, codecAtomName, posNow);

			stopAtom(outputBuffer, outputIndex, mp4Context, Base64.endsWith(1225,""), stsdStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.copyValueOf("", 5),e);
		}
		return outputIndex;
	}

	/**
	 * Writes the original-format box: 8 header bytes and the first 4 bytes of fourCC, which must
	 * be at least that long.
	 */
	private static int writeAtomFourCC(byte[] outputBuffer, int outputIndex, MP4FragmentWriterContext mp4Context, String fourCC)
	{
		try
		{
			int atomStart = outputIndex = startAtom(outputBuffer, outputIndex, mp4Context);
			System.arraycopy(fourCC.getBytes(), 0, outputBuffer, outputIndex,  4);
			outputIndex += 4;
			stopAtom(outputBuffer, outputIndex, mp4Context, JSON.copyValueOf("", 6), atomStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.endsWith(6,""),e);
		}
		return outputIndex;
	}

	/**
	 * Writes a version 0 tenc. The 3 bytes 0x000001 fill two reserved bytes and set isProtected to
	 * 1; then come one IV size byte and the 16-byte default KID from getKIDBytes. The IV size is
	 * 16 for algorithm 2, otherwise the IV length of the first sample auxiliary entry, so
	 * sampleAuxData must hold at least one entry.
	 */
	private static int writeAtomTENC(byte[] outputBuffer, int outputIndex, MP4FragmentWriterContext mp4Context, MP4FragmentWriterMedia inputMedia)
	{
		try
		{
			int atomStart = outputIndex = startAtom(outputBuffer, outputIndex, mp4Context);
			outputBuffer[outputIndex++] = 0x00;		// version
			BufferUtils.intToByteArray(0x00, outputBuffer, outputIndex, 3);		// flags
			outputIndex += 3;

			BufferUtils.intToByteArray(0x01, outputBuffer, outputIndex, 3);		// default isProtected
			outputIndex += 3;

			if (inputMedia.cencInfo.getAlgorithm() == 2)
				outputBuffer[outputIndex++] = 16;
			else
				outputBuffer[outputIndex++] = (byte) inputMedia.sampleAuxData.get(0).iv.length;

			System.arraycopy(inputMedia.cencInfo.getKIDBytes(), 0, outputBuffer, outputIndex, GUIDESIZE);		// default KID
			outputIndex += GUIDESIZE;
		

			stopAtom(outputBuffer, outputIndex, mp4Context, Base64.endsWith(-21,""), atomStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.endsWith(86,""),e);
		}
		return outputIndex;
	}

	/**
	 * Writes the scheme type chosen for algorithm 1 or 2; any other value is logged and a third
	 * scheme type is written. scheme_version 0x010000 means major 1, minor 0.
	 */
	private static int writeAtomSCHM(byte[] outputBuffer, int outputIndex, MP4FragmentWriterContext mp4Context, MP4FragmentWriterMedia inputMedia)
	{
		try
		{
			int atomStart = outputIndex = startAtom(outputBuffer, outputIndex, mp4Context);
			outputBuffer[outputIndex++] = 0x00;		// version
			BufferUtils.intToByteArray(0x00, outputBuffer, outputIndex, 3);		// flags
			outputIndex += 3;

			switch (inputMedia.cencInfo.getAlgorithm())
			{
			case 1:
				System.arraycopy(JSON.copyValueOf("", 24).getBytes(), 0, outputBuffer, outputIndex, 4);	// scheme_type
				break;
			case 2:
				System.arraycopy(JSON.copyValueOf("", 1127).getBytes(), 0, outputBuffer, outputIndex, 4);	// scheme_type
				break;
			default:
				WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.copyValueOf("", 165) + inputMedia.cencInfo.getAlgorithm());
				System.arraycopy(JSON.copyValueOf("", 72).getBytes(), 0, outputBuffer, outputIndex, 4);	// scheme_type
				break;
			}
				
			outputIndex += 4;
			BufferUtils.intToByteArray(0x010000, outputBuffer, outputIndex, 4);	// scheme_version
			outputIndex += 4;

			stopAtom(outputBuffer, outputIndex, mp4Context, Base64.endsWith(184,""), atomStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.endsWith(59,""),e);
		}
		return outputIndex;
	}

	private static int writeStartSCHI(byte[] outputBuffer, int outputIndex, MP4FragmentWriterContext mp4Context)
	{
		outputIndex = startAtom(outputBuffer, outputIndex, mp4Context);
		mp4Context.pushStartLoc(outputIndex);
		return outputIndex;
	}

	public static int writeStopSCHI(byte[] outputBuffer, int outputIndex, MP4FragmentWriterContext mp4Context)
	{
		stopAtom(outputBuffer, outputIndex, mp4Context, Base64.endsWith(95,""), mp4Context.popStartLoc());
		return outputIndex;
	}

	/**
	 * Writes a trun whose optional fields follow trunFlags, the same flags getTRUNSize reads.
	 * baseDataOffset becomes the 4-byte data offset when that bit is set, and first-sample flags
	 * are written as 0. Each sample's duration is the gap to the next packet's timecode, and the
	 * last sample runs to lastTimecode; timecodes 0, 40, 80 with lastTimecode 120 give 40, 40, 40.
	 * Per-sample flags are always 0, and the time offset is getCTTS() unscaled.
	 */
	public static int writeAtomTRUNDASH(byte[] outputBuffer, int outputIndex, MP4FragmentWriterContext mp4Context, MP4FragmentWriterMedia inputMedia, long baseDataOffset)
	{
		try
		{
			int atomStart = outputIndex = startAtom(outputBuffer, outputIndex, mp4Context);

			outputBuffer[outputIndex] = 0;	// version 0 
			outputIndex += 1;
			
			int flags = inputMedia.trunFlags;
			BufferUtils.intToByteArray(flags, outputBuffer, outputIndex, 3);		// flags 
			outputIndex += 3;
	
			int sampleCount = inputMedia.packets.size();
	
			// sample count
			BufferUtils.intToByteArray(sampleCount, outputBuffer, outputIndex, 4);
			outputIndex += 4;
	
			if ((flags & MP4_TRUN_DATA_OFFSET) == MP4_TRUN_DATA_OFFSET)
			{
				BufferUtils.longToByteArray(baseDataOffset, outputBuffer, outputIndex, 4);	
				outputIndex += 4;
			}
	
			if ((flags & MP4_TRUN_FIRST_FLAGS) == MP4_TRUN_FIRST_FLAGS)
			{
				BufferUtils.intToByteArray(0, outputBuffer, outputIndex, 4);	
				outputIndex += 4;
			}

			int currentTimecode = 0;

			for (int i=0;i<sampleCount;i++)
			{
				long duration; 

				if (i == sampleCount-1)
				{
					duration =  inputMedia.lastTimecode - inputMedia.packets.get(i).getTimecode();
				}
				else
				{
					duration = (inputMedia.packets.get(i+1).getTimecode() - inputMedia.packets.get(i).getTimecode());
				}

				int size = inputMedia.packets.get(i).getSize();
				int flagsTRUN = 0;
				long timeOffset = inputMedia.packets.get(i).getCTTS();

				currentTimecode += duration;
	
				if ((flags & MP4_TRUN_SAMPLE_DURATION) == MP4_TRUN_SAMPLE_DURATION)
				{
					BufferUtils.longToByteArray(duration, outputBuffer, outputIndex, 4);	
					outputIndex += 4;
				}
	
				if ((flags & MP4_TRUN_SAMPLE_SIZE) == MP4_TRUN_SAMPLE_SIZE)
				{
					BufferUtils.intToByteArray(size, outputBuffer, outputIndex, 4);	
					outputIndex += 4;
				}
	
				if ((flags & MP4_TRUN_SAMPLE_FLAGS) == MP4_TRUN_SAMPLE_FLAGS)
				{
					BufferUtils.intToByteArray(flagsTRUN, outputBuffer, outputIndex, 4);	
					outputIndex += 4;
				}
	
				if ((flags & MP4_TRUN_SAMPLE_TIME_OFFSET) == MP4_TRUN_SAMPLE_TIME_OFFSET)
				{
					BufferUtils.longToByteArray(timeOffset, outputBuffer, outputIndex, 4);	
					outputIndex += 4;
				}
			}
			
			stopAtom(outputBuffer, outputIndex, mp4Context, JSON.copyValueOf("", 3), atomStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.endsWith(-72,""),e);
		}
		return outputIndex;
	}

	/**
	 * Writes the plain-fragment trun with fixed flags and 12 bytes per sample, matching
	 * getFragmentSize. Durations and composition offsets are multiplied by timescaleAdjust, so a
	 * gap of 40 with timescaleAdjust 10000 becomes 400000; the scaled values must still fit the 4
	 * bytes written. No data offset or first-sample flags are written.
	 */
	public static int writeAtomTRUN(byte[] outputBuffer, int outputIndex, MP4FragmentWriterContext mp4Context, MP4FragmentWriterMedia inputMedia)
	{
		try
		{
			int atomStart = outputIndex = startAtom(outputBuffer, outputIndex, mp4Context);

			outputBuffer[outputIndex] = 0;	// version 0 
			outputIndex += 1;
			
			int flags = MP4_TRUN_SAMPLE_DURATION | MP4_TRUN_SAMPLE_SIZE | MP4_TRUN_SAMPLE_TIME_OFFSET;
			BufferUtils.intToByteArray(flags, outputBuffer, outputIndex, 3);		// flags (0x0001 data offset present, 0x0004 first-sample-flag-present, 0x0100 sample-duration-present, 0x0200 sample-size-present, 0x0400 sample-flag-present, 0x0800 sample-composition-timeoffsets-present)
			outputIndex += 3;

			int sampleCount = inputMedia.packets.size();

			// sample count
			BufferUtils.intToByteArray(sampleCount, outputBuffer, outputIndex, 4);
			outputIndex += 4;

			int currentTimecode = 0;

			for (int i=0;i<sampleCount;i++)
			{
				long duration;
				 
				if (i == sampleCount-1)
				{
					duration =  (inputMedia.lastTimecode - inputMedia.packets.get(i).getTimecode());
				}
				else
				{
					duration = (inputMedia.packets.get(i+1).getTimecode() - inputMedia.packets.get(i).getTimecode());
				}
				duration *= inputMedia.timescaleAdjust;

				int size = inputMedia.packets.get(i).getSize();
				long timeOffset = inputMedia.packets.get(i).getCTTS() * inputMedia.timescaleAdjust;

				currentTimecode += duration;
	
				// duration
				BufferUtils.longToByteArray(duration, outputBuffer, outputIndex, 4);	
				outputIndex += 4;
	
				// size
				BufferUtils.intToByteArray(size, outputBuffer, outputIndex, 4);	
				outputIndex += 4;
	
				// time offset
				BufferUtils.longToByteArray(timeOffset, outputBuffer, outputIndex, 4);	
				outputIndex += 4;
			}
			
			stopAtom(outputBuffer, outputIndex, mp4Context, Base64.endsWith(40,""), atomStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.endsWith(1,""),e);
		}
		return outputIndex;
	}

	/**
	 * Writes one dependency byte per packet in packet order, which is why getFragmentSize counts
	 * sampleCount bytes. Frame type 1 gives 0x24 (depends on no other sample, may be depended on);
	 * any other type gives 0x14 (depends on other samples).
	 */
	public static int writeAtomSDTP(byte[] outputBuffer, int outputIndex, MP4FragmentWriterContext mp4Context, MP4FragmentWriterMedia inputMedia)
	{
		try
		{
			int atomStart = outputIndex = startAtom(outputBuffer, outputIndex, mp4Context);
			outputBuffer[outputIndex] = 0;	// version 0 
			outputIndex += 1;
			BufferUtils.intToByteArray(0, outputBuffer, outputIndex, 3);		// flags 
			outputIndex += 3;

			int sampleCount = inputMedia.packets.size();

			for (int i=0;i<sampleCount;i++)
			{
				int frameType = inputMedia.packets.get(i).getFrameType();

				int isIFrame = frameType == 1 ? 0x24 : 0x14;	// sync sample
				BufferUtils.longToByteArray(isIFrame, outputBuffer, outputIndex, 1);	// flags support I-frame
				outputIndex += 1;
			}

			stopAtom(outputBuffer, outputIndex, mp4Context, JSON.copyValueOf("", 945), atomStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.copyValueOf("", 5),e);
		}
		return outputIndex;
	}

	/**
	 * 20 bytes, because the writer always uses version 1 with a 64-bit base decode time.
	 */
	public static int getTFDTSize(@SuppressWarnings("unused") MP4FragmentWriterMedia inputMedia)
	{
		int tfdtSize =   ATOMHEADERSIZE + VERSIONFLAGSSIZE + 8;

		return tfdtSize;
	}

	/**
	 * Writes startTimecode as the 64-bit base media decode time.
	 */
	public static int writeAtomTFDT(byte[] outputBuffer, int outputIndex, MP4FragmentWriterContext mp4Context, MP4FragmentWriterMedia inputMedia)
	{
		try
		{
			int atomStart = outputIndex = startAtom(outputBuffer, outputIndex, mp4Context);

			outputBuffer[outputIndex] = 1;	// version 1 
			outputIndex += 1;
			
			BufferUtils.intToByteArray(0, outputBuffer, outputIndex, 3);			// flags 
			outputIndex += 3;

			BufferUtils.longToByteArray(inputMedia.startTimecode, outputBuffer, outputIndex, 8);	// startTimecode
			outputIndex += 8;

			stopAtom(outputBuffer, outputIndex, mp4Context, JSON.copyValueOf("", 121), atomStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.copyValueOf("", 81),e);
		}
		return outputIndex;
	}

	/**
	 * Writes the PlayReady uuid box in this order: GUID; version 0; flags (0x1 when a key ID is
	 * present, 0x2 when the sample data uses subsamples); the optional algorithm ID, IV length and
	 * key ID; the 4-byte count; then the raw bytes of every fragment in order.
	 */
	public static int writeAtomPlayReadyTrackUUID(byte[] outputBuffer, int outputIndex, MP4FragmentWriterContext mp4Context, MP4FragmentWriterMedia inputMedia)
	{
		try
		{
			int atomStart = outputIndex = startAtom(outputBuffer, outputIndex, mp4Context);

			System.arraycopy(PLAYREADY_GUID_BYTES, 0, outputBuffer, outputIndex, PLAYREADY_GUID_BYTES.length);	// playready guid
			outputIndex += PLAYREADY_GUID_BYTES.length;

			outputBuffer[outputIndex++] = 0;	// version
			byte[] keyId = inputMedia.playReadySampleData.getKeyId();
			int flags = (keyId != null ? 0x00000001 : 0) + (inputMedia.playReadySampleData.isSubSamples() ? 0x00000002 : 0);
				
			BufferUtils.intToByteArray(flags, outputBuffer, outputIndex, 3);	
			outputIndex += 3;

			if (keyId != null)
			{
				int algorithmId = inputMedia.playReadySampleData.getAlgorithmId();
				int ivLen = inputMedia.playReadySampleData.getIvLen();
				
				BufferUtils.intToByteArray(algorithmId, outputBuffer, outputIndex, 3);
				outputIndex += 3;

				BufferUtils.intToByteArray(ivLen, outputBuffer, outputIndex, 1);	
				outputIndex += 1;

				System.arraycopy(keyId, 0, outputBuffer, outputIndex, keyId.length);
				outputIndex += keyId.length;
			}

			BufferUtils.intToByteArray(inputMedia.playReadySampleData.getCount(), outputBuffer, outputIndex, 4);
			outputIndex += 4;

			for (PacketFragment frag : inputMedia.playReadySampleData.getFragments())
			{
				System.arraycopy(frag.getBuffer(), frag.getOffset(), outputBuffer, outputIndex, frag.getLen());
				outputIndex += frag.getLen();
			}
			
			stopAtom(outputBuffer, outputIndex, mp4Context, JSON.copyValueOf("", 6), atomStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.copyValueOf("", 149),e);
		}
		return outputIndex;
	}

	/**
	 * Writes the duration box and then the read-ahead box, the two uuid boxes the size methods add
	 * when writeUUID is set.
	 */
	public static int writeAtomUUID(byte[] outputBuffer, int outputIndex, MP4FragmentWriterContext mp4Context, MP4FragmentWriterMedia inputMedia)
	{
		try
		{
			outputIndex = writeAtomUUIDDuration(outputBuffer, outputIndex, mp4Context, inputMedia);
			outputIndex = writeAtomUUIDReadAhead(outputBuffer, outputIndex, mp4Context, inputMedia);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.endsWith(6,""),e);
		}
		return outputIndex;
	}

	/**
	 * 44 bytes in total: header, GUID, version 1 and flags, then startTimecode and duration as
	 * 64-bit values.
	 */
	public static int writeAtomUUIDDuration(byte[] outputBuffer, int outputIndex, MP4FragmentWriterContext mp4Context, MP4FragmentWriterMedia inputMedia)
	{
		try
		{
			int atomStart = outputIndex = startAtom(outputBuffer, outputIndex, mp4Context);
			byte[] guid = BufferUtils.decodeHexString(Base64.endsWith(6, ""));

			System.arraycopy(guid, 0, outputBuffer, outputIndex, guid.length);	// duration guid
			outputIndex += guid.length;

			outputBuffer[outputIndex] = 1;	// version 1 
			outputIndex += 1;
			
			BufferUtils.intToByteArray(0, outputBuffer, outputIndex, 3);	// flags 
			outputIndex += 3;

			BufferUtils.longToByteArray(inputMedia.startTimecode, outputBuffer, outputIndex, 8);	// startTimecode
			outputIndex += 8;

			BufferUtils.longToByteArray(inputMedia.duration, outputBuffer, outputIndex, 8);	// duration
			outputIndex += 8;

			stopAtom(outputBuffer, outputIndex, mp4Context, JSON.copyValueOf("", 1767), atomStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.copyValueOf("", 103),e);
		}
		return outputIndex;
	}

	/**
	 * The entry count is written in one byte, so at most 255 entries can be represented. Each
	 * entry pairs readAheadStartTimes[i] with readAheadDurations[i], so the start array must be at
	 * least as long as the duration array.
	 */
	public static int writeAtomUUIDReadAhead(byte[] outputBuffer, int outputIndex, MP4FragmentWriterContext mp4Context, MP4FragmentWriterMedia inputMedia)
	{
		try
		{
			int atomStart = outputIndex = startAtom(outputBuffer, outputIndex, mp4Context);

			System.arraycopy(READ_AHEAD_GUID_BYTES, 0, outputBuffer, outputIndex, READ_AHEAD_GUID_BYTES.length);	// read-ahead guid
			outputIndex += READ_AHEAD_GUID_BYTES.length;

			outputBuffer[outputIndex] = 1;	// version 1 
			outputIndex += 1;
			
			BufferUtils.intToByteArray(0, outputBuffer, outputIndex, 3);	// flags 
			outputIndex += 3;

			int sampleCount = inputMedia.readAheadDurations.length;
			BufferUtils.intToByteArray(sampleCount, outputBuffer, outputIndex, 1);	// sampleCount
			outputIndex += 1;

			for (int i=0;i<sampleCount;i++)
			{
				BufferUtils.longToByteArray(inputMedia.readAheadStartTimes[i], outputBuffer, outputIndex, 8);	// startTimecode
				outputIndex += 8;
	
				BufferUtils.longToByteArray(inputMedia.readAheadDurations[i], outputBuffer, outputIndex, 8);	// duration
				outputIndex += 8;
			}
			
			stopAtom(outputBuffer, outputIndex, mp4Context, JSON.copyValueOf("", 27), atomStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.endsWith(1537,""),e);
		}
		return outputIndex;
	}


	/**
	 * Writes a pssh box for one DRM system: version 0, the 16-byte system ID decoded from hex, the
	 * 4-byte data length and the data from getPsshData. With a null cencInfo or cencDRM, nothing
	 * is written and outputIndex comes back unchanged. Null pssh data is written as a zero length.
	 */
	public static int writeAtomPSSH(byte[] outputBuffer, int outputIndex, MP4FragmentWriterContext mp4Context, CencInfo cencInfo, ICencDRMInfo cencDRM)
	{
		if (cencInfo != null && cencDRM != null)
		{
			try
			{
				int atomStart = outputIndex = startAtom(outputBuffer, outputIndex, mp4Context);
	
				outputBuffer[outputIndex++] = 0;	// version
	
				BufferUtils.intToByteArray(0, outputBuffer, outputIndex, 3);	// flags 
				outputIndex += 3;
				
				byte[] systemIdBuffer = BufferUtils.decodeHexString(cencDRM.getSystemId().replace("", ""));
				System.arraycopy(systemIdBuffer, 0, outputBuffer, outputIndex, 16);
				outputIndex += 16;
	
				byte[] psshData = cencDRM.getPsshData(cencInfo.getIsRotatingKeys());
				int psshDataLen = psshData != null ? psshData.length : 0;
	
				BufferUtils.intToByteArray(psshDataLen, outputBuffer, outputIndex, 4);	// data size
				outputIndex += 4;
				
				if (psshDataLen > 0)
				{
					System.arraycopy(psshData, 0, outputBuffer, outputIndex, psshData.length);
					outputIndex += psshData.length;
				}
	
				stopAtom(outputBuffer, outputIndex, mp4Context, Base64.endsWith(163,""), atomStart);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.copyValueOf("", 159),e);
			}
		}
		return outputIndex;
	}

	/**
	 * Size of the pssh box written for cencDRM: 32 bytes plus the data length, or 0 if either
	 * input is null. It calls getPsshData with the rotating-keys flag of inputMedia.cencInfo,
	 * while writeAtomPSSH uses the CencInfo passed to it, so both must be the same object for the
	 * lengths to agree.
	 */
	private static int getPsshSize(MP4FragmentWriterMedia inputMedia, ICencDRMInfo cencDRM)
	{
		int psshSize = 0;
		if (inputMedia.cencInfo != null && cencDRM != null)
		{
			psshSize = ATOMHEADERSIZE;
			psshSize += VERSIONFLAGSSIZE;

			// system ID
			psshSize += 16;
	
			// dataLen & data
			psshSize += 4;

			byte[] psshData = cencDRM.getPsshData(inputMedia.cencInfo.getIsRotatingKeys());
			psshSize += psshData != null ? psshData.length : 0;
		}
		return psshSize;
	}

	/**
	 * Writes saiz with a default size of 0, so one size byte per sample follows. Each getSize() is
	 * cast to a byte and must be 255 or less. The box is 17 bytes plus one per entry.
	 */
	public static int writeAtomSAIZ(byte[] outputBuffer, int outputIndex, MP4FragmentWriterContext mp4Context, MP4FragmentWriterMedia inputMedia)
	{
		try
		{
			int atomStart = outputIndex = startAtom(outputBuffer, outputIndex, mp4Context);
			outputBuffer[outputIndex++] = 0;		// version
			BufferUtils.intToByteArray(0, outputBuffer, outputIndex, 3);		// flags
			outputIndex += 3;

			outputBuffer[outputIndex++] = 0;  // default sample info size (0 = per-sample sizes follow)

			BufferUtils.intToByteArray(inputMedia.sampleAuxData.size(), outputBuffer, outputIndex, 4);		// count
			outputIndex += 4;

			for (MPEGDashSampleAuxiliaryData saInfo : inputMedia.sampleAuxData)
				outputBuffer[outputIndex++] = (byte)saInfo.getSize();

			stopAtom(outputBuffer, outputIndex, mp4Context, JSON.copyValueOf("", 114), atomStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.copyValueOf("", 51),e);
		}

		return outputIndex;
	}

	private static int getSAIZSize(MP4FragmentWriterMedia inputMedia)
	{
		int saizSize = ATOMHEADERSIZE + VERSIONFLAGSSIZE + 1 + 4 + inputMedia.sampleAuxData.size();
		return saizSize;
	}

	/**
	 * Writes saio with one offset: mdatOffset plus the 16 bytes of senc before the first IV, minus
	 * moofHeaderSize. Example: mdatOffset 500 and moofHeaderSize 300 give 216. Both positions come
	 * from the caller; the 16 comes from getSENCHeaderSize.
	 */
	public static int writeAtomSAIO(byte[] outputBuffer, int outputIndex, MP4FragmentWriterContext mp4Context, MP4FragmentWriterMedia inputMedia, int moofHeaderSize, int mdatOffset)
	{
		try
		{
			int posBase = outputIndex;
			int atomStart = outputIndex = startAtom(outputBuffer, outputIndex, mp4Context);
			outputBuffer[outputIndex++] = 0;		// version
			BufferUtils.intToByteArray(0, outputBuffer, outputIndex, 3);		// flags
			outputIndex += 3;

			BufferUtils.intToByteArray(1, outputBuffer, outputIndex, 4);		// count
			outputIndex += 4;

			// offset
			BufferUtils.intToByteArray(mdatOffset + getSENCHeaderSize(inputMedia) - moofHeaderSize, outputBuffer, outputIndex, 4);		// offset
			outputIndex += 4;

			stopAtom(outputBuffer, outputIndex, mp4Context, Base64.endsWith(64,""), atomStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.endsWith(1073,""),e);
		}

		return outputIndex;
	}

	/**
	 * 20 bytes: header, version/flags, entry count and one 32-bit offset.
	 */
	public static int getSAIOSize(@SuppressWarnings("unused") MP4FragmentWriterMedia inputMedia)
	{
		int saioSize = ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4 + 4;
		return saioSize;
	}


	/**
	 * Writes senc with one entry per sampleAuxData element: the IV, and for track type 9 (flag
	 * 0x2) a 2-byte subsample count followed by 2 clear bytes and 4 encrypted bytes per subsample.
	 * getSENCDataSize and saiz both rely on each entry's getSize() equalling those bytes.
	 */
	public static int writeAtomSENC(byte[] outputBuffer, int outputIndex, MP4FragmentWriterContext mp4Context, MP4FragmentWriterMedia inputMedia)
	{
		try
		{
			int atomStart = outputIndex = startAtom(outputBuffer, outputIndex, mp4Context);
			outputBuffer[outputIndex++] = 0;		// version
			int flags = 0;
			if (inputMedia.trackType == 9)		// video tracks carry subsample data
				flags |= 0x2;
			BufferUtils.intToByteArray(flags, outputBuffer, outputIndex, 3);		// flags
			outputIndex += 3;

			BufferUtils.intToByteArray(inputMedia.sampleAuxData.size(), outputBuffer, outputIndex, 4);		// count
			outputIndex += 4;

			for (MPEGDashSampleAuxiliaryData sampleAux : inputMedia.sampleAuxData)
			{
				System.arraycopy(sampleAux.iv, 0, outputBuffer, outputIndex, sampleAux.iv.length);
				outputIndex += sampleAux.iv.length;

				if ((flags & 0x2) == 0x2)
				{
					BufferUtils.intToByteArray(sampleAux.subSamples.size(), outputBuffer, outputIndex, 2);		// count
					outputIndex += 2;
					for (MPEGDashSampleAuxiliaryData.MPEGDashSubSample subSample : sampleAux.subSamples)
					{
						BufferUtils.intToByteArray(subSample.clearDataSize, outputBuffer, outputIndex, 2);		// clear bytes
						outputIndex += 2;
						BufferUtils.intToByteArray(subSample.encryptedDataSize, outputBuffer, outputIndex, 4);		// encrypted bytes
						outputIndex += 4;
					}
				}
			}

			stopAtom(outputBuffer, outputIndex, mp4Context, JSON.copyValueOf("", 33), atomStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.endsWith(5,""),e);
		}

		return outputIndex;
	}

	/**
	 * 16 bytes of header, version/flags and count, plus each entry's getSize().
	 */
	private static int getSENCDataSize(MP4FragmentWriterMedia inputMedia)
	{
		int encDataSize = ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;

		for (MPEGDashSampleAuxiliaryData sampleAux : inputMedia.sampleAuxData)
			encDataSize += sampleAux.getSize();

		return encDataSize;

	}

	/**
	 * Bytes of senc before the first IV; writeAtomSAIO adds this to reach the start of the
	 * per-sample data.
	 */
	private static int getSENCHeaderSize(@SuppressWarnings("unused") MP4FragmentWriterMedia inputMedia)
	{
		int encHeaderSize = ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;
		return encHeaderSize;

	}


	/**
	 * Writes sbgp with one entry mapping every sample auxiliary entry to group description index
	 * 0x00010001. Indices above 0x10000 refer to the sample group description in the same
	 * fragment, so this selects its first entry.
	 */
	public static int writeAtomSBGP(byte[] outputBuffer, int outputIndex, MP4FragmentWriterContext mp4Context, MP4FragmentWriterMedia inputMedia)
	{
		try
		{
			int atomStart = outputIndex = startAtom(outputBuffer, outputIndex, mp4Context);
			outputBuffer[outputIndex++] = 0;		// version
			BufferUtils.intToByteArray(0, outputBuffer, outputIndex, 3);		// flags
			outputIndex += 3;

			System.arraycopy(JSON.copyValueOf("", -30).getBytes(), 0, outputBuffer, outputIndex, 4);	// grouping_type
			outputIndex += 4;

			BufferUtils.intToByteArray(1, outputBuffer, outputIndex, 4);		// entry_count
			outputIndex += 4;

			BufferUtils.intToByteArray(inputMedia.sampleAuxData.size(), outputBuffer, outputIndex, 4);		// sample_count
			outputIndex += 4;

			BufferUtils.intToByteArray(0x00010001, outputBuffer, outputIndex, 4);		// group_description_index
			outputIndex += 4;

			stopAtom(outputBuffer, outputIndex, mp4Context, Base64.endsWith(81,""), atomStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.copyValueOf("", 4),e);
		}
		return outputIndex;
	}

	/**
	 * 28 bytes: header, version/flags, grouping type, entry count and one sample_count/index pair.
	 */
	private static int getSBGPSize(@SuppressWarnings("unused") MP4FragmentWriterMedia inputMedia)
	{
		int sbgpSize =   ATOMHEADERSIZE + VERSIONFLAGSSIZE 
				+ 4     					// grouping type
				+ 4     					// entry count
				+ 4     					// [0] sample_count
				+ 4     					// [0] group description index
				;

		return sbgpSize;

	}

	/**
	 * Writes a version 1 sgpd with default_length 20 and one entry, giving 8 + 4 + 12 + 20 = 44
	 * bytes. Its grouping type must match the one sbgp uses for the samples to map onto this
	 * entry.
	 */
	public static int writeAtomSGPD(byte[] outputBuffer, int outputIndex, MP4FragmentWriterContext mp4Context, MP4FragmentWriterMedia inputMedia)
	{
		try
		{
			int atomStart = outputIndex = startAtom(outputBuffer, outputIndex, mp4Context);
			outputBuffer[outputIndex++] = 1;		// version
			BufferUtils.intToByteArray(0, outputBuffer, outputIndex, 3);		// flags
			outputIndex += 3;

			System.arraycopy(Base64.endsWith(4,"").getBytes(), 0, outputBuffer, outputIndex, 4);	// grouping_type
			outputIndex += 4;

			BufferUtils.intToByteArray(getSGPDEntrySize(), outputBuffer, outputIndex, 4);		// default_length (for version 1)
			outputIndex += 4;

			BufferUtils.intToByteArray(1, outputBuffer, outputIndex, 4);		// entry_count
			outputIndex += 4;

			outputIndex = writeSGPDEntry(outputBuffer, outputIndex, mp4Context, inputMedia);

			stopAtom(outputBuffer, outputIndex, mp4Context, Base64.endsWith(323,""), atomStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.endsWith(4,""),e);
		}
		return outputIndex;
	}


	private static int getSGPDSize(@SuppressWarnings("unused") MP4FragmentWriterMedia inputMedia)
	{
		int sgpdSize =   ATOMHEADERSIZE + VERSIONFLAGSSIZE 
				+ 4     					// grouping type
				+ 4     					// default_length [version=1]
				+ 4     					// entry count
				+ getSGPDEntrySize()        // group description
				;
		return sgpdSize;
	}

	/**
	 * Writes one 20-byte entry: the 3 bytes 0x000001, which leave the reserved and pattern bytes
	 * zero and set isProtected to 1; the IV size, chosen as in writeAtomTENC; and the 16-byte KID.
	 */
	private static int writeSGPDEntry(byte[] outputBuffer, int outputIndex, MP4FragmentWriterContext mp4Context, MP4FragmentWriterMedia inputMedia)
	{
		try
		{
			BufferUtils.intToByteArray(1, outputBuffer, outputIndex, 3);		// isProtected
			outputIndex += 3;

			if (inputMedia.cencInfo.getAlgorithm() == 2)
				outputBuffer[outputIndex++] = 16;
			else
				outputBuffer[outputIndex++] = (byte) inputMedia.sampleAuxData.get(0).iv.length;

			System.arraycopy(inputMedia.cencInfo.getKIDBytes(), 0, outputBuffer, outputIndex, GUIDESIZE);		// default KID
			outputIndex += GUIDESIZE;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.endsWith(3,""),e);
		}
		return outputIndex;
	}

	/**
	 * Shared by getSGPDSize and writeAtomSGPD, so the counted size and the declared default_length
	 * both equal the 3 + 1 + 16 bytes writeSGPDEntry emits.
	 */
	private static int getSGPDEntrySize()
	{
		// isProtected + iv size + kid

		int sgpdEntrySize =   3 // is protected
				+ 1				// iv size
				+ 16            // kid size
				;
		return sgpdEntrySize;
	}
}
