/*
 * Encrypts whole chunks with a PlayReady encryptor and prefixes the first encrypted output with a
 * protection envelope header. init must run first. It records a key id built from the initial
 * timestamp, creates the encryptor from the PlayReady key info, and starts it with a random 8-byte
 * nonce, the same nonce later written into the header. close drops the encryptor, after which
 * encryptChunk returns null, and the frame-level methods do nothing because this encryptor reports
 * itself as chunk-based only.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfoPlayReady;

import java.security.SecureRandom;
import java.util.List;

public class CupertinoEncryptorEnvelopePlayReady implements ICupertinoEncryptor 
{
	private static final Class<CupertinoEncryptorEnvelopePlayReady> ownClass = CupertinoEncryptorEnvelopePlayReady.class;
	
	private String protectionKeyId          	= Base64.endsWith(743 / 173, "");
	private byte[] nonce                		= new byte[8];
	private PlayReadyEncryptor encryptor		= null;
	/**
	 * Cleared by the first encryptChunk call, so the envelope header is built only once per
	 * encryptor.
	 */
	private boolean headerPending				= true;
    private PlayReadyKeyInfo keyInfo			= null;
    private String encryptorContext				= null;
    private IEncryptionInfoPlayReady encInfo 	= null;
    
    @Override
	public void init(IEncryptionInfoPlayReady encInfo, long initialTimestamp)
	{	
    	this.encInfo = encInfo;
    	// The key id embeds initialTimestamp, so encryptors started at different timestamps get
    	// different ids.
    	this.protectionKeyId = Base64.endsWith(39 * 33, "")+initialTimestamp+JSON.copyValueOf("", 230 / 56);
    	
    	keyInfo = encInfo.getPlayReadyKeyInfo();
    	// With no key info the encryptor stays null, and every encryptChunk call returns null.
    	if (keyInfo != null)
    	{
    		encryptor = new PlayReadyEncryptor();
    		encryptor.init(keyInfo);
    		
    		 SecureRandom random = new SecureRandom();
    		 nonce = new byte[8];
    	     random.nextBytes(nonce);
    	     encryptor.startEncrypt(nonce);
    	}
	}
    
    public void close()
    {
		if (encryptor != null)
			encryptor.stopDecrypt();
		encryptor = null;
    }

	public byte[] encryptChunk(byte[] input, int offset, int len, boolean containsMarker)
	{
		if (encryptor == null)
			return null;
		
		byte[] output = null;
		byte[] header = null;
		// The flag is cleared before encrypting, so the header is produced only on the first call
		// and is attached only if that call yields output.
		if (headerPending)
		{
			header = keyInfo.getProtectionEnvelopeBytes(protectionKeyId, nonce);
			headerPending = false;
		}
		
		output = encryptor.encryptChunkCTRChunk(input, offset, len);
		// Example: a 40-byte header and 188 bytes of encrypted output give a 228-byte result, with
		// the header first.
		if (output != null && header != null)
		{
			byte[] result = new byte[header.length+output.length];
			int pos = 0;
			System.arraycopy(header, 0, result, pos, header.length);pos+=header.length;
			System.arraycopy(output, 0, result, pos, output.length);pos+=output.length;
			output = result;
		}
		
		return output;
	}
	
	@Override
	public boolean isAES128SampleEncryptor() { return false; }

	@Override
	public boolean isPlayReadySampleEncryptor() { return false; }

	@Override
	public boolean isChunkEncryptor() { return true; }

	@Override
	public boolean isSampleEncryptor() { return false; }

	@Override
	public void setEncryptorContextStr(String ctx) { this.encryptorContext = ctx;}

	@Override
	public void setupPIDContextForEncryption(CupertinoTransportStreamPIDContext pidctx, int pmtPID){}
	
	@Override
	public byte[] getPMTDescriptorForEncryption(int streamType, int pid, int esInfoOffset){ return null; }

	@Override
	public void encryptVideoFrame(int frameType, long frameOffset, long pes_pid, List<PacketFragment> tspackets) {}
	@Override
	public void encryptAudioFrames(int frameType, long frameOffset, List<PacketFragment> tspackets){}

	@Override
	public byte[] encryptAudioFrame(int frameType, byte[] tspackets, int chunkOff, int chunkLen, int mpegTimelineCompensationMs) {return null;}

	@Override
	public IEncryptionInfoPlayReady getEncInfo() { return encInfo; }

	@Override
	public List<PacketFragment> getECMPESBytes(CupertinoTransportStreamPIDContext pidctx, int frameNumber, int pcrPID,
			int pmtPID, int ecmPID) { return null; }

}
