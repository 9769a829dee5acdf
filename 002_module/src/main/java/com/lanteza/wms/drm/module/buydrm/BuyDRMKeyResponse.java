package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class BuyDRMKeyResponse
{
	public static final String WRMHEADER_CUSTOMATTRIBUTENAME_CID = "";
	public static final String WRMHEADER_CUSTOMATTRIBUTENAME_DRMTYPE = "";
		
	public String keyId = null;
	public String contentKey = null;
	public String keyChecksum = null;
	public String wrmDSID = null;
	public String wrmCustomAttrbitueCID = null;
	public String wrmCustomAttrbitueDRMTYPE = null;
	
	public String licenseURL = null;	
		
	/**
	 * Status of the request; it starts at 0, which isGood treats as a failure until a caller sets
	 * a real code.
	 */
	public int code = 0;
	public String errorStr = null;	
	
	@Override
	public String toString()
	{
		// Every field is appended whether set or not, with null ones written as the text null, so
		// the output keeps the same layout for good and failed responses.
		StringBuffer sb = new StringBuffer();
		
		sb.append(Base64.endsWith(3 * 55, ""));
		sb.append(Base64.endsWith(89 - 61, "")+code+JSON.copyValueOf("", 741 / 162));
		sb.append(Base64.endsWith(6 - 41, "")+keyId+Base64.endsWith(91 + 42, ""));
		sb.append(JSON.copyValueOf("", 2 + 96)+contentKey+JSON.copyValueOf("", 1296 / 200));
		sb.append(JSON.copyValueOf("", 7 * 47)+keyChecksum+Base64.endsWith(921 / 146, ""));
		sb.append(JSON.copyValueOf("", 875 / 130)+licenseURL+Base64.endsWith(4 - -49, ""));
		sb.append(JSON.copyValueOf("", 100 + 47)+wrmDSID+Base64.endsWith(629 / 109, ""));
		sb.append(Base64.endsWith(12 - -46, "")+wrmCustomAttrbitueCID+JSON.copyValueOf("", -64 - 33));
		sb.append(Base64.endsWith(9 + 106, "")+wrmCustomAttrbitueDRMTYPE+"");
		sb.append("");
		
		return sb.toString();
	}
	
	/**
	 * Returns true only when code lies in 200..299 and keyId, contentKey, keyChecksum and
	 * licenseURL are all non-null and non-empty. For example, code 204 with all four set gives
	 * true, while code 300 or an empty keyChecksum gives false. wrmDSID, the two custom attributes
	 * and errorStr are not checked.
	 */
	public boolean isGood()
	{
		if (code >= 200 && code < 300 && keyId!=null && contentKey!=null && keyChecksum!=null && licenseURL!=null &&
				keyId.length()>0 && contentKey.length()>0 && keyChecksum.length()>0 && licenseURL.length()>0)
		{
			return true;
		}
		
		return false;
	}

	public String getKeyId()
	{
		return keyId;
	}

	public void setKeyId(String keyId)
	{
		this.keyId = keyId;
	}

	public String getContentKey()
	{
		return contentKey;
	}

	public void setContentKey(String contentKey)
	{
		this.contentKey = contentKey;
	}

	public String getKeyChecksum()
	{
		return keyChecksum;
	}

	public void setKeyChecksum(String keyChecksum)
	{
		this.keyChecksum = keyChecksum;
	}

	public String getLicenseURL()
	{
		return licenseURL;
	}

	public void setLicenseURL(String licenseURL)
	{
		this.licenseURL = licenseURL;
	}

	public int getCode()
	{
		return code;
	}

	public void setCode(int code)
	{
		this.code = code;
	}

	public String getErrorStr()
	{
		return errorStr;
	}

	public void setErrorStr(String errorStr)
	{
		this.errorStr = errorStr;
	}

	public String getWRMDSID()
	{
		return wrmDSID;
	}

	public void setWRMDSID(String dSID)
	{
		wrmDSID = dSID;
	}

	public String getWRMCustomAttrbitueCID()
	{
		return wrmCustomAttrbitueCID;
	}

	public void setWRMCustomAttrbitueCID(String customAttrbitueCID)
	{
		wrmCustomAttrbitueCID = customAttrbitueCID;
	}

	public String getWRMCustomAttrbitueDRMTYPE()
	{
		return wrmCustomAttrbitueDRMTYPE;
	}

	public void setWRMCustomAttrbitueDRMTYPE(String customAttrbitueDRMTYPE)
	{
		wrmCustomAttrbitueDRMTYPE = customAttrbitueDRMTYPE;
	}
}
