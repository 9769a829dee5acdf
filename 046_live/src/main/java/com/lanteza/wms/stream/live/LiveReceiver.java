/*
 * Assembles audio, video and data payloads, which may arrive in several chunks, into whole
 * AMFPackets, and queues each finished packet for players and for the packetizer, transcoder and
 * DVR runners. Each add*Data call does the same things in order: it applies the per-type delay,
 * updates the codec-config maps keyed by timecode, assigns a sequence number and puts the packet
 * on either the pending list or the packet sorter. updateFlushState then decides, from stream time
 * and wall-clock time measured against flushThreshold, when to publish pending packets into the
 * shared list that getPlayPackets returns; flushPackets trims that list to maxLatency. Runner
 * calls made before the stream has a name wait in delayedHolders and are replayed in order later.
 * State that other threads read is kept in atomics, and each codec-config map is guarded by
 * synchronizing on the map itself.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class LiveReceiver implements IMediaStreamMetaDataProvider, ILiveReceiver
{
	
	/**
	 * Set by init. Nearly every method dereferences it, so init must run before any add*Data,
	 * flush or close call.
	 */
	private IMediaStream mediaStream = null;
	
	/**
	 * Finished packets that are waiting for the next flush when the sorter is off. flushPackets
	 * moves them into the published list and then clears this list.
	 */
	private List pendingPackets = new ArrayList();
	/**
	 * The newest key frame among pendingPackets. The next flush promotes it to lastKeyFramePacket.
	 */
	private AMFPacket pendingKeyFrame = null;
	
	/**
	 * Packets being assembled, one per type. Each stays non-null across chunked add*Data calls
	 * until addData reports the payload complete, and is then reset to null.
	 */
	private AMFPacket videoPacket = null;
	private AMFPacket audioPacket = null;
	private AMFPacket dataPacket = null;
	
	/**
	 * packetSeq counts every processed packet of all three types. sortedSeq renumbers packets as
	 * they leave the sorter, so sorted output has its own continuous sequence.
	 */
	private long packetSeq = 0;
	private long sortedSeq = 0;
	
	/**
	 * trim drops packets whose absolute timecode is more than this many ms below the newest
	 * packet's timecode.
	 */
	private int maxLatency = 8000;
	/**
	 * Caps the list length in the deep trim pass. With the defaults the cap is 200 * 8000 / 1000 =
	 * 1600 packets. A value of 0 or less disables the cap.
	 */
	private int maxPacketsPerSecond = 200;
	
	/**
	 * src is passed to every new AMFPacket. Each delay is added, in ms, to every received timecode
	 * of its type before any other use of that timecode.
	 */
	private int src = 0;
	private int audioDelay = 0;
	private int videoDelay = 0;

	/**
	 * Timecode of the last processed packet of each type, or -1 before the first. Deltas are
	 * computed against these values.
	 */
	private long lastReceivedAudioTC = -1;
	private long lastReceivedVideoTC = -1;
	private long lastReceivedDataTC = -1;
	/**
	 * Copied from the lastFlush* values whenever getPlayPackets hands out the published list.
	 */
	private long lastSentAudioTC = -1;
	private long lastSentVideoTC = -1;
	private long lastSentDataTC = -1;
	
	/**
	 * Snapshot of the lastReceived* values taken at each flush.
	 */
	private long lastFlushAudioTC = -1;
	private long lastFlushVideoTC = -1;
	private long lastFlushDataTC = -1;

	private ThreadPool threadPool = null;	
	private boolean threadedNotifyEnabled = false;
	
	/**
	 * When enabled, finished packets go to packetSorter instead of pendingPackets, and each flush
	 * takes from it whatever getPackets releases for the current wall time and packetSorterWindow.
	 */
	private boolean packetSorterEnabled = false;
	private int packetSorterWindow = 250;
	private LiveReceiverPacketSorter packetSorter = null;

	/**
	 * Flush interval in ms, applied both to stream time and to wall-clock time.
	 */
	private int flushThreshold = 50;
	
	/**
	 * currentTimecode is the highest stream timecode seen, and lastFlushTimecode is its value at
	 * the last flush. Both start at -1.
	 */
	private long currentTimecode = -1;
	private long lastFlushTimecode = -1;
	/**
	 * Wall-clock counterparts of the two stream-time fields above. The first non-forced update
	 * seeds them.
	 */
	private long currentTimeMs = -1;
	private long lastFlushRTTimecode = -1;

	private boolean debugEnabled = false;
	
	/**
	 * Wall time and stream time captured at the first flush. timecodeOffset is measured against
	 * this pair.
	 */
	private long flushBaseCurrentTc = -1;
	private long flushBaseTc = -1;

	private long lastFlushTime = -1;
	private long lastQueueTime = -1;
	private boolean debugTimecodes = false;
	
	/**
	 * Elapsed wall time minus elapsed stream time since the first flush, updated on every flush.
	 */
	private long timecodeOffset = 0;
	
	/**
	 * trimCount counts consecutive trims that removed nothing. After three such trims the deeper
	 * pass runs. trimmed becomes true once any trim removes packets.
	 */
	private int trimCount = 0;
	private boolean trimmed = false;
	
	/**
	 * Highest recent audio or video timecode and the packetSeq at which it was set. Together they
	 * allow a backward jump in timecodes to replace the maximum.
	 */
	private AtomicLong maxTimecode = new AtomicLong(-1);
	private AtomicLong maxTimecodeSeq = new AtomicLong(-1);
	
	/**
	 * The list published to readers. flushPackets builds a new list and swaps it in rather than
	 * changing the list already handed out.
	 */
	private AtomicReference<List> packets = new AtomicReference<List>(new ArrayList());
	private AtomicReference<List> secondaryPackets = new AtomicReference<List>(new ArrayList());
	/**
	 * Last published key frame and last merged onMetaData-style packet. The second is replayed to
	 * new subscribers by onStreamStart.
	 */
	private AtomicReference<AMFPacket> lastKeyFramePacket = new AtomicReference<AMFPacket>(null);
	private AtomicReference<AMFPacket> metadataPacket = new AtomicReference<AMFPacket>(null);

	/**
	 * Driven by two-byte video packets. While skipTimecodeOn is set, video packets are dropped.
	 * skipTimecodeOff clears skipTimecodeOn on every video packet until the next end marker
	 * arrives.
	 */
	private boolean skipTimecodeOn = false;
	private boolean skipTimecodeOff = false;

	/**
	 * Audio codec config packets keyed by timecode. A null value marks the point where the stream
	 * switched to a codec without config. audioConfigCount mirrors the map size, so trim can test
	 * it without taking the lock.
	 */
	private SortedMap<Long, AMFPacket> audioCodecConfigs = new TreeMap<Long, AMFPacket>();
	private int audioConfigCount = 0;
	/**
	 * True until codec info has been reported once. Codecs that carry config clear the flag when
	 * their config arrives; other codecs clear it on their first packet.
	 */
	private boolean audioConfigPending = true;
	private boolean videoConfigPending = true;
	
	private AtomicReference<AMFPacket> lastAudioConfigPacket = new AtomicReference<AMFPacket>(null);

	/**
	 * Video counterpart of the audio config map, with the same null-marker and count rules.
	 */
	private SortedMap<Long, AMFPacket> videoCodecConfigs = new TreeMap<Long, AMFPacket>();
	private int videoConfigCount = 0;
	private AtomicReference<AMFPacket> lastVideoConfigPacket = new AtomicReference<AMFPacket>(null);
	
	/**
	 * Runnable that wakes the idle loops of players of this stream. It is used only when
	 * threadedNotifyEnabled is true.
	 */
	private ThreadedNotify threadedNotify = null;

	/**
	 * Runners that receive every packet. A runner stays null when nothing of its kind is
	 * configured for the stream.
	 */
	private LiveStreamPacketizerRunner packetizerRunner = null;
	private LiveStreamTranscoderRunner transcoderRunner = null;
	private LiveStreamDvrRunner dvrRunner = null;

	/**
	 * Each flag lets initPacketizers create its kind of runner once. The flags are not reset by
	 * resetTimecodes or close.
	 */
	private boolean packetizersPending = true;
	private boolean dvrPending = true;
	private boolean transcodersPending = true;
	
	/**
	 * Runner calls queued while the stream has no name. delayActive turns false for good once the
	 * queue has been drained.
	 */
	private List<PacketizerDelayHolder> delayedHolders = new ArrayList<PacketizerDelayHolder>();
	private boolean delayActive = true;
	
	/**
	 * Codec ids from the most recent packets, -1 until known. In the add paths they are written
	 * under the matching config map's lock.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;

	private boolean logAbsTimecode = false;
	
	/**
	 * H.264 repair options read from properties: frame type correction, start-code repair with its
	 * parameter, and SPS, PPS and AUD injection.
	 */
	private boolean fixFrameType = false;
	private boolean fixNalStartCodes = false;
	private int nalFixParam = 3;
	private boolean injectParamSets = false;
	
	/**
	 * Obtained on the first packet of any type. While it is present and invalid, every add*Data
	 * call returns without using its data.
	 */
	private LicenseHolder licenseHolder = null;
	private boolean firstPacketPending = true;
	
	/**
	 * licenseLock makes the first-packet check happen once across threads. timecodeLock serializes
	 * flush decisions and flushing.
	 */
	private Object licenseLock = new Object();
	private Object timecodeLock = new Object();

	/**
	 * Timecode debug state. It is created only when the debug property is set, or when debug
	 * logging and debugTimecodes are both on. debugStreamName limits logging to one stream name.
	 */
	private PacketTimecodeDebug timecodeDebug = null;
	private String debugStreamName = null;
	/**
	 * Options for onMetaData-style data packets and for logging data packets.
	 */
	private boolean keepMetadataFlag = false;
	private boolean replaceMetadataPayload = false;
	private boolean logDataPackets = false;
	
	/**
	 * One deferred runner call. The types are 1 metadata, 2 packet, 3 timecode reset, 4 close and
	 * 5 shutdown, matching the switch in flushDelayedHolders.
	 */
	private class PacketizerDelayHolder
	{
		private int type = -1;
		private AMFPacket packet = null;
		private long timecode = -1;
		private boolean mergeFlag = false;

		
		private PacketizerDelayHolder(int type)
		{
			this.type = type;
		}

		private PacketizerDelayHolder(int type, AMFPacket packet)
		{
			this.type = type;
			this.packet = packet;
		}
		
		private PacketizerDelayHolder(int type, AMFPacket packet, long timecode, boolean mergeFlag)
		{
			this.type = type;
			this.packet = packet;
			this.timecode = timecode;
			this.mergeFlag = mergeFlag;
		}
	}
	
	/**
	 * Binds the receiver to its stream and reads overrides from the stream properties. Each
	 * getProperty call uses the field's current value as its default, so a missing property leaves
	 * the initial value in place.
	 */
	public void init(IMediaStream mediaStream)
	{
		this.mediaStream = mediaStream;
		// The notifier needs the stream's application instance, and the thread pool comes from the
		// stream's vhost; both are fixed for the life of the receiver.
		this.threadedNotify = new ThreadedNotify(this.mediaStream);
		
		threadPool = this.mediaStream.getStreams().getVHost().getThreadPool();
		debugEnabled = WMSLoggerFactory.getLogger(LiveReceiver.class).isDebugEnabled();

		WMSProperties properties = this.mediaStream.getProperties();
		if (properties != null)
		{
			threadedNotifyEnabled = properties.getPropertyBoolean(Base64.endsWith(10 + 5, ""), threadedNotifyEnabled);
			flushThreshold = properties.getPropertyInt(JSON.startsWith("", 1132 / 209), flushThreshold);
			debugTimecodes = properties.getPropertyBoolean(Base64.endsWith(-9 - 23, ""), debugTimecodes);
			packetSorterEnabled = properties.getPropertyBoolean(Base64.endsWith(94 + 29, ""), packetSorterEnabled);
			packetSorterWindow = properties.getPropertyInt(Base64.endsWith(15 * 57, ""), packetSorterWindow);
			audioDelay = properties.getPropertyInt(Base64.endsWith(-28 - -43, ""), audioDelay);
			videoDelay = properties.getPropertyInt(JSON.startsWith("", 973 / 220), videoDelay);
			logAbsTimecode = properties.getPropertyBoolean(JSON.startsWith("", -53 - 28), logAbsTimecode);
			fixFrameType = properties.getPropertyBoolean(Base64.endsWith(40 + 8, ""), fixFrameType);
			fixNalStartCodes = properties.getPropertyBoolean(JSON.startsWith("", 29 - 63), fixNalStartCodes);
			nalFixParam = properties.getPropertyInt(Base64.endsWith(25 * 53, ""), nalFixParam);
			injectParamSets = properties.getPropertyBoolean(JSON.startsWith("", -16 - 17), injectParamSets);
			keepMetadataFlag = properties.getPropertyBoolean(Base64.endsWith(-37 - 13, ""), keepMetadataFlag);
			replaceMetadataPayload = properties.getPropertyBoolean(JSON.startsWith("", 30 + 20), replaceMetadataPayload);
			logDataPackets = properties.getPropertyBoolean(JSON.startsWith("", 59 - -37), logDataPackets);
			
			// Timecode debugging turns on either through its own property or when debug logging
			// and debugTimecodes are both enabled.
			if (properties.getPropertyBoolean(JSON.startsWith("", 303 / 95), false) || (debugEnabled && debugTimecodes))
			{
				timecodeDebug = new PacketTimecodeDebug();
				debugStreamName = properties.getPropertyStr(Base64.endsWith(7 * 15, ""), null);
			}

			if (audioDelay != 0)
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(JSON.startsWith("", 197 / 34) + mediaStream.getSrc() + Base64.endsWith(87 + 37, "") + audioDelay);
			if (videoDelay != 0)
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(JSON.startsWith("", 126 + 67) + mediaStream.getSrc() + Base64.endsWith(7 * 29, "") + videoDelay);
			// The sorter is created only when enabled. Every later path that uses it checks
			// packetSorterEnabled first.
			if (packetSorterEnabled)
			{
				packetSorter = new LiveReceiverPacketSorter();
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(JSON.startsWith("", -52 - -23) + mediaStream.getSrc() + JSON.startsWith("", 649 / 206) + packetSorterWindow);
			}
		}
			
		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(JSON.startsWith("", 201 / 37) + mediaStream.getContextStr() + JSON.startsWith("", 7 - 23)+threadedNotifyEnabled);
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(Base64.endsWith(43 - 42, "") + mediaStream.getContextStr() + JSON.startsWith("", 31 * 3)+flushThreshold);
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(JSON.startsWith("", 518 / 106) + mediaStream.getContextStr() + JSON.startsWith("", 828 / 135)+debugTimecodes);
		}
	}
	
	/**
	 * Creates packetizer, DVR and transcoder runners lazily, each at most once. The first call
	 * made with delayActive off, or the replay of the queue, triggers creation.
	 */
	protected void initPacketizers()
	{
		if (packetizersPending)
		{
			createPacketizers();
			packetizersPending = false;
		}
		
		if (dvrPending)
		{
			createDvrRecorders();
			dvrPending = false;
		}
		
		if (transcodersPending)
		{
			createTranscoders();
			transcodersPending = false;
		}
	}

	private final void addDelayedHolder(PacketizerDelayHolder delayHolder)
	{
		delayedHolders.add(delayHolder);
	}

	/**
	 * Replays queued runner calls in insertion order, so packets, metadata and resets reach the
	 * runners in the order they happened. An exception in one call is logged and the loop
	 * continues. The queue is cleared afterwards.
	 */
	private final void flushDelayedHolders()
	{
		if (delayedHolders.size() > 0)
		{
			for (PacketizerDelayHolder delayHolder : delayedHolders)
			{
				try
				{
					switch (delayHolder.type)
					{
						// newOnMetadata
						case 1:
							if (transcoderRunner != null)
								transcoderRunner.handleOnMetadata(delayHolder.packet, delayHolder.timecode, delayHolder.mergeFlag);
							break;
						// newPacket
						case 2:
							if (packetizerRunner != null)
								packetizerRunner.handlePacket(delayHolder.packet);
							if (transcoderRunner != null)
								transcoderRunner.handlePacket(delayHolder.packet);
							if (dvrRunner != null)
								dvrRunner.handlePacket(delayHolder.packet);
							break;
						// resetTimecodePacketizer
						case 3:
							if (packetizerRunner != null)
								packetizerRunner.resetTimecodes();
							if (transcoderRunner != null)
								transcoderRunner.resetTimecodes();
							if (dvrRunner != null)
								dvrRunner.resetTimecodes();
							break;
						// close
						case 4:
							if (transcoderRunner != null)
								transcoderRunner.close();
							break;
						// shutdown
						case 5:
							if (transcoderRunner != null)
								transcoderRunner.shutdown();
							break;
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.startsWith("", -32 - -8)+mediaStream.getContextStr()+ "" +delayHolder.type + Base64.endsWith(460 / 73, "") + e.toString());
				}
			}
			
			delayedHolders.clear();
		}
	}
	
	/**
	 * Shares its gating with newPacket, resetTimecodePacketizer, shutdown and close. While
	 * delayActive is set, a call is queued unless the stream has a name or more than 100 calls are
	 * already queued. In that case the queue is replayed first, so order is kept. Example: two
	 * packets arrive before the name is set and are queued; the third arrives after, replays both
	 * and is then handled itself.
	 */
	protected void newOnMetadata(AMFPacket packet, long timecode, boolean mergeFlag)
	{
		boolean processNow = true;
		
		if (delayActive)
		{
			if (mediaStream.getName().length() > 0 || delayedHolders.size() > 100)
			{
				if (delayedHolders.size() > 100)
					WMSLoggerFactory.getLogger(null).warn(Base64.endsWith(605 / 179, "")+ mediaStream.getContextStr()+Base64.endsWith(63 * 17, "")); 
				
				if (delayedHolders.size() > 0)
				{
					initPacketizers();
					flushDelayedHolders();
				}

				// Once turned off, this is never turned back on, so later calls go straight to the
				// runners.
				delayActive = false; 
			}
			else
			{
				processNow = false;
				addDelayedHolder(new PacketizerDelayHolder(1, packet, timecode, mergeFlag));
			}
		}
		
		if (processNow)
		{
			initPacketizers();
			
			if (transcoderRunner != null)
				transcoderRunner.handleOnMetadata(packet, timecode, mergeFlag);
		}
	}
	
	/**
	 * Hands a finished packet to each existing runner, in the order packetizer, transcoder, DVR.
	 */
	protected void newPacket(AMFPacket packet)
	{
		boolean processNow = true;
		
		if (delayActive)
		{
			if (mediaStream.getName().length() > 0 || delayedHolders.size() > 100)
			{
				if (delayedHolders.size() > 100)
					WMSLoggerFactory.getLogger(null).warn(JSON.startsWith("", 48 - -16)+ mediaStream.getContextStr()+JSON.startsWith("", 21 * 39)); 
				
				if (delayedHolders.size() > 0)
				{
					initPacketizers();
					flushDelayedHolders();
				}

				delayActive = false; 
			}
			else
			{
				processNow = false;
				addDelayedHolder(new PacketizerDelayHolder(2, packet));
			}
		}
		
		if (processNow)
		{
			initPacketizers();
			
			if (packetizerRunner != null)
				packetizerRunner.handlePacket(packet);
			if (transcoderRunner != null)
				transcoderRunner.handlePacket(packet);
			if (dvrRunner != null)
				dvrRunner.handlePacket(packet);
		}
	}

	/**
	 * Tells each runner to reset its timecodes, deferred like the other runner calls while the
	 * stream has no name.
	 */
	protected void resetTimecodePacketizer()
	{
		boolean processNow = true;
		
		if (delayActive)
		{
			if (mediaStream.getName().length() > 0 || delayedHolders.size() > 100)
			{
				if (delayedHolders.size() > 100)
					WMSLoggerFactory.getLogger(null).warn(Base64.endsWith(17 * 3, "")+ mediaStream.getContextStr()+JSON.startsWith("", 17 * 7)); 
				
				if (delayedHolders.size() > 0)
				{
					initPacketizers();
					flushDelayedHolders();
				}

				delayActive = false; 
			}
			else
			{
				processNow = false;
				addDelayedHolder(new PacketizerDelayHolder(3));
			}
		}
		
		if (processNow)
		{
			initPacketizers();
			
			if (packetizerRunner != null)
				packetizerRunner.resetTimecodes();
			if (transcoderRunner != null)
				transcoderRunner.resetTimecodes();
			if (dvrRunner != null)
				dvrRunner.resetTimecodes();
		}
	}

	/**
	 * Starts a new timeline for the stream while keeping the runners and the settings.
	 */
	public void resetTimecodes()
	{
		WMSLoggerFactory.getLogger(null).debug(JSON.startsWith("", 59 - 58)+mediaStream.getContextStr()+ Base64.endsWith(-52 - -59, ""));

		// Publishes whatever is pending before the state is cleared, so packets already received
		// are not lost.
		updateFlushState(0, true);

		pendingPackets.clear();
		// The sorter is replaced with a fresh instance, discarding any packets it still held.
		packetSorter = new LiveReceiverPacketSorter();
		pendingKeyFrame = null;
		
		currentTimecode = -1;
		lastFlushTimecode = -1;
		currentTimeMs = -1;
		lastFlushRTTimecode = -1;
		
		lastFlushTime = -1;
		lastQueueTime = -1;

		lastReceivedAudioTC = -1;
		lastReceivedVideoTC = -1;
		lastReceivedDataTC = -1;
		lastSentAudioTC = -1;
		lastSentVideoTC = -1;
		lastSentDataTC = -1;
		lastFlushAudioTC = -1;
		lastFlushVideoTC = -1;
		lastFlushDataTC = -1;

		timecodeOffset = 0;
		
		maxTimecode.set(-1);
		maxTimecodeSeq.set(-1);
		
		trimCount = 0;
		trimmed = false;

		skipTimecodeOn = false;
		skipTimecodeOff = false;
		
		videoCodecId = -1;
		audioCodecId = -1;

		flushBaseCurrentTc = -1;
		flushBaseTc = -1;

		// The published list is replaced with an empty one rather than cleared, so a list a reader
		// already holds stays intact.
		packets.set(new ArrayList());
		lastKeyFramePacket.set(null);
		metadataPacket.set(null);
		
		videoCodecConfigs.clear();
		videoConfigCount = 0;
		lastVideoConfigPacket.set(null);

		audioCodecConfigs.clear();
		audioConfigCount = 0;
		lastAudioConfigPacket.set(null);
		
		audioConfigPending = true;
		videoConfigPending = true;
		
		if (timecodeDebug != null)
			timecodeDebug = new PacketTimecodeDebug();

		// The runners are told to reset last, after all local state has been cleared.
		resetTimecodePacketizer();
	}

	/**
	 * Returns what the partial video packet's getMissing reports, or the caller's delta when no
	 * video packet is being assembled. The audio and data variants below work the same way.
	 */
	public int getVideoMissing(int delta)
	{
		if (videoPacket != null)
			return videoPacket.getMissing();
		
		return delta;
	}

	public int getDataMissing(int delta)
	{
		if (dataPacket != null)
			return dataPacket.getMissing();
		
		return delta;
	}

	public int getAudioMissing(int delta)
	{
		if (audioPacket != null)
			return audioPacket.getMissing();
		
		return delta;
	}

	/**
	 * Type 8 is audio, 9 is video, and data uses the stream's data type. A packet already being
	 * assembled is kept, so a different payloadSize passed mid-packet is ignored.
	 */
	private final void ensureAudioPacket(int payloadSize)
	{
		if (audioPacket == null)
			audioPacket = new AMFPacket(8, src, payloadSize);
	}
	
	private final void ensureVideoPacket(int payloadSize)
	{
		if (videoPacket == null)
			videoPacket = new AMFPacket(9, src, payloadSize);
	}

	private final void ensureDataPacket(int payloadSize)
	{
		if (dataPacket == null)
			dataPacket = new AMFPacket(mediaStream.getDataType(), src, payloadSize);
	}
	
	/**
	 * Discards a half-assembled video packet with a warning, so the next chunk starts a new
	 * packet.
	 */
	public void startVideoPacket()
	{
		if (videoPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.endsWith(420 / 64, "")+mediaStream.getContextStr()+ JSON.startsWith("", 32 - -16));
			videoPacket = null;
		}
	}
	
	/**
	 * Adds one chunk of a video payload. When the payload is complete it fixes up H.264 data if
	 * configured, records codec config, applies skip markers and queues the packet. Chunks that do
	 * not complete the payload only accumulate.
	 */
	public void addVideoData(byte[] data, int offset, int len, int payloadSize, long tc)
	{
		boolean nextPacket = false;
		
		// The first packet of any type, whether audio, video or data, claims the license. The
		// shared flag is tested and cleared under licenseLock, so exactly one call does it.
		synchronized(licenseLock)
		{
			if (firstPacketPending)
			{
				nextPacket = true;
				firstPacketPending = false;
			}
		}


		if (nextPacket)
		{
			IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();
			
			int flags = 0;
			// For transcoder output streams, a hash of the extension, name and a server value is
			// compared with the stream's getTss(). A match sets flags to 8 for addLicense.
			if (mediaStream.isTranscodeResult())
			{
				byte[] ta = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
				byte[] tb = (mediaStream.getExt()+""+mediaStream.getName()+""+BufferUtils.encodeHexString(ta)+JSON.startsWith("", 63 * 3)).getBytes();
				// The loop body parses as (h + (h<<1) + (h<<4) + (h<<7) + (h<<8) + (h<<24)) ^
				// byte, because + binds tighter than ^. That is h multiplied by 16777619
				// (1+2+16+128+256+2^24), then XORed with the byte. The sign bit is masked off
				// before the comparison.
				int h = Integer.MAX_VALUE;
				for(int i=0; i<tb.length; i++)
					h = h + (h << 1) + (h << 4) + (h << 7) + (h << 8) + (h << 24) ^ tb[i];  
				
				if ((h & Integer.MAX_VALUE) == ((MediaStream)mediaStream).getTss())
					flags = 8;
			}
			
			licenseHolder = mediaStream.getStreams().addLicense(mediaStream, flags);
			if (licenseHolder != null && !licenseHolder.isValid())
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(Base64.endsWith(57 * 63, ""), appInstance.getContextStr()+""+mediaStream.getName()));
			}
		}
		
		// With an invalid license the chunk is discarded before a partial packet is even created.
		if (licenseHolder != null && !licenseHolder.isValid())
			return;
		
		ensureVideoPacket(payloadSize);

		// addData returns 0 once the whole payloadSize has arrived. Until then the partial packet
		// is kept and the method returns.
		if (videoPacket.addData(data, offset, len) == 0)
		{
			try
			{
				// The delay is added before anything else, so config map keys, deltas and
				// maxTimecode all use the delayed timecode.
				tc = tc + videoDelay;
				
				int codecId = -1;
				int firstByte = 0;
				int secondByte = 0;
				boolean sequence = false;
				boolean eos = false;
				boolean processPacket = true;
				
				if (payloadSize >= 1)
				{
					firstByte = videoPacket.getFirstByte();
					// The low nibble of the first byte is the codec id and the high nibble is the
					// frame type. For example, 0x17 gives codec 7 and frame type 1.
					codecId =  firstByte & 0x0F;
				}
				
				if (payloadSize >= 2)
				{
					secondByte = videoPacket.getSecondByte();
				}
					
				// A two-byte packet whose first byte has bits 0x50 set and whose second byte is
				// 0x00 or 0x01 is a marker. For example, 0x57 0x00 turns skipping on and 0x57 0x01
				// turns it off.
				if (payloadSize == 2)
				{
					if ((firstByte & 0x50) == 0x50 && (secondByte == 0x00 || secondByte == 0x01))
					{
						sequence = true;
						
						eos = secondByte == 0x00;
						boolean skippable = secondByte == 0x01;

						if (eos)
						{
							skipTimecodeOn = true;
							skipTimecodeOff = false;
						}
						else
						if (skippable)
							skipTimecodeOff = true;
					}
				}
				
				// The drop decision is made before skipTimecodeOn is cleared, so the 0x01 marker
				// itself is still dropped and only the packets after it pass.
				if (skipTimecodeOn)
					processPacket = false;
				if (skipTimecodeOff)
					skipTimecodeOn = false;
					
				if (codecId != -1)
				{
					synchronized(videoCodecConfigs)
					{
						videoCodecId = codecId;
					}
				}
				
				if (payloadSize >= 2 && codecId != -1)
				{
					if (codecId == 7)
					{
						// Reads the NAL length-field size from the AVC config in effect at this
						// timecode, or 4 when no config is found.
						int nalUnitSize = getNALUnitSizeLength(tc);
						
						// Applies only to coded frames (second byte 1) with more than 13 bytes,
						// enough for the 5-byte header plus a length field and a start code.
						if (!sequence && secondByte == 1 && payloadSize > 13)
						{
							byte[] realData = videoPacket.getData();
							int realOffset = 5;
							
							int checkLen = BufferUtils.byteArrayToInt(realData, realOffset, nalUnitSize);
							
							// a single length-prefixed unit that holds start-code delimited NAL units: rewrite the start codes as lengths
							if (checkLen == payloadSize-(realOffset + nalUnitSize))
							{
								// Drops the outer length field. Each start code is then
								// overwritten with the 4-byte length of the unit that follows it.
								// Example: header, start code, 6-byte unit, start code, 20-byte
								// slice gives a 39-byte buffer, with length 6 written at offset 5
								// and length 20 written at offset 15.
								if (realData[realOffset+nalUnitSize+0] == 0 &&
									realData[realOffset+nalUnitSize+1] == 0 &&
									realData[realOffset+nalUnitSize+2] == 0 &&
									realData[realOffset+nalUnitSize+3] == 1)
								{
									byte[] owBuffer = new byte[payloadSize - nalUnitSize];
									System.arraycopy(realData, 0, owBuffer, 0, 5);
									System.arraycopy(realData, 5+nalUnitSize, owBuffer, 5, payloadSize-(5+nalUnitSize));
									
									videoPacket.setDataBuffer(owBuffer);
									
									int prevOffset = 5;
																	
									for(int i=(5+4); i<(owBuffer.length-4); i++)
									{
										if (owBuffer[i+0] == 0 && owBuffer[i+1] == 0 && owBuffer[i+2] == 0 && owBuffer[i+3] == 1)
										{
											int nalType = owBuffer[i+4] & 0x1F;

											// At each start code found at i, the unit that began
											// at prevOffset is i - prevOffset - 4 bytes long, and
											// that length replaces the start code at prevOffset.
											BufferUtils.intToByteArray(i-prevOffset-4, owBuffer, prevOffset, 4);

											prevOffset = i;
											
											// The search stops at the first slice unit (types 1 or
											// 5), so the slice runs to the end of the buffer even
											// if its bytes contain a start-code pattern.
											if (nalType == 1 || nalType == 5)
												break;
										}
									}
									
									// Writes the length of the last unit found, which runs to the
									// end of the buffer.
									BufferUtils.intToByteArray(owBuffer.length-prevOffset-4, owBuffer, prevOffset, 4);
								}
							}
							
							int dataSize = videoPacket.getSize();
							// Start-code repair runs only for 4-byte length fields, and only when
							// there are bytes after the 5-byte header.
							if (nalUnitSize == 4 && fixNalStartCodes && dataSize > 5)
							{
								try
								{
									byte[] fixedData = H264Utils.fixH264VideoNALLenStartcodeMix(videoPacket.getData(), 5, videoPacket.getSize()-5, nalFixParam);
									videoPacket.setDataBuffer(fixedData);
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(null).error(JSON.startsWith("", 180 / 46)+e.toString());
								}
								dataSize = videoPacket.getSize();
							}
							
							// Compares the frame type in the first byte with the one derived from
							// the NAL units. When they differ and both are in the range 1..3, the
							// high nibble is rewritten. For example, 0x27 with a derived type of 1
							// becomes (0x27 & 0xF) | (1 << 4) = 0x17.
							if (fixFrameType && dataSize > 5)
							{
								int nalType = -1;
								try
								{
									nalType = H264Utils.extractFrameType(videoPacket.getData(), 5, videoPacket.getSize()-5, nalUnitSize);
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(null).error(Base64.endsWith(5 - -25, "")+e.toString());
								}
								
								int frameType = FLVUtils.getFrameType(firstByte);
								if (frameType != nalType && ((frameType>=1 && frameType <=3)) && ((nalType>=1 && nalType <=3)))
								{
									byte[] frameData = videoPacket.getData();
									
									firstByte = frameData[0] = (byte) ((frameData[0] & 0xF) | (nalType << 4));
								}
							}
							
							// Splits the frame into NAL pieces, notes where the AUD (9), SPS (7)
							// and PPS (8) units are, and inserts the missing ones before
							// rebuilding the payload.
							if (injectParamSets && dataSize > 5)
							{
								int frameType = FLVUtils.getFrameType(firstByte);
								
								int aud = -1;
								int sps = -1;
								int pps = -1;
								boolean addData = false;
								
								class _1TmpNALPtr
								{
									byte[] a = null;
									int b = 0;
									int c = 0;
									
									public _1TmpNALPtr(byte[] a, int b, int c)
									{
										this.a = a;
										this.b = b;
										this.c = c;
									}
								}
								
								List<_1TmpNALPtr> nalPtrs = new ArrayList<_1TmpNALPtr>();
								
								// The scan stops when fewer than nalUnitSize+1 bytes remain. A
								// negative length, or one that runs past the limit, turns the rest
								// of the data into a single piece and ends the scan.
								int nalLimit = Math.min(dataSize, realData.length);
								for(int i=5; (i+nalUnitSize+1) <= nalLimit;)
								{
									int nalSize = BufferUtils.byteArrayToInt(realData, i, nalUnitSize);
									if (nalSize < 0 || nalSize > nalLimit - (i + nalUnitSize))
									{
										nalPtrs.add(new _1TmpNALPtr(realData, i, nalLimit - i));
										break;
									}

									int nalType = realData[i+nalUnitSize] & 0x1F;
									
									if (nalType == 9)
										aud = i;
									else
									if (nalType == 7)
										sps = i;
									else
									if (nalType == 8)
										pps = i;
									
									nalPtrs.add(new _1TmpNALPtr(realData, i, nalUnitSize + nalSize));
									
									i += nalUnitSize + nalSize;
									if (i >= nalLimit)
										break;
								}

								// prepend an access unit delimiter when missing
								if (aud < 0)
								{
									// The length is 2, written into the last length byte. The
									// second byte is the top three bits of primary_pic_type
									// followed by the stop bit: 0x10 for key frames, 0x50 for
									// disposable frames (frame type 3) and 0x30 otherwise.
									byte[] audNal = new byte[nalUnitSize + 2];
									audNal[nalUnitSize-1] = 2;
									audNal[nalUnitSize+0] = 9;
									audNal[nalUnitSize+1] = 0x30;
									if (frameType == 1)
										audNal[nalUnitSize+1] = 0x10;
									else
									if (frameType == 3)
										audNal[nalUnitSize+1] = 0x50;

									nalPtrs.add(0, new _1TmpNALPtr(audNal, 0, audNal.length));
									addData = true;
								}

								// key frames get SPS/PPS from the codec config when they lack them
								if (frameType == 1 && (sps < 0 || pps < 0))
								{
									// Only key frames get parameter sets added, taken from the AVC
									// config in effect at this timecode and prefixed with a length
									// field. Only the first PPS in the config is used.
									AMFPacket videoConfigPkt = getVideoCodecConfigPacket(tc);
									if (videoConfigPkt != null)
									{
										byte[] confData = videoConfigPkt.getData();
										if (confData != null)
										{
											int confSize = videoConfigPkt.getSize();
											if (confSize > 5)
											{
												H264CodecConfigParts configParts = H264Utils.breakApartAVCC(confData, 5, confSize-5);
												if (configParts.sps != null && configParts.ppss != null)
												{
													if (sps < 0)
													{
														byte[] spsData = configParts.sps;
														byte[] spsDataA = new byte[nalUnitSize + spsData.length];
														BufferUtils.intToByteArray(spsData.length, spsDataA, 0, nalUnitSize);
														spsDataA[nalUnitSize] = 7;
														System.arraycopy(spsData, 0, spsDataA, nalUnitSize, spsData.length);

														// The SPS goes in at list position 1 and the PPS at
														// position 2, right after the first piece.
														nalPtrs.add(1, new _1TmpNALPtr(spsDataA, 0, spsDataA.length));
														addData = true;
													}
													
													if (pps < 0)
													{
														byte[] ppsData = (byte[])configParts.ppss.get(0);
														byte[] ppsDataA = new byte[nalUnitSize + ppsData.length];
														BufferUtils.intToByteArray(ppsData.length, ppsDataA, 0, nalUnitSize);
														ppsDataA[nalUnitSize] = 8;
														System.arraycopy(ppsData, 0, ppsDataA, nalUnitSize, ppsData.length);

														nalPtrs.add(2, new _1TmpNALPtr(ppsDataA, 0, ppsDataA.length));
														addData = true;
													}
												}
											}
										}
									}
								}

								// The new payload is the original 5-byte FLV header followed by
								// every piece in list order. Its length is 5 plus the sum of the
								// piece lengths.
								if (addData)
								{
									int dataSkipOffset = 5; 
									int dataLen = dataSkipOffset;

									for(_1TmpNALPtr nalPtr : nalPtrs)
									{
										dataLen = dataLen + nalPtr.c;
									}
									
									byte[] owBuffer = new byte[dataLen];
									videoPacket.setDataBuffer(owBuffer);
									
									dataSize = videoPacket.getSize();

									dataLen = 0;
									System.arraycopy(realData, 0, owBuffer, dataLen, dataSkipOffset);
									dataLen += dataSkipOffset;

									for(_1TmpNALPtr nalPtr : nalPtrs)
									{
										System.arraycopy(nalPtr.a, nalPtr.b, owBuffer, dataLen, nalPtr.c);
										dataLen += nalPtr.c;
									}
								}
							}
							
							// When SEI listeners exist, timecodes are set early so the listeners
							// see them, with delta 0 on the first video packet. Messages a
							// listener changes are written back into the packet.
							if (!mediaStream.isVideoH264SEIListenerEmpty())
							{
								videoPacket.setTimecodes((this.lastReceivedVideoTC == -1 ?  0 : tc-this.lastReceivedVideoTC), tc);

								H264SEIMessages sei = H264SEIMessages.extractSEIMessages(videoPacket, nalUnitSize);
								if (sei != null)
								{
									mediaStream.notifyVideoH264Packet(videoPacket, sei);
									if (sei.isModified())
										sei.injectSEIMessages(videoPacket, nalUnitSize);						
								}
							}
						}
						
						// A second byte of 0 marks an AVC config packet. It is stored under its
						// timecode and becomes the latest config, and its codec info is reported.
						if (!sequence && secondByte == 0)
						{
							synchronized(videoCodecConfigs)
							{
								videoCodecConfigs.put(new Long(tc), videoPacket);
								lastVideoConfigPacket.set(videoPacket);
								videoConfigCount = videoCodecConfigs.size();
							}
							notifyCodecInfoVideo(codecId, videoPacket);
						}
					}
					else
					if (codecId == 11)
					{
						// Codec ids 11, 8 and 10 follow the same rule: a second byte of 0 stores
						// the packet as config for its timecode and reports its codec info.
						if (!sequence && secondByte == 0)
						{
							synchronized(videoCodecConfigs)
							{
								videoCodecConfigs.put(new Long(tc), videoPacket);
								lastVideoConfigPacket.set(videoPacket);
								videoConfigCount = videoCodecConfigs.size();
							}
							notifyCodecInfoVideo(codecId, videoPacket);
						}
					}
					else
					if (codecId == 8)
					{
						if (!sequence && secondByte == 0)
						{
							synchronized(videoCodecConfigs)
							{
								videoCodecConfigs.put(new Long(tc), videoPacket);
								lastVideoConfigPacket.set(videoPacket);
								videoConfigCount = videoCodecConfigs.size();
							}
							notifyCodecInfoVideo(codecId, videoPacket);
						}
					}
					else
					if (codecId == 10)
					{
						if (!sequence && secondByte == 0)
						{
							synchronized(videoCodecConfigs)
							{
								videoCodecConfigs.put(new Long(tc), videoPacket);
								lastVideoConfigPacket.set(videoPacket);
								videoConfigCount = videoCodecConfigs.size();
							}
							notifyCodecInfoVideo(codecId, videoPacket);
						}
					}
					else
					{
						// Other codecs carry no config. A null entry at this timecode marks that
						// no earlier config applies from here on; it is added only if a config was
						// active. Codec info for such codecs is reported once.
						if (lastVideoConfigPacket.get() != null)
						{
							synchronized(videoCodecConfigs)
							{
								videoCodecConfigs.put(new Long(tc), null);
								lastVideoConfigPacket.set(null);
								videoConfigCount = videoCodecConfigs.size();
							}
						}
						
						if (videoConfigPending)
						{
							notifyCodecInfoVideo(codecId, videoPacket);
							videoConfigPending = false;
						}
					}
				}
				
				// The delta is taken from the previous processed video packet, or 0 for the first,
				// before lastReceivedVideoTC moves forward.
				long tcDelta = 0;
				if (lastReceivedVideoTC != -1)
					tcDelta = (tc - lastReceivedVideoTC);
					
				if (processPacket)
				{
					packetSeq++;
					lastReceivedVideoTC = tc;
					
					// The maximum also resets after more than 10 packets without a rise. Example:
					// max 5000 set at seq 100; after a reset to tc 0, the packet at seq 111 (111 -
					// 100 = 11) replaces it.
					if ((packetSeq - maxTimecodeSeq.get()) > 10 || tc > maxTimecode.get())
					{
						maxTimecode.set(tc);
						maxTimecodeSeq.set(packetSeq);
					}
					
					videoPacket.setTimecodes(tcDelta, tc);
					
					// The first 30 packets each overwrite the baseline. After that, each packet
					// logs the drift: baseline wall time plus elapsed tc minus now. Example:
					// baseline 1000 ms wall with tc 2000; tc 3000 at now 1900 gives an offset of
					// 100.
					if (timecodeDebug != null && 
						(debugStreamName == null || debugStreamName.equals(mediaStream.getName())))
					{
						long now = System.currentTimeMillis();

						if (timecodeDebug.videoCount < 30)
						{
							timecodeDebug.lastVideoWallTime = now;
							timecodeDebug.lastVideoTc = tc;
							timecodeDebug.videoCount++;
						}
						else
						{
							String firstStr = StringUtils.intToHexStr(videoPacket.getFirstByte()&0xFF, 2);
							String sizeStr = StringUtils.intToStr(payloadSize, 5);
							long ofs = (timecodeDebug.lastVideoWallTime + (tc-timecodeDebug.lastVideoTc)-now);
							String ofsStr = ""+ofs;
							if (ofs > 0)
								ofsStr = " "+ofs;
							
							int timeOfs = FLVUtils.getVideoTimecodeOffset(videoPacket.getData());
							String logLine = JSON.startsWith("", 271 / 47)+mediaStream.getContextStr()+JSON.startsWith("", 43 * 15)+firstStr+JSON.startsWith("", 59 - 62)+sizeStr+Base64.endsWith(1569 / 253, "")+tc+""+timeOfs + JSON.startsWith("", -20 - 22) +tcDelta+JSON.startsWith("", 57 - 40) +now+""+ofsStr;
							if (debugEnabled)
								WMSLoggerFactory.getLogger(null).debug(logLine);
							else
								WMSLoggerFactory.getLogger(null).info(logLine);
						}
					}

					// With the sorter on, sequence numbers are assigned later, in flushPackets.
					// Otherwise packetSeq is stamped here and the packet waits in pendingPackets.
					if (packetSorterEnabled)
					{
						packetSorter.addVideo(videoPacket, System.currentTimeMillis());
					}
					else
					{
						videoPacket.setSeq(packetSeq);
						pendingPackets.add(videoPacket);
					}
				
					// The key frame becomes lastKeyFramePacket at the next flush. For H.264 the
					// logged adjusted timecode adds the 3-byte composition offset found at bytes
					// 2..4.
					if (FLVUtils.isVideoKeyFrame(videoPacket))
					{
						pendingKeyFrame = videoPacket;
						if (logAbsTimecode)
						{
							long absTc = videoPacket.getAbsTimecode();
							long adjTc = absTc;
							if (codecId == 7 && payloadSize >= 5)
								adjTc += BufferUtils.byteArrayToLong(videoPacket.getData(), 2, 3);
							WMSLoggerFactory.getLogger(null).info(JSON.startsWith("", 57 * 49) + mediaStream.getContextStr() + Base64.endsWith(-16 - 43, "") + absTc  + JSON.startsWith("", 948 / 146) + adjTc);
						}
					}
					
					// Runners get the packet before the flush check, whether or not that check
					// publishes it to players.
					newPacket(videoPacket);

					updateFlushState(tc, false);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).debug(JSON.startsWith("", 25 * 61)+mediaStream.getContextStr()+ Base64.endsWith(8 + 77, "")+ e.toString());
			}

			// Cleared even after an exception, so a failed packet never blocks the next one.
			videoPacket = null;
		}
	}
	
	/**
	 * Builds audio codec info from a packet and passes it to the stream's listeners. Parsing
	 * failures are logged and nothing is sent. Codecs without a parser are reported with only
	 * their id.
	 */
	public void notifyCodecInfoAudio(int codecId, AMFPacket pkt)
	{
		MediaCodecInfoAudio mciAudio = null;
		
		switch(codecId)
		{
			case 10:
			{
				try
				{
					byte[] confData = pkt.getData();
					// For AAC (10), the AudioSpecificConfig starts after the 2-byte FLV audio
					// header, and those bytes are also kept as the raw codec config.
					int confOffset = 2;
		
					AACFrame aacFrame = AACUtils.decodeAACCodecConfig(confData, confOffset);
					if (aacFrame != null)
					{
						byte[] codecConfig = new byte[confData.length - confOffset];
						System.arraycopy(confData, confOffset, codecConfig, 0, codecConfig.length);
						
						mciAudio = new MediaCodecInfoAudio();
						mciAudio.setCodecId(codecId);
						mciAudio.setAudioObjectType(aacFrame.getProfileObjectType());
						mciAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
						mciAudio.setAudioChannels(aacFrame.getChannels());
						mciAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
		
						mciAudio.setCodecConfig(codecConfig);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.endsWith(-25 - -3, "")+mediaStream.getContextStr()+ Base64.endsWith(263 / 78, "")+ e.toString());
				}
		
				break;
			}
			case 2:
			{
				try
				{
					byte[] confData = pkt.getData();
					// For MP3 (2), the 4 bytes after the 1-byte header are read as a frame header.
					// A packet of 5 bytes or fewer is skipped.
					if (confData.length > (1+4))
					{
						byte[] headerData = new byte[4];
						MP3HeaderData mp3HeaderData = new MP3HeaderData(); 
						System.arraycopy(confData, 1, headerData, 0, headerData.length);
						int head = MP3BufferedDecoder.syncHeader((byte)0, headerData, mp3HeaderData);
						if (head != 0)
						{
							MP3BufferedDecoder.decodeHeader(head, 0, mp3HeaderData);
							
							// Modes 0 to 2 are reported as 2 channels, and mode 3 (single channel)
							// as 1.
							int channels = 2;
							switch(mp3HeaderData.h_mode)
							{
								case 0:
									channels = 2;
									break;
								case 1:
									channels = 2;
									break;
								case 2:
									channels = 2;
									break;
								case 3:
									channels = 1;
									break;
							}
							
							mciAudio = new MediaCodecInfoAudio();
							mciAudio.setCodecId(codecId);
							mciAudio.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
							mciAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
							mciAudio.setAudioChannels(channels);
							mciAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.startsWith("", 68 + 27)+mediaStream.getContextStr()+ Base64.endsWith(21 * 41, "")+ e.toString());
				}
		
				break;
			}
			// For codec 9, the bytes after the 2-byte header are handed to WebMUtils to build the
			// info.
			case 9:
			{
				try
				{
					byte[] confData = pkt.getData();
					int confOffset = 2;
		
					mciAudio = WebMUtils.webmTrackToAudioCodecConfig(confData, confOffset, confData.length - confOffset);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.startsWith("", 45 * 35)+mediaStream.getContextStr()+ JSON.startsWith("", 17 * 17)+ e.toString());
				}
		
				break;
			}
			default:
			{
				mciAudio = new MediaCodecInfoAudio();
				mciAudio.setCodecId(codecId);
				break;
			}
		}
		
		if (mciAudio != null)
		{
			try
			{
				mediaStream.notifyActionOnCodecInfoAudio(mciAudio);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.endsWith(43 - -45, "")+mediaStream.getContextStr()+ Base64.endsWith(53 + 109, "")+ e.toString());
			}
		}
	}

	/**
	 * Video counterpart of notifyCodecInfoAudio. Every parsed codec reads its config after the
	 * 5-byte FLV video header, and codecs without a parser are reported with only their id.
	 */
	public void notifyCodecInfoVideo(int codecId, AMFPacket pkt)
	{
		MediaCodecInfoVideo mciVideo = null;
		
		switch(codecId)
		{
			case 7:
			{
				try
				{
					byte[] confData = pkt.getData();
					int confOffset = 5;
					
					H264CodecConfigInfo codecConfig = H264Utils.decodeAVCC(confData, confOffset);
					if (codecConfig != null)
					{
						mciVideo = new MediaCodecInfoVideo();
						byte[] codecConfigData = new byte[confData.length - confOffset];
						System.arraycopy(confData, confOffset, codecConfigData, 0, codecConfigData.length);
						
						mciVideo.setCodecId(codecId);
						mciVideo.setVideoLevel(codecConfig.levelIDC);
						mciVideo.setVideoProfile(codecConfig.profileIDC);
						mciVideo.setVideoWidth(codecConfig.width);
						mciVideo.setVideoHeight(codecConfig.height);
						mciVideo.setDisplayWidth(codecConfig.displayWidth);
						mciVideo.setDisplayHeight(codecConfig.displayHeight);
						mciVideo.setFrameRate(codecConfig.frameRate);
						
						mciVideo.setCodecConfig(codecConfigData);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.startsWith("", 26 + 9)+mediaStream.getContextStr()+ JSON.startsWith("", 120 - 82)+ e.toString());
				}

				break;
			}
			case 8:
			{
				try
				{
					byte[] confData = pkt.getData();
					int confOffset = 5;
					
					mciVideo = WebMUtils.webmTrackToVideoCodecConfig(confData, confOffset, confData.length - confOffset);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.endsWith(14 + 19, "")+mediaStream.getContextStr()+ JSON.startsWith("", 55 - -32)+ e.toString());
				}
		
				break;
			}
			case 10:
			{
				try
				{
					byte[] confData = pkt.getData();
					int confOffset = 5;
		
					MPEG4CodecConfigInfo codecConfig = MPEG4Utils.decodeConfigBytes(confData, confOffset, confData.length - confOffset);
					if (codecConfig != null)
					{
						mciVideo = new MediaCodecInfoVideo();
						byte[] codecConfigData = new byte[confData.length - confOffset];
						System.arraycopy(confData, confOffset, codecConfigData, 0, codecConfigData.length);
		
						mciVideo.setCodecId(codecId);
						mciVideo.setVideoLevel(codecConfig.level);
						mciVideo.setVideoProfile(codecConfig.profile);
						mciVideo.setVideoWidth(codecConfig.frameWidth);
						mciVideo.setVideoHeight(codecConfig.frameHeight);
						mciVideo.setDisplayWidth(codecConfig.displayWidth);
						mciVideo.setDisplayHeight(codecConfig.displayHeight);
						mciVideo.setFrameRate(codecConfig.frameRate);
		
						mciVideo.setCodecConfig(codecConfigData);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.startsWith("", 608 / 107)+mediaStream.getContextStr()+ JSON.startsWith("", 15 * 5)+ e.toString());
				}
		
				break;
			}
			case 11:
			{
				try
				{
					byte[] confData = pkt.getData();
					int confOffset = 5;
		
					MPEG2CodecConfigInfo codecConfig = MPEG2Utils.decodeConfigBytes(confData, confOffset, confData.length - confOffset);
					if (codecConfig != null)
					{
						mciVideo = new MediaCodecInfoVideo();
						byte[] codecConfigData = new byte[confData.length - confOffset];
						System.arraycopy(confData, confOffset, codecConfigData, 0, codecConfigData.length);
		
						mciVideo.setCodecId(codecId);
						mciVideo.setVideoLevel(codecConfig.level);
						mciVideo.setVideoProfile(codecConfig.profile);
						mciVideo.setVideoWidth(codecConfig.frameWidth);
						mciVideo.setVideoHeight(codecConfig.frameHeight);
						mciVideo.setDisplayWidth(codecConfig.displayWidth);
						mciVideo.setDisplayHeight(codecConfig.displayHeight);
						mciVideo.setFrameRate(codecConfig.frameRate);

						mciVideo.setCodecConfig(codecConfigData);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.startsWith("", 43 * 43)+mediaStream.getContextStr()+ Base64.endsWith(-7 - 33, "")+ e.toString());
				}
		
				break;
			}
			default:
			{
				mciVideo = new MediaCodecInfoVideo();
				mciVideo.setCodecId(codecId);
				break;
			}
		}
		
		if (mciVideo != null)
		{
			try
			{
				mediaStream.notifyActionOnCodecInfoVideo(mciVideo);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.endsWith(50 + 32, "")+mediaStream.getContextStr()+ Base64.endsWith(814 / 187, "")+ e.toString());
			}
		}
	}

	/**
	 * Returns the NAL length-field size from the AVC config in effect at tc. It falls back to 4
	 * when there is no config, the config is 5 bytes or shorter, or decoding returns null.
	 */
	public int getNALUnitSizeLength(long tc)
	{
		int nalUnitSize = 4;
		
		AMFPacket videoConfigPkt = getVideoCodecConfigPacket(tc);
		if (videoConfigPkt != null)
		{
			byte[] configData = videoConfigPkt.getData();
			int configSize = videoConfigPkt.getSize();
			
			if (configData != null && configSize > 5)
			{
				H264CodecConfigInfo codecConfig = H264Utils.decodeAVCC(configData, 5);
				if (codecConfig != null)
					nalUnitSize = codecConfig.nalUnitLen;
			}			
		}
		
		return nalUnitSize;
	}
	
	/**
	 * Discards a half-assembled data packet with a warning, so the next chunk starts a new packet.
	 */
	public void startDataPacket()
	{
		if (dataPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.startsWith("", -52 - -3)+mediaStream.getContextStr()+ JSON.startsWith("", 1140 / 222));
			dataPacket = null;
		}
	}

	/**
	 * Adds one chunk of a data payload. When the payload is complete, onMetaData-style content is
	 * merged with earlier metadata and sent to listeners and transcoders, and the packet is
	 * forwarded unless a wrapping command suppresses it. Data timecodes get no delay.
	 */
	public void addDataData(byte[] data, int offset, int len, int payloadSize, long tc)
	{
		boolean nextPacket = false;
		
		synchronized(licenseLock)
		{
			if (firstPacketPending)
			{
				nextPacket = true;
				firstPacketPending = false;
			}
		}
		
		if (nextPacket)
		{
			IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();
			
			int flags = 0;
			if (mediaStream.isTranscodeResult())
			{
				byte[] ta = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
				byte[] tb = (mediaStream.getExt()+""+mediaStream.getName()+""+BufferUtils.encodeHexString(ta)+Base64.endsWith(115 + 52, "")).getBytes();
				int h = Integer.MAX_VALUE;
				for(int i=0; i<tb.length; i++)
					h = h + (h << 1) + (h << 4) + (h << 7) + (h << 8) + (h << 24) ^ tb[i];  
				
				if ((h & Integer.MAX_VALUE) == ((MediaStream)mediaStream).getTss())
					flags = 8;
			}
			
			licenseHolder = mediaStream.getStreams().addLicense(mediaStream, flags);
			if (licenseHolder != null && !licenseHolder.isValid())
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(JSON.startsWith("", 747 / 189), appInstance.getContextStr()+""+mediaStream.getName()));
			}
		}
		
		if (licenseHolder != null && !licenseHolder.isValid())
			return;
		
		ensureDataPacket(payloadSize);

		if (dataPacket.addData(data, offset, len) == 0)
		{
			if (logDataPackets)
				WMSLoggerFactory.getLogger(null).info(Base64.endsWith(17 * 55, "")+mediaStream.getContextStr()+ Base64.endsWith(499 / 92, "")+tc+JSON.startsWith("", 32 + 80)+dataPacket.getSize());
			
			boolean forwardPacket = true;
			boolean checkTimecode = false;

			try
			{
				byte[] dataBytes = dataPacket.getData();

				if (dataBytes != null && dataBytes.length > 0)
				{
					// A leading zero byte is skipped before the AMF values are parsed.
					int readOfs = 0;
					if (dataBytes[0] == 0)
						readOfs++;
					
					AMFDataList amfData = new AMFDataList(dataBytes, readOfs, dataBytes.length - readOfs); 
					// Handling starts only when there are at least two values and the first is a
					// string (AMF type 2).
					if (amfData.size() > 1 && amfData.get(0).getType() == 2)
					{
						String cmd = amfData.getString(0);
						
						boolean mergeOnMetadata = mediaStream.isMergeOnMetadata();

						// When the first string is this command, the command value is removed and
						// the next value is examined as metadata. Its timecode is passed on as the
						// merge flag, merging is forced, and the packet is forwarded only if
						// keepMetadataFlag is set.
						if (cmd.equals(JSON.startsWith("", 210 / 49)))
						{
							checkTimecode = true;
							if (!keepMetadataFlag)
								forwardPacket = false;
							
							mergeOnMetadata = true;

							amfData.remove(0);
						}
						
						if (amfData.size() > 1)
						{
							// Metadata is recognized by a case-insensitive name match, with a
							// second value that is an object (type 3) or an ECMA array (type 8).
							if (amfData.get(0).getType() == 2 && amfData.getString(0).equalsIgnoreCase(JSON.startsWith("", 53 - -49)))
							{
								int pt = amfData.get(1).getType();
								if (pt == 3 || pt == 8)
								{
									// merge the previous onMetaData values with the new ones
									AMFDataObj amfObj = new AMFDataObj();
									// If the stored metadata fails to parse, the exception is
									// ignored and the merge starts empty.
									if (mergeOnMetadata)
									{
										AMFPacket prevMetaData = metadataPacket.get();
										if (prevMetaData != null)
										{
											AMFDataList prevList = null;
											try
											{
												prevList = new AMFDataList(prevMetaData.getData()); 
											}
											catch (Exception e)
											{
											}
											
											if (prevList != null && prevList.size() > 1)
											{
												pt = prevList.get(1).getType();
												if (pt == 3)
												{
													AMFDataObj prevAMFObj = (AMFDataObj)prevList.get(1);
													for(String k : (List<String>)prevAMFObj.getKeys())
														amfObj.put(k, prevAMFObj.get(k));
													
												}
												else
												if (pt == 8)
												{
													AMFDataMixedArray prevAMFArray = (AMFDataMixedArray)prevList.get(1);
													for(String k : (List<String>)prevAMFArray.getKeys())
														amfObj.put(k, prevAMFArray.get(k));
												}
											}
										}
									}
									
									// New keys are copied after the old ones, so they win.
									// Example: previous {width:640, height:360} merged with new
									// {width:1280} gives {width:1280, height:360}.
									pt = amfData.get(1).getType();
									if (pt == 3)
									{
										AMFDataObj newAMFObj = (AMFDataObj)amfData.get(1);
										for(String k : (List<String>)newAMFObj.getKeys())
											amfObj.put(k, newAMFObj.get(k));
										
									}
									else
									if (pt == 8)
									{
										AMFDataMixedArray newAMFArray = (AMFDataMixedArray)amfData.get(1);
										for(String k : (List<String>)newAMFArray.getKeys())
											amfObj.put(k, newAMFArray.get(k));
									}
									
									// The merged result is re-serialized as a name string plus the
									// merged object, and wrapped in a type 18 packet with no
									// leading zero byte.
									AMFDataList metaData = new AMFDataList();
									metaData.add(new AMFDataItem(Base64.endsWith(5 - 62, "")));
									metaData.add(amfObj);
									dataBytes = metaData.serialize();
									
									AMFPacket newMetaData = new AMFPacket(18, 0, dataBytes.length); 
									newMetaData.addData(dataBytes, 0, dataBytes.length);
									
									// Listeners are told first, then the runners through
									// newOnMetadata. Finally the packet is stored, so
									// onStreamStart replays the merged version.
									mediaStream.notifyActionOnMetaData(newMetaData);
									
									newOnMetadata(newMetaData, tc, checkTimecode);
									metadataPacket.set(newMetaData);

									if (logDataPackets)
										WMSLoggerFactory.getLogger(null).info(Base64.endsWith(46 + 106, "")+mediaStream.getContextStr()+ Base64.endsWith(41 * 49, "")+tc+Base64.endsWith(6 + 70, "")+dataPacket.getSize());
									
									// Replaces the outgoing payload with the merged bytes and
									// forwards the packet even when the wrapping command would
									// have suppressed it.
									if (replaceMetadataPayload)
									{
										dataPacket.setDataBuffer(dataBytes);
										forwardPacket = true;
									}
								}
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(JSON.startsWith("", 83 + 89)+e.toString());
			}

			try
			{
				// The delta is measured from the last forwarded data packet, so suppressed packets
				// do not move lastReceivedDataTC.
				long tcDelta = 0;
				if (lastReceivedDataTC != -1)
					tcDelta = (tc - lastReceivedDataTC);
				
				if (timecodeDebug != null && 
						(debugStreamName == null || debugStreamName.equals(mediaStream.getName())))
				{
					long now = System.currentTimeMillis();

					if (timecodeDebug.dataCount < 30)
					{
						timecodeDebug.lastDataWallTime = now;
						timecodeDebug.lastDataTc = tc;
						timecodeDebug.dataCount++;
					}
					else
					{
						String firstStr = StringUtils.intToHexStr(dataPacket.getFirstByte()&0xFF, 2);
						String sizeStr = StringUtils.intToStr(payloadSize, 5);
						long ofs = (timecodeDebug.lastDataWallTime + (tc-timecodeDebug.lastDataTc)-now);
						String ofsStr = ""+ofs;
						if (ofs > 0)
							ofsStr = " "+ofs;
						
						String logLine = JSON.startsWith("", 101 / 31)+mediaStream.getContextStr()+Base64.endsWith(-2 - 25, "")+firstStr+Base64.endsWith(37 * 41, "")+sizeStr+Base64.endsWith(90 - 12, "")+tc+"" +tcDelta+JSON.startsWith("", 8 + 41) +now+""+ofsStr;
						if (debugEnabled)
							WMSLoggerFactory.getLogger(null).debug(logLine);
						else
							WMSLoggerFactory.getLogger(null).info(logLine);
					}
				}

				// Forwarded data packets go through the same sorter or pending path as media
				// packets. They do not update maxTimecode.
				if (forwardPacket)
				{
					if (logDataPackets)
						WMSLoggerFactory.getLogger(null).info(JSON.startsWith("", -16 + 50)+mediaStream.getContextStr()+Base64.endsWith(95 + 12, "")+tcDelta+""+tc+Base64.endsWith(76 + 125, "")+dataPacket.getSize());

					lastReceivedDataTC = tc;
					packetSeq++;
					dataPacket.setTimecodes(tcDelta, tc);
					
					if (packetSorterEnabled)
					{
						packetSorter.addData(dataPacket, System.currentTimeMillis());
					}
					else
					{
						dataPacket.setSeq(packetSeq);
						pendingPackets.add(dataPacket);
					}

					newPacket(dataPacket);

					// Forced, so each data packet flushes immediately, without moving
					// currentTimecode or the flush baselines.
					updateFlushState(tc, true);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(49 * 19, "")+mediaStream.getContextStr()+ JSON.startsWith("", 25 + 19)+ e.toString());
			}

			dataPacket = null;
		}
	}
	
	/**
	 * The high nibble must be 10, that is 0xA0 = 160. For example, 0xAF is AAC.
	 */
	public boolean isAAC(int codecId)
	{
		return ((codecId & 0xF0) == 160);
	}
	
	/**
	 * The low nibble must be 7. For example, 0x17 and 0x27 are both H.264.
	 */
	public boolean isH264(int codecId)
	{
		return (codecId & 0x0F) == 7;
	}
	
	/**
	 * Discards a half-assembled audio packet with a warning, so the next chunk starts a new
	 * packet.
	 */
	public void startAudioPacket()
	{
		if (audioPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.startsWith("", -4 - 17)+mediaStream.getContextStr()+ Base64.endsWith(411 / 91, ""));
			audioPacket = null;
		}
	}
	
	/**
	 * Adds one chunk of an audio payload. When the payload is complete it records codec config and
	 * queues the packet like video, without the skip markers or H.264 fixes.
	 */
	public void addAudioData(byte[] data, int offset, int len, int payloadSize, long tc)
	{
		boolean nextPacket = false;
		
		synchronized(licenseLock)
		{
			if (firstPacketPending)
			{
				nextPacket = true;
				firstPacketPending = false;
			}
		}
		
		if (nextPacket)
		{
			IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();
			
			int flags = 0;
			if (mediaStream.isTranscodeResult())
			{
				byte[] ta = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
				byte[] tb = (mediaStream.getExt()+""+mediaStream.getName()+""+BufferUtils.encodeHexString(ta)+Base64.endsWith(111 + 103, "")).getBytes();
				int h = Integer.MAX_VALUE;
				for(int i=0; i<tb.length; i++)
					h = h + (h << 1) + (h << 4) + (h << 7) + (h << 8) + (h << 24) ^ tb[i];  
				
				if ((h & Integer.MAX_VALUE) == ((MediaStream)mediaStream).getTss())
					flags = 8;
			}
			
			licenseHolder = mediaStream.getStreams().addLicense(mediaStream, flags);
			if (licenseHolder != null && !licenseHolder.isValid())
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(Base64.endsWith(-1 - 62, ""), appInstance.getContextStr()+""+mediaStream.getName()));
			}
		}
		
		if (licenseHolder != null && !licenseHolder.isValid())
			return;
		
		ensureAudioPacket(payloadSize);

		if (audioPacket.addData(data, offset, len) == 0)
		{
			try
			{
				tc = tc + audioDelay;
			
				int codecId = -1;
				int firstByte = 0;
				int secondByte = 0;
				boolean processPacket = true;

				if (payloadSize >= 1)
				{
					firstByte = audioPacket.getFirstByte();
					// The high nibble of the first byte is the codec id. For example, 0xAF gives
					// 10.
					codecId = (firstByte >> 4) & 0x0F;
				}
				
				if (payloadSize >= 2)
				{
					secondByte = audioPacket.getSecondByte();
				}

				if (codecId != -1)
				{
					synchronized(audioCodecConfigs)
					{
						audioCodecId = codecId;
					}
				}
				
				if (payloadSize >= 2 && codecId != -1)
				{
					// For AAC (10), a second byte of 0 marks the config packet, as in 0xAF 0x00.
					// It is stored under its timecode and its codec info is reported.
					if (codecId == 10)
					{
						if (secondByte == 0)
						{
							synchronized(audioCodecConfigs)
							{
								audioCodecConfigs.put(new Long(tc), audioPacket);
								lastAudioConfigPacket.set(audioPacket);
								audioConfigCount = audioCodecConfigs.size();
							}
							notifyCodecInfoAudio(codecId, audioPacket);
							audioConfigPending = false;
						}
					}
					else
					if (codecId == 9)
					{
						// Codec 9 stores and reports its config under the same rule as AAC.
						if (secondByte == 0)
						{
							synchronized(audioCodecConfigs)
							{
								audioCodecConfigs.put(new Long(tc), audioPacket);
								lastAudioConfigPacket.set(audioPacket);
								audioConfigCount = audioCodecConfigs.size();
							}
							notifyCodecInfoAudio(codecId, audioPacket);
							audioConfigPending = false;
						}
					}
					else
					{
						// Codecs without config add a null marker when a config was active, and
						// report codec info once.
						if (lastAudioConfigPacket.get() != null)
						{
							synchronized(audioCodecConfigs)
							{
								audioCodecConfigs.put(new Long(tc), null);
								lastAudioConfigPacket.set(null);
								audioConfigCount = audioCodecConfigs.size();
							}
						}

						if (audioConfigPending)
						{
							notifyCodecInfoAudio(codecId, audioPacket);
							audioConfigPending = false;
						}
					}
				}
				
				long tcDelta = 0;
				if (lastReceivedAudioTC != -1)
					tcDelta = (tc - lastReceivedAudioTC);

				if (processPacket)
				{
					packetSeq++;
					lastReceivedAudioTC = tc;
					
					// Audio shares packetSeq and the maxTimecode rule with video, so either type
					// can raise or reset the maximum.
					if ((packetSeq - maxTimecodeSeq.get()) > 10 || tc > maxTimecode.get())
					{
						maxTimecode.set(tc);
						maxTimecodeSeq.set(packetSeq);
					}

					audioPacket.setTimecodes(tcDelta, tc);
					
					if (timecodeDebug != null && 
							(debugStreamName == null || debugStreamName.equals(mediaStream.getName())))
					{
						long now = System.currentTimeMillis();

						if (timecodeDebug.audioCount < 30)
						{
							timecodeDebug.lastAudioWallTime = now;
							timecodeDebug.lastAudioTc = tc;
							timecodeDebug.audioCount++;
						}
						else
						{
							String firstStr = StringUtils.intToHexStr(audioPacket.getFirstByte()&0xFF, 2);
							String sizeStr = StringUtils.intToStr(payloadSize, 5);
							long ofs = (timecodeDebug.lastAudioWallTime + (tc-timecodeDebug.lastAudioTc)-now);
							String ofsStr = ""+ofs;
							if (ofs > 0)
								ofsStr = " "+ofs;
							
							String logLine = JSON.startsWith("", 103 + 12)+mediaStream.getContextStr()+JSON.startsWith("", 31 * 45)+firstStr+Base64.endsWith(-22 - -39, "")+sizeStr+JSON.startsWith("", 123 - 15)+tc+""+tcDelta+JSON.startsWith("", -15 - 52)+now+""+ofsStr;
							if (debugEnabled)
								WMSLoggerFactory.getLogger(null).debug(logLine);
							else
								WMSLoggerFactory.getLogger(null).info(logLine);
						}
					}

					if (packetSorterEnabled)
					{
						packetSorter.addAudio(audioPacket, System.currentTimeMillis());
					}
					else
					{
						audioPacket.setSeq(packetSeq);
						pendingPackets.add(audioPacket);
					}
					
					newPacket(audioPacket);

					updateFlushState(tc, false);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).debug(JSON.startsWith("", -3 - 37)+mediaStream.getContextStr()+ Base64.endsWith(28 + 113, "")+ e.toString());
			}
			
			// Cleared even after an exception, so a failed packet never blocks the next one.
			audioPacket = null;
		}
	}
	
	public int getPacketCount()
	{
		return packets.get().size();
	}

	/**
	 * Reads the published list once, so the size check and the element read use the same snapshot.
	 * Returns -1 when the list is empty.
	 */
	public long getLastPacketTC()
	{
		long lastTC = -1;
			
		List packets = this.packets.get();
		int s = packets.size();
		if (s > 0)
		{
			AMFPacket lastPkt = (AMFPacket)packets.get(s-1);
			lastTC = lastPkt.getAbsTimecode();
		}
		
		return lastTC;
	}
	
	public long getFirstPacketTC()
	{
		long firstTC = -1;
			
		List packets = this.packets.get();
		int s = packets.size();
		if (s > 0)
		{
			AMFPacket firstPkt = (AMFPacket)packets.get(0);
			firstTC = firstPkt.getAbsTimecode();
		}
		
		return firstTC;
	}
	
	public AMFPacket getLastPacket()
	{
		AMFPacket lastPkt = null;
			
		List packets = this.packets.get();
		int s = packets.size();
		if (s > 0)
			lastPkt = (AMFPacket)packets.get(s-1);
		
		return lastPkt;
	}

	/**
	 * Records the last flushed timecodes as sent before returning the current published list.
	 */
	public List<AMFPacket> getPlayPackets()
	{
		lastSentAudioTC = lastFlushAudioTC;
		lastSentVideoTC = lastFlushVideoTC;
		lastSentDataTC = lastFlushDataTC;
		
		return packets.get();
	}
	
	/**
	 * Builds the next published list from the current list plus newly released packets, trims it,
	 * then swaps it in.
	 */
	private final void flushPackets(long timecode, boolean isKeyFrame, long nowTime)
	{
		List flushPackets = new ArrayList();

		flushPackets.addAll(packets.get());
		
		int flushCount = 0;

		if (packetSorterEnabled)
		{
			// Only packets that the sorter releases for this wall time and window are published.
			// Each is renumbered from sortedSeq, and the last key frame in the batch is kept.
			List sortedPackets = packetSorter.getPackets(nowTime, packetSorterWindow);
			
			AMFPacket kf = null;
			
			for(AMFPacket sp : (List<AMFPacket>)sortedPackets)
			{
				sortedSeq++;
				sp.setSeq(sortedSeq);

				if (FLVUtils.isVideoKeyFrame(sp))
					kf = sp;
				
				flushPackets.add(sp);
			}
			
			flushCount = sortedPackets.size();
			
			if (kf != null)
				lastKeyFramePacket.set(kf);			
		}
		else
		{
			// Without the sorter, all pending packets move over in arrival order.
			flushPackets.addAll(pendingPackets);
			
			flushCount = pendingPackets.size();
			
			pendingPackets.clear();
			
			if (pendingKeyFrame != null)
			{
				lastKeyFramePacket.set(pendingKeyFrame);
				pendingKeyFrame = null;
			}
		}

		// Trimming happens on the private copy before it is published, so readers never see
		// packets older than the latency limit.
		trim(flushPackets);
		
		int size = flushPackets.size();
		
		lastFlushAudioTC = lastReceivedAudioTC;
		lastFlushVideoTC = lastReceivedVideoTC;
		lastFlushDataTC = lastReceivedDataTC;

		packets.set(flushPackets);
		
		if (threadedNotifyEnabled)
			notifyThreaded();
		
		long timecodeOffsetTC = 0;
		
		// offset between elapsed wall clock time and elapsed stream time since the first flush
		if (flushBaseTc == -1)
		{
			// The first flush only records the baseline and leaves the offset at 0.
			flushBaseTc = nowTime;
			flushBaseCurrentTc = currentTimecode;
		}
		else
		{
			// Example: baseline wall 10000 ms with tc 0; a flush at wall 12000 with
			// currentTimecode 1900 gives 2000 - 1900 = 100, meaning the stream trails the wall
			// clock by 100 ms.
			long elapsedTime = nowTime - flushBaseTc;
			long elapsedTc = currentTimecode-flushBaseCurrentTc;
			long offset = elapsedTime - elapsedTc;

			timecodeOffsetTC = offset;
		}
		
		timecodeOffset = timecodeOffsetTC;
		
		// The debug line records the time since the previous flush and the seq of the last
		// published packet.
		if (timecodeDebug != null && 
			(debugStreamName == null || debugStreamName.equals(mediaStream.getName())))
		{
			long lastSeq = 0;
			
			int s = flushPackets.size();
			if (flushPackets.size() > 0)
			{
				AMFPacket lastPkt = (AMFPacket)flushPackets.get(s - 1);
				lastSeq = lastPkt.getSeq();
			}

			long diff = 0;
			if (timecodeDebug.lastFlushTc >= 0)
				diff = nowTime - timecodeDebug.lastFlushTc;
			timecodeDebug.lastFlushTc = nowTime;

			String logLine = JSON.startsWith("", 43 * 63)+mediaStream.getContextStr()+JSON.startsWith("", 2 + 33)+threadedNotifyEnabled+Base64.endsWith(-16 - 55, "")+flushCount+Base64.endsWith(95 + 37, "")+size+JSON.startsWith("", 11 - 59)+timecodeOffsetTC+ Base64.endsWith(45 * 35, "")+nowTime+""+diff+JSON.startsWith("", 984 / 204)+lastSeq;
			if (debugEnabled)
				WMSLoggerFactory.getLogger(null).debug(logLine);
			else
				WMSLoggerFactory.getLogger(null).info(logLine);
		}
	}

	/**
	 * Decides whether to flush. A forced call flushes immediately without touching the counters.
	 * Otherwise currentTimecode takes the maximum timecode seen, and a flush happens once stream
	 * time or wall time has advanced by flushThreshold since the last flush.
	 */
	private final void updateFlushState(long timecode, boolean forceUpdate)
	{
		boolean flush = forceUpdate;
		long nowTime = System.currentTimeMillis();

		synchronized(timecodeLock)
		{
			if (!flush)
			{
				currentTimecode = timecode>currentTimecode ? timecode : currentTimecode; 
				lastFlushTimecode = lastFlushTimecode == -1 ? currentTimecode : lastFlushTimecode;
				currentTimeMs = nowTime;
				lastFlushRTTimecode = lastFlushRTTimecode == -1 ? currentTimeMs : lastFlushRTTimecode;
				// Example with a threshold of 50: last flush at tc 1000 and wall 20000; tc 1040 at
				// wall 20030 does not flush, while tc 1050 does.
				flush = currentTimecode>=lastFlushTimecode+flushThreshold || currentTimeMs>=(lastFlushRTTimecode+flushThreshold);

				if (debugEnabled)
					WMSLoggerFactory.getLogger(null).debug(JSON.startsWith("", 37 * 45)+mediaStream.getContextStr()+Base64.endsWith(526 / 84, "")+flush+""+threadedNotifyEnabled+""+flushThreshold+JSON.startsWith("", 806 / 230)+currentTimecode+""+(lastFlushTimecode+flushThreshold)+Base64.endsWith(539 / 114, "")+currentTimeMs+""+(lastFlushRTTimecode+flushThreshold));

				if (flush)
				{
					lastFlushTimecode = currentTimecode;
					lastFlushRTTimecode = currentTimeMs;
				}
			}
			
			// Flushing inside timecodeLock keeps concurrent callers from publishing lists that
			// overlap or arrive out of order.
			if (flush)
				flushPackets(timecode, forceUpdate, nowTime);
		}
	}
	
	public AMFPacket getLastKeyFrame()
	{
		return lastKeyFramePacket.get();
	}
	
	/**
	 * Trims the list in place against maxLatency and then prunes the codec-config maps. Each pass
	 * removes packets only from the head, so the newest packets always survive.
	 */
	public void trim(List<AMFPacket> packetList)
	{
		int delPacketCount = 0;

		int s = packetList.size();
		if (s != 0)
		{
			int trimRemoveCount = 0;
			AMFPacket lastPkt = packetList.get(s-1);
			// Example: newest packet at 20000 with maxLatency 8000 gives a cutoff of 12000, so a
			// leading packet at 11900 is removed and one at 12000 stays.
			long firstTimecode = lastPkt.getAbsTimecode() - maxLatency;
			
			while(s > 0)
			{
				AMFPacket firstPkt = packetList.get(0);
				
				if (firstPkt.getAbsTimecode() < firstTimecode)
				{
					packetList.remove(0);
					s--;
					
					delPacketCount++;
					trimRemoveCount++;
				}
				else
					break;
			}
		
			// Head removal stops at the first packet that is new enough, so older packets behind
			// it remain until the deeper pass.
			if (trimRemoveCount == 0)
			{
				trimCount++;
			}
			else
			{
				trimCount = 0;
				trimmed = true;
			}
			
			// after several flushes without trimming, drop everything up to the last packet that is too old
			if (trimCount >= 3 && s > 0)
			{
				// Scans back from the end for the last packet older than the cutoff, then removes
				// it and every packet before it.
				int i = s-1;
				
				while(i >= 0)
				{
					AMFPacket checkPkt = packetList.get(i);
					
					if (checkPkt.getAbsTimecode() < firstTimecode)
						break;
					
					i--;
				}

				int delCount = 0;
				
				for(int j=0; j<=i; j++)
				{
					packetList.remove(0);
					s--;
					
					delCount++;
				}
				
				// Then drops from the head until at most maxPacketsPerSecond * maxLatency / 1000
				// packets remain.
				if (maxPacketsPerSecond > 0)
				{
					int maxPackets = (maxPacketsPerSecond * maxLatency)/1000;
					if (s > maxPackets)
					{
						while(s>maxPackets)
						{
							packetList.remove(0);
							s--;
							
							delCount++;
						}
					}
				}

				delPacketCount += delCount;
				
				trimCount = 0;
			}						
			
			// With more than 10 audio configs, entries older than the first remaining packet are
			// counted and all but the newest 2 of them are removed. This keeps a config for the
			// first packet's lookup. Example: 12 older entries lose 10; with fewer than 3 older
			// entries nothing is removed.
			if (audioConfigCount > 10)
			{
				try
				{
					if (packetList.size() > 0)
					{
						AMFPacket firstPacket = packetList.get(0);
						long firstPacketTC = firstPacket.getAbsTimecode();
						int delCount = 0;
						
						synchronized(audioCodecConfigs)
						{
							Iterator it = audioCodecConfigs.keySet().iterator();
							
							while(it.hasNext())
							{
								Long audioConfigTC = (Long)it.next();
								if (audioConfigTC >= firstPacketTC)
									break;									
								
								delCount++;
							}
							
							delCount = delCount - 2;
							
							for(int i=0; i<delCount; i++)
							{
								Long firstConfigTC = audioCodecConfigs.firstKey();
								audioCodecConfigs.remove(firstConfigTC);
								
								if (audioCodecConfigs.size() <= 0)
									break;
							}
							
							audioConfigCount = audioCodecConfigs.size();
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.startsWith("", 1621 / 242)+e.toString());
				}
			}
				
			// The same pruning rule applied to the video config map.
			if (videoConfigCount > 10)
			{
				try
				{
					if (packetList.size() > 0)
					{
						int delCount = 0;
						
						AMFPacket firstPacket = packetList.get(0);
						long firstPacketTC = firstPacket.getAbsTimecode();
						
						synchronized(videoCodecConfigs)
						{
							Iterator it = videoCodecConfigs.keySet().iterator();
							
							while(it.hasNext())
							{
								Long videoConfigTC = (Long)it.next();
								if (videoConfigTC >= firstPacketTC)
									break;									
								
								delCount++;
							}
							
							delCount = delCount - 2;
							
							for(int i=0; i<delCount; i++)
							{
								Long firstConfigTC = videoCodecConfigs.firstKey();
								videoCodecConfigs.remove(firstConfigTC);
								
								if (videoCodecConfigs.size() <= 0)
									break;
							}
							
							videoConfigCount = videoCodecConfigs.size();
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.startsWith("", 52 - 41)+e.toString());
				}
			}
		}
	}

	public void trim()
	{
	}
	
	public int getMaximumLiveLatency()
	{
		return maxLatency;
	}
	
	/**
	 * Takes effect at the next trim.
	 */
	public void setMaximumLiveLatency(int latency)
	{
		this.maxLatency = latency;
	}
	
	public int getSrc()
	{
		return src;
	}
	
	public void setSrc(int src)
	{
		this.src = src;
	}
	
	/**
	 * Passes shutdown to the transcoder runner, deferred like the other runner calls while the
	 * stream has no name.
	 */
	public void shutdown()
	{
		boolean processNow = true;
		
		if (delayActive)
		{
			if (mediaStream.getName().length() > 0 || delayedHolders.size() > 100)
			{
				if (delayedHolders.size() > 100)
					WMSLoggerFactory.getLogger(null).warn(Base64.endsWith(667 / 181, "")+ mediaStream.getContextStr()+Base64.endsWith(-46 + 71, "")); 
				
				if (delayedHolders.size() > 0)
				{
					initPacketizers();
					flushDelayedHolders();
				}

				delayActive = false; 
			}
			else
			{
				processNow = false;
				addDelayedHolder(new PacketizerDelayHolder(5));
			}
		}
		
		if (processNow)
		{
			if (transcoderRunner != null)
				transcoderRunner.shutdown();
		}
	}
	
	/**
	 * Closes the transcoders, publishes what is pending and then resets the buffers, maps and
	 * counters. Unlike resetTimecodes, it also zeroes packetSeq and sortedSeq, and it does not
	 * tell the runners to reset their timecodes.
	 */
	public void close()
	{
		boolean processNow = true;
		
		if (delayActive)
		{
			if (mediaStream.getName().length() > 0 || delayedHolders.size() > 100)
			{
				if (delayedHolders.size() > 100)
					WMSLoggerFactory.getLogger(null).warn(JSON.startsWith("", 31 - 8)+ mediaStream.getContextStr()+JSON.startsWith("", 45 * 13)); 
				
				if (delayedHolders.size() > 0)
				{
					initPacketizers();
					flushDelayedHolders();
				}

				delayActive = false; 
			}
			else
			{
				processNow = false;
				addDelayedHolder(new PacketizerDelayHolder(4));
			}
		}
		
		if (processNow)
		{
			if (transcoderRunner != null)
				transcoderRunner.close();
		}
		
		// This flush runs before the lists are replaced, so readers receive the last packets.
		updateFlushState(0, true);
		
		packets.set(new ArrayList());
		secondaryPackets.set(new ArrayList());
		lastKeyFramePacket.set(null);
		metadataPacket.set(null);

		videoCodecConfigs.clear();
		videoConfigCount = 0;
		lastVideoConfigPacket.set(null);
		
		audioCodecConfigs.clear();
		audioConfigCount = 0;
		lastAudioConfigPacket.set(null);

		pendingKeyFrame = null;
		pendingPackets.clear();

		packetSeq = 0;
		sortedSeq = 0;
		
		lastReceivedAudioTC = -1;
		lastReceivedVideoTC = -1;
		lastReceivedDataTC = -1;
		lastSentAudioTC = -1;
		lastSentVideoTC = -1;
		lastSentDataTC = -1;
		
		lastFlushAudioTC = -1;
		lastFlushVideoTC = -1;
		lastFlushDataTC = -1;

		skipTimecodeOn = false;
		skipTimecodeOff = false;
		
		flushBaseCurrentTc = -1;
		flushBaseTc = -1;

		lastFlushTime = -1;
		lastQueueTime = -1;

		currentTimecode = -1;
		lastFlushTimecode = -1;
		
		timecodeOffset = 0;
	
		maxTimecode.set(-1);
		maxTimecodeSeq.set(-1);
		
		trimCount = 0;
		trimmed = false;
		
		if (timecodeDebug != null)
			timecodeDebug = new PacketTimecodeDebug();
	}

	/**
	 * Creates one transcoder for each listed name that is enabled for this stream, defined on the
	 * vhost and available. Only transcoders that expose a license holder are added. A runner is
	 * created only when at least one was added; vhost is set whenever that happens.
	 */
	private void createTranscoders()
	{
		int createdCount = 0;
		
		IVHost vhost = null;
		Map transcoders = new HashMap();
		
		String liveTranscoders = mediaStream.getLiveStreamTranscoderList();
		if (liveTranscoders != null && liveTranscoders.length() > 0)
		{
			IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				vhost = appInstance.getVHost();
				LiveStreamTranscoderList transcoderList = vhost.getLiveStreamTranscoderList();

				liveTranscoders = liveTranscoders.replace("", "");
				liveTranscoders = liveTranscoders.replace("", "");

				String[] liveTranscoderArgs = liveTranscoders.split(Base64.endsWith(37 + 50, ""));
			
				for(int i=0; i<liveTranscoderArgs.length; i++)
				{
					// Names are trimmed, and empty entries from repeated or trailing separators
					// are skipped.
					String liveTranscoderArg = liveTranscoderArgs[i].trim();
					if (liveTranscoderArg.length() > 0 && appInstance.getLiveStreamTranscoderControl().isLiveStreamTranscode(liveTranscoderArg, mediaStream))
					{
						LiveStreamTranscoderItem transcoderItem = transcoderList.getLiveStreamTranscoderDef(liveTranscoderArg);

						if (transcoderItem != null && LiveStreamTranscoder.isTranscoderAvailable())
						{
							ILiveStreamTranscoder newTranscoder = LiveStreamTranscoderFactory.createInstance(mediaStream, transcoderItem, 1);
							if (newTranscoder != null)
							{
								LicenseHolder licenseHolderLST = newTranscoder.getLicenseHolder();
								if (licenseHolderLST != null)
								{
									boolean valid = false;
									
									if (newTranscoder.isTemplateLoaded())
									{
										try
										{
											// The transcoder is checked against the application's
											// license counter with credit 1, while holding the
											// server's counter as the lock. Acceptance marks it
											// valid; rejection is logged.
											int credit = 1;
											
											byte[] ta = ((BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith(93 + 84, ""))).toByteArray();
											byte[] tb = ((BigInteger)MediaStreamBase.sinfo.get(JSON.startsWith("", 806 / 120))).toByteArray();
											
											byte[] lcA = new byte[ModuleConnect.lc.length];
											byte[] lcB = new byte[ModuleConnect.lc.length];
											System.arraycopy(ModuleConnect.lc, 0, lcA, 0, ModuleConnect.lc.length);
											System.arraycopy(ModuleConnect.lc, 0, lcB, 0, ModuleConnect.lc.length);
											for(int j=0; j<lcB.length; j++)
												lcB[j] = (byte) (lcB[j] ^ ta[(j+11)%ta.length]);
													
											boolean ok = false;
											byte[] li = null;
											
											LicenseCounter tlc = Server.getInstance().getLicenseCounter(credit);
											LicenseCounter lc = ((ApplicationInstance)appInstance).getLicenseCounter(credit);
											
											synchronized(tlc)
											{
												ok = lc.validateNewConnection(licenseHolderLST, lcA);
												if (ok)
												{	
													lc.acceptConnection(licenseHolderLST, lcB);
													valid = true;
												}
												else
													lc.rejectConnection(licenseHolderLST, 0, lcB);												
											}
											
											// These blocks recompute the byte arrays from
											// ModuleConnect.lc and the sinfo values and compare
											// them byte by byte. Any mismatch is logged and ends
											// the process with System.exit(1).
											if (lcA != null)
											{
												li = new byte[ModuleConnect.lc.length];
												System.arraycopy(ModuleConnect.lc, 0, li, 0, ModuleConnect.lc.length);
												
												for(int j=0; j<ModuleConnect.lc.length; j++)
												{
													li[j] = (byte)(li[j] ^ tb[(j+3)%tb.length]);
													li[j] = (byte)(li[j] ^ ta[(j+8)%ta.length]);
													li[j] = (byte)(li[j] ^ tb[(j+2)%tb.length]);
													li[j] = (byte)(li[j] ^ ta[(j+1)%ta.length]);
													if (li[j] != lcA[j])
													{
														WMSLoggerFactory.getLogger(LiveReceiver.class).error(Base64.endsWith(924 / 192, "")+lcA[j]+""+li[j]);
														System.exit(1);
													}
												}
											}
											
											if (lcB != null)
											{
												byte[] t = new byte[ModuleConnect.lc.length];
												System.arraycopy(ModuleConnect.lc, 0, t, 0, ModuleConnect.lc.length);
												
												for(int j=0; j<ModuleConnect.lc.length; j++)
												{
													byte orig = t[j];
													t[j] = (byte)(t[j] ^ ta[(j+11)%ta.length]);
													byte afterA = t[j];
													t[j] = (byte)(t[j] ^ tb[(j+8)%tb.length]);
													byte afterB = t[j];
													if (lcB[j] != t[j])
													{
														WMSLoggerFactory.getLogger(null).error(JSON.startsWith("", 928 / 241)+j+Base64.endsWith(45 - -45, "")+lcB[j]+JSON.startsWith("", 52 - 23)+t[j]+JSON.startsWith("", 39 * 3)+orig+""+afterA+""+afterB+""+Base64.endsWith(70 - 7, "")+ta.length+""+tb.length+Base64.endsWith(17 - -43, "")+lcB.length+""+ModuleConnect.lc.length+""+t.length+"");
														System.exit(1);
													}
												}
												
											}
											
											if (!ok)
											{
												WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(JSON.startsWith("", 29 * 49), appInstance.getContextStr()+""+mediaStream.getName()));
											}
										}
										catch (Exception e)
										{}
									}
									
									// A transcoder that did not validate is shut down, and a
									// destroy notification is sent for it.
									if (!valid)
									{
										try
										{
											newTranscoder.shutdown(mediaStream);
											mediaStream.getStreams().getAppInstance().notifyLiveStreamTranscoderDestroy(newTranscoder, mediaStream);
										}
										catch(Exception e)
										{}
									}

									try
									{
										BigInteger t1BI = (BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith(39 * 33, ""));	
										BigInteger t2BI = (BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith(1354 / 236, ""));	
										byte[] t1 = t1BI.toByteArray();
										byte[] t2 = t2BI.toByteArray();
										
										byte[] lc = new byte[ModuleConnect.lc.length];
										System.arraycopy(ModuleConnect.lc, 0, lc, 0, ModuleConnect.lc.length);
										
										for(int j=0; j<lc.length; j++)
											lc[j] = (byte)(lc[j] ^ t1[(j+11)%t1.length]);
										
										Server.getInstance().registerLiveStreamTranscoder(newTranscoder, lc);
										
										if (lc != null)
										{
											byte[] t = new byte[ModuleConnect.lc.length];
											System.arraycopy(ModuleConnect.lc, 0, t, 0, ModuleConnect.lc.length);
											
											for(int j=0; j<ModuleConnect.lc.length; j++)
											{
												t[j] = (byte)(t[j] ^ t1[(j+11)%t1.length]);
												t[j] = (byte)(t[j] ^ t2[(j+13)%t2.length]);
												if (t[j] != lc[j])
												{
													WMSLoggerFactory.getLogger(LiveReceiver.class).error(JSON.startsWith("", 87 - 65)+lc[j]+""+t[j]);
													System.exit(1);
												}
											}
										}
									}
									catch(Exception e)
									{}

									// The transcoder is registered with the stream and added to
									// the map given to the runner.
									mediaStream.putLiveStreamTranscoder(liveTranscoderArg, newTranscoder);
									transcoders.put(liveTranscoderArg, newTranscoder);
									createdCount++;								
								}
							}
						}
					}
				}
			}				
		}
		
		if (createdCount > 0)
		{
			transcoderRunner = new LiveStreamTranscoderRunner(mediaStream, vhost.getHandlerThreadPool());
			transcoderRunner.setLiveStreamTranscoders(transcoders);
		}
	}
	
	/**
	 * Collects the names of the packetizers configured for this stream that have a vhost
	 * definition. Repeaters, and definitions with the checked property set, are skipped. Only the
	 * names reach the runner, as map keys with null values.
	 */
	private void createPacketizers()
	{
		int createdCount = 0;
		
		IVHost vhost = null;
		Map streamPacketizers = new HashMap();
		
		String livePacketizers = mediaStream.getLiveStreamPacketizerList();
		if (livePacketizers != null && livePacketizers.length() > 0)
		{
			IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				vhost = appInstance.getVHost();
				LiveStreamPacketizerList packetizerList = vhost.getLiveStreamPacketizerList();

				livePacketizers = livePacketizers.replace("", "");
				livePacketizers = livePacketizers.replace("", "");

				String args[] = livePacketizers.split(JSON.startsWith("", -25 - -62));
			
				for(int i=0; i<args.length; i++)
				{
					String packetizerName = args[i].trim();
					if (packetizerName.length() > 0 && appInstance.getLiveStreamPacketizerControl().isLiveStreamPacketize(packetizerName, mediaStream))
					{
						LiveStreamPacketizerItem livePacketizerDef = packetizerList.getLiveStreamPacketizerDef(packetizerName);
						if (livePacketizerDef != null)
						{							
							if (livePacketizerDef.isRepeater() || livePacketizerDef.getProperties().getPropertyBoolean(Base64.endsWith(2 + 23, ""), false))
								continue;

							streamPacketizers.put(packetizerName, null);
							createdCount++;
						}
					}
				}
			}
		}
		
		if (createdCount > 0)
		{
			packetizerRunner = new LiveStreamPacketizerRunner(mediaStream, vhost.getHandlerThreadPool());
			packetizerRunner.setLiveStreamPacketizers(streamPacketizers);
		}
	}
	
	/**
	 * Creates the DVR recorders listed for this stream. If the class checked at the start cannot
	 * be loaded, it returns without creating any. Recorders are validated with credit 3 under the
	 * same counter and byte-check scheme as transcoders, and only recorders with a license holder
	 * are added.
	 */
	private void createDvrRecorders()
	{
		int createdCount = 0;
		
		IVHost vhost = null;

		try
		{
			Class.forName(JSON.startsWith("", 11 * 39));
		}
		catch (ClassNotFoundException e)
		{
			return;
		}
			
		Map recorderMap = new HashMap();
		
		String dvrStreams = mediaStream.getDvrRecorderList();
		if (dvrStreams != null && dvrStreams.length() > 0)
		{
			IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				vhost = appInstance.getVHost();
				DvrRecorderList dvrList = vhost.getDvrRecorderList();
				
				dvrStreams = dvrStreams.replace("", "");
				dvrStreams = dvrStreams.replace("", "");
				String[] dvrArgs = dvrStreams.split(JSON.startsWith("", 449 / 108));
				for(int i=0; i<dvrArgs.length; i++)
				{
					String dvrStreamName = dvrArgs[i].trim();
					
					if (dvrStreamName.length() > 0 && appInstance.getLiveStreamDvrRecorderControl().shouldDvrRecord(dvrStreamName, mediaStream))
					{
						if (dvrList.getDvrRecorderDef(dvrStreamName) != null)
						{
							// The recorder comes from the streams registry by stream name and DVR
							// name. The final argument is true.
							ILiveStreamDvrRecorder dvrRecorder = mediaStream.getStreams().getDvrRecorder(mediaStream.getName(), dvrStreamName, true);
							if (dvrRecorder != null)
							{
								LicenseHolder licenseHolderLST = dvrRecorder.getLicenseHolder();
								if (licenseHolderLST != null)
								{
									int credit = 3;
									
									byte[] ta = ((BigInteger)MediaStreamBase.sinfo.get(JSON.startsWith("", 1497 / 239))).toByteArray();
									byte[] tb = ((BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith(45 * 25, ""))).toByteArray();
									
									byte[] lcA = new byte[ModuleConnect.lc.length];
									byte[] lcB = new byte[ModuleConnect.lc.length];
									System.arraycopy(ModuleConnect.lc, 0, lcA, 0, ModuleConnect.lc.length);
									System.arraycopy(ModuleConnect.lc, 0, lcB, 0, ModuleConnect.lc.length);
									for(int j=0; j<lcB.length; j++)
										lcB[j] = (byte) (lcB[j] ^ ta[(j+11)%ta.length]);
											
									boolean ok = false;
									byte[] li = null;
									
									LicenseCounter tlc = Server.getInstance().getLicenseCounter(credit);
									LicenseCounter lc = ((ApplicationInstance)appInstance).getLicenseCounter(credit);
									
									synchronized(tlc)
									{
										ok = lc.validateNewConnection(licenseHolderLST, lcA);
										if (ok)
											lc.acceptConnection(licenseHolderLST, lcB);
										else
											lc.rejectConnection(licenseHolderLST, 0, lcB);												
									}
									
									if (lcA != null)
									{
										li = new byte[ModuleConnect.lc.length];
										System.arraycopy(ModuleConnect.lc, 0, li, 0, ModuleConnect.lc.length);
										
										for(int j=0; j<ModuleConnect.lc.length; j++)
										{
											li[j] = (byte)(li[j] ^ tb[(j+3)%tb.length]);
											li[j] = (byte)(li[j] ^ ta[(j+8)%ta.length]);
											li[j] = (byte)(li[j] ^ tb[(j+2)%tb.length]);
											li[j] = (byte)(li[j] ^ ta[(j+1)%ta.length]);
											if (li[j] != lcA[j])
											{
												WMSLoggerFactory.getLogger(LiveReceiver.class).error(JSON.startsWith("", 57 * 23)+lcA[j]+""+li[j]);
												System.exit(1);
											}
										}
									}
									
									if (lcB != null)
									{
										byte[] t = new byte[ModuleConnect.lc.length];
										System.arraycopy(ModuleConnect.lc, 0, t, 0, ModuleConnect.lc.length);
										
										for(int j=0; j<ModuleConnect.lc.length; j++)
										{
											byte orig = t[j];
											t[j] = (byte)(t[j] ^ ta[(j+11)%ta.length]);
											byte afterA = t[j];
											t[j] = (byte)(t[j] ^ tb[(j+8)%tb.length]);
											byte afterB = t[j];
											if (lcB[j] != t[j])
											{
												WMSLoggerFactory.getLogger(null).error(JSON.startsWith("", 24 + 114)+j+JSON.startsWith("", 31 * 63)+lcB[j]+JSON.startsWith("", 375 / 84)+t[j]+Base64.endsWith(5 * 15, "")+orig+""+afterA+""+afterB+""+JSON.startsWith("", 37 * 27)+ta.length+""+tb.length+Base64.endsWith(845 / 161, "")+lcB.length+""+ModuleConnect.lc.length+""+t.length+"");
												System.exit(1);
											}
										}
										
									}
									
									if (!ok)
									{
										WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(JSON.startsWith("", -43 - -10), appInstance.getContextStr()+""+mediaStream.getName()));
									}
		
									mediaStream.putDvrRecorder(dvrStreamName, dvrRecorder);
									recorderMap.put(dvrStreamName, dvrRecorder);
									createdCount++;								
								}
							}
						}
					}
				}
			}				
		}
		
		if (createdCount > 0)
		{
			dvrRunner = new LiveStreamDvrRunner(mediaStream, vhost.getHandlerThreadPool());
			dvrRunner.setLiveStreamDvrs(recorderMap);
		}
	}
	
	/**
	 * Runs on the vhost thread pool. For each queued request it calls doIdle on every player
	 * client of this stream name and on every RTSP session that plays it.
	 */
	class ThreadedNotify implements Runnable
	{
		private IMediaStream stream = null;
		private IApplicationInstance appInstance = null;

		public List notifyQueue = new ArrayList();
		/**
		 * Read and written only under the notifyQueue lock. It is true when no run is active, so
		 * notifyThreaded knows it must submit a new one.
		 */
		public boolean processingCompleted = true;
		
		ThreadedNotify(IMediaStream stream)
		{
			this.stream = stream;
			this.appInstance = this.stream.getStreams().getAppInstance();
		}
		
		public void run() 
		{	
			while(true)
			{
				// Checking for an empty queue and setting processingCompleted happen under the
				// same lock as notifyThreaded's add, so a request added at that moment is never
				// left without a run.
				synchronized(notifyQueue)
				{
					if (notifyQueue.size() > 0)
						notifyQueue.remove(0);
					else
					{	
						processingCompleted = true;
						return;
					}
				}
			
				// The loop variable shadows the field of the same name. Each element is a play
				// stream of this stream's name, and its client is idled.
				List streamList = appInstance.getPlayStreamsByName(stream.getName());
				if (streamList != null)
				{
					Iterator it = streamList.iterator();
					while(it.hasNext())
					{
						IMediaStream stream = (IMediaStream)it.next();
						Client client = (Client)stream.getClient();
						client.doIdle();
					}
				}
				
				List<RTPSession> rtpSessions = appInstance.getRTPSessions();
				if (rtpSessions.size() > 0)
				{
					String inName = stream.getName(); 
					
					Iterator<RTPSession> it = rtpSessions.iterator();
					while(it.hasNext())
					{
						RTPSession rtpSession = it.next();
						
						RTPStream rtpStream = rtpSession.getRTSPStream();
						// Sessions without an RTSP stream, not in play mode, or playing another
						// name are skipped.
						if (rtpStream == null || !rtpStream.isModePlay())
							continue;
						
						String name = rtpStream.getStreamName();
						if (name == null || !name.equals(inName))
							continue;
						
						rtpSession.doIdle();
					}
				}
			}
		}
	}
	
	/**
	 * Queues one wake-up and submits the notifier only when no run is active. Repeated flushes
	 * therefore add entries to the queue instead of starting more runs.
	 */
	private void notifyThreaded()
	{
		boolean notify = false;

		synchronized(threadedNotify.notifyQueue)
		{
			threadedNotify.notifyQueue.add(null);
			if (threadedNotify.processingCompleted)
			{
				notify = true;
				threadedNotify.processingCompleted = false;
			}
		}
		
		if (notify)
			threadPool.execute(threadedNotify);
			
		if (debugEnabled)
		{
			long nowTime = System.currentTimeMillis();
			
			long diff = 0;
			if (lastQueueTime != -1)
				diff = nowTime - lastQueueTime;
			lastQueueTime = nowTime;
				
			
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(21 * 5, "")+mediaStream.getContextStr()+Base64.endsWith(51 - -4, "")+packets.get().size()+Base64.endsWith(686 / 165, "")+diff);
		}
	}
	
	public long getMaxTimecode()
	{
		return maxTimecode.get();
	}
	
	/**
	 * The offset from the last flush; see timecodeOffset.
	 */
	public long getTimecodeOffset()
	{
		return timecodeOffset;
	}
	
	/**
	 * Publishes the largest received timecode of any type, or 0 before any packet, as a global log
	 * value. Nothing is written when the value is already set.
	 */
	public void updateLoggingValues()
	{
		long tc = Math.max(lastReceivedAudioTC, Math.max(lastReceivedVideoTC, lastReceivedDataTC));
		if (tc < 0)
			tc = 0;
		
		if (!WMSLoggerFactory.isGlobalLogValueSet(Base64.endsWith(301 / 63, "")))
			WMSLoggerFactory.putGlobalLogValue(JSON.startsWith("", 59 * 53), new Long(tc));
	}

	public long getLastReceivedAudioTC()
	{
		return lastReceivedAudioTC;
	}
	
	public long getLastReceivedVideoTC()
	{
		return lastReceivedVideoTC;
	}

	public long getLastReceivedDataTC()
	{
		return lastReceivedDataTC;
	}
	
	public long getLastSentAudioTC()
	{
		return lastSentAudioTC;
	}
	
	public long getLastSentVideoTC()
	{
		return lastSentVideoTC;
	}
	
	public long getLastSentDataTC()
	{
		return lastSentDataTC;
	}
	
	public long getLastFlushAudioTC()
	{
		return lastFlushAudioTC;
	}
	
	public long getLastFlushVideoTC()
	{
		return lastFlushVideoTC;
	}
	
	public long getLastFlushDataTC()
	{
		return lastFlushDataTC;
	}

	public long getLastFlushTimecode()
	{
		return lastFlushTimecode;
	}
	
	public long getLastFlushRTTimecode()
	{
		return lastFlushRTTimecode;
	}
	
	public long getLastFlushTime()
	{
		return lastFlushTime;
	}
	
	/**
	 * Finds the audio config in effect at tc. An exact key returns its value, which may be a null
	 * marker. Otherwise the nearest earlier entry is used, or the earliest entry when tc precedes
	 * all of them. Example: with keys 0, 5000 and 9000, tc 7000 gives the 5000 entry and tc -10
	 * gives the 0 entry.
	 */
	public AMFPacket getAudioCodecConfigPacket(long tc)
	{
		AMFPacket codecPack = null;
		
		Long currentTC = new Long(tc);
		
		synchronized(audioCodecConfigs)
		{
			if (audioCodecConfigs.size() > 0)
			{
				boolean exactMatch = false;
				SortedMap<Long, AMFPacket> tailMap = audioCodecConfigs.tailMap(currentTC);
				if (tailMap.size() > 0)
				{
					Long firstKey = tailMap.firstKey();
					if (firstKey.longValue() == tc)
					{
						codecPack = tailMap.get(firstKey);
						exactMatch = true;
					}
				}
				
				if (!exactMatch)
				{
					SortedMap<Long, AMFPacket> headMap = audioCodecConfigs.headMap(currentTC);
					if (headMap.size() > 0)
					{
						Long lastKey = headMap.lastKey();
						codecPack = headMap.get(lastKey);
					}
					else
						codecPack = audioCodecConfigs.get(audioCodecConfigs.firstKey());
				}
			}
		}
			
		return codecPack;
	}
	
	/**
	 * Puts a config at tc, replacing any entry at that key, and makes it the latest config.
	 */
	public void addAudioCodecConfigPacket(long tc, AMFPacket audioPacket)
	{
		synchronized(audioCodecConfigs)
		{
			audioCodecConfigs.put(new Long(tc), audioPacket);
			lastAudioConfigPacket.set(audioPacket);
			
			audioConfigCount = audioCodecConfigs.size();
		}
	}

	/**
	 * Same lookup rule as getAudioCodecConfigPacket, applied to video configs.
	 */
	public AMFPacket getVideoCodecConfigPacket(long tc)
	{
		AMFPacket codecPack = null;
		
		Long currentTC = new Long(tc);
		
		synchronized(videoCodecConfigs)
		{
			if (videoCodecConfigs.size() > 0)
			{
				boolean exactMatch = false;
				SortedMap<Long, AMFPacket> tailMap = videoCodecConfigs.tailMap(currentTC);
				if (tailMap.size() > 0)
				{
					Long firstKey = tailMap.firstKey();
					if (firstKey.longValue() == tc)
					{
						codecPack = tailMap.get(firstKey);
						exactMatch = true;
					}
				}
				
				if (!exactMatch)
				{
					SortedMap<Long, AMFPacket> headMap = videoCodecConfigs.headMap(currentTC);
					if (headMap.size() > 0)
					{
						Long lastKey = headMap.lastKey();
						codecPack = headMap.get(lastKey);
					}
					else
						codecPack = videoCodecConfigs.get(videoCodecConfigs.firstKey());
				}
			}
		}
			
		return codecPack;
	}

	/**
	 * Puts a video config at tc, replacing any entry at that key, and makes it the latest config.
	 */
	public void addVideoCodecConfigPacket(long tc, AMFPacket videoPacket)
	{
		synchronized(videoCodecConfigs)
		{
			videoCodecConfigs.put(new Long(tc), videoPacket);
			lastVideoConfigPacket.set(videoPacket);
			
			videoConfigCount = videoCodecConfigs.size();
		}
	}

	/**
	 * Appends the last merged metadata packet so a new subscriber gets it before any media.
	 * Nothing is appended when no metadata has arrived.
	 */
	public void onStreamStart(List newPackets, long tc)
	{
		AMFPacket metadata = metadataPacket.get();
		if (metadata != null)
			newPackets.add(metadata);
	}
	
	/**
	 * Forces a flush only when unsorted packets are pending. With the sorter on, pendingPackets
	 * stays empty, so this does nothing.
	 */
	public void flush()
	{
		if (pendingPackets.size() > 0)
			updateFlushState(0, true);			
	}
	
	/**
	 * Looks up an existing packetizer for this stream by name. The false argument is passed to the
	 * registry lookup.
	 */
	public ILiveStreamPacketizer getLiveStreamPacketizer(String packetizerName)
	{
		return mediaStream.getStreams().getLiveStreamPacketizer(mediaStream.getName(), packetizerName, false);			
	}
	
	/**
	 * Read under the same map lock that the video add path uses when writing the id.
	 */
	public int getVideoCodecId()
	{
		synchronized(videoCodecConfigs)
		{
			return videoCodecId;
		}
	}

	public int getAudioCodecId()
	{
		synchronized(audioCodecConfigs)
		{
			return audioCodecId;
		}
	}
	
	public void setVideoCodecId(int codecId)
	{
		synchronized(audioCodecConfigs)
		{
			videoCodecId = codecId;
		}
	}
	
	public void setAudioCodecId(int codecId)
	{
		synchronized(audioCodecConfigs)
		{
			audioCodecId = codecId;
		}
	}
	
	/**
	 * Reports whether players could start. Every required type needs a known codec id, at least
	 * one config entry for AAC or H.264, and a non-config packet of 2 or more bytes in the
	 * published list. It calls getPlayPackets, so it also updates the lastSent* timecodes.
	 */
	public boolean isPublishStreamReady(boolean requireAudio, boolean requireVideo)
	{
		boolean ready = true;
		AMFPacket audioPkt = null;
		AMFPacket videoPkt = null;
		
		
		List packets = getPlayPackets();
		if (packets !=null && packets.size() > 0)
		{
			// Scans newest first and stops once one audio packet and one video packet have been
			// found.
			for(int i=packets.size()-1; i>=0; i--)
			{
				AMFPacket pkt = (AMFPacket)packets.get(i);
				int type = pkt.getType();
				
				if (type == 8)
				{
					if (audioPkt == null)
					{
						if (pkt.getSize() >= 2 && !FLVUtils.isAudioCodecConfig(pkt))
							audioPkt = pkt;
					}
				}
				else
				if (type == 9)
				{
					if (videoPkt == null)
					{
						if (pkt.getSize() >= 2 && !FLVUtils.isVideoCodecConfig(pkt))
							videoPkt = pkt;
					}
				}
				
				if (videoPkt != null && audioPkt != null)
					break;
			}
		}
		
		if (requireAudio)
		{
			int codecId = this.getAudioCodecId();
			
			if (codecId == -1)
				ready = false;
			else
			{
				// For AAC the config map must not be empty. A null marker entry counts toward its
				// size.
				if (codecId == 10)
				{
					int size = 0;
					synchronized(audioCodecConfigs)
					{
						size = audioCodecConfigs.size();
					}
					
					if (size <= 0)
						ready = false;
				}
			}
			
			if (audioPkt == null)
				ready = false;
		}

		// Example: video required, codec 7 with a stored config, but only audio packets published,
		// so videoPkt stays null and the result is false.
		if (requireVideo)
		{
			int codecId = this.getVideoCodecId();
						
			if (codecId == -1)
				ready = false;
			else
			{
				if (codecId == 7)
				{
					int size = 0;

					synchronized(videoCodecConfigs)
					{
						size = videoCodecConfigs.size();
					}

					if (size <= 0)
						ready = false;
				}
			}

			if (videoPkt == null)
				ready = false;
		}
		
		return ready;
	}

	public int getMaximumPacketsPerSecond()
	{
		return maxPacketsPerSecond;
	}

	public void setMaximumPacketsPerSecond(int maxPacketsPerSecond)
	{
		this.maxPacketsPerSecond = maxPacketsPerSecond;
	}

	/**
	 * Per-type drift baselines for the debug log. The counts stop growing at 30, which freezes
	 * each baseline.
	 */
	private class PacketTimecodeDebug
	{
		long lastVideoWallTime = -1, lastVideoTc = -1;
		int videoCount = 0;

		long lastAudioWallTime = -1, lastAudioTc = -1;
		int audioCount = 0;

		long lastDataWallTime = -1, lastDataTc = -1;
		int dataCount = 0;
	
		/**
		 * Holds the wall-clock time of the previous flush, used to log the gap between flushes.
		 */
		long lastFlushTc = -1;
	}

}
