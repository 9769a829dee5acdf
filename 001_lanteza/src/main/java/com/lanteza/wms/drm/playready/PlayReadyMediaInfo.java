package com.lanteza.wms.drm.playready;

/**
 * PlayReady protection header of a file: system id and the header data that follows it.
 */
public class PlayReadyMediaInfo
{
	private byte[] systemId = null;
	private byte[] extraData = null;

	public byte[] getSystemId()
	{
		return systemId;
	}

	public void setSystemId(byte[] systemId)
	{
		this.systemId = systemId;
	}

	/**
	 * The system id as a GUID string (8-4-4-4-12 hex digits).
	 */
	public String getSystemIdAsString()
	{
		if (systemId == null)
			return null;
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < systemId.length; i++)
		{
			// Dashes before bytes 4, 6, 8 and 10 give the 8-4-4-4-12 grouping of a 16 byte id.
			if (i == 4 || i == 6 || i == 8 || i == 10)
				buf.append('-');
			// The byte is signed; the mask after the shift keeps only the high nibble, e.g. 0xA5
			// gives 'a' then '5'.
			buf.append(Character.forDigit((systemId[i] >> 4) & 0x0F, 16));
			buf.append(Character.forDigit(systemId[i] & 0x0F, 16));
		}
		return buf.toString();
	}

	public byte[] getExtraData()
	{
		return extraData;
	}

	public void setExtraData(byte[] extraData)
	{
		this.extraData = extraData;
	}
}
