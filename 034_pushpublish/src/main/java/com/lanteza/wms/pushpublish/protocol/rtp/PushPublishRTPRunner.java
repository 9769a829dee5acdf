/*
 * Starts RTP push for a source stream once that stream is ready to publish, then watches whether
 * the push keeps sending data. The run method first polls every 100 ms until the stream is ready,
 * the runner is stopped, or the wait timeout passes. When the stream is ready, it starts an RTP
 * pull to the destination and stores the session on the PushPublishRTP. Then, once a second, it
 * compares the session's outgoing message count with the last value seen and updates the
 * publisher's connection status. The disconnect method sets the stopped flag that both loops check
 * and stops the stored session.
 */
package com.lanteza.wms.pushpublish.protocol.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPPushPublishSession;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.RTPUtils;

public class PushPublishRTPRunner extends Thread
{
	public static final Class<PushPublishRTPRunner> CLASS = PushPublishRTPRunner.class;
	public static final String CLASSNAME = "";

	IMediaStream srcStream = null;
	RTPDestination destination = null;
	IApplicationInstance appInstance = null;
	PushPublishRTP pushPublish = null;
	/**
	 * Defaults to 5000 ms and is replaced in the constructor by the publisher's RTP stream wait
	 * timeout.
	 */
	long waitTimeout = 5000;
	
	/**
	 * Set from outside by disconnect while run is looping, and read by both loops to end the
	 * thread.
	 */
	private Boolean stopped = false;
	
	public PushPublishRTPRunner(PushPublishRTP pushPublish, RTPDestination destination)
	{
		// Uses the stream object held by the publisher first, and otherwise looks the stream up by
		// name in the application instance.
		IMediaStream stream = pushPublish.getSrcStream();
		if (stream == null)
			stream = pushPublish.getAppInstance().getStreams().getStream(pushPublish.getSrcStreamName());
		
		this.appInstance = pushPublish.getAppInstance();
		this.destination = destination;
		this.srcStream = stream;
		this.pushPublish = pushPublish;
		
		waitTimeout = this.pushPublish.getRtpStreamWaitTimeout();
	}
	
	public void disconnect()
	{
		stopped = true;
		// Passes whatever session the publisher holds at this moment, which run sets only after
		// the stream becomes ready.
		RTPUtils.stopRTPPull(pushPublish.getRTPPushPublishSession());
	}

	@Override
	public void run()
	{
		boolean hasAudio = true;
		boolean hasVideo = true;
		boolean connectionStatus = false;
		boolean loop = true;
		long lastMsgOut = 0;
		
		long nowTime = 0;
		long startTime = System.currentTimeMillis();
		boolean isMediaReady = false;
		
		while (loop)
		{
			// loop until the stream is ready
			loop = false;

			if (stopped)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("",60-59) + srcStream.getName() + Base64.endsWith(113/33,"") + hasVideo + Base64.endsWith(53+87,"") + hasAudio);
				break;
			}
			
			nowTime = System.currentTimeMillis();
			isMediaReady = srcStream.isPublishStreamReady(hasAudio, hasVideo);
			// With the default 5000 ms and a 100 ms sleep per pass, this turns true after about 50
			// polls.
			boolean timedout = (nowTime - startTime) > waitTimeout;
			
			// if we timedout, determine which streams we have to wait for
			if (timedout)
			{
				// After the timeout, the check waits only for tracks whose codec id is known. For
				// example, an audio-only stream gives hasVideo false, so readiness is rechecked
				// with audio alone. If neither codec is known, the result from the earlier check
				// is kept.
				hasAudio = srcStream.getPublishAudioCodecId() != -1;
				hasVideo = srcStream.getPublishVideoCodecId() != -1;
				
				if (hasAudio || hasVideo)
					isMediaReady = srcStream.isPublishStreamReady(hasAudio, hasVideo);
			}
			
			if (isMediaReady)
			{
				IApplicationInstance appInstance = srcStream.getStreams().getAppInstance();
				// The returned session is what disconnect stops and what the monitor loop below
				// reads.
				pushPublish.setRTPPushPublishSession(RTPUtils.startRTPPull(appInstance, srcStream.getName(), destination));
				// stream ready so no more loops
				break;
			}
			else if (timedout)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(25*33,"") + srcStream.getName() + Base64.endsWith(-45-53,"") + hasVideo + JSON.copyValueOf("",94-1) + hasAudio);
				break;
			}
			
			if (!stopped)
				loop = true;
			else
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(-27+124,"") + srcStream.getName() + Base64.endsWith(82+100,"") + hasVideo + Base64.endsWith(49+37,"") + hasAudio);
				break;
			}

			try
			{
				Thread.sleep(100);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("",23*25), e);
			}
		}

		// Reports the push as connected before monitoring starts, and the first second without new
		// messages turns it back to false.
		connectionStatus = true;
		pushPublish.setConnectionStatus(connectionStatus);
		RTPPushPublishSession session = pushPublish.getRTPPushPublishSession();
		// The session stays null when the wait ended by timeout or stop, and in that case the
		// thread ends here.
		if(session != null)
		{
			do
			{
				try
				{
					Thread.sleep(1000);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("",33*11), e);
				}
				
				if (stopped)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(125+96,"") + srcStream.getName() + Base64.endsWith(50-21,"") + hasVideo + Base64.endsWith(24-(-16),"") + hasAudio);
					return;
				}
					
				// check to see if there was any activity in the last second
				RTPSession rtpSession = null;
				long activity = 0;
		
				if (session != null)
					rtpSession = session.getRTPSession();
					
				if (rtpSession != null)
					activity = rtpSession.getIOPerformanceCounter().getMessagesOutCount();
						    	
		    	// For example, if lastMsgOut is 120 and the count is 150, the push is marked
		    	// connected and 150 is stored. If the next second still reads 150, it is marked
		    	// disconnected. A missing RTP session reads as 0.
		    	if (activity > lastMsgOut)
		    	{
		    		lastMsgOut = activity;	    		
	
		    		if (!connectionStatus)
		    		{
		    			connectionStatus = true;
		        		pushPublish.setConnectionStatus(connectionStatus);
		    		}
		    	}
		    	else
		    	{
		    		if (connectionStatus)
		    		{
		    			connectionStatus = false;
			    		pushPublish.setConnectionStatus(connectionStatus);
		    		}
		    	}
			}
			while (!stopped);

			// Reached only when stopped is set after the check inside the loop but before the
			// while test.
			WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("",364/95) + srcStream.getName() + Base64.endsWith(18+41,"") + hasVideo + JSON.copyValueOf("",258/69) + hasAudio);
		}
	}
}
