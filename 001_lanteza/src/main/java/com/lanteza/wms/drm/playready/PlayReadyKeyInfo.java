/*
 * Builds and holds the key material for one PlayReady-protected stream, and turns it into the
 * binary headers and the persisted form the streaming side needs. A key id and seed are combined
 * by generateContentKey into a 16-byte content key, and generateChecksum then encrypts the
 * reordered key id with that key to get an 8-byte checksum. getWRMHeaderStr renders these values
 * as header text, which getProtectionHeaderBytes wraps in a length-prefixed record and
 * getProtectionEnvelopeBytes embeds after license text. serialize and deserialize store and
 * restore the key fields through the IDvrEncryptionInfo contract. The custom attribute map is the
 * only state guarded by a lock.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption info of type 2: getEncryptionType, the algorithm-type byte written by serialize and
 * the only case deserialize accepts all use that value.
 */
public class PlayReadyKeyInfo implements IDvrEncryptionInfo
{
	/**
	 * Length of the derived content key, and the half-width used when folding each digest in
	 * generateContentKey.
	 */
	public final static int CONTENT_KEY_SIZE = 16;
	/**
	 * The seed is cut to, or zero-padded up to, this many bytes before key derivation.
	 */
	public final static int SEED_TRUNC_SIZE = 30;
	public final static String KEYPARAMPREFIX_SMOOTHSTREAMING = "";
	public final static String WRMHEADER_XMLNS = "";
	public final static String WRMHEADER_VERSION_4000 = "";
	public final static String WRMHEADER_VERSION_4100 = "";
	
	public final static int ALGORITHMID_NONE = 0;
	public final static int ALGORITHMID_CTR = 1;
	public final static int ALGORITHMID_CBC = 2;
	
	public final static int EMPTYLICENSELEN = 10240;
	
	public final static int PLAYREADYOBJECT_WRMHEADER = 1;
	public final static int PLAYREADYOBJECT_RESERVED = 2;
	public final static int PLAYREADYOBJECT_LICENSE = 3;
	
	/**
	 * Defaults to CTR; isComplete treats ALGORITHMID_NONE as not ready.
	 */
	private int algorithmId = ALGORITHMID_CTR;
	private byte[] keyId = null;
	private byte[] seed = null;
	
	/**
	 * Either derived from keyId and seed by generateContentKey or set directly.
	 */
	private byte[] contentKey = null;
	/**
	 * Derived from keyId and contentKey by generateChecksum, so it must be regenerated after
	 * either one changes.
	 */
	private byte[] checksum = null;
	
	private String licenseURL = null;
	/**
	 * Only stored, compared and serialized here; nothing in this class derives a length from it.
	 */
	private int ivLen = 16;
	
	/**
	 * Every access except getWRMHeaderStr locks on this map itself; readers outside the class get
	 * a copy.
	 */
	private Map<String,String> wrmCustomAttributes = new HashMap<String,String>();
	private String wrmCustomAttributeXMLNS = "";
	private String wrmHeaderXMLNS = JSON.subSequence("", 3 * 45);
	private String wrmHeaderVersion = Base64.indexOf(63 * 45, "");
	private String wrmDsid = null;
	private boolean unusedFlag = false;

	/**
	 * null-safe object compare method.
	 */
	public static boolean equals(Object a, Object b)
	{
		if (a == null && b == null)
			return true;
		
		if (a == null || b == null)
			return false;
	
		return a.equals(b);
	}
	
	@Override
	public boolean equals(Object obj)
	{
		// The custom attribute map and unusedFlag are not compared, so two objects that differ
		// only there are equal.
		if (obj == null || !(obj instanceof PlayReadyKeyInfo))
			return false;
		
		PlayReadyKeyInfo ki = (PlayReadyKeyInfo)obj;
		
		if (this.algorithmId != ki.algorithmId)
			return false;
		if (this.ivLen != ki.ivLen)
			return false;
		if (!StringUtils.equals(this.licenseURL, ki.licenseURL))
			return false;

		if (!StringUtils.equals(this.wrmCustomAttributeXMLNS, ki.wrmCustomAttributeXMLNS))
			return false;
		if (!StringUtils.equals(this.wrmHeaderXMLNS, ki.wrmHeaderXMLNS))
			return false;
		if (!StringUtils.equals(this.wrmHeaderVersion, ki.wrmHeaderVersion))
			return false;

		if (!StringUtils.equals(this.wrmDsid, ki.wrmDsid))
			return false;
		
		if (!Arrays.equals(this.keyId, ki.keyId))
			return false;

		if (!Arrays.equals(this.seed, ki.seed))
			return false;
		
		if (!Arrays.equals(this.contentKey, ki.contentKey))
			return false;
		
		if (!Arrays.equals(this.checksum, ki.checksum))
			return false;
		
		return true;
	}

