/*
 * Holds the shared configuration and statistics for push-publish targets, leaving connect and
 * disconnect to subclasses. init copies the stream-map and config maps and feeds each through
 * load, which hands recognized keys to setters that ignore null. It then logs any leftover keys
 * when debug logging is on and registers a per-stream IOPerformanceCounter with the
 * commons-modeler Registry. That counter collects outgoing message counts and byte rate, and add
 * and addIOPerformance2 push its growth since their own previous calls into caller-supplied
 * counters. createPushPublishSession wraps this object in a PushPublishSessionBase.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.modeler.Registry;
import org.w3c.dom.Element;

public abstract class PushPublishBase implements IPushPublish
{
	public static final Class<PushPublishBase> CLASS = PushPublishBase.class;
	public static final String CLASSNAME = "";

	protected int pushPublishType = PUSHPUBLISH_TYPE_UNKNOWN;
	protected boolean pushPublishStreamDebug = false;
	
	protected int reconnectWaitTime = 0;
	protected int mapFileIndex = 0;
	/**
	 * Created once per instance; the initializer block below stores the version text from
	 * getPushPublishVersionStr in it under a fixed key.
	 */
	protected WMSProperties properties = new WMSProperties();
	private boolean adaptiveStreaming=false;
	@SuppressWarnings("unused")
	protected String userName = null;
	@SuppressWarnings("unused")
	protected String password = null;
	protected IApplicationInstance appInstance = null;
	protected String srcStreamName = null;
	protected IMediaStream srcStream = null;
	protected String dstStreamName = null;
	protected String hostname = null;
	protected InetAddress inetAddr;
	/**
	 * Default used until a port value is loaded; a port string that does not decode replaces it
	 * with 0.
	 */
	protected int port = 1935;
	protected String mImplementation = null;
	protected String mType;
	protected boolean sendOriginalTimecodes = true;
	protected long originalTimecodeThreshold = 0;


    /**
     * Per-instance counter registered in init and read by getBandwidth, the message-count methods
     * and both add methods.
     */
    private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();

    /**
     * Snapshots of ioPerformanceCounter taken by add and addIOPerformance2 respectively; each is
     * the baseline for the next delta on its own path.
     */
    protected IOPerformanceCounter totalIOPerformanceLast;
    protected IOPerformanceCounter totalIOPerformance2Last;

	{
		// Instance initializers run before any constructor body, so the properties already hold
		// this entry when subclass constructors start.
		properties.put(Base64.endsWith(29*27, ""), getPushPublishVersionStr());
	}
	
	@SuppressWarnings("unchecked")
	public void init(IApplicationInstance appInstance, String streamName, IMediaStream stream, HashMap<String,String> map, HashMap<String,String> config, boolean isDebugLog)
	{
		setAppInstance(appInstance);
		
		// loadStreamMap
		HashMap<String,String> streamMap = new HashMap<String,String>(map);
		// Timecode settings are reset before loading so a previous init cannot carry over; within
		// init only the adaptive-streaming flag or explicit timecode keys in the maps turn them
		// back on.
		setSendOriginalTimecodes(false); // always default to false
		setOriginalTimecodeThreshold(0L);
		
		// load reads from the copy, so the caller's map is left untouched.
		load(streamMap);
		// The argument can only switch debug logging on; a false argument keeps whatever the
		// stream map set, and the config map loaded next can still switch it off.
		if (isDebugLog)
		{
			pushPublishStreamDebug = isDebugLog;
		}
		
		PushPublishUtils.removeMapString(streamMap, Base64.endsWith(51+85, ""));
		PushPublishUtils.removeMapString(streamMap, JSON.copyValueOf("", 43*21));
		// Anything still in the map after load and these removals was not recognized, so debug
		// mode lists those keys.
		if (pushPublishStreamDebug) {
			for (String key:streamMap.keySet())
				WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 23*23) + key);
		}
		
		// loadMap
		HashMap<String,String> dataMap = new HashMap<String,String>(config);
		// Config is loaded after the stream map, so for a key present in both the config value
		// wins, because every setter called by load overwrites whenever its value is non-null.
		load(dataMap);
		PushPublishUtils.removeMapString(dataMap, Base64.endsWith(47*33, ""));		
		PushPublishUtils.removeMapString(dataMap, Base64.endsWith(715/155, ""));
		if (pushPublishStreamDebug) {
			for (String key:dataMap.keySet())
				WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(52-9, "") + key);
		}
		
		// Set after both loads; a null streamName leaves any earlier name because setSrcStreamName
		// ignores null.
		setSrcStreamName(streamName);
		this.srcStream = stream;
		
		try
		{

			// The registration name combines application name, instance name and stream name, so
			// each stream gets its own entry. A null appInstance makes this throw
			// NullPointerException, which the catch below logs like any registration failure
			// instead of aborting init.
			String objName = JSON.copyValueOf("", 23*25) +
									   	 appInstance.getApplication().getName() + 
									   	 Base64.endsWith(9-4, "") + 
									   	 appInstance.getName() + 
									   	 Base64.endsWith(44-15, "") + 
									   	 streamName + 
									   	 Base64.endsWith(1138/175, "");
									   	 
            Registry registry = Registry.getRegistry(null, null);
            registry.registerComponent(ioPerformanceCounter, objName, ioPerformanceCounter.getClass().getName());	
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 122+5)+e.getMessage());
			if (pushPublishStreamDebug)
				e.printStackTrace();							
		}
	}
	
	public String getImplementation()
	{
		return mImplementation;
	}
	
	public void setImplementation(String mImplementation)
	{
		// Null is ignored here and in the other String setters so load can pass absent keys
		// without clearing earlier values.
		if(mImplementation==null)
			return;

		this.mImplementation = mImplementation;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
	
	
	
	protected String getConfigDataOrDefault(Element config, String nodeName, String defaultValue)
	{
		String value = XMLUtils.getNodeValueByTagName(config, nodeName);
		if (value == null)
			return defaultValue;
		return value;
	}
	
	/**
	 * Integer.parseInt throws NumberFormatException for null as well as for non-numeric text, so a
	 * missing node and a bad value both yield the default; for example "12" gives 12 and "abc"
	 * gives defaultValue.
	 */
	protected int getConfigDataOrDefault(Element config, String nodeName, int defaultValue)
	{
		String val = XMLUtils.getNodeValueByTagName(config, nodeName);
		int intval = 0;
		try {
			intval = Integer.parseInt(val);
		} catch (NumberFormatException e) {
			if (pushPublishStreamDebug)
				e.printStackTrace();
			return defaultValue;
		}
		return intval;		
	}
	
	/**
	 * Unlike the int variant, a present but invalid value does not fall back to the default:
	 * Boolean.parseBoolean returns false for anything but "true" in any letter case, so "yes"
	 * gives false.
	 */
	protected boolean getConfigDataOrDefault(Element config, String nodeName, boolean defaultValue)
	{
		String value = XMLUtils.getNodeValueByTagName(config, nodeName);
		if (value != null)
			return Boolean.parseBoolean(value);
		return defaultValue;
	}
	
	
	public boolean isAdaptiveStreaming() {
		return adaptiveStreaming;
	}

	public void setAdaptiveStreaming(boolean adaptiveStreaming) {
		this.adaptiveStreaming = adaptiveStreaming;
	}

	/**
	 * Enabling adaptive streaming also turns on original timecodes with a threshold of 1024*1024 =
	 * 1048576. A false value leaves both timecode settings alone.
	 */
	private final void loadAdaptiveStreaming(String adaptiveStreaming) {
		if(adaptiveStreaming==null)
			return;
		
		this.adaptiveStreaming=Boolean.parseBoolean(adaptiveStreaming);
		
		if(this.adaptiveStreaming) {
			setSendOriginalTimecodes(true);
			setOriginalTimecodeThreshold(1024*1024);
		}
	}

	public boolean isSendOriginalTimecodes()
	{
		return sendOriginalTimecodes;
	}

	public void setSendOriginalTimecodes(boolean sendOriginalTimecodes)
	{
		this.sendOriginalTimecodes = sendOriginalTimecodes;
	}

	private void loadSendOriginalTimecodes(String sendOriginalTimecodes) {
		if(sendOriginalTimecodes==null)
			return;
		
		this.sendOriginalTimecodes = Boolean.parseBoolean(sendOriginalTimecodes);
	}

	public long getOriginalTimecodeThreshold()
	{
		return originalTimecodeThreshold;
	}

	public void setOriginalTimecodeThreshold(long originalTimecodeThreshold)
	{
		this.originalTimecodeThreshold = originalTimecodeThreshold;
	}

	/**
	 * Parsed with getNumberFromString, so text that does not decode sets the threshold to 0 rather
	 * than keeping the old value.
	 */
	public void setOriginalTimecodeThreshold(String originalTimecodeThreshold)
	{
		if(originalTimecodeThreshold==null)
			return;
		
		this.originalTimecodeThreshold = getNumberFromString(originalTimecodeThreshold);
	}
	
	public String getUserName()
	{
		return userName;
	}

	public void setUserName(String userName)
	{
		if(userName == null)
			return;
		
		this.userName = userName;
	}
	
	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		if(password == null)
			return;
		
		this.password = password;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}
	
	public String getSrcStreamName()
	{
		return srcStreamName;
	}

	public void setSrcStreamName(String streamName)
	{
		if(streamName == null)
			return;
		
		this.srcStreamName = streamName;
	}
	
	public String getDstStreamName()
	{
		return dstStreamName;
	}

	public void setDstStreamName(String streamName)
	{
		if(streamName == null)
			return;
		
		this.dstStreamName = streamName;
	}
	
	/**
	 * Sets the source name, with the same effect as setSrcStreamName.
	 */
	public void setStreamName(String streamName)
	{
		if(streamName == null)
			return;
		
		this.srcStreamName = streamName;
	}

	public String getHostname()
	{
		return hostname;
	}

	/**
	 * Same effect as setHostname; load uses this one.
	 */
	public void setHost(String host)
	{
		if(host == null)
			return;
		
		this.hostname = host;
	}
	
	public void setHostname(String host)
	{
		if(host == null)
			return;
		
		this.hostname = host;
	}
	
	public void setDebugLog(boolean isDebugLog)
	{
		pushPublishStreamDebug = isDebugLog;
	}
	
	/**
	 * Any value other than "true" in any letter case turns debug logging off; null leaves it as
	 * is.
	 */
	private void loadDebugLog(String isDebugLog)
	{
		if (isDebugLog != null) {
			isDebugLog = isDebugLog.toLowerCase(Locale.ENGLISH);
			pushPublishStreamDebug = Boolean.parseBoolean(isDebugLog);
		}
	}

	public int getPort()
	{
		return port;
	}
	
	public void setPort(int port)
	{
		this.port = port;
	}
	
	/**
	 * Goes through Integer.decode in getNumberFromString, so "1935" gives 1935, "0x50" gives 80,
	 * and "abc" gives 0, replacing the 1935 default.
	 */
	public void setPort(String portString)
	{
		if(portString == null)
			return;
		
		this.port = getNumberFromString(portString);
	}

	/**
	 * Builds a text from the release version and build number followed by system property values
	 * joined with fixed separators. A further pair of lower-cased values is added only when two
	 * particular properties are both set. A missing property in the unconditional part is
	 * concatenated as the text null.
	 */
	public static String getPushPublishVersionStr()
	{
		
		String clientStr = "";
		
		if (clientStr.length() > 0)
			clientStr += JSON.copyValueOf("", 13*13);
		
		clientStr += System.getProperty(JSON.copyValueOf("", 55+29)) +
					 JSON.copyValueOf("", 63-(-35)) +
					 System.getProperty(Base64.endsWith(-16-(-49), "")) +
	 				 Base64.endsWith(63+119, "") +
					 System.getProperty(Base64.endsWith(54+7, ""));
		
		if (clientStr.length() > 0)
			clientStr += JSON.copyValueOf("", 37*61);
		
		clientStr += System.getProperty(JSON.copyValueOf("", 107+72)) +
					 JSON.copyValueOf("", 43*27) +
					 System.getProperty(JSON.copyValueOf("", 63*53)) +
					 JSON.copyValueOf("", 289/84) +
					 System.getProperty(JSON.copyValueOf("", 3*43)) +
					 Base64.endsWith(21*15, "") +
					 System.getProperty(JSON.copyValueOf("", 39*61)) +
					 Base64.endsWith(63-56, "") +
					 System.getProperty(Base64.endsWith(661/179, ""));
		
		if (System.getProperty(Base64.endsWith(25+76, "")) != null && System.getProperty(JSON.copyValueOf("", 766/231)) != null)
		{
			if (clientStr.length() > 0)
				clientStr += JSON.copyValueOf("", 37*51);
			clientStr += System.getProperty(Base64.endsWith(51*11, "")).toLowerCase() +
						 "" +
						 System.getProperty(JSON.copyValueOf("", -53-(-10))).toLowerCase();         
			  
		}

		if (clientStr.length() > 0)
			clientStr = Base64.endsWith(-45-38, "") + clientStr + "";

		return Base64.endsWith(1102/170, "") +
					 ReleaseInfo.getVersion() +
					 JSON.copyValueOf("", 9-(-12)) +
					 ReleaseInfo.getBuildNumber() +
					 clientStr;
	}
	
	/**
	 * Reads each recognized key through PushPublishUtils.removeMapString and passes the value to
	 * its setter; every setter here skips null, so keys not in the map leave fields unchanged. The
	 * adaptive-streaming key is handled before the threshold and send-timecodes keys, so explicit
	 * values for those in the same map override the adaptive defaults.
	 */
	public void load(HashMap<String,String> map)
	{
		loadDebugLog(PushPublishUtils.removeMapString(map, JSON.copyValueOf("", 574/169)));
		setHost(PushPublishUtils.removeMapString(map, JSON.copyValueOf("", 15*31)));
		loadAdaptiveStreaming(PushPublishUtils.removeMapString(map, JSON.copyValueOf("", -55-32)));
		setImplementation(PushPublishUtils.removeMapString(map, Base64.endsWith(508/76, "")));
		setOriginalTimecodeThreshold(PushPublishUtils.removeMapString(map, Base64.endsWith(-46-(-2), "")));
		setPassword(PushPublishUtils.removeMapString(map, JSON.copyValueOf("", 49*31)));
		setPort(PushPublishUtils.removeMapString(map, JSON.copyValueOf("", 37*39)));
		loadSendOriginalTimecodes(PushPublishUtils.removeMapString(map, JSON.copyValueOf("", -42-9)));
		setDstStreamName(PushPublishUtils.removeMapString(map, JSON.copyValueOf("", 102+125)));
		loadType(PushPublishUtils.removeMapString(map, JSON.copyValueOf("", 23-25)));
		setUserName(PushPublishUtils.removeMapString(map, Base64.endsWith(847/153, "")));
		// Unlike the port, the map file index is parsed with Integer.parseInt, so a non-numeric
		// value throws NumberFormatException out of load and out of init.
		setMapFileIndex(PushPublishUtils.removeMapString(map, JSON.copyValueOf("", 744/224)));
	}
	
	private final void loadType(String type)
	{
		if(type==null)
			return;
		this.mType = type;
	}
	
	/**
	 * Null, empty or undecodable input gives 0; Integer.decode also accepts a sign, hex prefixes
	 * and a leading 0 for octal, so "010" gives 8.
	 */
	protected static int getNumberFromString(String value)
	{
		if (value == null || value.length() < 1)
			return 0;
		
		int outval;
		try {
			outval = Integer.decode(value);
		} catch (NumberFormatException e) {
			outval = 0;
		}		
		return outval;		
	}

	@Override
	public int getMapFileIndex() {
		return mapFileIndex;
	}

	@Override
	public void setMapFileIndex(String mapFileIndex) {
		if(mapFileIndex == null)
			return;

		this.mapFileIndex = Integer.parseInt(mapFileIndex);
	}

	@Override
	public int getReconnectWaitTime()
	{
		return reconnectWaitTime;
	}

	@Override
	public void setReconnectWaitTime(int reconnectWaitTime)
	{
		this.reconnectWaitTime = reconnectWaitTime;
	}
	

    /**
     * Output byte rate as measured by the counter registered in init.
     */
    public double getBandwidth()
    {
      double outBytesRate = this.ioPerformanceCounter.getFileOutBytesRate();
      return outBytesRate;
    }

    @Override
	public int getPushPublishType()
	{
		return pushPublishType;
	}

	@Override
	public IPushPublishSession createPushPublishSession()
	{
		// The session keeps a reference back to this object as its implementation.
		IPushPublishSession session = new PushPublishSessionBase();
		session.setPushPublishImpl(this);
		return session;
	}

	@Override
	public IMediaStream getSrcStream()
	{
		return srcStream;
	}

	@Override
	public void setSrcStream(IMediaStream srcStream) {
		this.srcStream = srcStream;
	}

	@Override
	public String getContextStr()
	{
		return "";
	}
	
    public void incrementMessagesOut(long messageCount)
    {
        this.ioPerformanceCounter.incrementMessagesOut(messageCount);
    }

    public long getMessagesOutCount()
    {
      return this.ioPerformanceCounter.getMessagesOutCount();
    }

    
    /**
     * Clones the live counter, adds the change since this method's last snapshot into the given
     * counter, and keeps the clone as the new baseline, so repeated calls add each increment only
     * once. addIOPerformance2 does the same with its own baseline, so two aggregators can be fed
     * independently.
     */
    public void add(IOPerformanceCounter ioPerformance)
    {
      IOPerformanceCounter totalIOPerformance = this.ioPerformanceCounter.clone();

      ioPerformance.addDifference(totalIOPerformance, this.totalIOPerformanceLast);

      this.totalIOPerformanceLast = totalIOPerformance;
    }
    
    public void addIOPerformance2(IOPerformanceCounter ioPerformance)
    {
      IOPerformanceCounter totalIOPerformance2 = this.ioPerformanceCounter.clone();

      ioPerformance.addDifference(totalIOPerformance2, this.totalIOPerformance2Last);

      this.totalIOPerformance2Last = totalIOPerformance2;
    }
}
