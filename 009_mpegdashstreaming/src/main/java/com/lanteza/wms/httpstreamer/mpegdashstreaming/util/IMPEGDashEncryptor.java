/*
 * Encryptor contract: initialize from key info, start each sample to get its IV, then encrypt that
 * sample's bytes.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import com.lanteza.wms.httpstreamer.util.IEncryptionInfo;

public interface IMPEGDashEncryptor {

	public void init(IEncryptionInfo info);
	public byte[] startEncryption();
	public byte[] encryptData(byte[] in, int inputOffset, int inputLength);
	public int getBlockSize();

}
