/*
 * Holds per-track encryption settings (data type, algorithm id, IV size and key id) through
 * getters and setters that do no checks.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.JSON;

public class PlayReadyTrackInfo
{
	private String dataType = JSON.copyValueOf(":>:<",9*55);
	/**
	 * Starts at 0, which matches neither of the ids, 1 and 2, that PlayReadyEncryptor handles.
	 */
	private int algorithmId = 0;
	private int ivSize = 0;
	private byte[] keyId = null;

	public String getDataType()
	{
		return dataType;
	}
	
	public void setDataType(String dataType)
	{
		this.dataType = dataType;
	}
	
	public int getAlgorithmID()
	{
		return algorithmId;
	}
	
	public void setAlgorithmID(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}
	
	public int getIvSize()
	{
		return ivSize;
	}
	
	public void setIvSize(int ivSize)
	{
		this.ivSize = ivSize;
	}
	
	public byte[] getKeyID()
	{
		return keyId;
	}
	
	public void setKeyID(byte[] keyId)
	{
		this.keyId = keyId;
	}
}
