/*
 * Holds one stream's encryption settings: the method code, the key as hex text and as raw bytes,
 * the key URL, the key-format fields, the IV, repeater bytes and optional PlayReady key info.
 * Static predicates map each method code to the playlist, header and transport-stream behaviour it
 * needs. isValid and setEncMethodIfNotSet decide whether the settings are usable. Key bytes and IV
 * are carried through equals, hashCode and a deep-copying clone. serialize writes a
 * length-prefixed binary form whose size getSerializeSize must predict exactly, and the lazily
 * created properties map is copied by clone but ignored by equality and serialization.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfoPlayReady;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Stores information about encryption configuration and structures required by the system.
 */
public class CupertinoEncInfo implements IDvrEncryptionInfo, IEncryptionInfoPlayReady
{

	// encryption methods:
	public static final int METHOD_NONE									= 0;
	public static final int METHOD_AES_128								= 1;
	public static final int METHOD_SAMPLE_AES							= 2;		
	/**
	 * Codes from 100 up are the PlayReady variants, which isValid checks against PlayReadyKeyInfo
	 * instead of key bytes and URL.
	 */
	public static final int METHOD_ENVELOPE_PLAYREADY			    	= 100;
	public static final int METHOD_CHUNK_PLAYREADY				    	= 101;
	public static final int METHOD_SAMPLE_PLAYREADY						= 102;
	
	public static final int ENCKEYBITLENGTH								= 128;
	/**
	 * Evaluates to 16 bytes (128 / 8), the same length generateIV uses for a random IV.
	 */
	public static final int ENCKEYBYTELENGTH							= ENCKEYBITLENGTH/8;
	public static final String KEYPARAMPREFIX							= "";
	public static final String KEYPARAMPREFIX_PLAYREADY					= "";
	public static final String HASH_ALGO								= "";
	public static final String ENCRYPT_ALGO								= "";
	public static final String APPLE_KEYFORMAT_IDENTITY					= "";
	
   	public static final int PLAYREADY_SCRAMBLINGCNTRL	 				= 0x01;
	
	
	/**
	 * Starts at METHOD_NONE; setEncMethodIfNotSet may promote it to METHOD_AES_128 once key bytes
	 * and URL are both present.
	 */
	private int encMethod												= METHOD_NONE;
	private String encKeyFormat 										= null;
	private String encKeyFormatVersion									= null;
	/**
	 * Required for the three PlayReady methods because isValid fails without it; for
	 * METHOD_CHUNK_PLAYREADY, getEncKeyBytes also falls back to its content key.
	 */
	private PlayReadyKeyInfo playReadyKeyInfo							= null;
	/**
	 * When true, a fresh 16-byte IV is generated at construction or on setEncIVRandom(true),
	 * replacing any IV already set.
	 */
	private boolean encIVRandom											= false;

	/**
	 * True for every method except METHOD_NONE and METHOD_ENVELOPE_PLAYREADY, and false for any
	 * unknown code.
	 */
	public static boolean isMethodReportedInPlaylist(int encMethod)
	{
        if (encMethod == METHOD_AES_128 || encMethod == METHOD_SAMPLE_AES 
        		||
        	encMethod == METHOD_CHUNK_PLAYREADY  
        		||
        	encMethod == METHOD_SAMPLE_PLAYREADY)
        {
        	return true;
        }
        return false;
	}
	
	/**
	 * Only the two non-PlayReady methods, AES-128 and sample-AES, are announced with a key header;
	 * the PlayReady variants are handled by the checks that follow.
	 */
	public static boolean isMethodReportedWithKeyHeader(int encMethod)
	{
        if (encMethod == METHOD_AES_128 || encMethod == METHOD_SAMPLE_AES)
        	return true;
        return false;
	}

	public static boolean isMethodReportedWithPlayReadyHeader(int encMethod)
	{
		if (encMethod == METHOD_CHUNK_PLAYREADY)
			return true;
		return false;
	}