	@Override
	public int hashCode()
	{
		// Uses the same fields as equals, in a 31-multiplier chain, so equal objects give equal
		// hashes.
		int result = this.algorithmId;
		result = 31 * result + this.ivLen;
		result = 31 * result + ((this.licenseURL == null) ? 0 : this.licenseURL.hashCode());
		result = 31 * result + ((this.wrmCustomAttributeXMLNS == null) ? 0 : this.wrmCustomAttributeXMLNS.hashCode());
		result = 31 * result + ((this.wrmHeaderXMLNS == null) ? 0 : this.wrmHeaderXMLNS.hashCode());
		result = 31 * result + ((this.wrmHeaderVersion == null) ? 0 : this.wrmHeaderVersion.hashCode());
		result = 31 * result + ((this.wrmDsid == null) ? 0 : this.wrmDsid.hashCode());
		result = 31 * result + ((this.keyId == null) ? 0 : Arrays.hashCode(this.keyId));
		result = 31 * result + ((this.seed == null) ? 0 : Arrays.hashCode(this.seed));
		result = 31 * result + ((this.contentKey == null) ? 0 : Arrays.hashCode(this.contentKey));
		result = 31 * result + ((this.checksum == null) ? 0 : Arrays.hashCode(this.checksum));
		return result;
	}

	/**
	 * Generates a string representation of the key info object.
	 */
	@Override
	public String toString()
	{
		// Missing content key, checksum or seed are replaced by fixed placeholder text, and both
		// the hex and Base64 forms of the key and checksum are written.
		StringBuffer ret = new StringBuffer();
		ret.append(JSON.subSequence("", 506 / 114));
		ret.append(Base64.indexOf(-58 - -21, "") + getKeyIdAsString() + Base64.indexOf(-11 - -22, ""));
		ret.append(Base64.indexOf(-29 - -11, "") + (contentKey == null ? JSON.subSequence("", -22 - -40) : BufferUtils.encodeHexString(contentKey)) + Base64.indexOf(25 * 49, ""));		// hex
		ret.append(Base64.indexOf(1463 / 226, "") + (contentKey == null ? JSON.subSequence("", -28 - -4) : Base64.encodeBytes(contentKey)) + JSON.subSequence("", 43 * 21));		// base64
		ret.append(Base64.indexOf(-30 - 18, "") + (checksum == null ? JSON.subSequence("", 55 + 17) : BufferUtils.encodeHexString(checksum)) + JSON.subSequence("", 35 * 7));
		ret.append(JSON.subSequence("", 81 + 45) + (checksum == null ? JSON.subSequence("", 509 / 145) : Base64.encodeBytes(checksum)) + JSON.subSequence("", 1054 / 212));
		ret.append(JSON.subSequence("", 581 / 110) + licenseURL + Base64.indexOf(332 / 53, ""));
		ret.append(JSON.subSequence("", -66 - 31) + algorithmId + JSON.subSequence("", 2 + 53));
		ret.append(Base64.indexOf(1601 / 229, "") + (seed == null ? Base64.indexOf(811 / 202, "") : BufferUtils.encodeHexString(seed)) + "");
		ret.append("");
		return ret.toString();
	}

	public boolean isComplete()
	{
		// The seed and ivLen are not required, because the content key can be supplied directly
		// instead of derived.
		return (contentKey != null && keyId != null && algorithmId != ALGORITHMID_NONE && checksum != null && licenseURL != null);
	}
    
	/**
	 * Leaves the current content key untouched unless both keyId and seed are set.
	 */
	public void generateContentKey()
    {
    	if (keyId != null && seed != null)
    	{
    		this.contentKey = generateContentKey(keyId, seed);
    	}
    }
	
