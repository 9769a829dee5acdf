/*
 * Turns a live stream's packets into MPEG-TS (or MP3) chunks and keeps a rolling playlist of the
 * newest chunks. Packets reach a CupertinoPacketHandler through internalHandlePacket, and the
 * handler calls back into startChunk, addToChunk and endChunk. Blocks are interleaved by timecode
 * in sortTS and held back one step in encryptTS so the encryptor knows which block is last.
 * addToChunkTS then appends each block to the pending chunk. Every chunk start, block and end is
 * also recorded as a sequenced repeater item that getRepeaterItems can read back. When a chunk
 * ends, the chunk map, repeater list and playlist text are updated under one lock, while readers
 * fetch chunks by filename or read the playlist string.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

public class LiveStreamPacketizerCupertino extends LiveStreamPacketizerBase implements ICupertinoChunkWriter
{
	/**
	 * In TS mode each chunk starts with a header block from startChunk; in MP3 mode audio groups
	 * go through audioPacketsToMP3 instead of audioPacketsToTS.
	 */
	public static final int STREAMMODE_TS 			= 1;
	public static final int STREAMMODE_MP3 			= 2;				

	/**
	 * trim keeps at most maxChunkCount chunks in the map, so getChunkByFilename can still serve
	 * chunks older than the playlistChunkCount newest ones that the playlist lists.
	 */
	private int	 		maxChunkCount				= 10;
	private int			playlistChunkCount			= 3;
	/**
	 * trim drops repeater items whose chunk id is below the newest id minus this count; with chunk
	 * 10 added and a count of 3, items of chunks 7 to 10 stay.
	 */
	private int			repeaterChunkCount			= 3;
	private int			chunkDurationTarget			= 10000;			// target chunk duration in milliseconds
	private int			chunkDurationTolerance		= 500;				// tolerance between chunk's duration and the target chunk duration in milliseconds
	private int			audioGroupCount				= 3;
	/**
	 * Only passed on to the packet handler, as are audioGroupCount, the duration settings and
	 * maxSaveHolderSize.
	 */
	private int			waitForCodecTime			= 8000;
	private boolean		forceH264BaselineProfile 	= false;
	private boolean		debugAACTimecodes			= false;
	private int			maxSaveHolderSize			= 500;
	
	private String cupertinoEncryptionBaseURL 				= null;												// encrypt stream if set
	/**
	 * When set, converts the encryption key to a repeater key in init and back in startChunkTS.
	 */
	private String cupertinoEncryptionLiveRepeaterSharedSecret = null;

	private String titleStr				= "";
	/**
	 * A TreeMap keyed by chunk index, so firstKey is always the oldest chunk still kept.
	 */
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> chunks = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
	
	/**
	 * Guards chunks and repeaterItems; the playlist string is atomic, so getPlaylistStr reads it
	 * without this lock.
	 */
	private Object lock							= new Object();
	/**
	 * Incremented before use, so the first chunk gets id 1.
	 */
	private int nextChunkId						= 0;
	/**
	 * isEmptyPlaylist compares against this same literal, so both texts must stay identical.
	 */
	private AtomicReference<String> playListStr = new AtomicReference<String>("#EXTM3U\n#EXT-X-ENDLIST");

	//	Encryption information. Null if no encryption key.
	private CupertinoEncInfo encInfo 									= null;
	/**
	 * Makes the repeater key to encryption key conversion happen only once, on the first
	 * repeater-only chunk start.
	 */
	private boolean encInfoRepeaterSet									= false;
	private boolean allowCaching 										= false;
	private CupertinoTSPacketizer tsPacketizer 							= new CupertinoTSPacketizer();
	private CupertinoPacketHandler packetHandler 						= new CupertinoPacketHandler();
	/**
	 * The chunk being built; it is null between endChunkTS and the next startChunkTS, and blocks
	 * arriving then are dropped.
	 */
	private LiveStreamPacketizerCupertinoChunk pendingChunk 			= null;
	private List<CupertinoRepeaterHolder> repeaterItems					= new ArrayList<CupertinoRepeaterHolder>();  
	/**
	 * One counter shared by start, block and end items, so items carry consecutive sequences in
	 * the order they were added.
	 */
	private long repeaterSeq											= 0;
	private CupertinoEncryptor encryptor 								= null;
	/**
	 * The block held back by encryptTS until the next one arrives or the chunk is flushed.
	 */
	private CupertinoTSHolder pendingTS									= null;
	/**
	 * Stay -1 until the first startChunk; sortTS interleaves only once both codecs are known.
	 */
	private int streamMode 												= -1;
	long lastAudioTC = -1;
	private int videoCodec 												= -1;
	private int audioCodec 												= -1;
	/**
	 * Audio and video blocks waiting to be emitted in timecode order by sortTS.
	 */
	private List<CupertinoTSHolder> audioTSs							= new ArrayList<CupertinoTSHolder>();
	private List<CupertinoTSHolder> videoTSs							= new ArrayList<CupertinoTSHolder>();

	/**
	 * Reads the server's license data from MediaStreamBase.sinfo, decodes it and requires a marker
	 * to be present; a missing entry, a failed cast or any other exception is also turned into a
	 * LicensingException.
	 */
	public LiveStreamPacketizerCupertino() throws LicensingException 
	{
		try
		{
			// the server license must permit this packetizer
			String sinfoStr = (String)MediaStreamBase.sinfo.get("s");
			String decoded = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("k")).toByteArray(), sinfoStr);
			if (decoded.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(116))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch (Exception e) 
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		} 
	}

	/**
	 * Each setting falls back to the field's default when the property is absent.
	 */
	@Override
	public void init(String streamName, String params, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem)
	{
		super.init(streamName, params, appInstance, liveStreamPacketizerItem);
		WMSProperties props = getProperties();
		WMSProperties appProps = appInstance.getProperties();
		this.maxChunkCount = props.getPropertyInt("maxChunkCount", this.maxChunkCount);
		this.playlistChunkCount = props.getPropertyInt("playlistChunkCount", this.playlistChunkCount);
		this.repeaterChunkCount = props.getPropertyInt("repeaterChunkCount", this.repeaterChunkCount);
		this.chunkDurationTarget = props.getPropertyInt("chunkDurationTarget", this.chunkDurationTarget);
		this.chunkDurationTolerance = props.getPropertyInt("chunkDurationTolerance", this.chunkDurationTolerance);
		this.waitForCodecTime = props.getPropertyInt("waitForCodecTime", this.waitForCodecTime);
		this.maxSaveHolderSize = props.getPropertyInt("maxSaveHolderSize", this.maxSaveHolderSize);
		this.forceH264BaselineProfile = props.getPropertyBoolean("forceH264BaselineProfile", this.forceH264BaselineProfile);
		this.debugAACTimecodes = props.getPropertyBoolean("debugAACTimecodes", this.debugAACTimecodes);
		this.allowCaching = props.getPropertyBoolean("allowCaching", this.allowCaching);
		this.audioGroupCount = props.getPropertyInt("audioGroupCount", this.audioGroupCount);
		this.cupertinoEncryptionBaseURL = props.getPropertyStr("cupertinoEncryptionBaseURL", this.cupertinoEncryptionBaseURL);
		// An application-level value replaces the packetizer-level one when present.
		this.cupertinoEncryptionBaseURL = appProps.getPropertyStr("cupertinoEncryptionBaseURL", this.cupertinoEncryptionBaseURL);
		this.cupertinoEncryptionLiveRepeaterSharedSecret = props.getPropertyStr("cupertinoEncryptionLiveRepeaterSharedSecret", this.cupertinoEncryptionLiveRepeaterSharedSecret);
		this.cupertinoEncryptionLiveRepeaterSharedSecret = appProps.getPropertyStr("cupertinoEncryptionLiveRepeaterSharedSecret", this.cupertinoEncryptionLiveRepeaterSharedSecret);

		packetHandler.setAudioGroupCount(this.audioGroupCount);
		packetHandler.setWaitForCodecTime(this.waitForCodecTime);
		packetHandler.setChunkDurationTarget(this.chunkDurationTarget);
		packetHandler.setChunkDurationTolerance(this.chunkDurationTolerance);
		// Registers this object as the writer, so the handler's chunk callbacks come back to
		// startChunk, addToChunk and endChunk.
		packetHandler.setChunkWriter(this);
		packetHandler.setDebugAACTimecodes(this.debugAACTimecodes);
		packetHandler.setMaxSaveHolderSize(this.maxSaveHolderSize);
		
		tsPacketizer.setForceH264BaselineProfile(this.forceH264BaselineProfile);

		String ctx = getContextStr();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info("LiveStreamPacketizerCupertino.init["+ctx+"]: chunkDurationTarget: "+this.chunkDurationTarget);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info("LiveStreamPacketizerCupertino.init["+ctx+"]: chunkDurationTolerance: "+this.chunkDurationTolerance);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info("LiveStreamPacketizerCupertino.init["+ctx+"]: audioGroupCount: "+this.audioGroupCount);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info("LiveStreamPacketizerCupertino.init["+ctx+"]: playlistChunkCount:"+this.playlistChunkCount);
		if (this.forceH264BaselineProfile)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info("LiveStreamPacketizerCupertino.init["+ctx+"]: Forcing H.264 profile to Baseline");				
		}
		
		// With a base URL, the key comes from the HTTP streamer context and its URL is built here;
		// for example, base "keys" gives "keys/app/instance/stream/key.m3u8key" once the slash is
		// added. Without a base URL, the application's listener supplies the encryption info.
		if (this.cupertinoEncryptionBaseURL != null)
		{
//			Option to encrypt the stream with internal encryption and key hosting
			byte[] secretKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName); 
			// With no key returned, encInfo stays null and chunks are written unencrypted.
			if (secretKey != null)
			{
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, streamName, secretKey);
				
	  			String baseUrl = this.cupertinoEncryptionBaseURL;
	  			if (!baseUrl.endsWith("/"))
	  				baseUrl += "/";
	  			baseUrl += appInstance.getApplication().getName()+"/"+appInstance.getName()+"/"+streamName+"/key.m3u8key";
	  			
	  			this.encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(secretKey), secretKey, baseUrl);
	  			this.encInfo.setInternal(true);
			}
		}
		else
		{
//			Use application listener to get encryption information
			this.encInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
		}

		// A repeater key is derived only when a shared secret is set; it then travels with every
		// chunk and repeater item.
		if (this.encInfo != null)
		{
			byte[] repeaterKey = null;
			
			if (this.cupertinoEncryptionLiveRepeaterSharedSecret != null)
			{
				repeaterKey = CupertinoEncInfo.encryptionKeyToRepeaterKey(this.encInfo.getEncKeyBytes(),this.cupertinoEncryptionLiveRepeaterSharedSecret);
			}
			
			if (repeaterKey != null)
			{
				this.encInfo.setEncRepeaterBytes(repeaterKey);
			}
			
			if (this.encInfo.getEncKey() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info("LiveStreamPacketizerCupertino.init["+ctx+"]: Encrypt Cupertino stream: key: *"+this.encInfo.getEncKey().substring(28));

			if (this.encInfo.getEncUrl() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info("LiveStreamPacketizerCupertino.init["+ctx+"]: Encrypt Cupertino stream: url: "+this.encInfo.getEncUrl());
		}
	}
	
	/**
	 * Returns null when the stream is not encrypted.
	 */
	public byte[] getEncryptionKeyBytes()
	{
		return (this.encInfo == null) ? null : this.encInfo.getEncKeyBytes(); 
	}

	public String getEncryptionURL()
	{
		return (this.encInfo == null) ? null : this.encInfo.getEncUrl(); 
	}

	public CupertinoEncInfo getEncryptionInfo()
	{
		return this.encInfo; 
	}

	public void internalStartStream(IMediaStream stream)
	{
		this.packetHandler.startStream(stream);
	}

	public void internalResetStream(IMediaStream stream)
	{
		this.packetHandler.resetStream(stream);
	}

	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		// Records activity time before the handler may call back into the chunk methods.
		touch(System.currentTimeMillis());
		
		this.packetHandler.handlePacket(stream, packet);
	}
	
	/**
	 * Each chunk gets a new id, a fresh encryptor seeded with that id, and in TS mode a leading
	 * header block. The header holder has type 18, so sortTS passes it straight to encryptTS ahead
	 * of any queued audio or video. Its second timecode is the millisecond value times 90, the 90
	 * kHz clock; 1000 ms gives 90000. The encryptor must exist before that held block is flushed,
	 * which happens when the next block arrives.
	 */
	public void startChunk(int streamMode, int videoCodec, int audioCodec, long timecode)
	{
		this.nextChunkId++;
		
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		String encUrl = "";
		byte[] repeaterKey = null;
		if (this.encInfo != null)
		{
			encUrl = this.encInfo.getEncUrl();
			repeaterKey = this.encInfo.getEncRepeaterBytes();
		}

		startChunkTS(this.nextChunkId, false, streamMode, videoCodec, audioCodec, timecode, encUrl, repeaterKey);

		if (this.encInfo != null)
		{
			this.encryptor = new CupertinoEncryptor();
			this.encryptor.init(this.encInfo, this.nextChunkId);
		}
		
		if (streamMode == STREAMMODE_TS)
		{
			byte[] ptsPack = this.tsPacketizer.getTSHeader(7, 10);
			sortTS(new CupertinoTSHolder(18, -1, ptsPack, 0, ptsPack.length, timecode, timecode*90), false);
		}		
	}
	
	/**
	 * The queues and the held block are flushed before endChunkTS clears pendingChunk; in the
	 * other order the flushed blocks would be dropped. Only then is the encryptor closed.
	 */
	public void endChunk(long pts)
	{
		sortTS(null, true);
		
		endChunkTS(pts);
		
		if (this.encryptor != null)
			this.encryptor.close();
		this.encryptor = null;
	}
	
	/**
	 * Audio (8) and video (9) holders are queued; other types go straight on. Normally blocks are
	 * emitted only while both queues are non-empty, taking the smaller head timecode, with ties
	 * going to audio. Example: audio [100, 123] and video [110] emit 100, then 110, then stop, and
	 * 123 waits. With allPendingInSaveHolder both queues are drained. Until both codecs are known,
	 * holders are not queued.
	 */
	public void sortTS(CupertinoTSHolder holder, boolean allPendingInSaveHolder)
	{
		if (this.videoCodec != -1 && this.audioCodec != -1)
		{
			if (holder != null)
			{
				switch (holder.getType())
				{
					case 8:
						this.audioTSs.add(holder);
						break;
					case 9:
						this.videoTSs.add(holder);
						break;
					default:
						encryptTS(holder);
						break;
				}
			}
			
			boolean doOut = false;
			if (allPendingInSaveHolder)
				doOut = ((this.audioTSs.size() > 0) || (this.videoTSs.size() > 0));
			else
				doOut = ((this.audioTSs.size() > 0) && (this.videoTSs.size() > 0));
			
			while(doOut)
			{
				long a = this.audioTSs.size() > 0 ? this.audioTSs.get(0).getTimecode() : Long.MAX_VALUE;
				long v = this.videoTSs.size() > 0 ? this.videoTSs.get(0).getTimecode() : Long.MAX_VALUE;
				if (v < a)
					encryptTS(this.videoTSs.remove(0));
				else
					encryptTS(this.audioTSs.remove(0));
				
				if (allPendingInSaveHolder)
					doOut = ((this.audioTSs.size() > 0) || (this.videoTSs.size() > 0));
				else
					doOut = ((this.audioTSs.size() > 0) && (this.videoTSs.size() > 0));
			}
		}
		else if (holder != null)
			encryptTS(holder);
			
		// Passing null pushes out the held block as the chunk's last one.
		if (allPendingInSaveHolder)
			encryptTS(null);
	}
	
	/**
	 * Each call emits the previously held block and holds the new one. The encryptor's last flag
	 * is true only when holder is null, which sortTS passes at chunk end. An encrypted block
	 * replaces the original at offset 0 with its own length.
	 */
	public void encryptTS(CupertinoTSHolder holder)
	{
		if (this.pendingTS != null)
		{
			if (this.encryptor != null)
			{
				byte[] block = this.pendingTS.getBlock();
				int offset = this.pendingTS.getOffset();
				int len = this.pendingTS.getLen();

				byte[] eBlock = this.encryptor.encryptChunk(block, offset, len, holder == null);
				// A null result sends nothing of the block, never its unencrypted bytes.
				if (eBlock == null)
					eBlock = new byte[0];
				this.pendingTS.setBlock(eBlock);
				this.pendingTS.setOffset(0);
				this.pendingTS.setLen(eBlock.length);
			}
			addToChunkTS(this.pendingTS);
			this.pendingTS = null;
		}
		this.pendingTS = holder;
	}

	
	/**
	 * An audio holder carries a group of packets that becomes one block. A video codec config
	 * packet is only fed to the TS packetizer and produces no block. A null conversion result adds
	 * nothing.
	 */
	public void addToChunk(CupertinoPacketHolder holder)
	{
		CupertinoTSHolder tsHolder = null;
		if (holder.getType() == 8)
		{
			byte[] ts = null;
			if (this.streamMode == STREAMMODE_MP3)
				ts = this.tsPacketizer.audioPacketsToMP3(holder.getHolders());
			else
				ts = this.tsPacketizer.audioPacketsToTS(holder.getHolders());
			if (ts != null)
				tsHolder = new CupertinoTSHolder(8, holder.getCodec(), ts, 0, ts.length, holder.getTimecode(), holder.getTimecode90());
		}
		else if (holder.getType() == 9)
		{
			if (holder.isCodecConfig())
			{
				this.tsPacketizer.videoCodecConfigIngest(holder.getPacket());
			}
			else
			{
				byte[] ts = this.tsPacketizer.videoPacketToTS(holder);
				if (ts != null)
				{
					tsHolder = new CupertinoTSHolder(9, holder.getCodec(), ts, 0, ts.length, holder.getTimecode(), holder.getTimecode90());
					tsHolder.setKey(holder.isKey());
				}
			}
		}
		if (tsHolder != null)
			sortTS(tsHolder, false);
	}
	
	/**
	 * Besides startChunk, this can be called with forRepeaterOnly; the first such call may recover
	 * the encryption key from the repeater key and update encInfo. The flag is set even when no
	 * conversion happens, so it is tried only once. A start item is recorded for readers of the
	 * repeater list.
	 */
	public void startChunkTS(int chunkId, boolean forRepeaterOnly, int streamMode, int videoCodec, int audioCodec, long timecode, String encUrl, byte[] encRepeaterBytes)
	{
		touch(System.currentTimeMillis());
		
		if (forRepeaterOnly && !this.encInfoRepeaterSet)
		{			
			if ((encRepeaterBytes != null) && (this.cupertinoEncryptionLiveRepeaterSharedSecret != null) && (this.encInfo != null))
			{
				byte[] encKeyBytes = CupertinoEncInfo.repeaterKeyToEncryptionKey(encRepeaterBytes,this.cupertinoEncryptionLiveRepeaterSharedSecret);
				if (encKeyBytes != null)
				{
					this.encInfo.setEncKeyBytes(encKeyBytes);
					this.encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
					this.encInfo.setEncRepeaterBytes(encRepeaterBytes);
				}
			}
			this.encInfoRepeaterSet = true;
		}
		
		this.pendingChunk = new LiveStreamPacketizerCupertinoChunk(chunkId);
		this.pendingChunk.setStartTimecode(timecode);
		this.pendingChunk.setCacheable(this.allowCaching);
		this.pendingChunk.setEncUrl(encUrl);
		this.pendingChunk.setEncRepeaterBytes(encRepeaterBytes);
		
		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(this.repeaterSeq++, chunkId, streamMode, videoCodec, audioCodec, encUrl, timecode, encRepeaterBytes);
		synchronized(this.lock)
		{
			this.repeaterItems.add(repeaterHolder);
		}
	}
	
	/**
	 * The duration is the end timecode minus the start timecode; start 20000 and end 30010 give
	 * 10010 ms, listed as 10 seconds. Storing, trimming and rebuilding the playlist share one lock
	 * hold, so readers never see the new chunk without its playlist.
	 */
	public void endChunkTS(long timecode)
	{
		touch(System.currentTimeMillis());
		
		if (this.pendingChunk == null)
			return;
		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(this.repeaterSeq++, this.pendingChunk.getChunkIndex(), timecode);
		synchronized(this.lock)
		{
			this.repeaterItems.add(repeaterHolder);
		}
		
		long duration = timecode - this.pendingChunk.getStartTimecode();
		this.pendingChunk.setDuration(duration);

		// Logs only the first ten chunks.
		if (this.pendingChunk.getChunkIndex() <= 10)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info("LiveStreamPacketizerCupertino.endChunkTS["+getContextStr()+"]: Add chunk: id:"+this.pendingChunk.getChunkIndex()+" a/v/k:"+this.pendingChunk.getAudioCount()+"/"+this.pendingChunk.getVideoCount()+"/"+this.pendingChunk.getVideoKeyCount()+" duration:"+duration);
		
		synchronized(this.lock)
		{
			this.chunks.put(Integer.valueOf(this.pendingChunk.getChunkIndex()), this.pendingChunk);
			
			trim(this.pendingChunk.getChunkIndex());
			updatePlaylistStr();
		}
		
		this.pendingChunk = null;
	}
	
	/**
	 * Only types 8 and 9 update the counters; header blocks add their bytes without being counted.
	 */
	public void addToChunkTS(CupertinoTSHolder tsHolder)
	{
		touch(System.currentTimeMillis());

		
		if (this.pendingChunk == null)
			return;
		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(this.repeaterSeq++, this.pendingChunk.getChunkIndex(), tsHolder);
		synchronized(this.lock)
		{
			this.repeaterItems.add(repeaterHolder);
		}
		
		byte[] ts = tsHolder.getBlock();
		switch(tsHolder.getType())
		{
			case 8:
				this.pendingChunk.incAudioCount();
				break;
			case 9:
				this.pendingChunk.incVideoCount();
				if (tsHolder.isKey())
					this.pendingChunk.incVideoKeyCount();
				break;
		}

		this.pendingChunk.addBlock(ts, tsHolder.getOffset(), tsHolder.getLen());
	}
	
	/**
	 * Returns -1 while the list is empty.
	 */
	public long getRepeaterLastSeqence()
	{
		long lastSeq = -1;
		synchronized(this.lock)
		{
			int cnt = this.repeaterItems.size();
			if (cnt > 0)
				lastSeq = this.repeaterItems.get(cnt-1).getSequence();
		}
		return lastSeq;
	}

	/**
	 * A negative sequence returns every item. Otherwise the start index is the given sequence
	 * minus the first item's sequence; this works because items are appended in sequence order and
	 * removed only from the front. With first 40 and given 45, copying starts at index 5, the item
	 * with sequence 45 itself. If the given sequence was already trimmed, the index is negative
	 * and nothing is added.
	 */
	public void getRepeaterItems(List<CupertinoRepeaterHolder> returnList, long lastReturnedSequence)
	{
		synchronized(this.lock)
		{
			if (lastReturnedSequence < 0)
				returnList.addAll(this.repeaterItems);
			else
			{
				int sz = this.repeaterItems.size();
				if (sz > 0)
				{
					CupertinoRepeaterHolder holder = this.repeaterItems.get(0);
					int pos = (int)(lastReturnedSequence - holder.getSequence());
					if (pos >= 0)
						for(int i=pos; i<sz; i++)
							returnList.add(this.repeaterItems.get(i));
				}
			}
		}
	}

	/**
	 * Runs under the lock from endChunkTS.
	 */
	private void trim(int addedChunkId)
	{
		while (this.chunks.size() > this.maxChunkCount)
		{
			Integer firstKey = this.chunks.firstKey();
			this.chunks.remove(firstKey);
		}
		int sz = this.repeaterItems.size();
		while (sz > 0)
		{
			CupertinoRepeaterHolder holder = this.repeaterItems.get(0);
			if (holder.getChunkId() < (addedChunkId-this.repeaterChunkCount))
			{
				this.repeaterItems.remove(0);
				sz--;
			}
			else
				break;
		}

	}

	/**
	 * Returns null when the filename gives a negative index or names a chunk no longer kept; a
	 * parse exception is logged and also yields null.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunkByFilename(String fileName)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;
		try
		{
			int chunkId = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(fileName);
			if (chunkId >= 0)
				synchronized(this.lock)
				{
					chunk = this.chunks.get(Integer.valueOf(chunkId));
				}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error("LiveStreamPacketizerCupertino.getChunkByFilename: "+e.toString());
		}
		return chunk;
	}
	
	public String getPlaylistStr()
	{
		return this.playListStr.get();
	}
	
	/**
	 * Rounds half up and never returns less than 1: 10499 gives 10, 10500 gives 11, 300 gives 1.
	 */
	private int millisToSecondsDuration(long ms)
	{
		int x = (int)Math.round(ms / 1000.0D);
		if (x <= 0) {
			x = 1;
		}
		return x;
	}
	
	public boolean isEmptyPlaylist()
	{
		return this.playListStr.get().equals("#EXTM3U\n#EXT-X-ENDLIST");
	}


	class FlushResults
	{
		int lastVideoIndex = -1;

		int lastAudioIndex = -1;
	}
	
	/**
	 * Runs under the lock. Lists the newest playlistChunkCount chunks: with 10 chunks and a count
	 * of 3, trimPos is 7, so the chunks at the first index plus 7 to 9 are listed. The lookups
	 * assume the chunk ids in the map are consecutive. A key line is written only when a chunk's
	 * key URL differs from the last one written, so a constant URL gives one line. The braces stay
	 * as literal placeholders in the stored text.
	 */
	private void updatePlaylistStr()
	{
		StringBuffer playListBuff = new StringBuffer();
		playListBuff.append("#EXTM3U\n#EXT-X-ENDLIST");
		try
		{
			int cnt = this.chunks.size();
			if (cnt > 0)
			{
				int trimPos = cnt - this.playlistChunkCount;
				if (trimPos < 0)
					trimPos = 0;
				
				LiveStreamPacketizerCupertinoChunk firstChunk = null;
				LiveStreamPacketizerCupertinoChunk lastChunk = null;
				
				// Removes the default ended text once there is at least one chunk to list.
				playListBuff.setLength(0);
				
				int startOffset = this.chunks.get(this.chunks.firstKey()).getChunkIndex();
				firstChunk = this.chunks.get(new Integer(startOffset+trimPos));
				
				playListBuff.append("#EXTM3U\n");
				playListBuff.append("#EXT-X-ALLOW-CACHE:"+(this.allowCaching ? "YES" : "NO")+"\n");
				playListBuff.append("#EXT-X-TARGETDURATION:"+millisToSecondsDuration(this.chunkDurationTarget)+"\n");
    			// The media sequence is the index of the first listed chunk, so it advances by one
    			// per new chunk once the list is full.
    			playListBuff.append("#EXT-X-MEDIA-SEQUENCE:"+firstChunk.getChunkIndex()+"\n");
    			
    			String lastEncUrl = "";
    			for(int i=trimPos; i<cnt; i++)
    			{
    				lastChunk = this.chunks.get(new Integer(startOffset+i));
    				
    				String encUrl = lastChunk.getEncUrl();
    				if ((encUrl != null) && (encUrl.length() > 0) && (!lastEncUrl.equalsIgnoreCase(encUrl)))
    				{
        				String keyInfo = "#EXT-X-KEY:METHOD={encmethod},URI=\"{enckeyurl}\"";
        				keyInfo = keyInfo.replace("{encmethod}", "AES-128");
        				
        				// Uses "&" when the key URL already has a query string, so appending the
        				// query placeholder keeps the URL well formed.
        				String urlPostfixSeparator = "?";
        				if (encUrl.indexOf("?") >= 0)
        					urlPostfixSeparator = "&";
        				
        				keyInfo = keyInfo.replace("{enckeyurl}", encUrl+urlPostfixSeparator+"{query}");
        				
        				playListBuff.append(keyInfo+"\n");
        				
        				lastEncUrl = encUrl;
    				}
    				
    				playListBuff.append("#EXTINF:"+millisToSecondsDuration(lastChunk.getDuration())+","+this.titleStr+"\n");
    				playListBuff.append("http://{domain}/{application}/{appInstance}/{stream}/{filename}?{query}".replace("{filename}", "media_{index}.ts".replace("{index}", lastChunk.getChunkIndex()+""))+"\n");
    			}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error("LiveStreamPacketizerCupertino.updatePlaylistStr: "+e.toString());
			e.printStackTrace();
		}
		this.playListStr.set(playListBuff.toString());
	}
}