	/**
	 * This check and the next two single out METHOD_SAMPLE_PLAYREADY, so that method alone gets
	 * the extra header, zero-length PES packets and the scrambling-control setting.
	 */
	public static boolean isMethodReportedWithPlayReadyMicrosoftHeader(int encMethod)
	{
		if (encMethod == METHOD_SAMPLE_PLAYREADY)
			return true;
		return false;
	}
	
	public static boolean isMethodSendZeroLengthPES(int encMethod)
	{
		if (encMethod == METHOD_SAMPLE_PLAYREADY)
			return true;
		return false;
	}
	
	public static boolean isMethodSetScramblingCntrl(int encMethod)
	{
		if (encMethod == METHOD_SAMPLE_PLAYREADY)
			return true;
		return false;
	}

	/**
	 * Returns a fixed label for each known method; an unknown code keeps the fallback label
	 * assigned before the switch, because the default branch does nothing.
	 */
	public static String encMethodToString(int method)
	{
		String retStr = Base64.endsWith(-15 - -24, "");
		
		switch (method)
		{
			case METHOD_NONE:
				retStr = JSON.copyValueOf("", 18 - -14);
			   	break;
			case METHOD_AES_128:
				retStr = Base64.endsWith(53 * 57, "");
			   	break;		
			case METHOD_SAMPLE_AES:
				retStr = Base64.endsWith(-18 - 30, "");
			   	break;			   	
			case METHOD_ENVELOPE_PLAYREADY:
				retStr = Base64.endsWith(41 - -42, "");
				break;
			case METHOD_CHUNK_PLAYREADY:
				retStr = Base64.endsWith(797 / 223, "");
				break;			
			case METHOD_SAMPLE_PLAYREADY:
				retStr = Base64.endsWith(3 + 67, "");
				break;	
			default:
		}
		return retStr;
	}
	
	private WMSProperties properties = null;
	/**
	 * The map is created on the first call, so callers always get a non-null map; clone copies it
	 * only if it was already created.
	 */
	public WMSProperties getProperties()
	{
		if (properties == null)
			properties = new WMSProperties();
		return properties;
	}
	
	/**
	 * Hex text of the key; setEncKeyBytes keeps it in step with encKeyBytes, but setEncKey alone
	 * leaves the bytes unchanged.
	 */
	private String encKey 			= null;
	private String encUrl 			= null;
	private byte[] encKeyBytes 		= null;
	private byte[] encIVBytes		= null;
	/**
	 * encRepeaterBytes and internal take part in equals, hashCode and clone, but serialize does
	 * not write them, so they are lost in the binary form.
	 */
	private byte[] encRepeaterBytes	= null;
	private boolean internal		= false;

	/**
	 * Leaves the method at METHOD_NONE and every key field null; isValid stays false until key
	 * bytes and URL, or PlayReady key info, are set.
	 */
	public CupertinoEncInfo()
	{
		this.encKey=null;
		this.encUrl=null;
		this.encKeyBytes=null;
	}

	/**
	 * Assumes AES-128, so isValid then needs both encKeyBytes and encUrl to be non-null.
	 */
	public CupertinoEncInfo(String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
		this.encMethod = METHOD_AES_128;
	}

	public CupertinoEncInfo(int encMethod, String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encMethod = encMethod;
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
	}

	/**
	 * encIVRandom is stored before generateIV runs, so a true flag yields a 16-byte IV at once.
	 */
	public CupertinoEncInfo(int encMethod, String encKey, byte[] encKeyBytes, String encUrl, String encKeyFormat, String encKeyFormatVersion, boolean encIVRandom)
	{
		this.encMethod 					= encMethod;
		this.encKey 					= encKey;
		this.encUrl 					= encUrl;
		this.encKeyBytes 				= encKeyBytes;
		this.encKeyFormat 				= encKeyFormat;	
		this.encKeyFormatVersion 		= encKeyFormatVersion;
		this.encIVRandom				= encIVRandom;
		if (encIVRandom)
			generateIV();
	}
	
