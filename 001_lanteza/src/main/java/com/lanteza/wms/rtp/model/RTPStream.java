/*
 * Represents one RTP/RTSP stream session: it keeps the negotiated RTPTracks by id, ties them to a
 * server media stream made by createStream, and runs the play or publish lifecycle through play,
 * record, pause, idle and shutdown. describe builds the SDP answer from the newest audio and video
 * packets, taken from the live stream or from the VOD media reader. It adds one packetizer-backed
 * track per medium, or a single combined track when MPEG-TS output is chosen. Settings are loaded
 * lazily from the application instance by getAppInstance and initProperties, and a per-stream
 * RTPStreamContext is laid over them. Most mutable state is guarded by streamLock, repeater
 * acquisition by repeaterLock, and session-timeout bookkeeping by timeoutLock.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigParts;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.stream.rtp.MediaStreamRTPPlay;
import com.lanteza.wms.stream.rtp.RTPPlayer;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.IoSession;

public class RTPStream
{
	/**
	 * Negotiated tracks keyed by track id. describe, formatRTPInfo, pause and shutdown work on
	 * this map; because it is a HashMap, the lookups that take the first matching track depend on
	 * hash iteration order.
	 */
	private Map<String, RTPTrack> tracks = new HashMap<String, RTPTrack>();
	/**
	 * Tracks kept apart from the negotiated set; getMetadataPacket describes these instead of the
	 * normal tracks whenever this map is non-empty.
	 */
	private Map<String, RTPTrack> internalTracks = new HashMap<String, RTPTrack>();
	/**
	 * Track ids keyed by host string, filled by addTrackId and read by getTrackId under
	 * streamLock.
	 */
	private Map<String, String> trackIds = new HashMap<String, String>();
	private RTPSession session = null;
	private RTPContext context = null;

	/**
	 * Server-side media stream; null until createStream succeeds and null again after shutdown,
	 * and createStream refuses to run while it is set.
	 */
	private IMediaStream stream = null;
	private String streamId = null;

	/**
	 * Monitor for tracks, stream, playback flags and most settings; createStream also gives it to
	 * the RTPPlayer, so the player and this object serialize on the same lock.
	 */
	private Object streamLock = new Object();
	/**
	 * Cached application instance: set from the created stream's owner in createStream and cleared
	 * when creation fails or on shutdown; while empty, getAppInstance looks it up again by
	 * application and instance name.
	 */
	private AtomicReference<IApplicationInstance> appInstanceRef = new AtomicReference<IApplicationInstance>(null);

	private boolean resyncAudioVideoOnSR = false;

	private Map<String, String> streamInfo = new HashMap<String, String>();
	private Map<String, String> streamAttributes = new HashMap<String, String>();

	/**
	 * Ids of tracks whose arrival has already triggered a metadata send; checkSendMetadata sends
	 * at most once per id until resetSentMetadataFlag clears the set.
	 */
	private Set<String> sentMetadataTrackIds = new HashSet<String>();

	private String streamType = null;

	private String host = null;
	private String outHost = null;

	private String appName = JSON.copyValueOf("", 59 * 37);

	private String appInstanceName = JSON.copyValueOf("", 63 * 21);

	private String streamName = JSON.copyValueOf("", 1131 / 222);

	private String streamNameLogging = Base64.endsWith(32 + 72, "");

	private String streamExt = Base64.endsWith(22 - 4, "");

	private String streamQueryStr = "";

	private String rtspBindIpAddress = null;
	private String rtspConnectionIpAddress = Base64.endsWith(-20 - 40, "");
	private String rtspConnectionAddressType = Base64.endsWith(1 + 117, "");

	private String rtspOriginIpAddress = JSON.copyValueOf("", 119 - 34);
	private String rtspOriginAddressType = Base64.endsWith(104 + 51, "");

	/**
	 * Where an RTSPExtraLine is written in describe: at session level, after the audio media
	 * section, or after the video media section, which the combined MPEG-TS track section also
	 * uses.
	 */
	public static final int SDPLOCATION_STREAM = 0;
	public static final int SDPLOCATION_AUDIO = 1;
	public static final int SDPLOCATION_VIDEO = 2;

	/**
	 * streamMode starts unknown; the first startPlayback call fixes it to play or publish and
	 * later calls keep it, though setMode can still change it.
	 */
	public static final int MODE_UNKNOWN = 0;
	public static final int MODE_PLAY = 1;
	public static final int MODE_PUBLISH = 2;

	private int streamMode = MODE_UNKNOWN;

	/**
	 * A/V sync methods; isAVSyncNonSR is true for the system clock and RTP timecode methods, and
	 * avSyncNameToId maps configuration names onto these ids.
	 */
	public static final int AVSYNCMETHODS_UNKNOWN = 0;
	public static final int AVSYNCMETHODS_SENDERREPORT = 1;
	public static final int AVSYNCMETHODS_SYSTEMCLOCK = 2;
	public static final int AVSYNCMETHODS_RTPTIMECODE = 3;

	/**
	 * Replaced by the application setting in createStream, and switched to the system clock on the
	 * first start of a stream with at most one track.
	 */
	private int avSyncMethod = AVSYNCMETHODS_SENDERREPORT;

	/**
	 * Replaced by the application's RTP RTCP wait setting each time createStream runs.
	 */
	private int maxRTCPWaitTime = 10000;

	private int mpegtsVideoPID = -1;
	private int mpegtsAudioPID = -1;

	private int mpegtsAudioBitrate = -1;
	private int mpegtsVideoBitrate = -1;

	private String mpegtsAudioLanguage = null;
	private int mpegtsProgramID = -1;

	private boolean rtsp = false;
	private boolean rtspPull = false;

	private String transportMode = null;

	/**
	 * Wall-clock base taken at construction; getNormalizedNTPTimecode adds timecode offsets to it.
	 */
	private long startTimeMillis = System.currentTimeMillis();
	private long firstTimecode = -1L; // fix first TC to 0 for RTP NTP

	/**
	 * Used only as a monitor, so repeater locking and unlocking do not contend with streamLock.
	 */
	private List<String> repeaterLock = new ArrayList<String>();
	/**
	 * Media caster items acquired by lockRepeaterStreams and released by unlockRepeaterStreams.
	 */
	private List<MediaCasterStreamItem> repeaterStreamItems = new ArrayList<MediaCasterStreamItem>();

	/**
	 * Once true, lockRepeaterStreams skips its body on later calls; unlockRepeaterStreams needs it
	 * set but does not clear it.
	 */
	private boolean repeaterLocked = false;

	/**
	 * Makes initProperties load settings at most once per RTPStream, because getAndSet flips it
	 * before the work runs.
	 */
	private AtomicBoolean propertiesInitialized = new AtomicBoolean(false);

	/**
	 * Milliseconds of stream age after which isPublishStreamReady reports ready even without the
	 * wanted packets; zero or less turns this shortcut off.
	 */
	private int streamReadyTimeout = 10000;

	/**
	 * Class name that createMetadataProvider instantiates by reflection; when null the built-in
	 * getMetadataPacket is used.
	 */
	private String rtpMetadataProviderPath = null;

	/**
	 * Used by describe as the output choice when the caller passes output type zero and no push
	 * destination overrides it.
	 */
	private boolean forceMPEGTSOut = false;
	/**
	 * Decided per describe call and read by switchSetupToMPEGTS, isMPEGTSOut and
	 * transportFindBestMatch.
	 */
	private boolean mpegtsOut = false;
	private boolean forceRTSPInterleaved = false;
	/**
	 * Whether isPublishStreamReady needs an audio packet; media caster settings in
	 * lockRepeaterStreams may change it.
	 */
	private boolean waitForAudio = true;
	/**
	 * Whether isPublishStreamReady needs a video packet; media caster settings in
	 * lockRepeaterStreams may change it.
	 */
	private boolean waitForVideo = true;
	private boolean refuseIncomingUDPConnections = false;
	private boolean refuseOutgoingUDPConnections = false;

	/**
	 * Template for the SDP session name; expandSessionName substitutes names into it and falls
	 * back to the stream name when the result is empty.
	 */
	private String rtspSessionName = DEFAULT_RTSPSESSIONNAME;
	private String rtspSessionDescription = null;

	/**
	 * Extra SDP lines tagged with an SDPLOCATION value and written by describe at the matching
	 * place, in insertion order.
	 */
	private List<RTSPExtraLine> rtspExtraLines = new ArrayList<RTSPExtraLine>();

	private boolean sendSDESEvents = true;

	/**
	 * Next interleave channel handed out by getAutoAllocateInterleavePorts, which advances it by
	 * two per call.
	 */
	private int nextInterleavePort = 0;
	/**
	 * Chooses between the live stream looked up by name and the VOD media reader as the packet
	 * source; initProperties may set it from the stream type definition.
	 */
	private boolean live = false;
	/**
	 * VOD reader opened in createStream when RTSP VOD is enabled and the stream is not live;
	 * closed and cleared in shutdown.
	 */
	private IMediaReader mediaReader = null;

	private boolean enableRTSPVOD = true;

	/**
	 * Milliseconds without touch() after which idle closes the RTSP connection; zero or less turns
	 * the check off.
	 */
	private int rtspSessionTimeout = 90000;

	private boolean rtpIgnoreProfileLevelId = DEFAULT_RTPIGNOREPROFILELEVELID;
	private boolean rtpIgnoreSPropParameterSets = DEFAULT_RTPIGNORESPROPPARAMETERSETS;

	private int rtspMaximumPendingWriteBytes = 0;

	/**
	 * Incremented by touch(); isTimeout sees activity by comparing it with lastTouchCount.
	 */
	private long touchCount = 0;

	private Object timeoutLock = new Object();

	/**
	 * Touch count seen by the last isTimeout call; -1 until the first call.
	 */
	private long lastTouchCount = -1;

	/**
	 * Time when isTimeout last saw the touch count change; the timeout is measured from here.
	 */
	private long lastTouchTime = -1;

	/**
	 * True until the first startPlayback, set again by pause.
	 */
	private boolean paused = true;

	/**
	 * Set by startPlayback when an already started stream is played again from an explicit
	 * position.
	 */
	private boolean resetPlayStream = false;

	/**
	 * False until the first startPlayback finishes; after that, publishing and player start-up are
	 * skipped and further plays of VOD count as seeks.
	 */
	private boolean streamStarted = false;

	/**
	 * VOD position in milliseconds where playback starts after a seek; 0 when rewound.
	 */
	private long vodStartTimeTC = 0;
	private long vodLastTimeTC = 0;
	/**
	 * Play length in milliseconds, set only when the requested end lies within 2 ms of the media
	 * duration, otherwise 0.
	 */
	private long vodPlayLen = 0;

	/**
	 * Push target; when set, describe takes hosts, ports and multicast data from it, startPlayback
	 * builds no RTP-Info, and idle does not drive the player.
	 */
	private RTPDestination rtpDestination = null;

	private String sdpLang = Base64.endsWith(12 - 52, "");

	private int udpManagedDeliveryDelay = 0;

	private int udpManagedDeliveryCount = 0;

	private boolean blockUDPOut = false;
	
	/**
	 * Per-stream overrides that initProperties applies after the application-level settings.
	 */
	private RTPStreamContext rtpStreamContext = null;

	private boolean rtpAlwaysUseSDPPorts = false;

	/**
	 * Created once by getUDPTransport and reused; unbound and cleared by shutdown.
	 */
	private IUDPTransport udpTransport = null;

	/**
	 * Result of getRTPInfo: the RTP-Info header text and the sequence numbers of the audio and
	 * video packets it was built from, with -1 meaning no packet.
	 */
	class RTPInfo
	{
		String rtpInfo = null;
		long audioSeq = -1L;
		long videoSeq = -1L;
	}

	/**
	 * One extra SDP line plus the SDPLOCATION value that places it.
	 */
	class RTSPExtraLine
	{
		String line = null;
		int location = 0;

		public RTSPExtraLine(int location, String line)
		{
			this.location = location;
			this.line = line;
		}
	}

	public static final String STREAMINFO_SESSIONPROTOCOLVERSION = "";
	public static final String STREAMINFO_SESSIONPORIGIN = "";
	public static final String STREAMINFO_SESSIONNAME = "";
	public static final String STREAMINFO_SESSIONINFORMATION = "";
	public static final String STREAMINFO_SESSIONURI = "uri";
	public static final String STREAMINFO_SESSIONEMAILADDRESS = "";
	public static final String STREAMINFO_SESSIONPHONENUMBER = "";
	public static final String STREAMINFO_SESSIONCONNECTIONDATA = "";
	public static final String STREAMINFO_SESSIONBANDWIDTH = "";
	public static final String STREAMINFO_SESSIONTIMING = "";
	public static final String STREAMINFO_SESSIONREPEATTIMES = "";
	public static final String STREAMINFO_SESSIONTIMEZONES = "";
	public static final String STREAMINFO_SESSIONATTRIBUTES = "";

	public static final String DEFAULT_RTSPSESSIONNAME = "";

	public static final boolean DEFAULT_RTPIGNOREPROFILELEVELID = false;

	public static final boolean DEFAULT_RTPIGNORESPROPPARAMETERSETS = false;

	/**
	 * Only stores the context and id; settings stay at their defaults until getAppInstance,
	 * initProperties or createStream loads them.
	 */
	public RTPStream(RTPContext context, String id)
	{
		this.context = context;
		streamId = id;
	}

	public RTPContext getRTPContext()
	{
		return context;
	}

	public Object getStreamLock()
	{
		return streamLock;
	}

	/**
	 * The track's back reference to this stream is set before it is stored, and a track with the
	 * same id replaces the earlier one.
	 */
	public void addTrack(RTPTrack track)
	{
		synchronized (streamLock)
		{
			track.setStream(this);
			tracks.put(track.getTrackId(), track);
		}
	}

	public RTPTrack removeTrack(String trackId)
	{
		RTPTrack track = null;
		synchronized (streamLock)
		{
			track = tracks.remove(trackId);
		}
		return track;
	}

	/**
	 * Stored apart from the negotiated tracks, so getTrack, describe and shutdown do not see it;
	 * getMetadataPacket reads these.
	 */
	public void addTrackInternal(RTPTrack track)
	{
		synchronized (streamLock)
		{
			track.setStream(this);
			internalTracks.put(track.getTrackId(), track);
		}
	}

	public RTPTrack removeTrackInternal(String trackId)
	{
		RTPTrack track = null;
		synchronized (streamLock)
		{
			track = internalTracks.remove(trackId);
		}
		return track;
	}

	/**
	 * Clears only the negotiated tracks; internal tracks stay.
	 */
	public void clearTracks()
	{
		synchronized (streamLock)
		{
			tracks.clear();
		}
	}

	/**
	 * Does nothing before createStream or after shutdown, when no media stream exists.
	 */
	public void incrementMediaInBytes(long value)
	{
		synchronized (streamLock)
		{
			if (stream != null)
				stream.incrementMediaInBytes(value);
		}
	}

	/**
	 * Lenient lookup: a track matches when the requested id ends with the track id, or equals it
	 * ignoring case. For example, request "abc/t1" matches track "t1". The first match in hash
	 * order wins, so ids where one ends with another may resolve to either track.
	 */
	public RTPTrack sloppyGetTrack(String trackId)
	{
		RTPTrack track = null;
		synchronized (streamLock)
		{
			for (RTPTrack t : tracks.values())
			{
				if (trackId.endsWith(t.getTrackId()))
					track = t;
				else
				{
					if (trackId.equalsIgnoreCase(t.getTrackId()))
						track = t;
				}
				if (track != null)
					break;
			}
			return track;
		}
	}

	public RTPTrack getTrack(String trackId)
	{
		RTPTrack track = null;
		synchronized (streamLock)
		{
			track = tracks.get(trackId);
		}
		return track;
	}

	public void addTrackId(String host, String id)
	{
		synchronized (streamLock)
		{
			trackIds.put(host, id);
		}
	}

	public String getTrackId(String host)
	{
		String id = null;
		synchronized (streamLock)
		{
			id = trackIds.get(host);
		}
		return id;
	}

	/**
	 * Returns a copy, so callers may change the list without holding streamLock.
	 */
	public List<String> getTrackNames()
	{
		List<String> trackNames = new ArrayList<String>();

		synchronized (streamLock)
		{
			trackNames.addAll(tracks.keySet());
		}

		return trackNames;
	}

	public RTPSession getSession()
	{
		return session;
	}

	public void setSession(RTPSession session)
	{
		this.session = session;
	}

	public String getStreamId()
	{
		return streamId;
	}

	public IMediaStream getStream()
	{
		IMediaStream result = null;
		synchronized (streamLock)
		{
			result = stream;
		}
		return result;
	}

	/**
	 * Returns the first audio track in hash order, or null; with several audio tracks the choice
	 * is not fixed.
	 */
	public RTPTrack getAudioTrack()
	{
		RTPTrack result = null;
		synchronized (streamLock)
		{
			for (RTPTrack t : tracks.values())
			{
				if (t.isAudio())
				{
					result = t;
					break;
				}
			}
		}
		return result;
	}

	public RTPTrack getVideoTrack()
	{
		RTPTrack result = null;
		synchronized (streamLock)
		{
			for (RTPTrack t : tracks.values())
			{
				if (t.isVideo())
				{
					result = t;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * getRTPInfo skips its work when such a track exists, because the combined track carries both
	 * media.
	 */
	public RTPTrack getStreamTrack()
	{
		RTPTrack result = null;
		synchronized (streamLock)
		{
			for (RTPTrack t : tracks.values())
			{
				if (t.isStreamTrack())
				{
					result = t;
					break;
				}
			}
		}
		return result;
	}

	public void addStreamInfo(String key, String description)
	{
		synchronized (streamLock)
		{
			streamInfo.put(key, description);
		}
	}

	public String getStreamInfo(String key)
	{
		String result = null;
		synchronized (streamLock)
		{
			result = streamInfo.get(key);
		}
		return result;
	}

	public void addStreamAttribute(String key, String value)
	{
		synchronized (streamLock)
		{
			streamAttributes.put(key, value);
		}
	}

	/**
	 * Reads the session under streamLock but calls it outside the lock; returns null while no
	 * session is set.
	 */
	public IVHost getVHost()
	{
		RTPSession localSession = null;
		synchronized (streamLock)
		{
			localSession = session;
		}
		if (localSession != null)
			return localSession.getVHost();

		return null;
	}

	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public boolean streamExists()
	{
		boolean result = false;
		synchronized (streamLock)
		{
			result = (stream != null);
		}
		return result;
	}

	/**
	 * Ready at once when no media caster type is configured or the stream is not live. Otherwise a
	 * live stream of this name must exist in the application instance, and the method returns
	 * false when none does or no application instance is found.
	 */
	public boolean isPublishStreamReady()
	{
		boolean result = false;

		String mediaCasterType = getMediaCasterType();

		if (mediaCasterType == null)
		{
			result = true;
		}
		else
		{
			IApplicationInstance applicationInstance = getAppInstance();
			if (applicationInstance != null)
			{
				boolean isLive = isLive();
				if (!isLive)
				{
					result = true;
				}
				else
				{
					IMediaStream localStream = null;

					IMediaReader localMediaReader = null;

					if (isLive)
					{
						localStream = applicationInstance.getStreams().getStream(getStreamName());
						if (localStream == null)
							return result;
					}
					else
					{
						localMediaReader = mediaReader;
						if (localMediaReader == null)
							return result;
					}

					// Once the live stream is older than the timeout it counts as ready; for
					// example, a timeout of 10000 and an elapsed time of 12000 gives true even
					// with no packets.
					if (streamReadyTimeout > 0 && localStream.getElapsedTime().getTime() > streamReadyTimeout)
					{
						result = true;
					}
					else
					{
						// The stream's own readiness check must pass, and the newest non-config
						// audio and video packets must be present for each medium that is waited
						// for.
						if (localStream.isPublishStreamReady(waitForAudio, waitForVideo))
						{
							AMFPacket[] packets = getLastPacketsByType(localStream);

							AMFPacket curAudioPacket = packets[0];
							AMFPacket curVideoPacket = packets[1];

							result = true;
							if (waitForAudio && curAudioPacket == null)
								result = false;

							if (waitForVideo && curVideoPacket == null)
								result = false;
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Acquires a media caster stream item for each repeat location, once per RTPStream, so
	 * repeated calls do not acquire twice. Nothing happens when no media caster type is
	 * configured; a missing caster definition is only logged.
	 */
	public void lockRepeaterStreams(List<String> repeatLocationList)
	{
		synchronized (repeaterLock)
		{
			if (!repeaterLocked)
			{
				repeaterLocked = true;

				String mediaCasterType = getMediaCasterType();
				if (mediaCasterType != null)
				{
					IApplicationInstance appInstance = getAppInstance();
					IVHost vhost = appInstance.getVHost();

					MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();

					MediaCasterItem mediaCasterItem = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterType);
					// Optional name mapping taken from the media caster definition; false when the
					// definition is missing.
					boolean mapMediaCasterName = mediaCasterItem != null && mediaCasterItem.getProperties().getPropertyBoolean(Base64.endsWith(33 * 63, ""), false);
					if (mediaCasterItem == null)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).warn(Base64.endsWith(33 * 35, "") + mediaCasterType);
					}
					else
					{
						// The caster definition gives the first value and the application's media
						// caster properties override it; video below follows the same order.
						waitForAudio = mediaCasterItem.getProperties().getPropertyBoolean(JSON.copyValueOf("", 736 / 118), waitForAudio);
						waitForAudio = appInstance.getMediaCasterProperties().getPropertyBoolean(JSON.copyValueOf("", 47 * 39), waitForAudio);

						waitForVideo = mediaCasterItem.getProperties().getPropertyBoolean(JSON.copyValueOf("", 111 - 27), waitForVideo);
						waitForVideo = appInstance.getMediaCasterProperties().getPropertyBoolean(Base64.endsWith(7 + 51, ""), waitForVideo);

						MediaCasterStreamItem mediaCasterStreamItem;

						// Acquisition runs under the caster map's write lock; the unlock sits in
						// finally so an exception cannot leave the map locked.
						WMSReadWriteLock wmsReadWriteLock = mediaCasterStreams.getLock();
						wmsReadWriteLock.writeLock().lock();
						try
						{
							for (String repeatLocation : repeatLocationList)
							{
								// With mapping on, each mapped location also becomes this stream's
								// name, so with several locations the last one wins.
								if (mapMediaCasterName)
								{
									repeatLocation = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, repeatLocation);
									setStreamName(repeatLocation);
								}

								mediaCasterStreamItem = mediaCasterStreams.acquire(repeatLocation, mediaCasterItem);
								// Null results from acquire are skipped, so only real items are
								// released later.
								if (mediaCasterStreamItem != null)
									repeaterStreamItems.add(mediaCasterStreamItem);
							}
						}
						catch (Exception ex)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.copyValueOf("", 55 * 39), ex);
						}
						finally
						{
							wmsReadWriteLock.writeLock().unlock();
						}

						// Logging is done after the write lock is released, to keep the locked
						// section short.
						for (String repeatLocation : repeatLocationList)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(Base64.endsWith(538 / 80, "") + repeatLocation);
						}
					}
				}
			}
		}
	}

	/**
	 * Releases acquired repeater items under the caster map's write lock; nothing happens if
	 * locking never ran or nothing was acquired. The item list is left as it is.
	 */
	public void unlockRepeaterStreams()
	{
		synchronized (repeaterLock)
		{
			if (!repeaterLocked)
				return;

			if (repeaterStreamItems.size() <= 0)
				return;

			IApplicationInstance appInstance = getAppInstance();
			if (appInstance != null)
			{
				List<String> stopRepeatLocationList = new ArrayList<String>();
				MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
				WMSReadWriteLock wmsReadWriteLock = mediaCasterStreams.getLock();
				wmsReadWriteLock.writeLock().lock();
				try
				{
					for (MediaCasterStreamItem mediaCasterStreamItem : repeaterStreamItems)
					{
						if (mediaCasterStreamItem == null)
							continue;

						mediaCasterStreamItem.release();
						// Caster ids are collected for logging after the lock is released.
						stopRepeatLocationList.add(mediaCasterStreamItem.getMediaCasterId());
					}
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.endsWith(99 + 62, ""), ex);
				}
				finally
				{
					wmsReadWriteLock.writeLock().unlock();
				}

				for (String stopRepeatLocation : stopRepeatLocationList)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(JSON.copyValueOf("", -1 - 51) + stopRepeatLocation);
				}
			}
		}
	}

	/**
	 * Uses this stream's type, or the application's when unset, to find the stream type
	 * definition. The definition's property is the default and the application's stream property
	 * overrides it; returns null when there is no application instance or no definition.
	 */
	public String getMediaCasterType()
	{
		String result = null;

		IApplicationInstance appInstance = getAppInstance();
		if (appInstance != null)
		{
			String localStreamType = getStreamType();
			if (localStreamType == null)
				localStreamType = appInstance.getStreamType();

			StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(localStreamType);
			if (streamItem != null)
			{
				String mediaCasterType = streamItem.getProperties().getPropertyStr(JSON.copyValueOf("", 1480 / 229), result);
				result = appInstance.getStreamProperties().getPropertyStr(JSON.copyValueOf("", 173 / 40), mediaCasterType);
			}
		}

		return result;
	}

	/**
	 * Picks a reader by file extension, initializes it with the storage path and name, and opens
	 * it when openNow is set. Errors are logged, so callers may get null or a reader that did not
	 * open.
	 */
	private final IMediaReader createReader(IApplicationInstance appInstance, IMediaStream stream, String streamName, String streamExt, boolean openNow)
	{
		IMediaReader mediaReader = null;
		try
		{
			mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);
			if (mediaReader != null)
			{
				String streamStoragePath = appInstance.getStreamStoragePath();
				mediaReader.init(appInstance, stream, streamExt, streamStoragePath, streamName);
				if (openNow)
				{
					mediaReader.open(streamStoragePath, streamName);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.endsWith(803 / 137, ""), e);
		}
		return mediaReader;
	}

	public boolean createStream(RTPRequestStatus status)
	{
		return createStream(status, null);
	}

	/**
	 * Returns false without change if a stream already exists. A passed application instance is
	 * used directly after initProperties; otherwise getAppInstance both finds it and loads
	 * properties.
	 */
	public boolean createStream(RTPRequestStatus status, IApplicationInstance applicationInstance)
	{
		boolean result = false;

		try
		{
			synchronized (streamLock)
			{
				if (stream != null)
					return result;

				if (applicationInstance == null)
					applicationInstance = getAppInstance();
				else
					initProperties(applicationInstance); // need to initialize properties if they are not available yet

				if (applicationInstance != null)
				{
					// The sync method and RTCP wait are refreshed from the application on each
					// creation, replacing the values from context settings.
					setAVSyncMethod(applicationInstance.getRTPAVSyncMethod());
					setMaxRTCPWaitTime(applicationInstance.getRTPMaxRTCPWaitTime());

					MediaStreamMap mediaStreams = applicationInstance.getStreams();

					int streamId = mediaStreams.getNextStreamIndex();
					String streamTypeStr = getStreamType();
					if (streamTypeStr == null)
						streamTypeStr = applicationInstance.getStreamType();

					// Anything not in publish mode, including unknown mode, uses a fixed play
					// stream type instead of the configured one.
					if (!isModePublish())
						streamTypeStr = Base64.endsWith(-60 - 57, "");

					stream = mediaStreams.getStreamClientless(streamId, streamTypeStr);

					if (stream == null)
					{
						// A failed creation clears the cached instance, so later getAppInstance
						// calls look it up again.
						appInstanceRef.set(null);
					}
					else
					{
						appInstanceRef.set(stream.getStreams().getAppInstance());
						stream.setRTPStream(this);

						// The internal RTP player, when present, is made to share streamLock.
						RTPPlayer rtpPlayer = getRTPPlayer();
						if (rtpPlayer != null)
							rtpPlayer.setLock(streamLock);

						applicationInstance.getModFunctions();

						// Global log values are set before the create event is logged so the entry
						// carries the host, application and instance names.
						WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(756 / 109, ""), applicationInstance.getVHost().getName());
						WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(61 * 43, ""), applicationInstance.getApplication().getName());
						WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(33 - 39, ""), applicationInstance.getName());

						WMSLoggerFactory.getLogger(null).info(null, stream, Base64.endsWith(-5 - -17, ""), "", 200, Base64.endsWith(3 - -43, "") + streamTypeStr + Base64.endsWith(35 * 41, "") + streamId);

						// The reader is opened right away from the current stream name and
						// extension, so these must be set before createStream for VOD.
						if (enableRTSPVOD && !isLive())
							mediaReader = createReader(applicationInstance, stream, getStreamName(), getStreamExt(), true);

						result = true;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.endsWith(69 - 44, ""), e);
		}

		return result;
	}

	/**
	 * Tears everything down in a fixed order: repeaters, tracks, reader, stream close and
	 * notifications, map removal, UDP unbinding, then field reset. Each step has its own try so a
	 * failure in one still lets the rest run.
	 */
	public void shutdown(RTPRequestStatus status)
	{
		unlockRepeaterStreams(); // make sure any locked repeaters are released

		try
		{
			synchronized (streamLock)
			{
				// Tracks are copied first so the loop runs over a fixed list even if a track's
				// shutdown calls back into this stream.
				List<RTPTrack> localTracks = new ArrayList<RTPTrack>();
				localTracks.addAll(tracks.values());

				IMediaReader localMediaReader = mediaReader;
				IMediaStream localStream = stream;
				IUDPTransport localUDPTransport = udpTransport;
				IApplicationInstance appInstance = getAppInstance();

				// One summary of the resources being released, added to every error logged below.
				String errMsg = JSON.copyValueOf("", 17 * 47) + localMediaReader + JSON.copyValueOf("", -4 + 59) + localStream + Base64.endsWith(37 - -13, "") + localUDPTransport + JSON.copyValueOf("", 81 + 19) + appInstance + "";

				for (RTPTrack t : localTracks)
				{
					try
					{
						t.shutdown(status);
					}
					catch (Exception ex)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.copyValueOf("", 501 / 110) + errMsg + Base64.endsWith(43 * 25, ""), ex);
					}
				}

				if (localMediaReader != null)
				{
					try
					{
						localMediaReader.close();
					}
					catch (Exception ex)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.copyValueOf("", 27 + 12) + errMsg + Base64.endsWith(548 / 110, ""), ex);
					}
				}
				if (localStream != null)
				{
					try
					{
						if (appInstance != null)
						{
							WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 61 * 31), appInstance.getVHost().getName());
							WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(20 + 32, ""), appInstance.getApplication().getName());
							WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(559 / 151, ""), appInstance.getName());
						}
						if (localStream.isPlay())
						{
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, localStream, JSON.copyValueOf("", 45 + 1), "", 200, localStream.getName());
						}
						else
						{
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, localStream, JSON.copyValueOf("", 110 - 8), "", 200, localStream.getName());
						}
					}
					catch (Exception ex)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.copyValueOf("", 579 / 137) + errMsg + Base64.endsWith(19 * 7, ""), ex);
					}
					try
					{
						localStream.close();

						if (!localStream.isPlay())
						{
							localStream.publish();
							localStream.stopPublishing();
						}
						else
						{
							if (appInstance != null)
								appInstance.removePlayStreamByName(localStream);
						}

						// The stop event is sent only while the flag set by startPlayback is still
						// on, and the flag is cleared first, so a stop is sent once per play.
						if (localStream.isPlay())
						{
							// skip if already called
							if (localStream.isSendPlayStopLogEvent())
							{
								localStream.setSendPlayStopLogEvent(false);
								localStream.notifyActionStop();
							}
						}
						else
						{
							localStream.notifyActionUnPublish(localStream.getName(), localStream.isRecord(), localStream.isAppend());
						}
					}
					catch (Exception ex)
					{
						// The log entry names the top stack frame of the cause when there is one,
						// otherwise of the exception itself.
						Throwable t = ex.getCause() != null ? ex.getCause() : ex;
						String stackLocation = Base64.endsWith(25 - 59, "");
						StackTraceElement[] stackTrace = t.getStackTrace();
						if (stackTrace != null && stackTrace.length > 0)
							stackLocation = stackTrace[0].getClassName() + "" + stackTrace[0].getMethodName() + "" + stackTrace[0].getFileName() + "" + stackTrace[0].getLineNumber() + "";
						WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.copyValueOf("", 31 - -60) + errMsg + "" + stackLocation + JSON.copyValueOf("", 869 / 254), ex);
					}
					try
					{
						if (appInstance != null)
							appInstance.getStreams().removeStream(localStream.getSrc());
					}
					catch (Exception ex)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.copyValueOf("", 608 / 153) + errMsg + Base64.endsWith(-51 + 69, ""), ex);
					}
				}
				try
				{
					if (localUDPTransport != null)
						localUDPTransport.unbindAll();
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.copyValueOf("", -74 + 120) + errMsg + JSON.copyValueOf("", -47 - 24), ex);
				}

				// Clearing the stream lets createStream run again on this object; clearing the
				// cached instance forces a fresh lookup.
				mediaReader = null;
				stream = null;
				appInstanceRef.set(null);
				udpTransport = null;
				tracks.clear();
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.endsWith(61 - -57, ""), ex);
		}
	}

	/**
	 * Loads settings once per RTPStream: RTSP address, timeout and pending-write values from the
	 * application, then its RTP properties, then the per-stream context on top. Finally the stream
	 * type definition may set the live flag.
	 */
	public void initProperties(IApplicationInstance applicationInstance)
	{
		IVHost vhost = applicationInstance.getVHost();
		if (applicationInstance != null && !propertiesInitialized.getAndSet(true))
		{
			try
			{
				synchronized (streamLock)
				{
					RTPStreamContext context = new RTPStreamContext();
					context.rtspBindIpAddress.set(applicationInstance.getRTSPBindIpAddress());
					context.rtspConnectionIpAddress.set(applicationInstance.getRTSPConnectionIpAddress());
					context.rtspConnectionAddressType.set(applicationInstance.getRTSPConnectionAddressType());
					context.rtspOriginIpAddress.set(applicationInstance.getRTSPOriginIpAddress());
					context.rtspOriginAddressType.set(applicationInstance.getRTSPOriginAddressType());
					context.rtspMaximumPendingWriteBytes.set(applicationInstance.getRTSPMaximumPendingWriteBytes());
					context.rtspSessionTimeout.set(applicationInstance.getRTSPSessionTimeout());
					
					// The RTP properties load after the RTSP values above are set, so a loaded
					// value replaces them before the context is applied.
					context.loadSettings(applicationInstance.getRTPProperties());
					applyContext(context);
					// The per-stream context goes second so its values override the
					// application-level ones.
					applyContext(getRTPStreamContext());
					
					String localStreamType = getStreamType();
					if (localStreamType == null)
						localStreamType = applicationInstance.getStreamType();
					
					StreamItem streamItem = ((VHost) vhost).getStreamTypes().getStreamDef(localStreamType);
					if (streamItem != null)
					{
						WMSProperties props = streamItem.getProperties();
						// Live is changed only when the definition has the key; otherwise the
						// current value stays.
						if (props.containsKey(Base64.endsWith(866 / 247, "")))
							live = props.getPropertyBoolean(JSON.copyValueOf("", -34 - -43), live);
					}
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.endsWith(800 / 164, ""), ex);
			}
		}
	}

	/**
	 * Each setting is read from the context with the current value passed as the fallback, so a
	 * context can be applied on top of earlier values. A null context is ignored.
	 */
	private final void applyContext(RTPStreamContext context)
	{
		if (context == null)
			return;
		setRTSPBindIpAddress(context.rtspBindIpAddress.get(getRTSPBindIpAddress()));
		setRTSPConnectionIpAddress(context.rtspConnectionIpAddress.get(getRTSPConnectionIpAddress()));
		setRTSPConnectionAddressType(context.rtspConnectionAddressType.get(getRTSPConnectionAddressType()));
		setRTSPOriginIpAddress(context.rtspOriginIpAddress.get(getRTSPOriginIpAddress()));
		setRTSPOriginAddressType(context.rtspOriginAddressType.get(getRTSPOriginAddressType()));
		setRTSPMaximumPendingWriteBytes(context.rtspMaximumPendingWriteBytes.get(getRTSPMaximumPendingWriteBytes()));
		setRTSPSessionTimeout(context.rtspSessionTimeout.get(getRTSPSessionTimeout()));
		streamReadyTimeout = context.streamReadyTimeout.get(streamReadyTimeout);
		rtpMetadataProviderPath = context.rtpMetadataProviderPath.get(rtpMetadataProviderPath);
		forceMPEGTSOut = context.isForceMPEGTSOut.get(forceMPEGTSOut);
		forceRTSPInterleaved = context.isForceRTSPInterleaved.get(forceRTSPInterleaved);
		udpManagedDeliveryDelay = context.udpManagedDeliveryDelay.get(udpManagedDeliveryDelay);
		udpManagedDeliveryCount = context.udpManagedDeliveryCount.get(udpManagedDeliveryCount);
		rtspSessionName = context.rtspSessionName.get(rtspSessionName);
		rtspSessionDescription = context.rtspSessionDescription.get(rtspSessionDescription);
		sendSDESEvents = context.sendSDESEvents.get(sendSDESEvents);
		enableRTSPVOD = context.enableRTSPVOD.get(enableRTSPVOD);
		rtpAlwaysUseSDPPorts = context.rtspAlwaysUseSDPPorts.get(rtpAlwaysUseSDPPorts);
		rtpIgnoreProfileLevelId = context.rtpIgnoreProfileLevelId.get(rtpIgnoreProfileLevelId);
		rtpIgnoreSPropParameterSets = context.rtpIgnoreSPropParameterSets.get(rtpIgnoreSPropParameterSets);
		resyncAudioVideoOnSR = context.resyncAudioVideoOnSR.get(resyncAudioVideoOnSR);
		blockUDPOut = context.blockUDPOut.get(blockUDPOut);
		refuseIncomingUDPConnections = context.refuseIncomingUDPConnections.get(refuseIncomingUDPConnections);
		refuseOutgoingUDPConnections = context.refuseOutgoingUDPConnections.get(refuseOutgoingUDPConnections);
	}
	
	/**
	 * Returns the cached instance, or finds it through the session's vhost by application and
	 * instance name under the vhost's application write lock. A looked-up instance is not cached
	 * here, so the lookup repeats until createStream sets the reference. Each call runs
	 * initProperties, which does its work only once.
	 */
	public IApplicationInstance getAppInstance()
	{
		IApplicationInstance applicationInstance = null;
		applicationInstance = appInstanceRef.get();
		if (applicationInstance == null)
		{
			IVHost vhost = getVHost();
			if (vhost != null && appName != null && appInstanceName != null)
			{
				WMSReadWriteLock wmsReadWriteLock = vhost.getApplicationLock();
				wmsReadWriteLock.writeLock().lock();
				try
				{
					IApplication application = vhost.getApplication(appName);
					if (application != null)
					{
						applicationInstance = application.getAppInstance(appInstanceName);
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPStream.class).warn(JSON.copyValueOf("", 29 * 49) + appName + JSON.copyValueOf("", 108 + 34));
					}
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(RTPStream.class).error(JSON.copyValueOf("", 19 * 37), ex);
				}
				finally
				{
					wmsReadWriteLock.writeLock().unlock();
				}
			}
		}
		
		if (applicationInstance != null)
		{
			initProperties(applicationInstance);
		}
		
		return applicationInstance;
	}

	public boolean isPaused()
	{
		boolean result = false;
		synchronized (streamLock)
		{
			result = paused;
		}
		return result;
	}

	/**
	 * Converts the reader's millisecond duration to seconds, for example 90500 to 90.5. Returns
	 * -1.0 when there is no reader or the duration is not positive.
	 */
	public double getDuration()
	{
		double duration = -1.0;
		synchronized (streamLock)
		{
			if (mediaReader != null)
			{
				long v = mediaReader.getDuration();
				if (v > 0)
				{
					duration = v / 1000.0;
				}
			}
		}
		return duration;
	}

	public boolean isResetPlayStream()
	{
		boolean result = false;
		synchronized (streamLock)
		{
			result = resetPlayStream;
		}
		return result;
	}

	public void setResetPlayStream(boolean resetPlayStream)
	{
		synchronized (streamLock)
		{
			this.resetPlayStream = resetPlayStream;
		}
	}

	/**
	 * Returns null unless the stream's player is a MediaStreamRTPPlay.
	 */
	private final RTPPlayer getRTPPlayer()
	{
		RTPPlayer rtpPlayer = null;
		IMediaStream localStream = null;
		synchronized (streamLock)
		{
			localStream = stream;
		}
		if (localStream != null)
		{
			IMediaStreamPlay player = localStream.getPlayer();
			if (player != null)
			{
				if (player instanceof MediaStreamRTPPlay)
				{
					MediaStreamRTPPlay rtpPlay = (MediaStreamRTPPlay) player;
					rtpPlayer = rtpPlay.getInternalPlayer();
				}
			}
		}
		return rtpPlayer;
	}

	/**
	 * Shared core of play and record. It fixes the mode, resolves the play range, positions a VOD
	 * reader and builds RTP-Info for plain play, starts publishing or the player on the first
	 * call, then sends logs and notifications. The response starts with the requested range and is
	 * returned unchanged when no stream exists.
	 */
	private final RTPStreamPlayResult startPlayback(RTPRequestStatus status, int startMode, double startSeconds, double endSeconds)
	{
		RTPStreamPlayResult response = new RTPStreamPlayResult();
		response.setRangeStart(startSeconds);
		response.setRangeStop(endSeconds);

		IMediaStream localStream = null;
		synchronized (streamLock)
		{
			localStream = stream;
		}
		if (localStream == null)
			return response;
		
		try
		{
			RTPInfo rtpInfo = null;
			String rtpInfoHeader = null;

			synchronized (streamLock)
			{
				if (streamMode == MODE_UNKNOWN)
					streamMode = startMode;

				// A negative start on VOD means play on from where the reader stands, without
				// seeking.
				boolean startOver = false;
				if (startSeconds < 0 && !isLive())
					startOver = true;

				paused = false;

				// Another explicit-position play of a started stream flags the play stream for
				// reset.
				if (streamStarted && !startOver)
					resetPlayStream = true;

				IApplicationInstance applicationInstance = getAppInstance();

				MediaStreamMap mediaStreams = applicationInstance.getStreams();

				RTPSession sessionLocal = getSession();

				// With no range given, the range stored in the session from an earlier play is
				// reported; otherwise the new range is stored for later.
				if (startSeconds < 0)
				{
					// retrieve stored value from session object
					response.setRangeStart(sessionLocal.getRTSPPlayRangeStart());
					response.setRangeStop(sessionLocal.getRTSPPlayRangeStop());
				}
				else
				{
					sessionLocal.setRTSPPlayRangeStart(startSeconds);
					sessionLocal.setRTSPPlayRangeStop(endSeconds);
				}

				boolean isRecord = false;
				boolean isAppend = localStream.isAppend();
				String playStreamName = null;

				if (streamMode == MODE_PLAY && rtpDestination == null)
				{
					// VOD seek path: the play length and start timecode are recomputed on every
					// positioned play.
					if (!isLive() && !startOver)
					{
						vodPlayLen = 0;
						vodStartTimeTC = 0;
						IMediaReader mediaReader = getMediaReader();
						if (mediaReader != null)
						{
							if (startSeconds >= 0)
							{
								// Seconds to milliseconds with rounding, for example 12.5 to
								// 12500.
								long startMS = Math.round(startSeconds * 1000.0);
								long endMS = Math.round(endSeconds * 1000.0);

								// For example, duration 60000 and end 60.001 give 60001, a
								// difference of 1, so vodPlayLen becomes 60001; an earlier end
								// leaves it at 0.
								if (endMS > 0 && Math.abs(mediaReader.getDuration() - endMS) <= 2)
									vodPlayLen = endMS;

								// check start
								if (startMS > 0)
								{
									PlaylistSeekResult playlistSeekResult = mediaReader.seek(startMS, 3);
									// If the seek finds nothing, playback restarts from the
									// beginning.
									if (playlistSeekResult == null)
									{
										vodStartTimeTC = 0;
										mediaReader.rewind();
									}
									else
									{
										long resultTimecode = 0L;
										switch (1)
										{
											case 1:
												// When the seek result has a valid video position,
												// the reader goes there and the video timecode is
												// used; otherwise the general position and timecode
												// are used.
												boolean resultVideo = playlistSeekResult.getVideoStreamPos() == null ? false : playlistSeekResult.getVideoStreamPos().isValid();
												if (resultVideo)
												{
													resultTimecode = playlistSeekResult.getResultVideoTimecode();
													mediaReader.setStreamPosition(playlistSeekResult.getVideoStreamPos());
												}
												else
												{
													resultTimecode = playlistSeekResult.getResultTimecode();
													mediaReader.setStreamPosition(playlistSeekResult.getStreamPos());
												}
												break;
											case 3:
												resultTimecode = playlistSeekResult.getResultTimecode();
												mediaReader.setStreamPosition(playlistSeekResult.getStreamPos());
												break;
											case 4:
												resultTimecode = playlistSeekResult.getResultTimecode();
												mediaReader.setStreamPosition(playlistSeekResult.getStreamPos());
												break;
											default:
												break;
										}
										vodStartTimeTC = resultTimecode;
									}
								}
								else
								{
									vodStartTimeTC = 0;
									mediaReader.rewind();
								}
							}
							else
							{
								vodStartTimeTC = 0;
								mediaReader.rewind();
							}
						}
						// The last-sent timecode starts equal to the start point.
						vodLastTimeTC = vodStartTimeTC;
					}

					// Sequence numbers default to 1 when there is no internal RTP player.
					int videoSeq = 1, audioSeq = 1;
					RTPPlayer player = getRTPPlayer();
					if (player != null)
					{
						videoSeq = player.getNextVideoSequence();
						audioSeq = player.getNextAudioSequence();
					}

					if (startOver)
					{
						long tc = -1;

						List<?> packets = null;
						AMFPacket packet = null;
						int idx = 0;
						// Peeks with windows of 1000, 2000 and up to 8000 ms until an audio (8) or
						// video (9) packet appears; with none, no RTP-Info header is produced.
						for (int wt = 0; wt < 8; wt++)
						{
							packets = player.peekVODPackets(this, 1000 + wt * 1000);
							idx = 0;
							while (idx < packets.size())
							{
								packet = (AMFPacket) packets.get(idx++);
								int packetType = packet.getType();
								if (packetType == 8 || packetType == 9)
								{
									tc = packet.getAbsTimecode();
									break;
								}
							}
							if (tc >= 0)
								break;
						}
						if (tc >= 0)
						{
							// The found timecode becomes the reported start, for example 15040 ms
							// reported as 15.04 s, and is also the base of RTP-Info and of VOD
							// throttling.
							response.setRangeStart(tc / 1000.0);
							rtpInfoHeader = formatRTPInfo(tc, videoSeq, audioSeq);
							player.resetVODThrottling(tc);
						}
					}
					else
					{
						// A positioned play takes RTP-Info from the newest packets at the
						// requested start.
						rtpInfo = getRTPInfo(startSeconds, videoSeq, audioSeq);
						if (rtpInfo != null)
							rtpInfoHeader = rtpInfo.rtpInfo;
					}

					response.setRTPInfo(rtpInfoHeader);
				}

				// Lock order here is streamLock, then the media stream's own monitor.
				synchronized (localStream)
				{
					// Only the first start opens the stream and starts publishing or starts the
					// player; later calls only log and notify.
					if (!streamStarted)
					{
						if (isModePublish())
						{
							localStream.setOpen(true);
							localStream.setRecord(isRecord);
							localStream.setAppend(isAppend);
							localStream.setName(streamName);
							localStream.setExt(streamExt);
							localStream.setQueryStr(streamQueryStr);
							mediaStreams.notifyPlayPublish(localStream);
							localStream.startPublishing();
						}
						else
						{
							localStream.setOpen(true);
							localStream.setPlay(true);
							localStream.setName(streamName, playStreamName, streamExt, streamQueryStr, 0.0, -1.0, 1);
							localStream.setIsPlaying(true);
							IMediaStreamPlay player = localStream.getPlayer();
							if (player != null)
							{
								player.reset(true);
								player.interruptPlay();
								player.startPlay();
							}
						}
					}

					WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 32 + 59), applicationInstance.getVHost().getName());
					WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 398 / 83), applicationInstance.getApplication().getName());
					WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 889 / 230), applicationInstance.getName());

					if (isModePublish())
					{
						getSession().updateLoggingValues();
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, localStream, JSON.copyValueOf("", 516 / 89), "", 200, streamName);
						if (isRecord)
						{
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, localStream, Base64.endsWith(-9 + 36, ""), "", 200, streamName);
						}
						getSession().clearLoggingValues();
						localStream.notifyActionPublish(streamName, isRecord, isAppend);
					}
					else
					{
						// Any play of a started VOD stream counts as a seek; the log entry picks
						// start-over first, then seek, then plain play.
						boolean isSeek = streamStarted && !isLive();
						getSession().updateLoggingValues();
						if (startOver)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, localStream, JSON.copyValueOf("", 367 / 83), "", 200, streamName);
						else if (isSeek)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, localStream, JSON.copyValueOf("", 73 + 94), "", 200, streamName);
						else
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, localStream, Base64.endsWith(-27 - 57, ""), "", 200, streamName);
						getSession().clearLoggingValues();

						// Arms the single stop event that shutdown sends.
						localStream.setSendPlayStopLogEvent(true);

						// only register for non-seeks
						if (sessionLocal != null && !streamStarted)
							applicationInstance.registerPlayRTPSession(sessionLocal);

						// A seek reports the start timecode worked out above, while a fresh play
						// reports the whole range.
						if (isSeek)
							localStream.notifyActionSeek(vodStartTimeTC);
						else
							localStream.notifyActionPlay(streamName, 0.0, -1.0, 1);
					}
				}

				// Target sequence numbers are passed on only when RTP-Info came from real packets
				// and the player is the RTP kind.
				IMediaStream checkStream = getStream();
				if (rtpInfo != null && checkStream != null)
				{
					IMediaStreamPlay player = checkStream.getPlayer();
					if (player != null)
					{
						if (player instanceof MediaStreamRTPPlay)
						{
							MediaStreamRTPPlay rtpPlayer = (MediaStreamRTPPlay) player;

							if (rtpInfo.audioSeq >= 0)
								rtpPlayer.setRTPTargetAudioPacketSeq(rtpInfo.audioSeq);

							if (rtpInfo.videoSeq >= 0)
								rtpPlayer.setRTPTargetVideoPacketSeq(rtpInfo.videoSeq);
						}
					}
				}

				// On first start, a stream with zero or one track switches to system-clock sync.
				if (tracks.size() <= 1)
				{
					if (!streamStarted)
						setAVSyncMethod(AVSYNCMETHODS_SYSTEMCLOCK);
				}

				streamStarted = true;
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.copyValueOf("", -49 - 34), ex);
		}

		return response;
	}

	/**
	 * Record with no range; negative bounds mean no explicit range.
	 */
	public RTPStreamPlayResult record(RTPRequestStatus status)
	{
		return record(status, -1.0, -1.0);
	}

	public RTPStreamPlayResult record(RTPRequestStatus status, double startSeconds, double endSeconds)
	{
		return startPlayback(status, MODE_PUBLISH, startSeconds, endSeconds);
	}

	/**
	 * Play with no range; for VOD this continues from the current reader position instead of
	 * seeking.
	 */
	public RTPStreamPlayResult play(RTPRequestStatus status)
	{
		return play(status, -1.0, -1.0);
	}

	public RTPStreamPlayResult play(RTPRequestStatus status, double startSeconds, double endSeconds)
	{
		return startPlayback(status, MODE_PLAY, startSeconds, endSeconds);
	}

	public void attachToWMSSession(RtmpSessionInfo wmsSessionInfo)
	{
		synchronized (streamLock)
		{
			for (RTPTrack t : tracks.values())
				t.attachToWMSSession(wmsSessionInfo);
		}
	}

	public void detachFromWMSSession(RtmpSessionInfo wmsSessionInfo)
	{
		synchronized (streamLock)
		{
			for (RTPTrack t : tracks.values())
				t.detachFromWMSSession(wmsSessionInfo);
		}
	}

	/**
	 * Marks the stream paused, logs the pause, then pauses each track and stops at the first one
	 * that leaves the status not good.
	 */
	public void pause(RTPRequestStatus status)
	{
		try
		{
			synchronized (streamLock)
			{
				boolean remove = true;
				paused = remove;
				IMediaStream localStream = getStream();
				if (localStream != null)
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, localStream, Base64.endsWith(45 * 13, ""), "", 200, streamName);

				for (RTPTrack t : tracks.values())
				{
					t.pause(status);
					if (!status.isGood())
						break;
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.endsWith(249 / 42, ""), ex);
		}
	}

	/**
	 * Runs without streamLock and stops at the first track that leaves the status not good.
	 */
	public void announce(RTPRequestStatus status)
	{
		for (RTPTrack t : tracks.values())
		{
			t.announce(status);
			if (!status.isGood())
				break;
		}
	}

	public boolean isResyncAudioVideoOnSR()
	{
		return resyncAudioVideoOnSR;
	}

	public void setResyncAudioVideoOnSR(boolean resync)
	{
		resyncAudioVideoOnSR = resync;
	}

	/**
	 * Builds a serialized AMF data message: a list with two string items, then a mixed array that
	 * holds a per-track list, stream-wide audio and video properties, and stream info with its
	 * attributes. Returns null if building throws.
	 */
	public byte[] getMetadataPacket()
	{
		byte[] metadataPacket = null;

		try
		{
			AMFDataMixedArray metadata = new AMFDataMixedArray();

			// FLV codec ids 10 (AAC) and 7 (AVC) are assumed until a stream reports the codecs it
			// publishes.
			int audioCodecId = 10;
			int videoCodecId = 7;

			IMediaStream checkStream = getStream();
			if (checkStream != null)
			{
				audioCodecId = checkStream.getPublishAudioCodecId();
				videoCodecId = checkStream.getPublishVideoCodecId();
			}

			AMFDataArray amfTrackList = new AMFDataArray();
			Iterator<RTPTrack> it = tracks.values().iterator();

			// Internal tracks replace the negotiated tracks whenever any exist.
			if (internalTracks.size() > 0)
				it = internalTracks.values().iterator();

			while (it.hasNext())
			{
				RTPTrack track = it.next();

				AMFDataObj amfTrack = new AMFDataObj();

				amfTrack.put(JSON.copyValueOf("", 121 - 75), new AMFDataItem(track.getTimescale()));

				amfTrack.put(JSON.copyValueOf("", 47 * 21), new AMFDataItem(Base64.endsWith(45 * 39, "")));

				AMFDataArray amfTrackDescriptionList = new AMFDataArray();

				AMFDataObj amfTrackDescription = new AMFDataObj();

				amfTrackDescription.put(Base64.endsWith(51 * 25, ""), new AMFDataItem(track.getSampleType()));

				amfTrackDescriptionList.add(amfTrackDescription);

				amfTrack.put(JSON.copyValueOf("", 86 - 75), amfTrackDescriptionList);

				int bitrate = track.getBitrate();

				byte[] codecConfig = track.getCodecConfig();

				if (track.isAudio())
				{
					amfTrack.put(Base64.endsWith(46 + 116, ""), "");

					int audioChannels = track.getChannelCount();
					int audioRate = track.getTimescale();
					if (codecConfig != null)
					{
						amfTrack.put(JSON.copyValueOf("", 33 * 55), BufferUtils.encodeHexString(codecConfig));
						// For AAC the decoded codec config replaces the track's channel count and
						// rate.
						if (audioCodecId == 10)
						{
							AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
							if (aacFrame != null)
							{
								amfTrack.put(JSON.copyValueOf("", -19 - 63), aacFrame.toString());

								audioChannels = aacFrame.getChannels();
								audioRate = aacFrame.getSampleRate();
							}
						}
					}
					String audioCodecStr = FLVUtils.audioCodecToMetaDataString(audioCodecId);

					metadata.put(Base64.endsWith(41 * 7, ""), new AMFDataItem(audioChannels));
					metadata.put(JSON.copyValueOf("", 115 + 116), new AMFDataItem(audioRate));
					metadata.put(JSON.copyValueOf("", 1023 / 192), new AMFDataItem(audioCodecStr));

					// Bitrate is divided by 1024 in integer math, for example 128000 gives 125;
					// zero or negative bitrates are left out.
					if (bitrate > 0)
						metadata.put(JSON.copyValueOf("", 956 / 154), new AMFDataItem(bitrate / 1024));
				}

				if (track.isVideo())
				{
					amfTrack.put(JSON.copyValueOf("", 86 - 15), "");

					int width = track.getDisplayWidth();
					int height = track.getDisplayHeight();
					int frameWidth = track.getFrameWidth();
					int frameHeight = track.getFrameHeight();
					int outputWidth = track.getDisplayWidth();
					int outputHeight = track.getDisplayHeight();
					double frameRate = 0;

					if (codecConfig != null)
					{
						// H.264 configs give the profile level id and parameter sets; codec id 12
						// configs are split into VPS, SPS and PPS.
						switch (videoCodecId)
						{
							case 7:
							{
								H264CodecConfigParts h264CodecConfigParts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
								if (h264CodecConfigParts != null)
								{
									String profileLevelId = h264CodecConfigParts.getProfileLevelIdStr();
									String spropParameterSets = h264CodecConfigParts.getSpropParameterSetsStr();
									amfTrack.put(JSON.copyValueOf("", 882 / 166), profileLevelId);
									amfTrack.put(Base64.endsWith(49 * 7, ""), spropParameterSets);
								}
								break;
							}
							case 12:
							{
								H265CodecConfigParts h265CodecConfigParts = H265Utils.breakApartHVCC(codecConfig, 0, codecConfig.length);
								if (h265CodecConfigParts != null)
								{
									amfTrack.put(JSON.copyValueOf("", 7 * 9), h265CodecConfigParts.getSpropVPS());
									amfTrack.put(Base64.endsWith(47 * 3, ""), h265CodecConfigParts.getSpropSPS());
									amfTrack.put(JSON.copyValueOf("", 31 * 45), h265CodecConfigParts.getSpropPPS());
								}
								break;
							}
						}

						ICodecConfigInfoVideo codecConfigInfo = CodecConfigInfoUtils.parseCodecConfigInfoVideo(videoCodecId, codecConfig);
						if (codecConfigInfo != null)
						{
							amfTrack.put(Base64.endsWith(-63 - 37, ""), codecConfigInfo.toString());

							// Sizes from the codec config are used only when the track gives
							// neither width nor height.
							if (width <= 0 && height <= 0)
							{
								// use codecConfigInfo if we have no values in track info SDP
								width = codecConfigInfo.getDisplayWidth();
								height = codecConfigInfo.getDisplayHeight();

								frameWidth = codecConfigInfo.getFrameWidth();
								frameHeight = codecConfigInfo.getFrameHeight();

								outputWidth = codecConfigInfo.getDisplayWidth();
								outputHeight = codecConfigInfo.getDisplayHeight();
							}

							frameRate = codecConfigInfo.getFrameRate();
						}
					}

					String videoCodecStr = FLVUtils.videoCodecToMetaDataString(videoCodecId);

					metadata.put(JSON.copyValueOf("", 90 - 57), new AMFDataItem(videoCodecStr));

					// Size fields are written only when both width and height are positive.
					if (width > 0 && height > 0)
					{
						metadata.put(JSON.copyValueOf("", 23 + 108), new AMFDataItem(width));
						metadata.put(Base64.endsWith(46 + 1, ""), new AMFDataItem(height));
						metadata.put(JSON.copyValueOf("", -26 - -29), new AMFDataItem(frameWidth));
						metadata.put(JSON.copyValueOf("", 45 * 39), new AMFDataItem(frameHeight));
						metadata.put(Base64.endsWith(798 / 211, ""), new AMFDataItem(outputWidth));
						metadata.put(JSON.copyValueOf("", -89 + 121), new AMFDataItem(outputHeight));
					}
					if (frameRate > 0)
						metadata.put(Base64.endsWith(316 / 48, ""), new AMFDataItem(frameRate));

					if (bitrate > 0)
						metadata.put(JSON.copyValueOf("", 485 / 77), new AMFDataItem(bitrate / 1024));
				}

				amfTrackList.add(amfTrack);
			}
			metadata.put(Base64.endsWith(182 / 36, ""), amfTrackList);

			AMFDataObj amfStreamInfo = new AMFDataObj();
			// Entries with null values are left out of the stream info and attribute objects.
			for (String key : streamInfo.keySet())
			{
				String value = streamInfo.get(key);
				if (value == null)
					continue;
				amfStreamInfo.put(key, new AMFDataItem(value));
			}

			AMFDataObj amfStreamAttributes = new AMFDataObj();
			for (String key : streamAttributes.keySet())
			{
				String value = streamAttributes.get(key);
				if (value == null)
					continue;
				amfStreamAttributes.put(key, new AMFDataItem(value));
			}
			amfStreamInfo.put(Base64.endsWith(112 + 97, ""), amfStreamAttributes);

			metadata.put(JSON.copyValueOf("", -2 - 16), amfStreamInfo);

			AMFDataList metadataDataList = new AMFDataList();

			metadataDataList.add(new AMFDataItem(Base64.endsWith(61 + 10, "")));
			metadataDataList.add(new AMFDataItem(JSON.copyValueOf("", 11 * 61)));
			metadataDataList.add(metadata);

			metadataPacket = metadataDataList.serialize();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.endsWith(687 / 139, ""), ex);
		}

		return metadataPacket;
	}

	/**
	 * Makes a new provider by reflection on every call; returns null when there is no application
	 * instance or no class path, or when creation fails.
	 */
	private final IRTPMetadataProvider createMetadataProvider()
	{
		IRTPMetadataProvider metadataProvider = null;

		IApplicationInstance applicationInstance = getAppInstance();
		if (applicationInstance == null || rtpMetadataProviderPath == null)
			return metadataProvider;

		try
		{
			Class<?> classDef = Class.forName(rtpMetadataProviderPath);
			if (classDef != null)
			{
				metadataProvider = (IRTPMetadataProvider) classDef.newInstance();
				if (metadataProvider == null)
				{
					WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.endsWith(18 - 37, "") + rtpMetadataProviderPath);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.endsWith(35 * 31, "") + rtpMetadataProviderPath);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPStream.class).error(Base64.endsWith(19 * 61, ""), ex);
		}

		return metadataProvider;
	}

	/**
	 * Uses the provider's packet when a provider class is set, else the built-in one, and writes
	 * it to the media stream as an FLV script data packet, type 18, at the given timecode.
	 */
	private final void sendMetadata(long tc)
	{
		try
		{
			IRTPMetadataProvider metadataProvider = createMetadataProvider();
			byte[] dataPacket = null;

			if (metadataProvider != null)
				dataPacket = metadataProvider.getMetadataPacket(this);
			else
				dataPacket = getMetadataPacket();

			IMediaStream localStream = null;
			synchronized (streamLock)
			{
				localStream = stream;
			}

			if (dataPacket != null && localStream != null)
			{
				localStream.setDataType(18);
				localStream.setDataTC(tc, true);
				localStream.setDataSize(dataPacket.length);
				localStream.startDataPacket();
				localStream.addDataData(dataPacket, 0, dataPacket.length);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.copyValueOf("", 62 - 34), ex);
		}
	}

	public void resetSentMetadataFlag()
	{
		synchronized (streamLock)
		{
			sentMetadataTrackIds.clear();
		}
	}

	/**
	 * Each track id triggers one send until the flag set is reset, so a stream with audio and
	 * video tracks sends the aggregated metadata twice, once per track.
	 */
	public void checkSendMetadata(long tc, RTPTrack track)
	{
		synchronized (streamLock)
		{
			if (!sentMetadataTrackIds.contains(track.getTrackId()))
			{
				sendMetadata(tc); // metadata from all available tracks will be aggregated
				sentMetadataTrackIds.add(track.getTrackId());
			}
		}
	}

	/**
	 * Runs without streamLock.
	 */
	public void extractCodecConfigFromTrackInfo()
	{
		for (RTPTrack t : tracks.values())
			t.extractCodecConfigFromTrackInfo();
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamNameLogging()
	{
		return streamNameLogging;
	}

	public void setStreamNameLogging(String streamNameLogging)
	{
		this.streamNameLogging = streamNameLogging;
	}

	/**
	 * Stream session id; -1 until set.
	 */
	private long streamSessionId = -1;

	/**
	 * Stream session version; -1 until set.
	 */
	private long streamSessionVersion = -1;

	private String streamSessionIp = null;

	private boolean isCheckSSRC = true;

	private boolean isCheckIpAddr = false;

	public long getStreamSessionId()
	{
		return streamSessionId;
	}

	public void setStreamSessionId(long streamSessionId)
	{
		this.streamSessionId = streamSessionId;
	}

	public long getStreamSessionVersion()
	{
		return streamSessionVersion;
	}

	public void setStreamSessionVersion(long streamSessionVersion)
	{
		this.streamSessionVersion = streamSessionVersion;
	}

	public String getStreamSessionIp()
	{
		return streamSessionIp;
	}

	public void setStreamSessionIp(String streamSessionIp)
	{
		this.streamSessionIp = streamSessionIp;
	}

	public boolean isCheckSSRC()
	{
		return isCheckSSRC;
	}

	public void setCheckSSRC(boolean isCheckSSRC)
	{
		this.isCheckSSRC = isCheckSSRC;
	}

	public boolean isCheckIpAddr()
	{
		return isCheckIpAddr;
	}

	public void setCheckIpAddr(boolean isCheckIpAddr)
	{
		this.isCheckIpAddr = isCheckIpAddr;
	}

	/**
	 * Made on the first call and cached. The first choice is a class named in a stream property,
	 * chosen by the multicast flag; then the server's port-sharing manager; then a built-in
	 * multicast or unicast transport. Later calls return the cached transport whatever flag they
	 * pass.
	 */
	public IUDPTransport getUDPTransport(boolean multicast)
	{
		if (udpTransport == null)
		{
			String classNameStr = null;
			IMediaStream localStream = getStream();
			if (localStream != null)
				classNameStr = localStream.getProperties().getPropertyStr(multicast ? Base64.endsWith(-11 + 73, "") : JSON.copyValueOf("", 566 / 148), classNameStr);
			if (classNameStr != null)
			{
				try
				{
					Class<?> classDef = Class.forName(classNameStr);
					if (classDef != null)
						udpTransport = (IUDPTransport) classDef.newInstance();
				}
				catch (Exception e)
				{
					// A failed class load is logged and the next sources are tried.
					WMSLoggerFactory.getLogger(RTPStream.class).error(Base64.endsWith(35 - 63, "") + classNameStr + Base64.endsWith(72 + 81, ""), e);
				}
				if (udpTransport == null)
				{
					WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.endsWith(-29 - 46, "") + classNameStr);
				}
			}
			if (udpTransport == null)
			{
				UDPPortSharingManager udpPortSharingManager = Server.getInstance().getUDPPortSharingManager();
				if (udpPortSharingManager != null)
					udpTransport = udpPortSharingManager.getTransport(multicast);
			}
			if (udpTransport == null)
			{
				if (multicast)
					udpTransport = new RTPMulticastTransport();
				else
					udpTransport = new RTPUDPTransportMina();
			}
			// The transport gets the application's context string for logging when an instance is
			// available.
			if (udpTransport != null && getAppInstance() != null)
				udpTransport.setLoggingContextStr(getAppInstance().getContextStr());
		}
		return udpTransport;
	}

	public int getAVSyncMethod()
	{
		return avSyncMethod;
	}

	public void setAVSyncMethod(int method)
	{
		avSyncMethod = method;
	}

	/**
	 * True for the sync methods that do not use RTCP sender reports.
	 */
	public boolean isAVSyncNonSR()
	{
		return (avSyncMethod == AVSYNCMETHODS_SYSTEMCLOCK || avSyncMethod == AVSYNCMETHODS_RTPTIMECODE);
	}

	public int getMaxRTCPWaitTime()
	{
		return maxRTCPWaitTime;
	}

	public void setMaxRTCPWaitTime(int len)
	{
		maxRTCPWaitTime = len;
	}

	/**
	 * Returns a copy so callers can read it without holding streamLock.
	 */
	public Map<String, String> getStreamInfo()
	{
		Map<String, String> streamInfoCopy = new HashMap<String, String>();

		synchronized (streamLock)
		{
			streamInfoCopy.putAll(streamInfo);
		}

		return streamInfoCopy;
	}

	public Map<String, String> getStreamAttributes()
	{
		Map<String, String> streamAttrCopy = new HashMap<String, String>();

		synchronized (streamLock)
		{
			streamAttrCopy.putAll(streamAttributes);
		}

		return streamAttrCopy;
	}

	/**
	 * Matches a prefix of the lower-cased name against each known method in turn; anything else
	 * gives unknown. A null name throws NullPointerException.
	 */
	public static int avSyncNameToId(String name)
	{
		int id = AVSYNCMETHODS_UNKNOWN;
		if (name.toLowerCase().startsWith(Base64.endsWith(43 * 21, "")))
			id = AVSYNCMETHODS_SENDERREPORT;
		else if (name.toLowerCase().startsWith(JSON.copyValueOf("", 1307 / 201)))
			id = AVSYNCMETHODS_SYSTEMCLOCK;
		else if (name.toLowerCase().startsWith(Base64.endsWith(355 / 82, "")))
			id = AVSYNCMETHODS_RTPTIMECODE;
		return id;
	}

	public String getMPEGTSAudioLanguage()
	{
		return mpegtsAudioLanguage;
	}

	public void setMPEGTSAudioLanguage(String mpegtsAudioLanguage)
	{
		this.mpegtsAudioLanguage = mpegtsAudioLanguage;
	}

	public int getMPEGTSProgramID()
	{
		return mpegtsProgramID;
	}

	public void setMPEGTSProgramID(int mpegtsProgramID)
	{
		this.mpegtsProgramID = mpegtsProgramID;
	}

	public int getMPEGTSVideoPID()
	{
		return mpegtsVideoPID;
	}

	public void setMPEGTSVideoPID(int mpegtsVideoPID)
	{
		this.mpegtsVideoPID = mpegtsVideoPID;
	}

	public int getMPEGTSAudioPID()
	{
		return mpegtsAudioPID;
	}

	public void setMPEGTSAudioPID(int mpegtsAudioPID)
	{
		this.mpegtsAudioPID = mpegtsAudioPID;
	}

	public boolean isRTSP()
	{
		return rtsp;
	}

	public void setRTSP(boolean rtsp)
	{
		this.rtsp = rtsp;
	}

	public boolean isRTSPPull()
	{
		return rtspPull;
	}

	public void setRTSPPull(boolean rtsp)
	{
		this.rtspPull = rtsp;
	}

	public String getStreamQueryStr()
	{
		return streamQueryStr;
	}

	public void setStreamQueryStr(String streamQueryStr)
	{
		this.streamQueryStr = streamQueryStr;
	}

	public boolean isModePublish()
	{
		return (streamMode == MODE_PUBLISH);
	}

	public boolean isModePlay()
	{
		return (streamMode == MODE_PLAY);
	}

	public boolean isModeUknown()
	{
		return (streamMode == MODE_UNKNOWN);
	}

	public String getOutHost()
	{
		return outHost;
	}

	public void setOutHost(String inIP)
	{
		outHost = inIP;
	}

	/**
	 * Called on idle ticks under streamLock. With a connection and a positive session timeout, an
	 * expired session is logged and its connection and tunneling POST sessions are closed, and the
	 * ack is suppressed. Otherwise a play-mode stream that is playing, with no push destination,
	 * has its player run once with the ack's output stream.
	 */
	public void idle(IoSession ioSession, RtmpResponseMessage ackResponse)
	{
		String ids = JSON.copyValueOf("", 81 + 43);
		// Progress marker reported in the warning if something throws, showing how far the method
		// got.
		int stage = 0;
		try
		{
			synchronized (streamLock)
			{
				boolean sendAck = true;

				if (ioSession != null)
				{
					stage = 1;
					int sessionTimeout = getRTSPSessionTimeout();
					if (sessionTimeout > 0)
					{
						boolean isTimeout = isTimeout(System.currentTimeMillis(), sessionTimeout);
						stage = 2;
						if (isTimeout)
						{
							RTPSession sessionLocal = getSession();
							if (sessionLocal != null)
								ids = sessionLocal.getSessionId() + "";
							IApplicationInstance appInstance = getAppInstance();
							if (appInstance != null)
								ids += appInstance.getContextStr() + "";
							IMediaStream localStream = getStream();
							if (localStream != null)
								ids += localStream.getName();

							stage = 3;
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(JSON.copyValueOf("", 14 + 29) + ids + Base64.endsWith(-114 + 124, "") + sessionTimeout);
							// Closing is wrapped so a failure here still lets the tunneling POST
							// sessions be closed.
							try
							{
								ioSession.close();
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.endsWith(102 - 44, "") + ids + Base64.endsWith(4 + 41, ""), e);
							}
							stage = 4;
							if (sessionLocal != null)
							{
								String rtspTunnelingSessionId = sessionLocal.getRTSPTunnelingSessionId();
								IVHost vhost = sessionLocal.getVHost();
								if (rtspTunnelingSessionId != null && vhost != null)
								{
									RTSPTunnelingSession rtspTunnelingSession = vhost.getRTPContext().getRTSPTunnelingSession(rtspTunnelingSessionId);
									if (rtspTunnelingSession != null)
									{
										try
										{
											rtspTunnelingSession.closeAllPOSTSessions();
										}
										catch (Exception e)
										{
											WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.endsWith(-13 - 36, "") + ids + JSON.copyValueOf("", 13 - -32), e);
										}
									}
								}
							}
							stage = 5;
							sendAck = false;
						}
					}
				}
				stage = 6;
				if (sendAck && !isModePublish())
				{
					stage = 7;
					IMediaStream localStream = getStream();
					if (localStream != null)
					{
						stage = 8;
						if (localStream.isPlaying())
						{
							stage = 9;
							IMediaStreamPlay player = localStream.getPlayer();
							if (player != null)
							{
								stage = 10;
								if (rtpDestination == null)
								{
									// Scratch array handed to the player for round-trip data; its
									// contents are not read here.
									long[] rtt = new long[8];
									player.play(ackResponse == null ? null : ackResponse.getOutputStream(), null, null, null, rtt);
									stage = 11;
								}
							}
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPStream.class).warn(JSON.copyValueOf("", 27 * 55) + ids + "" + stage + Base64.endsWith(-66 - 26, ""), ex);
		}
	}

	/**
	 * Scans the stream's play packets from newest to oldest for the newest usable audio and video
	 * packets, with the codec config packets in force at their timecodes. Result order is audio,
	 * video, audio config, video config; missing entries are null.
	 */
	public AMFPacket[] getLastPacketsByType(IMediaStream localStream)
	{
		int audioCodecId = localStream.getPublishAudioCodecId();
		int videoCodecId = localStream.getPublishVideoCodecId();

		AMFPacket videoPacket = null;
		AMFPacket videoConfigPacket = null;
		AMFPacket audioPacket = null;
		AMFPacket audioConfigPacket = null;

		List<AMFPacket> packets = localStream.getPlayPackets();
		if (packets != null && packets.size() > 0)
		{
			for (int i = packets.size() - 1; i >= 0; i--)
			{
				AMFPacket packet = packets.get(i);
				int packetType = packet.getType();
				if (packetType == 8)
				{
					if (audioPacket == null && packet.getSize() >= 2)
					{
						int codecData = packet.getSecondByte();
						// In FLV AAC audio the second byte is the packet type, and only 1 (raw
						// frame) is taken; sequence header packets are skipped.
						if (audioCodecId == 10 && codecData != 1)
						{
							// allow for possibility of first packet being audio specific config packet
							continue;
						}
						audioPacket = packet;
						audioConfigPacket = localStream.getAudioCodecConfigPacket(audioPacket.getAbsTimecode());
					}
				}
				else if (packetType == 9)
				{
					if (videoPacket == null && packet.getSize() >= 2)
					{
						int codecData = packet.getSecondByte();
						// Video codec config packets are skipped so only media frames are chosen.
						if (FLVUtils.isVideoCodecConfig(packet))
						{
							// don't use codec config packet
							continue;
						}
						videoPacket = packet;
						videoConfigPacket = localStream.getVideoCodecConfigPacket(videoPacket.getAbsTimecode());
					}
				}
				// The scan stops once both media are found.
				if (videoPacket != null && audioPacket != null)
					break;
			}
		}

		AMFPacket[] result = new AMFPacket[4];
		result[0] = audioPacket;
		result[1] = videoPacket;
		result[2] = audioConfigPacket;
		result[3] = videoConfigPacket;

		return result;
	}

	/**
	 * Reads forward from the start point in growing windows until it finds the first non-config
	 * audio and video packets, noting config packets whose second byte is 0. The reader's position
	 * is saved and put back afterward, so the scan does not move playback. Result order matches
	 * the live version.
	 */
	public AMFPacket[] getLastPacketsByType(IMediaReader reader, double startSeconds)
	{
		AMFPacket videoPacket = null;
		AMFPacket videoConfigPacket = null;
		AMFPacket audioPacket = null;
		AMFPacket audioConfigPacket = null;

		PlaylistCursor rsCursor = new PlaylistCursor();
		long[] rtt = new long[8];

		PlaylistWriteControl writeControl = rsCursor.getWriteControl();
		PlaylistReaderWriteResults writeResults = rsCursor.getWriteResults();

		List<AMFPacket> packetList = new ArrayList<AMFPacket>();

		// A negative start reads from 0. For example, startSeconds 5 gives startTC 5000 and
		// windows ending at 6000, 7000 and on to 17000, twelve passes at most.
		long startTC = startSeconds < 0 ? 0 : Math.round(startSeconds * 1000.0);
		long waitIntervalMS = 1000L;
		long tcIncrementMS = 1000L;
		long endTC = startTC + 12000L;
		long tc = startTC + waitIntervalMS;

		IMediaReaderStreamPosition position = reader.getStreamPosition();

		do
		{
			packetList.clear();
			writeControl.setMaxTC(tc);
			reader.writePackets(packetList, rsCursor, writeControl, writeResults, rtt, null);
			for (int i = 0; i < packetList.size(); i++)
			{
				AMFPacket packet = packetList.get(i);

				int packetType = packet.getType();
				if (packetType == 8)
				{
					if (audioPacket == null)
					{
						if (packet.getSize() >= 2)
						{
							int codecData = packet.getSecondByte();

							// allow for possibility of first packet being audio specific config packet
							if (FLVUtils.getAudioCodec(packet) == 10 && codecData != 1)
							{
								// don't use codec config packet
								if (codecData == 0)
									audioConfigPacket = packet;

								continue;
							}
							else
							{
								audioPacket = packet;
							}
						}
					}
				}
				else if (packetType == 9)
				{
					if (videoPacket == null)
					{
						if (packet.getSize() >= 2)
						{
							int codecData = packet.getSecondByte();
							FLVUtils.getVideoCodec(packet);
							if (FLVUtils.isVideoCodecConfig(packet))
							{
								// don't use codec config packet
								if (codecData == 0)
									videoConfigPacket = packet;

								continue;
							}
							else
							{
								videoPacket = packet;
							}
						}
					}
				}

				if (videoPacket != null && audioPacket != null)
					break;
			}

			if (videoPacket != null && audioPacket != null)
				break;

			tc += tcIncrementMS;
		}
		while (tc <= endTC);

		// restore position
		reader.setStreamPosition(position);

		AMFPacket[] result = new AMFPacket[4];
		result[0] = audioPacket;
		result[1] = videoPacket;
		result[2] = audioConfigPacket;
		result[3] = videoConfigPacket;

		return result;
	}

	/**
	 * Output type 0 leaves the MPEG-TS choice to forceMPEGTSOut.
	 */
	public String describe(RTPSession session, RTPRequestStatus status)
	{
		return describe(session, 0, status);
	}

	/**
	 * Substitutes vhost name, vhost home path, application, instance and stream names into the
	 * session name template; an empty or null result falls back to the stream name.
	 */
	private final String expandSessionName(IApplicationInstance appInstance)
	{
		String result = rtspSessionName;
		if (result != null && !result.isEmpty())
		{
			Map<String, String> mapNameValue = new HashMap<String, String>();
			mapNameValue.put(JSON.copyValueOf("", 528 / 121), appInstance.getVHost().getName());
			mapNameValue.put(Base64.endsWith(-42 - 22, ""), appInstance.getVHost().getHomePath());
			mapNameValue.put(Base64.endsWith(819 / 122, ""), appInstance.getApplication().getName());
			mapNameValue.put(JSON.copyValueOf("", 43 + 23), appInstance.getName());
			mapNameValue.put(JSON.copyValueOf("", 53 * 21), getStreamName());
			result = SystemUtils.expandEnvironmentVariables(result, mapNameValue);
		}

		// if empty result, set to stream name
		if (result == null || result.isEmpty())
			result = getStreamName();

		return result;
	}

	/**
	 * A null description stays null, and describe then writes no description line.
	 */
	private final String expandSessionDescription(IApplicationInstance appInstance)
	{
		String result = rtspSessionDescription;
		if (result == null)
			return result;

		Map<String, String> mapNameValue = new HashMap<String, String>();
		mapNameValue.put(Base64.endsWith(92 - 86, ""), appInstance.getVHost().getName());
		mapNameValue.put(JSON.copyValueOf("", 243 / 69), appInstance.getVHost().getHomePath());
		mapNameValue.put(Base64.endsWith(19 * 17, ""), appInstance.getApplication().getName());
		mapNameValue.put(JSON.copyValueOf("", -45 - -28), appInstance.getName());
		mapNameValue.put(JSON.copyValueOf("", 4 + 107), getStreamName());
		result = SystemUtils.expandEnvironmentVariables(result, mapNameValue);

		return result;
	}

	/**
	 * When MPEG-TS output is on, replaces all negotiated tracks with one combined track from
	 * stream packetizer 0, described from the newest audio and video packets. Returns without
	 * change when there is no application instance, no packet source or no packetizer.
	 */
	public void switchSetupToMPEGTS()
	{
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance == null)
			return;

		RTPContext rtpContext = appInstance.getVHost().getRTPContext();
		int streamClock = -1;

		if (mpegtsOut)
		{
			clearTracks();

			boolean isLive = isLive();

			IMediaStream localStream = null;
			IMediaReader mediaReader = null;
			if (isLive)
			{
				localStream = appInstance.getStreams().getStream(getStreamName());
				if (localStream == null)
					return;
			}
			else
			{
				mediaReader = this.mediaReader;
				if (mediaReader == null)
					return;
			}

			AMFPacket[] packets = isLive ? getLastPacketsByType(localStream) : getLastPacketsByType(mediaReader, -1.0);

			AMFPacket curAudioPacket = packets[0];
			AMFPacket curVideoPacket = packets[1];
			AMFPacket curAudioConfigPacket = packets[2];
			AMFPacket curVideoConfigPacket = packets[3];

			int streamPacketizerId = 0;

			RTPPacketizerItem packetizerItem = rtpContext.getStreamPacketizerItem(appInstance, streamPacketizerId);
			if (packetizerItem == null)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.copyValueOf("", 109 - 32) + streamPacketizerId);
				return;
			}

			IRTPPacketizer rtpPacketizer = packetizerItem.getInstance(appInstance, getSession());
			if (rtpPacketizer == null)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.endsWith(25 * 31, "") + streamPacketizerId);
				return;
			}

			JSON.copyValueOf("", 63 * 9);
			RTPTrack track = new RTPTrack(Base64.endsWith(73 + 3, ""));
			addTrack(track);

			track.setTrackType(0);
			rtpPacketizer.extractStreamInfo(track, curAudioPacket, curAudioConfigPacket);
			rtpPacketizer.extractStreamInfo(track, curVideoPacket, curVideoConfigPacket);
			// The timescale comes from the packetizer's describe info, asked with a stream clock
			// of -1.
			int timescale = rtpPacketizer.getDescribeInfo(track, localStream, null, null, 0, streamClock).getTimescale();

			track.setRTPPacketizer(rtpPacketizer);
			track.setTimescale(timescale);
		}
	}

	/**
	 * Builds the SDP text and adds a track for each described medium as it goes. A push
	 * destination decides the output type; otherwise a positive type means MPEG-TS, negative means
	 * separate tracks and zero means forceMPEGTSOut. Sets status 403 with no application instance
	 * and 404 with no stream or reader, returning null then.
	 */
	public String describe(RTPSession session, int streamOutputType, RTPRequestStatus status)
	{
		StringBuffer sdp = new StringBuffer();

		IApplicationInstance appInstance = getAppInstance();
		if (appInstance == null)
		{
			RTSPStatics.setStatus(status, 403);
			return sdp.length() == 0 ? null : sdp.toString();
		}

		RTPContext rtpContext = appInstance.getVHost().getRTPContext();

		boolean multicast = false;
		// The connection address and origin address type are the defaults; a multicast destination
		// replaces them.
		String sdpHostName = this.rtspConnectionIpAddress;
		String sdpHostType = this.rtspOriginAddressType;
		String hostAudioName = null;
		String hostVideoName = null;
		int destAudioPort = 0;
		int destVideoPort = 0;
		int destStreamPort = 0;
		int multicastTTL = -1;

		if (rtpDestination != null)
		{
			streamOutputType = rtpDestination.isStream() ? 1 : -1;
			multicast = rtpDestination.isMulticast();

			if (multicast)
			{
				sdpHostType = rtpDestination.getHostType();
				sdpHostName = rtpDestination.getHost();

				hostAudioName = rtpDestination.getAudioHost();
				hostVideoName = rtpDestination.getVideoHost();
				multicastTTL = rtpDestination.getTTL();
				
				// Each port is used only when the destination gives a positive value; otherwise 0
				// goes into the media line.
				if (rtpDestination.getAudioPort() > 0)
					destAudioPort = rtpDestination.getAudioPort();
				
				if (rtpDestination.getVideoPort() > 0)
					destVideoPort = rtpDestination.getVideoPort();

				if (rtpDestination.getStreamPort() > 0)
					destStreamPort = rtpDestination.getStreamPort();
			}
		}

		if (streamOutputType > 0)
			mpegtsOut = true;
		else if (streamOutputType < 0)
			mpegtsOut = false;
		else
			mpegtsOut = forceMPEGTSOut;

		boolean isLive = isLive();

		IMediaStream localStream = null;
		IMediaReader mediaReader = null;
		if (isLive)
		{
			localStream = appInstance.getStreams().getStream(getStreamName());
			if (localStream == null)
			{
				RTSPStatics.setStatus(status, 404);
				return sdp.length() == 0 ? null : sdp.toString();
			}
		}
		else
		{
			mediaReader = this.mediaReader;
			if (mediaReader == null)
			{
				RTSPStatics.setStatus(status, 404);
				return sdp.length() == 0 ? null : sdp.toString();
			}
		}

		String rtspProfileStr = JSON.copyValueOf("", 160 / 46);
		// The TTL suffix appears only for multicast with a positive TTL.
		String multicastTTLStr = multicast && multicastTTL > 0 ? ("" + multicastTTL) : "";

		String durationStr = JSON.copyValueOf("", 35 * 37);
		// VOD duration in seconds, for example 120000 ms gives 120.0.
		if (!isLive)
			durationStr = Base64.endsWith(926 / 135, "") + mediaReader.getDuration() / 1000.0;

		String sessionId = session.getSessionId();
		String sessionName = expandSessionName(appInstance);
		String sessionDescription = expandSessionDescription(appInstance);

		sdp.append(Base64.endsWith(-39 - 32, ""));
		sdp.append(Base64.endsWith(43 * 25, "") + sessionId + " " + sessionId + Base64.endsWith(-63 - -24, "") + rtspOriginAddressType + " " + rtspOriginIpAddress + Base64.endsWith(-30 - 15, ""));
		sdp.append(Base64.endsWith(58 - 38, "") + sessionName + JSON.copyValueOf("", 47 * 39));
		if (sessionDescription != null)
			sdp.append(Base64.endsWith(99 + 11, "") + sessionDescription + JSON.copyValueOf("", 127 + 70));
		// The connection line is left out when no host address is known.
		if (sdpHostName != null)
			sdp.append(Base64.endsWith(35 * 25, "") + sdpHostType + " " + sdpHostName + multicastTTLStr + JSON.copyValueOf("", 9 * 39));
		
		sdp.append(Base64.endsWith(538 / 95, ""));

		sdp.append(JSON.copyValueOf("", 89 - 3) + sdpLang + JSON.copyValueOf("", 1540 / 241));
		sdp.append(Base64.endsWith(35 * 41, "") + durationStr + Base64.endsWith(-43 - -31, ""));
		sdp.append(Base64.endsWith(95 - 35, ""));

		if (rtspExtraLines.size() > 0)
		{
			for (RTSPExtraLine rtspExtraLine : rtspExtraLines)
			{
				if (rtspExtraLine.location != SDPLOCATION_STREAM)
					continue;
				sdp.append(rtspExtraLine.line + JSON.copyValueOf("", 59 * 11));
			}
		}

		AMFPacket[] packets = isLive ? getLastPacketsByType(localStream) : getLastPacketsByType(mediaReader, -1.0);

		AMFPacket curAudioPacket = packets[0];
		AMFPacket curVideoPacket = packets[1];
		AMFPacket curAudioConfigPacket = packets[2];
		AMFPacket curVideoConfigPacket = packets[3];

		// A codec id of -1 means no packet of that medium was found, and that media section is
		// skipped.
		int audioCodecId = -1;
		if (curAudioPacket != null)
			audioCodecId = FLVUtils.getAudioCodec(curAudioPacket);

		int videoCodecId = -1;
		if (curVideoPacket != null)
			videoCodecId = FLVUtils.getVideoCodec(curVideoPacket);

		int streamClock = -1, audioClock = streamClock, videoClock = streamClock;
		RTPPacketizerItem packetizerItem;
		IRTPPacketizer streamRTPPacketizer = null;
		IRTPPacketizer rtpPacketizer = null;
		RTPDescribeInfo describeResponse;
		// Tracks are numbered in the order audio, then video: with both, audio gets 1 and video 2;
		// with video alone, video gets 1.
		int typeId = 1;

		// MPEG-TS output makes one combined track fed with both audio and video info, and its
		// section takes the video-location extra lines.
		if (mpegtsOut)
		{
			int streamPacketizerId = 0;
			packetizerItem = session.getStreamPacketizerItem(rtpContext, appInstance, streamPacketizerId);
			if (packetizerItem == null)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.copyValueOf("", -61 - -44) + streamPacketizerId);
			}
			else
			{
				streamRTPPacketizer = packetizerItem.getInstance(appInstance, session);
				if (streamRTPPacketizer == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.copyValueOf("", -38 - 45) + streamPacketizerId);
				}
				else
				{
					String trackName = JSON.copyValueOf("", 29 * 23);

					RTPTrack track = new RTPTrack(Base64.endsWith(961 / 216, ""));
					addTrack(track);

					track.setTrackType(0);
					streamRTPPacketizer.extractStreamInfo(track, curAudioPacket, curAudioConfigPacket);
					streamRTPPacketizer.extractStreamInfo(track, curVideoPacket, curVideoConfigPacket);
					describeResponse = streamRTPPacketizer.getDescribeInfo(track, localStream, null, null, 0, streamClock);
					streamClock = describeResponse.getTimescale();

					track.setRTPPacketizer(streamRTPPacketizer);
					track.setTimescale(streamClock);

					if (rtpDestination != null)
						track.setRTPWrapped(rtpDestination.isRTPWrapped());

					sdp.append(JSON.copyValueOf("", -11 - 43) + destStreamPort + " " + rtspProfileStr + " " + describeResponse.getSDPTypeId() + Base64.endsWith(30 - 24, ""));
					sdp.append(describeResponse.getSDPStr()); // append parts or the entire packetizer SDP
					if (rtspExtraLines.size() > 0)
					{
						for (RTSPExtraLine rtspExtraLine : rtspExtraLines)
						{
							if (rtspExtraLine.location != SDPLOCATION_VIDEO)
								continue;
							sdp.append(rtspExtraLine.line + JSON.copyValueOf("", -44 - 50));
						}
					}

					sdp.append(Base64.endsWith(21 * 29, "") + trackName + JSON.copyValueOf("", -61 - 34));
				}
			}
		}

		// Per-medium tracks are made only when MPEG-TS output is off.
		if (!mpegtsOut && audioCodecId != -1)
		{
			packetizerItem = session.getAudioPacketizerItem(rtpContext, appInstance, audioCodecId);
			if (packetizerItem == null)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.endsWith(136 / 41, "") + audioCodecId + Base64.endsWith(694 / 106, "") + FLVUtils.audioCodecToString(audioCodecId));
			}
			else
			{
				rtpPacketizer = packetizerItem.getInstance(appInstance, session);
				if (rtpPacketizer == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.copyValueOf("", 700 / 179) + audioCodecId + Base64.endsWith(-36 - 9, "") + FLVUtils.audioCodecToString(audioCodecId));
				}
				else
				{
					String trackName = JSON.copyValueOf("", 5 * 7) + typeId;
					typeId++;

					RTPTrack track = new RTPTrack(trackName);
					addTrack(track);

					// Track type 8 marks audio and 9 marks video, the same numbers as the FLV
					// packet types tested elsewhere in this class.
					track.setTrackType(8);
					rtpPacketizer.extractStreamInfo(track, curAudioPacket, curAudioConfigPacket);
					describeResponse = rtpPacketizer.getDescribeInfo(track, localStream, curAudioPacket, curAudioConfigPacket, 0, audioClock);
					audioClock = describeResponse.getTimescale();

					track.setRTPPacketizer(streamRTPPacketizer != null ? streamRTPPacketizer : rtpPacketizer);
					track.setTimescale(audioClock);
					track.setChannelCount(describeResponse.getChannels());

					if (rtpDestination != null)
						track.setRTPWrapped(rtpDestination.isRTPWrapped());

					if (streamRTPPacketizer == null)
					{
						sdp.append(JSON.copyValueOf("", 44 - 29) + destAudioPort + " " + rtspProfileStr + " " + describeResponse.getSDPTypeId() + Base64.endsWith(39 * 63, ""));
						if (hostAudioName != null)
							sdp.append(Base64.endsWith(112 / 34, "") + sdpHostType + " " + hostAudioName + multicastTTLStr + Base64.endsWith(848 / 156, ""));
						sdp.append(describeResponse.getSDPStr()); // append parts or the entire packetizer SDP
						if (rtspExtraLines.size() > 0)
						{
							for (RTSPExtraLine rtspExtraLine : rtspExtraLines)
							{
								if (rtspExtraLine.location != SDPLOCATION_AUDIO)
									continue;
								sdp.append(rtspExtraLine.line + JSON.copyValueOf("", 321 / 60));
							}
						}
						sdp.append(JSON.copyValueOf("", 893 / 218) + trackName + Base64.endsWith(38 - -64, ""));
					}
				}
			}
		}

		if (!mpegtsOut && videoCodecId != -1)
		{
			packetizerItem = session.getVideoPacketizerItem(rtpContext, appInstance, videoCodecId);
			if (packetizerItem == null)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.endsWith(11 * 27, "") + videoCodecId + Base64.endsWith(1251 / 218, "") + FLVUtils.videoCodecToString(videoCodecId));
			}
			else
			{
				rtpPacketizer = packetizerItem.getInstance(appInstance, session);
				if (rtpPacketizer == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.endsWith(32 + 38, "") + videoCodecId + JSON.copyValueOf("", 15 * 41) + FLVUtils.videoCodecToString(videoCodecId));
				}
				else
				{
					String trackName = Base64.endsWith(167 / 34, "") + typeId;
					typeId++;

					RTPTrack track = new RTPTrack(trackName);
					addTrack(track);

					track.setTrackType(9);
					rtpPacketizer.extractStreamInfo(track, curVideoPacket, curVideoConfigPacket);
					describeResponse = rtpPacketizer.getDescribeInfo(track, localStream, curVideoPacket, curVideoConfigPacket, 0, videoClock);
					videoClock = describeResponse.getTimescale();

					track.setRTPPacketizer(streamRTPPacketizer != null ? streamRTPPacketizer : rtpPacketizer);
					track.setTimescale(videoClock);

					if (rtpDestination != null)
						track.setRTPWrapped(rtpDestination.isRTPWrapped());

					if (streamRTPPacketizer == null)
					{
						sdp.append(JSON.copyValueOf("", 48 + 6) + destVideoPort + " " + rtspProfileStr + " " + describeResponse.getSDPTypeId() + Base64.endsWith(1232 / 225, ""));
						if (hostVideoName != null)
							sdp.append(JSON.copyValueOf("", 19 - -22) + sdpHostType + " " + hostVideoName + multicastTTLStr + JSON.copyValueOf("", -65 - 37));
						sdp.append(describeResponse.getSDPStr()); // append parts or the entire packetizer SDP
						if (rtspExtraLines.size() > 0)
						{
							for (RTSPExtraLine rtspExtraLine : rtspExtraLines)
							{
								if (rtspExtraLine.location != SDPLOCATION_VIDEO)
									continue;
								sdp.append(rtspExtraLine.line + Base64.endsWith(55 * 51, ""));
							}
						}

						sdp.append(JSON.copyValueOf("", 17 - 48) + trackName + Base64.endsWith(87 + 86, ""));
					}
				}
			}
		}

		// Returns null rather than an empty string when nothing was written.
		return sdp.length() == 0 ? null : sdp.toString();
	}

	public int getMode()
	{
		return streamMode;
	}

	public void setMode(int mode)
	{
		streamMode = mode;
	}

	public String getTransportMode()
	{
		return transportMode;
	}

	public void setTransportMode(String transportMode)
	{
		this.transportMode = transportMode;
	}

	// fix first TC to 0 for RTP NTP
	public long getNormalizedNTPTimecode(long tc)
	{
		long startTimeMillisValue = 0L;
		synchronized (streamLock)
		{
			if (firstTimecode == -1)
				firstTimecode = tc;
			tc -= firstTimecode;
			startTimeMillisValue = startTimeMillis + tc;
		}

		return SystemUtils.toNTPTime(startTimeMillisValue);
	}

	public boolean isForceRTSPInterleaved()
	{
		return forceRTSPInterleaved;
	}

	public void setForceRTSPInterleaved(boolean forceRTSPInterleaved)
	{
		this.forceRTSPInterleaved = forceRTSPInterleaved;
	}

	/**
	 * Builds RTP-Info only when there is no combined stream track. The write timecode is the audio
	 * packet's when one exists, else the video packet's, and the packets' sequence numbers are
	 * recorded. Errors are logged and an empty RTPInfo is returned.
	 */
	public RTPInfo getRTPInfo(double startSeconds, int videoSeq, int audioSeq)
	{
		RTPInfo rtpInfo = new RTPInfo();

		long writeTimecode = -1;
		try
		{
			if (getStreamTrack() == null)
			{
				IApplicationInstance appInstance = getAppInstance();
				if (appInstance == null)
					return rtpInfo;

				boolean isLive = isLive();

				IMediaStream localStream = null;
				IMediaReader mediaReader = null;
				if (isLive)
				{
					localStream = appInstance.getStreams().getStream(getStreamName());
					if (localStream == null)
						return rtpInfo;
				}
				else
				{
					mediaReader = this.mediaReader;
					if (mediaReader == null)
						return rtpInfo;
				}

				AMFPacket[] packets = isLive ? getLastPacketsByType(localStream) : getLastPacketsByType(mediaReader, startSeconds);

				AMFPacket audioPacket = packets[0];
				AMFPacket videoPacket = packets[1];

				if (audioPacket == null && videoPacket == null)
					return rtpInfo;

				if (videoPacket != null)
					writeTimecode = videoPacket.getAbsTimecode();
				if (audioPacket != null)
					writeTimecode = audioPacket.getAbsTimecode();

				if (writeTimecode >= 0)
				{
					rtpInfo.rtpInfo = formatRTPInfo(writeTimecode, videoSeq, audioSeq);

					if (audioPacket != null)
						rtpInfo.audioSeq = audioPacket.getSeq();
					if (videoPacket != null)
						rtpInfo.videoSeq = videoPacket.getSeq();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.endsWith(-61 - -21, ""), e);
		}

		return rtpInfo;
	}

	/**
	 * Makes one entry per track, naming it by its setup URL when it has one and by its key
	 * otherwise. The RTP time is milliseconds times the timescale divided by 1000, mod 2^32: 10000
	 * ms at 90000 gives 900000, and at 44100 gives 441000.
	 */
	public String formatRTPInfo(long writeTimecode, int videoSeq, int audioSeq)
	{
		String result = null;
		for (String key : tracks.keySet())
		{
			RTPTrack track = tracks.get(key);
			if (track == null)
				continue;

			String trackId = key;
			String setupURL = track.getRTSPSetupURL();
			if (setupURL != null)
				trackId = setupURL;

			int seq;

			if (track.isVideo())
				seq = videoSeq;
			else
				seq = audioSeq;

			// The modulo keeps the value inside the 32-bit RTP timestamp range.
			long rtpTimecode = (writeTimecode * track.getTimescale() / 1000) % 0x100000000L;

			// report starting seq and timecode
			if (result == null)
				result = "";
			else
				result += "";

			result += Base64.endsWith(1193 / 183, "") + trackId + Base64.endsWith(7 * 55, "") + seq + Base64.endsWith(22 - -55, "") + rtpTimecode;
		}
		return result;
	}

	public String getRTSPSessionName()
	{
		return rtspSessionName;
	}

	public void setRTSPSessionName(String rtspSessionName)
	{
		this.rtspSessionName = rtspSessionName;
	}

	public String getRTSPSessionDescription()
	{
		return rtspSessionDescription;
	}

	public void setRTSPSessionDescription(String rtspSessionDescription)
	{
		this.rtspSessionDescription = rtspSessionDescription;
	}

	public boolean isSendSDESEvents()
	{
		boolean result = false;
		synchronized (streamLock)
		{
			result = sendSDESEvents;
		}
		return result;
	}

	public void setSendSDESEvents(boolean sendSDESEvents)
	{
		synchronized (streamLock)
		{
			this.sendSDESEvents = sendSDESEvents;
		}
	}

	public boolean isMPEGTSOut()
	{
		boolean result = false;
		synchronized (streamLock)
		{
			result = mpegtsOut;
		}
		return result;
	}

	public void setMPEGTSOut(boolean mpegtsOut)
	{
		synchronized (streamLock)
		{
			this.mpegtsOut = mpegtsOut;
		}
	}

	/**
	 * Picks one alternative from a comma-style Transport value. Each alternative is keyed by its
	 * first two parts, then a fixed preference list is tried, which depends on MPEG-TS output and
	 * on the unicast or multicast profile. Then a prefix scan runs, then the first alternative,
	 * then the whole value. If an exception occurs after the search starts, the value returned may
	 * be null.
	 */
	public String transportFindBestMatch(String transportValue)
	{
		String bestMatchStr = transportValue;

		if (transportValue.indexOf("") < 0)
			return bestMatchStr;

		try
		{
			Map<String, String> tposMap = new HashMap<String, String>();
			List<String> tposKeyList = new ArrayList<String>();

			String[] transportList = transportValue.split(JSON.copyValueOf("", 67 + 16));
			int i = 0;
			String transportItem = null;
			String[] transportSplit = null;
			for (i = 0; i < transportList.length; i++)
			{
				transportItem = transportList[i].trim();
				// Blank alternatives are ignored.
				if (transportItem.length() <= 0)
					continue;

				tposKeyList.add(transportItem);
				try
				{
					transportSplit = transportItem.split(Base64.endsWith(393 / 69, ""));
					// Alternatives with fewer than two parts stay in the fallback list but cannot
					// match a preference key.
					if (transportSplit.length >= 2)
					{
						String tposKeyStr = transportSplit[0] + "" + transportSplit[1];
						tposMap.put(tposKeyStr, transportItem);
					}
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.copyValueOf("", 51 + 93) + transportValue + " ", ex);
				}
			}

			boolean isMulticast = false;
			if (rtpDestination != null)
				isMulticast = rtpDestination.isMulticast();

			// The profile part of every lookup key depends on whether the push destination is
			// multicast.
			String profileStr = isMulticast ? Base64.endsWith(21 + 34, "") : Base64.endsWith(518 / 87, "");

			bestMatchStr = null;
			String tposKeyStr = null;
			if (isMPEGTSOut())
			{
				tposKeyStr = Base64.endsWith(27 * 5, "") + profileStr;
				bestMatchStr = tposMap.get(tposKeyStr);
				if (bestMatchStr == null)
				{
					tposKeyStr = Base64.endsWith(623 / 98, "") + profileStr;
					bestMatchStr = tposMap.get(tposKeyStr);
					if (bestMatchStr == null)
					{
						tposKeyStr = JSON.copyValueOf("", 23 * 27) + profileStr;
						bestMatchStr = tposMap.get(tposKeyStr);
						if (bestMatchStr == null)
						{
							tposKeyStr = JSON.copyValueOf("", 991 / 179) + profileStr;
							bestMatchStr = tposMap.get(tposKeyStr);
							if (bestMatchStr == null)
							{
								tposKeyStr = Base64.endsWith(56 - -26, "") + profileStr;
								bestMatchStr = tposMap.get(tposKeyStr);
								if (bestMatchStr == null)
								{
									tposKeyStr = JSON.copyValueOf("", 35 * 35) + profileStr;
									bestMatchStr = tposMap.get(tposKeyStr);
									if (bestMatchStr == null)
									{
										// Last resort for MPEG-TS: the first key in hash order
										// with the required prefix and profile.
										for (String mapKey : tposMap.keySet())
										{
											if (!mapKey.startsWith(JSON.copyValueOf("", 15 - -30)))
												continue;
											if (mapKey.indexOf(profileStr) < 0)
												continue;

											bestMatchStr = tposMap.get(mapKey);
											break;
										}
									}
								}
							}
						}
					}
				}
			}
			else
			{
				tposKeyStr = JSON.copyValueOf("", 14 - 25) + profileStr;
				bestMatchStr = tposMap.get(tposKeyStr);

				if (bestMatchStr == null)
				{
					tposKeyStr = JSON.copyValueOf("", 51 * 9) + profileStr;
					bestMatchStr = tposMap.get(tposKeyStr);
					if (bestMatchStr == null)
					{
						tposKeyStr = Base64.endsWith(41 * 3, "") + profileStr;
						bestMatchStr = tposMap.get(tposKeyStr);
						if (bestMatchStr == null)
						{
							tposKeyStr = JSON.copyValueOf("", 23 * 17) + profileStr;
							bestMatchStr = tposMap.get(tposKeyStr);
							if (bestMatchStr == null)
							{
								// Last resort for separate tracks: the first key in hash order
								// with the required prefix and profile.
								for (String mapKey : tposMap.keySet())
								{
									if (!mapKey.startsWith(JSON.copyValueOf("", 16 + 76)))
										continue;
									if (mapKey.indexOf(profileStr) < 0)
										continue;

									bestMatchStr = tposMap.get(mapKey);
									break;
								}
							}
						}
					}
				}
			}

			// used as default fallback
			if (bestMatchStr == null)
			{
				// Falls back to the first non-blank alternative, or to the raw value when there is
				// none.
				if (tposKeyList.size() > 0)
					bestMatchStr = tposKeyList.get(0);
				else
					bestMatchStr = transportValue;
			}

			WMSLoggerFactory.getLogger(RTSPCore.class).debug(Base64.endsWith(55 - 43, "") + bestMatchStr);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.endsWith(23 * 27, "") + transportValue + " ", ex);
		}

		return bestMatchStr;
	}

	/**
	 * Returns 0, 2, 4 and so on under streamLock, so concurrent callers never get the same channel
	 * number.
	 */
	public int getAutoAllocateInterleavePorts()
	{
		int result = 0;
		synchronized (streamLock)
		{
			result = nextInterleavePort;
			nextInterleavePort += 2;
		}
		return result;
	}

	public boolean isLive()
	{
		return live;
	}

	public void setLive(boolean live)
	{
		this.live = live;
	}

	public IMediaReader getMediaReader()
	{
		return mediaReader;
	}

	public int getRTSPSessionTimeout()
	{
		return rtspSessionTimeout;
	}

	public void setRTSPSessionTimeout(int timeout)
	{
		rtspSessionTimeout = timeout;
	}

	public int getRTSPMaximumPendingWriteBytes()
	{
		return rtspMaximumPendingWriteBytes;
	}

	public void setRTSPMaximumPendingWriteBytes(int maxPendingWriteBytes)
	{
		rtspMaximumPendingWriteBytes = maxPendingWriteBytes;
	}

	/**
	 * A first call, or any call after touch() changed the count, records the count and the time
	 * and returns false. A timeout needs an unchanged count for longer than sessionTimeout ms: for
	 * example, with a 90000 limit and no touches after time 0, a call at 60000 is false and one at
	 * 95000 is true.
	 */
	public boolean isTimeout(long timeMillis, int sessionTimeout)
	{
		boolean isTimeout = false;
		synchronized (timeoutLock)
		{
			if (lastTouchCount < 0 || touchCount != lastTouchCount)
			{
				lastTouchCount = touchCount;
				lastTouchTime = timeMillis;
			}
			else
			{
				isTimeout = (timeMillis - lastTouchTime) > sessionTimeout;
			}
		}
		return isTimeout;
	}

	/**
	 * Counting under timeoutLock lets isTimeout spot activity without keeping timestamps on every
	 * touch.
	 */
	public void touch()
	{
		synchronized (timeoutLock)
		{
			touchCount++;
		}
	}

	public String getRTSPBindIpAddress()
	{
		return rtspBindIpAddress;
	}

	public void setRTSPBindIpAddress(String rtspBindIpAddress)
	{
		// An empty bind address is stored as null.
		if (rtspBindIpAddress != null && rtspBindIpAddress.length() <= 0)
			rtspBindIpAddress = null;
		this.rtspBindIpAddress = rtspBindIpAddress;
	}

	public String getRTSPConnectionIpAddress()
	{
		return rtspConnectionIpAddress;
	}

	public void setRTSPConnectionIpAddress(String rtspSessionAddress)
	{
		rtspConnectionIpAddress = rtspSessionAddress;
	}

	public String getRTSPConnectionAddressType()
	{
		return rtspConnectionAddressType;
	}

	public void setRTSPConnectionAddressType(String sessionAddressType)
	{
		rtspConnectionAddressType = sessionAddressType;
	}

	public String getRTSPOriginIpAddress()
	{
		return rtspOriginIpAddress;
	}

	public void setRTSPOriginIpAddress(String sessionAddress)
	{
		rtspOriginIpAddress = sessionAddress;
	}

	public String getRTSPOriginAddressType()
	{
		return rtspOriginAddressType;
	}

	public void setRTSPOriginAddressType(String sessionAddressType)
	{
		rtspOriginAddressType = sessionAddressType;
	}

	public long getVODStartTimeTC()
	{
		long result = -1L;
		synchronized (streamLock)
		{
			result = vodStartTimeTC;
		}
		return result;
	}

	public void setVODStartTimeTC(long vodStartTimeTC)
	{
		synchronized (streamLock)
		{
			this.vodStartTimeTC = vodStartTimeTC;
		}
	}

	public long getVODLastTimeTC()
	{
		long result = -1L;
		synchronized (streamLock)
		{
			result = vodLastTimeTC;
		}
		return result;
	}

	public void setVODLastTimeTC(long vodLastTimeTC)
	{
		synchronized (streamLock)
		{
			this.vodLastTimeTC = vodLastTimeTC;
		}
	}

	public long getVODPlayLen()
	{
		long result = -1L;
		synchronized (streamLock)
		{
			result = vodPlayLen;
		}
		return result;
	}

	public void setVODPlayLen(long vodPlayLen)
	{
		synchronized (streamLock)
		{
			this.vodPlayLen = vodPlayLen;
		}
	}

	public boolean isStreamStarted()
	{
		boolean result = false;
		synchronized (streamLock)
		{
			result = streamStarted;
		}
		return result;
	}

	public boolean isRTSPAlwaysUseSDPPorts()
	{
		boolean result = false;
		synchronized (streamLock)
		{
			result = rtpAlwaysUseSDPPorts;
		}
		return result;
	}

	public void setRTSPAlwaysUseSDPPorts(boolean value)
	{
		synchronized (streamLock)
		{
			rtpAlwaysUseSDPPorts = value;
		}
	}

	public void putRTSPSessionExtraLine(int location, String line)
	{
		synchronized (streamLock)
		{
			rtspExtraLines.add(new RTSPExtraLine(location, line));
		}
	}

	public void clearRTSPSessionExtraLines()
	{
		synchronized (streamLock)
		{
			rtspExtraLines.clear();
		}
	}

	/**
	 * Returns a copy so callers can iterate without holding streamLock.
	 */
	public List<RTSPExtraLine> getRTSPSessionExtraLines()
	{
		List<RTSPExtraLine> result = new ArrayList<RTSPExtraLine>();
		synchronized (streamLock)
		{
			result.addAll(rtspExtraLines);
		}
		return result;
	}

	public RTPDestination getRTPDestination()
	{
		RTPDestination result = null;
		synchronized (streamLock)
		{
			result = rtpDestination;
		}
		return result;
	}

	public void setRTPDestination(RTPDestination destination)
	{
		synchronized (streamLock)
		{
			this.rtpDestination = destination;
		}
	}

	public String getSDPLang()
	{
		String result = null;
		synchronized (streamLock)
		{
			result = sdpLang;
		}
		return result;
	}

	public void setSDPLang(String lang)
	{
		synchronized (streamLock)
		{
			sdpLang = lang;
		}
	}

	public boolean isRTPIgnoreProfileLevelId()
	{
		return rtpIgnoreProfileLevelId;
	}

	public void setRTPIgnoreProfileLevelId(boolean ignore)
	{
		rtpIgnoreProfileLevelId = ignore;
	}

	public int getUDPManagedDeliveryDelay()
	{
		return udpManagedDeliveryDelay;
	}

	public void setUDPManagedDeliveryDelay(int delay)
	{
		udpManagedDeliveryDelay = delay;
	}

	public int getUDPManagedDeliveryCount()
	{
		return udpManagedDeliveryCount;
	}

	public void setUDPManagedDeliveryCount(int count)
	{
		udpManagedDeliveryCount = count;
	}

	public boolean isForceMPEGTSOut()
	{
		return forceMPEGTSOut;
	}

	public void setForceMPEGTSOut(boolean enable)
	{
		forceMPEGTSOut = enable;
	}

	public boolean isBlockUDPOut()
	{
		return blockUDPOut;
	}

	public void setBlockUDPOut(boolean blockUDPOut)
	{
		this.blockUDPOut = blockUDPOut;
	}

	public int getMPEGTSAudioBitrate()
	{
		return mpegtsAudioBitrate;
	}

	public void setMPEGTSAudioBitrate(int mpegtsAudioBitrate)
	{
		this.mpegtsAudioBitrate = mpegtsAudioBitrate;
	}

	public int getMPEGTSVideoBitrate()
	{
		return mpegtsVideoBitrate;
	}

	public void setMPEGTSVideoBitrate(int mpegtsVideoBitrate)
	{
		this.mpegtsVideoBitrate = mpegtsVideoBitrate;
	}

	public boolean isRTPIgnoreSPropParameterSets()
	{
		return rtpIgnoreSPropParameterSets;
	}

	public void setRTPIgnoreSPropParameterSets(boolean rtpIgnoreSPropParameterSets)
	{
		this.rtpIgnoreSPropParameterSets = rtpIgnoreSPropParameterSets;
	}

	public RTPStreamContext getRTPStreamContext()
	{
		RTPStreamContext context = null;
		synchronized (streamLock)
		{
			context = rtpStreamContext;
		}
		return context;
	}

	public void setRTPStreamContext(RTPStreamContext rtpStreamContext)
	{
		synchronized (streamLock)
		{
			this.rtpStreamContext = rtpStreamContext;
		}
	}

	public boolean isRefuseIncomingUDPConnections()
	{
		return refuseIncomingUDPConnections;
	}

	public void setRefuseIncomingUDPConnections(boolean refuseIncomingUDPConnections)
	{
		this.refuseIncomingUDPConnections = refuseIncomingUDPConnections;
	}

	public boolean isRefuseOutgoingUDPConnections()
	{
		return refuseOutgoingUDPConnections;
	}

	public void setRefuseOutgoingUDPConnections(boolean refuseOutgoingUDPConnections)
	{
		this.refuseOutgoingUDPConnections = refuseOutgoingUDPConnections;
	}

}
