/*
 * Holds the PlayReady DRM data for a CENC stream (key info, system id, license URL and optional
 * raw PSSH bytes) and turns it into MPEG-DASH ContentProtection text, PSSH bytes and a
 * length-prefixed binary record. The static ingestKeyParams reads entries from a string map under
 * a key-name prefix and calls addDRMIfMissing for each listed DRM name. That method calls
 * addDRMFromKeyFile, which parses a key file, fills in key id, content key and checksum according
 * to the CencInfo's rotation mode, and registers a new instance on the CencInfo. serialize and
 * deserialize must keep the same field order: flag, version, systemId, url, key info, PSSH.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CencDRMInfoPlayready implements ICencDRMInfo
{
	/**
	 * generateKey, updateKeyInfo, isComplete and writeTo read this without a null check, so it
	 * must be set before any of them is called.
	 */
	private PlayReadyKeyInfo keyInfo = null;
	private String systemId = null;	
	private String url = null;
	/**
	 * When set, this raw PSSH payload takes priority over bytes built from keyInfo in getPsshData.
	 */
	private byte[] psshData = null;
	
	public CencDRMInfoPlayready()
	{
		// Starts with a default system id string; setSystemId or deserialize replace it.
		systemId = JSON.copyValueOf("", 1330 / 210);
	}

	@Override
	public void setSystemId(String systemId)
	{
		this.systemId = systemId;
	}
	
	@Override
	public String getSystemId()
	{
		return systemId;
	}

	/**
	 * Decodes systemId as a hex string and returns a fresh copy of the decoded bytes, so callers
	 * may change the result freely; a null systemId throws NullPointerException.
	 */
	public byte[] getSystemIdBytes()
	{
		byte[] inOutSystemIdBytes = BufferUtils.decodeHexString((systemId.replace("","")));
		int len = inOutSystemIdBytes.length;
		byte[] tmpSystemIdBytes = new byte[len];
		System.arraycopy(inOutSystemIdBytes, 0, tmpSystemIdBytes, 0, len);

		return tmpSystemIdBytes;
	}

	@Override
	public String getURL()
	{
		return url;
	}
	
	@Override
	public void setURL(String url)
	{
		this.url = url;
	}	
	
	/**
	 * Builds newline-terminated lines that each start with prefix. Without a protection header
	 * (keyInfo or its header bytes null) only one line carrying systemId is produced; otherwise
	 * three lines: one with systemId, one wrapping the Base64 header, and a closing line.
	 */
	public String getMPEGDashCPString2(String prefix, boolean isHexUUID)
	{
		String mspr_pro = encodeProtectionHeader(isHexUUID);

		String outsStr = null;
		if (mspr_pro == null)
			outsStr = prefix + JSON.copyValueOf("", 126 - 15) + Base64.endsWith(23 * 19, "") + systemId + JSON.copyValueOf("", -8 - -9) + "\n";
		else
			outsStr = prefix + Base64.endsWith(32 - -30, "") + JSON.copyValueOf("", 761 / 117) + systemId + JSON.copyValueOf("", 11 * 29) + "\n" +
			prefix + JSON.copyValueOf("%&'()*+,", 748 / 135) + JSON.copyValueOf("", 488 / 146) +
					 mspr_pro +
		       		 Base64.endsWith(17 * 27, "") + "\n" +
					 prefix + Base64.endsWith(-33 + 38, "") + "\n";		
	
		return outsStr;
	}

	@Override
	public String getMPEGDashCPSubElements(boolean isHexUUID)
	{
		// Returns null when no protection header can be built; otherwise the Base64 header sits
		// between two fixed strings.
		String mspr_pro = encodeProtectionHeader(isHexUUID);
		String outsStr = null;
		if (mspr_pro != null)
			outsStr = JSON.copyValueOf("", 4 + 56) +  mspr_pro +  JSON.copyValueOf("", 51 * 55);	
	
		return outsStr;
	}


	@Override
	public String getSystemName()
	{
		return JSON.copyValueOf("", 115 + 29);
	}

	@Override
	public byte[] getPsshData(boolean isHexUUID)
	{
		// Order of preference: a clone of stored psshData, then header bytes from keyInfo, then
		// null. The header call uses the same arguments as encodeProtectionHeader, so the PSSH
		// payload and the DASH header text come from identical bytes.
		byte[] outPsshBytes = null;
		if (psshData != null)
		{
			outPsshBytes = psshData.clone();
		}
		else if (keyInfo != null)
			outPsshBytes = keyInfo.getProtectionHeaderBytes(isHexUUID,1,0);
		return outPsshBytes;
	}
	
	@Override
	public void setPsshData(byte[] psshData)
	{
		// The array is stored as passed, not copied, so later changes by the caller show through
		// here and in serialize.
		this.psshData = psshData;
	}

	@Override
	public String getNameSpaces()
	{
		return Base64.endsWith(37 * 59, "");
	}

	/**
	 * Base64-encodes the key info's protection header with option flag 8. The null result when
	 * keyInfo or the header is missing is what both DASH methods use to choose their shorter
	 * output.
	 */
	private final String encodeProtectionHeader(boolean isHexUUID)
	{
		String encodedHeader = null;

		if (keyInfo != null)
		{
			byte[] headerBytes = keyInfo.getProtectionHeaderBytes(isHexUUID,1,0);
			if (headerBytes != null)
				encodedHeader = Base64.encodeBytes(headerBytes, 8);
		}

		return encodedHeader;
	}
	
	/**
	 * A non-null key info always overwrites url with its license URL, even when that URL is null;
	 * passing null keeps the current url. A missing WRMDSID is filled with a default string on the
	 * shared key info object itself.
	 */
	public void setPlayReadyKeyInfo(PlayReadyKeyInfo keyInfo)
	{
		this.keyInfo = keyInfo;
		if (keyInfo != null)
		{
			this.url = keyInfo.getLicenseURL();
			if (keyInfo.getWRMDSID() == null)
			{
				keyInfo.setWRMDSID(JSON.copyValueOf("", -17 - -9));
			}
		}
	}
	
	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return keyInfo;
	}

	@Override
	public boolean supportsKeyGeneration()
	{
		return true;
	}

	/**
	 * Returns null when kidBytes or the key info's seed is null; the key is derived from the kid
	 * and the seed.
	 */
	@Override
	public byte[] generateKey(byte[] kidBytes)
	{
		byte[] encKeyBytes = null;
		byte[] seed = keyInfo.getSeed();
		if (kidBytes != null && seed != null)
		{
			encKeyBytes = PlayReadyKeyInfo.generateContentKey(kidBytes, seed);
		}
		
		return encKeyBytes;
	}


	/**
	 * The checksum is recomputed from the same kid and key, so the three values on keyInfo stay
	 * consistent.
	 */
	@Override
	public void updateKeyInfo(byte[] kidBytes, byte[] encKeyBytes)
	{
		keyInfo.setKeyId(kidBytes);
		keyInfo.setContentKey(encKeyBytes);
		byte[] checkSum = PlayReadyKeyInfo.generateChecksum(kidBytes,encKeyBytes);
		keyInfo.setChecksum(checkSum);
	}

    /**
     * Chooses how to fill the key info from the CencInfo rotation settings: rotation type 2 uses
     * one kid and always derives the key from the seed; type 1 uses a list of kids and keys;
     * anything else uses one static key, derived only when none is given. Returns true only when
     * the key info is complete and a new instance was registered; any exception is logged and
     * yields false.
     */
    private static boolean addDRMFromKeyFile(Map<String, String> _keyMap,CencInfo _cencInfo,String _keyName,String _drmName,String _systemId)
    {
    	boolean bAddDRM = false;
    	try
    	{
    		PlayReadyKeyInfo keyInfo = PlayReadyUtils.parseKeyFile(_keyMap,_keyName+"");
    		if (keyInfo != null)
    		{
    			CencDRMInfoPlayready cencDRM = new CencDRMInfoPlayready();
    	    	// The algorithm is copied before any key is generated so the key info is
    	    	// configured for it.
    	    	keyInfo.setAlgorithmId(_cencInfo.getAlgorithm());
        		 		
        		List<byte[]> kidBytesList = null;
        		List<byte[]> encKeyBytesList = null;
        		List<String> kidList = null;
        		byte[] encKeyBytes = null;
        		byte[] kidBytes = null;
				boolean bChecksumUpdated = false;

        		if (_cencInfo.getIsRotatingKeys() && _cencInfo.getKeyRotationType() == 2)
        		{
        	    	kidBytes = _cencInfo.getKIDBytes();
        	    	if (kidBytes == null)
        	    	{
        	    		// A random KID is stored on the CencInfo so later readers see the same id,
        	    		// which is why it is re-read through getKIDBytes below.
        	    		_cencInfo.setKID(_cencInfo.generateRandomKID());
        	    	}
        	    	
        			keyInfo.setKeyId(_cencInfo.getKIDBytes());

        		    kidBytes = keyInfo.getKeyId();
        			byte[] seed = keyInfo.getSeed();

        			// With a null seed no key is derived, nothing is set, and the key info will
        			// most likely fail isComplete below.
        			if (kidBytes != null && seed != null)
       				{
       					encKeyBytes = PlayReadyKeyInfo.generateContentKey(kidBytes, seed);
       				}
     			        		    			
    				if (encKeyBytes != null && kidBytes != null)
    				{
    					keyInfo.setContentKey(encKeyBytes);
    					_cencInfo.setEncKeyBytes(encKeyBytes);
    					byte[] checkSum = PlayReadyKeyInfo.generateChecksum(kidBytes,encKeyBytes);
    					keyInfo.setChecksum(checkSum);

    					WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).info(JSON.copyValueOf("", 21 * 9)+keyInfo.getKeyIdAsString() + JSON.copyValueOf("", 33 - 17) + Base64.encodeBytes(checkSum));
       				}
    				
        		}
        		else if (_cencInfo.getIsRotatingKeys() && _cencInfo.getKeyRotationType() == 1)
        		{
        			encKeyBytesList = _cencInfo.getEncKeyBytesList();
        			kidBytesList = _cencInfo.getKIDsBytesList();
    				boolean bGenKeys = false;

        			// Keys are generated only when the CencInfo has no key list; an existing list
        			// is reused as is and must line up index by index with the kid list.
        			if (encKeyBytesList == null)
        			{
        				encKeyBytesList = new ArrayList<byte[]>();
        				
        				byte[] seed = keyInfo.getSeed();
        				  					
        				if (kidBytesList != null && kidBytesList.size() > 0 && seed != null)
        				{
        		    		for(byte[] kidBytesItem : kidBytesList)
        		    		{
	        					// Each key is derived from its own kid and the shared seed, so
	        					// encKeyBytesList.get(i) pairs with kidBytesList.get(i).
	        					encKeyBytes = PlayReadyKeyInfo.generateContentKey(kidBytesItem, seed);
	        					encKeyBytesList.add(encKeyBytes);
        		    		}
	
        					_cencInfo.setEncKeyBytesList(encKeyBytesList);
        					bGenKeys = true;
        				}
         			}
        			
        			if (kidBytesList != null && kidBytesList.size() > 0 && encKeyBytesList != null && encKeyBytesList.size() > 0)
        			{
        				keyInfo.setKeyId(kidBytesList.get(0));
        				keyInfo.setContentKey(encKeyBytesList.get(0));
        				// The checksum is recomputed when keys were just generated or none exists;
        				// otherwise the key file's checksum is kept.
        				if (bGenKeys || keyInfo.getChecksum() == null)
        					keyInfo.setChecksum(PlayReadyKeyInfo.generateChecksum(_cencInfo.getKIDBytes(),keyInfo.getContentKey()));

        				kidList = _cencInfo.getKIDsList();
        				// Indexes both byte lists with the kidList bounds, so each must be at
        				// least as long as kidList; a shorter list throws inside the try and the
        				// method returns false.
        				for(int i=0;i<kidList.size();i++)
        				{
        					byte[] checkSum = PlayReadyKeyInfo.generateChecksum((byte[])kidBytesList.get(i),(byte[])encKeyBytesList.get(i));
        					WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).info(JSON.copyValueOf("", -19 - 25)+kidList.get(i) +"" + Base64.encodeBytes((byte[])kidBytesList.get(i)) + JSON.copyValueOf("", 35 * 51) + Base64.encodeBytes(checkSum));
        				}
        			}
        		}
        		else
        		{
        		    encKeyBytes = _cencInfo.getEncKeyBytes();
        		    kidBytes = _cencInfo.getKIDBytes();
       		    	if (kidBytes == null)
       		    	{
        	    		_cencInfo.setKID(_cencInfo.generateRandomKID());
        	    	}

        			keyInfo.setKeyId(_cencInfo.getKIDBytes());

        		    // The key is derived only when the CencInfo supplies none; bChecksumUpdated
        		    // then forces a fresh checksum below.
        		    if (encKeyBytes == null)
    				{
        			    kidBytes = keyInfo.getKeyId();
        				byte[] seed = keyInfo.getSeed();
        				if (kidBytes != null && seed != null)
        				{
        					encKeyBytes = PlayReadyKeyInfo.generateContentKey(kidBytes, seed);
        					_cencInfo.setEncKeyBytes(encKeyBytes);
        					bChecksumUpdated = true;
        				}
    				}
        			
        			if (encKeyBytes != null)
        			{
        				keyInfo.setContentKey(encKeyBytes);
        				if (bChecksumUpdated || keyInfo.getChecksum() == null)
        					keyInfo.setChecksum(PlayReadyKeyInfo.generateChecksum(_cencInfo.getKIDBytes(),encKeyBytes));
        				WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).info(JSON.copyValueOf("", 63 * 27)+ keyInfo.getKeyIdAsString() + JSON.copyValueOf("", 82 - 81) + Base64.encodeBytes(keyInfo.getChecksum()));
        			}
        		}
    			
    			// The registration key joins a fixed prefix string, systemId and drmName.
    			if (keyInfo.isComplete())
    			{
        			cencDRM.setPlayReadyKeyInfo(keyInfo);
            		cencDRM.setSystemId(_systemId);
            		_cencInfo.addDRM(JSON.copyValueOf("", 43 + 13)+_systemId+""+_drmName, cencDRM);
            		bAddDRM = true;
    			}
    			else
    				WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).error(Base64.endsWith(43 * 39, ""));
    		}
    	}
    	catch (Exception ex)
    	{
    		WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).error(Base64.endsWith(-6 - 58, ""),ex);
    	}
    	
    	return bAddDRM;
    }	
    
    /**
     * Returns true without parsing when a registered DRM name equals a prefix string followed by
     * systemId and drmName; otherwise the result of addDRMFromKeyFile.
     */
    private static boolean addDRMIfMissing(Map<String, String> _keyMap,CencInfo _cencInfo,String _keyName,String _drmName,String _systemId)
    {
    	boolean bAddDRM = false;
		boolean bMissingDRM = true;
		
    	for(String drmName : _cencInfo.getDRMs().keySet())
    	{ 
			if (drmName.equals(Base64.endsWith(43 - 3, "")+_systemId + "" + _drmName))
    		{
    			bAddDRM = true;
    			bMissingDRM = false;
    			break;
    		}
    	}

		if (bMissingDRM)
    	{
			bAddDRM = addDRMFromKeyFile(_keyMap,_cencInfo,_keyName,_drmName.trim(),_systemId);
    	}
    	
    	return bAddDRM;
    }

    /**
     * Needs three map entries: drmIdKey (keyName plus a suffix), and system id and DRM list
     * entries whose keys extend drmIdKey; if any is missing it returns false. drmIdKey is passed
     * on as the key name, so key files are parsed under that longer prefix.
     */
    public static boolean ingestKeyParams(Map<String, String> _keyMap,CencInfo _cencInfo,String _keyName)
    {
    	boolean bAddDRM = false;
	
    	 String drmIdKey = null;
    	 String systemIdKey = null;
    	 String drmsKey = null;
    	 String drmEntry = null;
    	 
     	drmIdKey = _keyName+Base64.endsWith(55 * 41, "");
		if (_keyMap.get(drmIdKey) != null)
		{
         	systemIdKey = drmIdKey+Base64.endsWith(295 / 82, "");
    		String systemId = _keyMap.get(systemIdKey);
    		if (systemId != null)
    		{
            	drmsKey = drmIdKey+JSON.copyValueOf("", 7 * 41);
            	drmEntry = _keyMap.get(drmsKey);
            	if (drmEntry != null)
            	{
            		String drmNames[] = null;
            		// The DRM list entry is split into names. With two names addDRMIfMissing runs
            		// twice and the OR makes the result true if either call adds or finds its DRM;
            		// a single entry is passed without trimming.
            		drmNames = drmEntry.split(Base64.endsWith(48 - 62, "")); 	
            		if (drmNames.length > 1)
            		{
	            		for(String drmName : drmNames)
	            			bAddDRM |= addDRMIfMissing(_keyMap, _cencInfo, drmIdKey, drmName.trim(), systemId);
            		}
            		else
            			bAddDRM = addDRMIfMissing(_keyMap, _cencInfo, drmIdKey, drmEntry, systemId);
            	}
    		}
    	}
		
    	return bAddDRM;
    }

	@Override
	public boolean isComplete()
    {
    	// psshData is not required; keyInfo must be non-null or this throws.
    	return url != null && systemId != null && keyInfo.isComplete();
    }
    
	/**
	 * Must match writeTo byte for byte: 2 header bytes, then 2-byte lengths for systemId and url,
	 * a 4-byte length for the key info and a 2-byte length for PSSH. Example: a 36-char systemId,
	 * a 20-char url, a 100-byte key info and no PSSH give 2+38+22+104+2 = 168.
	 */
	public int getSerializeSize()
    {
    	int size = 2							//isComplete, version
    			+ 2+StringUtils.length(systemId)	//isComplete && systemId
    			+ 2+StringUtils.length(url)			//isComplete && url
    			+ 4+(keyInfo == null?0:keyInfo.getSerializeSize())
				+ 2+(psshData != null ? psshData.length : 0);

    	return size;
    }

	@Override
    public byte[] serialize()
    {
		// The buffer is sized before writing; when incomplete, writeTo writes nothing and the
		// zero-filled array starts with flag 0, which makes deserialize stop at once.
		int size = getSerializeSize();
		byte[] outBytes = new byte[size];
		writeTo(outBytes,0);
    	return outBytes;
    }

	private final int writeTo(byte[] outBytes, int offset)
	{
    	if (isComplete())
    	{
      		// Version 2 tells deserialize that a PSSH length field follows the key info.
      		outBytes[offset++] = 1;		// complete, serialize bytes is available
      		outBytes[offset++] = 2;		

    		int dataSize = StringUtils.length(systemId);
    		BufferUtils.intToByteArray(dataSize, outBytes, offset, 2);
    		offset+=2;
    		if (systemId != null)
    		{
    			System.arraycopy(systemId.getBytes(), 0, outBytes,offset, dataSize);
    			offset += dataSize;
    		}

    		dataSize = StringUtils.length(url);
    		BufferUtils.intToByteArray(dataSize, outBytes, offset, 2);
    		offset+=2;
    		if (url != null)
    		{
    			System.arraycopy(url.getBytes(), 0, outBytes,offset, dataSize);
    			offset += dataSize;
    		}

			byte[] tmpBytes = keyInfo.serialize();
     		dataSize = 0;
    		if (tmpBytes != null)
    			dataSize = tmpBytes.length;
    		// The key info gets a 4-byte length because it can be larger than the string fields.
    		BufferUtils.intToByteArray(dataSize, outBytes, offset, 4);
    		offset+=4;
    		if (tmpBytes != null)
    		{
    			System.arraycopy(tmpBytes, 0, outBytes,offset, dataSize);
    		}
    		// Advanced even when tmpBytes is null, which is harmless because dataSize is then 0.
    		offset+=dataSize;
    		
    		dataSize = 0;
    		if (psshData != null)
    			dataSize = psshData.length;
    		BufferUtils.intToByteArray(dataSize, outBytes, offset, 2);
    		offset+=2;
    		if (dataSize != 0)
    		{
    			System.arraycopy(psshData, 0, outBytes,offset,dataSize);
    			offset+=dataSize;
    		}
    	}

		// Returns the end offset, equal to the start offset when the object is incomplete.
		return offset;

	}
	
	@Override
	public void deserialize(byte[] bytes)
	{
		deserialize(ByteBuffer.wrap(bytes));
	}
	
	/**
	 * Reads the fields in writeTo order; a flag other than 1 logs and returns with no field
	 * changed.
	 */
	public void deserialize(ByteBuffer bytes)
	{
		try
		{
	        // A constant 0, so the debug logging below never runs.
	        final int debug=0;
	        byte completeFlag = bytes.get();
			byte version = bytes.get();

			if (completeFlag != 1)
			{
				WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).info(String.format(JSON.copyValueOf("", 57 * 11),version,completeFlag));
	    		return;
			}

			if (debug > 0)
				WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).info(String.format(Base64.endsWith(67 + 80, ""),version,completeFlag));

    		// getShort is signed, so a zero or negative length leaves the value null and only logs
    		// a warning.
    		short datasize = bytes.getShort();
    		String systemId = null;
    		if (datasize > 0)
    		{
    			byte[] tmpBytes = new byte[datasize];
    			bytes.get(tmpBytes,0,datasize);
    			systemId = new String(tmpBytes);
    		}
    		else
    		{
    			WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).warn(String.format(JSON.copyValueOf("", -44 - 32),datasize));
    		}

    		datasize = bytes.getShort();
    		String url = null;
    		if (datasize > 0)
    		{
    			byte[] tmpBytes = new byte[datasize];
    			bytes.get(tmpBytes,0,datasize);
    			url = new String(tmpBytes);
    		}
    		else
    		{
    			WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).warn(String.format(Base64.endsWith(253 / 58, ""),datasize));
    		}

    		PlayReadyKeyInfo currentKeyInfo = null;
    		int keyInfoSize = bytes.getInt();
    		if (keyInfoSize > 0)
    		{
    			byte[] tmpBytes = new byte[keyInfoSize];
    			bytes.get(tmpBytes,0,keyInfoSize);
    			// The key info is read from its own wrapped slice, so its parser cannot run past
    			// its declared length.
    			currentKeyInfo = (PlayReadyKeyInfo) PlayReadyKeyInfo.deserialize(ByteBuffer.wrap(tmpBytes));
    		}
    		else
    		{
    			WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).warn(String.format(JSON.copyValueOf("", 1360 / 233),keyInfoSize));
    		}
    		
    		byte[] psshData = null;
    		// Records written before version 2 end after the key info, so no PSSH length is read
    		// for them.
    		if (version >= 2) // only CENCInfo version >= 2 has psshData field
    		{
    			datasize = bytes.getShort();
				if (datasize > 0)
				{
					psshData = new byte[datasize];
					bytes.get(psshData,0,datasize);
				}
    		}

    		// Fields are assigned only after every read succeeds, so a buffer that runs short
    		// throws, is caught, and leaves the object unchanged.
    		setSystemId(systemId);
    		setURL(url);
    		setPsshData(psshData);
    		// Called last because it replaces url with the key info's license URL whenever a key
    		// info was read.
    		setPlayReadyKeyInfo(currentKeyInfo);

    		if (debug > 0)
    			WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).info(String.format(JSON.copyValueOf("", 19 * 43), this));
    	}
    	catch(Exception ex)
    	{
     	   WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).error(Base64.endsWith(38 + 38, ""),ex);
    	}
	}

	
	/**
	 * Joins labelled systemId, url and key info text; a null key info contributes an empty string.
	 */
	@Override
	public String toString()
	{
		    StringBuffer outBytes = new StringBuffer();
		    
    		outBytes.append(Base64.endsWith(47 * 55, ""));
    		outBytes.append(JSON.copyValueOf("", 14 + 86) + systemId + Base64.endsWith(73 + 100, ""));
    		outBytes.append(JSON.copyValueOf("", 69 + 121) + url + Base64.endsWith(10 + 86, "") );
    		outBytes.append(JSON.copyValueOf("", -32 - -16) + (keyInfo != null ? keyInfo.toString():"") + JSON.copyValueOf("", 75 + 21) );
    		outBytes.append("");
		
    	return outBytes.toString();
    }
}
