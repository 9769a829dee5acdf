/*
 * Tracks one connection's framing and statistics. parseHeader and serializeHeader convert between
 * the variable-width wire header and WOWZHeader, the write methods send header plus payload while
 * counting outgoing traffic, and handleMessage counts incoming traffic. sendStart and sendStop
 * surround each outgoing message: they send a one-time start message and periodic statistics
 * reports whose thresholds come from the interval fields. parseProtocolMsg records the peer's
 * intervals and its latest reports. All counters are plain fields with no synchronization.
 */
package com.lanteza.wms.protocol.wowz;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.IOException;
import java.io.OutputStream;

public class WOWZSession {
	public int version = 0;
	public int type = 0;
	public long startTime = -1;
	/**
	 * The peer's intervals, copied from its start message; they are only stored here.
	 */
	public int otherSideSendMsgInterval = -1;
	public int otherSideSendTimeInterval = -1;
	public int otherSideRecvMsgInterval = -1;
	public int otherSideRecvTimeInterval = -1;
	public int sendMsgInterval = 250;
	public int sendTimeInterval = 2500;
	/**
	 * Stays -1 until the first sendStop call, which only records the time; the first send report
	 * is then judged from that moment.
	 */
	public long sendLastSentTime = -1;
	public long sendLastSentCount = 0;
	/**
	 * The last report the peer sent with direction 1, which describes its outgoing traffic.
	 */
	public long sendLastProtocolIndex = -1;
	public long sendLastProtocolTime = -1;
	public long sendLastProtocolCount = -1;
	public long sendLastProtocolBytes = -1;
	/**
	 * Sequence number of the last direction-1 report this side sent. It is pre-incremented, so the
	 * first report carries 1.
	 */
	public long sendTotalIndex = 0;
	public long sendTotalCount = 0;
	public long sendTotalBytes = 0;

	public int recvMsgInterval = 250;
	public int recvTimeInterval = 2500;
	public long recvLastSentTime = -1;
	public long recvLastSentCount = 0;	
	public long recvLastProtocolIndex = -1;
	public long recvLastProtocolTime = -1;
	public long recvLastProtocolCount = -1;
	public long recvLastProtocolBytes = -1;
	public long recvTotalIndex = 0;
	public long recvTotalCount = 0;
	public long recvTotalBytes = 0;
	/**
	 * Cleared by the first sendStart, so at most one start message is sent per session.
	 */
	public boolean sendStartMessage = true;
	
	public WOWZSession(int version, int type)
	{
		this.type = type;
		this.version = version;
		startTime = System.currentTimeMillis();
	}
	
	/**
	 * Returns null until available covers the whole header size implied by the first byte. A
	 * caller holding a partial header can therefore retry once more bytes arrive. The payload
	 * follows getHeaderSize(flags) bytes after offset.
	 */
	public WOWZHeader parseHeader(byte[] data, int offset, int available)
	{
		WOWZHeader ret = null;
		int pos = 0;
		

		if (pos + 1 <= available)
		{
			byte flags = data[offset+pos];

			if (pos + getHeaderSize(flags) <= available)
			{
				ret = new WOWZHeader();
				ret.flags = flags;
				pos++;
				
				ret.type = data[offset+pos];
				pos++;

				if ((flags & 0x01) == 1)
				{
					ret.cid = BufferUtils.byteArrayToInt(data, offset+pos, 3);
					pos+=3;
				}
				else
				{
					ret.cid = data[offset+pos] & 0xFF;
					pos+=1;
				}
				
				if (((flags>>1) & 0x01) == 1)
				{
					ret.size = BufferUtils.byteArrayToInt(data, offset+pos, 3);
					pos += 3;
				}
				else
				{
					ret.size = BufferUtils.byteArrayToInt(data, offset+pos, 2);
					pos += 2;
				}
				
				// Bits 2-3 form a 2-bit timecode mode. For example, flags 0x08 is mode 2, a 4-byte
				// absolute timecode.
				switch((flags>>2) & 0x03)
				{
					case 0: //8 bit Relative Time
						ret.isTimecodeAbs = false;
						ret.timecode = data[offset+pos] & 0xFF;
						pos++;
						break;
					case 1: //24 bit Relative Time
						ret.isTimecodeAbs = false;
						ret.timecode = BufferUtils.byteArrayToLong(data, offset+pos, 3);
						pos+=3;
						break;
					case 2: //32 bit Absolute Time
						ret.isTimecodeAbs = true;
						ret.timecode = BufferUtils.byteArrayToLong(data, offset+pos, 4);
						pos+=4;
						break;
					case 3: //64 bit Absolute Time
						ret.isTimecodeAbs = true;
						ret.timecode = BufferUtils.byteArrayToLong(data, offset+pos, 8);
						pos+=8;
						break;
				}
				
				// Bit 4 selects a 4-byte src. Bit 5 only sets isProtocol and adds no bytes.
				if (((flags>>4) & 0x01) == 1)
				{
					ret.src = BufferUtils.byteArrayToInt(data, offset+pos, 4);
					pos += 4;
				}
				else
				{
					ret.src = data[offset+pos] & 0xFF;
					pos++;
				}
				
				if (((flags>>5) & 0x01) == 1)
				{
					ret.isProtocol = true;
				}
			}
		}
		return ret;				
	}
	
