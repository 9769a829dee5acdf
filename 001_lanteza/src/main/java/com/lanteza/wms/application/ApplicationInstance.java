/*
 * Each instance keeps its own registries of connected clients, RTP sessions, HTTP streamer
 * sessions, push-publish sessions, publishers and play streams, and copies its settings into each
 * client it admits. Events are fanned out to listener sets. Each set is guarded by its own
 * monitor, copied under it and called outside it. clientsLock guards most session collections,
 * pushPublishLock guards push-publish sessions, and the vhost application lock is taken around
 * connection accounting and bulk disconnects. The constructor applies vhost values, then loads the
 * instance configuration, then reads properties that depend on it. init() must follow so
 * persistent shared objects load from the resolved storage path. The instance also merges
 * per-session I/O counters into totals and per-protocol slots, starts and resets media casters,
 * and reports protocol usage flags.
 */
package com.lanteza.wms.application;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.impl.MediaCacheImpl;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacache.model.MediaCacheSourceFilter;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNetConnection;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.mediacaster.IMediaCasterNotify2;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.pushpublish.model.IPushPublish;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.pushpublish.model.IPushPublishSessionNotify;
import com.lanteza.wms.pushpublish.model.PushPublishBase;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPBase;
import com.lanteza.wms.pushpublish.protocol.mpegdash.PushPublishHTTPMPEGDashAkamai;
import com.lanteza.wms.pushpublish.protocol.rtmp.PushPublishRTMP;
import com.lanteza.wms.pushpublish.protocol.rtmp.PushPublishRTMPNetConnectionSession;
import com.lanteza.wms.pushpublish.protocol.rtmp.PushPublishSessionRTMP;
import com.lanteza.wms.pushpublish.protocol.rtp.PushPublishSessionRTP;
import com.lanteza.wms.pushpublish.protocol.sanjose.PushPublishHTTPSanJoseAkamai;
import com.lanteza.wms.rtp.model.IRTPSessionNotify;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjects;
import com.lanteza.wms.stream.IMediaListProvider;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderActionNotify;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamFileMapper;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider2;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamFileMapperBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.IDvrStreamManagerActionNotify;
import com.lanteza.wms.stream.livedvr.IDvrStreamManagerActionNotify2;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderActionNotify;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderControl;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerActionNotify;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerControl;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderControl;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderNotify;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.support.BaseIoSession;

/**
 * By default the instance is its own stream name alias provider and its own packetizer, transcoder
 * and DVR recorder control; each role can be replaced through its setter without affecting the
 * others.
 */
public class ApplicationInstance implements IApplicationInstance, IMediaStreamNameAliasProvider, ILiveStreamPacketizerControl, ILiveStreamTranscoderControl, ILiveStreamDvrRecorderControl
{
	/**
	 * Set through fixName in the constructor, so an empty name passed in is replaced before any
	 * path or context string is built from it.
	 */
	private String name = "";
	/**
	 * Created in the constructor with this instance as owner; stream listeners, name groups,
	 * packetizer and DVR removal are all delegated to it.
	 */
	private MediaStreamMap streams = null;
	
	private IApplication application = null;
	/**
	 * Copied into every client by initClient, and used in the constructor to look up the vhost
	 * stream type definition that decides the live flag.
	 */
	private String streamType = JSON.copyValueOf("",497/154);
	
	/**
	 * General instance properties. The constructor may seed one vhost property here before the
	 * configuration loads, and reads the debug and FMLE validation flags from it afterwards.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected WMSProperties streamProperties = new WMSProperties();
	protected WMSProperties mediaCasterProperties = new WMSProperties();
	protected WMSProperties mediaReaderProperties = new WMSProperties();
	protected WMSProperties mediaWriterProperties = new WMSProperties();
	protected WMSProperties rtpProperties = new WMSProperties();
	protected WMSProperties liveStreamPacketizerProperties = new WMSProperties();
	protected WMSProperties transcoderProperties = new WMSProperties();
	protected WMSProperties httpStreamerProperties = new WMSProperties();
	protected WMSProperties managerProperties = new WMSProperties();
	
	/**
	 * Copied into each client at initClient time, so changing it affects only clients that connect
	 * afterwards.
	 */
	private boolean acceptConnection = true;
    /**
     * An empty string means "use the default under the application path"; the setters store the
     * token-expanded form, not the raw text.
     */
    private String streamStorageDir = "";
    private String rsoStorageDir = "";
    private String streamKeyDir = "";
	
	/**
	 * Only changed while holding the clientsLock write lock; readers take a copy under the read
	 * lock.
	 */
	private List<IClient> clients = new ArrayList<IClient>();
	/**
	 * Cumulative count that initClient, addRTPSession, registerPlayRTPSession (for a new session
	 * only) and addHTTPStreamerSession (on every call) raise; no method in this class decrements
	 * it.
	 */
	private int clientCountTotal = 0;
	/**
	 * Guards clients, clientCountTotal, both RTP session collections, all HTTP streamer session
	 * collections, publishers and lastTouchTime, even though its name mentions only clients.
	 */
	private WMSReadWriteLock clientsLock = new WMSReentrantReadWriteLock();
	
	/**
	 * Two separate stores selected by the persistent flag in getSharedObjects and the listener
	 * methods; only the persistent one is given a storage directory and loaded in init.
	 */
	private ISharedObjects transientSharedObjects = new SharedObjects(false);
	private ISharedObjects persistentSharedObjects = new SharedObjects(true);
	
	/**
	 * Each listener set is locked on itself for add and remove; the notify methods copy the set
	 * under that lock and call listeners after releasing it, so a listener may add or remove
	 * listeners without deadlock or concurrent modification.
	 */
	private Set<IClientNotify> clientListeners = new HashSet<IClientNotify>();
	private Set<IRTPSessionNotify> rtpListeners = new HashSet<IRTPSessionNotify>();
	private Set<IHTTPSessionNotify> httpListeners = new HashSet<IHTTPSessionNotify>();
	private Set<IModuleNotify> moduleListeners = new HashSet<IModuleNotify>();
	private Set<IMediaWriterActionNotify> mediaWriterListeners = new HashSet<IMediaWriterActionNotify>();
	private Set<IPushPublishSessionNotify> pushPublishSessionListeners = new HashSet<IPushPublishSessionNotify>();

	/**
	 * Running total that updateIOPerformance() adds every live session into, and into which
	 * departing clients, RTP and HTTP sessions fold their counters on removal.
	 */
	private IOPerformanceCounter totalIOPerformance = new IOPerformanceCounter();
	/**
	 * Per-protocol counters indexed by the protocol argument of updateIOPerformance(int): slot 0
	 * is fed by clients, slot 1 by RTP sessions, slots 2, 3 and 4 by HTTP sessions, and slot 6
	 * only by one push-publish class.
	 */
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[8];
	/**
	 * Snapshot of totalIOPerformance taken by the last addIOPerformance(counter) call; null until
	 * the first call.
	 */
	private IOPerformanceCounter previousTotalIOPerformance = null;
	/**
	 * Per-protocol snapshots used the same way by addIOPerformance(protocol, counter); each slot
	 * starts null.
	 */
	private IOPerformanceCounter previousIOPerformanceCounters[] = new IOPerformanceCounter[8];
	
	/**
	 * Receives a ConnectionNotifier in the constructor and its validator only after loadConfig has
	 * run.
	 */
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Twenty counters created with their own index as identifier, all sharing licenseValidator;
	 * getLicenseCounter returns null for an index of 20 or more.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[20];
	private LicenseValidator licenseValidator = new LicenseValidator(this);
	
