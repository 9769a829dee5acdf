/*
 * Declares the contract of a virtual host together with the numeric and string constants its
 * callers share. The constants form separate index spaces: license-counter slots, protocol counter
 * slots, codec ids, file format ids and one-byte content types, each with either an unknown value
 * or a total. The methods cover per-host settings, client and application management, thread
 * pools, idle workers, listeners, host ports, streaming contexts and startup-stream control. As an
 * interface it fixes only signatures, so call order, locking and side effects are set by the
 * implementing class and its callers.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.IOScheduler;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.livestreamrecord.manager.ILiveStreamRecordManager;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.timedtext.cea608.CEACaptionConversionContext;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.transcoder.vod.TranscoderVODContext;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkersUtil;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.List;
import java.util.Map;
import java.util.Properties;

public interface IVHost {
	/**
	 * Fields in an interface are implicitly public, static and final, so the explicit modifiers
	 * here and below change nothing; this one is a plain string literal.
	 */
	public static final String VHOST_DEFAULT = "_defaultVHost_";

	/**
	 * License-counter indices run from 0 to 19 with no gaps or repeats, so they can address slots
	 * in a fixed-size array whose length is LICENSECOUNTER_TOTAL.
	 */
	public static final int LICENSECOUNTER_PUBLISHER = 0;

	public static final int LICENSECOUNTER_TRANSCODE_DECODE = 1;
	public static final int LICENSECOUNTER_TRANSCODE_ENCODE = 2;

	public static final int LICENSECOUNTER_NDVR = 3;
	public static final int LICENSECOUNTER_DRM_EZDRM_LIVE = 4;
	public static final int LICENSECOUNTER_DRM_EZDRM_VOD = 5;
	public static final int LICENSECOUNTER_DRM_VERIMATRIX_LIVE = 6;
	public static final int LICENSECOUNTER_DRM_VERIMATRIX_VOD = 7;
	public static final int LICENSECOUNTER_PUBLISHERTRANSCODER = 8;
	public static final int LICENSECOUNTER_DRM_BUYDRM_LIVE = 9;
	public static final int LICENSECOUNTER_DRM_BUYDRM_VOD = 10;
	/**
	 * The polling and per-media counts (11 to 19) come after the DRM entries rather than next to
	 * decode and encode at 1 and 2, so numeric order does not follow the name grouping; a new
	 * counter would take 20 and the total would have to rise with it.
	 */
	public static final int LICENSECOUNTER_TRANSCODE_DECODEPOLLING = 11;
	public static final int LICENSECOUNTER_TRANSCODE_ENCODEPOLLING = 12;
	public static final int LICENSECOUNTER_TRANSCODE_STREAMNAMES = 13;
	public static final int LICENSECOUNTER_TRANSCODE_DECODECOUNTAUDIO = 14;
	public static final int LICENSECOUNTER_TRANSCODE_DECODECOUNTVIDEO = 15;
	public static final int LICENSECOUNTER_TRANSCODE_DECODECOUNTAUDIOVIDEO = 16;
	public static final int LICENSECOUNTER_TRANSCODE_ENCODECOUNTAUDIO = 17;
	public static final int LICENSECOUNTER_TRANSCODE_ENCODECOUNTVIDEO = 18;
	public static final int LICENSECOUNTER_TRANSCODE_ENCODECOUNTAUDIOVIDEO = 19;

	/**
	 * One more than the highest license index, 19, so an array of length 20 has one slot per
	 * counter; an index added without raising this value would fall outside such an array.
	 */
	public static final int LICENSECOUNTER_TOTAL = 20;
	
	/**
	 * Protocol counter indices 0 to 6 are contiguous, and COUNTER_TOTAL = 7 is the matching array
	 * length. They are a separate space from the license indices: 1 means RTP here but transcode
	 * decode there, so the two sets must not be mixed.
	 */
	public static final int COUNTER_RTMP = 0;
	public static final int COUNTER_RTP = 1;
	public static final int COUNTER_HTTPCUPERTINO = 2;
	public static final int COUNTER_HTTPSMOOTH= 3;
	public static final int COUNTER_HTTPSANJOSE= 4;
	public static final int COUNTER_HTTPWEBM = 5;
	public static final int COUNTER_HTTPDVRCHUNKS = 6;
	
	public static final int COUNTER_TOTAL = 7;



	// Video Codecs
	public static final int CODEC_VIDEO_UNKNOWN = -1;
	/**
	 * Video codec ids start at 2, leaving 0 and 1 unassigned, and -1 marks unknown, so an int left
	 * at its default of 0 is neither unknown nor a listed codec.
	 */
	public static final int CODEC_VIDEO_SPARK = 2;
	public static final int CODEC_VIDEO_SCREEN = 3;
	public static final int CODEC_VIDEO_VP6 = 4;
	public static final int CODEC_VIDEO_VP6A = 5;
	public static final int CODEC_VIDEO_SCREEN2 = 6;
	public static final int CODEC_VIDEO_H264 = 7;
	public static final int CODEC_VIDEO_VP8 = 8;
	public static final int CODEC_VIDEO_H263 = 9;
	public static final int CODEC_VIDEO_MPEG4 = 10;
	public static final int CODEC_VIDEO_MPEG2 = 11;

	// Audio Codecs
	public static final int CODEC_AUDIO_UNKNOWN = -1;
	/**
	 * Audio ids cover 0 to 11 plus 15, with 12 to 14 unassigned. RESERVED and VORBIS both equal 9,
	 * so a switch cannot carry case labels for both, and a stored 9 cannot say which name was
	 * meant.
	 */
	public static final int CODEC_AUDIO_PCM_BE = 0;
	public static final int CODEC_AUDIO_PCM_SWF = 1;
	public static final int CODEC_AUDIO_MP3 = 2;
	public static final int CODEC_AUDIO_PCM_LE = 3;
	public static final int CODEC_AUDIO_NELLYMOSER_16MONO = 4;
	public static final int CODEC_AUDIO_NELLYMOSER_8MONO = 5;
	public static final int CODEC_AUDIO_NELLYMOSER = 6;
	public static final int CODEC_AUDIO_G711_ALAW = 7;
	public static final int CODEC_AUDIO_G711_MULAW = 8;
	public static final int CODEC_AUDIO_RESERVED = 9;
	public static final int CODEC_AUDIO_VORBIS = 9;
	public static final int CODEC_AUDIO_AAC = 10;
	public static final int CODEC_AUDIO_SPEEX = 11;
	public static final int CODEC_AUDIO_MP3_8 = 15;
	
	// Stream Codecs
	public static final int CODEC_STREAM_UNKNOWN = -1;
	/**
	 * Here 0 is a real value, MP2T, so code reading a stream codec must test against -1 for
	 * unknown, not 0.
	 */
	public static final int CODEC_STREAM_MP2T = 0;
	
	// File formats
	public static final int FILEFORMAT_UNKNOWN = -1;
	/**
	 * FLV is 1 and MP4 is 2; 0 is unassigned and -1 means unknown.
	 */
	public static final int FILEFORMAT_FLV = 1;
	public static final int FILEFORMAT_MP4 = 2;

	// Content Types
	public static final byte CONTENTTYPE_UKNOWN = 0;
	/**
	 * Content types are bytes with 0, not -1, as the unknown value. Several names alias one value:
	 * DATA and DATA0 are 0x12, SHAREDOBJECTS and SHAREDOBJECTS0 are 0x13, FUNCTION and FUNCTION0
	 * are 0x14, so a switch may list only one name from each pair.
	 */
	public static final byte CONTENTTYPE_SETCHUNKSIZE = 0x01;
	public static final byte CONTENTTYPE_WATCHDOG = 0x03;
	public static final byte CONTENTTYPE_BUFFERSIZE = 0x04;
	public static final byte CONTENTTYPE_ACKBANDWIDTH = 0x05;
	public static final byte CONTENTTYPE_SETBANDWIDTH = 0x06;
	public static final byte CONTENTTYPE_AUDIO = 0x08;
	public static final byte CONTENTTYPE_VIDEO = 0x09;
	public static final byte CONTENTTYPE_DATA = 0x12;
	public static final byte CONTENTTYPE_DATA0 = 0x12;
	/**
	 * The names ending in 3 use their own values, 0x0F, 0x10 and 0x11 (FUNCTION3 is declared after
	 * MEDIACHUNK), distinct from the 0x12 to 0x14 values of the names ending in 0.
	 */
	public static final byte CONTENTTYPE_DATA3 = 0x0F;
	public static final byte CONTENTTYPE_SHAREDOBJECTS = 0x13;
	public static final byte CONTENTTYPE_SHAREDOBJECTS0 = 0x13;
	public static final byte CONTENTTYPE_SHAREDOBJECTS3 = 0x10;
	public static final byte CONTENTTYPE_FUNCTION = 0x14;
	public static final byte CONTENTTYPE_FUNCTION0 = 0x14;
	public static final byte CONTENTTYPE_MEDIACHUNK = 0x16;

	public static final byte CONTENTTYPE_FUNCTION3 = 0x11;

	/**
	 * 127 is the largest value a Java byte can hold, so it fits without a cast and lies above
	 * every other content type here.
	 */
	public static final byte CONTENTTYPE_PLAYCALLBACK = 127;

	// Lifecycle - Init and shutdown
	public void init(String homePath);
	/**
	 * Nothing in the interface ties init to running before shutdown or to running once; that order
	 * is left to the implementation and its caller.
	 */
	public void shutdown();	
	
	// Stream Info
	public StreamList getStreamTypes();
	
	// Configuration properties
	/**
	 * Gets property from the configuration
	 */
	public String getProperty(String name);

	/**
	 * Gets default client timeout
	 */
	public int getClientTimeout();
	
	/**
	 * Sets default client timeout
	 */
	public void setClientTimeout(int timeout);	

	/**
	 * Gets default application timeout
	 */
	public int getApplicationTimeout();
	
	/**
	 * Sets default application timeout
	 */
	public void setApplicationTimeout(int timeout);	
	
	/**
	 * Gets default ping timeout
	 */
	public int getPingTimeout();

	/**
	 * Sets default ping timeout
	 */
	public void setPingTimeout(int timeout);		

	/**
	 * Gets validation frequency
	 */
	public int getValidationFrequency();
	
	/**
	 * Sets validation frequency
	 */
	public void setValidationFrequency(int frequency);

	/**
	 * Gets maximum pending write bytes
	 */
	public int getMaximumPendingWriteBytes();
	
	/**
	 * Sets maximum pending write bytes
	 */
	public void setMaximumPendingWriteBytes(int bytes);

	/**
	 * Gets maximum pending read bytes
	 */
	public int getMaximumPendingReadBytes();
	
	/**
	 * Sets maximum pending read bytes
	 */
	public void setMaximumPendingReadBytes(int bytes);	
	
	/**
	 * Gets maximum set buffer time value
	 */
	public int getMaximumSetBufferTime();
	
	/**
	 * Sets maximum set buffer time value
	 */
	public void setMaximumSetBufferTime(int time);	
	
	/**
	 * Gets the next netconnection id
	 */
	public int getNextNetConnectionId();
	
	// Client Management
	public IClient getClient(int clientId);
	/**
	 * Clients are looked up by int id, while killRTSPSession addresses RTSP sessions by a string
	 * id, so the two use separate key spaces.
	 */
	public IClient getClient(int clientId, boolean locked);
	public void removeClient(int id);
	public void killClient(int clientId);
	public void killRTSPSession(String rtspSessionId);

	// Application Management
	public IApplication getApplication(String applicationName);
	/**
	 * Applications are keyed by name; touch and start each have an overload taking an explicit
	 * appInstance string, and all of them report their outcome as a boolean, with no checked
	 * exceptions declared.
	 */
	public boolean isApplicationLoaded(String applicationName);
	public boolean touchApplicationInstance(String applicationName);
	public boolean touchApplicationInstance(String applicationName, String appInstance);
	public boolean startApplicationInstance(String applicationName);
	public boolean startApplicationInstance(String applicationName,String appInstance);
	public void shutdownApplication(String applicationName);
	/**
	 * Both name lists are raw List types, so the compiler does not check element types; callers
	 * cast each element and a wrong type fails only at that cast. getMp3TagMap below is a raw Map
	 * in the same way.
	 */
	public List getApplicationNames();
	public List getApplicationFolderNames();
	public boolean applicationExists(String applicationName);
	public boolean createApplication(String appName, String appType, String appTemplateName);
	public boolean removeApplication(String appName);

	/**
	 * readVHostConfig takes a single string named fileContext and returns a String, while
	 * writeVHostConfig takes the name and content separately and reports success as a boolean.
	 */
	public String readVHostConfig(String fileContext);
	public boolean writeVHostConfig(String fileName, String fileContent);

	// Paths
	public String getHomePath();

	// Properties
	public WMSProperties getProperties();
	
	// ThreadPool Management
	public int getCoreTransportPoolSize();
	public void setCoreTransportPoolSize(int value);
	public int getCoreHandlerPoolSize();
	public void setCoreHandlerPoolSize(int value);
	public int getFileIOPoolSize();
	public void setFileIOPoolSize(int value);
	
	// Connection Information
    public HostPortList getHostPortsList();
    @NoMBean public ThreadPool getThreadPool();
    @NoMBean public ThreadPool getTransportThreadPool();
    @NoMBean public ThreadPool getHandlerThreadPool();

	public String getName();
	public void setAdminInterfaceHostPort(HostPort adminHostPort);

	// Client Count
	public int getClientCount();
	
	// Thread Count
	public int getNetConnectionProcessorCount();
	public void setNetConnectionProcessorCount(int processorCnt);

	/**
	 * Listener registration comes in add/remove pairs keyed only by the listener object, so a
	 * caller stops notifications by removing the same instance it added.
	 */
	public void addApplicationListener(IApplicationNotify notifier);
	public void removeApplicationListener(IApplicationNotify notifier);	
	public void addAcceptorListener(IAcceptorNotify notifier);
	public void removeAcceptorListener(IAcceptorNotify notifier);
	public IOScheduler getIOScheduler();
	public IOPerformanceCounter getIoPerformanceCounter();
	/**
	 * The int overloads return a counter for a given id; the id-based connection counter has the
	 * type ConnectionCounterSimple, not the ConnectionCounter returned by the no-argument form.
	 */
	public IOPerformanceCounter getIoPerformanceCounter(int counterId);

	public ConnectionCounter getConnectionCounter();
	public ConnectionCounterSimple getConnectionCounter(int counterId);
	
	/**
	 * Start date and running time come back as strings; getTimeRunningSeconds gives a double that
	 * can be used in arithmetic without parsing.
	 */
	public String getDateStarted();
	public String getTimeRunning();
	public double getTimeRunningSeconds();
	
	public int getConnectionLimit();
	public MediaReaderList getMediaReaders();
	public MediaWriterList getMediaWriters();
	
	public Map getMp3TagMap();
	public void updateLoggingDuration();
	
	public int getIdleCheckFrequency();
	public void setIdleCheckFrequency(int value);
	
    public int getIdleMinimumWaitTime();
    public void setIdleMinimumWaitTime(int value);
    
	public int getIdleWorkerCount();
	public void setIdleWorkerCount(int value);

	public int getKeepAliveTimeout();
	public void setKeepAliveTimeout(int value);

	public void setClientIdleFrequency(int value);
	public void setRTPIdleFrequency(int value);
	public void setNetConnectionIdleFrequency(int value);
	public int getClientIdleFrequency();
	public int getRTPIdleFrequency();
	public int getNetConnectionIdleFrequency();
	
    public IdleWorkersUtil getIdleWorkers();

    public void addIdleWorkerListener(IIdleWorkerNotify notifier);
    public void removeIdleWorkerListener(IIdleWorkerNotify notifier);    
    
	public HostPortConfig getNetConnectionHostPortConfig();

	public MediaCasterSettings getMediaCasterSettings();
	public MediaCasterList getMediaCasterList();

	/**
	 * A read/write lock handed out to callers; anyone who takes its read or write side must
	 * release it, typically in a finally block, or other users of the lock will block.
	 */
	public WMSReadWriteLock getApplicationLock();
	
	public RTPContext getRTPContext();
	public HTTPStreamerContext getHTTPStreamerContext();
	
	public RTPUDPDatagramConfig getRTPDatagramConfigIncoming();
	public RTPUDPDatagramConfig getRTPDatagramConfigOutgoing();
	
	public AuthenticationList getAuthenticationList();
	
	/**
	 * The shutting-down flag has a public setter, so any caller can change the value
	 * isShuttingDown reports.
	 */
	public boolean isShuttingDown();
	public void setShuttingDown(boolean shuttingDown);
	
	public void reparentClient(IClient client);
	
	public Properties getDynamicLogProperties();
	public void setDynamicLogProperties(Properties props);
	
	/**
	 * Unbind and suspend act on all host ports and closeHostPort on one, with a flag choosing
	 * whether to wait for connections.
	 */
	public void unbindAllHostPorts();
	public void suspendAllHostPorts();
	public void closeHostPort(HostPort hp, boolean isWaitForConnections);
	public boolean isSuspended();
	
	public UDPTransportManager getUDPTransportManager();
	
	public HTTPStreamerList getHTTPStreamerList();

	/**
	 * Adapters are stored by protocol string; getHTTPStreamerAdapterIDs returns a typed
	 * List<String>, unlike the raw lists above.
	 */
	public IHTTPStreamerAdapter getHTTPStreamerAdapter(String protocol);
	public void putHTTPStreamerAdapter(String protocol, IHTTPStreamerAdapter adapter);
	public List<String> getHTTPStreamerAdapterIDs();

	public LiveStreamPacketizerList getLiveStreamPacketizerList();
	public LiveStreamTranscoderList getLiveStreamTranscoderList();
	
	/**
	 * Startup streams can be added one at a time, have a boolean flag with its own getter and
	 * setter, and are started or stopped as a group; the delay-time getter and setter near the end
	 * belong to the same feature.
	 */
	public List<StartupStream> getStartupStreams();
	public void addStartupStream(StartupStream startupStream);
	public boolean isStartStarupStreams();
	public void setStartStarupStreams(boolean isStartStarupStreams);
	
	public void startStartupStreams();
	public void stopStartupStreams();
	
	public DvrRecorderList getDvrRecorderList();
	public DvrStoreList getDvrStoreList();
	
	/**
	 * Returns an int, not the byte type used by the CONTENTTYPE constants.
	 */
	public int getMediaReaderContentType(String sourcePath);
	
	/**
	 * String keys declared between methods; their place in the file has no effect, since interface
	 * fields are static.
	 */
	public static final String ACCEPTORS_ACCEPTOR = "acceptor";
	public static final String ACCEPTORS_HANDLERADAPTER = "handlerAdapter";
	
	/**
	 * Returns void, so results can come back only through the boolean array the caller passes in;
	 * the signature does not tie that array's length to any constant here.
	 */
	public void getProtocolUsage(boolean[] protocolUsage);

	public CEACaptionConversionContext getCEACaptionConversionContext();

	public IVHostHTTPStreamerRequestValidator getHTTPStreamerRequestValidator();

	public ILiveStreamRecordManager getLiveStreamRecordManager();

	public WMSProperties getManagerProperties();

	public PushPublishContext getPushPublishContext();

	public IVHostRTSPRequestValidator getRTSPRequestValidator();

	public TimedTextProviderConfiguration getTimedTextProviderConfig();

	public int getUnidentifiedSessionTimeout();

	public TranscoderVODContext getTranscoderVODContext();

	/**
	 * HTTP streamer and RTSP request validators and maximum path lengths each have a setter, so an
	 * installed validator or limit can be replaced at run time.
	 */
	public void setHTTPStreamerRequestValidator(IVHostHTTPStreamerRequestValidator validator);

	public int getHTTPStreamerMaxPathLen();

	public void setHTTPStreamerMaxPathLen(int maxPathLen);

	public void setRTSPRequestValidator(IVHostRTSPRequestValidator validator);

	public int getRTSPMaxPathLen();

	public void setRTSPMaxPathLen(int rtspMaxPathLen);

	/**
	 * This session count is a long, unlike the int counts elsewhere in the interface.
	 */
	public long getLiveStreamTranscoderSessionCount();

	public int getStartupStreamsDelayTime();

	public void setStartupStreamsDelayTime(int startupStreamsDelayTime);

	public void setUnidentifiedSessionTimeout(int unidentifiedSessionTimeout);

	/**
	 * Overload of shutdownApplication adding a purge flag; the earlier one-argument form takes
	 * only the name.
	 */
	public void shutdownApplication(String name, boolean purge);
}