	/**
	 * Starts from the 7-byte minimum and adds the extra bytes of each wide field. The largest
	 * header is 7+2+1+7+3 = 20 bytes, which is why the write methods allocate 20-byte buffers.
	 * Flags 0x28 give 7+3 = 10 bytes.
	 */
	public int getHeaderSize(int flags)
	{
		// flags, type, cid, size, timecode and src in their shortest forms
		int ret = 1+1+1+2+1+1;
		if ((flags & 0x01) == 1)
			ret += 2;
		if (((flags>>1) & 0x01) == 1)
			ret += 1;
		switch((flags>>2) & 0x03)
		{
			case 0: //8 bit Relative Time
				break;
			case 1: //24 bit Relative Time
				ret += 2;
				break;
			case 2: //32 bit Absolute Time
				ret += 3;
				break;
			case 3: //64 bit Absolute Time
				ret += 7;
				break;
		}
		if (((flags>>4) & 0x01) == 1)
			ret += 3;
		return ret;
	}

	/**
	 * Only non-protocol messages count toward the send totals, so statistics reports describe
	 * payload traffic only. The byte total adds header.size, not length. Returns the header bytes
	 * plus length.
	 */
	public int writeData(OutputStream stream, WOWZHeader header, byte[] data, int offset, int length) throws IOException
	{
		byte[] sendBuffer = new byte[20];

		if (!header.isProtocol)
		{
			sendTotalCount++;
			sendTotalBytes += header.size;
		}
		
		int size = serializeHeader(header, sendBuffer, 0);
		
		stream.write(sendBuffer, 0, size);
		stream.write(data, offset, length);
		size += length;
		
		return size;
	}

	public int writeHeader(OutputStream stream, WOWZHeader header) throws IOException
	{
		byte[] sendBuffer = new byte[20];

		if (!header.isProtocol)
		{
			sendTotalCount++;
			sendTotalBytes += header.size;
		}
		
		int size = serializeHeader(header, sendBuffer, 0);
		
		stream.write(sendBuffer, 0, size);
		
		return size;
	}
	
	/**
	 * Re-frames a buffer of records into this session's headers. Each record is a 12-byte prefix
	 * (cid in the low 6 bits of the first byte, 3-byte timecode, 3-byte size, 1-byte type, 4-byte
	 * src) followed by size payload bytes.
	 */
	public int wrapWrite(OutputStream stream, byte[] data, int offset, int length) throws IOException
	{
		int ret = 0;
		int pos = 0;
		
		// Stops when fewer than 12 bytes remain or when a payload runs past length, and that
		// record is not sent. The return value counts bytes written to the stream, including added
		// headers and protocol messages, not bytes consumed from data.
		while (pos + 12 <= length)
		{
			WOWZHeader header = new WOWZHeader();
			header.cid = data[offset+pos] & 0x3F;
			pos++;
			
			header.timecode = BufferUtils.byteArrayToLong(data, offset+pos, 3);
			// A 3-byte timecode is at most 0xFFFFFF, so updateFlags always picks the 4-byte
			// absolute form here. Masking cid to 6 bits keeps the 1-byte cid form.
			header.isTimecodeAbs = true;
			pos+=3;
			
			header.size = BufferUtils.byteArrayToInt(data, offset+pos, 3);
			pos+=3;

			header.type = data[offset+pos] & 0xFF;
			pos++;

			header.src = BufferUtils.byteArrayToInt(data, offset+pos, 4);
			pos+=4;
			
			if (pos + header.size > length)
				break;
			
			header.updateFlags();

			// Each record is written between sendStart and sendStop, so the start message comes
			// before the first record and reports interleave with the data. For example, a
			// 100-byte record with src 7 gets a 10-byte header: 110 bytes plus any protocol
			// messages.
			ret += sendStart(stream);
			ret += writeData(stream, header, data, offset+pos, header.size);
			ret += sendStop(stream);
			
			pos += header.size;
			
			if (pos >= length)
				break;
		}
		
		return ret;
	}
	