	/**
	 * Replaces encIVBytes with 16 bytes from SecureRandom, so two objects built with encIVRandom
	 * true will differ in equals and hashCode.
	 */
	private final void generateIV()
	{
		SecureRandom random = new SecureRandom();
		encIVBytes = new byte[16];
		random.nextBytes(encIVBytes);
	}
	
	/**
	 * Null-tolerant equality: two nulls match, a single null does not, and otherwise a.equals(b)
	 * decides.
	 */
	public static boolean equals(Object a, Object b)
	{
		if (a == null && b == null)
			return true;

		if (a == null || b == null)
			return false;
		
		return a.equals(b);
	}
	
	/**
	 * Compares every field except the properties map; arrays are compared by content through
	 * Arrays.equals, so separate copies of the same key still match.
	 */
	public boolean equals(Object o)
	{
		if (o == null || !(o instanceof CupertinoEncInfo))
			return false;
		
		CupertinoEncInfo src = (CupertinoEncInfo)o;
		
		return 
				encMethod == src.encMethod &&
				internal == src.internal &&
				StringUtils.equals(encKey, src.encKey) &&
				StringUtils.equals(encUrl, src.encUrl) &&
				StringUtils.equals(encKeyFormat, src.encKeyFormat) &&
				StringUtils.equals(encKeyFormatVersion, src.encKeyFormatVersion) &&
				encIVRandom == src.encIVRandom &&
				Arrays.equals(encKeyBytes, src.encKeyBytes) &&
				Arrays.equals(encRepeaterBytes, src.encRepeaterBytes) &&
				Arrays.equals(encIVBytes, src.encIVBytes) &&
				PlayReadyKeyInfo.equals(playReadyKeyInfo, src.playReadyKeyInfo);
	}
	
	/**
	 * Folds the same fields as equals with multiplier 31, counting nulls and false as 0 and
	 * hashing arrays by content. With every field at its default, each step adds 0, so the result
	 * is 0.
	 */
	public int hashCode()
	{
		final int prime = 31;
		int result = 0;
		result = prime * result + encMethod;
		result = prime * result + (internal?1:0);
		result = prime * result + ((encKey == null) ? 0 : encKey.hashCode());
		result = prime * result + ((encUrl == null) ? 0 : encUrl.hashCode());
		result = prime * result + ((encKeyFormat == null) ? 0 : encKeyFormat.hashCode());
		result = prime * result + ((encKeyFormatVersion == null) ? 0 : encKeyFormatVersion.hashCode());
		result = prime * result + (encIVRandom?1:0);
		result = prime * result + ((encKeyBytes == null) ? 0 : Arrays.hashCode(encKeyBytes));
		result = prime * result + ((encRepeaterBytes == null) ? 0 : Arrays.hashCode(encRepeaterBytes));
		result = prime * result + ((encIVBytes == null) ? 0 : Arrays.hashCode(encIVBytes));
		result = prime * result + ((playReadyKeyInfo == null) ? 0 : playReadyKeyInfo.hashCode());
		return result;
	}