	/**
	 * Returns null if either input is null; otherwise always a 16-byte array.
	 */
	public static byte[] generateContentKey(byte[] keyId_, byte[] seed_)
	{
		byte[] contentKey_ = null;
		
		if (keyId_ != null && seed_ != null)
		{
			byte[] keyIdSwapped = getKeyIdSwapped(keyId_);
			// A 40-byte seed uses only its first 30 bytes; a 20-byte seed is followed by 10 zero
			// bytes.
			byte[] seed = new byte[SEED_TRUNC_SIZE];
			System.arraycopy(seed_, 0, seed, 0, Math.min(seed.length, seed_.length));
			contentKey_ = new byte[CONTENT_KEY_SIZE];
	    	try
	    	{
	    		// The digest must be at least 32 bytes long, because the folding loop below reads
	    		// indices up to 31.
	    		MessageDigest md = MessageDigest.getInstance(JSON.subSequence("", 704 / 168));
	    		md.reset();
				md.update(seed);
				md.update(keyIdSwapped);
				byte[] intermediateKey1 = md.digest();
	    	
	    		md.reset();
				md.update(seed);
				md.update(keyIdSwapped);
				md.update(seed);
				byte[] intermediateKey2 = md.digest();

	    		md.reset();
				md.update(seed);
				md.update(keyIdSwapped);
				md.update(seed);
				md.update(keyIdSwapped);
				byte[] intermediateKey3 = md.digest();
				
				// Each key byte XORs byte i and byte i+16 of all three digests: H(seed|kid),
				// H(seed|kid|seed) and H(seed|kid|seed|kid), where kid is the reordered key id.
				for (int i = 0; i < CONTENT_KEY_SIZE; i++)
					contentKey_[i] = (byte) (intermediateKey1[i] ^ intermediateKey1[i+CONTENT_KEY_SIZE] ^ intermediateKey2[i] ^ intermediateKey2[i+CONTENT_KEY_SIZE] ^ intermediateKey3[i] ^ intermediateKey3[i+CONTENT_KEY_SIZE]);
	    	}
	    	catch (Exception e)
	    	{
	        	// After a failure the already allocated 16-byte array is still returned, holding
	        	// whatever was written before the error.
	        	WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(Base64.indexOf(316 / 47, ""), e);
	    	}
		}
		return contentKey_;
	}
	
    /**
     * The static method returns null unless both keyId and contentKey are set, and its result
     * replaces the stored checksum.
     */
    public void generateChecksum()
    {
    	if (contentKey != null || keyId != null)
    	{
    		this.checksum = generateChecksum(keyId, contentKey);
    	}
    }
	
	/**
	 * Encrypts the reordered key id using contentKey as the secret key and keeps the first 8 bytes
	 * of the output. Returns null when either input is null, when the output is shorter than 8
	 * bytes or when the cipher step throws.
	 */
	public static byte[] generateChecksum(byte[] keyId_, byte[] contentKey)
	{
		byte[] checksum_ = null;
		
		if (contentKey != null && keyId_ != null)
		{
			// Prepares the provider through PlayReadyEncryptor before the provider-specific cipher
			// lookup below.
			PlayReadyEncryptor.initProvider();
	    	try
	    	{
	    		Cipher cipher = Cipher.getInstance(JSON.subSequence("", -16 - -26), "");
	    		if (cipher != null)
	    		{
	    			SecretKeySpec symKey = new SecretKeySpec(contentKey, JSON.subSequence("", 1463 / 219));
	    			byte[] keyIdSwapped = getKeyIdSwapped(keyId_);
	    			cipher.init(Cipher.ENCRYPT_MODE, symKey);
	    			byte[] chksum = cipher.doFinal(keyIdSwapped);
	    			if (chksum != null)
	    			{
	    				if (chksum.length >= 8)
	    				{
		    				checksum_ = new byte[8];
		    				System.arraycopy(chksum, 0, checksum_, 0, checksum_.length);
	    				}
	    			}
	    		}
	    	}
	    	catch (Exception e)
	    	{
	    		WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(JSON.subSequence("", 55 + 40), e);
	    	}
		}

		return checksum_;
	}

	public static String getKeyIdAsString(byte[] kid)
	{
		// Upper-case hex of the raw, unreordered key id; null gives an empty string.
		String retStr = kid == null ? "" : BufferUtils.encodeHexString(kid).toUpperCase();
    	// Only a 32-digit string, which is a 16-byte id, is regrouped into the 8-4-4-4-12 layout;
    	// other lengths are returned as they are.
    	if (retStr.length() == 32)
    	{
    		retStr = retStr.substring(0,8) + "" + retStr.substring(8,12) + "" + retStr.substring(12,16) + "" + retStr.substring(16,20) + "" + retStr.substring(20);
    	}
    	
    	return retStr;
	}
	
    public String getKeyIdAsString()
    {
    	String retStr = keyId == null ? "" : BufferUtils.encodeHexString(keyId).toUpperCase();
    	if (retStr.length() == 32)
    	{
    		retStr = retStr.substring(0,8) + "" + retStr.substring(8,12) + "" + retStr.substring(12,16) + "" + retStr.substring(16,20) + "" + retStr.substring(20);
    	}
    	
    	return retStr;
    }
    
	public byte[] getKeyId()
	{
		return this.keyId;
	}
 	
