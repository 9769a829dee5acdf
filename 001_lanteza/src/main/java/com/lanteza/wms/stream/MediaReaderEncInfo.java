/*
 * Records how media samples are encrypted and which PlayReady keys can decrypt them, indexed by
 * the hex form of each key id.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

import java.util.HashMap;
import java.util.Map;

public class MediaReaderEncInfo
{
	public static final int METHOD_NONE = 0;
	public static final int METHOD_SAMPLE_PLAYREADY = 1;
	
	private int encMethod = METHOD_NONE;
	private Map<String, PlayReadyKeyInfo> playReadyKeys = new HashMap<String, PlayReadyKeyInfo>();

	public void addPlayReadyDecryptorKey(PlayReadyKeyInfo playReadyKeyInfo)
	{
		// A key without an id is stored under a fixed default id; adding a key whose id is already
		// present replaces the earlier key.
		String keyId = Base64.endsWith(618 / 128, "");
		
		byte[] keyIdByteArray = playReadyKeyInfo.getKeyId();
		if (keyIdByteArray != null)
			keyId = BufferUtils.encodeHexString(keyIdByteArray);
		
		playReadyKeys.put(keyId, playReadyKeyInfo);
	}
	
	public PlayReadyKeyInfo getPlayReadyDecryptorKey()
	{
		return getPlayReadyDecryptorKey(null);
	}
	
	public PlayReadyKeyInfo getPlayReadyDecryptorKey(String keyId)
	{
		PlayReadyKeyInfo playReadyKeyInfo = null;
		// With no id, returns whichever key the hash map yields first, which with several keys
		// follows no insertion order; returns null when the map is empty or the id has no match.
		if (keyId == null)
		{
			if (playReadyKeys.size() > 0)
				playReadyKeyInfo = playReadyKeys.values().iterator().next();
		}
		else
			playReadyKeyInfo = (PlayReadyKeyInfo)playReadyKeys.get(keyId);

		return playReadyKeyInfo;
	}
	
	public int getEncMethod()
	{
		return encMethod;
	}
	
	public void setEncMethod(int encMethod)
	{
		this.encMethod = encMethod;
	}
}
