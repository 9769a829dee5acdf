/*
 * Represents one media track of an RTP or RTSP stream, from transport negotiation to packet flow.
 * announce and setup resolve a de-packetizer for publishing streams and work out the ports,
 * interleave channels or destination for each track. bind then opens RTPPort objects, which
 * deliver packets to the two inner handlers, and those handlers pass each packet to the
 * de-packetizer. Codec configuration is rebuilt from the track-info map by
 * extractCodecConfigFromTrackInfo or is set directly, and video sizes are parsed from it lazily.
 * Most state is guarded by the owning RTPStream's lock, so setStream must be called before those
 * accessors.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigParts;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPTrack
{
	public static final String STREAMINFO_SAMPLETYPE = "sample-type";
	public static final String STREAMINFO_TIMESCALE = "timescale";
	public static final String STREAMINFO_CHANNELCOUNT = "channel-count";
	public static final String STREAMINFO_PARAMETERSETS = "sprop-parameter-sets";
	public static final String STREAMINFO_PARAMETERSETS_VPS = "sprop-vps";
	public static final String STREAMINFO_PARAMETERSETS_SPS = "sprop-sps";
	public static final String STREAMINFO_PARAMETERSETS_PPS = "sprop-pps";
	public static final String STREAMINFO_CLIPRECT = "cliprect";
	public static final String STREAMINFO_CONFIG = "config";
	public static final String STREAMINFO_CONFIGURATION = "configuration";
	public static final String STREAMINFO_PROFILELEVELID = "profile-level-id";
	public static final String STREAMINFO_SESSIONCONNECTIONDATA = "connectiondata";
	public static final String STREAMINFO_AUXILIARYDATASIZELENGTH = "auxiliarydatasizelength";
	public static final String STREAMINFO_CONSTANTSIZE = "constantsize";
	public static final String STREAMINFO_CONSTANTDURATION = "constantduration";
	public static final String STREAMINFO_MAXDISPLACEMENT = "maxdisplacement";
	public static final String STREAMINFO_DEINTERLEAVEBUFFERSIZE = "de-interleavebuffersize";
	public static final String STREAMINFO_SIZELENGTH = "sizelength";
	public static final String STREAMINFO_INDEXLENGTH = "indexlength";
	public static final String STREAMINFO_INDEXDELTALENGTH = "indexdeltalength";
	public static final String STREAMINFO_CTSDELTALENGTH = "ctsdeltalength";
	public static final String STREAMINFO_DTSDELTALENGTH = "dtsdeltalength";
	public static final String STREAMINFO_RANDOMACCESSINDICATION = "randomaccessindication";
	public static final String STREAMINFO_STREAMSTATEINDICATION = "streamstateindication";

	/**
	 * Default for m_samplesPerFrame; setSamplesPerFrame can override it for each track.
	 */
	public static final int SAMPLES_PERFRAME = 1024;

	/**
	 * Payload-type numbers: 14 is the static payload type that the RTP audio/video profile assigns
	 * to MPEG audio, and 96 and 97 lie in the dynamic range (96–127), which is bound to a codec
	 * per session.
	 */
	public static final int RTPMAPTYPE_MP3 = 14;
	public static final int RTPMAPTYPE_H264 = 96;
	public static final int RTPMAPTYPE_AAC = 97;
	
	/**
	 * Receives RTP packets from an RTPPort or, when interleaved, from the RTSP session, and feeds
	 * them to the enclosing track's de-packetizer. Because this is a non-static inner class,
	 * m_dePacketizer is read from the enclosing track on every call, so a de-packetizer that setup
	 * creates later is used without registering the handler again.
	 */
	class HandleRTPMessage implements IRTPMessageHandler
	{
		private RTPTrack m_track = null;
		
		public HandleRTPMessage(RTPTrack track)
		{
			m_track = track;
		}

		@Override
		public void handleMessage(SocketAddress sockAddress, byte[] byteBuffer, int offset, int length)
		{
			// m_track is the enclosing track, since both handlers are built with this; the track's
			// stream must already be set.
			RTPStream rtpStream = m_track.getRTPStream();
			
			Object streamLock = rtpStream.getStreamLock();
			// De-packetizing runs under the stream lock, so it cannot overlap with setup or
			// shutdown replacing m_dePacketizer; touch() runs for every packet, even before a
			// de-packetizer exists.
			synchronized (streamLock)
			{
				rtpStream.touch();
				
				// Packets that arrive before setup has created a de-packetizer, or after shutdown
				// has cleared it, are dropped here but still counted below.
				if (m_dePacketizer != null)
					m_dePacketizer.handleRTPPacket(sockAddress, m_track, byteBuffer, offset, length);
			}
			
			// Counters are updated outside the lock, and length is counted as received even when
			// the packet was dropped.
			rtpStream.getSession().getIOPerformanceCounter().incrementMessagesIn(length, 1L);

			IMediaStream stream = rtpStream.getStream();
			if (stream != null)
			{
				stream.getMediaIOPerformance().incrementMessagesIn(length, 1L);

				// The cast requires the media stream to be a MediaStream; when it sends direct
				// messages, they are flushed under the stream lock right after each packet.
				if (((MediaStream) stream).isSendDirectMessages())
				{
					synchronized (streamLock)
					{
						((MediaStream) stream).processSendDirectMessages();
					}
				}
			}
		}
	}
	
	/**
	 * Same flow as HandleRTPMessage, but control packets go to handleRTCPPacket instead.
	 */
	class HandleRTCPMessage implements IRTPMessageHandler
	{
		RTPTrack m_track = null;

		public HandleRTCPMessage(RTPTrack track)
		{
			m_track = track;
		}

		@Override
		public void handleMessage(SocketAddress sockAddress, byte[] byteBuffer, int offset, int length)
		{
			RTPStream rtpStream = m_track.getRTPStream();
			
			Object streamLock = rtpStream.getStreamLock();
			synchronized (streamLock)
			{
				rtpStream.touch();
				
				if (m_dePacketizer != null)
					m_dePacketizer.handleRTCPPacket(sockAddress, m_track, byteBuffer, offset, length);
			}
			
			rtpStream.getSession().getIOPerformanceCounter().incrementMessagesIn(length, 1L);

			IMediaStream stream = rtpStream.getStream();
			if (stream != null)
			{
				stream.getMediaIOPerformance().incrementMessagesIn(length, 1L);

				if (((MediaStream) stream).isSendDirectMessages())
				{
					synchronized (streamLock)
					{
						((MediaStream) stream).processSendDirectMessages();
					}
				}
			}
		}
	}

	/**
	 * The only constructor always replaces this initial value with its id argument.
	 */
	private String m_trackId = Base64.endsWith(35 - 7, "");
	private RTPStream m_rtpStream = null;
    /**
     * Track-info attributes keyed by name; every read and write of this map takes the stream lock.
     */
    private Map<String, String> m_trackInfo = new HashMap<String, String>();
	/**
	 * 0 marks a stream track, 8 an audio track and 9 a video track, as tested by isStreamTrack,
	 * isAudio and isVideo.
	 */
	private int m_trackType = 0;
	/**
	 * Sizes are filled from the codec config by updateVideoDimensions or by the setters; 0 means
	 * unknown and makes the getters try a parse.
	 */
	private int m_frameWidth = 0;
	private int m_frameHeight = 0;
	private int m_displayWidth = 0;
	private int m_displayHeight = 0;
	private HandleRTPMessage m_rtpMessageHandler = new HandleRTPMessage(this);
	private HandleRTCPMessage m_rtcpMessageHandler = new HandleRTCPMessage(this);
    /**
     * Created in setup for publishing streams and cleared in shutdown; its name comes from
     * announce or from setRTPDePacketizerName.
     */
    private IRTPDePacketizer m_dePacketizer = null;
    private String m_dePacketizerName = null;
    private int m_timescale = 0;
    private int m_channelCount = 1;
    private String m_sampleType = "";
    private String m_announceData = "";
    /**
     * When true, media travels on the RTSP connection, using the channel numbers held in
     * m_rtpOutPortNum and m_rtcpOutPortNum instead of UDP ports.
     */
    private boolean m_interleaved = false;
    /**
     * Set when setup picked the interleave channels itself, which changes how getTransportStr
     * reports them.
     */
    private boolean m_interleaveAutoAllocated = false;
    /**
     * Codec configuration record; m_vps, m_sps, m_spsMulti and m_pps hold parameter sets taken
     * from it or from track info.
     */
    private byte[] m_codecConfig = null;
    private byte[] m_vps = null;
    private byte[] m_sps = null;
    private List<byte[]> m_spsMulti = null;
    private List<byte[]> m_pps = null;
    private int m_samplesPerFrame = SAMPLES_PERFRAME;
    /**
     * Defaults to true; setup recomputes it for RTSP publishing.
     */
    private boolean m_waitForFirstEnd = true;
    private String m_host = null;
    private String m_outHost = null;
    /**
     * Taken from the shared SSRC generator in the constructor, and reported in transport replies
     * when the stream mode is 1.
     */
    private long m_ssrc = 0;
	private int m_maxPacketSize = 1438;
	private int m_rtpMapType = -1;
	private int m_mMapType = -1;
	private int m_bitrate = -1;
	/**
	 * True means the next interleaved write failure is logged. It is cleared after one failure and
	 * set again by bind(), so a broken connection logs only once per binding.
	 */
	private boolean m_rtpWriteErrorLogged = true;
	private boolean m_rtcpWriteErrorLogged = true;
	private RTPPort m_rtpPort = null;
	private RTPPort m_rtcpPort = null;
    /**
     * Out numbers are the peer's ports or, when interleaved, the channel ids; in numbers are local
     * UDP ports, where -1 means none allocated.
     */
    private int m_rtpOutPortNum = -1;
    private int m_rtcpOutPortNum = -1;
    private int m_rtpInPortNum = -1;
    private int m_rtcpInPortNum = -1;
	/**
	 * Default multicast TTL for both ports, replaced by a TTL from connection data or from the
	 * transport request.
	 */
	private int m_rtpTTL = 63;
    private int m_rtcpTTL = 63;
    private int m_rtpAddressCount = 1;
    private int m_rtcpAddressCount = 1;
    private boolean m_rtcp = true;
    private IRTPPacketizer m_rtpPacketizer = null;
    /**
     * Passed to the packetizer's setRTPWrapped in bind; setup may change it for MPEG-TS output,
     * based on the transport prefix.
     */
    private boolean m_rtpWrapped = true;
    /**
     * Set by setup when the stream's RTPDestination is used; bind then opens no ports, and
     * getTransportStr reports the destination.
     */
    private boolean m_usesRtpDestination = false;
    private String m_rtspSetupURL = null;
	private InetSocketAddress m_rtpOutAddress = null;
	private InetSocketAddress m_rtcpOutAddress = null;
	/**
	 * Cleared after the first validation in getProfileLevelIdBytes, so its warnings are logged at
	 * most once per track.
	 */
	private boolean m_profileLevelIdChecked = true;
	
	private long m_rtpInfoSeq = -1;
	private long m_rtpInfoNTPTime = -1;
	
    /**
     * The stream is still null after construction, so setStream must be called before any accessor
     * that takes the stream lock.
     */
    public RTPTrack(String id)
	{
    	m_trackId = id;
    	m_ssrc = RTPSSRCGeneratorSingleton.getInstance().getNextSSRC();
	}
	
	public String getTrackId()
	{
		return m_trackId;
	}
	
	public void setTrackId(String m_trackId)
	{
		this.m_trackId = m_trackId;
	}

	public RTPStream getStream()
	{
		return m_rtpStream;
	}

	public void setStream(RTPStream rtpStream)
	{
		this.m_rtpStream = rtpStream;
	}

	/**
	 * A value set on the track wins; null falls back to the stream's value, which needs the stream
	 * set. getHost works the same way.
	 */
	public String getOutHost()
	{
		return m_outHost == null ? m_rtpStream.getOutHost() : m_outHost;
	}

	public void setOutHost(String outHost)
	{
		this.m_outHost = outHost;
	}

	public String getHost()
	{
		return m_host == null ? m_rtpStream.getHost() : m_host;
	}

	public void setHost(String host)
	{
		this.m_host = host;
	}

	/**
	 * Track-type reads and writes take the stream lock, so they stay consistent with setTrackType
	 * called from another thread.
	 */
	public boolean isStreamTrack()
	{
		boolean result = false;
		
		Object streamLock = m_rtpStream.getStreamLock();
		synchronized (streamLock)
		{
			result = (m_trackType == 0);
		}
		
		return result;
	}

	public boolean isAudio()
	{
		boolean result = false;
		
		Object streamLock = m_rtpStream.getStreamLock();
		synchronized (streamLock)
		{
			result = (m_trackType == 8);
		}
		
		return result;
	}
	
	public boolean isVideo()
	{
		boolean result = false;
		
		Object streamLock = m_rtpStream.getStreamLock();
		synchronized (streamLock)
		{
			result = (m_trackType == 9);
		}
		
		return result;
	}
	
	public int getTrackType()
	{
		int result = 0;
		
		Object streamLock = m_rtpStream.getStreamLock();
		synchronized (streamLock)
		{
			result = m_trackType;
		}
		
		return result;
	}
	
	public void setTrackType(int trackType)
	{
		Object streamLock = m_rtpStream.getStreamLock();
		synchronized (streamLock)
		{
			this.m_trackType = trackType;
		}
	}
	
	// Track Info
	
	public List<String> getTrackInfoKeys()
	{
		// The keys are copied under the lock, so the caller can iterate over them without holding
		// it while other threads add entries.
		List<String> keys = new ArrayList<String>();
		
		Object streamLock = m_rtpStream.getStreamLock();
		synchronized (streamLock)
		{
			keys.addAll(m_trackInfo.keySet());
		}
		
		return keys;
	}
	
	/**
	 * A repeated key replaces the earlier value.
	 */
	public void addTrackInfo(String infoLine, String decodedInfoLine)
	{
		Object streamLock = m_rtpStream.getStreamLock();
		synchronized (streamLock)
		{
			m_trackInfo.put(infoLine, decodedInfoLine);
		}
	}
	
	/**
	 * Returns null for a key that was never added.
	 */
	public String getTrackInfo(String infoId)
	{
		String infoValue = null;
		
		Object streamLock = m_rtpStream.getStreamLock();
		synchronized (streamLock)
		{
			infoValue = m_trackInfo.get(infoId);
		}
		
		return infoValue;
	}
	
	// Dimension/config

	public int getVideoCodecId()
	{
		// -1 while no media stream is attached. setCodecConfig uses this value to pick the H.265
		// or H.264 parser, so the publish codec id should be set first.
		int videoCodecId = -1;
		IMediaStream stream = m_rtpStream.getStream();
		if (stream != null)
			videoCodecId = stream.getPublishVideoCodecId();
		return videoCodecId;
	}
	
	public int getAudioCodecId()
	{
		int audioCodecId = -1;
		IMediaStream stream = m_rtpStream.getStream();
		if (stream != null)
			audioCodecId = stream.getPublishAudioCodecId();
		return audioCodecId;
	}

	/**
	 * Does nothing for non-video tracks, when there is no config, or when the parser returns null,
	 * leaving the sizes at 0. It takes the stream lock again when called from the getters, which
	 * works because Java monitors are reentrant.
	 */
	private final void updateVideoDimensions()
	{
		if (isVideo())
		{
			if (m_codecConfig != null)
			{
				ICodecConfigInfoVideo videoConfig = CodecConfigInfoUtils.parseCodecConfigInfoVideo(getVideoCodecId(), m_codecConfig);
				if (videoConfig != null)
				{
					Object streamLock = m_rtpStream.getStreamLock();
					synchronized (streamLock)
					{
						m_frameWidth = videoConfig.getFrameWidth();
						m_frameHeight = videoConfig.getFrameHeight();

						m_displayWidth = videoConfig.getDisplayWidth();
						m_displayHeight = videoConfig.getDisplayHeight();
					}
				}
			}
		}
	}	

	/**
	 * Parses only while the display width is unset, then falls back to the frame width: display 0
	 * with frame 1280 returns 1280.
	 */
	public int getDisplayWidth()
	{
		int width = 0;

		Object streamLock = m_rtpStream.getStreamLock();
		synchronized (streamLock)
		{
			if (m_displayWidth<=0)
				updateVideoDimensions();
			
			width = m_displayWidth > 0 ? m_displayWidth : m_frameWidth;
		}
		
		return width;
	}
	
	/**
	 * Returns 0 when the width still cannot be derived.
	 */
	public int getFrameWidth()
	{
		int width = 0;
		
		Object streamLock = m_rtpStream.getStreamLock();
		synchronized (streamLock)
		{
			if (m_frameWidth<=0)
				updateVideoDimensions();
		
			width = m_frameWidth;
		}
		
		return width;
	}
	
	public void setFrameWidth(int width)
	{
		Object streamLock = m_rtpStream.getStreamLock();
		synchronized (streamLock)
		{
			this.m_frameWidth = width;
		}
	}
	
	public void setDisplayWidth(int width)
	{
		Object streamLock = m_rtpStream.getStreamLock();
		synchronized (streamLock)
		{
			this.m_displayWidth = width;
		}
	}
	
	public int getDisplayHeight()
	{
		int height = 0;
		
		Object streamLock = m_rtpStream.getStreamLock();
		synchronized (streamLock)
		{
			if (m_displayHeight<=0)
				updateVideoDimensions();
		
			height = m_displayHeight > 0 ? m_displayHeight : m_frameHeight;
		}
		
		return height;
	}
	
	public int getFrameHeight()
	{
		int height = 0;
		
		Object streamLock = m_rtpStream.getStreamLock();
		synchronized (streamLock)
		{
			if (m_frameHeight<=0)
				updateVideoDimensions();

			height = m_frameHeight;
		}
		
		return height;
	}
	
	public void setDisplayHeight(int height)
	{
		Object streamLock = m_rtpStream.getStreamLock();
		synchronized (streamLock)
		{
			this.m_displayHeight = height;
		}
	}
	
	public void setFrameHeight(int height)
	{
		Object streamLock = m_rtpStream.getStreamLock();
		synchronized (streamLock)
		{
			this.m_frameHeight = height;
		}
	}
	
	/**
	 * Only tests presence, so an empty array counts as config.
	 */
	public boolean isCodecConfig()
	{
		boolean result = false;
		
		Object streamLock = m_rtpStream.getStreamLock();
		synchronized (streamLock)
		{
			result = (m_codecConfig != null);
		}
		
		return result;
	}
	
	/**
	 * The parameter-set getters return the stored arrays and lists themselves, not copies.
	 */
	public byte[] getVPS()
	{
		byte[] result = null;
		
		Object streamLock = m_rtpStream.getStreamLock();
		synchronized (streamLock)
		{
			result = m_vps;
		}
		
		return result;
	}

	public byte[] getSPS()
	{
		byte[] result = null;
		
		Object streamLock = m_rtpStream.getStreamLock();
		synchronized (streamLock)
		{
			result = m_sps;
		}
		
		return result;
	}
	
	public List<byte[]> getSPSMulti()
	{
		List<byte[]> result = null;
		
		Object streamLock = m_rtpStream.getStreamLock();
		synchronized (streamLock)
		{
			result = m_spsMulti;
		}
		
		return result;
	}

	public List<byte[]> getPPS()
	{
		List<byte[]> result = null;
		
		Object streamLock = m_rtpStream.getStreamLock();
		synchronized (streamLock)
		{
			result = m_pps;
		}
		
		return result;
	}
	
	public byte[] getCodecConfig()
	{
		byte[] result = null;
		
		Object streamLock = m_rtpStream.getStreamLock();
		synchronized (streamLock)
		{
			result = m_codecConfig;
		}
		
		return result;
	}
	
	/**
	 * Replaces the config and rebuilds m_sps and m_pps from it; m_vps and m_spsMulti are left
	 * unchanged.
	 */
	public void setCodecConfig(byte[] codecConfig)
	{
		Object streamLock = m_rtpStream.getStreamLock();
		synchronized (streamLock)
		{
			this.m_codecConfig = codecConfig;
			
			// Cleared first, so a null config or a failed parse leaves no stale parameter sets
			// behind.
			m_pps = null;
			m_sps = null;
			
			if (m_codecConfig != null)
			{
				H264CodecConfigParts configParts = null;
				int videoCodecId = getVideoCodecId();
				// 12 is the H.265 video codec id
				if (videoCodecId == 12)
				{
					// For H.265, configParts stays null, so the H.264 branch below cannot
					// overwrite the sets taken from the HVCC record.
					H265CodecConfigParts configParts265 = H265Utils.breakApartHVCC(m_codecConfig, 0, m_codecConfig.length);
					if (configParts265 != null)
					{
						m_pps = configParts265.ppss;
						m_sps = configParts265.sps;
					}
				}
				else
					configParts = H264Utils.breakApartAVCC(m_codecConfig, 0, m_codecConfig.length);
				// Non-null only after an AVCC parse.
				if (configParts != null)
				{
					m_pps = configParts.ppss;
					m_sps = configParts.sps;
				}
			}
		}
	}
	
	/**
	 * Decodes a hex-encoded track-info entry; returns null when the entry is absent.
	 */
	public byte[] getConfigBytes()
	{
		byte[] configBytes = null;
		String configBytesStr = getTrackInfo(Base64.endsWith(53 - 26, ""));
		if (configBytesStr != null)
			configBytes = BufferUtils.decodeHexString(configBytesStr);
		return configBytes;
	}
	
	/**
	 * Returns the hex-decoded profile-level-id from track info. It returns null when the entry is
	 * absent, when the stream says to ignore it, or when it fails to decode.
	 */
	public byte[] getProfileLevelIdBytes()
	{
		byte[] profileLevelIdBytes = null;
		String profileLevelId = getTrackInfo(Base64.endsWith(61 * 21, ""));
		boolean rtpIgnoreProfileLevelId = false;
		
		RTPStream stream = getStream();
		if (stream != null)
			rtpIgnoreProfileLevelId = stream.isRTPIgnoreProfileLevelId();

		// The stream's ignore flag suppresses the value entirely, so formatH264CodecConfig then
		// receives null.
		if (!rtpIgnoreProfileLevelId && profileLevelId != null)
		{
			try
			{
				profileLevelId = profileLevelId.replace("", "");
				profileLevelId = profileLevelId.replace("", "");
				profileLevelIdBytes = BufferUtils.decodeHexString(profileLevelId);
			}
			catch (Exception e)
			{
				profileLevelIdBytes = null;
			}

			// Validation runs once per track, and the decoded bytes are returned whether or not
			// they pass.
			if (profileLevelIdBytes != null && m_profileLevelIdChecked)
			{
				m_profileLevelIdChecked = false;

				// Three bytes are read as the profile in the first byte and the level in the
				// third. For example, hex 42E01F gives profileType 0x42 = 66 and levelType 0x1F =
				// 31. Any other length only logs a warning with the hex.
				if (profileLevelIdBytes.length == 3)
				{
					int profileType = profileLevelIdBytes[0] & 0xff;
					int levelType = profileLevelIdBytes[2] & 0xff;

					boolean isValidProfileType = H264Utils.isValidProfile(profileType);
					boolean isValidLevelType = H264Utils.isValidLevel(levelType);

					if (!isValidProfileType)
						WMSLoggerFactory.getLogger(RTPTrack.class).warn(JSON.copyValueOf("", 15 - -12) + profileType + JSON.copyValueOf("", -42 -32) + BufferUtils.encodeHexString(profileLevelIdBytes));

					if (!isValidLevelType)
						WMSLoggerFactory.getLogger(RTPTrack.class).warn(JSON.copyValueOf("", -22 +76) + levelType + JSON.copyValueOf("", 14 -53) + BufferUtils.encodeHexString(profileLevelIdBytes));
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPTrack.class).warn(JSON.copyValueOf("", 3 +24) + BufferUtils.encodeHexString(profileLevelIdBytes));
				}
			}
		}
			
		return profileLevelIdBytes;
	}
	
	/**
	 * Builds codec config, parameter sets, host, TTL and address count from the track-info map.
	 * For video, an H.264 parameter-set list is parsed first, then three separate H.265 entries;
	 * when all the H.265 parts decode, their HVCC record and sets replace the H.264 result. For
	 * audio, a Base64 config is tried first, then a hex configuration entry, and the latter wins.
	 */
	public void extractCodecConfigFromTrackInfo()
	{
		byte[] codecConfig = null;
		
		byte[] vps = null;
		byte[] sps = null;
		List<byte[]> spsMulti = null;
		List<byte[]> ppss = null;
		
		if (isVideo())
		{
			if (codecConfig == null)
			{
				String sprop = getTrackInfo(Base64.endsWith(1489 / 216, ""));

				boolean rtpIgnoreSPropParameterSets = false;
				RTPStream stream = getStream();
				if (stream != null)
					rtpIgnoreSPropParameterSets = stream.isRTPIgnoreSPropParameterSets();

				// When the stream says to ignore this attribute, the H.264 path is skipped, but
				// the H.265 entries below are still read.
				if (rtpIgnoreSPropParameterSets)
				{
					sprop = null;
				}
				if (sprop != null)
				{
					int ppssAdded = 0;
					String[] spropArr = sprop.split(JSON.copyValueOf("", 924 / 202));
					for (int i = 0; i < spropArr.length; i++)
					{
						if (spropArr[i].trim().length() > 0)
						{
							byte[] b = Base64.decode(spropArr[i].trim());
							if (b != null)
							{
								// The low five bits of the first byte are the H.264 NAL unit type:
								// type 7 is kept as an SPS and type 8 as a PPS, and other types
								// are ignored. With several SPS entries, sps ends up as the last
								// one, while spsMulti keeps them all in order.
								int type = b[0] & 31;
								if (type == 7)
								{
									sps = b;
									if (spsMulti == null)
										spsMulti = new ArrayList<byte[]>();
									spsMulti.add(b);
								}
								else if (type == 8)
								{
									if (ppss == null)
										ppss = new ArrayList<byte[]>();
									ppss.add(b);
									ppssAdded++;
								}
							}
						}
					}
					
					// Needs an SPS and at least one PPS; a formatting exception is logged and
					// leaves codecConfig null.
					if (sps != null && ppssAdded>0)
					{
						try
						{
							codecConfig = RTPUtils.formatH264CodecConfig(sps, ppss, getProfileLevelIdBytes());
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.endsWith(-73 +80, ""), e);
						} 
					}
					else
					{
						// Each missing piece gets its own warning.
						if (sps == null)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(JSON.copyValueOf("", 100 +80) );
						if (ppss == null)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.endsWith(1107 / 227, "") );
						else if (ppss.size() == 0)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.endsWith(14 +3, "") );
					}
				}
				
				String vpsStr = getTrackInfo(JSON.copyValueOf("", 721 / 137));
				String spsStr = getTrackInfo(JSON.copyValueOf("", 258 /71));
				String ppsStr = getTrackInfo(Base64.endsWith(27 * 49, ""));
				// All three H.265 entries must be present before any of them is decoded.
				if (vpsStr !=null && spsStr != null && ppsStr != null )
				{
					RTPPacketCodecConfigInfo configInfo = new RTPPacketCodecConfigInfo();
					configInfo.vps = Base64.decode(vpsStr);
					
					if (spsStr != null)
					{
						int pspsAdded = 0;
						String[] spsArr = spsStr.split(Base64.endsWith(33 -28, ""));
						for (int i = 0; i < spsArr.length; i++)
						{
							if (spsArr[i].trim().length() > 0)
							{
								byte[] b = Base64.decode(spsArr[i].trim());
								if (b != null)
								{
									// The first decoded SPS becomes configInfo.sps, and every SPS,
									// the first included, goes into psps.
									if (configInfo.psps == null)
									{
										configInfo.psps = new ArrayList<byte[]>();
										configInfo.sps = b;
									}
									configInfo.psps.add(b);
									pspsAdded++;
								}
							}
						}
					}
					
					if (ppsStr != null)
					{
						int ppssAdded = 0;
						String[] ppsArr = ppsStr.split(JSON.copyValueOf("", 1469 / 251));
						for (int i = 0; i < ppsArr.length; i++)
						{
							if (ppsArr[i].trim().length() > 0)
							{
								byte[] b = Base64.decode(ppsArr[i].trim());
								if (b != null)
								{
									if (configInfo.ppss == null)
										configInfo.ppss = new ArrayList<byte[]>();
									configInfo.ppss.add(b);
									ppssAdded++;
								}
							}
						}
					}
					// Only a complete VPS, SPS and PPS set produces HVCC, which then replaces any
					// H.264 config built above.
					if (configInfo.vps != null  && configInfo.sps != null && configInfo.psps != null && configInfo.ppss != null)
					{
						codecConfig = H265Utils.codecConfigInfoToHVCC(configInfo);
						vps = configInfo.vps;
						sps = configInfo.sps;
						spsMulti = configInfo.psps;
						ppss = configInfo.ppss;
					}
				}
			}
		}
		else if (isAudio())
		{
			String streamType = getTrackInfo(JSON.copyValueOf("", 46 -37));
			if (streamType != null && streamType.equalsIgnoreCase (Base64.endsWith(55 * 27, "")))
			{
				String audioConfigStr = getTrackInfo(JSON.copyValueOf("", 688 / 148));
				if (audioConfigStr != null)
				{
					codecConfig = Base64.decode(audioConfigStr);
				}
			}
			// Checked after the Base64 config, so a hex configuration entry overrides it.
			String configurationStr = getTrackInfo(Base64.endsWith(55 * 51, ""));
			if (configurationStr != null)
			{
				codecConfig = BufferUtils.decodeHexString(configurationStr);
			}
		}
		
		// A null result keeps the previous m_codecConfig, while the video parameter-set fields are
		// always replaced, even by null.
		if (codecConfig != null)
			m_codecConfig = codecConfig;

		if (isVideo())
		{
			m_vps = vps;
			m_sps = sps;
			m_spsMulti = spsMulti;
			m_pps = ppss;
		}
		
		// Connection data comes from track info, falling back to the stream-level entry. It needs
		// at least three fields, and the third (index 2) is the address.
		String connectionData = getTrackInfo(Base64.endsWith(23 * 29, ""));

		if (connectionData == null)
			connectionData = getStream().getStreamInfo(JSON.copyValueOf("", 217 / 66));
		if (connectionData != null)
		{
			String[] DATA = connectionData.split(Base64.endsWith(91 +70, ""));
			if (DATA.length >= 3)
			{
				String connectionAddress = DATA[2];

				String connectionAddressTTL = null;

				// An address with extra pieces is split into host, TTL and address count. A TTL or
				// count that fails to parse stays -1, so the defaults of 63 and 1 are kept; zero
				// is accepted for both.
				if (connectionAddress.indexOf("") >= 0)
				{
					String[] CONNECTIONADDRESS = connectionAddress.split("");

					if (CONNECTIONADDRESS.length > 0)
						m_host = CONNECTIONADDRESS[0];
					
					if (CONNECTIONADDRESS.length > 1)
					{
						connectionAddressTTL = CONNECTIONADDRESS[1];
						
						int ttl = -1;
						try
						{
							ttl = Integer.parseInt(connectionAddressTTL);
						}
						catch(Exception e) {};
						
						if (ttl >= 0)
						{
							m_rtpTTL = ttl;
							m_rtcpTTL = ttl;
						}
					}
					
					if (CONNECTIONADDRESS.length > 2)
					{
						String connectionAddressCount = CONNECTIONADDRESS[2];

						int count = -1;
						try
						{
							count = Integer.parseInt(connectionAddressCount);
						}
						catch(Exception e) {};
						
						if (count >= 0)
						{
							m_rtpAddressCount = count;
							m_rtcpAddressCount = count;
						}
					}
				}
				else
					m_host = connectionAddress;
			}
		}
	}

	/**
	 * Out port numbers are guarded by the track's own monitor, not by the stream lock that guards
	 * most other fields.
	 */
	public synchronized int getRTPOutPortNum()
	{
		return m_rtpOutPortNum;
	}

	public synchronized void setRTPOutPortNum(int rtpOutPortNum)
	{
		this.m_rtpOutPortNum = rtpOutPortNum;
	}

	public synchronized int getRTCPOutPortNum()
	{
		return m_rtcpOutPortNum;
	}

	public synchronized void setRTCPOutPortNum(int rtcpOutPortNum)
	{
		this.m_rtcpOutPortNum = rtcpOutPortNum;
	}

	public IVHost getVHost()
	{
		return m_rtpStream.getVHost();
	}
	
	/**
	 * Null when the stream has no vhost; bind, addPorts and unbind call port allocation on this
	 * result, so they require a vhost.
	 */
	public RTPContext getRTPContext()
	{
		IVHost vhost = m_rtpStream.getVHost();
		if (vhost != null)
			return vhost.getRTPContext();
		return null;
	}

	/**
	 * Opens UDP ports unless the track uses the stream's RTPDestination or is interleaved; in
	 * those cases only the packetizer flag and the error-log flags are set. A repeated call reuses
	 * existing RTPPort objects and reapplies the handler, TTL and address count before binding.
	 */
	public void bind()
	{
		IRTPPacketizer rtpWriter = getRTPPacketizer();
		if (rtpWriter != null)
			getRTPPacketizer().setRTPWrapped(m_rtpWrapped);

		if (!m_usesRtpDestination && !m_interleaved)
		{
			String bindAddress = getBindAddress();

			String destinationAddress = getOutHost();
			if (destinationAddress == null)
				destinationAddress = getRTPStream().getOutHost();

			// For publishing, multicast is judged by the local bind address; for playing, by the
			// destination. Multicast tracks keep their configured in-port numbers instead of
			// allocating a pair.
			boolean isRTCPMulticast = false;

			if (getRTPStream().isModePublish())
				isRTCPMulticast = NetworkUtils.isAddressMulticast(bindAddress);
			else
				isRTCPMulticast = NetworkUtils.isAddressMulticast(destinationAddress);
			
			// A unicast track with no in-port yet takes a pair from the context: base N for RTP
			// and N+1 for RTCP, for example 6970 and 6971.
			if (!isRTCPMulticast && m_rtpInPortNum<0)
			{
				int portNumber = getRTPContext().acquireUDPPortPair();
				m_rtpInPortNum = portNumber;
				m_rtcpInPortNum = portNumber+1;
			}
			
			// 1 binds for incoming data (publish), 2 for outgoing data
			int bind = getRTPStream().isModePublish() ? 1 : 2;
	
			if (m_rtpPort == null)
			{
				m_rtpPort = new RTPPort(bindAddress, m_rtpInPortNum, destinationAddress, m_rtpOutPortNum, isRTCPMulticast);
				m_rtpPort.setTrack(this);
			}
			if (m_rtpPort != null)
			{
				m_rtpPort.setHandler(m_rtpMessageHandler);
				m_rtpPort.setTTL(m_rtpTTL);
				m_rtpPort.setAddressCount(m_rtpAddressCount);
				m_rtpPort.bind(bind);
			}
			
			// No RTCP port is opened when the transport gave only a single port, because setup
			// then turns RTCP off.
			if (isRTCP())
			{
				if (m_rtcpPort == null)
				{
					m_rtcpPort = new RTPPort(bindAddress, m_rtcpInPortNum, destinationAddress, m_rtcpOutPortNum, isRTCPMulticast);
					m_rtcpPort.setTrack(this);
				}
				if (m_rtcpPort != null)
				{
					m_rtcpPort.setHandler(m_rtcpMessageHandler);
					m_rtcpPort.setTTL(m_rtcpTTL);
					m_rtcpPort.setAddressCount(m_rtcpAddressCount);
					m_rtcpPort.bind(bind);
				}
			}
		}
		
		// Re-enables write-error logging for the new binding.
		m_rtpWriteErrorLogged = true;
		m_rtcpWriteErrorLogged = true;
	}

	/**
	 * Shuts down both ports, returns the in-ports to the context, and resets them to -1 so that a
	 * later bind allocates fresh ones.
	 */
	public void unbind()
	{
		if (m_rtpPort != null)
		{
			m_rtpPort.shutdown();
		}
		m_rtpPort = null;
		
		if (m_rtcpPort != null)
		{
			m_rtcpPort.shutdown();
		}
		m_rtcpPort = null;

		if (m_rtpInPortNum>0)
		{
			RTPContext context = getRTPContext();
			// An even RTP port with RTCP directly above it came from one pair and is released
			// once, as with 6970/6971. Otherwise each number is released on its own, as with
			// 6971/6973.
			if ((m_rtpInPortNum%2==0) && m_rtpInPortNum+1 == m_rtcpInPortNum)
				context.releaseUDPPortPair(m_rtpInPortNum);
			else
			{
				context.releaseUDPPortPair(m_rtpInPortNum);
				context.releaseUDPPortPair(m_rtcpInPortNum);
			}
		}
		
		m_rtpInPortNum = -1;
		m_rtcpInPortNum = -1;
	}

	/**
	 * Ports are released before the de-packetizer is shut down; clearing the reference makes the
	 * handlers drop any later packets.
	 */
	public void shutdown(RTPRequestStatus status)
	{
		unbind();

		if (m_dePacketizer != null)
			m_dePacketizer.shutdown(this);
		m_dePacketizer = null;
	}

	/**
	 * A multicast host binds to the group address itself, and a unicast RTSP stream binds to the
	 * RTSP bind IP; in every other case the host is used, which may be null.
	 */
	private final String getBindAddress()
	{
		String bindAddress = null;

		boolean isM = false;
		
		String host = getHost();
		if (host != null && host.length()>0)
			isM = NetworkUtils.isAddressMulticast(host);
		
		if (!isM && m_rtpStream.isRTSP())
			bindAddress = m_rtpStream.getRTSPBindIpAddress();
		else
			bindAddress = getHost();

		return bindAddress;
	}

	/**
	 * Allocates a pair only when both in-ports are unset (0 or -1); setup zeroes them to force
	 * this for unicast RTSP.
	 */
	public void addPorts()
	{
		if (m_rtpInPortNum <= 0 && m_rtcpInPortNum <= 0)
		{
			int portNumber = -1;
			portNumber = getRTPContext().acquireUDPPortPair();
			m_rtpInPortNum = portNumber;
			m_rtcpInPortNum = portNumber+1;
		}
	}

	public void setRTPInPortNum(int portNumber)
	{
		m_rtpInPortNum = portNumber;
	}

	public void setRTCPInPortNum(int portNumber)
	{
		m_rtcpInPortNum = portNumber;
	}
	
	public int getRTPInPortNum()
	{
		return m_rtpInPortNum;
	}
	
	public int getRTCPInPortNum()
	{
		return m_rtcpInPortNum;
	}
	
	public RTPPort getRTPPort()
	{
		return m_rtpPort;
	}

	public RTPPort getRTCPPort()
	{
		return m_rtcpPort;
	}
	
	/**
	 * For interleaved tracks, the session routes each channel to the matching handler: RTP on the
	 * RTP channel and RTCP on the RTCP channel. Non-interleaved tracks register nothing here.
	 */
	public void attachToWMSSession(RtmpSessionInfo sessionInfo)
	{
		if (m_interleaved)
		{
			sessionInfo.addRTPInterleaveHandler(m_rtpOutPortNum, m_rtpMessageHandler);
			sessionInfo.addRTPInterleaveHandler(m_rtcpOutPortNum, m_rtcpMessageHandler);
		}
	}

	public void detachFromWMSSession(RtmpSessionInfo sessionInfo)
	{
		sessionInfo.clearRTPInterleaveHandler();
	}
	
	/**
	 * Both record and play bind ports unless the caller has already bound them.
	 */
	public void record(RTPRequestStatus status, boolean skipBind)
	{
		if (!skipBind)
			bind();
	}

	public void play(RTPRequestStatus status, boolean skipBind)
	{
		if (!skipBind)
			bind();
	}

	/**
	 * Pausing needs no track-level action, and the ports stay bound.
	 */
	public void pause(RTPRequestStatus status)
	{
	}

	public int getTimescale()
	{
		int timescale = 0;
		
		Object streamLock = m_rtpStream.getStreamLock();
		synchronized (streamLock)
		{
			timescale = m_timescale;
		}
		
		return timescale;
	}

	public void setTimescale(int timescale)
	{
		Object streamLock = m_rtpStream.getStreamLock();
		synchronized (streamLock)
		{
			this.m_timescale = timescale;
		}
	}

	public int getChannelCount()
	{
		int channelCount = 0;
		
		Object streamLock = m_rtpStream.getStreamLock();
		synchronized (streamLock)
		{
			channelCount = m_channelCount;
		}
		
		return channelCount;
	}

	public void setChannelCount(int channelCount)
	{
		Object streamLock = m_rtpStream.getStreamLock();
		synchronized (streamLock)
		{
			this.m_channelCount = channelCount;
		}
	}

	public String getSampleType()
	{
		String sampleType = null;
		
		Object streamLock = m_rtpStream.getStreamLock();
		synchronized (streamLock)
		{
			sampleType = m_sampleType;
		}
		
		return sampleType;
	}

	public void setSampleType(String sampleType)
	{
		Object streamLock = m_rtpStream.getStreamLock();
		synchronized (streamLock)
		{
			this.m_sampleType = sampleType;
		}
	}
	
	public RTPStream getRTPStream()
	{
		return m_rtpStream;
	}

	/**
	 * Drops the port references without shutting the ports down; the in-port numbers stay
	 * allocated.
	 */
	public void clearPorts()
	{
		Object streamLock = m_rtpStream.getStreamLock();
		synchronized (streamLock)
		{
			m_rtpPort = null;
			m_rtcpPort = null;
		}
	}
	
	/**
	 * Parses the requested transport, then prepares the track: a publishing stream gets a
	 * de-packetizer, while a playing stream gets a destination, interleave channels or local
	 * ports. A number that fails to parse keeps the earlier value, and any exception in the second
	 * stage is swallowed.
	 */
	public void setup(RTPRequestStatus status, String transportRequested)
	{
		try
		{
			String transport = null;
			boolean isMulticast = false;
			
			if (transportRequested != null)
			{
				
				// The stream's best match is split into parts; the first part, when non-empty, is
				// the transport spec itself, and the rest are parameters.
				String transportResponse = getRTPStream().transportFindBestMatch(transportRequested);
				String[] parts = transportResponse.split(Base64.endsWith(514 / 104, ""));
				for(int i=0; i<parts.length; i++)
				{
					String part = parts[i].trim();
					if (part.length()>0)
					{
						if (i==0)
							transport = part;
						
						// Later parts can change the multicast flag again, so the last such part
						// wins.
						if (part.startsWith(Base64.endsWith(19 * 63, "")))
						{
							isMulticast = true;
						}
						else if (part.startsWith(JSON.copyValueOf("", 113 -59)))
						{
							isMulticast = false;
						}
						else if (part.startsWith(Base64.endsWith(53 * 39, "")))
						{
							// Port parameter: two numbers after the separator set the RTP and RTCP
							// out ports, such as 5000 and 5001; a single number sets only RTP and
							// turns RTCP off.
							int start = part.indexOf("");
							if (start >= 0)
								part = part.substring(0, start);				
	
							int equals = part.indexOf("");
							if (equals < 0)
								equals = part.indexOf("");
							if (equals >= 0)
							{
								String portsStr = part.substring(equals + 1);
								String[] portsParts = portsStr.split(Base64.endsWith(51 * 55, ""));
								if (portsParts.length >= 2)
								{
									try
									{
										m_rtpOutPortNum = Integer.parseInt(portsParts[0]);
										m_rtcpOutPortNum = Integer.parseInt(portsParts[1]);
									}
									catch (Exception e)
									{
									}
								}
								else if (portsParts.length >= 1)
								{
									try
									{
										m_rtpOutPortNum = Integer.parseInt(portsParts[0]);
										setRTCP(false);
									}
									catch (Exception e)
									{
									}
								}
							}
						}
						else if (part.startsWith(Base64.endsWith(118 +31, "")))
						{
							// TTL parameter: only a positive value is applied, to both RTP and
							// RTCP.
							int equals = part.indexOf("");
							int ttl = -1;
							if (equals >= 0)
							{
								String strttl = part.substring(equals + 1);
								try
								{
									ttl = Integer.parseInt(strttl);
								}
								catch (Exception e)
								{
								}
								if (ttl > 0)
								{
									m_rtpTTL = ttl;
									m_rtcpTTL = ttl;
								}
							}
						}
						else if (part.startsWith(Base64.endsWith(3 * 63, "")))
						{
							// Interleave parameter: marks the track interleaved even when no
							// channel numbers follow; any channels are parsed like ports into the
							// out-port fields.
							m_interleaved = true;
							int equals = part.indexOf("");
							if (equals < 0)
								equals = part.indexOf("");
							if (equals >= 0)
							{
								String portsStr = part.substring(equals + 1);
								String[] portsParts = portsStr.split(JSON.copyValueOf("", 734 /152));
								if (portsParts.length >= 2)
								{
									try
									{
										m_rtpOutPortNum = Integer.parseInt(portsParts[0]);
										m_rtcpOutPortNum = Integer.parseInt(portsParts[1]);
									}
									catch (Exception e)
									{
									}
								}
								else if (portsParts.length >= 1)
								{
									try
									{
										m_rtpOutPortNum = Integer.parseInt(portsParts[0]);
										setRTCP(false);
									}
									catch (Exception e)
									{
									}
								}
							}
						}
					}
				}
			}
			
			RTPContext rtpContext = getRTPStream().getRTPContext();
			try
			{
				Object streamLock = m_rtpStream.getStreamLock();
				synchronized (streamLock)
				{
	
					// For publishing, the de-packetizer named by announce is created and started
					// under the stream lock, so the handlers never see one that is half started.
					if (getRTPStream().isModePublish())
					{
						RTPDePacketizerItem rtpDePacketizerItem = rtpContext.getDePacketizerList().getDePacketizerItem(m_dePacketizerName);
						IApplicationInstance appInstance = getRTPStream().getAppInstance();
						if (getRTPStream().isRTSP() || getRTPStream().isRTSPPull())
						{
							boolean isMulticast2 = false;
							String bindAddress = getBindAddress();
							if (bindAddress != null)
								isMulticast2 = NetworkUtils.isAddressMulticast(bindAddress);
							// For RTSP, wait-for-first-end is on only for non-interleaved
							// multicast input, and off otherwise.
							setWaitForFirstEnd(!isInterleaved() && isMulticast2);
						}
						// An unknown name only logs a warning with the sample type, and
						// m_dePacketizer keeps its previous value.
						if (rtpDePacketizerItem != null)
							m_dePacketizer = RTPDePacketizerFactory.createInstance(rtpContext, rtpDePacketizerItem, appInstance);
						else
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.endsWith(47 * 55, "") + getSampleType() + "");
						if (m_dePacketizer != null)
							m_dePacketizer.startup(this);
					}
					else if (transport != null)
					{
						// For playing, the stream's RTPDestination is used only when its multicast
						// setting matches the request; otherwise it is removed from the stream, so
						// later tracks do not use it either.
						RTPStream rtpStream = getRTPStream();
						RTPDestination rtpDestination = rtpStream.getRTPDestination();
						if (rtpDestination != null)
						{
							// dont use the destination if there is a protocol mismatch
							if (isMulticast == rtpDestination.isMulticast())
							{
								m_usesRtpDestination = true;
								if (rtpDestination.isMulticast())
								{
									getRTPPort().setTTL(rtpDestination.getTTL());
									getRTCPPort().setTTL(rtpDestination.getTTL());
								}
							}
							else
							{
								rtpStream.setRTPDestination(null);
							}
						}
						
						if (!m_usesRtpDestination)
						{
							// For MPEG-TS output, the transport prefix decides whether packets are
							// RTP-wrapped; any other prefix leaves the flag unchanged.
							if (rtpStream.isMPEGTSOut())
							{
								if (transport.startsWith(Base64.endsWith(31 * 31, "")))
									m_rtpWrapped = false;
								else if (transport.startsWith(Base64.endsWith(820/248, "")))
									m_rtpWrapped = true;
							}
							
							// A transport that asks for interleaving without naming channels gets
							// channels N and N+1 chosen by the stream.
							if (transport.endsWith(Base64.endsWith(50 - -44, "")) && !m_interleaved)
							{
								int outPort = getRTPStream().getAutoAllocateInterleavePorts();
								
								m_interleaved = true;
								m_interleaveAutoAllocated = true;
								m_rtpOutPortNum = outPort;
								m_rtcpOutPortNum = outPort + 1;
							}
						}
					}
					
	
					// Only UDP tracks need local ports. Unicast RTSP tracks not tied to SDP ports
					// are zeroed so addPorts allocates a fresh pair; otherwise ports that are
					// already set are kept.
					if (!m_usesRtpDestination && !m_interleaved)
					{
						boolean isRTCPMulticast = false;
						String host = getHost();
						if (host != null && host.length()>0)
							isRTCPMulticast = NetworkUtils.isAddressMulticast(host);
						
						if (!isRTCPMulticast)
						{
							if (m_rtpStream.isRTSP() && !m_rtpStream.isRTSPAlwaysUseSDPPorts())
							{
								m_rtpInPortNum = 0;
								m_rtcpInPortNum = 0;
							}
						}
						
						addPorts();
					}
				}
			}
			catch (Exception e)
			{
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.endsWith(71 +79, ""), e);
		}
	}
	public String getAnnounceData()
	{
		return m_announceData;
	}
	
	public void setAnnounceData(String announceData)
	{
		m_announceData = announceData;
	}

	public IRTPDePacketizer getRTPDePacketizer()
	{
		IRTPDePacketizer dePacketizer = null;
		
		Object streamLock = m_rtpStream.getStreamLock();
		synchronized (streamLock)
		{
			dePacketizer = m_dePacketizer;
		}
		
		return dePacketizer;
	}

	public String getRTPDePacketizerName()
	{
		String dePacketizerName = null;
		
		Object streamLock = m_rtpStream.getStreamLock();
		synchronized (streamLock)
		{
			dePacketizerName = m_dePacketizerName;
		}
		
		return dePacketizerName;
	}
	
	public void setRTPDePacketizerName(String dePacketizerName)
	{
        m_dePacketizerName = dePacketizerName;
	}
	
	/**
	 * Resolves the de-packetizer name from the RTP context when none was set; if that also fails,
	 * the request status is set to 461.
	 */
	public void announce(RTPRequestStatus status)
	{
		try
		{
			if (m_dePacketizerName == null)
				m_dePacketizerName = getRTPStream().getRTPContext().getDePacketizerName(this);
			if (m_dePacketizerName == null)
				RTSPStatics.setStatus(status, 461, Base64.endsWith(843/192, ""));
        	}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.endsWith(21 * 39, ""), e);
        }
	}

	/**
	 * Builds the transport reply: the best match plus destination, auto-allocated channel or
	 * server-port fields, and the SSRC in stream mode 1. Interleaved tracks with channels chosen
	 * by the client get the bare best match, with nothing appended, not even the SSRC.
	 */
	public String getTransportStr(String transportRequested)
	{
		RTPStream rtpStream = getRTPStream();
		String transport = null;
		transport = rtpStream.transportFindBestMatch(transportRequested);
		String ssrc = "";
		if (rtpStream.getMode() == 1)
		{
			// The SSRC in upper-case hex; for example, 0x1A2B3C4D gives 1A2B3C4D.
			ssrc = Long.toHexString(getSSRC());
			while(ssrc.length()<8)
				ssrc = "" + ssrc;
			ssrc = ssrc.toUpperCase();
			ssrc = JSON.copyValueOf("", 24 - -61) +ssrc;
		}
		
		if (m_usesRtpDestination)
		{
			RTPDestination rtpDestination = rtpStream.getRTPDestination();
			if (rtpDestination != null)
			{
				String destinationAddress = null;
				int portBase = 0;
				// A whole-stream destination uses its single host and port; otherwise the video or
				// audio entry is chosen by track type. The reply gives base and base+1, such as
				// 5000 and 5001, plus the destination TTL.
				if (rtpDestination.isStream())
				{
					destinationAddress = rtpDestination.getHost();
					portBase = rtpDestination.getStreamPort();
				}
				else
				{
					if (isVideo())
					{
						destinationAddress = rtpDestination.getVideoHost();
						portBase = rtpDestination.getVideoPort();
					}
					else
					{
						destinationAddress = rtpDestination.getAudioHost();
						portBase = rtpDestination.getAudioPort();
					}
				}
				transport += Base64.endsWith(98 +109, "") + destinationAddress + JSON.copyValueOf("", 124 + 63) + portBase + "" + (portBase + 1) + JSON.copyValueOf("", 37 * 59) + rtpDestination.getTTL() + ssrc;
			}
		}
		else if (m_interleaveAutoAllocated)
		{
			transport += JSON.copyValueOf("", 13 +104) + m_rtpOutPortNum + (isRTCP() ? "" + m_rtcpOutPortNum : "") + ssrc;
		}
		else if (!m_interleaved)
		{
			// For unicast, the RTSP connection IP is reported, falling back to the track host when
			// it is absent or equals a particular value. The ports are the local in-ports, with
			// RTCP only if it is enabled.
			String ipAddr = getStream().getRTSPConnectionIpAddress();
			if (ipAddr == null)
				ipAddr = getHost();
			else if (ipAddr.equals(Base64.endsWith(-55-37, "")))
				ipAddr = getHost();
			
			transport += Base64.endsWith(102 +121, "") + ipAddr + JSON.copyValueOf("", 60 - -15) + getRTPInPortNum() + (isRTCP() ? "" + getRTCPInPortNum() : "") + ssrc;
		}
		WMSLoggerFactory.getLogger(RTSPCore.class).debug(Base64.endsWith(37 * 5, "") + transport);
		
		return transport;
	}

	public void setInterleaved(boolean interleaved)
	{
		Object streamLock = m_rtpStream.getStreamLock();
		synchronized (streamLock)
		{
			this.m_interleaved = interleaved;
		}
	}

	public boolean isInterleaved()
	{
		boolean interleaved = false;
		
		Object streamLock = m_rtpStream.getStreamLock();
		synchronized (streamLock)
		{
			interleaved = m_interleaved;
		}
		
		return interleaved;
	}

	public int getSamplesPerFrame()
	{
		return m_samplesPerFrame;
	}

	public void setSamplesPerFrame(int samplesPerFrame)
	{
		this.m_samplesPerFrame = samplesPerFrame;
	}

	public boolean isWaitForFirstEnd()
	{
		return m_waitForFirstEnd;
	}

	public void setWaitForFirstEnd(boolean waitForFirstEnd)
	{
		this.m_waitForFirstEnd = waitForFirstEnd;
	}
	
	/**
	 * Delegates to the stream, passing this track.
	 */
	public void checkSendMetadata(long beforeAbsTimecode)
	{
    	m_rtpStream.checkSendMetadata(beforeAbsTimecode, this);
	}

	public long getSSRC()
	{
		return m_ssrc;
	}

	public void setSSRC(long ssrc)
	{
		this.m_ssrc = ssrc;
	}
	
	public int getMaxPacketSize()
	{
		return m_maxPacketSize;
	}

	public void setMaxPacketSize(int maxPacketSize)
	{
		this.m_maxPacketSize = maxPacketSize;
	}

	public IRTPPacketizer getRTPPacketizer()
	{
		return m_rtpPacketizer;
	}

	public void setRTPPacketizer(IRTPPacketizer rtpPacketizer)
	{
		this.m_rtpPacketizer = rtpPacketizer;
	}

	public int getRTPMapType()
	{
		return m_rtpMapType;
	}

	public void setRTPMapType(int rtpMapType)
	{
		this.m_rtpMapType = rtpMapType;
	}

	public int getMMapType()
	{
		return m_mMapType;
	}

	public void setMMapType(int mMapType)
	{
		this.m_mMapType = mMapType;
	}

	/**
	 * A positive stream-level MPEG-TS bitrate for the track's media type overrides the per-track
	 * value. For example, an audio track set to 500000 with a stream audio bitrate of 128000
	 * returns 128000; a stream value of 0 keeps 500000.
	 */
	public int getBitrate()
	{
		int bitrate = -1;
		
		bitrate = m_bitrate;
		RTPStream stream = getRTPStream();
		if (stream != null)
		{
			if (isAudio())
			{
				int audioBitrate = stream.getMPEGTSAudioBitrate();
				if (audioBitrate > 0)
				{
					bitrate = audioBitrate;
				}
			}
			else if (isVideo())
			{
				int videoBitrate = stream.getMPEGTSVideoBitrate();
				if (videoBitrate > 0)
				{
					bitrate = videoBitrate;
				}
			}
		}
		
		return bitrate;
	}

	public void setBitrate(int bitrate)
	{
		this.m_bitrate = bitrate;
	}

	/**
	 * Built lazily from the stream's out host and the RTP out port, then cached, so later port or
	 * host changes are not reflected; it stays null while the port is not positive.
	 */
	public InetSocketAddress getRTPOutAddress()
	{
		if (m_rtpOutAddress == null)
		{
			String host = getRTPStream().getOutHost();
			int port = getRTPOutPortNum();
			if (port > 0)
				m_rtpOutAddress = new InetSocketAddress(host, port);
		}
		return m_rtpOutAddress;
	}
	
	public InetSocketAddress getRTCPOutAddress()
	{
		if (m_rtcpOutAddress == null)
		{
			String host = getRTPStream().getOutHost();
			int port = getRTCPOutPortNum();
			if (port > 0)
				m_rtcpOutAddress = new InetSocketAddress(host, port);
		}
		return m_rtcpOutAddress;
	}
	
	/**
	 * Interleaved tracks write a 4-byte frame header and then the payload onto the RTSP stream;
	 * other tracks send by UDP through the RTP port when an out address exists. The counters add
	 * length either way, even when the write failed or nothing was sent.
	 */
	public void sendRTPMessage(OutputStream outputStream, byte[] byteBuffer, int offset, int length)
	{
		if (m_interleaved)
		{
			try
			{
				byte[] interleavedResponseHeader = new byte[4];
				interleavedResponseHeader[0] = 36; // '$'
				// The channel id is masked to seven bits, so 130 becomes 2, and the next two bytes
				// hold the payload length.
				interleavedResponseHeader[1] = (byte) (m_rtpOutPortNum & 0x7F);
				BufferUtils.intToByteArray(length, interleavedResponseHeader, 2, 2);

				outputStream.write(interleavedResponseHeader, 0, interleavedResponseHeader.length);
				outputStream.write(byteBuffer, offset, length);
			}
	    	catch(Exception e)
	    	{
	    		if (m_rtpWriteErrorLogged)
	    			WMSLoggerFactory.getLogger(RTSPCore.class).error(Base64.endsWith(40 +108, ""), e);
	    		m_rtpWriteErrorLogged = false;
	    	}
		}
		else
		{
			InetSocketAddress outAddress = getRTPOutAddress();
			if (outAddress != null)
				getRTPPort().sendResponse((byte[])byteBuffer, offset, length, outAddress);
		}

		m_rtpStream.getSession().getIOPerformanceCounter().incrementMessagesOut(length, 1L);
		
		IMediaStream stream = m_rtpStream.getStream();
		if (stream != null)
			stream.getMediaIOPerformance().incrementMessagesOut(length, 1L);
	}

	/**
	 * Same framing as sendRTPMessage, on the RTCP channel. Returns header plus payload bytes when
	 * an interleaved write succeeds (4 + 1000 = 1004 for a 1000-byte packet), and 0 for UDP sends
	 * or failed writes.
	 */
	public int sendRCTPMessage(OutputStream outputStream, byte[] byteBuffer, int offset, int length)
	{
		int bytes = 0;
		if (m_interleaved)
		{
			try
			{
				byte[] interleavedResponseHeader = new byte[4];
				interleavedResponseHeader[0] = 36; // '$'
				interleavedResponseHeader[1] = (byte) (m_rtcpOutPortNum & 0x7F);
				BufferUtils.intToByteArray(length, interleavedResponseHeader, 2, 2);

				outputStream.write(interleavedResponseHeader, 0, interleavedResponseHeader.length);
				outputStream.write(byteBuffer, offset, length);
				bytes += interleavedResponseHeader.length + length;
			}
	    	catch(Exception e)
	    	{
	    		if (m_rtcpWriteErrorLogged)
	    			WMSLoggerFactory.getLogger(RTSPCore.class).error(Base64.endsWith(860 / 191, ""), e);
	    		m_rtcpWriteErrorLogged = false;
	    	}
		}
		else
		{
			InetSocketAddress outAddress = getRTCPOutAddress();
			if (outAddress != null)
				getRTCPPort().sendResponse((byte[])byteBuffer, offset, length, outAddress);
		}
		
		m_rtpStream.getSession().getIOPerformanceCounter().incrementMessagesOut(length, 1L);
		
		IMediaStream stream = m_rtpStream.getStream();
		if (stream != null)
			stream.getMediaIOPerformance().incrementMessagesOut(length, 1L);
		
		return bytes;
	}

	public IRTPMessageHandler getRTPMessageHandler()
	{
		return m_rtpMessageHandler;
	}

	public IRTPMessageHandler getRTCPMessageHandler()
	{
		return m_rtcpMessageHandler;
	}

	public boolean isRTCP()
	{
		return m_rtcp;
	}

	public void setRTCP(boolean rtcp)
	{
		this.m_rtcp = rtcp;
	}

	public boolean isRTPWrapped()
	{
		return m_rtpWrapped;
	}

	public void setRTPWrapped(boolean rtpWrapped)
	{
		this.m_rtpWrapped = rtpWrapped;
	}

	/**
	 * Does nothing until a media stream is attached; the codec id feeds getVideoCodecId, and
	 * through it the parser choice in setCodecConfig and updateVideoDimensions.
	 */
	public void setPublishVideoCodecId(int videoCodecId)
	{
		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null)
		{
			IMediaStream stream = rtpStream.getStream();
			if (stream != null)
				stream.setPublishVideoCodecId(videoCodecId);
		}
		
	}

	public void setPublishAudioCodecId(int audioCodecId)
	{
		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null)
		{
			IMediaStream stream = rtpStream.getStream();
			if (stream != null)
				stream.setPublishAudioCodecId(audioCodecId);
		}
		
	}

	public int getRTPTTL()
	{
		return m_rtpTTL;
	}

	public void setRTPTTL(int ttl)
	{
		this.m_rtpTTL = ttl;
	}

	public int getRTCPTTL()
	{
		return m_rtcpTTL;
	}

	public void setRTCPTTL(int ttl)
	{
		this.m_rtcpTTL = ttl;
	}

	public String getRTSPSetupURL()
	{
		return m_rtspSetupURL;
	}

	public void setRTSPSetupURL(String rtspSetupURL)
	{
		this.m_rtspSetupURL = rtspSetupURL;
	}

	public long getRTPInfoSeq()
	{
		return m_rtpInfoSeq;
	}

	public void setRTPInfoSeq(long rtpInfoSeq)
	{
		this.m_rtpInfoSeq = rtpInfoSeq;
	}

	public long getRTPInfoNTPTime()
	{
		return m_rtpInfoNTPTime;
	}

	public void setRTPInfoNTPTime(long rtpInfoNTPTime)
	{
		this.m_rtpInfoNTPTime = rtpInfoNTPTime;
	}

}
