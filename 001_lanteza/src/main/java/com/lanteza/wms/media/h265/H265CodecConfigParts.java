package com.lanteza.wms.media.h265;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * The parameter set NAL units of an hvcC record: the VPS, the SPS (the first one, and all of
 * them in psps) and the PPSs.
 */
public class H265CodecConfigParts
{
	public byte[] vps = null;
	public byte[] sps = null;
	public List<byte[]> psps = null;
	public List<byte[]> ppss = new ArrayList<byte[]>();

	/**
	 * Only the first VPS is kept; later calls are ignored.
	 */
	public void addVPS(byte[] vps)
	{
		if (this.vps == null)
			this.vps = vps;
	}

	/**
	 * sps holds the first SPS and psps every SPS including the first, so psps is either null or
	 * non-empty.
	 */
	public void addSPS(byte[] sps)
	{
		if (this.sps == null)
			this.sps = sps;
		if (psps == null)
			psps = new ArrayList<byte[]>();
		psps.add(sps);
	}

	public void addPPS(byte[] pps)
	{
		ppss.add(pps);
	}

	/**
	 * sprop-vps for SDP: the VPS in Base64.
	 */
	public String getSpropVPS()
	{
		return vps == null ? null : Base64.getEncoder().encodeToString(vps);
	}

	/**
	 * sprop-sps for SDP: the SPSs in Base64, comma separated.
	 */
	public String getSpropSPS()
	{
		// A non-null psps already holds sps as its first entry.
		if (psps != null)
			return joinBase64(psps);
		return sps == null ? null : Base64.getEncoder().encodeToString(sps);
	}

	/**
	 * sprop-pps for SDP: the PPSs in Base64, comma separated.
	 */
	public String getSpropPPS()
	{
		return joinBase64(ppss);
	}

	private static String joinBase64(List<byte[]> units)
	{
		// No units give null rather than an empty string.
		if (units == null || units.size() <= 0)
			return null;
		StringBuilder sb = new StringBuilder();
		for (byte[] unit : units)
		{
			if (sb.length() > 0)
				sb.append(',');
			sb.append(Base64.getEncoder().encodeToString(unit));
		}
		return sb.toString();
	}
}
