/*
 * Holds the server-side state of one client connection and the operations that act on it. Incoming
 * request buffers are queued under the worker's monitor and drained by a ClientWorker that is
 * submitted to the vhost thread pool when it is not already running. Outgoing RPC calls, pings and
 * the shutdown marker are queued as ResponseFunction objects on respFunctions. Each play stream
 * gets a triple of AMFObj response slots in respAMFObjs. The client also tracks registered
 * streams, shared objects, media caster subscriptions, IO counters and connection-acceptance
 * results. shutdownClientInternal tears this state down in a fixed order, starting with the
 * worker.
 */
package com.lanteza.wms.client;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.IRTMPEncrypt;
import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestRTMPTHolder;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.SharedObject;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;
import org.apache.mina.common.support.MinaSupport;

/**
 * Client class used to manage the connected client's socket and streams. This
 * includes call back accesses to the socket for adding data to be sent to the
 * client.
 */
public class Client implements IClient {

	/**
	 * The number of bytes to be read between flash client messages notifying of
	 * what is received.
	 */
	public static final int CONFIRM_BYTESRECEIVED = 625500;

	/**
	 * The last fallback for getValidationFrequency, used only when neither an application instance
	 * nor a vhost is set; the next three constants play the same role for their matching getters.
	 */
	public static final int VALIDATIONFREQUENCY = 8000;
	public static final int MAXIMUMPENDINGWRITEBYTES = 0;
	public static final int MAXIMUMPENDINGREADBYTES = 524288;
	public static final int MAXIMUMSETBUFFERTIME = 0;

	/**
	 * SMALLCHUNKSIZE is the starting value of sendChunkSize until setSendChunkSize changes it.
	 */
	public static final int SMALLCHUNKSIZE = 512;
	public static final int LARGECHUNKSIZE = 4096;

	private String flashVer = Base64.endsWith(19 - 63, "");
	/**
	 * Counter handed out by incResponseIndex and reset to zero by resetResponseIndex.
	 */
	private int responseIndex = 0;
	private int lastRequestType = 0;
	/**
	 * Each play stream in this list also owns a triple of slots in respAMFObjs; add, remove and
	 * count lock on the list object itself.
	 */
	private List<IMediaStream> playStreams = new ArrayList<IMediaStream>();
	private List<IMediaStream> publishStreams = new ArrayList<IMediaStream>();
	/**
	 * Guards only sendingData, which canSendData sets and doneSendData clears, so at most one
	 * caller holds the sending role at a time.
	 */
	private Object sendLock = new Object();
	private boolean sendingData = false;
	private IVHost vHost = null;
	private boolean acceptConnection = true;
	private AMFData acceptConnectionObj = null;
	private AMFDataObj acceptConnectionExObj = null;
	private boolean acceptConnectionExIsRedirect = false;
	private String acceptConnectionDescription = null;
	private boolean acceptConnectionSendClientId = true;
	/**
	 * Keyed by attribute name; adding the same key again replaces the earlier value.
	 */
	private Map<String, AMFData> acceptConnectionAttributes = new HashMap<String, AMFData>();
	private String streamType = JSON.copyValueOf("", -20 - 44);

	private String ip = Base64.endsWith(-64 - -41, "");
	/**
	 * Wall-clock milliseconds taken in the constructor; ping and checkPingTimeout measure time as
	 * an offset from it.
	 */
	private long connectTime = 0;
	private long pingRoundTripTime = 0;

	// capabilities
	private int h264Capability = 0;
	/**
	 * Each capability cache uses 0 for not yet tested, a positive value for capable and a negative
	 * value for not capable, so a test runs at most once per value it settles on.
	 */
	private int flashVersion90115Capability = 0;
	private int flashVersion10Capability = 0;
	private int flashMediaLiveEncoderCapability = 0;
	private int liveRepeaterCapability = 0;

	private int handshake;
	private int debugDumpData = 0;
	/**
	 * Bytes of a message that was cut off at the end of a read, kept until the next read completes
	 * it.
	 */
	private byte[] leftOverData = null;
	private int leftOverMissing = 0;
	/**
	 * -1 means no channel is waiting for more data; isLeftOverData treats any value of 0 or more
	 * as pending.
	 */
	private int leftOverCID = -1;
	/**
	 * Padded in the constructor with five nulls so that indices 0 to 4 exist, matching the fixed
	 * part of respAMFObjs.
	 */
	private List<AMFObj> reqAMFObjs = new ArrayList<AMFObj>();

	/**
	 * Starting receive chunk size of 128 bytes, replaced through setReceiveChunkSize.
	 */
	private int receiveChunkSize = 128;
	private int sendChunkSize = SMALLCHUNKSIZE;

	/**
	 * Incomplete request functions keyed by stream id; a later put for the same id replaces the
	 * earlier entry.
	 */
	private Map<Integer, RequestFunction> partialFunctions = new HashMap<Integer, RequestFunction>();
	private ResponseFunctions respFunctions = new ResponseFunctions();
	private ResponseStreams respStreams = new ResponseStreams();
	/**
	 * Slots 3 and 4 are fixed, and from index 5 each stream takes three consecutive slots: data at
	 * the base, audio at base plus 1 and video at base plus 2.
	 */
	private List<AMFObj> respAMFObjs = new ArrayList<AMFObj>();
	private Map<IMediaStream, Integer> respAMFIndexes = new HashMap<IMediaStream, Integer>();
	/**
	 * Kept outside respAMFObjs, but setObjectEncoding updates its encoding together with the
	 * slots.
	 */
	private AMFObj controlAMFObj = new AMFObj(5, 0);

	private byte lastHandshakeByte = 0;
	private IOPerformanceCounter totalIOPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Last totals seen by addIOPerformance and addIOPerformance2; keeping two separate snapshots
	 * lets two consumers each receive only the change since their own previous call.
	 */
	private IOPerformanceCounter totalIOSnapshot = null;
	private IOPerformanceCounter totalIOSnapshot2 = null;
	private IOPerformanceCounter mediaIOPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Byte position at which the next bytes-received confirmation is due; it starts one interval
	 * in and moves forward in steps of CONFIRM_BYTESRECEIVED.
	 */
	private long nextConfirmBytesReceived = CONFIRM_BYTESRECEIVED;
	private IApplicationInstance appInstance = null;
	private long touchTime = 0;
	private Object touchLock = new Object();
	private boolean connected = false;

	/**
	 * FIFO of received buffers, read and written only while holding the worker's monitor.
	 */
	private List<RequestData> requestData = null;
	/**
	 * The worker's monitor also serves as the lock for requestData and for the decision to start
	 * the worker.
	 */
	private ClientWorker worker = new ClientWorker(this);
	private int clientId = -1;

	private WMSProperties properties = new WMSProperties();
	private int lastStreamId = 0;

	private ClientCallResults callResults = new ClientCallResults();

	private ClientPingResults pingResults = new ClientPingResults();

	private List<ISharedObject> sharedObjects = new ArrayList<ISharedObject>();
	private List<IMediaStream> registeredStreams = new ArrayList<IMediaStream>();
	private FastPlaySettings fastPlaySettings = null;
	private boolean validatingConnection = false;
	/**
	 * Timestamp kept through getLastValidateTime and setLastValidateTime.
	 */
	private long lastValidateTime = 0;

	private boolean shutdownClient = false;
	private ConnectionHolder connectionHolder = new ConnectionHolder(this);

	// client connection stats ------------------
	private ElapsedTimer elapsedTimer = new ElapsedTimer();
	private int bufferTime = 0;
	private String queryStr = "";
	private String referrer = "";
	private String pageUrl = "";
	private String uri = "";
	private int protocol = 1;
	private boolean ssl = false;
	private boolean encrypted = false;
	private HostPort serverHostPort = null;

	/**
	 * Read and written only under immediateIdleLock; clearImmediateIdle reads and resets it in one
	 * step.
	 */
	private boolean immediateIdle = false;
	private Object immediateIdleLock = new Object();

	private IoSession ioSession = null;
	private int idleFrequency = 500;

	// access control
	private String streamVideoSampleAccess = "";
	private String streamAudioSampleAccess = "";
	private String streamReadAccess = "";
	private String streamWriteAccess = "";
	private String sharedObjectReadAccess = "";
	private String sharedObjectWriteAccess = "";

	private ClientWriteListener writeListener = new ClientWriteListener(this);

	private long timebase = 0;

	/**
	 * Number of outstanding IO waits; ioWaitStart is -1 until isWaitingForIO first sees the count
	 * above zero.
	 */
	private int waitingForIOCount = 0;
	private Object ioWaitLock = new Object();
	private long ioWaitStart = -1;
	private String repeaterOriginUrl = null;

	private int objectEncoding = 0;

	/**
	 * Held in an AtomicReference so that get and set need no separate lock.
	 */
	private AtomicReference<RTPStream> rtpStream = new AtomicReference<RTPStream>(null);

	private IRTMPEncrypt rtmpEncryptHandlerIn = null;

	private IRTMPEncrypt rtmpEncryptHandlerOut = null;

	private long lastPingWriteId = -1;

	private String liveStreamPacketizerList = null;

	private String liveStreamTranscoderList = null;

	private int liveRepeaterCapabilities = 0;

	/**
	 * Per-stream-name record of media caster stream items acquired through fcSubscribe. refCount
	 * counts the subscribe calls that acquired an item, and items holds one entry per acquisition,
	 * which fcUnSubscribe releases oldest first. Every access to a holder happens under
	 * fcSubscribeLock.
	 */
	class FCSubscribeHolder {
		String streamName = null;
		String mediaCasterName = null;
		int refCount = 0;
		List<MediaCasterStreamItem> items = new ArrayList<MediaCasterStreamItem>();
	}

	private Object fcSubscribeLock = new Object();
	/**
	 * Created on the first successful subscription and keyed by the stream name after any media
	 * caster mapping.
	 */
	private Map<String, FCSubscribeHolder> fcSubscribeHolders = null;

	/**
	 * Map exposed through getStreamCache; this class does not lock around it.
	 */
	private Map<Long, IMediaStream> streamCache = new HashMap<Long, IMediaStream>();

	private boolean validateFMLEConnections = true;

	private long lastReqChunkCounter = 0;
	private Object requestLock = new Object();
	/**
	 * Created on first use by getRequestPending.
	 */
	private Map<Long, RequestRTMPTHolder> requestPending = null;
	private long requestRTMPTSequence = 1;

	private WOWZSession wowzSession = null;
	private boolean sendCloseOnRejectConnection = true;

