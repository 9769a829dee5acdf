/*
 * Buffers a live stream's audio and video packets one chunk at a time, then turns each finished
 * chunk into fragmented MP4 segments: a combined audio-and-video fragment, an audio-only fragment
 * and a video-only fragment, each with a matching initialization segment, with optional CENC
 * encryption. A chunk runs through startChunk, then addToChunk for each packet, then endChunk,
 * which calls createChunkM4S and moves chunkId forward. Raw packets go to packetHandler, which
 * init sets up with this object as its chunk writer. Finished audio and video chunks go into
 * chunkSets[0], where the get*Chunk, get*Init and indexStream methods read them. Every state
 * change is also added as an MPEGDashRepeaterHolder to repeaterItems, a log with sequence numbers
 * that readers page through and that is trimmed as chunks age; shared state is guarded by lock,
 * which init replaces with the packetizer's lock.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.cenc.CencEncryptorFactory;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.cenc.ICencDRMInfo;
import com.lanteza.wms.drm.cenc.ICencEncryptor;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerPendingFragment;
import com.lanteza.wms.httpstreamer.model.ILiveStreamPacketizerChunkWriter;
import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHandler;
import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHolder;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashIndexItemH264;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashLiveIndexItem;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndexItem;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashSampleAuxiliaryData;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265CodecConfigParts;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.media.mp4.fragment.MP4MediaPacket;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.List;

/**
 * Segments are produced on the packet path and read by other callers at the same time, so almost
 * every accessor synchronizes on lock. Settings that only init writes, such as chunkDurationTarget
 * and playlistChunkCount, are read without it.
 */
public class MPEGDashWriterHandler implements ILiveStreamPacketizerChunkWriter
{
	
	@SuppressWarnings("unused")
	protected IApplicationInstance appInstance = null;
	
	// defaults
	public static final int BITRATE_DEFAULT_AUDIO = 96000;
	public static final int BITRATE_DEFAULT_VIDEO = 500000;

	protected static final int VIDEOTRACKID = 2; 
	protected static final int AUDIOTRACKID = 1;
	
	/**
	 * The owning packetizer supplies the lock, the properties, the context string used in log
	 * lines and, per chunk, the CENC info. init must set it before getContextStr, startChunk or
	 * createChunkM4S is called.
	 */
	protected LiveStreamPacketizerMPEGDash liveStreamPacketizer = null;
	
	
	protected MediaCodecInfoAudio codecInfoAudio = null;
	protected MediaCodecInfoVideo codecInfoVideo = null;
	/**
	 * Created when the object is built, so the null checks in handlePacket and startStream pass
	 * unless a subclass clears the field.
	 */
	protected LiveStreamPacketizerPacketHandler packetHandler = new LiveStreamPacketizerPacketHandler();

	protected IMediaStream stream = null;
	/**
	 * init replaces this value with the given stream name, and startStream replaces it again with
	 * the stream's own name.
	 */
	protected String streamName = Base64.endsWith(39 * 13, "");
	/**
	 * Only a stand-alone monitor until init takes the packetizer's lock. Chunk sets created after
	 * that are given the same object, so locking here and inside a chunk set uses one monitor.
	 */
	protected Object lock = new Object();	

	// chunk
	protected long startTimecode = -1;
	/**
	 * Codec IDs of the chunk in progress, set by startChunk. endChunk writes segments only when at
	 * least one of them passes isVideoCodecId or isAudioCodecId.
	 */
	protected int audioCodecId = -1;
	protected int videoCodecId = -1;

	/**
	 * These lists hold only the current chunk's packets that are not codec configuration.
	 * startChunk, endChunk and doReset clear them, and getSortedPackets empties them when it
	 * merges them.
	 */
	protected List<LiveStreamPacketizerPacketHolder> audioPackets = new ArrayList<LiveStreamPacketizerPacketHolder>();
	protected List<LiveStreamPacketizerPacketHolder> videoPackets = new ArrayList<LiveStreamPacketizerPacketHolder>();
	
	/**
	 * Starts at 1 and goes up once per endChunk. It is the key under which chunks are stored, the
	 * MP4 fragment sequence number, and the chunk ID in every repeater holder.
	 */
	protected long chunkId = 1;
	/**
	 * Four slots addressed through toChunkSetIndex. This class only ever creates slot 0, so
	 * getters that map to any other slot find null.
	 */
	protected MPEGDashChunkSet chunkSets[] = new MPEGDashChunkSet[4];
	
	/**
	 * Passed to chunkSet.trim after each chunk is stored, so it bounds how many chunks the set
	 * keeps.
	 */
	private int trimCount = 5;
	/**
	 * Chunk log lines are written only for chunk IDs up to this value. A value of zero or below
	 * logs every chunk.
	 */
	private int maxLoggedChunkId = 10;
	private boolean logDetails = false;
	private boolean logIndexItems = false;
	
	/**
	 * The largest number of chunks per track that indexStream lists, counted back from the newest.
	 */
	private int playlistChunkCount = 5;
	/**
	 * A repeater item is dropped once its chunk ID falls more than this many chunks behind the
	 * chunk being closed.
	 */
	private int retainChunkCount = 5;
	/**
	 * -1 means not yet measured. createChunkM4S sets each bitrate once, from the first chunk with
	 * a positive duration, and the getters report 0 until then.
	 */
	private long bitrateAudio = -1;
	private long bitrateVideo = -1;
	/**
	 * Milliseconds per second, used to turn stopTimecode from milliseconds into video timescale
	 * ticks.
	 */
	private int timecodeScale = 1000;
	/**
	 * Stays -1 until the first chunk that has video and a positive duration gives a measurement.
	 */
	private double frameRate = -1.0;
	/**
	 * Handed to packetHandler in init. Inside this class it is reported only through
	 * getChunkDurationTarget.
	 */
	private int chunkDurationTarget = 10000;
	
	/**
	 * endChunk rebuilds encryptor from encInfo whenever encInfo is valid. createChunkM4S encrypts
	 * only when both are present and encInfo is valid.
	 */
	private CencInfo encInfo = null;
	private ICencEncryptor encryptor = null;
	/**
	 * The last key ID that was logged, so startChunk logs only when the KID changes.
	 */
	private String lastKid = null;
	
	/**
	 * The number the next holder will get. Holders are built with the current value and the
	 * counter then goes up by one, so neighbouring holders get consecutive numbers.
	 */
	private long repeaterSequence = 0;
	/**
	 * Kept in ascending sequence order. New holders are added at the end and trimRepeaterItems
	 * removes old ones from the front.
	 */
	private List<MPEGDashRepeaterHolder> repeaterItems = new ArrayList<MPEGDashRepeaterHolder>();
	/**
	 * The largest size the list has reached after a trim.
	 */
	private int repeaterItemsMax = 0;
	/**
	 * In startChunk this secret and the origin repeater context turn the repeater bytes carried by
	 * the CENC info into an encryption key.
	 */
	private String repeaterEncryptionSharedSecret = null;
	protected String originRepeaterContext = null;
	
	protected static final Class<MPEGDashWriterHandler> CLASS = MPEGDashWriterHandler.class;
	protected static final String CLASSNAME = "";
	
	/**
	 * Delegates to the packetizer, so it fails until init has set liveStreamPacketizer.
	 */
	protected String getContextStr()
	{
		return liveStreamPacketizer.getContextStr();
	}
	
	/**
	 * A negative (not yet measured) value is reported as 0.
	 */
	public long getBitrateAudio()
	{
		synchronized(lock)
		{
			return (bitrateAudio >= 0 ? bitrateAudio : 0);
		}
	}
	
	public long getBitrateVideo()
	{
		synchronized(lock)
		{
			return (bitrateVideo >= 0 ? bitrateVideo : 0);
		}
	}

	/**
	 * Sums the two getters, so an unmeasured track counts as 0. Taking lock again inside the
	 * getters is allowed because Java monitors are reentrant.
	 */
	public long getBitrate()
	{
		synchronized(lock)
		{
			return getBitrateAudio() + getBitrateVideo();
		}
	}
	
	/**
	 * Replaces whatever set was in the slot, dropping any chunks it held, and gives the new set
	 * the current lock. Only type 0 gets mime types; any other type is returned with the set's own
	 * defaults.
	 */
	private final MPEGDashChunkSet createChunkSet(int type)
	{
		chunkSets[type] = new MPEGDashChunkSet();
		chunkSets[type].setLock(lock);

		switch(type)
		{
			case 0:
			{
				chunkSets[type].setAudioMimeType(Base64.endsWith(63 - -51, ""));
				chunkSets[type].setVideoMimeType(JSON.copyValueOf("", 51 * 53));
				chunkSets[type].setMediaMimeType(JSON.copyValueOf("",-50 - 58));
				break;
			}
			default:
			{
				break;
			}
		}
		
		return chunkSets[type];
	}
	
	/**
	 * Drops all buffered packets and stored segments and restarts chunk numbering at 1 with an
	 * empty chunk set 0. repeaterItems and repeaterSequence are left alone, so sequence numbers
	 * keep rising across a reset.
	 */
	protected void doReset()
	{
		synchronized(lock)
		{
			startTimecode = -1;
			audioPackets.clear();
			videoPackets.clear();

			chunkId = 1;
			
			createChunkSet(0);
		}
	}

	/**
	 * Must be called before any other method. The lock is taken from the packetizer first, so the
	 * chunk set created at the end shares it.
	 */
	public void init(LiveStreamPacketizerMPEGDash liveStreamPacketizer, String streamName, CencInfo encInfo)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
		lock = liveStreamPacketizer.getLock();
		
		// Each setting is read from the packetizer's properties, with the field's current value
		// given as the second argument next to the key.
		trimCount = liveStreamPacketizer.props.getPropertyInt(Base64.endsWith(919 / 212, ""), trimCount);
		
		playlistChunkCount = liveStreamPacketizer.props.getPropertyInt(Base64.endsWith(40 - -53, ""), playlistChunkCount);
		retainChunkCount = liveStreamPacketizer.props.getPropertyInt(Base64.endsWith(1416 / 241, ""), retainChunkCount);
		chunkDurationTarget = liveStreamPacketizer.props.getPropertyInt(JSON.copyValueOf("", 114 + 87), chunkDurationTarget);
		maxLoggedChunkId = liveStreamPacketizer.props.getPropertyInt(JSON.copyValueOf("", 34 - -4), maxLoggedChunkId);
		
		maxLoggedChunkId = liveStreamPacketizer.props.getPropertyInt(Base64.endsWith(17 + 52, ""), maxLoggedChunkId);
		logDetails = liveStreamPacketizer.props.getPropertyBoolean(JSON.copyValueOf("", 682 / 166), logDetails);
		logIndexItems = liveStreamPacketizer.props.getPropertyBoolean(Base64.endsWith(504 / 154, ""), logIndexItems);
		
		this.repeaterEncryptionSharedSecret = liveStreamPacketizer.liveRepeaterEncryptionSharedSecret;
		this.originRepeaterContext = liveStreamPacketizer.originRepeaterContext;

