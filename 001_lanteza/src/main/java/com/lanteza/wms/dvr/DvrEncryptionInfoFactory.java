/*
 * Reads a serialized encryption record back into an IDvrEncryptionInfo. Each record starts with a
 * version byte and a type byte, plus a two-byte key flags field from version 2 on, and the type
 * picks the layout that follows. Variable fields are a signed short length followed by that many
 * bytes; a length of zero or less means the field is absent and no bytes are read for it. A type 1
 * record may embed a complete type 2 record, which is read by a recursive call.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;

public class DvrEncryptionInfoFactory
{
	private static final Class<DvrEncryptionInfoFactory> loggerClass = DvrEncryptionInfoFactory.class;

	/**
	 * ByteBuffer.wrap starts at index 0 and reads big-endian, the ByteBuffer default.
	 */
	public static IDvrEncryptionInfo deserialize(byte[] data)
	{
		return deserialize(ByteBuffer.wrap(data));
	}
	
	/**
	 * Reads from the buffer's current position and advances it past the record. It returns null
	 * for an unknown type or when reading fails, for example when the data ends early and the
	 * buffer throws.
	 */
	public static IDvrEncryptionInfo deserialize(ByteBuffer data)
	{
		try
		{
			String keySource = null;
			String keyTags = null;
			
			byte[] initVectorBytes = null;
			byte[] keyBytes = null;
		
			byte version = data.get();	// get version
			byte type = data.get(); // get type
			
			short keyFlags = 0;
			// Version 0 and 1 records have no flags field, so their type fields follow the type
			// byte directly. Only bit 0 of the flags is used later, as the PlayReady-enabled
			// setting of type 1 records.
			if (version >= 2)
				keyFlags = data.getShort();  // get key flags
						
			switch(type)
			{
				case 1: // Cupertino encryption info
				{
					short keyLen,keyFormatLen,keyFormatVersionsLen,keyURILen;
					
					//extract values from byte array of key uri
					keyURILen = data.getShort();
					if (keyURILen>0)
					{
						byte[] keyUri2 = new byte[keyURILen];
						data.get(keyUri2, 0, keyURILen);
						// new String(byte[]) decodes with the platform default charset, as do the
						// other string fields below.
						keySource = new String(keyUri2);
					}
					
					//extract values from byte array of key format
					keyFormatLen = data.getShort();
					if (keyFormatLen>0)
					{
						byte[] keyUri3 = new byte[keyFormatLen];
						data.get(keyUri3, 0, keyFormatLen);
						keyTags = new String(keyUri3);
					}
					
					//extract values from byte array of key
					keyLen = data.getShort();
					
					if (keyLen>0)
					{
						keyBytes = new byte[keyLen];
						data.get(keyBytes, 0, keyLen);
					}
					
					//earlier Packet Version downward compatibility
					if (version < 2)
					{
						// A pre-version-2 record ends after the key bytes, so the result holds
						// only the URI, format and key.
						CupertinoEncInfo cupertinoEncInfo = new CupertinoEncInfo(keySource,keyBytes,keyTags);
						return cupertinoEncInfo;
					}
					
					//key flags
					boolean isPlayReadyEnabled = (keyFlags & 0x01) == 0x01 ? true : false;
					
					//keyVersions
					short keyVersions = data.getShort();
					
					String keyFormat = null;
					//extract values for key format
					short keyfmtLen = data.getShort();
					if (keyfmtLen > 0)
					{
						byte[] keyFormatBytes = new byte[keyfmtLen];
						data.get(keyFormatBytes, 0, keyfmtLen);
						keyFormat = new String(keyFormatBytes);
					}
					
					String keyFormatVersions = null;
					//extract values for key format versions
					keyFormatVersionsLen = data.getShort();
					if (keyFormatVersionsLen > 0)
					{
						byte[] keyFormatVersionsBytes = new byte[keyFormatVersionsLen];
						data.get(keyFormatVersionsBytes, 0, keyFormatVersionsLen);
						keyFormatVersions = new String(keyFormatVersionsBytes);
					}
					
					//extract values for iv from byte array
					short initVectorLen = data.getShort();
					if (initVectorLen > 0)
					{
					byte[] iVec = new byte[initVectorLen];
					data.get(iVec, 0, initVectorLen);
					initVectorBytes = iVec;
					}
					
					//get playreday encryption
					PlayReadyKeyInfo playReadyEncryptionKey = null;
					// The embedded record carries its own version and type header. It is kept only
					// if it deserializes to a PlayReadyKeyInfo; any other result is ignored
					// without error.
					short playReadyEncKeyInfoLen = data.getShort();
					
					if (playReadyEncKeyInfoLen > 0)
					{
						byte[] playReadyEncKeyInfoBytes = new byte[playReadyEncKeyInfoLen];
						data.get(playReadyEncKeyInfoBytes, 0, playReadyEncKeyInfoLen);
						
						IDvrEncryptionInfo playReadyKeyInfo = deserialize(playReadyEncKeyInfoBytes);
						if (playReadyKeyInfo != null && playReadyKeyInfo instanceof PlayReadyKeyInfo) 
							playReadyEncryptionKey = (PlayReadyKeyInfo)playReadyKeyInfo;
					}
					
				
					CupertinoEncInfo cupertinoInfo = new CupertinoEncInfo(keyVersions,keySource, keyBytes,keyTags,keyFormat,keyFormatVersions,isPlayReadyEnabled);
					if (playReadyEncryptionKey != null)
						cupertinoInfo.setPlayReadyKeyInfo(playReadyEncryptionKey);
					
					if (initVectorBytes != null)
					{
						cupertinoInfo.setEncIVBytes(initVectorBytes);
					}
					return cupertinoInfo;
				}
				case 2: // PlayReady key info
					// Fixed layout: algorithm id and IV length as four-byte ints, then key id,
					// seed, content key, checksum and license URL, each length-prefixed.
					PlayReadyKeyInfo prk = new PlayReadyKeyInfo();
							
					//extract values from byte array
					int algorithmId = data.getInt();
					int ivlen = data.getInt();
					short keyIdLen = data.getShort();
					byte[] keyId = null;
					if (keyIdLen > 0)
					{
						keyId = new byte[keyIdLen];
						data.get(keyId, 0, keyIdLen);
					}
					
					short seedLen = data.getShort();
					byte[] seed = null;
					if (seedLen > 0)
					{
						seed = new byte[seedLen];
						data.get(seed, 0, seedLen);
					}
			
					short keyLen = data.getShort();
					byte[] key = null;
					if (keyLen > 0)
					{
						key = new byte[keyLen];
						data.get(key, 0, keyLen);
					}
			
					short checksumLen = data.getShort();
					byte[] checkSub = null;
					if (checksumLen > 0)
					{
						checkSub = new byte[checksumLen];
						data.get(checkSub, 0, checksumLen);
					}

					short licenseURLLen = data.getShort();
					String licenseURL= null;
					if (licenseURLLen > 0)
					{
						byte[] licenseURLBytes = new byte[licenseURLLen];
						data.get(licenseURLBytes, 0, licenseURLLen);
						licenseURL = new String(licenseURLBytes);
					}

					//set extracted values to  PlayReadyKeyInfo instance and return
					prk.setAlgorithmId(algorithmId);
					prk.setIvLen(ivlen);
					prk.setKeyId(keyId);
					prk.setSeed(seed);
					prk.setContentKey(key);
					prk.setChecksum(checkSub);
					prk.setLicenseURL(licenseURL);
	
					return prk;
					
				default:
					return null;
			}
			
		}
		catch (Exception e)
		{
			// Any exception is logged rather than propagated, and execution falls through to
			// return null.
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.copyValueOf("", 48 - 7), e);
		}
		return null;
	}
}
