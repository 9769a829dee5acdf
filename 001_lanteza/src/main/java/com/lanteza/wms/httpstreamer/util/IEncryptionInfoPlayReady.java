/*
 * Adds to the encryption info a PlayReady key description and raw key bytes.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

public interface IEncryptionInfoPlayReady extends IEncryptionInfo
{
	public PlayReadyKeyInfo getPlayReadyKeyInfo();
	public byte[] getEncKeyBytes();
}
