package com.lanteza.wms.mediareader.h264.atom;

/**
 * One entry of the font table of a 3GPP timed text sample description (tx3g ftab).
 */
public class QTTX3GFont
{
	/**
	 * ID that style records use to refer to this font.
	 */
	public int fontId = 0;
	public String fontName = null;

	public QTTX3GFont()
	{
	}
}