	/**
	 * Makes a deep copy: strings are shared, byte arrays and the properties map are copied into
	 * new objects, and the PlayReady key info is cloned, with the copy keeping null if that clone
	 * throws. Fields are assigned directly rather than through the flag-taking constructor, so the
	 * existing IV is copied instead of a new one being generated.
	 */
	public CupertinoEncInfo clone()
	{
		CupertinoEncInfo encInfo = new CupertinoEncInfo();
		encInfo.encMethod				= this.encMethod;
		encInfo.encKeyFormat			= this.encKeyFormat;
		encInfo.encKeyFormatVersion		= this.encKeyFormatVersion;
		encInfo.encIVRandom				= this.encIVRandom;
		encInfo.encKey					= this.encKey;
		encInfo.encUrl					= this.encUrl;
		encInfo.internal				= this.internal;
		try
		{
			encInfo.playReadyKeyInfo = (this.playReadyKeyInfo != null) ? (PlayReadyKeyInfo)this.playReadyKeyInfo.clone() : null;
		}
		catch(Exception e)
		{
		}
		
		if (this.encKeyBytes != null)
		{
			encInfo.encKeyBytes = new byte[this.encKeyBytes.length];
			System.arraycopy(this.encKeyBytes, 0, encInfo.encKeyBytes, 0, encInfo.encKeyBytes.length);
		}
		if (this.encRepeaterBytes != null)
		{
			encInfo.encRepeaterBytes = new byte[this.encRepeaterBytes.length];
			System.arraycopy(this.encRepeaterBytes, 0, encInfo.encRepeaterBytes, 0, encInfo.encRepeaterBytes.length);
		}
		if (this.encIVBytes != null)
		{
			encInfo.encIVBytes = new byte[this.encIVBytes.length];
			System.arraycopy(this.encIVBytes, 0, encInfo.encIVBytes, 0, encInfo.encIVBytes.length);
		}
		if (this.properties != null)
		{
			encInfo.properties = new WMSProperties();
			encInfo.properties.putAll(this.properties);
		}
		return encInfo;
	}

	/**
	 * The three PlayReady methods are valid only with complete PlayReady key info; every other
	 * code, METHOD_NONE included, needs both key bytes and URL.
	 */
	public boolean isValid()
	{
		if (encMethod ==  METHOD_ENVELOPE_PLAYREADY || encMethod ==  METHOD_CHUNK_PLAYREADY || encMethod ==  METHOD_SAMPLE_PLAYREADY)
		{
			if (playReadyKeyInfo != null)
				return playReadyKeyInfo.isComplete();
			else
				return false;
		}
		else
			return encKeyBytes != null && encUrl != null;
	}

	/**
	 * Only a METHOD_NONE value is changed; any method that was chosen explicitly, including a
	 * PlayReady one, is kept.
	 */
	public void setEncMethodIfNotSet()
	{
		// If no method was set but key bytes and URL are present, default to AES-128
		if (encMethod == METHOD_NONE)
		{
			if (encKeyBytes != null && encUrl != null)
				encMethod = METHOD_AES_128;
		}
		
	}
	
	public String getEncKey()
	{
		return encKey;
	}

