package com.lanteza.wms.mediareader.h264.atom;

/**
 * Codec configuration held in a video sample description (avcC or hvcC).
 */
public interface IQTCodecData
{
	/**
	 * Configuration record bytes of the avcC or hvcC atom of the sample description.
	 */
	public byte[] getCodecSpecificBytes();
}
