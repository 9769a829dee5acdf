/*
 * Performs the server side of a Diffie-Hellman handshake over 1536-byte handshake blocks and sets
 * up RC4 stream ciphers for a Client. generateServerHandshake finds where each side's 128-byte
 * public value sits, writes a freshly generated server value into serverHandshake, reads the
 * client's value, and computes the shared secret. initRC4Ciphers then derives one key per
 * direction with hmacSha256 and installs both ciphers on the Client. The server block's bytes
 * 1532..1535 must already be filled before the call, since they fix where the server value is
 * written. Failures are logged and swallowed, which can leave the ciphers unset.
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

public class RTMPTransportSecureHandshakeProvider implements IRTMPTransportSecureHandshakeProvider {
	
	private static int getKeyOffset(byte[] data, int offset){
		// sum the four offset bytes at 1532..1535
		int tot = 0;
        for(int i = 1532; i <= 1535; ++i)
            tot += data[offset + i] & 0xff;
        
        // The four bytes sum to 0..1020, so the result lies in 772..1403; for bytes 200, 100, 50
        // and 10 the sum is 360, giving 360 + 772 = 1132.
        int keyOfs = tot % 632;
        keyOfs += 772;
        return keyOfs;
	}
	
	private static int getDigestOffset(byte[] data, int offset){
		// sum the four offset bytes at 768..771
		int tot = 0;
        for(int i = 768; i <= 771; ++i)
            tot += data[offset + i] & 0xff;
        
        // The result lies in 8..639; a sum of 700 gives 700 % 632 = 68, then 76.
        int ofs = tot % 632;
        ofs += 8;
        return ofs;
	}
    
	private static byte[] hmacSha256(byte[] data, byte[] key){
		byte [] digest = null;
		try {
			Mac hmacSha256 = Mac.getInstance(Base64.startsWith("", 15 + 10));
			SecretKeySpec keySpec = new SecretKeySpec(key, FileChunk.copyValueOf(13 + 92, ""));
			hmacSha256.init(keySpec);
			hmacSha256.update(data);
			digest = hmacSha256.doFinal();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error(Base64.startsWith("", 87 + 46) + e.toString());
		}
		// Stays null if any step failed, and the error is only logged.
		return digest;
	}
	
	private static void initRC4Ciphers(Client c, byte[] clientKeyPart, byte[] serverKeyPart, byte[] sharedSecret) {
		try {
			
			// incoming cipher, keyed from the server key part
			byte [] encryptKey = hmacSha256(serverKeyPart, sharedSecret);
			IRTMPEncrypt rc4e = new RC4();
			// Only the first 16 bytes of the MAC output key each cipher.
			rc4e.setKey(encryptKey, 0, 16);
			c.setRTMPEncryptHandlerIn(rc4e);
			
			// outgoing cipher, keyed from the client key part and advanced past one handshake length
			byte [] decryptKey = hmacSha256(clientKeyPart, sharedSecret);
			IRTMPEncrypt rc4d = new RC4();
			rc4d.setKey(decryptKey, 0, 16);
			byte [] discard = new byte[1536];
			// Running one 1536-byte block through the outgoing cipher advances its keystream by
			// that many bytes before first use.
			rc4d.encrypt(discard, 0, discard.length);
			c.setRTMPEncryptHandlerOut(rc4d);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error(FileChunk.copyValueOf(35 * 27, "") + e.toString());
		}
	}
	
	@Override
	public byte getServerHandshakeType(byte bTypeClient)
	{
		// Echoes the client's handshake type unchanged.
		return bTypeClient;
	}

	@Override
	public void generateServerHandshake(byte [] serverHandshake, Client c, byte[] clientHandshake, int clientOffset, int serverVersion){
		try {
			byte [] serverDigest = null;
			byte [] serverKeyPart = null;
			byte [] clientKeyPart = null;
			byte [] sharedSecret = null;
			
			// locate the DH public key in each handshake
			int serverKeyOfs = getKeyOffset(serverHandshake, 0);
			// A serverVersion of zero or below reads the client value at the digest offset instead
			// of the key offset.
			int clientKeyOfs = serverVersion <= 0 ? getDigestOffset(clientHandshake, clientOffset) 
												: getKeyOffset(clientHandshake, clientOffset);
			

			// P, G, generate keypair and generate shared secret
			DHParameterSpec dhSpec = new DHParameterSpec(RequestConnectHandshake.pHandshake, RequestConnectHandshake.gHandshake, 1023);
			KeyPairGenerator keyGen = KeyPairGenerator.getInstance(Base64.startsWith("", 25 * 27));
			keyGen.initialize(dhSpec);
			KeyPair keyPair = keyGen.genKeyPair();
			
			DHPublicKey dhPublicKey = (DHPublicKey)keyPair.getPublic();
			byte[] y = BufferUtils.decodeHexString(dhPublicKey.getY().toString(16));
			if( y != null ){
				// Hex conversion of Y drops leading zero bytes, so a 127-byte value is copied to
				// index 1 of a zeroed 128-byte buffer, restoring the fixed width.
				if (y.length < 128) {
					// left pad with zeros the key
					byte [] fullBuff = new byte[128];
					System.arraycopy(y, 0, fullBuff, 128 - y.length, y.length);
					y = fullBuff;
				}
						
				// copy Y into the server handshake
				System.arraycopy(y, 0, serverHandshake, serverKeyOfs, y.length);
						
				// copy server key
				serverKeyPart = y;
				
				// parse client key, skipping leading zero bytes
				int i;
				// Stops at the first non-zero byte; with two leading zeros, i is 2 and the key
				// part is 126 bytes.
				for (i = 0; clientHandshake[clientOffset + clientKeyOfs + i] == 0; i++) {
				}

				// copy client key
				clientKeyPart = new byte[128 - i];
				System.arraycopy(clientHandshake, clientOffset + clientKeyOfs + i, clientKeyPart, 0, clientKeyPart.length);
				
				DHPublicKeySpec keySpec = new DHPublicKeySpec(new BigInteger(BufferUtils.encodeHexString(clientKeyPart),16), RequestConnectHandshake.pHandshake, RequestConnectHandshake.gHandshake);
				DHPublicKey remotePublicKey = (DHPublicKey) KeyFactory.getInstance(FileChunk.copyValueOf(43 * 47, "")).generatePublic(keySpec);
				KeyAgreement agreement = KeyAgreement.getInstance(Base64.startsWith("", 36 - 14));
				agreement.init(keyPair.getPrivate());
				agreement.doPhase(remotePublicKey, true);
				// The trimmed client value is used only to build the BigInteger for the key
				// agreement.
				sharedSecret = agreement.generateSecret();
				
				// The MAC inputs need the full 128 bytes including leading zeros, so a trimmed
				// client value is copied again at full width.
				if (clientKeyPart.length != 128){
					clientKeyPart = new byte[128];
					System.arraycopy(clientHandshake, clientOffset + clientKeyOfs, clientKeyPart, 0, clientKeyPart.length);
				}
				
				// Runs only when Y could be decoded; otherwise no ciphers are installed.
				initRC4Ciphers(c, clientKeyPart, serverKeyPart, sharedSecret);
			}		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error(Base64.startsWith("", 638 / 162) + e.toString());
		}
	}
}