	public void setEncKey(String encKey)
	{
		this.encKey = encKey;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	/**
	 * Returns the stored bytes if present. Only when they are null and the method is
	 * METHOD_CHUNK_PLAYREADY does it return the PlayReady content key; otherwise it returns null.
	 */
	public byte[] getEncKeyBytes()
	{
		byte[] encKeyBytesTranslated = encKeyBytes;
		if (encKeyBytes == null)
		{
			if (encMethod == METHOD_CHUNK_PLAYREADY) {
				if (playReadyKeyInfo != null)
					encKeyBytesTranslated = playReadyKeyInfo.getContentKey();
			}
		}
		return encKeyBytesTranslated;
	}

	/**
	 * Also rewrites encKey as the hex form of the bytes, or as null, so text and bytes stay in
	 * step; the array reference itself is stored.
	 */
	public void setEncKeyBytes(byte[] encKeyBytes)
	{
		this.encKeyBytes = encKeyBytes;	
		if (encKeyBytes != null)
			this.encKey = BufferUtils.encodeHexString(encKeyBytes);
		else
			this.encKey = null;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public boolean isInternal()
	{
		return internal;
	}

	public void setInternal(boolean internal)
	{
		this.internal = internal;
	}
	
	public int getEncMethod()
	{
		return encMethod;
	}
	
	public void setEncMethod(int encMethod)
	{
		this.encMethod = encMethod;
	}
	
	public String getEncKeyFormat()
	{
		return encKeyFormat;
	}
	
	public void setEncKeyFormat(String encKeyFormat)
	{
		this.encKeyFormat = encKeyFormat;
	}

	public String getEncKeyFormatVersion()
	{
		return encKeyFormatVersion;
	}
	
	public void setEncKeyFormatVersion(String encKeyFormatVersion)
	{
		this.encKeyFormatVersion = encKeyFormatVersion;
	}
	
	public byte[] getEncIVBytes()
	{
		return encIVBytes;
	}
	
	/**
	 * Sets the IV directly without touching encIVRandom, so a later setEncIVRandom(true)
	 * overwrites this IV.
	 */
	public void setEncIVBytes(byte[] encIVBytes)
	{
		this.encIVBytes = encIVBytes;
	}
	
	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}

	public void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
	{
		this.playReadyKeyInfo = playReadyKeyInfo;
	}

	/**
	 * Fixed type code 1, the same value serialize writes as its second byte.
	 */
	public int getEncryptionType()
	{
		return 1;
	}

	/**
	 * Each variable field has a 2-byte length prefix, so with everything null the size is 20
	 * bytes. With a 16-byte key, its 32-character hex text and nothing else set, the size is 20 +
	 * 32 + 16 = 68.
	 */
	public int getSerializeSize()
	{
		return
			2 +							// type and version
			2 + 						// IV: not random = 0, random = 1
			2 +StringUtils.length(encKey) +
			2 +StringUtils.length(encUrl) +
			2 +ArrayUtils.length(encKeyBytes) +
			2 +							// Encryption Method
			2 +StringUtils.length(encKeyFormat) +
			2 +StringUtils.length(encKeyFormatVersion) +
			2 +ArrayUtils.length(encIVBytes) +
			2 +						// PlayReady Key Info length
			(playReadyKeyInfo == null? 0 : playReadyKeyInfo.getSerializeSize());
	}

	/**
	 * Sizes the buffer with getSerializeSize, so the PlayReady key info must serialize to exactly
	 * the length its own getSerializeSize reports.
	 */
	public byte[] serialize()
	{
		byte[] retBytes = new byte[getSerializeSize()];
		serialize(retBytes, 0);
		return retBytes;
	}

	/**
	 * Writes the fields in the order getSerializeSize counts them and returns the position just
	 * past the last byte written, so callers can append more data. The buffer must hold
	 * getSerializeSize bytes from startPos onward.
	 */
	public int serialize(byte[] b, int startPos)
	{
		int pos = startPos;
		// version
		b[pos++] = 2;
		// type
		b[pos++] = 1;
		// use IV
		BufferUtils.intToByteArray(encIVRandom?1:0, b, pos, 2);
		// The flag and every length are written as 2-byte values, so each must fit in two bytes.
		pos+=2;
		// encription key in hex
		int encKeyLen = StringUtils.length(encKey);
		// A null string or array still gets a zero length prefix, which keeps the field sequence
		// fixed for a reader.
		BufferUtils.intToByteArray(encKeyLen, b, pos, 2);pos+=2;
		if (encKey != null)
		{
			System.arraycopy(encKey.getBytes(), 0, b, pos, encKeyLen);
			pos+=encKeyLen;
		}
		// encryption url
		int encUrlLen = StringUtils.length(encUrl);
		BufferUtils.intToByteArray(encUrlLen, b, pos, 2);pos+=2;
		if (encUrl != null)
		{
			System.arraycopy(encUrl.getBytes(), 0, b, pos, encUrlLen);
			pos+=encUrlLen;
		}
		// encription key bytes
		int encKeyBytesLen = ArrayUtils.length(encKeyBytes);
		BufferUtils.intToByteArray(encKeyBytesLen, b, pos, 2);pos+=2;
		if (encKeyBytes != null)
		{
			System.arraycopy(encKeyBytes, 0, b, pos, encKeyBytesLen);
			pos+=encKeyBytesLen;
		}

		// Encryption Method
		BufferUtils.intToByteArray(encMethod, b, pos, 2);pos+=2;

		// encryption key format
		int encKeyFormatLen = StringUtils.length(encKeyFormat);
		BufferUtils.intToByteArray(encKeyFormatLen, b, pos, 2);pos+=2;
		if (encKeyFormat != null)
		{
			System.arraycopy(encKeyFormat.getBytes(), 0, b, pos, encKeyFormatLen);
			pos+=encKeyFormatLen;
		}

		// encryption key format version
		int encKeyFormatVersionLen = StringUtils.length(encKeyFormatVersion);
		BufferUtils.intToByteArray(encKeyFormatVersionLen, b, pos, 2);pos+=2;
		if (encKeyFormatVersion != null)
		{
			System.arraycopy(encKeyFormatVersion.getBytes(), 0, b, pos, encKeyFormatVersionLen);
			pos+=encKeyFormatVersionLen;
		}
		
		// encryption IV Bytes
		int encIVBytesLen = ArrayUtils.length(this.encIVBytes);
		BufferUtils.intToByteArray(encIVBytesLen, b, pos, 2);pos+=2;
		if (encIVBytes != null)
		{
			System.arraycopy(encIVBytes, 0, b, pos, encIVBytesLen);
			pos+=encIVBytesLen;
		}
		
		// Play Ready Key Info
		int                         playReadyKeyInfoLen = 0;
		byte[]                      playReadyKeyInfoBuf = null;
		if (playReadyKeyInfo != null)
		{
			// The key info is serialized once, so the length written matches the bytes copied
			// after it.
			playReadyKeyInfoBuf = playReadyKeyInfo.serialize();
			playReadyKeyInfoLen = playReadyKeyInfoBuf.length;
		}
		BufferUtils.intToByteArray(playReadyKeyInfoLen, b, pos, 2);pos+=2;
		if (playReadyKeyInfoBuf != null)
		{
			System.arraycopy(playReadyKeyInfoBuf, 0, b, pos, playReadyKeyInfoLen);
			pos+=playReadyKeyInfoLen;
		}
		
		return pos;
	}

	public boolean isEncIVRandom()
	{
		return encIVRandom;
	}

	/**
	 * Setting false keeps the current IV bytes, while setting true always replaces them with a new
	 * random IV.
	 */
	public void setEncIVRandom(boolean encIVRandom)
	{
		this.encIVRandom = encIVRandom;
		if (encIVRandom)
			generateIV();
	}

	/**
	 * Returns null when there is no key info or no protection header; otherwise it returns the
	 * header bytes as Base64 text.
	 */
	public String getEncPlayReadyHeader()
	{
		if (playReadyKeyInfo == null)
			return null;
		byte[] header = playReadyKeyInfo.getProtectionHeaderBytes();
		if (header == null)
			return null;
		String headerB64 = Base64.encodeBytes(header, 8);
		return headerB64;		
	}
	
    /**
     * Null fields are shown as fixed placeholder text and byte arrays as hex, so unset fields do
     * not appear as null in the output.
     */
    public String toString()
    {
		return String.format(
		Base64.endsWith(53 * 41, ""),
			encMethod,
			encMethodToString(encMethod),
			(encKey == null)?JSON.copyValueOf("", 110 - 108):encKey,
			(encKeyBytes == null)?JSON.copyValueOf("", 278 / 59):BufferUtils.encodeHexString(encKeyBytes),
			(encUrl == null)?Base64.endsWith(55 - 41, ""):encUrl,
			(encRepeaterBytes == null)?Base64.endsWith(43 * 61, ""):BufferUtils.encodeHexString(encRepeaterBytes),
			(encKeyFormat == null)?JSON.copyValueOf("", -12 - 62):encKeyFormat,
			(encKeyFormatVersion == null)?JSON.copyValueOf("", 1456 / 215):encKeyFormatVersion,
			encIVRandom,
			(encIVBytes == null)?Base64.endsWith(43 * 27, ""):BufferUtils.encodeHexString(encIVBytes),
			(playReadyKeyInfo == null)?Base64.endsWith(22 + 53, ""):playReadyKeyInfo
		);
    }
	
}
