/*
 * Carries one repeater event for a live MPEG-DASH packetizer and converts it to and from a compact
 * binary header. The event is a stream start, end, media packet, reset, video or audio codec info,
 * or a text message. Each constructor fixes the event kind by its argument list, and
 * createRepeaterMessage builds the message kind. serialize writes a 2-byte length prefix, then
 * version, type, timecode, sequence and a type-specific tail, and returns a packet's bytes
 * separately as data. deserialize reads the same layout from a buffer in which, for packet events,
 * those data bytes follow the header; failures in either direction are logged rather than thrown.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

public class MPEGDashRepeaterHolder
{
	/**
	 * Event kinds, written as one byte by serialize and switched on by deserialize, so both ends
	 * must agree on these values.
	 */
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_TS = 3;
	public static final int REPEATER_RESET = 4;
	public static final int REPEATER_SETCODECINFOVIDEO = 5;
	public static final int REPEATER_SETCODECINFOAUDIO = 6;
	public static final int REPEATER_MSG = 100;

	private int streamMode = 0;
	private int videoCodec = 0;
	private int audioCodec = 0;
	private long timecode = 0;
	/**
	 * Set only for REPEATER_TS events, either by the packet constructor or by deserialize.
	 */
	private LiveStreamPacketizerPacketHolder holder = null;

	private long sequence = 0;
	/**
	 * Kept in memory only: serialize never writes it, so a deserialized holder always has chunkId
	 * 0.
	 */
	private long chunkId = 0;
	/**
	 * Starts at 0, which matches no REPEATER_* value, until a constructor, setter or deserialize
	 * assigns a kind.
	 */
	private int repeaterType = 0;
	private String repeaterMessage = null;

    private MediaCodecInfoVideo codecInfoVideo = null;
    private MediaCodecInfoAudio codecInfoAudio = null;
	/**
	 * Written and read only for REPEATER_START events; a null value is sent as a zero length.
	 */
	private CencInfo encInfo = null;
	private String originRepeaterContext;
	
	/**
	 * Returns the label assigned for each REPEATER_* kind; any other value keeps the default
	 * assigned before the switch.
	 */
	public static String repeaterTypeToString(int type)
	{
		String str = JSON.copyValueOf("", 369 / 96);
		switch(type)
		{
		case REPEATER_START:
			str = JSON.copyValueOf("", 56 - -12);
			break;
		case REPEATER_END:
			str = JSON.copyValueOf("", -43 - -45);
			break;
		case REPEATER_TS:
			str = JSON.copyValueOf("", -48 - 40);
			break;
		case REPEATER_RESET:
			str = JSON.copyValueOf("", 28 + 32);
			break;
		case REPEATER_SETCODECINFOVIDEO:
			str = Base64.endsWith(503 / 94, "");
			break;
		case REPEATER_SETCODECINFOAUDIO:
			str = Base64.endsWith(7 * 43, "");
			break;
		case REPEATER_MSG:
			str = JSON.copyValueOf("", 33 * 45);
			break;
		}

		return str;
	};
	
	/**
	 * Leaves the kind at 0; deserialize and createRepeaterMessage fill in the fields afterwards.
	 */
	public MPEGDashRepeaterHolder()
	{
	}
	
	public MPEGDashRepeaterHolder(long sequence, long chunkId,int streamMode,int videoCodec,int audioCodec,long timecode,String originRepeaterContext,CencInfo encInfo)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.timecode = timecode;
		this.encInfo = encInfo;
		this.originRepeaterContext = originRepeaterContext;
		repeaterType = REPEATER_START;
	}

	/**
	 * An end event carries only sequence, chunkId and timecode.
	 */
	public MPEGDashRepeaterHolder(long sequence, long chunkId,long timecode)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.timecode = timecode;
		repeaterType = REPEATER_END;
	}

	/**
	 * Takes the timecode from the packet holder, so the holder must not be null.
	 */
	public MPEGDashRepeaterHolder(long sequence, long chunkId,LiveStreamPacketizerPacketHolder holder)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.holder = holder;
		this.timecode = holder.getTimecode();
		repeaterType = REPEATER_TS;
	}

	/**
	 * A reset carries only sequence and chunkId, so its timecode stays 0.
	 */
	public MPEGDashRepeaterHolder(long sequence, long chunkId)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		repeaterType = REPEATER_RESET;
	}
	
	/**
	 * Fewer than 4 bytes, or a length prefix larger than the bytes left, yields an empty holder of
	 * kind 0 rather than null; only an exception while reading yields null.
	 */
	public static MPEGDashRepeaterHolder deserialize(byte[] h, int hsoff, int hslen)
	{
		MPEGDashRepeaterHolder result = new MPEGDashRepeaterHolder();
		try
		{
			
			int serializedVersion = -1;
			if (hslen >= 4)
			{
				int offset = 0;
				// The 2-byte prefix counts the header bytes after itself, as patched in by
				// serialize.
				int serializeSize = BufferUtils.byteArrayToInt(h, hsoff+offset, 2);
				offset += 2;
				if (serializeSize > hslen - offset)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerMPEGDash.class).error(JSON.copyValueOf("", 17 * 27) + serializeSize + "" + hslen);
				}
				else
				{
					// The stream is bounded to the prefix length, so reads of the type-specific
					// tail cannot run into the packet bytes that follow the header.
					ByteArrayInputStream bais = new ByteArrayInputStream(h,hsoff+offset,serializeSize);
					DataInputStream dis = new DataInputStream(bais);
					
					// offset now points just past the header, which is where REPEATER_TS finds its
					// packet bytes.
					offset+=serializeSize;
					
					serializedVersion = (int)dis.readByte();
					result.repeaterType = (int)dis.readByte();
					result.timecode = dis.readLong();
					result.sequence = dis.readLong();
					
					// A kind not listed here keeps only the common fields read above.
					switch(result.repeaterType)
					{
					case REPEATER_START:
						result.streamMode = dis.readInt();
						result.videoCodec = dis.readInt();
						result.audioCodec = dis.readInt();
						result.originRepeaterContext = dis.readUTF();
						if(result.originRepeaterContext != null && result.originRepeaterContext.length() <= 0) {
							result.originRepeaterContext = null;
						}
						
						// A zero or negative length means the start event has no encryption info,
						// and encInfo stays null.
						int encInfoLen = dis.readInt();
						if(encInfoLen > 0) {
							byte[] encInfoBuffer = allocateBuffer(dis, encInfoLen);
							dis.read(encInfoBuffer);
							result.encInfo = CencInfo.deserialize(encInfoBuffer);
						}
						
						break;
					case REPEATER_END:
						break;
					case REPEATER_TS:
						long timecode = dis.readLong();
						byte qc = dis.readByte();
						byte ptype = dis.readByte();
						boolean key = dis.readByte() !=0 ? true : false;
						// The packet takes every byte from the end of the header to hslen; for
						// example, hslen 100 with a prefix of 30 gives offset 32 and dlen 68.
						int dlen = hslen - offset;
						byte[] d = new byte[dlen];
						System.arraycopy(h, hsoff + offset, d, 0, dlen);
						
						AMFPacket packet = AMFPacket.deserializePacket(d);
						// The packet gets the timecode stored in this tail, not the common
						// timecode read above.
						result.holder = new LiveStreamPacketizerPacketHolder(packet,qc,ptype,false,timecode,0L);
						result.holder.setKey(key);
						break;
					case REPEATER_RESET:
						break;
					case REPEATER_SETCODECINFOVIDEO:
						result.codecInfoVideo = new MediaCodecInfoVideo();
						int videoCodecInfoLen = dis.readInt();
						if(videoCodecInfoLen > 0) {
							byte[] codecInfoBuffer = allocateBuffer(dis, videoCodecInfoLen);
							dis.read(codecInfoBuffer);
							result.codecInfoVideo.deserialize(codecInfoBuffer,0,videoCodecInfoLen);
						}
						break;
					case REPEATER_SETCODECINFOAUDIO:
						result.codecInfoAudio = new MediaCodecInfoAudio();
						int audioCodecInfoLen = dis.readInt();
						if(audioCodecInfoLen > 0) {
							byte[] codecInfoBuffer = allocateBuffer(dis, audioCodecInfoLen);
							dis.read(codecInfoBuffer);
							result.codecInfoAudio.deserialize(codecInfoBuffer,0,audioCodecInfoLen);
						}
						break;
					case REPEATER_MSG:
						result.repeaterMessage = dis.readUTF();
						break;
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerMPEGDash.class).error(JSON.copyValueOf("", -65 - 56), e);
			result = null;
		}
		return result;
	}
	
	/**
	 * Checks the declared length against the bytes still readable, so a corrupt length throws
	 * EOFException, which deserialize turns into null, instead of allocating a large array.
	 */
	private static byte[] allocateBuffer(DataInputStream dis, int len) throws IOException
	{
		if (len > dis.available())
			throw new EOFException();
		return new byte[len];
	}
	
	/**
	 * Builds a text message event, which carries only its kind and message.
	 */
	public static MPEGDashRepeaterHolder createRepeaterMessage(String message)
	{
		MPEGDashRepeaterHolder result = new MPEGDashRepeaterHolder();
		result.setRepeaterType(REPEATER_MSG);
		result.setRepeaterMessage(message);
		return result;
	}

	/**
	 * The header is built in memory and returned with the timecode and an outgoing type; for
	 * REPEATER_TS the packet bytes go into the data fields instead of the header.
	 */
	public MPEGDashRepeaterHolderSerialized serialize()
	{
		MPEGDashRepeaterHolderSerialized result = new MPEGDashRepeaterHolderSerialized();
		result.timecode = timecode;
		result.type = repeaterType;
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			// Reserves the 2-byte length prefix, which is filled in once the total size is known.
			dos.writeShort(0);
			int serializedVersion = 1;
			dos.writeByte(serializedVersion);
			dos.writeByte(repeaterType);
			dos.writeLong(timecode);
			dos.writeLong(sequence);
			switch(repeaterType)
			{
			case REPEATER_START:
				// Start, end, packet and codec-info events set the outgoing type to 9, while reset
				// and message events keep their repeater kind as the type.
				result.type = 9;
				dos.writeInt(streamMode);
				dos.writeInt(videoCodec);
				dos.writeInt(audioCodec);
				// a missing context is written as an empty string; deserialize maps it back to null
				dos.writeUTF(originRepeaterContext == null ? "" : originRepeaterContext);
				if(encInfo != null) {
					byte[] encInfoBuffer = encInfo.serialize();
					dos.writeInt(encInfoBuffer.length);
					dos.write(encInfoBuffer);
				}
				else {
					dos.writeInt(0);
				}
				
				break;
			case REPEATER_END:
				result.type = 9;
				break;
			case REPEATER_TS:
				result.type = 9;
				// Requires a non-null holder; a null one throws inside the try, and the error is
				// only logged.
				dos.writeLong(holder.getTimecode());
				dos.writeByte(holder.getType());
				dos.writeByte(holder.getCodec());
				dos.writeByte(holder.isKey() ? 1 : 0);
				byte[] holderSer = holder.getPacket().serializePacket();
				// If the packet yields no bytes, the data fields stay unset but the header is
				// still produced.
				if (holderSer != null)
				{
					result.data = holderSer;
					result.doffset = 0;
					result.dlen = holderSer.length;
				}
				break;
			case REPEATER_RESET:
				break;
			case REPEATER_SETCODECINFOVIDEO:
				result.type = 9;
				if(codecInfoVideo != null) {
					int serializeSize = codecInfoVideo.getSerializeSize();
					dos.writeInt(serializeSize);
					byte[] buff = new byte[serializeSize];
					codecInfoVideo.serialize(buff, 0);
					dos.write(buff);
				}
				else {
					dos.writeInt(0);
				}
				break;
			case REPEATER_SETCODECINFOAUDIO:
				result.type = 9;
				if(codecInfoAudio != null) {
					int serializeSize = codecInfoAudio.getSerializeSize();
					dos.writeInt(serializeSize);
					byte[] buff = new byte[serializeSize];
					codecInfoAudio.serialize(buff, 0);
					dos.write(buff);
				}
				else {
					dos.writeInt(0);
				}
				break;
			case REPEATER_MSG:
				// writeUTF needs a non-null message; with a null message the call throws, the
				// error is logged, and no header is set.
				dos.writeUTF(repeaterMessage);
				break;
			}
			byte[] ba = baos.toByteArray();
			int datalen = ba.length;
			// The prefix excludes itself; for example, an end event writes 18 body bytes, so the
			// array is 20 bytes long and the prefix is 18.
			BufferUtils.intToByteArray(datalen-2, ba, 0, 2);
			result.header = ba;
			result.hoffset = 0;
			result.hlen = datalen;
		}
		catch(Exception e) {
			// On failure the result still carries the timecode and type, but its header fields are
			// never assigned.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerMPEGDash.class).error(JSON.copyValueOf("", 566 / 159), e);
		}
		
		return result;
	}

	public int getStreamMode() {
		return streamMode;
	}

	public void setStreamMode(int streamMode) {
		this.streamMode = streamMode;
	}

	public int getVideoCodec() {
		return videoCodec;
	}

	public void setVideoCodec(int videoCodec) {
		this.videoCodec = videoCodec;
	}

	public int getAudioCodec() {
		return audioCodec;
	}

	public void setAudioCodec(int audioCodec) {
		this.audioCodec = audioCodec;
	}

	public long getTimecode() {
		return timecode;
	}

	public void setTimecode(long timecode) {
		this.timecode = timecode;
	}

	public LiveStreamPacketizerPacketHolder getHolder() {
		return holder;
	}

	public void setHolder(LiveStreamPacketizerPacketHolder holder) {
		this.holder = holder;
	}

	public long getSequence() {
		return sequence;
	}

	public void setSequence(long sequence) {
		this.sequence = sequence;
	}

	public long getChunkId() {
		return chunkId;
	}

	public void setChunkId(long chunkId) {
		this.chunkId = chunkId;
	}

	public int getRepeaterType() {
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType) {
		this.repeaterType = repeaterType;
	}
	
	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage)
	{
		this.repeaterMessage = repeaterMessage;
	}
	
	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}
	
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}
	
	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}
	
	public CencInfo getEncInfo() {
		return encInfo;
	}

	public String getOriginRepeaterContext() {
		return originRepeaterContext;
	}

	public void setOriginRepeaterContext(String originRepeaterContext) {
		this.originRepeaterContext = originRepeaterContext;
	}
}
