/*
 * Adds the audio fields to the base config: channel count, sample size, compression id, a variant
 * field, sample rate and a reserved field. Together these take 16 bytes after the base's 4.
 * getBytes writes them behind the base version and revision unless preformatted bytes are set.
 * parse reads the same layout and accepts only encoding version 0 and variant 0. The AAC, MP3 and
 * Speex configs fill in the channel count and sample rate through the setters.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.BufferUtils;

public class QTWriterTrackCodecConfigAudio extends QTWriterTrackCodecConfig 
{
	/**
	 * Hides the base DATA_SIZE, so getSize gives 4 + 16 = 20.
	 */
	public static int DATA_SIZE = 16;

	private int audioVersion = 0;
	private short variant = 0;
	private int audioSampleRate = 0;
	private short reserved = 0;
	/**
	 * Stays at 2 when a subclass cannot read the codec, just as the sample rate stays 0.
	 */
	private int audioChannelCount = 2;
	private short sampleSize = 16;
	private short compressionId = 0;
	/**
	 * This and the three bytes-per fields are neither written by serialize nor read by parse; they
	 * are held only for their getters.
	 */
	private int samplesPerPacket = 1024;
	private int bytesPerPacket = 1;
	private int bytesPerFrame = 1;
	private int bytesPerSample = 2;
	
	public QTWriterTrackCodecConfigAudio()
	{
	}
	
	/**
	 * The argument is ignored, so the stored revision is always 0.
	 */
	public void setEncodingRevision(short revision)
	{
		//audio always 0
		super.setEncodingRevision((short)0);
	}
	
	public int getAudioSampleRate()
	{
		return audioSampleRate;
	}

	public void setAudioSampleRate(int audioSampleRate)
	{
		this.audioSampleRate = audioSampleRate;
	}

	public int getAudioChannelCount()
	{
		return audioChannelCount;
	}

	public void setAudioChannelCount(int audioChannelCount)
	{
		this.audioChannelCount = audioChannelCount;
	}

	public short getSampleSize()
	{
		return sampleSize;
	}

	public void setSampleSize(short sampleSize)
	{
		this.sampleSize = sampleSize;
	}

	public short getCompressionId()
	{
		return compressionId;
	}

	public void setCompressionId(short compressionId)
	{
		this.compressionId = compressionId;
	}

	public int getSamplesPerPacket()
	{
		return samplesPerPacket;
	}
	
	public void setSamplesPerPacket(int samplesPerPacket)
	{
		this.samplesPerPacket = samplesPerPacket;
	}

	public int getBytesPerPacket()
	{
		return bytesPerPacket;
	}
	
	public void setBytesPerPacket(int bytesPerPacket)
	{
		this.bytesPerPacket = bytesPerPacket;
	}

	public int getBytesPerFrame()
	{
		return bytesPerFrame;
	}
	
	public void setBytesPerFrame(int bytesPerFrame)
	{
		this.bytesPerFrame = bytesPerFrame;
	}

	public int getBytesPerSample()
	{
		return bytesPerSample;
	}
	
	public void setBytesPerSample(int bytesPerSample)
	{
		this.bytesPerSample = bytesPerSample;
	}

	public byte[] getBytes()
	{
		if (super.isPreFormatted())
		{
			return super.getBytes();
		}
		return serialize();
	}
	
	public int getSize()
	{
		return super.getSize() + DATA_SIZE;
	}
	
	/**
	 * samplesPerPacket, the bytes-per fields and reserved are not compared.
	 */
	public boolean equals(Object obj)
	{
		if (obj instanceof QTWriterTrackCodecConfig)
		{
			QTWriterTrackCodecConfigAudio codecConfig = (QTWriterTrackCodecConfigAudio)obj;
			if (this.audioVersion == codecConfig.audioVersion && 
				this.audioChannelCount == codecConfig.audioChannelCount &&
				this.sampleSize == codecConfig.sampleSize && 
				this.compressionId == codecConfig.compressionId && 
				this.variant == codecConfig.variant &&
				this.audioSampleRate == codecConfig.audioSampleRate)
			{
				return super.equals(obj);
			}
		}
		return false;
	}
	
	/**
	 * With offset 20 from the base, reads the 4-byte audio version at 20, channels at 24 and
	 * sample size at 26. It skips the compression id at 28, then reads the variant at 30, the rate
	 * at 32 and reserved at 34, returning 36. A nonzero encoding version or variant returns 0.
	 */
	public int parse(byte[] data) // override
	{
		int offset = super.parse(data);
		if (this.getEncodingVersion() != 0)
			return 0;

			if (offset > 0)
			{
				audioVersion = BufferUtils.byteArrayToInt(data, offset);
				offset += 4;
				audioChannelCount = BufferUtils.byteArrayToShort(data, offset);
				offset += 2;
				sampleSize = (short)BufferUtils.byteArrayToShort(data, offset);
				offset += 2;
				// compression id
				offset += 2;
				variant = (short)BufferUtils.byteArrayToShort(data, offset);
				offset += 2;
				// The 0xffff mask keeps the rate between 0 and 65535; 44100 has its top bit set in
				// 16 bits and still reads as 44100.
				audioSampleRate = BufferUtils.byteArrayToShort(data, offset) & 0xffff;
				offset += 2;
				// reserved
				reserved = (short) BufferUtils.byteArrayToShort(data, offset);
				offset += 2;

			}
			if (variant != 0)
			{
				offset = 0;
			}

			return offset;
	}

	/**
	 * Writes the base version and revision (4 bytes), the audio version as 0 (4 bytes), then the
	 * channels, sample size, compression id, variant, rate and reserved at 2 bytes each, 20 in
	 * all. super.getBytes gives the base's 4 serialized bytes, because this method is only reached
	 * when no preformatted bytes are set.
	 */
	private final byte[] serialize()
	{
		byte[] A = new byte[this.getSize()];
		int sz = 0;
		System.arraycopy(super.getBytes(), 0, A, sz, super.getSize());
		sz += super.getSize();
		BufferUtils.intToByteArray(0, A, sz, 4); // version 0
		sz = sz + 4;
		BufferUtils.intToByteArray(audioChannelCount, A, sz, 2);
		sz += 2;
		BufferUtils.intToByteArray(sampleSize, A, sz, 2);
		sz += 2;
		BufferUtils.intToByteArray(compressionId, A, sz, 2);
		sz += 2;
		BufferUtils.intToByteArray(variant, A, sz, 2);
		sz += 2;
		BufferUtils.intToByteArray(audioSampleRate, A, sz, 2);
		sz += 2;
		// serialize reserved in this implementation
		BufferUtils.intToByteArray(reserved, A, sz, 2);
		return A;
	}
}
