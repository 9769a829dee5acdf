/*
 * Declares one DRM system's common-encryption description: system id and name, URL, PSSH data,
 * MPEG-DASH content-protection markup, optional key generation from a key id, and byte
 * serialization.
 */
package com.lanteza.wms.drm.cenc;

public interface ICencDRMInfo
{
	public byte[] generateKey(byte[] kidBytes);
	public byte[] getPsshData(boolean isHexUUID);
	public String getSystemId();
	public void deserialize(byte[] bytes);
	public byte[] serialize();
	public void setPsshData(byte[] psshData);
	public String getMPEGDashCPSubElements(boolean isHexUUID);
	public void updateKeyInfo(byte[] kidBytes, byte[] encKeyBytes);
	public String getURL();
	public String getNameSpaces();
	public void setURL(String url);
	public boolean isComplete();
	public boolean supportsKeyGeneration();
	public String getSystemName();
	public void setSystemId(String systemId);
}
