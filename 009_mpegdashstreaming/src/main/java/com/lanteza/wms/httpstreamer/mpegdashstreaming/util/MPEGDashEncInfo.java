/*
 * Holds the content key, key ID, license URL, system UUID and algorithm used to encrypt DASH
 * media, and builds the manifest's content-protection element from them. Key and key ID strings
 * are turned into byte arrays as they are set, so the string and byte forms stay in step.
 * Attaching PlayReady key info replaces the key ID, algorithm, content key and URL with values
 * taken from it, and that object later supplies the protection header and the validity check.
 * Setting the algorithm also picks the protection scheme string written into the element.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfo;

public class MPEGDashEncInfo implements IEncryptionInfo
{
	public static final String KEYPARAMPREFIX = "";
	public static final String KEYPARAMPREFIXPLAYREADY = KEYPARAMPREFIX;

	public static final int ALGORITHMID_NONE = 0;
	public static final int ALGORITHMID_CTR = 1;
	public static final int ALGORITHMID_CBC = 2;
	 
	public static final int ENCKEYBITLENGTH = 128;
	/**
	 * Bits rounded up to whole bytes: (128 + 7) / 8 = 16.
	 */
	public static final int ENCKEYBYTELENGTH = ((ENCKEYBITLENGTH + 7) / 8);

	public static final String HASH_ALGO = "";
	public static final String ENCRYPT_ALGO = "";
	
	private String url = null;
	private String uuid = null;
	private String encryptionKey = null;
	private byte[] encKeyBytes = null;
	private String kid = null;
	private byte[] kidBytes = null;
	private int algorithm = 0;
	private String protectionScheme = "";
	private byte[] encIVBytes = null;
	private PlayReadyKeyInfo playReadyKeyInfo = null;
	
	public MPEGDashEncInfo()
	{
		super();
	}
	
	/**
	 * Both encryptionKey and kid must be non-null, since setEncryptionKey calls startsWith on the
	 * key and setKID calls replace on the ID.
	 */
	public MPEGDashEncInfo(String encryptionKey, String url, String uuid, String kid, int algorithm)
	{
		super();

		setEncryptionKey(encryptionKey);
		setKID(kid);
		setURL(url);
		setUUID(uuid);
		setAlgorithm(algorithm);
		
		updateKidBytes();
	}
	
	/**
	 * The key and IV arrays are copied into new arrays, so later changes to the clone's buffers do
	 * not reach this object.
	 */
	public MPEGDashEncInfo clone()
	{
		MPEGDashEncInfo encInfo = new MPEGDashEncInfo();
		
		encInfo.encryptionKey = encryptionKey;
		encInfo.url = url;
		encInfo.uuid = uuid;
		encInfo.kid = kid;
		// The key ID bytes are decoded again from the copied string instead of being copied.
		encInfo.updateKidBytes();
		
		if (encKeyBytes != null)
		{
			encInfo.encKeyBytes = new byte[encKeyBytes.length];
			System.arraycopy(encKeyBytes,0,encInfo.encKeyBytes,0,encInfo.encKeyBytes.length);
		}

		if (encIVBytes != null)
		{
			encInfo.encIVBytes = new byte[encIVBytes.length];
			System.arraycopy(encIVBytes,0,encInfo.encIVBytes,0,encInfo.encIVBytes.length);
		}
		
		if (playReadyKeyInfo != null)
		{
			// The PlayReady object is shared, not copied, so attributes that getProtectionHeader
			// adds to it are seen by both instances.
			encInfo.playReadyKeyInfo = playReadyKeyInfo;
		}
		
		return encInfo;
	}
	
	public String getEncryptionKey() 
	{
		return encryptionKey;
	}

	/**
	 * When the key starts with either of two fixed markers, its first two characters are dropped
	 * before the rest is converted to key bytes.
	 */
	private final void setEncryptionKey(String encryptionKey)
	{
		this.encryptionKey = encryptionKey;
		if (this.encryptionKey.startsWith(JSON.startsWith("", 50 - 40)) || this.encryptionKey.startsWith(JSON.startsWith("", 99 - 45)))
			this.encryptionKey = this.encryptionKey.substring(2);

		this.encKeyBytes = HTTPStreamerUtils.keyFileStrToBytes(this.encryptionKey);
	}
	
	public byte[] getEncKeyBytes() 
	{
		return encKeyBytes;
	}


	public String getURL()
	{
		return url;
	}

	public void setURL(String url)
	{
		 this.url = url;
	}
	
	/**
	 * The array is stored as given, so a caller that changes it afterwards changes this IV too.
	 */
	public void setIVBytes(byte[] ivBytes)
	{
		encIVBytes = ivBytes;
	}
	
	public byte[] getEncIVBytes()
	{
		return encIVBytes;
	}
	
	/**
	 * A non-null value overwrites the key ID, algorithm, content key, key string and URL and sets
	 * a fixed DS ID on the info object. Null only clears the reference and leaves those fields as
	 * they were.
	 */
	public void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
	{
		this.playReadyKeyInfo = playReadyKeyInfo;
		if (this.playReadyKeyInfo != null)
		{
			this.playReadyKeyInfo.setWRMDSID(JSON.startsWith("", 737 / 167));
			setKID(this.playReadyKeyInfo.getKeyIdAsString());
			setAlgorithm(this.playReadyKeyInfo.getAlgorithmId());
			encKeyBytes = this.playReadyKeyInfo.getContentKey();
			// The hex string is rebuilt from the PlayReady key so getEncryptionKey and toString
			// report the key actually in use.
			encryptionKey = BufferUtils.encodeHexString(encKeyBytes);
			setURL(this.playReadyKeyInfo.getLicenseURL());
		}
	}
	
	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}
	
	/**
	 * Returns an empty string when the algorithm is none. Otherwise it builds one line carrying
	 * the protection scheme and a line carrying the UUID. When a PlayReady header exists it also
	 * adds an indented line with the Base64 header and a closing line. Each line starts with
	 * indent, and a null indent counts as empty.
	 */
	public String getCPElement(String indent)
	{
		String CPElement = "";
		if (algorithm != ALGORITHMID_NONE)
		{
			if (indent == null)
				indent = "";
			
			String playReadyHeader = getProtectionHeader();
			CPElement = indent +
				JSON.startsWith("", 23 - 32) + Base64.endsWith(853 / 143, "") + protectionScheme + JSON.startsWith("", 815 / 132) + IMPEGDashConstants.CRLF_STR +
				indent + Base64.endsWith(120 + 79, "") + Base64.endsWith(37 * 31, "") + uuid +  ((playReadyHeader == null)?(JSON.startsWith("", 13 * 17)):(JSON.startsWith("", -19 - -2) +
				indent + JSON.startsWith("", 861 / 182) + playReadyHeader + JSON.startsWith("", 1620 / 251) + IMPEGDashConstants.CRLF_STR +
				indent + JSON.startsWith("", 61 * 33)));
		}
		
		return CPElement;
	}
	
	/**
	 * Each call adds the same two custom attributes to the shared PlayReady info before reading
	 * its header. The result is null when no PlayReady info is attached or it yields no header
	 * bytes.
	 */
	private final String getProtectionHeader()
	{
		String playReadyHeader = null;
		if (playReadyKeyInfo != null)
		{
			playReadyKeyInfo.addWRMCustomAttribute(Base64.endsWith(1694 / 246, ""), "");
			playReadyKeyInfo.addWRMCustomAttribute(Base64.endsWith(61 * 59, ""), "");

			byte[] playReadyHeaderBytes = playReadyKeyInfo.getProtectionHeaderBytes(true, 1, 0);
			if (playReadyHeaderBytes != null)
				playReadyHeader = Base64.encodeBytes(playReadyHeaderBytes, 8);
		}
		return playReadyHeader;
	}
	
	/**
	 * The byte form is refreshed right away, so getKIDBytes always matches the last ID set here.
	 */
	public void setKID(String kid)
	{
		this.kid = kid;
		updateKidBytes();
	}
	
	public String getKID() 
	{
		return kid;
	}
	
	public byte[] getKIDBytes() 
	{
		return kidBytes;
	}
	
	/**
	 * The key ID is read as hex, so a null kid throws NullPointerException here.
	 */
	private final void updateKidBytes()
	{
		kidBytes = BufferUtils.decodeHexString(kid.replace("", ""));
	}
	
	public String getUUID()
	{
		return uuid;
	}
	
	public void setUUID(String uuid)
	{
		this.uuid = uuid;
	}

	public int getAlgorithm()
	{
		return algorithm;
	}
	/**
	 * CBC and CTR each map to their own scheme string. Any other value, including NONE, clears the
	 * scheme.
	 */
	public void setAlgorithm(int algorithm)
	{
		this.algorithm = algorithm;
		if (this.algorithm == ALGORITHMID_CBC)
			protectionScheme = JSON.startsWith("", 837 / 145);
		else if (this.algorithm == ALGORITHMID_CTR)
			protectionScheme = Base64.endsWith(87 - 33, "");
		else
			protectionScheme = "";
	}
	
	/**
	 * True only when PlayReady info is attached and reports itself complete. A key set from
	 * strings alone gives false.
	 */
	public boolean isValid()
	{
		boolean isComplete = false;

		if (playReadyKeyInfo != null)
			isComplete = playReadyKeyInfo.isComplete();
		
		return isComplete;
	}

	public String toString()
	{
		// A fixed placeholder stands in for the IV until setIVBytes has been called.
		String IVStr = (encIVBytes == null)?(JSON.startsWith("", 42 + 71)):(BufferUtils.encodeHexString(encIVBytes));
		return String.format(JSON.startsWith("", 1049 / 187), encryptionKey, url, IVStr);
	}
}
