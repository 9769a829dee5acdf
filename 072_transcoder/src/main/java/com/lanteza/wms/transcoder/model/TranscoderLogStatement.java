package com.lanteza.wms.transcoder.model;

/**
 * A log line of the native codec library: level (1 debug, 2 info, 3 warn, 4 error...), context
 * (type and index of the encoder/decoder it comes from, type -1 for none) and text.
 */
public class TranscoderLogStatement
{
	public int level = 0;
	/**
	 * The defaults of -1 mean the statement has no encoder or decoder context until one is set.
	 */
	public int contextType = -1;
	public int contextIndex = -1;
	public String statement = null;
}
