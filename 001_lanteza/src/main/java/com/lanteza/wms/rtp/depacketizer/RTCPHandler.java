/*
 * Parses RTCP compound packets for one RTP track, keeps the clock base used for audio/video sync,
 * hands decoded SDES items to registered listeners and can answer with a receiver report.
 * handleRTCPPacket walks the sub-packets by their length fields. A sender report feeds
 * setTimeSyncValues with its NTP time in ms and its RTP timestamp, and convertTimeSyncTimecode
 * later uses that pair to map RTP timestamps to milliseconds. isTimeSyncReady holds depacketizers
 * back until a base exists. With a positive wait limit, it falls back to RTP-timecode sync once
 * the wait runs out. The sync fields are guarded by this object's monitor.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPPort;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class RTCPHandler 
{
    public static final int RTCPPACKETTYPE_SR = 200;
    public static final int RTCPPACKETTYPE_SDES = 202;
    
    /**
     * syncBaseTime is the millisecond time (NTP, wall clock or 0) paired with the RTP timestamp in
     * syncBaseTimecode. A value of -1 means no base has been set.
     */
    private long syncBaseTime = -1;
    private long syncBaseTimecode = -1;
    /**
     * Millisecond form of syncBaseTimecode, cached by convertTimeSyncTimecode. Every setter resets
     * it to -1 so that it is recomputed.
     */
    private long syncOffset = -1;
	/**
	 * Guarded by its own monitor rather than the handler's, so adding or removing listeners does
	 * not wait on packet parsing.
	 */
	private List<IRTCPEventNotify> eventListeners = new ArrayList<IRTCPEventNotify>();
	
	/**
	 * Time of the first not-ready check, used to time out the wait for a sender report.
	 */
	private long syncWaitStartTime = -1;
	/**
	 * Smallest RTP timestamp passed to isTimeSyncReady. It becomes the base when falling back to
	 * RTP-timecode sync.
	 */
	private long minTimecode = -1;

	private long lastRtpTimestamp = -1;
	private long lastRtcpTimestamp = -1;
	
	private RTPTrack rtpTrack = null; 
    /**
     * Unwraps the 32-bit RTP timestamp of sender reports into a continuous value.
     */
    private RolloverLong rtpTimestamp = new RolloverLong(32);		
	private boolean firstRTCPLogPending = true;
	/**
	 * Decided on the first RTCP packet: on unless the RTP port is multicast, and then overridable
	 * by a depacketizer property.
	 */
	private boolean sendRTCPRR = false;
	private boolean receiverReportDisabled = false;
	
	private IRTPDePacketizer depacketizer = null;
	
	private boolean nonPositiveRateWarningPending = true;
	
	/**
	 * Random identity written into the 4-byte sender field of every receiver report this handler
	 * sends.
	 */
	private long senderSSRC = 0;
	
    class RTCPTests
    {
    	long baseTimecode = 0;
    	long baseTime = 0;
    	
    	public RTCPTests(long baseTimecode, long baseTime)
    	{
    		this.baseTimecode = baseTimecode;
    		this.baseTime = baseTime;
    	}
    }
	
	public RTCPHandler( IRTPDePacketizer depacketizer )
	{
		this.depacketizer = depacketizer;
		Random r = new Random(System.currentTimeMillis());
		senderSSRC = r.nextLong();
	}
	
	/**
	 * Builds the reply in a 32-byte buffer. With no report block, only the 8-byte header goes out:
	 * count 0 and length 1, giving (1+1)*4 = 8 bytes. If the receiver-report handler fills a block
	 * at offset 8, the header becomes count 1 and length 7, and 32 bytes are sent. ntpLSW is -1
	 * when the packet held no sender report.
	 */
	private final void sendReceiverReport(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] data, int off, int bytesRead, long ntpLSW)
	{
		try
		{
			// Local value, not the field: the SSRC read from bytes 4-7 of the incoming packet. It
			// is only used in the one-time log line.
			long senderSSRC = 0;
			if (bytesRead >= 8)
				senderSSRC = BufferUtils.byteArrayToLong(data, off + 4, 4);			
			
			RTPPort rtpPort = rtpTrack.getRTCPPort();
			
			byte response[] = new byte [32];
			response[0] = (byte)0x80;		//RTP version 2
			response[1] = (byte)0xc9;		//packet type, RTCP_RR
			response[2] = 0x00;	
			response[3] = 0x01;		//length
			BufferUtils.longToByteArray(this.senderSSRC, response, 4, 4);
			
			boolean isFilled = false;
            int off2 = 8;
			if (!receiverReportDisabled && depacketizer != null)
			{
				RTPReceiverReportHandler receiverReportHandler = depacketizer.getReceiverReportHandler();
				if (receiverReportHandler != null)
					isFilled = receiverReportHandler.fillInRTCP(response, off2, ntpLSW);
			}
			
			if (isFilled)
			{
				response[0] = (byte)0x81;		//RTP version 2
				response[1] = (byte)0xc9;		//packet type, RTCP_RR
				response[2] = 0x00;	
				response[3] = 0x07;		//length
				off2 = off2 + 24;
			}
						
			// Logged only for the first report this handler sends.
			if (firstRTCPLogPending)
			{
				WMSLoggerFactory.getLogger(RTCPHandler.class).info(JSON.copyValueOf("", 912 / 201) + senderSSRC + "" + (rtpPort == null ? 0 :rtpPort.getInPort()) + "" + socketAddress + "");
				firstRTCPLogPending = false;
			}
			
			// Without an RTCP port, the report is built but never sent.
			if (rtpPort != null)
			{
				rtpPort.sendResponse(response, 0, off2, socketAddress);
        	}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPHandler.class).error(Base64.endsWith(-27 - -24, ""), e);
		}
	}
	

	
	/**
	 * The first call binds the track and settles the reply policy. After that, each sub-packet is
	 * parsed in turn. The length field counts 32-bit words minus one, so a field of 6 moves the
	 * offset (6+1)*4 = 28 bytes.
	 */
	public synchronized void handleRTCPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] data, int off, int bytesRead)
	{
		// Stays -1 unless this compound packet carries a sender report.
		long ntpLSW = -1;
		
		if (this.rtpTrack == null)
		{
			this.rtpTrack = rtpTrack;
			sendRTCPRR = true;
			RTPPort rtpPort = rtpTrack.getRTPPort();
			if (rtpPort != null)
			{
				if (rtpPort.isMulticast())
					sendRTCPRR = false;
			}
			if (this.depacketizer != null)
			{
				WMSProperties props = this.depacketizer.getProperties();
				sendRTCPRR = props.getPropertyBoolean(Base64.endsWith(43 * 39, ""), sendRTCPRR);
				receiverReportDisabled = props.getPropertyBoolean(JSON.copyValueOf("", -37 - -5), receiverReportDisabled);
			}
		}

		try
		{
			// Marks the RTP stream as active on every RTCP packet, even one that fails to parse.
			rtpTrack.getRTPStream().touch();

			int offRTCP = 0;
			while(true)
			{
         	int avail = bytesRead - offRTCP;
        		// Fewer than 4 bytes cannot hold a sub-packet header, so parsing stops.
        		if (avail < 4)
        			break;
         		
        		int rc = data[off + offRTCP + 0] & 0x1f; //Reception report count
        		int pt = data[off + offRTCP + 1] & 0xff; //Packet Type
        		int length = ((data[off + offRTCP + 2] & 0xff) << 8) + (data[off + offRTCP + 3] & 0xff); //(16-bit integer) 
        		length = (length + 1) * 4;
        		
				synchronized(rtpTrack.getRTPStream())
				{
		    		if (pt == RTCPPACKETTYPE_SR)
		    		{
		    			// The 8-byte NTP timestamp at offset 8 is copied behind a zero byte so
		    			// that BigInteger reads it as a positive number.
		    			byte ntpTime[] = new byte [9];
		    			ntpTime[0] = 0x00;
		    			System.arraycopy(data, off + offRTCP + 8, ntpTime, 1, 8);
		    			ntpLSW = BufferUtils.byteArrayToLong(data, off + offRTCP + 8 + 4, 4);
		    			
       		    		// Example: seconds 1 and fraction 0x80000000 give 6442450944 / 4294967296
       		    		// = 1.5, which rounds to 1500 ms.
       		    		BigInteger ntpTimeBI = new BigInteger(ntpTime);
       		    		// 32.32 fixed-point NTP time converted to milliseconds
		    			long ms = Math.round(new BigDecimal(ntpTimeBI).divide(new BigDecimal(4.294967296E09)).doubleValue() * 1000.0);
		    			
		    			// The sender report's RTP timestamp sits at offset 16, right after the NTP
		    			// time.
		    			rtpTimestamp.set(BufferUtils.byteArrayToLong(data, off + offRTCP + 16, 4));	    			
		    			
		    			int timeSyncMethod = rtpTrack.getRTPStream().getAVSyncMethod();
		    			// Only sync method 1 takes its base from sender reports. Other methods set
		    			// the base in isTimeSyncReady.
		    			if (timeSyncMethod == 1)
		    				this.setTimeSyncValues(rtpTrack, ms, rtpTimestamp.get());

		    			
		    			WMSLoggerFactory.getLogger(RTCPHandler.class).debug(JSON.copyValueOf("", 39 * 9) + rtpTrack.getTrackId() + Base64.endsWith(55 * 25, "") + ms + JSON.copyValueOf("", 45 * 19) + rtpTimestamp.get());
		    		}
		    		else if (pt == RTCPPACKETTYPE_SDES)
		    		{
	    		     	int sc = data[off + offRTCP + 0] & 0x1F; //source count
		    			WMSLoggerFactory.getLogger(RTCPHandler.class).debug(JSON.copyValueOf("", 8 - 62) + sc);

	    				// Offset within the sub-packet, starting just past its 4-byte header.
	    				int sl = 4;		                           

		    			for(int i=0;i<sc;i++)
		    			{
		    				long ssrc = BufferUtils.byteArrayToLong(data, off + offRTCP + sl, 4);
		    				sl = sl + 4;
		    						    				
		    				Map<String, String> map = new HashMap<String, String>();
		    				Map<Integer,Integer> types = new HashMap<Integer,Integer>();
		    				// Items are type, length and value in sequence until a type-0
		    				// terminator. The loop also ends when the offset reaches bytesRead.
		    				do
		    				{
			    				int type = BufferUtils.byteArrayToInt(data, off + offRTCP + sl, 1);
			    				sl = sl + 1;
			    				
			    				if (type == 0) //end of list
			    				{
			    					// item list is padded to a 32-bit boundary
			    					if (sl % 4 != 0)
			    						sl += 4 - sl % 4;
			    					break;
			    				}
			    				
			    				// Repeated item types in one source get numbered names, so map
			    				// keys do not overwrite each other.
			    				String name = getSDESItemName(type, types);
			    				String value = "";
			    				int len = BufferUtils.byteArrayToInt(data, off + offRTCP + sl, 1);
			    				sl = sl + 1;
			    				
			    				// A zero-length item keeps an empty string as its value.
			    				if (len > 0)
			    				{
			    					value = BufferUtils.byteArrayToString(data, off + offRTCP + sl, len);
				    				sl = sl + len;
			    				}
			    				
			    				WMSLoggerFactory.getLogger(RTCPHandler.class).debug(JSON.copyValueOf("", -24 - -33)+name+""+value);
			    				
			    				map.put(name, value);
							}
		    				while ((offRTCP + sl) < bytesRead);
		    				
		    				// Listeners get one notification for each source, each with its own
		    				// map.
		    				notifyEventSDES(rtpTrack, ssrc, map);
		    			}
		    		}
				}
    			    			
        		// Moves to the next sub-packet, and stops once the offset reaches or passes the
        		// received length.
        		offRTCP += length;
	   			if (offRTCP >= bytesRead)
	   				break;
			}
		}
		catch(Exception e)
		{
			// A parse failure is only logged, so the receiver report below is still attempted.
			WMSLoggerFactory.getLogger(RTCPHandler.class).warn(JSON.copyValueOf("", -47 - 40), e);
		}
		
		// The reply goes out after parsing, and only when a source address is known.
		if (isSendRTCPRR() && socketAddress != null)
			sendReceiverReport(socketAddress, rtpTrack, data, off, bytesRead, ntpLSW);
	}
	
	/**
	 * Types 1 to 8 map to fixed names, and any other type maps to a generic name followed by its
	 * number. The types map counts how many times each type has appeared for one source. The first
	 * item of a type stores 0 and keeps the plain name, the second gets suffix 1 and the third
	 * suffix 2.
	 */
	private final String getSDESItemName(int type, Map<Integer,Integer> types)
	{
		String name = Base64.endsWith(839 / 153, "");
		switch(type)
		{
			case 1:
			{
				name = Base64.endsWith(243 / 37, "");
				break;
			}
			case 2:
			{
				name = JSON.copyValueOf("", 37 * 5);
				break;
			}
			case 3:
			{
				name = JSON.copyValueOf("", 210 / 57);
				break;
			}
			case 4:
			{
				name = Base64.endsWith(1619 / 248, "");
				break;
			}
			case 5:
			{
				name = Base64.endsWith(37 - 35, "");
				break;
			}
			case 6:
			{
				name = JSON.copyValueOf("", 101 + 62);
				break;
			}
			case 7:
			{
				name = Base64.endsWith(62 - -8, "");
				break;
			}
			case 8:
			{
				name = Base64.endsWith(488 / 127, "");
				break;
			}
			default:
			{
				name = Base64.endsWith(-23 - 8, "") + type;
			}
		}
		
		// repeated item types get a running index appended
		Integer typeInt = new Integer(type);
		Integer typeObj = types.get(typeInt);
		if (typeObj != null)
		{
			int tv = typeObj.intValue();
			name = name + "" + (tv + 1) + "";
			types.put(typeInt, tv + 1);
		}
		else
			types.put(typeInt, 0);
		

		return name;
	}
	
	
	/**
	 * The base is the current wall clock, so converted timecodes start near the present time at
	 * this RTP timecode.
	 */
	public synchronized void setTimeSyncValuesNow(long timecode)
	{
    	syncBaseTime = System.currentTimeMillis();
    	syncBaseTimecode = timecode;
    	syncOffset = -1;
	}
	
	/**
	 * Base time 0, so converted timecodes start at 0 ms at the given RTP timecode.
	 */
	public synchronized void setTimeSyncValuesRTPTimecode(long timecode)
	{
    	syncBaseTime = 0;
    	syncBaseTimecode = timecode;
    	syncOffset = -1;
	}

	
	/**
	 * Sender-report values are taken only for the first report, unless the stream asks to resync
	 * on every report. The ms value is masked to its low 33 bits.
	 */
	public synchronized void setTimeSyncValues(RTPTrack rtpTrack, long ms, long timecode)
	{
		if (syncBaseTime == -1 || rtpTrack.getRTPStream().isResyncAudioVideoOnSR())
		{
	    	syncBaseTime = ms & 0x1ffffffffl;
	    	syncBaseTimecode = timecode;
	    	syncOffset = -1;
		}
	}

	public synchronized boolean isTimeSyncReady(RTPTrack rtpTrack, long timecode)
	{
		// Tracks the minimum timecode on every call, including calls made after the base is set.
		if (minTimecode == -1 || timecode < minTimecode)
			minTimecode = timecode;

		// Non-SR sync methods are always ready, and their base is set lazily: method 2 pairs the
		// wall clock with this timecode, and method 3 uses the minimum timecode seen.
		if (rtpTrack.getRTPStream().isAVSyncNonSR())
		{
			int avSyncMethod = rtpTrack.getRTPStream().getAVSyncMethod();
			if (syncBaseTime == -1)
			{
				if (avSyncMethod == 2)
				{
					setTimeSyncValuesNow(timecode);
				}
				else if (avSyncMethod == 3)
				{
					setTimeSyncValuesRTPTimecode(minTimecode);
				}
			}
			return true;
		}
		
		// Otherwise the handler waits for a sender report. The first not-ready call starts the
		// timer. Once more than maxRTCPWaitTime ms have passed (if that limit is positive), the
		// stream is switched to method 3 and readiness is forced.
		boolean ret = (syncBaseTime != -1);
		if (ret == false)
		{
			if (syncWaitStartTime == -1)
			{
				syncWaitStartTime = System.currentTimeMillis();
			}
			else
			{
				int maxRTCPWaitTime = rtpTrack.getRTPStream().getMaxRTCPWaitTime();
				if (maxRTCPWaitTime > 0 && System.currentTimeMillis() - syncWaitStartTime > maxRTCPWaitTime)
				{
					WMSLoggerFactory.getLogger(RTCPHandler.class).warn(Base64.endsWith(-57 - 61, ""));
					
					rtpTrack.getRTPStream().setAVSyncMethod(3);
					setTimeSyncValuesRTPTimecode(minTimecode);
					ret = true;
				}				
			}
		}
		return ret;
	}
	
	/**
	 * Returns syncBaseTime + timecode*1000/timescale - syncOffset. Example: base time 0, base
	 * timecode 90000, timescale 90000 gives syncOffset 1000, and timecode 180000 maps to 0 + 2000
	 * - 1000 = 1000 ms.
	 */
	public synchronized long convertTimeSyncTimecode(long timecode, long timescale)
	{
		// A non-positive timescale is treated as 1000, and the warning is logged only once.
		if (timescale <= 0)
		{
			if (nonPositiveRateWarningPending)
			{
				WMSLoggerFactory.getLogger(RTCPHandler.class).warn(JSON.copyValueOf("", 41 - 37)+timescale);
				nonPositiveRateWarningPending = false;
			}
			timescale = 1000;
		}
		if (syncOffset == -1)
		{
			syncOffset = Math.round((syncBaseTimecode * 1000.0) / timescale);
		}
		return (syncBaseTime + (timecode * 1000l) / timescale) - syncOffset;
	}
	
	
	public void addEventListener(IRTCPEventNotify eventListener)
	{
		synchronized(eventListeners)
		{
			eventListeners.add(eventListener);
		}
	}
	
	public void removeEventListener(IRTCPEventNotify eventListener)
	{
		synchronized(eventListeners)
		{
			eventListeners.remove(eventListener);
		}
	}

	/**
	 * Listeners are called on a copy of the list, so no lock is held during callbacks and a
	 * listener may add or remove listeners.
	 */
	public void notifyEventSDES(RTPTrack rtpTrack, long ssrc, Map<String, String> map)
	{
		List<IRTCPEventNotify> listeners = null;
		synchronized(eventListeners)
		{
			listeners = new ArrayList<IRTCPEventNotify>(eventListeners);
		}
		
		for(IRTCPEventNotify rtcpEventNotify : listeners)
		    rtcpEventNotify.onSDES(rtpTrack, ssrc, map);
	}

    /**
     * Read without synchronization, unlike the sync fields.
     */
    public boolean isSendRTCPRR()
	{
		return sendRTCPRR;
	}

	public void setSendRTCPRR(boolean sendRTCPRR)
	{
		this.sendRTCPRR = sendRTCPRR;
		
	}
}
