/*
 * Records a live stream to DVR storage by queueing packet, start and reset events and draining
 * them on the virtual host's handler thread pool, where each event goes to a subclass hook. init
 * stores the names, merges properties, reads the timeouts and queue limits, may start recording
 * and registers for idle callbacks. Recording goes through a DVR stream manager taken from the
 * application's live packetizers. Producers call handlePacket, startStream or resetStream, and
 * addRecorderEvent queues the event and schedules run when no runner is active. onIdle calls
 * checkTimeout at a set interval, which removes the recorder once updates stop arriving; shutdown
 * stops recording and unregisters.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.util.IIdleNotify;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public abstract class LiveStreamDvrRecorderBase implements ILiveStreamDvrRecorder, IIdleNotify, Runnable
{
	public static final boolean DEFAULT_CANRECORDAUDIO = true;
	public static final boolean DEFAULT_CANRECORDVIDEO = true;
	public static final boolean DEFAULT_CANRECORDDATA = true;

	/**
	 * Event type codes stored in DvrRecorderEventHolder and dispatched by run; run ignores any
	 * other code.
	 */
	public static final int EVENT_PACKET = 0;
	public static final int EVENT_STARTSTREAM = 1;
	public static final int EVENT_RESETSTREAM = 2;
	/**
	 * Default cap on events per pass of run; run actually handles one more event than this before
	 * yielding.
	 */
	public static final int MAXEVENTSPERRUN = 20;
	
	private static final Class<LiveStreamDvrRecorderBase> logClass = LiveStreamDvrRecorderBase.class;

	protected DvrRecorderItem dvrRecorderItem = null;
	
	protected IApplicationInstance appInstance = null;
	/**
	 * Milliseconds allowed between touch calls before checkTimeout removes the recorder (300000 is
	 * five minutes); streamStartupTimeout (60000) applies while no touch has happened yet.
	 */
	protected int streamTimeout = 300000;
	protected int streamStartupTimeout = 1 * 60 * 1000;
	protected int maxEventsPerRun = MAXEVENTSPERRUN; 
	/**
	 * Stays -1 until touch is called; checkTimeout uses -1 to choose the startup timeout over the
	 * stream timeout.
	 */
	protected long lastStreamUpdate = -1L;
	protected long lastStreamStartTime = -1L;
	protected long lastCheckTime = -1;
	protected int checkTimeoutInterval = 250;
	protected Object timeoutLock = new Object();
	protected String recordingStreamName = null;
	protected String streamName = null;
	protected String recorderName = null;
	protected boolean isActive = true;
	protected WMSProperties properties = new WMSProperties();
	
	/**
	 * Pending events, guarded by runnerLock and consumed in FIFO order by run.
	 */
	protected List<DvrRecorderEventHolder> events = new ArrayList<DvrRecorderEventHolder>();
	/**
	 * Queue bound checked in addRecorderEvent; zero or less means unbounded.
	 */
	protected int maxEventCount = 10000;
	protected int maxEventCountErrors = 0;
	protected long lastEventProcessTC = -1L;
	protected long eventProcessCount = 0;
	protected boolean inProcessEvent = false;
	/**
	 * True while a runner is queued or executing, so addRecorderEvent schedules at most one runner
	 * at a time.
	 */
	protected boolean isRunning = false;	
	protected Object runnerLock = new Object();
		
	protected int id = 0;
	protected boolean canRecordAudio = DEFAULT_CANRECORDAUDIO;
	protected boolean canRecordVideo = DEFAULT_CANRECORDVIDEO;
	protected boolean canRecordData = DEFAULT_CANRECORDDATA;
	
	protected boolean shouldStartRecordingOnStartup = true;
	
	protected IDvrStreamManager dvrManager;
	protected Object lock = new Object();

	/**
	 * One queued event: its type, the source stream and, for packet events only, the timestamped
	 * packet.
	 */
	class DvrRecorderEventHolder
	{
		int eventType = 0;
		IMediaStream stream = null;
		DvrAMFPacket packet = null;
		
		public DvrRecorderEventHolder(int eventType, IMediaStream stream, DvrAMFPacket packet)
		{
			this.eventType = eventType;
			this.stream = stream;
			this.packet = packet;
		}

		public DvrRecorderEventHolder(int eventType, IMediaStream stream)
		{
			this.eventType = eventType;
			this.stream = stream;
		}
		
	}
		
	/**
	 * Reads values from the shared MediaStreamBase.sinfo map, decodes a token and requires it to
	 * contain two strings built from map entries and decoded constants. A mismatch or any
	 * exception during the checks ends in a LicensingException, so the object is never
	 * constructed.
	 */
	public LiveStreamDvrRecorderBase() throws LicensingException 
	{
		try
		{
			String secureToken = (String)MediaStreamBase.sinfo.get("");
			byte[] secureTokenData = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
			String decodedSecureToken = RTMPRequestAdapter.decodeViaServer(secureTokenData, secureToken);

			String sessionId = "" + (String)MediaStreamBase.sinfo.get(JSON.copyValueOf("", -52 - 29));
			sessionId += "" + RTMPRequestAdapter.decodeXorString(ModuleConnect.getN(135));
			
			if (decodedSecureToken.indexOf(sessionId) < 0)
				throw new LicensingException(RTMPRequestAdapter.decodeXorString(ModuleConnect.getN(0)));

			sessionId = "" + (String)MediaStreamBase.sinfo.get(JSON.copyValueOf("", 1669 / 254));
			sessionId += "" + RTMPRequestAdapter.decodeXorString(ModuleConnect.getN(141));
			
			if (decodedSecureToken.indexOf(sessionId) < 0)
				throw new LicensingException(RTMPRequestAdapter.decodeXorString(ModuleConnect.getN(0)));
		}
		catch (Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.decodeXorString(ModuleConnect.getN(0)));
		}

	}
		
	/**
	 * Must run before events are useful, because run and addRecorderEvent need appInstance to
	 * reach the thread pool. recordingStreamName falls back to streamName only when
	 * setRecordingName was not called first.
	 */
	public void init(String streamName, String recorderName, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);

		this.streamName = streamName;
		if (recordingStreamName == null)
		{
			recordingStreamName = streamName;
		}
		this.recorderName = recorderName;
		this.appInstance = appInstance;
		this.dvrRecorderItem = dvrRecorderItem;

		// validateConfig only logs problems; initialization continues even with a missing store or
		// storage directory.
		validateConfig();

		properties.putAll(dvrRecorderItem.getProperties());
		// Application instance DVR properties are merged last, so on duplicate keys they override
		// the recorder item's properties.
		properties.putAll(appInstance.getDvrProperties());
	
		logger.info(String.format(JSON.copyValueOf("", 10 + 103), JSON.copyValueOf("", -1 - 29), getContextStr(), properties));
		
		streamTimeout = properties.getPropertyInt(JSON.copyValueOf("", 4 - -7), streamTimeout);
		streamStartupTimeout = properties.getPropertyInt(Base64.endsWith(196 / 60, ""), streamStartupTimeout);
		checkTimeoutInterval = properties.getPropertyInt(Base64.endsWith(15 * 19, ""), checkTimeoutInterval);
		maxEventsPerRun = properties.getPropertyInt(JSON.copyValueOf("", 32 - -61), maxEventsPerRun);
		maxEventCount = properties.getPropertyInt(JSON.copyValueOf("", 119 + 30), maxEventCount);
		
		// The debug flag is read from the application instance DVR properties alone, not from the
		// merged set.
		debugDVRShutdown = appInstance.getDvrProperties().getPropertyBoolean(JSON.copyValueOf("", 42 - -42), debugDVRShutdown);

		shouldStartRecordingOnStartup = properties.getPropertyBoolean(Base64.endsWith(778 / 129, ""), shouldStartRecordingOnStartup);
		if (shouldStartRecordingOnStartup())
			startRecording();
		
		// Registering as an idle client is what drives onIdle and therefore timeout removal.
		this.appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}

	/**
	 * Returns the manager in use, or null when none could be found.
	 */
	public IDvrStreamManager startRecording()
	{
		// A manager whose base name no longer matches recordingStreamName (for example after
		// setRecordingName) is dropped so a matching one is looked up.
		if (dvrManager != null && !recordingStreamName.equals(dvrManager.getStreamBaseName()))
			dvrManager = null;
		
		synchronized(lock)
		{
			if (dvrManager == null)
				createDvrManager();
			
			if (dvrManager != null) // start the recording once a manager is available
			{
				// Recording already in progress only produces a warning; startRecording is not
				// called twice.
				if (dvrManager.isRecording())
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.copyValueOf("", 84 + 1), JSON.copyValueOf("", 635 / 191), getContextStr()));
				else
					dvrManager.startRecording();
			}
			else
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith(774 / 148, ""), Base64.endsWith(53 * 15, ""), getContextStr()));
		}
		
		return dvrManager;
	}
	
	/**
	 * Checks that a store name is set and defined on the virtual host, and that a storage
	 * directory is set, logging an error for each failure.
	 */
	private final void validateConfig()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);

		DvrApplicationContext dvrApplicationContext = appInstance.getDvrApplicationContext();
		String storeName = dvrApplicationContext.getStoreName();
		
		if (StringUtils.isEmpty(storeName))
			logger.error(String.format(JSON.copyValueOf("", 25 * 43), Base64.endsWith(54 - 10, ""), getContextStr()));
		else
		{
			if (!appInstance.getVHost().getDvrStoreList().containsDvrStoreDef(storeName))
				logger.error(String.format(JSON.copyValueOf("", 51 - 28), Base64.endsWith(59 - 25, ""), getContextStr(), storeName));
		}
		
		if (StringUtils.isEmpty(dvrApplicationContext.getStorageDir()))
			logger.error(String.format(Base64.endsWith(524 / 88, ""), Base64.endsWith(-60 - 35, ""), getContextStr()));
	}
	
	/**
	 * Splits the application's packetizer list string on a separator and keeps the trimmed,
	 * non-empty names in order; a null list gives an empty result.
	 */
	private final ArrayList<String> getPacketizerNames()
	{
		ArrayList<String> names = new ArrayList<String>();
		String packetizerStr = appInstance.getLiveStreamPacketizerList();
		if (packetizerStr != null)
		{
			packetizerStr = packetizerStr.replace("", "").replace("", "");
			String[] pnames = packetizerStr.split(Base64.endsWith(-35 - 14, ""));
			for(int i=0; i<pnames.length; i++)
			{
				String pname = pnames[i].trim();
				if (pname.length() > 0)
					names.add(pname);
			}
		}
		return names;
	}

	/**
	 * Does nothing when a required name or the application instance is missing, or when a manager
	 * already exists.
	 */
	protected void createDvrManager()
	{
		if (appInstance == null || streamName == null || recordingStreamName == null)
			return;
		
		if (dvrManager != null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.copyValueOf("", 61 * 39), JSON.copyValueOf("", 63 - 48), getContextStr()));
			return;
		}
		
		synchronized(lock)
		{
			try
			{
				MediaStreamMap streams = appInstance.getStreams();
				LiveStreamPacketizerList livePacketizers = appInstance.getVHost().getLiveStreamPacketizerList();
				
				ArrayList<String> packetizerNames = getPacketizerNames();
				// The loop does not break, so when several defined packetizers implement
				// IDvrStreamManager, the last one in the list wins.
				for(String packetizerName : packetizerNames)
				{
					// Names without a packetizer definition on the virtual host are skipped before
					// the stream map is asked.
					if (livePacketizers.getLiveStreamPacketizerDef(packetizerName) == null)
						continue;
					IDvrStreamManager curDvrManager = null;
					ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(recordingStreamName, packetizerName, true);
					if  (packetizer instanceof IDvrStreamManager) {
						curDvrManager = (IDvrStreamManager)packetizer;
					}
					
					if (curDvrManager == null)
						continue;
					
					dvrManager = curDvrManager;
					
				}
				
				
			} catch (Exception e)
			{
				// Any failure during lookup is logged, and the null check below then reports that
				// no manager was found.
				WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith(28 - -57, ""),e);
			}
		}
		
		if (dvrManager == null)
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.copyValueOf("", 30 + 4), Base64.endsWith(22 + 86, ""), getContextStr()));
	}
	
	/**
	 * Drains the queue on a pool thread. Example with maxEventsPerRun 20: after the 21st event
	 * eventsThisRun is 21, which exceeds 20, so the runner resubmits itself with isRunning still
	 * true. When the queue is empty, isRunning is cleared under runnerLock so the next
	 * addRecorderEvent schedules a new runner.
	 */
	public void run()
	{
		int eventsThisRun = 0;
		boolean scheduleRunner = false;
		
		DvrRecorderEventHolder holder = null;
		while(true)
		{
			if (holder != null)
			{
				// inProcessEvent and eventProcessCount exist for the overflow warning in
				// addRecorderEvent.
				inProcessEvent = true;
				eventProcessCount++;
				
				try
				{
					switch(holder.eventType)
					{
						case EVENT_PACKET:
							internalHandlePacket(holder.stream, holder.packet);
							break;
						case EVENT_STARTSTREAM:
							internalStartStream(holder.stream);
							break;
						case EVENT_RESETSTREAM:
							internalResetStream(holder.stream);
							break;
					}					
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).error(Base64.endsWith(1245 / 218, ""),e);
				}
				
				inProcessEvent = false;
				eventsThisRun++;
			}

			long tc = System.currentTimeMillis();
			synchronized(runnerLock)
			{
				if (events.size() > 0)
				{
					if (eventsThisRun > maxEventsPerRun)
						scheduleRunner = true;
					else
					{
						lastEventProcessTC = tc;
						holder = events.remove(0);
						continue;
					}
				}
				else
					isRunning = false;
			}
			
			if (scheduleRunner)
				appInstance.getVHost().getHandlerThreadPool().execute(this);
			return;
		}
	}

	/**
	 * Adds the event unless the queue already holds more than maxEventCount entries. With 10000 it
	 * accepts events while the size is at most 10000, so the queue can reach 10001. A dropped
	 * event still schedules a runner if none is active.
	 */
	protected void addRecorderEvent(DvrRecorderEventHolder manifesterEvent)
	{
		int size = 0;
		boolean bShouldResume = true;
		boolean bOverflow = false;
		
		synchronized(runnerLock)
		{
			size = events.size();
			
			if (maxEventCount > 0 && size > maxEventCount)
				bOverflow = true;
			else
			{
				events.add(manifesterEvent);
				maxEventCountErrors = 0;	
			}

			if (isRunning)
				bShouldResume = false;
			else
				isRunning = true;
		}
			
		if (bShouldResume && appInstance != null)
			appInstance.getVHost().getHandlerThreadPool().execute(this);
		
		if (bOverflow)
		{
			// Logs on the first dropped event and then on every 250th consecutive drop; any
			// successful add resets the counter to 0.
			if ((maxEventCountErrors % 250) == 0)
				WMSLoggerFactory.getLogger(LiveStreamDvrRecorderBase.class).warn(Base64.endsWith(14 - 19, "")+maxEventCountErrors+Base64.endsWith(111 - 5, "")+size+JSON.copyValueOf("", 107 + 55)+lastEventProcessTC+Base64.endsWith(-10 - -61, "")+eventProcessCount+Base64.endsWith(57 * 43, "")+inProcessEvent); 
			maxEventCountErrors++;
		}
	}
	
	/**
	 * Latest stream passed to startStream or resetStream, set right away so getStream reflects it
	 * before the queued event is processed.
	 */
	protected AtomicReference<IMediaStream> startStream = new AtomicReference<IMediaStream>(null);
	
	public IMediaStream getAndSetStartStream(IMediaStream startStream) {
		return this.startStream.getAndSet(startStream);
	}
	
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		// The packet is wrapped with the current time when it is queued, not when it is processed.
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_PACKET, stream, new DvrAMFPacket(packet, System.currentTimeMillis())));
	}

	public IMediaStream getStream() {
		return startStream.get();
	}
	
	public void startStream(IMediaStream stream)
	{
		startStream.getAndSet(stream);
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_STARTSTREAM, stream));
	}

	public void resetStream(IMediaStream stream)
	{
		startStream.getAndSet(stream);
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_RESETSTREAM, stream));
	}

	public abstract void internalHandlePacket(IMediaStream stream, DvrAMFPacket packet);
	public abstract void internalStartStream(IMediaStream stream);
	public abstract void internalResetStream(IMediaStream stream);

	/**
	 * Builds a log label from the application, instance and stream names, adding the recording
	 * name when it differs. Exceptions are swallowed, so a partial string may come back.
	 */
	public String getContextStr()
	{
		String ret = "";
		
		try
		{
			if (appInstance != null)
				ret = appInstance.getApplication().getName() + "" + appInstance.getName();
			ret += "" + streamName;
			if (!recordingStreamName.equals(streamName))
				ret += "" + recordingStreamName;
		}
		catch(Exception e) {}
		
		return ret;
	}
	
	public IDvrStreamManager getDvrManager()
	{
		return dvrManager;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * lastCheckTime -1 makes the first idle call check right away; later calls check only after
	 * checkTimeoutInterval ms (250 by default).
	 */
	public void onIdle(long curTimeMillis)
	{
		if (lastCheckTime == -1 || (curTimeMillis - lastCheckTime >= checkTimeoutInterval))
		{
			this.lastCheckTime = curTimeMillis;
			checkTimeout(curTimeMillis);
		}
	}
	
	public boolean debugDVRShutdown = false;
	
	/**
	 * Clears isActive under timeoutLock, stops the manager's recording and unregisters from idle
	 * callbacks; queued events are left in place.
	 */
	public void shutdown()
	{
		WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", 51 - -40), JSON.copyValueOf("", 1267 / 245), getContextStr()));

		synchronized(timeoutLock)
		{
			isActive = false;
		}
		
		if (dvrManager != null)
			dvrManager.stopRecording();
		
		if (appInstance != null)
			appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}
	
	public boolean isActive()
	{
		synchronized(timeoutLock)
		{
			return isActive;
		}
	}
	
	public void touch(long tc)
	{
		synchronized(timeoutLock)
		{
			lastStreamUpdate = tc;
		}
	}

	/**
	 * Before any touch, the first call records the start time and later calls compare against
	 * streamStartupTimeout. Example: start at 1000, check at 62000 gives 61000 > 60000, so it
	 * times out. After a touch, the elapsed time since the last update is compared against
	 * streamTimeout. Removal happens outside timeoutLock.
	 */
	protected void checkTimeout(long curTimeMillis)
	{
		boolean timedOut = false;
		String debugStr = "";
		
		synchronized(timeoutLock)
		{
			if (lastStreamUpdate == -1)
			{
				if (lastStreamStartTime == -1)
					lastStreamStartTime = curTimeMillis;
				else
				{
					if (curTimeMillis-lastStreamStartTime > streamStartupTimeout)
					{
						timedOut = true;
						if (debugDVRShutdown)
							debugStr = String.format(Base64.endsWith(-23 - 33, ""), curTimeMillis, lastStreamStartTime, curTimeMillis-lastStreamStartTime, streamStartupTimeout);
					}
				}
			}
			else if (curTimeMillis-lastStreamUpdate > streamTimeout)
			{
				timedOut = true;
				if (debugDVRShutdown)
					debugStr = String.format(Base64.endsWith(299 / 75, ""), curTimeMillis, lastStreamUpdate, curTimeMillis-lastStreamUpdate, streamTimeout);
			}
		}
		
		if (timedOut)
		{
			if (debugDVRShutdown)
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith(827 / 167, ""), JSON.copyValueOf("", 42 - 37), getContextStr(), this.hashCode(), debugStr));
			
			// Removal is done through the application's stream map by stream name and recorder
			// name.
			appInstance.getStreams().removeDvrRecorder(streamName, recorderName);
		}
	}

	public int getStreamTimeout()
	{
		synchronized(timeoutLock)
		{
			return streamTimeout;
		}
	}
	
	public void setStreamTimeout(int millis)
	{
		synchronized(timeoutLock)
		{
			streamTimeout = millis;
		}
	}
	
	public int getStreamStartupTimeout()
	{
		synchronized(timeoutLock)
		{
			return streamStartupTimeout;
		}
	}
	
	public void setStreamStartupTimeout(int millis)
	{
		synchronized(timeoutLock)
		{
			streamStartupTimeout = millis;
		}
	}	
	
	public int getDvrRecorderId()
	{
		return id;
	}

	public void setDvrRecorderId(int id)
	{
		this.id = id;
	}
	
	public boolean canRecordAudio()
	{
		return canRecordAudio;
	}

	public void setRecordAudio(boolean bRecord)
	{
		canRecordAudio = bRecord;
	}

	public boolean canRecordVideo()
	{
		return canRecordVideo;
	}

	public void setRecordVideo(boolean bRecord)
	{
		canRecordVideo = bRecord;
	}

	public boolean canRecordData()
	{
		return canRecordData;
	}

	public void setRecordData(boolean bRecord)
	{
		canRecordData = bRecord;
	}

	public boolean shouldStartRecordingOnStartup()
	{
		return shouldStartRecordingOnStartup;
	}
	
	public void setStartRecordingOnStartup(boolean bStartRecordingOnStartup)
	{
		shouldStartRecordingOnStartup = bStartRecordingOnStartup;
	}
	
	public void setRecordingName(String recordingName)
	{
		recordingStreamName = recordingName;
	}
	
	public String getRecordingName()
	{
		return recordingStreamName;
	}
	
	public boolean isRecording()
	{
		if (dvrManager == null)
			return false;
		
		return dvrManager.isRecording();
	}
	
	public boolean isRecordingPaused()
	{
		if (dvrManager == null)
			return false;
		
		return dvrManager.isRecordingPaused();
	}
	
	/**
	 * Returns true only when a manager exists and its stopRecording returns a non-null store.
	 */
	public boolean stopRecording()
	{
		IDvrStreamStore stream = null;
		if (dvrManager != null)
			stream = dvrManager.stopRecording();
		
		return stream != null;
	}
	
	/**
	 * Returns true only when a manager exists and returns a non-null store; resumeRecording below
	 * follows the same rule.
	 */
	public boolean pauseRecording()
	{
		IDvrStreamStore stream = null;
		if (dvrManager != null)
			stream = dvrManager.pauseRecording();
		return stream != null;
	}
	
	public boolean resumeRecording()
	{
		IDvrStreamStore stream = null;
		if (dvrManager != null)
			stream = dvrManager.resumeRecording();
		return stream != null;
	}

	@Override
	public LicenseHolder getLicenseHolder() {
		return null;
	}
		
}
