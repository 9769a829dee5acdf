/*
 * Publishes a live stream that a LiveStreamPacketizerSanJose has cut into timed chunks to an HTTP
 * ingress, posting playlist text, chunk media and a binary bootstrap box through an
 * HTTPByteWriter. createOutputItem gathers the chunks newer than a given id, together with freshly
 * built set-level and stream-level playlists, into a PushPublishHTTPOutputItem. sendOutput then
 * posts, in order, the set-level playlist, each chunk, the bootstrap box and the stream-level
 * playlist, and finally drops playlist entries marked as past the playlist size. The rendition-0
 * list in the shared playlistMap, guarded by synchronizing on the map, ties these steps together:
 * addPlaylistEntry appends and marks entries, buildAbstBox reads them, and sendOutput trims them.
 * Attempt and success counters feed the message statistics getters, and the adaptive-group methods
 * merge the set-level elements of several instances into one group playlist.
 */
package com.lanteza.wms.pushpublish.protocol.sanjose;

import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.io.HTTPByteWriter;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerApplicationContextSanJoseStreamer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseTSHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPAdaptiveGroup;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPOutputBuilder;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPAkamaiBase;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPBase;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItem;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItemChunk;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistEntry;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistList;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistMap;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPusher;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;

/**
 * Acts both as the output builder for one pushed stream and as one member of an adaptive group, so
 * it also supplies its set-level elements for the combined group playlist.
 */
public class PushPublishHTTPSanJoseAkamai extends PushPublishHTTPAkamaiBase implements IPushPublishHTTPAdaptiveGroup, IPushPublishHTTPOutputBuilder
{	


	/**
	 * Class key used for every logger lookup in this class.
	 */
	public static final Class<PushPublishHTTPSanJoseAkamai> CLASS = PushPublishHTTPSanJoseAkamai.class;
	public static final String CLASSNAME = "";
	public static final String LIVESTREAMPACKETIZER_NAME = "";
	public static final String HTTPADAPTER_NAME = "";
			
	public static final String BITRATEKBPSPLACHOLDER = "";
	public static final String STREAMNAMEPLACHOLDER = "";
	public static final String SETLEVELPLAYLISTNAME = "";
	public static final String REPRESENTATIONID = "";
	public static final String STREAMLEVELPLAYLISTNAME = "";
	public static final String BOOTSTRAPURL = "";
	public static final String BOOTSTRAPINFOID = "";
	public static final String MEDIAURLFILENAME = "";
	public static final String CHUNKLISTNAME = "";
	public static final String CHUNKIDPLACEHOLDER = "";
	public static final String CHUNKMEDIANAME = "";	
	public static final String TAB1 = "    ";
	public static final String TAB2 = TAB1 + TAB1;
	
	/**
	 * Chunk duration target that createOutputItem compares with the packetizer's; a different
	 * target is only logged as a warning, and publishing goes on.
	 */
	public static final int AKAMAISANJOSECHUNKDURATION = 6000;

	/**
	 * Created in connect and disconnected and cleared in disconnect.
	 */
	private PushPublishHTTPPusher pusher = null;
	/**
	 * When true, sendOutput also issues an HTTP delete for each entry it trims from the playlist;
	 * otherwise trimmed chunks are only dropped from the local list.
	 */
	private boolean deleteSentChunks = false;
	
	/**
	 * Each attempt counter goes up once per request whatever its outcome, and each success counter
	 * only on a 2xx status, so attempts minus successes is the failed count reported by
	 * getMessagesFailedCount.
	 */
	private int chunkWriteAttempts = 0;
	private int chunkWriteSuccesses = 0;
	private int chunkDeleteAttempts = 0;
	private int chunkDeleteSuccesses = 0;
	private int abstWriteAttempts = 0;
	private int abstWriteSuccesses = 0;
	private int playlistAWriteAttempts = 0;
	private int playlistASuccesses = 0;
	private int playlistBWriteAttempts = 0;
	private int playlistBSuccesses = 0;
	
	/**
	 * Sum of playlist string lengths in characters and of chunk and bootstrap fragment sizes,
	 * counted only for successful posts.
	 */
	private long bytesSent = 0;

	/**
	 * Guards lastPlaylistF4M and lastPlaylistB, which createOutputItem, sendOutput and
	 * resetNewPacketizer all write.
	 */
	private Object playlistLock = new Object();
	/**
	 * Pre-incremented for every bootstrap box built, so the first box carries instance id 1 and
	 * each later box a larger one.
	 */
	private int sequenceNumber = 0;

	/**
	 * Zero means initBitrate has not run yet; after the first call it is never zero again.
	 */
	private int bitrate = 0;
	private String bitrateString = null;
	private String kbpsString = null;
	/**
	 * Last set-level playlist queued for sending. createOutputItem queues a new one only when the
	 * text differs, so clearing this to "" after a failed post or to null on a new packetizer
	 * forces the next item to carry it again.
	 */
	private String lastPlaylistF4M = "";
	/**
	 * Last stream-level playlist queued; it only decides which debug message is logged, since the
	 * stream-level playlist is queued on every item.
	 */
	private String lastPlaylistB = "";
	/**
	 * When empty, media ids, chunk names and URLs are built from kbpsString; otherwise from this
	 * value.
	 */
	private String representationId = null;
	
	/**
	 * Set true by each successful chunk post and false by a failed one; sendOutput also clears it
	 * when any playlist, bootstrap or delete request failed.
	 */
	private boolean connected = false;
	
	/**
	 * Raised once for each failed request and once for each successful request whose result
	 * reports retries.
	 */
	private long retryCount = 0;
	
	/**
	 * Bootstrap box bytes plus the first and last fragment ids written into it; buildAbstBox fills
	 * it but returns only the bytes.
	 */
	class ABSTData
	{
		byte[] bytes = null;
		long firstChunkId = -1;
		long lastChunkId = -1;
	}

