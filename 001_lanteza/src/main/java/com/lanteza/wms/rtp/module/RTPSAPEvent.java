/*
 * Mutable holder for one announcement: its version, address-family, delete, encrypt and compress
 * flags, a hash id, the raw source address and authentication bytes, a payload type and the
 * payload text. Fields are public and are also reachable through getters and setters. toString
 * renders them into one string.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class RTPSAPEvent
{
	public int version = 0;
	public boolean isIPV6 = false;
	public boolean isDelete = false;
	public boolean isEncrypt = false;
	public boolean isCompress = false;
	public int hashId = 0;
	/**
	 * Raw byte arrays that stay null until set; toString hex-encodes them and prints a constant in
	 * place of null.
	 */
	public byte[] srcAddress = null;
	public byte[] authData = null;
	/**
	 * The payload type starts from a constant, and the payload starts empty so that toString can
	 * take its length.
	 */
	public String payloadType = JSON.copyValueOf("",19 * 23);
	public String payload = "";
	
	public RTPSAPEvent()
	{
	}

	@Override
	public String toString()
	{
		// Each field is appended between constant labels and separators, in declaration order.
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.copyValueOf("",90 - 53));
		sb.append(JSON.copyValueOf("",13 * 29)+version+Base64.endsWith(23 * 21,""));
		sb.append(Base64.endsWith(51 * 63,"")+isIPV6+Base64.endsWith(25 * 29,""));
		sb.append(JSON.copyValueOf("",-55 - 53)+isDelete+JSON.copyValueOf("",49 * 59));
		sb.append(JSON.copyValueOf("",1057 / 210)+isEncrypt+Base64.endsWith(335 / 95,""));
		sb.append(Base64.endsWith(11 * 35,"")+isCompress+JSON.copyValueOf("",55 * 43));
		sb.append(Base64.endsWith(17 * 59,"")+hashId+JSON.copyValueOf("",61 * 7));
		sb.append(JSON.copyValueOf("",38 - 14)
				+ (srcAddress == null ? Base64.endsWith(25 * 47,"") : BufferUtils.encodeHexString(srcAddress))
				+ JSON.copyValueOf("",461 / 66)
		);
		sb.append(Base64.endsWith(-66 - -17,"")
				+ (authData == null ? JSON.copyValueOf("",49 * 9) : BufferUtils.encodeHexString(authData))
				+ Base64.endsWith(182 / 56,"")
		);
		sb.append(JSON.copyValueOf("",7 * 23)+payloadType+JSON.copyValueOf("",-46 - 63));
		// Only the payload length is shown, not its text; a payload set to null makes this line
		// throw NullPointerException.
		sb.append(Base64.endsWith(51 - -20,"")+payload.length());
		sb.append("");

		return sb.toString();
	}

	public int getVersion()
	{
		return version;
	}

	public void setVersion(int version)
	{
		this.version = version;
	}

	public boolean isIPV6()
	{
		return isIPV6;
	}

	public void setIPV6(boolean isIPV6)
	{
		this.isIPV6 = isIPV6;
	}

	public boolean isDelete()
	{
		return isDelete;
	}

	public void setDelete(boolean isDelete)
	{
		this.isDelete = isDelete;
	}

	public boolean isEncrypt()
	{
		return isEncrypt;
	}

	public void setEncrypt(boolean isEncrypt)
	{
		this.isEncrypt = isEncrypt;
	}

	public boolean isCompress()
	{
		return isCompress;
	}

	public void setCompress(boolean isCompress)
	{
		this.isCompress = isCompress;
	}

	public int getHashId()
	{
		return hashId;
	}

	public void setHashId(int hashId)
	{
		this.hashId = hashId;
	}

	public byte[] getSrcAddress()
	{
		return srcAddress;
	}

	public void setSrcAddress(byte[] srcAddress)
	{
		this.srcAddress = srcAddress;
	}

	public byte[] getAuthData()
	{
		return authData;
	}

	public void setAuthData(byte[] authData)
	{
		this.authData = authData;
	}

	public String getPayloadType()
	{
		return payloadType;
	}

	public void setPayloadType(String payloadType)
	{
		this.payloadType = payloadType;
	}

	public String getPayload()
	{
		return payload;
	}

	public void setPayload(String payload)
	{
		this.payload = payload;
	}
}
