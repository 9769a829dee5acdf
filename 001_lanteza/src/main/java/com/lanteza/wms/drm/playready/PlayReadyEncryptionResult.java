package com.lanteza.wms.drm.playready;

import com.lanteza.util.PacketFragmentList;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of encrypting one sample: its IV, the encrypted data (when not encrypted in
 * place) and, for video, the clear/encrypted sub-sample sizes.
 */
public class PlayReadyEncryptionResult
{
	private byte[] iv = null;
	/**
	 * Starts empty and is never null, so callers can append without a check.
	 */
	private PacketFragmentList fragments = new PacketFragmentList();
	private List<PlayReadySubSampleInfo> segments = new ArrayList<PlayReadySubSampleInfo>();

	public byte[] getIv()
	{
		return iv;
	}

	public void setIv(byte[] iv)
	{
		this.iv = iv;
	}

	public PacketFragmentList getFragments()
	{
		return fragments;
	}

	public void addSegment(int bytesClear, int bytesEncrypted)
	{
		segments.add(new PlayReadySubSampleInfo(bytesClear, bytesEncrypted));
	}

	public List<PlayReadySubSampleInfo> getSegments()
	{
		return segments;
	}

	/**
	 * Any added segment makes the sample a sub-sample one; with no segments the whole sample is
	 * treated as one.
	 */
	public boolean isSubSamples()
	{
		return !segments.isEmpty();
	}
}