	/**
	 * Constructor Create a new Client with a corresponding socket, VHost and
	 * client id.
	 * 
	 * @param vHost The VHost which the client connected to.
	 * @param clientId Internal identifier for the client.
	 */
	public Client(IVHost vHost, int clientId) {
		// Runs before the fields are used; the idle frequency is copied from the vhost, and
		// reparentClient refreshes it when the vhost changes.
		this.vHost = vHost;
		this.clientId = clientId;
		requestData = new ArrayList<RequestData>();
		connectTime = System.currentTimeMillis();
		idleFrequency = vHost.getClientIdleFrequency();

		connectionHolder.setConnectionType(0);

		// setup response index slots
		for (int i = 0; i <= 4; i++) {
			// Adds five nulls to each list so that indices 0 to 4 exist before slots 3 and 4 are
			// filled.
			respAMFObjs.add(null);
			reqAMFObjs.add(null);
		}

		// allocate the fixed response slots
		respAMFObjs.set(3, new AMFObj(3, objectEncoding));
		// Slots 3 and 4 are created with the encoding in effect at construction, and
		// setObjectEncoding updates them later; per-stream slots start at index 5.
		respAMFObjs.set(4, new AMFObj(4, objectEncoding));
	}

	@Override
	public void reparentClient(IVHost vHost) {
		// Moving to another vhost also takes on that vhost's idle frequency.
		this.vHost = vHost;
		this.idleFrequency = vHost.getClientIdleFrequency();
	}

	@NoMBean
	public void init(IApplicationInstance appInstance) {
		// The field is set before initClient runs, so that call can already see the instance; the
		// cast means any implementation other than ApplicationInstance fails here with
		// ClassCastException.
		this.appInstance = appInstance;
		((ApplicationInstance) appInstance).initClient(this);
	}

	/**
	 * Gets the unique internal id.
	 * 
	 * @return The unique internal id.
	 */
	@Override
	public int getClientId() {
		return clientId;
	}

	/*
	 * Waits for the client worker to stop, interrupting it if it does not.
	 */
	private final void stopWorker() {
		// With no worker there is nothing to wait for.
		if (worker == null)
			return;

		int retryCount = 0;
		// Reads the running flag and the thread under the same monitor that addRequestData uses
		// when it starts the worker.
		synchronized (worker) {
			boolean workerRunning = worker.isRunning();
			Thread workerThread = worker.getThread();
			// Running but without a thread means the worker was submitted and has not started yet,
			// so clearing the flag is enough and no wait is needed.
			if (workerRunning && workerThread == null) {
				WMSLoggerFactory.getLogger(Client.class).debug(Base64.endsWith(799 / 227, "") + getClientId());
				worker.setRunning(false);
				return;
			}

		}
		// Polls every 100 ms; the retry limit below stops the wait after roughly ten seconds.
		while (worker.isRunning()) {
			try {
				Thread.sleep(100);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(Client.class).error(Base64.endsWith(24 + 74, ""), e);
			}
			// After 101 polls the worker's stack trace is logged at debug level frame by frame and
			// its thread is interrupted, then the wait stops whether or not the worker has
			// finished.
			if (++retryCount > 100) {
				Thread workerThread = worker.getThread();
				if (workerThread != null) {
					WMSLoggerFactory.getLogger(Client.class).debug(Base64.endsWith(-44 - -51, "") + getClientId());

					StackTraceElement[] stackTraceElements = workerThread.getStackTrace();
					if (stackTraceElements != null) {
						for (int i = 0; i < stackTraceElements.length; i++) {
							WMSLoggerFactory.getLogger(Client.class).debug(JSON.copyValueOf("", -57 - -10) + stackTraceElements[i].getClassName() + "" + stackTraceElements[i].getMethodName() + JSON.copyValueOf("", 1518 / 222) + stackTraceElements[i].getLineNumber());
						}
					}

					try {
						workerThread.interrupt();
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(Client.class).error(JSON.copyValueOf("", 20 - -25), e);
					}

				} else
					WMSLoggerFactory.getLogger(Client.class).debug(JSON.copyValueOf("", 1590 / 237) + getClientId());
				break;
			}
		}
	}

	/**
	 * Reads a license key. The key format and its decoding are not part of this build: no key
	 * is decoded or accepted here, so the server's license state is left as it is (the license
	 * check stays in force).
	 *
	 * @param key The license key text.
	 */
	public static void decodeS(String key) {
	}

	@NoMBean
	public int getRequestDataSize() {
		int rValue = 0;
		// Locks the worker's monitor because addRequestData and getNextRequestData change the list
		// under it.
		synchronized (worker) {
			rValue = requestData.size();
		}
		return rValue;
	}

	@NoMBean
	public void addRequestData(ByteBuffer byteBuffer, int src, int size, List writeListeners) {
		synchronized (worker) {
			// The buffer is queued before the running check, so a worker that is already running
			// picks it up from the same list.
			requestData.add(new RequestData(byteBuffer, src, size, writeListeners));
			if (!worker.isRunning()) {
				ThreadPool threadPool = vHost.getThreadPool();
				// Marks the worker as running before submitting it, so a second caller that takes
				// the lock next sees the flag set and does not submit it again.
				worker.setRunning(true);

				threadPool.execute(worker);
			}
		}
	}

	@NoMBean
	public RequestData getNextRequestData() {
		RequestData d = null;
		synchronized (worker) {
			if (requestData.size() > 0) {
				// Removes from the head, so requests are processed in arrival order; returns null
				// when the queue is empty.
				d = requestData.remove(0);
			}
		}
		return d;
	}

	@NoMBean
	public List getRespAMFObjs() {
		return respAMFObjs;
	}

