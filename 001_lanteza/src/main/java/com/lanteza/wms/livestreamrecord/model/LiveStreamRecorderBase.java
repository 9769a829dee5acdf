/*
 * Holds the shared configuration and state of a live-stream recorder, while the recording itself
 * is left to subclasses through the abstract start, stop, publish and work methods. init must run
 * first: it reads application properties, picks a file-version delegate and notes which settings
 * came from configuration. Each setter for such a setting then keeps the configured value and only
 * logs a debug line when asked for a different one. Segment size, segment duration and split
 * requests are written under writeLock, which getWriteLock exposes. Listeners are copied before
 * each segment notification, and cron events hand a reusable worker to the virtual host thread
 * pool.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.livestreamrecord.manager.IStreamRecorder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabEvent;
import com.lanteza.wms.util.crontab.CrontabParser;
import com.lanteza.wms.util.crontab.ICrontabEventHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public abstract class LiveStreamRecorderBase implements ILiveStreamRecord, ICrontabEventHandler {

	private static final Class<LiveStreamRecorderBase> logClass = LiveStreamRecorderBase.class;
	
    /**
     * Default segment duration, used until init or setSegmentDuration replaces it.
     */
    public final static int DEFAULT_SEGMENTDURATION = 900000;
    /**
     * 10 * 1024 * 1024 evaluates to 10,485,760, the default segment size limit.
     */
    public final static int DEFAULT_SEGMENTSIZE = 10 * 1024*1024;
    public final static boolean DEFAULT_RECORDDATA = false;
    public final static boolean DEFAULT_STARTONKEYFRAME = true;
    public final static boolean DEFAULT_USESIMPLEFILEVERSIONNAMING = false;
    
    public final static String DEFAULT_BASEFILEDIR = null;
    public final static String DEFAULT_OPTION = null;
    public final static String DEFAULT_SEGMENTSCHEDULE = "";
    public final static boolean DEFAULT_SPLITONTCDISCONTINUITY = false;
    public final static boolean DEFAULT_MOVEFIRSTVIDEOFRAMETOZERO = true;     
    public final static boolean DEFAULT_USECALCULATEDAUDIOTIMECODES = true;
    public final static boolean DEFAULT_DEBUG = false;
 
	/**
	 * Stays null when the one-argument init is used.
	 */
	protected IStreamRecorder streamRecorder = null;
	protected LiveStreamRecorderWorker worker = null;
	protected IMediaStream stream = null;
	protected IApplicationInstance appInstance = null;
    protected LiveStreamRecordActionNotifier streamNotifier = null;

    /**
     * Guards the writes of segmentSize, segmentDuration and splitNow in this class; getWriteLock
     * hands it out so other code can synchronize on the same object.
     */
    protected Object writeLock = new Object();
    
    /**
     * Chosen in init and never null after setFileVersionDelegate runs.
     */
    protected ILiveStreamRecordFileVersionDelegate fileVersionDelegate = null;
    protected String baseFilePath = null;
    protected int splitType = 0;
    /**
     * Raised by splitRecordingNow under writeLock; nothing in this class clears it.
     */
    protected boolean splitNow = false;
    
	protected long currentSize = 0;
	protected long currentDuration = 0;
	
	protected LiveStreamRecordCronEventWorker cronEventWorker = null;
	
    protected List<ILiveStreamRecordNotify> listeners = new ArrayList<ILiveStreamRecordNotify>();
    
    protected File file = null;
    protected int segmentNumber = 0;
    protected DateTime recordStartTime = null;
    
    protected String contextStr = "";
    protected String currentOutputFile = null;
    
    protected boolean useSimpleFileVersionNaming = DEFAULT_USESIMPLEFILEVERSIONNAMING;
    
    protected long backBufferTime = 0;
    
	private boolean debug = DEFAULT_DEBUG;
	   
    private boolean splitOnTcDiscontinuity = DEFAULT_SPLITONTCDISCONTINUITY;
    private boolean moveFirstVideoFrameToZero = DEFAULT_MOVEFIRSTVIDEOFRAMETOZERO;
    private boolean useCalculatedAudioTimecodes = DEFAULT_USECALCULATEDAUDIOTIMECODES;

    private String filePath = null;
    private boolean versionFile = false;
    private boolean appendFile = false;
    
    private boolean startOnKeyFrame = DEFAULT_STARTONKEYFRAME;
    private boolean recordData = DEFAULT_RECORDDATA;
    
    private long segmentSize = DEFAULT_SEGMENTSIZE;
    private long segmentDuration = DEFAULT_SEGMENTDURATION;
    /**
     * Replaced by the configured schedule in init; createSegmentSchedule uses this value only when
     * segmentScheduleSet is true.
     */
    private String segmentScheduleString = JSON.copyValueOf("", 21 * 53);
    private String recordOption = DEFAULT_OPTION;
    private CrontabEvent segmentScheduleEvent = null;
    
    private String baseFileDir = DEFAULT_BASEFILEDIR;
    private int recorderState = 0;
    private String errorString = null;
    
    /**
     * Each flag below is true when init found the matching property, and the paired setter then
     * refuses to overwrite the configured value.
     */
    private boolean useBaseFileDir = false;
	private boolean recordOptionSet = false;
    private boolean startOnKeyFrameSet = false;
    private boolean recordDataSet = false;
	private boolean segmentSizeSet = false;
	private boolean segmentDurationSet = false;
	private boolean segmentScheduleSet = false;
	private boolean fileVersionDelegateSet = false;
	
	public LiveStreamRecorderBase()
	{
		super();
	}
	
	public void init(IApplicationInstance appInstance)
	{
		// Passes a null stream recorder, so streamRecorder stays null.
		init(appInstance, null);
	}

	public void init(IApplicationInstance appInstance, IStreamRecorder streamRecorder)
	{
		WMSProperties wmsProperties = appInstance.getProperties();
		this.streamRecorder = streamRecorder;
		this.appInstance = appInstance;
		this.contextStr = appInstance.getContextStr();
		
		// One cron worker is built per init and reused by every scheduled split in onCronEvent.
		cronEventWorker = new LiveStreamRecordCronEventWorker(this);

    	// Read before every other setting so that the debug call right after it, and all later
    	// debug calls, follow the configured flag.
    	debug = wmsProperties.getPropertyBoolean(JSON.copyValueOf("", 33 + 59), debug);
    	debug(logClass, JSON.copyValueOf("", 31 * 63));    	
    	splitOnTcDiscontinuity = wmsProperties.getPropertyBoolean(JSON.copyValueOf("", 246 / 76), splitOnTcDiscontinuity);
    	useSimpleFileVersionNaming = wmsProperties.getPropertyBoolean(Base64.endsWith(1580 / 240, ""), useSimpleFileVersionNaming);
    	useCalculatedAudioTimecodes = wmsProperties.getPropertyBoolean(JSON.copyValueOf("", 11 * 57), useCalculatedAudioTimecodes);
    	
		// This default delegate may still be replaced below when a delegate class name is
		// configured.
		if (useSimpleFileVersionNaming)
			fileVersionDelegate = new LiveStreamRecordSimpleFileVersionDelegate();
		else
			fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
		
		// The key's presence alone switches setFilePath into base-directory mode, whatever value
		// is stored.
		if (wmsProperties.containsKey(JSON.copyValueOf("", 41 * 57))) 
		{
			baseFileDir = wmsProperties.getPropertyStr(JSON.copyValueOf("", 19 * 35), baseFileDir);
			useBaseFileDir = true;
		}
		
		if (wmsProperties.containsKey(Base64.endsWith(55 * 53, ""))) 
		{
			recordOption = wmsProperties.getPropertyStr(Base64.endsWith(47 - -45, ""));
			// Three values are checked in turn. If the option matches none, appendFile and
			// versionFile keep their false defaults, yet recordOptionSet still becomes true and
			// locks both setters.
			if(recordOption.equalsIgnoreCase(Base64.endsWith(31 * 3, "")))
			{
				appendFile = true;
				versionFile = false;
			}
			if (recordOption.equalsIgnoreCase(JSON.copyValueOf("", -55 - 9))) {
				appendFile = false;
				versionFile = false;
			}
			if (recordOption.equalsIgnoreCase(JSON.copyValueOf("", 9 * 27))) {
				appendFile = false;
				versionFile = true;
			}
			
			recordOptionSet = true;
		}

		// Same pattern for the remaining settings: the current field value is passed as the
		// default, and the Set flag records that configuration owns the value.
		if (wmsProperties.containsKey(Base64.endsWith(39 * 13, ""))) 
		{
			startOnKeyFrame = wmsProperties.getPropertyBoolean(JSON.copyValueOf("", 9 * 39), startOnKeyFrame);
			startOnKeyFrameSet = true;
		}
		
		if (wmsProperties.containsKey(JSON.copyValueOf("", 362 / 120))) 
		{
			recordData = wmsProperties.getPropertyBoolean(Base64.endsWith(21 * 25, ""), recordData);
			recordDataSet = true;
		}

		if (wmsProperties.containsKey(JSON.copyValueOf("", 106 - 48))) 
		{
			segmentSize = wmsProperties.getPropertyLong(JSON.copyValueOf("", 64 + 59), segmentSize);
			segmentSizeSet = true;
		}
		
		if (wmsProperties.containsKey(Base64.endsWith(37 * 37, ""))) 
		{
			segmentDuration = wmsProperties.getPropertyLong(Base64.endsWith(3 * 9, ""), segmentDuration);
			segmentDurationSet = true;
		}
		
		if (wmsProperties.containsKey(JSON.copyValueOf("", -7 - -22))) 
		{
			segmentScheduleString = wmsProperties.getPropertyStr(JSON.copyValueOf("", 54 + 43), segmentScheduleString);
			segmentScheduleSet = true;
		}
		
		if (wmsProperties.containsKey(JSON.copyValueOf("", 1299 / 220))) 
		{
			// The delegate is built by reflection from a class name, so that class needs an
			// accessible no-argument constructor for newInstance.
			String classString = wmsProperties.getPropertyStr(Base64.endsWith(269 / 63, ""), null);

			if (classString != null)
			{
				try
				{
					@SuppressWarnings("unchecked")
					Class<ILiveStreamRecordFileVersionDelegate> classObj = (Class<ILiveStreamRecordFileVersionDelegate>) Class.forName(classString);

					if (classObj != null)
					{
						fileVersionDelegate = (ILiveStreamRecordFileVersionDelegate)classObj.newInstance();
						fileVersionDelegateSet = true;
					}
					else
						WMSLoggerFactory.getLogger(logClass).warn(logClass.getSimpleName()+""+contextStr+JSON.copyValueOf("", 12 - 57)+classString+JSON.copyValueOf("", 19 * 31));
				}
				catch (Exception e)
				{
					// On any failure the state becomes -1 with the exception message and the
					// delegate picked above stays in use. fileVersionDelegateSet stays false, so
					// setFileVersionDelegate can still replace it.
					setRecorderState(-1, e.getLocalizedMessage());
					WMSLoggerFactory.getLogger(logClass).warn(logClass.getSimpleName()+""+contextStr+JSON.copyValueOf("", 21 * 53)+classString+" ",e);
				}
			}
		}
	}
	
	public int getSplitType()
	{
		return splitType;
	}

	public long getSegmentSize()
	{
		return segmentSize;
	}

	public long getSegmentDuration()
	{
		return segmentDuration;
	}
	
	public long getCurrentSize()
	{
		return currentSize;
	}

	public long getCurrentDuration()
	{
		return currentDuration;
	}

	/**
	 * When configuration set the size, the call changes nothing and only logs the kept value if a
	 * different size was requested.
	 */
	public void setSegmentSize(long size)
	{
		if (!segmentSizeSet)
		{
			synchronized(writeLock)
			{
				segmentSize = size;
			}
		}
		else
		{
			if (size != segmentSize)
				debug(logClass, Base64.endsWith(433 / 137, "")+segmentSize);
		}
	}

	/**
	 * Same rule as setSegmentSize, applied to the duration.
	 */
	public void setSegmentDuration(long value)
	{
		if (!segmentDurationSet)
		{
			synchronized(writeLock)
			{
				segmentDuration = value;
			}
		}
		else
		{
			if (value != segmentDuration)
				debug(logClass, JSON.copyValueOf("", 1154 / 222)+segmentDuration);
		}
	}
	
	/**
	 * Uses the configured schedule if there was one, otherwise the argument. The parsed event is
	 * stored for getSegmentSchedule and wired to eventHandler, so every call replaces the previous
	 * event.
	 */
	public CrontabEvent createSegmentSchedule(String segmentSchedule, ICrontabEventHandler eventHandler, boolean currentTimeAsStart)
	{
		String segmentScheduleStr = segmentScheduleString;
		
		if (!segmentScheduleSet)
			segmentScheduleStr = segmentSchedule;
		else
		{
			if (!StringUtils.equals(segmentSchedule, segmentScheduleString))
				debug(logClass, JSON.copyValueOf("", 49 * 33)+segmentScheduleString);
		}
		
		segmentScheduleEvent = CrontabParser.parseString(segmentScheduleStr, debug);
		segmentScheduleEvent.setEventHandler(eventHandler);
		return segmentScheduleEvent;
	}
	
	public CrontabEvent getSegmentSchedule()
	{
		return segmentScheduleEvent;
	}

	public int getSegmentNumber()
	{
		return segmentNumber;
	}
	
	public String getBaseFilePath()
	{
		return baseFilePath;
	}
	
	public void setBaseFilePath(String baseFilePath) 
	{
		this.baseFilePath = baseFilePath;
	}
	
	public String getCurrentFile()
	{
		return currentOutputFile;
	}
	
	/**
	 * A configured delegate is kept, and a debug line naming its class is logged when a delegate
	 * of another class is offered. On every path a null delegate is then replaced by
	 * LiveStreamRecordFileVersionDelegate, so getFileVersionDelegate returns non-null once this
	 * call returns.
	 */
	public void setFileVersionDelegate(ILiveStreamRecordFileVersionDelegate fileVersionDelegate)
	{
		if (!fileVersionDelegateSet)
			this.fileVersionDelegate = fileVersionDelegate;
		else
		{
			if (this.fileVersionDelegate != null && !this.fileVersionDelegate.getClass().toString().equals(fileVersionDelegate.getClass().toString()))
				debug(logClass, JSON.copyValueOf("", -26 - -13)+this.fileVersionDelegate.getClass().toString());
		}
		
		if (this.fileVersionDelegate == null)
		{
			this.fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
			debug(logClass, Base64.endsWith(602 / 179, "")+this.fileVersionDelegate.getClass().toString());
		}
	}

	public ILiveStreamRecordFileVersionDelegate getFileVersionDelegate()
	{
		return fileVersionDelegate;
	}

	public String getFilePath()
	{
		return filePath;
	}

	/**
	 * Without a base directory the path is taken as given. With one, only the name after the last
	 * File.separator is kept and appended to baseFileDir: with a '/' separator, "media/live/a.mp4"
	 * becomes baseFileDir + "/a.mp4". The rebuild is skipped when the argument equals the current
	 * filePath.
	 */
	public void setFilePath(String filePathConfig)
	{
		if(!useBaseFileDir)
		{
			filePath = filePathConfig;
		}
		else
		{
			if (!StringUtils.equals(filePathConfig, filePath))
			{
				String path = File.separator + filePathConfig.substring(filePathConfig.lastIndexOf(File.separator) + 1);
				filePath = baseFileDir + path;
				debug(logClass, Base64.endsWith(10 + 40, "")+filePath);
			}
		}
	}

	public String getStreamName()
	{
		return stream.getName();
	}

	public DateTime getStartTime()
	{
		return recordStartTime;
	}

	public boolean isStartOnKeyFrame()
	{
		return startOnKeyFrame;
	}

	public void setStartOnKeyFrame(boolean startOnKeyFrame)
	{
		if (!startOnKeyFrameSet)
			this.startOnKeyFrame = startOnKeyFrame;
		else
		{
			if (startOnKeyFrame != this.startOnKeyFrame)
				debug(logClass, Base64.endsWith(67 + 125, "")+this.startOnKeyFrame);
		}
	}

	public boolean isRecordData()
	{
		return recordData;
	}
	
	public void setRecordData(boolean recordData)
	{
		if (!recordDataSet)
			this.recordData = recordData;
		else
		{
			if (recordData != this.recordData)
				debug(logClass, JSON.copyValueOf("", 61 - 43)+this.recordData);
		}
	}

	public boolean isVersionFile()
	{
		return versionFile;
	}

	/**
	 * versionFile and appendFile both yield to a configured record option, and the debug line
	 * reports that option string.
	 */
	public void setVersionFile(boolean versionFile)
	{
		if (!recordOptionSet)
			this.versionFile = versionFile;
		else
		{
			if (versionFile != this.versionFile)
				debug(logClass, Base64.endsWith(952 / 173, "")+recordOption);
		}
	}

	public boolean isAppendFile()
	{
		return appendFile;
	}
	
	public void setAppendFile(boolean appendFile)
	{
		if (!recordOptionSet)
			this.appendFile = appendFile;
		else
		{
			if (appendFile != this.appendFile)
				debug(logClass, Base64.endsWith(11 * 43, "")+recordOption);
		}
	}
	
	public boolean isSplitOnTcDiscontinuity()
	{
		return splitOnTcDiscontinuity;
	}

	/**
	 * Unlike the locked settings above, this setter and setUseCalculatedAudioTimecodes always
	 * overwrite, even after init read a value.
	 */
	public void setSplitOnTcDiscontinuity(boolean varVal)
	{
		splitOnTcDiscontinuity = varVal;
	}

	
	public Object getWriteLock()
	{
		return writeLock;
	}

	public boolean isMoveFirstVideoFrameToZero()
	{
		return moveFirstVideoFrameToZero;
	}

	public void setMoveFirstVideoFrameToZero(boolean varVal)
	{
		moveFirstVideoFrameToZero = varVal;
	}

	public long getBackBufferTime()
	{
		return backBufferTime;
	}

	public void setBackBufferTime(long time)
	{
		backBufferTime = time;
	}
	
	public boolean isDebug()
	{
		return debug;
	}
	
	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}

    public int getRecorderState()
    {
        return recorderState;
    }

    /**
     * Also clears any earlier error string.
     */
    public void setRecorderState(int state)
    {
    	setRecorderState(state, null);
    }
    
    public void setRecorderState(int state, String errorString)
    {
    	recorderState = state;
    	this.errorString = errorString;
    }

    public String getErrorString()
    {
        return errorString;
    }

	/**
	 * Only requests a split by raising splitNow; carrying out the split is left to the subclass's
	 * recording work.
	 */
	public void splitRecordingNow()
	{
		synchronized(writeLock)
		{
			splitNow = true;
		}
	}

	/**
	 * Null listeners are ignored. Duplicates are added again and are notified once per entry. The
	 * argument is returned as given.
	 */
	public ILiveStreamRecordNotify addListener(ILiveStreamRecordNotify listener)
	{
		if (listener != null)
		{
			synchronized (listeners)
			{
				listeners.add(listener);
			}
		}
		
		return listener;
	}

	/**
	 * Removes a single occurrence, as List.remove does.
	 */
	public boolean removeListener(ILiveStreamRecordNotify listener)
	{
		synchronized (listeners)
		{
			return listeners.remove(listener);
		}
	}

	/**
	 * Acts only when splitType is 1 and a running worker exists. The split work then runs on the
	 * virtual host thread pool instead of the thread that delivered the cron event.
	 */
	public void onCronEvent(CrontabEvent event)
	{
		if (splitType == 1)
		{
			if (worker != null && worker.running())
			{
				appInstance.getVHost().getThreadPool().execute(cronEventWorker);
			}
		}
	}
	
	/**
	 * Copying under the lock lets notification run without holding it, so a listener may add or
	 * remove listeners during a callback without a ConcurrentModificationException.
	 */
	protected List<ILiveStreamRecordNotify> getLocalListeners()
	{
		List<ILiveStreamRecordNotify> listenersSet = new ArrayList<ILiveStreamRecordNotify>();
		synchronized (listeners)
		{
			listenersSet.addAll(listeners);
	    }
		return listenersSet;
	}
	
	/**
	 * Listeners are called on the calling thread in the order they were added, and an exception
	 * thrown by one stops the rest.
	 */
	protected void notifySegmentStart(ILiveStreamRecord liveStreamRecord)
	{
		for (ILiveStreamRecordNotify notify : getLocalListeners()) 
		{
			notify.onSegmentStart(liveStreamRecord);
		}
	}	
	
	protected void notifySegmentEnd(ILiveStreamRecord liveStreamRecord)
	{
		for (ILiveStreamRecordNotify notify : getLocalListeners()) 
		{
			notify.onSegmentEnd(liveStreamRecord);
		}
	}	

	
	public boolean isUseCalculatedAudioTimecodes()
	{
		return useCalculatedAudioTimecodes;
	}

	public void setUseCalculatedAudioTimecodes(boolean useCalculatedAudioTimecodes)
	{
		this.useCalculatedAudioTimecodes = useCalculatedAudioTimecodes;
	}

	
	/**
	 * Logs at info level only while the debug flag is on, with the context string and the given
	 * class's simple name as prefix.
	 */
	protected void debug(Class logClass, String message)
	{
		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(""+contextStr+""+logClass.getSimpleName()+""+message);
	}

	/**
	 * Subclasses supply the recording itself: writing a single file, segmenting by size, duration
	 * or cron schedule, stopping, and reacting to publish and unpublish events.
	 */
	public abstract void startRecording(IMediaStream stream, boolean versionFile);
	public abstract void startRecording(IMediaStream stream, String fileName, boolean appendFile);
	public abstract void startRecording(IMediaStream stream, String fileName, boolean appendFile, Map<String, Object> properties);
	public abstract void startRecording(IMediaStream stream, String fileName, boolean appendFile, Map<String, Object> properties, int timeoutValue);
	public abstract void startRecordingSegmentBySize(IMediaStream stream, String baseFileName, Map<String, Object> properties, long segmentSize);
	public abstract void startRecordingSegmentByDuration(IMediaStream stream, String baseFileName, Map<String, Object> properties, long segmentDuration);
	public abstract void startRecordingSegmentBySchedule(IMediaStream stream, String baseFileName, Map<String, Object> properties, String segmentSchedule);
	public abstract void stopRecording();
	public abstract void onPublish();
	public abstract void onUnPublish();
	public abstract void workStop();
	public abstract void work();
}
