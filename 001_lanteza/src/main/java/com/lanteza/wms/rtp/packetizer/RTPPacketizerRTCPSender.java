/*
 * Builds a compound RTCP packet for a track and hands it to the track's sendRCTPMessage. sendRTCP
 * returns 0 without sending when the track has no RTCP or when less than SEND_INTERVAL ms have
 * passed since the last send; the first call for an RTCP track sends at once. The CNAME comes from
 * init, or from a lazy init on the first send. Packet and octet counts are read only from an
 * RTPPacketizerBase and are 0 for any other packetizer.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * Default RTCP sender: every few seconds sends a compound RTCP packet made of a sender report
 * (RFC 3550 6.4.1: NTP time, RTP time, packet and octet counts) and an SDES packet with the CNAME.
 */
public class RTPPacketizerRTCPSender implements IRTPPacketizerRTCPSender
{
	public static final int RTCP_SR = 200;
	public static final int RTCP_SDES = 202;
	public static final int SDES_CNAME = 1;
	public static final long SEND_INTERVAL = 5000;
	/**
	 * Seconds from the NTP epoch (1900) to the Unix epoch (1970), added to turn wall-clock seconds
	 * into NTP seconds.
	 */
	public static final long NTP_EPOCH_OFFSET = 2208988800L;

	private long lastSendTime = -1;
	private byte[] cname = null;

	public void init(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer packetizer)
	{
		String name;
		try
		{
			name = InetAddress.getLocalHost().getHostName();
		}
		catch (Exception e)
		{
			name = InetAddress.getLoopbackAddress().getHostAddress();
		}
		// The SDES item length is a single byte, so the name is cut to 255 bytes.
		cname = name.getBytes(StandardCharsets.US_ASCII);
		if (cname.length > 255)
		{
			byte[] shortName = new byte[255];
			System.arraycopy(cname, 0, shortName, 0, 255);
			cname = shortName;
		}
	}

	public int sendRTCP(OutputStream outputStream, IRTPPacketizer packetizer, IMediaStream stream, RTPTrack rtpTrack, AMFPacket packet, long timecode)
	{
		if (rtpTrack == null || !rtpTrack.isRTCP())
			return 0;

		long now = System.currentTimeMillis();
		if (lastSendTime >= 0 && (now - lastSendTime) < SEND_INTERVAL)
			return 0;
		lastSendTime = now;

		if (cname == null)
			init(null, null, packetizer);

		long packetCount = 0;
		long octetCount = 0;
		if (packetizer instanceof RTPPacketizerBase)
		{
			packetCount = ((RTPPacketizerBase)packetizer).getPacketCount();
			octetCount = ((RTPPacketizerBase)packetizer).getRTCPOctetCount();
		}

		int timescale = rtpTrack.getTimescale();
		if (timescale <= 0)
			timescale = 90000;
		// Milliseconds to track units, e.g. 2000 ms at 90000 gives 180000; putInt writes only the
		// low 32 bits.
		long rtpTime = (timecode * timescale) / 1000;
		long ssrc = rtpTrack.getSSRC();

		// sender report: header (4), ssrc (4), sender info (20)
		int srLen = 28;
		// sdes: header (4), ssrc (4), cname item (2+len), end (1), padded to 4
		int sdesLen = (4 + 4 + 2 + cname.length + 1 + 3) & ~3;
		byte[] data = new byte[srLen + sdesLen];

		int pos = 0;
		data[pos++] = (byte)0x80;
		data[pos++] = (byte)RTCP_SR;
		// The length field counts 32-bit words minus one: 28 bytes gives 6, and the SDES field
		// below, for a 9-byte CNAME, gives ((4+4+2+9+1+3) & ~3)/4 - 1 = 20/4 - 1 = 4.
		pos = putInt(data, pos, (srLen / 4) - 1, 2);
		pos = putInt(data, pos, ssrc, 4);

		long ntpSeconds = (now / 1000) + NTP_EPOCH_OFFSET;
		// Fraction of a second in units of 2^-32, e.g. 500 ms gives (500 << 32) / 1000 =
		// 2147483648.
		long ntpFraction = ((now % 1000) << 32) / 1000;
		pos = putInt(data, pos, ntpSeconds, 4);
		pos = putInt(data, pos, ntpFraction, 4);
		pos = putInt(data, pos, rtpTime, 4);
		pos = putInt(data, pos, packetCount, 4);
		pos = putInt(data, pos, octetCount, 4);

		data[pos++] = (byte)0x81;
		data[pos++] = (byte)RTCP_SDES;
		pos = putInt(data, pos, (sdesLen / 4) - 1, 2);
		pos = putInt(data, pos, ssrc, 4);
		data[pos++] = (byte)SDES_CNAME;
		data[pos++] = (byte)cname.length;
		System.arraycopy(cname, 0, data, pos, cname.length);
		pos += cname.length;
		// the rest is the end item and padding (zeros)

		return rtpTrack.sendRCTPMessage(outputStream, data, 0, data.length);
	}

	/**
	 * Writes the low len bytes of value big-endian and returns the next position; higher bytes are
	 * dropped.
	 */
	private static int putInt(byte[] data, int pos, long value, int len)
	{
		for (int i = len - 1; i >= 0; i--)
		{
			data[pos + i] = (byte)(value & 0xff);
			value >>= 8;
		}
		return pos + len;
	}
}
