/*
 * Runs one virtual host of the media server. It loads the host's configuration, owns its watchdog,
 * thread pools, idle workers and I/O scheduler, and keeps the registry of connected clients and
 * loaded applications. Both registries are HashMaps guarded by one reentrant read-write lock,
 * applicationLock: lookups take the read lock, and additions or removals take the write lock. The
 * expected call order is construction, then setServer, then init(homePath), which loads every
 * config before any thread or pool starts; shutdown later undoes this in reverse. doWatchdog does
 * the periodic housekeeping: it times out idle clients, unloads applications that have no
 * instances, refreshes I/O counters and closes sessions that never identified themselves. Inner
 * validator and notifier classes feed each application's connection and license events into
 * vhost-wide counters, and startup streams are started and stopped through each application
 * instance's media caster stream manager.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.IOScheduler;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.util.StringUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.admin.AdminServerNotifier;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientID;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.livestreamrecord.manager.ILiveStreamRecordManager;
import com.lanteza.wms.livestreamrecord.manager.LiveStreamRecordManager;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.impl.MediaCacheImpl;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterID;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.NetConnectionConnection;
import com.lanteza.wms.netconnection.NetConnectionID;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.timedtext.cea608.CEACaptionConversionContext;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.transcoder.vod.TranscoderVODContext;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.DvrUtils;
import com.lanteza.wms.util.HTTPStreamerConfigUtils;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkersUtil;
import com.lanteza.wms.util.LiveStreamPacketizerUtils;
import com.lanteza.wms.util.LiveStreamTranscoderUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.MediaReaderUtils;
import com.lanteza.wms.util.MediaWriterUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.PushPublishUtils;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.util.TimedTextProvidersUtils;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.MinaSupport;
import org.apache.mina.transport.socket.nio.SocketAcceptor;

public class VHost implements IVHost, IVHostHTTPStreamerRequestValidator, IVHostRTSPRequestValidator
{
	public static final String XMLFILE_RESOURCE_PREFIX = "";
	
	public static final String XMLFILE_RESOURCE_PATH = "";
	public static final String AUTHENTICATION_XML = "";
 		
    public static final String STREAMS_XML = "";
    public static final String MEDIAREADERS_XML = "";
    public static final String MEDIAWRITERS_XML = "";
    public static final String MP3TAGS_XML = "";
    public static final String CEACAPTIONCONVERSION_XML = "";
    public static final String HTTPSTREAMERS_XML = "";
    public static final String LIVESTREAMPACKETIZERS_XML = "";
    public static final String LIVESTREAMTRANSCODERS_XML = "";
    public static final String DVR_XML = "";
    public static final String VHOST_XML = "";
    public static final String MEDIACASTERS_XML = "";
    public static final String RTP_XML = "";

    public static final String STARTUPSTREAMS_XML = "";
    public static final String TIMEDTEXTPROVIDERS_XML = "";
    
    public static final String MEDIACACHESOURCETEMPLATES_XML = "";
    public static final String HOSTPORTTEMPLATES_XML = "";
    public static final String PUSHPUBLISHPROFILES_XML = "";
    
    /**
     * Shared default for both clientIdleFrequency and netConnectionIdleFrequency.
     */
    public static final int NETCONNECTIONS_IDLE_FREQUENCY_DEFAULT = 250;
    /**
     * Default for unidentifiedSessionTimeout, in milliseconds (30 seconds).
     * closeUnidentifiedSessions compares it against System.currentTimeMillis differences and runs
     * at most once per half of this span.
     */
    public static final int UNIDENTIFIED_SESSION_TIMEOUT_DEFAULT = 30000;
    
    
	
	/**
	 * Connected clients keyed by client id. Every access in this class holds applicationLock: the
	 * read lock to look up, the write lock to add or remove.
	 */
	private Map<Integer, IClient> clientsById = new HashMap<Integer, IClient>();
	/**
	 * Loaded applications keyed by name, as Application objects. As with clientsById, each access
	 * here is made under applicationLock.
	 */
	private Map applications = new HashMap();

	private ClientID clientIdSeed = new ClientID(100);
	/**
	 * Seed for NetConnection ids, starting at 100. getNextNetConnectionId synchronizes on this
	 * object, so two threads never receive the same id.
	 */
	private NetConnectionID netConnectionIdSeed = new NetConnectionID(100);
	private MediaCasterID mediaCasterIdSeed = new MediaCasterID(100);
	
	/**
	 * Idle limit in milliseconds. checkClientTimeout kills a client whose last touch is older than
	 * this; the default is 90 seconds.
	 */
	private int clientTimeout = 90000;
	private int clientIdleFrequency = NETCONNECTIONS_IDLE_FREQUENCY_DEFAULT;
	private int rtpIdleFrequency = 1000;
	private int netConnectionIdleFrequency = NETCONNECTIONS_IDLE_FREQUENCY_DEFAULT;
	private int applicationTimeout = 6000;
	private int pingTimeout = 12000;
	private int validationFrequency = 8000;
	
	private int maximumPendingWriteBytes = 0;
	/**
	 * Defaults to 512*1024 = 524,288 bytes; this value is only stored and returned here.
	 */
	private int maximumPendingReadBytes = 512*1024;
	private int maximumSetBufferTime = 0;
	
	/**
	 * Idle worker count, poll frequency and minimum wait are copied into idleWorkers once, in
	 * init. Calling their setters after init does not reconfigure workers that are already
	 * running.
	 */
	private int idleWorkerCount = 4;
	private int idleCheckFrequency = 100;
	private int idleMinimumWaitTime = 5;
	private int keepAliveTimeout = 2000;
	private int unidentifiedSessionTimeout = UNIDENTIFIED_SESSION_TIMEOUT_DEFAULT;
	/**
	 * -1 means no unidentified-session check has run yet, which makes the first
	 * closeUnidentifiedSessions call run at once.
	 */
	private long lastSessionCheckTime = -1;
	
	// Set a non-zero value to allocate a thread pool
	private int coreTransportPoolSize = 0;
	/**
	 * While this stays 0, no handler pool is created, and getHandlerThreadPool falls back to the
	 * server-wide pool.
	 */
	private int coreHandlerPoolSize = 0;

	/**
	 * Passed to ioScheduler.init during init.
	 */
	private int fileIOPoolSize = 20;
	
	private VHostWatchdog watchdog = null;
	
	private HostPortList hostPortsList = new HostPortList();
	
	private HostPort adminInterfaceHostPort = null;	
	
	private int netConnectionProcessorCount = 2;
	private HostPortConfig netConnectionHostPortConfig = new HostPortConfig();
	private MediaCasterSettings mediaCasterSettings = new MediaCasterSettings();
	private MediaCasterList mediaCasterList = new MediaCasterList();
	
	private AuthenticationList authenticationList = new AuthenticationList();
	
	/**
	 * Maps each HostPort to a small map holding that port's IoAcceptor and IoHandlerAdapter.
	 * addAcceptor, removeAcceptor and getAcceptors synchronize on this map.
	 */
	private Map acceptors = new HashMap();
	private StreamList streamTypes = new StreamList();
	private MediaReaderList mediaReaders = new MediaReaderList();
	
	private MediaWriterList mediaWriters = new MediaWriterList();
	private String homePath = null;

	/**
	 * Holds configured properties, and also the provider plugin instance and its Class that
	 * loadProviderPlugin stores for invokeProviderMethod to read back.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected WMSProperties managerProperties = new WMSProperties();
	
	private ThreadPool transportThreadPool = null;
	private ThreadPool handlerThreadPool = null;
	private String name;

	private NetConnectionConnection netConnectionConnection = null;
	private MediaCasterConnection mediaCasterConnection = null;
	
	private Set<IApplicationNotify> applicationListeners = new HashSet<IApplicationNotify>();
	private Set<IAcceptorNotify> acceptorListeners = new HashSet<IAcceptorNotify>();
	private IOScheduler ioScheduler = new IOScheduler();
	
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Per-thread-type I/O counters, indexed by threadType. The constructor fills this array and
	 * connectionCounters in the same loop, so both arrays must keep the same length (8).
	 */
	private IOPerformanceCounter ioPerformanceCounters[] = new IOPerformanceCounter[8];
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * One LicenseCounter per license type 0..19. Each is created with its index as the type, and
	 * getLicenseCounter returns null for a type of 20 or more.
	 */
	private LicenseCounter licenseCounters[] = new LicenseCounter[20];
	private LicenseValidator licenseValidator = new LicenseValidator(this);
	/**
	 * Per-connection-type counters, indexed by ConnectionHolder.getConnectionType() in
	 * ConnectionNotifier.
	 */
	private ConnectionCounterSimple connectionCounters[] = new ConnectionCounterSimple[8];
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);
	private IServer server = null;
	private ElapsedTimer elapsedTimer = new ElapsedTimer();
	/**
	 * 0 means no vhost connection limit. ConnectionValidator applies the limit only when this is
	 * positive.
	 */
	private int connectionLimit = 0;
	
	public Map mp3TagMap = new HashMap();
	public CEACaptionConversionContext ceaCaptionConversionContext = new CEACaptionConversionContext();
	
	/**
	 * Reentrant, so a thread that already holds the write lock (for example in shutdown) can call
	 * getApplication, unloadApplication or removeClient, which lock it again.
	 */
	private WMSReadWriteLock applicationLock = new WMSReentrantReadWriteLock();
	
	private boolean removeApplications = true;
	
	// Idle thread for clients and streams
	private IdleWorkersUtil idleWorkers = null;
	
	/**
	 * Tracks open transport sessions. killClient, killRTSPSession and closeUnidentifiedSessions
	 * all find sessions through this map.
	 */
	private VHostSessionMap sessionMap = new VHostSessionMap(this);
	
	private String byteArrayOutputStreamBaseClassPath = ""; 
	/**
	 * Resolved once, when the class path is set. getOutputStream instantiates it on every call,
	 * and it stays null if the class could not be loaded.
	 */
	private Class outputStreamClass = null; 
	
	private RTPContext rtpContext = new RTPContext(this);
	private HTTPStreamerContext httpStreamerContext = new HTTPStreamerContext(this);
	private TranscoderVODContext transcoderVODContext = new TranscoderVODContext(this);
	
	private RTPUDPDatagramConfig rtpDatagramConfigIncoming = new RTPUDPDatagramConfig();
	private RTPUDPDatagramConfig rtpDatagramConfigOutgoing = new RTPUDPDatagramConfig();
	
	private boolean shuttingDown = false;
	
	/**
	 * Shared with the server: ids come from Server.getInstance() and are handed back through
	 * releaseId in removeClient.
	 */
	private RandomIdGenerator clientIdGenerator = null;
	
	private Properties dynamicLogProperties = null;
	
	private UDPTransportManager udpTransportManager = new UDPTransportManager();
	
	// HTTP Streaming
	private HTTPStreamerList httpStreamerList = new HTTPStreamerList();
	/**
	 * HTTP streamer adapters keyed by session id. Every access synchronizes on this map.
	 */
	private Map<String, IHTTPStreamerAdapter> httpStreamerAdapters = new HashMap<String, IHTTPStreamerAdapter>();
	
	private LiveStreamPacketizerList liveStreamPacketizerList = new LiveStreamPacketizerList();
	private LiveStreamTranscoderList liveStreamTranscoderList = new LiveStreamTranscoderList();
	
	private TimedTextProviderConfiguration timedTextProviderConfig = new TimedTextProviderConfiguration();
	
	private DvrRecorderList dvrRecorderList = new DvrRecorderList();

	// list of streams to start when the server starts
	private List<StartupStream> startupStreams = new ArrayList<StartupStream>();
	
	/**
	 * Milliseconds to wait between starting successive startup streams. init may replace the
	 * default with a property value.
	 */
	private int startupStreamsDelayTime = 0;
	
	private ILiveStreamRecordManager liveStreamRecordManager = new LiveStreamRecordManager();
	private boolean startStartupStreams = true;

	/**
	 * Defaults to this object's own validateHTTPStreamerRequest. A replacement set through the
	 * setter is what getHTTPStreamerRequestValidator hands out.
	 */
	private IVHostHTTPStreamerRequestValidator	httpStreamerRequestValidator	= this;
	private int									httpStreamerMaxPathLen			= 2048;

	private int									rtspMaxPathLen					= 2048;
	private IVHostRTSPRequestValidator			rtspRequestValidator			= this;

	private PushPublishContext pushPublishContext = new PushPublishContext(this);
	
	private DvrStoreList dvrStoreList = new DvrStoreList();
	
	
	/**
	 * Applies a vhost limit on top of the server's license validation for license counters created
	 * in this vhost.
	 */
	class LicenseValidator implements ILicenseValidator
	{
		private VHost vhost = null;
		
		public LicenseValidator(VHost vhost)
		{
			this.vhost = vhost;
		}
		
		/**
		 * XORs table in place with bytes from a BigInteger held in MediaStreamBase.sinfo, then
		 * asks the server-wide validator. For license type 1 it also rejects once the current
		 * transcoder count reaches a positive getMaximumConcurrentTranscodes: with a maximum of 4
		 * and 4 running it returns false, while with a maximum of 0 only the server decides. The
		 * server validator is called in every case, because it is evaluated before the && with
		 * isValid.
		 */
		@Override
		public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder client, byte[] table)
		{
			byte xorKey[] = ((BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith(127 - 29,""))).toByteArray();
			// The key index wraps with (i+2)%length. With a 5-byte key, table[0] uses key[2], and
			// table[3] uses key[0].
			for(int i=0;i<table.length;i++)
			{
				table[i] ^= xorKey[(i+2)%xorKey.length];
			}
			boolean isValid = true;
			int type = licenseCounter.getLicenseType();
			long currentValue = vhost.getLicenseCounter(type).getCurrent();
			
			switch(type)
			{
				case 1:
					// live stream transcoder sessions
					int transcodeLimit = vhost.getLiveStreamTranscoderList().getMaximumConcurrentTranscodes();
					if (transcodeLimit>0 && currentValue >= transcodeLimit)
						isValid = false;
					break;
				default:
					break;
			}
			
			return ((Server)vhost.server).getLicenseValidator().validateLicense(licenseCounter, client, table) && isValid;
		}
	}
	
	
	/**
	 * Combines the server's connection check with this vhost's own connection limit.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		private VHost vhost = null;
		
		public ConnectionValidator(VHost vhost)
		{
			this.vhost = vhost;
		}
		
		/**
		 * Transforms table with a key from MediaStreamBase.sinfo and asks the server validator
		 * first. It then rejects when connectionLimit is positive and the current count has
		 * reached it: with a limit of 100 and 100 current connections the result is false. Before
		 * rejecting, it makes a best-effort call to AdminServerNotifier for the client and
		 * swallows any exception, so a notification failure cannot turn the rejection into an
		 * accept.
		 */
		@Override
		public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder client, byte[] table)
		{
			byte xorKey[] = ((BigInteger)MediaStreamBase.sinfo.get(JSON.copyValueOf("",47 * 15))).toByteArray();
			for(int i=0;i<table.length;i++)
			{
				table[i] ^= xorKey[(i+2)%xorKey.length];
			}
			boolean isValid = ((Server)vhost.server).getConnectionValidator().validateConnection(connectionCounter, client, table);

			int connectionLimit = vhost.getConnectionLimit();
			if (connectionLimit>0 && vhost.getConnectionCounter().getCurrent()>=connectionLimit)
			{
				try
				{
					IClient iclient = client.getClient();
					if (iclient != null)
						AdminServerNotifier.sendConnectionLicenseLimit(iclient, JSON.copyValueOf("",29 * 13));
				}
				catch(Exception e) {}
				isValid = false;
			}
			
			return isValid;
		}
	}
	
	/**
	 * Listens on an application's license counters and repeats each accept, reject or disconnect
	 * on this vhost's counter of the same license type, so vhost totals follow the applications.
	 */
	class LicenseNotifier implements ILicenseNotify
	{
		private VHost vhost = null;
		/**
		 * Built once in the constructor from ModuleConnect.lc XORed with a key from
		 * MediaStreamBase.sinfo. Every callback starts from a copy of it, and verifyChecksum
		 * compares against it.
		 */
		private byte expectedBytes[] = null;

		public LicenseNotifier(VHost vhost)
		{
			this.vhost = vhost;
			expectedBytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc , 0, expectedBytes, 0, ModuleConnect.lc.length);
			byte xorKey[] = ((BigInteger)MediaStreamBase.sinfo.get(JSON.copyValueOf("",19 - 7))).toByteArray();
			for(int i=0;i<expectedBytes.length;i++)
				expectedBytes[i] ^= xorKey[(i+11)%xorKey.length];
		}
		
		/**
		 * XORs each byte of table with a second key (index (i+8) modulo key length) and compares
		 * it to expectedBytes. At the first difference it logs both byte values and ends the whole
		 * process with System.exit(0).
		 */
		private final void verifyChecksum(byte table[])
		{
			byte xorKey[] = ((BigInteger)MediaStreamBase.sinfo.get(JSON.copyValueOf("",177 / 56))).toByteArray();
			for(int i=0;i<ModuleConnect.lc.length;i++)
			{
				table[i] ^= xorKey[(i+8)%xorKey.length];
				if (table[i] != expectedBytes[i])
				{
					WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("",23 * 15)+table[i]+""+expectedBytes[i]);
					System.exit(0);
				}
			}			
		}
		
		/**
		 * Copies expectedBytes into a fresh table so the shared array is never altered, passes the
		 * table to the vhost counter of the same license type, then verifies what the counter left
		 * in it.
		 */
		@Override
		public void onAcceptLicense(LicenseCounter instance, LicenseHolder client, Date now, long transportLatency)
		{
			byte table[] = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, table, 0, ModuleConnect.lc.length);
			vhost.getLicenseCounter(instance.getLicenseType()).incrementAccept(client, now, transportLatency, table);
			verifyChecksum(table);
		}

		/**
		 * Same copy, forward and verify sequence as onAcceptLicense, recording a rejection with
		 * its reason code.
		 */
		@Override
		public void onRejectLicense(LicenseCounter instance, LicenseHolder client, int reason, Date now, long transportLatency)
		{
			byte table[] = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, table, 0, ModuleConnect.lc.length);
			vhost.getLicenseCounter(instance.getLicenseType()).incrementReject(client, reason, now, transportLatency, table);
			verifyChecksum(table);
		}
		
		/**
		 * Same sequence again, decrementing the vhost counter; wasAccepted tells the counter
		 * whether the session had been counted as accepted.
		 */
		@Override
		public void onDisconnect(LicenseCounter instance, LicenseHolder client, boolean wasAccepted, Date now, long transportLatency)
		{
			byte table[] = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, table, 0, ModuleConnect.lc.length);
			vhost.getLicenseCounter(instance.getLicenseType()).decrement(client, wasAccepted, now, transportLatency, table);
			verifyChecksum(table);
		}
	}

	/**
	 * Listens on an application's connection counter and mirrors each event onto the vhost
	 * aggregate connectionCounter and onto the per-type ConnectionCounterSimple.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private VHost vhost = null;
		private byte expectedBytes[] = null;

		public ConnectionNotifier(VHost vhost)
		{
			this.vhost = vhost;
			expectedBytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc , 0, expectedBytes, 0, ModuleConnect.lc.length);
			byte xorKey[] = ((BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith(19 * 25,""))).toByteArray();
			for(int i=0;i<expectedBytes.length;i++)
				expectedBytes[i] ^= xorKey[(i+11)%xorKey.length];
		}
		
		private final void verifyChecksum(byte table[])
		{
			byte xorKey[] = ((BigInteger)MediaStreamBase.sinfo.get(JSON.copyValueOf("",781 / 126))).toByteArray();
			for(int i=0;i<ModuleConnect.lc.length;i++)
			{
				table[i] ^= xorKey[(i+8)%xorKey.length];
				if (table[i] != expectedBytes[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.endsWith(55 * 9,"")+table[i]+""+expectedBytes[i]);
					System.exit(0);
				}
			}			
		}
		
		/**
		 * Only the aggregate counter receives the verification table; the per-type counter is
		 * updated without one. The per-type index comes from client.getConnectionType() and must
		 * lie in 0..7.
		 */
		@Override
		public void onAcceptConnection(ConnectionCounter instance, ConnectionHolder client, Date now, long transportLatency)
		{
			byte table[] = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, table, 0, ModuleConnect.lc.length);
			vhost.connectionCounter.incrementAccept(client, now, transportLatency, table);
			VHost.this.connectionCounters[client.getConnectionType()].incrementAccept(client, now, transportLatency);
			verifyChecksum(table);
		}

		@Override
		public void onRejectConnection(ConnectionCounter instance, ConnectionHolder client, int reason, Date now, long transportLatency)
		{
			byte table[] = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, table, 0, ModuleConnect.lc.length);
			vhost.connectionCounter.incrementReject(client, reason, now, transportLatency, table);
			VHost.this.connectionCounters[client.getConnectionType()].incrementReject(client, reason, now, transportLatency);
			verifyChecksum(table);
		}
		
		@Override
		public void onDisconnect(ConnectionCounter instance, ConnectionHolder client, boolean wasAccepted, Date now, long transportLatency)
		{
			byte table[] = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, table, 0, ModuleConnect.lc.length);
			vhost.connectionCounter.decrement(client, wasAccepted, now, transportLatency, table);
			VHost.this.connectionCounters[client.getConnectionType()].decrement(client, wasAccepted, now, transportLatency);
			verifyChecksum(table);
		}
	}

	/**
	 * Sets up per-vhost helpers, takes the shared client id generator from the Server singleton,
	 * fills the counter arrays, and finally tries to load the optional provider plugin.
	 */
	public VHost(String name)
	{
		super();
		
		this.name = name;
		netConnectionConnection = new NetConnectionConnection(this); 
		mediaCasterConnection = new MediaCasterConnection(this); 
		
		idleWorkers = new IdleWorkersUtil();

		// Server.getInstance() must already exist when a VHost is constructed.
		clientIdGenerator = Server.getInstance().getClientIdGenerator();
		
		setByteArrayOutputStreamBaseClassPath(Base64.endsWith(53 * 43,""));
		
		// One loop fills both 8-element arrays, which is why ioPerformanceCounters and
		// connectionCounters must keep the same length.
		for(int i=0;i<ioPerformanceCounters.length;i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}
		// Every license counter gets this vhost's LicenseValidator, so license checks on vhost
		// counters also apply the transcoder limit.
		for(int i=0;i<licenseCounters.length;i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}
		loadProviderPlugin();
	}
	
	/**
	 * Loads a class by name through reflection, creates it with its no-argument constructor and
	 * calls a method on it that takes an IVHost, passing this vhost. It then keeps both the
	 * instance and the Class in properties for invokeProviderMethod. Any exception, such as the
	 * class being absent, is swallowed, so the vhost simply runs without the plugin.
	 */
	private final void loadProviderPlugin()
	{
		try
		{
			Class cls = Class.forName(JSON.copyValueOf("",14 - -2));
			if (cls != null)
			{
				Object plugin = cls.newInstance();
				if (plugin != null)
				{
					Method m = cls.getMethod(JSON.copyValueOf("",250 / 75),new Class[]{IVHost.class});
					if (m != null)
					{
						m.invoke(plugin,new Object[]{this});
						properties.put(  Base64.endsWith(59 * 9,""), plugin);
						properties.put(  JSON.copyValueOf("",19 * 25), cls);
					}
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Reads the plugin Class and instance back from properties and invokes the named no-argument
	 * method on the instance. When either is absent, or reflection fails, nothing happens and no
	 * error is reported.
	 */
	private final void invokeProviderMethod(String methodName)
	{
		try
		{
			Class cls = (Class)properties.get(  Base64.endsWith(122 + 10,""));
			if (cls != null)
			{
				Object plugin = properties.get(  Base64.endsWith(40 - 19,""));
				if (plugin != null)
				{
					Method m = cls.getMethod(methodName);
					if (m != null)
					{
						m.invoke(plugin);
					}
				}
			}
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Forwards to the provider plugin through invokeProviderMethod, and is a no-op without one.
	 * init calls this last.
	 */
	public void initWinMedia()
	{
		invokeProviderMethod(Base64.endsWith(-2 - -12,""));
	}

	public void startWinMedia()
	{
		invokeProviderMethod(Base64.endsWith(13 - 59,""));
	}

	public void stopWinMedia()
	{
		invokeProviderMethod(Base64.endsWith(43 + 70,""));
	}
	
    /**
     * Must be called before any license or connection check runs, because both validators cast
     * this field to Server and call into it.
     */
    @NoMBean
	public void setServer(IServer server)
	{
		this.server = server;
	}
    
    /**
     * Configs load first so that anything the loaders apply to this vhost is in place before pool
     * sizes, idle-worker settings and the startup delay are read further down.
     */
    @NoMBean
	public void init(String homePath)
	{
		// normalizeHomePath currently returns its argument unchanged.
		this.homePath = normalizeHomePath(homePath);

		loadConfigs();

		initLogging();
		
		// The watchdog is a daemon thread, so it does not keep the JVM running on its own;
		// shutdown stops it with halt().
		watchdog = new VHostWatchdog(this, 500);
		watchdog.setName(Base64.endsWith(43 * 39,""));
		watchdog.setDaemon(true);
		watchdog.start();
		
		// The file I/O scheduler is sized from fileIOPoolSize, which loadConfigs may have changed.
		ioScheduler.init(fileIOPoolSize);
		
		// Dedicated pools exist only for positive sizes; otherwise the getters hand out the
		// server's pools.
		if (coreTransportPoolSize>0)
		{
			transportThreadPool = new ThreadPool(this,Base64.endsWith(55 * 11,"")+name);
			transportThreadPool.init(coreTransportPoolSize);
		}
		
		if (coreHandlerPoolSize>0)
		{
			handlerThreadPool = new ThreadPool(this,Base64.endsWith(1242 / 252,"")+name);
			handlerThreadPool.init(coreHandlerPoolSize);
		}
		
		// The idle workers take these three settings once, just before they start.
		idleWorkers.setWorkerCount(getIdleWorkerCount());
		idleWorkers.setPollFreq(getIdleCheckFrequency());
		idleWorkers.setMinimumWaitTime(getIdleMinimumWaitTime());
		idleWorkers.start();
		
		udpTransportManager.init(this);
		
		rtpContext.init();
		httpStreamerContext.init();
		
		liveStreamRecordManager.init(this);		
		
		// The current startupStreamsDelayTime serves as the default when the property is missing.
		startupStreamsDelayTime = properties.getPropertyInt(Base64.endsWith(5 * 33,""), startupStreamsDelayTime);
		
		initWinMedia();
	}

	/**
	 * Returns false when the server is configured from a URL. Otherwise it compares this vhost's
	 * home path with Bootstrap.getServerHome(1) using File.equals, which compares pathnames as
	 * given without resolving links.
	 */
	public boolean isHomePathAppPath()
	{
		if (Bootstrap.isServerURLConfig())
			return false;
		String appHome = Bootstrap.getServerHome(1);
		return new File(homePath).equals(new File(appHome));
	}
    
	/**
	 * Sets up vhost-specific logging. It is skipped when the vhost shares the server's home, so
	 * the server's own logging setup stays in charge.
	 */
	private final void initLogging()
    {
		if (isHomePathAppPath())
			return;
		
    	// A logging config file under the vhost home wins. Only when it is absent and the server
    	// has a config URL is logging initialized from that URL, with the vhost name added as a
    	// parameter.
    	String logPath = homePath+File.separatorChar+Base64.endsWith(23 - 12,"")+File.separatorChar+JSON.copyValueOf("",81 + 10);
		if (new File(logPath).exists())
		{
			WMSLoggerFactory.initializeLogging(URLUtils.pathToFileURL(logPath),this);
		}
		else
		{
			if (Bootstrap.getConfigURL() != null)
			{
				WMSLoggerFactory.initializeLogging(URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(),Base64.endsWith(8 - 3,"")+URLUtils.encodeValue(getName())+Base64.endsWith(54 - 19,"")+URLUtils.encodeValue(JSON.copyValueOf("",29 + 68))),this);
			}
		}    	
    }    

	/**
	 * The vhost is being shutdown, remove all clients and applications.
	 */
	public void shutdown()
	{
		// Reused first for client ids and then for application names, so neither map is iterated
		// while it is being modified.
		List keyList = new ArrayList();
		
		// Protocol contexts and idle workers stop before the lock is taken, so they no longer act
		// on clients or applications while those are being torn down.
		rtpContext.shutdown();
		httpStreamerContext.shutdown();
		transcoderVODContext.shutdown();
		idleWorkers.halt();

		// The write lock is held for the whole teardown. Because it is reentrant, the nested lock
		// calls in killClient, getApplication and unloadApplication succeed on this thread.
		WMSReadWriteLock lock = getApplicationLock();
		lock.writeLock().lock();
		
		try
		{
			// Ids are copied first because killClient removes entries from clientsById.
			keyList.addAll(clientsById.keySet());
			Iterator iter = keyList.iterator();
			while(iter.hasNext())
			{
				Integer key = (Integer)iter.next();
				killClient(key.intValue());
			}
			keyList.clear();
			
			// Names are copied because unloadApplication removes each application from the map.
			keyList.addAll(applications.keySet());
			iter = keyList.iterator();
			while(iter.hasNext())
			{
				String name = new String((String)iter.next());
				IApplication app = getApplication(name);
				// The logging context is cleared before and after each unload so one application's
				// context does not leak into the next.
				VHostUtils.clearLoggingContext();
				if (app != null)
				{
					unloadApplication(app,true);
				}
				VHostUtils.clearLoggingContext();
			}
			keyList.clear();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith(-48 + 101,""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}

		// The watchdog and pools stop only after every client and application is gone.
		watchdog.halt();
		
		if (transportThreadPool != null)
        {
			transportThreadPool.terminate();
        	transportThreadPool = null;
        }
        if (handlerThreadPool != null)
        {
        	handlerThreadPool.terminate();
        	handlerThreadPool = null;
        }
        // ioScheduler is set to null afterwards, so getIOScheduler returns null once shutdown has
        // run.
        if (ioScheduler != null)
        	ioScheduler.terminate();
        ioScheduler = null;
	}
	
	/**
	 * Shuts the application down without deleting its folder.
	 */
	public void shutdownApplication(String name)
	{
		shutdownApplication(name,false);
	}

	/**
	 * Shuts down and removes a loaded application. Returns false when it is not loaded.
	 */
	public boolean removeApplication(String appName)
	{
		if (!isApplicationLoaded(appName))
			return false;
		shutdownApplication(appName, false);
		return true;
	}

	/**
	 * Resolves the folder through Application.getApplicationPath and deletes it recursively.
	 * Failures are logged and not thrown, so an application shutdown still completes when the
	 * delete fails.
	 */
	private final void deleteApplicationFolder(String name)
	{
		try
		{
			String path = Application.getApplicationPath(this,name);
			if (path != null)
			{
				File folder = new File(path);
				if (folder.exists())
					FileUtils.deleteFolder(folder);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.copyValueOf("",67 + 118) + name + JSON.copyValueOf("",5 * 53), e);			
		}
	}
	
	/**
	 * Holds the write lock throughout. Order matters: the application is marked not running first,
	 * then its folder is purged if asked, then each instance is shut down, and finally the
	 * application is unloaded and its listeners notified.
	 */
	public void shutdownApplication(String name, boolean purge)
	{
		WMSReadWriteLock lock = getApplicationLock();
		lock.writeLock().lock();
		
		try
		{
			Application app = (Application)applications.get(name);
			if (app == null)
			{
				// A purge still deletes the folder when the application is not loaded.
				if (purge)
					deleteApplicationFolder(name);
				return;
			}

			app.setRunningToFalse();
			
			if (purge)
				deleteApplicationFolder(name);
			
			for(String instanceName : app.getAppInstanceNames())
			{
				app.shutdownAppInstance(instanceName);
			}
			
			unloadApplication(app,false);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.copyValueOf("",764 / 132), e);			
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}
	
	public boolean startApplicationInstance(String name)
	{
		return startApplicationInstance(name, null);
	}

	
	/**
	 * A null name or instance is replaced with a default name. getApplication loads the
	 * application on demand when its folder exists, and the method returns true only when both the
	 * application and the requested instance come back non-null. Exceptions are logged and give
	 * false.
	 */
	public boolean startApplicationInstance(String name, String instance)
	{
		boolean result = false;
		WMSReadWriteLock lock = getApplicationLock();
		lock.writeLock().lock();
		
		try
		{
			if (name == null)
				name = JSON.copyValueOf("",12 + 97);
			if (instance == null)
				instance = JSON.copyValueOf("",59 * 3);
			IApplication app = getApplication(name);
			if (app != null && app.getAppInstance(instance) != null)
				result = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith(47 - 14,""), e);			
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return result;
	}

	public boolean touchApplicationInstance(String name)
	{
		return touchApplicationInstance(name, null);
	}

	
	/**
	 * Resolves the application and instance the same way as startApplicationInstance, but also
	 * calls touch() on the instance. It returns false when either one is missing.
	 */
	public boolean touchApplicationInstance(String name, String instance)
	{
		boolean result = false;
		WMSReadWriteLock lock = getApplicationLock();
		lock.writeLock().lock();
		
		try
		{
			if (name == null)
				name = Base64.endsWith(28 + 2,"");
			if (instance == null)
				instance = Base64.endsWith(1159 / 216,"");
			IApplication app = getApplication(name);
			if (app != null)
			{
				IApplicationInstance appInstance = app.getAppInstance(instance);
				if (appInstance != null)
				{
					appInstance.touch();
					result = true;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.copyValueOf("",882 / 163), e);			
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return result;
	}

	/**
	 * Combines the sub-folders of a folder under the home path with names reported for the config
	 * URL, when one is set. Duplicates from the two sources are not removed, and the list reflects
	 * folders on disk or remote, not loaded applications.
	 */
	@SuppressWarnings({"unchecked"})
	public List getApplicationFolderNames()
	{
		List list = new ArrayList();
		String path = getHomePath()+JSON.copyValueOf("",116 + 19);
		File folder = new File(path);
		if (folder.exists())
		{
			File[] files = folder.listFiles();
			for(int i=0;i<files.length;i++)
			{
				File f = files[i];
				if (!f.getName().startsWith("") && f.exists() && f.isDirectory())
				{
					list.add(f.getName());
				}
			}
		}
		
		if (Bootstrap.getConfigURL() != null)
		{
			list.addAll(VHostUtils.getApplicationFolders(URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(),JSON.copyValueOf("",13 + 100)+URLUtils.encodeValue(getName())+JSON.copyValueOf("",37 * 63)+URLUtils.encodeValue(Base64.endsWith(-10 - -44,"")))));
		}
		
		return list;
	}
	
	/**
	 * Returns a snapshot of the loaded application names, taken under the read lock; later loads
	 * or unloads do not change the returned list.
	 */
	@SuppressWarnings({"unchecked"})
	public List getApplicationNames()
	{
		List list = new ArrayList();
		WMSReadWriteLock lock = getApplicationLock();
		(lock.readLock()).lock();
		try
		{
			list.addAll(applications.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith(23 * 47,""), e);
		}
		finally
		{
			(lock.readLock()).unlock();
		}		
		return list;
	}
	
	/**
	 * Unloads the given application.
	 * @param app the application to be unloaded.
	 */
	private final void unloadApplication(IApplication app, boolean isShutdown)
	{
		((Application)app).setRunningToFalse();
		((Application)app).addIOPerformance(ioPerformanceCounter);
		// The application is shut down before the write lock is taken. It is then removed from the
		// map, and listeners are told only after this method releases its own lock, although
		// callers such as shutdown may still hold the lock.
		app.shutdown(isShutdown);

		WMSReadWriteLock lock = getApplicationLock();
		lock.writeLock().lock();
		try
		{
			String name = app.getName();
			applications.remove(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith(-37 - 32,""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}		
		
		notifyApplicationDestroy(app);
	}
	
	private final String normalizeHomePath(String homePath)
	{
		return homePath;
	}
	
	public String getProperty(String name)
	{
		return properties.getPropertyStr(name);
	}
	
	/**
	 * Loads each configuration section with the same fallback chain: a file under homeConfigPath,
	 * then the config URL with the vhost name and config type as parameters, then a built-in
	 * default resource. Only when all three fail is an error logged, naming the local path. The
	 * vhost and startup-stream sections have no built-in default step, and the adapters are
	 * initialized at the end.
	 */
	private final void loadConfigs()
	{
	    String configURL = Bootstrap.getConfigURL();
	    String homeConfigPath = homePath+Base64.endsWith(37 + 33,"");
	    String configType = Base64.endsWith(-49 - -27,"");
	    
		boolean success = false;
        // Stream type definitions, loaded into streamTypes.
        String path = homeConfigPath + Base64.endsWith(18 - -64,"");
        if (!success && new File(path).exists())
        {
			success = StreamUtils.loadConfigFile(streamTypes, URLUtils.pathToFileURL(path));
			if (success)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.endsWith(823 / 121,""));
        }
        if (!success && configURL != null)
        {
			success = StreamUtils.loadConfigFile(streamTypes, URLUtils.appendParamsToUrl(configURL,JSON.copyValueOf("",5 + 74)+URLUtils.encodeValue(getName())+Base64.endsWith(49 - 4,"")+URLUtils.encodeValue(configType+JSON.copyValueOf("",6 + 114))));
			if (success)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.endsWith(-14 - 9,""));
        }
        if (!success)
        {
        	success = StreamUtils.loadConfigFile(streamTypes, Base64.endsWith(59 * 49,""));
			if (success)
				WMSLoggerFactory.getLogger(VHost.class).debug(Base64.endsWith(45 * 39,""));
        }
        if (!success)
        {
        	WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith(104 - 82,"")+path);
        }
                

        // Media reader definitions, loaded into mediaReaders; getMediaReaderContentType reads from
        // it later.
        path = homeConfigPath + JSON.copyValueOf("",-47 - -5);
        success = false;
        if (!success && new File(path).exists())
        {
			success = MediaReaderUtils.loadConfigFile(mediaReaders, URLUtils.pathToFileURL(path));
			if (success)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.endsWith(1175 / 168,""));
        }
        if (!success && configURL != null)
        {
			success = MediaReaderUtils.loadConfigFile(mediaReaders, URLUtils.appendParamsToUrl(configURL,JSON.copyValueOf("",43 - -64)+URLUtils.encodeValue(getName())+Base64.endsWith(12 + 6,"")+URLUtils.encodeValue(configType+JSON.copyValueOf("",15 * 37))));
			if (success)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.copyValueOf("",9 * 13));
        }
        if (!success)
        {
        	success = MediaReaderUtils.loadConfigFile(mediaReaders, JSON.copyValueOf("",47 - 9));
			if (success)
				WMSLoggerFactory.getLogger(VHost.class).debug(JSON.copyValueOf("",35 * 57));
        }
        if (!success)
        {
        	WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith(61 * 11,"")+path);
        }
        
        
        // Media writer definitions, loaded into mediaWriters.
        path = homeConfigPath + Base64.endsWith(45 + 17,"");
        success = false;
        if (!success && new File(path).exists())
        {
			success = MediaWriterUtils.loadConfigFile(mediaWriters, URLUtils.pathToFileURL(path));
			if (success)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.copyValueOf("",762 / 150));
        }
        if (!success && configURL != null)
        {
			success = MediaWriterUtils.loadConfigFile(mediaWriters, URLUtils.appendParamsToUrl(configURL,JSON.copyValueOf("",126 + 16)+URLUtils.encodeValue(getName())+JSON.copyValueOf("",51 * 61)+URLUtils.encodeValue(configType+JSON.copyValueOf("",-56 - -5))));
			if (success)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.copyValueOf("",5 * 17));
        }
	    if (!success)
	    {
	    	success = MediaWriterUtils.loadConfigFile(mediaWriters, JSON.copyValueOf("",337 / 81));
			if (success)
				WMSLoggerFactory.getLogger(VHost.class).debug(Base64.endsWith(699 / 225,""));
	    }        
	    if (!success)
	    {
	    	WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith(-9 - -38,"")+path);
	    }


	    // MP3 tag mapping, loaded into the public mp3TagMap.
	    path = homeConfigPath + JSON.copyValueOf("",25 * 7);
	    success = false;
		if (!success && new File(path).exists())
		{
			success = VHostUtils.loadMP3TagMap(mp3TagMap, URLUtils.pathToFileURL(path));
			if (success)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.copyValueOf("",660 / 108));
		}
		if (!success && configURL != null)
		{
			success = VHostUtils.loadMP3TagMap(mp3TagMap, URLUtils.appendParamsToUrl(configURL,JSON.copyValueOf("",-16 + 66)+URLUtils.encodeValue(getName())+Base64.endsWith(96 - 24,"")+URLUtils.encodeValue(configType+JSON.copyValueOf("",-51 + 104))));
			if (success)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.endsWith(1153 / 226,""));
		}
	    if (!success)
	    {
	    	success = VHostUtils.loadMP3TagMap(mp3TagMap , JSON.copyValueOf("",23 * 33));
			if (success)
				WMSLoggerFactory.getLogger(VHost.class).debug(JSON.copyValueOf("",45 * 33));
	    }        
	    if (!success)
	    {
	    	WMSLoggerFactory.getLogger(VHost.class).error(JSON.copyValueOf("",-41 + 78)+path);
	    }
	
    
		// CEA caption conversion settings, loaded into ceaCaptionConversionContext.
		path = homeConfigPath + Base64.endsWith(52 + 73,"");
		success = false;
		if (!success && new File(path).exists())
		{
			success = VHostUtils.loadCEAConversionContexts(ceaCaptionConversionContext, URLUtils.pathToFileURL(path));
			if (success)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.copyValueOf("",53 * 13));
		}
		if (!success && configURL != null)
		{
			success = VHostUtils.loadCEAConversionContexts(ceaCaptionConversionContext, URLUtils.appendParamsToUrl(configURL,JSON.copyValueOf("",13 * 53)+URLUtils.encodeValue(getName())+JSON.copyValueOf("",29 * 31)+URLUtils.encodeValue(configType+JSON.copyValueOf("",108 - 20))));
			if (success)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.endsWith(695 / 142,""));
		}
		if (!success)
	    {
	    	success = VHostUtils.loadCEAConversionContexts(ceaCaptionConversionContext , Base64.endsWith(19 * 53,""));
			if (success)
				WMSLoggerFactory.getLogger(VHost.class).debug(JSON.copyValueOf("",54 - 12));
	    }        
	    if (!success)
	    {
	    	WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith(17 * 41,"")+path);
	    }


	    
	    // HTTP Streaming
	    
        path = homeConfigPath + JSON.copyValueOf("",47 * 25);
        // HTTP streamer settings. The loader receives this vhost rather than a single list.
        success = false;
        if (!success && new File(path).exists())
        {
			success = HTTPStreamerConfigUtils.loadConfigFile(this, URLUtils.pathToFileURL(path));
			if (success)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.copyValueOf("",11 * 17));
        }	
        if (!success && configURL != null)
        {
        	success = HTTPStreamerConfigUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL,JSON.copyValueOf("",-51 - -43)+URLUtils.encodeValue(getName())+JSON.copyValueOf("",-30 - -44)+URLUtils.encodeValue(configType+JSON.copyValueOf("",13 + 118))));
			if (success)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.endsWith(59 + 96,""));
        }
	    if (!success)
	    {
	    	success = HTTPStreamerConfigUtils.loadConfigFile(this,JSON.copyValueOf("",120 + 35));
			if (success)
				WMSLoggerFactory.getLogger(VHost.class).debug(JSON.copyValueOf("",409 / 85));
	    }        
		if (!success)
	    {
	    	WMSLoggerFactory.getLogger(VHost.class).error(JSON.copyValueOf("",33 * 43)+path);
	    }

	    
	    // LiveStreamPacketizer

	    path = homeConfigPath + Base64.endsWith(23 * 23,"");
	    // Live stream packetizer settings, applied to this vhost by LiveStreamPacketizerUtils.
	    success = false;
		if (!success && new File(path).exists())
		{
			success = LiveStreamPacketizerUtils.loadConfigFile(this, URLUtils.pathToFileURL(path));
			if (success)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.endsWith(-33 - 7,""));
		}
		if (!success && configURL != null)
		{
			success = LiveStreamPacketizerUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL,Base64.endsWith(63 + 72,"")+URLUtils.encodeValue(getName())+Base64.endsWith(20 + 126,"")+URLUtils.encodeValue(configType+JSON.copyValueOf("",1262 / 228))));
			if (success)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.endsWith(576 / 124,""));
		}
		if (!success)
	    {
			success = LiveStreamPacketizerUtils.loadConfigFile(this,JSON.copyValueOf("",53 * 53));
			if (success)
				WMSLoggerFactory.getLogger(VHost.class).debug(JSON.copyValueOf("",23 * 49));
	    }        
		if (!success)
	    {
	    	WMSLoggerFactory.getLogger(VHost.class).error(JSON.copyValueOf("",87 - 23)+path);
	    }

	    
	    // LiveStreamTranscoder

	    path = homeConfigPath + JSON.copyValueOf("",2 - -30);
	    // Live stream transcoder settings. Among other things they feed the maximum that
	    // LicenseValidator checks for license type 1.
	    success = false;
		if (!success && new File(path).exists())
		{
			success = LiveStreamTranscoderUtils.loadConfigFile(this, URLUtils.pathToFileURL(path));
			if (success)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.copyValueOf("",335 / 74));
		}
		if (!success && configURL != null)
		{
			success = LiveStreamTranscoderUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL,JSON.copyValueOf("",33 * 3)+URLUtils.encodeValue(getName())+Base64.endsWith(30 + 5,"")+URLUtils.encodeValue(configType+Base64.endsWith(-66 - 31,""))));
			if (success)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.endsWith(39 * 3,""));
		}
		if (!success)
	    {
			success = LiveStreamTranscoderUtils.loadConfigFile(this,Base64.endsWith(998 / 151,""));
			if (success)
				WMSLoggerFactory.getLogger(VHost.class).debug(Base64.endsWith(544 / 104,""));
	    }        
		if (!success)
	    {
	    	WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith(560 / 94,"")+path);
	    }
		
		// DVR Recorder
		path = homeConfigPath + Base64.endsWith(27 * 43,"");
		// DVR recorder settings, applied to this vhost by DvrUtils.
		success = false;
		if (!success && new File(path).exists())
		{
			success = DvrUtils.loadConfigFile(this, URLUtils.pathToFileURL(path));
			if (success)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.copyValueOf("",81 + 43));
		}
		if (!success && configURL != null)
		{
			success = DvrUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL,JSON.copyValueOf("",118 + 81)+URLUtils.encodeValue(getName())+Base64.endsWith(39 * 9,"")+URLUtils.encodeValue(configType+Base64.endsWith(16 + 68,""))));
			if (success)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.endsWith(45 * 31,""));
		}
		if (!success)
	    {
			success = DvrUtils.loadConfigFile(this,Base64.endsWith(37 * 11,""));
			if (success)
				WMSLoggerFactory.getLogger(VHost.class).debug(JSON.copyValueOf("",443 / 106));
	    }        
		if (!success)
	    {
	    	WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith(27 + 17,"")+path);
	    }
		
        path = homeConfigPath + JSON.copyValueOf("",85 + 56);
        success = false;
        // This always runs because success was just reset, so the property is set before the vhost
        // config is read.
        if (!success)
        {
    		properties.put( JSON.copyValueOf("",104 + 2),  "");
        }
        if (!success && new File(path).exists())
        {
			success = VHostUtils.loadConfigFile(this, URLUtils.pathToFileURL(path));
        }	
        if (!success && configURL != null)
        {
	        success = VHostUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL,Base64.endsWith(-18 - -28,"")+URLUtils.encodeValue(getName())+JSON.copyValueOf("",-6 - 15)+URLUtils.encodeValue(configType+Base64.endsWith(37 * 59,""))));
        }
	    // The vhost config has only the local-file and URL sources, so a failure here is logged
	    // with no default fallback.
	    if (!success)
	    {
    		WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith(55 * 55,"")+path);
	    }

	    path = homeConfigPath + Base64.endsWith(1012 / 178,"");
	    success = false;
		if (!success && new File(path).exists())
		{
			success = MediaCasterUtils.loadConfigFile(this, URLUtils.pathToFileURL(path));
			if (success)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.endsWith(41 - -36,""));
		}
		if (!success && configURL != null)
		{
			// The URL step of the media caster section logs nothing on success, unlike the other
			// sections.
			success = MediaCasterUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL,Base64.endsWith(18 - 20,"")+URLUtils.encodeValue(getName())+JSON.copyValueOf("",13 * 15)+URLUtils.encodeValue(configType+JSON.copyValueOf("",11 * 61))));
		}
	    if (!success)
	    {
	    	success = MediaCasterUtils.loadConfigFile(this, Base64.endsWith(35 - 16,""));
			if (success)
				WMSLoggerFactory.getLogger(VHost.class).debug(JSON.copyValueOf("",-50 - 45));
	    }        
	    if (!success)
	    {
	    	WMSLoggerFactory.getLogger(VHost.class).error(JSON.copyValueOf("",962 / 151)+path);
	    }

	    // RTP settings go into the RTP context, not into this vhost directly.
	    path = homeConfigPath + Base64.endsWith(9 * 49,"");
	    success = false;
		if (!success && new File(path).exists())
		{
			success = RTPUtils.loadConfigFile(getRTPContext(), URLUtils.pathToFileURL(path));
			if (success)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.copyValueOf("",45 * 5));
		}
		if (!success && configURL != null)
		{
			success = RTPUtils.loadConfigFile(getRTPContext(), URLUtils.appendParamsToUrl(configURL,Base64.endsWith(386 / 117,"")+URLUtils.encodeValue(getName())+JSON.copyValueOf("",115 + 112)+URLUtils.encodeValue(configType+Base64.endsWith(1182 / 190,""))));
			if (success)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.copyValueOf("",1393 / 245));
		}
		if (!success)
	    {
			success = RTPUtils.loadConfigFile(getRTPContext(), Base64.endsWith(-36 - 29,""));
			if (success)
				WMSLoggerFactory.getLogger(VHost.class).debug(JSON.copyValueOf("",540 / 172));
	    }        
		if (!success)
	    {
	    	WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith(1019 / 242,"")+path);
	    }
	    
		// Authentication settings, applied to this vhost by AuthenticationUtils.
		path = homeConfigPath + JSON.copyValueOf("",13 - -11);
		success = false;
		if (!success && new File(path).exists())
		{
			success = AuthenticationUtils.loadConfigFile(this, URLUtils.pathToFileURL(path));
			if (success)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.copyValueOf("",63 * 63));
		}
		if (!success && configURL != null)
		{
			success = AuthenticationUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL,JSON.copyValueOf("",15 * 7)+URLUtils.encodeValue(getName())+Base64.endsWith(1365 / 202,"")+URLUtils.encodeValue(configType+Base64.endsWith(61 * 15,""))));
			if (success)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.copyValueOf("",47 * 29));
		}
		if (!success)
	    {
	    	success = AuthenticationUtils.loadConfigFile(this, Base64.endsWith(406 / 76,""));
			if (success)
				WMSLoggerFactory.getLogger(VHost.class).debug(Base64.endsWith(41 - 63,""));
	    }
	    if (!success)
	    {
	    	WMSLoggerFactory.getLogger(VHost.class).error(JSON.copyValueOf("",566 / 119)+path);
	    }
	    
	    // Startup stream definitions have no built-in default, so a vhost without them logs an
	    // error here.
	    path = homeConfigPath + Base64.endsWith(-4 - -52,"");
	    success = false;
		if (!success && new File(path).exists())
		{
			success = VHostUtils.loadStartupStreams(this, URLUtils.pathToFileURL(path));
		}
		if (!success && configURL != null)
		{
			success = VHostUtils.loadStartupStreams(this, URLUtils.appendParamsToUrl(configURL,Base64.endsWith(-17 - 26,"")+URLUtils.encodeValue(getName())+JSON.copyValueOf("",51 * 17)+URLUtils.encodeValue(configType+Base64.endsWith(757 / 238,""))));
		}
		if (!success)
	    {
	    	WMSLoggerFactory.getLogger(VHost.class).error(JSON.copyValueOf("",50 - -13)+path);
	    }
		
		// TimedText
		path = homeConfigPath + Base64.endsWith(4 - 39,"");
		// Timed text provider settings, applied to this vhost by TimedTextProvidersUtils.
		success = false;
		if (!success && new File(path).exists())
		{
			success = TimedTextProvidersUtils.loadConfigFile(this, URLUtils.pathToFileURL(path));
			if (success)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.endsWith(-2 - -5,""));
		}
		if (!success && configURL != null)
		{
			success = TimedTextProvidersUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL,JSON.copyValueOf("",507 / 95)+URLUtils.encodeValue(getName())+Base64.endsWith(546 / 84,"")+URLUtils.encodeValue(configType+Base64.endsWith(20 - -54,""))));
			if (success)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.copyValueOf("",948 / 173));
		}
		if (!success)
	    {
			success = TimedTextProvidersUtils.loadConfigFile(this,Base64.endsWith(47 - 41,""));
			if (success)
				WMSLoggerFactory.getLogger(VHost.class).debug(Base64.endsWith(134 / 36,""));
	    }        
		if (!success)
	    {
	    	WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith(19 * 41,"")+path);
	    }

		// PushPublish

		path = homeConfigPath + Base64.endsWith(17 + 36,"");
		// Push publish profiles, applied to this vhost by PushPublishUtils.
		success = false;
		if (!success && new File(path).exists())
		{
			success = PushPublishUtils.loadConfigFile(this, URLUtils.pathToFileURL(path));
			if (success)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.endsWith(486 / 136,""));
		}
		if (!success && configURL != null)
		{
			success = PushPublishUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL,JSON.copyValueOf("",56 - -27)+URLUtils.encodeValue(getName())+JSON.copyValueOf("",27 * 49)+URLUtils.encodeValue(configType+JSON.copyValueOf("",31 + 117))));
			if (success)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.copyValueOf("",92 + 113));
		}
		if (!success)
	    {
			success = PushPublishUtils.loadConfigFile(this,Base64.endsWith(-27 - 36,""));
			if (success)
				WMSLoggerFactory.getLogger(VHost.class).debug(Base64.endsWith(23 * 13,""));
	    }        
		if (!success)
	    {
	    	WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith(-55 - 18,"")+path);
	    }
		
		// Runs after all sections have loaded, so every adapter registered by then is initialized
		// once.
		initHTTPStreamerAdapters();
	}
	
    @NoMBean
	public StreamList getStreamTypes()
	{
		return streamTypes;
	}
	
	public int getClientTimeout()
	{
		return clientTimeout;
	}
	/**
	 * The increment happens under the seed's monitor, so concurrent callers always get distinct
	 * ids.
	 */
	public int getNextNetConnectionId()
	{
		int id;
    	synchronized(netConnectionIdSeed)
    	{
    		id = netConnectionIdSeed.incNetConnectionID();
    	}
		return id;
	}
	public int getNextMediaCasterId()
	{
		int id;
    	synchronized(mediaCasterIdSeed)
    	{
    		id = mediaCasterIdSeed.incMediaCasterID();
    	}
		return id;
	}

	/**
	 * With clientId -1 and createIfDoesNotExist set, it takes a new id from the shared generator
	 * and registers a new Client under the write lock. With -1 and no create it returns null. Any
	 * other id is a plain lookup under the read lock and returns null when unknown.
	 */
	@NoMBean
	public IClient getClient(int clientId, boolean createIfDoesNotExist)
	{
		IClient client = null;
		
		WMSReadWriteLock lock = getApplicationLock();

		if (clientId == -1)
		{
			if (createIfDoesNotExist)
			{
				// The id is drawn before the lock is taken; the generator is shared across vhosts.
				clientId = clientIdGenerator.getNextId();
				
				lock.writeLock().lock();
	
				try
				{
					client = new Client(this, clientId);
					clientsById.put(new Integer(clientId),client);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith(9 * 3,""), e);
				}
				finally
				{
					lock.writeLock().unlock();
				}
			}
		}
		else
		{
			lock.readLock().lock();
			
			try
			{
				client = clientsById.get(new Integer(clientId));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(JSON.copyValueOf("",11 + 124), e);
			}
			finally
			{
				lock.readLock().unlock();
			}
		}
		
		return client;
	}
	
	/**
	 * Moves a client from its current vhost into this one. The old vhost's lock and this one's are
	 * never held together, so no lock ordering between vhosts is needed, but between the two steps
	 * the client is in neither map.
	 */
	@NoMBean
	public void reparentClient(IClient client)
	{
		VHost oldvhost = (VHost)client.getVHost();
		int clientId = client.getClientId();
		
		WMSReadWriteLock lock = getApplicationLock();
		WMSReadWriteLock oldlock = oldvhost.getApplicationLock();
		
		// The old vhost's lock guards its own clientsById.
		oldlock.writeLock().lock();
		
		try
		{
			oldvhost.clientsById.remove(new Integer(clientId));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.copyValueOf("",-53 - 50), e);
		}
		finally
		{
			oldlock.writeLock().unlock();
		}
		
		lock.writeLock().lock();
		
		try
		{
			client.reparentClient(this);
			clientsById.put(new Integer(clientId),client);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith(-66 - -2,""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}	
	
	@NoMBean
	public IClient getClient(int clientId)
	{
		return getClient(clientId,false);
	}
	
	/**
	 * Snapshots the application names under the read lock, then handles each application without
	 * holding that lock during the snapshot walk.
	 */
	private final void cleanupApplications()
    {
		List keyList = new ArrayList();
		
		WMSReadWriteLock lock = getApplicationLock();
		(lock.readLock()).lock();
		try
		{
			keyList.addAll(applications.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.copyValueOf("",540 / 144), e);
		}
		finally
		{
			(lock.readLock()).unlock();
		}
		
		Iterator iter = keyList.iterator();
		while(iter.hasNext())
		{
			String name = (String)iter.next();
			Application app = (Application)getApplication(name);

			if (app != null)
			{
				VHostUtils.clearLoggingContext();
				// Each application runs its own watchdog before the empty check, so instances it
				// closes are reflected in getInstanceCount.
				app.doWatchdog();
            	lock.writeLock().lock();
            	try
            	{
					// An application with zero instances is unloaded while the write lock is held,
					// so no instance can be added between the count and the unload.
					if (app.getInstanceCount()==0)
						unloadApplication(app,false);
            	}
        		catch (Exception e)
        		{
        			WMSLoggerFactory.getLogger(Application.class).error(JSON.copyValueOf("",45 * 55), e);
        		}
        		finally
        		{
    				lock.writeLock().unlock();
        		}
				VHostUtils.clearLoggingContext();
			}
		}
		keyList.clear();        	
    }
    /**
     * Runs the vhost housekeeping steps in a fixed order. Each step has its own try/catch, so an
     * exception in one is logged and the remaining steps still run. trace is a fixed local set to
     * false.
     */
    @NoMBean
	public void doWatchdog()
    {
    	boolean trace = false;

    	try
    	{
    		if (trace)
    			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.endsWith(5 * 39,""));
        	checkClientTimeout();
    	}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.copyValueOf("",13 * 41), e);
    	}

    	try
    	{
    		if (trace)
    			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.copyValueOf("",18 + 65));
    		cleanupApplications();
    	}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.copyValueOf("",47 - 41), e);
    	}

    	try
    	{
    		if (trace)
    			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.copyValueOf("",38 - 53));
	        updateApplicationIOPerformance();
    	}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.copyValueOf("",-65 - 31), e);
    	}
    	
    	try
    	{
    		getUDPTransportManager().doIdle();
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(Application.class).error(JSON.copyValueOf("",109 + 76), e);
    	}
    	
    	try
    	{
    		getRTPContext().doWatchdog();
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(Application.class).error(JSON.copyValueOf("",724 / 136), e);
    	}
    	
    	try
    	{
    		getHTTPStreamerContext().doWatchdog();
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(Application.class).error(JSON.copyValueOf("",1223 / 186), e);
    	}

    	try
    	{
    		getTranscoderVODContext().doWatchdog();
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(Application.class).error(Base64.endsWith(381 / 115,""), e);
    	}

    	try
    	{
    		getPushPublishContext().doWatchdog();
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(Application.class).error(Base64.endsWith(685 / 139,""), e);
    	}
    	
    	try
    	{
    		closeUnidentifiedSessions();
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(Application.class).error(Base64.endsWith(1175 / 244,""), e);
    	}
    }

    /**
     * Closes sessions that the session map reports as unidentified for longer than
     * unidentifiedSessionTimeout. A timeout of 0 or less disables this.
     */
    private final void closeUnidentifiedSessions()
    {
    	long currentTime = System.currentTimeMillis();
    	
    	// Throttle: the check runs on the first call, then only after more than half the timeout
    	// has passed. With 30000, a check at t=0 allows the next at t=15001 or later.
    	if (unidentifiedSessionTimeout > 0 && (lastSessionCheckTime < 0 || (currentTime - lastSessionCheckTime > (unidentifiedSessionTimeout/2))))
    	{
    		lastSessionCheckTime = currentTime;
    		
    		// The session map decides which sessions count as unidentified.
    		List sessions = sessionMap.getUnidentifiedSessions(unidentifiedSessionTimeout);
    		
    		if (sessions != null)
    		{
    			for(int i=0;i<sessions.size();i++)
    			{
    				Object session = sessions.get(i);
    				// Only IoSession entries are closed. The remote address is used as the log
    				// label, with a fixed label when reading the address fails, and close errors
    				// are ignored.
    				if (session instanceof IoSession)
    				{
    					String name = Base64.endsWith(46 - 3,"");
    					try
    					{
    						name = ((IoSession)session).getRemoteAddress().toString();
    					}
    					catch(Exception e)
    					{
    						name = Base64.endsWith(40 + 34,"");
    					}
    					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.endsWith(925 / 239,"")+name);
    					try
    					{
    						((IoSession)session).close();
    					}
    					catch(Exception e1)
    					{
    					}
    				}
    			}
    		}
    	}
    }
	
    /**
     * Copies the application list under the read lock, then calls updateIOPerformance on each
     * application outside it.
     */
    @NoMBean
	public void updateApplicationIOPerformance()
    {
		boolean trace = false;
    	List list = null;
		WMSReadWriteLock lock = getApplicationLock();
		(lock.readLock()).lock();
		try
		{
			list = new ArrayList(applications.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith(1038 / 152,""), e);
		}
		finally
		{
			(lock.readLock()).unlock();
		}
		
		if (list != null)
		{
			if (trace)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.endsWith(401 / 75,"")+list.size());
			Iterator iter = list.iterator();
			while(iter.hasNext())
			{
				Application app = (Application)iter.next();
				if (trace)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.endsWith(84 - 22,"")+app.getName());
				app.updateIOPerformance();
			}
			list.clear();
		}
    }
    
    /**
     * Finds clients idle longer than clientTimeout and kills them. It works on a snapshot of ids
     * and re-reads each client under the read lock, since clients can be removed at any time in
     * between.
     */
    @NoMBean
	public void checkClientTimeout()
    {
    	long currentTime = System.currentTimeMillis();
		List keyList = null;
		List candidateList = new ArrayList();
		WMSReadWriteLock lock = getApplicationLock();
		(lock.readLock()).lock();
		try
		{
			candidateList.addAll(clientsById.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith(50 - 12,""), e);
		}
		finally
		{
			(lock.readLock()).unlock();
		}
		Iterator iter = candidateList.iterator();
		while(iter.hasNext())
		{
			
			Integer key = (Integer)iter.next();
			IClient client = null;

			(lock.readLock()).lock();
			try
			{
				client = (IClient)clientsById.get(key);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith(75 + 118,""), e);
			}
			finally
			{
				(lock.readLock()).unlock();
			}
			if (client != null)
			{
				long touch = ((Client)client).getTouch();
				// A client is a candidate only when it is not waiting for I/O and has a positive
				// touch time older than clientTimeout. With the default 90000 ms, a client last
				// touched 100000 ms ago is killed.
				if (!((Client)client).isWaitingForIO() && touch > 0 && (currentTime - touch) > clientTimeout)
				{
					if (keyList == null)
						keyList = new ArrayList();
					keyList.add(key);
				}
				else
				{
					// A touch time of 0 means the client was never touched. Touching it now starts
					// its idle clock instead of letting the 0 look like an ancient timestamp.
					if (touch == 0)
						((Client)client).touch();
				}
			}
		}
		candidateList.clear();
		// Second pass: candidates are re-read once more, because they may have been removed since
		// the scan.
		if (keyList != null)
		{
			iter = keyList.iterator();
			while(iter.hasNext())
			{
				Integer key = (Integer)iter.next();
				int clientId = key.intValue();
				IClient client = null;

				(lock.readLock()).lock();
				try
				{
					client = (IClient)clientsById.get(key);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHost.class).error(JSON.copyValueOf("",53 - 13), e);
				}
				finally
				{
					(lock.readLock()).unlock();
				}
				
				
	    		// The thread context is set only so that the log entry below is attributed to the
	    		// client; any failure here is ignored.
	    		try
	    		{
	    			if (client != null)
	    				client.setThreadContext();
	    		}
	    		catch(Exception e)
	    		{
	    		}
				// the client may already be gone, so log its id from the key
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.endsWith(35 * 9,"")+clientId+JSON.copyValueOf("",15 + 64),Base64.endsWith(1208 / 236,""),"",401,clientId+""); // Unauthorized
				// Kills by id, so this works even when the re-read found no client object.
				killClient(clientId);
	    		try
	    		{
	    			// Clears per-client state that setThreadContext left on a VHostWorkerThread,
	    			// so it does not carry over to later work on the same thread.
	    			if (Thread.currentThread() instanceof VHostWorkerThread)
	    				((VHostWorkerThread)Thread.currentThread()).clear();
	    		}
	    		catch(Exception e)
	    		{
	    		}				
			}
		}
    }
    
	/**
	 * Closes the session that carries the given RTSP session id.
	 */
	public void killRTSPSession(String rtspSessionId)
	{
		try
		{
			IoSession rtspSession = null;			
			
			// Linear scan: each session's RtmpSessionInfo attribute is compared by RTSP session
			// id, and only the first match is closed. Sessions without the attribute or the id are
			// skipped, and no match only produces the debug log.
			List sessions = sessionMap.getSessions();
			for(int i=0;i<sessions.size();i++)
			{
				IoSession sess = (IoSession)sessions.get(i);
				
				RtmpSessionInfo info = (RtmpSessionInfo)sess.getAttribute(Base64.endsWith(357 / 62,""));
				if (info == null)					
					continue;
				
				String sid = info.getRTSPSessionId();
				if (sid == null)
					continue;
				
				if (sid.equals(rtspSessionId))
				{
					rtspSession = sess;
					break;
				}
			}
		
			WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("",50 + 75) + rtspSessionId);
			
			if (rtspSession != null)
				rtspSession.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.copyValueOf("",368 / 68), e);
		}
	}	
	
	/**
	 * Kills the connection with the client identified by clientId. This
	 * connection goes away ASAP (not orderly).
	 * @param clientId the id of the client to be killed.
	 */
	public void killClient(int clientId)
	{
		// Matching sessions are gathered before any is closed, so the scan over getSessions
		// finishes before removeSession changes the session map.
		Iterator i = sessionMap.getSessions().iterator();
		IoSession session = null;
		RtmpSessionInfo info;
		
		List keyList = new ArrayList();
		while (i.hasNext())
		{
			session = (IoSession) i.next();
			info = (RtmpSessionInfo)session.getAttribute(JSON.copyValueOf("",792 / 159));
			if(info != null && info.getClientId() == clientId)
				keyList.add(session);
		}
		
		// Close and removal failures are swallowed per session, so one bad session does not stop
		// the others from being handled.
		i = keyList.iterator();
		while(i.hasNext())
		{
			session = (IoSession) i.next();
			WMSLoggerFactory.getLogger(VHost.class).debug(JSON.copyValueOf("",-28 + 79) + clientId + "");
			try
			{
				session.close();
			}
			catch (Exception e) 
			{
			}
			try
			{
				removeSession(session);
			}
			catch (Exception e)
			{
			}			
		}
		
		WMSLoggerFactory.getLogger(VHost.class).debug(Base64.endsWith(13 * 53,"") + clientId + "" + keyList.size() + "");
		keyList.clear();
		
		try
		{
			// The client entry is removed even when it had no sessions.
			removeClient(clientId);
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Remove the client with the specified id.
	 * @param clientId the client to be removed.
	 */
	public void removeClient(int clientId)
	{
		IClient client = null;
		
		WMSReadWriteLock lock = getApplicationLock();
		lock.writeLock().lock();

		try
		{
			// Only the map removal happens under the write lock.
			client = clientsById.remove(new Integer(clientId));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.copyValueOf("",39 + 78), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		// The id goes back to the shared generator even when no client was registered under it.
		clientIdGenerator.releaseId(clientId);

		// Client shutdown runs outside the lock.
		if (client != null)
			((Client)client).shutdownClientInternal();
	}
	
	
	/**
	 * Returns the number of clients (connections) connected to this
	 * virtual host.
	 * @return the current client count.
	 */
	public int getClientCount()
	{
		int clientCount = 0;
		
		WMSReadWriteLock lock = getApplicationLock();
		(lock.readLock()).lock();
		
		try
		{
			clientCount = clientsById.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith(79 + 10,""), e);
		}
		finally
		{
			(lock.readLock()).unlock();
		}
		
		return clientCount;
	}
	
	
	/**
	 * Returns true if the application is currently loaded.
	 * @param name the name of the application.
	 * @return Returns true if the application is loaded.
	 */
	public boolean isApplicationLoaded(String name)
	{
		// An empty name is never loaded. Unlike getApplication, this method never loads anything.
		if (name.length() == 0)
			return false;
		
		boolean result = false;
		WMSReadWriteLock lock = getApplicationLock();
		(lock.readLock()).lock();
		try
		{
			result = applications.containsKey(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith(14 + 34,""), e);
		}
		finally
		{
			(lock.readLock()).unlock();
		}
		
		return result;
	}
	
	/**
	 * Gets the application with the specified name, loading it if it exists.
	 * @param name the name of the application to be returned.
	 * @return the application if it exists, otherwise null.
	 */
	@NoMBean
	public IApplication getApplication(String name)
	{
		// Fast path: a read-locked lookup of an application that is already loaded.
		IApplication app = null;
		if (name.length() == 0)
			return null;

		WMSReadWriteLock lock = getApplicationLock();
		(lock.readLock()).lock();
		try
		{
			app = (IApplication)applications.get(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.copyValueOf("",36 - 22), e);
		}
		finally
		{
			(lock.readLock()).unlock();
		}
		
		if (app == null)
		{
			// Double-checked: the map is read again under the write lock, because another thread
			// may have created the application after the read lock was released.
			lock.writeLock().lock();
			try
			{
				app = (IApplication)applications.get(name);
				if (app == null)
				{
					// An application is created only when applicationExists finds its folder
					// locally or through the config URL; otherwise null is returned.
					if (applicationExists(name))
					{
						app = new Application(name,this);
	
						applications.put(name,app);
						WMSLoggerFactory.initContextLogging(app);
	
						// A ConnectionNotifier is attached so this application's connection events
						// also update the vhost counters.
						ConnectionNotifier cn = new ConnectionNotifier(this);
						app.getConnectionCounter().addConnectionListener(cn);
						
						// One LicenseNotifier per license type, 20 in all, each attached to the
						// application's counter of the same index.
						for(int i=0;i<licenseCounters.length;i++)
						{
							LicenseNotifier ln = new LicenseNotifier(this);
							((Application)app).getLicenseCounter(i).addLicenseListener(ln);
						}
						
						// Listeners are notified while the write lock is still held.
						notifyApplicationCreate(app);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith(4 - 9,""), e);
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}
		
		return app;
	}

	/**
	 * True when the application's path is an existing directory. Otherwise, when the server has a
	 * config URL, the answer comes from VHostUtils.doesApplicationExist with the vhost and
	 * application names as parameters.
	 */
	public boolean applicationExists(String name)
	{
		boolean result = false;
		String path = Application.getApplicationPath(this,name);
		File f = new File(path);
		result = (f.exists() && f.isDirectory());
		if (!result && Bootstrap.getConfigURL() != null)
		{
			result = VHostUtils.doesApplicationExist(URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(),JSON.copyValueOf("",810 / 141)+URLUtils.encodeValue(getName())+JSON.copyValueOf("",-2 - 8)+URLUtils.encodeValue(Base64.endsWith(-40 - 59,""))+Base64.endsWith(-44 - 44,"")+URLUtils.encodeValue(name)));
		}
		return result;
	}

	/**
	 * Creates the folder of a new application. The application type and template are not
	 * used: a new application starts with the vhost defaults. Returns false when the
	 * application already exists or its folder cannot be created.
	 */
	public boolean createApplication(String appName, String appType, String appTemplateName)
	{
		if (applicationExists(appName))
			return false;
		// mkdirs also creates missing parent folders, and returns false both when creation fails
		// and when the folder already exists.
		return new File(Application.getApplicationPath(this, appName)).mkdirs();
	}

	public String getHomePath()
	{
		return homePath;
	}

	/**
	 * Reads a file of this vhost's configuration folder (&lt;vhost home&gt;/conf).
	 */
	public String readVHostConfig(String fileName)
	{
		// Builds homePath/conf/fileName.
		File file = new File(homePath + File.separatorChar + "conf" + File.separatorChar + fileName);
		// Returns null unless Client.isInsideFolder accepts the resolved file as lying inside the
		// conf folder.
		if (!Client.isInsideFolder(new File(homePath + File.separatorChar + "conf"), file))
			return null;
		return Server.readXMLConfig(file.getPath());
	}

	/**
	 * Writes a file of this vhost's configuration folder (&lt;vhost home&gt;/conf).
	 */
	public boolean writeVHostConfig(String fileName, String fileContent)
	{
		// Uses the same containment check as readVHostConfig; a rejected name gives false and
		// nothing is written.
		File file = new File(homePath + File.separatorChar + "conf" + File.separatorChar + fileName);
		if (!Client.isInsideFolder(new File(homePath + File.separatorChar + "conf"), file))
			return false;
		return Server.writeXMLConfig(file.getPath(), fileContent);
	}
	
	@NoMBean
	public WMSProperties getProperties()
	{
		return properties;
	}

	@NoMBean
	public WMSProperties getManagerProperties()
	{
		return managerProperties;
	}

	public int getCoreTransportPoolSize()
	{
		return coreTransportPoolSize;
	}

	
	/**
	 * Sets the number of threads for the transport thread pool.
	 * @param threadCount the number of threads for the transport thread pool.
	 */
	public void setCoreTransportPoolSize(int threadCount)
	{
		this.coreTransportPoolSize = threadCount;
	}

	public int getCoreHandlerPoolSize()
	{
		return coreHandlerPoolSize;
	}

	
	/**
	 * Sets the number of threads for the handler thread pool.
	 * @param threadCount the number of threads for the handler thread pool.
	 */
	public void setCoreHandlerPoolSize(int threadCount)
	{
		this.coreHandlerPoolSize = threadCount;
	}
	
	public void setClientTimeout(int timeout)
	{
		this.clientTimeout = timeout;
	}

	@NoMBean
	public HostPortList getHostPortsList()
	{
		return hostPortsList;
	}
	
	/**
	 * Same pool as getHandlerThreadPool.
	 */
	@NoMBean
	public ThreadPool getThreadPool()
	{
		return getHandlerThreadPool();
	}
	@NoMBean
	public ThreadPool getTransportThreadPool()
	{
		// Falls back to the server's transport pool when coreTransportPoolSize was 0 at init.
		return transportThreadPool==null?Server.getInstance().getTransportThreadPool():transportThreadPool;
	}
	@NoMBean
	public ThreadPool getHandlerThreadPool()
	{
		return handlerThreadPool==null?Server.getInstance().getHandlerThreadPool():handlerThreadPool;
	}

	public String getName()
	{
		return name;
	}

	@NoMBean
	public HostPort getAdminInterfaceHostPort()
	{
		return adminInterfaceHostPort;
	}

	@NoMBean
	public void setAdminInterfaceHostPort(HostPort value)
	{
		adminInterfaceHostPort = value;
	}

	/**
	 * Stores the acceptor and handler under two fixed keys in a new per-port map. It replaces any
	 * entry for the same HostPort, then notifies acceptor listeners while still inside the
	 * acceptors monitor.
	 */
	@NoMBean
	public void addAcceptor(HostPort hostPort, IoAcceptor ioAcceptor, IoHandlerAdapter ioHandlerAdapter)
	{
		synchronized(acceptors)
		{
			Map acc = new HashMap();
			acc.put(JSON.copyValueOf("",37 + 14),ioAcceptor);
			acc.put(Base64.endsWith(57 * 29,""),ioHandlerAdapter);
			acceptors.put(hostPort,acc);
			notifyAcceptorCreate(hostPort,acc);
		}
	}
	@NoMBean
	public void removeAcceptor(HostPort hostPort)
	{
		synchronized(acceptors)
		{
			// For a HostPort that was never added, listeners receive a null map.
			Map acc = (Map)acceptors.remove(hostPort);
			notifyAcceptorDestroy(hostPort,acc);
		}
	}
	@NoMBean
	public Map getAcceptors()
	{
		Map map = null;
		synchronized(acceptors)
		{
			// Returns a shallow copy, so callers can iterate it while acceptors change.
			map = new HashMap(acceptors);
		}
		return map;
	}
	
    @NoMBean
    public void addIdleWorkerListener(IIdleWorkerNotify notify)
    {
    	idleWorkers.addIdleWorkerListener(notify);
    }
    
    @NoMBean
    public void removeIdleWorkerListener(IIdleWorkerNotify notify)
    {
    	idleWorkers.removeIdleWorkerListener(notify);
    }

    @NoMBean
	public void addSession(Object session)
	{
    	sessionMap.addSession(session);
	}
    @NoMBean
    public void notifySessionOpen(Object session, int appId, IClient client)
    {
    	sessionMap.notifySessionOpen(session,appId,client);	
    }
    @NoMBean
	public void removeSession(Object session)
	{
    	sessionMap.removeSession(session);
	}
    @NoMBean
	public List getSessions()
	{
    	return sessionMap.getSessions();
	}

    public int getFileIOPoolSize()
	{
		return fileIOPoolSize;
	}
    public void setFileIOPoolSize(int threadCount)
	{
		this.fileIOPoolSize = threadCount;
	}
    
    @NoMBean
    public NetConnectionConnection getNetConnectionConnection()
    {
    	return netConnectionConnection;
    }

    @NoMBean
    public MediaCasterConnection getMediaCasterConnection()
    {
    	return mediaCasterConnection;
    }
    
    @NoMBean
    public void setNetConnectionConnection(NetConnectionConnection connection)
    {
    	netConnectionConnection = connection;
    }
    
    public int getNetConnectionProcessorCount()
    {
    	return netConnectionProcessorCount;
    }
    
    public void setNetConnectionProcessorCount(int netConnectionProcessorCount)
    {
    	this.netConnectionProcessorCount = netConnectionProcessorCount;
    }
    
	/**
	 * Add a listener for changes to the applications for the virtual host.
	 */
    @NoMBean
	public void addApplicationListener(IApplicationNotify listener)
	{
    	synchronized(applicationListeners)
    	{
    		applicationListeners.add(listener);
    	}
	}

	/**
	 * Remove a listener for changes to the applications for the virtual host.
	 */
    @NoMBean
	public void removeApplicationListener(IApplicationNotify listener)
	{
    	synchronized(applicationListeners)
    	{
    		applicationListeners.remove(listener);
    	}
	}

    /**
     * Copies the listener set under its monitor and calls the listeners outside it, so a listener
     * can add or remove listeners without disturbing this iteration.
     */
    @NoMBean
    public void notifyApplicationCreate(IApplication iapp)
	{
    	ArrayList list = null;
		synchronized(applicationListeners)
		{
			list = new ArrayList(applicationListeners);
		}
		Iterator iter = list.iterator();
		while(iter.hasNext())
		{
			IApplicationNotify notify = (IApplicationNotify)iter.next();
			notify.onApplicationCreate(iapp);
		}
	}

    @NoMBean
    public void notifyApplicationDestroy(IApplication iapp)
	{
    	ArrayList list = null;
		synchronized(applicationListeners)
		{
			list = new ArrayList(applicationListeners);
		}
		Iterator iter = list.iterator();
		while(iter.hasNext())
		{
			IApplicationNotify notify = (IApplicationNotify)iter.next();
			notify.onApplicationDestroy(iapp);
		}
	}
	
    
	/**
	 * Add a listener for changes to the acceptors for the virtual host.
	 */
    @NoMBean
	public void addAcceptorListener(IAcceptorNotify listener)
	{
    	synchronized(acceptorListeners)
    	{
    		acceptorListeners.add(listener);
    	}
	}

	/**
	 * Remove a listener for changes to the acceptors for the virtual host.
	 */
    @NoMBean
	public void removeAcceptorListener(IAcceptorNotify listener)
	{
    	synchronized(acceptorListeners)
    	{
    		acceptorListeners.remove(listener);
    	}
	}

    /**
     * Uses the same copy-then-notify pattern as notifyApplicationCreate.
     */
    @NoMBean
    public void notifyAcceptorCreate(HostPort hostPort, Map acceptor)
    {
    	ArrayList list = null;
		synchronized(acceptorListeners)
		{
			list = new ArrayList(acceptorListeners);
		}
		Iterator iter = list.iterator();
		while(iter.hasNext())
		{
			IAcceptorNotify notify = (IAcceptorNotify)iter.next();
			notify.onAcceptorCreate(hostPort, acceptor);
		}
	}

    @NoMBean
    public void notifyAcceptorDestroy(HostPort hostPort, Map acceptor)
	{
    	ArrayList list = null;
		synchronized(acceptorListeners)
		{
			list = new ArrayList(acceptorListeners);
		}
		Iterator iter = list.iterator();
		while(iter.hasNext())
		{
			IAcceptorNotify notify = (IAcceptorNotify)iter.next();
			notify.onAcceptorDestroy(hostPort, acceptor);
		}
	}
    
    @NoMBean
    public IOScheduler getIOScheduler()
    {
    	return ioScheduler;
    }

    /**
     * Snapshots the applications under the read lock, then folds each one's figures into the
     * shared ioPerformanceCounter through addIOPerformance and returns that same object.
     */
    @NoMBean
    public IOPerformanceCounter updateIOPerformance()
    {
    	Collection apps = null;
		WMSReadWriteLock lock = getApplicationLock();
		(lock.readLock()).lock();
		try
		{
			apps = new ArrayList(applications.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.copyValueOf("",-39 - 22), e);
		}
		finally
		{
			(lock.readLock()).unlock();
		}
		if (apps != null)
		{
			Iterator iter = apps.iterator();
			while(iter.hasNext())
			{
				Application app = (Application)iter.next();
				app.addIOPerformance(ioPerformanceCounter);
			}
		}
    	return ioPerformanceCounter;
    }
    
    /**
     * threadType indexes the 8-element counter array, so it must be 0..7; other values throw
     * ArrayIndexOutOfBoundsException.
     */
    @NoMBean
    public IOPerformanceCounter updateIOPerformance(int threadType)
    {
    	Collection apps = null;
		WMSReadWriteLock lock = getApplicationLock();
		(lock.readLock()).lock();
		try
		{
			apps = new ArrayList(applications.values());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith(11 - -24,""), e);
		}
		finally
		{
			(lock.readLock()).unlock();
		}
		if (apps != null)
		{
			Iterator iter = apps.iterator();
			while(iter.hasNext())
			{
				Application app = (Application)iter.next();
				app.addIOPerformance(threadType,ioPerformanceCounters[threadType]);
			}
		}
    	return ioPerformanceCounters[threadType];
    }

    @NoMBean
	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

    @NoMBean
	public IOPerformanceCounter getIoPerformanceCounter(int threadType)
	{
		return ioPerformanceCounters[threadType];
	}

    @NoMBean
	public ConnectionCounter getConnectionCounter()
	{
    	return connectionCounter;
	}

    /**
     * The index must be 0..7, the length of connectionCounters.
     */
    @NoMBean
	public ConnectionCounterSimple getConnectionCounter(int threadType)
	{
    	return connectionCounters[threadType];
	}
    
    @NoMBean
	public IConnectionValidator getConnectionValidator()
	{
    	return connectionValidator;
	}
    
    @NoMBean
	public ILicenseValidator getLicenseValidator()
	{
    	return licenseValidator;
	}

	public String getDateStarted()
	{
		return elapsedTimer.getDateString();
	}
	public double getTimeRunningSeconds()
	{
		return elapsedTimer.getTimeSeconds();
	}
	public String getTimeRunning()
	{
		return elapsedTimer.getTimeString();
	}
	public int getConnectionLimit()
	{
		return connectionLimit;
	}
	public void setConnectionLimit(int connectionLimit)
	{
		this.connectionLimit = connectionLimit;
	}

    @NoMBean
	public MediaReaderList getMediaReaders()
	{
		return mediaReaders;
	}

    @NoMBean
	public MediaWriterList getMediaWriters()
	{
		return mediaWriters;
	}

    @NoMBean
	public Map getMp3TagMap()
	{
		return mp3TagMap;
	}

    @NoMBean
	public CEACaptionConversionContext getCEACaptionConversionContext()
	{
		return ceaCaptionConversionContext;
	}
	
    /**
     * Publishes uptime in seconds as a global log value: getTime() milliseconds divided by 1000.0,
     * so 90500 ms becomes 90.5.
     */
    @NoMBean
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("",61 * 29),new Double(elapsedTimer.getTime()/1000.0));
	}

	public int getApplicationTimeout()
	{
		return applicationTimeout;
	}

	
	/**
	 * Set the application timeout.
	 * @param value the timeout value.
	 */
	public void setApplicationTimeout(int value)
	{
		applicationTimeout = value;
	}

	public int getPingTimeout()
	{
		return pingTimeout;
	}

	
	/**
	 * Set the ping timeout for the clients.
	 * @param value the ping timeout
	 */
	public void setPingTimeout(int value)
	{
		pingTimeout = value;
	}

	public int getValidationFrequency()
	{
		return validationFrequency;
	}

	
	/**
	 * Set the validation frequency.
	 * @param value the validation frequency
	 */
	public void setValidationFrequency(int value)
	{
		validationFrequency = value;
	}

	public int getMaximumPendingWriteBytes()
	{
		return maximumPendingWriteBytes;
	}

	
	/**
	 * Set the maximum pending write bytes allowed to allow
	 * more messages to be enqueued.
	 * @param value the maximum number of bytes to allow queued.
	 */
	public void setMaximumPendingWriteBytes(int value)
	{
		maximumPendingWriteBytes = value;
	}

	public int getMaximumSetBufferTime()
	{
		return maximumSetBufferTime;
	}

	
	/**
	 * Set the maximum amount of time a client is allowed to buffer on play
	 * @param value the maximum amount of time for client buffering a vod stream
	 */
	public void setMaximumSetBufferTime(int value)
	{
		maximumSetBufferTime = value;
	}

    @NoMBean
	public WMSReadWriteLock getApplicationLock()
	{
		return applicationLock;
	}

	public boolean isRemoveApplications()
	{
		return removeApplications;
	}

	public void setRemoveApplications(boolean removeApplications)
	{
		this.removeApplications = removeApplications;
	}
	
	public int getClientIdleFrequency()
	{
		return clientIdleFrequency;
	}

	public void setClientIdleFrequency(int clientIdleFrequency)
	{
		this.clientIdleFrequency = clientIdleFrequency;
	}

	public int getRTPIdleFrequency()
	{
		return rtpIdleFrequency;
	}

	public void setRTPIdleFrequency(int rtpIdleFrequency)
	{
		this.rtpIdleFrequency = rtpIdleFrequency;
	}
	
	
	public int getIdleCheckFrequency()
	{
		return idleCheckFrequency;
	}

	
	/**
	 * How often to poll all recorders and players for idle status
	 * @param timeout
	 */
	public void setIdleCheckFrequency(int timeout)
	{
		this.idleCheckFrequency = timeout;
	}
	
	public int getIdleWorkerCount()
	{
		return idleWorkerCount;
	}
	
	
	/**
	 * How many idle worker threads to pool up
	 * @param idleWorkerCount
	 */
	public void setIdleWorkerCount(int idleWorkerCount)
	{
		this.idleWorkerCount = idleWorkerCount;
	}
	
	
	public int getKeepAliveTimeout()
	{
		return keepAliveTimeout;
	}

	
	/**
	 * RTMP Keep alive timeout
	 * @param keepAliveTimeout
	 */
	public void setKeepAliveTimeout(int keepAliveTimeout)
	{
		this.keepAliveTimeout = keepAliveTimeout;
	}

	public HostPortConfig getNetConnectionHostPortConfig()
	{
		return netConnectionHostPortConfig;
	}
	
	public MediaCasterSettings getMediaCasterSettings()
	{
		return mediaCasterSettings;
	}

	public MediaCasterList getMediaCasterList()
	{
		return mediaCasterList;
	}
	

	public int getNetConnectionIdleFrequency()
	{
		return netConnectionIdleFrequency;
	}

	
	/**
	 * NetConnection idle frequency
	 * @param timeout
	 */
	public void setNetConnectionIdleFrequency(int timeout)
	{
		this.netConnectionIdleFrequency = timeout;
	}


	/**
	 * Class that getOutputStream instantiates for output streams.
	 */
	public String getByteArrayOutputStreamBaseClassPath()
	{
		return byteArrayOutputStreamBaseClassPath;
	}


	/**
	 * Resolves the class right away. If loading fails, the error is logged, outputStreamClass
	 * stays null, and getOutputStream returns null from then on.
	 */
	public void setByteArrayOutputStreamBaseClassPath(String byteArrayOutputStreamClassPath)
	{
		this.byteArrayOutputStreamBaseClassPath = byteArrayOutputStreamClassPath;
		
		outputStreamClass = null;
		try
		{
			outputStreamClass = Class.forName(byteArrayOutputStreamBaseClassPath);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.endsWith(73 + 92,"")+byteArrayOutputStreamBaseClassPath+Base64.endsWith(20 + 1,""), e);
		}
	}
	
    /**
     * Creates a new stream on each call through the class's no-argument constructor. It returns
     * null when no class was resolved or instantiation fails.
     */
    @NoMBean
	public IFasterByteArrayOutputStream getOutputStream()
	{
    	IFasterByteArrayOutputStream stream = null;
    	try
    	{
    		if (outputStreamClass != null)
    			stream = (IFasterByteArrayOutputStream)outputStreamClass.newInstance();
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("",112 - 10), e);
    	}
    	return stream;
	}
	
	public long getScheduledWriteMaxSessionBytes()
	{
		return sessionMap.getScheduledWriteMaxSessionBytes();
	}
	public int getScheduledWriteMaxSessionClientId()
	{
		return sessionMap.getScheduledWriteMaxSessionClientId();
	}	
	public long getScheduledWriteSessions()
	{
		return sessionMap.getScheduledWriteSessions();
	}
	public long getScheduledWriteRequests()
	{
		return sessionMap.getScheduledWriteRequests();
	}	
	public long getScheduledWriteBytes()
	{
		return sessionMap.getScheduledWriteBytes();
	}
	public long getScheduledReadMaxSessionBytes()
	{
		return sessionMap.getScheduledReadMaxSessionBytes();
	}
	public long getWaitingReadBytes()
	{
		return sessionMap.getWaitingReadBytes();
	}


	public RTPContext getRTPContext()
	{
		return rtpContext;
	}
	
	public HTTPStreamerContext getHTTPStreamerContext()
	{
		return httpStreamerContext;
	}
	

	public RTPUDPDatagramConfig getRTPDatagramConfigIncoming()
	{
		return rtpDatagramConfigIncoming;
	}

	public RTPUDPDatagramConfig getRTPDatagramConfigOutgoing()
	{
		return rtpDatagramConfigOutgoing;
	}
 
	public AuthenticationList getAuthenticationList()
	{
		return authenticationList;
	}

	public int getIdleMinimumWaitTime()
	{
		return idleMinimumWaitTime;
	}
	public void setIdleMinimumWaitTime(int idleMinimumWaitTime)
	{
		this.idleMinimumWaitTime = idleMinimumWaitTime;
	}

	
	public IdleWorkersUtil getIdleWorkers()
	{
		return idleWorkers;
	}
	public boolean isShuttingDown()
	{
		return shuttingDown;
	}
	public void setShuttingDown(boolean shuttingDown)
	{
		this.shuttingDown = shuttingDown;
	}	
	
	public Properties getDynamicLogProperties()
	{
		return dynamicLogProperties;
	}

	public void setDynamicLogProperties(Properties dynamicLogProperties)
	{
		this.dynamicLogProperties = dynamicLogProperties;
	}

	
	public UDPTransportManager getUDPTransportManager()
	{
		return udpTransportManager;
	}

	/**
	 * Walks a copy of the acceptor keys and calls closeHostPort on each port with suspend set to
	 * false.
	 */
	public void unbindAllHostPorts()
	{
		Iterator<HostPort> iter = getAcceptors().keySet().iterator();
		while(iter.hasNext())
		{
			HostPort hp = (HostPort)iter.next();
			closeHostPort(hp,false);
		}		
	}
	public void suspendAllHostPorts()
	{
		Iterator<HostPort> iter = getAcceptors().keySet().iterator();
		while(iter.hasNext())
		{
			HostPort hp = (HostPort)iter.next();
			closeHostPort(hp,true);
		}
	}
	/**
	 * True only when every registered host port reports itself suspended; with no acceptors at
	 * all, it is also true.
	 */
	public boolean isSuspended()
	{
		boolean isSuspended = true;
		Iterator<HostPort> iter = getAcceptors().keySet().iterator();
		while(iter.hasNext())
		{
			HostPort hp = (HostPort)iter.next();
			if (!hp.isSuspended())
				isSuspended = false;
		}
		return isSuspended;
	}
	
	/**
	 * Expects hostPort to have an entry in acceptors.
	 */
	@NoMBean
	public void closeHostPort(HostPort hostPort, boolean suspend)
	{
		Map accEntry = (Map)acceptors.get(hostPort);
		IoAcceptor acc = (IoAcceptor)accEntry.get(Base64.endsWith(22 - -6,""));
		
		Set addrSet = acc.getManagedServiceAddresses();
		Iterator iter = addrSet.iterator();
		while(iter.hasNext())
		{
			SocketAddress value = (SocketAddress)iter.next();
			WMSLoggerFactory.getLogger(VHost.class).info(JSON.copyValueOf("",1147 / 248)+(suspend?Base64.endsWith(104 - 23,""):Base64.endsWith(37 - 22,""))+""+getName()+Base64.endsWith(124 + 102,"")+value);
			try
			{
				// Only SocketAcceptor instances are passed to MinaSupport.suspend, once per
				// managed address. Errors are logged per address, and the loop goes on to the next
				// one.
				if (acc instanceof SocketAcceptor)
					MinaSupport.suspend((SocketAcceptor)acc, value);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith(43 - -52,"")+(suspend?Base64.endsWith(58 + 19,""):JSON.copyValueOf("",-50 + 76))+""+getName()+JSON.copyValueOf("",959 / 218) + value+" ", e);
			}
		}
		
		// HTTP providers attached to the port are told the port is going away; null entries are
		// skipped.
		List<IHTTPProvider> httpProviders = hostPort.getHttpProviders();
		if (httpProviders != null)
		{
			for(IHTTPProvider provider : httpProviders)
			{
				if (provider == null)
					continue;
				
				provider.onUnbind(this, hostPort);
			}
		}
		
		// The port is marked suspended unconditionally, and isSuspended reads this flag.
		hostPort.setSuspended(true);
	}
	
	@NoMBean
	public HTTPStreamerList getHTTPStreamerList()
	{
		return httpStreamerList;
	}
	
    @NoMBean
	public IHTTPStreamerAdapter getHTTPStreamerAdapter(String sessionId)
	{
    	IHTTPStreamerAdapter ad = null;
		synchronized(httpStreamerAdapters)
		{
			ad = httpStreamerAdapters.get(sessionId);
		}
		return ad;
	}
	
	
    public void putHTTPStreamerAdapter(String sessionId, IHTTPStreamerAdapter adapter)
    {
    	synchronized(httpStreamerAdapters)
		{
    		httpStreamerAdapters.put(sessionId, adapter);
		}
    }
    
    /**
     * Copies the adapters under the monitor and calls init outside it, so an adapter's init can
     * call back into the adapter map without holding the lock.
     */
    private final void initHTTPStreamerAdapters()
    {
    	List<IHTTPStreamerAdapter> adapters = new ArrayList<IHTTPStreamerAdapter>();
    	
    	synchronized(httpStreamerAdapters)
		{
    		adapters.addAll(httpStreamerAdapters.values());
		}
    	
    	for(IHTTPStreamerAdapter adapter : adapters)
    	{
    		adapter.init();
    	}
    }
    
    /**
     * Returns a snapshot of the registered session ids.
     */
    public List<String> getHTTPStreamerAdapterIDs()
    {
       	List<String> adapters = new ArrayList<String>();
    	
    	synchronized(httpStreamerAdapters)
		{
    		adapters.addAll(httpStreamerAdapters.keySet());
		}
    	
    	return adapters;
    }
    
    @NoMBean
	public LiveStreamPacketizerList getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}
	
    @NoMBean
	public LiveStreamTranscoderList getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

    @NoMBean
	public TimedTextProviderConfiguration getTimedTextProviderConfig()
	{
		return timedTextProviderConfig;
	}
    
    
    @NoMBean
	public DvrRecorderList getDvrRecorderList()
	{
		return dvrRecorderList;
	}
    
    @NoMBean
	public DvrStoreList getDvrStoreList()
	{
		return dvrStoreList;
	}
    
    @NoMBean
	public List<StartupStream> getStartupStreams()
	{
    	return startupStreams;
	}
    
    @NoMBean
	public ILiveStreamRecordManager getLiveStreamRecordManager()
	{
    	return liveStreamRecordManager;
	}
    
    /**
     * Appends under the list's monitor. startStartupStreamsInternal and stopStartupStreams iterate
     * the list as getStartupStreams returns it.
     */
    public void addStartupStream(StartupStream startupStream)
    {
    	synchronized(startupStreams)
		{
    		startupStreams.add(startupStream);
		}
    }
    
    public boolean isStartStarupStreams()
    {
    	return startStartupStreams;
    }

    public void setStartStarupStreams(boolean startStarupStreams)
    {
    	this.startStartupStreams = startStarupStreams;
    }

    /**
     * Runs the startup streams on the handler thread pool, so the caller does not wait through the
     * delays between streams.
     */
    public void startStartupStreams()
    {
    	class StartupStreamsRunner implements Runnable
    	{
        	public void run()
        	{
        		startStartupStreamsInternal();
        	}
    	}
 		getHandlerThreadPool().execute(new StartupStreamsRunner());
    	
    }
    
    /**
     * Starts each configured startup stream in list order, waiting startupStreamsDelayTime between
     * streams. For each one it resolves the application and instance, expands a media-list stream
     * into its renditions, and starts every resulting name through the instance's media caster
     * stream manager.
     */
    public void startStartupStreamsInternal()
    {
    	int startupStreamCount = 0;
    	for(StartupStream startupStream:getStartupStreams())
    	{
    		// There is no delay before the first stream. With three streams and a 2000 ms delay,
    		// it sleeps before the second and the third, about 4000 ms in all.
    		if (startupStreamCount>0 && startupStreamsDelayTime>0)
    		{
        		try
        		{
        			WMSLoggerFactory.getLogger(VHost.class).info(JSON.copyValueOf("",245 / 59)+startupStreamsDelayTime);
        	    	Thread.currentThread().sleep(startupStreamsDelayTime);
        		}
        		catch (Exception e)
        		{
        			WMSLoggerFactory.getLogger(VHost.class).error(JSON.copyValueOf("",40 - 52), e);
        		}
    		}
    		
			startupStreamCount++;
    		
			String appInstanceName = startupStream.getApplicationName();
			String appName = appInstanceName;
			String instanceName = Base64.endsWith(49 - -60,"");
			String streamName = startupStream.getStreamName();
			String mediaCasterName = startupStream.getMediaCasterType();

			int instanceSeparator = appName.indexOf("");
			if (instanceSeparator>=0)
			{
				instanceName = appName.substring(instanceSeparator + 1);
				appName = appName.substring(0, instanceSeparator);
			}
			
			IApplication application = null;
			IApplicationInstance applicationInstance = null;

			// Application lookup happens under the write lock, and getApplication may load the
			// application here.
			WMSReadWriteLock lock = getApplicationLock();
			lock.writeLock().lock();
			try
			{
				application = getApplication(appName);
				if (application != null)
				{
					applicationInstance = application.getAppInstance(instanceName);
					if (applicationInstance == null)
					{
						WMSLoggerFactory.getLogger(VHost.class).warn(Base64.endsWith(88 + 49,"")+appName+""+instanceName);
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(VHost.class).warn(JSON.copyValueOf("",63 - 25)+appName+Base64.endsWith(928 / 169,""));
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith(-16 - 29,""), e);
			}
			finally
			{
				lock.writeLock().unlock();						
			}
			
			// Streams are started only when both the application and the instance were found. A
			// missing one was logged above and the entry is skipped.
			if (application != null && applicationInstance != null)
			{
				IApplicationInstance appInstance = applicationInstance;
				MediaStreamMap streams = appInstance.getStreams();
				
				boolean typeOK = true;
				String extension = MediaStream.BASE_STREAM_EXT;
				String remainder = "";
									
				if (streamName != null)
				{
					// Applies the instance's play alias before the name is split.
					streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName);
				}
				
				List<String> startingStreams = new ArrayList<String>();
				
				if (streamName != null)
				{
					// decodeStreamExtension splits the name into the base name at index 0 and the
					// remainder at index 1; the remainder drives the content-type check below.
					String[] streamNameSplit = ModuleUtils.decodeStreamExtension(streamName, extension);
					streamName = streamNameSplit[0];
			        remainder = (String)streamNameSplit[1];
			        
					boolean streamNameIsSlashedPath = (streamName.indexOf(Base64.endsWith(677 / 210,"")) >= 0);
					int instanceIndex = streamName.indexOf("");
					if (!streamNameIsSlashedPath && instanceIndex >= 0)
			        {
			        	 String instName = streamName.substring(instanceIndex + 1);
			        	 streamName = streamName.substring(0,instanceIndex);
			        }
			        				        
					// Content type 2 means the name refers to a media list. Other types start a
					// single stream named from the remainder and the base name.
					if (appInstance.getMediaReaderContentType(remainder) == 2)
					{
						try
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(JSON.copyValueOf("",53 + 16)+appInstance.getContextStr()+Base64.endsWith(63 * 55,"")+remainder.toUpperCase()+Base64.endsWith(61 * 23,""));
						
							MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, remainder, null);
							if (mediaList == null)
							{
								WMSLoggerFactory.getLogger(VHost.class).warn(Base64.endsWith(1161 / 176,"")+appInstance.getContextStr()+JSON.copyValueOf("",-61 - -57));
							}
							else
							{
								// Only the renditions of the first segment are used; missing
								// lists, segments or renditions are logged and nothing is added.
								MediaListSegment firstSegment = mediaList.getFirstSegment();
					    		if (firstSegment == null)
					    		{
					    			WMSLoggerFactory.getLogger(VHost.class).warn(Base64.endsWith(115 + 18,"")+appInstance.getContextStr()+JSON.copyValueOf("",33 - 17));
					    		}
					    		else
					    		{
									List<MediaListRendition> mediaListRenditions = firstSegment.getRenditions();
									if (mediaListRenditions.size() <= 0)
									{
										WMSLoggerFactory.getLogger(VHost.class).warn(JSON.copyValueOf("",592 / 175)+appInstance.getContextStr()+JSON.copyValueOf("",19 + 55));
									}
									else
									{
									    MediaStreamMapGroup nameGroup = new MediaStreamMapGroup();
									    nameGroup.setName(streamName);
									    nameGroup.setMediaList(mediaList);									
										for(MediaListRendition item:mediaListRenditions)
										{
											// Only renditions of type 9 that are not flagged by
											// isWowzaAudioOnly are started, and each name is taken
											// once even if it repeats.
											if (item.getType()==9 && !item.isWowzaAudioOnly())
											{
												String srName = item.getName();
												if (!startingStreams.contains(srName))
												{
													startingStreams.add(srName);
													nameGroup.add(srName);
												}
											}
										}
										// The group ties the rendition names to the base name and
										// media list inside the instance's stream map.
										streams.addNameGroup(nameGroup);
									}
					    		}
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(VHost.class).error(JSON.copyValueOf("",31 + 93)+appInstance.getContextStr()+JSON.copyValueOf("",63 - -45), e);						
						}
					}
					else
					{
						startingStreams.add(remainder+""+streamName);
					}
				}
				else
				{
					// A null stream name leaves nothing to start.
					typeOK = false;
				}

				if (typeOK)
				{
			    	MediaCasterStreamManager streamManager = appInstance.getMediaCasterStreams().getStreamManager();

			    	// An unknown media caster type skips this entry and moves on to the next
			    	// startup stream.
			    	if (getMediaCasterList().getMediaCasterDef(mediaCasterName) == null)
			    	{
			    		WMSLoggerFactory.getLogger(VHost.class).warn(Base64.endsWith(117 + 84,"")+appInstance.getContextStr()+JSON.copyValueOf("",61 * 29)+mediaCasterName);
			    		continue;
			    	}
					else
					{
						try
						{
							for(String sr:startingStreams)
							{
								// Each stream's start result is logged separately; an exception
								// stops the remaining names of this entry only.
								boolean isStarted = streamManager.startStream(sr, mediaCasterName);
								if (isStarted)
									WMSLoggerFactory.getLogger(VHost.class).info(Base64.endsWith(1436 / 234,"")+appInstance.getContextStr()+JSON.copyValueOf("",38 + 36)+sr);
								else
									WMSLoggerFactory.getLogger(VHost.class).warn(Base64.endsWith(45 * 57,"")+appInstance.getContextStr()+Base64.endsWith(-25 - 32,"")+sr);
							}							
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(VHost.class).error(JSON.copyValueOf("",57 + 82)+appInstance.getContextStr()+""+streamName+Base64.endsWith(11 * 19,""), e);									
						}
					}
				}
			}
    	}
    }

    /**
     * Reverses startStartupStreamsInternal. It rebuilds the same stream names, removes the name
     * group for media lists, and stops each name through the stream manager. Unlike the start
     * path, it does not check the media caster type.
     */
    public void stopStartupStreams()
    {
    	for(StartupStream startupStream:getStartupStreams())
    	{
    		String appInstanceName = startupStream.getApplicationName();
			String appName = appInstanceName;
			String instanceName = Base64.endsWith(55 * 39,"");
			String streamName = startupStream.getStreamName();
			String mediaCasterName = startupStream.getMediaCasterType();
			
			int instanceSeparator = appName.indexOf("");
			if (instanceSeparator>=0)
			{
				instanceName = appName.substring(instanceSeparator + 1);
				appName = appName.substring(0, instanceSeparator);
			}
			
			IApplication application = null;
			IApplicationInstance applicationInstance = null;

			WMSReadWriteLock lock = getApplicationLock();
			lock.writeLock().lock();
			try
			{
				// Only applications and instances that are already loaded are considered, so
				// stopping never loads an application.
				if (isApplicationLoaded(appName))
	        	{
					application = getApplication(appName);
					if (application != null && application.isAppInstanceLoaded(instanceName))
					{
						applicationInstance = application.getAppInstance(instanceName);
					}
	        	}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith(758 / 111,""), e);
			}
			finally
			{
				lock.writeLock().unlock();						
			}
			
			if (application != null && applicationInstance != null)
			{
				IApplicationInstance appInstance = applicationInstance;
				MediaStreamMap streams = appInstance.getStreams();
				
				boolean typeOK = true;
				String extension = MediaStream.BASE_STREAM_EXT;
				String remainder = "";
				
				
				String streamNameResolved = streamName;
				if (streamName != null)
				{
					// The resolved name is kept separate, so the log line at the end can report
					// the name as configured.
					streamNameResolved = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName);
				}
				
				List<String> startingStreams = new ArrayList<String>();
				
				if (streamNameResolved != null)
				{
					String[] streamNameSplit = ModuleUtils.decodeStreamExtension(streamNameResolved, extension);
					String streamNameMinusExt = streamNameSplit[0];
			        remainder = (String)streamNameSplit[1];
			        
					boolean streamNameIsSlashedPath = (streamNameMinusExt.indexOf(Base64.endsWith(38 + 113,"")) >= 0);
					int instanceIndex = streamNameMinusExt.indexOf("");
					if (!streamNameIsSlashedPath && instanceIndex >= 0)
			        {
			        	 String instName = streamNameMinusExt.substring(instanceIndex + 1);
			        	 streamNameMinusExt = streamNameMinusExt.substring(0,instanceIndex);
			        }
			        				        
					if (appInstance.getMediaReaderContentType(remainder) == 2)
					{
						try
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(Base64.endsWith(93 + 65,"")+appInstance.getContextStr()+JSON.copyValueOf("",7 + 109)+remainder.toUpperCase()+Base64.endsWith(21 + 46,""));
						
							MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamNameMinusExt, remainder, null);
							if (mediaList == null)
							{
								WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.endsWith(21 * 9,"")+appInstance.getContextStr()+Base64.endsWith(108 + 43,""));
							}
							else
							{
								MediaListSegment firstSegment = mediaList.getFirstSegment();
					    		if (firstSegment == null)
					    		{
					    			WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(JSON.copyValueOf("",31 - 28)+appInstance.getContextStr()+Base64.endsWith(69 + 11,""));
					    		}
					    		else
					    		{
									List<MediaListRendition> mediaListRenditions = firstSegment.getRenditions();
									if (mediaListRenditions.size() <= 0)
									{
										WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(JSON.copyValueOf("",43 * 3)+appInstance.getContextStr()+JSON.copyValueOf("",49 + 60));
									}
									else
									{
									    MediaStreamMapGroup nameGroup = new MediaStreamMapGroup();
									    nameGroup.setName(streamNameMinusExt);
									    nameGroup.setMediaList(mediaList);									
										for(MediaListRendition item:mediaListRenditions)
										{
											if (item.getType()==9 && !item.isWowzaAudioOnly())
											{
												String srName = item.getName();
												if (!startingStreams.contains(srName))
												{
													startingStreams.add(srName);
													nameGroup.add(srName);
												}
											}
										}
										// Removes the group that the start path added for the same
										// media list.
										streams.removeNameGroup(nameGroup);
									}
					    		}
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(JSON.copyValueOf("",730 / 135)+appInstance.getContextStr()+JSON.copyValueOf("",1 - -34), e);						
						}
					}
					else
					{
						startingStreams.add(remainder+""+streamNameMinusExt);
					}
				}
				else
				{
					typeOK = false;
				}

		    	// The manager is fetched even when typeOK is false, but it is used only when
		    	// typeOK is true.
		    	MediaCasterStreamManager streamManager = appInstance.getMediaCasterStreams().getStreamManager();
				if (typeOK)
				{
					for(String cStr:startingStreams)
					{
						boolean isStopped = streamManager.stopStream(cStr);
						if (isStopped)
						{
							WMSLoggerFactory.getLogger(VHost.class).info(Base64.endsWith(218 / 60,"")+appName+""+instanceName+JSON.copyValueOf("",107 + 103)+cStr);
						}
						else
						{
							WMSLoggerFactory.getLogger(VHost.class).warn(JSON.copyValueOf("",-56 - -11)+appName+""+instanceName+Base64.endsWith(1075 / 192,"")+cStr);
						}
					}
				}
			}
			else
			{
				// Reached when the application or instance is not loaded; nothing is stopped.
				WMSLoggerFactory.getLogger(VHost.class).warn(Base64.endsWith(105 + 96,"")+appName+""+instanceName+JSON.copyValueOf("",31 * 19)+streamName);
			}
    	}
    }
    
	/**
	 * Lists entries of the applications folder on disk directly, whether or not they are loaded.
	 */
	public List getApplicationNamesStatic()
	{
		List list = new ArrayList();
		String path = getHomePath()+JSON.copyValueOf("",25 * 35);
		
		File f = new File(path);
		String[] files = f.list();
		
		for (String file:files)
		{
			if (!file.startsWith(""))
				list.add(file);
		}
		
		return list;
	}

	public VHostWatchdog getWatchDogThread()
	{
		return watchdog;
	}	
	
	/**
	 * Returns the content type of the media reader registered for the lower-cased name, or 1 when
	 * none is registered. For example, "MP4" is looked up as "mp4".
	 */
	public int getMediaReaderContentType(String contentType)
	{
		int currentType = 1;
		MediaReaderItem readerItem = mediaReaders.getMediaReaderDef(contentType.toLowerCase());
		if (readerItem != null)
			currentType = readerItem.getContentType();

        return currentType;
	}
	
	/**
	 * Types 0..19 return their counter and larger types return null; a negative type throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public LicenseCounter getLicenseCounter(int licenseType)
	{
		if (licenseType < licenseCounters.length)
			return licenseCounters[licenseType];
		return null;
	}
	
	public int getMaximumPendingReadBytes()
	{
		return maximumPendingReadBytes;
	}


	/**
	 * Set in bytes the maximum pending read bytes to enqueued or
	 * read but not processed at the Application layer per client.
	 *
	 * @param maximumPendingReadBytes
	 */
	public void setMaximumPendingReadBytes(int maximumPendingReadBytes)
	{
		this.maximumPendingReadBytes = maximumPendingReadBytes;
	}
	
	/**
	 * Fills flags in protocolCheck: entry 20 is set when the media cache holds items, and each
	 * loaded application then adds its own. The array must have at least 21 entries.
	 */
	public void getProtocolUsage(boolean[] protocolCheck)
	{
		List list = new ArrayList();
		WMSReadWriteLock lock = getApplicationLock();
		(lock.readLock()).lock();
		try
		{
			list.addAll(applications.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.copyValueOf("",889 / 172), e);
		}
		finally
		{
			(lock.readLock()).unlock();
		}					

		// Media cache failures are ignored, so they never stop the per-application checks.
		try
		{
			MediaCache mc = MediaCacheImpl.getMediaCache(this, true);
			if (mc != null && mc.getItemCount()>0)
			{
				protocolCheck[20] = true;				
			}
		}
		catch (Exception e)
		{
		}
		
		Iterator iter = list.iterator();
		while(iter.hasNext())
		{
			IApplication application = (IApplication)iter.next();
			if (application == null)
				continue;
			application.getProtocolUsage(protocolCheck);
		}
	}

	@Override
	public TranscoderVODContext getTranscoderVODContext()
	{
		return transcoderVODContext;
	}
	
	/**
	 * Checks the path read from a request header. A request without that header is accepted.
	 */
	@Override
	public boolean validateRTSPRequest(RTSPRequestMessage requestMessage)
	{
		String path = requestMessage.getHeader(JSON.copyValueOf("",27 * 45));
		
		// When the separator search finds a match, the text after it is treated as the query
		// string and the text before it as the path.
		if (path != null)
		{
			String queryString = "";
			
			int questionIndex = path.indexOf("");
			if (questionIndex >= 0)
			{
				queryString = path.substring(questionIndex + 1);
				path = path.substring(0, questionIndex);
			}
						
			// The path and the query are each limited to rtspMaxPathLen on their own. With 2048, a
			// 2000-character path with a 2000-character query passes, while a 2049-character path
			// fails.
			if (path.length() > rtspMaxPathLen)
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(Base64.endsWith(406 / 112,"")+path.length()+""+rtspMaxPathLen);
				return false;
			}

			if (queryString.length() > rtspMaxPathLen)
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(JSON.copyValueOf("",50 - -6)+queryString.length()+""+rtspMaxPathLen);
				return false;
			}
			
			// An empty path, including one that is empty after the split, is rejected by
			// isInvalidPath.
			if (isInvalidPath(path))
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(JSON.copyValueOf("",11 * 35));
				return false;
			}
		}
		return true;			
	}

	/**
	 * Null or empty paths are invalid. Otherwise the path is URL-decoded first, so a marker
	 * written in percent-encoded form is still found, and then checked for three markers; the
	 * bitwise | evaluates all three checks.
	 */
	public static boolean isInvalidPath(String path)
	{
		if (StringUtils.isEmpty(path))
			return true;
		String urlPath = HTTPStreamerUtils.urlDecode(path);
		return(urlPath.contains(Base64.endsWith(59 * 63,"")) | (urlPath.contains("")) | urlPath.contains(""));
	}

	/**
	 * Same rules as validateRTSPRequest, using httpStreamerMaxPathLen and the given path. A null
	 * path is accepted.
	 */
	@Override
	public boolean validateHTTPStreamerRequest(RtmpRequestMessage requestMessage, HostPort hostPort, String path)
	{
		if (path != null)
		{
			String queryString = "";
			
			int questionIndex = path.indexOf("");
			if (questionIndex >= 0)
			{
				queryString = path.substring(questionIndex + 1);
				path = path.substring(0, questionIndex);
			}
						
			if (path.length() > httpStreamerMaxPathLen)
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(Base64.endsWith(6 - 38,"")+path.length()+""+httpStreamerMaxPathLen);
				return false;
			}

			if (queryString.length() > httpStreamerMaxPathLen)
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(Base64.endsWith(194 / 45,"")+queryString.length()+""+httpStreamerMaxPathLen);
				return false;
			}
			
			if (isInvalidPath(path))
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(JSON.copyValueOf("",15 * 61));
				return false;
			}
		}
		return true;		
	}

	/**
	 * Returns this vhost unless a different validator has been set.
	 */
	@Override
	public IVHostHTTPStreamerRequestValidator getHTTPStreamerRequestValidator()
	{
		return httpStreamerRequestValidator;
	}

	@Override
	public void setHTTPStreamerRequestValidator(IVHostHTTPStreamerRequestValidator validator)
	{
		this.httpStreamerRequestValidator = validator;
	}
	
	@Override
	public int getHTTPStreamerMaxPathLen()
	{
		return httpStreamerMaxPathLen;
	}

	@Override
	public void setHTTPStreamerMaxPathLen(int maxPathLen)
	{
		this.httpStreamerMaxPathLen = maxPathLen;
	}

	@Override
	public IVHostRTSPRequestValidator getRTSPRequestValidator()
	{
		return rtspRequestValidator;
	}

	@Override
	public void setRTSPRequestValidator(IVHostRTSPRequestValidator validator)
	{
		this.rtspRequestValidator = validator;
	}

	@Override
	public int getRTSPMaxPathLen()
	{
		return rtspMaxPathLen;
	}

	@Override
	public void setRTSPMaxPathLen(int rtspMaxPathLen)
	{
		this.rtspMaxPathLen = rtspMaxPathLen;
	}

	
	/**
	 * Reads license counter 1, the same type LicenseValidator limits by the maximum number of
	 * concurrent transcodes.
	 */
	@Override
	public long getLiveStreamTranscoderSessionCount()
	{
		return getLicenseCounter(1).getCurrent();
	}
	
	@Override	
	public PushPublishContext getPushPublishContext()
	{
		return pushPublishContext;
	}

	public int getUnidentifiedSessionTimeout()
	{
		return unidentifiedSessionTimeout;
	}

	
	/**
	 * Sets the amount of time to wait before considering an unidentified session dead.
	 * @param unidentifiedSessionTimeout
	 */
	public void setUnidentifiedSessionTimeout(int unidentifiedSessionTimeout)
	{
		this.unidentifiedSessionTimeout = unidentifiedSessionTimeout;
	}	
	
	/**
	 * Delay in milliseconds between successive startup streams; init may already have replaced the
	 * default with a property value.
	 */
	@Override
	public int getStartupStreamsDelayTime()
	{
		return startupStreamsDelayTime;
	}

	@Override
	public void setStartupStreamsDelayTime(int startupStreamsDelayTime)
	{
		this.startupStreamsDelayTime = startupStreamsDelayTime;
	}
	
}