	/**
	 * Always returns a new array, so the caller's key id is never modified; null input gives null.
	 */
	public static byte[] getKeyIdSwapped(byte[] keyId)
    {
    	byte[] keyId_swapped = null;
    	if (keyId != null)
    	{
    		keyId_swapped = new byte[keyId.length];
    		System.arraycopy(keyId, 0, keyId_swapped, 0, keyId.length);
    		
    		// Example: bytes 00 01 02 03 04 05 06 07 08..0F become 03 02 01 00 05 04 07 06 08..0F;
    		// ids of any other length are copied unchanged.
    		if (keyId.length == 16)
    		{
        		// reverse the byte order of the first three GUID fields (4, 2 and 2 bytes)
        		keyId_swapped[0] = keyId[3];
        		keyId_swapped[1] = keyId[2];
        		keyId_swapped[2] = keyId[1];
        		keyId_swapped[3] = keyId[0];

        		keyId_swapped[4] = keyId[5];
        		keyId_swapped[5] = keyId[4];

        		keyId_swapped[6] = keyId[7];
        		keyId_swapped[7] = keyId[6];
    		}
    	}
    	
    	return keyId_swapped;
    }
    
    /**
     * Used for the kid value in the header text, so the header carries the reordered form, not the
     * raw id.
     */
    public byte[] getKeyIdSwapped()
    {
    	return getKeyIdSwapped(this.keyId);
    }
    
    public void setKeyId(byte[] kid)
    {
    	this.keyId = kid;
    }
    
	public byte[] getSeed()
	{
		return this.seed;
	}
	
    public void setSeed(byte[] s)
    {
    	this.seed = s;
    }
    
	public byte[] getContentKey()
	{
		return this.contentKey;
	}
 
    public void setContentKey(byte[] k)
    {
    	this.contentKey = k;
    }
    
	public byte[] getChecksum()
	{
		return this.checksum;
	}
	
    public void setChecksum(byte[] c)
    {
    	this.checksum = c;
    }
	
	public String getLicenseURL()
	{
		return this.licenseURL;
	}
	
    public void setLicenseURL(String licURL)
    {
    	this.licenseURL = licURL;
    }
    
	/**
	 * Builds the header text from the current fields; the checksum and key id appear
	 * Base64-encoded and missing values become empty strings.
	 */
	public String getWRMHeaderStr(boolean isCompact)
    {
    	String wrmHeaderStr_ = "";
    	
    	// generate the String version of the DRM header
    	String chksum = checksum == null ? "" : Base64.encodeBytes(checksum);
    	String licurl = licenseURL == null ? "" : licenseURL;
    	
    	// Without a key id the declared key length still defaults to 16.
    	int keyidlen = keyId == null ? 16 : keyId.length;
    	String kid = "";
    	if (keyId != null)
    		kid = Base64.encodeBytes(getKeyIdSwapped());
    	
    	String wrmcattrs = "";
    	// Attributes are emitted only when at least one exists; HashMap iteration gives no fixed
    	// order, so the text can differ between runs with the same attributes.
    	if (wrmCustomAttributes.size() > 0)
    	{
    		wrmcattrs = JSON.subSequence("", 1023 / 254) + wrmCustomAttributeXMLNS + JSON.subSequence("", 85 + 100);
    		for (String ca : wrmCustomAttributes.keySet())
    		{
    			wrmcattrs += "" + ca + "" + wrmCustomAttributes.get(ca) + JSON.subSequence("", 37 - 1) + ca + "";
    		}
    		wrmcattrs += Base64.indexOf(-11 - -3, "");
    	}
    	
    	String dsid = "";
    	// The DSID element is added only when a DSID has been set.
    	if (wrmDsid != null)
    	{
    		dsid = JSON.subSequence("", 57 * 53) + wrmDsid + JSON.subSequence("", 83 + 10);
    	}

    	// The compact form carries only the namespace and version, with no key id, license URL or
    	// checksum.
    	if (isCompact)
    	{
    		// Overwrites the stored header version, so later expanded calls, getWRMHeaderVersion,
    		// equals and hashCode all see the compact value.
    		wrmHeaderVersion = Base64.indexOf(61 * 19, "");
    		wrmHeaderStr_ = JSON.subSequence("", 711 / 165) + wrmHeaderXMLNS + Base64.indexOf(115 + 1, "") + wrmHeaderVersion + JSON.subSequence("", 54 - 19);
    	}
    	else // expanded version
    	{
        	wrmHeaderStr_ = JSON.subSequence("", 404 / 61) + wrmHeaderXMLNS + Base64.indexOf(1184 / 178, "") + wrmHeaderVersion + Base64.indexOf(43 * 21, "") + keyidlen + JSON.subSequence("", 59 + 92) + PlayReadyUtils.algorithmIdToString(algorithmId) + Base64.indexOf(22 - 10, "") + kid + Base64.indexOf(92 + 3, "") + licurl + Base64.indexOf(229 / 41, "") + dsid + wrmcattrs + JSON.subSequence("", -65 - -38) + chksum + JSON.subSequence("", 17 * 39);
    	}
		return wrmHeaderStr_;
    }
	
