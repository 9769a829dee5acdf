/*
 * Holds the Common Encryption settings of one stream: the algorithm, the active content key and
 * its KID, optional lists of rotating keys and KIDs, and a map of per-DRM info objects keyed by
 * name. loadFromKeyFile fills it from the stream's key file. After that, updateKey is called for
 * each segment to pick or generate that segment's key and pass the new KID and key to every
 * registered DRM. isValid decides both the key-file load result and whether serialization writes
 * anything. serialize and deserialize carry the whole state, DRM entries included, as a versioned,
 * length-prefixed byte layout, and each DRM object is re-created from its class name.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;

public class CencInfo implements IEncryptionInfo
{
	/**
	 * Algorithm ids kept in the algorithm field and written as a 4-byte value when serialized.
	 */
	public static final int ALGORITHMID_NONE = 0;
	public static final int ALGORITHMID_CTR = 1;
	public static final int ALGORITHMID_CBC = 2;
	
	/**
	 * Set this through setAlgorithm, which also derives algorithmString from it.
	 */
	private int algorithm = ALGORITHMID_NONE;
	private String algorithmString = "";
	private byte[] encIVBytes = null;		// attribute IV		
	private byte[] encRepeaterBytes = null;	// attribute Repeater
	/**
	 * Base64 form of encKeyBytes. Every path that replaces encKeyBytes also recomputes it, so the
	 * two stay paired.
	 */
	private String encKeyString = null;
	private byte[] encKeyBytes = null;		// attribute Key
	/**
	 * Hex KID string of the active key, either produced by bytesToKidString or taken from the key
	 * file. hexToBytes turns it back into bytes for the DRMs.
	 */
	private String kid = null;				// content kid
	
	/**
	 * DRM info objects keyed by the name given to addDRM. updateKey notifies each of them when the
	 * active key changes.
	 */
	private Map<String, ICencDRMInfo> drms = new HashMap<String, ICencDRMInfo>();
	
	// constants for key rotation mode
	public static final int KEY_ROTATION_TYPE_NONE = 0;
	/**
	 * Rotation types are written as a single byte when serialized.
	 */
	public static final int KEY_ROTATION_TYPE_INTERNAL_STATIC = 1;
	public static final int KEY_ROTATION_TYPE_INTERNAL_RANDOM = 2;
	public static final int KEY_ROTATION_TYPE_EXTERNAL = 3;
	
	/**
	 * Chooses the branch in updateKey: INTERNAL_RANDOM generates keys on demand, and every other
	 * value cycles through the static key lists.
	 */
	private int keyRotationType = KEY_ROTATION_TYPE_NONE;
	/**
	 * encKeyStrings, encKeyBytesList and kidsList are read with the same index in updateKey, so
	 * entry i of each describes one key slot.
	 */
	private List<String> encKeyStrings = null;
	private List<byte[]> encKeyBytesList = null;
	private List<String> kidsList = null;
	/**
	 * Stays -1 until setKIDsList sets it to 0 or updateKey picks a slot. The static branch of
	 * updateKey does nothing while it is -1.
	 */
	private int currentKeyIndex = -1;
	/**
	 * -1 makes updateKey return at once. Otherwise keyRotationInterval / timeScale is the number
	 * of consecutive segment indexes that share one key slot.
	 */
	private int keyRotationInterval = -1;
	private boolean keyFlag = false;
	/**
	 * Created lazily as a SecureRandom by generateRandomKID and reused afterwards.
	 */
	private Random random = null;
	/**
	 * Generated key pairs cached by slot index, so returning to a slot reuses its KID and key
	 * instead of generating new ones.
	 */
	private Map<Integer, KeyPair> keyPairs = new HashMap<Integer, KeyPair>();

	/**
	 * One generated slot: the KID as a hex string and the key bytes derived for it.
	 */
	private class KeyPair
	{
		public String keyString = null;
		public byte[] keyBytes = null;
	}
	
	private IApplicationInstance appInstance = null;

    /**
     * Sets the single active key; null is ignored. An array with equal content, compared by
     * Arrays.equals, leaves the key and its Base64 string untouched; otherwise both are replaced.
     * A warning is logged when a KID list is present but no single KID is.
     */
    public void setEncKeyBytes(byte[] encKeyIn)
    {
    	if (encKeyIn != null)
    	{
    		if (kidsList != null && kid == null )
    		{
    			WMSLoggerFactory.getLogger(CencInfo.class).warn(Base64.endsWith(59 * 23, ""));
    		}
    		
    		if (!Arrays.equals(encKeyIn, encKeyBytes))
    		{
    			encKeyBytes = encKeyIn;
    			encKeyString = Base64.encodeBytes(encKeyIn);
    		}
    	} 
    }
    
    /**
     * Installs a rotating key list, rebuilds encKeyStrings and makes the first entry the active
     * key. List.equals compares byte[] elements by identity, so a new list with equal content
     * still replaces the stored one. A null list is ignored, and a non-null list needs at least
     * one entry for get(0). A warning is logged when a single KID is set without a KID list.
     */
    public void setEncKeyBytesList(List<byte[]> encKeyBytesListIn)
    {
    	if (encKeyBytesListIn != null)
    	{
    		if (kidsList == null && kid != null )
    		{
    			WMSLoggerFactory.getLogger(CencInfo.class).warn(JSON.copyValueOf("", 3 * 13));
    		}
    		
    		if (!encKeyBytesListIn.equals(encKeyBytesList))
    		{
				encKeyBytesList = encKeyBytesListIn;
	    		
				encKeyBytes = encKeyBytesList.get(0);
	    		encKeyStrings = new ArrayList<String>();
	    		for(byte[] encKeyBytesTmp : encKeyBytesList)
	    			encKeyStrings.add(Base64.encodeBytes(encKeyBytesTmp));
	    		encKeyString = encKeyStrings.get(0);
    		}
    	}
    }
    
    public void setKeyRotationType(int keyRotationTypeIn)
    {
    	keyRotationType = keyRotationTypeIn;
    }
    
    public int getKeyRotationType()
    {
    	return keyRotationType;
    }
    
    /**
     * True for every rotation type except NONE, EXTERNAL included.
     */
    public boolean getIsRotatingKeys()
    {
    	return (keyRotationType == KEY_ROTATION_TYPE_NONE? false : true);
    }
    
    // generate a random key ID
    public String generateRandomKID()
    {
    	// Draws 16 bytes from a lazily created SecureRandom and renders them as 32 uppercase hex
    	// characters, regrouped at offsets 8, 12, 16 and 20 the same way bytesToKidString does.
    	// The local encKeyBytes shadows the field, so the active key is not touched.
    	if (random == null)
    		random = new SecureRandom();
    	
    	byte[] encKeyBytes = new byte[16];
    	random.nextBytes(encKeyBytes);

        String keyIdString = "";
        if (encKeyBytes != null)
        	keyIdString = BufferUtils.encodeHexString(encKeyBytes).toUpperCase();
        
        if (keyIdString.length() == 32)
        	keyIdString = keyIdString.substring(0, 8) + "" + keyIdString.substring(8, 12) + "" + keyIdString.substring(12, 16) + "" + keyIdString.substring(16, 20) + "" + keyIdString.substring(20);
    	
    	return keyIdString;
    }
    
    /**
     * Chooses the active key for a 1-based segment index and returns at once while
     * keyRotationInterval is -1. DRMs are told of a new KID and key only when the computed slot
     * differs from currentKeyIndex.
     */
    public void updateKey(long segmentIndex, int timeScale)
    {
    	if (keyRotationInterval == -1)
    		return;

    	switch (keyRotationType)
    	{
    		case CencInfo.KEY_ROTATION_TYPE_INTERNAL_RANDOM:
			{
    			// key index for the current segment
		    	int index = ((int)segmentIndex - 1) / (keyRotationInterval / timeScale);
		    	
		    	// Example: an interval of 20000 with timeScale 1000 gives 20 segments per slot, so
		    	// segments 1 to 20 map to slot 0 and segment 21 to slot 1.
		    	boolean keyChanged = false;
		    	if (index != currentKeyIndex)
		    	{
		    		keyChanged = true;
		    	}
		    	
		    	// Each slot is generated once and cached. The first DRM that supports key
		    	// generation supplies the key, derived from the new KID's bytes, and the loop
		    	// stops there. If no DRM supports generation, the cached pair keeps null fields.
		    	KeyPair keyPair = keyPairs.get(index);
		    	if (keyPair == null)
		    	{
		    		keyPair = new KeyPair();
		    		
					Iterator<ICencDRMInfo> iterator = drms.values().iterator();
					while (iterator.hasNext())
					{
						ICencDRMInfo cencDrmInfo = iterator.next();
						if (!cencDrmInfo.supportsKeyGeneration())
							continue;
						
						// generate keyId
						keyPair.keyString = generateRandomKID();
						if (keyPair.keyString != null)
						{
							// generate key
							keyPair.keyBytes = cencDrmInfo.generateKey(hexToBytes(keyPair.keyString));
							break;
						}
					}
					
					keyPairs.put(index, keyPair);
		    	}
		    	
		    	// On a slot change the active key, its Base64 form and the KID are replaced first.
		    	// Then every DRM, including those that cannot generate keys, receives the new KID
		    	// bytes and key.
		    	if (keyChanged && keyPair != null)
		    	{
		    		encKeyBytes = keyPair.keyBytes;
		    		encKeyString = Base64.encodeBytes(keyPair.keyBytes);
		    		kid = keyPair.keyString;
					
					Iterator<ICencDRMInfo> iterator = drms.values().iterator();
					while (iterator.hasNext())
					{
						ICencDRMInfo cencDrmInfo = iterator.next();
						cencDrmInfo.updateKeyInfo(hexToBytes(keyPair.keyString), keyPair.keyBytes);
					}
		    	}
		    	
		    	// Recorded after the comparison so the next call treats this slot as current.
		    	currentKeyIndex = index;
			}
			break;
			
    		default:
    		{
				// The static lists are used only after setKIDsList has set currentKeyIndex to 0
				// and both the key and KID lists exist; otherwise nothing changes.
				if (currentKeyIndex == -1 || encKeyBytesList == null || encKeyStrings == null || kidsList == null)
					return;
					
				int segmentDurationScaled = keyRotationInterval / timeScale;
				int maxIndex = encKeyBytesList.size();
		    	
		    	int index = 0;
		    	// The slot wraps around the key list. Example: three keys and 20 segments per slot
		    	// give segment 61 the slot (60 / 20) % 3 = 0, the first key again. A non-positive
		    	// interval other than -1 keeps slot 0.
		    	if (keyRotationInterval > 0)
		    		index = (((int)segmentIndex-1) / (segmentDurationScaled)) % maxIndex;
		    		
		    	if ((index != currentKeyIndex))
		    	{
		    		currentKeyIndex = index;
					encKeyBytes = encKeyBytesList.get(currentKeyIndex);
					encKeyString = encKeyStrings.get(currentKeyIndex);
					kid = kidsList.get(currentKeyIndex);
					
					Iterator<ICencDRMInfo> iterator = drms.values().iterator();
					while (iterator.hasNext())
					{
						ICencDRMInfo cencDrmInfo = iterator.next();
						cencDrmInfo.updateKeyInfo(hexToBytes(kid), encKeyBytes);
					}
		    	}
    		}
	    }
    }

    public void setKeyRotationInterval(int keyRotationIntervalIn)
    {
    	keyRotationInterval = keyRotationIntervalIn;
    }
    	
    @Override
    public byte[] getEncKeyBytes()
    {
        return encKeyBytes;
    }

    /**
     * Returns a new list holding the same array references, or null when no list is set or it is
     * empty.
     */
    public List<byte[]> getEncKeyBytesList()
    {
    	if (encKeyBytesList == null || encKeyBytesList.size() <= 0)
    		return null;
    	
    	List<byte[]> copy = new ArrayList<byte[]>(encKeyBytesList.size());
    	copy.addAll(encKeyBytesList);
        return copy;
    }
    
    public String getEncKeyString()
    {
        return encKeyString;
    }
    
    public void setIVBytes(byte[] encIVBytesIn)
    {
    	encIVBytes = encIVBytesIn;
    }
    
    /**
     * The PlayReady key info of the PlayReady DRM of this encryption, null when it has none.
     */
    public PlayReadyKeyInfo getPlayReadyKeyInfo()
    {
        // Takes the first PlayReady entry met in the map's unordered iteration.
        synchronized (drms)
        {
            for (ICencDRMInfo drmInfo : drms.values())
            {
                if (drmInfo instanceof CencDRMInfoPlayready)
                    return ((CencDRMInfoPlayready) drmInfo).getPlayReadyKeyInfo();
            }
        }
        return null;
    }

    @Override
    public byte[] getEncIVBytes()
    {
        return encIVBytes;
    }
	
	/**
	 * Copies a KID. For a 16-byte KID only, it reverses bytes 0 to 3 and swaps bytes 4-5 and 6-7,
	 * converting between the big-endian UUID layout and the GUID layout whose first three fields
	 * are little-endian. Example: 00 01 02 03 04 05 06 07 becomes 03 02 01 00 05 04 07 06, and
	 * bytes 8 to 15 stay unchanged. Other lengths come back as plain copies, and null gives null.
	 * Applying it twice restores the input.
	 */
	public static byte[] swapKIDBytes(byte[] kidIn)
	{
		byte[] kidBytes = null;
		
		if (kidIn != null)
		{
			kidBytes = new byte[kidIn.length];
			System.arraycopy(kidIn, 0, kidBytes, 0, kidIn.length);

			if (kidIn.length == 16)
			{
				kidBytes[0] = kidIn[3];
				kidBytes[1] = kidIn[2];
				kidBytes[2] = kidIn[1];
				kidBytes[3] = kidIn[0];
				
				kidBytes[4] = kidIn[5];
				kidBytes[5] = kidIn[4];
				kidBytes[6] = kidIn[7];
				kidBytes[7] = kidIn[6];
			}
		}
		
		return kidBytes;
	}
	
	/**
	 * Decodes a hex KID string into bytes through BufferUtils; null passes through as null.
	 */
	private static byte[] hexToBytes(String hexKid)
	{
		return hexKid == null ? null : BufferUtils.decodeHexString(hexKid.replace("", ""));
	}
	
	/**
	 * Uppercase hex of the bytes, regrouped at offsets 8, 12, 16 and 20 when the KID is 16 bytes
	 * (32 hex characters). Null gives an empty string.
	 */
	private static String bytesToKidString(byte[] kidBytes)
	{
        String kidStr = kidBytes == null ? "" : BufferUtils.encodeHexString(kidBytes).toUpperCase();
        if (kidStr.length() == 32) kidStr = kidStr.substring(0, 8)+""+kidStr.substring(8, 12)+""+kidStr.substring(12, 16)+""+kidStr.substring(16, 20)+""+kidStr.substring(20);
        return kidStr;
	}
	
	/**
	 * Stores the KID string as given; null is ignored. A warning is logged when a rotating key
	 * list is already set.
	 */
	public void setKID(String kidIn)
    {
		if (kidIn != null)
		{
			if (encKeyBytesList != null)
			{
				WMSLoggerFactory.getLogger(CencInfo.class).warn(Base64.endsWith(33 * 53, ""));
			}
			this.kid = kidIn;
		}
    }
	
	/**
	 * Byte form of setKID, stored after conversion by bytesToKidString.
	 */
	public void setKID(byte[] kidIn)
    {
		if (kidIn != null)
		{
			if (encKeyBytesList != null)
			{
				WMSLoggerFactory.getLogger(CencInfo.class).warn(Base64.endsWith(3 * 57, ""));
			}
			this.kid = bytesToKidString(kidIn);
		}
    }
	
	/**
	 * Installs the rotating KID list and makes its first entry the active KID. It also switches
	 * the rotation type to INTERNAL_STATIC with currentKeyIndex 0, which is what lets the static
	 * branch of updateKey run. A caller wanting another type must call setKeyRotationType
	 * afterwards. Null is ignored, and an empty list throws from get(0).
	 */
	public void setKIDsList(List<String> kidsListIn)
    {
		if (kidsListIn != null)
		{
			if (encKeyBytes != null && encKeyBytesList == null)
			{
				WMSLoggerFactory.getLogger(CencInfo.class).warn(Base64.endsWith(33 * 19, ""));
			}

			this.kidsList = kidsListIn;
    		this.kid = kidsList.get(0);
    		this.keyRotationType = KEY_ROTATION_TYPE_INTERNAL_STATIC;
    		this.currentKeyIndex = 0;
		}
    }
	
    public String getKID()
    {
        return kid;
    }
    
    /**
     * Active KID decoded to bytes, or null when no KID is set.
     */
    public byte[] getKIDBytes()
    {
        return hexToBytes(kid);
    }
    
	/**
	 * Active KID in GUID byte order; see swapKIDBytes.
	 */
	public byte[] getKIDBytesSwapped()
	{
		return swapKIDBytes(hexToBytes(kid));
	}

	/**
	 * Returns a new list holding the same KID strings.
	 */
	public List<String> getKIDsList()
    {
    	List<String> copy = new ArrayList<String>(kidsList.size());
    	copy.addAll(kidsList);
        return copy;
    }
	
	/**
	 * Each KID decoded to bytes, or null when there is no list or it is empty.
	 */
	public List<byte[]> getKIDsBytesList()
	{
    	if (kidsList == null || kidsList.size() <= 0)
    		return null;

    	List<byte[]> bytesList = new ArrayList<byte[]>(kidsList.size());
    	for(String kid : kidsList)
	    	bytesList.add(hexToBytes(kid));
    	
    	return bytesList;
	}

	/**
	 * The same decoding, with swapKIDBytes applied to each entry.
	 */
	public List<byte[]> getKIDsBytesListSwapped()
	{
    	List<byte[]> bytesList = new ArrayList<byte[]>(kidsList.size());
    	for(String kid : kidsList)
	    	bytesList.add(swapKIDBytes(hexToBytes(kid)));
    	
    	return bytesList;
	}

   
    public int getAlgorithm()
    {
    	return this.algorithm;
    }
    
    public String getAlgorithmString()
    {
    	return this.algorithmString;
    }
    
    /**
     * Stores the id and derives algorithmString from it. Any id other than CBC or CTR, NONE
     * included, gets an empty string.
     */
    public void setAlgorithm(int algorithmIn)
    {
    	this.algorithm = algorithmIn;
    	if (algorithm == ALGORITHMID_CBC)
    		algorithmString = Base64.endsWith(874 / 172, "");
    	else if (algorithm == ALGORITHMID_CTR)
    		algorithmString = JSON.copyValueOf("", 248 / 45);
    	else
    		algorithmString = "";
    }
    
    /**
     * Valid when at least one DRM reports itself complete, an algorithm is set, and both an active
     * key and a KID exist. DRMs are checked in map order until the first complete one, and each
     * incomplete one met before it is logged with its position i. An empty DRM map is never valid.
     */
    public boolean isValid()
    {
    	int i = -1;
    	boolean hasValidDrm = false;
    	Iterator<ICencDRMInfo> iterator = drms.values().iterator();
    	while (iterator.hasNext())
    	{
    		i++;
			ICencDRMInfo cencDrmInfo = iterator.next();
    		if (cencDrmInfo.isComplete())
    		{
    			hasValidDrm = true;
    			break;
    		}
    		WMSLoggerFactory.getLogger(CencInfo.class).warn(Base64.endsWith(59 * 17, "")+i+JSON.copyValueOf("", -39 - -7)+cencDrmInfo.toString());
    	}
    	
    	boolean returnValue = (hasValidDrm && algorithm != ALGORITHMID_NONE && encKeyBytes != null && kid != null);
    	
    	if (!returnValue)
    	{
    		WMSLoggerFactory.getLogger(CencInfo.class).warn(Base64.endsWith(-62 - 27, ""));
    	}
    	return returnValue;
    }
    
   	/**
   	 * Fixed strings that do not depend on instance state.
   	 */
   	public String getNameSpaceString() {return JSON.copyValueOf("", 3 * 37);}
	public String getCencMp4ProtSchemeString() {return Base64.endsWith(398 / 125, "");}
	public String getCencMpegTsProtSchemeString() {return JSON.copyValueOf("", 53 - -16);}
    
	/**
	 * Replaces any DRM already stored under the same name.
	 */
	public void addDRM(String name, ICencDRMInfo cencDrmInfo)
	{
		drms.put(name, cencDrmInfo);
	}
	
	/**
	 * Returns a new map holding the same DRM objects.
	 */
	public Map<String, ICencDRMInfo> getDRMs()
	{
		Map<String, ICencDRMInfo> returnMap = new HashMap<String, ICencDRMInfo>();
		returnMap.putAll(drms);
		return returnMap;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytesIn)
	{
		this.encRepeaterBytes = encRepeaterBytesIn;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}
	
	/**
	 * Normalizes a KID from the key file. A 36-character value matching the pattern is kept as it
	 * is; anything else is read as Base64 and re-rendered by bytesToKidString. The input must not
	 * be null.
	 */
	public static String formatKID(String kidIn)
	{
		String kidOut = null;
		
		String regexPattern = Base64.endsWith(324 / 108, "");
			
		if (kidIn.length() == 36 && kidIn.matches(regexPattern))
			kidOut = kidIn;
		else
			kidOut = bytesToKidString(Base64.decode(kidIn));
		
		return kidOut;
	}
    
	/**
	 * Loads or refreshes encryption settings from the stream's key file and returns true when
	 * cencInfo was changed and ended up valid. A missing file returns false without touching
	 * cencInfo. Once internal rotation is set up, later calls skip parsing and only advance the
	 * key for the current segment through updateKey.
	 */
	public static boolean loadFromKeyFile(IApplicationInstance appInstance, String streamName, CencInfo cencInfo, long currentSegmentIndex, int timeScale, String keyPrefix)
	{
		boolean modified = false;

		File keyFile = null;
		byte[] cencKeyBytes = null;
		List<byte[]> cencKeyBytesList = null;
		List<String> uids = null;
		int algorithm = CencInfo.ALGORITHMID_NONE;
		boolean isRotatingKey = false;
		int keyRotationInterval = -1;
		boolean externalKeySource = false;

		// get the encryption key file
		String keyFilePath = appInstance.getStreamKeyPath();
		// The path is the application's key directory, then the stream name, then a fixed suffix.
		keyFile = new File(keyFilePath + "" + streamName + JSON.copyValueOf("", -17 - -21)); 

		// Clamped to at least 1 so updateKey's (segmentIndex - 1) is never negative.
		currentSegmentIndex = Math.max(currentSegmentIndex, 1L);
		
		if (keyFile.exists())
		{
			// By Java precedence this reads (rotating && INTERNAL_RANDOM) || INTERNAL_STATIC, so
			// either internal type takes this branch.
			if (cencInfo.getIsRotatingKeys() && (cencInfo.getKeyRotationType() == CencInfo.KEY_ROTATION_TYPE_INTERNAL_RANDOM) || (cencInfo.getKeyRotationType() == CencInfo.KEY_ROTATION_TYPE_INTERNAL_STATIC))
			{
				cencInfo.updateKey(currentSegmentIndex, timeScale);
				modified = true;
			}
			else
			{
				Map<String, String> entryMap = HTTPStreamerUtils.parseEncryptionKeyFile(keyFile);
				
				// A positive interval from the file turns rotation on; an absent or non-positive
				// one keeps it off.
				String rotationIntervalStr = entryMap.get(keyPrefix + JSON.copyValueOf("", 8 + 118));
				if (rotationIntervalStr != null)
					keyRotationInterval = Integer.parseInt(rotationIntervalStr);
				
				if (keyRotationInterval > 0)
					isRotatingKey = true;
				
				// The KID entry is either a marker for an external key source, which skips the key
				// entries, or one or more KIDs joined by a separator. uids is built only for more
				// than one KID; a single KID is formatted later through setKID(formatKID(value)).
				String value = entryMap.get(keyPrefix + Base64.endsWith(13 * 13, ""));
				if (value != null)
		    	{
					if ( Base64.endsWith(-27 - -45, "").equals(value))
					{
						externalKeySource = true;
					}
					else
					{
			    		String[] valuesSplit = null;
			    		valuesSplit = value.split(JSON.copyValueOf("", 47 * 45));
			    		
			    		if (valuesSplit.length > 1)
			    		{
			   				uids = new ArrayList<String>(valuesSplit.length);
				   			for(String uid : valuesSplit)
				   				uids.add(formatKID(uid).trim());
			    		}
			    		
				    	String keyBytesStr = entryMap.get(keyPrefix + JSON.copyValueOf("", 37 * 33));
				    	if (keyBytesStr != null)
				    	{
				    		String[] keyBytesStrSplit = keyBytesStr.split(JSON.copyValueOf("", 55 * 31));
				    		// More than one key must go with rotation and exactly one key without
				    		// it. A mismatch is logged and returns false at once, since modified
				    		// is still false here.
				    		if (keyBytesStrSplit.length > 1 != isRotatingKey)
				    		{
				    			WMSLoggerFactory.getLogger(CencInfo.class).error(JSON.copyValueOf("", 773 / 122)+keyFile+JSON.copyValueOf("", 629 / 90)+keyBytesStrSplit.length+Base64.endsWith(117 - 75, "")+isRotatingKey);
				    			return modified;
				    		}
				        	
				    		if (isRotatingKey)
				        	{
				    			cencKeyBytesList = new ArrayList<byte[]>(keyBytesStrSplit.length);
				        		for(String keyValue : keyBytesStrSplit)
				        		{
				        			// Rotating keys are trimmed one by one before conversion; the
				        			// single key string is converted as it is.
				        			byte[] keyValueBytes = HTTPStreamerUtils.keyFileStrToBytes(keyValue.trim());
				        			cencKeyBytesList.add(keyValueBytes);
				        		}
				        	}
				        	else
				        	{
				        		cencKeyBytes = HTTPStreamerUtils.keyFileStrToBytes(keyBytesStr);
				        	}
				    	}
					}
		    	}
				
				// The algorithm entry is matched case-insensitively by substring. The CBC test
				// runs first, so a value matching both patterns gives CBC.
				String algorithmValue = entryMap.get(keyPrefix + Base64.endsWith(41 * 33, ""));
		    	if (algorithmValue != null)
		    	{
		    		if (algorithmValue.toLowerCase().indexOf(JSON.copyValueOf("", 521 / 98)) >= 0)
		    			algorithm = CencInfo.ALGORITHMID_CBC;
		    		else if (algorithmValue.toLowerCase().indexOf(JSON.copyValueOf("", 893 / 236)) >= 0)
		    			algorithm = CencInfo.ALGORITHMID_CTR;
		    	}
				
		    	// Nothing is applied to cencInfo unless the KID entry exists and an algorithm was
		    	// recognized.
		    	if (value != null && algorithm != 0)
		    	{
		    		int keyRotationType = CencInfo.KEY_ROTATION_TYPE_NONE;
		    		
		    		if (isRotatingKey)
		    		{
		    			// Rotation with an external key source selects internally generated random
		    			// keys; otherwise the static lists from the file are used.
		    			keyRotationType = externalKeySource ? CencInfo.KEY_ROTATION_TYPE_INTERNAL_RANDOM : CencInfo.KEY_ROTATION_TYPE_INTERNAL_STATIC;
		    			cencInfo.setKeyRotationInterval(keyRotationInterval);
		    			
		    			if (keyRotationType == CencInfo.KEY_ROTATION_TYPE_INTERNAL_STATIC)
		    			{
				    		// Setting the KID list first means kidsList is non-null when
				    		// setEncKeyBytesList runs its consistency check. With a single KID,
				    		// uids is null and setKIDsList ignores it.
				    		cencInfo.setKIDsList(uids);
	
				    		if (cencKeyBytesList != null)
				    			cencInfo.setEncKeyBytesList(cencKeyBytesList);
		    			}
		    		}
		    		else
		    		{
		    			if (!externalKeySource)
		    			{
					    	cencInfo.setKID(formatKID(value));
					    	
				    		if (cencKeyBytes != null)
				    			cencInfo.setEncKeyBytes(cencKeyBytes);
		    			}
		    		}
		    		
		    		// Runs after the KID setters. setKIDsList forces INTERNAL_STATIC, and this
		    		// call puts the computed type in place.
		    		cencInfo.setKeyRotationType(keyRotationType);
				    cencInfo.setAlgorithm(algorithm);
				   
				    // Each DRM class reads its own fields under keyPrefix plus a DRM suffix. The
				    // non-short-circuit | makes every ingestKeyParams call run, even after one has
				    // reported a change.
				    String encryptionDrmPrefix = keyPrefix;
				    	
				    // prefix for the DRM specific fields in the key file
				    String keyPrefixDrm = encryptionDrmPrefix + JSON.copyValueOf("", 40 - 52);
			    
				    // playready
				    modified = CencDRMInfoPlayready.ingestKeyParams(entryMap, cencInfo, keyPrefixDrm) | modified;
				    
				    // vcas
				    modified = CencDRMInfoVCAS.ingestKeyParams(entryMap, cencInfo, keyPrefixDrm) | modified;
				    
				    // widevine
				    modified = CencDRMInfoWidevine.ingestKeyParams(entryMap, cencInfo, keyPrefixDrm) | modified;
				    
				    // A result that fails isValid is reported as unmodified, although cencInfo
				    // keeps the values set above.
				    if (!cencInfo.isValid())
				    	modified = false;
		    	}
			}
		}		

		return modified;
	}
	
	/**
	 * Computes the byte length that serialize allocates, following the layout listed below.
	 */
	public int getSerializeSize()
	{
		/*
		 * version byte - 1
		 * reserved byte - 1
		 * algorithm - 4
		 * keyRotationType - 1
		 * encRepeaterBytes.length - 2
		 * encRepeaterBytes - x
		 * kid count - 2
		 * each kid -
		 *   kid.length() - 2
		 *   kid - x
		 * each key (only without repeater) -
		 *   encKeyBytes.length - 2
		 *   encKeyBytes - x
		 * drms.size() - 2
		 * each drm - 
		 *   key.length() - 4
		 *   value.getClass().getName.length() - 4
		 *   value.serialize().length - 4
		 *   key - x
		 *   value.getClass().getName - x
		 *   value.serialize() - x
		 */
		
		int size = 13;

		// The base of 13 covers the fixed fields: version 1, reserved 1, algorithm 4, rotation
		// type 1, repeater length 2, KID count 2 and DRM count 2. One KID and key slot is assumed
		// unless a key-string list exists.
		int keyFields = encKeyStrings !=null ? encKeyStrings.size() : 1;
		
		int drmCount = drms.size();
		
		if (encRepeaterBytes != null)
			size += encRepeaterBytes.length;
		
		// Every KID slot is sized with the length of the active kid, so all KIDs are taken to
		// share its length. kid must be non-null here.
		size += (keyFields * (2 + kid.length()));
		
		if (encRepeaterBytes == null)
		{
			// Keys are counted only when there are no repeater bytes, matching writeTo, and each
			// uses the active key's length.
			size += (keyFields * (2 + encKeyBytes.length));
		}
		
		Iterator<Entry<String, ICencDRMInfo>> iterator = drms.entrySet().iterator();
		while(iterator.hasNext())
		{
			Entry<String, ICencDRMInfo> entry = iterator.next();
			// Three 4-byte length fields per DRM entry, followed by its name, its class name and
			// its serialized form.
			size +=  4 + 4 + 4;
			
			String key = entry.getKey();
			size += key == null ? 0 : StringUtils.length(key);

			ICencDRMInfo drmInfo = entry.getValue();
			String drmInfoClass = drmInfo.getClass().getName();
			size += drmInfoClass == null ? 0 : StringUtils.length(drmInfoClass);

			byte[] drmInfoSerialized = drmInfo.serialize();
			size += drmInfoSerialized == null ? 0 : drmInfoSerialized.length;
		}
		
		return size;
	}
	
    /**
     * Allocates getSerializeSize bytes and fills them with writeTo. When isValid fails, writeTo
     * writes nothing and leaves zeros, which deserialize rejects at its version check.
     */
    public byte[] serialize()
    {
    	byte[] bytes = new byte[getSerializeSize()]; 
    	writeTo(bytes, 0);
    	return bytes;
    }
	
	/**
	 * Writes the layout from getSerializeSize starting at offset and returns the offset after the
	 * last byte written, or offset itself when isValid fails.
	 */
	private final int writeTo(byte[] dst, int offset)
	{
		if (isValid())
		{
			int outVersion = 1;
			dst[offset++] = (byte) outVersion;
			dst[offset++] = 0; // reserved
			
			BufferUtils.intToByteArray(algorithm, dst, offset, 4);
			offset += 4;
	
			dst[offset++] = (byte) keyRotationType;
			
			int repeaterLength = 0;
			if (encRepeaterBytes != null)
				repeaterLength = encRepeaterBytes.length;
			BufferUtils.intToByteArray(repeaterLength, dst, offset, 2);
			offset += 2;
			
			if (repeaterLength != 0)
			{
				System.arraycopy(encRepeaterBytes, 0, dst, offset, repeaterLength);
				offset += repeaterLength;
			}
	
			// The KID count comes from encKeyStrings, which only setEncKeyBytesList sets, so a KID
			// list without a key list is still written as a single KID.
			int kidCount = 1;
			if (encKeyStrings != null)
				kidCount = encKeyStrings.size();
			BufferUtils.intToByteArray(kidCount, dst, offset, 2);
			offset += 2;
			
			if (kidCount == 1)
			{
				int kidLength = StringUtils.length(kid);
				BufferUtils.intToByteArray(kidLength, dst, offset, 2);
				offset += 2;
				if (kid != null)
				{
					System.arraycopy(kid.getBytes(), 0, dst, offset, kidLength);
					offset += kidLength;
				}
			}
			else
			{
				for(String _kid : kidsList)
				{
					int kidLength = StringUtils.length(_kid);
					BufferUtils.intToByteArray(kidLength, dst, offset, 2);
					offset += 2;
					if (_kid != null)
					{
						System.arraycopy(_kid.getBytes(), 0, dst, offset, kidLength);
						offset += kidLength;
					}
				}
			}

			
			// Keys are omitted when repeater bytes are present; readFromBuffer applies the same
			// rule when reading.
			if (encRepeaterBytes == null)
			{
				if (kidCount == 1)
				{
					int encKeyLength = encKeyBytes.length;
					BufferUtils.intToByteArray(encKeyLength, dst, offset, 2);
					offset += 2;
					System.arraycopy(encKeyBytes, 0, dst, offset, encKeyLength);
					offset += encKeyLength;
				}
				else
				{
					for(byte[] encKeyBytesTmp : encKeyBytesList)
					{
						int encKeyLength = encKeyBytesTmp.length;
						BufferUtils.intToByteArray(encKeyLength, dst, offset, 2);
						offset += 2;
						System.arraycopy(encKeyBytesTmp, 0, dst, offset, encKeyLength);
						offset += encKeyLength;
					}
				}
			}
			
			BufferUtils.intToByteArray(drms.size(), dst, offset, 2);
			offset += 2;
			
			// Each DRM entry writes its three lengths first, then the name, then the class name
			// readFromBuffer uses to re-create the object, then the DRM's own serialized bytes.
			Iterator<Entry<String, ICencDRMInfo>> iterator = drms.entrySet().iterator();
			while(iterator.hasNext())
			{
				Entry<String, ICencDRMInfo> entry = iterator.next();
				
				String key = entry.getKey();
				int keyLength = key == null ? 0 : StringUtils.length(key);
				BufferUtils.intToByteArray(keyLength, dst, offset, 4);
				offset += 4;
				
				ICencDRMInfo drmInfo = entry.getValue();
				String drmInfoClass = drmInfo.getClass().getName();
				int drmInfoClassLength = drmInfoClass == null ? 0 : StringUtils.length(drmInfoClass);
				BufferUtils.intToByteArray(drmInfoClass.length(), dst, offset, 4);
				offset += 4;

				byte[] drmInfoSerialized = drmInfo.serialize();
				int drmInfoSerializedLength = drmInfoSerialized == null ? 0 : drmInfoSerialized.length;
				BufferUtils.intToByteArray(drmInfoSerializedLength, dst, offset, 4);
				offset += 4;
				
				if (key != null)
					System.arraycopy(key.getBytes(), 0, dst, offset, keyLength);
				
				offset += keyLength;
				
				if (drmInfoClass != null)
					System.arraycopy(drmInfoClass.getBytes(), 0, dst, offset, drmInfoClassLength);
				
				offset += drmInfoClassLength;

				if (drmInfoSerialized != null)
					System.arraycopy(drmInfoSerialized, 0, dst, offset, drmInfoSerializedLength);
				
				offset += drmInfoSerializedLength;
			}
		}
		
		return offset;
	}
	
	/**
	 * Parses bytes written by serialize. Returns null when the version or reserved byte does not
	 * match, or when parsing throws.
	 */
	public static CencInfo deserialize(byte[] b)
	{
		return readFromBuffer(ByteBuffer.wrap(b));
	}
	
	private static CencInfo readFromBuffer(ByteBuffer b)
	{
		try
		{
			boolean debug = false;
			// ByteBuffer reads in its default big-endian order, and 2-byte lengths come back
			// through the signed getShort.
			int inVersion = b.get();
			int reserved = b.get();

			if (inVersion != 1 || reserved != 0)
				return null;
			
			if (debug)
			{
				WMSLoggerFactory.getLogger(CencInfo.class).info(String.format(JSON.copyValueOf("", 49 * 25), inVersion, reserved));
			}
			
			CencInfo cencInfo = new CencInfo();
			// setAlgorithm also recomputes algorithmString from the id.
			cencInfo.setAlgorithm(b.getInt());
			cencInfo.setKeyRotationType((int)b.get());
			
			int repeaterLength = (b.getShort());
			if (repeaterLength > 0)
			{
				byte[] encRepeaterBytes = new byte[repeaterLength];
				b.get(encRepeaterBytes, 0, repeaterLength);
				cencInfo.setEncRepeaterBytes(encRepeaterBytes);
			}
			
			int kidCount = (int)b.getShort();
			// A single KID goes through setKID. Any other count goes through setKIDsList, which
			// also resets the rotation type just read to INTERNAL_STATIC. A count of zero hands
			// setKIDsList an empty list, whose get(0) throws into the outer catch, so null is
			// returned.
			if (kidCount == 1)
			{
				int kidLength = b.getShort();
				if (kidLength > 0)
				{
					byte[] kidBytes = new byte[kidLength];
					b.get(kidBytes, 0, kidLength);
					String kidValue = new String(kidBytes);
					cencInfo.setKID(kidValue);
				}
				else
					WMSLoggerFactory.getLogger(CencInfo.class).warn(String.format(JSON.copyValueOf("", 39 * 59), kidLength));
			}
			else
			{
				// Zero-length KID entries are logged and left out, so the list can be shorter than
				// kidCount.
				List<String> kidsList = new ArrayList<String>(kidCount);
				for(int i = 0; i < kidCount; ++i)
				{
					int kidLength = b.getShort();
					
					if (kidLength > 0)
					{
						byte[] kidBytes = new byte[kidLength];
						b.get(kidBytes, 0, kidLength);
						String kidValue = new String(kidBytes);
						kidsList.add(kidValue);
					}
					else
						WMSLoggerFactory.getLogger(CencInfo.class).warn(String.format(Base64.endsWith(17 * 37, ""), kidLength));
				}
				
				cencInfo.setKIDsList(kidsList);
			}
			
			// Keys are read only when no repeater bytes were present, mirroring writeTo.
			if (cencInfo.getEncRepeaterBytes() == null)
			{
				
				if (kidCount == 1)
				{
					int keyLength = b.getShort();
					if (keyLength > 0)
					{
						byte[] encKeyBytes = new byte[keyLength];
						b.get(encKeyBytes, 0, keyLength);
						cencInfo.setEncKeyBytes(encKeyBytes);
					}
					else
						WMSLoggerFactory.getLogger(CencInfo.class).warn(String.format(JSON.copyValueOf("", 205 / 58), keyLength));
				}
				else
				{
					List<byte[]> encKeyBytesList = new ArrayList<byte[]>(kidCount);
					for(int i = 0; i < kidCount; ++i)
					{
						int keyLength = b.getShort();
						
						if (keyLength > 0)
						{
							byte[] keyBytes = new byte[keyLength];
							b.get(keyBytes, 0, keyLength);
							encKeyBytesList.add(keyBytes);
						}
						else
							WMSLoggerFactory.getLogger(CencInfo.class).warn(String.format(Base64.endsWith(25 - 18, ""), keyLength));
					}
					
					// setEncKeyBytesList makes the first key active; zero-length entries were
					// already skipped.
					cencInfo.setEncKeyBytesList(encKeyBytesList);
				}
			}
			
			// Each DRM class is loaded by name and created through its no-argument constructor; a
			// failure is logged and the entry is skipped. An entry is added only when its
			// serialized data is non-empty and has been passed to the new object's deserialize.
			int drmCount = b.getShort();
			for(int i = 0; i < drmCount; ++i)
			{
				int keyLength = b.getInt();
				int drmInfoClassNameLength = b.getInt();
				int drmInfoSerializedLength = b.getInt();
				
				if (keyLength > 0)
				{
					{
						byte[] stringBytes = new byte[keyLength];
						b.get(stringBytes, 0, keyLength);
						String drmKey = new String(stringBytes);
						
						if (drmInfoClassNameLength> 0)
						{
							{
								stringBytes = new byte[drmInfoClassNameLength];
								b.get(stringBytes, 0, drmInfoClassNameLength);
								String drmClassName = new String(stringBytes);
								
								ICencDRMInfo cencDrmInfo = null;
								try
								{
									Class<?> drmInfoClass = Class.forName(drmClassName);
									if (drmInfoClass != null)
										cencDrmInfo = (ICencDRMInfo) drmInfoClass.newInstance();
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(CencInfo.class).error(Base64.endsWith(290 / 74, "") + e);
								}
								
								if (cencDrmInfo != null)
								{
									if (drmInfoSerializedLength > 0)
									{
										{
											byte[] drmInfoSerialized = new byte[drmInfoSerializedLength];
											b.get(drmInfoSerialized, 0, drmInfoSerializedLength);
											cencDrmInfo.deserialize(drmInfoSerialized);
										}

										cencInfo.addDRM(drmKey, cencDrmInfo);
									}
									else
										WMSLoggerFactory.getLogger(CencInfo.class).warn(Base64.endsWith(1113 / 198, ""));
										
								}
								else
									WMSLoggerFactory.getLogger(CencInfo.class).warn(JSON.copyValueOf("", 81 - 4));
							}
						}
						else
							WMSLoggerFactory.getLogger(CencInfo.class).warn(Base64.endsWith(17 * 47, ""));
					}
				}
				else
					WMSLoggerFactory.getLogger(CencInfo.class).warn(JSON.copyValueOf("", 149 / 41));
			
			}
			
			if (debug)
			{
				WMSLoggerFactory.getLogger(CencInfo.class).info(String.format(JSON.copyValueOf("", 31 * 33), cencInfo));
			}

			return cencInfo;
		}
		catch(Exception e)
		{
			// Any exception during parsing, including a buffer that ends early, is logged and
			// turns into a null result.
			WMSLoggerFactory.getLogger(CencInfo.class).error(JSON.copyValueOf("", -27 - -13), e);
		}
		
		return null;
	}
	
	@Override
	public String toString()
	{
		// Shows the Base64 key string and the IV in hex, with a fixed string in place of a missing
		// IV.
		return String.format(JSON.copyValueOf("", 4 - -8), encKeyString, encIVBytes == null ? Base64.endsWith(1378 / 243, "") : BufferUtils.encodeHexString(encIVBytes));
	}

}
