/*
 * Public-field holder for video encoding settings, each with a fixed default.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderNativeVODTranscoderSettings
{
	/**
	 * Leading zero makes 007 an octal literal, value 7.
	 */
	public int videoCodec = 007;	
	public int videoImplementation = 0;
	public int videoGPUID = -1;
	public int videoProfile = 0;
	public int videoFitMode = 005;
	public int videoWidth = 0;
	public int videoHeight = 0;
	public int videoBitrate = 0;
	public byte[] videoHeader = null;
}
