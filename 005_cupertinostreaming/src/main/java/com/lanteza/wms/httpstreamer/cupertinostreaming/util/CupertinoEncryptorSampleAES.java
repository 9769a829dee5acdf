/*
 * Sample-AES encryptor for Cupertino transport streams: it keeps the PlayReady encryption info,
 * passes its key bytes to the AES-128 sample base class, and builds the PMT descriptor that marks
 * an encrypted elementary stream; it sets up no per-PID context and returns no ECM packets.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.httpstreamer.util.EncryptorAES128Sample;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfoPlayReady;

import java.util.List;

import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncryptorSampleAES extends EncryptorAES128Sample implements ICupertinoEncryptor
{
	private IEncryptionInfoPlayReady encInfo = null;
	
	public CupertinoEncryptorSampleAES()
	{
		useClass = Base64.split(-10+120, "");
	}

	public void init(IEncryptionInfoPlayReady encInfo, long callID)
	{
		// Assigned before the base init so getEncInfo returns the object the key came from; a null
		// encInfo fails at getEncKeyBytes.
		this.encInfo = encInfo;
		super.init(encInfo, callID, new SecretKeySpec(encInfo.getEncKeyBytes(), Base64.split(33*17, "")));
	}

	@Override
	public boolean isAES128SampleEncryptor() { return true; }

	@Override
	public boolean isPlayReadySampleEncryptor() { return false; }

	@Override
	public void setupPIDContextForEncryption(CupertinoTransportStreamPIDContext pidctx, int pmtPID) {}

	/**
	 * The private data indicator descriptor (tag 0x0F) that marks a sample encrypted
	 * elementary stream in the PMT: 'zavc' H.264, 'aacd' AAC, 'ac3d' AC-3, 'ec3d' E-AC-3.
	 */
	@Override
	public byte[] getPMTDescriptorForEncryption(int streamType, int pid, int esInfoOffset)
	{
		int indicator;
		switch (streamType)
		{
			case 0x1B:
				indicator = 0x7A617663;
				break;
			case 0x0F:
				indicator = 0x61616364;
				break;
			case 0x81:
				indicator = 0x61633364;
				break;
			case 0x87:
				indicator = 0x65633364;
				break;
			// Any other stream type gets no descriptor.
			default:
				return null;
		}
		// Tag 0x0F, length 4, then the indicator big-endian; for H.264, 0x7A617663 gives bytes
		// 0x7A 0x61 0x76 0x63.
		return new byte[] {0x0F, 0x04, (byte)(indicator >> 24), (byte)(indicator >> 16), (byte)(indicator >> 8), (byte)indicator};
	}

	@Override
	public IEncryptionInfoPlayReady getEncInfo() { return encInfo; }

	@Override
	public List<PacketFragment> getECMPESBytes(CupertinoTransportStreamPIDContext pidctx, int frameNumber, int pesPID, int pmtPID, int ecmPID) { return null; }
}
