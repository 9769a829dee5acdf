/*
 * Abstract base for one DRM system's data: it holds a system id, license URL and PSSH bytes, and
 * subclasses supply serialization, DASH content-protection strings and key handling. The static
 * type lookup reads a tag that is compared against the type constants.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.util.BufferUtils;

public abstract class CencDRMInfo
{
	public static final int	CENC_DRM_INFO_TYPE_PLAYREADY = 0x01;
	public static final int	CENC_DRM_INFO_TYPE_VCAS = 0x02;
	public static final int	CENC_DRM_INFO_TYPE_WIDEVINE = 0x03;

	protected String systemId = null;
	protected String url = null;
	protected byte pssh[] = null;
	
	public abstract byte[] serialize();
	public abstract int serialize(byte[] data, int offset);
	
	public abstract String getNameSpaceString();
	public abstract String getMPEGDashCPString(String kidBase64, boolean useDefaultKID);
	public abstract byte[] getProtectionBytes(boolean returnHeader);

	public abstract String generateRandomKID();
	public abstract byte[] generateKey(byte[] in);
	public abstract void updateKeyInfo(byte[] KID, byte[] CK);
	
	public static int getDrmInfoType(byte[] data)
	{
		// The type tag is the first byte of the serialized data, and an empty array throws.
		byte dataType = (byte) (data[0]);
		return dataType;
	}
	
	public String getURL()
	{
		return url;
	}
	
	public void setURL(String url)
	{
		this.url = url;
	}
	
	public void setSystemId(String keySystemVersion)
	{
		this.systemId = keySystemVersion;
	}
	
	public byte[] getSystemIdBytes()
	{
		// Dashes are removed so a UUID-form id decodes as plain hex. A null systemId throws here.
		byte[] buffer = BufferUtils.decodeHexString(systemId.replace("-", ""));
		byte[] data = null;
		data = new byte[buffer.length];
		System.arraycopy(buffer, 0, data, 0, buffer.length);
		return data;
	}

	public String getSystemId()
	{
		return systemId;
	}

	public byte[] getPssh()
	{
		// Getter returns a copy, while setPssh stores the caller's array itself.
		return pssh!=null?pssh.clone():null;
	}
	
	public void setPssh(byte[] pssh)
	{
		this.pssh = pssh;
	}

	public boolean isComplete()
	{
		// PSSH is not required for completeness.
		return (url!=null && systemId!=null);
	}

}
