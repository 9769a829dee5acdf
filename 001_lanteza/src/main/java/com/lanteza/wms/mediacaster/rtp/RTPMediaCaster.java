/*
 * Pulls a live RTP stream into the server: a data provider, loaded by class name from the caster's
 * properties, supplies session description data, and a pooled Reconnector thread retries until
 * openRTPSession builds an RTPSession, registers it and starts its stream and tracks. Two locks
 * coordinate the work: the shared lock guards running, session and the stream, while flagLock
 * guards the reconnectScheduled and watchdogRunning flags so only one Reconnector is active and it
 * does not start an attempt during a watchdog pass. Each watchdog pass compares the sequence
 * number of the last queued packet with the previous pass and, once no new data has arrived for
 * longer than streamTimeout, calls forceReset, which closes the session and schedules a new
 * Reconnector. init must run first, since it loads the provider, records the stream name and calls
 * connect. disconnect and shutdown clear running, which makes a pending Reconnector stop at its
 * next check.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

/**
 * Media caster whose connection lifecycle is driven by connect, forceReset and disconnect, with
 * the session itself built from provider-supplied description data.
 */
public class RTPMediaCaster extends MediaCaster
{
	private static final Class<RTPMediaCaster> loggerClass = RTPMediaCaster.class;
	
	public static final String RTSPTRANSPORTMODE_UDP_STR = "udp";
	public static final String RTSPTRANSPORTMODE_INTERLEAVE_STR = "";
	/**
	 * Transport mode codes; transportMode starts at the UDP code and init replaces it with the
	 * application instance's RTSP/RTP transport mode setting.
	 */
	public static final int RTSPTRANSPORTMODE_UNKNOWN = 0;
	public static final int RTSPTRANSPORTMODE_INTERLEAVE = 1;
	public static final int RTSPTRANSPORTMODE_UDP = 2;
	public static final int RTSPTRANSPORTMODE_TUNNEL = 3;

	/**
	 * True from the moment scheduleReconnect submits a Reconnector until that Reconnector leaves
	 * its loop on success or stop; guarded by flagLock.
	 */
	private boolean reconnectScheduled = false;
	/**
	 * True only while doWatchdog is running its internal pass; a Reconnector that wakes during
	 * that time skips its attempt.
	 */
	private boolean watchdogRunning = false;
	private Object flagLock = new Object();
	
	private String streamName = null;
	private boolean running = false;
	/**
	 * Non-null only after openRTPSession has fully started the stream, so the Reconnector treats a
	 * non-null value as success.
	 */
	private RTPSession session = null;

    /**
     * Stays null if the configured class could not be loaded, in which case getStreamInfo returns
     * null.
     */
    private IRTPSessionDescriptionDataProvider dataProvider = null;
    private IRTPSessionDescriptionSessionHandler sessionHandler = new RTPSessionDescriptionSessionHandler();
	private String dataProviderClassName =	JSON.copyValueOf("", 9 * 51);

	/**
	 * Cleared after the first failed port check so that repeated attempts do not log the same port
	 * warnings again; set back after a successful connect.
	 */
	private boolean logPortWarnings=true;

	/**
	 * Counts Reconnector runs over the caster's life; it is only used in log lines.
	 */
	private int reconnectCount = 0;
	
	private int transportMode = RTSPTRANSPORTMODE_UDP;
	
	/**
	 * Handed to the provider with each description request so the provider can report that the
	 * source went away.
	 */
	class RTPSessionDescriptionSessionHandler implements IRTPSessionDescriptionSessionHandler
	{
		public void onDisconnect()
		{
			synchronized(lock) 
			{
				// Checking running under the lock means a disconnect that has already cleared it
				// is not followed by a new reconnect.
				if (running) {
					forceReset();
				}
			}
		}
	}
	
	class Reconnector implements Runnable
	{
		private RTPMediaCaster caster = null;
		
		public Reconnector(RTPMediaCaster caster)
		{
			this.caster = caster;
		}

