package com.lanteza.wms.media.h264;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * The pieces of an avcC record: the profile/compatibility/level bytes, the first SPS, all SPSs
 * (psps) and the PPSs.
 */
public class H264CodecConfigParts
{
	public byte[] profileLevel = null;
	public byte[] sps = null;
	public List<byte[]> psps = new ArrayList<byte[]>();
	public List<byte[]> ppss = new ArrayList<byte[]>();
	public int nalUnitLen = 4;

	public void addSPS(byte[] sps)
	{
		if (this.sps == null)
			this.sps = sps;
		psps.add(sps);
	}

	public void addPPS(byte[] pps)
	{
		ppss.add(pps);
	}

	/**
	 * profile-level-id for SDP: the three bytes after the NAL header of the SPS, in hex.
	 */
	public String getProfileLevelIdStr()
	{
		byte[] pl = profileLevel;
		if (pl == null && sps != null && sps.length >= 4)
			pl = new byte[]{sps[1], sps[2], sps[3]};
		if (pl == null)
			return null;

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < pl.length && i < 3; i++)
		{
			String hex = Integer.toHexString(pl[i] & 0xFF);
			if (hex.length() < 2)
				sb.append('0');
			sb.append(hex);
		}
		return sb.toString();
	}

	/**
	 * sprop-parameter-sets for SDP: the SPSs and then the PPSs in Base64, comma separated.
	 */
	public String getSpropParameterSetsStr()
	{
		StringBuilder sb = new StringBuilder();
		List<byte[]> units = new ArrayList<byte[]>();
		if (psps.size() > 0)
			units.addAll(psps);
		else if (sps != null)
			units.add(sps);
		units.addAll(ppss);
		for (byte[] unit : units)
		{
			if (sb.length() > 0)
				sb.append(',');
			sb.append(Base64.getEncoder().encodeToString(unit));
		}
		return sb.length() > 0 ? sb.toString() : null;
	}
}
