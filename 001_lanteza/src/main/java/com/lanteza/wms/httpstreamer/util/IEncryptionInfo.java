/*
 * Declares a contract exposing encryption key bytes, IV bytes and PlayReady key information.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

public interface IEncryptionInfo
{
	public byte[] getEncKeyBytes();
	
	public byte[] getEncIVBytes();
	
	public PlayReadyKeyInfo getPlayReadyKeyInfo();
}