	/**
	 * Field widths follow header.flags rather than the values, so updateFlags must run first or
	 * values can be truncated. data needs up to 20 bytes from offset. Returns the header length.
	 */
	private final int serializeHeader(WOWZHeader header, byte[] data, int offset)
	{
		int pos = 0;
		data[offset+pos] = (byte) (header.flags & 0xFF);
		pos++;

		data[offset+pos] = (byte) (header.type & 0xFF);
		pos++;

		if ((header.flags & 0x01) == 1)
		{
			BufferUtils.intToByteArray(header.cid, data, offset+pos, 3);
			pos += 3;
		}
		else
		{
			data[offset+pos] = (byte) (header.cid & 0xFF);
			pos++;
		}
		
		if (((header.flags>>1) & 0x01) == 1)
		{
			BufferUtils.intToByteArray(header.size, data, offset+pos, 3);
			pos += 3;
		}
		else
		{
			BufferUtils.intToByteArray(header.size, data, offset+pos, 2);
			pos += 2;
		}

		switch((header.flags>>2) & 0x03)
		{
			case 0: //8 bit Relative Time
				data[offset+pos] = (byte) (header.timecode & 0xFF);
				pos++;
				break;
			case 1: //24 bit Relative Time
				BufferUtils.longToByteArray(header.timecode, data, offset+pos, 3);
				pos+=3;
				break;
			case 2: //32 bit Absolute Time
				BufferUtils.longToByteArray(header.timecode, data, offset+pos, 4);
				pos+=4;
				break;
			case 3: //64 bit Absolute Time
				BufferUtils.longToByteArray(header.timecode, data, offset+pos, 8);
				pos+=8;
				break;
		}

		if (((header.flags>>4) & 0x01) == 1)
		{
			BufferUtils.intToByteArray(header.src, data, offset+pos, 4);
			pos += 4;
		}
		else
		{
			data[offset+pos] = (byte) (header.src & 0xFF);
			pos++;
		}
		
		return pos;
	}
	
	/**
	 * Reads the 6-byte prefix to get msgId, then re-parses from the same offset as the full
	 * message type. A too-short or unknown message changes nothing. The returned response is newly
	 * constructed and is not filled here.
	 */
	public WOWZProtocolMsgResponse parseProtocolMsg(byte[] data, int offset, int available)
	{
		WOWZProtocolMsgResponse response = new WOWZProtocolMsgResponse();

		WOWZProtocolMsgBase baseMsg = WOWZProtocolMsgBase.parse(data, offset, available);
	
		if (baseMsg != null)
		{
			switch(baseMsg.msgId)
			{
			
				case 1:
					WOWZProtocolMsgStart startMsg = WOWZProtocolMsgStart.parse(data, offset, available);
					if (startMsg != null)
					{
						otherSideSendMsgInterval = startMsg.sendMsgInterval;
						otherSideSendTimeInterval = startMsg.sendTimeInterval;
						otherSideRecvMsgInterval = startMsg.recvMsgInterval;
						otherSideRecvTimeInterval = startMsg.recvTimeInterval;						
					}
					break;
				case 2:
					WOWZProtocolMsgInfo infoMsg = WOWZProtocolMsgInfo.parse(data, offset, available);
					if (infoMsg != null)
					{
						if (infoMsg.direction == 1)
						{
							sendLastProtocolIndex = infoMsg.index;
							sendLastProtocolTime = infoMsg.time;
							sendLastProtocolCount = infoMsg.count;
							sendLastProtocolBytes = infoMsg.bytes;
						}
						else if (infoMsg.direction == 2)
						{
							recvLastProtocolIndex = infoMsg.index;
							recvLastProtocolTime = infoMsg.time;
							recvLastProtocolCount = infoMsg.count;
							recvLastProtocolBytes = infoMsg.bytes;						
						}
					}
					break;
			}
		}
		
		return response;
	}

	/**
	 * Counts one received non-protocol message and its header.size bytes; data is not read. These
	 * totals feed the direction-2 reports that sendStart sends.
	 */
	public WOWZProtocolMsgResponse handleMessage(WOWZHeader header, byte[] data, int offset, int available)
	{
		WOWZProtocolMsgResponse response = new WOWZProtocolMsgResponse();
		recvTotalCount++;
		recvTotalBytes += header.size;
		return response;
	}
	
	/**
	 * Protocol messages skip the receive counters, matching writeData on the send side.
	 */
	public WOWZProtocolMsgResponse handleProtocolMessage(WOWZHeader header, byte[] data, int offset, int available)
	{
		return parseProtocolMsg(data, offset, available);
	}

