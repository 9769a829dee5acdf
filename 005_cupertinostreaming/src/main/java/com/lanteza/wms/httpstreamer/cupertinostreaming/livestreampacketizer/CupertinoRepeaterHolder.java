/*
 * Carries one message from the live HLS packetizer to a repeater peer, and turns it into, or back
 * from, a length-prefixed byte block. Each constructor fills only the fields of one message type
 * and sets repeaterType. serialize() writes a common header (version, type, timecode, sequence,
 * chunk id) and then a body chosen by the type. The static deserialize() reads the same fields
 * back in the same order. The private read/write helper pairs set how optional strings, byte
 * arrays and TS holders look in a body, so a change to one side of a pair or to one switch case
 * must also be made to its counterpart.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

//
// Repeater message of the HLS live packetizer (origin to edge), serialized to and from a
// length-prefixed byte block
//

public class CupertinoRepeaterHolder
{
	/**
	 * Type codes, written as one byte in the header; the _AUDIO and _VIDEO variants use the same
	 * body layout as their base type in both serialize() and deserialize().
	 */
	public final static int REPEATER_START = 1;
	public final static int REPEATER_END = 2;
	public final static int REPEATER_TS = 3;
	public final static int REPEATER_RESET = 4;
	public final static int REPEATER_SETCODECINFOVIDEO = 5;
	public final static int REPEATER_SETCODECINFOAUDIO = 6;
	public final static int REPEATER_START_AUDIO = 11;
	public final static int REPEATER_END_AUDIO = 12;
	public final static int REPEATER_TS_AUDIO = 13;
	public final static int REPEATER_START_VIDEO = 14;
	public final static int REPEATER_END_VIDEO = 15;
	public final static int REPEATER_TS_VIDEO = 16;
	public final static int REPEATER_SUBTITLES = 20;
	public final static int REPEATER_ECM = 21;
	public final static int REPEATER_ECM_AUDIO = 22;
	public final static int REPEATER_ECM_VIDEO = 23;

	/**
	 * Messages of this type carry only a UTF string body; createRepeaterMessage() builds them.
	 */
	public final static int REPEATER_MSG = 100;	// special repeater messages

	/**
	 * chunkId and timecode go into every header; streamMode and the two codec ids are written only
	 * in START-type bodies.
	 */
	private int chunkId = 0;
	private int streamMode = 0;
	private int videoCodec = 0;
	private int audioCodec = 0;
	private long timecode = 0;

	/**
	 * Body of the TS types; serialize() dereferences it, so a TS-type message needs it non-null.
	 */
	private CupertinoTSHolder holder = null;
	/**
	 * Body of the ECM types; a null list is written as a count of 0 and read back as an empty
	 * list.
	 */
	private List<CupertinoTSHolder> ecmHolders = null;
	/**
	 * Body of SUBTITLES messages; serialize() needs it non-null for that type.
	 */
	private LiveStreamPacketizerWebVTTChunk captions = null;
	private long sequence = 0;
	private int repeaterType = 0;

	/**
	 * Encryption settings carried only by START-type messages; each string may be null, and null
	 * survives a round trip.
	 */
	private int encMethod = 0;
	private String encUrl = "";
	/**
	 * A null or empty array is written as length 0 and read back as null.
	 */
	private byte[] encRepeaterBytes = null;
	private byte[] encIVBytes = null;
	private String encKeyFormat = null;
	private String encKeyFormatVersion = null;
	private String encPlayReadyHeader = null;
	private String originRepeaterContext = null;

	/**
	 * Text of a REPEATER_MSG; null is written as a zero-length UTF string, so it comes back
	 * non-null.
	 */
	private String repeaterMessage = null;

	/**
	 * Bodies of the two SETCODECINFO types; null here is written as length 0, and deserialize()
	 * then still creates a fresh codec info object that nothing fills.
	 */
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;

	/**
	 * Used by deserialize() and createRepeaterMessage(), which set the fields directly;
	 * repeaterType stays 0 until then, and 0 matches no case, so only the header would be written.
	 */
	public CupertinoRepeaterHolder()
	{
	}

	/**
	 * Builds a REPEATER_START message; the audio and video start codes need setRepeaterType()
	 * afterwards.
	 */
	public CupertinoRepeaterHolder(long sequence, int chunkId, int streamMode, int videoCodec, int audioCodec, long timecode, int encMethod, String encUrl, byte[] encRepeaterBytes, byte[] encIVBytes, String encKeyFormat, String encKeyFormatVersion, String encPlayReadyHeader, String originRepeaterContext)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.timecode = timecode;
		this.encMethod = encMethod;
		this.encUrl = encUrl;
		this.encRepeaterBytes = encRepeaterBytes;
		this.encIVBytes = encIVBytes;
		this.encKeyFormat = encKeyFormat;
		this.encKeyFormatVersion = encKeyFormatVersion;
		this.encPlayReadyHeader = encPlayReadyHeader;
		this.originRepeaterContext = originRepeaterContext;
		this.repeaterType = REPEATER_START;
	}

	/**
	 * Builds a REPEATER_END message, which has no body: it serializes to the 22 byte header
	 * (1+1+8+8+4) plus the 4 byte prefix, 26 bytes in all, with 22 in the prefix.
	 */
	public CupertinoRepeaterHolder(long sequence, int chunkId, long timecode)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.timecode = timecode;
		this.repeaterType = REPEATER_END;
	}

	/**
	 * Builds a REPEATER_TS message and takes the header timecode from the TS holder, so holder
	 * must be non-null.
	 */
	public CupertinoRepeaterHolder(long sequence, int chunkId, CupertinoTSHolder holder)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.holder = holder;
		this.timecode = holder.getTimecode();
		this.repeaterType = REPEATER_TS;
	}

	/**
	 * Builds a REPEATER_ECM message; its timecode stays 0.
	 */
	public CupertinoRepeaterHolder(long sequence, int chunkId, List<CupertinoTSHolder> ecmHolders)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.ecmHolders = ecmHolders;
		this.repeaterType = REPEATER_ECM;
	}

	/**
	 * Builds a REPEATER_SUBTITLES message; the chunk index and start timecode go into the header,
	 * and deserialize() rebuilds the chunk from there.
	 */
	public CupertinoRepeaterHolder(long sequence, LiveStreamPacketizerWebVTTChunk captions)
	{
		this.sequence = sequence;
		this.captions = captions;
		this.chunkId = captions.getChunkIndex();
		this.timecode = captions.getStartTimecode();
		this.repeaterType = REPEATER_SUBTITLES;
	}

	/**
	 * Builds a REPEATER_RESET message, which has only the header.
	 */
	public CupertinoRepeaterHolder(long sequence)
	{
		this.sequence = sequence;
		this.repeaterType = REPEATER_RESET;
	}

	/**
	 * Reads a value written by writeString(): a presence flag, then modified UTF-8 if the flag is
	 * true.
	 */
	private static String readString(DataInputStream dis) throws Exception
	{
		return dis.readBoolean() ? dis.readUTF() : null;
	}

	private static void writeString(DataOutputStream dos, String value) throws Exception
	{
		// The flag lets null survive a round trip; writeUTF throws when the encoded string is over
		// 65535 bytes, and serialize() then returns null.
		dos.writeBoolean(value != null);
		if (value != null)
			dos.writeUTF(value);
	}

	private static byte[] readBytes(DataInputStream dis) throws Exception
	{
		int len = dis.readInt();
		// Length 0, or any negative length, means null, which matches writeBytes() for a null
		// array; an empty array therefore comes back as null.
		if (len <= 0)
			return null;
		byte[] bytes = new byte[len];
		dis.readFully(bytes);
		return bytes;
	}

	private static void writeBytes(DataOutputStream dos, byte[] value) throws Exception
	{
		if (value == null)
			dos.writeInt(0);
		else
		{
			dos.writeInt(value.length);
			dos.write(value);
		}
	}

	/**
	 * Reads in writeTSHolder() order: type, codec and key flag as single bytes, then data length,
	 * the two timecodes and the length-prefixed block; the rebuilt holder gets its own array at
	 * offset 0.
	 */
	private static CupertinoTSHolder readTSHolder(DataInputStream dis, long timecode) throws Exception
	{
		int type = dis.readByte();
		int codec = dis.readByte();
		boolean key = dis.readByte() != 0;
		int dataLen = dis.readInt();
		long holderTimecode = dis.readLong();
		long timecode90 = dis.readLong();
		byte[] block = readBytes(dis);
		// A zero-length block arrives as null, so the holder gets a null block with length 0.
		CupertinoTSHolder tsHolder = new CupertinoTSHolder(type, codec, block, 0, block == null ? 0 : block.length, holderTimecode, timecode90);
		tsHolder.setKey(key);
		tsHolder.setDataLen(dataLen);
		return tsHolder;
	}

	/**
	 * Type and codec are cut to one signed byte each, so only values in -128..127 come back
	 * unchanged (a codec of -1 comes back as -1); only the holder's slice from offset for len
	 * bytes is written, not the whole array.
	 */
	private static void writeTSHolder(DataOutputStream dos, CupertinoTSHolder tsHolder) throws Exception
	{
		dos.writeByte(tsHolder.getType());
		dos.writeByte(tsHolder.getCodec());
		dos.writeByte(tsHolder.isKey() ? 1 : 0);
		dos.writeInt(tsHolder.getDataLen());
		dos.writeLong(tsHolder.getTimecode());
		dos.writeLong(tsHolder.getTimecode90());
		dos.writeInt(tsHolder.getLen());
		if (tsHolder.getLen() > 0)
			dos.write(tsHolder.getBlock(), tsHolder.getOffset(), tsHolder.getLen());
	}

	/**
	 * Parses one block at offset, where len is the number of bytes available. Returns null when
	 * fewer than 4 bytes are given, when the prefix claims more than len minus 4, or when any read
	 * throws, such as an EOFException on a cut-off body. The block ends 4 plus the prefix value
	 * bytes after offset; bytes after that are ignored.
	 */
	public static CupertinoRepeaterHolder deserialize(byte[] buf, int offset, int len)
	{
		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder();
		try
		{
			if (len < 4)
				return null;
			int blockLen = BufferUtils.byteArrayToInt(buf, offset, 4);
			// With len 26 and a prefix of 22 the check passes; a prefix of 23 would need 27 bytes,
			// so it fails.
			if (blockLen > len - 4)
			{
				WMSLoggerFactory.getLogger(CupertinoRepeaterHolder.class).error("" + blockLen + "" + len);
				return null;
			}

			// The stream stops at blockLen, so a read past the block throws instead of running
			// into the data that follows.
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buf, offset + 4, blockLen));

			// read header
			dis.readByte(); // version
			// The type byte alone chooses the body case below.
			repeaterHolder.repeaterType = dis.readByte();
			repeaterHolder.timecode = dis.readLong();
			repeaterHolder.sequence = dis.readLong();
			repeaterHolder.chunkId = dis.readInt();

			switch (repeaterHolder.repeaterType)
			{
				case REPEATER_START:
				case REPEATER_START_AUDIO:
				case REPEATER_START_VIDEO:
					repeaterHolder.streamMode = dis.readInt();
					repeaterHolder.videoCodec = dis.readInt();
					repeaterHolder.audioCodec = dis.readInt();
					repeaterHolder.encMethod = dis.readInt();
					repeaterHolder.encUrl = readString(dis);
					repeaterHolder.encRepeaterBytes = readBytes(dis);
					repeaterHolder.encIVBytes = readBytes(dis);
					repeaterHolder.encKeyFormat = readString(dis);
					repeaterHolder.encKeyFormatVersion = readString(dis);
					repeaterHolder.encPlayReadyHeader = readString(dis);
					repeaterHolder.originRepeaterContext = readString(dis);
					break;

				case REPEATER_TS:
				case REPEATER_TS_AUDIO:
				case REPEATER_TS_VIDEO:
					repeaterHolder.holder = readTSHolder(dis, repeaterHolder.timecode);
					break;

				case REPEATER_ECM:
				case REPEATER_ECM_AUDIO:
				case REPEATER_ECM_VIDEO:
				{
					int count = dis.readInt();
					repeaterHolder.ecmHolders = new ArrayList<CupertinoTSHolder>();
					for (int i = 0; i < count; i++)
						repeaterHolder.ecmHolders.add(readTSHolder(dis, repeaterHolder.timecode));
					break;
				}

				case REPEATER_SUBTITLES:
				{
					// The chunk is rebuilt from the header: chunkId becomes its index and the
					// header timecode becomes its start.
					LiveStreamPacketizerWebVTTChunk chunk = new LiveStreamPacketizerWebVTTChunk(repeaterHolder.chunkId);
					chunk.setStartTimecode(repeaterHolder.timecode);
					chunk.setDuration(dis.readLong());
					// The written value came from getChunkIndexForPlaylist(), which had already
					// replaced an unset value with the chunk index, so here it is set explicitly.
					chunk.setChunkIndexForPlaylist(dis.readLong());
					int count = dis.readInt();
					for (int i = 0; i < count; i++)
					{
						String languageKey = dis.readUTF();
						byte[] data = readBytes(dis);
						TimedTextWebVTTDataSet dataSet = data == null ? null : TimedTextWebVTTDataSet.deserialize(data);
						// A rendition is dropped when its bytes are absent or when
						// TimedTextWebVTTDataSet.deserialize returns null for them.
						if (dataSet != null)
							chunk.addRendition(languageKey, dataSet);
					}
					repeaterHolder.captions = chunk;
					break;
				}

				case REPEATER_SETCODECINFOVIDEO:
				{
					repeaterHolder.codecInfoVideo = new MediaCodecInfoVideo();
					byte[] data = readBytes(dis);
					if (data != null)
						repeaterHolder.codecInfoVideo.deserialize(data, 0, data.length);
					break;
				}

				case REPEATER_SETCODECINFOAUDIO:
				{
					repeaterHolder.codecInfoAudio = new MediaCodecInfoAudio();
					byte[] data = readBytes(dis);
					if (data != null)
						repeaterHolder.codecInfoAudio.deserialize(data, 0, data.length);
					break;
				}

				case REPEATER_MSG:
					repeaterHolder.repeaterMessage = dis.readUTF();
					break;

				// RESET, END and unknown types carry no body.
				default:
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoRepeaterHolder.class).error("", e);
			// Any parse error is logged and gives null rather than a partly filled message.
			repeaterHolder = null;
		}
		return repeaterHolder;
	}

	/**
	 * The message as a block: 4 byte length, then the fields deserialize() reads.
	 */
	public byte[] serialize()
	{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			// Placeholder for the prefix; it is overwritten once the full size is known.
			dos.writeInt(0); // block length, filled in below
			dos.writeByte(1); // version
			dos.writeByte(repeaterType);
			dos.writeLong(timecode);
			dos.writeLong(sequence);
			dos.writeInt(chunkId);

			switch (repeaterType)
			{
				case REPEATER_START:
				case REPEATER_START_AUDIO:
				case REPEATER_START_VIDEO:
					dos.writeInt(streamMode);
					dos.writeInt(videoCodec);
					dos.writeInt(audioCodec);
					dos.writeInt(encMethod);
					writeString(dos, encUrl);
					writeBytes(dos, encRepeaterBytes);
					writeBytes(dos, encIVBytes);
					writeString(dos, encKeyFormat);
					writeString(dos, encKeyFormatVersion);
					writeString(dos, encPlayReadyHeader);
					writeString(dos, originRepeaterContext);
					break;

				case REPEATER_TS:
				case REPEATER_TS_AUDIO:
				case REPEATER_TS_VIDEO:
					writeTSHolder(dos, holder);
					break;

				case REPEATER_ECM:
				case REPEATER_ECM_AUDIO:
				case REPEATER_ECM_VIDEO:
					dos.writeInt(ecmHolders == null ? 0 : ecmHolders.size());
					if (ecmHolders != null)
					{
						for (CupertinoTSHolder ecmHolder : ecmHolders)
							writeTSHolder(dos, ecmHolder);
					}
					break;

				case REPEATER_SUBTITLES:
				{
					dos.writeLong(captions.getDuration());
					dos.writeLong(captions.getChunkIndexForPlaylist());
					// getRenditions() returns a copy, so the count written always matches the
					// entries iterated, even if renditions are added during the write.
					Map<String, TimedTextWebVTTDataSet> renditions = captions.getRenditions();
					dos.writeInt(renditions.size());
					for (Map.Entry<String, TimedTextWebVTTDataSet> entry : renditions.entrySet())
					{
						dos.writeUTF(entry.getKey());
						writeBytes(dos, entry.getValue().serialize());
					}
					break;
				}

				case REPEATER_SETCODECINFOVIDEO:
				{
					byte[] data = null;
					if (codecInfoVideo != null)
					{
						data = new byte[codecInfoVideo.getSerializeSize()];
						codecInfoVideo.serialize(data, 0);
					}
					writeBytes(dos, data);
					break;
				}

				case REPEATER_SETCODECINFOAUDIO:
				{
					byte[] data = null;
					if (codecInfoAudio != null)
					{
						data = new byte[codecInfoAudio.getSerializeSize()];
						codecInfoAudio.serialize(data, 0);
					}
					writeBytes(dos, data);
					break;
				}

				case REPEATER_MSG:
					dos.writeUTF(repeaterMessage == null ? "" : repeaterMessage);
					break;

				default:
					break;
			}

			dos.flush();
			byte[] buf = baos.toByteArray();
			// The prefix counts only the bytes after itself, which matches the check in
			// deserialize().
			BufferUtils.intToByteArray(buf.length - 4, buf, 0, 4);
			return buf;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoRepeaterHolder.class).error("", e);
		}
		// Reached only after a write failed, and that failure has been logged.
		return null;
	}

	/**
	 * Builds a REPEATER_MSG message; its timecode, sequence and chunk id stay 0.
	 */
	public static CupertinoRepeaterHolder createRepeaterMessage(String message)
	{
		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder();
		repeaterHolder.setRepeaterType(REPEATER_MSG);
		repeaterHolder.setRepeaterMessage(message);
		return repeaterHolder;
	}

	public int getChunkId()
	{
		return chunkId;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public int getVideoCodec()
	{
		return videoCodec;
	}

	public int getAudioCodec()
	{
		return audioCodec;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public CupertinoTSHolder getHolder()
	{
		return holder;
	}

	public List<CupertinoTSHolder> getECMHolders()
	{
		return ecmHolders;
	}

	public LiveStreamPacketizerWebVTTChunk getCaptions()
	{
		return captions;
	}

	public long getSequence()
	{
		return sequence;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	/**
	 * Switches a message, for example one built by a constructor, to another type code; the new
	 * code decides which fields serialize() writes.
	 */
	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public int getEncMethod()
	{
		return encMethod;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public byte[] getEncIVBytes()
	{
		return encIVBytes;
	}

	public String getEncKeyFormat()
	{
		return encKeyFormat;
	}

	public String getEncKeyFormatVersion()
	{
		return encKeyFormatVersion;
	}

	public String getEncPlayReadyHeader()
	{
		return encPlayReadyHeader;
	}

	public String getOriginRepeaterContext()
	{
		return originRepeaterContext;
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
}
