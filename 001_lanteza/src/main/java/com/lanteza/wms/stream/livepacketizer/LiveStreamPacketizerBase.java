/*
 * Serves as the base for live-stream packetizers: packet, start and reset calls become events
 * queued under a lock and drained in FIFO order by one task at a time on the virtual host's
 * handler thread pool, which then calls the subclass's internal handlers. A drain task handles a
 * bounded number of events, then resubmits itself so other pool work can run. Registered with the
 * idle workers, it throttles timeout checks and asks the application's stream collection to remove
 * it when no touch arrives in time. init must run before any event is added, since it sets the
 * application instance used for scheduling; shutdown marks it inactive and unregisters it.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.live.model.ILiveTimedTextProvider;
import com.lanteza.wms.timedtext.live.model.LiveTimedTextProviderFactory;
import com.lanteza.wms.timedtext.live.model.LiveTimedTextProviderItem;
import com.lanteza.wms.timedtext.live.model.LiveTimedTextUtils;
import com.lanteza.wms.timedtext.live.model.TimedTextLiveContext;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public abstract class LiveStreamPacketizerBase implements ILiveStreamPacketizer, IIdleNotify, Runnable
{
	/**
	 * Event kinds, dispatched by run to the three abstract internal handlers.
	 */
	public static final int EVENT_PACKET = 0;
	public static final int EVENT_STARTSTREAM = 1;
	public static final int EVENT_RESETSTREAM = 2;
	
	/**
	 * Default cap on events one drain task handles before it yields the pool thread.
	 */
	public static final int MAXEVENTSPERRUN = 20;

	/**
	 * Default silence allowed, in milliseconds, between touches before the packetizer is removed.
	 */
	public static final int DEFAULT_STREAMTIMEOUT = 40000;
	
	/**
	 * One queued event; the two-argument constructor leaves packet null, as used for start and
	 * reset events.
	 */
	class PacketizerEventHolder
	{
		int eventType = EVENT_PACKET;
		IMediaStream stream = null;
		AMFPacket packet = null;
		
		public PacketizerEventHolder(int eventType, IMediaStream stream, AMFPacket packet)
		{
			this.eventType = eventType;
			this.stream = stream;
			this.packet = packet;
		}

		public PacketizerEventHolder(int eventType, IMediaStream stream)
		{
			this.eventType = eventType;
			this.stream = stream;
		}
		
	}
	
	protected LiveStreamPacketizerItem liveStreamPacketizerItem = null;
	
	protected IApplicationInstance appInstance = null;
	protected int streamTimeout = DEFAULT_STREAMTIMEOUT;
	/**
	 * Computed at field initialization from the default, giving 80000 ms; init reads both timeouts
	 * separately, so configuring only streamTimeout leaves this at 80000.
	 */
	protected int streamStartupTimeout = streamTimeout*2;
	protected int maxEventsPerRun = MAXEVENTSPERRUN;
	
	/**
	 * -1 means no touch yet, which makes checkTimeout apply the startup timeout instead.
	 */
	protected long lastStreamUpdate = -1;
	protected long lastStreamStartTime = -1;
	protected long lastCheckTime = -1;
	
    /**
     * Minimum milliseconds between timeout checks triggered from onIdle.
     */
    protected int checkTimeoutInterval = 250;
    
    /**
     * Guards the touch and start times, the active flag and both timeouts.
     */
    protected Object timeoutLock = new Object();

    protected String streamName = null;
	protected String packetizerName = null;
	protected boolean isActive = true;
	protected WMSProperties properties = new WMSProperties();
	protected boolean isRepeater = false;
	protected boolean isRepeaterEdge = false;
	
	/**
	 * Pending events, read and written only while holding runnerLock.
	 */
	protected List<PacketizerEventHolder> events = new ArrayList<PacketizerEventHolder>();
	/**
	 * True while a drain task is scheduled or running, so at most one drains the queue at a time.
	 */
	protected boolean isRunning = false;
	protected Object runnerLock = new Object();
	
	protected int id = -1;
	
	protected boolean packetizeAudio = true;
	protected boolean packetizeVideo = true;
	protected boolean packetizeData = true;
	
	/**
	 * Queue cap; zero or less means no limit.
	 */
	protected int maxEventCount = 10000;
	/**
	 * Counts rejections since the last accepted event, used to throttle the overflow warning.
	 */
	protected int maxEventCountErrors = 0;
	protected long lastEventProcessTC = -1;
	protected long eventProcessCount = 0;
	protected boolean inProcessEvent = false;
	protected AtomicReference<IMediaStream> startStream = new AtomicReference<IMediaStream>(null);
	
    protected ILiveTimedTextProvider liveTimedTextProvider = null;
    
	protected String captionDefaultLanguages = Locale.getDefault().getISO3Language();
	
    protected String captionIngestType = JSON.copyValueOf("", 15*33);
    
    protected boolean captionsEnabled = false;
    
	protected boolean captionUseStreamNameGroups = true;
	
    public LiveStreamPacketizerBase()
    {
    }
    
	public abstract void internalHandlePacket(IMediaStream stream, AMFPacket packet);
	public abstract void internalStartStream(IMediaStream stream);
	public abstract void internalResetStream(IMediaStream stream);
	
	@Override
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem)
	{
		this.streamName = streamName;
		this.packetizerName = packetizerName;
		this.appInstance = appInstance;
		this.liveStreamPacketizerItem = liveStreamPacketizerItem;
		
		this.isRepeater = liveStreamPacketizerItem.isRepeater();
		
		// Application-level properties are copied second, so they override item properties with
		// the same key.
		properties.putAll(liveStreamPacketizerItem.getProperties());
		properties.putAll(appInstance.getLiveStreamPacketizerProperties());

		// Each lookup falls back to the field's current value when the property is absent.
		this.streamTimeout = properties.getPropertyInt(Base64.endsWith(847/217, ""), streamTimeout);
		this.streamStartupTimeout = properties.getPropertyInt(Base64.endsWith(-58-(-48), ""), streamStartupTimeout);
		this.checkTimeoutInterval =  properties.getPropertyInt(Base64.endsWith(87-65, ""), checkTimeoutInterval);
		
		this.maxEventsPerRun = properties.getPropertyInt(JSON.copyValueOf("", 383/84), maxEventsPerRun);
		
		this.maxEventCount = properties.getPropertyInt(Base64.endsWith(-62-(-14), ""), maxEventCount);

		// Registration makes the idle workers call onIdle, which drives the timeout checks.
		appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}

	@Override
	public void run()
	{
		// Each pass first handles the event taken on the previous pass, then takes the next one
		// under the lock.
		boolean doYield = false;
		int eventsProcessedCount = 0;
		PacketizerEventHolder nextEvent = null;
		
		long tc;
		while(true)
		{
			if (nextEvent != null)
			{
				// These counters show up in the overflow warning and tell whether a handler is
				// mid-event.
				inProcessEvent = true;
				eventProcessCount++;
				// Exceptions from a subclass handler are logged so one bad event does not stop the
				// queue draining.
				try
				{
					switch(nextEvent.eventType)
					{
						case EVENT_PACKET:
							internalHandlePacket(nextEvent.stream, nextEvent.packet);
							break;
						case EVENT_STARTSTREAM:
							internalStartStream(nextEvent.stream);
							break;
						case EVENT_RESETSTREAM:
							internalResetStream(nextEvent.stream);
							break;
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).error(Base64.endsWith(35*21, ""), e);
				}
				inProcessEvent = false;
				eventsProcessedCount++;
			}

			tc = System.currentTimeMillis();
			synchronized (runnerLock)
			{
				nextEvent = null;
				if (events.size() > 0)
				{
					// The test allows maxEventsPerRun plus one events per task: with 20, counts 0
					// through 20 pass, so the 22nd pass yields after 21 events.
					if (eventsProcessedCount <= maxEventsPerRun)
					{
						lastEventProcessTC = tc;
						nextEvent = events.remove(0);
					}
					else
					{
						// isRunning stays true while yielding, so adders do not schedule a second
						// task before this one is resubmitted.
						doYield = true;
						break;
					}
				}
				else
				{
					// Clearing the flag under the same lock as adders guarantees that an event
					// added after this point schedules a new task.
					isRunning = false;
					break;
				}
			}
		}
		
		if (doYield)
			appInstance.getVHost().getHandlerThreadPool().execute(this);
	}
	
	protected void addPacketizerEvent(PacketizerEventHolder nextEvent)
	{		
		int currentEventSize = 0;
		boolean maxErrorCount = false;
		boolean wasRunning = true;
		synchronized (runnerLock)
		{
			currentEventSize = events.size();
			
			// Because the size is checked before adding, the queue can hold maxEventCount plus
			// one: at 10000 an add still succeeds, making 10001.
			if (maxEventCount <= 0 || currentEventSize <= maxEventCount)
			{
				events.add(nextEvent);
				maxEventCountErrors = 0;
			}
			else
				maxErrorCount = true;
			
			// The flag is flipped under the lock, but the task is submitted after the lock is
			// released.
			if (!isRunning)
			{
				wasRunning = false;
				isRunning = true;
			}
		}
		
		if (!wasRunning)
			appInstance.getVHost().getHandlerThreadPool().execute(this);
		
		if (maxErrorCount)
		{
			// Logs on the 1st, 251st, 501st consecutive rejection and so on, since the check runs
			// before the increment.
			if (maxEventCountErrors % 250 == 0)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).warn(
					JSON.copyValueOf("", -44-(-36))+maxEventCountErrors+Base64.endsWith(278/53, "")
					+currentEventSize+JSON.copyValueOf("", 204/33)
					+lastEventProcessTC+JSON.copyValueOf("", 578/136)
					+eventProcessCount+JSON.copyValueOf("", 328/57)
					+inProcessEvent);
			maxEventCountErrors++;
		}
	}
	
	@Override
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		addPacketizerEvent(new PacketizerEventHolder(EVENT_PACKET, stream, packet));
	}
	
	@Override
	public IMediaStream getAndSetStartStream(IMediaStream stream)
	{
		// Atomically installs the new start stream and returns the one it replaced, possibly null.
		return startStream.getAndSet(stream);
	}
	
	@Override
	public void startStream(IMediaStream stream)
	{
		addPacketizerEvent(new PacketizerEventHolder(EVENT_STARTSTREAM, stream));
	}

	@Override
	public void resetStream(IMediaStream stream)
	{
		addPacketizerEvent(new PacketizerEventHolder(EVENT_RESETSTREAM, stream));
	}

	@Override
	public IApplicationInstance getApplicationInstance()
	{
		return this.appInstance;
	}

	public String getContextStr()
	{
		// Without an application instance this is just the stream name, or empty; with one, the
		// application name, instance name and stream name are joined.
		String streamInfo = streamName == null ? "" : streamName;
		if (appInstance!=null)
		{
			streamInfo = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
		}
		return streamInfo;
	}
	
	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	@Override
	public void onIdle(long checkTime)
	{
        // The first call always checks; after that, with an interval of 250, a check at 1000 means
        // the next runs at 1250 or later.
        if(lastCheckTime==-1 || checkTime - lastCheckTime >= checkTimeoutInterval)
        {
            lastCheckTime = checkTime;
            checkTimeout(checkTime);
        }		
	}
	
	@Override
	public void shutdown()
	{
		// Only the active flag and idle registration change here; queued events are left in place.
		synchronized(timeoutLock)
		{
			this.isActive = false;			
		}
		appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}

	@Override
	public boolean isActive()
	{
		boolean active=false;
		synchronized(timeoutLock)
		{
			active=this.isActive;			
		}		
		return active;
	}	
	
	@Override
	public void touch(long touchTime)
	{
		synchronized (timeoutLock)
		{
			lastStreamUpdate=touchTime;
		}
	}
	
	protected void checkTimeout(long checkTime)
	{
		// repeater stream don't have a timeout
		if (isRepeater)
			return;
		
		// edge stream don't have a timeout or startup timeout
		if (isRepeaterEdge)
			return;

		// Before any touch, the first check records a start time and removal follows once more
		// than the startup timeout has elapsed; after a touch, at 5000 with a 40000 timeout,
		// removal happens at a check after 45000.
		boolean streamTimedOut = false;		
		
		synchronized (timeoutLock)
		{
			if (lastStreamUpdate == -1)
			{
				if (lastStreamStartTime == -1)
				{
					lastStreamStartTime = checkTime;
				}
				else if (checkTime - lastStreamStartTime > streamStartupTimeout)
					streamTimedOut = true;
			}
			else if (checkTime - lastStreamUpdate > streamTimeout)
				streamTimedOut = true;
		}

		if (streamTimedOut)
		{
			// Removal is requested outside the lock, through the application's stream collection.
			appInstance.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		}
	}
	
	public int getStreamTimeout()
	{
		synchronized (timeoutLock)
		{
			return streamTimeout;
		}
	}

	public void setStreamTimeout(int streamTimeout)
	{
		synchronized(timeoutLock)
		{
			this.streamTimeout = streamTimeout;			
		}
	}

	public int getStreamStartupTimeout()
	{
		synchronized (timeoutLock)
		{
			return streamStartupTimeout;
		}
	}

	public void setStreamStartupTimeout(int streamStartupTimeout)
	{
		synchronized(timeoutLock)
		{
			this.streamStartupTimeout = streamStartupTimeout;
		}
	}
	
	/**
	 * Leaves the list unchanged here; the same holds for the variant below.
	 */
	public void getRepeaterItems(List<CupertinoRepeaterHolder> repeaterTSHolders, long lastAvailableSequence)
	{
		return;
	}
	
	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> repeaterTSHolders, long lastAvailableSequence)
	{
		return;
	}	
	
	@Override
	public long getRepeaterLastSeqence()
	{
		// -1 reports that no repeater sequence is available.
		return -1;
	}
	
	@Override
	public int  getLiveStreamPacketizerId()
	{
		return id;		
	}
	
	@Override
	public void setLiveStreamPacketizerId(int id)
	{
		this.id=id;
	}

	@Override
	public boolean isRepeaterEdge()
	{
		return this.isRepeaterEdge;
	}
	
	@Override
	public void setRepeaterEdge(boolean isRepeaterEdge)
	{
		this.isRepeaterEdge=isRepeaterEdge;
	}

	@Override
	public boolean isPacketizeAudio()
	{
		return packetizeAudio;
	}

	@Override
	public void setPacketizeAudio(boolean packetizeAudio)
	{
		this.packetizeAudio = packetizeAudio;
	}
	
	@Override
	public boolean isPacketizeVideo()
	{
		return packetizeVideo;
	}

	@Override
	public void setPacketizeVideo(boolean packetizeVideo)
	{
		this.packetizeVideo = packetizeVideo;
	}
	
	@Override
	public boolean isPacketizeData()
	{
		return packetizeData;
	}

	@Override
	public void setPacketizeData(boolean packetizeData)
	{
		this.packetizeData = packetizeData;
	}	
	
	public int getMaxEventCount()
	{
		return maxEventCount;
	}

	public void setMaxEventCount(int maxEventCount)
	{
		this.maxEventCount = maxEventCount;
	}

	public ILiveTimedTextProvider getCaptionProvider()
	{
		return liveTimedTextProvider;
	}
	
	protected void initLiveCaptionIngestor(String streamName, IApplicationInstance appInstance)
	{
		// Starts from the field defaults and, in stream-name-group mode, takes the ingest type
		// from the text rendition's properties and the languages from the rendition.
		String localCaptionIngestType  = captionIngestType;

		String localCaptionDefaultLanguages = captionDefaultLanguages;

		if(captionUseStreamNameGroups)
		{			
	        MediaListRendition textRendition = LiveTimedTextUtils.getTextStreamRendition(appInstance, streamName);
	        if(textRendition!=null)
	        {
	        	WMSProperties textRenditionProps = textRendition.getProperties();
	        	if(textRenditionProps!=null)
	        	{
	        		localCaptionIngestType = textRenditionProps.getPropertyStr(Base64.endsWith(47*41, ""), localCaptionIngestType);
	        		localCaptionDefaultLanguages = textRendition.getLanguage();
	        	}
	        }
		}

		LiveTimedTextProviderItem liveTTManagerItem = LiveTimedTextUtils.determineLiveCaptionProvider(appInstance, streamName, localCaptionIngestType, captionUseStreamNameGroups);
		if (liveTTManagerItem != null)
		{
			// A provider is created only if at least one expected language parses; otherwise a
			// warning is logged and the provider stays unset.
			ArrayList<String> expectedLangs = MediaListRendition.parseCommaSeparatedLanguages(localCaptionDefaultLanguages);
			if(expectedLangs!=null && !expectedLangs.isEmpty())
			{
				liveTimedTextProvider = LiveTimedTextProviderFactory.createInstance(new TimedTextLiveContext(appInstance, streamName), liveTTManagerItem);
				liveTimedTextProvider.setExpectedLanguages(expectedLangs);
			}
			else
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.endsWith(9*51, ""), JSON.copyValueOf("", 222), appInstance.getContextStr(), localCaptionIngestType));
		}
	}
	
	protected boolean isCEA608IngestModuleInstalled()
	{
	    // Returns true on the first module whose base class equals the fixed name, false if none
	    // matches.
	    Map<String, ModuleItem> modules = appInstance.getModuleList().getModuleItems();
	    
	    for (ModuleItem item : modules.values()) {
	      if (Base64.endsWith(-40-14, "").equals(item.getBaseClass())) {
	        return true;
	      }
	    }
	    return false;
	}
	
}