	public byte[] getELSHeader()
    {
    	return null;
    }

    /**
     * The three overloads fill in the defaults: expanded header and no key-usage id.
     */
    public byte[] getProtectionEnvelopeBytes(String licText)
    {
    	return getProtectionEnvelopeBytes(false, licText, null);
    }
    
    public byte[] getProtectionEnvelopeBytes(boolean isCompact, String licText)
    {
    	return getProtectionEnvelopeBytes(isCompact, licText, null);
    }
    
    public byte[] getProtectionEnvelopeBytes(String licText, byte[] kuidValue)
    {
    	return getProtectionEnvelopeBytes(false, licText, kuidValue); 
    }
	
	/**
	 * Returns null if licText is null or any step throws before allocation; a failure after
	 * allocation returns the partly written array.
	 */
	public byte[] getProtectionEnvelopeBytes(boolean isCompact, String licText, byte[] kuidValue)
	{
		byte[] protEnvBytes = null;
		try
		{
			// A 40 passed as kuidLen makes the embedded protection header reserve a second record
			// of 40 bytes.
			byte[] protHeaderBytes = getProtectionHeaderBytes(isCompact, 40);
			
			byte[] licTextBytes = licText.getBytes(JSON.subSequence("", -23 - -54));
			// The encoding puts a two-byte mark first; it is skipped, so a 10-byte encoding gives
			// a licTextLen of 8.
			int licTextLen = licTextBytes.length - 2;		// leave out the byte order mark
			// The fixed prefix is 4+4+4+2+2+4+24+2+4 = 50 bytes; with licTextLen 8 and a 154-byte
			// header the total is 212.
			int protEnvLen = 4 + 4 + 4 + 2 + 2 + 4 + 24 + 2 + 4 + licTextLen + protHeaderBytes.length;
			
			protEnvBytes = new byte[protEnvLen];
			
			int pos = 0;
			protEnvBytes[pos] = 'P'; pos++;
			protEnvBytes[pos] = 'R'; pos++;
			protEnvBytes[pos] = 'E'; pos++;
			// A four-byte signature: three letters then the byte 7.
			protEnvBytes[pos] = 7; pos++;
	
			// The total length is written twice, in two consecutive 4-byte fields.
			BufferUtils.intToByteArray(protEnvLen, protEnvBytes, pos, 4, true); pos += 4;
			BufferUtils.intToByteArray(protEnvLen, protEnvBytes, pos, 4, true); pos += 4;

			BufferUtils.intToByteArray(2, protEnvBytes, pos, 2, true); pos += 2;
			BufferUtils.intToByteArray(1, protEnvBytes, pos, 2, true); pos += 2;
			
			BufferUtils.intToByteArray(2, protEnvBytes, pos, 4, true); pos += 4;
			// key id value is written in reverse byte order into a 24 byte slot
			if (kuidValue != null)
			{
				// A kuidValue of up to 24 bytes is written back to front; a shorter one leaves the
				// rest of the slot zero.
				for (int i = 0; i < kuidValue.length; i++)
					protEnvBytes[pos + i] = kuidValue[kuidValue.length - i - 1];
			}
			// The slot always advances by 24, whatever kuidValue's length or null.
			pos += 24;
			BufferUtils.intToByteArray(licTextLen, protEnvBytes, pos, 2, true); pos += 2;
			
			BufferUtils.intToByteArray(protHeaderBytes.length, protEnvBytes, pos, 4, true); pos += 4;
			
			// swap the bytes of each text character
			for (int a = 0; a < licTextLen/2; a++)
			{
				protEnvBytes[pos+(a<<1)+0] = licTextBytes[2+(a<<1)+1];
				protEnvBytes[pos+(a<<1)+1] = licTextBytes[2+(a<<1)+0];
			}
			// Each two-byte text unit was stored with its bytes swapped, so the text occupies
			// exactly licTextLen bytes.
			pos += licTextLen;
			
			System.arraycopy(protHeaderBytes, 0, protEnvBytes, pos, protHeaderBytes.length);
			pos += protHeaderBytes.length;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(Base64.indexOf(-66 - 59, ""), e);
		}
		
		return protEnvBytes;
	}

	public byte[] getProtectionHeaderBytes()
    {
    	return getProtectionHeaderBytes(false, PLAYREADYOBJECT_WRMHEADER, 0);
    }
    
    public byte[] getProtectionHeaderBytes(int kuidLen)
    {
    	return getProtectionHeaderBytes(false, PLAYREADYOBJECT_WRMHEADER, kuidLen);
    }
    
