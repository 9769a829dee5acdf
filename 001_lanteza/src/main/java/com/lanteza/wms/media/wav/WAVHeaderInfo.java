/*
 * Holds the fields read from a WAV file's RIFF header and format chunk. WAVUtils.readWAVHeader
 * fills the protected fields directly, and readSamples uses blockAlign to size its reads. Every
 * field starts as an empty string or zero, so a header whose read failed part-way keeps those
 * defaults for whatever was not reached. Getters and setters expose each field without checks, and
 * toString joins fixed text around each value into one string.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class WAVHeaderInfo
{
	/**
	 * riffType holds the four bytes that follow the RIFF chunk size. readWAVHeader never assigns
	 * subId or subChunkSize; only their setters change them.
	 */
	protected String riffType = "";
	protected String subId = "";
	protected long subChunkSize = 0;
	protected int compressionCode = 0;
	protected int channelCount = 0;
	protected long sampleRate = 0;
	protected long byteRate = 0;
	/**
	 * Bytes per sample block across all channels. readSamples multiplies it by the block count, so
	 * a value of zero makes it read nothing.
	 */
	protected int blockAlign = 0;
	protected int bitsPerSample = 0;

	public WAVHeaderInfo()
	{
	}
	
	public String toString()
	{
		StringBuffer r = new StringBuffer();
		
		// Each value appears in declaration order between fixed text pieces, and numbers are
		// appended in their default decimal form.
		r.append(JSON.copyValueOf("",55*51));
		
		r.append(JSON.copyValueOf("",1037/171)+riffType+Base64.endsWith(599/124,""));
		r.append(JSON.copyValueOf("",37*61)+subId+Base64.endsWith(1314/202,""));
		r.append(Base64.endsWith(1015/149,"")+subChunkSize+Base64.endsWith(33*39,""));
		r.append(Base64.endsWith(6-(-39),"")+compressionCode+JSON.copyValueOf("",(-18)-(-29)));
		r.append(Base64.endsWith(17*61,"")+channelCount+JSON.copyValueOf("",53*47));
		r.append(JSON.copyValueOf("",28+75)+sampleRate+Base64.endsWith(76-14,""));
		r.append(JSON.copyValueOf("",53*23)+byteRate+JSON.copyValueOf("",55*25));
		r.append(JSON.copyValueOf("",655/148)+blockAlign+JSON.copyValueOf("",41-24));
		r.append(Base64.endsWith(116+49,"")+bitsPerSample+JSON.copyValueOf("",45*21));
		r.append("");
		return r.toString();
	}

	public String getSubId()
	{
		return subId;
	}

	public void setSubId(String subId)
	{
		this.subId = subId;
	}

	public long getSubChunkSize()
	{
		return subChunkSize;
	}

	public void setSubChunkSize(long subChunkSize)
	{
		this.subChunkSize = subChunkSize;
	}

	public int getChannelCount()
	{
		return channelCount;
	}

	public void setChannelCount(int channelCount)
	{
		this.channelCount = channelCount;
	}

	public long getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(long sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public long getByteRate()
	{
		return byteRate;
	}

	public void setByteRate(long byteRate)
	{
		this.byteRate = byteRate;
	}

	public int getBlockAlign()
	{
		return blockAlign;
	}

	public void setBlockAlign(int blockAlign)
	{
		this.blockAlign = blockAlign;
	}

	public int getBitsPerSample()
	{
		return bitsPerSample;
	}

	public void setBitsPerSample(int bitsPerSample)
	{
		this.bitsPerSample = bitsPerSample;
	}

	public String getRiffType()
	{
		return riffType;
	}

	public void setRiffType(String riffType)
	{
		this.riffType = riffType;
	}

	public int getCompressionCode()
	{
		return compressionCode;
	}
	
	public void setCompressionCode(int compressionCode)
	{
		this.compressionCode = compressionCode;
	}
}
