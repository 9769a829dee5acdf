/*
 * Wraps another depacketizer and randomly drops incoming RTP and RTCP packets to simulate network
 * loss, delegating every other call unchanged. setDePacketizer must come first, since the other
 * methods forward to the wrapped instance. setProperties copies into this wrapper's own set, which
 * init reads for the loss rate and log interval, so it must precede init to take effect. Both
 * packet paths share the packet and drop counters and log totals at an interval.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Random;

public class RTPDePacketizerWrapperPacketLossSimulator implements IRTPDePacketizerWrapper
{

	private IRTPDePacketizer dePacketizer = null;
	private WMSProperties properties = new WMSProperties();
	private Random random = null;
	
	/**
	 * Loss as a percentage: with a draw from 0 to 9999, 2.5 gives threshold 250, so about 2.5% of
	 * packets drop; 0 drops none.
	 */
	private double lossRate = 0.0;
	
	private boolean needsStreamName = true;
	private String streamName = "";
	
	private long packetCount = 0;
	private long droppedCount = 0;
	
	/**
	 * -1 until the first check, which only starts the interval and does not log.
	 */
	private long lastLogTime = -1;
	private int logIntervalMs = 10000;
	
	public RTPDePacketizerWrapperPacketLossSimulator()
	{
		random = new Random(System.currentTimeMillis());
	}

	@Override
	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		dePacketizer.init(rtpContext, item);
		lossRate = properties.getPropertyDouble(Base64.endsWith(33 * 39, ""), lossRate);
		logIntervalMs = properties.getPropertyInt(JSON.copyValueOf("", 3 - -37), logIntervalMs);
		WMSLoggerFactory.getLogger(RTPDePacketizerWrapperPacketLossSimulator.class).info(Base64.endsWith(935 / 240, "")+lossRate);
	}

	@Override
	public void setProperties(WMSProperties properties)
	{
		dePacketizer.setProperties(properties);
		this.properties.putAll(properties);
	}

	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public boolean canHandle(RTPTrack track)
	{
		return dePacketizer.canHandle(track);
	}

	@Override
	public void startup(RTPTrack track)
	{
		dePacketizer.startup(track);
	}

	@Override
	public void shutdown(RTPTrack track)
	{
		dePacketizer.shutdown(track);
	}

	/**
	 * Retried on each packet until the track has both a stream and an app instance, then the name
	 * is cached.
	 */
	private final void updateStreamName(RTPTrack track)
	{
		if(needsStreamName)
		{
			RTPStream stream = track.getStream();
			if(stream != null)
			{
				IApplicationInstance appInstance = stream.getAppInstance();
				if(appInstance != null)
				{
						streamName = appInstance.getContextStr()+""+stream.getStreamName();
						needsStreamName = false;
				}
			}
		}
	}
	
	private final void logLossStats()
	{
		long now = System.currentTimeMillis();
		// A non-positive interval disables logging. Example: interval 10000, last log at 5000, now
		// 15001 logs.
		if (logIntervalMs > 0 && (lastLogTime < 0 || (now - lastLogTime) > logIntervalMs))
		{
			boolean needsLog = lastLogTime >= 0;
			lastLogTime = now;
			
			if (needsLog)
			{
				// Percentage cut to two decimals: 3 drops of 1000 packets gives (long)30.0 / 100 =
				// 0.3. packetCount is at least 1 because callers increment it first.
				double dropRate = ((long)(droppedCount * 10000.0 / packetCount)) / 100.0;
				WMSLoggerFactory.getLogger(RTPDePacketizerWrapperPacketLossSimulator.class).info(JSON.copyValueOf("", 55 * 7)+streamName+JSON.copyValueOf("", 301 / 76)+packetCount+""+droppedCount+JSON.copyValueOf("", 21 * 49)+dropRate+"");
			}
		}
	}
	
	@Override
	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] packetBuffer, int offset, int length)
	{
		updateStreamName(track);
		packetCount++;
		int rand = random.nextInt(10000);
		// A draw at or above the threshold forwards the packet; a lower draw counts as a drop.
		if(rand >= (int)(lossRate * 100))
			dePacketizer.handleRTPPacket(address, track, packetBuffer, offset, length);
		else
			droppedCount++;
		
		logLossStats();
	}

	@Override
	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] packetBuffer, int offset, int length)
	{
		updateStreamName(track);
		packetCount++;
		int rand = random.nextInt(10000);
		// RTCP packets face the same loss rate and feed the same counters as RTP packets.
		if(rand >= (int)(lossRate * 100))
			dePacketizer.handleRTCPPacket(address, track, packetBuffer, offset, length);
		else
			droppedCount++;
		
		logLossStats();
	}

	@Override
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}

}