		/**
		 * Loops sleep, check, attempt until a session opens or the caster stops, notifying the
		 * application instance of each connect start, success and failure.
		 */
		public void run() {

			int s_reconnectCount = 0;
			synchronized(lock) 
			{
				reconnectCount++;
				s_reconnectCount = reconnectCount;
			}
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.copyValueOf("", 1373 / 235) +
					caster.hashCode() + "" + appInstance.getContextStr()+"" + streamName + JSON.copyValueOf("", 55 * 43) + s_reconnectCount);
			
			
			try
			{
				int iteration = 0;
				// Timecodes are reset once before any attempt, and the stream is marked not
				// running until a later watchdog pass sees data again.
				resetStreamTimecodes();
				
				synchronized(lock) 
				{
					setStreamRunning(false);
				}

				while (true)
				{
					long now = System.currentTimeMillis();
					
					// wait at least 100 ms between attempts
					int reconnectWaitTime = Math.max(getReconnectDelay(now), 100);
					
		            WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(33 * 61, "") + reconnectWaitTime);
					
					// After the max with 100 this is always positive, so every attempt, including
					// the first, is preceded by a sleep.
					if (reconnectWaitTime>0)
						Thread.sleep(reconnectWaitTime);
					
					// check if watchdog still running
					synchronized(flagLock) 
					{
						// An attempt does not begin while a watchdog pass is running; the loop
						// goes straight back to sleeping.
						if (watchdogRunning)
							continue;
					}
					
					boolean valid = getMediaCasterStreamItem().isValid();
					
					now = System.currentTimeMillis();
					// Recording the attempt time and resetting the timeout clock makes the
					// watchdog measure from this attempt rather than from the lost session.
					setConnectLastAttempt(now);
					resetStreamTimeout();
					
					// check if we're still running
					synchronized(lock) 
					{
						// Stop when disconnected or when the stream item is no longer valid;
						// clearing reconnectScheduled lets a later scheduleReconnect start a fresh
						// Reconnector.
						if (caster == null || !running || !valid)
						{
							// reset our flag
							synchronized(flagLock) 
							{
								reconnectScheduled = false;
							}
							break;
						}
						
						((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(caster);
						RTPSessionDescriptionData sessionDescriptionData = null;
						
						try 
						{
							// iteration counts attempts within this run, starting at 0, and is
							// incremented after each attempt whether or not it threw.
							sessionDescriptionData = getStreamInfo(streamName, iteration); 
							if (sessionDescriptionData.isValid()) 
							{
								openRTPSession(sessionDescriptionData);
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.copyValueOf("", 406 / 80), 
								Base64.endsWith(83 + 70, ""),getContextStr(), e.toString()), e);
						}
						iteration++;
						
						// openRTPSession assigns session only once the stream exists, so a
						// non-null value here means this attempt succeeded.
						if (session != null)
						{
							// we were successful, break out of here
							setConnectLastSuccess(now);
							synchronized(flagLock) 
							{
								reconnectScheduled = false;
							}
							((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(caster);
							// Re-enables the port warnings that a failed attempt may have
							// silenced.
							logPortWarnings = true;
							break;
						}
						else 
						{
							((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(caster);
						}
					}
				}
				
			}
			catch (Exception e)
			{
				// An exception outside the per-attempt try, such as an interrupted sleep, ends
				// this Reconnector.
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith(1695 / 249, ""), 
					Base64.endsWith(27 * 51, ""),getContextStr(), e.toString()), e);
			}

			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.copyValueOf("", 42 - -19) +
					caster.hashCode() + "" + appInstance.getContextStr()+"" + streamName + Base64.endsWith(21 * 51, "") + s_reconnectCount);
		}
	}

