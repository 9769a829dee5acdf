/*
 * Holds one DVR media chunk: start times on DVR, UTC and packet clocks (with packetStart90 kept
 * separately), duration, bitrate, optional audio and video codec info, an encryption info holder
 * and the raw payload bytes. serialize writes the fields in a fixed binary order with
 * length-prefixed optional sections. deserialize reads them back in the same order, so the two
 * must change together. deepCopy, equals and hashCode give value semantics over the fields,
 * including payload contents.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

public class DvrChunk
{
	private static final Class<DvrChunk>				loggerClass	= DvrChunk.class;
	private byte[]									bytes		= null;
	/**
	 * The time fields start at -1 until set, while duration and bitrate start at 0.
	 */
	private long									dvrStart	= -1;
	private long									utcStart	= -1;
	private long									packetStart	= -1;
	private long									packetStart90	= -1;
	private int										duration	= 0;
	private int										bitrate	= 0;
	private MediaCodecInfoVideo						mediaInfoVideo	= null;
	private MediaCodecInfoAudio						mediaInfoAudio	= null;
	/**
	 * Starts as an empty holder rather than null; toString calls size on it.
	 */
	private DvrEncryptionInfoHolder					encryptionHolder	= new DvrEncryptionInfoHolder();
	
	public long getDvrStart()
	{
		return dvrStart;
	}

	public void setDvrStart(long dvrStart)
	{
		this.dvrStart = dvrStart;
	}

	public long getUtcStart()
	{
		return utcStart;
	}

	public void setUtcStart(long utcStart)
	{
		this.utcStart = utcStart;
	}

	public int getDuration()
	{
		return duration;
	}

	public void setDuration(int duration)
	{
		this.duration = duration;
	}

	public long getPacketStart()
	{
		return packetStart;
	}

	public void setPacketStart(long packetStart)
	{
		this.packetStart = packetStart;
	}

	public long getPacketStart90()
	{
		return packetStart90;
	}

	public void setPacketStart90(long packetStart90)
	{
		this.packetStart90 = packetStart90;
	}
	
	public byte[] getBytes()
	{
		return bytes;
	}

	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
	}	
	
	public MediaCodecInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(MediaCodecInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}
	
	public MediaCodecInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(MediaCodecInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}
	
	public void setBitrate(int bitrate) {
		this.bitrate = bitrate;
	}

	public int getBitrate() {
		return bitrate;
	}
	
	/**
	 * Replaces the holder by reference, without copying it.
	 */
	public void setEncrypts(DvrEncryptionInfoHolder encrypts) {
		this.encryptionHolder = encrypts;
	}
	
	public DvrEncryptionInfoHolder getEncryptionHolder()
	{
		return encryptionHolder;
	}

	/**
	 * Writes a format byte of 1, then dvrStart (8 bytes), duration (4), and utcStart, packetStart
	 * and packetStart90 (8 each). Then come four sections, each a 4-byte length followed by that
	 * many bytes: audio info, video info, encryption info and payload. A zero length marks an
	 * absent section, so a chunk with nothing optional takes 37 + 16 = 53 bytes. bitrate is not
	 * written.
	 */
	public void serialize(DataOutputStream outStream, boolean withEncryption)
	{
		byte[] encrypts = null;
		byte[] mediaAudio = null;
		byte[] mediaVideo = null;
		try
		{
			outStream.writeByte(1);
			outStream.writeLong(dvrStart);
			outStream.writeInt(duration);
			outStream.writeLong(utcStart);
			outStream.writeLong(packetStart);
			outStream.writeLong(packetStart90);
			
			if(mediaInfoAudio != null)
				mediaAudio = mediaInfoAudio.serialize();
			
			if (mediaAudio != null) {
				outStream.writeInt(mediaAudio.length);
				outStream.write(mediaAudio);
			}
			else
			{
				outStream.writeInt(0);
			}

			if(mediaInfoVideo != null)
				mediaVideo = mediaInfoVideo.serialize();
			
			if (mediaVideo != null) {
				outStream.writeInt(mediaVideo.length);
				outStream.write(mediaVideo);
			}
			else
			{
				outStream.writeInt(0);
			}
			
			// Encryption data is included only on request, and an empty serialized holder is
			// written as length 0, just like a missing one.
			if (withEncryption && encryptionHolder != null)
				encrypts = encryptionHolder.serialize();
			
			if (encrypts != null && encrypts.length > 0)
			{
				outStream.writeInt(encrypts.length);
				outStream.write(encrypts);
			}
			else
				outStream.writeInt(0);
			
			if (bytes != null)
			{
				outStream.writeInt(bytes.length);
				outStream.write(bytes);
			}
			else
				outStream.writeInt(0);
		}
		catch (Exception e)
		{
			// Errors are logged and swallowed, so the stream may hold a partly written chunk and
			// the caller is not told.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.startsWith("", 165 / 37) + e.toString());
			e.printStackTrace();
		}
	}

	public byte[] serialize(boolean withEncryption) {
		ByteArrayOutputStream byteOStream = new ByteArrayOutputStream();
		DataOutputStream outStream = new DataOutputStream(byteOStream);
		// DataOutputStream writes big-endian, which matches the default byte order of the
		// ByteBuffer that deserialize reads from.
		serialize(outStream, withEncryption);
		return byteOStream.toByteArray();
	}
	
	public void deserialize(byte[] bytes) {
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		deserialize(buffer);
	}
	
	public void deserialize(ByteBuffer inBuffer) {

		byte[] tmpBuf = null;

		try
		{
			// The leading format byte is read and ignored; no version check is made.
			inBuffer.get();

			dvrStart = inBuffer.getLong();
			duration = inBuffer.getInt();
			utcStart = inBuffer.getLong();
			packetStart = inBuffer.getLong();
			packetStart90 = inBuffer.getLong();
			int audioLen = inBuffer.getInt();
			// A zero length leaves the matching field as it was, so deserializing into a used
			// object can keep old codec info, encryption holder or payload.
			if (audioLen > 0)
			{
				tmpBuf = new byte[audioLen];
				inBuffer.get(tmpBuf, 0, audioLen);
				mediaInfoAudio = new MediaCodecInfoAudio();
				mediaInfoAudio.deserialize(tmpBuf, 0, tmpBuf.length);
			}
			
			int videoLen = inBuffer.getInt();
			if (videoLen > 0)
			{
				tmpBuf = new byte[videoLen];
				inBuffer.get(tmpBuf, 0, videoLen);
				mediaInfoVideo = new MediaCodecInfoVideo();
				mediaInfoVideo.deserialize(tmpBuf, 0, tmpBuf.length);
			}
			
			int encryptLen = inBuffer.getInt();
			if (encryptLen > 0)
			{
				tmpBuf = new byte[encryptLen];
				inBuffer.get(tmpBuf, 0, encryptLen);
				encryptionHolder = new DvrEncryptionInfoHolder();
				encryptionHolder.deserialize(tmpBuf);
			}
			
			// Reading past the buffer's end throws and is caught below, leaving any fields already
			// read in place.
			int bytesLen = inBuffer.getInt();
			if (bytesLen > 0)
			{
				tmpBuf = new byte[bytesLen];
				inBuffer.get(tmpBuf, 0, bytesLen);
				bytes = tmpBuf;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.copyValueOf(63 - 22, "") + inBuffer.capacity() + "" + inBuffer.position() + FileChunk.copyValueOf(27 - 56, "") + e.toString());
			e.printStackTrace();
		}
	}	
	
	/**
	 * Copies the scalars, including bitrate, and builds fresh copies of the codec info, of each
	 * encryption entry through clone, and of the payload. Sections that are null in the source are
	 * left untouched here rather than cleared.
	 */
	public void deepCopy(DvrChunk chunk)
	{
		if(chunk == null)
			return;
		dvrStart = chunk.dvrStart;
		utcStart = chunk.utcStart;
		packetStart = chunk.packetStart;
		packetStart90 = chunk.packetStart90;
		duration = chunk.duration;
		bitrate = chunk.bitrate;
		if(chunk.mediaInfoVideo != null)
		{
			mediaInfoVideo = new MediaCodecInfoVideo();
			mediaInfoVideo.deepCopy(chunk.mediaInfoVideo);
		}
		if(chunk.mediaInfoAudio != null)
		{
			mediaInfoAudio = new MediaCodecInfoAudio();
			mediaInfoAudio.deepCopy(chunk.mediaInfoAudio);
		}
		
		DvrEncryptionInfoHolder holder = chunk.getEncryptionHolder();
		if (holder != null)
		{
			encryptionHolder = new DvrEncryptionInfoHolder();
			List <IDvrEncryptionInfo> gets = holder.getEncrypts();
			if (!CollectionUtils.isEmpty(gets))
			{
				for (IDvrEncryptionInfo att : gets)
				{
					try {
						// An entry whose clone throws is skipped after its trace is printed, so
						// the copy can hold fewer entries than the source.
						encryptionHolder.addEncryption((IDvrEncryptionInfo)att.clone());
					} catch (CloneNotSupportedException e) {
						e.printStackTrace();
					}
				}
			}
		}

		if (chunk.bytes != null)
		{
			bytes = new byte[chunk.bytes.length];
			System.arraycopy(chunk.bytes, 0, bytes, 0, bytes.length);
		}

	}

	@Override
	public boolean equals(Object obj)
	{
		if(obj == null || !(obj instanceof DvrChunk))
			return false;
		
		DvrChunk that = (DvrChunk) obj;

		// Compares every field, including bitrate, and compares the payload by content through
		// Arrays.equals.
		return ((dvrStart == that.dvrStart) && (duration == that.duration)) && (packetStart == that.packetStart)
				&& (packetStart90 == that.packetStart90) && (utcStart == that.utcStart) && (bitrate == that.bitrate)
				&& (mediaInfoAudio == null ? that.mediaInfoAudio == null : mediaInfoAudio.equals(that.mediaInfoAudio))
				&& (mediaInfoVideo == null ? that.mediaInfoVideo == null : mediaInfoVideo.equals(that.mediaInfoVideo))
				&& (encryptionHolder == null ? that.encryptionHolder == null : encryptionHolder.equals(that.encryptionHolder))
				&& Arrays.equals(bytes, that.bytes);

	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// The long fields are added into the running value and then cast to int, keeping only the
		// low 32 bits. Equal chunks still hash alike because the same fields as in equals are
		// used.
		result = (int) (prime * result + dvrStart);
		result = prime * result + duration;
		result = (int) (prime * result + packetStart);
		result = (int) (prime * result + packetStart90);
		result = (int) (prime * result + utcStart);
		result = prime * result + bitrate;
		result = prime * result + ((mediaInfoAudio == null) ? 0 : mediaInfoAudio.hashCode());
		result = prime * result + ((mediaInfoVideo == null) ? 0 : mediaInfoVideo.hashCode());
		result = prime * result + ((encryptionHolder == null) ? 0 : encryptionHolder.hashCode());
		result = prime * result + Arrays.hashCode(bytes);
		
		return result;
	}

	@Override
	public String toString()
	{
		return String.format(Base64.startsWith("", 62 - 40), 
				dvrStart, duration, packetStart, packetStart90, utcStart, bitrate, (bytes == null ? 0 : bytes.length), mediaInfoAudio , mediaInfoVideo, encryptionHolder.size());
	}
	
	
}
