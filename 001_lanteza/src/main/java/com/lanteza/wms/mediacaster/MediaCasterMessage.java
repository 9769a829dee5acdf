package com.lanteza.wms.mediacaster;

/**
 * One block of bytes read from a media caster connection, as the decoder hands it on.
 */
public class MediaCasterMessage
{
	private byte[] message = null;

	public byte[] getMessage()
	{
		return message;
	}

	public void setMessage(byte[] message)
	{
		// Stores the array as given; later changes to it show through.
		this.message = message;
	}
}