	public RTPMediaCaster()
	{
		super();
		mediaCasterType=3;
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.copyValueOf("", 61 * 3) + hashCode() + "");
	}

	/**
	 * super.init runs first so getProperties and appInstance are available; stream timeout and
	 * provider class name are read with their current values as defaults, and the provider exists
	 * before connect launches the first attempt.
	 */
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String streamName, String streamExt)
	{
		super.init(mediaCasterStreamItem, mediaCasterDef, appInstance, streamName, streamExt);

		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.copyValueOf("", 3 * 61) + hashCode() + "");
		transportMode = appInstance.getMediacasterRTPRTSPRTPTransportMode();
		streamTimeout =getProperties().getPropertyInt(JSON.copyValueOf("", 33 * 53),streamTimeout);
		dataProviderClassName =getProperties().getPropertyStr(Base64.endsWith(61 + 110, ""),dataProviderClassName);
		
		createDataProvider();

		this.streamName = streamName;
		connect();
	}


	/**
	 * Instantiates the provider by reflection, so the class needs a public no-argument constructor
	 * and must implement the provider interface; any failure is logged and leaves dataProvider
	 * unchanged.
	 */
	private final void createDataProvider()
	{
		try 
		{
			Class<?> providerClass = Class.forName(dataProviderClassName);
			
			if (providerClass != null)
			{
				synchronized(lock) 
				{
					dataProvider = (IRTPSessionDescriptionDataProvider) providerClass.newInstance();		
					dataProvider.init(this);
				}
			}
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith(79 + 118, ""), 
				Base64.endsWith(105 - 19, ""),getContextStr(), dataProviderClassName, e.toString()), e);
		}
	}
	
	/**
	 * Delegates to the provider, passing sessionHandler and this caster; returns null when no
	 * provider was created.
	 */
	public RTPSessionDescriptionData getStreamInfo(String streamName, int iteration)
	{
		if (dataProvider != null)
		{
			return dataProvider.getSessionDescriptionData(getAppInstance(), streamName, iteration, sessionHandler, this);
		}
		return null;
	}

	public void onSessionStart(RTPSession session)
	{
		if (dataProvider != null)
		{
			dataProvider.sessionStart(session);
		}
	}

	/**
	 * Runs entirely under the shared lock: closes any existing session, validates ports when the
	 * description did not negotiate them, then builds, registers and starts the session, assigning
	 * session only when a stream results.
	 */
	public void openRTPSession(RTPSessionDescriptionData data)
	{
		synchronized(lock) 
		{
			if (session != null) {
				closeRTPSession();
			}
			
			String sdp = data.getSessionDescriptionData();

			RTPSession newSession = null;
			IApplicationInstance appInstance = getAppInstance();
			RTPContext rtpContext = appInstance.getVHost().getRTPContext();
			
			RTPSessions rtpSessions = rtpContext.getSessions();
			// The id is taken from the host-wide session list and removed again on either failure
			// path below.
			String sessionId = rtpSessions.getNextSessionId();
	
			//
			// get per stream settings for streamTimeout and reconnectWaitTime
			//
			MediaCasterStreamContext streamContext = data.getRTPStreamContext();
			// Per-stream context values override streamTimeout and reconnectWaitTime; get falls
			// back to the current value when the context has none.
			if (streamContext != null)
			{
				this.setStreamTimeout(streamContext.streamTimeout.get(streamTimeout));
				this.setReconnectWaitTime(streamContext.reconectWaitTime.get(reconnectWaitTime));
			}
			
			// Names are joined with no separator, so application live, instance _definst_ and
			// stream cam1 give live_definst_cam1.
			String sessionName = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
			RTPStream rtspStream = RTPUtils.decodeStreamInfo(appInstance, data.getRTPStreamContext(), rtpContext, sessionName, sdp);
			rtspStream.setRTSPPull(data.isPortsNegotiated());

			// Without negotiated ports the ports come from the description, so each track's
			// incoming RTP port and, for RTCP tracks, its RTCP port must pass
			// isRTPIncomingDatagramPortValid; ports of 0 or below are not checked.
			if (!data.isPortsNegotiated())
			{
				boolean validPorts=true;
				List<String> sTrackNames = rtspStream.getTrackNames();
				for(String sTrackName : sTrackNames)
				{
					RTPTrack sTrack = rtspStream.getTrack(sTrackName);
					if (sTrack == null)
						continue;
					
					int rtpInPortNum = sTrack.getRTPInPortNum();
					int rtcpInPortNum = sTrack.getRTCPInPortNum();
					boolean validRTPPort = true;
					boolean validRTCPPort = true;
					
					if (rtpInPortNum>0)
						validRTPPort = appInstance.isRTPIncomingDatagramPortValid(rtpInPortNum);
					if (sTrack.isRTCP() && rtcpInPortNum>0)
						validRTCPPort = appInstance.isRTPIncomingDatagramPortValid(rtcpInPortNum);

					if (!validRTPPort)
					{
						validPorts=false;
						if (logPortWarnings)
							WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(JSON.copyValueOf("", 21 - 1) + sessionName + JSON.copyValueOf("", 59 * 61) + rtpInPortNum);
					}
					
					if (!validRTCPPort)
					{
						validPorts=false;
						if (logPortWarnings)
							WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(JSON.copyValueOf("", 45 - -5) + sessionName + JSON.copyValueOf("", 1233 / 186) + rtcpInPortNum);
					}
				}
				
				// Ports invalid, let's not go through with this just yet
				if (!validPorts)
				{
					// Returning with session still null makes the Reconnector count this as a
					// failure and retry after its delay.
					logPortWarnings=false;
					rtpSessions.removeSession(sessionId);
					return;
				}

				// Port pairs are acquired only after every track passed the check, so a failed
				// check acquires nothing.
				for(String sTrackName : sTrackNames)
				{
					RTPTrack sTrack = rtspStream.getTrack(sTrackName);
					if (sTrack == null)
						continue;
					
					int rtpInPortNum = sTrack.getRTPInPortNum();
					if (rtpInPortNum>0)
						rtpContext.acquireUDPPortPair(rtpInPortNum);
				}
			}

			newSession = new RTPSession(sessionId);
			rtpSessions.addSession(newSession);
						
			rtspStream.setMode(2);
			newSession.addRTSPStream(rtspStream);
			newSession.setAppInstance(appInstance);
			rtspStream.setAppName(appInstance.getApplication().getName());
			rtspStream.setAppInstanceName(appInstance.getName());
			
			// Splits streamName into a base name at index 0 and an extension at index 1, using the
			// item's extension.
			String[] tmp = ModuleUtils.decodeStreamExtension(streamName, mediaCasterStreamItem.getStreamExt());
			String baseStreamName = tmp[0];
			String streamExt = tmp[1];
			
			rtspStream.setStreamName(baseStreamName);
			rtspStream.setStreamNameLogging(baseStreamName);
			rtspStream.setStreamExt(streamExt);
			rtspStream.setStreamType(mediaCasterDef.getStreamType());
			rtspStream.setCheckSSRC(false);
			rtspStream.setCheckIpAddr(true);

			rtpSessions.notifySessionCreate(appInstance, newSession);
	
			RTPRequestStatus status = new RTPRequestStatus();
			
			// announce may already produce the stream; createStream is called only when it did
			// not.
			rtspStream.announce(status);
			
			if (!rtspStream.streamExists())
			{
				rtspStream.createStream(status, appInstance);
			}
			
			if (rtspStream.streamExists())
			{
				// The stream is set before the tracks start so getStream already returns it while
				// they play.
				setStream(rtspStream.getStream());
	
				// setup tracks
				List<String> trackNames = rtspStream.getTrackNames();
				for(String trackName : trackNames)
				{
					RTPTrack audioTrack = rtspStream.getTrack(trackName);
					if (audioTrack == null)
						continue;
					
					// Each track is set up and played in name order before the stream starts
					// recording.
					audioTrack.setup(status, null);
					audioTrack.play(status, false);
				}
				
				rtspStream.record(status);
				rtspStream.getMetadataPacket();
				
				// Assigned only after record, so other methods see a session only once it is fully
				// started.
				session=newSession;
				onSessionStart(newSession);
			}
		
			// Reached with a null session when no stream could be created; the registered session
			// id is dropped.
			if (session==null)
				rtpSessions.removeSession(sessionId);
		}
	}

	/**
	 * Works in two phases: first collects the names of streams published by the input stream's
	 * live transcoders, then under the lock stops the provider's session, shuts down the RTP
	 * session, removes the packetizers for the input stream and each collected stream, and clears
	 * the stream.
	 */
	public void closeRTPSession()
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.endsWith(-36 - 32, "") + hashCode() + "" + appInstance.getContextStr() + "" + streamName + "");
		List<String> camcorderStreamNames = null;
		
		IMediaStream stream = null;
		synchronized(lock) 
		{
			stream = getStream();
		}
		
		if (stream != null)
		{
			Map<String, ILiveStreamTranscoder> liveStreamTranscoders = stream.getLiveStreamTranscoders();
			if (liveStreamTranscoders != null)
			{
				for(ILiveStreamTranscoder liveStreamTranscoder : liveStreamTranscoders.values())
				{
					List<Publisher> publishers = liveStreamTranscoder.getPublishers();
					if (publishers != null)
					{
						for(Publisher publisher : publishers)
						{
							IMediaStream publisherStream = publisher.getStream();
							if (publisherStream != null)
							{
								if (camcorderStreamNames == null)
								{
									camcorderStreamNames = new ArrayList<String>();
								}
								
								camcorderStreamNames.add(publisherStream.getName());
							}
						}
						
					}
				}
			}
		}
		
		synchronized (lock) 
		{
			if (dataProvider != null)
			{
				dataProvider.sessionStop(session);
			}
			
			if (session != null)
			{
				IApplicationInstance appInstance = getAppInstance();
				RTPContext rtpContext = appInstance.getVHost().getRTPContext();

				rtpContext.shutdownRTPSession(session);
				
				IMediaStream inStream = getStream();
				if (inStream != null)
				{
					MediaStreamMap streamsContainer = appInstance.getStreams();
					streamsContainer.removeLiveStreamPacketizer(inStream.getName());
				
					if (camcorderStreamNames !=null)
					{
						for(String camcorderStreamName : camcorderStreamNames)
						{
							streamsContainer.removeLiveStreamPacketizer(camcorderStreamName);
						}
					}
				}				
				setStream(null);
			}
			
			session=null;
			// Setting both to -1 makes the next watchdog pass start fresh, recording a missing
			// time instead of timing out.
			streamMissingTime=-1;
			streamLastSeq=-1;
		}
	}

	/**
	 * Sets running and schedules the first attempt; it returns true on every path.
	 */
	public boolean connect()
	{
		synchronized(lock) 
		{
			boolean result=false;
			result=true;
			running = true;

			// schedule our first reconnection attempt
			scheduleReconnect();
			
			return result;
		}
	}

	/**
	 * Test-and-set under flagLock, with the submit done outside it; calls made while a Reconnector
	 * is active do nothing.
	 */
	private final void scheduleReconnect()
	{
		boolean startReconnect = false;

		synchronized(flagLock) 
		{
			if (!reconnectScheduled)
			{
				// if we're not already flagged for reconnecting (not currently running)
				// mark it true our selves and start the process
				reconnectScheduled = true;
				startReconnect = true;
			}
		}
		
		if (startReconnect)
		{
			getAppInstance().getVHost().getThreadPool().execute(new Reconnector(this));
		}
	}

	/**
	 * Players need no tracking here; registration and unregistration are empty.
	 */
	public void registerPlayer(IMediaStreamPlay player)
	{
	}

	public void unregisterPlayer(IMediaStreamPlay player)
	{
	}

	public void sessionOpened(IoSession session)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.endsWith(59 - 40, ""));
	}
	public void sessionClosed(IoSession session) 
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.copyValueOf("", 762 / 138));
	}

	/**
	 * Clearing running first makes the Reconnector stop at its next check and makes sessionHandler
	 * ignore later disconnect reports.
	 */
	public void disconnect() 
	{
		synchronized(lock) 
		{
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.copyValueOf("", 33 * 51) + hashCode() + "" + appInstance.getContextStr() + "" + streamName + "");
	    	
			running = false;
			
			setStreamRunning(false); // set false when disconnecting
			
			closeRTPSession();
		}
	}
	
	/**
	 * Closes like disconnect but leaves running set and schedules a reconnect; if a Reconnector is
	 * already pending, no second one starts.
	 */
	public void forceReset() {
		synchronized(lock) 
		{
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.copyValueOf("", 23 * 61) + hashCode() + "" + appInstance.getContextStr() + "" + streamName + JSON.copyValueOf("", 121 + 120));
	    	
			setStreamRunning(false);
			
			closeRTPSession();
			
			scheduleReconnect();
		}

	}

	/**
	 * Resets timecodes only when the stream supports timecode control; other stream types only
	 * produce a warning.
	 */
	public void resetStreamTimecodes() {

		IMediaStream stream = getStream();
		if (stream != null)
		{
			if (stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).debug(Base64.endsWith(35 * 39, ""));
				((IMediaStreamTimecodeControl)stream).resetTimecodes();
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(Base64.endsWith(17 * 17, ""));			
			}
		}
	}
	
	/**
	 * The request argument is not used; shutdown does the same as disconnect after logging.
	 */
	public void shutdown(boolean request)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.copyValueOf("", 46 - 24) + hashCode() + "" + appInstance.getContextStr() + "" + streamName + Base64.endsWith(12 - 29, "") + streamName);
		disconnect();
	}

	/**
	 * Skips the pass entirely while a reconnect is pending; exceptions from the internal pass are
	 * logged so watchdogRunning is always cleared afterwards.
	 */
	public boolean doWatchdog()
	{
		synchronized(flagLock) 
		{
			if (reconnectScheduled)
			{
				return false;
			}
			watchdogRunning=true;
		}
		
		boolean resetFlag = false;
		
		try 
		{
			resetFlag = doWatchdogInternal();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith(-51 - -49, ""), 
					Base64.endsWith(3 + 23, ""),getContextStr(), e.toString()), e);
		}
		
		synchronized(flagLock) 
		{
			watchdogRunning=false;
		}
		
		return resetFlag;
	}
	
	/**
	 * The provider's doIdle runs first; if it asks for a reset, the data timeout check is skipped
	 * for this pass.
	 */
	public boolean doWatchdogInternal()
	{
        boolean resetFlag = false;
        
		synchronized(lock) 
		{
			if (dataProvider != null)
			{
				resetFlag |= dataProvider.doIdle(this);
			}
		}

		if (!validateMediaCaster())
		{
			return false;
		}

		// Reason codes set below: 1 when streamTimeout is 0 or below, 6 with no session, 4 with no
		// stream, 100 while data arrives and 101 when no new data was seen.
		int streamTimeoutReason = 0;
		long streamTimeoutInterval = 0L;
		long streamTimeoutTimeStamp = System.currentTimeMillis();

		boolean timeOut=false;

		if (!resetFlag)
		{
			if (streamTimeout<=0)
			{
				streamTimeoutReason = 1;
			}
			else
			{
				synchronized(this.lock)
				{
					if (session==null)
					{
						streamTimeoutReason = 6;
					}
					else
					{
						IMediaStream inStream = getStream();
						if (inStream==null)
						{
							streamTimeoutReason = 4;
						}
						else
						{
							streamTimeoutReason = 100;

							List<AMFPacket> playPackets = inStream.getPlayPackets();
							
							boolean noDataRecvd = false;
							// Example: a pass reads last seq 57 while streamLastSeq is -1, so data
							// counts as received; the next pass sees 57 again and records
							// streamMissingTime; a pass 12000 ms later still at 57, with
							// streamTimeout 10000, times out.
							if (playPackets.size() != 0)
							{
								// get last seq number from packet queue
								AMFPacket lastPlayPacket = playPackets.get(playPackets.size()-1);
								long seq = lastPlayPacket.getSeq();
								if (seq == streamLastSeq)
								{
									noDataRecvd = true;
								}
								streamLastSeq = seq;
							}
							else
							{
								// An empty packet queue counts as no data received.
								noDataRecvd = true;
							}
							
							if (noDataRecvd)
							{
								streamTimeoutReason = 101;
							
								if (streamMissingTime == -1)
								{
									// first time through - just record the current time
									streamMissingTime = streamTimeoutTimeStamp;
								}
								else 
								{
									// second time through so use elapsed time to see if we need to reset the stream
									streamTimeoutInterval = streamTimeoutTimeStamp - streamMissingTime;
									// The interval must strictly exceed streamTimeout; equal
									// values do not time out.
									if (streamTimeoutInterval > streamTimeout)
									{
										timeOut = true;
									}
								}
							}
							else
							{
								// we're ok this go around - reset the time between resets
								streamMissingTime = -1;
							}

							if (timeOut)
							{
								setStreamRunning(false);
								resetStreamTimeout();
								
								// Only when resetMediaCaster returns true is the reset logged, its
								// time recorded and forceReset called, which closes the session
								// and schedules a Reconnector.
								if (resetMediaCaster())
								{
									WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.copyValueOf("", 25 * 37) + hashCode() + "" + appInstance.getContextStr() + "" + streamName + JSON.copyValueOf("", 69 - 49) + streamTimeout + Base64.endsWith(44 - -5, "") + streamTimeoutInterval + Base64.endsWith(23 * 35, "") + streamTimeoutReason);
									setStreamTimeoutLastReset(streamTimeoutTimeStamp);
									forceReset();
								}
							}
							else if (!noDataRecvd)
							{
								// mark the stream as running
								setStreamRunning(true);
							}
						}
					}
				}
			}
		}
		
		// Reason and time are recorded on each pass that gets past validateMediaCaster, including
		// provider-reset passes, which keep reason 0.
		setStreamTimeoutReason(streamTimeoutReason);
		setStreamTimeoutLastTime(streamTimeoutTimeStamp);
		
		return false;
	}

	/**
	 * Transport mode accessors; the value is set from the application instance in init and can be
	 * replaced by the setter.
	 */
	public int getRTPRequestTransportMode() {
		return transportMode;
	}

	public void setRTPRequestTransportMode(int transportMode) {
		this.transportMode = transportMode;
	}
}
