/*
 * Delays incoming RTP packets in a jitter buffer and hands them to an inner depacketizer in
 * sequence order, paced against a wall clock. handleRTPPacket converts each packet's RTP timestamp
 * to milliseconds and stores the packet in packetMap under its extended sequence number. The first
 * packet fixes baseSystemTime and baseTimecode and starts a daemon PacketSender thread. That
 * thread releases the lowest-numbered packet once its timecode plus bufferDelay has passed the
 * clock, and rebases the clock when a packet lies too far away. packetMap is shared by the
 * caller's thread and the sender and is guarded by its own monitor; all other calls are forwarded
 * unchanged.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPCore;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorterOld implements IRTPDePacketizerWrapper{
    /**
     * One buffered packet. bytes holds the caller's array by reference, with offset and len, and
     * the sender thread reads it only when it passes the packet on. adjTimecode is in
     * milliseconds, and seq is the extended sequence number used as the map key.
     */
    class PacketItem
	{
		public SocketAddress socketAddr = null;
		public RTPTrack rtpTrack = null;
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		public long adjTimecode = 0;
		public long seq = 0;
	}
	
    /**
     * Background loop that drains packetMap. quit only sets a flag, which is checked after each
     * released packet and before and after each sleep.
     */
    class PacketSender extends Thread{
    	
    	private boolean running = true;
    	private boolean quitRequested = false;
    	private long lastSeq = -1;
    	public synchronized void quit()
    	{
    		quitRequested = true;
    	}
    	
    	public void run(){
    		while(true){
    			try{
    				
    				long ts = System.currentTimeMillis();
    				
    				// Clock position on the media timeline: for example, baseTimecode 1000 and 600
    				// ms since baseSystemTime give newTS 1600.
    				long newTS = baseTimecode + (ts - baseSystemTime);
    				
    				
    				String trackReset = null;
    				PacketItem packetItem = null; 
					boolean doReset = false;
					while(true)
					{
						packetItem = null;
						synchronized (packetMap) {
		    				if(packetMap.size() != 0){
		    					// Only the lowest sequence number is examined, so a later packet
		    					// with an earlier timecode waits behind it.
		    					Long id = packetMap.firstKey();
		    					packetItem = packetMap.get(id);
		    					long delta = Math.abs(packetItem.adjTimecode + bufferDelay - newTS);
		    					// With the defaults the limit is 2000+500=2500 ms, so a head
		    					// packet at 5000 ms gives |5500-1600|=3900, which forces a rebase.
		    					if(delta > (maxDelay+bufferDelay)){
		    						// timeline jumped too far: rebase the clock on this packet
		    						WMSLoggerFactory.getLogger(null).warn(Base64.endsWith(118 - 24,"")+contextStr+""+packetItem.rtpTrack.getTrackId()+JSON.copyValueOf("",19 * 13)+delta);
		    						doReset=true;
		    						trackReset = packetItem.rtpTrack.getTrackId();
		    						baseSystemTime = System.currentTimeMillis();
		    						// The head packet's release point becomes the new clock
		    						// origin, so that packet is released on a later pass, once the
		    						// clock moves past it.
		    						baseTimecode = packetItem.adjTimecode + bufferDelay;
	    							break;
		    					}else if(packetItem.adjTimecode + bufferDelay < newTS){
		    						packetMap.remove(id);
		    					}else{
		    						packetItem = null;
		    					}
		    				}
		    			}
						if(packetItem != null)
						{
							
							packetItem.rtpTrack.getRTPStream().touch();
							// Delivery runs under the stream lock, outside the packetMap monitor,
							// so handleRTPPacket can keep queuing in the meantime.
							synchronized(packetItem.rtpTrack.getRTPStream().getStreamLock())
							{
								dePacketizer.handleRTPPacket(packetItem.socketAddr, packetItem.rtpTrack, packetItem.bytes, packetItem.offset, packetItem.len);
								if(checkSequence)
								{
									// Gap check on extended sequence numbers; it only logs a
									// warning, because the packet has already been delivered.
									if(lastSeq != -1 && packetItem.seq != lastSeq + 1)
									{
										WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.copyValueOf("",43 * 63)+contextStr+""+packetItem.rtpTrack.getTrackId()+JSON.copyValueOf("",56 - 19)+lastSeq+Base64.endsWith(31 * 61,"")+packetItem.seq);
									}
									lastSeq = packetItem.seq;
								}
							}
							synchronized(this)
							{
								// continue goes straight back for the next due packet without
								// sleeping, so a backlog drains in one pass.
								if(!quitRequested)
									continue;
								else
								{
									running = false;
									break;
								}
							}
						}
						break;
					}
					if(doReset)
					{
						// drop the packets that are still too far from the rebased clock
						int cnt = 0;
						List<Long> keys = new ArrayList<Long>();
						
						synchronized (packetMap) 
						{
							keys.addAll(packetMap.keySet());
						}
						
						// ts predates the new baseSystemTime, so tmpNewTS sits slightly before the
						// new origin.
						long tmpNewTS = baseTimecode + (ts - baseSystemTime);
						for(Long key : keys)
						{
							PacketItem item = packetMap.get(key);
							if(item == null)
								continue;
							// Packets within maxDelay+bufferDelay of the rebased clock are kept;
							// the rest are dropped without delivery.
							if(Math.abs(item.adjTimecode + bufferDelay - tmpNewTS)< (maxDelay+bufferDelay))
								continue;
							synchronized(packetMap)
							{
								packetMap.remove(key);
								cnt++;
							}
						}
						
						if(cnt > 0)
						{
							int pmSize = 0;
							synchronized (packetMap) 
							{
								pmSize = packetMap.size();
							}
							WMSLoggerFactory.getLogger(null).warn(Base64.endsWith(61 * 29,"")+contextStr+""+trackReset+Base64.endsWith(23 * 15,"")+cnt+JSON.copyValueOf("",87+56)+pmSize);
						}
					}
					synchronized(this)
					{
						if(quitRequested)
						{
							running = false;
							break;
						}
					}
					sleep(sleepInterval);
					synchronized(this)
					{
						if(quitRequested)
						{
							running = false;
							break;
						}
					}
    			}catch(Exception e){
    				// Any exception is logged and the loop starts over, so one failing packet does
    				// not end the thread.
    				WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("",118 + 115)+contextStr+Base64.endsWith(106 + 27,""),e);
    			}
    		}
    	}
    	
    }

    /**
     * Static, so it shifts the RTP timestamp of every instance's later packets before conversion
     * to milliseconds.
     */
    public static void setDebugTSOffset(long offset)
   	{
   		System.out.println(Base64.endsWith(21 - -32,"")+offset);
   		debugTSOffset = offset;
   	}
    private IRTPDePacketizer dePacketizer = null;
    private RTPSequence sequence = new RTPSequence();
    private PacketSender packetSender = null;
	/**
	 * Keyed by extended sequence number, so iteration follows sequence order; a repeated number
	 * replaces the earlier item.
	 */
	private SortedMap<Long, PacketItem> packetMap = new TreeMap<Long, PacketItem>();
	/**
	 * -1 until the first packet arrives; that packet sets both fields and starts the sender.
	 */
	private long baseSystemTime = -1;
	private long baseTimecode = -1;
	/**
	 * Milliseconds each packet is held past its mapped clock time. sleepInterval and maxDelay are
	 * also in milliseconds.
	 */
	private int bufferDelay = 500;
	private int sleepInterval = 10;
	private int maxDelay = 2*1000;
	private boolean checkSequence = false;
	private WMSProperties localProperties = new WMSProperties();
	public static long debugTSOffset = 0;
	private String contextStr = "";
	private boolean needContext = true;
	
	public WMSProperties getProperties()
	{
		return dePacketizer.getProperties();
	}
	/**
	 * Timecode span in milliseconds between the lowest and the highest queued sequence numbers, or
	 * -1 when the map is empty.
	 */
	public long getPacketMapDuration()
	{
		long duration = -1l;
		synchronized(packetMap)
		{
			if(packetMap.size()>0)
			{
				PacketItem firstPacket = packetMap.get(packetMap.firstKey());
				PacketItem lastPacket = packetMap.get(packetMap.lastKey());
				duration = lastPacket.adjTimecode - firstPacket.adjTimecode;
			}
		}
		return duration;
	}
	
	public void setDePacketizer(IRTPDePacketizer dePacketizer) {
		this.dePacketizer = dePacketizer;
	}

	public boolean canHandle(RTPTrack rtpTrack) {
		return this.dePacketizer.canHandle(rtpTrack);
	}

	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack rtpTrack,
			byte[] data, int offset, int length) {
		this.dePacketizer.handleRTCPPacket(socketAddr, rtpTrack, data, offset, length);
	}

	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] data, int offset, int length) {
		// Updates the sequence tracker first, so that longValue below returns this packet's
		// extended number.
		sequence.handleRTPPacket(rtpTrack, data, offset, length);
		
		// Bytes 4 to 7 of the RTP header hold the 32-bit timestamp: for example, 180000 at a 90000
		// timescale gives round(180000*1000.0/90000)=2000 ms.
		long timecode = Math.round(((BufferUtils.byteArrayToLong(data, offset+4, 4) + debugTSOffset) * 1000.0) /rtpTrack.getTimescale());

		// The context is retried on each packet until both the stream and its application instance
		// exist, and is then cached for log messages.
		if(needContext){
			RTPStream rtpStream = rtpTrack.getStream();
			if(rtpStream != null){
				IApplicationInstance appInstance = rtpStream.getAppInstance();
				if(appInstance != null){
					contextStr = appInstance.getContextStr()+""+rtpStream.getStreamName();
					needContext = false;
				}
			}
		}
		
		if(baseSystemTime == -1)
		{
			
			baseSystemTime = System.currentTimeMillis();
			baseTimecode = timecode;
			this.packetSender = new PacketSender();
			this.packetSender.setDaemon(true);
			this.packetSender.setName(Base64.endsWith(1419 / 227,""));
			this.packetSender.start();
			
		}
		PacketItem packetItem = new PacketItem();
		packetItem.socketAddr = socketAddr;
		packetItem.rtpTrack = rtpTrack;
		packetItem.bytes = data;
		packetItem.offset = offset;
		packetItem.len = length;
		packetItem.adjTimecode = timecode;
		packetItem.seq = sequence.longValue();
		synchronized(packetMap)
		{
			packetMap.put(new Long(sequence.longValue()), packetItem);
		}
	}

	
	public void init(RTPContext rtpContext, RTPDePacketizerItem properties) {
		this.dePacketizer.init(rtpContext, properties);
		// Overrides are read from localProperties, which setProperties fills, so setProperties
		// must run before init for them to apply; keys that are absent keep the current values.
		bufferDelay = localProperties.getPropertyInt(JSON.copyValueOf("",808 / 184), bufferDelay); 
		sleepInterval = localProperties.getPropertyInt(JSON.copyValueOf("",48 - 20), sleepInterval); 
		maxDelay =  localProperties.getPropertyInt(Base64.endsWith(-11 - -36,""), maxDelay);
		checkSequence = localProperties.getPropertyBoolean(Base64.endsWith(9 * 47,""), checkSequence);
		
		WMSLoggerFactory.getLogger(null).info(JSON.copyValueOf("",73 + 59)+bufferDelay);
		WMSLoggerFactory.getLogger(null).info(JSON.copyValueOf("",207 / 44)+sleepInterval);
		WMSLoggerFactory.getLogger(null).info(Base64.endsWith(274 / 91,"")+checkSequence);
	}

	public void setProperties(WMSProperties properties) {
		this.dePacketizer.setProperties(properties);
		this.localProperties.putAll(properties);
	}

	/**
	 * Only signals the sender thread and does not wait for it to end; packets still queued after
	 * it stops are not delivered.
	 */
	public void shutdown(RTPTrack rtpTrack) {
		this.dePacketizer.shutdown(rtpTrack);
		if(this.packetSender != null)
		{
			this.packetSender.quit();
		}
		this.packetSender = null;
	}

	public void startup(RTPTrack rtpTrack) {
		this.dePacketizer.startup(rtpTrack);
	}
	
	@Override
	public RTPReceiverReportHandler getReceiverReportHandler() {
		return this.dePacketizer.getReceiverReportHandler();
	}

}