		this.encInfo = encInfo;
		
		this.appInstance = liveStreamPacketizer.getApplicationInstance();
		this.streamName= streamName;
		
		// Registers this object as the handler's chunk writer and passes on the sort time and the
		// chunk duration target before any packet is forwarded.
		packetHandler.setChunkWriter(this);
		packetHandler.setPacketSortTime(600);
		packetHandler.setChunkDurationTarget(chunkDurationTarget);
		
		// Done last so that chunk set 0 is created with the packetizer's lock rather than the
		// placeholder.
		createChunkSet(0);
	}
	
	/**
	 * Passes every packet on to packetHandler. No buffering happens in this method.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if(packetHandler != null)
			packetHandler.handlePacket(stream, packet);
	}

	/**
	 * Stores the stream and its name under the lock, then starts the handler outside the lock.
	 */
	public void startStream(IMediaStream stream)
	{
		synchronized(lock)
		{
			this.stream = stream;
			streamName = stream.getName();
		}
		
		if(packetHandler != null)
			packetHandler.startStream(stream);
	}
	
	/**
	 * Stores the new codec info, then logs the change as a repeater holder of type 6 that carries
	 * it, tagged with the current sequence and chunkId. chunkId and repeaterSequence are read here
	 * without the lock.
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		synchronized(lock)
		{
			this.codecInfoAudio = codecInfoAudio;
		}
		
		MPEGDashRepeaterHolder repeaterHolder = new MPEGDashRepeaterHolder(repeaterSequence,chunkId);
		repeaterHolder.setRepeaterType(6);
		repeaterHolder.setCodecInfoAudio(codecInfoAudio);
		addRepeaterHolder(repeaterHolder);
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		synchronized(lock)
		{
			return codecInfoAudio;
		}
	}
	
	
	/**
	 * Same as setCodecInfoAudio, but records a repeater holder of type 5 that carries the video
	 * codec info.
	 */
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		synchronized(lock)
		{
			this.codecInfoVideo = codecInfoVideo;
		}
		
		MPEGDashRepeaterHolder repeaterHolder = new MPEGDashRepeaterHolder(repeaterSequence,chunkId);
		repeaterHolder.setRepeaterType(5);
		repeaterHolder.setCodecInfoVideo(codecInfoVideo);
		addRepeaterHolder(repeaterHolder);
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		synchronized(lock)
		{
			return codecInfoVideo;
		}
	}

	public void setEncInfo(CencInfo encInfo)
	{
		synchronized(lock)
		{
			this.encInfo = encInfo;
		}
	}

	public CencInfo getEncInfo()
	{
		synchronized(lock)
		{
			return encInfo;
		}
	}

	/**
	 * All three methods answer true, so audio, video and data packets are all offered to this
	 * writer.
	 */
	public boolean isPacketizeAudio()
	{
		return true;
	}
	
	public boolean isPacketizeVideo()
	{
		return true;
	}
	
	public boolean isPacketizeData()
	{
		return true;
	}

	/**
	 * The holder was already built with the current repeaterSequence, so raising the counter here
	 * gives the next holder the next number. The increment happens before the lock is taken.
	 */
	private final void addRepeaterHolder(MPEGDashRepeaterHolder repeaterHolder)
	{
		repeaterSequence++;
		
		synchronized(lock)
		{
			repeaterItems.add(repeaterHolder);
		}		
	}
	
	/**
	 * Returns the sequence of the newest holder, or -1 when the list is empty. A reader can
	 * compare it with the last sequence it has seen to tell whether new items exist.
	 */
	public long getRepeaterLastSeqence()
	{
		long lastSequence = -1;
		
		synchronized(lock)
		{
			int sequenceCount = repeaterItems.size();
			if (sequenceCount > 0)
			{
				MPEGDashRepeaterHolder repeaterHolderLast = repeaterItems.get(sequenceCount-1);
				lastSequence = repeaterHolderLast.getSequence();
			}
		}
		
		return lastSequence;
	}
	
	// a negative sequence returns all items
	public void getRepeaterItemsMPEGDash(List<MPEGDashRepeaterHolder> repeaterHolderList, long sequence)
	{
		synchronized(lock)
		{
			if (sequence < 0)
			{
				repeaterHolderList.addAll(repeaterItems);
			}
			else
			{
				int sequenceCount = repeaterItems.size();
				if (sequenceCount > 0)
				{
					MPEGDashRepeaterHolder repeaterHolderFirst = repeaterItems.get(0);
					// Holders sit in the list in consecutive sequence order, so the requested
					// sequence minus the first item's sequence is a list index. For example, with
					// the first item at 40, a request for 42 copies from index 2 to the end. A
					// request older than the first item gives a negative offset and copies
					// nothing; one past the newest item copies nothing too.
					int sequenceOffset = (int)(sequence - repeaterHolderFirst.getSequence());
					if (sequenceOffset >= 0)
					{
						for(int i = sequenceOffset; i < sequenceCount; i++)
						{
							repeaterHolderList.add(repeaterItems.get(i));
						}
					}
				}
			}
		}
	}
	
	/**
	 * The caller must hold lock (endChunk does). Items are removed from the front until the first
	 * one that is kept, so only a leading run goes. For example, when closing chunk 12 with
	 * retainChunkCount 5, front items with chunk ID 6 or lower are removed.
	 */
	private final void trimRepeaterItems(long curChunkId)
	{
		int repeaterItemCount = repeaterItems.size();
		for(int i = repeaterItemCount; i > 0; i--)
		{
			MPEGDashRepeaterHolder repeaterHolder = repeaterItems.get(0);
			if (repeaterHolder.getChunkId() < (curChunkId - this.retainChunkCount))
			{
				repeaterItems.remove(0);
			}
			else
			{
				break;
			}
		}
		
		if (repeaterItems.size() > repeaterItemsMax)
			repeaterItemsMax = repeaterItems.size();
	}
	
	/**
	 * Only adds a marker holder with the current sequence and chunk ID. Buffers, chunkId and chunk
	 * sets are left untouched.
	 */
	public void resetStream()
	{
		MPEGDashRepeaterHolder repeaterHolder = new MPEGDashRepeaterHolder(repeaterSequence,chunkId);
		addRepeaterHolder(repeaterHolder);
	}

	/**
	 * Opens a new chunk: clears both packet buffers and records the codecs and start time. When
	 * CENC info is passed in, it is adopted and, if it carries repeater bytes, its key is derived
	 * from them. Otherwise the packetizer is asked for the info that applies to this chunkId. A
	 * repeater holder then records all start parameters together with the resulting encInfo.
	 */
	public void startChunk(int type, int videoCodecId, int audioCodecId, long startTimecode, String originRepeaterContext, CencInfo encInfo)
	{		
		byte[] repeaterBytes;
		String kid;
		
		synchronized(lock)
		{
			this.startTimecode = startTimecode;
			this.audioPackets.clear();
			this.videoPackets.clear();

			this.audioCodecId = audioCodecId;
			this.videoCodecId = videoCodecId;
		
			if (encInfo != null)
			{
				this.encInfo = encInfo;
				
				repeaterBytes = this.encInfo.getEncRepeaterBytes();
				if (repeaterBytes != null)
				{
					// The key bytes in encInfo are replaced only when the derivation returns a
					// key, so a failed derivation keeps any key already there.
					byte[] encKey = LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(repeaterBytes,this.repeaterEncryptionSharedSecret,originRepeaterContext);
					if (encKey != null)
					{
						this.encInfo.setEncKeyBytes(encKey);
					}
				}
				
				kid = encInfo.getKID();
				// equals is called on the KID itself, so the supplied CENC info must return a
				// non-null KID here.
				if (!kid.equals(lastKid))
				{
					WMSLoggerFactory.getLogger(MPEGDashWriterHandler.class).info(JSON.copyValueOf("",53 - 18) + this.getContextStr() + Base64.endsWith(-3 - 41, "") + this.chunkId + JSON.copyValueOf("",-7 - 23) + kid);
					lastKid = kid;
				}
			}
			else
			{
				this.encInfo = liveStreamPacketizer.updateCencInfo(chunkId);
			}
			
			// The parameter is replaced so that the repeater holder below always carries a
			// context: the caller's if one was given, otherwise the one copied from the packetizer
			// in init.
			if (originRepeaterContext == null)
			{
				originRepeaterContext = this.originRepeaterContext;
			}
		}
		
		MPEGDashRepeaterHolder repeaterHolder = new MPEGDashRepeaterHolder(repeaterSequence,chunkId,type,videoCodecId,audioCodecId,startTimecode,originRepeaterContext,this.encInfo);
		addRepeaterHolder(repeaterHolder);
	}
	

	/**
	 * Type 8 packets are treated as audio and type 9 as video, and codec configuration packets are
	 * neither buffered nor logged. Packets of any other type are not buffered but are still logged
	 * as a repeater holder, because isCodecConfig stays false for them.
	 */
	public void addToChunk(LiveStreamPacketizerPacketHolder packetHolder)
	{
		boolean isCodecConfig = false;
		int type = packetHolder.getType();
		AMFPacket packet = packetHolder.getPacket();
		
		synchronized(lock)
		{
			switch(type)
			{
				case 8 : 
				{
					isCodecConfig = FLVUtils.isAudioCodecConfig(packet);
					if(!isCodecConfig)
					{
						audioPackets.add(packetHolder);
					}
					break;	
				}
				case 9 :
				{
					isCodecConfig = FLVUtils.isVideoCodecConfig(packet);
					if(!isCodecConfig)
					{
						videoPackets.add(packetHolder);
					}	
					break;
				}
				default:
				{
					break;
				}
			}			
		}
		
		if (!isCodecConfig)
		{
			MPEGDashRepeaterHolder repeaterHolder = new MPEGDashRepeaterHolder(repeaterSequence,chunkId,packetHolder);
			addRepeaterHolder(repeaterHolder);
		}
	}

	/**
	 * Merges the two lists by timecode into one new list and empties both as it goes. A side with
	 * no packets left counts as Long.MAX_VALUE, so the other side drains, and ties go to audio.
	 * For example, audio at 0 and 21 with video at 0 and 33 gives a0, v0, a21, v33.
	 */
	protected List<LiveStreamPacketizerPacketHolder> getSortedPackets()
	{
		List<LiveStreamPacketizerPacketHolder> sortedPackets = new ArrayList<LiveStreamPacketizerPacketHolder>();
		
		synchronized(lock)
		{
			int audioPacketsLen = audioPackets.size();
			int videoPacketsLen = videoPackets.size();

			while(audioPacketsLen != 0 || videoPacketsLen != 0)
			{
				long audioTimecode = Long.MAX_VALUE;
				long videoTimecode = Long.MAX_VALUE;

				if(audioPacketsLen > 0)
				{
					audioTimecode = audioPackets.get(0).getTimecode();
				}
				if(videoPacketsLen > 0)
				{
					videoTimecode = videoPackets.get(0).getTimecode();
				}
				
				LiveStreamPacketizerPacketHolder packetHolder = null;
				
				if(audioTimecode <= videoTimecode)
				{
					packetHolder = audioPackets.remove(0);
					audioPacketsLen--;
				}
				else 
				{
					packetHolder = videoPackets.remove(0);
					videoPacketsLen--;
				}
				sortedPackets.add(packetHolder);					

				if(audioPacketsLen == 0 && videoPacketsLen == 0)
					break;
			}			
		}
		
		return sortedPackets;
	}
		
	/**
	 * 7 and 12 are the two video codec IDs that createChunkM4S turns into H.264 and H.265 track
	 * configuration.
	 */
	private final boolean isVideoCodecId(int codecId)
	{
		if(codecId == 7 || codecId == 12)
			return true;
		return false;
	}
	
	/**
	 * 10 is the ID whose codec configuration createChunkM4S decodes as AAC. 2 and 1 are also
	 * accepted.
	 */
	private final boolean isAudioCodecId(int codecId)
	{
		if(codecId == 10 || codecId == 2 || codecId == 1)
			return true;
		return false;
	}

	
	public boolean isValidAudioCodec(int codecId)
	{
		return isAudioCodecId(codecId);
	}
	
	public boolean isValidVideoCodec(int codecId)
	{
		return isVideoCodecId(codecId);
	}
	
	/**
	 * Closes the current chunk. It builds the encryptor from encInfo, writes segments if a codec
	 * is valid, adds an end-of-chunk holder, trims the repeater log, moves chunkId forward and
	 * clears the buffers, in that order. If encInfo is not valid, the old encryptor is kept, but
	 * createChunkM4S then skips encryption anyway because it also checks encInfo.
	 */
	public void endChunk(long stopTimecode)
	{
		MPEGDashRepeaterHolder repeaterHolder;
		
		if (encInfo != null && encInfo.isValid())
		{
			encryptor = CencEncryptorFactory.createEncryptor(encInfo);
		}
		
		if(isVideoCodecId(videoCodecId) || isAudioCodecId(audioCodecId))
			createChunkM4S(startTimecode, stopTimecode);		
		
		// This holder is added directly under the lock rather than through addRepeaterHolder, so
		// the add, the trim and the chunkId increment happen as one step for readers.
		repeaterHolder = new MPEGDashRepeaterHolder(repeaterSequence,chunkId,stopTimecode);
		repeaterSequence++;
		
		synchronized(lock)
		{
			repeaterItems.add(repeaterHolder);
			
			// The trim uses the chunk ID being closed, before the increment below.
			trimRepeaterItems(chunkId);
			
			chunkId++;
			
			audioPackets.clear();
			videoPackets.clear();
		}			
	}

    /**
     * State for keeping AAC frames continuous, kept across chunks. aacTimecode is the start of the
     * last AAC frame in samples, aacSampleCount is the frame's sample count, and aacSampleRate is
     * -1 until the first AAC frame is seen.
     */
    private AACFrame aacFrame = null;
    private int aacSampleRate = -1;
    private long aacTimecode = -1;
    private int aacSampleCount = -1;
    
    /**
     * When true, the AAC timing checks are printed to standard output.
     */
    private boolean debugPrint = false;
    
    /**
     * Builds every segment for one chunk. It merges the buffered packets, converts each one into
     * an MP4 sample with a timecode in track timescale, and sets up one writer descriptor per
     * track. It then writes three fragments and three init segments from those descriptors and
     * stores the audio and video results in chunk set 0. endChunk calls it after building the
     * encryptor.
     */
    public void createChunkM4S(long startTimecode, long stopTimecode)
    {
    	AMFPacket packet;
    	byte avccBytes[] = null;
		H264CodecConfigParts parts = null;
		H264CodecConfigInfo h264InfoTmp = null;
		H265CodecConfigParts parts265 = null;
		H265CodecConfigInfo h265InfoTmp = null;
		
		// This empties audioPackets and videoPackets, so a second call for the same chunk would
		// find nothing.
		List<LiveStreamPacketizerPacketHolder> sortedPackets = getSortedPackets();
		
		MediaCodecInfoAudio loc_codecInfoAudio = null;
		MediaCodecInfoVideo loc_codecInfoVideo = null;
		
		long loc_chunkId = -1;
		
		// Takes one snapshot of the chunk ID and codec info, so a codec change arriving while the
		// segments are built does not affect this chunk.
		synchronized(lock)
		{	
			loc_chunkId = chunkId;
			loc_codecInfoAudio = codecInfoAudio;
			loc_codecInfoVideo = codecInfoVideo;
		}
		
		// The boxed chunk ID is the key under which the audio and video chunks are stored.
		Long key = new Long(loc_chunkId);
		
		boolean logcheck = false;
		if (maxLoggedChunkId <= 0 || loc_chunkId <= maxLoggedChunkId)
			logcheck = true;
			
		int count = sortedPackets.size();
		// An empty chunk stores nothing and only logs a warning when logging is on. chunkId still
		// goes up in endChunk.
		if(count <= 0)
		{
			if (logcheck)
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(814 / 254, "") + getContextStr() + Base64.endsWith(9 - 56, "") + loc_chunkId + JSON.copyValueOf("", 96 + 75));
			return;
		}

		// The first constructor argument uses the same codes the getters pass to toChunkSetIndex:
		// 0 for combined media, 1 for video, 2 for audio.
		MPEGDashDashChunk chunkM4S = new MPEGDashDashChunk(0, loc_chunkId);
		PacketFragmentList mediaWriterBufferList = chunkM4S.getFragments();

		MPEGDashDashChunk chunkM4SAudio = new MPEGDashDashChunk(2, loc_chunkId);
		PacketFragmentList audioWriterBufferList = chunkM4SAudio.getFragments();

		MPEGDashDashChunk chunkM4SVideo = new MPEGDashDashChunk(1, loc_chunkId);
		PacketFragmentList videoWriterBufferList = chunkM4SVideo.getFragments();
		
		PacketFragmentList mediaInitWriterBufferList = new MPEGDashDashChunk(0, loc_chunkId).getFragments();
		
		MPEGDashDashChunk chunkM4SAudioInit = new MPEGDashDashChunk(2, loc_chunkId);
		PacketFragmentList audioInitWriterBufferList = chunkM4SAudioInit.getFragments();
		
		MPEGDashDashChunk chunkM4SVideoInit = new MPEGDashDashChunk(1, loc_chunkId);
		PacketFragmentList videoInitWriterBufferList = chunkM4SVideoInit.getFragments();
		
		int type = -1;
		int size = -1;
		long absTimecode = -1;
		byte[] pktData = null;
		int frameType = -1;
		int timeOffset = -1;
		int dataOffset = -1;
		long lastVideoPktTimecode = -1;
		long videoFrameDuration = -1;
		long lastAudioPktTimecode = -1;
		long audioFrameDuration = -1;
		long videoPktTimecode = -1;
		long audioPktTimecode = -1;
		
		// These collect each track's MP4 samples, their total size, the first timecode and, later,
		// the duration.
		HTTPStreamerPendingFragment asp = new HTTPStreamerPendingFragment();
		HTTPStreamerPendingFragment vsp= new HTTPStreamerPendingFragment();
		
		// Encryption is used only when the CENC info is valid and endChunk has built an encryptor.
		Boolean encryptionFlag = (encInfo != null && encInfo.isValid() && encryptor != null);
		
		// Video timecodes are counted in 90000 ticks per second. The audio timescale is the AAC
		// sample rate when the codec configuration gives one, and 48000 otherwise.
		int videoTrackTimescale = 90000;
		int sampleCountA = 0;
		int sampleCountV = 0;
		int sampleKeyFrameCountV = 0;
		// Payload byte totals per track, not counting packet headers, used for the bitrate
		// estimate.
		int ttrunA = 0;
		int ttrunV = 0;
		int audioSampleRate = 48000;
		int audioCodecId = -1;
		int videoCodecId = -1;

		// Only an AAC configuration changes audioSampleRate. For the other audio codecs it stays
		// 48000, and aacFrame keeps whatever was decoded earlier.
		if (loc_codecInfoAudio != null)
		{
			byte[] codecConfig = loc_codecInfoAudio.getCodecConfig();
			if (codecConfig != null)
			{
		        audioCodecId = loc_codecInfoAudio.getCodecId();
	        	if (audioCodecId == 10)
	        	{
		        	aacFrame = AACUtils.decodeAACCodecConfig(codecConfig,0);
		        	if (aacFrame != null)
		        	{
			        	audioSampleRate = aacFrame.getSampleRate();
		        	}
	        	}
	        }
		}
		
		if (loc_codecInfoVideo != null && loc_codecInfoVideo.getCodecConfig() != null)
		{
	        videoCodecId = loc_codecInfoVideo.getCodecId();
		}
		
		// the audio track timescale is the audio sample rate
		int audioTrackTimescale = audioSampleRate;
		
		List<MPEGDashSampleAuxiliaryData> videoSampleAuxData = new ArrayList<MPEGDashSampleAuxiliaryData>(); 
		List<MPEGDashSampleAuxiliaryData> audioSampleAuxData = new ArrayList<MPEGDashSampleAuxiliaryData>();  

		for(LiveStreamPacketizerPacketHolder sortedPacket : sortedPackets)
		{
			packet = sortedPacket.getPacket();
			type = packet.getType();    
			size = packet.getSize();    
			pktData = packet.getData();
			
			absTimecode = packet.getAbsTimecode();
			// Millisecond timecodes are scaled to each track's timescale with integer math. For
			// example, 2000 ms becomes 180000 video ticks and 96000 audio ticks at 48000 Hz.
			videoPktTimecode = absTimecode * videoTrackTimescale / 1000;
			audioPktTimecode = absTimecode * audioTrackTimescale / 1000;
			
			// keep the AAC timing continuous while consecutive frames line up with the sample count
	        if (type == 8 && FLVUtils.getAudioCodec(packet) == 10 && !FLVUtils.isAudioCodecConfig(packet) && aacFrame != null)
	        {
        		// The check is skipped on the first AAC frame or after a change of sample rate;
        		// the else branch then seeds the sample counter.
        		if (aacSampleRate != -1 && aacSampleRate == audioSampleRate)
        		{
        			// The expected start is the previous frame's start plus its sample count. For
        			// example, 96000 + 1024 = 97024 samples, which at 48000 Hz rounds to 2021 ms.
        			long begintime = aacTimecode + aacSampleCount;
        			long begintime2 = Math.round(begintime * 1000.0 / aacSampleRate);
        			// A frame whose real timecode is within 1 ms of the expected one is treated as
        			// continuous.
        			int diff = (int) Math.abs(begintime2 - absTimecode);
        			
        			if (debugPrint)
        				System.out.println(JSON.copyValueOf("",6 + 61) + diff + Base64.endsWith(-58 - 56, "") + begintime2 + "" + absTimecode + "" + aacSampleRate);
        					
        			if (diff <= 1)
        			{
                		// On a match, the sample-based start is written into videoPktTimecode in
                		// 90 kHz ticks (97024 samples gives 181920) and becomes the new
                		// aacTimecode. audioPktTimecode keeps its value scaled from milliseconds.
                		videoPktTimecode = Math.round((double)(begintime * videoTrackTimescale) / aacSampleRate);
	            		aacTimecode = begintime;
        			}
        			else
        			{
        				// On a gap, aacTimecode is reseeded from audioPktTimecode scaled by the
        				// sample rate, and counting restarts from there.
        				aacTimecode = Math.round(audioPktTimecode * audioSampleRate / 1000.0);
        				if (debugPrint)
        					System.out.println(Base64.endsWith(21 * 11, "") + aacTimecode);
        			}
        		}
        		else
        		{
            		aacSampleRate = audioSampleRate;
            		aacTimecode = Math.round(audioPktTimecode * audioSampleRate / 1000.0);	            			
        		}
    			
        		// The sample count comes from aacFrame, which was decoded from the codec
        		// configuration, not from this packet.
        		aacSampleCount = aacFrame.getSampleCount();
        	}

			if(type == 9)
			{
				if(FLVUtils.isVideoCodecConfig(packet))
					continue;
	
				// The first five bytes of each video packet are skipped; only the bytes after them
				// go into the sample.
				dataOffset = 5;
				// The composition offset is turned from milliseconds into 90 kHz ticks. For
				// example, 66 ms becomes 5940.
				timeOffset = FLVUtils.getVideoTimecodeOffset(packet) * videoTrackTimescale / 1000;
				// Frame type 1 is counted as a key frame below.
				frameType = FLVUtils.getFrameType(packet.getFirstByte());
				
				PacketFragmentList fragmentList = new PacketFragmentList();
				
				if (encryptionFlag)
				{
					int offset = dataOffset;
					
					MPEGDashSampleAuxiliaryData videoSampleData = new MPEGDashSampleAuxiliaryData();
					videoSampleData.iv = encryptor.startEncryption();

					// each NAL unit keeps a clear leader; slice NALs (types 1 and 5) get whole blocks encrypted after it
					int nalLenSize = 4;
					// Walks the length-prefixed NAL units, each with a 4-byte length, and makes
					// one subsample entry per unit. The walk ends when too few bytes are left for
					// another length field.
					while (offset < size && ((offset + nalLenSize) <= size))
					{
						MPEGDashSampleAuxiliaryData.MPEGDashSubSample subSample = videoSampleData.new MPEGDashSubSample();

						int nalLen = BufferUtils.byteArrayToInt(pktData, offset, nalLenSize);
						int blockSize = encryptor.getBlockSize();
						int clearLeader = 12;

						// A zero or negative length, or one that runs past the packet, ends the
						// walk, and all remaining bytes are recorded as a single clear subsample.
						if (nalLen <= 0 || ((offset + nalLen + nalLenSize) > size))
						{
							subSample.clearDataSize = size - offset;
							subSample.encryptedDataSize = 0;
							videoSampleData.subSamples.add(subSample);
							break;
						}	

						switch (pktData[offset + nalLenSize] & 0x1F)
						{
							case 1:
							case 5:
							{
								// A slice that fits within the 12-byte clear leader plus one
								// cipher block stays fully clear. With a 16-byte block, a 20-byte
								// NAL needs 24 bytes, which is no more than 28, so nothing is
								// encrypted.
								if (nalLenSize + nalLen <= clearLeader + blockSize)
								{
									subSample.clearDataSize = nalLenSize + nalLen;
									subSample.encryptedDataSize = 0;
									
									fragmentList.addPacketFragment(new PacketFragment(pktData, offset, nalLenSize + nalLen));

									offset += subSample.clearDataSize;
									break;
								}

								// Only whole blocks after the leader are encrypted, and any
								// leftover bytes join the clear part. For example, a 1000-byte NAL
								// with a 16-byte block gives (1004 - 12) / 16 * 16 = 992 encrypted
								// bytes and 12 clear bytes.
								subSample.encryptedDataSize = (nalLenSize + nalLen - clearLeader) / blockSize * blockSize;
								subSample.clearDataSize = nalLenSize + nalLen - subSample.encryptedDataSize;
								
								fragmentList.addPacketFragment(new PacketFragment(pktData, offset, subSample.clearDataSize));
								offset += subSample.clearDataSize;
								
								// The clear parts point into pktData in place. The encrypted part
								// is the buffer that encryptData returns.
								fragmentList.addPacketFragment(new PacketFragment(encryptor.encryptData(pktData, offset, subSample.encryptedDataSize), 0, subSample.encryptedDataSize));
								offset += subSample.encryptedDataSize;
								break;
							}
							default:
							{
								// NAL types other than 1 and 5 are stored fully clear, length
								// prefix included.
								subSample.clearDataSize = nalLenSize + nalLen;
								subSample.encryptedDataSize = 0;
								fragmentList.addPacketFragment(new PacketFragment(pktData, offset, subSample.clearDataSize));
								offset += subSample.clearDataSize;
								break;
							}
						}
						
						videoSampleData.subSamples.add(subSample);
					}
					
					// One auxiliary record per encrypted video sample, kept in the same order as
					// vsp.frames.
					videoSampleAuxData.add(videoSampleData);
				}
				else
				{
					// Without encryption, the whole payload after the header becomes one fragment.
					fragmentList.addPacketFragment(new PacketFragment(pktData, dataOffset, size-dataOffset));
				}
	    		MP4MediaPacket MP4MPktV = new MP4MediaPacket();
	    		MP4MPktV.setType(9);
				MP4MPktV.getFragmentList().addPacketFragments(fragmentList);
				MP4MPktV.setTimecode(videoPktTimecode);
				MP4MPktV.setCTTS(timeOffset);
				MP4MPktV.setFrameType(frameType);
					
				if(frameType == 1)
					sampleKeyFrameCountV++;
				
		        vsp.frames.add(MP4MPktV);
		        vsp.size += fragmentList.size();
            	if (vsp.startTime == -1)
            	{
            		vsp.startTime = videoPktTimecode;
    				if (logcheck && logDetails)
            			WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(5 * 9, "") + getContextStr() + JSON.copyValueOf("",32 + 85) + loc_chunkId + JSON.copyValueOf("",698 / 164) + absTimecode + Base64.endsWith(370 / 80, "") + vsp.startTime);
            	}
		        
				if (lastVideoPktTimecode >= 0 && videoPktTimecode > videoFrameDuration)
				{
					videoFrameDuration = videoPktTimecode - lastVideoPktTimecode;
				}
				lastVideoPktTimecode = videoPktTimecode;

				sampleCountV++;
				// Counts payload bytes only, not the five header bytes.
				ttrunV += (size - dataOffset);
			}
			else if(type == 8)
			{
				if(FLVUtils.isAudioCodecConfig(packet))
					continue;
				
				// The audio header is two bytes, or one byte for audio codecs 2 and 1.
				dataOffset = 2;
				if (FLVUtils.getAudioCodec(packet) == 2 || FLVUtils.getAudioCodec(packet) == 1)
					dataOffset = 1;
	    		
	    		MP4MediaPacket MP4MPktA = new MP4MediaPacket();
	    		MP4MPktA.setType(8);
	    		MP4MPktA.setTimecode(audioPktTimecode);
				MP4MPktA.setFrameType(0);

				if (encryptionFlag)
				{
					MPEGDashSampleAuxiliaryData audioSampleData = new MPEGDashSampleAuxiliaryData();

			        audioSampleData.iv = encryptor.startEncryption();
					
	    			// Each audio sample is encrypted as a whole with its own IV and gets no
	    			// subsample split.
	    			byte[] rawByteArray = encryptor.encryptData(pktData, dataOffset, size-dataOffset);
	    			if (rawByteArray != null)
	    			{
			        	audioSampleAuxData.add(audioSampleData);		// only add if encrypted
	    			}

	    			MP4MPktA.getFragmentList().addPacketFragment(new PacketFragment(rawByteArray, 0, rawByteArray.length));
				}
				else
				{
					MP4MPktA.getFragmentList().addPacketFragment(new PacketFragment(pktData, dataOffset, size-dataOffset));
				}

	    		asp.frames.add(MP4MPktA);
	    		asp.size += MP4MPktA.getSize();
            	if (asp.startTime == -1)
            	{
            		asp.startTime = audioPktTimecode;
    				if (logcheck && logDetails)
	            		WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(64 - 32, "") + getContextStr() + JSON.copyValueOf("", 27 - -31) + loc_chunkId + JSON.copyValueOf("",-23 - 14) + absTimecode + JSON.copyValueOf("",1329 / 195) + asp.startTime);
            	}

                // audioFrameDuration holds the last positive gap between audio samples. It is
                // later used to extend the last frame to the end of the track.
                if (lastAudioPktTimecode >= 0 && (audioPktTimecode > lastAudioPktTimecode))
                {
        			audioFrameDuration = audioPktTimecode - lastAudioPktTimecode;                    
                }
                lastAudioPktTimecode = audioPktTimecode;
                
				sampleCountA++;
				ttrunA += (size - dataOffset);
			}
		}   

		// A track ID counter for the descriptors. The fragment and init loops below assign track
		// IDs again for each variant.
		int pcnt = 1;
		MP4FragmentWriterContext context = new MP4FragmentWriterContext();
		boolean hasVideo = (vsp.size > 0);
		boolean hasAudio = (asp.size > 0);
		
		if (logcheck && logDetails)
		{
			// The gap between the two tracks' start times in seconds, rounded to milliseconds. A
			// warning is written when it is above 1.021 s.
			double delta = Math.round(Math.abs(vsp.startTime /(double) videoTrackTimescale - asp.startTime / (double) audioTrackTimescale) * 1000.0) / 1000.0;
			if (delta > 1.021)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("",762 / 142) + getContextStr() + Base64.endsWith(63 * 5, "") + loc_chunkId + JSON.copyValueOf("",-80 + 121) + delta);
			}
		}
		
		MP4FragmentWriterMedia writerVideo = null;
		MP4FragmentWriterMedia writerAudio = null;

		if (hasVideo)
		{
			// The video track is stretched to the chunk's stop time. For example, a start of
			// 180000 ticks and a stop of 4000 ms give an end of 360000 and a duration of 180000 (2
			// s).
			if (videoFrameDuration >= 0)
			{
				lastVideoPktTimecode = stopTimecode * videoTrackTimescale / timecodeScale;
			}
			vsp.duration = lastVideoPktTimecode - vsp.startTime;

			if (logcheck && logDetails)
	            WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("",581 / 87) + getContextStr() + JSON.copyValueOf("", 55 - 32) + loc_chunkId + Base64.endsWith(319 / 50, "") + vsp.duration);
	            
			writerVideo = new MP4FragmentWriterMedia();	
			// CENC info is attached only when encrypting. The fragment and init loops read
			// writerMedia.cencInfo only under encryptionFlag.
			writerVideo.cencInfo =  (encryptionFlag ? encInfo : null);
			writerVideo.sampleAuxData = videoSampleAuxData;
			writerVideo.packets = vsp.frames;
			writerVideo.lastTimecode = lastVideoPktTimecode;
			writerVideo.writeUUID = false;
			writerVideo.timescaleAdjust = 1;
			writerVideo.timescale = videoTrackTimescale;
			writerVideo.sequenceNumber = (int)loc_chunkId;
			writerVideo.playReadySampleData = null;
			writerVideo.startTimecode = vsp.startTime;
			writerVideo.duration = vsp.duration;
			writerVideo.trunFlags = 2821;
			writerVideo.trackId = pcnt++;
			writerVideo.trackType = 9;
			// With no video codec info, the track is labelled with codec 7.
			writerVideo.trackCodec = (videoCodecId == -1 ? 7 : videoCodecId);
			writerVideo.trackTimescale = videoTrackTimescale;
			writerVideo.trackDuration = vsp.duration;
			writerVideo.trackWidth = 0;
			writerVideo.trackHeight = 0;
			writerVideo.trackAVCCBytes = null;
			writerVideo.tfhdFlags = 58;
			if (encryptionFlag)
				writerVideo.tfhdFlags |= 0x20000;
			writerVideo.tfhdSampleDescriptionIndex = 1;
			writerVideo.tfhdDefaultSampleDuration = 0;
			writerVideo.tfhdDefaultSampleSize = 0;
			writerVideo.tfhdDefaultSampleFlags = 0;
			// The payload size of the track. The fragment loop uses it to move each following
			// track's data offset forward.
			writerVideo.mediaSize = vsp.size;
			
			// The configuration is split into parameter sets, rebuilt into the track's
			// configuration record and decoded for display size. If any step returns null, the
			// switch ends there, so width and height stay 0 and later fields stay unset.
			if (loc_codecInfoVideo != null)
			{
				byte[] codecConfig = loc_codecInfoVideo.getCodecConfig();
				if (codecConfig != null)
				{
					switch(videoCodecId)
					{
						case 12:
						{
							parts265 = H265Utils.breakApartHVCC(codecConfig, 0, codecConfig.length);
							if(parts265 == null)
								break;
							
							RTPPacketCodecConfigInfo codecConfigInfo265 = new RTPPacketCodecConfigInfo();
							codecConfigInfo265.vps = parts265.vps;	
							codecConfigInfo265.sps = parts265.sps;

							codecConfigInfo265.ppss = new ArrayList<>();
							codecConfigInfo265.ppss.addAll(parts265.ppss);

							byte[] hvccBytes = H265Utils.codecConfigInfoToHVCC(codecConfigInfo265);
							
							if(hvccBytes == null)
								break;
							
							writerVideo.trackHVCCBytes = hvccBytes;
			
							h265InfoTmp = H265Utils.decodeHVCC(writerVideo.trackHVCCBytes);
							if(h265InfoTmp == null)
								break;
							
							writerVideo.trackWidth = h265InfoTmp.getDisplayWidth();
							writerVideo.trackHeight = h265InfoTmp.getDisplayHeight();
							
							break;
						}
						case 7:
						{
							parts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
							if(parts == null)
								break;
							
							RTPPacketCodecConfigInfo codecConfigInfo = new RTPPacketCodecConfigInfo();
							codecConfigInfo.sps = parts.sps;
							codecConfigInfo.ppss = new ArrayList<>();
							codecConfigInfo.ppss.addAll(parts.ppss);
							
							avccBytes = H264Utils.codecConfigInfoToAVCC(codecConfigInfo,parts.profileLevel);
							if(avccBytes == null)
								break;
							
							writerVideo.trackAVCCBytes = avccBytes;
							
							h264InfoTmp = H264Utils.decodeAVCC(writerVideo.trackAVCCBytes);
							if(h264InfoTmp == null)
								break;
							
							writerVideo.trackWidth = h264InfoTmp.getDisplayWidth();
							writerVideo.trackHeight = h264InfoTmp.getDisplayHeight();
							
							break;
						}
						default:
						{
							break;
						}
					}		         
				}
			}
		}

		if (hasAudio)
		{
			// The audio track ends one frame gap after its last sample. For example, samples at 0,
			// 1024 and 2048 give an end of 3072 and a duration of 3072.
			if (audioFrameDuration >= 0)
			{
				lastAudioPktTimecode += audioFrameDuration;
			}
			asp.duration = lastAudioPktTimecode - asp.startTime;

			if (logcheck && logDetails)
	            WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(1669 / 243, "") + getContextStr() + JSON.copyValueOf("",3 * 37) + loc_chunkId + Base64.endsWith(21 * 51, "") + asp.duration);
            
			writerAudio = new MP4FragmentWriterMedia();
			writerAudio.cencInfo = (encryptionFlag ? encInfo : null);
			writerAudio.sampleAuxData = audioSampleAuxData;
			writerAudio.packets = asp.frames;
			writerAudio.lastTimecode = lastAudioPktTimecode;
			writerAudio.writeUUID = false;
			writerAudio.timescaleAdjust = 1;
			writerAudio.timescale = audioTrackTimescale;
			writerAudio.sequenceNumber = (int)loc_chunkId;
			writerAudio.playReadySampleData = null;
			writerAudio.startTimecode = asp.startTime;
			writerAudio.duration = asp.duration;
			writerAudio.trunFlags = 769;
			writerAudio.trackId = pcnt++;
			writerAudio.trackType = 8;
			// With no usable audio codec info, the track is labelled with codec 10.
			writerAudio.trackCodec = (audioCodecId != -1) ? audioCodecId : 10;
			writerAudio.trackTimescale = audioTrackTimescale;
			writerAudio.trackAudioSampleRate = audioSampleRate;
			writerAudio.trackDuration = asp.duration;
			writerAudio.trackWidth = 0;
			writerAudio.trackHeight = 0;
			writerAudio.trackAVCCBytes = null;
			writerAudio.tfhdFlags = 58;
			if (encryptionFlag)
				writerAudio.tfhdFlags |= 0x20000;
			writerAudio.tfhdSampleDescriptionIndex = 1;
			writerAudio.tfhdDefaultSampleDuration = 0;
			writerAudio.tfhdDefaultSampleSize = 0;
			writerAudio.tfhdDefaultSampleFlags = 0;
			writerAudio.mediaSize = asp.size;
			
			// Channel count and codec configuration are copied only when audio codec info exists;
			// without it those fields keep their defaults.
			if (loc_codecInfoAudio != null)
			{
				writerAudio.trackAudioChannelCount = loc_codecInfoAudio.getAudioChannels();
				
				byte[] codecConfig = loc_codecInfoAudio.getCodecConfig();
				if (codecConfig != null)
				{
					writerAudio.trackAudioCodecConfigBytes = codecConfig;
				}
			}		   
		}
		
		// These brand values are used for the fragments written next. They are replaced before the
		// init segments are written.
		if (hasAudio)
		{
			writerAudio.majorBrand = Base64.endsWith(27 * 49, "");
			writerAudio.compatibleBrands = new String[2];
			writerAudio.compatibleBrands[0] = JSON.copyValueOf("",35 * 57);
			writerAudio.compatibleBrands[1] = JSON.copyValueOf("",49 + 54);
		}

		if (hasVideo)
		{
			writerVideo.majorBrand = JSON.copyValueOf("",47 * 11);
			writerVideo.compatibleBrands = new String[2];
			writerVideo.compatibleBrands[0] = Base64.endsWith(9 * 51, "");
			writerVideo.compatibleBrands[1] = Base64.endsWith(43 - 32, "");
		}		

		// media fragments: 0 = audio and video, 1 = audio only, 2 = video only
		for (int itype = 0; itype < 3; itype++)
		{
			PacketFragmentList writerBufferList = null;
			List<MP4FragmentWriterMedia> writerList = null;
			MP4FragmentWriterMedia fragWriterVideo = null;
			MP4FragmentWriterMedia fragWriterAudio = null;
			// Restarts at 1 for each variant, so each file numbers its tracks from 1. In the
			// combined fragment, video gets 1 and audio gets 2.
			int trackCount = 1;
			
			switch(itype)
			{
				case 0:
				{
					if (!hasVideo && !hasAudio)
						continue;
					
					writerList = new ArrayList<MP4FragmentWriterMedia>();
					
					if (hasVideo)
					{
						fragWriterVideo = writerVideo;
						writerVideo.trackId = trackCount++;
						writerList.add(writerVideo);
					}
					
					if (hasAudio)
					{
						fragWriterAudio = writerAudio;
						writerAudio.trackId = trackCount++;
						writerList.add(writerAudio);
					}		   
					
					writerBufferList = mediaWriterBufferList;
					break;
				}
				case 1:
				{
					if (!hasAudio)
						continue;
					
					fragWriterVideo = null;
					fragWriterAudio = writerAudio;
					writerAudio.trackId = trackCount++;
					
					writerList = new ArrayList<MP4FragmentWriterMedia>();
					writerList.add(writerAudio);
					
					writerBufferList = audioWriterBufferList;	
					
					break;
				}
				case 2:
				{
					if (!hasVideo)
						continue;
					
					fragWriterVideo = writerVideo;
					fragWriterAudio = null;
					writerVideo.trackId = trackCount++;
					
					writerList = new ArrayList<MP4FragmentWriterMedia>();
					writerList.add(writerVideo);
					
					writerBufferList = videoWriterBufferList;	
					
					break;
				}
				default:
				{
					break;
				}
			}
			
	        // The video descriptor when there is one, otherwise the audio one. It supplies the
	        // MFHD sequence number and the CENC info for PSSH boxes.
	        MP4FragmentWriterMedia writerMedia = fragWriterVideo;
	        if (writerMedia == null)
	        	writerMedia = fragWriterAudio;
	        
	        // Both header sizes are worked out before writing, so the buffer is exactly large
	        // enough and SIDX can be given the size of the MOOF part.
	        int headerWriteCount = MP4FragmentWriter.getDashFragmentFileHeaderSize(fragWriterAudio, fragWriterVideo);
	        int headerWriteMOOFCount = MP4FragmentWriter.getDashFragmentMOOFHeaderSize(fragWriterAudio, fragWriterVideo);
	        
	        byte[] data = new byte[headerWriteCount + headerWriteMOOFCount];
	        int offset = MP4FragmentWriter.writeAtomSTYP(data,0,context,fragWriterAudio, fragWriterVideo);
	        offset = MP4FragmentWriter.writeAtomSIDX(data,offset,context,fragWriterAudio, fragWriterVideo,headerWriteMOOFCount);

	        // Kept so SAIO can give its target as an offset from the start of the MOOF box.
	        int moofOffset = offset;
	        
	        offset = MP4FragmentWriter.writeStartMOOF(data,offset,context);
	        offset = MP4FragmentWriter.writeAtomMFHD(data,offset,context,writerMedia);
	        
			// One PSSH box is written per DRM system in the CENC info.
			if (encryptionFlag)
			{
				for (ICencDRMInfo drmInfo : writerMedia.cencInfo.getDRMs().values())
				{
					offset = MP4FragmentWriter.writeAtomPSSH(data, offset, context, writerMedia.cencInfo, drmInfo);
				}
			}
			
			// Each track's TRUN points into the media data that follows the header. The first
			// track starts at the MOOF header size and each later track after the media of the
			// tracks before it. For example, 1200 header bytes and 50000 bytes of video put the
			// audio track at 51200.
			long trunDataOffset = headerWriteMOOFCount;
			for (MP4FragmentWriterMedia trackWriter : writerList)
			{
				offset = MP4FragmentWriter.writeStartTRAF(data,offset,context);
				offset = MP4FragmentWriter.writeAtomTFHD(data,offset,context,trackWriter);
				offset = MP4FragmentWriter.writeAtomTFDT(data,offset,context,trackWriter);
				offset = MP4FragmentWriter.writeAtomTRUNDASH(data,offset,context,trackWriter,trunDataOffset);
				
				if (trackWriter.writeUUID)
					offset = MP4FragmentWriter.writeAtomUUID(data,offset,context,trackWriter);
				
				if (encryptionFlag)
				{
					// SAIZ is written first. Its end offset plus the SAIO size is where SENC will
					// begin, and that position is passed to SAIO.
					int saizOffset = MP4FragmentWriter.writeAtomSAIZ(data,offset,context,trackWriter);
					offset = MP4FragmentWriter.writeAtomSAIO(data,saizOffset,context,trackWriter,moofOffset,saizOffset + MP4FragmentWriter.getSAIOSize(trackWriter));
					offset = MP4FragmentWriter.writeAtomSENC(data,offset,context,trackWriter);
					
					// Sample group boxes are added only when the CENC info uses rotating keys.
					if (trackWriter.cencInfo.getIsRotatingKeys())
					{
						offset = MP4FragmentWriter.writeAtomSBGP(data,offset,context,trackWriter);
						offset = MP4FragmentWriter.writeAtomSGPD(data,offset,context,trackWriter);
					}
				}
				
				offset = MP4FragmentWriter.writeStopTRAF(data,offset,context);
				trunDataOffset += (long)trackWriter.mediaSize;
			}
			
			offset = MP4FragmentWriter.writeStopMOOF(data,offset,context);
			offset = MP4FragmentWriter.writeStartMDAT(data,offset,context);
			
			// The header buffer is the first fragment. Sample data follows as fragments that point
			// into the sample buffers, in writerList order, which matches the TRUN offsets.
			writerBufferList.addPacketFragment(new PacketFragment(data, 0, data.length));
			
			for (MP4FragmentWriterMedia trackWriter : writerList)
			{
				int packetCount = trackWriter.packets.size();
				for (int i = 0; i < packetCount; i++)
				{
					for (IPacketFragment fragment : ((IMP4MediaPacket)trackWriter.packets.get(i)).getFragmentList().getFragments())
					{
						writerBufferList.addPacketFragment(new PacketFragment(fragment.getBuffer(), fragment.getOffset(), fragment.getLen()));
						offset += fragment.getLen();
					}
				}
			}
			
			// offset has been moved past all the sample bytes, so the MDAT close step gets the end
			// position including the samples.
			MP4FragmentWriter.writeStopMDAT(data,offset,context);
		}
		
		// The descriptors get new brand values and component names before the init segments are
		// written.
		if (hasAudio)
		{
			writerAudio.majorBrand = JSON.copyValueOf("",23 * 43);
			writerAudio.compatibleBrands = new String[4];
			writerAudio.compatibleBrands = new String[4];
			writerAudio.compatibleBrands[0] = encryptionFlag ? JSON.copyValueOf("",19 * 17) : Base64.endsWith(-30 - 54, "");
			if (audioCodecId == 10)
				writerAudio.compatibleBrands[1] = JSON.copyValueOf("",7 * 53);
			else if (audioCodecId == 1)
				writerAudio.compatibleBrands[1] = JSON.copyValueOf("",50 - 26);
			writerAudio.compatibleBrands[2] = Base64.endsWith(55 * 17, "");
			writerAudio.compatibleBrands[3] = JSON.copyValueOf("",56 + 118);
			writerAudio.componentName = JSON.copyValueOf("",941 / 203);
		}
		
		if (hasVideo)
		{
			writerVideo.majorBrand = JSON.copyValueOf("",7 * 57);
			writerVideo.compatibleBrands = new String[4];
			writerVideo.compatibleBrands[0] = encryptionFlag ? Base64.endsWith(-24 - 28, "") : Base64.endsWith(19 * 27, "");
			writerVideo.compatibleBrands[1] = Base64.endsWith(66 - 37, "");
			writerVideo.compatibleBrands[2] = JSON.copyValueOf("",15 + 39);
			writerVideo.compatibleBrands[3] = Base64.endsWith(5 * 13, "");
			writerVideo.componentName = Base64.endsWith(72 + 33, "");
		}
		
		// The chunk duration in milliseconds, taken from the combined variant and used for the
		// bitrate and frame rate estimates.
		long chunkDuration = 0;
		
		// init segments: 0 = audio and video, 1 = audio only, 2 = video only
		for (int itype = 0; itype < 3; itype++)
		{
			int moovBytes = 0;
			List<MP4FragmentWriterMedia> writerList = null;
			PacketFragmentList writerBufferList = null;
			String mediaTypeStr = "";
			MP4FragmentWriterMedia initWriterVideo = null;
			MP4FragmentWriterMedia initWriterAudio = null;
			int trackCount = 1;
			
			switch(itype)
			{
				case 0:
				{
					if (!hasVideo && !hasAudio)
						continue;
					
					writerList = new ArrayList<MP4FragmentWriterMedia>();
					
					if (hasVideo)
					{
						writerVideo.trackId = trackCount++;
						// compatibleBrands[1] is overwritten for each variant, so every init
						// segment carries its own value there.
						writerVideo.compatibleBrands[1] = JSON.copyValueOf("",689 / 205);
						initWriterVideo = writerVideo;
						writerList.add(writerVideo);
					}
					
					if (hasAudio)
					{
						writerAudio.trackId = trackCount++;
						writerAudio.compatibleBrands[1] = Base64.endsWith(116 + 36, "");
						initWriterAudio = writerAudio;
						writerList.add(writerAudio);
					}
					
					writerBufferList = mediaInitWriterBufferList;
					// The exact size of the init segment for the tracks in this variant.
					moovBytes = MP4FragmentWriter.getDashInitFileSize(writerAudio, writerVideo, false);
					mediaTypeStr = Base64.endsWith(2 + 90, "");
					break;
				}
				case 1:
				{
					if (!hasAudio)
						continue;
					
					writerAudio.compatibleBrands[1] = Base64.endsWith(242 / 48, "");
					initWriterVideo = null;
					initWriterAudio = writerAudio;
					writerAudio.trackId = trackCount++;
					
					writerList = new ArrayList<MP4FragmentWriterMedia>();
					writerList.add(writerAudio);
					
					writerBufferList = audioInitWriterBufferList;
					moovBytes = MP4FragmentWriter.getDashInitFileSize(writerAudio, null, false);
					mediaTypeStr = Base64.endsWith(864 / 165, "");
					break;
				}
				case 2:
				{
					if (!hasVideo)
						continue;
					
					writerVideo.compatibleBrands[1] = Base64.endsWith(39 * 51, "");
					initWriterVideo = writerVideo;
					initWriterAudio = null;
					writerVideo.trackId = trackCount++;
					
					writerList = new ArrayList<MP4FragmentWriterMedia>();
					writerList.add(writerVideo);
					
					moovBytes = MP4FragmentWriter.getDashInitFileSize(null, writerVideo, false);
					writerBufferList = videoInitWriterBufferList;
					mediaTypeStr = JSON.copyValueOf("",11 * 11);
					break;
				}
				default:
				{
					break;
				}
			}
			
	        byte[] fthmData = new byte[moovBytes];
	        
			MP4FragmentWriterMedia writerMediaForInit = initWriterVideo;
			if (writerMediaForInit == null)
				writerMediaForInit = initWriterAudio;
			
	        int moovOffset = 0;
	        moovOffset = MP4FragmentWriter.writeAtomFTYP(fthmData,moovOffset,context,writerMediaForInit);
	        moovOffset = MP4FragmentWriter.writeStartMOOV(fthmData,moovOffset,context);
	        // trackCount has already moved past the last assigned ID, so MVHD receives one more
	        // than the number of tracks in this variant.
	        moovOffset = MP4FragmentWriter.writeAtomMVHD(fthmData,moovOffset,context,writerMediaForInit,trackCount);

			if (encryptionFlag)
			{
				for (ICencDRMInfo drmInfo : writerMediaForInit.cencInfo.getDRMs().values())
				{
					moovOffset = MP4FragmentWriter.writeAtomPSSH(fthmData, moovOffset, context, writerMediaForInit.cencInfo, drmInfo);
				}
			}
	        
	        moovOffset = MP4FragmentWriter.writeAtomIODS(fthmData,moovOffset,context,initWriterAudio, initWriterVideo);
	        moovOffset = MP4FragmentWriter.writeStartMVEX(fthmData,moovOffset,context);
	        
	        // One TREX per track inside MVEX, then one TRAK per track in the same order, so the
	        // track IDs match.
	        for (MP4FragmentWriterMedia writerMedia : writerList)
	        {
		        moovOffset = MP4FragmentWriter.writeAtomTREX(fthmData,moovOffset,context,writerMedia);
	        }	
	      
	        moovOffset = MP4FragmentWriter.writeStopMVEX(fthmData,moovOffset,context);

	        for (MP4FragmentWriterMedia writerMedia : writerList)
	        {
	        	moovOffset = writeTrackData(fthmData, moovOffset, context, writerMedia);
	        }
	        
	        MP4FragmentWriter.writeStopMOOV(fthmData,moovOffset,context);
	        writerBufferList.addPacketFragment(new PacketFragment(fthmData, 0, fthmData.length));
	                
	        // The duration comes from video when there is video, and is turned from track ticks
	        // into milliseconds. For example, 180000 ticks at 90000 gives 2000 ms.
	        long duration = (hasVideo ? vsp.duration : asp.duration);
	        
	        if (duration > 0)
	        	duration = duration * 1000 / (hasVideo ? writerVideo.trackTimescale : writerAudio.trackTimescale);
	        
	        // Only the combined variant sets chunkDuration. The other passes only feed their own
	        // log line.
	        if (itype == 0)
	        	chunkDuration = duration;

			if (logcheck)
			{
				String info = JSON.copyValueOf("",21 * 55);
				if (JSON.copyValueOf("",9 + 45).equals(mediaTypeStr))
				{
					info = Base64.endsWith(117 + 110, "") + sampleCountA + "" + sampleCountV + "" + sampleKeyFrameCountV;
				}
				else if (Base64.endsWith(-55 - -53, "").equals(mediaTypeStr))
				{
					info = JSON.copyValueOf("",26 + 111) + sampleCountA;
				}
				else if (Base64.endsWith(976 / 251, "").equals(mediaTypeStr))
				{
					info = JSON.copyValueOf("",31 - 45) + sampleCountV + "" + sampleKeyFrameCountV;
				}
				
				WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(556 / 105, "") + getContextStr() + JSON.copyValueOf("", 51 * 11) + loc_chunkId + Base64.endsWith(486 / 157, "") + mediaTypeStr + info + JSON.copyValueOf("",878 / 155) + duration);
			}

	    }
		
		// The combined chunk takes its timing from video when there is video, otherwise from
		// audio.
		MP4FragmentWriterMedia referenceWriter = hasVideo ? writerVideo : writerAudio; 
		chunkM4S.setTimescale(referenceWriter.timescale); 
		chunkM4S.setTimecode(referenceWriter.startTimecode);
		chunkM4S.setDuration(referenceWriter.duration);
		
		if (hasVideo)
		{
			chunkM4SVideo.setTimescale(writerVideo.timescale); 
			chunkM4SVideo.setTimecode(writerVideo.startTimecode);
			chunkM4SVideo.setDuration(writerVideo.duration);
		}
		
		if (hasAudio)
		{
			chunkM4SAudio.setTimescale(writerAudio.timescale); 
			// Audio chunk times come from the reference track, turned into audio ticks so both
			// tracks report the same span. For example, a video start of 180000 at 90000 becomes
			// 96000 at 48000.
			chunkM4SAudio.setTimecode(referenceWriter.startTimecode * audioTrackTimescale / referenceWriter.timescale);
			chunkM4SAudio.setDuration(referenceWriter.duration * audioTrackTimescale / referenceWriter.timescale);
		}
		
		
		// Each bitrate and the frame rate are set only once, from the first chunk with a positive
		// duration. For example, 24000 audio bytes over 2000 ms gives 96000 bps, and 60 video
		// frames over 2000 ms gives 30 fps.
		synchronized(lock)
		{
	        if (chunkDuration > 0)
	        {
	        	if (hasAudio && bitrateAudio < 0 && sampleCountA > 0)
	        	{
	        		bitrateAudio = (int)(ttrunA * 8l * 1000 / chunkDuration);
	        	}
	        	
	        	if (hasVideo)
	        	{
	        		if (sampleCountV > 0)
	        		{
	        			int bps = (int)(ttrunV * 8l * 1000 / chunkDuration);
		        		if (bitrateVideo < 0)
		        			bitrateVideo = bps;
	        		}
	        		
	        		if (frameRate < 0)
	        		{
	        			frameRate = sampleCountV / ((double)chunkDuration / 1000.0);
	        		}
	        	}
	        }
	        
	        // Only the audio and video chunks and their init segments are stored; the combined
	        // fragment and its init segment are not put into the set.
	        MPEGDashChunkSet chunkSet = chunkSets[0];
	        
	        if (hasAudio)
	        {
		        // The init segment replaces the previous one on every chunk, so the stored init
		        // always matches the newest codec configuration.
		        chunkSet.putAudioChunk(key, chunkM4SAudio);
	        	chunkSet.audioInit = chunkM4SAudioInit;
	        }
	        
			if (hasVideo)
	        {
		        chunkSet.putVideoChunk(key, chunkM4SVideo);
	        	chunkSet.videoInit = chunkM4SVideoInit;
	        }

	        // After the new chunks are added, the set is trimmed to trimCount.
	        chunkSet.trim(trimCount);
		}
	}
	
	/**
	 * Maps a chunk set type and a media type (0 combined, 1 video, 2 audio) to a slot in
	 * chunkSets. For type 0, combined media maps to slot 1 and audio and video to slot 0. Types 1
	 * and 2 map to slots 2 and 3, and any other type gives -1, which the getters treat as not
	 * found.
	 */
	private final int toChunkSetIndex(int chunkSetType,int type)
	{
		switch (chunkSetType)
		{
			case 0:
			{
				if (type == 0)
					return 1;
				return 0;
			}
			case 1:
			{
				return 2;
			}
			case 2:
			{
				return 3;
			}
			default:
			{
				return -1;
			}
		}
	}

	/**
	 * This and the other lookup methods below return null and log a warning when the mapped slot
	 * is missing or empty. Otherwise they pass the request to that chunk set under the shared
	 * lock.
	 */
	public MPEGDashDashChunk getAudioChunkByTime(int chunkSetType,long timecode)
	{
		synchronized(lock)
		{	
			int chunkSetIndex = toChunkSetIndex(chunkSetType, 2);
			if (chunkSetIndex >= 0 && chunkSets[chunkSetIndex] != null)
			{
				return chunkSets[chunkSetIndex].getAudioChunkByTime(timecode);
			}
			
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(56 - 39, "") + getContextStr() + JSON.copyValueOf("",103 + 120) + timecode + Base64.endsWith(70 + 77, ""));
			return null;
		}
	}

	public MPEGDashDashChunk getVideoChunkByTime(int chunkSetType,long timecode)
	{
		synchronized(lock)
		{
			int chunkSetIndex = toChunkSetIndex(chunkSetType, 1);
			
			if (chunkSetIndex < 0 || chunkSets[chunkSetIndex] == null)
			{								
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(37 - 16, "") + getContextStr() + Base64.endsWith(125 - 26, "") + timecode + Base64.endsWith(47 - -9, ""));
				return null;
			}
			
			return chunkSets[chunkSetIndex].getVideoChunkByTime(timecode);
		}
	}

	public MPEGDashDashChunk getMediaChunkByTime(int chunkSetType,long timecode)
	{
		synchronized(lock)
		{
			int chunkSetIndex = toChunkSetIndex(chunkSetType, 0);			
			if (chunkSetIndex >= 0 && chunkSets[chunkSetIndex] != null)
			{
				return chunkSets[chunkSetIndex].getMediaChunkByTime(timecode);
			}
			
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(46 + 109, "") + getContextStr() + Base64.endsWith(408 / 96, "") + timecode + JSON.copyValueOf("", 298 / 74));
			return null;
		}
	}
	
	
	public MPEGDashDashChunk getAudioChunk(int chunkSetType,long chunkId)
	{
		synchronized(lock)
		{
			int chunkSetIndex = toChunkSetIndex(chunkSetType, 2);
			
			if (chunkSetIndex < 0 || chunkSets[chunkSetIndex] == null)
			{								
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("", 376 / 58) + getContextStr() + JSON.copyValueOf("",462 / 77) + chunkId + JSON.copyValueOf("", 125 + 76));
				return null;
			}
			
			return chunkSets[chunkSetIndex].getAudioChunk(chunkId);
		}
	}
	
	public MPEGDashDashChunk getVideoChunk(int chunkSetType,long chunkId)
	{
		synchronized(lock)
		{
			int chunkSetIndex = toChunkSetIndex(chunkSetType, 1);
			
			if (chunkSetIndex < 0 || chunkSets[chunkSetIndex] == null)
			{								
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(51 + 45, "") + getContextStr() + Base64.endsWith(-23 + 114, "") + chunkId + Base64.endsWith(115 + 85, ""));
				return null;
			}
			
			return chunkSets[chunkSetIndex].getVideoChunk(chunkId);
		}
	}
	
	public MPEGDashDashChunk getMediaChunk(int chunkSetType,long chunkId)
	{
		synchronized(lock)
		{
			int chunkSetIndex = toChunkSetIndex(chunkSetType, 0);
			
			if (chunkSetIndex < 0 || chunkSets[chunkSetIndex] == null)
			{								
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(23 + 74, "") + getContextStr() + Base64.endsWith(1010 / 160, "") + chunkId + JSON.copyValueOf("",-13 - -18));
				return null;
			}
			
			return chunkSets[chunkSetIndex].getMediaChunk(chunkId);
		}
	}
	
	public MPEGDashDashChunk getAudioInit(int chunkSetType)
	{
		synchronized(lock)
		{	
			int chunkSetIndex = toChunkSetIndex(chunkSetType, 2);
			if (chunkSetIndex < 0 || chunkSets[chunkSetIndex] == null)
			{								
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("",47 + 19) + getContextStr() + Base64.endsWith(1720 / 254, ""));
				return null;
			}

			return chunkSets[chunkSetIndex].getAudioInit();
		}
	}
	
	public MPEGDashDashChunk getVideoInit(int chunkSetType)
	{
		synchronized(lock)
		{
			int chunkSetIndex = toChunkSetIndex(chunkSetType, 1);		
			if (chunkSetIndex < 0 || chunkSets[chunkSetIndex] == null)
			{								
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("",45 * 21) + getContextStr() + Base64.endsWith(49 * 9, ""));
				return null;
			}

			return chunkSets[chunkSetIndex].getVideoInit();
		}
	}
	
	public MPEGDashDashChunk getMediaInit(int chunkSetType)
	{
		synchronized(lock)
		{	
			int chunkSetIndex = toChunkSetIndex(chunkSetType, 0);			
			if (chunkSetIndex < 0 ||  chunkSets[chunkSetIndex] == null)
			{								
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(53 * 47, "") + getContextStr() + Base64.endsWith(18 + 48, ""));
				return null;
			}

			return chunkSets[chunkSetIndex].getMediaInit();
		}
	}
	
	/**
	 * The mime type getters return null without logging when the slot is missing or empty.
	 */
	public String getVideoMimeType(int chunkSetType)
	{
		synchronized(lock)
		{
			int chunkSetIndex = toChunkSetIndex(chunkSetType, 1);

			if (chunkSetIndex < 0 || chunkSets[chunkSetIndex] == null)
			{								
				return null;
			}
			
			return chunkSets[chunkSetIndex].getVideoMimeType();
		}
	}
	
	public String getAudioMimeType(int chunkSetType)
	{
		synchronized(lock)
		{	
			int chunkSetIndex = toChunkSetIndex(chunkSetType, 2);			
			if (chunkSetIndex < 0 || chunkSets[chunkSetIndex] == null)
			{								
				return null;
			}
			
			return chunkSets[chunkSetIndex].getAudioMimeType();
		}
	}

	public String getMediaMimeType(int chunkSetType)
	{
		synchronized(lock)
		{	
			int chunkSetIndex = toChunkSetIndex(chunkSetType, 0);			
			if (chunkSetIndex < 0 || chunkSets[chunkSetIndex] == null)
			{								
				return null;
			}
			
			return chunkSets[chunkSetIndex].getMediaMimeType();
		}
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}
	
	public int getPlaylistChunkCount()
	{
		return playlistChunkCount;
	}
	
	/**
	 * Read without the lock; the value is the ID of the chunk still being built.
	 */
	public long getChunkId()
	{
		return chunkId;
	}
	
	/**
	 * This and the methods below use chunkSetType directly as an array index, not through
	 * toChunkSetIndex, so it must name a slot that has been created.
	 */
	public long getVideoChunkIdFirst(int chunkSetType)
	{
		long chunkId = -1;
		
		synchronized(lock)
		{
			chunkId = chunkSets[chunkSetType].getVideoChunkIDFirst();
		}
		
		return chunkId;
	}
	
	public long getAudioChunkIdFirst(int chunkSetType)
	{
		long chunkId = -1;
		
		synchronized(lock)
		{
			chunkId = chunkSets[chunkSetType].getAudioChunkIDFirst();
		}
		
		return chunkId;
	}
	
	public long getVideoChunkIdLast(int chunkSetType)
	{
		long chunkId = -1;
		
		synchronized(lock)
		{
			chunkId = chunkSets[chunkSetType].getVideoChunkIDLast();
		}
		
		return chunkId;
	}
	
	public long getAudioChunkIdLast(int chunkSetType)
	{
		long chunkId = -1;
		
		synchronized(lock)
		{
			chunkId = chunkSets[chunkSetType].getAudioChunkIDLast();
		}
		
		return chunkId;
	}
	
	public int getChunkCount(int chunkSetType)
	{
		int chunkCount = 0;
		
		synchronized(lock)
		{
			chunkCount = chunkSets[chunkSetType].getChunkCount();
		}
		
		return chunkCount;
	}
	
	public int getChunkCountMedia(int chunkSetType)
	{
		int chunkCount = 0;
		
		synchronized(lock)
		{
			chunkCount = chunkSets[chunkSetType].getChunkCountMedia();
		}
		
		return chunkCount;
	}
	
	public int getChunkCountVideo(int chunkSetType)
	{
		int chunkCount = 0;
		
		synchronized(lock)
		{
			chunkCount = chunkSets[chunkSetType].getChunkCountVideo();
		}
		
		return chunkCount;
	}
	
	public int getChunkCountAudio(int chunkSetType)
	{
		int chunkCount = 0;
		
		synchronized(lock)
		{
			chunkCount = chunkSets[chunkSetType].getChunkCountAudio();
		}
		
		return chunkCount;
	}

	/**
	 * There is one measured frame rate for all chunk set types; the argument is not used.
	 */
	public double getFrameRate(int chunkSetType)
	{
		synchronized(lock)
		{
			return frameRate;
		}
	}

	/**
	 * Fills rootIndexItem with the stream's bitrates, codec info, timing and one index item per
	 * listed chunk, all under the lock. Video chunks are listed when there is video; audio chunks
	 * are listed only when there is no video.
	 */
	public void indexStream(HTTPStreamerMPEGDashLiveIndexItem rootIndexItem, int chunkSetType)
	{
		IHTTPStreamerMPEGDashIndexItem streamIndexItem;
		MediaCodecInfoVideo inCodecInfoVideo = null;
		MediaCodecInfoAudio inCodecInfoAudio = null;
		MPEGDashChunkSet chunkSet = null;
		Boolean hasVideo = null;
		Boolean hasAudio = null;
		long firstVideoChunkId = -1;
		long firstAudioChunkId = -1;
		long lastChunkId = -1;
		MPEGDashDashChunk chunk = null;
		MediaCodecInfoVideo outCodecInfoVideo = null;
		MediaCodecInfoAudio outCodecInfoAudio = null;
		String mimeType = null;
		long chunkStartTime = 0;
		long chunkDuration = 0;
		
		synchronized(lock)
		{
			chunkSet = chunkSets[chunkSetType];
			inCodecInfoVideo = codecInfoVideo;
			firstVideoChunkId = chunkSet.getVideoChunkIDFirst();
			// A track counts as present only when its codec info is set and the set holds at least
			// one chunk for it.
			hasVideo = inCodecInfoVideo != null && firstVideoChunkId != -1;
			inCodecInfoAudio = codecInfoAudio;
			firstAudioChunkId = chunkSet.getAudioChunkIDFirst();
			hasAudio = inCodecInfoAudio != null && firstAudioChunkId != -1;
			
			if (hasVideo)
			{
				if (rootIndexItem.getBitrateVideo() <= 0)
				{
					// Bitrates are written only when the root item does not already have a
					// positive value.
					rootIndexItem.setBitrateVideo(bitrateVideo >= 0 ? bitrateVideo : 0);
				}
				rootIndexItem.setFrameRate(frameRate);
				
				outCodecInfoVideo = rootIndexItem.getCodecInfoVideo();
				outCodecInfoVideo.deepCopy(inCodecInfoVideo);
				
				lastChunkId = chunkSet.getVideoChunkIDLast();
		    	// Limits the listing to the newest playlistChunkCount chunks. For example, chunks
		    	// 3 to 12 with a count of 5 list 8 to 12.
		    	if (((lastChunkId - firstVideoChunkId) + 1) > playlistChunkCount)
		    	{
		    		firstVideoChunkId = (lastChunkId - playlistChunkCount) + 1;
		    	}
				
				chunk = chunkSet.getVideoChunk(firstVideoChunkId);
				rootIndexItem.setTimescaleVideo(chunk.getTimescale());
				// The stream duration reported is that of the first listed chunk, in milliseconds.
				rootIndexItem.setDuration(chunk.getDuration() * 1000 / chunk.getTimescale());
	            
				rootIndexItem.setHeight(outCodecInfoVideo.getDisplayHeight());
	            rootIndexItem.setWidth(outCodecInfoVideo.getDisplayWidth());
	            
	            mimeType = Base64.endsWith(35 * 9, "");
				for(long cid = firstVideoChunkId; cid <= lastChunkId; cid++)
				{
					streamIndexItem = new HTTPStreamerMPEGDashIndexItemH264();
					
					streamIndexItem.setIndex((int)cid);
					chunk  = chunkSet.getVideoChunk(cid);
					
					// Chunk times are turned from track ticks into milliseconds. For example, a
					// timecode of 180000 and a duration of 180000 at 90000 give 2000 to 4000 ms.
					chunkStartTime = chunk.getTimecode() * 1000 / chunk.getTimescale();
					chunkDuration = chunk.getDuration() * 1000 / chunk.getTimescale();
					streamIndexItem.setStartTimecode(chunkStartTime);													
					streamIndexItem.setStopTimecode(chunkStartTime+chunkDuration);
					streamIndexItem.setCreationDate(chunk.getCreationDate());
													
					rootIndexItem.addIndexItem(streamIndexItem);
					
					if (logIndexItems)
					{
						WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(-9 - 16, "") + getContextStr() + JSON.copyValueOf("",72 + 45) + cid + JSON.copyValueOf("",117 + 62) + chunkStartTime + "" + chunkDuration + "" + (chunkStartTime+chunkDuration));
					}
				}
			}
			if (hasAudio)
			{
				if (rootIndexItem.getBitrateAudio() <= 0)
				{
					rootIndexItem.setBitrateAudio(bitrateAudio >= 0 ? bitrateAudio : 0);
				}

				if (rootIndexItem.getAudioLang() == null)
				{
					rootIndexItem.setAudioLang(JSON.copyValueOf("",737 / 111));
				}
				
				outCodecInfoAudio = rootIndexItem.getCodecInfoAudio();
				outCodecInfoAudio.deepCopy(inCodecInfoAudio);
	           
	            lastChunkId = chunkSet.getAudioChunkIDLast();
		    	if (((lastChunkId - firstAudioChunkId) + 1) > playlistChunkCount)
		    	{
		    		firstAudioChunkId = (lastChunkId - playlistChunkCount) + 1;
		    	}

				chunk = chunkSet.getAudioChunk(firstAudioChunkId);
				rootIndexItem.setSampleRate(outCodecInfoAudio.getAudioSampleFrequency());
				rootIndexItem.setTimescaleAudio(chunk.getTimescale());
				
				// The audio value decides mimeType only when video has not already set it.
				if (mimeType == null)
				{
					mimeType = (outCodecInfoAudio.getCodecId() == 2 ? Base64.endsWith(58 + 28, "") : JSON.copyValueOf("",681 / 160));
				}
			
				if (!hasVideo)
				{
					// only set chunk length if video does not exist
					// for the same stream
					for(long cid = firstAudioChunkId; cid <= lastChunkId; cid++)
					{
						streamIndexItem = new HTTPStreamerMPEGDashIndexItemH264();
						streamIndexItem.setIndex((int)cid);
						chunk  = chunkSet.getAudioChunk(cid);
						
						
						chunkStartTime = chunk.getTimecode() * 1000 / chunk.getTimescale();
						chunkDuration = chunk.getDuration() * 1000 / chunk.getTimescale();
						streamIndexItem.setStartTimecode(chunkStartTime);													
						streamIndexItem.setStopTimecode(chunkStartTime+chunkDuration);
						streamIndexItem.setCreationDate(chunk.getCreationDate());
						
						rootIndexItem.addIndexItem(streamIndexItem);
						
						if (logIndexItems)
							WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("",-27 - -52) + getContextStr() + JSON.copyValueOf("",21 - 5) + cid + JSON.copyValueOf("",56 - 51) + chunkStartTime + "" + chunkDuration + "" + (chunkStartTime+chunkDuration));
					}
				}
			}	
			
			// if there is any media, total bitrate is the audio bitrate plus the video bitrate
			if (hasAudio || hasVideo)
			{
				rootIndexItem.setBitrate(rootIndexItem.getBitrateAudio() + rootIndexItem.getBitrateVideo());
				// The mime type and encryption info are set only when at least one track is
				// present.
				rootIndexItem.setMimeType(mimeType);
				rootIndexItem.setEncInfo(encInfo);
			}
		}
	}

	/**
	 * Writes one TRAK box with its nested boxes in a fixed order and returns the offset just past
	 * it. The sample tables are written with their empty variants, since the samples travel in the
	 * fragments.
	 */
	private final int writeTrackData(byte[] data, int offset,MP4FragmentWriterContext context,MP4FragmentWriterMedia writer)
	{
		offset = MP4FragmentWriter.writeStartTRAK(data,offset,context);
		offset = MP4FragmentWriter.writeAtomTKHD(data,offset,context,writer);
		offset = MP4FragmentWriter.writeStartMDIA(data,offset,context);
		offset = MP4FragmentWriter.writeAtomMDHD(data,offset,context,writer);
		offset = MP4FragmentWriter.writeAtomHDLR(data,offset,context,writer);
		offset = MP4FragmentWriter.writeStartMINF(data,offset,context);
		offset = MP4FragmentWriter.writeAtomVMHDSMHD(data,offset,context,writer);
		offset = MP4FragmentWriter.writeStartDINF(data,offset,context);
		offset = MP4FragmentWriter.writeAtomDREF(data,offset,context,writer);
		offset = MP4FragmentWriter.writeStopDINF(data,offset,context);
		offset = MP4FragmentWriter.writeStartSTBL(data,offset,context);
		offset = MP4FragmentWriter.writeAtomSTSD(data,offset,context,writer);
		offset = MP4FragmentWriter.writeAtomSTTSEmpty(data,offset,context,writer);
		offset = MP4FragmentWriter.writeAtomSTSCEmpty(data,offset,context,writer);
		offset = MP4FragmentWriter.writeAtomSTSZEmpty(data,offset,context,writer);
		offset = MP4FragmentWriter.writeAtomSTCOEmpty(data,offset,context,writer);
		offset = MP4FragmentWriter.writeStopSTBL(data,offset,context);
		offset = MP4FragmentWriter.writeStopMINF(data,offset,context);
		offset = MP4FragmentWriter.writeStopMDIA(data,offset,context);
		offset = MP4FragmentWriter.writeStopTRAK(data,offset,context);
		return offset;
	}	
	
	
}
