package com.lanteza.wms.drm.playready;

/**
 * One sub-sample of an encrypted sample: bytes left clear, then bytes encrypted.
 */
public class PlayReadySubSampleInfo
{
	/**
	 * Written as 2 bytes clear and 4 bytes encrypted by PlayReadySampleData.flush.
	 */
	public int bytesClear = 0;
	public int bytesEncrypted = 0;

	public PlayReadySubSampleInfo()
	{
	}

	public PlayReadySubSampleInfo(int bytesClear, int bytesEncrypted)
	{
		this.bytesClear = bytesClear;
		this.bytesEncrypted = bytesEncrypted;
	}
}
