package com.lanteza.wms.media.aac;

/**
 * One AAC frame header (ADTS) or AudioSpecificConfig: object type, sample rate and channel
 * indexes and values, frame size and number of raw data blocks.
 */
public class AACFrame
{
	public static final int SAMPLES_PER_BLOCK = 1024;

	private int channelIndex = 0;
	private int channels = 0;
	/**
	 * Raw data blocks minus one, as in the ADTS header: 0 means one block.
	 */
	private int rdb = 0;
	private int rateIndex = 0;
	private int sampleRate = 0;
	private int size = 0;
	/**
	 * True when the ADTS header carries no CRC.
	 */
	private boolean errorBitsAbsent = true;
	/**
	 * Stays 2, AAC LC, unless a parser sets it.
	 */
	private int profileObjectType = 2;

	public AACFrame()
	{
	}

	public int getChannelIndex()
	{
		return channelIndex;
	}

	public void setChannelIndex(int channelIndex)
	{
		this.channelIndex = channelIndex;
	}

	public int getChannels()
	{
		return channels;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}

	public int getRdb()
	{
		return rdb;
	}

	public void setRdb(int rdb)
	{
		this.rdb = rdb;
	}

	public int getRateIndex()
	{
		return rateIndex;
	}

	public void setRateIndex(int rateIndex)
	{
		this.rateIndex = rateIndex;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public boolean isErrorBitsAbsent()
	{
		return errorBitsAbsent;
	}

	public void setErrorBitsAbsent(boolean errorBitsAbsent)
	{
		this.errorBitsAbsent = errorBitsAbsent;
	}

	public int getProfileObjectType()
	{
		return profileObjectType;
	}

	public void setProfileObjectType(int profileObjectType)
	{
		this.profileObjectType = profileObjectType;
	}

	/**
	 * Samples per channel in the frame: 1024 for each raw data block.
	 */
	public int getSampleCount()
	{
		// Example: rdb 0 gives 1024 samples, rdb 3 gives 4096.
		return SAMPLES_PER_BLOCK * (rdb + 1);
	}
}