	/**
	 * Returns the bytes written. Write failures are logged, not thrown. The start flag is cleared
	 * before writing, so a start message that fails is not retried.
	 */
	public int sendStart(OutputStream stream)
	{
		int ret = 0;
		
		byte[] sendBuffer = null;
		long tNow = System.currentTimeMillis();

		if (sendStartMessage)
		{
			sendStartMessage = false;
			try
			{
				WOWZProtocolMsgStart msg = new WOWZProtocolMsgStart();
				msg.sendMsgInterval = this.sendMsgInterval;
				msg.sendTimeInterval = this.sendTimeInterval;
				msg.recvMsgInterval = this.recvMsgInterval;
				msg.recvTimeInterval = this.recvTimeInterval;
				sendBuffer = new byte[WOWZProtocolMsgStart.SIZE];
				msg.serialize(sendBuffer, 0);
				
				WOWZHeader header = new WOWZHeader();
				header.cid = 0;
				header.timecode = 0;
				header.isTimecodeAbs = true;
				header.size = sendBuffer.length;
				header.type = 0;
				header.src = 0;
				header.isProtocol = true;
				
				header.updateFlags();
				ret += writeData(stream, header, sendBuffer, 0, sendBuffer.length);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(WOWZSession.class).error(Base64.indexOf(118 - 60, ""), e);
			}
		}
		
		try
		{
			// The first call only arms recvLastSentTime. After that, a direction-2 report goes out
			// once recvTimeInterval ms have passed or recvMsgInterval messages have arrived since
			// the last report. For example, with defaults, a last report at t=1000 and no new
			// messages, a call at t=3600 sends one (2600 >= 2500).
			if (recvLastSentTime >= 0)
			{
				if (tNow-recvLastSentTime >= recvTimeInterval || recvTotalCount-recvLastSentCount >= recvMsgInterval)
				{
					recvLastSentTime = tNow;
					recvLastSentCount = recvTotalCount;
					
					WOWZProtocolMsgInfo msg = new WOWZProtocolMsgInfo();
					msg.direction = 2;
					msg.index = ++recvTotalIndex;
					msg.time = tNow;
					msg.bytes = recvTotalBytes;
					msg.count = recvTotalCount;
					sendBuffer = new byte[WOWZProtocolMsgInfo.SIZE];
					msg.serialize(sendBuffer, 0);
					
					// Protocol headers use cid 0, type 0, src 0 and absolute timecode 0, so flags
					// become 0x28 and the header is 10 bytes. A 39-byte info message therefore
					// takes 49 bytes on the wire.
					WOWZHeader header = new WOWZHeader();
					header.cid = 0;
					header.timecode = 0;
					header.isTimecodeAbs = true;
					header.size = sendBuffer.length;
					header.type = 0;
					header.src = 0;
					header.isProtocol = true;
					
					header.updateFlags();
					ret += writeData(stream, header, sendBuffer, 0, sendBuffer.length);
				}
			}
			else
			{
				recvLastSentTime = tNow;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(WOWZSession.class).error(Base64.indexOf(-63 - 30, ""), e);			
		}
		
		return ret;
	}
	
	/**
	 * Send-side counterpart of the receive report in sendStart, using direction 1. It runs after
	 * the payload, so sendTotalCount already includes the message just written.
	 */
	public int sendStop(OutputStream stream)
	{
		int ret = 0;
		
		byte[] sendBuffer = null;
		long tNow = System.currentTimeMillis();

		try
		{
	
			if (sendLastSentTime >= 0)
			{
				if (tNow-sendLastSentTime >= sendTimeInterval || sendTotalCount-sendLastSentCount >= sendMsgInterval)
				{
					sendLastSentTime = tNow;
					sendLastSentCount = sendTotalCount;
					
					WOWZProtocolMsgInfo msg = new WOWZProtocolMsgInfo();
					msg.direction = 1;
					msg.index = ++sendTotalIndex;
					msg.time = tNow;
					msg.bytes = sendTotalBytes;
					msg.count = sendTotalCount;
					sendBuffer = new byte[WOWZProtocolMsgInfo.SIZE];
					msg.serialize(sendBuffer, 0);
					
					WOWZHeader header = new WOWZHeader();
					header.cid = 0;
					header.timecode = 0;
					header.isTimecodeAbs = true;
					header.size = sendBuffer.length;
					header.type = 0;
					header.src = 0;
					header.isProtocol = true;
					
					header.updateFlags();
					ret += writeData(stream, header, sendBuffer, 0, sendBuffer.length);
				}
			}
			else
			{
				sendLastSentTime = tNow;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(WOWZSession.class).error(JSON.subSequence("", -29 - -62), e);			
		}
		
		return ret;
	}
}
