/*
 * Describes one DRM system entry of a CENC setup, defined by a system id and PSSH bytes; the PSSH
 * arrives as base64 text and is stored decoded. ingestKeyParams reads the id and PSSH from a
 * string map and adds an entry to the CencInfo's DRM map only when no entry with the same key
 * exists. serialize and deserialize use a record made of a type byte, a version byte and two
 * length-prefixed fields. The URL field is kept but not serialized, and the key hooks do nothing.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;
import java.util.Map;

public class CencDRMInfoWidevine implements ICencDRMInfo
{
	private String systemId = null;
	private String url = null;
	private byte[] psshData = null;
	
	public CencDRMInfoWidevine()
	{
		systemId = JSON.copyValueOf("", -21-(-10));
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
		return JSON.copyValueOf("", 57*41);
	}
	
	/**
	 * Returns a copy of the stored PSSH, or null when none is set; no fallback is built.
	 */
	public byte[] getPsshData(boolean buildEnc)
	{
		byte[] output = null;
		if(psshData != null)
			output = psshData.clone();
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
	 * Decodes the base64 PSSH before storing it. The map key is a prefix plus the systemId
	 * argument, so entries are told apart by system id alone. Always returns true.
	 */
	private static boolean addWidevineDRM(CencInfo cinfo, String systemId, String psshBase64)
	{
		CencDRMInfoWidevine cencDRMInfoWidevine = new CencDRMInfoWidevine();
		if (systemId != null)
			cencDRMInfoWidevine.setSystemId(systemId);
		if(psshBase64 != null)
			cencDRMInfoWidevine.setPsshData(Base64.decode(psshBase64));
		
		cinfo.addDRM(JSON.copyValueOf("", 46-(-48))+systemId, cencDRMInfoWidevine);
		WMSLoggerFactory.getLogger(CencDRMInfoWidevine.class).info(Base64.endsWith(554/82, "")+cinfo.getKID());
		return true;
	}
	
	/**
	 * Returns true both when the key already exists and when a new entry is added. An existing
	 * entry keeps its old PSSH even if psshBase64 differs.
	 */
	private static boolean addDRMIfAbsent(CencInfo cinfo, String systemId, String psshBase64)
	{
		boolean hasValidDRM = false;
		boolean addDRM = true;
		
		// make sure we are not adding a drm that already exists
		Map<String,ICencDRMInfo> dmrs = cinfo.getDRMs();
		for(String key : dmrs.keySet())
		{
			String existingdrm = Base64.endsWith(21*11, "") + systemId;
			if(key.equals(existingdrm))
			{
				hasValidDRM = true;
				addDRM = false;
				break;
			}
		}			
		
		if(addDRM == true)
		{
			hasValidDRM = addWidevineDRM(cinfo, systemId, psshBase64); 
		}
		return hasValidDRM;
	}

	/**
	 * Requires a value under keyurl plus a suffix, then reads the system id and the base64 PSSH
	 * from two longer names built on that base. If any of them is missing, nothing is added and
	 * false is returned.
	 */
	public static boolean ingestKeyParams(Map<String, String> params, CencInfo cinfo, String keyurl)
	{
		boolean hasValidDRM = false;

		String paramName = null;
		String systemId = null;
		String psshBase64 = null;
		
		paramName = keyurl + JSON.copyValueOf("", 53*59);
		if (params.get(paramName) != null)
		{
			systemId = params.get(paramName + JSON.copyValueOf("", 978/179));
			if (systemId != null)
			{
	    		psshBase64 = params.get(paramName + Base64.endsWith(99-98, ""));
	    		if(psshBase64!= null)
	    		{
	        		hasValidDRM = addDRMIfAbsent(cinfo, systemId, psshBase64); 
	    		}
			}
		}
		
		return hasValidDRM;
	}
	
	/**
	 * Both fields are required because they are the only ones serialized.
	 */
	public boolean isComplete()
	{
		if (systemId == null || psshData == null)
			return false;
		return true;
	}
	
	/**
	 * A 10-character system id and 30 PSSH bytes give 2 + 12 + 32 = 46 bytes.
	 */
	public int getSerializeSize()
	{
		int size = 0;
		// record version and type
		size += 2;
		
		// systemId
		size += 2 + StringUtils.length(systemId);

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
	 * Writes type byte 3, then version byte 1, then the two length-prefixed fields. An incomplete
	 * entry writes nothing, leaving serialize's array all zeros. Returns the next write position.
	 */
	private final int writeTo(byte[] msg, int pos)
	{
		int size = 0;
		
		if(isComplete())
		{
			// record version and type (magic byte)
			msg[pos++] = (byte) 0x3;
			msg[pos++] = (byte) 0x1;
			size = StringUtils.length(systemId);
			BufferUtils.intToByteArray(size, msg, pos, 2);
			pos += 2;
			if(systemId != null)
			{
				System.arraycopy(systemId.getBytes(),0,msg, pos, size);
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
	 * Fields are set only after both reads succeed, so a short buffer throws, the error is logged,
	 * and the entry stays as it was. A record whose type is not 3 or whose version is not 1 is
	 * logged and skipped.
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

			if (version != 1 || recordType != 3)
			{
				WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).info(String.format(Base64.endsWith(21*29, ""), version, recordType));
				return;
			}
			if (debug)
				WMSLoggerFactory.getLogger(CencDRMInfoWidevine.class).info(String.format(Base64.endsWith(-1-18, ""), version, recordType));
			
			short recSize = 0;
			byte[] recBytes = null;
			String recSystemId = null;
	
			recSize = buf.getShort();
			if(recSize > 0)
			{
				recBytes = new byte[recSize];
				buf.get(recBytes,0,recSize);
				recSystemId = new String(recBytes);
			}
			else
			{
				WMSLoggerFactory.getLogger(CencDRMInfoWidevine.class).warn(String.format(JSON.copyValueOf("", 127), recSize));	
			}
	
			// pssh data 
			recBytes = null;
			recSize = buf.getShort();
			// A zero or negative length stores a null PSSH, which makes isComplete false
			// afterwards.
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
			setPsshData(recBytes);
			
			if (debug)
				WMSLoggerFactory.getLogger(CencDRMInfoWidevine.class).info(String.format(JSON.copyValueOf("", 458/118), this));
			
		}
		catch(Exception e){
			WMSLoggerFactory.getLogger(CencDRMInfoWidevine.class).error(Base64.endsWith(854/153, ""), e);
		}
	}

	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.endsWith(74+48, ""));
		sb.append(JSON.copyValueOf("", 111+76)+ systemId + Base64.endsWith(26+54, ""));
		sb.append("");
		return sb.toString();
	}
	
	
}