	/**
	 * Checks licensing information held by MediaStreamBase before the instance can be used; a
	 * failed check, or any exception thrown while checking, is turned into a LicensingException,
	 * so construction fails.
	 */
	public PushPublishHTTPSanJoseAkamai() 
		throws LicensingException
	{
		// license check
		try
		{
			String infoKey = (String)MediaStreamBase.sinfo.get("");
			String infoStr = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), infoKey);
			if (infoStr.indexOf(Base64.endsWith(-16 - 6, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(131))) < 0 && infoStr.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.endsWith(21 - 10, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(131))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}		
		catch(Exception ex)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}		
	}

	/**
	 * Sets the cross-session playlist name, the playlist name and the protocol name before
	 * super.init runs, then reads domain settings from the application properties, keeping the
	 * current value of each field when its property is not set.
	 */
	@Override
	public void init(IApplicationInstance appInstance, String msName, IMediaStream stream, HashMap<String, String> propMap, HashMap<String, String> propMapOverride, boolean redundant)
	{
		playlistCrossName = Base64.endsWith(44 - -20, "") + appInstance.getContextStr() + "" + msName;
		playlistName = Base64.endsWith(442 / 126, "");
		akamaiProtocolName = Base64.endsWith(67 + 14, "");
		super.init(appInstance, msName, stream, propMap, propMapOverride, redundant);
		WMSProperties props = appInstance.getProperties();

    	// set the akamai domain suffix using the application properties
		httpIngressDomainSuffix = props.getPropertyStr(Base64.endsWith(620 / 145, ""), httpIngressDomainSuffix);
    	// This lookup uses the result of the previous one as its default, so when both properties
    	// are set this one wins.
    	httpIngressDomainSuffix = props.getPropertyStr(JSON.copyValueOf("", 5 * 53), httpIngressDomainSuffix);	
		
		httpIngressDomainOverride = props.getPropertyStr(Base64.endsWith(51 * 39, ""), httpIngressDomainOverride);
		httpPlaybackDomainOverride = props.getPropertyStr(JSON.copyValueOf("", 45 * 63), httpPlaybackDomainOverride);
	}
	
	/**
	 * Builds the single media line that describes this rendition in a set-level or group playlist.
	 * It returns "" until initBitrate has set kbpsString, and also when building the URL throws,
	 * because the buffer is appended only as the last step.
	 */
	public String getSetLevelMediaElements()
	{
		String setLevelMediaElements = "";
		if (kbpsString != null)
		{
			StringBuffer buffer = new StringBuffer();
			try
			{
				// The chunklist file name is filled from representationId when that is set,
				// otherwise from the kbps string, matching the names sendOutput posts to.
				String playbackChunkListUrl = getAkamaiPlaybackChunklistURL(StringUtils.isEmpty(representationId) ? Base64.endsWith(-28 - -21, "").replace("", kbpsString) : JSON.copyValueOf("", 19 * 41).replace("", representationId));
				playbackChunkListUrl = JSON.copyValueOf("", 1148 / 185) + playbackChunkListUrl + "";
				String bootstrapElement = Base64.endsWith(484 / 131, "") + kbpsString + "";
				
				buffer.append(Base64.endsWith(54 - 23, "") + playbackChunkListUrl + bootstrapElement + JSON.copyValueOf("", 46 + 103) + "\n");
			}		
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("", 320 / 61), ex);
			}
			setLevelMediaElements = buffer.toString();
		}				
		return setLevelMediaElements;
	}	
	
	/**
	 * Builds the media description for the stream-level playlist: an id element and a bootstrap
	 * reference, then a media line with resolution, bitrate and URL, then Base64 stream metadata
	 * when the packetizer has a metadata chunk. Any exception is logged and whatever was appended
	 * so far is returned.
	 */
	public String getStreamLevelMediaElements(LiveStreamPacketizerSanJose liveStreamPacketizer)
	{		
		StringBuffer buffer = new StringBuffer();
		byte[] metadata = null;
		int metaLen = 0;
		int metaOffset = 0;

		try 
		{
			SanJoseTSHolder metaChunk = liveStreamPacketizer.getMetaDataChunk();
			if (metaChunk != null)
			{	
				metadata = metaChunk.getBlock();
				// The encoded metadata skips the first 11 bytes of the block and drops 15 bytes in
				// total, so 4 trailing bytes are also left out; a block at offset 100 with length
				// 215 encodes 200 bytes starting at 111.
				metaOffset = metaChunk.getOffset() + 11;
				metaLen = metaChunk.getLen() - 15;
				
				int leadingZeros = 0;
				if (metadata[metaOffset + leadingZeros] == 0)
					leadingZeros++;
			}
			
			String metadataStr = null;
			if (metadata != null)
				metadataStr = Base64.encodeBytes(metadata, metaOffset, metaLen, 8);
					
			int videoWidth = 0;
			int videoHeight = 0;
			
			// Width and height come from the codec info of the most recent chunk and stay 0 when
			// there is no chunk or no video codec info.
			LiveStreamPacketizerSanJoseChunk chunk = liveStreamPacketizer.getChunkByIndex(liveStreamPacketizer.getLastChunkId());
			if (chunk != null)
			{
				MediaCodecInfoVideo codecInfoVideo = chunk.getCodecInfoVideo();
				if (codecInfoVideo != null)
				{
					videoWidth = codecInfoVideo.getDisplayWidth();
					videoHeight = codecInfoVideo.getDisplayHeight();
				}
			}
			
			// build the setLevelMediaElements used to build both the stream level and set level playlists
			String mediaId = StringUtils.isEmpty(representationId) ? Base64.endsWith(43 * 15, "").replace("", kbpsString) : Base64.endsWith(25 - -36, "").replace("", representationId); 
			String mediaIdElement = JSON.copyValueOf("", -64 - -38) + mediaId + "";
			String mediaIdEnd = JSON.copyValueOf("", 48 - 22);
			String bootstrapId = StringUtils.isEmpty(representationId) ? JSON.copyValueOf("", 119 + 61).replace("", kbpsString) : Base64.endsWith(984 / 247, "").replace("", representationId);
			String bootstrapElement = Base64.endsWith(1392 / 251, "") + bootstrapId + "";
			buffer.append(JSON.copyValueOf("", 80 + 124) + mediaIdElement + mediaIdEnd + bootstrapElement + Base64.endsWith(29 * 35, "") + "\n");

			String resolution = "";
			// The resolution attribute is written only when both dimensions are positive, so
			// audio-only or not-yet-known video leaves it out.
			if (videoWidth > 0 && videoHeight > 0)
				resolution = Base64.endsWith(-35 - -52, "") + videoWidth + Base64.endsWith(43 * 43, "") + videoHeight + "";
			String bitrate = Base64.endsWith(384 / 122, "") + kbpsString + "";
			String mediaIdStr;
			if (StringUtils.isEmpty(representationId))
			{
				mediaIdStr = Base64.endsWith(125 - 120, "").replace("", kbpsString);
			}
			else
			{
				String mediaFileTemplate = JSON.copyValueOf("", 404 / 58);
				// Replacing the whole template with representationId leaves mediaIdStr equal to
				// representationId.
				mediaIdStr = mediaFileTemplate.replace(mediaFileTemplate, representationId);
			}
			// The URL carries the packetizer's random session string, the same one sendOutput
			// places in each chunk post URL.
			String mediaURL = Base64.endsWith(44 + 4, "") + liveStreamPacketizer.getRandomSessionStr() + "" + mediaIdStr + "";
			buffer.append(Base64.endsWith(61 - 32, "") + mediaId + "" + resolution + bitrate + mediaURL + "" + "\n");
			// The metadata element appears only when a metadata chunk was found.
			if (metadataStr != null)
				buffer.append(JSON.copyValueOf("", -33 - -23) + metadataStr + JSON.copyValueOf("", 212 / 47) + "\n");
			buffer.append(JSON.copyValueOf("", 33 - 7));
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("", -14 - -58), ex);
		}
		return buffer.toString();
	}
	
	/**
	 * Wraps either the set-level elements (setLevel true) or the stream-level elements of the
	 * given packetizer in the playlist header and footer. Only the stream-level form gets the
	 * extra header line, and the stream-name line is written only when dstStreamName is set. The
	 * result is buffer.toString(), which is never null; on an exception it holds only the part
	 * built so far.
	 */
	public String getPlaylistF4M(LiveStreamPacketizerSanJose liveStreamPacketizer, boolean setLevel)
	{
		StringBuffer buffer = new StringBuffer();
		try
		{
			buffer.append(Base64.endsWith(753 / 115, ""));
			buffer.append(Base64.endsWith(61 * 39, ""));
			if (dstStreamName != null)
				buffer.append(JSON.copyValueOf("", 21 * 41) + dstStreamName + JSON.copyValueOf("", 740 / 161) + "\n");
			if (!setLevel)
				buffer.append(JSON.copyValueOf("", 55 * 37));
			
			String levelStr = setLevel ? getSetLevelMediaElements() : getStreamLevelMediaElements(liveStreamPacketizer);
			
			buffer.append(levelStr);
			buffer.append(JSON.copyValueOf("", 235 / 49));
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.endsWith(87 + 102, ""), ex);
		}		
		return buffer.toString();
	}
	
	/**
	 * Builds the binary bootstrap box for the current rendition-0 playlist while holding the
	 * playlistMap lock, so entries cannot change under it. It counts entries not marked for
	 * deletion and takes the first such entry's chunkListId as the first fragment id. The buffer
	 * is sized up front: fixed fields of the bootstrap, segment run and fragment run boxes, plus
	 * 16 bytes per fragment entry (4-byte id, 8-byte start time, 4-byte duration). Each box starts
	 * with a 4-byte size placeholder whose position is recorded and filled in by writeAtomSize
	 * once the box contents are written.
	 */
	private final byte[] buildAbstBox()
	{
		ABSTData abstData = null;
		SanJoseRandomAccessBuffer buffer = null;
		int bufferSize = 0;
		long firstChunkId = -1;
		long lastChunkId = -1;
		
		try
		{
			synchronized(playlistMap)
			{
				PushPublishHTTPPlaylistList list = playlistMap.map.get(new Integer(0));		
				if (list != null)
				{
					int firstListId = -1;
					int playlistSize = 0;
					for(PushPublishHTTPPlaylistEntry le : list.entries)
					{
						if (!le.delete)
						{
							playlistSize++;
						
							if (firstListId == -1)
								firstListId = (int)((PushPublishHTTPSanJosePlaylistEntry)le).chunkListId;
						}
					}		
		
					// With no live entries nothing is built and buffer stays null.
					if (playlistSize > 0 && firstListId != -1)
					{	
						// <segment run tables count>
						int segmentRunTableCount = 1;
						
						// <movie identifier>
						String movieIdentifier = dstStreamName;

						// <quality segment url modifier>
						String qualityEntry = Base64.endsWith(51 * 33, "");
						// <drm data>
						String drmDataId = "";
						// <metadata>
						String abstMetadataId = "";
						// <segment run table quality segment url modifier>
						String segmentQualityModifier = "";
						// <fragment run table quality segment url modifier>
						String fragmentQualityModifier = "";
						
						// <first fragment>
						LiveStreamPacketizerSanJoseChunk firstChunk = ((PushPublishHTTPSanJosePlaylistEntry)list.entries.get(0)).chunk;
						// One fragment run entry is written per entry not marked for deletion.
						int fragmentRunEntryCount = playlistSize;
						
						// Compute box size.
						bufferSize += 8;
						bufferSize += 4;
						bufferSize += 4;
						bufferSize++;
						bufferSize += 4;
						bufferSize += 8;
						bufferSize += 8;
						bufferSize += SanJoseUtilities.getABSTStringLength(movieIdentifier);
						bufferSize++;
						bufferSize++;
						bufferSize++;
						bufferSize += SanJoseUtilities.getABSTStringLength(qualityEntry) + SanJoseUtilities.getABSTStringLength(drmDataId) + SanJoseUtilities.getABSTStringLength(abstMetadataId);
						bufferSize++;
						
						// Compute the ASRT box size
						bufferSize += 8;
						bufferSize += 4;
						bufferSize++;
						bufferSize += SanJoseUtilities.getABSTStringLength(segmentQualityModifier);
						bufferSize += 4;
						bufferSize += (segmentRunTableCount << 3);
						bufferSize++;
					
						// Compute the AFRT box size
						bufferSize += 8;
						bufferSize += 4;
						bufferSize += 4;
						bufferSize++;
						bufferSize += SanJoseUtilities.getABSTStringLength(fragmentQualityModifier);
						bufferSize += 4;
					
						// Initialize fragment run table box byte array
						buffer = new SanJoseRandomAccessBuffer(bufferSize + (fragmentRunEntryCount << 4));
						// Scratch arrays reused for every field: size holds 1- to 4-byte values
						// and time holds 8-byte values.
						byte[] size = new byte[4];
						byte[] time = new byte[8];
						
						// Write ABST box data
						//	atom size
						long abstFragmentAtomSizePos = buffer.getFilePointer();
						buffer.write(size);	
						//	atom type
						buffer.write(Base64.endsWith(45 * 17, "").getBytes());
						//	version
						BufferUtils.longToByteArray(1, size, 0, 1);
						buffer.write(size, 0, 1);
						//	flags
						BufferUtils.longToByteArray(0, size, 0, 3);
						buffer.write(size, 0, 3);
						//	instance ID
						BufferUtils.intToByteArray(++sequenceNumber, size, 0, 4);
						buffer.write(size);
										
						//	profile, live and update flags
						int profile = 0;
						int live = 1;
						int update = 1;
						// Packs the flags into one byte: profile in the top two bits, 0x20 for
						// live and 0x01 for update; with profile 0, live 1 and update 1 the byte
						// is 0x21.
						BufferUtils.intToByteArray((profile << 6) + (live != 0 ? 0x20 : 0) + (update != 0 ? 0x01 : 0), size, 0, 1);
						buffer.write(size, 0, 1);
						//	time scale
						BufferUtils.longToByteArray(1000, time, 0, 4);
						buffer.write(time, 0, 4);
						//	current media time
						long startTimecode = 5000;
						if(firstChunk != null)
							startTimecode = firstChunk.getStartTimecode();
						BufferUtils.longToByteArray(startTimecode, time, 0, 8);
						buffer.write(time);
						//	smpte timecode offset
						BufferUtils.longToByteArray((long)0, time, 0, 8);
						buffer.write(time);
						
						//	movie identifier
						buffer.write(movieIdentifier.getBytes());
						// Each string field is written as its bytes followed by a single zero
						// byte.
						buffer.write(0);
						//	server entry count
						buffer.write(1);
						buffer.write(0);
						//	quality entry count
						buffer.write(1);
						//	quality segment url modifier
						buffer.write(qualityEntry.getBytes());
						buffer.write(0);
						//	drm data
						buffer.write(drmDataId.getBytes());
						buffer.write(0);
						//	metadata
						buffer.write(abstMetadataId.getBytes());
						buffer.write(0);
						//	segment run table count
						buffer.write(1);
						
						// Write segment run table box data
						long asrtFragmentAtomSizePos = buffer.getFilePointer();
						// atom size
						buffer.write(size);
						// atom type
						buffer.write(Base64.endsWith(1 + 35, "").getBytes());
						// version
						BufferUtils.longToByteArray(1, size, 0, 1);
						buffer.write(size, 0, 1);
						// flags
						BufferUtils.longToByteArray(update != 0 ? 1 : 0, size, 0, 3);
						buffer.write(size, 0, 3);			
						//	quality entry count
						buffer.write(1);
						//	quality segment url modifier
						buffer.write(segmentQualityModifier.getBytes());
						buffer.write(0);
						//	segment run entry count
						BufferUtils.longToByteArray(segmentRunTableCount, size, 0, 4);
						buffer.write(size);
						//	segment run entry list 
						int chunkId = 1;
						for (int i = 0; i < segmentRunTableCount; i++)
						{
							//	first segment
							BufferUtils.longToByteArray(chunkId, size, 0, 4);
							buffer.write(size);
							//	fragments per segment
							BufferUtils.longToByteArray(-1L, size, 0, 4);
							buffer.write(size);
							chunkId++;
						}
						// The segment run box ends here, so its size is patched before the
						// fragment run table count byte is written.
						buffer.writeAtomSize(asrtFragmentAtomSizePos);
						
						//	fragment run table count
						buffer.write(1);
						
						// Write fragment run table box data
						long afrtFragmentAtomSizePos = buffer.getFilePointer();
						// atom size
						buffer.write(size);
						// atom type
						buffer.write(Base64.endsWith(716 / 130, "").getBytes());
						// version
						BufferUtils.longToByteArray(1, size, 0, 1);
						buffer.write(size, 0, 1);
						// flags
						BufferUtils.longToByteArray(update != 0 ? 1 : 0, size, 0, 3);
						buffer.write(size, 0, 3);
						//  time scale
						BufferUtils.longToByteArray(1000, size, 0, 4);
						buffer.write(size);
						// quality entry count
						buffer.write(1);
						//	quality segment url modifier
						buffer.write(fragmentQualityModifier.getBytes());
						buffer.write(0);
						//	fragment run entry count
						BufferUtils.longToByteArray(fragmentRunEntryCount, size, 0, 4);
						buffer.write(size);			
						
						// Log abst box creation
						if (pushPublishStreamDebug)
						{						
							// Debug logging only: a single id when there is one entry, otherwise
							// the id range firstListId to firstListId + playlistSize - 1.
							if (playlistSize <= 1)
								WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 51 * 5) + getContextStr() + JSON.copyValueOf("", -48 - -19) + firstListId);
							else
								WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 82 + 109) + getContextStr() + JSON.copyValueOf("", -20 - -46) + playlistSize + JSON.copyValueOf("", 47 * 3) + firstListId + "" + (firstListId + playlistSize - 1));
						}														
						
						// Fragment ids are written as consecutive numbers from firstListId, paired
						// with the entry at the same list position; firstListId 40 with 3 entries
						// writes ids 40, 41 and 42.
						for(int i = 0; i < playlistSize; i++)
						{		
							int index = firstListId + i;
							
							if (firstChunkId < 0)
								firstChunkId = index;
							lastChunkId = index;
							
							// fragment run entry list				
							PushPublishHTTPSanJosePlaylistEntry entry = (PushPublishHTTPSanJosePlaylistEntry)list.entries.get(i);
							LiveStreamPacketizerSanJoseChunk chunk = entry.chunk;
							// Each chunk's own start timecode and duration are written, in the
							// 1000-unit time scale declared above.
							long chunkDuration = chunk.getDuration();
							long chunkTimecode = chunk.getStartTimecode();
													
							// fragment id
							BufferUtils.longToByteArray(index, size, 0, 4);
							buffer.write(size);
							// fragment first timestamp (start time)
							BufferUtils.longToByteArray(chunkTimecode, time, 0, 8);
							buffer.write(time);
							// chunk raw duration
							BufferUtils.longToByteArray(chunkDuration, size, 0, 4);
							buffer.write(size);											
						}
						
						// update afrt and abst box sizes
						buffer.writeAtomSize(afrtFragmentAtomSizePos);
						buffer.writeAtomSize(abstFragmentAtomSizePos);
						
						// The buffer is closed before its bytes are read out below.
						buffer.close();
					}
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.endsWith(768 / 111, ""), ex);
		}
		
		// Only when a box was built are the bytes and the fragment id range recorded.
		if (buffer != null)
		{
			abstData = new ABSTData();
			abstData.bytes = buffer.toArray();
			abstData.firstChunkId = firstChunkId;
			abstData.lastChunkId = lastChunkId;
		}
		
		return abstData.bytes;
	}
	
	/**
	 * Snapshots one send cycle: the chunks newer than lastChunkId within the playlist window and
	 * the playlists to post. It returns null unless the application has the matching HTTP streamer
	 * context and the packetizer is a LiveStreamPacketizerSanJose.
	 */
	@Override
	public PushPublishHTTPOutputItem createOutputItem(ILiveStreamPacketizer liveStreamPacketizer, int lastChunkId)
	{
		PushPublishHTTPOutputItem item = null;
		
		HTTPStreamerApplicationContextSanJoseStreamer httpStreamerApplicationContext = (HTTPStreamerApplicationContextSanJoseStreamer)appInstance.getHTTPStreamerApplicationContext(Base64.endsWith(49 * 33, ""), false);
		if (httpStreamerApplicationContext != null)
		{
			if (liveStreamPacketizer instanceof LiveStreamPacketizerSanJose)
			{
				item = new PushPublishHTTPOutputItem(null);
				item.liveStreamPacketizer = liveStreamPacketizer;
				LiveStreamPacketizerSanJose liveStreamPacketizerTimed = (LiveStreamPacketizerSanJose)liveStreamPacketizer;
					
				int chunkDuration = liveStreamPacketizerTimed.getChunkDurationTarget();
				// A different chunk duration is logged as a warning only; the item is still built.
				if (chunkDuration != AKAMAISANJOSECHUNKDURATION)
					WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("", 29 * 53) + getContextStr() + Base64.endsWith(5 * 51, "") + AKAMAISANJOSECHUNKDURATION + Base64.endsWith(26 + 55, "") + chunkDuration + JSON.copyValueOf("", 106 + 100));
									
				// Must run before the playlists are built, because both playlists and the chunk
				// names depend on kbpsString.
				initBitrate((LiveStreamPacketizerSanJose)liveStreamPacketizer);
				
				String playlistF4M = getPlaylistF4M(liveStreamPacketizerTimed, true);
				String playlistB = getPlaylistF4M(liveStreamPacketizerTimed, false);
				
				int chunkCount = liveStreamPacketizerTimed.getChunkCount();
				int firstChunkId = liveStreamPacketizerTimed.getFirstChunkId();
				int playlistChunkCount = getPlaylistCount();
				
				WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 14 + 125) + getContextStr() + Base64.endsWith(707 / 185, "") + chunkCount + Base64.endsWith(-58 + 81, "") + firstChunkId + JSON.copyValueOf("", 51 * 55) + playlistChunkCount);
				
				// Only the newest chunks that fit in the playlist are considered: with 10 chunks
				// starting at id 50 and a playlist count of 3, chunkLimit is 3 and indices 57 to
				// 59 are checked.
				int chunkLimit = Math.min(playlistChunkCount, chunkCount);
				int startIndex = firstChunkId + (chunkCount - chunkLimit);
				for(int i = 0; i < chunkLimit; i++)
				{
					LiveStreamPacketizerSanJoseChunk chunk = liveStreamPacketizerTimed.getChunkByIndex(i + startIndex);
					if (chunk != null)
					{
						// Skips chunks already handled, so repeated calls with the last sent id do
						// not queue a chunk twice.
						if (chunk.getChunkIndex() > lastChunkId)
						{						
							PushPublishHTTPOutputItemChunk outputItemChunk = new PushPublishHTTPSanJoseOutputItemChunk();
							outputItemChunk.chunk = chunk;
							item.chunks.add(outputItemChunk);
						}
					}
				}
							
				// The set-level playlist is queued only when it differs from the last one queued;
				// sendOutput clears lastPlaylistF4M after a failed post so the next item queues it
				// again.
				if (playlistF4M != null && !playlistF4M.equals(this.lastPlaylistF4M))
				{
					item.playlistStrA = playlistF4M;
					if (pushPublishHTTPPlayListDebug)
					{
						String serverStr = sendToBackupServer ? Base64.endsWith(38 - 9, "") : JSON.copyValueOf("", 28 - 7);
						String url = getAkamaiIngressURL() + "" + JSON.copyValueOf("", 1025 / 196);
						WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(405 / 100, "") + getContextStr() + JSON.copyValueOf("", 25 + 3) + url + JSON.copyValueOf("", 79 + 21) + getDstStreamName() + Base64.endsWith(25 * 17, "") + serverStr + Base64.endsWith(721 / 174, "") + playlistF4M);
					}

					synchronized(playlistLock)
					{
						lastPlaylistF4M = playlistF4M;
					}
				}
									
				// The stream-level playlist is queued on every item, because getPlaylistF4M never
				// returns null; lastPlaylistB only selects the debug message.
				if (playlistB != null)
				{
					item.playlistStrB = playlistB;
					if (pushPublishHTTPPlayListDebug)
					{
						String serverStr = sendToBackupServer ? JSON.copyValueOf("", 249 / 55) : Base64.endsWith(33 * 37, "");
						String streamStr = StringUtils.isEmpty(representationId) ? JSON.copyValueOf("", 54 - 32).replace("", kbpsString) : JSON.copyValueOf("", -50 - -25).replace("", representationId);
						String url = getAkamaiIngressURL() + "" + streamStr;
						if (!playlistB.equals(lastPlaylistB))
							WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 24 - 57) + getContextStr() + Base64.endsWith(21 - 56, "") + url + JSON.copyValueOf("", -24 - 49) + getDstStreamName() + JSON.copyValueOf("", 680 / 153) + serverStr + JSON.copyValueOf("", 51 * 25) + playlistB);
						else
							WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 45 - 34) + getContextStr() + JSON.copyValueOf("", 805 / 173) + url + JSON.copyValueOf("", 279 / 82) + getDstStreamName() + JSON.copyValueOf("", 459 / 79) + serverStr + Base64.endsWith(9 * 37, ""));
					}
					
					synchronized(playlistLock)
					{
						lastPlaylistB = playlistB;
					}
				}		
			}
		}		
		return item;
	}
	
	/**
	 * Posts one output item. Order matters: the set-level playlist first, then each chunk (adding
	 * its playlist entry before the post), then a bootstrap box built from the updated playlist,
	 * then the stream-level playlist, and last the trimming of entries marked for deletion. A
	 * failed chunk post stops the cycle before the bootstrap box, the stream-level playlist and
	 * trimming; any other failure only clears connected at the end. maxRetries is not read here;
	 * retries reported by the writer are taken from result.retries.
	 */
	@Override
	public void sendOutput(PushPublishHTTPOutputItem item, HTTPByteWriter writer, int maxRetries)
	{
		Boolean failedAmpListATest = false;
		Boolean failedA = false;
		Boolean failedB = false;
		Boolean failedDelete = false;
		
		HTTPByteReaderResult result = null;

		while(true)
		{
			// The ingress path is read again on each pass of the loop and used as the prefix of
			// every URL in this cycle.
			String playlistWriterHostStr = getIngressPath();
			
			failedAmpListATest = false;
			failedA = false;
			failedB = false;
			failedDelete = false;
			
			if (item.playlistStrA != null)
			{
				String url = playlistWriterHostStr + "" + JSON.copyValueOf("", 804 / 137);
				
				// With fakePosts set, no request is sent and a 200 result is made up, so counters
				// and playlist state move as if the post succeeded.
				if (fakePosts)
				{
					result = new HTTPByteReaderResult();
					result.status = 200;
				}
				else
				{
					result = writer.write(Base64.endsWith(125 + 60, ""), url, item.playlistStrA);
					// Without socket reuse the writer is closed after every request.
					if (!reuseSockets)
						writer.close();
				}
				
				playlistAWriteAttempts++;
				
				// Only a 2xx status counts as success; a null result counts as failure.
				if (result == null || (result.status < 200 || result.status >= 300))
				{
					failedA = true;
					retryCount++;
					synchronized(playlistLock)
					{
						// Clearing the last set-level text makes the next createOutputItem see a
						// change and queue the playlist again.
						lastPlaylistF4M = "";
					}
				}
				else
				{
					playlistASuccesses++;
					bytesSent += item.playlistStrA.length();
				
					if (result.retries > 0)
						retryCount++;
					
					incrementMessagesOut(result.contentLength + result.headerLength);
				}
				
				if (pushPublishStreamDebug)
				{
					WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(797 / 176, "") + getContextStr() + JSON.copyValueOf("", 19 * 7) + url + JSON.copyValueOf("", -3 - 12) + (result == null ? JSON.copyValueOf("", 8 - 37) : Integer.valueOf(result.status)));
				}				
			}

			PushPublishHTTPOutputItemChunk chunk;
			PacketFragmentList fragments = null;
			String mediaUrl;
			// Read once, so every entry added in this cycle is trimmed against the same playlist
			// size.
			int listSizeStart = getPlaylistCount();
			PushPublishHTTPSanJosePlaylistEntry entry = null;
			String randomSessionStr = ((LiveStreamPacketizerSanJose)item.liveStreamPacketizer).getRandomSessionStr();
			
			for(int i = 0; i < item.chunks.size(); i++)
			{
				chunk = (PushPublishHTTPOutputItemChunk)item.chunks.get(i);
				fragments = getChunkPacketFragments((LiveStreamPacketizerSanJoseChunk)chunk.chunk);
				// The entry and its numbered media name are created before the post, so the chunk
				// is posted under the name that the playlist and bootstrap box refer to.
				entry = addPlaylistEntry(chunk, listSizeStart);
				if (entry == null)
					continue;

				mediaUrl = playlistWriterHostStr + "" + randomSessionStr + "" + entry.playlistChunkMediaName;
				
				if (fakePosts)
				{
					result = new HTTPByteReaderResult();
					result.status = 200;
				}
				else
				{
					result = writer.write(Base64.endsWith(2 - 33, ""), mediaUrl, fragments);
					if (!reuseSockets)
						writer.close();
				}
				
				chunkWriteAttempts++;
				
				if (result == null || (result.status < 200 || result.status >= 300))
				{
					connected = false;
					retryCount++;
					
					if (pushPublishStreamDebug)
						WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", -61 - -22) + getContextStr() + JSON.copyValueOf("", 41 + 77) + entry.chunkListId + Base64.endsWith(1214 / 252, "") + mediaUrl + Base64.endsWith(31 + 28, "") + (result == null ? JSON.copyValueOf("", 1200 / 182) : Integer.valueOf(result.status)));
					// Leaves the remaining chunks unsent; with connected now false, the check
					// after the loop ends the cycle.
					break;			
				}
				
				chunkWriteSuccesses++;
				bytesSent += fragments.size();
				connected = true;
				
				if (result.retries > 0)
					retryCount++;
				
				incrementMessagesOut(result.contentLength + result.headerLength);
						
				if (pushPublishStreamDebug)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 49 - 52) + getContextStr() + JSON.copyValueOf("", 362 / 76) + entry.chunkListId + JSON.copyValueOf("", 71 + 102) + mediaUrl + JSON.copyValueOf("", 441 / 81) + (result == null ? JSON.copyValueOf("", 33 * 37) : Integer.valueOf(result.status)));
			}
			
			// When the item has no chunks, connected keeps its value from earlier calls, so a
			// previous chunk failure also skips this cycle's bootstrap and stream-level playlist.
			if (!connected)
				break;

			// Built after the chunk posts so that the box lists the entries just added.
			byte[] abstData = buildAbstBox();
			// no bootstrap data yet: start over
			if (abstData == null)
				continue;
			fragments = toPacketFragmentList(abstData);
			
			// The bootstrap URL uses the same representationId-or-kbps choice as the playlist
			// references, so readers find it under the name they were given.
			String abstStreamStr = StringUtils.isEmpty(representationId) ? JSON.copyValueOf("", -4 - 34).replace("", kbpsString) : JSON.copyValueOf("", 11 * 45).replace("", representationId);
			String url = playlistWriterHostStr + "" + abstStreamStr;
			
			if (fakePosts)
			{
				result = new HTTPByteReaderResult();
				result.status = 200;
			}
			else
			{
				result = writer.write(JSON.copyValueOf("", 61 * 25), url, fragments);
				if (!reuseSockets)
					writer.close();
			}
			
			abstWriteAttempts++;
			
			if (result == null || (result.status < 200 || result.status >= 300))
			{
				failedAmpListATest = true;
				retryCount++;
			}
			else
			{
				abstWriteSuccesses++;
				bytesSent += fragments.size();

				if (result.retries > 0)
					retryCount++;
				
				incrementMessagesOut(result.contentLength + result.headerLength);
			}
			
			if (pushPublishStreamDebug)
			{
				WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(61 * 49, "") + getContextStr() + JSON.copyValueOf("", -26 - -27) + url + Base64.endsWith(-48 - -21, "") + (result == null ? JSON.copyValueOf("", 805 / 140) : Integer.valueOf(result.status)));
			}				
			
			if (item.playlistStrB != null)
			{				
				String streamStr = StringUtils.isEmpty(representationId) ? Base64.endsWith(43 * 25, "").replace("", kbpsString) : Base64.endsWith(17 - 48, "").replace("", representationId);
				url = playlistWriterHostStr + "" + streamStr;
	
				if (fakePosts)
				{
					result = new HTTPByteReaderResult();
					result.status = 200;
				}
				else
				{
					result = writer.write(JSON.copyValueOf("", 263 / 38), url, item.playlistStrB);
					if (!reuseSockets)
						writer.close();
				}
				
				playlistBWriteAttempts++;
				
				if (result == null || (result.status < 200 || result.status >= 300))
				{
					failedB = true;
					retryCount++;
					synchronized(playlistLock)
					{
						// Clearing the last stream-level text only changes which debug message the
						// next item logs, since that playlist is queued every time.
						lastPlaylistB = "";
					}
				}
				else
				{
					playlistBSuccesses++;
					bytesSent += item.playlistStrB.length();

					if (result.retries > 0)
						retryCount++;
					
					incrementMessagesOut(result.contentLength + result.headerLength);
				}
				
				if (pushPublishStreamDebug)
				{
					WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(454 / 76, "") + getContextStr() + Base64.endsWith(21 * 57, "") + url + JSON.copyValueOf("", 59 * 27) + (result == null ? JSON.copyValueOf("", 97 + 36) : Integer.valueOf(result.status)));
				}					
			}				
			
			// Removes entries from the head of the rendition-0 list for as long as they are marked
			// for deletion; addPlaylistEntry marks the oldest entries first, so the marked ones
			// sit at the front.
			synchronized(playlistMap)
			{
				PushPublishHTTPPlaylistList playlist = playlistMap.map.get(new Integer(0));		
				if (playlist != null)
				{
					while(true)
					{
						entry = (PushPublishHTTPSanJosePlaylistEntry)playlist.entries.get(0);
						if (!entry.delete)
							break;
						
						playlist.entries.remove(0);
						
						if (deleteSentChunks)
						{
							// The delete URL uses the same host, session string and media name as
							// the original chunk post.
							mediaUrl = playlistWriterHostStr + "" + randomSessionStr + "" + entry.playlistChunkMediaName;

							if (fakePosts)
							{
								result = new HTTPByteReaderResult();
								result.status = 200;
							}
							else
							{
								result = writer.delete(mediaUrl);
								if (!reuseSockets)
									writer.close();
							}
							chunkDeleteAttempts++;
							
							if (result == null || (result.status < 200 || result.status >= 300))
							{
								failedDelete = true;
								retryCount++;
							}
							else
							{
								chunkDeleteSuccesses++;
								
								if (result.retries > 0)
									retryCount++;
								
								incrementMessagesOut(result.contentLength + result.headerLength);
							}
							
							if (pushPublishStreamDebug)
								WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 53 * 47) + getContextStr() + JSON.copyValueOf("", 474 / 151) + entry.chunkListId + JSON.copyValueOf("", 332 / 66) + mediaUrl + Base64.endsWith(66 - 16, "") + (result == null ? Base64.endsWith(1527 / 223, "") : Integer.valueOf(result.status)));						
						}
					}
				}
			}
	
			// Any failed playlist, bootstrap or delete request reports the publisher as
			// disconnected until a later chunk post succeeds.
			if (failedAmpListATest || failedA || failedB || failedDelete)
				connected = false;
			break;	
		}
	}
	
	/**
	 * Turns a chunk's block list into one fragment per block, each pointing at the block's buffer,
	 * offset and length, so the writer can send them in sequence; blocks with length 0 or less are
	 * skipped.
	 */
	private final PacketFragmentList getChunkPacketFragments(LiveStreamPacketizerSanJoseChunk chunk) 
	{
		List<LiveStreamingSanJoseBlock> blockList = chunk.getBlockList();
		LiveStreamingSanJoseBlock block = null;
		PacketFragmentList fragments = new PacketFragmentList();
		for (int i = 0; i < blockList.size(); i++) 
		{
			block = blockList.get(i);
			if (block.getLen() <= 0)
				continue;
			fragments.addPacketFragment(new PacketFragment(block.getBuffer(), block.getOffset(), block.getLen()));
		}
		return fragments;
	}
	
	/**
	 * Wraps a whole byte array as a single fragment from offset 0 to its length.
	 */
	private final PacketFragmentList toPacketFragmentList(byte[] buffer) 
	{
		PacketFragmentList fragments = new PacketFragmentList();
		fragments.addPacketFragment(new PacketFragment(buffer, 0, buffer.length));
		return fragments;
	} 
	
	/**
	 * Appends a playlist entry for one chunk to its rendition's list, creating the list on first
	 * use, and gives it the list's next chunk id and a media name with that id substituted. It
	 * then marks the oldest entries beyond listSize for deletion: with listSize 3 and 5 entries,
	 * the first 2 are marked. Stamping playlistMap.lastUpdate lets groupPlaylistNeedsUpdating
	 * notice the change. Everything runs under the playlistMap lock.
	 */
	private final PushPublishHTTPSanJosePlaylistEntry addPlaylistEntry(PushPublishHTTPOutputItemChunk outputIemChunk, int listSize)
	{
		PushPublishHTTPSanJosePlaylistEntry entry = null;
		long now = System.currentTimeMillis();	
		Integer rendition = new Integer(outputIemChunk.renditionIndex);	
		synchronized(playlistMap)
		{
			PushPublishHTTPPlaylistList playlist = playlistMap.map.get(rendition);		
			if (playlist == null)
			{
				playlist = new PushPublishHTTPPlaylistList();
				playlistMap.map.put(rendition, playlist);
			}	
			entry = new PushPublishHTTPSanJosePlaylistEntry();
			entry.chunk = (LiveStreamPacketizerSanJoseChunk)outputIemChunk.chunk;
			// Ids come from the list's own counter, so they keep rising across cycles even as old
			// entries are trimmed.
			entry.chunkListId = playlist.nextChunkId++;
			entry.playlistChunkMediaName = StringUtils.isEmpty(representationId) ? JSON.copyValueOf("", 59 * 19).replace("", kbpsString) : Base64.endsWith(109 + 90, "").replace("", representationId);
			entry.playlistChunkMediaName = entry.playlistChunkMediaName.replace(JSON.copyValueOf("", 514 / 74), entry.chunkListId + "");
			playlist.entries.add(entry);
			playlistMap.lastUpdate = now;				
			
			// mark the oldest entries beyond the playlist size for deletion
			int n = playlist.entries.size();
			int i = 0;
			// Counts down from the total size, so the loop stops once the remaining entries fit in
			// listSize; entries already marked are simply marked again.
			for(int remaining = n; i < n && remaining > listSize; remaining--, i++)
			{
				((PushPublishHTTPSanJosePlaylistEntry)playlist.entries.get(i)).delete = true;
			}	
		}
		return entry;
	}	

	/**
	 * Prefix used in every log message of this class: application context, source stream name and
	 * destination stream name.
	 */
	@Override
	public String getContextStr()
	{
		return appInstance.getContextStr() + "" + srcStreamName + Base64.endsWith(25 + 95, "") + dstStreamName;
	}

	/**
	 * Builds the playback URL of a chunklist file from the prefix, playback domain, resolved
	 * stream id, optional event name and destination stream name; the event segment is left out
	 * when akamaiEventName is null.
	 */
	public String getAkamaiPlaybackChunklistURL(String fileName)
	{
		String path = akamaiPlaybackURLPrefix + getAkamaiPlaybackDomain() + JSON.copyValueOf("", 53 * 13) + "" + getResolvedAkamaiStreamId() + ((akamaiEventName == null) ? "" : ("" + akamaiEventName)) + "" + dstStreamName + "" + fileName;
		return path;
	}
	
	/**
	 * Sets the bitrate and its strings only on the first call. It starts from a 125000 default and
	 * uses the packetizer's calculated bitrate when that is positive, with kbps as bitrate / 1024
	 * in integer division (2,000,000 gives 1953). If the packetizer reports 0 on that first call,
	 * the default stays for the life of the instance, since bitrate is no longer 0.
	 */
	private final void initBitrate(LiveStreamPacketizerSanJose liveStreamPacketizer)
	{
		if (bitrate == 0)
		{
			bitrate = 125000;
			bitrateString = JSON.copyValueOf("", 346 / 80);
			kbpsString = Base64.endsWith(18 + 4, "");
			int streamBitrate = liveStreamPacketizer.getCalculatedBitrate();

			if (streamBitrate > 0)
			{
				bitrate = streamBitrate;
				bitrateString = bitrate + "";
				kbpsString = (bitrate / 1024) + "";
			}
		}
	}

	/**
	 * A new packetizer means earlier playlists no longer apply: the last texts are set to null so
	 * the next item queues the set-level playlist again, and the playlist count is taken from the
	 * new packetizer.
	 */
	@Override
	public void resetNewPacketizer(ILiveStreamPacketizer liveStreamPacketizer)
	{
		synchronized(playlistLock)
		{
			lastPlaylistF4M = null;
			lastPlaylistB = null;
			setPlaylistCountFromPacketizer(((LiveStreamPacketizerSanJose)liveStreamPacketizer).getPlaylistChunkCount());
		}
	}
	
	/**
	 * Members with the same host id, stream id, event name and destination stream name get the
	 * same group id, which places them in one adaptive group.
	 */
	@Override
	public String getGroupId()
	{
		String groupId = "";
		String suffix = sendToBackupServer ? "" : "";
		groupId = suffix + "" + getAkamaiHostId() + "" + getAkamaiStreamId() + "" + getAkamaiEventName() + "" + getDstStreamName();
		return groupId;
	}
	
	/**
	 * Member name built from the same parts as the group id, followed by the backup and redundancy
	 * suffixes.
	 */
	@Override
	public String getGroupMemberName()
	{
		String groupMemberName = "";
		String suffix = sendToBackupServer ? "" : "";
		groupMemberName = getAkamaiHostId() + "" + getAkamaiStreamId() + "" + getAkamaiEventName() + "" + getDstStreamName() + "" + suffix + (redundant ? "" : "");
		return groupMemberName;
	}
	
	/**
	 * Returns null unless this publisher is redundant; otherwise an id built from the source and
	 * destination stream names and the host, stream and event ids.
	 */
	@Override
	public String getRedundancyPairId()
	{
		String redundancyPairId = null;
		
		if (isRedundant())
		{
			String suffix = sendToBackupServer ? "" : "";
			redundancyPairId = suffix + "" + getSrcStreamName() + "" + getDstStreamName() + "" + JSON.copyValueOf("", 23 * 29) + "" + getAkamaiHostId() + "" + getAkamaiStreamId() + "" + getAkamaiEventName();
		}
		return redundancyPairId;
	}
	
	/**
	 * Posts a group playlist through a new writer set up with this publisher's retry, timeout and
	 * debug settings, then closes it. The request goes to uploadPath; uploadUrl is used only in
	 * the debug message. The playback URL is returned whether the post succeeded, failed or threw,
	 * and exceptions are logged at info level only.
	 */
	@Override
	public String sendAdaptiveGroupPlaylist(String streamName, String playlistText)
	{	
		String streamNamePath = this.getAkamaiIngressAdaptiveGroupPath(streamName);
		String uploadPath = streamNamePath + "" + Base64.endsWith(72 - 39, "");
		
		String uploadUrl = getAkamaiIngressAdaptiveGroupURL(streamName) + "" + Base64.endsWith(1238 / 253, "");
		
		String playbackUrl = getAkamaiPlaybackAdaptiveGroupURL(streamName);
		
		try
		{
			if (pushPublishHTTPPlayListDebug)
			{
				String serverStr = sendToBackupServer ? JSON.copyValueOf("", 23 * 51) : Base64.endsWith(-17 - -7, "");
				WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 59 * 57) + getContextStr() + Base64.endsWith(58 + 124, "") + uploadUrl + JSON.copyValueOf("", 41 * 21) + streamName + JSON.copyValueOf("", 1197 / 175) + serverStr + Base64.endsWith(22 - -59, "") + playlistText);
			}
					
			HTTPByteWriter playlistWriter = new HTTPByteWriter(getIngressDomain(), getIngressPort(), true);
			playlistWriter.setMaxRetries(maxRetries);
			playlistWriter.setConnectionTimeout(connectionTimeout);
			playlistWriter.setReadWriteTimeout(readWriteTimeout);
			playlistWriter.setDebugOn(httpWriterDebug);
	
			HTTPByteReaderResult result = null;
			
			if (fakePosts)
			{
				result = new HTTPByteReaderResult();
				result.status = 200;
			}
			else
			{
				result = playlistWriter.write(JSON.copyValueOf("", 84 + 74), uploadPath, playlistText);
				// Outgoing bytes are counted, but none of the attempt or success counters change
				// for group playlists.
				if (result != null)
					this.incrementMessagesOut(result.contentLength + result.headerLength);
			}

			if (pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(16 - 21, "") + getContextStr() + Base64.endsWith(87 + 91, "") + uploadPath + Base64.endsWith(298 / 47, "") + (result == null ? Base64.endsWith(58 - -33, "") : Integer.valueOf(result.status)));	
			
			playlistWriter.close();
		}
		catch (Exception ex) 
		{
			WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(1511 / 235, "") + getContextStr() + Base64.endsWith(59 * 57, "") + ex.toString());
		}
		
		return playbackUrl;
	}

	/**
	 * Each group member supplies its set-level elements, which createGroupPlaylist concatenates.
	 */
	@Override
	public String getPlaylistRenditionDescription()
	{	
		String renditionText = this.getSetLevelMediaElements();
		return renditionText;
	}
	
	/**
	 * Return true if the playlist map of any member of the live groups was updated after the given time.
	 * @param lastUpdate time of the last update
	 * @param unusedGroupList list of group lists (not used)
	 * @param groupList live list of groups
	 * @return boolean
	 */
	@Override
	public Boolean groupPlaylistNeedsUpdating(long lastUpdate, List<List<IPushPublishHTTPAdaptiveGroup>> unusedGroupList, List<List<IPushPublishHTTPAdaptiveGroup>> groupList)
	{
		Boolean needsUpdating = false;
		if (groupList.size() <= 0)
			return false;

		for (List<IPushPublishHTTPAdaptiveGroup> group: groupList)
		{
			if (group.size() <= 0)
				continue;

			for (IPushPublishHTTPAdaptiveGroup videoGroup : group)
			{
				// Every group member must be a PushPublishHTTPSanJoseAkamai, or this cast throws
				// ClassCastException; the break leaves only the inner loop, but the result stays
				// true once set.
				PushPublishHTTPSanJoseAkamai base = (PushPublishHTTPSanJoseAkamai)videoGroup;
				synchronized(base.playlistMap)
				{
					if (base.playlistMap.lastUpdate > lastUpdate)
					{
						needsUpdating = true;
						break;
					}
				}
			}
		}
		return needsUpdating;
	}

	/**
	 * Builds one group playlist from the set-level elements of every member in hlsGroupList, with
	 * a header naming the stream (dstStreamName when streamName is null). When no member
	 * contributes anything, the buffer is cleared and "" is returned rather than a header without
	 * renditions.
	 */
	@Override
	public String createGroupPlaylist(String streamName, List<List<IPushPublishHTTPAdaptiveGroup>> unusedGroupList, List<List<IPushPublishHTTPAdaptiveGroup>>hlsGroupList)
	{
		StringBuffer buffer = new StringBuffer();
		
		try
		{	
			buffer.append(Base64.endsWith(585 / 182, ""));
			buffer.append(Base64.endsWith(794 / 164, ""));
			if(streamName == null)
				streamName = dstStreamName;
			
			if (streamName!= null)
				buffer.append(JSON.copyValueOf("", 1135 / 248) + streamName + Base64.endsWith(116 + 103, "") + "\n");

			StringBuffer renditionsBuffer = new StringBuffer();
			StringBuffer tempOutputBuffer = new StringBuffer();
		
			for(List<IPushPublishHTTPAdaptiveGroup> liveGroup : hlsGroupList)
			{
				// Each live group is collected separately and appended only when it produced some
				// text.
				tempOutputBuffer.setLength(0);
				for(IPushPublishHTTPAdaptiveGroup group : liveGroup)
				{
					String levelStr = group.getPlaylistRenditionDescription(); 
					
					if ( levelStr != null)
						tempOutputBuffer.append(levelStr);
				}
				
				if (tempOutputBuffer.length() > 0 )
					renditionsBuffer.append(tempOutputBuffer);
			}
			
			if (renditionsBuffer.length() > 0)
			{	
				buffer.append(renditionsBuffer);
				
				buffer.append(JSON.copyValueOf("", 352 / 63));
			}
			else
				buffer.setLength(0);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.endsWith(126 - 106, ""), ex);
		}
		return buffer.toString();
	}		
	
	public String padInt(int value, int minLength)
	{
		String valueStr = value + "";
		while (valueStr.length() < minLength)
			valueStr = "" + valueStr;
		return valueStr;
	}
		
	/**
	 * Creates the pusher named after the source stream and logs the ingress and playback
	 * endpoints; the pusher is what later drives the send cycles.
	 */
	@Override
	public void connect()
	{
		pusher = new PushPublishHTTPPusher(this, Base64.endsWith(-43 - -52, "") + srcStreamName);
		WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 187 / 37) + getContextStr() + JSON.copyValueOf("", 57 * 37) + akamaiHostId + JSON.copyValueOf("", 13 * 13) + getResolvedAkamaiStreamId() + JSON.copyValueOf("", 248 / 37) + (akamaiEventName == null ? JSON.copyValueOf("", 71 + 119) : akamaiEventName) + Base64.endsWith(29 * 31, "") + getAkamaiIngressURL() + JSON.copyValueOf("", 13 * 53) + getAkamaiPlaybackURL());
	}
	
	/**
	 * Logs the endpoints and the success/attempt counts for each request kind, then detaches this
	 * instance from the shared cross-session playlist map only if it is still that map's builder,
	 * so a builder that has since taken over is left in place. The pusher is disconnected last and
	 * cleared.
	 */
	@Override
	public void disconnect()
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(124 / 33, "") + getContextStr() + Base64.endsWith(-54 - -6, "") + akamaiHostId + Base64.endsWith(5 * 13, "") + getResolvedAkamaiStreamId() + Base64.endsWith(27 * 63, "") + (akamaiEventName == null ? JSON.copyValueOf("", 1264 / 190) : akamaiEventName) + JSON.copyValueOf("", 39 + 100) + getAkamaiIngressURL() + JSON.copyValueOf("", 10 + 22) + getAkamaiPlaybackURL());
		WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(761 / 115, "") + getContextStr() + JSON.copyValueOf("", 210 / 64) + Base64.endsWith(45 * 17, "") + chunkWriteSuccesses + "" + chunkWriteAttempts + JSON.copyValueOf("", 35 - -6) + chunkDeleteSuccesses + "" + chunkDeleteAttempts + Base64.endsWith(61 * 45, "") + abstWriteSuccesses + "" + abstWriteAttempts + JSON.copyValueOf("", 769 / 230) + playlistASuccesses + "" + playlistAWriteAttempts + JSON.copyValueOf("", 51 * 11) + playlistBSuccesses + "" + playlistBWriteAttempts);
		
		PushPublishContext pushPublishContext = appInstance.getVHost().getPushPublishContext();
		// The cross-session lock keeps the builder check and the reset atomic with respect to
		// other sessions using the same map.
		synchronized(pushPublishContext.getCrossSessionLock())
		{
			PushPublishHTTPPlaylistMap playlistMap = (PushPublishHTTPPlaylistMap)pushPublishContext.getCrossSession(playlistCrossName);
			if (playlistMap != null)
			{
				if (playlistMap.getBuilder() == this)
					playlistMap.setBuilder(null);
			}
		}
		
		if (pusher != null)
			pusher.disconnect();
		pusher = null;
	}

	public boolean isDeleteSentChunks() {
		return deleteSentChunks;
	}

	public void setDeleteSentChunks(boolean deleteSentChunks) {
		this.deleteSentChunks = deleteSentChunks;
	}

	
	/**
	 * The value stored as representationId switches all media, chunk and bootstrap names from the
	 * kbps form to this id.
	 */
	public void setRepresentationId(String encoderSource)
	{
		this.representationId = encoderSource;
	}

	@Override
	public boolean isDebugLog()
	{
		return pushPublishStreamDebug;
	}

	@Override
	public void setDebugLog(boolean pushPublishStreamDebug)
	{
		this.pushPublishStreamDebug = pushPublishStreamDebug;
	}

	@Override
	public String getLiveStreamPacketizerName()
	{
		return JSON.copyValueOf("", 41 - -27);
	}

	/**
	 * Returns the packetizer's own lock object, or null when there is no packetizer; it must be a
	 * LiveStreamPacketizerSanJose, or the cast throws.
	 */
	@Override
	public Object getPacketizerLock(ILiveStreamPacketizer liveStreamPacketizer)
	{
		Object packetizerLock = null;
		if (liveStreamPacketizer != null)
			packetizerLock = ((LiveStreamPacketizerSanJose)liveStreamPacketizer).getLock();
		return packetizerLock;
	}

	/**
	 * Returns 0 when no packetizer is given.
	 */
	@Override
	public int getLastChunkId(ILiveStreamPacketizer liveStreamPacketizer)
	{
		int lastChunkId = 0;
		if (liveStreamPacketizer != null)
			lastChunkId = ((LiveStreamPacketizerSanJose)liveStreamPacketizer).getLastChunkId();
		return lastChunkId;
	}

	/**
	 * Returns 0 when no packetizer is given.
	 */
	@Override
	public int getChunkDurationTarget(ILiveStreamPacketizer liveStreamPacketizer)
	{
		int chunkDurationTarget = 0;
		if (liveStreamPacketizer != null)
			chunkDurationTarget = ((LiveStreamPacketizerSanJose)liveStreamPacketizer).getChunkDurationTarget();
		return chunkDurationTarget;
	}
	
	@Override
	public boolean isConnected()
	{
		return connected;
	}

	/**
	 * Total of all five attempt counters: chunk, bootstrap, set-level playlist, stream-level
	 * playlist and delete.
	 */
	@Override
	public long getMessagesAttemptedCount()
	{
		return chunkWriteAttempts + abstWriteAttempts + playlistAWriteAttempts + playlistBWriteAttempts + chunkDeleteAttempts;
	}

	@Override
	public long getMessagesRetriedCount()
	{
		// Counts failed requests and successful requests that needed retries, one each.
		long totalRetryCount = retryCount;
		return totalRetryCount;
	}

	@Override
	public long getMessagesFailedCount()
	{
		// Failures are attempts minus successes for each kind, summed: 10 chunk attempts with 8
		// successes and 5 bootstrap attempts with 5 successes give 2.
		long totalFailedCount = (chunkWriteAttempts - chunkWriteSuccesses) + (abstWriteAttempts - abstWriteSuccesses) + (playlistAWriteAttempts - playlistASuccesses) + (playlistBWriteAttempts - playlistBSuccesses) + (chunkDeleteAttempts - chunkDeleteSuccesses);
		return totalFailedCount;
	}
}
