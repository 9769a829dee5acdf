/*
 * Holds one track's codec setup for a writer: raw H.264 and AAC config bytes, their decoded forms,
 * video size, audio rate and channel count, and either a list of data types or a block of
 * preformatted bytes. Setting H.264 or AAC config decodes it and overwrites the matching size or
 * audio fields, and an MP3 frame header can fill the audio fields instead. The item count follows
 * whichever of addDataType or setBytes ran last.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class QTWriterContextTrackCodecConfig
{
	private byte[] h264CodecConfig = null;
	private byte[] aacCodecConfig = null;
	private H264CodecConfigInfo h264CodecConfigInfo = null;
	private AACFrame aacFrame = null;
	private byte[] bytes = null;
	private List<String> dataTypes = new ArrayList<String>();
	
	/**
	 * -1 marks a size not yet known; the width starts the same way.
	 */
	private int videoHeight = -1;
	private int videoWidth = -1;
	
	private int audioSampleRate = 0;
	/**
	 * Stays stereo unless AAC config, an MP3 header or the setter changes it.
	 */
	private int audioChannelCount = 2;
	
	private int itemCount = 1;
	
	public QTWriterContextTrackCodecConfig()
	{
	}
	
	public void addDataType(String dataType)
	{
		dataTypes.add(dataType);
		// Overwrites any count taken from preformatted bytes.
		itemCount = dataTypes.size();
	}
	
	public List<String> getDataTypes()
	{
		// Returns a copy, so callers can't change the stored list.
		List<String> ret = new ArrayList<String>();
		ret.addAll(this.dataTypes);
		return ret;
	}
	
	public boolean isPreFormatted()
	{
		return bytes != null;
	}
	
	public byte[] getBytes()
	{
		return bytes;
	}

	// Counts the size-prefixed entries (4-byte big-endian length) in the buffer
	private final int countEntries(byte[] bytes)
	{
		int numBytesConsumed = 0;
		int numEntries = 0;
		
		while(true)
		{
			if (numBytesConsumed + 4 > bytes.length)
				break;
			long entrySize = BufferUtils.byteArrayToLong(bytes, numBytesConsumed, 4);
			// Each length counts its own 4-byte prefix. For example, 20 bytes holding sizes 12
			// then 8 read 12 at offset 0, then 8 at offset 12, reach 20 and return 2.
			numBytesConsumed += entrySize;
			numEntries++;
			if (numBytesConsumed >= bytes.length)
				break;
		} 
		return numEntries;
	}
	
	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
		// A null buffer keeps the old item count.
		if (bytes != null)
			itemCount = countEntries(bytes);
	}
	
	public H264CodecConfigInfo getH264CodecConfigInfo()
	{
		return h264CodecConfigInfo;
	}

	public void setH264CodecConfig(byte[] config)
	{
		this.h264CodecConfig = config;
		
		// The raw bytes are kept even when decoding yields null, and then the width and height
		// keep their earlier values.
		if (config != null)
			h264CodecConfigInfo = H264Utils.decodeAVCC(config);
		else
			h264CodecConfigInfo = null;
		
		if (h264CodecConfigInfo != null)
		{
			videoWidth = h264CodecConfigInfo.width;
			videoHeight = h264CodecConfigInfo.height;
			
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(Base64.startsWith("", 397 / 60)+h264CodecConfigInfo.toString());
		}
	}

	public void setAACCodecConfig(byte[] config)
	{
		this.aacCodecConfig = config;
		
		if (config != null)
			aacFrame = AACUtils.decodeAACCodecConfig(config, 0);
		else
			aacFrame = null;
		
		if (aacFrame != null)
		{
			audioChannelCount = aacFrame.getChannels();
			audioSampleRate = aacFrame.getSampleRate();

			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(FileChunk.copyValueOf(-49 - -1, "")+aacFrame.toString());
		}
	}

	public void extractAudioDataFromMP3Frame(byte data[])
	{
		try
		{
			MP3HeaderData headerData = new MP3HeaderData();		
			int mp3Index = MP3BufferedDecoder.syncHeader((byte)0, data, headerData);
			// A sync index of 0 means no header was found, so the audio fields stay unchanged.
			if (mp3Index != 0)
			{
				MP3BufferedDecoder.decodeHeader(mp3Index, 0, headerData);
				// In MPEG audio headers, mode 3 is single channel. Every other mode is treated as
				// two channels.
				audioChannelCount = (headerData.h_mode == 3) ? 1 : 2;
				audioSampleRate = MP3BufferedDecoder.frequency(headerData);
				WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(Base64.startsWith("", 57 + 96)+audioChannelCount+Base64.startsWith("", 55 + 106)+audioSampleRate);
			}
		}
		catch (Exception e)
		{
			// Parse failures are logged and swallowed, so the earlier audio values remain.
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).error(FileChunk.copyValueOf(-9 - -18, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	public byte[] getH264CodecConfig()
	{
		return h264CodecConfig;
	}

	public byte [] getAACCodecConfig()
	{
		return aacCodecConfig;
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	public int getVideoWidth()
	{
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getAudioSampleRate()
	{
		return this.audioSampleRate;
	}

	public void setAudioSampleRate(int audioSampleRate)
	{
		this.audioSampleRate = audioSampleRate;
	}

	public int getAudioChannelCount()
	{
		return this.audioChannelCount;
	}

	public void setAudioChannelCount(int audioChannelCount)
	{
		this.audioChannelCount = audioChannelCount;
	}

	public int getItemCount()
	{
		return this.itemCount;
	}
	
	public void setItemCount(int itemCount)
	{
		this.itemCount = itemCount;
	}
}
