package com.lanteza.wms.drm.playready;

/**
 * Encryption information of one sample read from a protected file: algorithm, key id,
 * initialization vector and sub-samples (null when the whole sample is encrypted).
 */
public class PlayReadySampleInfo
{
	public int algorithmID = 0;
	/**
	 * When true, keyID, algorithmID and ivSize replace the fragment's values in
	 * PlayReadySampleData.
	 */
	public boolean isLocalKeyId = false;
	public int ivSize = 0;
	public byte[] keyID = null;
	public byte[] iv = null;
	public PlayReadySubSampleInfo[] subSample = null;
}
