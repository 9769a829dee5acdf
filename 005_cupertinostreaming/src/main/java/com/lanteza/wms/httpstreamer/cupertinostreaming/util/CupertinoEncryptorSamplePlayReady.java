/*
 * Sets up sample encryption from PlayReady key info: init builds an AES key from the content key
 * and hands it to the base encryptor, which encrypts the samples. The transport stream hooks for
 * PID setup, PMT descriptors and ECM packets do nothing or return null. The type queries report
 * PlayReady sample encryption, not AES-128 sample encryption.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.PacketFragment;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.util.EncryptorAES128Sample;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfoPlayReady;

import java.util.List;

import javax.crypto.spec.SecretKeySpec;

/**
 * Sample encryption (AES-128 CBC of the media samples, as SAMPLE-AES) of HLS chunks with
 * the content key of the stream's PlayReady key info.
 */
public class CupertinoEncryptorSamplePlayReady extends EncryptorAES128Sample implements ICupertinoEncryptor
{
	/**
	 * Stored even when there is no content key, so getEncInfo() returns it in either case.
	 */
	private IEncryptionInfoPlayReady encInfo = null;

	public CupertinoEncryptorSamplePlayReady()
	{
		useClass = CupertinoEncryptorSamplePlayReady.class.getSimpleName();
	}

	@Override
	public void init(IEncryptionInfoPlayReady encInfo, long initialTimestamp)
	{
		this.encInfo = encInfo;
		PlayReadyKeyInfo playReadyKeyInfo = encInfo.getPlayReadyKeyInfo();
		// Without key info or a content key, the base init is not called.
		if (playReadyKeyInfo != null && playReadyKeyInfo.getContentKey() != null)
			super.init(encInfo, initialTimestamp, new SecretKeySpec(playReadyKeyInfo.getContentKey(), "AES"));
	}

	@Override
	public boolean isAES128SampleEncryptor() { return false; }

	@Override
	public boolean isPlayReadySampleEncryptor() { return true; }

	@Override
	public void setupPIDContextForEncryption(CupertinoTransportStreamPIDContext pidctx, int pmtPID) {}

	@Override
	public byte[] getPMTDescriptorForEncryption(int streamType, int pid, int esInfoOffset) { return null; }

	@Override
	public IEncryptionInfoPlayReady getEncInfo() { return encInfo; }

	@Override
	public List<PacketFragment> getECMPESBytes(CupertinoTransportStreamPIDContext pidctx, int frameNumber, int pesPID, int pmtPID, int ecmPID) { return null; }
}
