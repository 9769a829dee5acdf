/*
 * Builds RTCP sender report packets and converts Java epoch milliseconds to 64-bit NTP timestamps.
 * createSenderReport copies the fixed 28-byte template and writes the SSRC, NTP time, RTP time and
 * the two counters at consecutive offsets.
 */
package com.lanteza.wms.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;

public class RTCPUtils
{
    /**
     * Times before msb0baseTime are measured from msb1baseTime and get the top seconds bit set.
     * Later times are measured from msb0baseTime with that bit clear.
     */
    protected static final long msb1baseTime = -2208988800000L;
    protected static final long msb0baseTime = 2085978496000L;

    // sender report, no report blocks: V=2, PT=200, length 6 (28 bytes), then SSRC, NTP time, RTP time, packet and octet counts
    public static final byte SR_PACKET[] = {(byte)0x80, (byte)0xc8, 0x00, 0x06, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	
	/**
	 * Fields are written at offsets 4 (SSRC), 8 (NTP), 16 (RTP time), 20 (packets) and 24
	 * (octets), filling the 28 bytes. If a write fails after the copy, the partly filled array is
	 * still returned.
	 */
	public static byte[] createSenderReport(RTPTrack track,long remoteNTP,long remoteTS,long packetCount,long byteCount)
	{
		byte[] rep_bytes = null;
		try
		{
			rep_bytes = new byte[SR_PACKET.length];
			System.arraycopy(SR_PACKET, 0, rep_bytes, 0, rep_bytes.length);

			int offset = 4;
			long ssrc = track.getSSRC();
			BufferUtils.longToByteArray(ssrc, rep_bytes, offset, 4);
			offset += 4;
			BufferUtils.longToByteArray(remoteNTP, rep_bytes, offset, 8);
			offset += 8;
			BufferUtils.longToByteArray(remoteTS, rep_bytes, offset, 4);
			offset += 4;
			BufferUtils.longToByteArray(packetCount, rep_bytes, offset, 4);
			offset += 4;
			BufferUtils.longToByteArray(byteCount, rep_bytes, offset, 4);		

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPUtils.class).error(com.lanteza.util.JSON.copyValueOf("", 724 / 141),e);
		}
		return rep_bytes;
	}   
	
    // NTP timestamp: seconds in the upper 32 bits, fraction of a second in the lower 32 bits
    public static long toNtpTime(long millis)
    {
    	boolean useBase1 = millis < msb0baseTime;
        long baseTime;
        if (useBase1)
        {
        	baseTime = millis - msb1baseTime;
        } 
        else
        {
        	baseTime = millis - msb0baseTime;
        }

        long seconds = baseTime / 1000;
        // The leftover milliseconds are scaled to a 32-bit fraction. For example, millis =
        // msb0baseTime + 1500 gives seconds 1 and fraction 0x80000000, so the result is
        // 0x0000000180000000.
        long fraction = ((baseTime % 1000) * 0x100000000L) / 1000;

        if (useBase1)
        {
            seconds |= 0x80000000L;
        }

        return (seconds << 32) | fraction;
    }    

}
