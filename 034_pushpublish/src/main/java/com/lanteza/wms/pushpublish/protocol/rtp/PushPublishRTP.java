/*
 * Configures and drives one RTP push-publish destination. init resolves the SDP directory from
 * properties, and load feeds the RTP settings from the parameter map through the setters. connect
 * then builds an RTPDestination from those settings and starts a PushPublishRTPRunner on it. When
 * a session is supplied through setRTPPushPublishSession, the SDP file is written and failure
 * counting begins; disconnect stops the runner and may delete that file. The connected flag is
 * read and written under lock, and traffic statistics come from the session's RTPSession counters.
 */
package com.lanteza.wms.pushpublish.protocol.rtp;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.pushpublish.model.PushPublishBase;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPPushPublishSession;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;
import com.lanteza.wms.util.RTPUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PushPublishRTP extends PushPublishBase {

	public static final Class<PushPublishRTP> CLASS = PushPublishRTP.class;
	public static final String CLASSNAME = "";
	public static final String SDPFILEEXTENSION = "";
	/**
	 * Default directory; init may replace it with property values and then expands variables in
	 * it.
	 */
	private String sdpDirectory = Base64.endsWith(95, "");
	protected RTPPushPublishSession rtpPushPublishSession = null;

	/**
	 * When true, connect and getContextStr use one host and port for both audio and video;
	 * separate audio or video settings turn it off.
	 */
	protected boolean singleStreamAV = true;
	protected int audioPort = -1;
	protected int videoPort = -1;
	protected String audioHost;
	protected String videoHost;
	protected boolean isRTPWrapped = false;
	protected boolean writeSDPFiles = true;
	protected boolean removeSDPFiles = true;
	protected RTPDestination mRtpDestination;

	String hostType;
	private int timeToLive = 63;
	private long rtpStreamWaitTimeout = 5000;
	/**
	 * -1 means no session has been set yet, and resets are not counted; setRTPPushPublishSession
	 * moves it to 0, after which each resetConnection adds one.
	 */
	private long messagesFailedCount = -1;
	private long connectionAttempts = 0;
	private boolean connected = false;
	/**
	 * Set by connect and cleared by disconnect, so it is non-null only while a runner is meant to
	 * be active.
	 */
	PushPublishRTPRunner runner = null;
	/**
	 * Guards connected, which other threads may write through setConnectionStatus and read through
	 * isConnected.
	 */
	protected Object lock = new Object();	
	
	public PushPublishRTP() {
		super();
		pushPublishType = 2;
	}

	public void init(IApplicationInstance appInstance, String dstStreamName, IMediaStream stream, HashMap<String, String> parms, HashMap<String, String> streamParms, boolean streamDebug)
	{
		super.init(appInstance, dstStreamName, stream, parms, streamParms, streamDebug);
		
		// Variables made available to expandEnvironmentVariables when the SDP directory path is
		// resolved below.
		Map<String, String> envmap = new HashMap<String, String>();
		envmap.put(Base64.endsWith(91, ""), appInstance.getVHost().getName());
		envmap.put(Base64.endsWith(156, ""), appInstance.getVHost().getHomePath());
		envmap.put(JSON.copyValueOf("", 175), appInstance.getApplication().getName());
		envmap.put(JSON.copyValueOf("", 102), appInstance.getName());
		
		// Application-level property first, then the publisher's own properties override it, and
		// only the final value is expanded.
		this.sdpDirectory = appInstance.getProperties().getPropertyStr(Base64.endsWith(69, ""),this.sdpDirectory);
		this.sdpDirectory = properties.getPropertyStr(JSON.copyValueOf("", 5),this.sdpDirectory);
		this.sdpDirectory = SystemUtils.expandEnvironmentVariables(this.sdpDirectory, envmap);
	}

	public void connect() 
	{
		
		try {
			// Each connect starts a fresh destination, so nothing carries over from an earlier
			// connection.
			connectionAttempts=0;
			mRtpDestination = new RTPDestination();
			mRtpDestination.setHostType(hostType);
			mRtpDestination.setTTL(timeToLive);
			
			
			mRtpDestination.setName(dstStreamName);
			
			
			// Precedence in the single-stream case: hostname/port, then audio, then video; the
			// first pair with a non-empty host and positive port wins.
			if(singleStreamAV || (audioPort == videoPort && audioHost == videoHost) )
			{
				if(hostname.length() >0 && port >0) {
					mRtpDestination.setHost(hostname);
					mRtpDestination.setStreamPort(port);
				}
				else if(audioHost.length() >0 && audioPort >0) {
					mRtpDestination.setHost(audioHost);
					mRtpDestination.setStreamPort(audioPort);
				}
				else if(videoHost.length() >0 && videoPort >0) {
					mRtpDestination.setHost(videoHost);
					mRtpDestination.setStreamPort(videoPort);
				}
				else {
					// Only logs; the runner is still created below with no host or port on the
					// destination.
					WMSLoggerFactory.getLogger(CLASS).error(Base64.endsWith(5, ""));
				}

			}
			else 
			{
				// Separate audio and video endpoints are passed as they stand, without the length
				// or port checks of the branch above.
				mRtpDestination.setAudioHost(audioHost);
				mRtpDestination.setAudioPort(audioPort);
				mRtpDestination.setVideoHost(videoHost);
				mRtpDestination.setVideoPort(videoPort);
			}
			
			mRtpDestination.setRTPWrapped(isRTPWrapped);	
			// A new runner is built on every connect; the previous one must already have been
			// released by disconnect.
			runner = new PushPublishRTPRunner(this,mRtpDestination);
			runner.start();
			
			
		} 
		catch(Exception e) {
			WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(35, ""),e);
		}	
	}
	
	/**
	 * Replaces the SDP file: deletes any existing copy, creates missing parent directories and
	 * writes the text with the platform default charset. Errors are logged, not thrown, and a null
	 * sdpData fails at getBytes and is logged the same way.
	 */
	private final void writeSDPFile(File sdpFile,String sdpData)
	{
		RandomAccessFile fos = null;
		try {
			if (sdpFile.exists())
			{
				try {
					sdpFile.delete();
				}catch (Exception e) {
					if (this.pushPublishStreamDebug)
						e.printStackTrace();
				}
			}
			File destSdpDir = sdpFile.getParentFile();
			if (destSdpDir!=null && !destSdpDir.exists())
			{
				try {
					destSdpDir.mkdirs();
				}catch (Exception e) {
					if (this.pushPublishStreamDebug)
						e.printStackTrace();
				}
			}
			
			fos = new WowzaRandomAccessFile(sdpFile, Base64.endsWith(34, ""));
			fos.write(sdpData.getBytes());
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("", 5), e);
		}
		// Close sits in its own try so the handle is released even after a failed write.
		try 
		{
			if (fos != null)
				fos.close();
			fos = null;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(CLASS).error(Base64.endsWith(621, ""), e);
		}
	}

	public void disconnect() {
		try {
			// The runner is stopped only when both a session and a runner exist; otherwise the
			// runner reference is kept.
			if (rtpPushPublishSession !=null && runner !=null) {
					runner.disconnect();
					this.rtpPushPublishSession = null;
					runner = null;
					connectionAttempts=0;
				}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("", 4), e);
		}
		
		// The file path is built from sdpDirectory, the sanitized source stream name, the
		// destination name and a suffix; the SDP file is removed only when both writing and
		// removal are enabled.
		if (this.writeSDPFiles)
		{
			if (this.removeSDPFiles)
			{
				String urlPrefix = "";
				String urlPostfix= urlPrefix + this.mRtpDestination.getName();
				File sdpFullPath = new File(this.sdpDirectory+urlPrefix+FileUtils.streamNameToValidFilename(getSrcStreamName())+urlPostfix+Base64.endsWith(989, ""));
				try 
				{
					if (sdpFullPath.exists())
						sdpFullPath.delete();
					sdpFullPath = null;
					
				} catch (Exception e) {
					sdpFullPath = null;
				}
			}
		}
	}
	
	public void resetConnection() {
		disconnect();
		connect();
		// Before any session has been set, the count stays -1. Example: after a session has been
		// set it is 0, and two resets make it 2.
		messagesFailedCount = messagesFailedCount == -1 ? -1 : messagesFailedCount+1;
	}
	
	/**
	 * With a positive timeout, connect runs later on a newly created single-thread scheduler, so
	 * this method returns before reconnecting; zero or negative reconnects at once.
	 */
	public void resetConnection(int connectTimeout) {
		disconnect();
		if (connectTimeout>0) {
			ScheduledExecutorService ex = Executors.newSingleThreadScheduledExecutor();
			ex.schedule(new Runnable() {
				@Override
				public void run() {
				    connect();
				 }
			}, connectTimeout, TimeUnit.MICROSECONDS);
		}
		else
			connect();
		messagesFailedCount = messagesFailedCount == -1 ? -1 : messagesFailedCount+1;
	}

	public RTPPushPublishSession getRTPPushPublishSession() 
	{
		return this.rtpPushPublishSession;
	}
	
	/**
	 * Stores the session, starts failure counting if it has not begun, and, when enabled, writes
	 * the session's SDP text to disk.
	 */
	public void setRTPPushPublishSession(RTPPushPublishSession rtpPushPublishSession) {
		this.rtpPushPublishSession = rtpPushPublishSession;
		messagesFailedCount = messagesFailedCount == -1 ? 0 : messagesFailedCount;

		if (this.writeSDPFiles) {
			String sdpStr = rtpPushPublishSession.getSDPData();
			if (sdpStr!=null) {
				// The destination values are applied to the SDP text only when the session
				// returned some; a null is passed on to writeSDPFile.
				sdpStr = RTPUtils.updateSDPDestination(mRtpDestination,sdpStr);
			}
			String urlPrefix = "";
			String urlPostfix= urlPrefix + mRtpDestination.getName();
			File sdpFullPath = new File(this.sdpDirectory+urlPrefix+FileUtils.streamNameToValidFilename(getSrcStreamName())+urlPostfix+JSON.copyValueOf("", 56));
			writeSDPFile(sdpFullPath,sdpStr);
		}
	}

	public IApplicationInstance getAppInstance()
	{
		return this.appInstance;
	}
	
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public String getSrcStreamName()
	{
		return this.srcStreamName;
	}
	
	/**
	 * A null name is ignored and the current name is kept.
	 */
	public void setSrcStreamName(String streamName)
	{
		if(streamName == null)
			return;
		this.srcStreamName = streamName;
	}
	
	public boolean isSingleStreamAV() 
	{
		return singleStreamAV;
	}

	public void setSingleStreamAV(boolean singleStreamAV) 
	{	
		this.singleStreamAV = singleStreamAV;
	}

	public void setSingleStreamAV(String value) 
	{
		this.singleStreamAV = Boolean.parseBoolean(value);
	}

	public String getHostname() {
		return hostname;
	}
	
	/**
	 * One host for all three fields, so the single-stream comparisons see the audio and video
	 * hosts as equal.
	 */
	public void setHost(String host)
	{
		if(host == null)	
			return;
		hostname = host;
		videoHost = host;
		audioHost = host;
	}
	
	/**
	 * Like setHost, keeps the shared, audio and video ports equal.
	 */
	public void setPort(int portnum) {
		this.port = portnum;
		this.videoPort = portnum;
		this.audioPort = portnum;
	}
	
	public void setPort(String port) {
		if(port == null)
			return;
		this.port = getNumberFromString(port);
		this.videoPort = this.port;
		this.audioPort = this.port;
	}	
	
	public int getAudioPort() 
	{	
		return audioPort;
	}
	
	/**
	 * Zero or negative values leave the port unchanged; unlike the String overload, this does not
	 * change singleStreamAV.
	 */
	public void setAudioPort(int port)
	{
		if(port >0)
			audioPort = port;
	}
	
	public String getAudioHost() 
	{
		return audioHost;
	}
	
	public void setAudioHost(String audioHost) 
	{
		if(audioHost == null)
			return;
		this.audioHost = audioHost;

		// A case-insensitive difference from the current video host, including a null video host,
		// switches to separate audio and video streams.
		if(!this.audioHost.equalsIgnoreCase(this.videoHost))
			setSingleStreamAV(false);
	}

	
	public String getVideoHost() 
	{
		return videoHost;
	}
	public void setVideoHost(String videoHost) 
	{
		if(videoHost == null)
			return;
		this.videoHost = videoHost;

		if(!videoHost.equalsIgnoreCase(this.audioHost))
			setSingleStreamAV(false);
	}
	public void setAudioPort(String port)
	{
		if(port == null)
			return;
		int audioPortNum = getNumberFromString(port);
		if(audioPortNum >0) {
			// Any positive audio port switches to separate streams, even if it equals the video
			// port.
			setSingleStreamAV(false);
			this.audioPort = audioPortNum;
		}
	}
	public int getVideoPort() 
	{	
		return this.videoPort;
	}
	public void setVideoPort(String port)
	{
		if(port == null)
			return;
		int videoPortNum = getNumberFromString(port);
		if(videoPortNum >0) {
			setSingleStreamAV(false);
			this.videoPort = videoPortNum;
		}
	}
	public boolean isRTPWrapped() 
	{	
		return this.isRTPWrapped;
	}
	public void setRTPWrapped(String isRTPWrapped)
	{
		if(isRTPWrapped == null)
			return;
		this.isRTPWrapped = Boolean.parseBoolean(isRTPWrapped);
	}
	
	public String getHostType() 
	{
		return hostType;
	}
	public void setHostType(String hostType) 
	{
		if (hostType!=null) {
			this.hostType = hostType;
		}
	}

	public void setTimeToLive(String strTimeToLive) 
	{
		if(strTimeToLive == null)
			return;
		try {
			// An unparsable value falls back to 63, the same as the field default.
			timeToLive = Integer.parseInt(strTimeToLive);
		} catch (NumberFormatException e) {
			timeToLive = 63;
			if (pushPublishStreamDebug)
				e.printStackTrace();
		}
	}
	public int getTimeToLive()
	{
		return this.timeToLive;
	}
	
	/**
	 * Each key is removed from parms as it is read, so the map keeps only keys this class did not
	 * consume.
	 */
	public void load(HashMap<String, String> parms)
	{
		super.load(parms);

		setHostType(PushPublishUtils.removeMapString(parms, JSON.copyValueOf("", 43)));
		
		// Several keys can set the wrapped flag; nulls are ignored, so the last present key wins.
		setRTPWrapped(parms.remove(JSON.copyValueOf("", 41)));
		setRTPWrapped(parms.remove(JSON.copyValueOf("", 3)));
		setRTPWrapped(parms.remove(JSON.copyValueOf("", 207)));
		setRTPWrapped(parms.remove(Base64.endsWith(9, "")));
		setRTPWrapped(PushPublishUtils.removeMapString(parms, JSON.copyValueOf("", 113)));
		
		setSingleStreamAV(PushPublishUtils.removeMapString(parms, Base64.endsWith(4, "")));
		setSrcStreamName(PushPublishUtils.removeMapString(parms, JSON.copyValueOf("", 1127)));
		setTimeToLive(PushPublishUtils.removeMapString(parms, Base64.endsWith(100, "")));
		
		// The video host is set before the audio host, so setAudioHost compares against the newly
		// loaded video host.
		setVideoHost(PushPublishUtils.removeMapString(parms, JSON.copyValueOf("", 3)));
		setAudioHost(PushPublishUtils.removeMapString(parms, JSON.copyValueOf("", 3)));
		setVideoPort(PushPublishUtils.removeMapString(parms, JSON.copyValueOf("", 83)));
		setAudioPort(PushPublishUtils.removeMapString(parms, Base64.endsWith(4, "")));
		
		setRtpStreamWaitTimeout(PushPublishUtils.removeMapString(parms, Base64.endsWith(217, "")));
			
	}
	
	public long getRtpStreamWaitTimeout() {
		return rtpStreamWaitTimeout;
	}

	public void setRtpStreamWaitTimeout(String rtpStreamWaitTimeout) {
		if(rtpStreamWaitTimeout == null)
			return;
		// Stores whatever getNumberFromString returns, without a range check.
		this.rtpStreamWaitTimeout = getNumberFromString(rtpStreamWaitTimeout);
	}
	
	public void setRtpStreamWaitTimeout(long rtpStreamWaitTimeout) {
		this.rtpStreamWaitTimeout = rtpStreamWaitTimeout;
	}

	@Override
	public IPushPublishSession createPushPublishSession()
	{
		// Each call makes a new session object bound back to this publisher.
		IPushPublishSession pushPublishSession = new PushPublishSessionRTP();
		pushPublishSession.setPushPublishImpl(this);
		return pushPublishSession;
	}
	
	@Override
	public String getContextStr()
	{
		String context = "";
		
		// Uses the same precedence as connect, so the context text names the endpoint connect
		// would choose.
		if(singleStreamAV || (audioPort == videoPort && audioHost == videoHost) ) {
			
			if(hostname.length() >0 && port >0) {
				context = (Base64.endsWith(663, "")) + hostname + "" + port;
			}
			else if(audioHost.length() >0 && audioPort >0) {
				context = (Base64.endsWith(175, "")) + audioHost + "" + audioPort;
			}
			else if(videoHost.length() >0 && videoPort >0) {
				context = (JSON.copyValueOf("", 98)) + videoHost + "" + videoPort;
			}
			else {
				WMSLoggerFactory.getLogger(CLASS).error(Base64.endsWith(481, ""));
			}
		}
		else {
			context = (JSON.copyValueOf("", 4)) + audioHost + "" + audioPort + (JSON.copyValueOf("", 6)) + JSON.copyValueOf("", 6) + videoHost + "" + videoPort;
		}
		return context;
	}

	public RTPDestination getmRtpDestination() {
		return mRtpDestination;
	}
	
	@Override
	public boolean isConnected() 
	{
		// Read under lock so the value matches the latest setConnectionStatus call from another
		// thread.
		Boolean c = false;
		synchronized (lock) {
			c = connected;
		}
		
		return c;
	}
	
	public void setConnectionStatus(Boolean conn) 
	{
		synchronized (lock) {
			connected=conn;
		}	
	}

	@Override
	public long getMessagesAttemptedCount() {
		RTPSession rtpSession = null;
		long count = 0;
		if (rtpPushPublishSession != null)
			rtpSession = rtpPushPublishSession.getRTPSession();
		if (rtpSession != null)
			count = rtpSession.getIOPerformanceCounter().getMessagesOutCount();
		return count;
    }
	
	@Override
	public long getMessagesRetriedCount() {
		return 0;
	}
	
	@Override
	public long getMessagesFailedCount() {
		// Hides the -1 sentinel from callers by reporting it as 0.
		return messagesFailedCount<=0 ? 0 : messagesFailedCount;
	}
	
	@Override
    public void add(IOPerformanceCounter ioPerformanceCounter)
    {
		RTPSession rtpSession = null;
		if (rtpPushPublishSession != null)
			rtpSession = rtpPushPublishSession.getRTPSession();
		if (rtpSession != null) {
			IOPerformanceCounter rtpSessionIOPerformanceCounterClone = rtpSession.getIOPerformanceCounter().clone();
			ioPerformanceCounter.addDifference(rtpSessionIOPerformanceCounterClone, totalIOPerformanceLast);
			totalIOPerformanceLast = rtpSessionIOPerformanceCounterClone;
		}
    }
	
	@Override
	public void addIOPerformance2(IOPerformanceCounter ioPerformanceCounter)
	{
		RTPSession rtpSession = null;
		if (rtpPushPublishSession != null)
			rtpSession = rtpPushPublishSession.getRTPSession();
		if (rtpSession != null) {
			IOPerformanceCounter rtpSessionIOPerformanceCounterClone = rtpSession.getIOPerformanceCounter().clone();
			ioPerformanceCounter.addDifference(rtpSessionIOPerformanceCounterClone, totalIOPerformance2Last);
			totalIOPerformance2Last = rtpSessionIOPerformanceCounterClone;
		}
	}
}
