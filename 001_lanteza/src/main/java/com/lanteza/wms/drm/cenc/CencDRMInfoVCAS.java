/*
 * Describes one DRM system entry of a CENC setup that carries a system id, a license URL and
 * optional PSSH bytes, and stores itself in a CencInfo's DRM map. ingestKeyParams reads the
 * entry's settings from a string map, splits the license URL list and passes each URL to
 * addDRMIfAbsent, which adds an entry only when no matching key is already in the map. serialize
 * and deserialize move an entry to and from a compact record: a type byte, a version byte, then
 * three fields, each prefixed with a 2-byte length. Key generation is not supported, and the key
 * hooks do nothing.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;
import java.util.Map;

public class CencDRMInfoVCAS implements ICencDRMInfo
{
	/**
	 * Starts as the default set in the constructor; deserialize sets it to null when the stored id
	 * has length zero or less.
	 */
	private String systemId = null;
	private String url = null;
	private byte[] psshData = null;
	
	public CencDRMInfoVCAS()
	{
		systemId = Base64.endsWith(127-33, "");
	}
	
	public void setSystemId(String systemId)
	{
		this.systemId = systemId;		
	}

	public String getSystemId()
	{
		return systemId;
	}

	public String getURL()
	{
		return url;
	}
	
	public void setURL(String url)
	{
		this.url = url;
	}

	public String getMPEGDashCPSubElements(boolean buildEnc)
	{
		return null;
	}

	
	public String getSystemName()
	{
		return Base64.endsWith(-48-47, "");
	}

	
	/**
	 * Returns a copy of the stored PSSH bytes, so callers cannot change this entry's array. With
	 * none stored, it builds a 4-byte length followed by the URL bytes, so a 20-byte URL gives a
	 * 24-byte array. buildEnc is not read.
	 */
	public byte[] getPsshData(boolean buildEnc)
	{
		byte[] output = null;
		if(psshData != null)
			output = psshData.clone();
		else
		{
			// length-prefixed license URL
			byte bytes[] = url.getBytes();
			output = new byte[4+bytes.length];
			BufferUtils.intToByteArray(bytes.length, output, 0, 4);
			System.arraycopy(bytes, 0, output, 4, bytes.length);
		}
		
		return output;
	}

	public void setPsshData(byte[] psshData)
	{
		this.psshData = psshData;
	}

	public String getNameSpaces()
	{
		return null;
	}
	
	public boolean supportsKeyGeneration() {
		return false;
	}
		
	public byte[] generateKey(byte[] key)
	{
		return null;
	}
	
	public void updateKeyInfo(byte[] key, byte[] iv)
	{
		return;
	}

	/**
	 * Always returns true. The entry keeps the constructor's default id when systemId is null, but
	 * the map key is built from the systemId argument together with a prefix and the license URL.
	 */
	private static boolean addVCASDRM(CencInfo cinfo, String licenseURL, String systemId)
	{
		CencDRMInfoVCAS cencDRMInfoVCAS = new CencDRMInfoVCAS();
		if (systemId != null)
			cencDRMInfoVCAS.setSystemId(systemId);
		cencDRMInfoVCAS.setURL(licenseURL);
		cinfo.addDRM(Base64.endsWith(522/155, "")+systemId+""+licenseURL, cencDRMInfoVCAS);
		WMSLoggerFactory.getLogger(CencDRMInfoVCAS.class).info(Base64.endsWith(802/184, "")+cinfo.getKID());
		return true;
	}
	
	/**
	 * Returns true both when a matching key already exists and when a new entry is added, so the
	 * caller learns whether the URL ends up covered. The match is made on the URL as passed; the
	 * URL is trimmed only for the entry that gets added.
	 */
	private static boolean addDRMIfAbsent(CencInfo cinfo, String licenseURL, String systemId)
	{
		boolean hasValidDRM = false;
		boolean addDRM = true;
		
		// make sure we are not adding a drm that already exists
		Map<String,ICencDRMInfo> dmrs = cinfo.getDRMs();
		// Scans every key; the candidate key depends only on the arguments, so it is the same on
		// each pass.
		for(String key : dmrs.keySet())
		{
			String existingdrm = Base64.endsWith(-58-63, "") + systemId + "" + licenseURL;
			if(key.equals(existingdrm))
			{
				hasValidDRM = true;
				addDRM = false;
				break;
			}
		}			
		
		if(addDRM == true)
		{
			licenseURL = licenseURL.trim();
			hasValidDRM = addVCASDRM(cinfo, licenseURL, systemId); 
		}
		return hasValidDRM;
	}

	/**
	 * A value must exist under keyurl plus a suffix, but that value only gates the lookup; the
	 * system id and license URL are read from two longer names built on that same base. If any of
	 * the three is missing, the method returns false and leaves cinfo untouched.
	 */
	public static boolean ingestKeyParams(Map<String, String>params, CencInfo cinfo, String keyurl)
	{
		boolean hasValidDRM = false;
		
		String paramName = null;
		String licenseURL = null;
		String systemId = null;
		
		paramName = keyurl + Base64.endsWith(-36-13, "");
		if (params.get(paramName) != null)
		{
			systemId = params.get(paramName + JSON.copyValueOf("", 15*27));
			if (systemId != null)
			{
    			licenseURL = params.get(paramName + JSON.copyValueOf("", 125+64));
    			if(licenseURL != null)
    			{
		    		String urlList[] = null;
		    		// split list if more than one url exists
		    		urlList = licenseURL.split(Base64.endsWith(41*13, ""));
		        	if(urlList.length > 1)
		        	{
		    			for(String url : urlList)
		    			{
		    				hasValidDRM |= addDRMIfAbsent(cinfo,url.trim(),systemId);
		        		}
		        	}
		        	else 
		        	{
		        		// With a single URL, the string goes in untrimmed, so the duplicate check
		        		// sees any surrounding spaces.
		        		hasValidDRM = addDRMIfAbsent(cinfo,licenseURL,systemId);
		        	}
    			}
			}
		}
		
		return hasValidDRM; 
	}
	
	/**
	 * Only the system id and URL are required; PSSH data is optional because getPsshData can build
	 * it from the URL.
	 */
	public boolean isComplete()
	{
		if (url == null || systemId == null)
			return false;
		return true;
	}
	
	/**
	 * Each length field takes 2 bytes, so a 10-character system id, a 20-character URL and no PSSH
	 * give 2 + 12 + 22 + 2 = 38 bytes.
	 */
	public int getSerializeSize()
	{
		int size = 0;
		// record version and type
		size += 2;
		
		// systemId
		size += 2 + StringUtils.length(systemId);
		// url
		size += 2 + StringUtils.length(url);
		// pssh data
		size += 2 + (psshData != null ? psshData.length : 0);
		
		return size;
	}

	public byte[] serialize() 
	{
		byte buf[] = new byte[getSerializeSize()];
		writeTo(buf,0);
		return buf;
	}
	
	/**
	 * If the entry is incomplete, nothing is written, and serialize returns its freshly allocated,
	 * all-zero array. Otherwise the method returns the position just after the last byte written.
	 */
	private final int writeTo(byte[] msg, int pos)
	{
		int size = 0;
		
		if(isComplete())
		{
			// record version and type (magic byte)
			msg[pos++] = (byte) 0x2;
			msg[pos++] = (byte) 0x1;
			size = StringUtils.length(systemId);
			BufferUtils.intToByteArray(size, msg, pos, 2);
			pos += 2;
			if(systemId != null)
			{
				System.arraycopy(systemId.getBytes(),0,msg, pos, size);
				pos += size;
			}
			
			// url
			size = StringUtils.length(url);
			BufferUtils.intToByteArray(size, msg, pos, 2);
			pos += 2;
			if(url != null)
			{
				url.getBytes();
				System.arraycopy(url.getBytes(),0,msg, pos, size);
				pos += size;
			}
			
			// pssh data 
			size = 0;
			if(psshData != null)
				size = psshData.length;
			BufferUtils.intToByteArray(size, msg, pos, 2);
			pos += 2;
			if(size != 0)
			{
				System.arraycopy(psshData,0,msg, pos, size);
				pos += size;
			}
		}
		
		return pos;        
	}
	
	public void deserialize(byte[] buf)
	{
		deserialize(ByteBuffer.wrap(buf));
	}
	
	/**
	 * Values are held in locals and applied only after all three fields are read, so a buffer that
	 * runs short throws, the error is logged, and this entry is left unchanged. Lengths are read
	 * as signed shorts, and a zero or negative length leaves the field null.
	 */
	public void deserialize(ByteBuffer buf)
	{
		try {
			boolean debug = false;
			
			byte b = 0;
						
			b = buf.get();
			int recordType = b;
			b = buf.get();
			int version = b;

			// A record of any other type or version is logged and skipped, leaving this entry as
			// it was.
			if (version != 1 || recordType != 2)
			{
				WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).info(String.format(Base64.endsWith(57-(-9), ""), version, recordType));
				return;
			}
			if (debug)
				WMSLoggerFactory.getLogger(CencDRMInfoVCAS.class).info(String.format(Base64.endsWith(7*35, ""), version, recordType));
			
			short recSize = 0;
			byte[] recBytes = null;
			String recSystemId = null;
			String recUrl = null;
	
			recSize = buf.getShort();
			if(recSize > 0)
			{
				recBytes = new byte[recSize];
				buf.get(recBytes,0,recSize);
				recSystemId = new String(recBytes);
			}
			else
			{
				WMSLoggerFactory.getLogger(CencDRMInfoVCAS.class).warn(String.format(Base64.endsWith(-8 - (-30), ""), recSize));
			}
	
			recSize = buf.getShort();
			if(recSize > 0)
			{
				recBytes = new byte[recSize];
				buf.get(recBytes,0,recSize);
				recUrl = new String(recBytes);
			}
			else 
			{
				WMSLoggerFactory.getLogger(CencDRMInfoVCAS.class).warn(String.format(Base64.endsWith(61*23, ""),recSize));					
			}
			
			recSize = buf.getShort();
			if(recSize > 0)
			{
				recBytes = new byte[recSize];
				buf.get(recBytes,0,recSize);
			}
			else
			{
				recBytes = null;
			}
			
			setSystemId(recSystemId);
			setURL(recUrl);
			setPsshData(recBytes);
			
			if (debug)
				WMSLoggerFactory.getLogger(CencDRMInfoVCAS.class).info(String.format(Base64.endsWith(-31 - 28, ""), this));
			
		}
		catch(Exception e){
			WMSLoggerFactory.getLogger(CencDRMInfoVCAS.class).error(Base64.endsWith(59-37, ""), e);
		}
		
	}

	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.endsWith(42+109, ""));
		sb.append(Base64.endsWith(25+17, "")+ systemId + JSON.copyValueOf("", 31*39));
		sb.append(JSON.copyValueOf("", 220/47) + url + "");
		sb.append("");
		return sb.toString();
	}
	
	
}
