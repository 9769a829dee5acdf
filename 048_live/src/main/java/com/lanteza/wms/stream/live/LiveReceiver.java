/*
 * Assembles live audio, video and data messages that arrive in chunks into AMFPacket objects,
 * shifts their timecodes, numbers them, and publishes them in batches by swapping a freshly built
 * list into an atomic reference that players read through getPlayPackets. Each completed packet
 * also goes to the stream's packet listeners and to packetizer, transcoder and DVR runners, which
 * are built lazily. Events that arrive while the stream still has no name are queued and replayed
 * in order once it does. Codec config packets are kept in timecode-keyed maps, so later packets
 * and readers can find the config in force at any time. Flushes are triggered by timecode or
 * wall-clock progress; each flush trims the list to the latency window and can wake an idle-notify
 * worker for players and RTSP sessions.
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
import com.lanteza.wms.amf.IAMFPacketExtraData;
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
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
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
	 * Defaults for the sorting mode read in init. With sorting off, completed packets go straight
	 * into packetList in arrival order. With sorting on, the buffer size is passed to the sorter
	 * on each flush.
	 */
	public static final boolean DEFAULT_SORTPACKETS = false;
	public static final int DEFAULT_SORTBUFFERSIZE = 250;

	/**
	 * Holds per-type baselines for timecode drift logging. The first 30 packets of each type only
	 * refresh the wall-time and timecode pair. Each later packet logs baseline time + (timecode -
	 * baseline timecode) - now; for example, baseline time 1000 with timecode 0 and a packet of
	 * timecode 5000 arriving at time 6100 logs -100. Positive differences get a leading space.
	 * lastFlushTimecode holds the wall time of the previous flush, so the interval between flushes
	 * can be logged.
	 */
	private class PacketTimecodeDebug
	{
		long videoTimeMillis = -1;
		long videoTimecode = -1;
		int videoCount = 0;
		
		long audioTimeMillis = -1;
		long audioTimecode = -1;
		int audioCount = 0;
		
		long dataTimeMillis = -1;
		long dataTimecode = -1;
		int dataCount = 0;

		long lastFlushTimecode = -1;
	}
	
	/**
	 * One event queued while the stream has no name. type is 1 for metadata, 2 for a media packet,
	 * 3 for a timecode reset, 4 for close and 5 for shutdown, matching the switch in
	 * flushDelayedHolders. Only metadata events use timecode and isSetDataFrame, and only metadata
	 * and packet events carry a packet.
	 */
	private class PacketizerDelayHolder
	{
		private PacketizerDelayHolder(int type)
		{
			this.type = type;
		}

		private PacketizerDelayHolder(int type, AMFPacket packet)
		{
			this.type = type;
			this.packet = packet;
		}

		private PacketizerDelayHolder(int type, AMFPacket packet, long timecode, boolean isSetDataFrame)
		{
			this.type = type;
			this.packet = packet;
			this.timecode = timecode;
			this.isSetDataFrame = isSetDataFrame;
		}
		
		private int type = -1;
		private AMFPacket packet = null;
		private long timecode = -1;
		private boolean isSetDataFrame = false;
	}
	
	private IMediaStream stream = null;
	/**
	 * Completed packets waiting for the next flush when sorting is off; flushPackets appends them
	 * to the published list and then clears this list.
	 */
	private List packetList = new ArrayList();
	/**
	 * Latest key frame queued since the previous unsorted flush. It becomes the published last key
	 * frame only when that flush runs, so getLastKeyFrame advances together with the published
	 * packets.
	 */
	private AMFPacket pendingKeyFrame = null;
	/**
	 * Partially assembled packets, one per type. Each stays non-null while chunks accumulate and
	 * is set back to null when its packet completes or when its start method discards it.
	 */
	private AMFPacket videoPacket = null;
	private AMFPacket audioPacket = null;
	private AMFPacket dataPacket = null;
	/**
	 * packetSeq counts every accepted audio, video and data packet and is the seq stamped on
	 * packets in unsorted mode; seq numbers packets in the order the sorter releases them.
	 * resetTimecodes leaves both counting; only close sets them back to 0.
	 */
	private long packetSeq = 0;
	private long seq = 0;
	/**
	 * trim keeps about maxLatency milliseconds of timecode in the published list. Its deeper pass
	 * also caps the count at maxPacketsPerSecond * maxLatency / 1000, which is 1600 packets with
	 * these defaults.
	 */
	private int maxLatency = 8000;
	private int maxPacketsPerSecond = 200;
	private int src = 0;
	/**
	 * Milliseconds added to every incoming audio or video timecode before any other use, config
	 * map keys included; data timecodes are not shifted.
	 */
	private int audioOffset = 0;
	private int videoOffset = 0;
	/**
	 * Three timecode stages per media type, each -1 until set. lastReceived is set as each packet
	 * is accepted, lastFlush copies lastReceived when a flush publishes, and lastSent copies
	 * lastFlush when a reader calls getPlayPackets.
	 */
	private long lastReceivedAudioTC = -1;
	private long lastReceivedVideoTC = -1;
	private long lastReceivedDataTC = -1;
	private long lastSentAudioTC = -1;
	private long lastSentVideoTC = -1;
	private long lastSentDataTC = -1;
	private long lastFlushAudioTC = -1;
	private long lastFlushVideoTC = -1;
	private long lastFlushDataTC = -1;
	/**
	 * Pool that runs the ThreadedNotify worker; taken from the vhost in init.
	 */
	private ThreadPool threadPool = null;
	/**
	 * When true, each flush queues a wake-up for the ThreadedNotify worker.
	 */
	private boolean notifyEnabled = false;

	private boolean sortPackets = DEFAULT_SORTPACKETS;
	private int sortBufferSize = DEFAULT_SORTBUFFERSIZE;
	/**
	 * Created in init only when sorting is enabled; resetTimecodes replaces it even when sorting
	 * is off.
	 */
	private LiveReceiverPacketSorter packetSorter = null;
	
	/**
	 * flushIntervalMs is the step, in both timecode and wall-clock milliseconds, that triggers a
	 * flush in checkFlush. maxFlushTC is the highest audio or video timecode seen.
	 * lastFlushTimecode and lastFlushRTTime are the timecode and wall time of the last flush that
	 * checkFlush triggered by this rule.
	 */
	private int flushIntervalMs = 50;
	private long maxFlushTC = -1;
	private long lastFlushTimecode = -1;
	private long lastCheckTime = -1;
	private long lastFlushRTTime = -1;
	
	private boolean debugEnabled = false;
	/**
	 * Wall time and timecode captured at the first flush after start or reset; later flushes
	 * measure against them to compute timecodeOffset.
	 */
	private long flushTimecodeBase = -1;
	private long flushTimeBase = -1;
	private long lastFlushTime = -1;
	private long lastNotifyTime = -1;
	private boolean debugTimecodes = false;
	/**
	 * Elapsed wall time minus elapsed timecode since the first flush, positive when real time has
	 * run ahead of the stream's timecodes.
	 */
	private long timecodeOffset = 0;
	/**
	 * Counts consecutive trims that removed nothing from the front of the list; at 3, trim runs
	 * its deeper pass and sets it back to 0.
	 */
	private int trimCount = 0;
	private boolean trimActive = false;

	/**
	 * Highest recent audio or video timecode, and the packetSeq at which it was recorded; atomics
	 * let other threads read each value without locking. The ingest path replaces the pair when
	 * the timecode rises or when more than 10 packets have passed, so the value can fall after a
	 * backwards jump.
	 */
	private AtomicLong maxTimecode = new AtomicLong(-1);
	private AtomicLong maxSeq = new AtomicLong(-1);
	/**
	 * packets holds the published snapshot. flushPackets builds a new list and swaps it in, so
	 * this class does not change a list after handing it out through getPlayPackets. sentPackets
	 * is only reset here, in close.
	 */
	private AtomicReference<List> packets = new AtomicReference(new ArrayList());
	private AtomicReference<List> sentPackets = new AtomicReference(new ArrayList());
	/**
	 * Last published key frame and the most recent merged metadata packet, read through
	 * getLastKeyFrame and onStreamStart.
	 */
	private AtomicReference<AMFPacket> lastKeyFramePacket = new AtomicReference(null);
	private AtomicReference<AMFPacket> metaDataPacket = new AtomicReference(null);
	/**
	 * Set by the two-byte video marker packets in addVideoData; while holdVideoTimecode is true,
	 * video packets are neither timestamped, queued nor forwarded.
	 */
	private boolean holdVideoTimecode = false;
	private boolean resumeVideoTimecode = false;

	/**
	 * Audio config packets keyed by adjusted timecode, guarded by synchronizing on the map. A null
	 * value marks where a codec without config packets took over from one that had them.
	 * audioConfigCount mirrors the size for the unlocked threshold test in trim.
	 */
	private SortedMap<Long, AMFPacket> audioConfigs = new TreeMap<Long, AMFPacket>();
	private int audioConfigCount = 0;
	/**
	 * Stay true until codec info is announced; for codecs without config packets this limits the
	 * announcement to once per start or reset.
	 */
	private boolean audioConfigPending = true;
	private boolean videoConfigPending = true;
	private AtomicReference<AMFPacket> lastAudioConfigPacket = new AtomicReference(null);
	/**
	 * Video counterpart of audioConfigs, with the same null markers, locking and count mirror.
	 */
	private SortedMap<Long, AMFPacket> videoConfigs = new TreeMap<Long, AMFPacket>();
	private int videoConfigCount = 0;
	private AtomicReference<AMFPacket> lastVideoConfigPacket = new AtomicReference(null);

	/**
	 * Runners that initPacketizers builds the first time an event is delivered rather than queued.
	 * Each stays null when its list yields no entries, and the pending flags let each init run at
	 * most once.
	 */
	private LiveStreamPacketizerRunner packetizerRunner = null;
	private LiveStreamTranscoderRunner transcoderRunner = null;
	private LiveStreamDvrRunner dvrRunner = null;
	private boolean packetizersPending = true;
	private boolean dvrPending = true;
	private boolean transcodersPending = true;
	/**
	 * Events queued while the stream name is empty. delayingEvents turns false at the first event
	 * that is not queued and is never set back to true, so from then on events go straight to the
	 * runners.
	 */
	private List<PacketizerDelayHolder> delayedHolders = new ArrayList<PacketizerDelayHolder>();
	private boolean delayingEvents = true;

	/**
	 * Last codec ids read from incoming packets; -1 until one arrives and again after a reset.
	 * isPublishStreamReady uses them to decide whether a track has started.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	private boolean logAbsTimecode = false;
	private ThreadedNotify threadedNotify = null;

	/**
	 * Optional fixes for H.264/H.265 NAL unit packets, applied in addVideoData: frame type
	 * correction, start code repair (nalFixParam is passed through to the helper), and parameter
	 * set insertion.
	 */
	private boolean correctFrameType = false;
	private boolean fixNalStartcodes = false;
	private int nalFixParam = 3;
	
	private boolean insertParameterSets = false;

	/**
	 * The license is requested once, by whichever add method sees the first chunk. An invalid
	 * holder makes all three add methods return before buffering anything.
	 */
	private LicenseHolder licenseHolder = null;
	private boolean firstPacket = true;
	
	private Object licenseLock = new Object();
	/**
	 * Serializes checkFlush, so flush timing state and the list swap are changed by one thread at
	 * a time.
	 */
	private Object flushLock = new Object();

	private PacketTimecodeDebug timecodeDebug = null;
	private String timecodeDebugStream = null;

	/**
	 * keepMetaDataFrame keeps a frame flagged as isSetDataFrame in the packet stream,
	 * replaceMetaDataBuffer puts the merged metadata into the outgoing data packet, and
	 * logDataPackets logs each data packet.
	 */
	private boolean keepMetaDataFrame = false;
	private boolean replaceMetaDataBuffer = false;
	private boolean logDataPackets = false;
	
	/**
	 * Extra data collected by the add*ExtraData methods. It is moved onto the next packet of that
	 * type when the packet is created, and the map is then dropped.
	 */
	private Map<String, IAMFPacketExtraData> audioExtraData = null;
	private Map<String, IAMFPacketExtraData> videoExtraData = null;
	private Map<String, IAMFPacketExtraData> dataExtraData = null;
	
	private boolean logVideoFrameTypes = false;
	
	/**
	 * Worker that wakes consumers of this stream after flushes. notifyQueue holds one placeholder
	 * per requested pass, and processingCompleted tells notifyThreadedNotify whether a run is
	 * already scheduled. Both are changed only while holding notifyQueue.
	 */
	class ThreadedNotify implements Runnable
	{
		private IMediaStream stream = null;
		private IApplicationInstance appInstance = null;
		public List notifyQueue = new ArrayList ();
		public boolean processingCompleted = true;
		
		ThreadedNotify(IMediaStream stream)
		{
			this.stream = stream;
			appInstance = this.stream.getStreams().getAppInstance();
		}
		
		/**
		 * Removes one token per pass and returns once the queue is empty. The idle flag is set
		 * inside the same lock as the emptiness check, so a token added concurrently is either
		 * seen by this loop or makes notifyThreadedNotify schedule a new run.
		 */
		public void run()
		{
			while(true)
			{
				synchronized(notifyQueue)
				{
					if(notifyQueue.size() == 0)
					{
						processingCompleted = true;
						return;
					}
					notifyQueue.remove(0);
				}
				// Each pass calls doIdle on every client currently playing this stream by name. It
				// then calls doIdle on every RTP session whose RTSP stream is in play mode under
				// the same name; sessions without an RTSP stream or a stream name are skipped.
				List players = appInstance.getPlayStreamsByName(stream.getName());
				if(players != null)
				{
					Iterator<IMediaStream> playStreams = players.iterator();
					while(playStreams.hasNext())
					{
						IMediaStream playStream = playStreams.next();
						Client playClient = (Client)playStream.getClient();
						playClient.doIdle();
					}
				}
					
				List rtpSessions = appInstance.getRTPSessions();
				if(rtpSessions.size() > 0)
				{
					String streamName = stream.getName();
					Iterator<RTPSession> sessions = rtpSessions.iterator();
					while(sessions.hasNext())
					{
						RTPSession rtpSession = sessions.next(); 
						RTPStream rtspStream = rtpSession.getRTSPStream();
						if(rtspStream == null || !rtspStream.isModePlay())
							continue;
						
						String playStreamName = rtspStream.getStreamName();
						if(playStreamName == null || !playStreamName.equals(streamName))
							continue;
						
						rtpSession.doIdle();
					}	
				}
			}
		}
	}
	
	/**
	 * Splits the stream's transcoder list and skips blank names and names that the application's
	 * transcoder control rejects. For each remaining name that has a definition, while transcoding
	 * is available, it creates an instance. Created instances are stored on the stream and
	 * collected into the map for a new LiveStreamTranscoderRunner; if none are created, no runner
	 * is made.
	 */
	private final void initTranscoderRunner()
	{
		int transcoderCount = 0;
		
		IVHost vhost = null;
		Map<String, ILiveStreamTranscoder> transcoders = new HashMap<String, ILiveStreamTranscoder>();
		
		String liveStreamTranscoderList = stream.getLiveStreamTranscoderList();
		if (liveStreamTranscoderList != null && liveStreamTranscoderList.length() > 0)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				appInstance.getStreams();
				
				stream.getName();
				
				vhost = appInstance.getVHost();
				LiveStreamTranscoderList transcoderList = vhost.getLiveStreamTranscoderList();
				
				liveStreamTranscoderList = liveStreamTranscoderList.replace("", "").replace("", "");
				
				String[] transcoderListParts = liveStreamTranscoderList.split(JSON.subSequence("", 41 * 25));
				for(int t=0; t<transcoderListParts.length;t++)
				{
					String transcoderName = transcoderListParts[t].trim();
					if (transcoderName.length() <= 0)
						continue;
					
					if (appInstance.getLiveStreamTranscoderControl().isLiveStreamTranscode(transcoderName, stream) == false)
						continue;
					
					LiveStreamTranscoderItem transcoderDef = transcoderList.getLiveStreamTranscoderDef(transcoderName);
					if (transcoderDef != null && LiveStreamTranscoder.isTranscoderAvailable())
					{
						ILiveStreamTranscoder transcoder = LiveStreamTranscoderFactory.createInstance(stream, transcoderDef, 1);
						if (transcoder != null)
						{
							LicenseHolder transcoderLicenseHolder = transcoder.getLicenseHolder();
							if(transcoderLicenseHolder != null)
							{
								// checked becomes true only when the application's license counter
								// accepts the transcoder's license holder in the block below; a
								// rejection or any exception leaves it false, and the transcoder
								// is then shut down and reported to the application as destroyed.
								boolean checked = false;
								
								if(transcoder.isTemplateLoaded())
								{
									// License check
									try
									{
										int id = 1;
										
										byte[] b = null;
										BigInteger bi = null;
										
										// Check for connection limit and add or reject new connection
										bi = (BigInteger)MediaStreamBase.sinfo.get(Base64.indexOf(61 * 13, ""));
										b = bi.toByteArray();
										
										bi = (BigInteger)MediaStreamBase.sinfo.get(JSON.subSequence("", 22 - -31));
										byte[] c = bi.toByteArray();
										
										byte[] close = new byte[ModuleConnect.lc.length];
										byte[] accept = new byte[ModuleConnect.lc.length];
										
										System.arraycopy(ModuleConnect.lc, 0, close, 0, ModuleConnect.lc.length);
										System.arraycopy(ModuleConnect.lc, 0, accept, 0, ModuleConnect.lc.length);
										
										for (int i=0; i < accept.length; i++)
										{ 
											accept[i] = (byte) (accept[i] ^ b[(i+11) % b.length]); 
										}
										
										boolean allowHotNewConnection = false;
										
										LicenseCounter licenseCount = Server.getInstance().getLicenseCounter(id);
										LicenseCounter licenseCounterHot = ((ApplicationInstance)appInstance).getLicenseCounter(id);
										synchronized(licenseCount)
										{
											allowHotNewConnection = licenseCounterHot.validateNewConnection(transcoderLicenseHolder, close);
											if (allowHotNewConnection)
											{
												licenseCounterHot.acceptConnection(transcoderLicenseHolder, accept);
												checked = true;
											}
											else
												licenseCounterHot.rejectConnection(transcoderLicenseHolder, 0, accept);
										}
		
										if (close != null)
										{
											byte[] check = new byte[ModuleConnect.lc.length];
											System.arraycopy(ModuleConnect.lc, 0, check, 0, ModuleConnect.lc.length);
											for (int i=0; i < ModuleConnect.lc.length; i++)
											{ 
												check[i] = (byte) (check[i] ^ c[(i+3) % c.length]);
												check[i] = (byte) (check[i] ^ b[(i+8) % b.length]);
												check[i] = (byte) (check[i] ^ c[(i+2) % c.length]);
												check[i] = (byte) (check[i] ^ b[(i+1) % b.length]);

												if (check[i] != close[i])
												{
													WMSLoggerFactory.getLogger(LiveReceiver.class).error(JSON.subSequence("", 902 / 161)+close[i]+""+check[i]);
													System.exit(1);
												}
											}
										}
		
										if (accept != null)
										{
											byte[] check = new byte[ModuleConnect.lc.length];
											System.arraycopy(ModuleConnect.lc, 0, check, 0, ModuleConnect.lc.length);
											for (int i=0; i < ModuleConnect.lc.length; i++)
											{ 
												byte t1 = check[i];
												byte t2 = check[i] ^= b[(i+11) % b.length];
												byte t3 = check[i] ^= c[(i+8) % c.length];
												if (accept[i] != check[i])
												{
													WMSLoggerFactory.getLogger(null).error(Base64.indexOf(3 * 31, "")+i+JSON.subSequence("", 47 * 13)+accept[i]+JSON.subSequence("", 61 * 43)+check[i]+JSON.subSequence("", 47 - -56)+t1+""+t2+""+t3+""+JSON.subSequence("", 13 * 15)+b.length+""+c.length+JSON.subSequence("", 13 - 8)+accept.length+""+ModuleConnect.lc.length+""+check.length+"");
													System.exit(1);
												}
											}
										}
										
										if (!allowHotNewConnection)
										{
											WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(JSON.subSequence("", 41 - -35), appInstance.getContextStr()+""+stream.getName()));
										}
									}
									catch(Exception e) {}
								}
								
								try
								{
									if (!checked)
									{
										transcoder.shutdown(stream);
										stream.getStreams().getAppInstance().notifyLiveStreamTranscoderDestroy(transcoder, stream);
									}
								}
								catch(Exception e) {}
								
								try
								{
									byte[] b = null;
									BigInteger bi = null;
									
									bi = (BigInteger)MediaStreamBase.sinfo.get(Base64.indexOf(116 + 93, ""));
									b = bi.toByteArray();
									
									bi = (BigInteger)MediaStreamBase.sinfo.get(JSON.subSequence("", 9 + 12));
									byte b2[] = bi.toByteArray();
									byte[] c = new byte[ModuleConnect.lc.length];
									System.arraycopy(ModuleConnect.lc, 0, c, 0, ModuleConnect.lc.length);
									
									for (int i=0; i < c.length; i++)
									{ 
										c[i] = (byte) (c[i] ^ b[(i+11) % b.length]); 
									}

									// Registers the transcoder with the server before it is stored
									// on the stream and counted.
									Server.getInstance().registerLiveStreamTranscoder(transcoder, c);
									
									if (c != null)
									{
										byte[] check = new byte[ModuleConnect.lc.length];
										System.arraycopy(ModuleConnect.lc, 0, check, 0, ModuleConnect.lc.length);
										for (int i=0; i < ModuleConnect.lc.length; i++)
										{
											check[i] = (byte) (check[i] ^ b[(i+11) % b.length]);
											check[i] = (byte) (check[i] ^ b2[(i+13) % b2.length]);
		
											if (check[i] != c[i])
											{
												WMSLoggerFactory.getLogger(LiveReceiver.class).error(Base64.indexOf(35 - -41, "")+c[i]+""+check[i]);
												System.exit(1);
											}
										}
									}
								}
								catch(Exception e){}
								
								stream.putLiveStreamTranscoder(transcoderName, transcoder);
								
								transcoders.put(transcoderName, transcoder);
								transcoderCount++;
							}
						}
					}
				}
			}
		}
		
		if (transcoderCount > 0)
		{
			transcoderRunner = new LiveStreamTranscoderRunner(stream, vhost.getHandlerThreadPool());
			transcoderRunner.setLiveStreamTranscoders(transcoders);
		}
		
	}
	
	/**
	 * Collects packetizer names from the stream's list that pass the application's packetizer
	 * control, have a definition, are not repeaters, and do not have the boolean property tested
	 * here set. The map carries names with null values. A runner is created only when at least one
	 * name qualifies.
	 */
	private final void initPacketizerRunner()
	{
		int packetizerCount = 0;

		IVHost vhost = null;
		Map<String, ILiveStreamPacketizer> packetizers = new HashMap<String, ILiveStreamPacketizer>();
		
		String liveStreamPacketizerList = stream.getLiveStreamPacketizerList();
		if (liveStreamPacketizerList != null && liveStreamPacketizerList.length() > 0)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				appInstance.getStreams();
				
				stream.getName();
				
				vhost = appInstance.getVHost();
				LiveStreamPacketizerList packetizerList = vhost.getLiveStreamPacketizerList();
				
				liveStreamPacketizerList = liveStreamPacketizerList.replace("", "").replace("", "");
				
				String[] packetizerListParts = liveStreamPacketizerList.split(Base64.indexOf(13 * 49, ""));
				for(int t=0; t<packetizerListParts.length;t++)
				{
					String packetizerName = packetizerListParts[t].trim();
					if (packetizerName.length() <= 0)
						continue;
					
					if (appInstance.getLiveStreamPacketizerControl().isLiveStreamPacketize(packetizerName, stream) == false)
						continue;
					
					LiveStreamPacketizerItem packetizerDef = packetizerList.getLiveStreamPacketizerDef(packetizerName);
					if (packetizerDef == null || packetizerDef.isRepeater() || packetizerDef.getProperties().getPropertyBoolean(Base64.indexOf(-52 - 51, ""), false))
						continue;				
	
					packetizers.put(packetizerName, null);
					packetizerCount++;
				}
			}
		}
		
		if (packetizerCount > 0)
		{
			packetizerRunner = new LiveStreamPacketizerRunner(stream, vhost.getHandlerThreadPool());
			packetizerRunner.setLiveStreamPacketizers(packetizers);
		}
		
	}

	/**
	 * Applies the same filtering to DVR recorders, using the application's DVR control and the
	 * vhost definition list. Each recorder comes from getDvrRecorder with true as its last
	 * argument and is registered on the stream and handed to the runner; names whose lookup
	 * returns null are skipped.
	 */
	private final void initDvrRunner()
	{
		int dvrCount = 0;
		IVHost vhost = null;
		Map<String, ILiveStreamDvrRecorder> dvrRecorders = new HashMap<String, ILiveStreamDvrRecorder>();
		
		String dvrRecorderList = stream.getDvrRecorderList();
		if (dvrRecorderList != null && dvrRecorderList.length() > 0)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				vhost = appInstance.getVHost();
				DvrRecorderList dvrRecorderListObj = vhost.getDvrRecorderList();
				
				dvrRecorderList = dvrRecorderList.replace("", "").replace("", "");
				
				String[] dvrRecorderListParts = dvrRecorderList.split(JSON.subSequence("", 19 * 23));
				for(int t=0; t<dvrRecorderListParts.length;t++)
				{
					String dvrRecorderName = dvrRecorderListParts[t].trim();
					if (dvrRecorderName.length() <= 0)
						continue;
					
					if (appInstance.getLiveStreamDvrRecorderControl().shouldDvrRecord(dvrRecorderName, stream) == false)
						continue;
					
					if (dvrRecorderListObj.getDvrRecorderDef(dvrRecorderName) == null)
						continue;				
	
					String streamName = stream.getName();
					
					ILiveStreamDvrRecorder dvr = stream.getStreams().getDvrRecorder(streamName, dvrRecorderName, true);
					
					if(dvr != null)
					{
						stream.putDvrRecorder(dvrRecorderName, dvr);
					
						dvrRecorders.put(dvrRecorderName, dvr);
	
						dvrCount++;
					}
				}
			}
		}
		
		if (dvrCount > 0)
		{
			dvrRunner = new LiveStreamDvrRunner(stream, vhost.getHandlerThreadPool());
			dvrRunner.setLiveStreamDvrs(dvrRecorders);
		}
		
	}
	
	/**
	 * Queues a wake-up token and schedules the worker only when it is idle, so at most one run per
	 * receiver is active. Tokens queued during a run each cause one more pass over the players.
	 */
	private final void notifyThreadedNotify() 
	{
		boolean startThread = false;

		synchronized (threadedNotify.notifyQueue)
		{
			threadedNotify.notifyQueue.add(null);
			if (threadedNotify.processingCompleted)
			{
				threadedNotify.processingCompleted = false;
				startThread = true;
			}
		}
		
		if(startThread)
		{
			threadPool.execute(threadedNotify);
		}

		// With debug logging on, logs the published packet count and the milliseconds since the
		// previous notify (0 for the first).
		if(debugEnabled)
		{
			long startTime = System.currentTimeMillis();
			
			long diffTime = lastNotifyTime==-1?0:(startTime-lastNotifyTime);
			lastNotifyTime = startTime;
			
			WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(36 - -15, "")+stream.getContextStr()+Base64.indexOf(116 + 53, "")+packets.get().size()+Base64.indexOf(831 / 120, "")+diffTime); 
		}
		
	}

	/**
	 * Must run before any other method. It binds the stream, creates the notify worker, takes the
	 * vhost thread pool and reads the stream properties, each using the field's current value as
	 * its default.
	 */
	@Override
	public void init(IMediaStream stream)
	{
		this.stream = stream;
		this.threadedNotify = new ThreadedNotify(this.stream);
		
		this.threadPool = this.stream.getStreams().getVHost().getThreadPool();
		
		debugEnabled = WMSLoggerFactory.getLogger(LiveReceiver.class).isDebugEnabled();
		
		WMSProperties props = this.stream.getProperties();
		if(props != null)
		{
			notifyEnabled = props.getPropertyBoolean(Base64.indexOf(27 * 17, ""), notifyEnabled);
			flushIntervalMs = props.getPropertyInt(JSON.subSequence("", 76 - 66), flushIntervalMs);
			debugTimecodes = props.getPropertyBoolean(JSON.subSequence("", 39 * 31), debugTimecodes);
			sortPackets = props.getPropertyBoolean(JSON.subSequence("", -38 - 3), sortPackets);
			sortBufferSize = props.getPropertyInt(Base64.indexOf(17 - -23, ""), sortBufferSize);
			audioOffset = props.getPropertyInt(JSON.subSequence("", 591 / 97), audioOffset);
			videoOffset = props.getPropertyInt(Base64.indexOf(81 + 61, ""), videoOffset);
			logAbsTimecode = props.getPropertyBoolean(JSON.subSequence("", 604 / 89), logAbsTimecode);
			correctFrameType = props.getPropertyBoolean(JSON.subSequence("", 510 / 148), correctFrameType);
			fixNalStartcodes = props.getPropertyBoolean(Base64.indexOf(57 * 43, ""), fixNalStartcodes);
			nalFixParam = props.getPropertyInt(Base64.indexOf(47 - -9, ""), nalFixParam);
			
			insertParameterSets = props.getPropertyBoolean(Base64.indexOf(47 - 31, ""), insertParameterSets);
	
			keepMetaDataFrame = props.getPropertyBoolean(JSON.subSequence("", 7 - 9), keepMetaDataFrame);
			replaceMetaDataBuffer = props.getPropertyBoolean(Base64.indexOf(-2 - 18, ""), replaceMetaDataBuffer);
			logDataPackets = props.getPropertyBoolean(Base64.indexOf(-11 - -30, ""), logDataPackets);
			logVideoFrameTypes = props.getPropertyBoolean(Base64.indexOf(884 / 148, ""), logVideoFrameTypes);
	
			// Timecode debugging is enabled by its own property, or by debug logging together with
			// debugTimecodes, and can be limited to one stream name.
			if (props.getPropertyBoolean(JSON.subSequence("", 604 / 115), false) || (debugEnabled && debugTimecodes))
			{
				timecodeDebug = new PacketTimecodeDebug();	
				timecodeDebugStream = props.getPropertyStr(Base64.indexOf(19 + 40, ""), null);	
			}
			
			if(audioOffset != 0)
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(Base64.indexOf(320 / 100, "")+this.stream.getSrc()+Base64.indexOf(303 / 54, "")+audioOffset); 
			}

			if(videoOffset != 0)
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(JSON.subSequence("", 13 * 3)+this.stream.getSrc()+Base64.indexOf(991 / 254, "")+videoOffset); 
			}

			if(sortPackets)
			{
				packetSorter = new LiveReceiverPacketSorter();
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(Base64.indexOf(-48 - -57, "")+this.stream.getSrc()+JSON.subSequence("", 17 * 29)+sortBufferSize); 
			}
		}
		
		if(debugEnabled)
		{
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(JSON.subSequence("", 224 / 59)+stream.getContextStr()+Base64.indexOf(1 - -32, "")+notifyEnabled); 
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(Base64.indexOf(101 + 33, "")+stream.getContextStr()+JSON.subSequence("", 576 / 159)+flushIntervalMs); 
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(Base64.indexOf(19 * 59, "")+stream.getContextStr()+JSON.subSequence("", 102 - 100)+debugTimecodes); 
		}
	}


	/**
	 * Builds each runner at most once and is called before any event reaches the runners, so
	 * queued and direct events both find them. If a stream list is empty at that moment, the
	 * matching runner stays null for the receiver's lifetime.
	 */
	protected void initPacketizers()
	{
		if(packetizersPending)
		{
			initPacketizerRunner();
			packetizersPending = false;
		}
		
		if(dvrPending)
		{
			initDvrRunner();
			dvrPending = false;
		}

		if(transcodersPending)
		{
			initTranscoderRunner();
			transcodersPending = false;
		}
	}
	
	private final void addDelayedHolder(PacketizerDelayHolder delayHolder)
	{
		delayedHolders.add(delayHolder);
	}


	/**
	 * Replays queued events to whichever runners exist, in arrival order, then empties the queue.
	 * A failing event is logged and the rest still run. Replayed close and shutdown events reach
	 * only the transcoder runner.
	 */
	private final void flushDelayedHolders()
	{
		if(delayedHolders.size() > 0)
		{
			Iterator<PacketizerDelayHolder> delayedHolderIter = delayedHolders.iterator();
			while(delayedHolderIter.hasNext())
			{
				PacketizerDelayHolder delayedHolder = delayedHolderIter.next();

				try
				{
					switch(delayedHolder.type)
					{
						case 1: // onMetaData
						{
							if(transcoderRunner != null)
							{
								transcoderRunner.handleOnMetadata(delayedHolder.packet, delayedHolder.timecode, delayedHolder.isSetDataFrame);
							}
							break;
						}
						case 2: // newPacket
						{
							if(packetizerRunner != null)
								packetizerRunner.handlePacket(delayedHolder.packet);
							if(transcoderRunner != null)
								transcoderRunner.handlePacket(delayedHolder.packet);
							if(dvrRunner != null)
								dvrRunner.handlePacket(delayedHolder.packet);
							break;
						}
						case 3: // resetTimecodes
						{
							if(packetizerRunner != null)
								packetizerRunner.resetTimecodes();			
							if(transcoderRunner != null)
								transcoderRunner.resetTimecodes();			
							if(dvrRunner != null)
								dvrRunner.resetTimecodes();						
							break;
						}
						case 4: // close
						{
							if(transcoderRunner != null)
								transcoderRunner.close();			
							break;
						}
						case 5: // shutdown
						{
							if(transcoderRunner != null)
								transcoderRunner.shutdown();			
							break;
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", 31 * 49)+stream.getContextStr()+""+delayedHolder.type+Base64.indexOf(70 + 9, ""), e);
				}
			}
			delayedHolders.clear();
		}
	}


	/**
	 * While delaying, metadata is queued if the stream still has no name and the queue holds at
	 * most 100 entries, so the queue can grow to 101. Otherwise the queue is replayed first, which
	 * keeps the order, and delaying ends. Only the transcoder runner receives metadata.
	 */
	protected void newOnMetadata(AMFPacket metadata, long timecode, boolean isSetDataFrame)
	{
		boolean notifyPacket = true;
		if(delayingEvents)
		{
			// if there's no name and at most 100 delayed holders, delay the onMetaData event until the name is set on the stream
			if(stream.getName().length() <= 0 && delayedHolders.size() <= 100)
			{
				addDelayedHolder(new PacketizerDelayHolder(1, metadata, timecode, isSetDataFrame));
				notifyPacket = false;
			}
			else
			{
				// Getting here with more than 100 queued events means the name still has not
				// arrived; the queue is released anyway, with a warning.
				if(delayedHolders.size() > 100)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.indexOf(77 - 37, "")+stream.getContextStr()+JSON.subSequence("", 19 * 45)); 
				}
				
				if(delayedHolders.size() > 0)
				{
					initPacketizers();
					flushDelayedHolders();
				}

				delayingEvents = false;
			}
		}

		if(notifyPacket)
		{
			initPacketizers();
			if(transcoderRunner != null)
				transcoderRunner.handleOnMetadata(metadata, timecode, isSetDataFrame);
		}
	}

	/**
	 * Stream listeners hear about every packet at once, even while delivery to the runners is
	 * delayed. The same queue-or-release rule as newOnMetadata applies, and released packets go to
	 * the packetizer, transcoder and DVR runners, in that order.
	 */
	protected void newPacket(AMFPacket packet)
	{
		boolean notifyPacket = true;

		stream.notifyLivePacket(packet);
		
		if(delayingEvents)
		{
			// if there's no name and at most 100 delayed holders, delay the packet until the name is set on the stream
			if(stream.getName().length() <= 0 && delayedHolders.size() <= 100)
			{
				addDelayedHolder(new PacketizerDelayHolder(2, packet));
				notifyPacket = false;
			}
			else
			{
				if(delayedHolders.size() > 100)
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.subSequence("", 7 * 7)+stream.getContextStr()+Base64.indexOf(82 - 75, "")); 
				}
				
				if(delayedHolders.size() > 0)
				{
					initPacketizers();
					flushDelayedHolders();
				}

				delayingEvents = false;
			}
		}

		if(notifyPacket)
		{
			initPacketizers();
			if(packetizerRunner != null)
				packetizerRunner.handlePacket(packet);
			if(transcoderRunner != null)
				transcoderRunner.handlePacket(packet);
			if(dvrRunner != null)
				dvrRunner.handlePacket(packet);
		}
	}

	/**
	 * Forwards a timecode reset to all three runners, or queues it under the same rule as the
	 * other events.
	 */
	protected void resetTimecodePacketizer()
	{
		boolean notifyPacket = true;
		if(delayingEvents)
		{
			// if there's no name and at most 100 delayed holders, delay the reset until the name is set on the stream
			if(stream.getName().length() <= 0 && delayedHolders.size() <= 100)
			{
				addDelayedHolder(new PacketizerDelayHolder(3));
				notifyPacket = false;
			}
			else
			{
				if(delayedHolders.size() > 100)
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.subSequence("", 1173 / 213)+stream.getContextStr()+JSON.subSequence("", 53 * 45)); 
				}
				
				if(delayedHolders.size() > 0)
				{
					initPacketizers();
					flushDelayedHolders();
				}

				delayingEvents = false;
			}
		}
		
		if(notifyPacket)
		{
			initPacketizers();
			if(packetizerRunner != null)
				packetizerRunner.resetTimecodes();			
			if(transcoderRunner != null)
				transcoderRunner.resetTimecodes();			
			if(dvrRunner != null)
				dvrRunner.resetTimecodes();						
		}
	}

	/**
	 * Publishes whatever is pending, then clears the received, flushed and sent timecodes, the
	 * config maps, the codec ids, the drift baselines and the published list, so the next packets
	 * start a fresh timeline. packetSeq and seq keep counting. The runners are told last, after
	 * the local state is cleared.
	 */
	@Override
	public void resetTimecodes()
	{
		WMSLoggerFactory.getLogger(null).debug(JSON.subSequence("", 11 * 7)+stream.getContextStr()+JSON.subSequence("", 19 * 19)); 
		// This forced flush publishes pending packets and wakes the notify worker before the state
		// is cleared; the published list is then replaced with an empty one further down.
		checkFlush(0, true);
		packetList.clear();
		// A fresh sorter is made even when sorting is off; any packets the old sorter still held
		// are dropped.
		packetSorter = new LiveReceiverPacketSorter();
		pendingKeyFrame = null;
		maxFlushTC = -1;
		lastFlushTimecode = -1;
		lastCheckTime = -1;
		lastFlushRTTime = -1;
		lastFlushTime = -1;
		lastNotifyTime = -1;
       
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
		maxSeq.set(-1);
		trimCount = 0;
		trimActive = false;
		holdVideoTimecode = false;
		resumeVideoTimecode = false;
		flushTimecodeBase = -1;
		flushTimeBase = -1;
		videoCodecId = -1;
		audioCodecId = -1;
		
		packets.set(new ArrayList());
		lastKeyFramePacket.set(null);
		metaDataPacket.set(null);
		videoConfigs.clear();
		videoConfigCount = 0;
		lastVideoConfigPacket.set(null);
		audioConfigs.clear();
		audioConfigCount = 0;
		lastAudioConfigPacket.set(null);
		audioConfigPending = true;
		videoConfigPending = true;
		
		if(timecodeDebug != null)
		{
			timecodeDebug = new PacketTimecodeDebug();	
		}
		
		resetTimecodePacketizer();
	}

	/**
	 * Bytes still missing from the video packet being assembled, or the caller's argument
	 * unchanged when no packet is in progress.
	 */
	@Override
	public int getVideoMissing(int mbps)
	{
		if(videoPacket != null)
		{
			return videoPacket.getMissing();
		}
		
		return mbps;
	}

	/**
	 * Same rule for the data packet being assembled.
	 */
	@Override
	public int getDataMissing(int mbps)
	{
		if(dataPacket != null)
		{
			return dataPacket.getMissing();
		}
		
		return mbps;
	}

	/**
	 * Same rule for the audio packet being assembled.
	 */
	@Override
	public int getAudioMissing(int mbps)
	{
		if(audioPacket != null)
		{
			return audioPacket.getMissing();
		}
		
		return mbps;
	}

	/**
	 * Creates a packet only when none is in progress, so later chunks append to the same packet
	 * and the size comes from the call that started it. Pending audio extra data is moved onto the
	 * new packet and cleared, so it applies to one packet only.
	 */
	private final void createAudioPacket(int size)
	{
		if(audioPacket == null)
		{
			audioPacket = new AMFPacket(8, src, size);
			if(audioExtraData != null)
			{
				audioPacket.putAllExtraData(audioExtraData);
				audioExtraData = null;
			}
		}
	}

	/**
	 * Video counterpart of createAudioPacket, using FLV tag type 9.
	 */
	private final void createVideoPacket(int size)
	{
		if(videoPacket == null)
		{
			videoPacket = new AMFPacket(9, src, size);
			if(videoExtraData != null)
			{
				videoPacket.putAllExtraData(videoExtraData);
				videoExtraData = null;
			}
		}
	}

	/**
	 * Data counterpart of createAudioPacket; the packet type comes from the stream rather than
	 * being fixed.
	 */
	private final void createDataPacket(int size)
	{
		if(dataPacket == null)
		{
			dataPacket = new AMFPacket(stream.getDataType(), src, size);
			if(dataExtraData != null)
			{
				dataPacket.putAllExtraData(dataExtraData);
				dataExtraData = null;
			}
		}
	}

	/**
	 * Called at the start of each video message. A packet still unfinished at that point means the
	 * previous message was cut short, so it is logged and dropped.
	 */
	@Override
	public void startVideoPacket()
	{
		if(videoPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.indexOf(119 + 22, "")+stream.getContextStr()+JSON.subSequence("", 9 * 11));
			videoPacket = null;
		}
	}

	/**
	 * Appends one chunk. When addData returns 0 the packet is complete and is processed: codec and
	 * marker parsing, optional NAL fixes, config capture, timestamping, queueing, delivery and the
	 * flush check. An exception is logged at debug level and the packet is lost. videoPacket is
	 * cleared after every completed packet, so the next chunk starts a new one.
	 */
	@Override
	public void addVideoData(byte [] data, int offset, int length, int size, long timecode)
	{
		boolean checked = false;

		// The first chunk of any type claims the license request; testing and clearing the flag
		// under licenseLock means only one thread makes it.
		synchronized(licenseLock)
		{
			if(firstPacket)
			{
				checked = true;
				firstPacket = false;
			}
		}
		
		if(checked)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			
			int flags = 0;
			
			// For streams produced by transcoding, the stream's ext and name plus further bytes
			// are folded into a hash that starts at 0x7FFFFFFF, mixes in each byte with shifts and
			// XOR, and has its sign bit masked off. A match with the stream's stored value
			// requests the license with flags 8.
			if(stream.isTranscodeResult())
			{
				boolean match = false;
				
				byte[] b = null;
				BigInteger bi = null;

				bi = (BigInteger)MediaStreamBase.sinfo.get("");
				b = bi.toByteArray();
	
				String strIn = stream.getExt()+""+stream.getName()+""+BufferUtils.encodeHexString(b)+Base64.indexOf(-44 - 32, "");
				b = strIn.getBytes();
				
				int hash = 0x7FFFFFFF;
	
				for(int i=0; i < b.length; i++)
				{
					hash = (hash + (hash << 1) + (hash << 4) + (hash << 7) + (hash << 8) + (hash << 24)) ^ b[i];
				}

				hash = hash & 0x7FFFFFFF;
				
				if(hash == ((MediaStream)stream).getTss())
				{
					match = true;
				}
	
				if(match)
					flags = 8;	
			}
			
			licenseHolder = stream.getStreams().addLicense(stream, flags);
	
			if(licenseHolder != null && !licenseHolder.isValid())
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(Base64.indexOf(-23 - -43, ""), appInstance.getContextStr()+""+stream.getName())); 
			}
		}

		// With an invalid license every chunk is discarded before it is buffered.
		if(licenseHolder != null && !licenseHolder.isValid())
			return;

		createVideoPacket(size);
		
		if(videoPacket.addData(data, offset, length) == 0)
		{
			try
			{
				// Example: with videoOffset 200, a chunk stamped 1000 is handled, stored and used
				// as a config key at 1200.
				long adjTimecode = timecode + videoOffset;
	
				int videoCodecId = -1;
				int firstByte = 0;
				int secondByte = 0;
				
				boolean shouldAdvanceTC = true;
				int specialType = 0;
	
				// The codec id is the low nibble of the first byte. The second byte is the packet
				// type used below: 0 for codec config and 1 for NAL unit data on H.264/H.265.
				if (size >= 1)
				{
					firstByte = videoPacket.getFirstByte();
					videoCodecId = firstByte & 0x0F;
				}
				
				if (size >= 2)
					secondByte = videoPacket.getSecondByte();
				
				// Second byte 0 starts holding the video timecode and 1 asks to resume. Hold is
				// tested before resume clears it, so both markers and every packet between them
				// are skipped, and timestamping restarts with the packet after the resume marker.
				if (size == 2)
				{
					// marker packet that holds or resumes the video timecode
					if ((firstByte & 0x50) == 0x50 && (secondByte == 0 || secondByte == 1))
					{
						specialType = 1;
						
						boolean isEnhStart = secondByte==0?true:false;
						boolean isEnhEnd = secondByte==1?true:false;
		
						if (isEnhStart)
						{
							holdVideoTimecode = true;
							resumeVideoTimecode = false;
						}
						else if (isEnhEnd)
						{
							resumeVideoTimecode = true;
						}
					}
				}
				
				if (holdVideoTimecode)
					shouldAdvanceTC = false;
				
				if (resumeVideoTimecode)
					holdVideoTimecode = false;
				
				// The codec id is recorded even for held packets, under the videoConfigs lock that
				// getVideoCodecId also takes.
				if (videoCodecId != -1)
				{
					synchronized(videoConfigs)
					{
						this.videoCodecId = videoCodecId;
					}
				}
	
				if (size >= 2 && videoCodecId != -1)
				{	
					// H.264 or H.265
					if (videoCodecId == 7 || videoCodecId == 12)
					{
						// The size of the NAL length field comes from the config in force at this
						// timecode and defaults to 4.
						int nalUnitLen = getNALUnitSizeLength(adjTimecode, videoCodecId);
	
						// Only NAL unit packets larger than 13 bytes are inspected, which leaves
						// room for the 5 header bytes, a length field and a start code.
						if (specialType == 0 && secondByte == 1 && size > 13)
						{
							byte[] buf = videoPacket.getData();
	
							// a single length prefixed NAL unit holding start code delimited NAL units is rewritten with 4 byte lengths
							int len = BufferUtils.byteArrayToInt(buf, 5, nalUnitLen);
							int startIdx = 5+nalUnitLen;
							if (len == size - startIdx && buf[startIdx+0] == 0x00 && buf[startIdx+1] == 0x00 && buf[startIdx+2] == 0x00 && buf[startIdx+3] == 0x01)
							{
								byte[] destBuf = new byte[size-nalUnitLen];
								System.arraycopy(buf, 0, destBuf, 0, 5);
								System.arraycopy(buf, 5+nalUnitLen, destBuf, 5, size-(5+nalUnitLen));
	 
								videoPacket.setDataBuffer(destBuf);
	 
								// Each start code found after the first gets the length of the
								// unit before it written over the previous start code. Scanning
								// stops after a slice (type 1 or 5), so any later start codes stay
								// inside the last unit. Example with size 40 and 4-byte lengths:
								// destBuf is 36 bytes; a start code at 20 writes 11 at offset 5,
								// and the last unit gets 36-20-4=12 written at 20.
								int idx = 5;
								for(int i=9; i<destBuf.length-4; i++)
								{
									if (destBuf[i+0]==0x00 && destBuf[i+1]==0x00 && destBuf[i+2]==0x00 && destBuf[i+3]==1)
									{
										int naluType = destBuf[i+4] & 0x1F;
										
										BufferUtils.intToByteArray(i-idx - 4, destBuf, idx, 4);
										idx = i;
										if (naluType == 1 || naluType == 5)
											break;
									}
								}
								BufferUtils.intToByteArray(destBuf.length-idx - 4, destBuf, idx, 4);
							}
	
							// With 4-byte lengths the repair helper returns a replacement buffer.
							// A failure is logged and the packet is kept as it is; dataLen is
							// refreshed in either case.
							int dataLen = videoPacket.getSize();
							if (nalUnitLen == 4 && fixNalStartcodes && dataLen > 5)
							{
								try
								{
									byte fixedBuf[] = H264Utils.fixH264VideoNALLenStartcodeMix(videoPacket.getData(), 5, videoPacket.getSize()-5, nalFixParam);
									videoPacket.setDataBuffer(fixedBuf);
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", 90 + 19), e);
								}
								dataLen = videoPacket.getSize();
							}
	
							// When the frame type in the first byte's high nibble and the type
							// derived from the NAL units are both in 1..3 and differ, the derived
							// type replaces it. A failed extraction leaves refFrameType at -1,
							// which blocks the change. Example: first byte 0x27 with a derived
							// type of 1 becomes 0x17.
							if (correctFrameType && dataLen > 5)
							{
								int refFrameType = -1;
								try
								{
									refFrameType = H264Utils.extractFrameType(videoPacket.getData(), 5, videoPacket.getSize()-5, nalUnitLen);
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", 33 - 16), e);
								}
	
								int frameType = FLVUtils.getFrameType(firstByte);
								if (frameType != refFrameType)
								{
									if (frameType >= 1 && frameType <= 3)
									{
										if (refFrameType >= 1 && refFrameType <= 3)
										{
											byte packetBuf[] = videoPacket.getData();
											
											firstByte = packetBuf[0];
											firstByte &= 0x0F;
											firstByte |= refFrameType<<4;
											packetBuf[0] = (byte)firstByte;
										}
									}
								}
							}
	
							// Lists the NAL units as pointers into the buffer and notes the access
							// unit delimiter (9), SPS (7) and PPS (8). The packet is then rebuilt
							// if a delimiter has to be prepended or, for frame type 1, if SPS or
							// PPS has to be copied from the config in force.
							if (insertParameterSets && dataLen > 5)
							{
								// One NAL unit: source buffer, start offset, and total length
								// including its length field.
								class TmpNalPtr
								{
									byte[] buffer = null;
									int offset = 0;
									int length;

									TmpNalPtr(byte[] buffer, int offset, int length)
									{
										this.buffer = buffer;
										this.offset = offset;
										this.length = length;
									}
								}

								int frameType = FLVUtils.getFrameType(firstByte);
	
								int audIdx = -1;
								int spsIdx = -1;
								int ppsIdx = -1;
								
								int idx2 = 5;
								
								List<TmpNalPtr> nalPtrs = new ArrayList<TmpNalPtr>();
								for(;;)
								{
									// Walks length-prefixed units from offset 5 while a length
									// field and a type byte still fit, and stops after the unit
									// that reaches or passes dataLen.
									if (idx2+nalUnitLen+1 <= dataLen)
									{
										int nalLen = BufferUtils.byteArrayToInt(buf, idx2, nalUnitLen);
										
										int type = (buf[idx2+nalUnitLen] & 0x1F);
										if (type == 9)
										{
											audIdx = idx2;
										}
										else if (type == 7)
										{
											spsIdx = idx2;
										}
										else if (type == 8)
										{
											ppsIdx = idx2;
										}
	
										nalPtrs.add(new TmpNalPtr(buf, idx2, nalUnitLen+nalLen));
										
										idx2 += nalUnitLen + nalLen;
										if (idx2 < dataLen)
											continue;
									}
									
									boolean changeMade = false;
	
									// access unit delimiter
									if (audIdx < 0)
									{
										// The prepended delimiter is a length field holding 2,
										// then type 9, then one payload byte: 0x10 for frame type
										// 1, 0x50 for frame type 3 and 0x30 otherwise.
										byte audBuf[] = new byte[nalUnitLen+2];
										audBuf[nalUnitLen-1] = 2;
										audBuf[nalUnitLen+0] = 9;
										audBuf[nalUnitLen+1] = 0x30;
										if (frameType == 1)
											audBuf[nalUnitLen+1] = 0x10;
										else if (frameType == 3)
											audBuf[nalUnitLen+1] = 0x50;
										nalPtrs.add(0, new TmpNalPtr(audBuf, 0, audBuf.length));
										changeMade = true;
									}
	
									if (frameType == 1)
									{
										// A missing SPS or PPS is taken from the AVCC config in
										// force at this timecode. The SPS goes in at list index 1
										// and the first PPS at index 2, each behind a length field
										// of nalUnitLen bytes.
										if (spsIdx < 0 || ppsIdx < 0)
										{
											AMFPacket configPacket = getVideoCodecConfigPacket(adjTimecode);
											if (configPacket != null)
											{
												byte[] configBytes = configPacket.getData();
												if (configBytes != null)
												{
													int configLen = configPacket.getSize();
													if (configLen > 5)
													{
														H264CodecConfigParts configParts = H264Utils.breakApartAVCC(configBytes, 5, configLen-5);
														if (configParts.sps != null && configParts.ppss != null)
														{	
															if (spsIdx < 0)
															{
																byte[] spsBytes = configParts.sps;
																
																byte spsBuf[] = new byte[spsBytes.length + nalUnitLen];
																BufferUtils.intToByteArray(spsBytes.length, spsBuf, 0, nalUnitLen);
																spsBuf[nalUnitLen + 0] = 7;
																System.arraycopy(spsBytes, 0, spsBuf, nalUnitLen, spsBytes.length);
																nalPtrs.add(1, new TmpNalPtr(spsBuf, 0, spsBuf.length));
																changeMade = true;
															}
															
															if (ppsIdx < 0)
															{
																byte[] ppsBytes = (byte[])configParts.ppss.get(0);
																
																byte ppsBuf[] = new byte[ppsBytes.length + nalUnitLen];
																BufferUtils.intToByteArray(ppsBytes.length, ppsBuf, 0, nalUnitLen);
																ppsBuf[nalUnitLen + 0] = 8;
																System.arraycopy(ppsBytes, 0, ppsBuf, nalUnitLen, ppsBytes.length);
																nalPtrs.add(2, new TmpNalPtr(ppsBuf, 0, ppsBuf.length));
																changeMade = true;
															}
														}
													}
												}
											}
										}
									}
	
									// The new buffer holds the 5 header bytes plus every unit's
									// length. The header is copied from the original buffer and
									// the units follow in list order.
									if (changeMade)
									{
										int totalLeng = 5;
										Iterator<TmpNalPtr> nalPtrsIter = nalPtrs.iterator();
										while(nalPtrsIter.hasNext())
										{
											TmpNalPtr nalPtr = nalPtrsIter.next();
											totalLeng += nalPtr.length;
										}
										
										byte newBuf[] = new byte[totalLeng];
										videoPacket.setDataBuffer(newBuf);
										
										totalLeng = videoPacket.getSize();
										
										idx2 = 0;
										System.arraycopy(buf, 0, newBuf, idx2, 5);
										idx2 += 5;
	
										nalPtrsIter = nalPtrs.iterator();
										while(nalPtrsIter.hasNext())
										{
											TmpNalPtr nalPtr = nalPtrsIter.next();
	 
											System.arraycopy(nalPtr.buffer, nalPtr.offset, newBuf, idx2, nalPtr.length);
											idx2 += nalPtr.length;
										}
									}
									
									break;
								}
							}
				
							// When SEI listeners are registered, the packet gets its timecodes
							// here so listeners see them. Modified SEI messages are written back
							// into the packet before it is queued.
							if(!stream.isVideoH264SEIListenerEmpty())
							{
								videoPacket.setTimecodes(lastReceivedVideoTC==-1?0:adjTimecode-lastReceivedVideoTC, adjTimecode);
	
								H264SEIMessages h264SEIMessages = H264SEIMessages.extractSEIMessages(videoPacket, nalUnitLen);
	
								if(h264SEIMessages != null)
								{
									stream.notifyVideoH264Packet(videoPacket, h264SEIMessages);
									
									if(h264SEIMessages.isModified())
									{
										h264SEIMessages.injectSEIMessages(videoPacket, nalUnitLen);
									}
								}
							}
						}
						
						// A type 0 packet is stored as the config in force from this adjusted
						// timecode, replacing any config at the same key, and its codec info is
						// announced.
						if (specialType == 0)
						{
							if (secondByte == 0)
							{
								// it's a codec config packet
								boolean handled = true;
								
								synchronized(videoConfigs)
								{
									videoConfigs.put(new Long(adjTimecode), videoPacket);
									lastVideoConfigPacket.set(videoPacket);
									videoConfigCount = videoConfigs.size();
								}
	
								notifyCodecInfoVideo(videoCodecId, videoPacket);
							}
						}
					}
					else if (videoCodecId == 11 || videoCodecId == 8 || videoCodecId == 10)
					{
						if (specialType == 0)
						{
							if (secondByte == 0)
							{
								// it's a codec config packet
								boolean handled = true;
								
								synchronized(videoConfigs)
								{
									videoConfigs.put(new Long(adjTimecode), videoPacket);
									lastVideoConfigPacket.set(videoPacket);
									videoConfigCount = videoConfigs.size();
								}
								
								notifyCodecInfoVideo(videoCodecId, videoPacket);
							}
						}
					}
					else
					{
						// For any other codec, a null is stored at this timecode if a config was
						// last in force, so lookups from this point on find no config. Its codec
						// info is announced once per start or reset.
						if(lastVideoConfigPacket.get() != null)
						{
							synchronized(videoConfigs)
							{
								videoConfigs.put(new Long(adjTimecode), null);
								lastVideoConfigPacket.set(null);
								videoConfigCount = videoConfigs.size();
							}
						}
						
						if(videoConfigPending)
						{
							notifyCodecInfoVideo(videoCodecId, videoPacket);
							videoConfigPending = false;
						}
					}
				}
	
				// Delta from the previous accepted video timecode, 0 for the first; held packets
				// do not move lastReceivedVideoTC.
				long timecodeDelta = (lastReceivedVideoTC==-1)?0:(adjTimecode-lastReceivedVideoTC);
				
				if(shouldAdvanceTC)
				{
					packetSeq++;
					lastReceivedVideoTC = adjTimecode;
	
					// Example: with maxSeq 100 and maxTimecode 5000, a packet with packetSeq 111
					// and timecode 4000 sets both to 111 and 4000, because more than 10 packets
					// have passed.
					if(packetSeq - maxSeq.get() > 10 || adjTimecode > maxTimecode.get())
					{
						maxTimecode.set(adjTimecode);
						maxSeq.set(packetSeq);
					}
					
					videoPacket.setTimecodes(timecodeDelta, adjTimecode);
					
					if(timecodeDebug != null && (timecodeDebugStream == null || timecodeDebugStream.equals(stream.getName())) )
					{
						long timeMillis = System.currentTimeMillis();
						if(timecodeDebug.videoCount < 30)
						{
							timecodeDebug.videoTimeMillis = timeMillis;
							timecodeDebug.videoTimecode = adjTimecode;
							timecodeDebug.videoCount++;
						}
						else
						{
							String firstByteStr = StringUtils.intToHexStr(videoPacket.getFirstByte()&0xFF, 2);
							String dataLengthStr = StringUtils.intToStr(size, 5);
							long diff = (timecodeDebug.videoTimeMillis+(adjTimecode-timecodeDebug.videoTimecode))-timeMillis;
							String diffStr = diff+"";
							if(diff > 0)
							{
								diffStr = " "+diff;
							}
							int cttsOffset = FLVUtils.getVideoTimecodeOffset(videoPacket.getData());
							
							String logStr = JSON.subSequence("", -18 - 30)+stream.getContextStr()+Base64.indexOf(3 * 57, "")+firstByteStr+JSON.subSequence("", 12 - 16)+dataLengthStr+JSON.subSequence("", 767 / 198)+adjTimecode+""+cttsOffset+Base64.indexOf(-12 - -11, "")+timecodeDelta+Base64.indexOf(-24 - 29, "")+timeMillis+""+diffStr;
							if(debugEnabled)
								WMSLoggerFactory.getLogger(null).debug(logStr);
							else
								WMSLoggerFactory.getLogger(null).info(logStr);
						}
					}
	 
					// In sorted mode the packet goes to the sorter with its arrival time, and
					// flushPackets assigns its seq. Otherwise it is stamped with packetSeq and
					// queued in arrival order.
					if(sortPackets)
					{
						packetSorter.addVideo(videoPacket, System.currentTimeMillis());
					}
					else
					{
						videoPacket.setSeq(packetSeq);
						packetList.add(videoPacket);
					}
					
					// Frame-type logging applies to H.264 only and dumps the NAL units that follow
					// the 5-byte header.
					if(logVideoFrameTypes && videoCodecId == 7)
					{
						WMSLoggerFactory.getLogger(null).info(Base64.indexOf(23 * 47, "")+FLVUtils.frameTypeToString(FLVUtils.getFrameType(videoPacket.getFirstByte()))+JSON.subSequence("", 48 - 21)+adjTimecode+""+timecodeDelta);
						byte videoData[] = videoPacket.getData();
						H264Utils.debugNALUntits(videoData, 5, videoData.length-5);
					}
	
					// Key frames become pending and are published as the last key frame at the
					// next unsorted flush. With logAbsTimecode, the log also shows the timecode
					// plus the three-byte value at offset 2 for H.264/H.265 packets of at least 5
					// bytes.
					if(FLVUtils.isVideoKeyFrame(videoPacket))
					{
						pendingKeyFrame = videoPacket;
	
						if(logAbsTimecode)
						{
							long logTC = videoPacket.getAbsTimecode();
							long absTC = logTC;
							
							if((videoCodecId == 7 || videoCodecId == 12) && size >= 5)
							{
								logTC += BufferUtils.byteArrayToLong(videoPacket.getData(), 2, 3);
							}
							
							WMSLoggerFactory.getLogger(null).info(JSON.subSequence("", -17 - 27)+stream.getContextStr()+JSON.subSequence("", 15 * 59)+absTC+Base64.indexOf(46 + 45, "")+logTC);
						}
					}
	
					// Runners receive the packet before the flush check can publish it to players.
					newPacket(videoPacket);
	
					checkFlush(adjTimecode, false);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(40 - 4, "")+stream.getContextStr()+Base64.indexOf(925 / 185, "")+e.toString()); 
			}
	
			videoPacket = null;
		}
	
	}

	/**
	 * Builds codec info from a packet's bytes and passes it to the stream's codec info listeners.
	 * Decode and notify failures are logged, and a decode that yields nothing sends no notice.
	 * Codecs other than MP3, 9 and AAC get an info carrying only the codec id.
	 */
	public void notifyCodecInfoAudio(int codecId, AMFPacket packet)
	{
		MediaCodecInfoAudio codecInfoAudio = null;

		switch(codecId)
		{
			case 2: // MP3
			{
				try
				{
					byte [] data = packet.getData();
					// Needs more than 5 bytes: the 4 bytes after the flags byte are synced as an
					// MP3 frame header. The channel count is 1 only for mode 3 and 2 for every
					// other mode.
					if(data.length > 1 + 4)
					{
						byte[] headerBytes = new byte[4];
						MP3HeaderData headerData = new MP3HeaderData();
						System.arraycopy(data, 1, headerBytes, 0, 4);
						int headerWord = MP3BufferedDecoder.syncHeader((byte)0, headerBytes, headerData);
						if(headerWord != 0)
						{
							MP3BufferedDecoder.decodeHeader(headerWord, 0, headerData);

							int channels = 2;
							switch(headerData.h_mode)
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

							codecInfoAudio = new MediaCodecInfoAudio();
							codecInfoAudio.setCodecId(codecId);
							codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(headerData.h_layer));
							codecInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerData));
							codecInfoAudio.setAudioChannels(channels);
							codecInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerData));
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", 9 * 61)+stream.getContextStr()+Base64.indexOf(43 - -2, ""), e);
				}
				break;
			}
			case 9:
			{
				try
				{
					byte data[] = packet.getData();
					// Codec 9 config is read as WebM track data starting at offset 2.
					codecInfoAudio = WebMUtils.webmTrackToAudioCodecConfig(data, 2, data.length-2);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", 118 / 37)+stream.getContextStr()+JSON.subSequence("", 99 - 2), e);
				}
				break;
			}
			case 10: // AAC
			{
				try
				{
					byte [] data = packet.getData();
					// The AAC config starts after the flags byte and the packet type byte, and a
					// copy of those bytes is kept as the codec config.
					AACFrame aacFrame = AACUtils.decodeAACCodecConfig(data, 2);
					if(aacFrame != null)
					{
						byte[] configBytes = new byte[data.length-2];
						System.arraycopy(data, 2, configBytes, 0, configBytes.length);
						
						codecInfoAudio = new MediaCodecInfoAudio();
						codecInfoAudio.setCodecId(codecId);
						codecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
						codecInfoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
						codecInfoAudio.setAudioChannels(aacFrame.getChannels());
						codecInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
						codecInfoAudio.setCodecConfig(configBytes);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.indexOf(22 - -46, "")+stream.getContextStr()+Base64.indexOf(902 / 149, ""), e);
				}
				break;
			}
			default:
			{
				codecInfoAudio = new MediaCodecInfoAudio();
				codecInfoAudio.setCodecId(codecId);
				break;
			}
		}

		if(codecInfoAudio != null)
		{
			try
			{		
				stream.notifyActionOnCodecInfoAudio(codecInfoAudio);	
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.indexOf(177 / 53, "")+stream.getContextStr()+JSON.subSequence("", 253 / 63), e);
			}
		}
	}
	
	/**
	 * Works like notifyCodecInfoAudio. H.264 AVCC, MPEG-4 and MPEG-2 configs are decoded from
	 * offset 5, after the video header, and their bytes are copied as the codec config. Codec 8 is
	 * read as WebM track data. Every other codec, H.265 included, gets only its codec id.
	 */
	public void notifyCodecInfoVideo(int codecId, AMFPacket packet)
	{
		MediaCodecInfoVideo codecInfoVideo = null;

		switch(codecId)
		{
			case 7: // H.264
			{
				try
				{
					byte[] data = packet.getData();
					H264CodecConfigInfo configInfo = H264Utils.decodeAVCC(data, 5);
					if(configInfo != null)
					{	
						codecInfoVideo = new MediaCodecInfoVideo();
						
						byte[] configBytes = new byte[data.length-5];
						System.arraycopy(data, 5, configBytes, 0, configBytes.length);
						
						codecInfoVideo.setCodecId(codecId);
						codecInfoVideo.setVideoLevel(configInfo.levelIDC);
						codecInfoVideo.setVideoProfile(configInfo.profileIDC);
						codecInfoVideo.setVideoWidth(configInfo.width);
						codecInfoVideo.setVideoHeight(configInfo.height);
						codecInfoVideo.setDisplayWidth(configInfo.displayWidth);
						codecInfoVideo.setDisplayHeight(configInfo.displayHeight);
						codecInfoVideo.setFrameRate(configInfo.frameRate);
						codecInfoVideo.setCodecConfig(configBytes);
					}	
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", 938 / 137)+stream.getContextStr()+JSON.subSequence("", 1023 / 214), e);
				}
				break;
			}
			case 8:
			{
				try
				{
					byte[] data = packet.getData();
					codecInfoVideo = WebMUtils.webmTrackToVideoCodecConfig(data, 5, data.length-5);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.indexOf(317 / 76, "")+stream.getContextStr()+Base64.indexOf(981 / 148, ""), e);
				}
				break;
			}
			case 10: // MPEG-4
			{
				try
				{
					byte[] data = packet.getData();
					MPEG4CodecConfigInfo configInfo = MPEG4Utils.decodeConfigBytes(data, 5, data.length-5);
					if(configInfo != null)
					{	
						codecInfoVideo = new MediaCodecInfoVideo();
								
						byte[] configBytes = new byte[data.length-5];
						System.arraycopy(data, 5, configBytes, 0, configBytes.length);
						
						codecInfoVideo.setCodecId(codecId);
						codecInfoVideo.setVideoLevel(configInfo.level);
						codecInfoVideo.setVideoProfile(configInfo.profile);
						codecInfoVideo.setVideoWidth(configInfo.frameWidth);
						codecInfoVideo.setVideoHeight(configInfo.frameHeight);
						codecInfoVideo.setDisplayWidth(configInfo.displayWidth);
						codecInfoVideo.setDisplayHeight(configInfo.displayHeight);
						codecInfoVideo.setFrameRate(configInfo.frameRate);
						codecInfoVideo.setCodecConfig(configBytes);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.indexOf(41 * 39, "")+stream.getContextStr()+JSON.subSequence("", 168 / 53), e);
				}
				break;
			}
			case 11: // MPEG-2
			{
				try
				{
					byte[] data = packet.getData();
					MPEG2CodecConfigInfo configInfo = MPEG2Utils.decodeConfigBytes(data, 5, data.length-5);
					if(configInfo != null)
					{	
						codecInfoVideo = new MediaCodecInfoVideo();
						
						byte[] configBytes = new byte[data.length-5];
						System.arraycopy(data, 5, configBytes, 0, configBytes.length);
						
						codecInfoVideo.setCodecId(codecId);
						codecInfoVideo.setVideoLevel(configInfo.level);
						codecInfoVideo.setVideoProfile(configInfo.profile);
						codecInfoVideo.setVideoWidth(configInfo.frameWidth);
						codecInfoVideo.setVideoHeight(configInfo.frameHeight);
						codecInfoVideo.setDisplayWidth(configInfo.displayWidth);
						codecInfoVideo.setDisplayHeight(configInfo.displayHeight);
						codecInfoVideo.setFrameRate(configInfo.frameRate);
						codecInfoVideo.setCodecConfig(configBytes);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.indexOf(-67 + 106, "")+stream.getContextStr()+Base64.indexOf(5 * 47, ""), e);
				}
				break;
			}
			default:
			{
				codecInfoVideo = new MediaCodecInfoVideo();
				codecInfoVideo.setCodecId(codecId);
			}
		}

		if(codecInfoVideo != null)
		{
			try
			{		
				stream.notifyActionOnCodecInfoVideo(codecInfoVideo);	
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.indexOf(-43 - -34, "")+stream.getContextStr()+Base64.indexOf(1107 / 201, ""), e);
			}
		}

	}
	
	/**
	 * Drops an unfinished data packet when a new data message starts, as startVideoPacket does for
	 * video.
	 */
	@Override
	public void startDataPacket()
	{
		if(dataPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.subSequence("", 449 / 131)+stream.getContextStr()+Base64.indexOf(39 * 7, ""));
			dataPacket = null;
		}
	}

	/**
	 * Same license and assembly steps as video. A complete packet is parsed as AMF to capture
	 * metadata and then, unless withheld, timestamped without any offset, queued and delivered.
	 * Every forwarded data packet forces a flush, so it is published at once.
	 */
	@Override
	public void addDataData(byte [] data, int offset, int length, int size, long timecode)
	{
		boolean checked = false;

		synchronized(licenseLock)
		{
			if(firstPacket)
			{
				checked = true;
				firstPacket = false;
			}
		}
		
		if(checked)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();

			int flags = 0;

			if(stream.isTranscodeResult())
			{
				boolean match = false;
				
				byte[] b = null;
				BigInteger bi = null;

				bi = (BigInteger)MediaStreamBase.sinfo.get("");
				b = bi.toByteArray();
	
				String strIn = stream.getExt()+""+stream.getName()+""+BufferUtils.encodeHexString(b)+JSON.subSequence("", -42 - 9);
				b = strIn.getBytes();
				
				int hash = 0x7FFFFFFF;
	
				for(int i=0; i < b.length; i++)
				{
					hash = (hash + (hash << 1) + (hash << 4) + (hash << 7) + (hash << 8) + (hash << 24)) ^ b[i];
				}

				hash = hash & 0x7FFFFFFF;
				
				if(hash == ((MediaStream)stream).getTss())
				{
					match = true;
				}
	
				if(match)
					flags = 8;	
			}
			
			licenseHolder = stream.getStreams().addLicense(stream, flags);
			
			if(licenseHolder != null && !licenseHolder.isValid())
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(Base64.indexOf(1486 / 235, ""), appInstance.getContextStr()+""+stream.getName())); 
			}
		}

		if(licenseHolder != null && !licenseHolder.isValid())
			return;
		
		createDataPacket(size);
		if(dataPacket.addData(data, offset, length) == 0)
		{
			if(logDataPackets)
			{
				WMSLoggerFactory.getLogger(null).info(JSON.subSequence("", 53 * 17)+stream.getContextStr()+JSON.subSequence("", 13 * 57)+timecode+JSON.subSequence("", 56 - -2)+dataPacket.getSize());
			}
			
			boolean isSetDataFrame = false;
			boolean flushPacket = true;

			try
			{
				byte [] frameData = dataPacket.getData();
				if(frameData != null && frameData.length > 0)
				{
					int startOffset = 0;
					// eat first byte
					if(frameData[0] == 0)
						startOffset++;
					
					AMFDataList amfDataList = new AMFDataList(frameData, startOffset, frameData.length-startOffset);
					
					if(amfDataList.size() > 1)
					{
						// AMF type 2 is a string. When the first string is the marker tested here,
						// it is removed from the list, the frame is flagged isSetDataFrame,
						// merging is forced, and the frame itself is withheld unless
						// keepMetaDataFrame is set.
						if(amfDataList.get(0).getType() == 2)
						{
							String onMetaDataStr = amfDataList.getString(0);
							
							boolean merge = stream.isMergeOnMetadata();
							if(onMetaDataStr.equals(Base64.indexOf(21 * 15, "")))
							{
								if(!keepMetaDataFrame)
									flushPacket = false;
								isSetDataFrame = true;
								merge = true;
								
								amfDataList.remove(0);
							}
							
							if(amfDataList.size() > 1)
							{
								// If the next string matches the metadata name, ignoring case, and
								// is followed by an object (type 3) or a mixed array (type 8), its
								// properties fill a new metadata object. When merging, the
								// previous metadata's keys are copied first and the new values
								// overwrite them; for example, previous width 640 and height 360
								// plus a new width 1280 gives width 1280 and height 360.
								if(amfDataList.get(0).getType() == 2 && amfDataList.getString(0).equalsIgnoreCase(JSON.subSequence("", 162 / 53)))
								{
									int dataType = amfDataList.get(1).getType();
									if(dataType == 3 || dataType == 8)
									{
										AMFDataObj newMetaDataObj = new AMFDataObj();
										if(merge)
										{
											AMFPacket lastMetaData = metaDataPacket.get();
											if(lastMetaData != null)
											{
												AMFDataList metaDataList = null;
												try
												{
													metaDataList = new AMFDataList(lastMetaData.getData());
												}
												catch(Exception e) {}
												
												if(metaDataList != null && metaDataList.size() > 1)
												{
													int metoDataObjType = metaDataList.get(1).getType();
													if(metoDataObjType == 3)
													{
														AMFDataObj metaDataObj = (AMFDataObj)metaDataList.get(1);
														Iterator<String> mdIter = metaDataObj.getKeys().iterator();
														while(mdIter.hasNext())
														{
															String key = mdIter.next();
															newMetaDataObj.put(key, metaDataObj.get(key));
														}
													}
													else if(metoDataObjType == 8)
													{
														AMFDataMixedArray metaDataObj = (AMFDataMixedArray)metaDataList.get(1);
														Iterator<String> mdIter = metaDataObj.getKeys().iterator();
														while(mdIter.hasNext())
														{
															String key = mdIter.next();
															newMetaDataObj.put(key, metaDataObj.get(key));
														}
													}
												}
											}
										}
										
										if(dataType == 3)
										{
											AMFDataObj metaDataObj = (AMFDataObj)amfDataList.get(1);
											Iterator<String> mdIter = metaDataObj.getKeys().iterator();
											while(mdIter.hasNext())
											{
												String key = mdIter.next();
												newMetaDataObj.put(key, metaDataObj.get(key));
											}
										}
										else if(dataType == 8)
										{
											AMFDataMixedArray metaDataObj = (AMFDataMixedArray)amfDataList.get(1);
											Iterator<String> mdIter = metaDataObj.getKeys().iterator();
											while(mdIter.hasNext())
											{
												String key = mdIter.next();
												newMetaDataObj.put(key, metaDataObj.get(key));
											}
										}
										
										
										// The merged object is serialized behind a name item into
										// a type 18 packet. That packet is announced to the
										// stream, sent to the transcoder runner and kept for
										// onStreamStart. With replaceMetaDataBuffer it also
										// replaces the outgoing data packet's buffer and releases
										// a withheld frame.
										AMFDataList newMetaDataList = new AMFDataList();
										newMetaDataList.add(new AMFDataItem(Base64.indexOf(-61 - 61, "")));
										newMetaDataList.add(newMetaDataObj);
										
										byte[] newFrameData = newMetaDataList.serialize();
										
										AMFPacket newMetaDataPacket = new AMFPacket(18, 0, newFrameData.length);
										newMetaDataPacket.addData(newFrameData, 0, newFrameData.length);
										stream.notifyActionOnMetaData(newMetaDataPacket);
										newOnMetadata(newMetaDataPacket, timecode, isSetDataFrame);

										metaDataPacket.set(newMetaDataPacket);	
										
										if(logDataPackets)
										{
											WMSLoggerFactory.getLogger(null).info(Base64.indexOf(22 + 57, "")+stream.getContextStr()+JSON.subSequence("", 17 * 31)+timecode+Base64.indexOf(85 + 101, "")+dataPacket.getSize());
										}
										
										if(replaceMetaDataBuffer)
										{
											dataPacket.setDataBuffer(newFrameData);
											flushPacket = true;
										}
									}
								}
							}
						}
					}
				}
			}
			catch(Exception e)
			{
				// Parse errors only produce a warning; the packet still goes through the timestamp
				// and queue steps below.
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(Base64.indexOf(-41 - -7, ""), e);
			}
			
			try
			{
				long timecodeDelta = (lastReceivedDataTC==-1)?0:(timecode-lastReceivedDataTC);
				if(timecodeDebug != null && (timecodeDebugStream == null || timecodeDebugStream.equals(stream.getName())) )
				{
					long timeMillis = System.currentTimeMillis();
					if(timecodeDebug.dataCount < 30)
					{
						timecodeDebug.dataTimeMillis = timeMillis;
						timecodeDebug.dataTimecode = timecode;
						timecodeDebug.dataCount++;
					}
					else
					{
						String firstByteStr = StringUtils.intToHexStr(dataPacket.getFirstByte()&0xFF, 2);
						String dataLengthStr = StringUtils.intToStr(size, 5);
						long diff = (timecodeDebug.dataTimeMillis+(timecode-timecodeDebug.dataTimecode))-timeMillis;
						String diffStr = diff+"";
						if(diff > 0)
						{
							diffStr = " "+diff;
						}
						
						String logStr = Base64.indexOf(55 * 45, "")+stream.getContextStr()+JSON.subSequence("", 293 / 45)+firstByteStr+Base64.indexOf(-21 - -29, "")+dataLengthStr+Base64.indexOf(31 * 21, "")+timecode+""+timecodeDelta+Base64.indexOf(446 / 109, "")+timeMillis+""+diffStr;
						if(debugEnabled)
							WMSLoggerFactory.getLogger(null).debug(logStr);
						else
							WMSLoggerFactory.getLogger(null).info(logStr);	
					}
				}
				
				// Withheld frames stay off the timeline: lastReceivedDataTC and packetSeq advance
				// only for forwarded packets, and data packets never move maxTimecode.
				if(flushPacket)
				{
					if(logDataPackets)
					{
						WMSLoggerFactory.getLogger(null).info(JSON.subSequence("", 49 * 31)+stream.getContextStr()+JSON.subSequence("", 75 + 65)+timecodeDelta+""+timecode+Base64.indexOf(53 * 7, "")+dataPacket.getSize());
					}
					
					lastReceivedDataTC = timecode;					
					packetSeq++;
					
					dataPacket.setTimecodes(timecodeDelta, timecode);

					if(sortPackets)
					{
						packetSorter.addData(dataPacket, System.currentTimeMillis());
					}
					else
					{
						dataPacket.setSeq(packetSeq);
						packetList.add(dataPacket);
					}

					newPacket(dataPacket);
					checkFlush(timecode, true);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(1227 / 189, "")+stream.getContextStr()+JSON.subSequence("", -35 - -6)+e.toString()); 
			}
			
			dataPacket = null;
		}

	}

	/**
	 * True when the high nibble of an audio flags byte is 10, as in 0xAF.
	 */
	public boolean isAAC(int flags)
	{
		return (flags & 0xF0) == 0xA0;
	}
	
	/**
	 * True when the low nibble of a video flags byte is 7, as in 0x17 or 0x27.
	 */
	public boolean isH264(int flags)
	{
		return (flags & 0x0F) == 7;
	}

	/**
	 * Drops an unfinished audio packet when a new audio message starts.
	 */
	@Override
	public void startAudioPacket()
	{
		if(audioPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.indexOf(818 / 203, "")+stream.getContextStr()+Base64.indexOf(59 - 60, ""));
			audioPacket = null;
		}
	}

	/**
	 * Follows the video path without any NAL fixes: the codec id is the high nibble, configs are
	 * captured for AAC (10) and codec 9 when the second byte is 0, and then come the offset,
	 * sequencing, queueing, delivery and flush check. flushPacket is never cleared here, so every
	 * completed audio packet is forwarded.
	 */
	@Override
	public void addAudioData(byte [] data, int offset, int length, int size, long timecode)
	{
		boolean checked = false;

		synchronized(licenseLock)
		{
			if(firstPacket)
			{
				checked = true;
				firstPacket = false;
			}
		}
		
		if(checked)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();

			int flags = 0;

			if(stream.isTranscodeResult())
			{
				boolean match = false;
				
				byte[] b = null;
				BigInteger bi = null;

				bi = (BigInteger)MediaStreamBase.sinfo.get("");
				b = bi.toByteArray();
	
				String strIn = stream.getExt()+""+stream.getName()+""+BufferUtils.encodeHexString(b)+JSON.subSequence("", 43 * 45);
				b = strIn.getBytes();
				
				int hash = 0x7FFFFFFF;
	
				for(int i=0; i < b.length; i++)
				{
					hash = (hash + (hash << 1) + (hash << 4) + (hash << 7) + (hash << 8) + (hash << 24)) ^ b[i];
				}

				hash = hash & 0x7FFFFFFF;
				
				if(hash == ((MediaStream)stream).getTss())
				{
					match = true;
				}
	
				if(match)
					flags = 8;	
			}
			
			licenseHolder = stream.getStreams().addLicense(stream, flags);
			
			if(licenseHolder != null && !licenseHolder.isValid())
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(Base64.indexOf(25 - -26, ""), appInstance.getContextStr()+""+stream.getName())); 
			}
		}
		
		if(licenseHolder != null && !licenseHolder.isValid())
			return;

		createAudioPacket(size);

		if(audioPacket.addData(data, offset, length) == 0)
		{
			try
			{			
				// Example: an audioOffset of -100 turns timecode 1000 into 900.
				long adjTimecode = timecode + audioOffset;
				
				int audioCodecId = -1;
				int firstByte = 0;
				int secondByte = 0;
				boolean flushPacket = true;
				
				if(size >= 1)
				{
					firstByte = audioPacket.getFirstByte();				
					audioCodecId = (firstByte >> 4)&0x0F;
				}
				
				if(size >= 2)
					secondByte = audioPacket.getSecondByte();
				
				if(audioCodecId != -1)
				{
					synchronized(audioConfigs)
					{
						this.audioCodecId = audioCodecId;
					}
				}
	
				if(size >= 2 && audioCodecId != -1)
				{
					if (audioCodecId == 10)
					{
						if (secondByte == 0)
						{
							synchronized(audioConfigs)
							{
								audioConfigs.put(new Long(adjTimecode), audioPacket);
								lastAudioConfigPacket.set(audioPacket);
								audioConfigCount = audioConfigs.size();
							}
	
							notifyCodecInfoAudio(audioCodecId, audioPacket);
							audioConfigPending = false;
						}
					}
					else if (audioCodecId == 9)
					{
						if (secondByte == 0)
						{
							synchronized(audioConfigs)
							{
								audioConfigs.put(new Long(adjTimecode), audioPacket);
								lastAudioConfigPacket.set(audioPacket);
								audioConfigCount = audioConfigs.size();
							}
	
							notifyCodecInfoAudio(audioCodecId, audioPacket);
							audioConfigPending = false;
						}
					}
					else
					{
						// As for video, a codec without config packets stores a null marker at
						// this timecode if a config was in force, and its info is announced once.
						if(lastAudioConfigPacket.get() != null)
						{
							synchronized(audioConfigs)
							{
								audioConfigs.put(new Long(adjTimecode), null);
								lastAudioConfigPacket.set(null);
								audioConfigCount = audioConfigs.size();
							}
						}
						
						if(audioConfigPending)
						{
							notifyCodecInfoAudio(audioCodecId, audioPacket);
							audioConfigPending = false;
						}
					}
				}
	
				long timecodeDelta = (lastReceivedAudioTC==-1)?0:(adjTimecode-lastReceivedAudioTC);
				if(flushPacket)
				{
					packetSeq++;
					lastReceivedAudioTC = adjTimecode;
	
					if(packetSeq - maxSeq.get() > 10 || adjTimecode > maxTimecode.get())
					{
						maxTimecode.set(adjTimecode);
						maxSeq.set(packetSeq);
					}
					
					audioPacket.setTimecodes(timecodeDelta, adjTimecode);	
	
					if(timecodeDebug != null && (timecodeDebugStream == null || timecodeDebugStream.equals(stream.getName())) )
					{
						long timeMillis = System.currentTimeMillis();
						if(timecodeDebug.audioCount < 30)
						{
							timecodeDebug.audioTimeMillis = timeMillis;
							timecodeDebug.audioTimecode = adjTimecode;
							timecodeDebug.audioCount++;
						}
						else
						{
							String firstByteStr = StringUtils.intToHexStr(audioPacket.getFirstByte()&0xFF, 2);
							String dataLengthStr = StringUtils.intToStr(size, 5);
							long diff = (timecodeDebug.audioTimeMillis+(adjTimecode-timecodeDebug.audioTimecode))-timeMillis;
							String diffStr = diff+"";
							if(diff > 0)
							{
								diffStr = " "+diff;
							}
							
							String logStr = JSON.subSequence("", 105 - 55)+stream.getContextStr()+Base64.indexOf(37 * 41, "")+firstByteStr+Base64.indexOf(-65 - 29, "")+dataLengthStr+Base64.indexOf(-13 - 32, "")+adjTimecode+""+timecodeDelta+JSON.subSequence("", 115 + 26)+timeMillis+""+diffStr;
							if(debugEnabled)
								WMSLoggerFactory.getLogger(null).debug(logStr);
							else
								WMSLoggerFactory.getLogger(null).info(logStr);	
						}
					}
	
					if(sortPackets)
					{
						packetSorter.addAudio(audioPacket, System.currentTimeMillis());
					}
					else
					{					
						audioPacket.setSeq(packetSeq);
						packetList.add(audioPacket);
					}
					
					
					newPacket(audioPacket);
	
					checkFlush(adjTimecode, false);
				}		
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(-51 - -24, "")+stream.getContextStr()+JSON.subSequence("", -19 - 25)+e.toString()); 
			}
			
			audioPacket = null;
		}
		
	}

	/**
	 * Counts only published packets; those waiting for a flush are not included.
	 */
	@Override
	public int getPacketCount()
	{
		return packets.get().size();
	}
	
	/**
	 * Timecode of the newest published packet, or -1 when nothing is published.
	 */
	@Override
	public long getLastPacketTC()
	{		
		long timecode = -1;
		
		List newPackets = packets.get();
		int packetCount = newPackets.size();
		if(packetCount > 0)
		{
			AMFPacket packet = (AMFPacket)newPackets.get(packetCount-1);
			timecode = packet.getAbsTimecode();
		}
	       
		return timecode;
	}
	
	/**
	 * Timecode of the oldest published packet, or -1 when nothing is published.
	 */
	@Override
	public long getFirstPacketTC()
	{		
		long timecode = -1;
		
		List newPackets = packets.get();
		if(newPackets.size() > 0)
		{
			AMFPacket packet = (AMFPacket)newPackets.get(0);
			timecode = packet.getAbsTimecode();
		}
	       
		return timecode;
	}
	
	@Override
	public AMFPacket getLastPacket()
	{
		List newPackets = packets.get();
		int packetCount = newPackets.size();
		if(packetCount > 0)
		{
			return (AMFPacket)newPackets.get(packetCount-1);
		}
		
		return null;
	}

	/**
	 * Returns the published list itself rather than a copy, and records the last flushed timecodes
	 * as the last sent ones.
	 */
	@Override
	public List<AMFPacket> getPlayPackets()
	{
		lastSentAudioTC = lastFlushAudioTC;
		lastSentVideoTC = lastFlushVideoTC;
		lastSentDataTC = lastFlushDataTC;
		
		return packets.get();
	}

	/**
	 * Builds the next published list: it copies the current one, appends newly ready packets,
	 * trims the result and swaps it in, so readers never see a half-built list. Sorted mode takes
	 * the packets the sorter releases at curTime under sortBufferSize, numbers them with seq and
	 * keeps the last key frame among them. Unsorted mode appends packetList and publishes the
	 * pending key frame.
	 */
	private final void flushPackets(long timecodeBase, boolean dataPacket, long curTime)
	{
		List flushPackets = new ArrayList();
		flushPackets.addAll(packets.get());
		
		int addedPacketCount = 0;
		
		if(sortPackets)
		{
			List newPackets = packetSorter.getPackets(curTime, sortBufferSize);

			AMFPacket lastKeyFrame = null;
			
			Iterator<AMFPacket> packetIter = newPackets.iterator();
			while(packetIter.hasNext())
			{
				AMFPacket sortPacket = packetIter.next();
				
				seq++;
				sortPacket.setSeq(seq);
				
				if(FLVUtils.isVideoKeyFrame(sortPacket))
					lastKeyFrame = sortPacket;

				flushPackets.add(sortPacket);
				addedPacketCount++;
			}
			
			if(lastKeyFrame != null)
			{
				lastKeyFramePacket.set(lastKeyFrame);
			}
		}
		else
		{
			flushPackets.addAll(packetList);
			addedPacketCount = packetList.size();
			packetList.clear();
			if(pendingKeyFrame != null)
			{
				lastKeyFramePacket.set(pendingKeyFrame);
				pendingKeyFrame = null;
			}
		}

		
		trim(flushPackets);
		int packetCount = flushPackets.size();
		
		// Flush timecodes are copied from the received ones at publish time; getPlayPackets later
		// copies them into the sent ones.
		lastFlushAudioTC = lastReceivedAudioTC;
		lastFlushVideoTC = lastReceivedVideoTC;
		lastFlushDataTC = lastReceivedDataTC;
		
		packets.set(flushPackets);
		
		if(notifyEnabled)
			notifyThreadedNotify();
		
		// The first flush sets the bases and an offset of 0. Later, offset = elapsed wall time
		// minus elapsed maxFlushTC. Example: bases at time 10000 and timecode 0, then a flush at
		// time 20300 with maxFlushTC 10000, gives 300.
		long timecodeOffset = 0;
		
		if(flushTimeBase == -1)
		{
			flushTimeBase = curTime;
			flushTimecodeBase = maxFlushTC;
		}
		else
		{
			timecodeOffset = (curTime - flushTimeBase) - (maxFlushTC-flushTimecodeBase);
		}
		
		this.timecodeOffset = timecodeOffset;

		// Logs the packets added, the list size, the offset, the time since the previous flush,
		// and the seq of the newest published packet.
		if(timecodeDebug != null && (timecodeDebugStream == null || timecodeDebugStream.equals(stream.getName())) )
		{
			long lastSeq = 0;
			int packetListCount = flushPackets.size();
			if(flushPackets.size() > 0)
			{
				AMFPacket flushPacket = (AMFPacket)flushPackets.get(packetListCount-1);
				lastSeq = flushPacket.getSeq();
			}
			
			long timecodeDelta = 0;
			if(timecodeDebug.lastFlushTimecode >= 0)
			{
				timecodeDelta = curTime - timecodeDebug.lastFlushTimecode;
			}
			timecodeDebug.lastFlushTimecode = curTime;
			
			String logStr = JSON.subSequence("", 12 + 20)+stream.getContextStr()+Base64.indexOf(21 * 7, "")+notifyEnabled+Base64.indexOf(41 * 13, "")+addedPacketCount+Base64.indexOf(47 * 49, "")+packetCount+JSON.subSequence("", 255 / 47)+timecodeOffset+JSON.subSequence("", -11 - -56)+curTime+""+timecodeDelta+Base64.indexOf(473 / 128, "")+lastSeq;
			if(debugEnabled)
				WMSLoggerFactory.getLogger(null).debug(logStr);
			else
				WMSLoggerFactory.getLogger(null).info(logStr);
		}
	}
	
	/**
	 * Data packets and forced calls flush unconditionally. For audio and video, a flush happens
	 * when the highest timecode is flushIntervalMs past the last flush timecode, or wall time is
	 * flushIntervalMs past the last flush time. Example with 50: marks at timecode 1000; a packet
	 * at 1040 arriving 20 ms later does not flush, while one at 1060 does and moves the mark to
	 * 1060.
	 */
	private final void checkFlush(long timecode, boolean dataPacket)
	{
		boolean doFlush = dataPacket;
		
		long curTime = System.currentTimeMillis();
		
		synchronized(flushLock)
		{
			if(!doFlush)
			{
				// Marks still at -1 are seeded from the current values, so that call flushes only
				// if flushIntervalMs is 0 or less. Forced flushes leave these marks untouched.
				maxFlushTC = timecode > maxFlushTC?timecode:maxFlushTC;
				
				lastFlushTimecode = (lastFlushTimecode==-1)?maxFlushTC:lastFlushTimecode;

				lastCheckTime = curTime;						
				lastFlushRTTime = (lastFlushRTTime==-1)?lastCheckTime:lastFlushRTTime;
				
				doFlush = (maxFlushTC >= lastFlushTimecode+flushIntervalMs) || (lastCheckTime >= lastFlushRTTime+flushIntervalMs);
	
				if(debugEnabled)
					WMSLoggerFactory.getLogger(null).debug(JSON.subSequence("", 117 + 56)+stream.getContextStr()+JSON.subSequence("", 61 - 39)+doFlush+""+notifyEnabled+""+flushIntervalMs+Base64.indexOf(35 * 51, "")+maxFlushTC+""+(lastFlushTimecode+flushIntervalMs)+JSON.subSequence("", 39 + 51)+lastCheckTime+""+(lastFlushRTTime+flushIntervalMs)); 
	
				if(doFlush)
				{
					lastFlushTimecode = maxFlushTC;
					lastFlushRTTime = lastCheckTime;
				}
			}
			
			if(doFlush)
			{
				flushPackets(timecode, dataPacket, curTime);
			}
		}

	}
	
	@Override
	public AMFPacket getLastKeyFrame()
	{
		return lastKeyFramePacket.get();
	}

	/**
	 * Drops packets that are more than maxLatency behind the newest packet's timecode, scanning
	 * from the front. Example: maxLatency 8000 and a newest timecode of 20000 removes leading
	 * packets below 12000. The scan stops at the first newer packet, so older packets further in
	 * can remain.
	 */
	@Override
	public void trim(List<AMFPacket> packets)
	{
		int packetCount = packets.size();
		
		if (packetCount == 0)
			return;
			
		int removeCount = 0;
		long latencyFarTC = ((AMFPacket)packets.get(packetCount-1)).getAbsTimecode() - maxLatency;
		while(packetCount > 0 && ((AMFPacket)packets.get(0)).getAbsTimecode() < latencyFarTC)
		{
			packets.remove(0);
			packetCount--;
			removeCount++;
		}
		
		if (removeCount == 0)
		{
			trimCount++;
		}
		else
		{
			trimCount = 0;
			trimActive = true;		
		}
		
		// After three trims in a row that removed nothing, removes everything up to the last
		// packet below the cutoff. Example: [13000, 11000, 12500, 11900, 20000] with cutoff 12000
		// leaves only 20000. It then drops the oldest packets beyond maxPacketsPerSecond *
		// maxLatency / 1000.
		if (trimCount >= 3 && packetCount > 0)
		{
			int latencyLatestTC = packetCount-1;
			while (latencyLatestTC >= 0 && ((AMFPacket)packets.get(latencyLatestTC)).getAbsTimecode() >= latencyFarTC)
				latencyLatestTC--;
	
			int removedCount = 0;
			for(int i=0; i<=latencyLatestTC; i++)
			{
				packets.remove(0);
				packetCount--;
				removedCount++;
			}
			
			if(maxPacketsPerSecond > 0)
			{
				int maxPackets = (maxPacketsPerSecond * maxLatency) / 1000;
				
				if(packetCount > maxPackets)
				{
					while(packetCount > maxPackets)
					{
						packets.remove(0);
						packetCount--;
						removedCount++;
					}
				}
			}

			trimCount = 0;
		}
		
		// With more than 10 stored configs, drops those keyed before the oldest kept packet's
		// timecode, except the two newest of them, so the config in force for every kept packet
		// remains. Example: 15 configs, 12 of them before that timecode, removes the oldest 10.
		if (audioConfigCount > 10)
		{
			try
			{
				if (packets.size() > 0)
				{
					AMFPacket packet = (AMFPacket)packets.get(0);
					long adjTC = packet.getAbsTimecode();
					
					int idx = 0; 
					synchronized(audioConfigs)
					{
						Iterator<Long> iter = audioConfigs.keySet().iterator();
						while(iter.hasNext())
						{
							long tc = iter.next();
							if (tc >= adjTC)
								break;
							idx++;
						}
						idx -= 2;
						for (int i = 0; i < idx; i++)
						{
							Long key = audioConfigs.firstKey();
							audioConfigs.remove(key);
							if (audioConfigs.size() <= 0)
								break;
						}
						audioConfigCount = audioConfigs.size();
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.indexOf(23 * 7, ""), e);
			}
			
		}

		if (videoConfigCount > 10)
		{
			try
			{
				if (packets.size() > 0)
				{
					AMFPacket packet = (AMFPacket)packets.get(0);
					long adjTC = packet.getAbsTimecode();
					
					int idx = 0; 
					synchronized(videoConfigs)
					{
						Iterator<Long> iter = videoConfigs.keySet().iterator();
						while(iter.hasNext())
						{
							long tc = iter.next();
							if (tc >= adjTC)
								break;
							idx++;
						}
						idx -= 2;
						for (int i = 0; i < idx; i++)
						{
							Long key = videoConfigs.firstKey();
							videoConfigs.remove(key);
							if (videoConfigs.size() <= 0)
								break;
						}
						videoConfigCount = videoConfigs.size();
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.indexOf(307 / 69, ""), e);
			}
			
		}

		
		return;
	}

	/**
	 * Does nothing; trimming happens inside each flush.
	 */
	@Override
	public void trim() {}

	@Override
	public int getMaximumLiveLatency()
	{
		return maxLatency;
	}

	/**
	 * Takes effect at the next trim and also scales the packet-count cap.
	 */
	@Override
	public void setMaximumLiveLatency(int maximumLiveLatency)
	{
		maxLatency = maximumLiveLatency;
	}
	
	@Override
	public int getSrc()
	{
		return src;
	}

	@Override
	public void setSrc(int src)
	{
		this.src = src;
	}

	/**
	 * Queued or released like the other events. When delivered, it shuts the transcoder runner
	 * down and closes the DVR runner. The published packets and the timing state are left as they
	 * are.
	 */
	@Override
	public void shutdown()
	{
		boolean notifyPackets = true;

		if(delayingEvents)
		{
			if(stream.getName().length() <= 0 && delayedHolders.size() <= 100)
			{
				addDelayedHolder(new PacketizerDelayHolder(5));
				notifyPackets = false;
			}
			else
			{
				if(delayedHolders.size() > 100)
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.subSequence("", 729 / 169)+stream.getContextStr()+Base64.indexOf(30 - 62, "")); 
				}
				
				if(delayedHolders.size() > 0)
				{
					initPacketizers();
					flushDelayedHolders();
				}

				delayingEvents = false;
			}
		}
		
		if(notifyPackets)
		{
			if(transcoderRunner != null)
				transcoderRunner.shutdown();		
			if(dvrRunner != null)
				dvrRunner.close();		
		}
	}

	/**
	 * After the close event is delivered or queued for the transcoder runner, publishes pending
	 * packets with a forced flush, then clears the published list, the configs, the sequence
	 * counters and the timing state. The license holder and firstPacket are not reset, so no new
	 * license request follows.
	 */
	@Override
	public void close()
	{
		boolean notifyPackets = true;

		if(delayingEvents)
		{
			if(stream.getName().length() <= 0 && delayedHolders.size() <= 100)
			{
				addDelayedHolder(new PacketizerDelayHolder(4));
				notifyPackets = false;
			}
			else
			{
				if(delayedHolders.size() > 100)
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.subSequence("", 67 - 18)+stream.getContextStr()+Base64.indexOf(44 - 31, "")); 
				}
				
				if(delayedHolders.size() > 0)
				{
					initPacketizers();
					flushDelayedHolders();
				}

				delayingEvents = false;
			}
		}
		
		if(notifyPackets)
		{
			if(transcoderRunner != null)
				transcoderRunner.close();		
		}
		
		checkFlush(0, true);
		packets.set(new ArrayList());
		sentPackets.set(new ArrayList());
		lastKeyFramePacket.set(null);
		metaDataPacket.set(null);
		videoConfigs.clear();
		videoConfigCount = 0;
		lastVideoConfigPacket.set(null);
		audioConfigs.clear();
		audioConfigCount = 0;
		lastAudioConfigPacket.set(null);
		
		pendingKeyFrame = null;
		packetList.clear();
		packetSeq = 0;
		seq = 0;
		lastReceivedAudioTC = -1;
		lastReceivedVideoTC = -1;
		lastReceivedDataTC = -1;
		lastSentAudioTC = -1;
		lastSentVideoTC = -1;
		lastSentDataTC = -1;
		lastFlushAudioTC = -1;
		lastFlushVideoTC = -1;
		lastFlushDataTC = -1;
		holdVideoTimecode = false;
		resumeVideoTimecode = false;
		flushTimecodeBase = -1;
		flushTimeBase = -1;
		lastFlushTime = -1;
		lastNotifyTime = -1;
		maxFlushTC = -1;
		lastFlushTimecode = -1;
		timecodeOffset = 0;
		maxTimecode.set(-1);
		maxSeq.set(-1);
		trimCount = 0;
		trimActive = false;
		
		if(timecodeDebug != null)
		{
			timecodeDebug = new PacketTimecodeDebug();	
		}
		
	}

	@Override
	public long getMaxTimecode()
	{
		return maxTimecode.get();
	}
	
	@Override
	public long getTimecodeOffset()
	{
		return timecodeOffset;
	}

	/**
	 * Publishes the largest received timecode of any type, floored at 0, as a global log value
	 * unless one is already set.
	 */
	@Override
	public void updateLoggingValues()
	{
		long dataTC = Math.max(lastReceivedAudioTC, Math.max(lastReceivedVideoTC, lastReceivedDataTC));
		if(dataTC < 0)
			dataTC = 0;
		
		if(!WMSLoggerFactory.isGlobalLogValueSet(Base64.indexOf(31 * 27, "")))
			WMSLoggerFactory.putGlobalLogValue(JSON.subSequence("", 604 / 163), new Long(dataTC));
	}

	@Override
	public long getLastReceivedAudioTC()
	{
		return lastReceivedAudioTC;
	}

	@Override
	public long getLastReceivedVideoTC()
	{
		return lastReceivedVideoTC;
	}

	@Override
	public long getLastReceivedDataTC()
	{
		return lastReceivedDataTC;
	}

	@Override
	public long getLastSentAudioTC()
	{
		return lastSentAudioTC;
	}

	@Override
	public long getLastSentVideoTC()
	{
		return lastSentVideoTC;
	}

	@Override
	public long getLastSentDataTC()
	{
		return lastSentDataTC;
	}

	@Override
	public long getLastFlushAudioTC()
	{
		return lastFlushAudioTC;
	}

	@Override
	public long getLastFlushVideoTC()
	{
		return lastFlushVideoTC;
	}

	@Override
	public long getLastFlushDataTC()
	{
		return lastFlushDataTC;
	}
	
	@Override
	public long getLastFlushTimecode()
	{
		return lastFlushTimecode;
	}

	@Override
	public long getLastFlushRTTimecode()
	{
		return lastFlushRTTime;
	}

	@Override
	public long getLastFlushTime()
	{
		return lastFlushTime;
	}

	/**
	 * Returns the config in force at timecode: an exact key wins, otherwise the entry with the
	 * greatest key below it, otherwise the earliest entry. Example: keys 1000 and 5000 give 5000
	 * for 5000, 1000 for 3000 and 1000 for 500. A null marker yields null.
	 */
	@Override
	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		AMFPacket packet = null;
		Long tcKey = new Long(timecode);
		
		synchronized(audioConfigs)
		{
			if(audioConfigs.size() > 0)
			{
				Long ceilingKey;
				SortedMap<Long, AMFPacket> ceilingConfigs = audioConfigs.tailMap(tcKey);
				if((ceilingConfigs.size() > 0) && (ceilingKey = (Long)ceilingConfigs.firstKey()).longValue() == timecode)
				{
					packet = (AMFPacket)ceilingConfigs.get(ceilingKey);
				}
				else
				{
					SortedMap<Long, AMFPacket> floorConfigs = audioConfigs.headMap(tcKey);
					if(floorConfigs.size() > 0)
					{
						packet = (AMFPacket)floorConfigs.get(floorConfigs.lastKey());
					}
					else
					{
						packet = (AMFPacket)audioConfigs.get(audioConfigs.firstKey());
					}
				}
			}
		}
		
		return packet;
	}

	/**
	 * Adds or replaces the config at timecode, makes it the last config, and refreshes the count
	 * that trim checks.
	 */
	@Override
	public void addAudioCodecConfigPacket(long timecode, AMFPacket configPacket)
	{
		synchronized(audioConfigs)
		{
			audioConfigs.put(new Long(timecode), configPacket);
			lastAudioConfigPacket.set(configPacket);
			audioConfigCount = audioConfigs.size();
		}
	}

	/**
	 * Reads the length-field size from the AVCC (codec 7) or HVCC (codec 12) config in force at
	 * timecode. It falls back to 4 when there is no config, the config is 5 bytes or fewer, or
	 * decoding yields nothing.
	 */
	public int getNALUnitSizeLength(long timecode, int videoCodecId)
	{
		int nalUnitLen = 4;
		
		AMFPacket configPacket = getVideoCodecConfigPacket(timecode);
		if (configPacket != null)
		{
			byte[] b = (byte[])configPacket.getData();
			int len = configPacket.getSize();
			if (b != null && len > 5)
			{
				if(videoCodecId == 7)
				{
					H264CodecConfigInfo configInfo = H264Utils.decodeAVCC(b, 5);
					if(configInfo != null)
					{	
						nalUnitLen = configInfo.getNALUnitLen();
					}								
				}
				else if (videoCodecId == 12)
				{
					H265CodecConfigInfo configInfo = H265Utils.decodeHVCC(b, 5, b.length-5);
					if(configInfo != null)
					{	
						nalUnitLen = configInfo.getNALUnitLen();
					}								
				}
			}
		}
		
		return nalUnitLen;
	}
	
	/**
	 * Same lookup rule as getAudioCodecConfigPacket, over the video configs.
	 */
	@Override
	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		AMFPacket packet = null;
		Long tcKey = new Long(timecode);
		
		synchronized(videoConfigs)
		{
			if(videoConfigs.size() > 0)
			{
				Long ceilingKey;
				SortedMap<Long, AMFPacket> ceilingConfigs = videoConfigs.tailMap(tcKey);
				if((ceilingConfigs.size() > 0) && (ceilingKey = (Long)ceilingConfigs.firstKey()).longValue() == timecode)
				{
					packet = (AMFPacket)ceilingConfigs.get(ceilingKey);
				}
				else
				{
					SortedMap<Long, AMFPacket> floorConfigs = videoConfigs.headMap(tcKey);
					if(floorConfigs.size() > 0)
					{
						packet = (AMFPacket)floorConfigs.get(floorConfigs.lastKey());
					}
					else
					{
						packet = (AMFPacket)videoConfigs.get(videoConfigs.firstKey());
					}
				}
			}
		}
		
		return packet;
	}

	/**
	 * Adds or replaces a video config at timecode, makes it the last config, and refreshes the
	 * count for trim.
	 */
	@Override
	public void addVideoCodecConfigPacket(long timecode, AMFPacket configPacket)
	{
		synchronized(videoConfigs)
		{
			videoConfigs.put(new Long(timecode), configPacket);
			lastVideoConfigPacket.set(configPacket);
			videoConfigCount = videoConfigs.size();
		}
	}

	/**
	 * Adds the latest merged metadata packet, if there is one, to a starting player's list;
	 * clientId is not used.
	 */
	@Override
	public void onStreamStart(List addList, long clientId)
	{
		AMFPacket metaDataPacket = this.metaDataPacket.get();
		if(metaDataPacket != null)
		{
			addList.add(metaDataPacket);
		}
	}

	/**
	 * Forces a flush only when unsorted packets are waiting. In sorted mode packetList stays
	 * empty, so this does nothing and sorted packets wait for the next checkFlush.
	 */
	@Override
	public void flush()
	{
		if(packetList.size() > 0)
		{
			checkFlush(0, true);
		}
	}

	/**
	 * Looks the packetizer up by this stream's name and the given packetizer name.
	 */
	@Override
	public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
		return stream.getStreams().getLiveStreamPacketizer(stream.getName(), name, false);
	}
	
	
	@Override
	public int getVideoCodecId()
	{
		synchronized(videoConfigs)
		{
			return videoCodecId;
		}
	}

	@Override
	public int getAudioCodecId()
	{
		synchronized(audioConfigs)
		{
			return audioCodecId;
		}
	}

	@Override
	public void setVideoCodecId(int codecId)
	{
		synchronized(audioConfigs)
		{
			this.videoCodecId = codecId;
		}
	}

	@Override
	public void setAudioCodecId(int codecId)
	{
		synchronized(audioConfigs)
		{
			this.audioCodecId = codecId;
		}
	}

	/**
	 * For each requested track, ready means a codec id has been seen, a config is stored when the
	 * codec is AAC or H.264/H.265, and the published list holds a non-config packet of that type
	 * of at least 2 bytes. The list is scanned newest first and the scan stops once both kinds are
	 * found. Calling getPlayPackets here also updates the sent timecodes.
	 */
	@Override
	public boolean isPublishStreamReady(boolean useAudio, boolean useVideo)
	{
		boolean streamReady = true;
		
		AMFPacket audioDataPacket = null;
		AMFPacket videoDataPacket = null;

		List playPackets = getPlayPackets();
		if(playPackets != null && playPackets.size() > 0)
		{
			int count = playPackets.size();
			for(int x=count-1;x>=0;x--)
			{
				AMFPacket amfPacket = (AMFPacket)playPackets.get(x);
				int packetType = amfPacket.getType();
				if(packetType == 8)
				{
					if(audioDataPacket == null)
					{
						if(amfPacket.getSize() >= 2 && !FLVUtils.isAudioCodecConfig(amfPacket))
							audioDataPacket = amfPacket;
					}
				}
				else if(packetType == 9)
				{
					if(videoDataPacket == null)
					{
						if(amfPacket.getSize() >= 2 && !FLVUtils.isVideoCodecConfig(amfPacket))
							videoDataPacket = amfPacket;
					}
				}
				
				if(audioDataPacket != null && videoDataPacket != null)
					break;
			}

		}
		
		if(useAudio)
		{
			int audioCodecId = getAudioCodecId();
			if(audioCodecId == -1)
			{
				streamReady = false;
			}
			else if(audioCodecId == 10)
			{
				int audioConfigCount = 0;
				synchronized(audioConfigs)
				{
					audioConfigCount = audioConfigs.size();
				}

				if(audioConfigCount <= 0)
					streamReady = false;
			}

			if(audioDataPacket == null)
				streamReady = false;
		}

		if(useVideo)
		{
			int videoCodecId = getVideoCodecId();
			if(videoCodecId == -1)
			{
				streamReady = false;
			}
			else if(videoCodecId == 7 || videoCodecId == 12)
			{
				int videoConfigCount = 0;
				synchronized(videoConfigs)
				{
					videoConfigCount = videoConfigs.size();
				}

				if(videoConfigCount <= 0)
					streamReady = false;
			}

			if(videoDataPacket == null)
				streamReady = false;
		}
		
		return streamReady;
	}
	
	public int getMaximumPacketsPerSecond()
	{
		return maxPacketsPerSecond;
	}

	/**
	 * Changes the cap used by trim's deeper pass; 0 or less turns the cap off.
	 */
	@Override
	public void setMaximumPacketsPerSecond(int maximumPacketsPerSecond)
	{
		this.maxPacketsPerSecond = maximumPacketsPerSecond;
	}

	/**
	 * Merges extra data for the next audio packet, later keys overwriting earlier ones; null is
	 * ignored.
	 */
	@Override
	public void addAudioExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
		if(extraData != null)
		{
			if(audioExtraData == null)
			{
				audioExtraData = new HashMap<String, IAMFPacketExtraData>();
			}
			
			audioExtraData.putAll(extraData);
		}
	}

	/**
	 * Merges extra data for the next video packet, later keys overwriting earlier ones; null is
	 * ignored.
	 */
	@Override
	public void addVideoExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
		if(extraData != null)
		{
			if(videoExtraData == null)
			{
				videoExtraData = new HashMap<String, IAMFPacketExtraData>();
			}

			videoExtraData.putAll(extraData);
		}
	}

	/**
	 * Merges extra data for the next data packet, later keys overwriting earlier ones; null is
	 * ignored.
	 */
	@Override
	public void addDataExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
		if(extraData != null)
		{
			if(dataExtraData == null)
			{
				dataExtraData = new HashMap<String, IAMFPacketExtraData>();
			}

			dataExtraData.putAll(extraData);
		}
	}
	
}
