/*
 * Reorders incoming RTP packets by sequence number before handing them to a wrapped depacketizer,
 * which receives every other call unchanged. handleRTPPacket stores each packet under a shared
 * lock in an arrival-order list and a sequence-keyed map. A daemon PacketSender thread, started on
 * the first sortable packet, wakes every flushTime ms and, once the oldest packet has waited
 * bufferTime ms, releases packets in sequence order from the last number sent. Skipped numbers are
 * recorded as lost so late arrivals are discarded until the record ages out. setDePacketizer must
 * come first, and setProperties before init for the tuning values to apply.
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
import java.util.LinkedList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorter implements IRTPDePacketizerWrapper
{	 
	public static final boolean DEFAULT_RTPDEPACKETIZERPACKETSORTERLOGPACKETLOSS = false;
	/**
	 * Milliseconds the sender thread sleeps between passes.
	 */
	public static final int DEFAULT_RTPDEPACKETIZERPACKETSORTERFLUSHTIME = 10;
	/**
	 * Milliseconds a packet is held, counted from its arrival, before it can be released.
	 */
	public static final int DEFAULT_RTPDEPACKETIZERPACKETSORTERBUFFERTIME = 500;

	private IRTPDePacketizer dePacketizer = null;
	private WMSProperties properties = new WMSProperties();
	private	int bufferTime = DEFAULT_RTPDEPACKETIZERPACKETSORTERBUFFERTIME;
	private	int flushTime = DEFAULT_RTPDEPACKETIZERPACKETSORTERFLUSHTIME;
	/**
	 * Stays -1 until init sets it; init derives three times bufferTime (1500 ms with the default
	 * 500) unless a property overrides it.
	 */
	private int lostPacketTimeout = -1;
	/**
	 * Cap on skipped numbers recorded for one gap; a single gap records at most this many plus
	 * one.
	 */
	private int maxLostPackets = 30;
	private	boolean logPacketLoss = DEFAULT_RTPDEPACKETIZERPACKETSORTERLOGPACKETLOSS;

	private	String streamKey = "";
	/**
	 * Stays true until the stream's context and name are known, so handleRTPPacket keeps retrying
	 * to build streamKey.
	 */
	private boolean needsInit = true;
	private PacketSender sender = null;

	/**
	 * Guards the four collections below, which are shared by handleRTPPacket callers and the
	 * sender thread.
	 */
	private Object lock = new Object();
	/**
	 * Holds the same packets as packetsBySequence, in arrival order; its head decides when the
	 * buffer time has passed.
	 */
	private LinkedList<SortedRTPPacket> packetsByArrival = new LinkedList<SortedRTPPacket>();
	private SortedMap<Integer, SortedRTPPacket> packetsBySequence = new TreeMap<Integer, SortedRTPPacket>();
	/**
	 * Lost records in creation order, so expiry only inspects the head; lostPacketsBySequence
	 * indexes the same records for lookup on arrival.
	 */
	private LinkedList<LostPacket> lostPacketsByTime = new LinkedList<LostPacket>();
	private SortedMap<Integer, LostPacket> lostPacketsBySequence = new TreeMap<Integer, LostPacket>();
	/**
	 * True until the first unsorted packet has been warned about, so the warning is logged once
	 * per instance.
	 */
	private boolean loggedInterleaved = true;

	@Override
	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}

	@Override
	public boolean canHandle(RTPTrack track)
	{
		return dePacketizer.canHandle(track);
	}

	@Override
	public void setProperties(WMSProperties properties)
	{
		// Both the wrapped depacketizer and this wrapper get the entries; init reads the tuning
		// values from this copy.
		dePacketizer.setProperties(properties);
		this.properties.putAll(properties);
	}

	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem referenceData)
	{
		dePacketizer.init(rtpContext, referenceData);

		// Each value keeps its current default when the property is absent.
		bufferTime = properties.getPropertyInt(Base64.endsWith(23 * 55, ""), bufferTime);
		flushTime = properties.getPropertyInt(JSON.copyValueOf("", 25 * 53), flushTime);
		logPacketLoss = properties.getPropertyBoolean(JSON.copyValueOf("", 55 * 41), logPacketLoss);

		// The timeout default is derived after bufferTime is read, so a configured buffer time
		// also scales it.
		lostPacketTimeout = bufferTime * 3;
		lostPacketTimeout = properties.getPropertyInt(JSON.copyValueOf("", 421 / 72), lostPacketTimeout);
		maxLostPackets = properties.getPropertyInt(JSON.copyValueOf("", 6 + 49), maxLostPackets);

		WMSLoggerFactory.getLogger(null).info(Base64.endsWith(121 - 67, "")+bufferTime);
		WMSLoggerFactory.getLogger(null).info(Base64.endsWith(63 * 49, "")+flushTime);
		WMSLoggerFactory.getLogger(null).info(Base64.endsWith(66 + 18, "")+logPacketLoss);
	}

	@Override
	public void startup(RTPTrack track)
	{
		dePacketizer.startup(track);
	}

	@Override
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}

	@Override
	public void shutdown(RTPTrack track)
	{
		dePacketizer.shutdown(track);
		
		// The thread exits after its current pass or sleep; packets still held at that point are
		// not delivered.
		if (sender != null)
			sender.quit();
		sender = null;
	}

	@Override
	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int bufferOffset, int packetSize)
	{
		dePacketizer.handleRTCPPacket(address, track, buffer, bufferOffset, packetSize);
	}

	@Override
	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int bufferOffset, int packetSize)
	{
		// The sender compares this arrival time with now minus bufferTime.
		long receiveTime = System.currentTimeMillis();

		// packets starting with 0x47 are passed straight through without sorting
		if (buffer[bufferOffset] == 0x47) {
			dePacketizer.handleRTPPacket(address, track, buffer, bufferOffset, packetSize);
			if (loggedInterleaved) {
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.copyValueOf("", 57 * 33)+streamKey+""+track.getTrackId()+Base64.endsWith(15 * 37, ""));
				loggedInterleaved = false;
			}
			return;
		}

		if (needsInit)
		{
			RTPStream stream = track.getStream();
			if (stream != null) {
				IApplicationInstance appInstance = stream.getAppInstance();
				if (appInstance != null) {
					streamKey = appInstance.getContextStr()+""+stream.getStreamName();
					needsInit = false;
				}
			}
			// Created at most once per instance, even while needsInit stays true; as a daemon it
			// does not keep the JVM alive.
			if (sender == null) {
				sender = new PacketSender();
				sender.setDaemon(true);
				sender.setName(JSON.copyValueOf("", 1487 / 215));
				sender.start();
			}
		}

		SortedRTPPacket packet = new SortedRTPPacket();
		// Reads the two bytes at offset 2, the RTP header's 16-bit sequence number, which wraps
		// from 65535 to 0.
		int sequeceNumber = BufferUtils.byteArrayToInt(buffer, bufferOffset+2, 2);
		packet.sequenceNumber = sequeceNumber;
		packet.address = address;
		packet.track = track;
		// The caller's array is kept by reference until the sender delivers it.
		packet.data = buffer;
		packet.offset = bufferOffset;
		packet.length = packetSize;
		packet.receiveTime = receiveTime;

		Integer seq = new Integer(sequeceNumber);
		synchronized(lock) {
			// packets already given up as lost are dropped
			if (lostPacketsBySequence.remove(seq) == null) {
				packetsByArrival.add(packet);
				// a repeated sequence number replaces the packet it repeats in both lists
				SortedRTPPacket repeatedPacket = packetsBySequence.put(seq, packet);
				if (repeatedPacket != null)
					packetsByArrival.remove(repeatedPacket);
			}
		}

	}

	class SortedRTPPacket
	{
		int sequenceNumber = 0;
		SocketAddress address = null;
		RTPTrack track = null;
		byte[] data = null;
		int offset = 0;
		int length = 0;
		long receiveTime = 0;
	}
	
	class LostPacket
	{
		int sequenceNumber = 0;
		long timestamp = 0;
		public LostPacket(int sequenceNumber, long timestamp)
		{
			this.sequenceNumber = sequenceNumber;
			this.timestamp = timestamp;
		}
	}

	class PacketSender extends Thread
	{
		private boolean running = true;
		private boolean quitRequested = false;
		private int lastSequence = -1;

		public synchronized void quit()
		{
			quitRequested = true;
		}

		@Override
		public void run()
		{
			// Reused across passes and cleared after each, so delivery and logging run outside the
			// lock.
			List<SortedRTPPacket> sendPackets = new ArrayList<SortedRTPPacket>();
			List<String> logMessages = new ArrayList<String>();
			while(true)
			{
				try 
				{
					long now = System.currentTimeMillis();

					// Cutoffs for this pass: packets that arrived at or before the first may be
					// released, and lost records made at or before the second expire.
					long bufferTimeTimestamp = now - bufferTime;
					long lostPacketTimeout = now - RTPDePacketizerWrapperPacketSorter.this.lostPacketTimeout;
					
					synchronized(lock) {
						SortedMap<Integer, SortedRTPPacket> map = null;
						// Starts at the next expected number; if nothing at or above it is held,
						// as after senders wrap to low numbers, the whole map is used.
						if (lastSequence < 0)
							map = packetsBySequence;
						else
						{
							map = packetsBySequence.tailMap(lastSequence);
							if (map.size() <= 0)
								map = packetsBySequence;
						}
						
						if (lostPacketsByTime.size() > 0)
						{
							// Expired lost records are removed from both indexes, so a packet with
							// that number is accepted again.
							while(lostPacketsByTime.size() > 0)
							{
								LostPacket lostPacket = lostPacketsByTime.peek();
								if (lostPacket.timestamp <= lostPacketTimeout)
								{
									lostPacket = lostPacketsByTime.remove();
									lostPacketsBySequence.remove(new Integer(lostPacket.sequenceNumber));
								}
								else
									break;
							}
						}
						
						// Each step releases the lowest held number while the oldest arrival is
						// old enough. Example: with bufferTime 500, a packet received at 1000
						// allows release on the first pass where now is 1500 or later.
						while(packetsByArrival.size() > 0) {
							SortedRTPPacket packet = packetsByArrival.peek();
							if (packet.receiveTime > bufferTimeTimestamp)
								break;

							if (map.size() <= 0)
								break;
							
							Object firstKey = map.firstKey();
							// Removing through the tail view also removes the entry from
							// packetsBySequence.
							packet = map.remove(firstKey);
							
							packetsByArrival.remove(packet);
							
							sendPackets.add(packet);
							
							if (lastSequence < 0)
								lastSequence = packet.sequenceNumber;
							else
							{
								// A mismatch means the numbers from lastSequence up to this one
								// were skipped. Example: lastSequence 100 and packet 103 record
								// 100, 101 and 102 as lost.
								if (lastSequence != packet.sequenceNumber)
								{
									if (logPacketLoss)
										logMessages.add(JSON.copyValueOf("", 335 / 52)+streamKey+""+packet.track.getTrackId()+Base64.endsWith(47 - -14, "")+lastSequence+Base64.endsWith(-31 - -6, "")+packet.sequenceNumber);
								
									// remember the skipped sequence numbers so late arrivals are dropped
									LostPacket lostPacket = null;
									int s = lastSequence;
									int c = 0;

									do
									{
										lostPacket = new LostPacket(s, now);
										
										lostPacketsBySequence.put(new Integer(s), lostPacket);
										lostPacketsByTime.add(lostPacket);

										// Wraps 65535 to 0 so a gap across the wrap is walked
										// correctly.
										s = (s + 1) % 65536;

										c += 1;
										if (s == packet.sequenceNumber || c > maxLostPackets)
											break;
									}
									while(true);
								}
							}
							
							// Next expected number; each later packet in this pass is checked
							// against it.
							lastSequence = (packet.sequenceNumber + 1) % 65536;

							// On a wrap to 0 the current view still starts at the old high number,
							// so it is widened to the whole map to reach the low numbers.
							if (lastSequence == 0)
								map = packetsBySequence.tailMap(lastSequence);
						}
					}

					if (sendPackets.size() > 0) {
						for(SortedRTPPacket packet : sendPackets) {
							// Delivery runs outside the lock, so the depacketizer's work does not
							// block handleRTPPacket.
							dePacketizer.handleRTPPacket(packet.address, packet.track, packet.data, packet.offset, packet.length);
						}
						sendPackets.clear();
					}

					if (logMessages.size() > 0)
					{
						for (String logMessage : logMessages) 
						{
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(logMessage);
						}
						logMessages.clear();
					}

					// Quit is checked both before and after the sleep, so a stop request waits at
					// most one flushTime.
					synchronized(this) {
						if (quitRequested) {
							running = false;
							break;
						}
					}	
					sleep(flushTime);
					synchronized(this) {
						if (quitRequested) {
							running = false;
							break;
						}
					}	
				}
				catch (Exception e)
				{
					// Any exception, including an interrupt during sleep, is logged and the loop
					// goes on to the next pass.
					WMSLoggerFactory.getLogger(null).error(Base64.endsWith(96 - 22, "")+streamKey+JSON.copyValueOf("", 15 - -40), e);
				}
			}
		}
	}
}
