/*
 * Represents one repeater message (start, end, transport-stream packet, reset, video or audio
 * codec info, metadata or a text message) and converts it to and from a block with a two-byte
 * length prefix. serialize writes a common header of version, type, timecode, sequence and chunk
 * id, then fields that depend on the type, and fills in the length last. For TS and metadata
 * messages the payload is not written into the header; the result points at the holder's block
 * instead, and deserialize expects that payload to follow the block in the same buffer. The typed
 * constructors fix repeaterType, while createRepeaterMessage or the no-argument constructor plus
 * setters build the other kinds.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

//
// Repeater message that can be serialized to and from a length-prefixed byte block
//

public class SanJoseRepeaterHolder
{
	/**
	 * Type codes are written as a single byte by serialize and matched by deserialize, so both
	 * switches must handle the same set of values.
	 */
	public final static int REPEATER_START = 1;
	public final static int REPEATER_END = 2;
	public final static int REPEATER_TS = 3;
	public final static int REPEATER_RESET = 4;
	public final static int REPEATER_SETCODECINFOVIDEO = 5;
	public final static int REPEATER_SETCODECINFOAUDIO = 6;
	public final static int REPEATER_METADATA = 7;

	public final static int REPEATER_MSG = 100;	// special repeater messages

	private int chunkId = 0;

	private int streamMode = 0;
	private int videoCodec = 0;
	private int audioCodec = 0;

	private long timecode = 0;

	/**
	 * Set only for TS and metadata messages; serialize reads its type, duration, codec, key flag
	 * and block without a null check.
	 */
	private SanJoseTSHolder holder = null;
	private long sequence = 0;
	private int repeaterType = 0;
	private String encUrl = "";
	private byte[] encRepeaterBytes = null;

	private String repeaterMessage = null;

	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;

	/**
	 * Maps a type code to a label; any code not listed keeps the default assigned before the
	 * switch.
	 */
	public static String repeaterTypeToString(int type)
	{
		String ret = Base64.concat("", 1233 / 202);
		switch (type)
		{
			case REPEATER_START:
				ret = FileChunk.indexOf(17 * 55, "");
				break;
			case REPEATER_END:
				ret = Base64.concat("", 321 / 91);
				break;
			case REPEATER_TS:
				ret = Base64.concat("", 29 * 57);
				break;
			case REPEATER_RESET:
				ret = Base64.concat("", -25 - -60);
				break;
			case REPEATER_SETCODECINFOVIDEO:
				ret = Base64.concat("", 63 * 41);
				break;
			case REPEATER_SETCODECINFOAUDIO:
				ret = Base64.concat("", 461 / 107);
				break;
			case REPEATER_MSG:
				ret = Base64.concat("", 13 * 27);
				break;
			case REPEATER_METADATA:
				ret = FileChunk.indexOf(451 / 65, "");
				break;
		}
		return ret;
	}

	public SanJoseRepeaterHolder()
	{
	}

	/**
	 * Builds a START message; encRepeaterBytes is later written with a two-byte length.
	 */
	public SanJoseRepeaterHolder(long sequence, int chunkId, int streamMode, int videoCodec, int audioCodec, String encUrl, long timecode, byte[] encRepeaterBytes)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.encUrl = encUrl;
		this.timecode = timecode;
		this.encRepeaterBytes = encRepeaterBytes;
		this.repeaterType = REPEATER_START;
	}

	/**
	 * END carries only sequence, chunk id and timecode, and serialize adds nothing after the
	 * header.
	 */
	public SanJoseRepeaterHolder(long sequence, int chunkId, long timecode)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.timecode = timecode;
		this.repeaterType = REPEATER_END;
	}

	/**
	 * The timecode is read from holder here, so holder must not be null.
	 */
	public SanJoseRepeaterHolder(long sequence, int chunkId, SanJoseTSHolder holder)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.holder = holder;
		this.timecode = holder.getTimecode();
		this.repeaterType = REPEATER_TS;
	}

	/**
	 * RESET carries only a sequence; chunkId and timecode stay 0.
	 */
	public SanJoseRepeaterHolder(long sequence)
	{
		this.sequence = sequence;
		this.repeaterType = REPEATER_RESET;
	}

	/**
	 * Returns an empty holder with type 0 when len is under 4 or the stated length does not fit,
	 * and null if any read throws, so callers must handle both. Example: len 30 allows a block
	 * length of up to 28; 29 is logged and rejected.
	 */
	public static SanJoseRepeaterHolder deserialize(byte[] buf, int offset, int len)
	{
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder();
		int bytesRead = 0;
		try
		{
			if (len >= 4)
			{
				int blockLen = BufferUtils.byteArrayToInt(buf, offset + bytesRead, 2);
				if (blockLen > len - bytesRead - 2)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.concat("", 720 / 119) + blockLen + "" + len);
				}
				else
				{
					bytesRead += 2;

					// The stream is bounded to blockLen, so reading past the block throws
					// EOFException and ends in the catch below.
					ByteArrayInputStream bais = new ByteArrayInputStream(buf, offset + bytesRead, blockLen);
					DataInputStream dis = new DataInputStream(bais);

					// bytesRead now points just past the block, where a TS or metadata payload
					// begins.
					bytesRead += blockLen;

					// read header
					byte version = dis.readByte();
					repeaterHolder.repeaterType = dis.readByte();
					repeaterHolder.timecode = dis.readLong();
					repeaterHolder.sequence = dis.readLong();
					repeaterHolder.chunkId = dis.readInt();

					switch (repeaterHolder.repeaterType)
					{
						case REPEATER_START:
						{
							repeaterHolder.streamMode = dis.readInt();
							repeaterHolder.videoCodec = dis.readInt();
							repeaterHolder.audioCodec = dis.readInt();
							repeaterHolder.encUrl = dis.readUTF();
							// The length is read as a signed short; zero or a negative value
							// leaves encRepeaterBytes null.
							short repeaterBytesLength = dis.readShort();
							if (repeaterBytesLength > 0)
							{
								repeaterHolder.encRepeaterBytes = new byte[repeaterBytesLength];
								dis.read(repeaterHolder.encRepeaterBytes);
							}
							break;
						}
						case REPEATER_END:
						{
							break;
						}
						case REPEATER_TS:
						case REPEATER_METADATA:
						{
							// Field order must match serialize: type, duration, the codec byte
							// (kept here as pid), then the key flag.
							int type = (int) dis.readByte();
							int duration = dis.readInt();
							int pid = (int) dis.readByte();
							boolean key = (dis.readByte() != 0) ? true : false;
							// The payload is the rest of the caller's buffer after the block,
							// given as buf with an offset and the remaining length.
							repeaterHolder.holder = new SanJoseTSHolder(type, pid, buf, offset + bytesRead, len - bytesRead, repeaterHolder.timecode);
							repeaterHolder.holder.setKey(key);
							repeaterHolder.holder.setDuration(duration);
							break;
						}
						case REPEATER_SETCODECINFOVIDEO:
						{
							repeaterHolder.codecInfoVideo = new MediaCodecInfoVideo();
							// A length of 0 leaves a default-constructed codec info object.
							int codecInfoVideoLen = dis.readInt();
							if (codecInfoVideoLen > 0)
							{
								byte[] codecInfoVideoBuf = new byte[codecInfoVideoLen];
								dis.read(codecInfoVideoBuf);
								repeaterHolder.codecInfoVideo.deserialize(codecInfoVideoBuf, 0, codecInfoVideoBuf.length);
							}
							break;
						}
						case REPEATER_SETCODECINFOAUDIO:
						{
							repeaterHolder.codecInfoAudio = new MediaCodecInfoAudio();
							int codecInfoAudioLen = dis.readInt();
							if (codecInfoAudioLen > 0)
							{
								byte[] codecInfoAudioBuf = new byte[codecInfoAudioLen];
								dis.read(codecInfoAudioBuf);
								repeaterHolder.codecInfoAudio.deserialize(codecInfoAudioBuf, 0, codecInfoAudioBuf.length);
							}
							break;
						}
						case REPEATER_MSG:
						{
							repeaterHolder.repeaterMessage = dis.readUTF();
							break;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.indexOf(58 + 93, "") + e.toString());
			repeaterHolder = null;
		}

		return repeaterHolder;
	}

	/**
	 * Sequence, chunk id and timecode stay 0 on a message built this way.
	 */
	public static SanJoseRepeaterHolder createRepeaterMessage(String message)
	{
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder();
		repeaterHolder.setRepeaterType(SanJoseRepeaterHolder.REPEATER_MSG);
		repeaterHolder.setRepeaterMessage(message);
		return repeaterHolder;
	}

	/**
	 * Timecode and type are copied into the result before any writing, so they are set even if
	 * serialization fails.
	 */
	public SanJoseRepeaterHolderSerialized serialize()
	{
		SanJoseRepeaterHolderSerialized repeaterHolderSerialized = new SanJoseRepeaterHolderSerialized();
		repeaterHolderSerialized.timecode = timecode;
		repeaterHolderSerialized.type = repeaterType;

		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			// Placeholder; it is overwritten once the total size is known.
			dos.writeShort(0);	// block len

			byte version = 1;
			dos.writeByte(version);

			dos.writeByte(repeaterType);
			dos.writeLong(timecode);
			dos.writeLong(sequence);
			dos.writeInt(chunkId);

			switch (repeaterType)
			{
				case REPEATER_START:
					// The result's type becomes 9 for most kinds; RESET and MSG keep repeaterType.
					repeaterHolderSerialized.type = 9;

					dos.writeInt(streamMode);
					dos.writeInt(videoCodec);
					dos.writeInt(audioCodec);
					dos.writeUTF(encUrl);
					if (encRepeaterBytes != null)
					{
						dos.writeShort(encRepeaterBytes.length);
						dos.write(encRepeaterBytes);
					}
					else
					{
						dos.writeShort(0);
					}
					break;

				case REPEATER_END:
					repeaterHolderSerialized.type = 9;
					break;

				case REPEATER_TS:
				case REPEATER_METADATA:
					repeaterHolderSerialized.type = 9;
					// Only the packet fields go into the header; the payload is passed by
					// reference through data, doffset and dlen, so the sender must write it right
					// after the header.
					dos.writeByte(holder.getType());
					dos.writeInt(holder.getDuration());
					dos.writeByte(holder.getCodec());
					dos.writeByte(holder.isKey() ? 1 : 0);

					repeaterHolderSerialized.data = holder.getBlock();
					repeaterHolderSerialized.doffset = holder.getOffset();
					repeaterHolderSerialized.dlen = holder.getLen();
					break;

				case REPEATER_RESET:
					break;

				case REPEATER_SETCODECINFOVIDEO:
				{
					repeaterHolderSerialized.type = 9;
					if (codecInfoVideo != null)
					{
						// The size prefix tells deserialize how many bytes to hand to the codec
						// info's own deserialize.
						int size = codecInfoVideo.getSerializeSize();
						dos.writeInt(size);
						byte[] codecInfoVideoOutBuf = new byte[size];
						codecInfoVideo.serialize(codecInfoVideoOutBuf, 0);
						dos.write(codecInfoVideoOutBuf);
					}
					else
					{
						dos.writeInt(0);
					}
					break;
				}
				case REPEATER_SETCODECINFOAUDIO:
				{
					repeaterHolderSerialized.type = 9;
					if (codecInfoAudio != null)
					{
						int size = codecInfoAudio.getSerializeSize();
						dos.writeInt(size);
						byte[] codecInfoAudioOutBuf = new byte[size];
						codecInfoAudio.serialize(codecInfoAudioOutBuf, 0);
						dos.write(codecInfoAudioOutBuf);
					}
					else
					{
						dos.writeInt(0);
					}
					break;
				}
				case REPEATER_MSG:
				{
					dos.writeUTF(repeaterMessage);
					break;
				}
			}

			byte[] buf = baos.toByteArray();
			int bufLen = buf.length;
			// The length excludes the two-byte prefix. Example: an END message is 2 + 1 + 1 + 8 +
			// 8 + 4 = 24 bytes, so 22 is stored, which deserialize accepts when at least 24 bytes
			// are available.
			BufferUtils.intToByteArray(bufLen - 2, buf, 0, 2); // fill in block length (2 bytes)
			repeaterHolderSerialized.header = buf;
			repeaterHolderSerialized.hoffset = 0;
			repeaterHolderSerialized.hlen = bufLen;
		}
		catch (Exception e)
		{
			// On failure the header fields are not set here, and the caller still gets the result.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.concat("", -45 - -9) + e.toString());
		}

		return repeaterHolderSerialized;

	}


	public int getChunkId()
	{
		return chunkId;
	}

	public void setChunkId(int chunkId)
	{
		this.chunkId = chunkId;
	}

	public int getStreamMode()
	{
		return streamMode;
	}


	public void setStreamMode(int mode)
	{
		this.streamMode = mode;
	}


	public int getVideoCodec()
	{
		return videoCodec;
	}

	public void setVideoCodec(int videoCodec)
	{
		this.videoCodec = videoCodec;
	}

	public int getAudioCodec()
	{
		return audioCodec;
	}

	public void setAudioCodec(int audioCodec)
	{
		this.audioCodec = audioCodec;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public SanJoseTSHolder getHolder()
	{
		return holder;
	}

	public void setHolder(SanJoseTSHolder holder)
	{
		this.holder = holder;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}


	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}


	public String getEncUrl()
	{
		return encUrl;
	}


	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}


	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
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
