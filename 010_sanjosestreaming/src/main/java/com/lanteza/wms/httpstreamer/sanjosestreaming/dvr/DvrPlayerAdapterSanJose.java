/*
 * Turns recorded DVR stream data into what an HTTP adaptive-streaming client requests: a binary
 * bootstrap box (ABST) that lists fragment timing, text F4M manifests for one stream or for
 * several bitrates, and media chunks built from stored audio and video DvrChunks. The playlist
 * paths map the request into manifest time, fetch manifest entries through the base class's
 * getEntries and dvrEntriesToShiftedEntries, and then write them out as bytes or as text.
 * Multi-bitrate paths shift each rendition's entries by its alignment entry so that all renditions
 * share one timeline. Chunk conversion parses stored chunks into AMF packets and wraps each one in
 * a packet holder. Each holder then becomes a block appended to a
 * LiveStreamPacketizerSanJoseChunk, passing through the encryptor field whenever that is non-null.
 * The sequenceCounter field lives on the instance and is shared by every ABST this adapter builds.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseEncryptor;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseTSHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class DvrPlayerAdapterSanJose extends DvrPlayerAdapterBase
{		
	/**
	 * Class handed to WMSLoggerFactory for every log call in this adapter.
	 */
	private static final Class<DvrPlayerAdapterSanJose> logClass = DvrPlayerAdapterSanJose.class; 
	public static final String SAN_JOSE_DVR_MEDIA_PREFIX = "";
	     
    /**
     * When non-null, encryptAndAddHolder swaps every block for its encrypted bytes before the
     * block is appended to a chunk.
     */
    private SanJoseEncryptor encryptor = null;
	/**
	 * Written as the bootstrap info version of each ABST box and post-incremented, so successive
	 * boxes from one adapter carry 0, 1, 2 and so on.
	 */
	private int sequenceCounter = 0;

	/**
	 * Debug is on if the base class says so. Otherwise a boolean application property is read,
	 * with its name taken from Base64.concat and its default from the base debug field.
	 */
	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext httpAppContext)
	{
		if (super.isDebug(httpAppContext))
			return true;
		return httpAppContext.getProperties().getPropertyBoolean(Base64.concat("", 1378 / 207), super.debug);
	}
	
	/**
	 * Converts a packet holder into an RTMP block and passes it on for encryption and appending.
	 * Audio (type 8) and video (type 9) holders flagged as codec config are dropped here. Any
	 * other type is always converted. The config holders built by generateVideoConfigHolder and
	 * generateAudioConfigHolder are constructed with the config flag false, which is why they get
	 * past this filter.
	 */
	private final void addPacketHolder(LiveStreamPacketizerSanJoseChunk blockChunk, SanJosePacketHolder packetHolder)
    {
    	byte[] block = null;
		if (packetHolder.getType() == 8)
		{
			if (!packetHolder.isCodecConfig())
			{
				// holderToRTMPBlock may return null, and in that case the packet is skipped with
				// no error.
				block = SanJoseUtilities.holderToRTMPBlock(packetHolder);
				if (block != null)
				{
					// The TS holder covers the whole block. dataLen keeps the original payload
					// size for the chunk's data-size total, which stays apart from the block
					// length even after encryption changes that length.
					SanJoseTSHolder tsHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), block, 0, block.length, packetHolder.getTimecode());
					tsHolder.setDataLen(packetHolder.getDataLen());
					encryptAndAddHolder(blockChunk, tsHolder);
				}
			}
		}
		else if (packetHolder.getType() == 9)
		{
			if (!packetHolder.isCodecConfig())
			{
				block = SanJoseUtilities.holderToRTMPBlock(packetHolder);
				if (block != null)
				{
					SanJoseTSHolder tsHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), block, 0, block.length, packetHolder.getTimecode());
					tsHolder.setDataLen(packetHolder.getDataLen());

					// Only video holders carry the key-frame flag, which addTSHolderBlock uses to
					// count key frames.
					if (packetHolder.getType() == 9)
						tsHolder.setKey(packetHolder.isKey());
					
					encryptAndAddHolder(blockChunk, tsHolder);
				}
				
			}
		}
		else
		{
			// Holders of other types, such as the type-18 data holders, skip both the config
			// filter and the key flag.
			block = SanJoseUtilities.holderToRTMPBlock(packetHolder);
			if (block != null)
			{
				SanJoseTSHolder tsHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), block, 0, block.length, packetHolder.getTimecode());
				tsHolder.setDataLen(packetHolder.getDataLen());
				encryptAndAddHolder(blockChunk, tsHolder);
			}
		}
    }

	/**
	 * A null holder is ignored. With an encryptor, the bytes between offset and offset+len are
	 * replaced by the encrypted result, and offset and len are reset to cover that new array.
	 * dataLen is left unchanged, so data-size totals still count unencrypted payload.
	 */
	private final void encryptAndAddHolder(LiveStreamPacketizerSanJoseChunk blockChunk, SanJoseTSHolder tsHolder)
    {
		if (tsHolder != null)
		{
			if (encryptor != null)
			{
				byte[] block = tsHolder.getBlock();
				int offset = tsHolder.getOffset();
				int len = tsHolder.getLen();
				byte[] encBlock = encryptor.encryptChunk(block, offset, len, true);
				// A null encryption result becomes an empty array, so addBlock receives zero bytes
				// rather than a null reference.
				if (encBlock == null)
					encBlock = new byte[0];
				tsHolder.setBlock(encBlock);
				tsHolder.setOffset(0);
				tsHolder.setLen(encBlock.length);
        	}
			addTSHolderBlock(blockChunk, tsHolder);
		}
    }
	
	/**
	 * Updates the chunk's audio, video and key-frame counters by holder type, then appends the
	 * block window. A null chunk means nothing is counted or added.
	 */
	private final void addTSHolderBlock(LiveStreamPacketizerSanJoseChunk blockChunk, SanJoseTSHolder tsHolder)
    {
		if (blockChunk != null)
		{
			byte[] block = tsHolder.getBlock();
			switch (tsHolder.getType())
			{
				case 8:
					blockChunk.incAudioCount();
					break;
				case 9:
					blockChunk.incVideoCount();
					if (tsHolder.isKey())
						blockChunk.incVideoKeyCount();
					break;
				default:
					break;
			}
			
			// Blocks stay in the order they are added. convertDvrChunks depends on this, because
			// it later rewrites the first block in place.
			blockChunk.addBlock(block, tsHolder.getOffset(), tsHolder.getLen());
			// Adds the payload length instead of the block length, so framing and encryption
			// overhead are not counted.
			blockChunk.incDataSize(tsHolder.getDataLen());
		}
    }

	 /**
	   *  This will build a multibitrate ABST, using the alignment object to force everything to be in the same time relative to the master 
	   * @param httpAppContext IHTTPStreamerApplicationContext
	   * @param store IDvrStreamStore
	   * @param playlistRequest DvrPlaylistRequest
	   * @param alignment IDvrMbrPlaylistAlignment
	   * @return byte[]
	   */
	 public byte[] getMultiBitratePlaylistAbst(IHTTPStreamerApplicationContext httpAppContext, IDvrStreamStore store, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment alignment)
	 {
		 byte[] data = null;
		 
		 try
		 {
			DvrPlaylistAlignmentEntry alignEntry = null;
			
			// Without an alignment object, alignEntry stays null and the entries are shifted with
			// no alignment, just as in getPlaylistAbst.
			if (alignment != null)
				alignEntry = alignment.get(store.getStreamName());
			
	        // convert the playlist times into manifest times (same as chunk based times)
	        playlistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(store.getManifest().getTimeMap(), playlistRequest);
	        
	        // get the entries for the associated request
	        List<DvrManifestEntry> manifestEntries = this.getEntries(store, playlistRequest, false);
	    
	    	// An empty selection gives null instead of a box with no fragments.
	    	if (manifestEntries == null || manifestEntries.isEmpty())
	    		return null;
	    		    	
	    	// The alignment held by the stream's entry is applied inside buildAbstBox, so this
	    	// rendition's fragment times line up with the master stream.
	    	data = buildAbstBox(httpAppContext, store, manifestEntries, store.getStreamName(), playlistRequest, alignEntry);
		} 
		catch (Exception ex) 
		{
			// Any failure is logged and printed, and data stays null, which is what the caller
			// receives.
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.indexOf(-8 - -37, ""), Base64.concat("", 5 - 24), store.getContextStr()), ex);    		    		
			ex.printStackTrace();		
		}
     	
		return data;
	}
	
	
	/**
	 *  This will build either a normal playlist or a non-MBR multi track playlist
	 * @param httpAppContext IHTTPStreamerApplicationContext
	 * @param store IDvrStreamStore
	 * @param playlistRequest DvrPlaylistRequest
	 * @return byte[]
	 */
	public byte[] getPlaylistAbst(IHTTPStreamerApplicationContext httpAppContext, IDvrStreamStore store, DvrPlaylistRequest playlistRequest)
    {
	    byte[] data = null;
	    try
	    {
            // convert the playlist times into manifest times (same as chunk based times)
            playlistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(store.getManifest().getTimeMap(), playlistRequest);

            // get the entries for the associated request
            List<DvrManifestEntry> manifestEntries = this.getEntries(store,playlistRequest, true);
        	
        	if (manifestEntries == null || manifestEntries.isEmpty())
        		return null;
        		    	
        	// A single stream needs no alignment, so null is passed and entries keep their own
        	// times.
        	data = buildAbstBox(httpAppContext, store, manifestEntries, store.getStreamName(), playlistRequest, null);
	    } 
	    catch (Exception ex) 
	    {
	    	// Failures come back as null after logging, the same as in the multi-bitrate variant.
	    	WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.indexOf(-47 - -3, ""), Base64.concat("", -43 - 23), store.getContextStr()), ex);    		    		
			ex.printStackTrace();		
        }

	    return data;
    }
	
	/**
	 * Pairs box bytes with the start and end times of the range they cover. Both times use -1 to
	 * mean not set.
	 */
	class ABSTData
	{
		byte[] data = null;
		
		long startTime = -1;
		long endTime = -1;
	}
	
	/**
	 * Writes the aligned entries as an ABST box. It holds header fields, a movie identifier, one
	 * empty server entry and one quality entry. It then holds one segment run table that puts
	 * every fragment in segment 1, and one fragment run table whose runs come from
	 * buildFragmentEntries. Each box size is first written as a four-byte placeholder and patched
	 * by writeAtomSize once its content is known. Null is returned on empty input, a null store,
	 * no shifted entries or any exception.
	 */
	private final byte[] buildAbstBox(IHTTPStreamerApplicationContext httpAppContext, IDvrStreamStore store, List<DvrManifestEntry> manifestEntries, String streamName, DvrPlaylistRequest playlistRequest, DvrPlaylistAlignmentEntry alignEntry)
	{    	
		boolean debug = isDebug(httpAppContext);
		
		if (CollectionUtils.isEmpty(manifestEntries) || store == null)
			return null;
				
        SanJoseRandomAccessBuffer rb = null;
		byte[] buf = null;
		byte[] buf2 = null;
        
		DvrPlayerAdapterContextSanJose context = this.createContext(httpAppContext);

		// fixupSec is dvrTimeoutMs divided by 1000. Multiplying an entry time by it gives ticks in
		// a timescale of dvrTimeoutMs per second. For example, a timeout of 1000 gives a factor of
		// 1.0, while 90000 gives 90, so a 2000 time becomes 180000 ticks.
		double fixupSec = 1;
		fixupSec = 1.0 * context.dvrTimeoutMs;
		fixupSec /= 1000.0;
		
		// Entries are moved onto the alignment's timeline when one is given. Every later time in
		// the box is read from these shifted entries.
		List<DvrMbrShiftedEntry> alignedEntries = this.dvrEntriesToShiftedEntries(httpAppContext, store, manifestEntries, playlistRequest, alignEntry == null ? null : alignEntry.getAlignment());
		
        int fragCount = alignedEntries.size();
        
        if (fragCount <= 0)
			return null;		
        
		// The box is flagged live only when both the request and the store are live.
		boolean isPlaylistLive = playlistRequest.isLiveRequest();
		if (store != null)
			isPlaylistLive &= store.isLive();
		
		long startTime = -1;
		long endTime = -1;
			        		        		
		try
		{
			// Always a single segment run, which makes the estimate below and the ASRT loop each
			// handle exactly one entry.
			int segmentRunCount = 1;
			
			String movieIdentifierVal = streamName;
			// Only the quality entry has text. The DRM, metadata and per-table quality strings are
			// empty and are written as terminator bytes alone.
			String qualityEntryStr = FileChunk.indexOf(48 - -14, "");
			String drmDataStr = "";
			String metadataStr = "";
			String asrtQualityEntriesStr = "";
			String afrtQualityEntriesStr = "";
			
			DvrMbrShiftedEntry firstEntry = alignedEntries.get(0);
			DvrMbrShiftedEntry lastEntry = alignedEntries.get(fragCount - 1);
	        
	        if (debug)
	        {
	        	WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.indexOf(11 - 58, ""), firstEntry));            	
	        	WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.indexOf(175 / 42, ""), lastEntry));            	
	        }
			
	    	// The stop time of the last shifted fragment becomes the box's current media time
	    	// after scaling.
	    	long lastEndTime = lastEntry.stop;
	    	
			//Calculate the stream size for initial alloc
			int streamSize = 0;
			// Sum of the fixed-width fields of the ABST, ASRT and AFRT boxes plus their strings.
			// It only sizes the first allocation, and the real sizes are patched in afterwards.
			streamSize += 8;	//Box Header
			streamSize += 4;	//Version and Flags
			streamSize += 4;	//Bootstrap Info Version
			streamSize += 1;	//Profile, Live and Update Flags
			streamSize += 4;	//Time Scale
			streamSize += 8;	//Current Media Time in Time Scale Value
			streamSize += 8;	//Movie Identifier SMPTE timecode offset
			streamSize += SanJoseUtilities.getABSTStringLength(movieIdentifierVal);
			streamSize += 1;	//Server Entry Count
			streamSize += 1;	//Server Entry
			streamSize += 1;	//Quality Entry Count
			streamSize += SanJoseUtilities.getABSTStringLength(qualityEntryStr) + SanJoseUtilities.getABSTStringLength(drmDataStr) + SanJoseUtilities.getABSTStringLength(metadataStr);
			streamSize += 1; //Segment Run Table Count
			streamSize += 8; //ASRT Box Header
			streamSize += 4; //ASRT Version and Flags
			streamSize += 1; //ASRT Quality Entry Count
			streamSize += SanJoseUtilities.getABSTStringLength(asrtQualityEntriesStr);
			streamSize += 4; //Segment Run Entry Count
			// Each segment run entry is 8 bytes, made of the first segment and the
			// fragments-per-segment count.
			streamSize += (segmentRunCount << 3);
			streamSize += 1; //Fragment Run Table Count
			streamSize += 8; //AFRT Box Header
			streamSize += 4; //AFRT Version and Flags
			streamSize += 4; //AFRT TimeScale
			streamSize += 1; //AFRT Quality Entry Count
			streamSize += SanJoseUtilities.getABSTStringLength(afrtQualityEntriesStr);	
			streamSize += 4; //FragRunEntryCount
			
			// 16 bytes are added per fragment, one for each AFRT entry of 4-byte id, 8-byte
			// timestamp and 4-byte duration. buildFragmentEntries never returns more runs than
			// there are aligned entries, so this reserves enough for the table.
			rb = new SanJoseRandomAccessBuffer(streamSize + (fragCount << 4));	
				
			buf = new byte[4];
			buf2 = new byte[8];
			
			// The size field's position is kept so that writeAtomSize can write the final ABST
			// length there.
			long abstBoxSizePos = rb.getFilePointer();
			
			// buf is freshly allocated and all zero, so four zero bytes hold the place of the
			// size.
			rb.write(buf);	//ABST Box Size
			rb.write(Base64.concat("", 15 + 57).getBytes());	//ABST Type

			// longToByteArray writes the value's low bytes into the given count of bytes, here one
			// byte holding version 1.
			BufferUtils.longToByteArray(1, buf, 0, 1);
			rb.write(buf, 0, 1);				// ABST BOX version
			
			BufferUtils.longToByteArray(0, buf, 0, 3);
			rb.write(buf, 0, 3);				// ABST BOX flags
			
			// Post-increment means the value written is the counter before this call.
			BufferUtils.intToByteArray(sequenceCounter++, buf, 0, 4);	
			rb.write(buf);				// ABST BOX Bootstrap info version
			
			int profileVal = 0;
			boolean liveVal = (isPlaylistLive);
			boolean updateVal = true;
			// Profile goes in the top two bits, live is 0x20 and update is 0x01. For example, a
			// live playlist with update set gives 0 + 32 + 1 = 33, and a non-live one gives 1.
			int flagsVal = (profileVal << 6) + (liveVal ? 32 : 0) + (updateVal ? 1 : 0);
	        
			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.indexOf(107 + 17, ""), profileVal, liveVal, updateVal, flagsVal));
				
			BufferUtils.intToByteArray(flagsVal, buf, 0, 1);
			rb.write(buf, 0, 1);				// ABST BOX Profile and Flags
			
			// The timescale field is dvrTimeoutMs, the same number fixupSec is based on.
			BufferUtils.longToByteArray(context.dvrTimeoutMs, buf2, 0, 4);
			rb.write(buf2, 0, 4);				// ABST BOX TimeScale

			// With a factor of 1.0 and a last stop of 60000, the current media time written is
			// 60000.
			long lastEndTimeScaled = Math.round(fixupSec * lastEndTime);
			BufferUtils.longToByteArray(lastEndTimeScaled, buf2, 0, 8);
			rb.write(buf2);				// ABST BOX Current Media Time
			
			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.indexOf(1102 / 176, ""), lastEndTimeScaled));
			
			// buf2 is cleared to zero and reused, so the SMPTE offset is always 0.
			BufferUtils.longToByteArray(0, buf2, 0, 8);
			rb.write(buf2);				// ABST BOX smpteTimeCodeOffset
								
			// Strings in this box end with a NUL byte, so each string write is followed by
			// write(0).
			rb.write(movieIdentifierVal.getBytes());	// ABST BOX Movie Identifier
			rb.write(0);
			
			// One server entry that is an empty string, then one quality entry.
			rb.write(1);	//Server Entry Count
			rb.write(0);	//Server Entry
			rb.write(1);	//Quality Entry Count
			
			rb.write(qualityEntryStr.getBytes());
			rb.write(0);
			
			rb.write(drmDataStr.getBytes());
			rb.write(0);
			
			rb.write(metadataStr.getBytes());
			rb.write(0);
			
			// Exactly one segment run table follows, the ASRT box.
			rb.write(1);	//Segment Run Table Count

			//Build the ASRT BOX
			long ASRTBoxStart = rb.getFilePointer();
			
			// Whatever bytes buf still holds only keep the place of the ASRT size, and
			// writeAtomSize(ASRTBoxStart) overwrites them.
			rb.write(buf);			//ASRT Box Size
			String asrtMarkerStr = FileChunk.indexOf(14 + 86, "");
			rb.write(asrtMarkerStr.getBytes());	//ASRT Box Type
			
			int versionVal = 1;
			
			BufferUtils.longToByteArray(versionVal, buf, 0, 1);
			rb.write(buf, 0, 1);				//ASRT Box Version
						
			// The flags field is 1 because updateVal is always true here.
			BufferUtils.longToByteArray(updateVal ? 1 : 0, buf, 0, 3);
			rb.write(buf, 0, 3);				//ASRT Box Flags

			rb.write(1);	//ASRT Quality Entry Count
			
			rb.write(asrtQualityEntriesStr.getBytes());
			rb.write(0);
			
			BufferUtils.longToByteArray(segmentRunCount, buf, 0, 4);
			rb.write(buf);	//Segment Run Entry Count
			
			int firstSegment = 1;
			// Runs once, so the table reads (first segment 1, fragCount fragments). For example,
			// 30 aligned entries give the pair (1, 30).
			for (int h = 0; h < segmentRunCount; h++)
			{				
				if (debug)
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.concat("", 57 - 31), h, firstSegment, fragCount));
				
				BufferUtils.longToByteArray(firstSegment, buf, 0, 4);
				rb.write(buf);		//First Segment	
				
				BufferUtils.longToByteArray(fragCount, buf, 0, 4);
				rb.write(buf);	//Fragments Per Segment
				
				firstSegment++;
			}
		
			// Patches the ASRT size now that its entries are written, before the AFRT box starts.
			rb.writeAtomSize(ASRTBoxStart);
			
			// Exactly one fragment run table follows, the AFRT box.
			rb.write(1);	//Fragment Run Table Count
	
			//Build the AFRT BOX
			long AFRTBoxStart = rb.getFilePointer();
			
			rb.write(buf);				//AFRT Box Size
			String afrtMarkerStr = FileChunk.indexOf(41 + 100, "");
			rb.write(afrtMarkerStr.getBytes());	//AFRT Box Type
			
			versionVal = 1;
			BufferUtils.longToByteArray(versionVal, buf,0, 1);
			rb.write(buf ,0, 1);			//AFRT Box Version

			BufferUtils.longToByteArray(updateVal ? 1 : 0, buf, 0, 3);
			rb.write(buf, 0, 3);			//AFRT Box Flags
			
			// The fragment timescale matches the ABST timescale, so timestamps and durations below
			// use the same fixupSec factor.
			BufferUtils.intToByteArray(context.dvrTimeoutMs, buf,0, 4);	
			rb.write(buf);			//AFRT files Time Scale
			
			rb.write(1);		//Quality Entries Count  
			
			rb.write(afrtQualityEntriesStr.getBytes());	
			rb.write(0);	//Quality Entry String Value
			
			// dvrCacheSize is the tolerance that decides when a new fragment run begins.
			FragmentEntries fragTable = buildFragmentEntries(alignedEntries, context.dvrCacheSize);
			
			// The run count, not fragCount, because consecutive fragments of similar length share
			// one entry.
			BufferUtils.longToByteArray(fragTable.entries.size(), buf, 0, 4);
			rb.write(buf);
						
			// size of structure
			//    4 bytes fragment id
			//    8 bytes fragment timestamp - local playback time
			//    4 bytes fragment duration
			//  = total 16 bytes
			
			for (FragmentEntry fragmentEntry : fragTable.entries)
			{
				// Fragment ids are one-based shifted-entry indexes, set when the runs are built.
				BufferUtils.longToByteArray(fragmentEntry.id, buf, 0, 4);
				rb.write(buf);
				
		      	// Compute timestamp and duration in movie timescale terms
		      	long timestamp = Math.round(fixupSec * fragmentEntry.startTime);
		      	// Duration is cast to int to fit the 4-byte field. For example, a duration of 4000
		      	// with factor 90 becomes 360000.
		      	int duration = (int)Math.round(fixupSec * fragmentEntry.duration);					 
        		
		      	if (debug)
		      		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.concat("", 52 - 42), fragmentEntry.id, fragmentEntry.startTime, timestamp, fragmentEntry.duration, duration));
				
				BufferUtils.longToByteArray(timestamp, buf2, 0, 8);
				rb.write(buf2);
            		
			    BufferUtils.intToByteArray(duration, buf, 0, 4);
			    rb.write(buf);	 
			}

			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.concat("", 1228 / 232), fragTable.totalDuration));
			
			// The AFRT size is patched before the enclosing ABST size, since the ABST length
			// includes the AFRT box.
			rb.writeAtomSize(AFRTBoxStart);

			//write actual time to size field.
			rb.writeAtomSize(abstBoxSizePos);	//Write Size
			// Closed before toArray is called, after every size field has been patched.
			rb.close();
		}
		catch (Exception ex)
		{
			// Any write or parsing failure is logged and null is returned.
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.indexOf(36 - -63, ""), Base64.concat("", 41 + 36), streamName), ex);    		    		
			ex.printStackTrace();
			return null;
		}
		
		if (rb != null)
		{
			ABSTData ret = new ABSTData();
			ret.data = rb.toArray();
			ret.startTime = startTime;
			ret.endTime = endTime;
		}
				
		// rb is always non-null once the try block completes, so this returns the finished box
		// bytes.
		return rb != null ? rb.toArray() : null;
	}

	/**
	 * Compresses shifted entries into fragment runs. A new run starts at the first entry, and
	 * again whenever an entry's length differs by more than dvrCacheSize from the length of the
	 * entry that started the current run. For example, lengths 4000, 4000, 4010 and 2000 with a
	 * tolerance of 50 give runs at entries 1 and 4, with a total of 14010. An empty list gives no
	 * runs and a total of 0.
	 */
	private final FragmentEntries buildFragmentEntries(List<DvrMbrShiftedEntry> alignedEntries, int dvrCacheSize)
	{
		FragmentEntries fragTable = new FragmentEntries();
		long duration = -1;
		long totalDuration = 0;
		
		for (DvrMbrShiftedEntry aEntry : alignedEntries)
		{
			long curDuration = aEntry.stop - aEntry.start;
			totalDuration += curDuration;
	    	
			// a new run entry is only needed when the duration changes by more than the allowed amount
			if (duration == -1 || Math.abs(curDuration - duration) > dvrCacheSize)
			{
				long startTime = aEntry.start;
				// The index is made one-based because the ASRT segment run counts fragments from
				// 1.
				FragmentEntry entry = new FragmentEntry(aEntry.index+1,startTime,curDuration);
				fragTable.entries.add(entry);
				duration = curDuration;
			}
		}
		
		fragTable.totalDuration = totalDuration;
		return fragTable;
	}

	/**
	 * Run entries plus the summed length of all shifted entries, which also counts entries that
	 * did not start a run.
	 */
	protected class FragmentEntries
	{
		public List<FragmentEntry> entries = new ArrayList<FragmentEntry>();
		public long totalDuration;
		
		@Override
		public String toString()
		{
			return String.format(FileChunk.indexOf(35 - -27, ""), entries.size(), totalDuration);
		}
	}
	
    /**
     * One fragment run: first fragment id, start time and duration, all still in entry time units
     * before fixupSec scaling.
     */
    protected class FragmentEntry
    {
        public long id;
        public long startTime;
        public long duration;

        public FragmentEntry(long id, long startTime, long duration)
        {
            this.id = id;
            this.startTime = startTime;
            this.duration = duration;
        }

        @Override
        public String toString()
        {
            return String.format(FileChunk.indexOf(420 / 88, ""), this.id, this.startTime, this.duration);
        }
    }
	
	/**
	 * this function will convert the video and audio DvrChunks into a San Jose chunk.
	 *  
	 * @param httpAppContext HTTP Streamer Application Context
	 * @param dvrStore Dvr Stream Store
	 * @param requestId request block Id
	 * @param videoEntry video DvrManifest entry
	 * @param videoChunk video DvrChunk
	 * @param audioEntry audio DvrManifest entry
	 * @param audioChunk audio DvrChunk
	 * @param startTime start time
	 * @return the LiveStreamPacketizerSanJoseChunk or null
	 */
	public Object convertDvrChunks(IHTTPStreamerApplicationContext httpAppContext, IDvrStreamStore dvrStore, int requestId, DvrManifestEntry videoEntry, DvrChunk videoChunk, DvrManifestEntry audioEntry, DvrChunk audioChunk,  long startTime)
    {    
		// Returns null when there is no store, or later when neither audio nor video has both an
		// entry and a chunk.
		if (dvrStore == null)
			return null;

		boolean debug = isDebug(httpAppContext);
		
		// dump request .. 
		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.indexOf(-62 - 10, ""), Base64.concat("", 704 / 233), dvrStore.getContextStr(), requestId, videoEntry, audioEntry, startTime));
    	
		//Test to see if there is any data that needs to be converted.
		boolean hasAudio = audioEntry != null && audioChunk != null;
		boolean hasVideo = videoEntry != null && videoChunk != null;

		if (!hasAudio && !hasVideo)
			return null;
	
		long startTimecode = 0;
		long stopTimecode = 0;
		int streamMode = 1;
			
        // compute chunk start and duration
		if (hasVideo)
		{			
			if(videoEntry!=null)
			{
				startTimecode = videoEntry.getStartTimecode();
				stopTimecode = videoEntry.getStopTimecode();
			}
		}
		else
		{
			if (hasAudio && audioEntry!=null)
			{
				startTimecode = audioEntry.getStartTimecode();
				stopTimecode = audioEntry.getStopTimecode();
			}
		}
				
		// create chunk to use with output
		LiveStreamPacketizerSanJoseChunk chunk = new LiveStreamPacketizerSanJoseChunk(requestId);
		// The chunk is not cacheable and has no encryption URL or repeater bytes. Stream mode is
		// always 1 here.
		chunk.setStartTimecode(startTimecode+startTime);
		chunk.setCacheable(false);
					
		chunk.setEncUrl(null);
		chunk.setEncRepeaterBytes(null);
		
		chunk.setStreamMode(streamMode);

		// Duration is stop minus start of the chosen entry. For example, an entry from 6000 to
		// 10000 gives 4000.
		chunk.setDuration(stopTimecode - startTimecode);
		
		
		if (audioChunk != null)
			chunk.setCodecInfoAudio(audioChunk.getMediaInfoAudio());
		
		if (videoChunk != null)
			chunk.setCodecInfoVideo(videoChunk.getMediaInfoVideo());

		// first block: size placeholder followed by the box type
		byte blockMetaData[] = new byte[8];
		byte spipeTmp[] = Base64.concat("", 12 + 83).getBytes();
		System.arraycopy(spipeTmp, 0, blockMetaData, 4, 4);
		// Added as type 18, so addTSHolderBlock counts it as neither audio nor video. Being first,
		// it is the block that receives the total size at the end.
		encryptAndAddHolder(chunk, new SanJoseTSHolder(18, -1, blockMetaData, 0, blockMetaData.length, startTimecode+startTime));

		
		// create AMF packet list .. 
		List<AMFPacket> videoMediaData = new ArrayList<AMFPacket>();
		
		// Packet timecodes are offset by startTime while parsing, so later holders are built with
		// an offset of 0.
		if (videoChunk != null)
			videoMediaData = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(videoChunk, startTime);
		
		List<AMFPacket> audioMediaData = new ArrayList<AMFPacket>();
		if (audioChunk != null)
		{
			audioMediaData = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(audioChunk, startTime);
		}
        	
		// scan for config data ..
		SanJosePacketHolder holder = null;
		// The first packet of each list serves only as the source for a rebuilt config holder. If
		// no config holder can be built from it, that packet is not added at all.
		if (videoMediaData != null && !videoMediaData.isEmpty())
		{
			holder = generateVideoConfigHolder(startTimecode+startTime, videoMediaData.get(0));
			if (holder != null)
				this.addPacketHolder(chunk, holder);
		}
		
		if (audioMediaData != null && !audioMediaData.isEmpty())
		{
			holder = generateAudioConfigHolder(startTimecode+startTime, audioMediaData.get(0));
			if (holder != null)
				this.addPacketHolder(chunk, holder);
		}
		
		// Media starts at index 1, since index 0 was used for config. All video blocks are
		// appended before all audio blocks, not interleaved by time.
		if (videoMediaData != null && !videoMediaData.isEmpty())
		{
			for (int i=1;i<videoMediaData.size();i++)
			{
				holder = createPacketHolder(videoMediaData.get(i),0);
				this.addPacketHolder(chunk, holder);
			}
		}

		if (audioMediaData != null && !audioMediaData.isEmpty())
		{
			for (int i=1;i<audioMediaData.size();i++)
			{
				holder = createPacketHolder(audioMediaData.get(i),0);
				this.addPacketHolder(chunk, holder);
			}
		}

		// write the total chunk size into the first block
		LiveStreamingSanJoseBlock block = (LiveStreamingSanJoseBlock) chunk.getBlockList().get(0);
		BufferUtils.longToByteArray(chunk.getSize(), block.getBuffer(), block.getOffset(), 4);

		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.concat("", 2 + 53), Base64.concat("", 26 - 23), dvrStore.getContextStr(),chunk.getAudioCount(),chunk.getVideoCount(),chunk.getBlockCount(),chunk.getDataSize()));
					
		return chunk;
    }
	
	/**
	 * Returns a video config holder only when the packet is H.264 (codec 7) and carries decoded
	 * codec info. createPacketHolder sets that info only for a decodable AVCC config packet. The
	 * body is FLV-style: 0x17 marks a key frame with codec 7, 0x00 marks a sequence header, three
	 * zero composition-time bytes follow, then the AVCC bytes. A 40-byte AVCC gives a 45-byte
	 * body.
	 */
	protected SanJosePacketHolder generateVideoConfigHolder(long timecode, AMFPacket videoConfigPacket)
	{
		SanJosePacketHolder ret = null;
		
		SanJosePacketHolder mediaHolder = createPacketHolder(videoConfigPacket,0);
		if (mediaHolder.getCodec() == 7)
		{
			MediaCodecInfoVideo videoInfo = (MediaCodecInfoVideo)mediaHolder.getCodecInfo();
			if (videoInfo != null)
			{
				byte[] spsAndPpsFromAVCCAtom = videoInfo.getCodecConfig();
				if (spsAndPpsFromAVCCAtom != null)
				{
					byte next_buffer_byte[] = new byte[spsAndPpsFromAVCCAtom.length + 5];
					next_buffer_byte[0] = (byte) 0x17;
					next_buffer_byte[1] = (byte) 0x00;
					
					System.arraycopy(spsAndPpsFromAVCCAtom, 0, next_buffer_byte, 5, spsAndPpsFromAVCCAtom.length);

					AMFPacket newVideoCfg = new AMFPacket(9, 0, next_buffer_byte.length);
					newVideoCfg.setAbsTimecode(timecode);
					newVideoCfg.addData(next_buffer_byte, 0, next_buffer_byte.length);

					// The config flag is false so that addPacketHolder does not drop this holder.
					ret = new SanJosePacketHolder(newVideoCfg, 9, 7, false,timecode);
				}
			}
		}
		return ret;
	}

	/**
	 * Returns an audio config holder only for AAC (codec 10) packets with decoded config. 0xAF is
	 * the FLV audio byte for AAC and 0x00 marks the AAC sequence header. A 2-byte
	 * AudioSpecificConfig gives a 4-byte body.
	 */
	protected SanJosePacketHolder generateAudioConfigHolder(long timecode, AMFPacket audioConfigPacket)
	{
		SanJosePacketHolder ret = null;

		SanJosePacketHolder mediaHolder = createPacketHolder(audioConfigPacket,0);
		if (mediaHolder.getCodec() == 10)
		{
			MediaCodecInfoAudio audioInfo = (MediaCodecInfoAudio)mediaHolder.getCodecInfo();
			if (audioInfo != null)
			{
				byte[] aacConfig = audioInfo.getCodecConfig();
				if (aacConfig != null)
				{
	    	    	int cfgSize = aacConfig.length + 2;
					byte newAudioCfgBuffer[] = new byte[cfgSize];
					newAudioCfgBuffer[0] = (byte) 0xAF;
					newAudioCfgBuffer[1] = (byte) 0x00;	

					System.arraycopy(aacConfig, 0, newAudioCfgBuffer, 2, aacConfig.length);

					AMFPacket newAudioCfg = new AMFPacket(8, 0, newAudioCfgBuffer.length);
					newAudioCfg.setAbsTimecode(timecode);
					newAudioCfg.addData(newAudioCfgBuffer, 0, newAudioCfgBuffer.length);

					// As with video, the config flag is false so that the holder gets past
					// addPacketHolder's filter.
					ret = new SanJosePacketHolder(newAudioCfg, 8, 10, false,timecode);
				}
			}
		}
		return ret;
	}
	
	/**
	 * Reads type, codec, config and key flags from the packet through FLVUtils, and stamps the
	 * holder with the packet's absolute timecode plus startTime. For config packets it also
	 * decodes codec info: H.264 AVCC after a 5-byte header, and AAC config after a 2-byte header.
	 */
	private final SanJosePacketHolder createPacketHolder(AMFPacket packet, long startTime)
	{
		long timecode = packet.getAbsTimecode();
		boolean isCodecConfig = FLVUtils.isAudioCodecConfig(packet) || FLVUtils.isVideoCodecConfig(packet);
		boolean isKey = FLVUtils.isVideoKeyFrame(packet);
		
		int type = packet.getType();
		int codec = 0;
		
		if (type == 8)
			codec = FLVUtils.getAudioCodec(packet);
		else if (type == 9)
			codec = FLVUtils.getVideoCodec(packet);
				
		SanJosePacketHolder holder = new SanJosePacketHolder(packet, type, codec, isCodecConfig, timecode + startTime);
		holder.setKey(isKey);
		
		if (isCodecConfig)
		{
			if ((type==9) && codec == 7)
			{
				// Only packets longer than the 5-byte header are decoded. A null result leaves the
				// holder with no codec info.
				H264CodecConfigInfo codecInfo = packet.getSize() > 5 ? H264Utils.decodeAVCC(packet.getData(), 5) : null;
				
				if (codecInfo != null)
				{
					// Keeps the bytes after the 5-byte header. For example, a 45-byte packet
					// yields 40 bytes of AVCC, which generateVideoConfigHolder later wraps again.
					byte[] codecBuf = new byte[packet.getSize() - 5];
					System.arraycopy(packet.getData(), 5, codecBuf, 0, codecBuf.length);
					
					MediaCodecInfoVideo videoInfo = new MediaCodecInfoVideo();
					
					videoInfo.setCodecId(7);
					
					videoInfo.setVideoLevel(codecInfo.levelIDC);
					videoInfo.setVideoProfile(codecInfo.profileIDC);
					videoInfo.setVideoWidth(codecInfo.width);
					videoInfo.setVideoHeight(codecInfo.height);
					videoInfo.setDisplayWidth(codecInfo.displayWidth);
					videoInfo.setDisplayHeight(codecInfo.displayHeight);
					videoInfo.setFrameRate(codecInfo.frameRate);
					
					videoInfo.setCodecConfig(codecBuf);
					
					holder.setCodecInfo(videoInfo);
				}
			}
			else if (type==8)
			{
				if (codec==10)
				{
					// At least 4 bytes are required, so that at least two config bytes follow the
					// 2-byte header.
					AACFrame audioInfo = packet.getSize()>=4 ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null; 
					if (audioInfo != null)
					{
						// The bytes after the header become the stored AAC config. For example, a
						// 4-byte packet yields 2 bytes.
						byte[] codecBuf = new byte[packet.getSize() - 2];
						System.arraycopy(packet.getData(), 2, codecBuf, 0, codecBuf.length);
						
						MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
						
						audioCodecInfo.setCodecId(10);
						
						audioCodecInfo.setAudioObjectType(audioInfo.getProfileObjectType());
						audioCodecInfo.setAudioSamplesPerFrame(audioInfo.getSampleCount());
						audioCodecInfo.setAudioChannels(audioInfo.getChannels());
						audioCodecInfo.setAudioSampleFrequency(audioInfo.getSampleRate());
				
						audioCodecInfo.setCodecConfig(codecBuf);
						
						holder.setCodecInfo(audioCodecInfo);
					}			
				}
				else if (codec==2)
				{
					if (packet.getSize()>=5)
					{
						byte[] syncBytes = new byte[4];
						MP3HeaderData mp3HeaderData = new MP3HeaderData();
					
						System.arraycopy(packet.getData(), 1, syncBytes, 0, syncBytes.length);
		
						int syncHeader = MP3BufferedDecoder.syncHeader((byte)0x00, syncBytes, mp3HeaderData); 
						if (syncHeader != 0)
						{
							MP3BufferedDecoder.decodeHeader(syncHeader, 0, mp3HeaderData);
							
							int channels = 2;
							
							switch(mp3HeaderData.h_mode)
							{
								case 0:channels=2;break;
			    				case 1:channels=2;break;
			    				case 2:channels=2;break;
			    				case 3:channels=1;break;
			    				default:break;
							}
							
							MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
							
							audioCodecInfo.setCodecId(2);
							
							audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
							audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
							audioCodecInfo.setAudioChannels(channels);
							audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
						}
					}
				}
			}
		}
		
		return holder;
	}	
		
	 /**
	   * This will build an F4M using the DvrPlaylistRequest object 
	   * @param httpAppContext IHTTPStreamerApplicationContext
	   * @param store IDvrStreamStore
	   * @param playlistRequest DvrPlaylistRequest
	   * @return String
	   */
	 public String getPlaylistF4M(IHTTPStreamerApplicationContext httpAppContext, IDvrStreamStore store, DvrPlaylistRequest playlistRequest)
	 {
		 if (store == null)
			 return null;
		 
		 boolean debug = isDebug(httpAppContext);    		

		 String ret = null;
         
    	try 
    	{
           // get the entries for the associated request 
        	List<DvrManifestEntry> manifestEntries = this.getEntries(store,playlistRequest, true);

        	// The first entry's start time chooses the codec entry and metadata entry used for
        	// dimensions and metadata. The instanceof checks leave either one null when the
        	// manifest returns another type.
        	if (manifestEntries !=null  && !manifestEntries.isEmpty())
        	{
	    		// grab the 1st fragments startTime
	    		long streamStartTime = manifestEntries.get(0).getStartTimecode();

	    		// get the codec entry closest to the requested start time .. 
	    		DvrManifestCodecEntry codecEntry = null;
	    		IDvrManifest mf = store.getManifest();
	    		
        		Object tmp = mf.getCodecEntryForTime(streamStartTime);
        		if (tmp != null && tmp instanceof DvrManifestCodecEntry)
            		codecEntry = (DvrManifestCodecEntry)tmp;

	    		// get the metadata entry nearest the requested start time
	    		DvrManifestOnMetadataEntry metadataEntry = null;
        		tmp = mf.getMetadataEntryForTime(streamStartTime);
        		if (tmp != null && tmp instanceof DvrManifestOnMetadataEntry)
		    		metadataEntry = (DvrManifestOnMetadataEntry)tmp;
                	    		
        		String streamName = store.getStreamName();
	    		ret = this.getPlaylistF4M(httpAppContext, store, streamName, manifestEntries, codecEntry, metadataEntry, playlistRequest);
	    		
	    		// Debug output goes to standard output as well as the log.
	    		if (debug) 
					System.out.println(Base64.concat("", 1189 / 213) + ret);
			}
        	else 
        	{
        		// No matching entries produces a warning and a null playlist.
        		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.concat("", 12 + 9), FileChunk.indexOf(574 / 136, ""), store.getContextStr()));
        	}        	
		} 
     	catch (Exception ex)
     	{
     		WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.concat("", 82 - 49), FileChunk.indexOf(5 + 124, ""), store.getContextStr()), ex);		
			ex.printStackTrace();		
		}
   	
        return ret;

	 }

	 /**
	  * This will convert a metadata entry to an AMF Packet, this is used by createMetaBlockHolder
	  * 
	  * @param metaEntry DvrManifestOnMetadataEntry
	  * @return AMFPacket
	  */
	public AMFPacket createAMFPacketFromMetadataRecord(DvrManifestOnMetadataEntry metaEntry)
	{
		AMFPacket metaDataPacket = new AMFPacket();		
		byte[] data = metaEntry.getData();
		if (data != null)
		{
			int length = data.length;
			if (length > 0)
			{
				byte[] bytes = new byte[length];
				System.arraycopy(data, 0, bytes, 0, length);
				metaDataPacket.setDataBuffer(bytes);
			}
		}
		
		return metaDataPacket;
	}
		

	/**
	 * This will convert a DvrManifestOnMetadataEntry into an RTMP block held by a MetaBlockHolder
	 * @param metaEntry DvrManifestOnMetadataEntry
	 * @param startTime start time for the metadata
	 * @return the MetaBlockHolder or null
	 */
	private final MetaBlockHolder createMetaBlockHolder(DvrManifestOnMetadataEntry metaEntry, long startTime)
	{
		MetaBlockHolder metaHolder = new MetaBlockHolder();
		
		if (metaEntry == null)
			return null;
		
		AMFPacket encodingPacket = createAMFPacketFromMetadataRecord(metaEntry);
		if (encodingPacket == null)
			return null;
		
		metaHolder.block = SanJoseUtilities.holderToRTMPBlock(new SanJosePacketHolder(encodingPacket,18,-1,false,startTime));
		metaHolder.boffset = 11;
		metaHolder.bsize = metaHolder.block.length - (11+4);
		int leadingZeros = 0;
		if (metaHolder.block[metaHolder.boffset + leadingZeros] == 0)
			leadingZeros++;
		
		return metaHolder;
	}
	
	/**
	 * An RTMP block together with the offset and length of the payload inside it. That window is
	 * handed to AMFDataList and Base64.encodeBytes.
	 */
	class MetaBlockHolder
	{
		public byte[] block;
		public int boffset;
		public int bsize;
	}

	/**
	 * Note the constructor takes height before width.
	 */
	class DimensionHolder
	{
		public int height;
		public int width;
		
		DimensionHolder(int height, int width)
		{
			this.height = height;
			this.width = width;
		}
	}
	
	/**
	 * Reads width and height from the second AMF value of the metadata body, either an object
	 * (type 3) or a mixed array (type 8), using key names from the string lookups. A null block, a
	 * parse failure or any other layout returns 0 by 0.
	 */
	private final DimensionHolder parseDimensions(MetaBlockHolder block)
	{
		int count = -1;
		int type = -1;

		DimensionHolder dh = new DimensionHolder(0, 0);
		if (block == null || block.block == null)
			return dh;

		AMFDataList dataList = null;
		try
		{
			dataList = new AMFDataList(block.block, block.boffset, block.bsize);
		}
		catch (Exception noze)
		{
		}

		if (dataList == null)
			return dh;

		count = dataList.size();
		if (count >= 2)
		{
			type = dataList.getType(1);
			if (type == 3)
			{
				AMFDataObj dobj = (AMFDataObj) dataList.get(1);
				dh.width = dobj.getInt(FileChunk.indexOf(710 / 161, ""));
				dh.height = dobj.getInt(Base64.concat("", 15 * 49));
			}
			else if (type == 8)
			{
				AMFDataMixedArray mixed = (AMFDataMixedArray) dataList.get(1);
				dh.width = mixed.getInt(FileChunk.indexOf(72 + 31, ""));
				dh.height = mixed.getInt(FileChunk.indexOf(-24 - 41, ""));
			}
		}

		return dh;
	}
	
	
	/**
	 *  this will build the playlist f4m file
	 * @param httpAppContext Http Application Context
	 * @param store Dvr Stream Store
	 * @param streamName The stream name for the f4m file
	 * @param manifestEntries list of manifest entries associated with the request
	 * @param codecEntry FLV Codec entry
	 * @param metadataEntry metadata encoding packet
	 * @param dvrRangeFilter playlist request obj
	 * @return String version of the f4m file
	 */
	public String getPlaylistF4M(IHTTPStreamerApplicationContext httpAppContext, IDvrStreamStore store, String streamName, List<DvrManifestEntry> manifestEntries, DvrManifestCodecEntry codecEntry, DvrManifestOnMetadataEntry metadataEntry, DvrPlaylistRequest dvrRangeFilter)
    {
		// Debug stays off when no application context is given.
		boolean debug = false;
		String ret = null;
		
		if (CollectionUtils.isEmpty(manifestEntries))
			return null;

		if(httpAppContext!=null)
			debug = isDebug(httpAppContext);
        
		DvrPlayerAdapterContextSanJose context = this.createContext(httpAppContext);

		try
		{			
			// Live needs both a live store and a live request. The live case points clients at the
			// root path, and the non-live case at the index file.
			boolean isPlaylistLive = store.isLive() && dvrRangeFilter.isLiveRequest();
			
			long playlistStart = 0;
			if (dvrRangeFilter != null)
				playlistStart = dvrRangeFilter.getPlaylistStart();
			
			String sanJoseIndexURI = isPlaylistLive ? context.dvrRootPath : context.dvrIndexFile;
			long startRelSec = 0;
			long stopRelSec = 0;
			int duration = 0;
			int size = manifestEntries.size();
			// Duration is set only with two or more entries, otherwise it stays 0. Each time is
			// truncated to whole seconds before subtracting. For example, a start of 12345 and a
			// stop of 72999 give 12 and 72, so a duration of 60.
			if (size > 1)
			{
				DvrManifestEntry firstEntry = manifestEntries.get(0);					
				startRelSec = firstEntry.getStartTimecode() / 1000;
				DvrManifestEntry lastEntry = manifestEntries.get(size - 1);					
				stopRelSec = lastEntry.getStopTimecode() / 1000;
				duration = (int)(stopRelSec - startRelSec);
				if (debug)
				{
					WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.indexOf(45 * 11, ""), firstEntry));            	
					WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.indexOf(109 - 89, ""), lastEntry));            	
		    		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.concat("", 529 / 95), startRelSec, stopRelSec, duration));            	
				}
			}				
			
			StringBuffer buffer = new StringBuffer();

			DimensionHolder dh = new DimensionHolder(0, 0);
			String id = Base64.concat("", 523 / 152);

			// Codec entry dimensions come first. Metadata is parsed only when either value is
			// still missing.
			if (codecEntry != null)
			{
				MediaCodecInfoVideo videoCodecInfo = codecEntry.getVideoCodec();
				if (videoCodecInfo != null && videoCodecInfo.isVideo())
				{
					dh.width = videoCodecInfo.getVideoWidth();
					dh.height = videoCodecInfo.getVideoHeight();
				}
			}
			
			// The playlist start is moved into manifest time before it stamps the metadata block.
			if (dvrRangeFilter != null)
			{
		        // convert the playlist times into manifest times (same as chunk based times)
				DvrPlaylistRequest manifestFilter = DvrTimeScaleUtils.convertToDvrTimeScale(store, dvrRangeFilter);
		        if (manifestFilter != null)
		        	playlistStart = manifestFilter.getPlaylistStart();
			}
			
			MetaBlockHolder metaHolder = createMetaBlockHolder(metadataEntry,playlistStart);
			
			if ((dh.height <= 0 || dh.width <= 0) && hasMetaBlock(metaHolder))
				dh = parseDimensions(metaHolder);
	
	
			String base64MetaHolder = null;
			// Only the metadata body window is Base64-encoded, without the surrounding block
			// header and trailer.
			if (hasMetaBlock(metaHolder))
				base64MetaHolder = Base64.encodeBytes(metaHolder.block, metaHolder.boffset, metaHolder.bsize, 8);
			
			// Header lines carry the chunk prefix, the stream name unchanged, the dimensions when
			// both are known, the default name, the index URI and the suffix.
			buffer.append(FileChunk.indexOf(23 * 61, ""));
			buffer.append(Base64.concat("", 1395 / 251) + context.dvrChunkPrefix + Base64.concat("", 63 - 8) + "\n");
			
			if (streamName != null)
				buffer.append(FileChunk.indexOf(59 * 39, "") + echoString(streamName) + FileChunk.indexOf(633 / 202, "") + "\n");

			if (dh.width > 0 && dh.height > 0)
			{
				buffer.append(Base64.concat("", 1 + 41) + dh.width + Base64.concat("", 378 / 81) + "\n");
				buffer.append(FileChunk.indexOf(53 * 57, "") + dh.height + Base64.concat("", 87 + 79) + "\n");
			}
			
			buffer.append(FileChunk.indexOf(39 - -52, "") + context.dvrDefaultName + Base64.concat("", 385 / 119) + "\n");
			buffer.append(Base64.concat("", 909 / 171) + sanJoseIndexURI + Base64.concat("", 9 * 57) + "\n");
			buffer.append(FileChunk.indexOf(113 + 12, "") + context.dvrSuffix + Base64.concat("", 38 - -15) + "\n");

			String dvrWindowString = Base64.concat("", 25 * 7);
			// chunk based
			if (!FileChunk.indexOf(11 * 49, "").equals(context.dvrChunkPrefix))
			{
				// get the window value 
				int dvrWindowMs = 0;
				dvrWindowMs = store.getDvrStorageWindowSeconds();
				if (dvrWindowMs <= 0)
					dvrWindowMs = -1;
				
				dvrWindowString = String.format(Base64.concat("", 3 - 6), dvrWindowMs);							
			}
		
			// Live manifests carry the window string, and others carry the duration in whole
			// seconds.
			if (isPlaylistLive)
			{
				buffer.append("\t" + dvrWindowString + "\n");
			}
			else
			{
				// video on demand ..			
				buffer.append(FileChunk.indexOf(94 + 102, "") + duration + Base64.concat("", -54 - 29) + "\n");
			}
			
			// Passed to both token replacers as the value substituted into the media templates.
			int defaultBitrate = 125000;
			String moov = "";
			String dimensionString = "";
			if (dh.width > 0 && dh.height > 0)
				dimensionString = Base64.concat("", -11 - -47) + dh.width + FileChunk.indexOf(19 * 61, "") + dh.height + FileChunk.indexOf(359 / 70, "");
				
			buffer.append(FileChunk.indexOf(78 - 70, "") + dimensionString + moov + FileChunk.indexOf(-19 - -34, "") + replaceStartTimeToken(Base64.concat("", -18 - 26).replace("", this.getStoreRandomString(store)), defaultBitrate) + Base64.concat("", -14 - 20) + "\n");
				
			if (base64MetaHolder != null)
				buffer.append(FileChunk.indexOf(71 - 67, "") + base64MetaHolder + Base64.concat("", 7 * 15) + "\n");

			buffer.append(FileChunk.indexOf(-15 - -14, ""));			
			// replaceStopTimeToken writes its third argument, here defaultBitrate, into the
			// template.
			buffer.append(FileChunk.indexOf(1017 / 228, "") + id + FileChunk.indexOf(-30 + 113, "") + replaceStopTimeToken(Base64.concat("", 51 * 45), startRelSec, defaultBitrate) + FileChunk.indexOf(41 * 63, "") + "\n");
			buffer.append(FileChunk.indexOf(563 / 107, ""));
			
			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.indexOf(27 * 21, ""), buffer.toString()));
            
			ret = buffer.toString();
		}
		 catch (Exception ex)
		 {
			 // Any failure is logged and the method returns null.
			 WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.indexOf(36 - 48, ""), FileChunk.indexOf(872 / 169, ""), streamName), ex);
			 ex.printStackTrace();
			 ret = null;
		 }
				 
		 return ret;
	}
	
	
	/**
	 * Builds a new context from the DVR properties on every call, so property changes apply to the
	 * next request.
	 */
	private final DvrPlayerAdapterContextSanJose createContext(IHTTPStreamerApplicationContext httpAppContext)
	{
		WMSProperties dvrProperties = this.getDvrProperties(httpAppContext);
		return new DvrPlayerAdapterContextSanJose(dvrProperties, httpAppContext);    		
	}
	
	/**
	 * Replaces every occurrence of one looked-up token with the decimal text of stopRelSec. For
	 * example, 125000 becomes "125000".
	 */
	private final String replaceStopTimeToken(String value, long startRelSec, long stopRelSec)
	{
		 value = value.replace(FileChunk.indexOf(1084 / 186, ""), stopRelSec + "");
		 return value;
	}

	
	/**
	 * Replaces one looked-up token with the decimal text of startTime and removes every occurrence
	 * of a second token.
	 */
	private final String replaceStartTimeToken(String value, long startTime)
	{
		  value = value.replace(Base64.concat("", -38 - 61), startTime + "");
		  value = value.replace(Base64.concat("", 49 * 27), "");
		  return value;	  
	}
	
	
	/**
	 * Returns the id unchanged, so names reach the manifest with no escaping.
	 */
	private final String echoString(String id)
	{
		return id;
	}
	
	/**
	 * This builds the multi bitrate f4m manifest for the streams listed in the index
	 * 
	 * @param httpAppContext HTTP Streamer Application Context
	 * @param streamName stream name used for logging
	 * @param appInst Wowza application instance associated with the request
	 * @param dvrSessionInfo DVR session info
	 * @param mbrMediaName stream id written into the manifest
	 * @param index index holding the stream names and bitrates
	 * @param playlistRequest playlist request obj
	 * @param alignment the alignment object is used by multi bitrate to shift all streams into the same relative time.  It is null for non-mbr real-time streaming
	 * @return String Adobe Flash Media Manifest f4m
	 */
	public String getMultibitratePlaylistF4M(IHTTPStreamerApplicationContext httpAppContext, String streamName, IApplicationInstance appInst, DvrSessionInfo dvrSessionInfo, String mbrMediaName, IHTTPStreamerSanJoseIndex index, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment alignment)
	{
		// Live by default when there is no request. Any non-live store in the loop switches the
		// whole manifest to non-live.
		boolean isLive = true;
    	
    	if (playlistRequest != null)
    		isLive = playlistRequest.isLiveRequest();

    	boolean debug = isDebug(httpAppContext);

		DvrPlayerAdapterContextSanJose context = this.createContext(httpAppContext);
		    	
    	StringBuffer buffer = new StringBuffer();
    	StringBuffer streamsBuffer = new StringBuffer();
    	
        String id = FileChunk.indexOf(35 + 45, "");
        
		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.indexOf(31 - -18, ""), FileChunk.indexOf(5 + 10, ""), playlistRequest, appInst.getName(), dvrSessionInfo, mbrMediaName));        
		
    	long durationMinSec = -1;
    	
    	try
    	{
			DimensionHolder dh = new DimensionHolder(0, 0);
			
	 		// Bitrates and stream names are parallel lists read by the same index. A shorter
	 		// bitrate list throws inside the try block, and the method then returns null.
	 		List<Long> bitrates = index.getBitrates();

	 		// stream names .. from index file 
	 		List<String> streamNames = index.getStreamNames();
	 		
	 		int dvrWindowMs = 0;
			for (int i=0;i<streamNames.size();i++)
			{
				DimensionHolder dhh = new DimensionHolder(0, 0);

				String actStreamName = streamNames.get(i);
				
				// transform into a valid DVR application stream name
				String fullStreamName = dvrSessionInfo.getStreamVersionName(actStreamName, true);
				
				// One missing store aborts the whole manifest with a warning and null.
				IDvrStreamStore store = DvrStreamManagerUtils.getDvrStore(appInst, dvrSessionInfo.getDvrManagerId(), fullStreamName);
				if (store == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.concat("", 45 * 39), Base64.concat("", 34 - -16), actStreamName));    		    		
					return null;
				}
				
				boolean isPlaylistLive = store.isLive();
				// handle non-live for non-live store ..
				if (!isPlaylistLive)
					isLive = false;

				IDvrMbrPlaylistAlignment alignmentObject = alignment;
				DvrPlaylistAlignmentEntry alignEntry = null;
				if (alignmentObject != null)
					alignEntry = alignmentObject.get(store.getStreamName());
				
				// get the manifest .. see if there is one to use .. 
				IDvrManifest manifest = store.getManifest();
				
		        // convert the playlist times into manifest times (same as chunk based times)
		        DvrPlaylistRequest manifestRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), playlistRequest);

				// grab the smallest window setting, values are in seconds
				int dvrWindowSec = store.getDvrStorageWindowSeconds();
				// Keeps the smallest positive storage window across renditions, in seconds despite
				// the variable's name, with 0 meaning none seen. For example, windows of 0, 300
				// and 120 leave 120.
				if (dvrWindowSec > 0)
				{
					if (dvrWindowMs == 0) 
						dvrWindowMs = dvrWindowSec;
					else
						dvrWindowMs = Math.min(dvrWindowMs, dvrWindowSec);
				}
				
	    		// grab manifest information .. 
	    		List<DvrManifestEntry> manifestEntries = this.getEntries(store,manifestRequest, true);

	    		// Any rendition with no entries aborts the manifest.
	    		if (manifestEntries == null || manifestEntries.isEmpty())
	    		{
	    			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.concat("", 7 + 58), Base64.concat("", 400 / 76), store.getContextStr()));    		    		
	    			return null;
	    		}

	    		// now that all entries, we need to realign everything based on the master stream 
	    		List<DvrMbrShiftedEntry> alignedEntries = this.dvrEntriesToShiftedEntries(httpAppContext, store, manifestEntries,playlistRequest, alignEntry == null ? null : alignEntry.getAlignment());
				if (CollectionUtils.isEmpty(alignedEntries))
					return null;
				
				DvrManifestCodecEntry codecEntry = null;				
		    	// get the best avcC available to make sure you have the proper height and width to report to the client
	    		Object tmp = manifest.getCodecEntryForTime(manifestRequest.getPlaylistStart());
	    		if (tmp != null && tmp instanceof DvrManifestCodecEntry)
	    			codecEntry = (DvrManifestCodecEntry)tmp;

		    	DvrManifestOnMetadataEntry metadataEntry = null;
				tmp = manifest.getMetadataEntryForTime(manifestRequest.getPlaylistStart());
	    		if (tmp != null && tmp instanceof DvrManifestOnMetadataEntry)
			    	metadataEntry = (DvrManifestOnMetadataEntry)tmp;

				//	grab the video codec entry associated with this chunk
	    		if (store.hasVideo())
	    		{
		    		if (codecEntry != null)
		    		{
			    		MediaCodecInfoVideo videoCodecInfo = codecEntry.getVideoCodec(); 
			    		if (videoCodecInfo != null && videoCodecInfo.isVideo())
			    		{
			    			dhh.width = videoCodecInfo.getVideoWidth();
			    			dhh.height = videoCodecInfo.getVideoHeight();
			    		}
		    		}					
	    		}

				MetaBlockHolder metaHolder = createMetaBlockHolder(metadataEntry,manifestRequest.getPlaylistStart());

				// For video stores missing a dimension, metadata dimensions replace the codec
				// values only when the metadata is wider.
				if (store.hasVideo() && (dhh.width <= 0 || dhh.height <= 0) && hasMetaBlock(metaHolder))
				{
					DimensionHolder dhhh = parseDimensions(metaHolder);
					if (dhhh.width > dhh.width)
					{
						dhh.width = dhhh.width;
						dhh.height = dhhh.height;
					}
				}
	
				String base64MetaHolder = null;
				if (hasMetaBlock(metaHolder))
					base64MetaHolder = Base64.encodeBytes(metaHolder.block, metaHolder.boffset, metaHolder.bsize, 8);

				int duration = 0;

				long startRelMs = 0;

				int size = alignedEntries.size();
				if (size > 1)
				{
					DvrMbrShiftedEntry firstEntry = alignedEntries.get(0);					
					DvrMbrShiftedEntry lastEntry = alignedEntries.get(size - 1);					

					// Both values are in whole seconds, using long division. For example, a first
					// start of 5000 and a last stop of 65500 give 5 and 60.
					startRelMs = Math.round(firstEntry.start) / 1000;
					
					duration = Math.round((lastEntry.stop - firstEntry.start) / 1000L);
				}
				
				// The first rendition sets the minimum, and later positive values can lower it. If
				// the first duration is 0, the minimum stays 0.
				if (durationMinSec == -1)
					durationMinSec = duration;
				
				if (durationMinSec > 0)
					durationMinSec = Math.min(durationMinSec, duration);
				
				long bwVal = bitrates.get(i);
	    		
	    		// Bitrate in units of 1024, rounded down with a floor of 1. For example, 800000
	    		// gives 781 and 500 gives 1.
	    		long bwKVal = bwVal / 1024;
	    		if (bwKVal <= 0)
	    			bwKVal = 1;
	    		
	    		String bitratestring = bwVal + "";
	    		
	    		String bitrateKString = bwKVal + "";

				String dimensionString = ""; 

				// The manifest-level width and height each track their largest value across
				// renditions, independently of each other.
				if (dhh.width > 0 && dhh.height > 0)
				{
					dimensionString = Base64.concat("", 39 * 59) + dhh.width + Base64.concat("", 4 + 54) + dhh.height + FileChunk.indexOf(27 - -17, "");
					if(dhh.width>dh.width)
						dh.width = dhh.width;
					
					if(dhh.height>dh.height)
						dh.height = dhh.height;
				}

				String altText = FileChunk.indexOf(786 / 140, "") + bitratestring;
				
				// Per-stream entries are collected apart from the header, because the header's
				// dimensions, window and duration depend on every rendition.
				streamsBuffer.append(Base64.concat("", 7 * 49) + altText + FileChunk.indexOf(54 - 23, "") + id + FileChunk.indexOf(-19 - 27, "") + replaceStopTimeToken(FileChunk.indexOf(163 / 48, ""), startRelMs, bwVal) + Base64.concat("", 41 + 93) + "\n");
				streamsBuffer.append(String.format(Base64.concat("", 59 * 61), altText, dimensionString, bitrateKString, replaceStartTimeToken(FileChunk.indexOf(868 / 136, "").replace("", this.getStoreRandomString(store)), bwVal)) + "\n");
				
				if (base64MetaHolder != null)
					streamsBuffer.append(FileChunk.indexOf(714 / 189, "") + base64MetaHolder + Base64.concat("", 502 / 98) + "\n");

				streamsBuffer.append(Base64.concat("", 25 * 21));
			}
	    			    	
			buffer.append(FileChunk.indexOf(-27 - 45, ""));
			buffer.append(FileChunk.indexOf(11 * 3, "") + context.dvrChunkPrefix + FileChunk.indexOf(41 - 48, "") + "\n");
			
			if (mbrMediaName != null)
				buffer.append(FileChunk.indexOf(-26 - -42, "") + echoString(mbrMediaName) + Base64.concat("", -24 - -1) + "\n");

			if (dh.width > 0 && dh.height > 0)
			{
				buffer.append(Base64.concat("", 53 * 61) + dh.width + FileChunk.indexOf(41 * 21, "") + "\n");
				buffer.append(Base64.concat("", 10 - 2) + dh.height + FileChunk.indexOf(1143 / 209, "") + "\n");
			}

			buffer.append(FileChunk.indexOf(386 / 125, "") + context.dvrDefaultName + FileChunk.indexOf(765 / 117, "") + "\n");
			
			// Read after the loop, so any non-live store points the manifest at the index file
			// instead of the root path.
			String sanJoseIndexURI = isLive ? context.dvrRootPath : context.dvrIndexFile;
			
			buffer.append(Base64.concat("", 114 + 36) + sanJoseIndexURI + FileChunk.indexOf(15 + 22, "") + "\n");
            buffer.append(Base64.concat("", 31 * 15) + context.dvrSuffix + FileChunk.indexOf(1137 / 237, "") + "\n");

			String dvrWindowString = Base64.concat("", -22 - -23);
			// chunk based
			if (!Base64.concat("", 55 * 47).equals(context.dvrChunkPrefix))
			{
				// No positive window seen in any rendition gives -1.
				if (dvrWindowMs <= 0)
					dvrWindowMs = -1;
				
				dvrWindowString = String.format(Base64.concat("", 564 / 133), dvrWindowMs);							
			}
						
			if (isLive)
			{
				buffer.append("\t" + dvrWindowString + "\n");
			}
			else
			{
				// video on demand ..			
				buffer.append(Base64.concat("", 79 + 21) + durationMinSec + FileChunk.indexOf(18 + 29, "") + "\n");
			}

			// Stream entries follow the header lines and come before the closing text.
			buffer.append(streamsBuffer);
			buffer.append(FileChunk.indexOf(20 - -26, ""));
			
			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.concat("", 51 - 60), buffer.toString()));
	        
			return buffer.toString();
		} 
    	catch (Exception ex)
    	{
    		// Failures are logged and fall through to the null return.
    		WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.indexOf(-52 - 58, ""), Base64.concat("", 97 - 91), streamName), ex);    		    		
			ex.printStackTrace();
		}
	
		return null;
	}		
	
	/**
	 * Random string stored on the DVR store, substituted into the media templates. A null store
	 * gives an empty string, and a store of any other IDvrStreamStore type makes the cast throw.
	 */
	private final String getStoreRandomString(IDvrStreamStore dvrStore)
	{
		String ret = "";
		if (dvrStore != null)
		{
			DvrStreamStoreBase store = (DvrStreamStoreBase) dvrStore;
			ret = store.getSanJoseRandomString();
		}
		return ret;
	}
	
	/**
	 * True only when a metadata block exists with a positive body length. This covers holders
	 * whose block is shorter than the 15 bytes of skipped header and trailer.
	 */
	private final boolean hasMetaBlock(MetaBlockHolder block)
	{
		return block != null && block.block != null && block.bsize > 0;
	}
}
