/*
 * Base class for RTP depacketizers that keeps per-stream state and offers shared helpers: RTP
 * padding and header-extension trimming, one-time codec id publication, source host and SSRC
 * filtering for RTP and RTCP, an RTCP-absence warning timer, loading an RTCP event listener by
 * class name, and answering STUN binding requests. setProperties merges settings in before init
 * reads the RTCP warning interval from them. The RTP and RTCP SSRC checks share one expected SSRC,
 * so whichever packet is checked first fixes the value both must match afterward. handleRTPPacket
 * turns the track's RTP-Info NTP time into milliseconds and passes it with the matching RTP
 * timestamp to the RTCP handler for time sync.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPPort;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

public abstract class RTPDePacketizerBase implements IRTPDePacketizer
{
	protected static final String RTCPWAITING_WARNING = "";
	//
	protected RTPContext rtpContext = null;
	protected RTPDePacketizerItem rtpDePacketizerItem = null;

	/**
	 * -1 means no SSRC seen yet; checkRTPSSRC and checkRTCPSSRC both read and set this one field.
	 */
	private long expectedSSRC = -1;

    /**
     * Set once a host mismatch or an RTP SSRC mismatch has been logged, so those warnings appear
     * only once per instance; RTCP SSRC mismatches use rtcpSSRCWarned instead.
     */
    private boolean mismatchWarned = false;
    private boolean rtcpSSRCWarned = false;

	protected boolean debugLog = false;

	/**
	 * True until the first checkRTPSSRC call, which then latches the stream's SSRC and IP check
	 * settings and clears it, so later changes to the stream's settings are not seen.
	 */
	private boolean rtpChecksInitialized = true;
	private boolean checkRTPSSRC = true;
    /**
     * Host address of the first RTP sender, set only when the stream asks for IP checks; while
     * null the host comparison is skipped.
     */
    private String rtpRemoteHost = null;

    private boolean rtcpChecksInitialized = true;
	private boolean checkRTCPSSRC = true;
    private String rtcpRemoteHost = null;

	/**
	 * Milliseconds allowed before checkRTCPMissingWarning logs; 0 or less turns the warning off.
	 * init may replace it from the properties.
	 */
	protected int rtcpMissingWarningTime = 6000;
	protected long lastRTCPCheckTime = -1;

	protected WMSProperties properties = new WMSProperties();
	protected RTCPHandler rtcpHandler = new RTCPHandler(this);

	protected boolean setVideoCodecId = false;
	protected boolean setAudioCodecId = false;

	protected RTPReceiverReportHandler receiverReportHandler = new RTPReceiverReportHandler();

	/**
	 * Returns the packet length minus trailing padding. When the P bit (bit 5 of the first header
	 * byte) is set, the last byte gives the pad count: packetLength 100 with last byte 4 gives 96,
	 * and a count larger than the packet clamps the result to 0. A length of 0 or less is returned
	 * unchanged.
	 */
	protected int removeRTPPadding(byte[] packetBuffer, int packetOffset, int packetLength)
	{
		int length=packetLength;
		if(length > 0)
		{
			// last byte is the number of padded bytes on the end
			boolean hasRTPPadding = (((packetBuffer[packetOffset+0] >> 5) & 0x01) == 1);
			if(hasRTPPadding)
			{
				length -= packetBuffer[packetOffset+(packetLength-1)] & 0xFF;
				if(length < 0)
					length = 0;
			}			
		}
		return length;
	}

	/**
	 * Publishes the video codec id to the track on the first call only; later calls are ignored
	 * even if they pass a different id.
	 */
	protected void setVideoCodecId(RTPTrack rtpTrack, int videoCodecId)
	{
		if(!setVideoCodecId)
		{
			rtpTrack.setPublishVideoCodecId(videoCodecId);
			setVideoCodecId = true;
		}
	}

	/**
	 * Same one-time rule as setVideoCodecId, for the audio codec id.
	 */
	protected void setAudioCodecId(RTPTrack rtpTrack, int audioCodecId)
	{
		if(!setAudioCodecId)
		{
			rtpTrack.setPublishAudioCodecId(audioCodecId);
			setAudioCodecId = true;
		}			
	}
	
	@Override
	public void setProperties(WMSProperties properties)
	{
		// Copies the entries into this object's own property set instead of keeping the caller's
		// object, so defaults already present stay unless overwritten.
		this.properties.putAll(properties);
	}
	
	@Override
	public WMSProperties getProperties()
	{
		return this.properties;
	}
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		this.rtpContext = rtpContext;
		this.rtpDePacketizerItem = rtpDePacketizerItem;
		// Relies on setProperties having run first; the current interval is the default when the
		// property is absent.
		this.rtcpMissingWarningTime = this.properties.getPropertyInt(Base64.endsWith(104 + 51, ""), this.rtcpMissingWarningTime);
		initDebugLog();
	}
	
	protected void initDebugLog()
	{
		this.debugLog = WMSLoggerFactory.getLogger(null).isDebugEnabled();
	}

	/**
	 * The first call only records a start time. After that, once more than rtcpMissingWarningTime
	 * ms have passed since the recorded time, it logs a warning and restarts the interval, so with
	 * the default 6000 it warns at most once every 6 seconds.
	 */
	public void checkRTCPMissingWarning()
	{
		if (this.lastRTCPCheckTime == -1)
			this.lastRTCPCheckTime = System.currentTimeMillis();
		else if((this.rtcpMissingWarningTime > 0) && (System.currentTimeMillis() - this.lastRTCPCheckTime > this.rtcpMissingWarningTime))
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(JSON.copyValueOf("", 36 + 17));
			this.lastRTCPCheckTime = System.currentTimeMillis();
		}
	}

	/**
	 * Returns false when the sender's host differs from the first sender's host or the packet's
	 * SSRC differs from the expected one; either check is skipped when the stream does not enable
	 * it.
	 */
	public boolean checkRTPSSRC(SocketAddress remoteAddr, RTPTrack rtpTrack, byte[] packetBuffer, int packetOffset, int packetLength)
	{
		if(rtpChecksInitialized)
		{
			checkRTPSSRC = rtpTrack.getRTPStream().isCheckSSRC();
			if(rtpTrack.getRTPStream().isCheckIpAddr() && remoteAddr != null && remoteAddr instanceof InetSocketAddress)
			    this.rtpRemoteHost = ((InetSocketAddress)remoteAddr).getAddress().getHostAddress();
			rtpChecksInitialized = false;
		}
		
		boolean rtpHostMatch = true;
		
		// Null or non-inet addresses always pass the host comparison.
		if(rtpRemoteHost != null && (remoteAddr != null && remoteAddr instanceof InetSocketAddress && !((InetSocketAddress)remoteAddr).getAddress().getHostAddress().equals(rtpRemoteHost)))
		{
		    rtpHostMatch = false;
				
		    if(!rtpHostMatch && !mismatchWarned)
		    {
		        WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.endsWith(820 / 195, "") + ((InetSocketAddress)remoteAddr).getAddress().getHostAddress() + "" + rtpRemoteHost);
		        mismatchWarned = true;
		    }
		}
	    
		boolean isValid = true;
		if(checkRTPSSRC)
		{
			isValid = false;
	
			// Bytes 8-11 of the fixed RTP header hold the SSRC.
			long ssrc = BufferUtils.byteArrayToLong(packetBuffer, packetOffset+8, 4);
			// The first packet checked, RTP or RTCP, fixes the expected SSRC and is accepted.
			if(expectedSSRC == -1)
			{
				expectedSSRC = ssrc;
				isValid = true;
			}
			else if (ssrc == expectedSSRC)
				isValid = true;
			
			if(!isValid && !mismatchWarned)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.endsWith(31 * 25, "") + Long.toHexString(expectedSSRC) + "" + Long.toHexString(ssrc));
				mismatchWarned = true;
			}
		}
		
		return rtpHostMatch && isValid;
	}

	/**
	 * Same filtering as checkRTPSSRC, with its own one-time latch and remembered host, but the
	 * SSRC is read from bytes 4-7, where an RTCP packet's sender SSRC follows its 4-byte common
	 * header.
	 */
	public boolean checkRTCPSSRC(SocketAddress remoteAddr, RTPTrack rtpTrack, byte[] packetBuffer, int packetOffset, int packetLength)
	{
		if(rtcpChecksInitialized)
		{
			checkRTCPSSRC = rtpTrack.getRTPStream().isCheckSSRC();
			if(rtpTrack.getRTPStream().isCheckIpAddr() && remoteAddr != null && remoteAddr instanceof InetSocketAddress)
			    this.rtcpRemoteHost = ((InetSocketAddress)remoteAddr).getAddress().getHostAddress();
			rtcpChecksInitialized = false;
		}
		
		boolean rtcpHostMatch = true;
		if(rtcpRemoteHost != null && (remoteAddr != null && remoteAddr instanceof InetSocketAddress) && !((InetSocketAddress)remoteAddr).getAddress().getHostAddress().equals(rtcpRemoteHost))
		{
			rtcpHostMatch = false;
		
	        if(!rtcpHostMatch && !mismatchWarned)
	        {
	            WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(JSON.copyValueOf("", 55 * 49) + ((InetSocketAddress)remoteAddr).getAddress().getHostAddress() + "" + rtcpRemoteHost);
	            mismatchWarned = true;
	        }
		}
		
		boolean isValid = true;
		if(checkRTCPSSRC)
		{
			isValid = false;
	
			long ssrc = BufferUtils.byteArrayToLong(packetBuffer, packetOffset+4, 4);
			if(expectedSSRC == -1)
			{
				expectedSSRC = ssrc;
				isValid = true;
			}
			else if (ssrc == expectedSSRC)
				isValid = true;
			
			// Has its own flag, so an RTCP SSRC mismatch is still logged once even after an RTP
			// warning has been given.
			if(!isValid && !rtcpSSRCWarned)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.endsWith(538 / 91, "") + Long.toHexString(expectedSSRC) + "" + Long.toHexString(ssrc));
				rtcpSSRCWarned = true;
			}
		}
		
		return rtcpHostMatch && isValid;
	}

	/**
	 * Only when the track's stream has an application instance and a handler class name is set in
	 * the properties, this creates that class through its no-arg constructor, gives it the
	 * timecode provider and registers it on the passed RTCP handler. An unknown class, one not
	 * implementing IRTCPEventNotify, or a failing constructor is logged and leaves the handler
	 * unchanged.
	 */
	public void setupAppInstanceRTCPEventHandler(IRTPTimecodeProvider timecodeProvider, RTCPHandler rtcpHandler, RTPTrack rtpTrack)
	{
		if(rtpTrack.getStream().getAppInstance() != null)
		{
			String eventHandlerClassName = properties.getPropertyStr(Base64.endsWith(38 - 32, ""));
			if(eventHandlerClassName != null)
			{
				try
				{
					Class<?> eventHandlerClass = Class.forName(eventHandlerClassName);
					if(eventHandlerClass != null)
					{
						IRTCPEventNotify eventHandlerInstance = (IRTCPEventNotify) eventHandlerClass.newInstance();
						if(eventHandlerInstance != null)
						{
							eventHandlerInstance.setTimecodeProvider(timecodeProvider);
							rtcpHandler.addEventListener(eventHandlerInstance);
						}
						else
							WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn(Base64.endsWith(51 * 51, "")+eventHandlerClassName);
					}
					else
						WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn(Base64.endsWith(116 - 58, "")+eventHandlerClassName);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(Base64.endsWith(213 / 37, ""), e);				
				}				
			}
		}			
		
	}

	/**
	 * Returns the header length moved past an RTP header extension when the X bit (bit 4 of byte
	 * 0) is set. The 16-bit length at headerLen+2 counts 32-bit words, not including the
	 * extension's own 4-byte prefix, hence the +1 and the shift by 2: a length of 2 gives (2+1)*4
	 * = 12 bytes. If the new length would not be less than bufferLen, the old headerLen is
	 * returned.
	 */
	public int skipRTPExtensions(byte[] buffer, int bufferOffset, int bufferLen, int headerLen)
	{
		// extension present
		if(((buffer[bufferOffset+0] >> 4) & 0x01) == 0x01)
		{
			// read header extension length
			int extLen = (buffer[bufferOffset+headerLen+2] & 0xFF) << 8;
			extLen += (buffer[bufferOffset+headerLen+3] & 0xFF) + 1 ;
			extLen <<= 2;
			int newheaderLen = headerLen + extLen;
			if(newheaderLen < bufferLen)
				headerLen = newheaderLen;
		}
		return headerLen;
	}

	@Override
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return this.receiverReportHandler;
	}

	@Override
	public void handleRTPPacket(SocketAddress remoteAddr, RTPTrack rtpTrack, byte[] packetBuffer, int packetOffset, int packetLength) {
		
		// A non-negative RTP-Info sequence means a sync point is pending; the first packet with
		// that sequence number consumes it, and setting it to -1 below makes this run once.
		long rtpInfo_seq = rtpTrack.getRTPInfoSeq();
		if(rtpInfo_seq >= 0 && packetLength >= 12)
		{
			long rtp_seq = BufferUtils.byteArrayToLong(packetBuffer, packetOffset+2, 2);
			if (rtp_seq == rtpInfo_seq)
			{
				long rtp_timestamp = BufferUtils.byteArrayToLong(packetBuffer, packetOffset+4, 4);

				long rtpInfo_ntp = rtpTrack.getRTPInfoNTPTime();

				// The 64-bit NTP value goes behind a zero byte so BigInteger reads it as
				// non-negative; dividing by 2^32 turns the fixed-point value into seconds, e.g.
				// 0x0000000180000000 is 1.5 s, giving ntpMS 1500.
				byte[] ntpLongBuffer = new byte[9];
				ntpLongBuffer[0] = 0;
				BufferUtils.longToByteArray(rtpInfo_ntp, ntpLongBuffer, 1, 8);
				BigInteger ntpInt = new BigInteger(ntpLongBuffer);

				BigInteger ntpFrac = BigInteger.valueOf((long)(1L << 32));
				BigDecimal ntpTime = new BigDecimal(ntpInt).divide(new BigDecimal(ntpFrac));

				long ntpMS = Math.round(ntpTime.doubleValue() * 1000);

				rtcpHandler.setTimeSyncValues(rtpTrack, ntpMS, rtp_timestamp);

				rtpTrack.setRTPInfoSeq(-1);
			}
		}
		
	}

	@Override
	public void handleRTCPPacket(SocketAddress remoteAddr, RTPTrack rtpTrack, byte[] packetBuffer, int packetOffset, int packetLength) {
	}

    /**
     * Returns true for every packet STUNMessage recognizes, binding request or not, and false
     * otherwise. It walks the type-length-value attributes after the 20-byte STUN header, copying
     * the body of any type 6 attribute. For a Binding Request (type 1) it sends its own binding
     * request carrying username, ICE-controlled, priority, integrity and fingerprint attributes,
     * then a success response (257) that echoes the transaction ID and reports the sender's
     * address as the mapped address.
     */
    public boolean handleSTUN(SocketAddress remoteAddr, RTPTrack rtpTrack, RTPPort rtpPort, byte[] packetBuffer, int packetOffset, int packetLength)
    {
    	boolean isSTUN = false;
        if(STUNMessage.isSTUNMessage(packetBuffer, packetOffset, packetLength))
        {
        	int offset = 20;
        	int messageType = BufferUtils.byteArrayToInt(packetBuffer, packetOffset, 2) & 0x3FF;

        	// Bytes 8-19 hold the 12-byte transaction ID that the success response must repeat.
        	byte[] transactionID = new byte[12];
        	System.arraycopy(packetBuffer, packetOffset+8, transactionID, 0, transactionID.length);

        	String messageTypeStr = Integer.toHexString(messageType);
        	while(messageTypeStr.length() < 4)
        	{ 
        		messageTypeStr = ""+messageTypeStr; 
        	}

        	byte[] xmappedAddr = null;
        	while(offset+4 <= packetLength)
        	{
        		int attrType = BufferUtils.byteArrayToInt(packetBuffer, packetOffset+offset, 2);
        		offset += 2;
        		int attrLen = BufferUtils.byteArrayToInt(packetBuffer, packetOffset+offset, 2);
        		offset += 2;
        		
        		// Stops instead of reading past packetLength when an attribute claims more bytes
        		// than remain.
        		if(offset+attrLen > packetLength)
        			break;

        		if(attrType == 6)
        		{
        			if(attrLen > 0)
        			{
        				xmappedAddr = new byte[attrLen];
        				System.arraycopy(packetBuffer, packetOffset+offset, xmappedAddr, 0, xmappedAddr.length);
        			}
        		}
        		
    			offset += attrLen;
    			// attributes are padded to a multiple of 4 bytes
        		int attrOffset = (attrLen % 4 == 0) ? 0 : (4-(attrLen % 4));
    			offset += attrOffset;
        	}

            if(messageType == 1)
            {
            	String password = JSON.copyValueOf("", 11 + 69);
            	String username = Base64.endsWith(33 * 23, "");

				STUNMessage stunMsg = new STUNMessage(1);
				int priority = 7935;
				byte[] iceControlled = BufferUtils.longToByteArray(111111L);
				
				stunMsg.addAttributeUsername(username);
				stunMsg.addAttributeICEControlled(iceControlled);
				
				
				stunMsg.addAttributePriority(priority);
				stunMsg.addAttributeMessageIntegrity(password.getBytes());
				stunMsg.addAttributeFingerprint();
				
				byte[] stunPacket = stunMsg.serialize();
				rtpPort.sendResponse(stunPacket, 0, stunPacket.length);
				
				STUNMessage stunResponse = new STUNMessage(257, transactionID);			
				stunResponse.addAttributeMappedAddress(remoteAddr, true);
				stunResponse.addAttributeMessageIntegrity(password.getBytes());
				stunResponse.addAttributeFingerprint();	

					
				byte[] stunResponsePacket = stunResponse.serialize();
				rtpPort.sendResponse(stunResponsePacket, 0, stunResponsePacket.length);
            }
        	
        	isSTUN = true;
        }
        
    	return isSTUN;
    }    

}
