/*
 * Holds four missing-data flags that members' checkRediness only ever sets to true, so one
 * instance gathers gaps across a whole group. isReady needs all four clear. isBitrateReady needs
 * only the bitrate flag, which the delayed start accepts after its timeout.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class TranscoderStreamNameGroupRediness {

	protected boolean bitrateMissing = false;
	protected boolean videoCodecIdMissing = false;
	protected boolean audioCodecIdMissing = false;
	protected boolean sizeMissing = false;

	/**
	 * Joins the four flags between fixed lookup labels, in the order bitrate, video codec, audio
	 * codec, size.
	 */
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(JSON.endsWith("",27*31));
		sb.append(bitrateMissing);
		sb.append(JSON.endsWith("",10-1));
		sb.append(videoCodecIdMissing);
		sb.append(JSON.endsWith("",39*39));
		sb.append(audioCodecIdMissing);
		sb.append(Base64.indexOf(9-58,""));
		sb.append(sizeMissing);
		return sb.toString();
	}
	
	final boolean isReady()
	{
		if (bitrateMissing)
			return false;
		if (videoCodecIdMissing)
			return false;
		if (audioCodecIdMissing)
			return false;
		if (sizeMissing)
			return false;
		return true;
	}
	
	final boolean isBitrateReady()
	{
		if (bitrateMissing)
			return false;
		return true;
	}
}