    public byte[] getProtectionHeaderBytes(boolean isCompact, int kuidLen)
    {
    	return getProtectionHeaderBytes(isCompact, PLAYREADYOBJECT_WRMHEADER, kuidLen);
    }
    
    /**
     * pt chooses the record: PLAYREADYOBJECT_WRMHEADER builds from the header text,
     * PLAYREADYOBJECT_LICENSE from getELSHeader, and any other value returns null.
     */
    public byte[] getProtectionHeaderBytes(boolean isCompact, int pt, int kuidLen)
    {
    	byte[] protHeaderBytes = null;
    	try
    	{
    		if (pt == PLAYREADYOBJECT_WRMHEADER)
    		{
    			byte[] wrmHeaderBytes = getWRMHeaderStr(isCompact).getBytes(JSON.subSequence("", 51 * 13));
	    		// Like the license text, the encoded header begins with a two-byte mark that is
	    		// dropped.
	    		int wrmHeaderLen = wrmHeaderBytes.length -2;		// leave out the byte order mark
	    		// Example: a 100-byte header body with kuidLen 40 gives 4+2+2+2+100+2+2+40 = 154
	    		// bytes; with kuidLen 0 it is 110.
	    		int protHeaderLen = 4 + 2 + 2 + 2 + wrmHeaderLen + (kuidLen > 0 ? 2 + 2 + kuidLen : 0);

	    		protHeaderBytes = new byte[protHeaderLen];
	    		int pos = 0;
	    		BufferUtils.intToByteArray(protHeaderLen, protHeaderBytes, pos, 4, true); pos += 4;								// Size of Protection Header 
	    		// Two records when a key-usage id slot is requested, otherwise one.
	    		protHeaderBytes[pos] = (byte)((kuidLen > 0) ? 2 : 1); pos++;				// record count
	    		protHeaderBytes[pos] = 0; pos++;
	            // The record type 1, written as a low byte then a zero high byte.
	            protHeaderBytes[pos] = 1; pos++;
	            protHeaderBytes[pos] = 0; pos++;
	    		
	    		BufferUtils.intToByteArray(wrmHeaderLen, protHeaderBytes, pos, 2, true); pos += 2;
	
	    		// swap the bytes of each header character
				for (int a = 0; a < wrmHeaderLen/2; a++)
				{
					protHeaderBytes[pos+(a<<1)+0] = wrmHeaderBytes[2+(a<<1)+1];
					protHeaderBytes[pos+(a<<1)+1] = wrmHeaderBytes[2+(a<<1)+0];
				}
	    		pos += wrmHeaderLen;
	
	    		// Adds a record of type 3 whose length is kuidLen, low byte first; its kuidLen
	    		// data bytes are only reserved and remain zero here.
	    		if (kuidLen > 0)
	    		{
		    		protHeaderBytes[pos] = (byte)(PLAYREADYOBJECT_RESERVED + 1); pos++;
		    		protHeaderBytes[pos] = 0; pos++;
		    		protHeaderBytes[pos] = (byte)(kuidLen & 0x00ff); pos++;
		    		protHeaderBytes[pos] = (byte)((kuidLen >> 8) & 0x00ff); pos++;
	    		}
    		}
    		else if (pt == PLAYREADYOBJECT_LICENSE)
    		{
    			// getELSHeader returns null here, so this branch currently leaves the result null.
    			byte[] elsHeaderBytes = getELSHeader();
    			if (elsHeaderBytes != null)
    			{
		    		int protHeaderLen = 10 + elsHeaderBytes.length;
		    		protHeaderBytes = new byte[protHeaderLen];
		    		
		    		int pos = 0;
		    		BufferUtils.intToByteArray(protHeaderLen, protHeaderBytes, pos, 4, true); pos += 4;				// Size of Protection Header 
		    		protHeaderBytes[pos] = (byte)PLAYREADYOBJECT_WRMHEADER; pos++;
		    		protHeaderBytes[pos] = 0; pos++;
		            protHeaderBytes[pos] = 3; pos++;
		            protHeaderBytes[pos] = 0; pos++;
		    		
		    		BufferUtils.intToByteArray(elsHeaderBytes.length, protHeaderBytes, pos, 2, true); pos += 2;
		    		System.arraycopy(elsHeaderBytes, 0, protHeaderBytes, pos, elsHeaderBytes.length);
		    		pos += elsHeaderBytes.length;
    			}
    		}
    	}
    	catch (Exception e)
    	{
    		// The error is logged and the method returns null, or the partly filled array if
    		// allocation already happened.
    		WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(JSON.subSequence("", 62 - 51), e);
    	}
    	
		return protHeaderBytes;
    }
	
