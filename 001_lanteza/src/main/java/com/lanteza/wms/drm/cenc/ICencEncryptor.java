/*
 * Declares a block encryptor that init configures and that encrypts data ranges after
 * startEncryption.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.wms.httpstreamer.util.IEncryptionInfo;

public interface ICencEncryptor
{
	public void init(IEncryptionInfo cencinfo);
	public byte[] startEncryption();
	public int getBlockSize();
	public byte[] encryptData(byte[] inData, int startIndex, int length);
}
