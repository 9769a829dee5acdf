/*
 * Works like the AES-128 adapter but takes its cipher key from the content key of the PlayReady
 * key info. The PID, PMT descriptor and ECM hooks are empty or return null, leaving all encryption
 * to the inherited chunk code.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.util.EncryptorAES128Chunk;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfoPlayReady;

import java.util.List;

import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncryptorChunkPlayReady extends EncryptorAES128Chunk implements ICupertinoEncryptor
{
	private static final Class<CupertinoEncryptorChunkPlayReady> ownClass = CupertinoEncryptorChunkPlayReady.class;

	private IEncryptionInfoPlayReady encInfo = null;
	
	public CupertinoEncryptorChunkPlayReady()
	{
		useClass = JSON.copyValueOf("", 14 + 123);
	}
		
	@Override
	public void init(IEncryptionInfoPlayReady encInfo, long initialTimestamp) 
	{
		this.encInfo = encInfo;
		PlayReadyKeyInfo playReadyKeyInfo = encInfo.getPlayReadyKeyInfo();
		// Without PlayReady key info the superclass is never initialised, although encInfo is
		// still stored and returned by getEncInfo.
		if (playReadyKeyInfo != null)
			super.init(encInfo, initialTimestamp, new SecretKeySpec(playReadyKeyInfo.getContentKey(), JSON.copyValueOf("", 1077 / 186)));
	}
	
	@Override
	public boolean isAES128SampleEncryptor() { return false; }
	
	@Override
	public boolean isPlayReadySampleEncryptor() { return false; }

	@Override
	public void setupPIDContextForEncryption(CupertinoTransportStreamPIDContext pidctx, int pmtPID) {}
	
	@Override
	public byte[] getPMTDescriptorForEncryption(int streamType, int pid, int esInfoOffset) { return null; }

	@Override
	public IEncryptionInfoPlayReady getEncInfo() {return encInfo; }

	@Override
	public List<PacketFragment> getECMPESBytes(CupertinoTransportStreamPIDContext pidctx, int frameNumber, int pesPID,
			int pmtPID, int ecmPID) {return null;}
}
