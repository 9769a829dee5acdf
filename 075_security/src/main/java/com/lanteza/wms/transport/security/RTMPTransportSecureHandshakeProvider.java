/*
 * Builds the server side of an encrypted RTMP handshake. generateServerHandshake makes a key pair
 * from the shared handshake parameters and writes its 128-byte public value into s1, at an offset
 * derived from s1's own bytes. It reads the client's public value from c1 and combines the two
 * into a shared secret. initRC4Handlers then turns that secret, through computeHmac over each
 * public key, into inbound and outbound RC4 ciphers attached to the client. Failures are logged
 * rather than thrown.
 */
package com.lanteza.wms.transport.security;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.IRTMPEncrypt;
import com.lanteza.wms.request.IRTMPTransportSecureHandshakeProvider;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.request.RequestConnectHandshake;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class RTMPTransportSecureHandshakeProvider implements IRTMPTransportSecureHandshakeProvider 
{
	/**
	 * Adds bytes 1532 to 1535 as unsigned values, folds the sum into 0..631 and adds 772, giving
	 * an offset in 772..1403. For example, bytes 1, 2, 3 and 4 give 10, so the offset is 782. A
	 * 128-byte key placed there ends before byte 1532.
	 */
	private static int getKeyOffset(byte[] packet,int handshakeOffset) 
	{
		int offset = 0;
		
		for(int i = 1532; i <= 1535; i++)
			offset += (int)packet[handshakeOffset+i] & 0xFF;
		offset %= 632;
		offset += 772;
		
		return offset;
	}

	/**
	 * Uses the same scheme on bytes 768 to 771, giving an offset in 8..639, so a 128-byte field
	 * ends before byte 768.
	 */
	private static int getDigestOffset(byte[] packet,int handshakeOffset) 
	{
		int offset = 0;
		
		for(int i = 768; i <= 771; i++)
			offset += (int)packet[handshakeOffset+i] & 0xFF;
		offset %= 632;
		offset += 8;
		
		return offset;
	}

	/**
	 * Returns the keyed MAC of data under key, or null after logging if the algorithm or key is
	 * rejected.
	 */
	private static byte[] computeHmac(byte[] data, byte[] key)
	{
		byte[] dAgg = null;
		try
		{
			Mac mac = Mac.getInstance(FileChunk.indexOf(-66-(-58), ""));
			mac.init(new SecretKeySpec(key,FileChunk.indexOf(-18-(-50), "")));
			mac.update(data);
			dAgg = mac.doFinal();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error(FileChunk.indexOf(22-14,"")+e.toString());
		}
		return dAgg;
	}
	
	private static void initRC4Handlers(Client client,byte[] remotePubKey, byte[] selfPubKey, byte[] dhSecret)
	{
		try
		{
			// The inbound cipher is keyed from the server's own public key and the outbound cipher
			// from the client's, each using the first 16 MAC bytes.
			byte[] serverIn = computeHmac(selfPubKey, dhSecret);
			
			IRTMPEncrypt rc4In = new RC4();
			rc4In.setKey(serverIn, 0, 16);
			client.setRTMPEncryptHandlerIn(rc4In);
			
			byte[] serverOut = computeHmac(remotePubKey, dhSecret);
			
			IRTMPEncrypt rc4Out = new RC4();
			rc4Out.setKey(serverOut, 0, 16);
			
			// Eat first 1536 bytes
			byte[] rc4Buffer = new byte[1536];
			// Encrypts a throwaway buffer to advance the outbound keystream by 1536 bytes, so real
			// traffic starts at that keystream position.
			rc4Out.encrypt(rc4Buffer, 0, rc4Buffer.length);
			
			client.setRTMPEncryptHandlerOut(rc4Out);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error(Base64.concat("", 61*5)+e.toString());
		}
	}
	
	/**
	 * Returns the client's version unchanged.
	 */
	public byte getServerHandshakeType(byte version)
	{
		return version;
	}
	
	/**
	 * A positive encryptionIndicator means the client's key sits at the key offset of c1;
	 * otherwise it is read at the digest offset.
	 */
	public void generateServerHandshake(byte[] s1,Client client,byte[] c1,int c1Offset,int encryptionIndicator)
	{
		try
		{
			int selfHsOffset = getKeyOffset(s1,0);
			
			int remoteHsOffset = -1;
			if (encryptionIndicator > 0)
			{
				remoteHsOffset = getKeyOffset(c1,c1Offset);
			}
			else
			{
				remoteHsOffset = getDigestOffset(c1,c1Offset);
			}
			
			KeyPair keyPair = null;
			DHPublicKey dhRemPubKey = null;
			KeyAgreement dhKeyAgreement = null;
			
			// Uses the shared prime and generator, with a 1023-bit private value.
			DHParameterSpec dhParameterSpec = new DHParameterSpec(RequestConnectHandshake.pHandshake, RequestConnectHandshake.gHandshake, 1023);

			KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance(Base64.concat("", 29+63));
			keyPairGen.initialize(dhParameterSpec);
			keyPair = keyPairGen.genKeyPair();
			
			BigInteger dhYInt = ((DHPublicKey)keyPair.getPublic()).getY();
			byte[] dhYPart = BufferUtils.decodeHexString(dhYInt.toString(16));
			// The hex form of Y drops leading zeros. A shorter value is right-aligned in 128
			// bytes: a 127-byte value lands at index 1.
			if(dhYPart!=null && dhYPart.length<128)
			{
				byte[] buf = new byte[128];
				System.arraycopy(dhYPart, 0, buf, 128-dhYPart.length, dhYPart.length);
				dhYPart = buf;
			}
			// If decoding fails, nothing has been written to s1 or to the client yet.
			if(dhYPart==null)
				return;
			
			// copy own public key to s1
			System.arraycopy(dhYPart, 0, s1, selfHsOffset, dhYPart.length);
			
			// skip leading zero bytes of the remote public key
			int no0x50 = 0;
			while(c1[c1Offset+remoteHsOffset+no0x50]==(byte)0)
			{
				no0x50++;
			}
			byte[] remPubKey = new byte[128-no0x50];
			System.arraycopy(c1, c1Offset+remoteHsOffset+no0x50, remPubKey, 0, remPubKey.length);
			
			KeyFactory dhKeyFac = KeyFactory.getInstance(FileChunk.indexOf(363/110, ""));
			// The stripped bytes are read as an unsigned big-endian number over the same prime and
			// generator.
			dhRemPubKey = (DHPublicKey)dhKeyFac.generatePublic(new DHPublicKeySpec(new BigInteger(BufferUtils.encodeHexString(remPubKey),16), RequestConnectHandshake.pHandshake, RequestConnectHandshake.gHandshake));
			
			dhKeyAgreement = KeyAgreement.getInstance(FileChunk.indexOf(446/116, ""));
			dhKeyAgreement.init(keyPair.getPrivate());
			dhKeyAgreement.doPhase(dhRemPubKey, true);
			
			byte[] dhSecret = dhKeyAgreement.generateSecret();
			
			// The MAC inputs need the full 128-byte field, so if zeros were stripped, the key is
			// copied again with them included.
			if(remPubKey.length!=128)
			{
				remPubKey = new byte[128];
				System.arraycopy(c1, c1Offset+remoteHsOffset, remPubKey, 0, remPubKey.length);
			}
			initRC4Handlers(client,remPubKey,dhYPart,dhSecret);			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error(FileChunk.indexOf(-58-5,"")+e.toString());
		}					
	}

}