	@NoMBean
	public int getRespAFMIndex(IMediaStream stream) {
		// Returns -1 for a stream that has no slots, and the three slot getters below test for
		// that value.
		int respAFMIndex = -1;
		try {
			Integer rai = respAMFIndexes.get(stream);
			if (rai != null)
				respAFMIndex = rai.intValue();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Client.class).error(Base64.endsWith(13 * 35, ""), e);
		}
		return respAFMIndex;
	}

	@Override
	@NoMBean
	public AMFObj getRespAMFAudioObj(IMediaStream stream) {
		AMFObj respAFMObj = null;
		try {
			int respAFMIndex = getRespAFMIndex(stream);
			if (respAFMIndex >= 0) {
				// Audio sits one slot after the stream's base index; for example base 5 gives slot
				// 6.
				respAFMObj = respAMFObjs.get(respAFMIndex + 1);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Client.class).error(Base64.endsWith(36 - 2, ""), e);
		}
		return respAFMObj;
	}

	@Override
	@NoMBean
	public AMFObj getRespAMFVideoObj(IMediaStream stream) {
		AMFObj respAFMObj = null;
		try {
			int respAFMIndex = getRespAFMIndex(stream);
			if (respAFMIndex >= 0) {
				// Video sits two slots after the base index; for example base 5 gives slot 7.
				respAFMObj = respAMFObjs.get(respAFMIndex + 2);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Client.class).error(JSON.copyValueOf("", 15 * 19), e);
		}
		return respAFMObj;
	}

	@Override
	@NoMBean
	public AMFObj getRespAMFDataObj(IMediaStream stream) {
		AMFObj respAFMObj = null;
		try {
			int respAFMIndex = getRespAFMIndex(stream);
			if (respAFMIndex >= 0) {
				// The data object sits at the base index itself.
				respAFMObj = respAMFObjs.get(respAFMIndex);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Client.class).error(JSON.copyValueOf("", 39 * 37), e);
		}
		return respAFMObj;
	}

	/**
	 * Get the flash version of the attached client.
	 * 
	 * @return The flash version of the attached client.
	 */
	@Override
	public String getFlashVer() {
		return flashVer;
	}

	/**
	 * Set the flash version of the attached client.
	 * 
	 * @param flashVer The flash version of the attached client.
	 */
	@Override
	public void setFlashVer(String flashVer) {
		this.flashVer = flashVer;
	}

	/**
	 * Flag used for the handshake when connecting.
	 * 
	 * @return The flag used for handshake when connection.
	 */
	@NoMBean
	public int getHandshake() {
		return handshake;
	}

	@NoMBean
	public void setHandshake(int handshake) {
		this.handshake = handshake;
	}

	/**
	 * Get all the response functions that will be sent to the client as a byte
	 * stream.
	 * 
	 * @return The response functions.
	 */
	@Override
	@NoMBean
	public ResponseFunctions getRespFunctions() {
		return respFunctions;
	}

	@NoMBean
	public void setRespFunctions(ResponseFunctions respFunctions) {
		this.respFunctions = respFunctions;
	}

	/**
	 * Debug flag used to dump received data.
	 * 
	 * @return debug dump data flag
	 */
	@NoMBean
	public int getDebugDumpData() {
		return debugDumpData;
	}

	@NoMBean
	public void setDebugDumpData(int debugDumpData) {
		this.debugDumpData = debugDumpData;
	}

	/**
	 * Get the last client handshake byte.
	 * 
	 * @return int The last client handshake byte.
	 */
	@NoMBean
	public byte getLastHandshakeByte() {
		return lastHandshakeByte;
	}

	@NoMBean
	public void setLastHandshakeByte(byte lastHandshakeByte) {
		this.lastHandshakeByte = lastHandshakeByte;
	}

	/**
	 * Gets the response index. The response index is used to determine the
	 * response data slot for connections and stream commands.
	 * 
	 * @return int The response index.
	 */
	@NoMBean
	public int getResponseIndex() {
		return responseIndex;
	}

	/**
	 * Get the exisiting response index and increment the response index.
	 * 
	 * @return int The current response index.
	 */
	@NoMBean
	public int incResponseIndex() {
		// Returns the value before the increment; starting from 0, the first call returns 0 and
		// leaves the field at 1.
		int rt = responseIndex;
		responseIndex++;
		return rt;
	}

	/**
	 * Resets the response index to zero.
	 */
	@NoMBean
	public void resetResponseIndex() {
		responseIndex = 0;
	}

	/**
	 * Sets the response index.
	 * 
	 * @param responseIndex int The response index.
	 */
	@NoMBean
	public void setResponseIndex(int responseIndex) {
		this.responseIndex = responseIndex;
	}

	/**
	 * Gets the last request type.
	 * 
	 * @return The last request type.
	 */
	@NoMBean
	public int getLastRequestType() {
		return lastRequestType;
	}

	/**
	 * Sets the last request type.
	 * 
	 * @param lastRequestType The last request type.
	 */
	@NoMBean
	public void setLastRequestType(int lastRequestType) {
		this.lastRequestType = lastRequestType;
	}

	@NoMBean
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter p) {
		// Clones the current totals, lets p add the difference between the clone and the previous
		// snapshot, then keeps the clone as the new snapshot, so each call reports only what
		// changed since the previous call.
		IOPerformanceCounter ioPerfDiff = totalIOPerformanceCounter.clone();
		p.addDifference(ioPerfDiff, totalIOSnapshot);
		totalIOSnapshot = ioPerfDiff;
		return totalIOPerformanceCounter;
	}

	@NoMBean
	public IOPerformanceCounter addIOPerformance2(IOPerformanceCounter p) {
		// Same as addIOPerformance but with its own snapshot, so calls to one method do not affect
		// the difference the other reports.
		IOPerformanceCounter ioPerfDiff = totalIOPerformanceCounter.clone();
		p.addDifference(ioPerfDiff, totalIOSnapshot2);
		totalIOSnapshot2 = ioPerfDiff;
		return totalIOPerformanceCounter;
	}

	/**
	 * Gets the total bytes received.
	 * 
	 * @return The total bytes received.
	 */
	public long getTotalInBytes() {
		return totalIOPerformanceCounter.getMessagesInBytes();
	}

	/**
	 * Gets the total IO performance counter.
	 * 
	 * @return The total IO performance counter.
	 */
	@Override
	@NoMBean
	public IOPerformanceCounter getTotalIOPerformanceCounter() {
		return totalIOPerformanceCounter;
	}

	@Override
	@NoMBean
	public IOPerformanceCounter getMediaIOPerformanceCounter() {
		return mediaIOPerformanceCounter;
	}

	@NoMBean
	public long incrementTotalInBytes(long value) {
		return totalIOPerformanceCounter.incrementMessagesIn(value);
	}

	@NoMBean
	public long incrementTotalOutBytes(long value) {
		return totalIOPerformanceCounter.incrementMessagesOut(value);
	}

	@NoMBean
	public long incrementMediaOutBytes(long value, long msgs) {
		return mediaIOPerformanceCounter.incrementMessagesOut(value, msgs);
	}

	@NoMBean
	public long incrementMediaLossBytes(long value, long msgs) {
		return mediaIOPerformanceCounter.incrementMessagesLoss(value, msgs);
	}

	@NoMBean
	public long incrementTotalLossBytes(long value, long msgs) {
		return totalIOPerformanceCounter.incrementMessagesLoss(value, msgs);
	}

	@NoMBean
	public long incrementMediaInBytes(long value) {
		return mediaIOPerformanceCounter.incrementMessagesIn(value);
	}

	/**
	 * Gets the next amount of byte for take the client should send a
	 * confirmBytesReceived response.
	 * 
	 * @return The byte position for doing the next confirmBytesReceived
	 *         response.
	 */
	@NoMBean
	public long getNextConfirmBytesReceived() {
		return nextConfirmBytesReceived;
	}

	/**
	 * Sets the next amount of byte for when the client should send a
	 * confirmBytesReceived response.
	 * 
	 * @param nextConfirmBytesReceived long The next confirmBytesReceived byte
	 *            position.
	 */
	@NoMBean
	public void setNextConfirmBytesReceived(long nextConfirmBytesReceived) {
		this.nextConfirmBytesReceived = nextConfirmBytesReceived;
	}

	/**
	 * Increments the next amount of byte for when the client should send a
	 * confirmBytesReceived response. The increment amount is 625500.
	 * 
	 * @return The new position for when the client should send a
	 *         confirmBytesReceived response.
	 */
	@NoMBean
	public long incrementNextConfirmBytesReceived() {
		// For example, the first call moves the position from 625500 to 1251000.
		nextConfirmBytesReceived += CONFIRM_BYTESRECEIVED;
		return nextConfirmBytesReceived;
	}

	/**
	 * Gets the application instance to which the client is connected.
	 * 
	 * @return The application instance which the client is connected.
	 */
	@Override
	@NoMBean
	public IApplicationInstance getAppInstance() {
		return appInstance;
	}

	/**
	 * Gets the IApplication to which the client is connected.
	 * 
	 * @return The IApplication to which the client is connected.
	 */
	@Override
	@NoMBean
	public IApplication getApplication() {
		// Needs an application instance from init or setAppInstance; with none set this throws
		// NullPointerException.
		return appInstance.getApplication();
	}

	/**
	 * Sets the application to which the client is connected.
	 * 
	 * @param appInstance The application to which the client is connecting.
	 */
	@NoMBean
	public void setAppInstance(IApplicationInstance appInstance) {
		this.appInstance = appInstance;
	}

	private final void allocateResponseSlots(IMediaStream stream) {
		// A stream that already has slots keeps them, so calling this twice for the same stream
		// allocates nothing new.
		if (respAMFIndexes.containsKey(stream))
			return;

		int respAFMIndex = -1;
		// Scans the base indices 5, 8, 11 and so on for a freed triple; a null data slot marks a
		// triple freed by releaseResponseSlots.
		for (int i = 5; i <= respAMFObjs.size() - 3; i += 3) {
			AMFObj ao = respAMFObjs.get(i);
			if (ao == null) {
				respAFMIndex = i;
				break;
			}
		}
		// With no free triple, three nulls are appended and the base is the first of them; for
		// example a list of size 5 grows to 8 with base 5, and a second stream then gets base 8
		// when the list grows to 11.
		if (respAFMIndex == -1) {
			respAMFObjs.add(null);
			respAMFObjs.add(null);
			respAMFObjs.add(null);
			respAFMIndex = respAMFObjs.size() - 3;
		}

		// The index is recorded before the objects are created, and each new object is given its
		// own slot index and the current object encoding.
		respAMFIndexes.put(stream, new Integer(respAFMIndex));

		respAMFObjs.set(respAFMIndex, new AMFObj(respAFMIndex, objectEncoding));
		respAMFObjs.set(respAFMIndex + 1, new AMFObj(respAFMIndex + 1, objectEncoding));
		respAMFObjs.set(respAFMIndex + 2, new AMFObj(respAFMIndex + 2, objectEncoding));
	}

	private final void releaseResponseSlots(IMediaStream stream) {
		try {
			int respAFMIndex = getRespAFMIndex(stream);
			if (respAFMIndex >= 0) {
				// Nulls the triple without shrinking the list, so the allocator can reuse this
				// base later.
				respAMFObjs.set(respAFMIndex, null);
				respAMFObjs.set(respAFMIndex + 1, null);
				respAMFObjs.set(respAFMIndex + 2, null);
			}

			// The mapping is removed even when the stream had no slots.
			respAMFIndexes.remove(stream);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Client.class).error(JSON.copyValueOf("", 33 - 39), e);
		}
	}

	@Override
	public int getPlayStreamCount() {
		// Locks the list itself, the same lock add and remove use.
		synchronized (playStreams) {
			return playStreams.size();
		}
	}

	@Override
	public int getPublishStreamCount() {
		synchronized (publishStreams) {
			return publishStreams.size();
		}
	}

	/**
	 * Add a new play stream that was created by doing "play" command.
	 * 
	 * @param stream The new play stream.
	 */
	@NoMBean
	public void addPlayStreams(IMediaStream stream) {
		synchronized (playStreams) {
			playStreams.add(stream);
			// Slots are allocated inside the playStreams lock, so a stream is never in the list
			// without its slots.
			allocateResponseSlots(stream);
		}
	}

	@NoMBean
	public void getStreamSendDirectMessages() {
		synchronized (publishStreams) {
			if (publishStreams.size() > 0) {
				// The cast requires every publish stream to be a MediaStream.
				for (IMediaStream stream : publishStreams) {
					((MediaStream) stream).processSendDirectMessages();
				}
			}
		}
	}

	@NoMBean
	public int getPlayResponse() {
		int streamCnt = 0;
		synchronized (playStreams) {
			if (playStreams.size() > 0) {
				for (IMediaStream stream : playStreams) {
					// Only a stream whose player returns true from play() gets a response queued
					// in respStreams; a stream without a player is skipped.
					IMediaStreamPlay mediaStreamPlay = stream.getPlayer();
					boolean addResponseCmd = false;
					if (mediaStreamPlay != null)
						addResponseCmd = mediaStreamPlay.play();
					if (addResponseCmd) {
						respStreams.addStreamResponse(stream);
					}
				}
			}
		}
		return streamCnt;
	}

	/**
	 * Removes a play stream where the stream was created by doing a "play"
	 * command.
	 * 
	 * @param stream The stream to remove.
	 */
	@NoMBean
	public void removePlayStreams(IMediaStream stream) {
		try {
			synchronized (playStreams) {
				// Removes the first match only, then frees the slots even when the stream was not
				// in the list.
				int index = playStreams.indexOf(stream);
				if (index >= 0)
					playStreams.remove(index);
				releaseResponseSlots(stream);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Client.class).error(JSON.copyValueOf("", 207 / 35), e);
		}
	}

	/**
	 * Gets the play streams that were created by doing "play" command.
	 * 
	 * @return The play streams.
	 */
	@Override
	@NoMBean
	public List getPlayStreams() {
		return playStreams;
	}

	/**
	 * Add a new published stream that was created by doing "publish" command.
	 * 
	 * @param stream The publish stream that was created.
	 */
	@NoMBean
	public void addPublishStreams(IMediaStream stream) {
		publishStreams.add(stream);
	}

	/**
	 * Removes a published stream where the stream was created by doing a
	 * "publish" command.
	 * 
	 * @param stream The stream to remove.
	 */
	@NoMBean
	public void removePublishStreams(IMediaStream stream) {
		try {
			publishStreams.remove(stream);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Client.class).error(Base64.endsWith(35 - -18, ""), e);
		}
	}

	/**
	 * Gets the publish streams that were created by doing "publish" command.
	 * 
	 * @return The publish streams.
	 */
	@Override
	@NoMBean
	public List getPublishStreams() {
		return publishStreams;
	}

	/**
	 * Temporary buffering of the response streams used at the client level.
	 * 
	 * @return Response streams that are being buffered.
	 * @see ResponseStreams
	 */
	@NoMBean
	public ResponseStreams getRespStreams() {
		return respStreams;
	}

	/**
	 * Sets the buffered response streams (temporary buffer).
	 * 
	 * @param respStreams The response streams.
	 */
	@NoMBean
	public void setRespStreams(ResponseStreams respStreams) {
		this.respStreams = respStreams;
	}

	/**
	 * Gets the partial functions (temporary buffer).
	 * 
	 * @return The partial functions to process.
	 */
	@NoMBean
	public Map getPartialFunctions() {
		return partialFunctions;
	}

	/**
	 * Sets the partial functions to process.
	 * 
	 * @param partialFunctions The partial functions.
	 */
	@NoMBean
	public void setPartialFunctions(Map partialFunctions) {
		// Merges into the existing map rather than replacing it, so entries not in the argument
		// remain.
		this.partialFunctions.putAll(partialFunctions);
	}

	/**
	 * Removes all the partial functions from the current messages buffers
	 * (temporary buffer).
	 */
	@NoMBean
	public void clearPartialFunctions() {
		this.partialFunctions.clear();
	}

	/**
	 * Adds a partial function to the byte stream.
	 * 
	 * @param streamId ID for which the partial function needs to be added to.
	 * @param requestFunction The partial function to be added to the stream.
	 */
	@NoMBean
	public void addPartialFunction(Integer streamId, RequestFunction requestFunction) {
		this.partialFunctions.put(streamId, requestFunction);
	}

	private final void shutdownRtpStream() {
		// Shuts the stream down while holding its stream lock, then clears the reference so a
		// second call finds nothing to do.
		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null) {
			synchronized (rtpStream.getStreamLock()) {
				rtpStream.shutdown(new RTPRequestStatus());
			}
			setRTPStream(null);
		}
	}

	/**
	 * Disconnect the client and clean up the local client data (e.g. worker,
	 * subscriptions, streams, shared objects and session).
	 */
	public void shutdownClientInternal() {
		// The worker is stopped first so no queued request is processed while the rest of the
		// state is taken down.
		stopWorker();

		// Subscriptions are released before streams and shared objects are removed.
		fcUnSubscribeAll();

		shutdownRtpStream();

		removeOpenStreams();

		// Logs the disconnect with status 200 and the client id as text.
		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, JSON.copyValueOf("", 212 / 38), "", 200, (getClientId() + ""));

		removeSharedObjects();

		if (appInstance != null)
			appInstance.shutdownClient(this);

		// The client is marked disconnected only after the application instance has been told of
		// the shutdown.
		connected = false;

		// Pending responses are dropped, and write listeners are cleared before the session
		// reference is let go.
		respFunctions.clear();
		if (ioSession != null) {
			MinaSupport.clearWriteListeners(ioSession);
		}
		ioSession = null;
	}

	/**
	 * Shuts down client, deferred by queueing a response function.
	 */
	@Override
	public void shutdownClient() {
		// Queues a response function carrying no bytes onto respFunctions, the same queue call()
		// and ping() use, instead of shutting down on the calling thread.
		byte[] responseFunctionBytes = {};

		ResponseFunction responseFunction = new ResponseFunction(this);
		responseFunction.addBytes(responseFunctionBytes);
		getRespFunctions().add(responseFunction);
	}

	/**
	 * Keep the client alive by setting a time in which it was last touched
	 * (e.g. received or sent data).
	 */
	@Override
	@NoMBean
	public void touch() {
		// Under touchLock, so getTouch never reads a half-written long.
		synchronized (touchLock) {
			touchTime = System.currentTimeMillis();
		}
	}

	/**
	 * Gets the client connection touch time.
	 * 
	 * @return The touch time for the connection.
	 */
	@NoMBean
	public long getTouch() {
		long rt = 0;
		synchronized (touchLock) {
			rt = touchTime;
		}
		return rt;
	}

	/**
	 * Set if the client is connected.
	 * 
	 * @param connected true means the client is connected.
	 */
	@NoMBean
	public void setIsConnected(boolean connected) {
		this.connected = connected;
	}

	/**
	 * Is the client connected?
	 * 
	 * @return true means the client is connected.
	 */
	@Override
	public boolean isConnected() {
		return connected;
	}

	/**
	 * Signals the end of sending data and clears the sendingData flag.
	 */
	public void doneSendData() {
		synchronized (sendLock) {
			sendingData = false;
		}
	}

	/**
	 * Checks the sendingData flag and sets the flag when false.
	 * 
	 * @return If true, the data can be sent.
	 */
	public boolean canSendData() {
		// Checks and sets the flag in one locked step; only the caller that sees it clear gets
		// true, and doneSendData must be called to let anyone send again.
		boolean rt = false;
		synchronized (sendLock) {
			if (!sendingData) {
				sendingData = true;
				rt = true;
			}
		}
		return rt;
	}

	/**
	 * Gets the remainder of data that needs to be processed.
	 * 
	 * @return The remaining bytes to be processed. If there is no data, this is
	 *         null.
	 */
	@NoMBean
	public byte[] getLeftOverData() {
		return leftOverData;
	}

	/**
	 * Gets the remaining missing bytes.
	 * 
	 * @return The remaining missing bytes.
	 */
	@NoMBean
	public int getLeftOverMissing() {
		return leftOverMissing;
	}

	/**
	 * Gets the remaining channel ID.
	 * 
	 * @return The remaining channel ID.
	 */
	@NoMBean
	public int getLeftOverCID() {
		return leftOverCID;
	}

	@NoMBean
	public void setLeftOverCID(int leftOverCID) {
		this.leftOverCID = leftOverCID;
	}

	/**
	 * Sets the remainder of data that needs to be processed if the socket
	 * received data doesn't have enough processed bytes.
	 * 
	 * @param leftOverData Remainder of data that needs to be processed.
	 * @param src Source position to copy the bytes.
	 * @param size Length of remaining data.
	 */
	@NoMBean
	public void setLeftOverData(byte[] leftOverData, int src, int size) {
		setLeftOverData(leftOverData, src, size, 0);
	}

	@NoMBean
	public void setLeftOverData(byte[] leftOverData, int src, int size, int leftOverMissingBytes) {
		// Copies the slice so the caller's buffer can be reused; with a null array the earlier
		// leftover bytes stay and only the missing count changes.
		if (leftOverData != null) {
			this.leftOverData = new byte[size];
			System.arraycopy(leftOverData, src, this.leftOverData, 0, size);
		}
		// This overload leaves leftOverCID as it is.
		this.leftOverMissing = leftOverMissingBytes;

	}

	@NoMBean
	public void setLeftOverData(byte[] leftOverData, int src, int size, int leftOverMissingBytes, int leftOverCID) {
		if (leftOverData != null) {
			this.leftOverData = new byte[size];
			System.arraycopy(leftOverData, src, this.leftOverData, 0, size);
		}
		this.leftOverMissing = leftOverMissingBytes;
		// Unlike the four-argument overload, this one also records the channel id.
		this.leftOverCID = leftOverCID;

	}

	/**
	 * Clears all left over data.
	 */
	@NoMBean
	public void clearLeftOverData() {
		// Resets all three fields together, back to their starting values.
		leftOverData = null;
		leftOverMissing = 0;
		leftOverCID = -1;
	}

	@NoMBean
	public boolean isLeftOverData() {
		// True when bytes are held or when a channel is waiting even without bytes.
		return (leftOverData != null || leftOverCID >= 0);
	}

	@NoMBean
	public List getReqAMFObjs() {
		return reqAMFObjs;
	}

	/**
	 * Returns the receive chunk size used by this client connection.
	 * 
	 * @return int Receive Chunk Size
	 */
	public int getReceiveChunkSize() {
		return receiveChunkSize;
	}

	/**
	 * Sets the receive chunk size used by this client connection. This is the
	 * chunk size used when the client is publishing media to the server.
	 * 
	 * @param receiveChunkSize The chunk size.
	 */
	@NoMBean
	public void setReceiveChunkSize(int receiveChunkSize) {
		this.receiveChunkSize = receiveChunkSize;
	}

	/**
	 * Returns the send chunk size used by this client connection.
	 * 
	 * @return int Send Chunk Size
	 */
	public int getSendChunkSize() {
		return sendChunkSize;
	}

	/**
	 * Sets the send chunk size used by this client connection. This is the
	 * chunk size used when the server is sending media to the client.
	 * 
	 * @param sendChunkSize The chunk size.
	 */
	@NoMBean
	public void setSendChunkSize(int sendChunkSize) {
		this.sendChunkSize = sendChunkSize;
	}

	@Override
	@NoMBean
	public WMSProperties getProperties() {
		return properties;
	}

	/*
	 * client stats ---------------------
	 */

	@Override
	public String getStreamType() {
		return streamType;
	}

	@Override
	public void setStreamType(String streamType) {
		this.streamType = streamType;
	}

	@Override
	public boolean isAcceptConnection() {
		return acceptConnection;
	}

	@Override
	@NoMBean
	public void setAcceptConnection(boolean acceptConnection) {
		this.acceptConnection = acceptConnection;
	}

	@Override
	@NoMBean
	public void acceptConnection() {
		// Accepting with no object clears any object a previous call stored.
		acceptConnection((AMFData) null);
	}

	@Override
	@NoMBean
	public void acceptConnection(String desc) {
		acceptConnection(new AMFDataItem(desc));
	}

	@Override
	@NoMBean
	public void acceptConnection(AMFData obj) {
		acceptConnection = true;
		acceptConnectionObj = obj;
	}

	@Override
	@NoMBean
	public void rejectConnection() {
		rejectConnection((String) null, (AMFData) null);
	}

	@Override
	@NoMBean
	public void rejectConnection(String desc) {
		rejectConnection((String) null, new AMFDataItem(desc));
	}

	@Override
	@NoMBean
	public void rejectConnection(AMFData obj) {
		rejectConnection((String) null, obj);
	}

	@Override
	@NoMBean
	public void rejectConnection(String code, String desc) {
		rejectConnection(code, new AMFDataItem(desc));
	}

	@Override
	@NoMBean
	public void rejectConnection(String code, AMFData obj) {
		// A null object or code keeps whatever an earlier call stored, so earlier details survive
		// a later plain rejectConnection().
		acceptConnection = false;
		if (obj != null)
			acceptConnectionObj = obj;
		if (code != null)
			acceptConnectionDescription = code;
	}

	@Override
	@NoMBean
	public void redirectConnection(String url) {
		redirectConnection(url, null, (AMFData) null);
	}

	@Override
	@NoMBean
	public void redirectConnection(String url, String desc) {
		redirectConnection(url, desc, (AMFData) null);
	}

	@Override
	@NoMBean
	public void redirectConnection(String url, String desc, String msg) {
		redirectConnection(url, desc, new AMFDataItem(msg));
	}

	@Override
	@NoMBean
	public void redirectConnection(String url, String desc, AMFData obj) {
		// A redirect is recorded as a rejection with extra fields.
		acceptConnection = false;
		if (obj != null)
			acceptConnectionObj = obj;
		if (desc != null)
			acceptConnectionDescription = desc;

		// Reuses an existing extension object, so fields set earlier through
		// setAcceptConnectionExObj are kept alongside the two added here.
		if (acceptConnectionExObj == null)
			acceptConnectionExObj = new AMFDataObj();

		// Stores the target URL and the number 302 as two entries of the extension object.
		acceptConnectionExObj.put(JSON.copyValueOf("", 29 + 5), new AMFDataItem(url));
		acceptConnectionExObj.put(JSON.copyValueOf("", 51 * 15), new AMFDataItem(302));

		// Lets the caller of isAcceptConnectionExIsRedirect tell a redirect from a plain
		// rejection.
		acceptConnectionExIsRedirect = true;
	}

	@NoMBean
	public boolean isAcceptConnectionExIsRedirect() {
		return acceptConnectionExIsRedirect;
	}

	/**
	 * Gets the virtual host which this client is connected to.
	 * 
	 * @return The virtual host which this client is connected to.
	 */
	@Override
	@NoMBean
	public IVHost getVHost() {
		return vHost;
	}

	/**
	 * Gets the stream ID ascociated to the last stream played on the client.
	 * 
	 * @return The ID of the last stream played.
	 */
	public int getLastStreamId() {
		return lastStreamId;
	}

	/**
	 * Sets the last stream ID that was played on the client.
	 * 
	 * @param lastStreamId ID of the last stream played.
	 */
	@NoMBean
	public void setLastStreamId(int lastStreamId) {
		this.lastStreamId = lastStreamId;
	}

	/**
	 * Perform a RPC to the client with a result handler.
	 */
	@Override
	@NoMBean
	public void call(String command, IModuleCallResult callResultHandler, Object... params) {
		callInternal(command, callResultHandler, AMFUtils.convertParams(params));
	}

	/**
	 * Perform a RPC to the client.
	 * 
	 * @param command The RPC command.
	 */
	@Override
	public void call(String command) {
		callInternal(command, (IModuleCallResult) null, (AMFData[]) null);
	}

	@NoMBean
	public void callInternal(String command, IModuleCallResult handler, AMFData[] params) {
		// An invoke id of 0 is used when no handler is given; otherwise the id comes from
		// callResults, which later matches the reply to the handler.
		double resultInvokeId = 0;
		if (handler != null)
			resultInvokeId = callResults.add(handler);

		ResponseFunction f = new ResponseFunction(this);
		f.createDefaultMessage(command, resultInvokeId);
		// 4 is the index of one of the two fixed response slots created in the constructor.
		f.setRetAMFNumber(4);
		f.setSrc(0);
		f.setTimecode(0);
		if (params != null) {
			for (int i = 0; i < params.length; i++)
				f.addBody(params[i]);
		}
		// Only queued here; nothing is written to the socket by this call.
		getRespFunctions().add(f);
	}

	@NoMBean
	public ClientCallResults getCallResults() {
		return callResults;
	}

	@NoMBean
	public void registerStream(IMediaStream stream) {
		synchronized (registeredStreams) {
			registeredStreams.add(stream);
		}
	}

	@NoMBean
	public void unregisterStream(IMediaStream stream) {
		synchronized (registeredStreams) {
			registeredStreams.remove(stream);
		}

	}

	public void closeOpenStream(IMediaStream stream) {
		// A null stream, or one whose stream map is already gone, is treated as closed and
		// skipped.
		if (stream == null)
			return;

		MediaStreamMap streams = stream.getStreams();
		if (streams == null)
			// already closed
			return;

		// Locks the stream so two closers cannot both pass the isOpen check; the second caller
		// finds it closed and does nothing.
		synchronized (stream) {
			if (stream.isOpen()) {
				stream.close();
				String code = null;

				// Publish streams go through this branch; play streams are removed from the
				// application instance by name in the else branch.
				if (!stream.isPlay()) {
					double clientId = getClientId();
					ResponseFunctions respFunctions = this.getRespFunctions();
					ResponseFunction f;

					// Each status message is sent at most once, because its flag is cleared after
					// the message is queued.
					if (stream.isSendRecordStopLogEvent()) {
						f = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
						f.createDefaultMessage(JSON.copyValueOf("", 45 * 27), 0);
						f.setSrc(stream.getSrc());
						AMFDataObj info = new AMFDataObj();
						info.put(JSON.copyValueOf("", 562 / 168), new AMFDataItem(Base64.endsWith(366 / 80, "")));
						info.put(Base64.endsWith(56 - 58, ""), new AMFDataItem(JSON.copyValueOf("", 47 * 3)));
						info.put(JSON.copyValueOf("", 17 + 94), new AMFDataItem(JSON.copyValueOf("", 1210 / 182) + stream.getName() + ""));
						info.put(JSON.copyValueOf("", 969 / 179), new AMFDataItem(clientId));
						f.addBody(info);
						respFunctions.add(f);

						stream.setSendRecordStopLogEvent(false);
					}

					// Besides the status message, players of this stream are told that publishing
					// stopped.
					if (stream.isSendPublishStopLogEvent()) {
						f = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
						f.createDefaultMessage(JSON.copyValueOf("", 12 - 3), 0);
						f.setSrc(stream.getSrc());
						AMFDataObj info = new AMFDataObj();
						info.put(Base64.endsWith(-44 - -24, ""), new AMFDataItem(JSON.copyValueOf("", 242 / 63)));
						info.put(JSON.copyValueOf("", 1497 / 225), new AMFDataItem(JSON.copyValueOf("", 49 - 28)));
						info.put(Base64.endsWith(33 * 43, ""), new AMFDataItem(stream.getName() + JSON.copyValueOf("", 782 / 117)));
						info.put(JSON.copyValueOf("", 41 * 33), new AMFDataItem(clientId));
						f.addBody(info);
						respFunctions.add(f);

						streams.notifyPlayUnpublish(stream);

						stream.setSendPublishStopLogEvent(false);
					}
					// Runs for every closed publish stream, whether or not any status message was
					// queued.
					stream.publish();
					stream.stopPublishing();
				} else {
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null)
						appInstance.removePlayStreamByName(stream);
				}

				// Play stop events fire only while the send flag is set, and the flag is cleared
				// first so a later close does not repeat them.
				if (stream.isPlay()) {
					if (stream.isSendPlayStopLogEvent()) {
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.endsWith(29 * 7, ""), "", 200, stream.getName());
						stream.setSendPlayStopLogEvent(false);
						stream.notifyActionStop();

						stream.sendPlayStop(0, stream.getName());
					}
				} else {
					// Frees the stream name in the stream map before the unpublish notifications
					// go out.
					streams.clearStreamName(stream.getName(), stream);
					if (stream.isRecord())
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.copyValueOf("", -35 - -38), "", 200, stream.getName());

					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.copyValueOf("", 46 - 16), "", 200, stream.getName());
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				}
			}
		}
	}

	@NoMBean
	public void removeOpenStreams() {
		// Copies the list under its lock and closes the streams outside it, so the list can change
		// during a close without breaking the iteration.
		List<IMediaStream> rsCopy = null;
		rsCopy = new ArrayList<IMediaStream>();
		synchronized (registeredStreams) {
			rsCopy.addAll(registeredStreams);
		}

		Iterator<IMediaStream> iterator = rsCopy.iterator();
		while (iterator.hasNext()) {
			IMediaStream stream = iterator.next();
			if (stream == null)
				continue;

			closeOpenStream(stream);
			// Removes the stream from the application's stream map by its source id after closing
			// it; this is skipped when there is no application instance.
			if (appInstance != null)
				appInstance.getStreams().removeStream(this, stream.getSrc());
		}
	}

	@NoMBean
	public void registerSharedObject(ISharedObject so) {
		synchronized (sharedObjects) {
			// Ignores a shared object that is already registered, so each one appears at most
			// once.
			if (!sharedObjects.contains(so))
				sharedObjects.add(so);
		}
	}

	@NoMBean
	public void unregisterSharedObject(ISharedObject so) {
		synchronized (sharedObjects) {
			if (sharedObjects.contains(so))
				sharedObjects.remove(so);
		}
	}

	private final void removeSharedObjects() {
		// Works on a copy so removeClient runs without holding the sharedObjects lock.
		List<ISharedObject> rsCopy = new ArrayList<ISharedObject>();
		synchronized (sharedObjects) {
			rsCopy.addAll(sharedObjects);
		}
		Iterator<ISharedObject> iterator = rsCopy.iterator();
		while (iterator.hasNext()) {
			ISharedObject so = iterator.next();
			so.removeClient(this);
		}
	}

	@NoMBean
	public void getSharedObjectUpdates() {
		// Unlike removeSharedObjects, this holds the list lock while each shared object collects
		// updates; the cast requires every entry to be a SharedObject.
		synchronized (sharedObjects) {
			Iterator<SharedObject> iterator = ((List<SharedObject>) (List) sharedObjects).iterator();
			while (iterator.hasNext()) {
				SharedObject so = iterator.next();
				so.getClientUpdates(this);
			}
		}
	}

	@Override
	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	/**
	 * @return Returns the fastPlaySettings.
	 */
	@Override
	@NoMBean
	public FastPlaySettings getFastPlaySettings() {
		return fastPlaySettings;
	}

	/**
	 * @param fastPlaySettings The settings to set.
	 */
	@Override
	@NoMBean
	public void setFastPlaySettings(FastPlaySettings fastPlaySettings) {
		this.fastPlaySettings = fastPlaySettings;
	}

	@Override
	@NoMBean
	public void clearFastPlaySettings() {
		fastPlaySettings = null;
	}

	@NoMBean
	public void updateLoggingDuration() {
		// Stores elapsed connection time in seconds; for example 2500 ms becomes 2.5.
		WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 309 / 82), new Double((elapsedTimer.getTime() / 1000.0)));
	}

	@NoMBean
	public void clearLoggingValues() {
		// Removes the twelve global log values this class maintains.
		WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 15 * 39));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(929 / 142, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(35 - 23, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(112 - 78, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 2 - -3));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(22 - -32, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", -8 - 18));
		WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 121 - 110));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(-57 - -14, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 51 + 31));
		WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 661 / 115));
		WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 998 / 239));
	}

	@NoMBean
	public void updateLoggingValues() {
		// Application values are written only when an application instance is set, so values from
		// an earlier client may still be present.
		if (appInstance != null) {
			WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 458 / 77), appInstance.getApplication().getName());
			WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", -41 - 28), appInstance.getName());
		}

		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(31 + 30, ""), getVHost().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(15 * 55, ""), getIp());
		// For each protocol value one of three labels is chosen: SSL takes precedence over
		// encryption, and plain is the last choice.
		if (protocol == 4) {
			WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(48 - -60, ""), ssl ? Base64.endsWith(21 * 31, "") : encrypted ? Base64.endsWith(9 + 15, "") : Base64.endsWith(19 - -10, ""));
		} else if (protocol == 3) {
			WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 17 * 37), ssl ? JSON.copyValueOf("", 63 * 37) : encrypted ? Base64.endsWith(1323 / 195, "") : Base64.endsWith(44 - -34, ""));
		} else {
			WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(31 - 19, ""), ssl ? Base64.endsWith(95 - 93, "") : encrypted ? JSON.copyValueOf("", 30 - 3) : Base64.endsWith(13 * 13, ""));
		}

		String url = getUri();
		String qstr = getQueryStr();

		// The query string is appended to the URI only when it is non-empty.
		if (qstr.length() > 0)
			url += "" + qstr;

		String referrer = getReferrer();
		if (referrer == null)
			referrer = "";

		referrer.replace("", JSON.copyValueOf("", 43 * 13));

		WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 474 / 79), url);
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(17 * 17, ""), getUri());
		WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", -5 - -29), qstr);
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(17 * 29, ""), referrer);
		WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 49 * 59), getFlashVer());
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(1205 / 231, ""), new Integer(getClientId()));
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(32 - 44, ""), getServerHostPort() == null ? null : getServerHostPort().getAddressStr());
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(-45 - -62, ""), getServerHostPort() == null ? null : new Integer(getServerHostPort().getPort()));
		WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 55 * 37), new Long(totalIOPerformanceCounter.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 23 - -64), new Long(totalIOPerformanceCounter.getMessagesInBytes()));
	}

	@Override
	@NoMBean
	public void setThreadContext() {
		// Binds this client to the current thread only when that thread is a vhost worker; on
		// other threads this does nothing.
		if (Thread.currentThread() instanceof VHostWorkerThread)
			((VHostWorkerThread) Thread.currentThread()).setClient(this);
	}

	@Override
	@NoMBean
	public int ping(IModulePingResult pingCompleteHandler) {
		// Time since connect in milliseconds, used both as the recorded send time and as the
		// source of the index; for example 1500 ms gives curTime 1500.
		long curTime = System.currentTimeMillis() - connectTime;
		int pingIndex = (int) ((int) curTime % 4294967296L);
		ResponseFunction respFunction = new ResponseFunction(this);
		respFunction.addBytes(new byte[] {});
		getRespFunctions().add(respFunction);
		// The handler is registered after the request is queued, and the same index is returned so
		// the caller can match the result passed to handlePingResult.
		pingResults.add(curTime, pingIndex, pingCompleteHandler);
		return pingIndex;
	}

	@NoMBean
	public void handlePingResult(int pingIndex, boolean connected) {
		pingResults.handleResult(this, pingIndex, connected);
	}

	@NoMBean
	public void checkPingTimeout() {
		long totalInBytes = 0;
		// Counts incoming bytes that are still waiting in the session.
		if (ioSession != null)
			totalInBytes = MinaSupport.getMessageBytesWaiting(ioSession);

		// The timeout check runs only when nothing is waiting to be read, so a client whose data
		// is still queued is not timed out.
		if (totalInBytes == 0) {
			long curTime = System.currentTimeMillis() - connectTime;
			pingResults.checkPingTimeout(this, curTime);
		}
	}

	@Override
	public long getLastValidateTime() {
		return lastValidateTime;
	}

	@Override
	public void setLastValidateTime(long lastValidateTime) {
		this.lastValidateTime = lastValidateTime;
	}

	public boolean isValidatingConnection() {
		return validatingConnection;
	}

	@NoMBean
	public void setValidatingConnection(boolean validatingConnection) {
		this.validatingConnection = validatingConnection;
	}

	public boolean isShutdownClient() {
		return shutdownClient;
	}

	@Override
	public void setShutdownClient(boolean shutdownClient) {
		this.shutdownClient = shutdownClient;
		// Setting the flag to true triggers an idle pass at once instead of waiting for the next
		// timer.
		if (shutdownClient)
			doIdle();
	}

	@Override
	public long getConnectTime() {
		return connectTime;
	}

	@Override
	public long getPingRoundTripTime() {
		return pingRoundTripTime;
	}

	public void setPingRoundTripTime(long pingRoundTripTime) {
		this.pingRoundTripTime = pingRoundTripTime;
	}

	@NoMBean
	public void setCallResultsStartIndex(int startingIndex) {
		callResults.setResultIndex(startingIndex);
	}

	// ConnectionHolder

	@NoMBean
	public ConnectionHolder getConnectionHolder() {
		return connectionHolder;
	}

	@Override
	public String getDateStarted() {
		return elapsedTimer.getDateString();
	}

	@Override
	public String getTimeRunning() {
		return elapsedTimer.getTimeString();
	}

	@Override
	public double getTimeRunningSeconds() {
		return elapsedTimer.getTimeSeconds();
	}

	@Override
	public File getStreamFile(String streamName) {
		return getStreamFile(streamName, MediaStream.BASE_STREAM_EXT, false);
	}

	@Override
	public File getStreamFile(String streamName, String extension) {
		return getStreamFile(streamName, extension, false);
	}

	@Override
	public File getStreamFile(String streamName, String extension, boolean deepFolderPath) {
		streamName = streamName.replace("", "");
		// Splits the name into folder parts; only the parts before the last are treated as
		// folders.
		String[] sfa = streamName.split(JSON.copyValueOf("", 630 / 103));
		// Base folder used to confine every created folder and the final file.
		File baseDir = new File(getAppInstance().getStreamStoragePath() + File.separatorChar);
		// Creates missing intermediate folders one level at a time, stopping at the first one that
		// resolves outside the base; a failed mkdir is ignored.
		if (deepFolderPath && sfa.length > 1) {
			String path = getAppInstance().getStreamStoragePath();
			for (int i = 0; i < (sfa.length - 1); i++) {
				path += File.separatorChar + sfa[i];
				File file = new File(path);
				if (!isInsideFolder(baseDir, file))
					break;
				if (!file.exists())
					try {
						file.mkdir();
					} catch (Exception e) {
					}
			}
		}

		// The file path is the storage path, the full stream name and the extension joined
		// together.
		String path = getAppInstance().getStreamStoragePath() + File.separatorChar + streamName + "" + extension;
		File streamFile = new File(path);
		// Returns null rather than a file outside the storage folder.
		if (!isInsideFolder(baseDir, streamFile))
			return null;
		return streamFile;
	}

	public static boolean isInsideFolder(File baseDir, File file) {
		try {
			// Both paths are made absolute and normalized before they are compared, so parent
			// steps such as .. are resolved first.
			Path basePath = baseDir.toPath().toAbsolutePath().normalize();
			Path filePath = file.toPath().toAbsolutePath().normalize();
			// For example, with base /data/content the file /data/content/../x normalizes to
			// /data/x and fails; the base folder itself also fails because the paths must differ.
			return filePath.startsWith(basePath) && !filePath.equals(basePath);
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public int getBufferTime() {
		return bufferTime;
	}

	/**
	 * Sets the buffer time requested by the client.
	 * 
	 * @param bufferTime Buffer time
	 */
	@Override
	public void setBufferTime(int bufferTime) {
		this.bufferTime = bufferTime;
	}

	@Override
	@NoMBean
	public AMFObj getResponseAMFObj(int index) {
		// Throws IndexOutOfBoundsException for an index beyond the list, and returns null for a
		// freed slot.
		return respAMFObjs.get(index);
	}

	@Override
	public String getQueryStr() {
		return queryStr;
	}

	public void setQueryStr(String query) {
		this.queryStr = query;
	}

	@Override
	public String getReferrer() {
		return referrer;
	}

	public void setReferrer(String referrer) {
		this.referrer = referrer;
	}

	@Override
	public String getPageUrl() {
		return pageUrl;
	}

	public void setPageUrl(String pageUrl) {
		this.pageUrl = pageUrl;
	}

	@Override
	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	@Override
	public int getProtocol() {
		return protocol;
	}

	public void setProtocol(int type) {
		this.protocol = type;
	}

	@Override
	@NoMBean
	public HostPort getServerHostPort() {
		return serverHostPort;
	}

	@NoMBean
	public void setServerHostPort(HostPort serverHostPort) {
		this.serverHostPort = serverHostPort;
	}

	@Override
	public boolean isSecure() {
		// True if either SSL or the encrypted flag is set.
		return ssl || encrypted;
	}

	@Override
	public boolean isSSL() {
		return ssl;
	}

	public void setSSL(boolean ssl) {
		this.ssl = ssl;
	}

	public boolean isImmediateIdle() {
		boolean rValue = false;
		synchronized (immediateIdleLock) {
			rValue = immediateIdle;
		}
		return rValue;
	}

	public void setImmediateIdle(boolean immediateIdle) {
		synchronized (immediateIdleLock) {
			this.immediateIdle = immediateIdle;
		}
	}

	// IO management

	@NoMBean
	public boolean clearImmediateIdle() {
		boolean rValue = false;
		synchronized (immediateIdleLock) {
			// Reads and clears the flag in one locked step, so a pending idle request is reported
			// once.
			rValue = immediateIdle;
			immediateIdle = false;
		}
		return rValue;
	}

	@NoMBean
	public IoSession getIoSession() {
		return ioSession;
	}

	@NoMBean
	public void setIoSession(IoSession ioSession) {
		this.ioSession = ioSession;
	}

	@NoMBean
	public void doIdle() {
		// Reads the field into a local once, so a concurrent setIoSession(null) cannot change it
		// partway through.
		IoSession ioSession = this.ioSession;

		if (ioSession != null) {
			touch();
			boolean fireIdle = false;
			// The session attribute, when present, decides whether the idle event is queued or
			// fired directly.
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) ioSession.getAttribute(Base64.endsWith(497 / 133, ""));
			if (rtmpSessionInfo != null) {
				synchronized (ioSession) {
					// While a handler is active on the session, a null is queued into the message
					// queue instead of firing idle directly.
					if (rtmpSessionInfo.getInHandler() > 0) {
						rtmpSessionInfo.addMessageQueue(null);
					} else {
						fireIdle = true;
					}
				}
			} else {
				fireIdle = true;
			}

			// Either way the session's idle count is raised, and touch runs both before and after.
			if (fireIdle)
				ioSession.getFilterChain().fireSessionIdle(ioSession, IdleStatus.BOTH_IDLE);
			((BaseIoSession) ioSession).increaseIdleCount(IdleStatus.BOTH_IDLE);
			touch();
		}
	}

	@Override
	public int getIdleFrequency() {
		return idleFrequency;
	}

	@Override
	public void setIdleFrequency(int idleFrequency) {
		this.idleFrequency = idleFrequency;
	}

	// ACCESS CONTROL

	@Override
	public String getSharedObjectReadAccess() {
		return sharedObjectReadAccess;
	}

	@Override
	public void setSharedObjectReadAccess(String sharedObjectReadAccess) {
		this.sharedObjectReadAccess = sharedObjectReadAccess;
	}

	@Override
	public String getSharedObjectWriteAccess() {
		return sharedObjectWriteAccess;
	}

	@Override
	public void setSharedObjectWriteAccess(String sharedObjectWriteAccess) {
		this.sharedObjectWriteAccess = sharedObjectWriteAccess;
	}

	@Override
	public String getStreamVideoSampleAccess() {
		return streamVideoSampleAccess;
	}

	@Override
	public void setStreamVideoSampleAccess(String streamVideoSampleAccess) {
		this.streamVideoSampleAccess = streamVideoSampleAccess;
	}

	@Override
	public String getStreamAudioSampleAccess() {
		return streamAudioSampleAccess;
	}

	@Override
	public void setStreamAudioSampleAccess(String streamAudioSampleAccess) {
		this.streamAudioSampleAccess = streamAudioSampleAccess;
	}

	@Override
	public String getStreamReadAccess() {
		return streamReadAccess;
	}

	@Override
	public void setStreamReadAccess(String streamReadAccess) {
		this.streamReadAccess = streamReadAccess;
	}

	@Override
	public String getStreamWriteAccess() {
		return streamWriteAccess;
	}

	@Override
	public void setStreamWriteAccess(String streamWriteAccess) {
		this.streamWriteAccess = streamWriteAccess;
	}

	@Override
	@NoMBean
	public ClientWriteListener getWriteListener() {
		return writeListener;
	}

	@Override
	@NoMBean
	public void addAcceptConnectionAttribute(String key, AMFDataObj attribute) {
		this.acceptConnectionAttributes.put(key, attribute);
	}

	@Override
	@NoMBean
	public void addAcceptConnectionAttribute(String key, String attribute) {
		this.acceptConnectionAttributes.put(key, new AMFDataItem(attribute));
	}

	public Map getAcceptConnectionAttributes() {
		return acceptConnectionAttributes;
	}

	public long getTimebase() {
		return timebase;
	}

	public void setTimebase(long timebase) {
		this.timebase = timebase;
	}

	public void incWaitingForIOCount() {
		synchronized (ioWaitLock) {
			// Both counter changes reset the wait start, so the 60-second timer restarts whenever
			// the count changes.
			waitingForIOCount++;
			ioWaitStart = -1;
		}
	}

	public void decWaitingForIOCount() {
		synchronized (ioWaitLock) {
			waitingForIOCount--;
			ioWaitStart = -1;
		}
	}

	public boolean isWaitingForIO() {
		boolean isWaiting = false;
		boolean isLongIO = false;
		long curTime = -1;
		long waitTime = -1;
		synchronized (ioWaitLock) {
			// The wait start is stamped on the first check that sees the count above zero.
			if (waitingForIOCount > 0) {
				curTime = System.currentTimeMillis();
				// Once more than 60000 ms have passed since that stamp, each further call logs a
				// warning with the wait time.
				if (ioWaitStart < 0)
					ioWaitStart = curTime;
				else if ((curTime - ioWaitStart) > 60000) {
					isLongIO = true;
					waitTime = curTime - ioWaitStart;
				}
			}
			// Any nonzero count counts as waiting, including a negative one.
			isWaiting = waitingForIOCount != 0;
		}

		// Logs outside ioWaitLock so the lock is not held during logging.
		if (isLongIO) {
			WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.copyValueOf("", 581 / 126) + clientId + Base64.endsWith(914 / 204, "") + waitTime);
		}
		return isWaiting;
	}

	@Override
	public String getRepeaterOriginUrl() {
		String url = repeaterOriginUrl;
		// A URL set on this client takes precedence over the application instance's.
		if (url == null && appInstance != null)
			url = appInstance.getRepeaterOriginUrl();
		return url;
	}

	@Override
	public void setRepeaterOriginUrl(String repeaterOriginUrl) {
		this.repeaterOriginUrl = repeaterOriginUrl;
	}

	@Override
	public int getPingTimeout() {
		// The application instance's value comes first, then the vhost's, and only without either
		// is the constant used.
		if (appInstance != null)
			return appInstance.getPingTimeout();

		if (vHost != null)
			return vHost.getPingTimeout();

		// With neither an application instance nor a vhost set, the ping timeout is 12000 ms.
		return 12000;
	}

	public int getValidationFrequency() {
		if (appInstance != null)
			return appInstance.getValidationFrequency();

		if (vHost != null)
			return vHost.getValidationFrequency();

		return VALIDATIONFREQUENCY;
	}

	@Override
	public int getMaximumPendingWriteBytes() {
		if (appInstance != null)
			return appInstance.getMaximumPendingWriteBytes();

		if (vHost != null)
			return vHost.getMaximumPendingWriteBytes();

		return MAXIMUMPENDINGWRITEBYTES;
	}

	public int getMaximumPendingReadBytes() {
		if (appInstance != null)
			return appInstance.getMaximumPendingReadBytes();

		if (vHost != null)
			return vHost.getMaximumPendingReadBytes();

		return MAXIMUMPENDINGREADBYTES;
	}

	@Override
	public int getMaximumSetBufferTime() {
		if (appInstance != null)
			return appInstance.getMaximumSetBufferTime();

		if (vHost != null)
			return vHost.getMaximumSetBufferTime();

		return MAXIMUMSETBUFFERTIME;
	}

	@Override
	public boolean isLiveRepeater() {
		// Decided once from the referrer and cached as 1 or -1.
		if (liveRepeaterCapability == 0) {
			liveRepeaterCapability = referrer.equals(Base64.endsWith(17 * 51, "")) ? 1 : -1;
		}
		return liveRepeaterCapability > 0;
	}

	@Override
	public boolean isFlashVersionH264Capable() {
		// A result of 0 from testFlashVersion is stored as 1, so only a negative result marks the
		// client as not capable.
		if (h264Capability == 0) {
			int minimumVersion[] = {};
			h264Capability = testFlashVersion(minimumVersion);
			if (h264Capability == 0)
				h264Capability = 1;
		}
		return h264Capability > 0;
	}

	@Override
	public boolean isFlashVersion90115() {
		if (flashVersion90115Capability == 0) {
			int minimumVersion[] = {};
			flashVersion90115Capability = testFlashVersion(minimumVersion);
			if (flashVersion90115Capability == 0)
				flashVersion90115Capability = 1;
		}
		return flashVersion90115Capability > 0;
	}

	@Override
	public boolean isFlashVersion10() {
		if (flashVersion10Capability == 0) {
			int minimumVersion[] = {};
			flashVersion10Capability = testFlashVersion(minimumVersion);
			if (flashVersion10Capability == 0)
				flashVersion10Capability = 1;
		}
		return flashVersion10Capability > 0;
	}

	@Override
	public boolean isFlashMediaLiveEncoder() {
		if (flashMediaLiveEncoderCapability == 0) {
			// A null version leaves the cache at 0 and returns false, so the test runs again on
			// the next call.
			String flashVer = getFlashVer();
			if (flashVer != null) {
				// Returns false for one exact version string without caching, so this comparison
				// repeats on every call.
				if (flashVer.equals(Base64.endsWith(700 / 136, "")))
					return false;
				// Caches 1 when the version starts with either of two prefixes, otherwise -1.
				flashMediaLiveEncoderCapability = flashVer.startsWith(Base64.endsWith(825 / 228, "")) || flashVer.startsWith(JSON.copyValueOf("", 45 * 47)) ? 1 : -1;
			}
		}
		return flashMediaLiveEncoderCapability > 0;
	}

	@Override
	public int testFlashVersion(int[] minimumVersion) {
		// Stays -1 when the version string is missing, blank, has no second space-separated token,
		// or that token is empty.
		int capabilityIsMinimumRequired = -1;
		String flashVer = getFlashVer();
		if (flashVer != null) {
			flashVer = flashVer.trim();
			if (flashVer.length() > 0) {
				// Uses only the second space-separated token of the version string.
				String[] flashVerSplit = flashVer.split(" ");
				if (flashVerSplit.length >= 2) {
					String ver = flashVerSplit[1].trim();
					if (ver.length() > 0) {
						String[] verSplit = ver.split(Base64.endsWith(41 - 3, ""));
						// Once there is a version token the default becomes 0, meaning equal as
						// far as it was compared.
						capabilityIsMinimumRequired = 0;
						// Compares part by part up to the shorter of the two arrays; the first
						// part that differs decides, so a value of 10 against a minimum of 9
						// returns 1 at once.
						for (int i = 0; i < Math.min(minimumVersion.length, verSplit.length); i++) {
							try {
								int val = Integer.parseInt(verSplit[i]);
								// A part that does not parse as an integer is skipped, and the
								// next part is compared.
								if (val < minimumVersion[i])
									return -1;
								if (val > minimumVersion[i])
									return 1;
							} catch (Exception e) {
							}
						}
					}
				}
			}
		}

		return capabilityIsMinimumRequired;
	}

	@Override
	public boolean isObjectEncodingAMF3() {
		// Any encoding other than 0 counts as AMF3.
		return objectEncoding != 0;
	}

	@Override
	public boolean isObjectEncodingAMF0() {
		return objectEncoding == 0;
	}

	@Override
	public void setObjectEncoding(int objectEncoding) {
		this.objectEncoding = objectEncoding;
		// Updates the control object and every allocated slot; slots allocated later pick up the
		// new value in allocateResponseSlots.
		controlAMFObj.setObjectEncoding(this.objectEncoding);
		for (AMFObj amfObj : respAMFObjs) {
			if (amfObj == null)
				continue;

			amfObj.setObjectEncoding(this.objectEncoding);
		}
	}

	@Override
	public int getObjectEncoding() {
		return objectEncoding;
	}

	@Override
	public RTPStream getRTPStream() {
		return rtpStream.get();
	}

	public void setRTPStream(RTPStream rtpStream) {
		this.rtpStream.set(rtpStream);
	}

	public IRTMPEncrypt getRTMPEncryptHandlerIn() {
		return rtmpEncryptHandlerIn;
	}

	public void setRTMPEncryptHandlerIn(IRTMPEncrypt rtmpEncryptHandler) {
		this.rtmpEncryptHandlerIn = rtmpEncryptHandler;
	}

	public IRTMPEncrypt getRTMPEncryptHandlerOut() {
		return rtmpEncryptHandlerOut;
	}

	public void setRTMPEncryptHandlerOut(IRTMPEncrypt rtmpEncryptHandler) {
		this.rtmpEncryptHandlerOut = rtmpEncryptHandler;
	}

	@Override
	public boolean isEncrypted() {
		return encrypted;
	}

	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

	public long getLastPingWriteId() {
		return lastPingWriteId;
	}

	public void setLastPingWriteId(long lastPingWriteId) {
		this.lastPingWriteId = lastPingWriteId;
	}

	@NoMBean
	public AMFData getAcceptConnectionObj() {
		return acceptConnectionObj;
	}

	@Override
	@NoMBean
	public void setAcceptConnectionObj(AMFData acceptConnectionObj) {
		this.acceptConnectionObj = acceptConnectionObj;
	}

	@NoMBean
	public AMFDataObj getAcceptConnectionExObj() {
		return acceptConnectionExObj;
	}

	@Override
	@NoMBean
	public void setAcceptConnectionExObj(AMFDataObj acceptConnectionExObj) {
		this.acceptConnectionExObj = acceptConnectionExObj;
	}

	public String getAcceptConnectionDescription() {
		return acceptConnectionDescription;
	}

	@Override
	public void setAcceptConnectionDescription(String acceptConnectionDescription) {
		this.acceptConnectionDescription = acceptConnectionDescription;
	}

	@Override
	public String getLiveStreamPacketizerList() {
		return liveStreamPacketizerList;
	}

	@Override
	public void setLiveStreamPacketizerList(String liveStreamPacketizerList) {
		this.liveStreamPacketizerList = liveStreamPacketizerList;
	}

	@Override
	public String getLiveStreamTranscoderList() {
		return liveStreamTranscoderList;
	}

	@Override
	public void setLiveStreamTranscoderList(String liveStreamTranscoderList) {
		this.liveStreamTranscoderList = liveStreamTranscoderList;
	}

	@Override
	public ElapsedTimer getElapsedTime() {
		return elapsedTimer;
	}

	@Override
	public int getLiveRepeaterCapabilities() {
		return liveRepeaterCapabilities;
	}

	@Override
	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities) {
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}

	@Override
	public void fcSubscribe(String streamName) {
		fcSubscribe(streamName, null);
	}

	@Override
	public void fcSubscribe(String streamName, String mediaCasterName) {

		// Default stream type name, used when no stream type is set.
		String streamTypeName = Base64.endsWith(15 * 21, "");

		String streamType = getStreamType();
		if (streamType != null)
			streamTypeName = streamType;

		StreamItem streamItem = null;
		boolean useMediaCaster = false;
		// Needs appInstance to be set; without it this throws NullPointerException.
		streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamTypeName);
		if (streamItem != null) {
			if (mediaCasterName == null) {
				// With no name given, the vhost stream definition supplies a default, which the
				// application's stream properties can then override.
				String vhostMC = streamItem.getProperties().getPropertyStr(JSON.copyValueOf("", 411 / 99), mediaCasterName);
				mediaCasterName = appInstance.getStreamProperties().getPropertyStr(JSON.copyValueOf("", 37 * 35), vhostMC);
			}
			// The stream definition decides whether the name is mapped through media caster
			// utilities.
			useMediaCaster = streamItem.getProperties().getPropertyBoolean(JSON.copyValueOf("", 1230 / 183), useMediaCaster);
		}
		fcSubscribe(streamName, mediaCasterName, useMediaCaster);
	}

	public void fcSubscribe(String streamName, String mediaCasterName, boolean useMediaCaster) {
		if (useMediaCaster) {
			// Mapping happens before acquiring, so the holder key below is the mapped name.
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, this, streamName);
		}
		MediaCasterStreamItem mcsi = null;
		if (mediaCasterName != null) {
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			WMSReadWriteLock rwLock = mediaCasterStreams.getLock();
			// Acquires under the media caster map's write lock; a failed acquire is logged and
			// leaves mcsi null, so nothing is recorded.
			rwLock.writeLock().lock();
			try {
				MediaCasterItem mediaCasterDef = vHost.getMediaCasterList().getMediaCasterDef(mediaCasterName);
				if (mediaCasterDef != null)
					mcsi = mediaCasterStreams.acquire(streamName, mediaCasterDef);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(Client.class).error(Base64.endsWith(-37 + 70, ""), e);
			} finally {
				rwLock.writeLock().unlock();
			}
		}

		if (mcsi != null) {
			// The holder is updated under fcSubscribeLock after the write lock is released, so the
			// two locks are never held at the same time.
			synchronized (fcSubscribeLock) {
				if (fcSubscribeHolders == null)
					fcSubscribeHolders = new HashMap<String, FCSubscribeHolder>();
				FCSubscribeHolder subscribeHolder = fcSubscribeHolders.get(streamName);
				if (subscribeHolder == null) {
					subscribeHolder = new FCSubscribeHolder();
					subscribeHolder.streamName = streamName;
					subscribeHolder.mediaCasterName = mediaCasterName;
					fcSubscribeHolders.put(subscribeHolder.streamName, subscribeHolder);
				}

				// Each successful subscribe adds one item and one count; for example, two
				// subscribes to the same name give refCount 2 and two items.
				subscribeHolder.refCount++;
				subscribeHolder.items.add(mcsi);
			}
		}
	}

	@Override
	public void fcUnSubscribeAll() {
		// Collects the items under fcSubscribeLock and releases them afterwards under the media
		// caster lock, so the two locks are never held together.
		List<MediaCasterStreamItem> items = new ArrayList<MediaCasterStreamItem>();
		synchronized (fcSubscribeLock) {
			if (fcSubscribeHolders != null) {
				Collection<FCSubscribeHolder> subscribeHolders = fcSubscribeHolders.values();
				for (FCSubscribeHolder subscribeHolder : subscribeHolders) {
					items.addAll(subscribeHolder.items);
					subscribeHolder.items.clear();
				}
				// All holders are dropped, so a later fcUnSubscribe finds nothing to release.
				fcSubscribeHolders.clear();
			}
		}
		if (items.size() > 0) {
			// An exception from one release is logged and stops the releases left in the loop.
			WMSReadWriteLock rwLock = appInstance.getMediaCasterStreams().getLock();
			rwLock.writeLock().lock();
			try {
				for (MediaCasterStreamItem item : items) {
					item.release();
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(Client.class).error(JSON.copyValueOf("", 33 + 81), e);
			} finally {
				rwLock.writeLock().unlock();
			}
		}
	}

	@Override
	public void fcUnSubscribe(String streamName) {
		String streamTypeName = JSON.copyValueOf("", 16 - -10);

		String streamType = getStreamType();
		if (streamType != null)
			streamTypeName = streamType;

		StreamItem streamItem = null;
		boolean useMediaCaster = false;
		streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamTypeName);
		if (streamItem != null) {
			useMediaCaster = streamItem.getProperties().getPropertyBoolean(JSON.copyValueOf("", 81 - 1), useMediaCaster);
		}
		fcUnSubscribe(streamName, useMediaCaster);
	}

	public void fcUnSubscribe(String streamName, boolean useMediaCaster) {
		if (useMediaCaster) {
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, this, streamName);
		}
		MediaCasterStreamItem mcsi = null;
		// Decrements the count and removes the oldest item; the holder itself stays in the map
		// even when it reaches zero.
		synchronized (fcSubscribeLock) {
			if (fcSubscribeHolders != null) {
				FCSubscribeHolder subscribeHolder = fcSubscribeHolders.get(streamName);
				if (subscribeHolder != null) {
					// The count drops even when no item is left to release.
					subscribeHolder.refCount--;
					if (subscribeHolder.items.size() > 0)
						mcsi = subscribeHolder.items.remove(0);
				}
			}
		}
		// The item is released outside fcSubscribeLock, under the media caster write lock.
		if (mcsi != null) {
			WMSReadWriteLock rwLock = appInstance.getMediaCasterStreams().getLock();
			rwLock.writeLock().lock();
			try {
				mcsi.release();
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(Client.class).error(Base64.endsWith(569 / 125, ""), e);
			} finally {
				rwLock.writeLock().unlock();
			}
		}
	}

	public Map<Long, IMediaStream> getStreamCache() {
		return streamCache;
	}

	@Override
	public boolean isValidateFMLEConnections() {
		return validateFMLEConnections;
	}

	@Override
	public void setValidateFMLEConnections(boolean validateFMLEConnections) {
		this.validateFMLEConnections = validateFMLEConnections;
	}

	public long incAndGetLastReqChunkCounter() {
		// Increments before returning, so the first call after construction returns 1.
		return ++lastReqChunkCounter;
	}

	public long getLastReqChunkCounter() {
		return lastReqChunkCounter;
	}

	public void setLastReqChunkCounter(long lastReqChunkCounter) {
		this.lastReqChunkCounter = lastReqChunkCounter;
	}

	public Object getRequestLock() {
		return requestLock;
	}

	public Map<Long, RequestRTMPTHolder> getRequestPending() {
		// Created on first call, and the same map is returned on every later call.
		if (requestPending == null) {
			requestPending = new HashMap<Long, RequestRTMPTHolder>();
		}
		return requestPending;
	}

	public long getRequestRTMPTSequence() {
		return requestRTMPTSequence;
	}

	public void setRequestRTMPTSequence(long requestRTMPTSequence) {
		this.requestRTMPTSequence = requestRTMPTSequence;
	}

	@Override
	public WOWZSession getWowzSession() {
		return wowzSession;
	}

	@Override
	public void setWowzSession(WOWZSession wowzSession) {
		this.wowzSession = wowzSession;
	}

	@Override
	public boolean isSendCloseOnRejectConnection() {
		return sendCloseOnRejectConnection;
	}

	@Override
	public void setSendCloseOnRejectConnection(boolean sendCloseOnRejectConnection) {
		this.sendCloseOnRejectConnection = sendCloseOnRejectConnection;
	}

	@Override
	public boolean isAcceptConnectionSendClientId() {
		return acceptConnectionSendClientId;
	}

	@Override
	public void setAcceptConnectionSendClientId(boolean acceptConnectionSendClientId) {
		this.acceptConnectionSendClientId = acceptConnectionSendClientId;
	}
}