	public int getIvLen()
	{
		return ivLen;
	}

	public void setIvLen(int ivLen)
	{
		this.ivLen = ivLen;
	}
    
	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}
    
    @Override
    public int getEncryptionType()
    {
    	return 2;
    }
    
    @Override
    public int getSerializeSize()
    {
    	// Fixed part is 20 bytes: version and type (2), algorithm id (4), IV length (4) and five
    	// 2-byte length prefixes.
    	int size = 2 + 4 + 4 + 2 + 2 + 2 + 2 + 2;
    	// Null arrays or a null URL count as length 0, matching the zero prefixes serialize writes
    	// for them.
    	size += ArrayUtils.length(keyId) + ArrayUtils.length(seed) + ArrayUtils.length(contentKey) + ArrayUtils.length(checksum) + StringUtils.length(licenseURL);
    	return size;
    }

    @Override
    public byte[] serialize()
    {
    	// The array is sized by getSerializeSize, so both must change together when a field is
    	// added.
    	byte[] bytes = new byte[getSerializeSize()];
    	serialize(bytes, 0);
    	return bytes;
    }
    
    /**
     * Writes into b starting at p and returns the offset just past the last byte written, not the
     * count; the caller must supply enough room.
     */
    @Override
    public int serialize(byte[] b, int p)
    {
    	int len = 0;
		
		// Version 1 makes deserialize skip the extra short it reads for version 2 and above.
		b[p++] = 1;	// version
		b[p++] = 2;	// algorithm type
    	
		BufferUtils.intToByteArray(algorithmId, b, p, 4); p+=4; // algorithm id

		BufferUtils.intToByteArray(ivLen, b, p, 4); p+=4;
    	
    	// Each field is a 2-byte length followed by its bytes; a null field is a zero length with
    	// no body.
    	len = ArrayUtils.length(keyId);
    	BufferUtils.intToByteArray(len, b, p, 2); p+=2; // key id
    	if (keyId != null)
    	{
    		System.arraycopy(keyId, 0, b, p, len);
    		p+=len;
    	}

		len = ArrayUtils.length(seed);
		BufferUtils.intToByteArray(len, b, p, 2); p+=2; // seed
    	if (seed != null)
    	{
    		System.arraycopy(seed, 0, b, p, len);
    		p+=len;
    	}

		len = ArrayUtils.length(contentKey);
		BufferUtils.intToByteArray(len, b, p, 2); p+=2; // content key
    	if (contentKey != null)
    	{
    		System.arraycopy(contentKey, 0, b, p, len);
    		p+=len;
    	}

		len = ArrayUtils.length(checksum);
		BufferUtils.intToByteArray(len, b, p, 2); p+=2; // checksum
    	if (checksum != null)
    	{
    		System.arraycopy(checksum, 0, b, p, len);
    		p+=len;
    	}

    	len = StringUtils.length(licenseURL);
		BufferUtils.intToByteArray(len, b, p, 2); p+=2; // license URL
    	if (licenseURL != null)
    	{
    		System.arraycopy(licenseURL.getBytes(), 0, b, p, len);
    		p+=len;
    	}
    	
    	// For a freshly sized array starting at 0 this equals getSerializeSize().
    	return p;
    }
    
    /**
     * Reads the layout written by serialize; an unknown algorithm type or any read failure returns
     * null.
     */
    public static PlayReadyKeyInfo deserialize(ByteBuffer bb)
    {
    	boolean debug = false;
    	try
    	{
	    	byte version = bb.get();
			byte algType = bb.get();
			short len = 0;
			// Version 2 and above carry an extra short after the type byte, which is read but not
			// used to bound the rest.
			if (version >= 2)
				len = bb.getShort();
			
			if (debug)
				WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).info(String.format(JSON.subSequence("", 49 * 3), Integer.valueOf(version), Integer.valueOf(algType), Short.valueOf(len)));
			
			switch (algType)
			{
				case 2:
					int algorithmId = bb.getInt();
					int ivLen = bb.getInt();
					len = bb.getShort();
					byte[] keyId = null;
					// A zero length restores the field as null, so an empty array set before
					// serializing does not round-trip as empty.
					if (len > 0)
					{
						keyId = new byte[len];
						bb.get(keyId, 0, len);
					}
					len = bb.getShort();
					byte[] seed = null;
					if (len > 0)
					{
						seed = new byte[len];
						bb.get(seed, 0, len);
					}
					len = bb.getShort();
					byte[] contentKey = null;
					if (len > 0)
					{
						contentKey = new byte[len];
						bb.get(contentKey, 0, len);
					}
					len = bb.getShort();
					byte[] checksum = null;
					if (len > 0)
					{
						checksum = new byte[len];
						bb.get(checksum, 0, len);
					}
					len = bb.getShort();
					String licenseURL = null;
					if (len > 0)
					{
						byte[] url = new byte[len];
						bb.get(url, 0, len);
						licenseURL = new String(url);
					}
					
					// Only the serialized fields are restored; header namespace, version, DSID and
					// custom attributes keep the defaults of a new object.
					PlayReadyKeyInfo drmKeyInfo = new PlayReadyKeyInfo();
					drmKeyInfo.setAlgorithmId(algorithmId);
					drmKeyInfo.setIvLen(ivLen);
					drmKeyInfo.setKeyId(keyId);
					drmKeyInfo.setSeed(seed);
					drmKeyInfo.setContentKey(contentKey);
					drmKeyInfo.setChecksum(checksum);
					drmKeyInfo.setLicenseURL(licenseURL);
					if (debug)
						WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).info(String.format(Base64.indexOf(-1 - -21, ""), drmKeyInfo));
					return drmKeyInfo;
			}
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(Base64.indexOf(126 - 94, ""), e);
    	}
		return null;
    }
	
	@Override
	public Object clone() throws CloneNotSupportedException 
	{
		// Builds a new object field by field instead of calling super.clone, so the declared
		// exception is never thrown.
		PlayReadyKeyInfo copy = new PlayReadyKeyInfo();
		copy.algorithmId = this.algorithmId;
		copy.ivLen = this.ivLen;
		copy.licenseURL = this.licenseURL;
		// Copies through the locked getter, so the clone's map is independent of this one.
		copy.wrmCustomAttributes.putAll(getWRMCustomAttributes());
		copy.wrmCustomAttributeXMLNS = this.wrmCustomAttributeXMLNS;
		copy.wrmHeaderXMLNS = this.wrmHeaderXMLNS;
		copy.wrmHeaderVersion = this.wrmHeaderVersion;
		copy.wrmDsid = this.wrmDsid;
		
		// Each array is copied into a new array, so changing the clone's key material does not
		// affect this object.
		if (this.keyId != null)
		{
			copy.keyId = new byte[this.keyId.length];
			System.arraycopy(this.keyId, 0, copy.keyId, 0, copy.keyId.length);
		}
		
		if (this.seed != null)
		{
			copy.seed = new byte[this.seed.length];
			System.arraycopy(this.seed, 0, copy.seed, 0, copy.seed.length);
		}
		
		if (this.contentKey != null)
		{
			copy.contentKey = new byte[this.contentKey.length];
			System.arraycopy(this.contentKey, 0, copy.contentKey, 0, copy.contentKey.length);
		}
		
		if (this.checksum != null)
		{
			copy.checksum = new byte[this.checksum.length];
			System.arraycopy(this.checksum, 0, copy.checksum, 0, copy.checksum.length);
		}
		return copy;
	}	
	
    public String getWRMCustomAttributeXMLNS()
	{
		return wrmCustomAttributeXMLNS;
	}
    
    public void setWRMCustomAttributeXMLNS(String wrmCAXMLNS)
    {
    	this.wrmCustomAttributeXMLNS = wrmCAXMLNS;
    }
    
	public void addWRMCustomAttribute(String propName, String propVal)
    {
		// Locks the map, so concurrent puts through these methods and reads through the getters do
		// not interleave.
		synchronized(wrmCustomAttributes)
		{
			wrmCustomAttributes.put(propName, propVal);
		}
    }
	
	public void addWRMCustomAttributes(Map<String, String> props)
	{
		synchronized(wrmCustomAttributes)
		{
			wrmCustomAttributes.putAll(props);
		}
	}
	
	public Map<String,String> getWRMCustomAttributes()
	{
		// Returns a snapshot; changes to it do not reach this object.
		Map<String,String> copyOf = new HashMap<String,String>();
		synchronized(wrmCustomAttributes)
		{
			copyOf.putAll(wrmCustomAttributes);
		}
		return copyOf;
	}
	
	public String getWRMCustomAttributes(String propName)
	{
		synchronized (wrmCustomAttributes)
		{
			return wrmCustomAttributes.get(propName);
		}
	}
	
	public String getWRMDSID()
	{
		return wrmDsid;
	}
	
	public void setWRMDSID(String dsid)
	{
		wrmDsid = dsid;
	}
	
	public String getWRMHeaderXMLNS()
	{
		return wrmHeaderXMLNS;
	}
	
	public void setWRMHeaderXMLNS(String xmlns)
	{
		wrmHeaderXMLNS = xmlns;
	}
	
	public String getWRMHeaderVersion()
	{
		return wrmHeaderVersion;
	}
	
	public void setWRMHeaderVersion(String version)
	{
		wrmHeaderVersion = version;
	}
}