	/**
	 * Indexed directly by ConnectionHolder.getConnectionType(), so a type outside 0..7 makes the
	 * notifier throw ArrayIndexOutOfBoundsException.
	 */
	private ConnectionCounterSimple[] connectionCountersByType = new ConnectionCounterSimple[8];
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);
	
	/**
	 * Source for getDateStarted, getTimeRunning, getTimeRunningSeconds and updateLoggingDuration.
	 */
	private ElapsedTimer elapsedTimer = new ElapsedTimer();
	/**
	 * Time in milliseconds of the most recent client, RTP or HTTP session removal; 0 until the
	 * first removal unless setClientRemoveTime is called.
	 */
	private long clientRemoveTime = 0;

	/**
	 * Two-way index between play streams and the names they play; both maps change together while
	 * locked on playStreamsByName, and a name key is dropped once its list empties.
	 */
	private Map<String, List<IMediaStream>> playStreamsByName = new HashMap<String, List<IMediaStream>>();
	private Map<IMediaStream, String> playStreamNames = new HashMap<IMediaStream, String>();
	
	private MediaCasterStreamMap mediaCasterStreams = null;
	private Set<IMediaCasterNotify> mediaCasterListeners = new HashSet<IMediaCasterNotify>();
	private Set<IMediaReaderActionNotify> mediaReaderListeners = new HashSet<IMediaReaderActionNotify>();
	private Set<ILiveStreamPacketizerActionNotify> liveStreamPacketizerListeners = new HashSet<ILiveStreamPacketizerActionNotify>();
	private Set<ILiveStreamTranscoderNotify> liveStreamTranscoderListeners = new HashSet<ILiveStreamTranscoderNotify>();
	
	private ModuleFunctions moduleFunctions = new ModuleFunctions();
	private ModuleList moduleList = new ModuleList();
	
	/**
	 * Defaults that the constructor replaces with vhost values whenever the application has a
	 * vhost, before the instance configuration can override them again.
	 */
	private int applicationTimeout = 6000;
	private int pingTimeout = 12000; 
	private int validationFrequency = 8000;
	private int maximumPendingWriteBytes = 0;
	private int maximumPendingReadBytes = 524288;
	private int maximumSetBufferTime = 0;
	private String repeaterOriginUrl = null;
	private String repeaterQueryString = null;
	private String[] allowDomains = null;
	/**
	 * A value of -1 or 0 leaves the client's own idle frequency untouched; initClient applies it
	 * only when positive.
	 */
	private int clientIdleFrequency = -1;
    private int rtpIdleFrequency = -1;
    
	private String streamVideoSampleAccess = "";
	private String streamAudioSampleAccess = "";
	private String streamReadAccess = "";
	private String streamWriteAccess = "";
	private String sharedObjectReadAccess = "";
	private String sharedObjectWriteAccess = "";
	
	/**
	 * Fallback returned by both RTP authentication getters while the play or publish specific
	 * method is still null.
	 */
	private String defaultRtpAuthenticationMethod = Base64.endsWith(888/219,""); 
	private String rtpPublishAuthenticationMethod = null;
	private String rtpPlayAuthenticationMethod = null;
	private int rtpAVSyncMethod =  1;
	private int rtpMaxRTCPWaitTime = 10000;
	
	private int rtspSessionTimeout = 90000;
	private int rtspMaximumPendingWriteBytes = 0;
	
	/**
	 * rtpSessions holds every RTP session; rtpSessionsByStreamName holds only those with an RTSP
	 * stream name, keyed by that name.
	 */
	private List<RTPSession> rtpSessions = new ArrayList<RTPSession>();
	private Map<String, List<RTPSession>> rtpSessionsByStreamName = new HashMap<String, List<RTPSession>>();
	
	private List<IHTTPStreamerSession> httpStreamerSessions = new ArrayList<IHTTPStreamerSession>();
	/**
	 * Seven slots, indexed by the HTTP session protocol, each filled with an empty collection in
	 * the constructor so no slot is ever null afterwards.
	 */
	private List<IHTTPStreamerSession> httpStreamerSessionsByProtocol[] = new ArrayList[7];
	private Map<String, List<IHTTPStreamerSession>> httpStreamerSessionsByProtocolAndStream[] = new HashMap[7];	

	/**
	 * Both push-publish collections change together under pushPublishLock.
	 */
	private Map<IMediaStream, List<IPushPublishSession>> pushPublishSessionsByStream = new HashMap<IMediaStream, List<IPushPublishSession>>();
	private List<IPushPublishSession> pushPublishSessions = new ArrayList<IPushPublishSession>();
	private Object pushPublishLock = new Object();

	private List<Publisher> publishers = new ArrayList<Publisher>();
	
	/**
	 * Caps how many missing directory levels createStorageDirs will build; zero or less disables
	 * directory creation entirely.
	 */
	private int maxStorageDirDepth = 25;
	private IMediaStreamFileMapper streamFileMapper = new MediaStreamFileMapperBase();
	private String liveStreamPacketizerList = null;
	private String liveStreamTranscoderList = null;
	private List<String> liveStreamPacketizerNames = new ArrayList<String>();
	private List<String> liveStreamTranscoderNames = new ArrayList<String>();
	private String httpStreamerList = null;
	private List<String> httpStreamerNames = new ArrayList<String>();
	private IMediaStreamNameAliasProvider streamNameAliasProvider = this;  
	/**
	 * Lazily filled cache of HTTP streamer application contexts by streamer name; creation happens
	 * inside the map's monitor.
	 */
	private Map<String, IHTTPStreamerApplicationContext> httpStreamerApplicationContexts = new HashMap<String, IHTTPStreamerApplicationContext>();
	private LiveStreamTranscoderApplicationContext transcoderApplicationContext = null;
	private DvrApplicationContext dvrApplicationContext = null;
	/**
	 * Null means no port range was configured, and isRTPIncomingDatagramPortValid then rejects
	 * every port.
	 */
	private List<DatagramPortRange> rtpIncomingDatagramPortRanges = null;
	private ILiveStreamPacketizerControl liveStreamPacketizerControl = this;
	private ILiveStreamTranscoderControl liveStreamTranscoderControl = this;
	private IMediaCasterValidateMediaCaster mediaCasterValidator = null;
	
    /**
     * Set by touch(); stays -1 until the first touch.
     */
    private long lastTouchTime = -1;
    private int applicationInstanceTouchTimeout = 5000;
	private String rtspBindIpAddress = null;
	private String rtspConnectionIpAddress = JSON.copyValueOf("",61-14);
	private String rtspConnectionAddressType = JSON.copyValueOf("",17*13);
	private String rtspOriginIpAddress = JSON.copyValueOf("",-16-44);
	private String rtspOriginAddressType = Base64.endsWith(11*13,"");

    private boolean validateFMLEConnections = true;
	protected WMSProperties dvrProperties = new WMSProperties();
	private ILiveStreamDvrRecorderControl liveStreamDvrRecorderControl = this;
	private String dvrRecorderList = null;
	private List<String> dvrRecorderNames = new ArrayList<String>();
	private Set<ILiveStreamDvrRecorderActionNotify> dvrRecorderListeners = new HashSet<ILiveStreamDvrRecorderActionNotify>();
	private Set<IDvrStreamManagerActionNotify> dvrStreamManagerListeners = new HashSet<IDvrStreamManagerActionNotify>();
	private IMediaListProvider mediaListProvider = null;
	private int mediacasterRTPRTSPRTPTransportMode = 2;
    
	/**
	 * Wraps the application's license validator: it transforms the license bytes in place with a
	 * key taken from MediaStreamBase.sinfo and passes the result on.
	 */
	class LicenseValidator implements ILicenseValidator
	{
		private ApplicationInstance applicationInstance = null;
		
		public LicenseValidator(ApplicationInstance applicationInstance)
		{
			this.applicationInstance = applicationInstance;
		}

		/**
		 * Byte i is XORed with key byte (i+3) mod key length; with a 5-byte key, bytes 0, 1 and 2
		 * use key bytes 3, 4 and 0. The caller's array is modified directly.
		 */
		public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, byte[] licenseBytes)
		{
			byte keyBytes2[] = (((BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith(23*39,""))).toByteArray());
        	for (int i = 0; i < licenseBytes.length; i++)
        		licenseBytes[i] ^= keyBytes2[(i+3) % keyBytes2.length];
        	
			// The owning application must be an Application, otherwise the cast throws
			// ClassCastException.
			return ((Application)applicationInstance.application).getLicenseValidator().validateLicense(licenseCounter, licenseHolder, licenseBytes);
		}
	}
	
	/**
	 * Same in-place transform as LicenseValidator but with a different sinfo entry as key, then
	 * delegation to the application's connection validator.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		private ApplicationInstance applicationInstance = null;
		
		public ConnectionValidator(ApplicationInstance applicationInstance)
		{
			this.applicationInstance = applicationInstance;
		}

		public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, byte[] licenseBytes)
		{
			byte keyBytes2[] = (((BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith(60 - -26,""))).toByteArray());
        	for (int i = 0; i < licenseBytes.length; i++)
        		licenseBytes[i] ^= keyBytes2[(i+3) % keyBytes2.length];
        	
			return ((Application)applicationInstance.application).getConnectionValidator().validateConnection(connectionCounter, connectionHolder, licenseBytes);
		}

	}
	
	/**
	 * Registered with connectionCounter in the constructor; it forwards accept, reject and
	 * disconnect events to the simple counter for the connection's type, so per-type statistics
	 * follow the main counter.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private ApplicationInstance applicationInstance = null;
		
		public ConnectionNotifier(ApplicationInstance applicationInstance)
		{
			this.applicationInstance = applicationInstance;
		}
		
		public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, Date date, long elapsedTime)
		{
			connectionCountersByType[connectionHolder.getConnectionType()].incrementAccept(connectionHolder, date, elapsedTime);
		}

		public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, int reason, Date date, long elapsedTime)
		{
			connectionCountersByType[connectionHolder.getConnectionType()].incrementReject(connectionHolder,reason, date, elapsedTime);
		}

		public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, boolean accepted, Date date, long elapsedTime)
		{
			connectionCountersByType[connectionHolder.getConnectionType()].decrement(connectionHolder, accepted, date, elapsedTime);
		}

	}
	
	/**
	 * Starts false and is overwritten from the instance properties after loadConfig, so the
	 * configuration decides it.
	 */
	private boolean debugAppTimeout = false;
	private String vodTimedTextProviderList;
	/**
	 * Rebuilt from scratch by setVODTimedTextProviderList; getVODTimedTextProviderSet returns this
	 * same list, not a copy.
	 */
	private ArrayList<String> vodTimedTextProviderSet = new ArrayList<String>();
	protected WMSProperties timedTextProperties = new WMSProperties();

	/**
	 * Checked by isMediaCacheSourceAllowed; an empty list allows no source.
	 */
	private List<MediaCacheSourceFilter> mediaCacheFilters = new ArrayList<MediaCacheSourceFilter>();
	private WMSProperties streamRecorderProperties = new WMSProperties();

	/**
	 * Set only in the constructor from the vhost stream type definition; false when no definition
	 * matches.
	 */
	private boolean live = false;
	
	/**
	 * Order matters: the maps and counter arrays are built before anything can index them, vhost
	 * values come before loadConfig so the configuration can override them, and the connection
	 * validator and property-based flags are set only after the configuration is loaded.
	 */
	ApplicationInstance(String name, IApplication application)
	{
		this.name = fixName(name);
		this.application = application;
		this.streams = new MediaStreamMap(this);			

		this.mediaCasterStreams = new MediaCasterStreamMap(this);
		
		this.transcoderApplicationContext = new LiveStreamTranscoderApplicationContext(this);
		this.dvrApplicationContext = new DvrApplicationContext(this);
		
		ConnectionNotifier cn = new ConnectionNotifier(this);
		this.connectionCounter.addConnectionListener(cn);
	
		// Fills all seven per-protocol-and-stream maps so later lookups never meet a null slot.
		for(int i=0;i<httpStreamerSessionsByProtocolAndStream.length; i++)
		{
			httpStreamerSessionsByProtocolAndStream[i] = new HashMap<String, List<IHTTPStreamerSession>>();
		}
		for(int i=0;i<httpStreamerSessionsByProtocol.length; i++)
		{
			httpStreamerSessionsByProtocol[i] = new ArrayList<IHTTPStreamerSession>();
		}
		
		// Fills ioPerformanceCounters and connectionCountersByType in the same loop, which relies
		// on both arrays having eight entries.
		for(int i=0;i<ioPerformanceCounters.length; i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			this.connectionCountersByType[i] = new ConnectionCounterSimple();
		}

		// Each license counter gets its own index and the shared validator wrapper.
		for(int i=0;i<this.licenseCounters.length; i++)
		{
			this.licenseCounters[i] = new LicenseCounter(i);
			this.licenseCounters[i].setLicenseValidator(this.licenseValidator);
		}

		// When the application has no vhost, the field defaults stay in place until the
		// configuration changes them.
		IVHost vhost = application.getVHost();
		if (vhost != null)
		{
			this.applicationTimeout = vhost.getApplicationTimeout();
			this.pingTimeout = vhost.getPingTimeout();
			this.validationFrequency = vhost.getValidationFrequency();
			this.maximumPendingWriteBytes = vhost.getMaximumPendingWriteBytes();
			this.maximumSetBufferTime = vhost.getMaximumSetBufferTime();
            this.rtpIdleFrequency = vhost.getRTPIdleFrequency();
            
            // Copies one vhost property into the instance properties when the vhost defines it, so
            // the instance configuration loaded next can still override it.
            if (vhost.getProperties().containsKey(JSON.copyValueOf("",48-33)))
            	properties.put(Base64.endsWith(991/172,""),vhost.getProperties().get(JSON.copyValueOf("",91-13)));
		}
		
		this.loadConfig();

		// Attached only now, after the configuration has loaded.
		this.connectionCounter.setConnectionValidator(this.connectionValidator);
		
		// Read after loadConfig so configured values win; the current field value serves as
		// default when the property is absent.
		debugAppTimeout = this.properties.getPropertyBoolean(JSON.copyValueOf("",25*53), this.debugAppTimeout);
		this.validateFMLEConnections = this.properties.getPropertyBoolean(Base64.endsWith(104+40,""), this.validateFMLEConnections);
		// Reads the delay from streamProperties, keeping the stream map's own current value as
		// default.
		this.streams.setNameGroupRemoveDelayTime(this.streamProperties.getPropertyInt(Base64.endsWith(838/121,""), this.streams.getNameGroupRemoveDelayTime()));
		
		String requestedClientType = getStreamType();
		StreamItem streamTypeDef = getVHost().getStreamTypes().getStreamDef(requestedClientType);
		if (streamTypeDef != null)
		{
			// The live flag comes from the stream type definition; when no definition is found the
			// field keeps its default false.
			this.live = streamTypeDef.getProperties().getPropertyBoolean(Base64.endsWith(432/84,""), this.live);
			// Packetizers configured on a stream type that is not live only produce a warning; the
			// configuration is kept as is.
			if (this.liveStreamPacketizerNames.size()>0 && !this.live)
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(new StringBuilder().append(JSON.copyValueOf("",308/84)).append(getContextStr()).append(JSON.copyValueOf("",13*47)).append(requestedClientType).append(Base64.endsWith(411/89,"")).append(this.liveStreamPacketizerList).append(Base64.endsWith(-12-61,"")).toString());
		}
	}
	
	/**
	 * Must run after construction so the storage path reflects the loaded configuration; the
	 * directory is created only if the application is already running.
	 */
	public void init()
	{
		persistentSharedObjects.setStorageDir(getRsoStoragePath());
		persistentSharedObjects.load();
	}
	
	/**
	 * Copies instance-level settings into the client first, then registers it under the write
	 * lock, and notifies client listeners last.
	 */
	public void initClient(IClient client)
	{
		client.setStreamType(streamType);
		client.setAcceptConnection(acceptConnection);
		client.setStreamVideoSampleAccess(streamVideoSampleAccess);
		client.setStreamAudioSampleAccess(streamAudioSampleAccess);
		client.setStreamReadAccess(streamReadAccess);
		client.setStreamWriteAccess(streamWriteAccess);
		client.setSharedObjectReadAccess(sharedObjectReadAccess);
		client.setSharedObjectWriteAccess(sharedObjectWriteAccess);
		client.setLiveStreamPacketizerList(liveStreamPacketizerList);
		client.setLiveStreamTranscoderList(liveStreamTranscoderList);
		client.setValidateFMLEConnections(validateFMLEConnections);

		// The default of -1 fails this test, so clients keep their own idle frequency unless a
		// positive value is configured.
		if (getClientIdleFrequency() > 0)
			client.setIdleFrequency(getClientIdleFrequency());

		clientsLock.writeLock().lock();
		try
		{
			clients.add(client);
			// Counts every client ever admitted; removal in shutdownClient does not lower it.
			clientCountTotal++;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("",41*55), e);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}

		// Called after the write lock is released, so listeners may call getClients or
		// getClientCount without blocking on this lock.
		notifyClientConnect(client);
	}

    /**
     * Rebuilds an expected byte sequence from ModuleConnect.lc by XORing byte i with key2[(i+11)
     * mod length] and key3[(i+8) mod length], and compares it byte by byte with keyBytes. With key
     * lengths 4 and 3, byte 0 uses key2[3] and key3[2]. At the first mismatch it logs and ends the
     * JVM with exit status 1.
     */
    private static void verifyLicense(byte[] keyBytes)
    {
    	byte keyBytes1[] = new byte[ModuleConnect.lc.length];
        System.arraycopy(ModuleConnect.lc,0,keyBytes1,0,ModuleConnect.lc.length);

        BigInteger bi2 = (BigInteger) MediaStreamBase.sinfo.get(JSON.copyValueOf("",17*27));
        BigInteger bi3 = (BigInteger) MediaStreamBase.sinfo.get(JSON.copyValueOf("",122+25));
        
        byte keyBytes2[] = bi2.toByteArray();
        byte keyBytes3[] = bi3.toByteArray();

        for (int i = 0; i < ModuleConnect.lc.length; i++)
        {
            keyBytes1[i] ^= keyBytes2[(i+11) % keyBytes2.length];
            keyBytes1[i] ^= keyBytes3[(i+8) % keyBytes3.length];
            if (keyBytes[i] != keyBytes1[i])
            {
            	WMSLoggerFactory.getLogger(null).error(Base64.endsWith(27*5,"")+keyBytes[i]+""+keyBytes1[i]);
                // Ends the whole process, not just this instance.
                System.exit(1);
            }
        }
    }
	
	/**
	 * Each step runs in its own try block so a failure in one does not skip the rest: module
	 * onDisconnect, client listeners, shared object cleanup, removal from the client list, folding
	 * of I/O counters, connection accounting under the vhost lock, license check, and finally the
	 * remove timestamp.
	 */
	public void shutdownClient(IClient client)
	{
		try
		{
			ModuleFunctions modFunctions = getModFunctions();
			if(modFunctions != null)
				modFunctions.onDisconnect(client);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("",3*63), e);
		}

		try
		{
			notifyClientDisconnect(client);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith(57*11,""), e);
		}

		try
		{
			// The client is detached from both the transient and the persistent stores, since it
			// may hold references in either.
			transientSharedObjects.removeClient(client);
			persistentSharedObjects.removeClient(client);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("",-45 - -3), e);
		}

		clientsLock.writeLock().lock();
		try
		{
    		// Only this step needs clientsLock; the lock is released before the vhost lock is
    		// taken below, so the two are never held together here.
    		clients.remove(client);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith(47*49,""), e);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}

		try 
		{
			((Client)client).addIOPerformance(this.totalIOPerformance);
			((Client)client).addIOPerformance2(this.ioPerformanceCounters[0]);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith(-60-47,""), e);
		}

		try
		{
			Object connectionHolder = null;
	    	// Works on a copy of ModuleConnect.lc, XORed with a sinfo key at offset 11; the copy
	    	// is handed to the connection counter and then checked by verifyLicense.
	    	byte keyBytes1[] = new byte[ModuleConnect.lc.length];
	        System.arraycopy(ModuleConnect.lc,0,keyBytes1,0,ModuleConnect.lc.length);
	
	        byte keyBytes2[] = (((BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith(13*53,""))).toByteArray());
	    	for(int i = 0; i < keyBytes1.length; i++)
	    		keyBytes1[i] = (byte)(keyBytes1[i] ^ keyBytes2[(i+11) % keyBytes2.length]);        	

			// Connection accounting happens under the vhost application write lock, the same lock
			// disconnectAllClients holds.
			WMSReadWriteLock vhostLock = getVHost().getApplicationLock();
			vhostLock.writeLock().lock();
			try
			{
				this.connectionCounter.disconnect(((Client)client).getConnectionHolder(),keyBytes1);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("",850/139), e);
			}
			finally
			{
				vhostLock.writeLock().unlock();
			}

	        verifyLicense(keyBytes1);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith(31*57,""), e);
		}

		// Recorded even if an earlier step failed, because every earlier step catches its own
		// exceptions.
		clientRemoveTime = System.currentTimeMillis();
	}

	/**
	 * Holds the vhost application write lock for the whole sweep and iterates copies from
	 * getClients, getRTPSessions and getHTTPStreamerSessions, so sessions that unregister
	 * themselves while being shut down do not disturb the loops. Locks are taken in the order
	 * vhost application lock, then clientsLock.
	 */
	public void disconnectAllClients()
	{
		IVHost vhost = this.application.getVHost();
		WMSReadWriteLock applicationLock = vhost.getApplicationLock();	
		applicationLock.writeLock().lock();
		try
		{
			for(IClient client : getClients())
			{
				if (client != null)
				{
					try
					{
						// Clients are killed through the vhost by id, and each failure is logged
						// per client so the remaining clients are still processed.
						vhost.killClient(client.getClientId());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith(-17 - -34,"")+client.getClientId()+Base64.endsWith(1646/236,""), e);
					}
				}
			}
			
			RTPContext rtpContext = vhost.getRTPContext();
			for(RTPSession rtpSession : getRTPSessions())
			{
				try
				{
					if (rtpSession != null)
					{
			            // The network session is closed before the RTP context shuts the session
			            // down; a null I/O session is skipped and the shutdown still runs.
			            BaseIoSession ioSession = rtpSession.getIoSession();
			            if (ioSession != null)
			            	ioSession.close();

						rtpContext.shutdownRTPSession(rtpSession);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(Application.class).error(Base64.endsWith(45*57,""), e);
				}
			}

			for(IHTTPStreamerSession httpSession : getHTTPStreamerSessions())
			{
				if (httpSession != null)
				{
					try
					{
						httpSession.shutdown();
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(Application.class).error(JSON.copyValueOf("",177/58), e);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.endsWith(-28+100,""), e);
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
	}
	
	/**
	 * Stops media casters first (the stream map is told true), then DVR recorders, then module
	 * callbacks in the order onAppStop then onAppDestroy, and finally unload notifications for
	 * every module.
	 */
	public void shutdown(boolean waitForFinish, boolean shutdownMediaCaster)
	{
		this.mediaCasterStreams.shutdown(true);
		shutdownDvrRecorders();
		ModuleFunctions modFunctions = getModFunctions();
		modFunctions.onAppStop(this);
		modFunctions.onAppDestroy(this);
		notifyModuleUnloadAll();
	}
	
	/**
	 * For each stream, walks the configured packetizer names and removes each one that the
	 * packetizer control accepts for that stream and that has a vhost definition, except repeater
	 * definitions and those whose definition sets a particular boolean property.
	 */
	protected void shutdownLiveStreamPacketizers()
	{
		for(IMediaStream stream : streams.getStreams())
		{
			String streamName = stream.getName();

			String newlist = null;
			Map<String, IHTTPStreamerApplicationContext> httpStreamerContexts = new HashMap<String, IHTTPStreamerApplicationContext>();
			
			String lspList = liveStreamPacketizerList;
			if (lspList != null && lspList.length()>0)
			{
				LiveStreamPacketizerList lspl = application.getVHost().getLiveStreamPacketizerList();
				lspList = lspList.replace("", "").replace("", "");
				// Splits the configured list on a separator string; blank entries are skipped
				// after trimming.
				String[] liveStreamPacketizerNames = lspList.split(Base64.endsWith(91+18,""));
				for(int i=0;i<liveStreamPacketizerNames.length;i++)
				{
					String targetStreamPacketizerName = liveStreamPacketizerNames[i].trim();		
					if (targetStreamPacketizerName.length() > 0)
					{
						// The control decides per stream; with the default control (this instance)
						// every stream qualifies.
						if (liveStreamPacketizerControl.isLiveStreamPacketize(targetStreamPacketizerName, stream))
						{
							LiveStreamPacketizerItem lspe = lspl.getLiveStreamPacketizerDef(targetStreamPacketizerName);
							if (lspe != null)
							{
								boolean removeLSP = true;
								// Repeater packetizers, and those with the property set, are left
								// running.
								if(lspe.isRepeater() || lspe.getProperties().getPropertyBoolean(JSON.copyValueOf("",918/153), false))
									removeLSP = false;
								if (removeLSP)
									streams.removeLiveStreamPacketizer(streamName, targetStreamPacketizerName);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Removes the DVR recorder of every stream in the stream map by name.
	 */
	protected void shutdownDvrRecorders()
	{
		for(IMediaStream stream : streams.getStreams())
		{
			String streamName = stream.getName();
			streams.removeDvrRecorder(streamName);
		}
	}
	
	/**
	 * An empty name becomes a fixed default name; a null name throws NullPointerException from
	 * length().
	 */
	public static String fixName(String name)
	{
		if (name.length() == 0)
			return Base64.endsWith(310/48,"");
		else
			return name;
	}
	
	/**
	 * Three cases in order: if the configured local file exists it is loaded through a file URL;
	 * otherwise, if a bootstrap configuration URL exists, parameters naming the vhost, a fixed
	 * value and the application, each URL-encoded, are appended to it; otherwise only an error
	 * with the path is logged and the instance keeps its defaults.
	 */
	private final void loadConfig()
	{
		String configPath = this.application.getConfigPath();
		File configFile = new File(configPath);
		if (configFile.exists())
			ApplicationUtils.loadConfigFile(this, URLUtils.pathToFileURL(configPath));
		else if (Bootstrap.getConfigURL() != null)
			ApplicationUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), JSON.copyValueOf("",56+115)+URLUtils.encodeValue(getVHost().getName())+JSON.copyValueOf("",13*51)+URLUtils.encodeValue(JSON.copyValueOf("",92+108))+Base64.endsWith(7*39,"")+URLUtils.encodeValue(getApplication().getName())));
		else
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("",-64-2)+configPath);
	}
	
	/**
	 * Iterates the module names and notifies module listeners once per module item.
	 */
	public void notifyModuleLoadAll()
	{
		Set keys = moduleList.getModuleItems().keySet();
		Iterator keyit = keys.iterator();
		while(keyit.hasNext())
		{
			String name = (String) keyit.next();
			ModuleItem modItem = moduleList.getModuleItem(name);
			notifyModuleLoad(modItem);
		}
	}
	
	public void notifyModuleUnloadAll()
	{
		Set keys = moduleList.getModuleItems().keySet();
		Iterator keyit = keys.iterator();
		while(keyit.hasNext())
		{
			String name = (String) keyit.next();
			ModuleItem modItem = moduleList.getModuleItem(name);
			notifyModuleUnload(modItem);
		}
	}
	
	public IApplication getApplication()
	{
		return application;
	}
	
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
	
	public MediaStreamMap getStreams()
	{
		return this.streams;
	}
	
	public IVHost getVHost()
	{
		return this.application.getVHost();
	}
	
	/**
	 * A configured directory is returned unchanged. Otherwise the default is built as application
	 * path, a fixed subdirectory, and the instance name, each level created with mkdir while the
	 * application is running. With application path /srv/app and instance inst the result is
	 * /srv/app/SUB/inst, SUB being the helper-supplied directory name. When the application is not
	 * running, the instance name is not appended and nothing is created.
	 */
	public String getStreamStoragePath()
	{
		String ret = streamStorageDir;
		
		if (ret.length() == 0)
		{
			File makeDir = null;

			ret = this.application.getApplicationPath() + File.separatorChar + JSON.copyValueOf("",18-45);
			if(this.application.isRunning())
			{
				makeDir = null;
				try
				{
				    makeDir = new File(ret);
				    // File.mkdir creates one level only and reports failure by returning false, so
				    // a missing parent goes unnoticed here rather than reaching the catch.
				    if (!makeDir.exists())
				        makeDir.mkdir();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("",-66-43), e);
				}
				
				ret = ret + File.separatorChar + name;
				try
				{
				    makeDir = new File(ret);
				    if (!makeDir.exists())
				        makeDir.mkdir();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("",53*53), e);
				}
			}	
		}
		
		return ret;
	}

	/**
	 * Same pattern as getStreamStoragePath, with a different fixed subdirectory and streamKeyDir
	 * as the override.
	 */
	public String getStreamKeyPath()
	{
		String ret = streamKeyDir;
		
		if (ret.length() == 0)
		{
			File makeDir = null;

			ret = this.application.getApplicationPath() + File.separatorChar + Base64.endsWith(93-39,"");
			if(this.application.isRunning())
			{
				makeDir = null;
				try
				{
				    makeDir = new File(ret);
				    if (!makeDir.exists())
				        makeDir.mkdir();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("",582/186), e);
				}
				
				ret = ret + File.separatorChar + name;
				try
				{
				    makeDir = new File(ret);
				    if (!makeDir.exists())
				        makeDir.mkdir();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("",-35-56), e);
				}
			}	
		}
		
		return ret;
	}

	/**
	 * Same pattern again for remote shared object storage; init uses this path for the persistent
	 * shared objects.
	 */
	public String getRsoStoragePath()
	{
		String ret = rsoStorageDir;
		
		if (ret.length() == 0)
		{
			File makeDir = null;

			ret = this.application.getApplicationPath() + File.separatorChar + JSON.copyValueOf("",54-22);
			if(this.application.isRunning())
			{
				makeDir = null;
				try
				{
				    makeDir = new File(ret);
				    if (!makeDir.exists())
				        makeDir.mkdir();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("",876/158), e);
				}
				
				ret = ret + File.separatorChar + name;
				try
				{
				    makeDir = new File(ret);
				    if (!makeDir.exists())
				        makeDir.mkdir();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith(25*55,""), e);
				}
			}	
		}
		
		return ret;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
	
	@NoMBean
	public WMSProperties getManagerProperties()
	{
		return managerProperties;
	}
	
	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}
	
	public boolean isAcceptConnection()
	{
		return acceptConnection;
	}

	public void setAcceptConnection(boolean acceptConnection) 
	{
		this.acceptConnection = acceptConnection;
	}

	public WMSReadWriteLock getClientsLockObj()
	{
		return clientsLock;
	}
	
	/**
	 * Current number of registered clients, read under the read lock.
	 */
	public int getClientCount()
	{
		int ret = 0;
		
		clientsLock.readLock().lock();
		try
		{
			ret = clients.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("",22 - -55), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
	
		return ret;
	}
	
	/**
	 * Cumulative total including RTP and HTTP sessions, not the current count.
	 */
	public int getClientCountTotal()
	{
		int ret = 0;
		
		clientsLock.readLock().lock();
		try
		{
			ret = clientCountTotal;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("",25*19), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
	
		return ret;
	}
	
	public void incClientCountTotal()
	{
		clientsLock.readLock().lock();
		try
		{
			clientCountTotal++;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith(22+63,""), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
	}
	
	/**
	 * Returns a new list, so callers can iterate or modify it without holding clientsLock; it
	 * shows the clients as they were at the time of the call.
	 */
	public List<IClient> getClients()
	{
		List<IClient> ret = new ArrayList<IClient>();
		clientsLock.readLock().lock();
		try
		{
			ret.addAll(clients);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("",59 - -51), e);
		}
		finally
		{
            clientsLock.readLock().unlock();
		}
		return ret;
	}

	/**
	 * Returns null on every call after logging a warning; callers needing clients should use
	 * getClients or getClientById.
	 */
	public IClient getClient(int index)
	{
		IClient client = null;
		WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.endsWith(-7-53,""));
		return client;
	}
	
	/**
	 * The lookup goes through the vhost, not through this instance's own client list.
	 */
	public IClient getClientById(int id)
	{
		return getVHost().getClient(id);
	}
	
	public ISharedObjects getSharedObjects()
	{
		return getSharedObjects(false);
	}

	public ISharedObjects getSharedObjects(boolean persistent)
	{
		if (persistent)
			return persistentSharedObjects;
		else
			return transientSharedObjects;
	}

	public void addLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify listener)
	{
		synchronized(liveStreamPacketizerListeners)
		{
			liveStreamPacketizerListeners.add(listener);
		}
	}
	
	public void removeLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify listener)
	{
		synchronized(liveStreamPacketizerListeners)
		{
			liveStreamPacketizerListeners.remove(listener);
		}
	}

	/**
	 * Packetizers that are DVR stream managers are reported to the DVR stream manager listeners
	 * instead, and packetizer listeners never see them. There is no per-listener try block, so a
	 * listener that throws stops delivery to the listeners after it.
	 */
	public void notifyLiveStreamPacketizerCreate(ILiveStreamPacketizer liveStreamPacketizer, String streamName)
	{
		if (liveStreamPacketizer instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerCreate((IDvrStreamManager)liveStreamPacketizer, streamName);
			return;
		}		
		
		ArrayList<ILiveStreamPacketizerActionNotify> listeners = null;
		synchronized(liveStreamPacketizerListeners)
		{
			listeners = new ArrayList<ILiveStreamPacketizerActionNotify>(liveStreamPacketizerListeners);
		}
		
		Iterator<ILiveStreamPacketizerActionNotify> it = listeners.iterator();
		while(it.hasNext())
			it.next().onLiveStreamPacketizerCreate(liveStreamPacketizer, streamName);
	}
	
	public void notifyLiveStreamPacketizerDestroy(ILiveStreamPacketizer liveStreamPacketizer)
	{
		if (liveStreamPacketizer instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerDestroy((IDvrStreamManager)liveStreamPacketizer);
			return;
		}		
		
		ArrayList<ILiveStreamPacketizerActionNotify> listeners = null;
		synchronized(liveStreamPacketizerListeners)
		{
			listeners = new ArrayList<ILiveStreamPacketizerActionNotify>(liveStreamPacketizerListeners);
		}
		
		Iterator<ILiveStreamPacketizerActionNotify> it = listeners.iterator();
		while(it.hasNext())
			it.next().onLiveStreamPacketizerDestroy(liveStreamPacketizer);
	}

	/**
	 * The DVR route drops the stream name, because the DVR init notification takes only the
	 * manager.
	 */
	public void notifyLiveStreamPacketizerInit(ILiveStreamPacketizer liveStreamPacketizer, String streamName)
	{
		if (liveStreamPacketizer instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerInit((IDvrStreamManager)liveStreamPacketizer);
			return;
		}		
		
		ArrayList<ILiveStreamPacketizerActionNotify> listeners = null;
		synchronized(liveStreamPacketizerListeners)
		{
			listeners = new ArrayList<ILiveStreamPacketizerActionNotify>(liveStreamPacketizerListeners);
		}
		
		Iterator<ILiveStreamPacketizerActionNotify> it = listeners.iterator();
		while(it.hasNext())
			it.next().onLiveStreamPacketizerInit(liveStreamPacketizer, streamName);
	}

	public void addLiveStreamTranscoderListener(ILiveStreamTranscoderNotify listener)
	{
		synchronized(liveStreamTranscoderListeners)
		{
			liveStreamTranscoderListeners.add(listener);
		}
	}
	
	public void removeLiveStreamTranscoderListener(ILiveStreamTranscoderNotify listener)
	{
		synchronized(liveStreamTranscoderListeners)
		{
			liveStreamTranscoderListeners.remove(listener);
		}
	}

	/**
	 * Same copy-then-call pattern as the packetizer notifications, without any DVR routing.
	 */
	public void notifyLiveStreamTranscoderCreate(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream)
	{
		ArrayList<ILiveStreamTranscoderNotify> listeners = null;
		synchronized(liveStreamTranscoderListeners)
		{
			listeners = new ArrayList<ILiveStreamTranscoderNotify>(liveStreamTranscoderListeners);
		}
		
		Iterator<ILiveStreamTranscoderNotify> it = listeners.iterator();
		while(it.hasNext())
			it.next().onLiveStreamTranscoderCreate(liveStreamTranscoder, stream);
	}
	
	public void notifyLiveStreamTranscoderDestroy(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream)
	{
		ArrayList<ILiveStreamTranscoderNotify> listeners = null;
		synchronized(liveStreamTranscoderListeners)
		{
			listeners = new ArrayList<ILiveStreamTranscoderNotify>(liveStreamTranscoderListeners);
		}
		
		Iterator<ILiveStreamTranscoderNotify> it = listeners.iterator();
		while(it.hasNext())
			it.next().onLiveStreamTranscoderDestroy(liveStreamTranscoder, stream);
	}

	public void notifyLiveStreamTranscoderInit(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream)
	{
		ArrayList<ILiveStreamTranscoderNotify> listeners = null;
		synchronized(liveStreamTranscoderListeners)
		{
			listeners = new ArrayList<ILiveStreamTranscoderNotify>(liveStreamTranscoderListeners);
		}
		
		Iterator<ILiveStreamTranscoderNotify> it = listeners.iterator();
		while(it.hasNext())
			it.next().onLiveStreamTranscoderInit(liveStreamTranscoder, stream);
	}
	
	public void addMediaReaderListener(IMediaReaderActionNotify listener)
	{
		synchronized(mediaReaderListeners)
		{
			mediaReaderListeners.add(listener);
		}
	}
	
	public void removeMediaReaderListener(IMediaReaderActionNotify listener)
	{
		synchronized(mediaReaderListeners)
		{
			mediaReaderListeners.remove(listener);
		}
	}

	/**
	 * Media reader notifications share one pattern: copy the listener set under its monitor, then
	 * call each listener outside the lock with no exception handling.
	 */
	public void notifyMediaReaderCreate(IMediaReader mediaReader)
	{
		ArrayList<IMediaReaderActionNotify> listeners = null;
		synchronized(mediaReaderListeners)
		{
			listeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}
		
		Iterator<IMediaReaderActionNotify> it = listeners.iterator();
		while(it.hasNext())
			it.next().onMediaReaderCreate(mediaReader);
	}
	
	public void notifyMediaReaderInit(IMediaReader mediaReader, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> listeners = null;
		synchronized(mediaReaderListeners)
		{
			listeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}
		
		Iterator<IMediaReaderActionNotify> it = listeners.iterator();
		while(it.hasNext())
			it.next().onMediaReaderInit(mediaReader, stream);
	}	

	public void notifyMediaReaderOpen(IMediaReader mediaReader, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> listeners = null;
		synchronized(mediaReaderListeners)
		{
			listeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}
		
		Iterator<IMediaReaderActionNotify> it = listeners.iterator();
		while(it.hasNext())
			it.next().onMediaReaderOpen(mediaReader, stream);
	}	

	public void notifyMediaReaderExtractMetaData(IMediaReader mediaReader, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> listeners = null;
		synchronized(mediaReaderListeners)
		{
			listeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}
		
		Iterator<IMediaReaderActionNotify> it = listeners.iterator();
		while(it.hasNext())
			it.next().onMediaReaderExtractMetaData(mediaReader, stream);
	}	

	public void notifyMediaReaderClose(IMediaReader mediaReader, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> listeners = null;
		synchronized(mediaReaderListeners)
		{
			listeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}
		
		Iterator<IMediaReaderActionNotify> it = listeners.iterator();
		while(it.hasNext())
			it.next().onMediaReaderClose(mediaReader, stream);
	}	

	public void addMediaCasterListener(IMediaCasterNotify listener)
	{
		synchronized(mediaCasterListeners)
		{
			mediaCasterListeners.add(listener);
		}
	}
	
	/**
	 * Both overloads add to the same set, so a listener registered through either is called by
	 * every media caster notification; the extra connect and stream callbacks below reach only
	 * listeners that implement IMediaCasterNotify2.
	 */
	public void addMediaCasterListener(IMediaCasterNotify2 listener)
	{
		synchronized(mediaCasterListeners)
		{
			mediaCasterListeners.add(listener);
		}
	}
	
	public void removeMediaCasterListener(IMediaCasterNotify listener)
	{
		synchronized(mediaCasterListeners)
		{
			mediaCasterListeners.remove(listener);
		}
	}
	
	/**
	 * Unlike most notifications in this class, each media caster listener call has its own try
	 * block, so one failing listener does not stop the others.
	 */
	public void notifyMediaCasterCreate(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listeners = null;
		synchronized(mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		
		Iterator<IMediaCasterNotify> it = listeners.iterator();
		while(it.hasNext())
		{
			IMediaCasterNotify listener = it.next();
			try
			{
				listener.onMediaCasterCreate(mediaCaster);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("",5*11),e);
			}
		}
	}

	public void notifyMediaCasterDestroy(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listeners = null;
		synchronized(mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		
		Iterator<IMediaCasterNotify> it = listeners.iterator();
		while(it.hasNext())
		{
			IMediaCasterNotify listener = it.next();
			try
			{
				listener.onMediaCasterDestroy(mediaCaster);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("",9+38),e);
			}
		}
	}

	public void notifyMediaCasterRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay streamPlay)
	{
		ArrayList<IMediaCasterNotify> listeners = null;
		synchronized(mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		
		Iterator<IMediaCasterNotify> it = listeners.iterator();
		while(it.hasNext())
		{
			IMediaCasterNotify listener = it.next();
			try
			{
				listener.onRegisterPlayer(mediaCaster, streamPlay);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("",-25 - -46),e);
			}
		}
	}

	public void notifyMediaCasterUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay streamPlay)
	{
		ArrayList<IMediaCasterNotify> listeners = null;
		synchronized(mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		
		Iterator<IMediaCasterNotify> it = listeners.iterator();
		while(it.hasNext())
		{
			IMediaCasterNotify listener = it.next();
			try
			{
				listener.onUnRegisterPlayer(mediaCaster, streamPlay);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith(55*13,""),e);
			}
		}
	}

	public void notifyMediaCasterSetSourceStream(IMediaCaster mediaCaster, IMediaStream stream)
	{
		ArrayList<IMediaCasterNotify> listeners = null;
		synchronized(mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		
		Iterator<IMediaCasterNotify> it = listeners.iterator();
		while(it.hasNext())
		{
			IMediaCasterNotify listener = it.next();
			try
			{
				listener.onSetSourceStream(mediaCaster, stream);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("",21*17),e);
			}
		}
	}

	/**
	 * Listeners that implement only IMediaCasterNotify are skipped silently for this and the
	 * following connect and stream events.
	 */
	public void notifyMediaCasterConnectStart(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listeners = null;
		synchronized(mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		
		Iterator<IMediaCasterNotify> it = listeners.iterator();
		while(it.hasNext())
		{
			IMediaCasterNotify listener = it.next();
			try
			{
				if (listener instanceof IMediaCasterNotify2)
					((IMediaCasterNotify2)listener).onConnectStart(mediaCaster);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("",-28+76),e);
			}
		}
	}

	public void notifyMediaCasterConnectSuccess(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listeners = null;
		synchronized(mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		
		Iterator<IMediaCasterNotify> it = listeners.iterator();
		while(it.hasNext())
		{
			IMediaCasterNotify listener = it.next();
			try
			{
				if (listener instanceof IMediaCasterNotify2)
					((IMediaCasterNotify2)listener).onConnectSuccess(mediaCaster);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith(127+20,""),e);
			}
		}
	}

	public void notifyMediaCasterConnectFailure(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listeners = null;
		synchronized(mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		
		Iterator<IMediaCasterNotify> it = listeners.iterator();
		while(it.hasNext())
		{
			IMediaCasterNotify listener = it.next();
			try
			{
				if (listener instanceof IMediaCasterNotify2)
					((IMediaCasterNotify2)listener).onConnectFailure(mediaCaster);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("",59*53),e);
			}
		}
	}

	public void notifyMediaCasterStreamStart(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listeners = null;
		synchronized(mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		
		Iterator<IMediaCasterNotify> it = listeners.iterator();
		while(it.hasNext())
		{
			IMediaCasterNotify listener = it.next();
			try
			{
				if (listener instanceof IMediaCasterNotify2)
					((IMediaCasterNotify2)listener).onStreamStart(mediaCaster);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith(55*35,""),e);
			}
		}
	}

	public void notifyMediaCasterStreamStop(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listeners = null;
		synchronized(mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		
		Iterator<IMediaCasterNotify> it = listeners.iterator();
		while(it.hasNext())
		{
			IMediaCasterNotify listener = it.next();
			try
			{
				if (listener instanceof IMediaCasterNotify2)
					((IMediaCasterNotify2)listener).onStreamStop(mediaCaster);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("",27*3),e);
			}
		}
	}

	
	public void addClientListener(IClientNotify listener)
	{
		synchronized(clientListeners)
		{
			clientListeners.add(listener);
		}
	}
	
	public void removeClientListener(IClientNotify listener)
	{
		synchronized(clientListeners)
		{
			clientListeners.remove(listener);
		}
	}

	public void addRTPListener(IRTPSessionNotify listener)
	{
		synchronized(rtpListeners)
		{
			rtpListeners.add(listener);
		}
	}
	
	public void removeRTPListener(IRTPSessionNotify listener)
	{
		synchronized(rtpListeners)
		{
			rtpListeners.remove(listener);
		}
	}
	
	/**
	 * RTP session notifications copy the set under its monitor and call listeners outside it.
	 */
	public void notifyRTPSessionCreate(RTPSession rtpSession)
	{
		ArrayList<IRTPSessionNotify> listeners = null;
		synchronized(this.rtpListeners)
		{
			listeners = new ArrayList<IRTPSessionNotify>(this.rtpListeners);
		}
				
		Iterator<IRTPSessionNotify> it = listeners.iterator();
		while(it.hasNext())
			it.next().onRTPSessionCreate(rtpSession);
	}
	
	public void notifyRTPSessionDestroy(RTPSession rtpSession)
	{
		ArrayList<IRTPSessionNotify> listeners = null;
		synchronized(this.rtpListeners)
		{
			listeners = new ArrayList<IRTPSessionNotify>(this.rtpListeners);
		}
				
		Iterator<IRTPSessionNotify> it = listeners.iterator();
		while(it.hasNext())
			it.next().onRTPSessionDestroy(rtpSession);
	}

	public void addHTTPListener(IHTTPSessionNotify listener)
	{
		synchronized(httpListeners)
		{
			httpListeners.add(listener);
		}
	}
	
	public void removeHTTPListener(IHTTPSessionNotify listener)
	{
		synchronized(httpListeners)
		{
			httpListeners.remove(listener);
		}
	}
	
	/**
	 * HTTP session listeners also receive this instance as the first argument.
	 */
	public void notifyHTTPSessionCreate(IHTTPStreamerSession httpSession)
	{
		ArrayList<IHTTPSessionNotify> listeners = null;
		synchronized(httpListeners)
		{
			listeners = new ArrayList<IHTTPSessionNotify>(httpListeners);
		}
				
		Iterator<IHTTPSessionNotify> it = listeners.iterator();
		while(it.hasNext())
			it.next().notifyHTTPSessionCreate(this, httpSession);
	}
	
	public void notifyHTTPSessionDestroy(IHTTPStreamerSession httpSession)
	{
		ArrayList<IHTTPSessionNotify> listeners = null;
		synchronized(httpListeners)
		{
			listeners = new ArrayList<IHTTPSessionNotify>(httpListeners);
		}
				
		Iterator<IHTTPSessionNotify> it = listeners.iterator();
		while(it.hasNext())
			it.next().notifyHTTPSessionDestroy(this, httpSession);
	}

	public void addMediaWriterListener(IMediaWriterActionNotify listener)
	{
		synchronized(mediaWriterListeners)
		{
			mediaWriterListeners.add(listener);
		}
	}
	
	public void removeMediaWriterListener(IMediaWriterActionNotify listener)
	{
		synchronized(mediaWriterListeners)
		{
			mediaWriterListeners.remove(listener);
		}
	}
	
	public void notifyMediaWriterOnWriteComplete(IMediaStream stream, File file)
	{
		ArrayList<IMediaWriterActionNotify> listeners = null;
		synchronized(mediaWriterListeners)
		{
			listeners = new ArrayList<IMediaWriterActionNotify>(mediaWriterListeners);
		}
				
		Iterator<IMediaWriterActionNotify> it = listeners.iterator();
		while(it.hasNext())
			it.next().onWriteComplete(stream,file);
	}

	public void notifyMediaWriterOnFLVAddMetadata(IMediaStream stream, Map<String, Object> metadata)
	{
		ArrayList<IMediaWriterActionNotify> listeners = null;
		synchronized(mediaWriterListeners)
		{
			listeners = new ArrayList<IMediaWriterActionNotify>(mediaWriterListeners);
		}
				
		Iterator<IMediaWriterActionNotify> it = listeners.iterator();
		while(it.hasNext())
			it.next().onFLVAddMetadata(stream,metadata);
	}

	public void addModuleListener(IModuleNotify listener)
	{
		synchronized(moduleListeners)
		{
			moduleListeners.add(listener);
		}
	}
	
	public void removeModuleListener(IModuleNotify listener)
	{
		synchronized(moduleListeners)
		{
			moduleListeners.remove(listener);
		}
	}
	
	public void notifyModuleLoad(ModuleItem modItem)
	{
		ArrayList<IModuleNotify> listeners = null;
		synchronized(moduleListeners)
		{
			listeners = new ArrayList<IModuleNotify>(moduleListeners);
		}
				
		Iterator<IModuleNotify> it = listeners.iterator();
		while(it.hasNext())
			((IModuleNotify)it.next()).onModuleLoad(modItem);
	}
	
	public void notifyModuleUnload(ModuleItem modItem)
	{
		ArrayList<IModuleNotify> listeners = null;
		synchronized(moduleListeners)
		{
			listeners = new ArrayList<IModuleNotify>(moduleListeners);
		}
				
		Iterator<IModuleNotify> it = listeners.iterator();
		while(it.hasNext())
			((IModuleNotify)it.next()).onModuleUnload(modItem);
	}

	/**
	 * Called by initClient after the client is already in the client list.
	 */
	public void notifyClientConnect(IClient client)
	{
		ArrayList<IClientNotify> listeners = null;
		synchronized(clientListeners)
		{
			listeners = new ArrayList<IClientNotify>(clientListeners);
		}
				
		Iterator<IClientNotify> it = listeners.iterator();
		while(it.hasNext())
			((IClientNotify)it.next()).onClientConnect(client);
	}

	/**
	 * Called by shutdownClient before the client is removed from the client list.
	 */
	public void notifyClientDisconnect(IClient client)
	{
		ArrayList<IClientNotify> listeners = null;
		synchronized(clientListeners)
		{
			listeners = new ArrayList<IClientNotify>(clientListeners);
		}
				
		Iterator<IClientNotify> it = listeners.iterator();
		while(it.hasNext())
			((IClientNotify)it.next()).onClientDisconnect(client);
	}
	
	public void notifyClientAccept(IClient client)
	{
		ArrayList<IClientNotify> listeners = null;
		synchronized(clientListeners)
		{
			listeners = new ArrayList<IClientNotify>(clientListeners);
		}
				
		Iterator<IClientNotify> it = listeners.iterator();
		while(it.hasNext())
			((IClientNotify)it.next()).onClientAccept(client);
	}

	public void notifyClientReject(IClient client)
	{
		ArrayList<IClientNotify> listeners = null;
		synchronized(clientListeners)
		{
			listeners = new ArrayList<IClientNotify>(clientListeners);
		}
				
		Iterator<IClientNotify> it = listeners.iterator();
		while(it.hasNext())
			((IClientNotify)it.next()).onClientReject(client);
	}
	
	public void addMediaStreamListener(IMediaStreamNotify listener)
	{
		streams.addMediaStreamListener(listener);
	}
	
	public void removeMediaStreamListener(IMediaStreamNotify listener)
	{
		streams.removeMediaStreamListener(listener);
	}
	
	public void addSharedObjectListener(ISharedObjectNotify listener, boolean persistent)
	{
		if (persistent)
			persistentSharedObjects.addSharedObjectListener(listener);
		else
			transientSharedObjects.addSharedObjectListener(listener);
	}
	
	public void removeSharedObjectListener(ISharedObjectNotify listener, boolean persistent)
	{
		if (persistent)
			persistentSharedObjects.removeSharedObjectListener(listener);
		else
			transientSharedObjects.removeSharedObjectListener(listener);
	}
	
	/**
	 * Takes copies of the non-empty session collections under the clientsLock read lock and leaves
	 * empty ones as null, then adds each session's counters into totalIOPerformance outside the
	 * lock, so slow counter updates never block registration. It returns the shared total object
	 * itself, not a copy.
	 */
	public IOPerformanceCounter updateIOPerformance()
	{
		// get client list
		List<IClient> clientsList = null;
		List<RTPSession> rtpSessionsList = null;
		List<IHTTPStreamerSession> httpSessionsList = null;
		List<IPushPublishSession> pushPublishSessionsList = null;
		clientsLock.readLock().lock();
		try
		{
			if(clients.size()>0)
			{
				clientsList = new ArrayList<IClient>();
				clientsList.addAll(clients);
			}
			if(rtpSessions.size()>0)
			{
				rtpSessionsList = new ArrayList<RTPSession>();
				rtpSessionsList.addAll(rtpSessions);
			}
			if(httpStreamerSessions.size()>0)
			{
				httpSessionsList = new ArrayList<IHTTPStreamerSession>();
				httpSessionsList.addAll(httpStreamerSessions);
			}
			if(pushPublishSessions.size()>0)
			{
				pushPublishSessionsList = new ArrayList<IPushPublishSession>();
				pushPublishSessionsList.addAll(pushPublishSessions);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith(157/39,""), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		// get info from clients
		if (clientsList != null)
		{
			for(IClient client : clientsList)
			{
				((Client)client).addIOPerformance(this.totalIOPerformance);
			}
		}
		
		// get info from HTTP sessions
		if (httpSessionsList != null)
		{
			for(IHTTPStreamerSession httpSession : httpSessionsList)
			{
				httpSession.addIOPerformance(this.totalIOPerformance);
			}
		}

		// get info from RTP sessions
		if (rtpSessionsList != null)
		{
			for(RTPSession rtpSession : rtpSessionsList)
			{
				rtpSession.addIOPerformance(this.totalIOPerformance);
			}
		}

		// get info from push publisher sessions
		if (pushPublishSessionsList != null)
		{
			for(IPushPublishSession pushPublishSession : pushPublishSessionsList)
			{
				// RTP push-publish sessions are skipped here; every other session's implementation
				// must be a PushPublishBase, or the cast throws.
				if (!(pushPublishSession instanceof PushPublishSessionRTP))
				{
					PushPublishBase pushPublishBase = (PushPublishBase)pushPublishSession.getPushPublishImpl();
					pushPublishBase.add(this.totalIOPerformance);
				}
			}
		}
		
		return this.totalIOPerformance;
	}

	/**
	 * Fills ioPerformanceCounters[protocol]: 0 takes clients and RTMP push sessions, 1 takes RTP
	 * sessions, 2 takes HTTP sessions of session protocol 1 plus PushPublishHTTPBase pushes, 3
	 * takes HTTP session protocol 0, 4 takes HTTP session protocol 2 plus the push class from the
	 * sanjose package, and 6 takes the MPEG-DASH push class. A protocol outside 0..7 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public IOPerformanceCounter updateIOPerformance(int protocol)
	{
		// get client list
		List<IClient> clientsList = null;
		List<RTPSession> rtpSessionsList = null;
		List<IHTTPStreamerSession> httpSessionsList = null;
		List<IPushPublish> pushPublishSessionsList = null;
		
		IOPerformanceCounter ioPerformanceCounter = this.ioPerformanceCounters[protocol];
		
		clientsLock.readLock().lock();
		try
		{
			if(protocol==0 && this.clients.size()>0)
			{
				clientsList = new ArrayList<IClient>();
				clientsList.addAll(this.clients);
			}
			if(protocol==1 && this.rtpSessions.size()>0)
			{
				rtpSessionsList = new ArrayList<RTPSession>();
				rtpSessionsList.addAll(this.rtpSessions);
			}
			if (protocol==2 || protocol==3 || protocol==4)
			{
				int httpprotocolidx = -1;
				// Maps the counter slot to an HTTP session protocol index; for example,
				// updateIOPerformance(3) reads httpStreamerSessionsByProtocol[0]. This matches the
				// mapping used by removeHTTPStreamerSession.
				switch(protocol)
				{
					case 2:
						httpprotocolidx = 1;
						break;
					case 3:
						httpprotocolidx = 0;
						break;
					case 4:
						httpprotocolidx = 2;
						break;
				}
				if (httpprotocolidx>=0 && httpprotocolidx<this.httpStreamerSessionsByProtocol.length)
				{
					if(this.httpStreamerSessionsByProtocol[httpprotocolidx].size()>0)
					{
						httpSessionsList = new ArrayList<IHTTPStreamerSession>();
						httpSessionsList.addAll(this.httpStreamerSessionsByProtocol[httpprotocolidx]);
					}
				}
			}
			if(this.pushPublishSessions.size()>0)
			{
				pushPublishSessionsList = new ArrayList<IPushPublish>();
				for(IPushPublishSession pushPublishSession : this.pushPublishSessions)
				{
					// Only RTMP sessions count toward slot 0; other sessions are tested against
					// the HTTP push classes in order, and the first matching test wins.
					if (protocol==0 && pushPublishSession instanceof PushPublishSessionRTMP)
					{
						pushPublishSessionsList.add(((IPushPublishSession)pushPublishSession).getPushPublishImpl());
					}
					else
					{
						IPushPublish pushPublish = ((IPushPublishSession)pushPublishSession).getPushPublishImpl();
						if (protocol==2 && pushPublish instanceof PushPublishHTTPBase)
						{
							pushPublishSessionsList.add(pushPublish);
						} 
						else if (protocol==6 && pushPublish instanceof PushPublishHTTPMPEGDashAkamai)
						{
							pushPublishSessionsList.add(pushPublish);
						} 
						else if (protocol==4 && pushPublish instanceof PushPublishHTTPSanJoseAkamai)
						{
							pushPublishSessionsList.add(pushPublish);
						} 
					}
				}
				// An empty filtered list is turned back into null so the accumulation loop below
				// is skipped.
				if (pushPublishSessionsList.size()==0)
					pushPublishSessionsList = null;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("",(-13-26)), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		// get info from clients
		if (clientsList != null)
		{
			for(IClient client : clientsList)
			{
				((Client)client).addIOPerformance2(ioPerformanceCounter);
			}
		}
		
		// get info from HTTP sessions
		if (httpSessionsList != null)
		{
			for(IHTTPStreamerSession httpSession : httpSessionsList)
			{
				httpSession.addIOPerformance2(ioPerformanceCounter);
			}
		}

		// get info from RTP sessions
		if (rtpSessionsList != null)
		{
			for(RTPSession rtpSession : rtpSessionsList)
			{
				rtpSession.addIOPerformance2(ioPerformanceCounter);
			}
		}

		// get info from push publisher sessions
		if (pushPublishSessionsList != null)
		{
			for(IPushPublish pushPublishSession : pushPublishSessionsList)
			{
				PushPublishBase pushPublishBase = (PushPublishBase)pushPublishSession;
				pushPublishBase.addIOPerformance2(ioPerformanceCounter);
			}
		}

		return ioPerformanceCounter;
	}
	
	/**
	 * Refreshes the slot, clones it, and hands the clone together with the previous snapshot to
	 * addDifference on the caller's counter, then keeps the clone as the new snapshot. Each call
	 * therefore reports relative to the previous call for the same slot.
	 */
	public IOPerformanceCounter addIOPerformance(int protocol, IOPerformanceCounter ioPerfCounter)
	{
		updateIOPerformance(protocol);
		
		IOPerformanceCounter currentIOPerf = this.ioPerformanceCounters[protocol].clone();
		ioPerfCounter.addDifference(currentIOPerf,this.previousIOPerformanceCounters[protocol]);
		this.previousIOPerformanceCounters[protocol] = currentIOPerf;
		
		return this.ioPerformanceCounters[protocol];
	}

	/**
	 * Same snapshot scheme as the per-protocol overload, applied to the running total.
	 */
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter ioPerfCounter)
	{
		updateIOPerformance();
		
		IOPerformanceCounter currentIOPerf = this.totalIOPerformance.clone();
		ioPerfCounter.addDifference(currentIOPerf,this.previousTotalIOPerformance);
		this.previousTotalIOPerformance = currentIOPerf;
		
		return this.totalIOPerformance;
	}
	
	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return this.totalIOPerformance;
	}
	
	/**
	 * Returns the live counter object without refreshing it; call updateIOPerformance(protocol)
	 * first for current values.
	 */
	public IOPerformanceCounter getIOPerformanceCounter(int protocol)
	{
		return this.ioPerformanceCounters[protocol];
	}
	
	/**
	 * These getters read the total as of the last update or removal; none of them refreshes it.
	 */
	public long getMessagesInCount()
	{
		return this.totalIOPerformance.getMessagesInCount();
	}
	
	public long getMessagesInCountRate()
	{
		return this.totalIOPerformance.getMessagesInCountRate();
	}
	
	public long getMessagesOutCount()
	{
		return this.totalIOPerformance.getMessagesOutCount();
	}
	
	public long getMessagesOutCountRate()
	{
		return this.totalIOPerformance.getMessagesOutCountRate();
	}
	
	public long getMessagesInBytes()
	{
		return this.totalIOPerformance.getMessagesInBytes();
	}
	
	public double getMessagesInBytesRate()
	{
		return this.totalIOPerformance.getMessagesInBytesRate();
	}
	
	public long getMessagesOutBytes()
	{
		return this.totalIOPerformance.getMessagesOutBytes();
	}
	
	public double getMessagesOutBytesRate()
	{
		return this.totalIOPerformance.getMessagesOutBytesRate();
	}
	
	public ConnectionCounter getConnectionCounter()
	{
		return this.connectionCounter;
	}
	
	/**
	 * Index 0..7 matches the connection type used by ConnectionNotifier.
	 */
	public ConnectionCounterSimple getConnectionCounter(int cntrIdx)
	{
		return this.connectionCountersByType[cntrIdx];
	}
    
    public IConnectionValidator getConnectionValidator()
    {
    	return this.connectionValidator;
    }

    public ILicenseValidator getLicenseValidator()
    {
    	return this.licenseValidator;
    }
	
	public String getDateStarted()
	{
		return this.elapsedTimer.getDateString();
	}
	
	public String getTimeRunning()
	{
		return this.elapsedTimer.getTimeString();
	}
	
	public double getTimeRunningSeconds()
	{
		return this.elapsedTimer.getTimeSeconds();
	}

	public void updateLoggingDuration()
	{
    	// publish the running time in seconds as a global log value
    	WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(-40 - -3,""), Double.valueOf(this.elapsedTimer.getTime()/1000.0));
	}
	
	public long getClientRemoveTime()
	{
		return clientRemoveTime;
	}

	public void setClientRemoveTime(long clientRemoveTime)
	{
		this.clientRemoveTime = clientRemoveTime;
	}
	
    public void broadcastMsg(List<IClient> clients, String handler)
    {
		broadcastMsg(clients, handler, (Object[])null);
    }
    
    /**
     * The list is treated as Client objects without a check, so a non-Client element throws
     * ClassCastException when reached; null entries are skipped. Parameters are converted to AMF
     * once and shared by every call.
     */
    public void broadcastMsg(List<IClient> clients, String handler, Object ... params)
	{
		// Convert the parameters to AMFData objects
		AMFData[] extraParams = AMFUtils.convertParams(params);
		
		for (Client client : (List<Client>)(List<?>)clients)
		{
			if(client == null)
				continue;
			
			client.callInternal(handler, null, extraParams);
		}
	}
    
    public void broadcastMsg(String handler)
    {
		broadcastMsg(handler, (Object[])null);
    }
	
	/**
	 * Snapshots all clients under the read lock and calls each one outside it, so handlers can
	 * call back into this instance without deadlock.
	 */
	public void broadcastMsg(String handler, Object ... params)
	{
		// Convert the parameters to AMFData objects
		AMFData[] extraParams = AMFUtils.convertParams(params);

		List<Client> clients = null;
		clientsLock.readLock().lock();
		try
		{
			clients = new ArrayList<Client>((List<Client>)(List<?>)this.clients);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("",11-43), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		for (Client client : clients)
		{
			client.callInternal(handler, null, extraParams);
		}
	}
	
	/**
	 * Removes any earlier name mapping first, so a stream moved from name "a" to "b" leaves the
	 * "a" list (dropping the key if the list becomes empty) and is counted once under "b".
	 */
	public void addPlayStreamByName(IMediaStream stream, String streamName)
	{
		synchronized(playStreamsByName)
		{
			removePlayStreamByName(stream);
			
			playStreamNames.put(stream, streamName);
			
			List<IMediaStream> streams = playStreamsByName.get(streamName);
			if (streams != null)
				streams.add(stream);
			else
			{
				streams = new ArrayList<IMediaStream>();
				streams.add(stream);
				playStreamsByName.put(streamName, streams);
			}
		}
	}

	/**
	 * Does nothing for a stream that was never added; empty name lists are removed so counts never
	 * report zero-length entries.
	 */
	public void removePlayStreamByName(IMediaStream stream)
	{
		synchronized(playStreamsByName)
		{
			String streamName = playStreamNames.get(stream);
			if (streamName != null)
			{
				playStreamNames.remove(stream);
				
				List<IMediaStream> streams = playStreamsByName.get(streamName);
				if(streams != null)
				{
					streams.remove(stream);
					if (streams.size() == 0)
						playStreamsByName.remove(streamName);
				}
			}
		}
	}

	/**
	 * One entry per name currently being played, with the number of streams playing it.
	 */
	public Map<String, Integer> getPlayStreamCountsByName()
	{
		Map<String, Integer> ret = new HashMap<String, Integer>();
		
		synchronized(playStreamsByName)
		{
			Set keys = playStreamsByName.keySet();
			Iterator keyit = keys.iterator();
			while(keyit.hasNext())
			{
				String key = (String)keyit.next();
				List streams = playStreamsByName.get(key);
				ret.put(key, new Integer(streams.size()));
			}
		}
		
		return ret;
	}
	
	public int getPlayStreamCount(String streamName)
	{
		int ret = 0;
		
		synchronized(playStreamsByName)
		{
			List<IMediaStream> streams = playStreamsByName.get(streamName);
			if (streams != null)
				ret = streams.size();
		}
		
		return ret;
	}
	/**
	 * Returns a copy, or null rather than an empty list when nobody plays the name.
	 */
	public List<IMediaStream> getPlayStreamsByName(String streamName)
	{
		synchronized(playStreamsByName)
		{
			List<IMediaStream> streams = playStreamsByName.get(streamName);
			if (streams != null)
				return new ArrayList<IMediaStream>(streams);
			else
				return null;
		}
	}
	
	public MediaCasterStreamMap getMediaCasterStreams()
	{
		return this.mediaCasterStreams;
	}
	
	/**
	 * The two watchdogs run in separate try blocks, so a media caster failure still lets the
	 * stream map watchdog run.
	 */
	public void doWatchdog()
	{
		try
		{
			this.mediaCasterStreams.doWatchdog();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("",(308/102)), e);
		}

		try
		{
			this.streams.doWatchdog();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("",(60+80)), e);
		}
	}

	public int getStreamCount()
	{
		return streams.getCount();
	}
	
	public ModuleFunctions getModFunctions()
	{
		return this.moduleFunctions;
	}
	
	public ModuleList getModuleList()
	{
		return this.moduleList;
	}

	/**
	 * Null when no module of that name is listed or it has no instance.
	 */
	public Object getModuleInstance(String moduleName)
	{
		Object ret = null;
		ModuleItem item = this.moduleList.getModuleItem(moduleName);
		if(item != null)
			ret = item.getInstance();
		return ret;
	}
	
	/**
	 * Returns -1 when no published stream has the name.
	 */
	public int getPublishStreamIdByName(String streamName)
	{
		int ret = -1;
		IMediaStream stream = streams.getStream(streamName);
		if (stream != null)
			ret = stream.getSrc();
		return ret;
	}
	
	public int getApplicationTimeout()
	{
		return this.applicationTimeout;
	}
	
	public void setApplicationTimeout(int val)
	{
		this.applicationTimeout = val;
	}

	public int getPingTimeout()
	{
		return this.pingTimeout;
	}
	
	public void setPingTimeout(int val)
	{
		this.pingTimeout = val;
	}

	public int getValidationFrequency()
	{
		return this.validationFrequency;
	}
	
	public void setValidationFrequency(int val)
	{
		this.validationFrequency = val;
	}
	
	public int getMaximumPendingWriteBytes()
	{
		return this.maximumPendingWriteBytes;
	}
	
	public void setMaximumPendingWriteBytes(int val)
	{
		this.maximumPendingWriteBytes = val;
	}

	public int getMaximumSetBufferTime()
	{
		return this.maximumSetBufferTime;
	}
	
	public void setMaximumSetBufferTime(int val)
	{
		this.maximumSetBufferTime = val;
	}

	public String getRepeaterOriginUrl()
	{
		return this.repeaterOriginUrl;
	}

	public void setRepeaterOriginUrl(String val)
	{
		this.repeaterOriginUrl = val;
	}

	public String getRepeaterQueryString()
	{
		return this.repeaterQueryString;
	}

	public void setRepeaterQueryString(String val)
	{
		this.repeaterQueryString = val;
	}
	
	public String[] getAllowDomains()
	{
		return allowDomains;
	}

	public void setAllowDomains(String[] allowDomains)
	{
		this.allowDomains = allowDomains;
	}
	
	/**
	 * A null argument clears the list. Otherwise the text is split on a separator, each part
	 * trimmed and blanks dropped; if nothing remains the field stays null rather than becoming an
	 * empty array.
	 */
	public void parseAllowDomains(String allowDomains)
	{
		if (allowDomains == null)
		{
			this.allowDomains = null;
			return;
		}
				
		this.allowDomains = null;
		List<String> vl = new ArrayList<String>();
		String[] al = allowDomains.split(JSON.copyValueOf("",42+17));
		for(int a=0;a<al.length;a++)
		{
			String appname = al[a].trim();
			if (appname.length()>0)
				vl.add(appname);
		}
		
		if (vl.size()>0)
			this.allowDomains = (String[])vl.toArray(new String[0]);
	}
	
	public int getClientIdleFrequency()
	{
		return this.clientIdleFrequency;
	}
	
	public void setClientIdleFrequency(int clientIdleFrequency)
	{
		this.clientIdleFrequency = clientIdleFrequency;
	}
	
	/**
	 * Builds a token map of vhost name and vhost home path (only when a vhost exists), application
	 * name and instance name, and expands those tokens and environment variables in the given path
	 * through SystemUtils.
	 */
	public String decodeStorageDir(String storageDir)
	{
		Map<String, String> tokenMap = new HashMap<String, String>();
		
		if (getVHost() != null)
		{
			tokenMap.put(Base64.endsWith(8-53,""), getVHost().getName());
			tokenMap.put(Base64.endsWith(-22 - -33,""), getVHost().getHomePath());
		}
		
		tokenMap.put(JSON.copyValueOf("",1306/209), getApplication().getName());
		if (this != null)
			tokenMap.put(JSON.copyValueOf("",38-29), this.getName());
		
		String finalStorageDir = SystemUtils.expandEnvironmentVariables(storageDir, tokenMap);
	
		WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("",50 - -25)+storageDir+""+finalStorageDir);
		
		return finalStorageDir;
	}
	
    /**
     * Walks upward from the target until an existing ancestor is found, collecting the missing
     * tail segments, then creates them in order. If /data exists and the target is /data/a/b, the
     * segments are "/a" then "/b" (each keeps its leading separator), and /data/a then /data/a/b
     * are created. When the depth limit is reached, a warning is logged and nothing is created.
     */
    private final void createStorageDirs(String finalStorageDir)
    {
    	if (this.maxStorageDirDepth <= 0)
    		return;
    		
        int totaldepth = 0;
    	ArrayList<String> storageDirParts = new ArrayList<String>();
    	
    	String baseStorageDir = finalStorageDir.replace("", "");

        File sdFile = new File(baseStorageDir); 
        WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("",(93-52))+sdFile);
    	// Paths that begin with a certain prefix string are left alone and no directories are
    	// created for them.
    	if (baseStorageDir.startsWith(Base64.endsWith(13*59,"")))
    		return;

    	while(!sdFile.exists())
    	{
    		String parentDir = sdFile.getParent();
            WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(-48 - -49,"")+parentDir);
    		// A null parent means the filesystem root was reached without finding an existing
    		// directory; creation then starts from that root.
    		if (parentDir != null)
    		{
    			// The substring from the parent's length keeps the separator that follows the
    			// parent, so appending the segments back rebuilds the original path.
    			String partDir = sdFile.toString().substring(parentDir.length(),sdFile.toString().length());
    			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(61*5,"")+partDir);
    			storageDirParts.add(0, partDir);
    			sdFile = new File(parentDir);
    			totaldepth++;
    			if (totaldepth>=this.maxStorageDirDepth)
    			{
    				WMSLoggerFactory.getLogger(null).warn(Base64.endsWith(-57-58,"")+maxStorageDirDepth+Base64.endsWith(77+5,"")+finalStorageDir);
    				break;
    			}
    		}
    		else
    			break;
    	}

    	if (totaldepth >= this.maxStorageDirDepth)
    		return;
    	
    	// getAbsolutePath resolves a relative target against the working directory before the
    	// missing segments are appended.
    	String parentDir = sdFile.getAbsolutePath();
    	for(String partDir : storageDirParts)
    	{
    		parentDir += partDir;
    		sdFile = new File(parentDir);
    		try
    		{
                WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("",(43+123))+sdFile);
    			// mkdir reports failure by returning false rather than throwing, so a failed level
    			// does not stop the next attempt.
    			sdFile.mkdir();
    		}
    		catch(Exception e)
    		{
                WMSLoggerFactory.getLogger(null).error(Base64.endsWith(5*13,"")+parentDir+JSON.copyValueOf("",(41*35)), e);
    			break;
    		}
    	}
    }
	
	public String getStreamStorageDir()
	{
		return streamStorageDir;
	}

	/**
	 * Stores the expanded path, not the raw configured string, and creates any missing directories
	 * at once.
	 */
	public void setStreamStorageDir(String streamStorageDir)
	{
		this.streamStorageDir = decodeStorageDir(streamStorageDir);
		createStorageDirs(this.streamStorageDir);
	}
	
	public String getStreamKeyDir()
	{
		return streamKeyDir;
	}

	public void setStreamKeyDir(String streamKeyDir)
	{
		this.streamKeyDir = decodeStorageDir(streamKeyDir);
		createStorageDirs(this.streamKeyDir);
	}

	public String getRsoStorageDir()
	{
		return rsoStorageDir;
	}

	public void setRsoStorageDir(String rsoStorageDir)
	{
		this.rsoStorageDir = decodeStorageDir(rsoStorageDir);
		createStorageDirs(this.rsoStorageDir);
	}

	public String getStreamVideoSampleAccess()
	{
		return streamVideoSampleAccess;
	}

	public void setStreamVideoSampleAccess(String streamVideoSampleAccess)
	{
		this.streamVideoSampleAccess = streamVideoSampleAccess;
	}
	
	public String getStreamAudioSampleAccess()
	{
		return streamAudioSampleAccess;
	}

	public void setStreamAudioSampleAccess(String streamAudioSampleAccess)
	{
		this.streamAudioSampleAccess = streamAudioSampleAccess;
	}

	public String getStreamReadAccess()
	{
		return streamReadAccess;
	}

	public void setStreamReadAccess(String streamReadAccess)
	{
		this.streamReadAccess = streamReadAccess;
	}

	public String getStreamWriteAccess()
	{
		return streamWriteAccess;
	}

	public void setStreamWriteAccess(String streamWriteAccess)
	{
		this.streamWriteAccess = streamWriteAccess;
	}

	public String getSharedObjectReadAccess()
	{
		return sharedObjectReadAccess;
	}

	public void setSharedObjectReadAccess(String sharedObjectReadAccess)
	{
		this.sharedObjectReadAccess = sharedObjectReadAccess;
	}

	public String getSharedObjectWriteAccess()
	{
		return sharedObjectWriteAccess;
	}

	public void setSharedObjectWriteAccess(String sharedObjectWriteAccess)
	{
		this.sharedObjectWriteAccess = sharedObjectWriteAccess;
	}

	/**
	 * The publish-specific method wins when set; otherwise the shared default is returned.
	 */
	public String getRTPPublishAuthenticationMethod()
	{
		if(rtpPublishAuthenticationMethod != null)
			return this.rtpPublishAuthenticationMethod;
		return this.defaultRtpAuthenticationMethod;
	}

	public void setRTPPublishAuthenticationMethod(String rtpPublishAuthenticationMethod)
	{
		this.rtpPublishAuthenticationMethod = rtpPublishAuthenticationMethod;
	}

	public String getRTPPlayAuthenticationMethod()
	{
		if(rtpPlayAuthenticationMethod != null)
			return this.rtpPlayAuthenticationMethod;
		return this.defaultRtpAuthenticationMethod;
	}
	
	public void setRTPPlayAuthenticationMethod(String rtpPlayAuthenticationMethod)
	{
		this.rtpPlayAuthenticationMethod = rtpPlayAuthenticationMethod;
	}

	/**
	 * Returns the RTP authentication method for playing.
	 */
	public String getRTPAuthenticationMethod()
	{
		// Getter for play only; the setter below changes play and publish together.
		return getRTPPlayAuthenticationMethod();
	}

	/**
	 * Sets the RTP authentication method for both playing and publishing.
	 */
	public void setRTPAuthenticationMethod(String rtpAuthenticationMethod)
	{
		setRTPPlayAuthenticationMethod(rtpAuthenticationMethod);
		setRTPPublishAuthenticationMethod(rtpAuthenticationMethod);
	}
	
	public int getRTPMaxRTCPWaitTime()
	{
		return rtpMaxRTCPWaitTime;
	}
	
	public void setRTPMaxRTCPWaitTime(int maxRTPRTCPWaitTime)
	{
		this.rtpMaxRTCPWaitTime = maxRTPRTCPWaitTime;
	}
	
	public int getRTPAVSyncMethod()
	{
		return rtpAVSyncMethod;
	}
	
	public void setRTPAVSyncMethod(int rtpAVSyncMethod)
	{
		this.rtpAVSyncMethod = rtpAVSyncMethod;
	}

	/**
	 * Sessions are indexed by name only when registered through registerPlayRTPSession with an
	 * RTSP stream name; others appear only in the full list.
	 */
	public List<RTPSession> getRTPSessions(String streamName)
	{
		List<RTPSession> ret = new ArrayList<RTPSession>();
		clientsLock.readLock().lock();
		try
		{
			List<RTPSession> l = rtpSessionsByStreamName.get(streamName);
			if (l != null)
				ret.addAll(l);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith(11*61,""), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return ret;
	}

	public List<RTPSession> getRTPSessions()
	{
		List<RTPSession> ret = new ArrayList<RTPSession>();
		clientsLock.readLock().lock();
		try
		{
			ret.addAll(rtpSessions);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("",(-30-43)), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return ret;
	}

	/**
	 * One entry per stream name with the number of indexed RTP sessions.
	 */
	public Map<String, Integer> getRTPSessionCountsByName()
	{
		Map<String, Integer> ret = new HashMap<String, Integer>();
		clientsLock.readLock().lock();
		try
		{
			Set keys = rtpSessionsByStreamName.keySet();
			Iterator keyit = keys.iterator();
			while(keyit.hasNext())
			{
				String key = (String)keyit.next();
				List streams = rtpSessionsByStreamName.get(key);
				ret.put(key, new Integer(streams.size()));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith(43 - -56,""), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return ret;
	}
	
	public int getRTPSessionCount(String streamName)
	{
		int ret = 0;
		clientsLock.readLock().lock();
		try
		{
			List<RTPSession> l = rtpSessionsByStreamName.get(streamName);
			if (l != null)
				ret = l.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("",(698/137)), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return ret;
	}
	
	public int getRTPSessionCount()
	{
		int ret = 0;
		clientsLock.readLock().lock();
		try
		{
			ret = rtpSessions.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("",(1248/238)), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return ret;
	}
	
    /**
     * Adds unconditionally, so the same session added twice appears twice; it also raises the
     * cumulative total on every call.
     */
    public void addRTPSession(RTPSession rtpSession)
    {
		clientsLock.writeLock().lock();
		try
		{
    		clientCountTotal++;
    		rtpSessions.add(rtpSession);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("",(-12-45)), e);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
    }
    
	/**
	 * Indexes the session under its RTSP stream name when it has one, and adds it to the full list
	 * only if absent; registering the same session twice raises the total only once.
	 */
	public void registerPlayRTPSession(RTPSession rtpSession)
	{
		clientsLock.writeLock().lock();
		try
		{
			RTPStream ret = rtpSession.getRTSPStream();
			if(ret != null)
			{
				String useSessionName = ret.getStreamName();
				if(useSessionName != null)
				{
					List<RTPSession> l = rtpSessionsByStreamName.get(useSessionName);
					if(l == null)
					{
						l = new ArrayList<RTPSession>();
						rtpSessionsByStreamName.put(useSessionName, l);
					}
					if(!l.contains(rtpSession))
						l.add(rtpSession);
				}
			}
			
			if(!rtpSessions.contains(rtpSession))
			{				
				clientCountTotal++;
				rtpSessions.add(rtpSession);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith(330/59,""), e);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}
	
	/**
	 * Folds the session's counters into the total and into slot 1 before taking the lock, then
	 * removes it from both collections and drops empty name lists.
	 */
	public void removeRTPSession(RTPSession rtpSession)
	{
		rtpSession.addIOPerformance(this.totalIOPerformance);
		rtpSession.addIOPerformance2(this.ioPerformanceCounters[1]);
		
		clientsLock.writeLock().lock();
		try
		{
			RTPStream ret = rtpSession.getRTSPStream();
			if(ret != null)
			{
				String useSessionName = ret.getStreamName();
				if(useSessionName != null)
				{
					List<RTPSession> l = rtpSessionsByStreamName.get(useSessionName);
					if(l != null)
					{
						l.remove(rtpSession);
						if(l.size()<=0)
							rtpSessionsByStreamName.remove(useSessionName);
					}
				}
			}
			
			clientRemoveTime = System.currentTimeMillis();
			rtpSessions.remove(rtpSession);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("",(85-2)), e);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * A protocol index outside 0..6 yields an empty list rather than an exception.
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int sessionProtocol)
	{
		List<IHTTPStreamerSession> ret = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try
		{
			if (sessionProtocol>=0 && sessionProtocol<httpStreamerSessionsByProtocol.length)
				ret.addAll(httpStreamerSessionsByProtocol[sessionProtocol]);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith(41*17,""), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return ret;
	}

	public List<IHTTPStreamerSession> getHTTPStreamerSessions()
	{
		List<IHTTPStreamerSession> ret = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try
		{
			ret.addAll(httpStreamerSessions);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith(31 - -30,""), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return ret;
	}

	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int sessionProtocol, String streamName)
	{
		List<IHTTPStreamerSession> ret = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try
		{
			if (sessionProtocol>=0 && sessionProtocol<httpStreamerSessionsByProtocol.length)
			{
				List<IHTTPStreamerSession> l = httpStreamerSessionsByProtocolAndStream[sessionProtocol].get(streamName);
				if (l != null)
					ret.addAll(l);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith(12+107,""), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return ret;
	}

	/**
	 * Merges the sessions for the name across all protocols into one list.
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(String streamName)
	{
		List<IHTTPStreamerSession> ret = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try
		{
			for(int i=0; i<httpStreamerSessionsByProtocol.length;i++)
			{
					List<IHTTPStreamerSession> l = httpStreamerSessionsByProtocolAndStream[i].get(streamName);
					if (l != null)
						ret.addAll(l);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith(43+110,""), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return ret;
	}

	/**
	 * Counts per stream name within one protocol; out-of-range protocols give an empty map.
	 */
	public Map<String, Integer> getHTTPStreamerSessionCountsByName(int sessionProtocol)
	{
		Map<String, Integer> ret = new HashMap<String, Integer>();
		clientsLock.readLock().lock();
		try
		{
			if (sessionProtocol>=0 && sessionProtocol<httpStreamerSessionsByProtocolAndStream.length)
			{
				Set<String> keys = httpStreamerSessionsByProtocolAndStream[sessionProtocol].keySet();
				Iterator<String> keyit = keys.iterator();
				while(keyit.hasNext())
				{
					String key = (String)keyit.next();
					List<IHTTPStreamerSession> streams = httpStreamerSessionsByProtocolAndStream[sessionProtocol].get(key);
					ret.put(key, new Integer(streams.size()));
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("",(87+23)), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return ret;
	}
	
	/**
	 * Sums the per-stream lists of every protocol, so a name used under protocols 0 and 2 with 3
	 * and 1 sessions reports 4.
	 */
	public int getHTTPStreamerSessionCount(String streamName)
	{
		int ret = 0;
		clientsLock.readLock().lock();
		try
		{
			for(int i=0; i<httpStreamerSessionsByProtocolAndStream.length;i++)
			{
				Map<String, List<IHTTPStreamerSession>> m = httpStreamerSessionsByProtocolAndStream[i];
				List<IHTTPStreamerSession> l = m.get(streamName);
				if (l != null)
					ret = ret + l.size();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("",(125-124)), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return ret;
	}
	
	public int getHTTPStreamerSessionCount(int sessionProtocol, String streamName)
	{
		int ret = 0;
		clientsLock.readLock().lock();
		try
		{
			if (sessionProtocol>=0 && sessionProtocol<httpStreamerSessionsByProtocolAndStream.length)
			{
				Map<String, List<IHTTPStreamerSession>> m = httpStreamerSessionsByProtocolAndStream[sessionProtocol];
				List<IHTTPStreamerSession> l = m.get(streamName);
				if (l != null)
					ret = l.size();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith(9+15,""), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return ret;
	}
	
	public int getHTTPStreamerSessionCount(int sessionProtocol)
	{
		int ret = 0;
		clientsLock.readLock().lock();
		try
		{
			if (sessionProtocol>=0 && sessionProtocol<httpStreamerSessionsByProtocolAndStream.length)
				ret = httpStreamerSessionsByProtocol[sessionProtocol].size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith(1047/176,""), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return ret;
	}
	
	public int getHTTPStreamerSessionCount()
	{
		int ret = 0;
		clientsLock.readLock().lock();
		try
		{
			ret = httpStreamerSessions.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith(41*21,""), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return ret;
	}
	
    /**
     * The cumulative total rises on every call, even for a session already registered. A protocol
     * outside 0..6 registers the session only in the full list, and a null stream name skips the
     * per-stream index.
     */
    public void addHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
    {
		clientsLock.writeLock().lock();
		try
		{
    		clientCountTotal++;

    		if(!httpStreamerSessions.contains(httpStreamerSession))
    			httpStreamerSessions.add(httpStreamerSession);
    		
    		int sessionProtocol = httpStreamerSession.getSessionProtocol();
    		if (sessionProtocol>=0 && sessionProtocol<httpStreamerSessionsByProtocol.length)
    		{
        		if(!httpStreamerSessionsByProtocol[sessionProtocol].contains(httpStreamerSession))
        			httpStreamerSessionsByProtocol[sessionProtocol].add(httpStreamerSession);

    			String streamName = httpStreamerSession.getStreamName();
    			if (streamName != null)
    			{
    				List<IHTTPStreamerSession> l = httpStreamerSessionsByProtocolAndStream[sessionProtocol].get(streamName);
    				if(l == null)
    				{
    					l = new ArrayList<IHTTPStreamerSession>();
    					httpStreamerSessionsByProtocolAndStream[sessionProtocol].put(streamName, l);
    				}

    				if(!l.contains(httpStreamerSession))
    					l.add(httpStreamerSession);
    			}
    		}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith(114+121,""), e);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
    }

	/**
	 * Folds counters into the total, then into the per-protocol slot: session protocol 0 to slot
	 * 3, 1 to slot 2, 2 to slot 4, and 4 to slot 6. Other protocols fold only into the total.
	 */
	public void removeHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		try
		{
			httpStreamerSession.addIOPerformance(this.totalIOPerformance);

			int protocol = httpStreamerSession.getSessionProtocol();
			if (protocol == 0)
				httpStreamerSession.addIOPerformance2(this.ioPerformanceCounters[3]);
			else if (protocol == 1)
				httpStreamerSession.addIOPerformance2(this.ioPerformanceCounters[2]);
			else if (protocol == 2)
				httpStreamerSession.addIOPerformance2(this.ioPerformanceCounters[4]);
			else if (protocol == 4)
				httpStreamerSession.addIOPerformance2(this.ioPerformanceCounters[6]);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith(12 - -52,""), e);
		}
			
		clientsLock.writeLock().lock();
		try
		{
			clientRemoveTime = System.currentTimeMillis();
			
			// The collections are cleaned under the write lock; removing a session that is not
			// registered leaves them unchanged.
			httpStreamerSessions.remove(httpStreamerSession);
		
    		int sessionProtocol = httpStreamerSession.getSessionProtocol();
			if (sessionProtocol>=0 && sessionProtocol<httpStreamerSessionsByProtocol.length)
			{
				httpStreamerSessionsByProtocol[sessionProtocol].remove(httpStreamerSession);
				
				String streamName = httpStreamerSession.getStreamName();
				if(streamName != null)
				{
					List<IHTTPStreamerSession> l = httpStreamerSessionsByProtocolAndStream[sessionProtocol].get(streamName);
					if(l != null)
					{
						l.remove(httpStreamerSession);
						if(l.size()<=0)
							httpStreamerSessionsByProtocolAndStream[sessionProtocol].remove(streamName);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("",(11*57)), e);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Publishers share clientsLock with the session collections; the getter returns a copy.
	 */
	public List<Publisher> getPublishers()
	{
		List<Publisher> ret = new ArrayList<Publisher>();
		
		clientsLock.readLock().lock();
		try
		{
			ret.addAll(publishers);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("",(-11 - -58)), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return ret;
	}

	public int getPublisherCount()
	{
		int ret = 0;
		
		clientsLock.readLock().lock();
		try
		{
			ret = publishers.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith(17*31,""), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return ret;
	}
	
	public void addPublisher(Publisher publisher)
	{
		clientsLock.writeLock().lock();
		try
		{
			publishers.add(publisher);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith(56+68,""), e);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	public void removePublisher(Publisher publisher)
	{
		clientsLock.writeLock().lock();
		try
		{
			publishers.remove(publisher);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith(-40-63,""), e);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	public WMSProperties getStreamProperties()
	{
		return streamProperties;
	}
	
	public WMSProperties getMediaCasterProperties()
	{
		return mediaCasterProperties;
	}
	
	public WMSProperties getMediaReaderProperties()
	{
		return mediaReaderProperties;
	}
	
	public WMSProperties getMediaWriterProperties()
	{
		return mediaWriterProperties;
	}
	
	public WMSProperties getRTPProperties()
	{
		return rtpProperties;
	}

	public WMSProperties getLiveStreamPacketizerProperties()
	{
		return liveStreamPacketizerProperties;
	}

	public WMSProperties getTranscoderProperties()
	{
		return transcoderProperties;
	}
	
	public WMSProperties getHTTPStreamerProperties()
	{
		return httpStreamerProperties;
	}
	
	public WMSProperties getDvrProperties()
	{
		return dvrProperties;
	}
	
	public WMSProperties getStreamRecorderProperties()
	{
		return streamRecorderProperties;
	}
	
	public int getMaxStorageDirDepth()
	{
		return maxStorageDirDepth;
	}

	public void setMaxStorageDirDepth(int maxStorageDirDepth)
	{
		this.maxStorageDirDepth = maxStorageDirDepth;
	}
	
	public IMediaStreamFileMapper getStreamFileMapper()
	{
		return streamFileMapper;
	}

	public void setStreamFileMapper(IMediaStreamFileMapper streamFileMapper)
	{
		this.streamFileMapper = streamFileMapper;
	}

	public String getLiveStreamPacketizerList()
	{
		return this.liveStreamPacketizerList;
	}

	/**
	 * Keeps the raw string and rebuilds the name list from scratch. For example, a list with
	 * entries "a", a blank, and "b" yields ["a","b"]. Names without a vhost definition are only
	 * warned about and still kept; a null list clears the names.
	 */
	public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
	{
		this.liveStreamPacketizerList = liveStreamPacketizerList;
		
		String[] liveStreamPacketizerListNames = null;
		if(liveStreamPacketizerList != null)
			liveStreamPacketizerListNames = liveStreamPacketizerList.replace("", "").replace("", "").split(Base64.endsWith(62 - -60,""));

		LiveStreamPacketizerList liveStreamPacketizerDefs = null;
		IVHost vhost = getVHost();
		if (vhost != null)
			liveStreamPacketizerDefs = vhost.getLiveStreamPacketizerList();
		
		synchronized(this.liveStreamPacketizerNames)
		{
			this.liveStreamPacketizerNames.clear();
			if (liveStreamPacketizerListNames != null)
			{
				for(int i=0;i<liveStreamPacketizerListNames.length;i++)
				{
					String targetName = liveStreamPacketizerListNames[i].trim();		
					if (targetName.length() > 0)
					{
						if (liveStreamPacketizerDefs != null && !liveStreamPacketizerDefs.containsLiveStreamPacketizerDef(targetName))
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.copyValueOf("",(33*41))+getApplication().getName()+""+getName()+Base64.endsWith(809/203,"")+targetName);
						this.liveStreamPacketizerNames.add(targetName);
					}
				}					
			}
		}
	}

	public String getLiveStreamTranscoderList()
	{
		return this.liveStreamTranscoderList;
	}

	/**
	 * Same parsing rules as the packetizer list, checked against the vhost transcoder definitions.
	 */
	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		this.liveStreamTranscoderList = liveStreamTranscoderList;

		String[] liveStreamTranscoderListNames = null;
		if(liveStreamTranscoderList != null)
			liveStreamTranscoderListNames = liveStreamTranscoderList.replace("", "").replace("", "").split(JSON.copyValueOf("",(61-25)));

		LiveStreamTranscoderList liveStreamTranscoderDefs = null;
		IVHost vhost = getVHost();
		if (vhost != null)
			liveStreamTranscoderDefs = vhost.getLiveStreamTranscoderList();
		
		synchronized(this.liveStreamTranscoderNames)
		{
			this.liveStreamTranscoderNames.clear();
			if (liveStreamTranscoderListNames != null)
			{
				for(int i=0;i<liveStreamTranscoderListNames.length;i++)
				{
					String targetName = liveStreamTranscoderListNames[i].trim();		
					if (targetName.length() > 0)
					{
						if (liveStreamTranscoderDefs != null && !liveStreamTranscoderDefs.containsLiveStreamTranscoderDef(targetName))
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.copyValueOf("",(11 - -46))+getApplication().getName()+""+getName()+Base64.endsWith(5+101,"")+targetName);
						this.liveStreamTranscoderNames.add(targetName);
					}
				}					
			}
		}
	}

	public String getHTTPStreamerList()
	{
		return this.httpStreamerList;
	}

	/**
	 * Same parsing rules, checked against the vhost HTTP streamer definitions.
	 */
	public void setHTTPStreamerList(String httpStreamerList)
	{
		this.httpStreamerList = httpStreamerList;
		
		String[] liveStreamPacketizerListNames = null;
		if(httpStreamerList != null)
			liveStreamPacketizerListNames = httpStreamerList.replace("", "").replace("", "").split(JSON.copyValueOf("",(1-(-51))));

		HTTPStreamerList httpStreamerDefs = null;
		IVHost vhost = getVHost();
		if (vhost != null)
			httpStreamerDefs = vhost.getHTTPStreamerList();
		
		synchronized(this.httpStreamerNames)
		{
			this.httpStreamerNames.clear();
			if (liveStreamPacketizerListNames != null)
			{
				for(int i=0;i<liveStreamPacketizerListNames.length;i++)
				{
					String targetName = liveStreamPacketizerListNames[i].trim();		
					if (targetName.length() > 0)
					{
						if (httpStreamerDefs != null && !httpStreamerDefs.containsHTTPStreamerDef(targetName))
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.copyValueOf("",(2-40))+getApplication().getName()+""+getName()+JSON.copyValueOf("",-44 - -2)+targetName);
						this.httpStreamerNames.add(targetName);
					}
				}					
			}
		}
	}
	
	/**
	 * Exact, case-sensitive match against the parsed names.
	 */
	public boolean containsHTTPStreamer(String httpStreamerName)
	{
		synchronized(this.httpStreamerNames)
		{
			return this.httpStreamerNames.contains(httpStreamerName);
		}
	}
	
	public boolean containsLiveStreamPacketizer(String liveStreamPacketizerName)
	{
		synchronized(this.liveStreamPacketizerNames)
		{
			return this.liveStreamPacketizerNames.contains(liveStreamPacketizerName);
		}
	}
	
	public boolean containsDvrRecorder(String dvrRecorderName)
	{
		synchronized(this.dvrRecorderNames)
		{
			return this.dvrRecorderNames.contains(dvrRecorderName);
		}
	}
	
	public boolean containsLiveStreamTranscoder(String transcoderName)
	{
		synchronized(this.liveStreamTranscoderNames)
		{
			return this.liveStreamTranscoderNames.contains(transcoderName);
		}
	}
	
	public IMediaStreamNameAliasProvider getStreamNameAliasProvider()
	{
		return streamNameAliasProvider;
	}

	public void setStreamNameAliasProvider(IMediaStreamNameAliasProvider streamNameAliasProvider)
	{
		this.streamNameAliasProvider = streamNameAliasProvider;
	}

	/**
	 * Returns the cached context for the streamer name. With doCreate set and no cached entry, it
	 * loads the class named in the vhost HTTP streamer definition, instantiates it with its
	 * no-argument constructor, and initialises it with this instance. Every failure path logs a
	 * warning and returns null, and the whole lookup-and-create runs inside the map monitor so
	 * concurrent callers share one context.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerApplicationContext(String httpStreamerName, boolean doCreate)
	{
		IHTTPStreamerApplicationContext context = null;
		
		synchronized(this.httpStreamerApplicationContexts)
		{
			context = this.httpStreamerApplicationContexts.get(httpStreamerName);
			
			if (context == null && doCreate)
			{
				IVHost vhost = getVHost();
				if (vhost == null)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.endsWith(15*33,""));
				}
				else
				{
					HTTPStreamerList httpStreamerList = vhost.getHTTPStreamerList();
					if (httpStreamerList == null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.copyValueOf("",(17*55)));
					}
					else
					{
						HTTPStreamerItem httpStreamerItem = httpStreamerList.getHTTPStreamerDef(httpStreamerName);
						if (httpStreamerItem == null)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.endsWith(-13-29,"")+httpStreamerName);
						}
						else
						{
							String applicationContextClassName = httpStreamerItem.getApplicationContextClass();
							if (applicationContextClassName == null)
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.endsWith(25-(-2),"")+httpStreamerName);
							}
							else
							{
								try
								{
									Class applicationContextClass = Class.forName(applicationContextClassName);
									if (applicationContextClass != null)
									{
										context = (IHTTPStreamerApplicationContext)applicationContextClass.newInstance();
										context.init(this, httpStreamerItem);
									}
									else
									{
										WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.endsWith(73-33,"")+httpStreamerName+Base64.endsWith(29*43,""));
									}
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.endsWith(41-(-37),"")+httpStreamerName+" ", e);
								}

								// A context is cached only when instantiation produced one, so a
								// failed attempt is retried on the next call.
								if (context != null)
									this.httpStreamerApplicationContexts.put(httpStreamerName, context);
							}
						}
					}
				}
			}
		}
		
		return context;
	}

	/**
	 * Ranges accumulate; the list is created on first use.
	 */
	public void addRTPIncomingDatagramPortRange(int portStart, int portEnd)
	{
		if (this.rtpIncomingDatagramPortRanges == null)
			this.rtpIncomingDatagramPortRanges = new ArrayList<DatagramPortRange>();
		this.rtpIncomingDatagramPortRanges.add(new DatagramPortRange(portStart, portEnd));
	}
	
	public void addRTPIncomingDatagramPortAll()
	{
		if (this.rtpIncomingDatagramPortRanges == null)
			this.rtpIncomingDatagramPortRanges = new ArrayList<DatagramPortRange>();
		this.rtpIncomingDatagramPortRanges.add(DatagramPortRange.createAllPorts());
	}
	
	/**
	 * No configured ranges means no port is valid; with a single range its answer is returned
	 * directly, otherwise any matching range accepts the port.
	 */
	public boolean isRTPIncomingDatagramPortValid(int port)
	{
		if (this.rtpIncomingDatagramPortRanges == null)
			return false;
		
		if (this.rtpIncomingDatagramPortRanges.size() == 1)
			return this.rtpIncomingDatagramPortRanges.get(0).isValid(port);
		
		boolean ret = false;
		Iterator<DatagramPortRange> drangeit = this.rtpIncomingDatagramPortRanges.iterator();
		while(drangeit.hasNext())
		{
			DatagramPortRange drange = drangeit.next();
			if (drange.isValid(port))
			{
				ret = true;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * The relative path is appended to the stream storage path with a separator, so reads and
	 * writes follow that directory's resolution rules.
	 */
	public String readAppInstConfig(String path)
	{
		return Server.readXMLConfig(getStreamStoragePath()+""+path);
	}
	
	public boolean writeAppInstConfig(String path, String xml)
	{
		return Server.writeXMLConfig(getStreamStoragePath()+""+path, xml);
	}
	
	/**
	 * Default control: every stream is packetized. Install a different control with
	 * setLiveStreamPacketizerControl to restrict this.
	 */
	public boolean isLiveStreamPacketize(String streamName, IMediaStream stream)
	{
		return true;
	}
	
	/**
	 * Default control: every stream qualifies except one flagged as a transcode result.
	 */
	public boolean isLiveStreamTranscode(String streamName, IMediaStream stream)
	{
		return !stream.isTranscodeResult();
	}
	
	public ILiveStreamPacketizerControl getLiveStreamPacketizerControl()
	{
		return liveStreamPacketizerControl;
	}
	
	public void setLiveStreamPacketizerControl(ILiveStreamPacketizerControl liveStreamPacketizerControl)
	{
		this.liveStreamPacketizerControl = liveStreamPacketizerControl;
	}
	
	public ILiveStreamTranscoderControl getLiveStreamTranscoderControl()
	{
		return this.liveStreamTranscoderControl;
	}
	
	public void setLiveStreamTranscoderControl(ILiveStreamTranscoderControl liveStreamTranscoderControl)
	{
		this.liveStreamTranscoderControl = liveStreamTranscoderControl;
	}
	
	public boolean resetMediaCasterStream(String streamName)
	{
		return resetMediaCasterStream(streamName, MediaStream.BASE_STREAM_EXT);
	}
	
	/**
	 * When the extension's content type is 2, the name is parsed as a media list, and every
	 * distinct rendition of type 9 that is not audio-only becomes a caster name, all registered
	 * together as a name group. Otherwise the single name is extension plus separator plus stream
	 * name. Each caster found by its base name is force-reset; a missing caster is only logged.
	 */
	public boolean resetMediaCasterStream(String streamName, String streamExt)
	{
		boolean ret = true;
		IApplicationInstance appInstance = this;
		
		try
		{
			List<String> mediaCasterNames = new ArrayList<String>();
			// content type 2: the stream name refers to a media list
			if(appInstance.getMediaReaderContentType(streamExt) == 2)
			{
				try
				{
					MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, null);
					if (mediaList == null)
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.endsWith(32-57,"")+appInstance.getContextStr()+JSON.copyValueOf("",(55-13)));
					else
					{
						MediaListSegment mediaListSegment = mediaList.getFirstSegment();
						if (mediaListSegment == null)
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.endsWith(4-2,"")+appInstance.getContextStr()+Base64.endsWith(1029/246,""));
						else
						{
							List<MediaListRendition> mediaListRenditions = mediaListSegment.getRenditions();
							if (mediaListRenditions.size() <= 0)
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.endsWith(38-1,"")+appInstance.getContextStr()+Base64.endsWith(35-49,""));
							else
							{
								MediaStreamMapGroup mediaStreamMapGroup = new MediaStreamMapGroup();
								mediaStreamMapGroup.setName(streamName);
								mediaStreamMapGroup.setMediaList(mediaList);
								Iterator<MediaListRendition> renditionIt = mediaListRenditions.iterator();
								while (renditionIt.hasNext())
								{
									MediaListRendition mediaListRendition = (MediaListRendition)renditionIt.next();
									String mediaCasterName = mediaListRendition.getName();
									// Only type 9 renditions that are not audio-only are taken,
									// and duplicates are skipped so a name shared by several
									// renditions is reset once.
									if (mediaListRendition.getType() == 9
											&& !mediaListRendition.isWowzaAudioOnly())
									{
										if (!mediaCasterNames.contains(mediaCasterName))
										{
											mediaCasterNames.add(mediaCasterName);
											mediaStreamMapGroup.add(mediaCasterName);
										}
									}
								}
								streams.addNameGroup(mediaStreamMapGroup);
							}
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith(170/51,"")+appInstance.getContextStr()+Base64.endsWith(53*5,""), e);
				}
			}
			else
			{
				mediaCasterNames.add(streamExt+""+streamName);
			}

			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			ret = true;
			Iterator<String> nameIt = mediaCasterNames.iterator();
			while (nameIt.hasNext())
			{
				String mediaCasterName = (String)nameIt.next();
				// Each collected name is split back into base name and extension, and casters are
				// looked up by base name only.
				String[] mediaStreamNameAndExt = ModuleUtils.decodeStreamExtension(mediaCasterName, MediaStream.BASE_STREAM_EXT);
				String baseStreamName = mediaStreamNameAndExt[0];
				String streamNameExt = mediaStreamNameAndExt[1];
				MediaCasterStreamItem mediaCasterStreamMap = mediaCasterStreams.getMediaCaster(baseStreamName);
				if (mediaCasterStreamMap != null)
				{
					mediaCasterStreamMap.getMediaCaster().forceReset();
					WMSLoggerFactory.getLogger(ApplicationInstance.class).info(JSON.copyValueOf("",(382/67))+appInstance.getContextStr()+JSON.copyValueOf("",(59*7))+baseStreamName);
				} else
					WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.endsWith(-63-(-32),"") + appInstance.getContextStr()+JSON.copyValueOf("",(5-61))+baseStreamName);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("",(126+36))+appInstance.getContextStr()+Base64.endsWith(84+47,""), e);
		}
		return ret;
	}
  	
	/**
	 * Derives a base name and extension from the combined stream name and forwards them to the
	 * three-argument overload.
	 */
	public boolean startMediaCasterStream(String streamName, String mediaCasterName)
	{
		boolean ret = false;
		String streamNameExt = MediaStream.BASE_STREAM_EXT;
		String streamNamePrefix = "";
		String[] mediaStreamNameAndExt = ModuleUtils.decodeStreamExtension(streamName, streamNameExt);
		String baseStreamName = mediaStreamNameAndExt[0];
		streamNameExt = mediaStreamNameAndExt[1];
		boolean hasExt = baseStreamName.indexOf(Base64.endsWith(-40-(-26),"")) >= 0;
		int colPos = baseStreamName.indexOf("");
		if (!hasExt && colPos >= 0)
		{
			streamNamePrefix = baseStreamName.substring(colPos + 1);
			baseStreamName = baseStreamName.substring(0, colPos);
		}
		ret = startMediaCasterStream(baseStreamName, streamNameExt, mediaCasterName);
		return ret;
	}
	
	/**
	 * Collects caster names the same way as resetMediaCasterStream, then checks that the vhost
	 * defines mediaCasterName. Returns false if the definition is missing or any stream fails to
	 * start, but keeps trying the remaining names after a failure.
	 */
	public boolean startMediaCasterStream(String streamNameOrMediaListID, String streamNameExt, String mediaCasterName)
	{
		boolean ret = false;
		IApplicationInstance appInstance = this;
		
		try
		{
			List<String> mediaCasterNames = new ArrayList<String>();
			// content type 2: the stream name refers to a media list
			if(appInstance.getMediaReaderContentType(streamNameExt) == 2)
			{
				try
				{
					MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamNameOrMediaListID, streamNameExt, null);
					
					if (mediaList == null)
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.copyValueOf("",(381/114))+appInstance.getContextStr()+Base64.endsWith(616/204,""));
					else
					{
						MediaListSegment mediaListSegment = mediaList.getFirstSegment();
						if (mediaListSegment == null)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.copyValueOf("",(-58-32))+appInstance.getContextStr()+Base64.endsWith(1484/249,""));
						}
						else
						{
							List<MediaListRendition> mediaListRenditions = mediaListSegment.getRenditions();
							if (mediaListRenditions.size() <= 0)
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.copyValueOf("",(784/140))+appInstance.getContextStr()+Base64.endsWith(-60-(-7),""));
							else
							{
								MediaStreamMapGroup mediaStreamMapGroup = new MediaStreamMapGroup();
								mediaStreamMapGroup.setName(streamNameOrMediaListID);
								mediaStreamMapGroup.setMediaList(mediaList);
								Iterator<MediaListRendition> renditionIt = mediaListRenditions.iterator();
								while (renditionIt.hasNext())
								{
									MediaListRendition mediaListRendition = (MediaListRendition)renditionIt.next();
									if (mediaListRendition.getType() == 9 && !mediaListRendition.isWowzaAudioOnly())
									{
										String mediaCasterStreamExt = mediaListRendition.getName();
										if (!mediaCasterNames.contains(mediaCasterStreamExt))
										{
											mediaCasterNames.add(mediaCasterStreamExt);
											mediaStreamMapGroup.add(mediaCasterStreamExt);
										}
									}
								}
								streams.addNameGroup(mediaStreamMapGroup);
							}
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("",(363/87))+appInstance.getContextStr()+Base64.endsWith(15*5,""), e);
				}
			}
			else
			{
				mediaCasterNames.add(streamNameExt+""+streamNameOrMediaListID);
			}

			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			IVHost vhost = appInstance.getVHost();
			MediaCasterStreamManager mediaCasterStreamManager = mediaCasterStreams.getStreamManager();
			if (vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName) == null)
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.copyValueOf("",(49*29))+appInstance.getContextStr()+Base64.endsWith(96+19,"")+mediaCasterName);
			else
			{
				ret = true;
				try
				{
					Iterator<String> nameIt = mediaCasterNames.iterator();
					
					while (nameIt.hasNext())
					{
						String mediaCasterStreamExt = (String)nameIt.next();
						// Each stream is started through the shared stream manager, which reports
						// success per name.
						if (mediaCasterStreamManager.startStream(mediaCasterStreamExt, mediaCasterName))
							WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.endsWith(62-(-2),"") + appInstance.getContextStr()+JSON.copyValueOf("",(53*13))+mediaCasterStreamExt);
						else
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.endsWith(-50-40,"") + appInstance.getContextStr()+Base64.endsWith(37*57,"")+mediaCasterStreamExt);
							ret = false;
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.endsWith(14+86,"") + appInstance.getContextStr()+Base64.endsWith(93-59,""), e);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("",(48+102))+appInstance.getContextStr()+JSON.copyValueOf("",(522/85)), e);
		}
		return ret;
	}
	/**
	 * Stops by the name as given, without extension decoding; success and failure are only logged.
	 */
	public void stopMediaCasterStream(String streamName)
	{
		try
		{
			MediaCasterStreamMap mediaCasterStreams = getMediaCasterStreams();
			MediaCasterStreamManager mediaCasterStreamManager = mediaCasterStreams.getStreamManager();
			if (mediaCasterStreamManager.stopStream(streamName))
				WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.endsWith(780/178,"") + streamName);
			else
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.endsWith(789/220,"") + streamName);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("",(94-81)), e);
		}
	}
	
	/**
	 * Application name and instance name joined by a separator; used as the prefix in this class's
	 * log messages.
	 */
	public String getContextStr()
	{
		return application.getName() + "" + getName();
	}

	public List<String> getPublishStreamNames()
	{
		return streams.getPublishStreamNames();
	}

	public int getRTPIdleFrequency()
	{
		return rtpIdleFrequency;
	}
	
	public void setRTPIdleFrequency(int rtpIdleFrequency)
	{
		this.rtpIdleFrequency = rtpIdleFrequency;
	}
	
	public IMediaCasterValidateMediaCaster getMediaCasterValidator()
	{
		return mediaCasterValidator;
	}

	public void setMediaCasterValidator(IMediaCasterValidateMediaCaster mediaCasterValidator)
	{
		this.mediaCasterValidator = mediaCasterValidator;
	}


	/**
	 * Takes the write lock because it writes lastTouchTime, which getLastTouchTime reads under the
	 * read lock.
	 */
	public void touch()
	{
		clientsLock.writeLock().lock();
		try
		{
			lastTouchTime = System.currentTimeMillis();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("",(75+77)), e);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}
	
	public long getLastTouchTime()
	{
		long ret = 0;
		clientsLock.readLock().lock();
		try
		{
            ret = lastTouchTime;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith(55+125,""), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return ret;
	}

	public int getApplicationInstanceTouchTimeout()
	{
		return this.applicationInstanceTouchTimeout;
	}
	
	public void setApplicationInstanceTouchTimeout(int val)
	{
		this.applicationInstanceTouchTimeout = val;
	}
	
	public int getRTSPSessionTimeout()
	{
		return this.rtspSessionTimeout;
	}
	
	public void setRTSPSessionTimeout(int val)
	{
		this.rtspSessionTimeout = val;
	}

	public int getRTSPMaximumPendingWriteBytes()
	{
		return this.rtspMaximumPendingWriteBytes;
	}
	
	public void setRTSPMaximumPendingWriteBytes(int val)
	{
		this.rtspMaximumPendingWriteBytes = val;
	}

	public String getRTSPBindIpAddress()
	{
		return this.rtspBindIpAddress;
	}
	
	public void setRTSPBindIpAddress(String rtspBindIpAddress)
	{
		this.rtspBindIpAddress = rtspBindIpAddress;
	}
	
	public String getRTSPConnectionIpAddress()
	{
		return this.rtspConnectionIpAddress;
	}
	
	public void setRTSPConnectionIpAddress(String rtspConnectionIpAddress)
	{
		this.rtspConnectionIpAddress = rtspConnectionIpAddress;
	}
	
	public String getRTSPConnectionAddressType()
	{
		return this.rtspConnectionAddressType;
	}
	
	public void setRTSPConnectionAddressType(String rtspConnectionAddressType)
	{
		this.rtspConnectionAddressType = rtspConnectionAddressType;
	}

	public String getRTSPOriginIpAddress()
	{
		return this.rtspOriginIpAddress;
	}
	
	public void setRTSPOriginIpAddress(String rtspOriginIpAddress)
	{
		this.rtspOriginIpAddress = rtspOriginIpAddress;
	}

	public String getRTSPOriginAddressType()
	{
		return this.rtspOriginAddressType;
	}
	
	public void setRTSPOriginAddressType(String rtspOriginAddressType)
	{
		this.rtspOriginAddressType = rtspOriginAddressType;
	}
	
	/**
	 * Default alias handling delegates to alias-file lookups in MediaCasterUtils.
	 */
	public String resolvePlayAlias(IApplicationInstance appInstance, String name)
	{
		return MediaCasterUtils.handlePlayAliasFile(appInstance, name);
	}
	
	public String resolveStreamAlias(IApplicationInstance appInstance, String name)
	{
		return MediaCasterUtils.handleStreamAliasFile(appInstance, name);
	}
	
	public String internalResolvePlayAlias(String name)
	{
		return this.streamNameAliasProvider.resolvePlayAlias(this, name);
	}

	/**
	 * The internalResolve methods use the richer overload of IMediaStreamNameAliasProvider2 when
	 * the installed provider implements it, passing the requesting session; otherwise they fall
	 * back to the plain two-argument call.
	 */
	public String internalResolvePlayAlias(String name, IClient client)
	{
		if(this.streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)this.streamNameAliasProvider).resolvePlayAlias(this, name, client);
		else
			return this.streamNameAliasProvider.resolvePlayAlias(this, name);
	}
	
	public String internalResolvePlayAlias(String name, IHTTPStreamerSession httpSession)
	{
		if(this.streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)this.streamNameAliasProvider).resolvePlayAlias(this, name, httpSession);
		else
			return this.streamNameAliasProvider.resolvePlayAlias(this, name);
	}
	
	public String internalResolvePlayAlias(String name, RTPSession rtpRession)
	{
		if(this.streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)this.streamNameAliasProvider).resolvePlayAlias(this, name, rtpRession);
		else
			return this.streamNameAliasProvider.resolvePlayAlias(this, name);
	}
	
	public String internalResolvePlayAlias(String name, ILiveStreamPacketizer liveStreamPacketizer)
	{
		if(this.streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)this.streamNameAliasProvider).resolvePlayAlias(this, name, liveStreamPacketizer);
		else
			return this.streamNameAliasProvider.resolvePlayAlias(this, name);
	}
	
	public String internalResolveStreamAlias(String name)
	{
		return this.streamNameAliasProvider.resolveStreamAlias(this, name);
	}
	
	public String internalResolveStreamAlias(String name, IMediaCaster mediaCaster)
	{
		if(this.streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)this.streamNameAliasProvider).resolveStreamAlias(this, name, mediaCaster);
		else
			return this.streamNameAliasProvider.resolveStreamAlias(this, name);
	}

	public boolean isValidateFMLEConnections()
	{
		return this.validateFMLEConnections;
	}
	
	public void setValidateFMLEConnections(boolean validateFMLEConnections)
	{
		this.validateFMLEConnections = validateFMLEConnections;
	} 
	
	public LiveStreamTranscoderApplicationContext getTranscoderApplicationContext()
	{
		return this.transcoderApplicationContext;
	} 

	public DvrApplicationContext getDvrApplicationContext()
	{
		return this.dvrApplicationContext;
	} 

	/**
	 * Default control: every stream is DVR-recorded unless another control is installed.
	 */
	public boolean shouldDvrRecord(String streamName, IMediaStream stream)
	{
		return true;
	}
	
	public ILiveStreamDvrRecorderControl getLiveStreamDvrRecorderControl()
	{
		return liveStreamDvrRecorderControl;
	}
	
	public void setLiveStreamDvrRecorderControl(ILiveStreamDvrRecorderControl liveStreamDvrRecorderControl)
	{
		this.liveStreamDvrRecorderControl = liveStreamDvrRecorderControl;
	}

	public String getDvrRecorderList()
	{
		return this.dvrRecorderList;
	}

	/**
	 * Same parsing rules as the other name lists, checked against the vhost DVR recorder
	 * definitions.
	 */
	public void setDvrRecorderList(String dvrRecorderList)
	{
		this.dvrRecorderList = dvrRecorderList;
		
		String[] dvrRecorderListNames = null;
		if(dvrRecorderList != null)
			dvrRecorderListNames = dvrRecorderList.replace("", "").replace("", "").split(Base64.endsWith(37*31,""));

		DvrRecorderList dvrRecorderDefs = null;
		IVHost vhost = getVHost();
		if (vhost != null)
			dvrRecorderDefs = vhost.getDvrRecorderList();
		
		synchronized(this.dvrRecorderNames)
		{
			this.dvrRecorderNames.clear();
			if (dvrRecorderListNames != null)
			{
				for(int i=0;i<dvrRecorderListNames.length;i++)
				{
					String targetName = dvrRecorderListNames[i].trim();		
					if (targetName.length() > 0)
					{
						if (dvrRecorderDefs != null && !dvrRecorderDefs.containsDvrRecorderDef(targetName))
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.endsWith(55*35,"")+getApplication().getName()+""+getName()+Base64.endsWith(5*3,"")+targetName);
						this.dvrRecorderNames.add(targetName);
					}
				}					
			}
		}
	}

	public void addDvrRecorderListener(ILiveStreamDvrRecorderActionNotify listener)
	{
		synchronized(dvrRecorderListeners)
		{
			dvrRecorderListeners.add(listener);
		}
	}
	
	public void removeDvrRecorderListener(ILiveStreamDvrRecorderActionNotify listener)
	{
		synchronized(dvrRecorderListeners)
		{
			dvrRecorderListeners.remove(listener);
		}
	}
	
	/**
	 * DVR recorder notifications copy the set under its monitor and call listeners outside it,
	 * with no per-listener exception handling.
	 */
	public void notifyLiveStreamDvrRecorderCreate(ILiveStreamDvrRecorder liveStreamDvrRecorder, String streamName)
	{
		ArrayList<ILiveStreamDvrRecorderActionNotify> listeners = null;
		synchronized(dvrRecorderListeners)
		{
			listeners = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}
		
		Iterator<ILiveStreamDvrRecorderActionNotify> it = listeners.iterator();
		while(it.hasNext())
			it.next().onLiveStreamDvrRecorderCreate(liveStreamDvrRecorder, streamName);
	}
	
	public void notifyLiveStreamDvrRecorderDestroy(ILiveStreamDvrRecorder liveStreamDvrRecorder)
	{
		ArrayList<ILiveStreamDvrRecorderActionNotify> listeners = null;
		synchronized(dvrRecorderListeners)
		{
			listeners = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}
		
		Iterator<ILiveStreamDvrRecorderActionNotify> it = listeners.iterator();
		while(it.hasNext())
			it.next().onLiveStreamDvrRecorderDestroy(liveStreamDvrRecorder);
	}

	public void notifyLiveStreamDvrRecorderInit(ILiveStreamDvrRecorder liveStreamDvrRecorder, String streamName)
	{
		ArrayList<ILiveStreamDvrRecorderActionNotify> listeners = null;
		synchronized(dvrRecorderListeners)
		{
			listeners = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}
		
		Iterator<ILiveStreamDvrRecorderActionNotify> it = listeners.iterator();
		while(it.hasNext())
			it.next().onLiveStreamDvrRecorderInit(liveStreamDvrRecorder, streamName);
	}

	public void addDvrStreamManagerListener(IDvrStreamManagerActionNotify listener)
	{
		synchronized(dvrStreamManagerListeners)
		{
			dvrStreamManagerListeners.add(listener);
		}
	}
	
	public void removeDvrStreamManagerListener(IDvrStreamManagerActionNotify listener)
	{
		synchronized(dvrStreamManagerListeners)
		{
			dvrStreamManagerListeners.remove(listener);
		}
	}

	/**
	 * Each listener receives the create event and, if it implements
	 * IDvrStreamManagerActionNotify2, the stream-name event right after, before the next listener
	 * is called.
	 */
	public void notifyDvrStreamManagerCreate(IDvrStreamManager dvrStreamManager, String streamName)
	{
		ArrayList<IDvrStreamManagerActionNotify> listeners = null;
		synchronized(dvrStreamManagerListeners)
		{
			listeners = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}
		
		Iterator<IDvrStreamManagerActionNotify> it = listeners.iterator();
		while(it.hasNext())
		{
			IDvrStreamManagerActionNotify s = it.next();
			s.onDvrStreamManagerCreate(dvrStreamManager);
			if(s instanceof IDvrStreamManagerActionNotify2)
				((IDvrStreamManagerActionNotify2)s).onDvrStreamManagerInitStreamName(dvrStreamManager, streamName);
		}
	}

	public void notifyDvrStreamManagerInit(IDvrStreamManager dvrStreamManager)
	{
		ArrayList<IDvrStreamManagerActionNotify> listeners = null;
		synchronized(dvrStreamManagerListeners)
		{
			listeners = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}
		
		Iterator<IDvrStreamManagerActionNotify> it = listeners.iterator();
		while(it.hasNext())
			it.next().onDvrStreamManagerInit(dvrStreamManager);
	}
	
	public void notifyDvrStreamManagerDestroy(IDvrStreamManager dvrStreamManager)
	{
		ArrayList<IDvrStreamManagerActionNotify> listeners = null;
		synchronized(dvrStreamManagerListeners)
		{
			listeners = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}
		
		Iterator<IDvrStreamManagerActionNotify> it = listeners.iterator();
		while(it.hasNext())
			it.next().onDvrStreamManagerDestroy(dvrStreamManager);
	}

	public String getVODTimedTextProviderList()
	{
		return this.vodTimedTextProviderList;
	}

	/**
	 * Same parsing rules, checked against the vhost timed text provider configuration.
	 */
	public void setVODTimedTextProviderList(String vodTimedTextProviderList)
	{
		this.vodTimedTextProviderList = vodTimedTextProviderList;
		
		String[] vodTimedTextProviderNames = null;
		if(vodTimedTextProviderList != null)
			vodTimedTextProviderNames = vodTimedTextProviderList.replace("", "").replace("", "").split(JSON.copyValueOf("",(880/181)));

		TimedTextProviderConfiguration timedTextProviderConfiguration = null;
		IVHost vhost = getVHost();
		if (vhost != null)
			timedTextProviderConfiguration = vhost.getTimedTextProviderConfig();
		
		synchronized(this.vodTimedTextProviderSet)
		{
			this.vodTimedTextProviderSet.clear();
			if (vodTimedTextProviderNames != null)
			{
				for(int i=0;i<vodTimedTextProviderNames.length;i++)
				{
					String targetName = vodTimedTextProviderNames[i].trim();		
					if (targetName.length() > 0)
					{
						if (timedTextProviderConfiguration != null && !timedTextProviderConfiguration.containsVODTimedTextProviderDef(targetName))
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.endsWith(7*47,"")+getApplication().getName()+""+getName()+JSON.copyValueOf("",(42+116))+targetName);
						this.vodTimedTextProviderSet.add(targetName);
					}
				}					
			}
		}
	}

	/**
	 * Returns the live list that the setter clears and refills under its own monitor; callers
	 * iterating it should lock on the same list.
	 */
	public List<String> getVODTimedTextProviderSet()
	{
		return vodTimedTextProviderSet;
	}

	public WMSProperties getTimedTextProperties()
	{
		return timedTextProperties;
	}
	
	/**
	 * Delegates to the vhost; a result of 2 makes the media caster methods treat the name as a
	 * media list.
	 */
	public int getMediaReaderContentType(String streamNameExt)
	{
		return this.application.getVHost().getMediaReaderContentType(streamNameExt);
	}

	/**
	 * Returns null for an index of 20 or more; a negative index throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public LicenseCounter getLicenseCounter(int appType)
	{
		if (appType < this.licenseCounters.length)
			return this.licenseCounters[appType];
		return null;
	}
	
	public IMediaListProvider getMediaListProvider()
	{
		return this.mediaListProvider;
	}
	
	public void setMediaListProvider(IMediaListProvider mediaListProvider)
	{
		this.mediaListProvider = mediaListProvider; 
	}

	public int getMaximumPendingReadBytes()
	{
		return maximumPendingReadBytes;
	}

	public void setMaximumPendingReadBytes(int maxPendingReadBytes)
	{
		this.maximumPendingReadBytes = maxPendingReadBytes;
	}
	
	public int getMediacasterRTPRTSPRTPTransportMode()
	{
		return mediacasterRTPRTSPRTPTransportMode;
	}

	public void setMediacasterRTPRTSPRTPTransportMode(int mediacasterRTPRTSPRTPTransportMode)
	{
		this.mediacasterRTPRTSPRTPTransportMode = mediacasterRTPRTSPRTPTransportMode;
	}
	
	public boolean[] getProtocolUsage()
	{
		// Forty-eight flags, enough for every index written by the fill method.
		boolean rc[] = new boolean[48];
		getProtocolUsage(rc);
		return rc;
	}
	
	/**
	 * Only sets flags and never clears them, so one array can be passed through several instances
	 * to collect combined usage. Each section has its own try block that ignores exceptions, so a
	 * failure in one section leaves the flags from the others intact. For example, a client with
	 * protocol 1 that is neither SSL nor encrypted and plays one stream sets rc[0] and rc[22].
	 */
	public void getProtocolUsage(boolean rc[])
	{
		try
		{
			List<IClient> cl = getClients();
			if (cl != null)
			{
    	      	Iterator<IClient> it = cl.iterator();
    	      	while(it.hasNext())
    	      	{
    	      		IClient cn = it.next();
    	      		if (cn == null)
    	      			continue;
        	      	
    	      		int protocol = cn.getProtocol();
    	      		boolean isEncrypted = cn.isEncrypted();
    	      		boolean isSSL = cn.isSSL();
    	      		int playStreams = cn.getPlayStreamCount();
        	      	int publishStreams = cn.getPublishStreamCount();
        	      	
        	      	int usage = -1;
        	      	int pushUsage = -1;
        	      	int pullUsage = -1;
        	      	if (protocol == 4)
        	      	{
	        	      	// SSL is tested before encryption, so a client that is both is recorded
	        	      	// under the SSL indices.
	        	      	if (isSSL)
	        	      	{
	            	      	usage = 14;
	            	      	pushUsage = 41;
	            	      	pullUsage = 42;
	        	      	}
	        	      	else if (isEncrypted)
	        	      	{
	            	      	usage = 13;
	            	      	pushUsage = 39;
	            	      	pullUsage = 40;
	        	      	}
	        	      	else
	        	      	{
	            	      	usage = 12;
	            	      	pushUsage = 37;
	            	      	pullUsage = 38;
	        	      	}
        	      	}
			      	else if (protocol == 1)
			      	{
        	      		if (isSSL)
        	      		{
        	      			usage = 2;
        	      			pushUsage = 25;
        	      			pullUsage = 26;
        	      		}
        	      		else if (isEncrypted)
        	      		{
        	      			usage = 4;
        	      			pushUsage = 29;
        	      			pullUsage = 30;
        	      		}
        	      		else
        	      		{
        	      			usage = 0;
        	      			pushUsage = 21;
        	      			pullUsage = 22;
        	      		}
			      	}
			      	else if (protocol == 3)
			      	{
        	      		if (isSSL)
        	      		{
        	      			usage = 3;
        	      			pushUsage = 27;
        	      			pullUsage = 28;
        	      		}
        	      		else if (isEncrypted)
        	      		{
        	      			usage = 5;
        	      			pushUsage = 31;
        	      			pullUsage = 32;
        	      		}
        	      		else
        	      		{
        	      			usage = 1;
        	      			pushUsage = 23;
        	      			pullUsage = 24;
        	      		}
			      	}
        	      	
        	      	if (usage >= 0)
        	      		rc[usage] = true;
        	      	// Pull flags follow play streams and push flags follow publish streams; both
        	      	// require the client to have at least one such stream.
        	      	if (playStreams > 0 && pullUsage > 0)
        	      		rc[pullUsage] = true;
        	      	if (publishStreams > 0 && pushUsage > 0)
        	      		rc[pushUsage] = true;
    	      	}
			}
		}
		catch(Exception e)
		{
		}
		
		try
		{
			List<MediaCasterStreamItem> mediaCasterStreamItems = getMediaCasterStreams().getMediaCasterStreamItems();
			if (mediaCasterStreamItems != null)
			{
				Iterator<MediaCasterStreamItem> mcsit = mediaCasterStreamItems.iterator();
				while(mcsit.hasNext())
				{
    	      		MediaCasterStreamItem cn = mcsit.next();
    	      		if (cn == null)
    	      			continue;

    	      		IMediaCaster mediaCaster = cn.getMediaCaster();
    	      		if (mediaCaster == null)
    	      			continue;
    	      		// Only running casters count; the type picks a fixed flag, and type 1 casters
    	      		// also mark their network connection's protocol.
    	      		if (!mediaCaster.isStreamIsRunning())
    	      			continue;
    	      		
					int mediaCasterType = mediaCaster.getMediaCasterType();
					if (mediaCasterType == 1)
					{
        	      		rc[44] = true;
        	      		
        	      		INetConnection netConnection = null;
						if (mediaCaster instanceof IMediaCasterNetConnection)
							netConnection = ((IMediaCasterNetConnection)mediaCaster).getNetConnection();
						
						if (netConnection != null)
						{
                	    	int protocol = netConnection.getProtocol();
                	    	// isEncrypted is fixed at false here, so only the SSL and plain
                	    	// branches can apply to caster connections.
                	    	boolean isEncrypted = false;
                	    	boolean isSSL = netConnection.isSSL();
                	    	
            	        	int usage = -1;
            	        	int pushUsage = -1;
            	        	int pullUsage = -1;
            	        	if (protocol == 4)
            	        	{
        	        	      	if (isSSL)
        	        	      	{
        	            	      	usage = 14;
        	            	      	pushUsage = 41;
        	            	      	pullUsage = 42;
        	        	      	}
        	        	      	else if (isEncrypted)
        	        	      	{
        	            	      	usage = 13;
        	            	      	pushUsage = 39;
        	            	      	pullUsage = 40;
        	        	      	}
        	        	      	else
        	        	      	{
        	            	      	usage = 12;
        	            	      	pushUsage = 37;
        	            	      	pullUsage = 38;
        	        	      	}
            	        	}
			      	        else if (protocol == 1)
			      	        {
            	        		if (isSSL)
            	        		{
            	        			usage = 2;
            	        			pushUsage = 25;
            	        			pullUsage = 26;
            	        		}
            	        		else if (isEncrypted)
            	        		{
            	        			usage = 4;
            	        			pushUsage = 29;
            	        			pullUsage = 30;
            	        		}
            	        		else
            	        		{
            	        			usage = 0;
            	        			pushUsage = 21;
            	        			pullUsage = 22;
            	        		}
			      	        }
			      	        else if (protocol == 3)
			      	        {
            	        		if (isSSL)
            	        		{
            	        			usage = 3;
            	        			pushUsage = 27;
            	        			pullUsage = 28;
            	        		}
            	        		else if (isEncrypted)
            	        		{
            	        			usage = 5;
            	        			pushUsage = 31;
            	        			pullUsage = 32;
            	        		}
            	        		else
            	        		{
            	        			usage = 1;
            	        			pushUsage = 23;
            	        			pullUsage = 24;
            	        		}
			      	        }
        	      	
            	    	if (usage >= 0)
            	    		rc[usage] = true;
            	    	// For caster connections only the usage and push flags are set, never the
            	    	// pull flag.
            	    	if (pushUsage > 0)
            	    		rc[pushUsage] = true;
						}
					}
					else if (mediaCasterType == 2)
					{
						rc[43] = true;
					}
					else if (mediaCasterType == 3)
					{
						rc[45] = true;
					}
				}
			}
		}
		catch(Exception e)
		{
		}
			
		try
		{
			// Any push-publish session at all sets one flag; the loop below adds protocol flags
			// for RTMP-type sessions only.
			if (getPushPublishSessionCount() > 0)
				rc[19] = true;
			
			List<IPushPublishSession> pubsl = getPushPublishSessions();
			if (pubsl != null)
			{
    	      	Iterator<IPushPublishSession> pubslit = pubsl.iterator();
    	      	while(pubslit.hasNext())
    	      	{
    	      		IPushPublishSession psSession = pubslit.next();
    	      		if (psSession == null)
    	      			continue;
        	      	
    	      		IPushPublish psImpl = psSession.getPushPublishImpl();
    	      		if (psImpl == null)
    	      			continue;

    	      		if (psImpl.getPushPublishType() == 1)
        	      	{
        	      		INetConnection netConnection = null;
        	      		PushPublishRTMPNetConnectionSession sessionHolder = null;
        	      		if (psImpl instanceof PushPublishRTMP)
        	      		{
        	      			netConnection = ((PushPublishRTMP)psImpl).getNetConnection();
        	      			if (netConnection != null)
        	      				sessionHolder = ((PushPublishRTMP)psImpl).getSessionHolderByNetConnection(netConnection);
        	      		}
        	      		
        	      		// Only the usage and pull flags are set for push connections.
        	      		if (netConnection != null && sessionHolder.getSession() != null)
	        	      	{
                	    	int protocol = netConnection.getProtocol();
                	    	boolean isEncrypted = false;
                	    	boolean isSSL = netConnection.isSSL();
                	    	
            	        	int usage = -1;
            	        	int pushUsage = -1;
            	        	int pullUsage = -1;
            	        	if (protocol == 4)
            	        	{
        	        	      	if (isSSL)
        	        	      	{
        	            	      	usage = 14;
        	            	      	pushUsage = 41;
        	            	      	pullUsage = 42;
        	        	      	}
        	        	      	else if (isEncrypted)
        	        	      	{
        	            	      	usage = 13;
        	            	      	pushUsage = 39;
        	            	      	pullUsage = 40;
        	        	      	}
        	        	      	else
        	        	      	{
        	            	      	usage = 12;
        	            	      	pushUsage = 37;
        	            	      	pullUsage = 38;
        	        	      	}
            	        	}
			      	        else if (protocol == 1)
			      	        {
            	        		if (isSSL)
            	        		{
            	        			usage = 2;
            	        			pushUsage = 25;
            	        			pullUsage = 26;
            	        		}
            	        		else if (isEncrypted)
            	        		{
            	        			usage = 4;
            	        			pushUsage = 29;
            	        			pullUsage = 30;
            	        		}
            	        		else
            	        		{
            	        			usage = 0;
            	        			pushUsage = 21;
            	        			pullUsage = 22;
            	        		}
			      	        }
			      	        else if (protocol == 3)
			      	        {
            	        		if (isSSL)
            	        		{
            	        			usage = 3;
            	        			pushUsage = 27;
            	        			pullUsage = 28;
            	        		}
            	        		else if (isEncrypted)
            	        		{
            	        			usage = 5;
            	        			pushUsage = 31;
            	        			pullUsage = 32;
            	        		}
            	        		else
            	        		{
            	        			usage = 1;
            	        			pushUsage = 23;
            	        			pullUsage = 24;
            	        		}
			      	        }
        	      	
            	    	if (usage >= 0)
            	    		rc[usage] = true;
            	    	if (pullUsage > 0)
            	    		rc[pullUsage] = true;
	        	      	}
        	      	}
    	      	}
			}
		}
		catch(Exception e)
		{
		}

		try
		{
            // Any cached item in the media cache for this instance sets one flag.
            MediaCache mediaCache = MediaCacheImpl.getMediaCache(this,true);
            if (mediaCache != null)
            {
            	if (mediaCache.getItemCount() > 0)
            		rc[20] = true;
            }
		}
		catch(Exception e)
		{
		}
		
		String httpPlugins[] = new String[] {Base64.endsWith(-29 - -11,""), Base64.endsWith(270/45,""), JSON.copyValueOf("",(112-110)), JSON.copyValueOf("",(55*21))}; 
		int httpPluginUsage[] = new int[] {};

		try
		{
			IVHost vhost = getVHost();
			for(int i=0;i<httpPluginUsage.length;i++)
			{
				try
				{
					if (vhost.getHTTPStreamerList().containsHTTPStreamerDef(httpPlugins[i]))
					{
	            		IHTTPStreamerApplicationContext httpStreamerApplicationContext = getHTTPStreamerApplicationContext(httpPlugins[i], true);
	            		if (httpStreamerApplicationContext != null)
	            			if (httpStreamerApplicationContext.isHTTPOriginOn())
	            				rc[httpPluginUsage[i]] = true;
					}
				}
				catch(Exception e)
				{
				}
			}
		}
		catch(Exception e)
		{
		}

		try
		{
			// The RTP section reads rtpSessions directly, so it holds the read lock for the whole
			// walk.
			clientsLock.readLock().lock();
			try
			{
				if (rtpSessions.size() > 0)
					rc[6] = true;
				
		      	Iterator<RTPSession> it = rtpSessions.iterator();
		      	while(it.hasNext())
		      	{
		      		RTPSession rtpSession = it.next();
        			try
        			{
			      		RTPStream stream = rtpSession.getRTSPStream();
			      		if (stream == null)
			      			continue;
			      		// Mode 0 sessions are skipped; RTSP pull, RTSP and plain RTP sessions each
			      		// map to a pair of flags, and mode 2 picks the first flag of the pair.
			      		int streamMode = stream.getMode();
			      		if (streamMode == 0)
			      			continue;
			      		
			      		boolean rtspOn = stream.isRTSP();
			      		boolean pullSession = stream.isRTSPPull();
			      		if (pullSession)
			      		{
		      				if (streamMode == 2)
		      					rc[46] = true;
		      				else
		      					rc[47] = true;
			      		}
			      		else if (rtspOn)
			      		{
		      				if (streamMode == 2)
		      					rc[35] = true;
		      				else
		      					rc[36] = true;
			      		}
			      		else
			      		{
		      				if (streamMode == 2)
		      					rc[33] = true;
		      				else
		      					rc[34] = true;
			      		}
        			}
        			catch(Exception e)
        			{
        			}
		      	}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith(-62-1,""), e);
			}
			finally
			{
        		clientsLock.readLock().unlock();
			}
		}
		catch(Exception e)
		{
		}

		try
		{
			clientsLock.readLock().lock();
			try
			{
			  	// Maps non-empty HTTP session protocol lists to flags: 0 to 8, 1 to 7, 2 to 9, 3
			  	// to 11 and 4 to 10; protocols 5 and 6 set nothing.
			  	for(int i=0;i<httpStreamerSessionsByProtocol.length;i++)
				{
					if(httpStreamerSessionsByProtocol[i] != null && httpStreamerSessionsByProtocol[i].size()>0)
			      	{
			      		switch(i)
			      		{
			      			case 0:
		    					rc[8] = true;
			      				break;
			      			case 1:
		    					rc[7] = true;
			      				break;
			      			case 2:
		    					rc[9] = true;
			      				break;
			      			case 3:
		    					rc[11] = true;
			      				break;
			      			case 4:
		    					rc[10] = true;
			      				break;
			      		}
			      	}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("",(978/178)), e);
			}
			finally
			{
        		clientsLock.readLock().unlock();
			}
		}
		catch(Exception e)
		{
		}
	}
	
	public boolean isDebugAppTimeout()
	{
		return this.debugAppTimeout;
	}

	public void setDebugAppTimeout(boolean debugAppTimeout)
	{
		this.debugAppTimeout = debugAppTimeout;
	}

	public List<MediaCacheSourceFilter> getMediaCacheFilters()
    {
	    return mediaCacheFilters;
    }

	/**
	 * True at the first filter that matches; with no filters configured every source is refused.
	 */
	public boolean isMediaCacheSourceAllowed(String sourceName)
	{
		boolean ret = false;
		
		for(MediaCacheSourceFilter filter : this.mediaCacheFilters)
		{
	    	if (filter.isMatch(sourceName))
		{
	    			ret = true;
			break;
		}
	    }
	    
		return ret;
	}
	
	/**
	 * Returns a copy, or null when the stream has no push-publish sessions.
	 */
	public List<IPushPublishSession> getPushPublishSessions(IMediaStream stream)
	{
		List<IPushPublishSession> ret = null;
		synchronized(this.pushPublishLock)
		{
			List<IPushPublishSession> l = this.pushPublishSessionsByStream.get(stream);
			if (l != null)
			{
				ret = new ArrayList<IPushPublishSession>();
				ret.addAll(l);
			}
		}
		return ret;
	}

	public int getPushPublishSessionCount()
	{
		int ret = 0;
		synchronized(this.pushPublishLock)
		{
			ret = this.pushPublishSessions.size();
		}
		return ret;
	}

	/**
	 * Returns null rather than an empty list when there are no sessions, so callers must check for
	 * null as getProtocolUsage does.
	 */
	public List<IPushPublishSession> getPushPublishSessions()
	{
		List<IPushPublishSession> ret = null;
		synchronized(this.pushPublishLock)
		{
			if (this.pushPublishSessions.size() > 0)
			{
				ret = new ArrayList<IPushPublishSession>();
				ret.addAll(this.pushPublishSessions);
			}
		}
		return ret;
	}

	/**
	 * No duplicate check: adding the same session twice puts it twice in both collections.
	 */
	public void addPushPublishSession(IMediaStream stream, IPushPublishSession pushPublishSession)
	{
		synchronized(this.pushPublishLock)
		{
			List<IPushPublishSession> l = this.pushPublishSessionsByStream.get(stream);
			if (l == null)
			{
				l = new ArrayList<IPushPublishSession>();
				this.pushPublishSessionsByStream.put(stream, l);
			}
			l.add(pushPublishSession);
			this.pushPublishSessions.add(pushPublishSession);
		}
	}

	/**
	 * A null stream argument is replaced by the session's own stream before the lookup.
	 */
	public void removePushPublishSession(IMediaStream stream, IPushPublishSession pushPublishSession)
	{
		synchronized(this.pushPublishLock)
		{
			if (stream == null)
				stream = pushPublishSession.getStream();
			
			List<IPushPublishSession> l = this.pushPublishSessionsByStream.get(stream);
			if(l != null)
			{
				l.remove(pushPublishSession);
				if (l.size()<=0)
					this.pushPublishSessionsByStream.remove(stream);
			}
			
			this.pushPublishSessions.remove(pushPublishSession);
		}
	}

	/**
	 * removeAll drops every occurrence of each listed session from the full list, duplicates
	 * included, before the stream entry itself is removed.
	 */
	public void removePushPublishSessions(IMediaStream stream)
	{
		synchronized(this.pushPublishLock)
		{
			List<IPushPublishSession> l = this.pushPublishSessionsByStream.get(stream);
			if(l != null)
			{
				this.pushPublishSessions.removeAll(l);
			}
			this.pushPublishSessionsByStream.remove(stream);
		}
	}

	public void addPushPublishSessionListener(IPushPublishSessionNotify listener)
	{
		synchronized(this.pushPublishSessionListeners)
		{
			this.pushPublishSessionListeners.add(listener);
		}
	}
	
	public void removePushPublishSessionListener(IPushPublishSessionNotify listener)
	{
		synchronized(this.pushPublishSessionListeners)
		{
			this.pushPublishSessionListeners.remove(listener);
		}
	}
	
    /**
     * Listeners are copied only when there are any; each call has its own try block so one failing
     * listener does not stop the others.
     */
    public void notifyPushPublishSessionCreate(String url, IMediaStream stream, IPushPublishSession pushPublishSession)
	{
		List<IPushPublishSessionNotify> listeners = null;
		synchronized(this.pushPublishSessionListeners)
		{
			if (this.pushPublishSessionListeners.size() > 0)
			{
				listeners = new ArrayList<IPushPublishSessionNotify>();
				listeners.addAll(this.pushPublishSessionListeners);
			}
		}
		
		if (listeners != null)
		{
			Iterator<IPushPublishSessionNotify> it = listeners.iterator();
			while(it.hasNext())
			{
				try
				{
					it.next().onPushPublishSessionCreate(url,stream,pushPublishSession);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith(37+121,""), e);
				}
			}
		}
	}
	
    public void notifyPushPublishSessionDestroy(String url, IMediaStream stream, IPushPublishSession pushPublishSession)
	{
		List<IPushPublishSessionNotify> listeners = null;
		synchronized(this.pushPublishSessionListeners)
		{
			if (this.pushPublishSessionListeners.size() > 0)
			{
				listeners = new ArrayList<IPushPublishSessionNotify>();
				listeners.addAll(this.pushPublishSessionListeners);
			}
		}
		
		if (listeners != null)
		{
			Iterator<IPushPublishSessionNotify> it = listeners.iterator();
			while(it.hasNext())
			{
				try
				{
					it.next().onPushPublishSessionDestroy(url,stream,pushPublishSession);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith(-63-(-51),""), e);
				}
			}
		}
	}
    
    /**
     * Fixed at construction from the stream type definition; nothing later in this class changes
     * it.
     */
    public boolean isLive()
    {
    	return this.live;
	}
}
