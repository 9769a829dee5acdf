package com.lanteza.wms.media.model;

/**
 * Base of the parsed video codec configs. Codecs without NAL unit length prefixes report 0.
 */
public abstract class CodecConfigInfoVideoBase implements ICodecConfigInfoVideo
{
	/**
	 * Codecs whose units carry length prefixes must override this.
	 */
	public int getNALUnitLen()
	{
		return 0;
	}
}
