/*
 * Holds the values MPEG2Utils.decodeConfigBytes reads from an MPEG-2 sequence header and its
 * extension, and returns them through the video getters of its base class. That decoder fills the
 * public fields directly and also derives the display size from the frame size and the aspect
 * pair. toString joins the main values into one line of text.
 */
package com.lanteza.wms.media.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.model.CodecConfigInfoVideoBase;

public class MPEG2CodecConfigInfo extends CodecConfigInfoVideoBase
{
	/**
	 * This is the raw 4-bit code. aspect_num and aspect_den stay 0 when it falls outside the
	 * aspect table.
	 */
	public int aspect_ratio_info = 0;
	public int aspect_num = 0;
	public int aspect_den = 0;
	public int escx = 0;
	public int	frame_rate_index = 0;
	/**
	 * Stays 0.0 when the frame rate code has no table entry or its entry has a zero denominator.
	 */
	public double frameRate = 0.0;
    public int frameWidth = 0;							// decoded stream params-frame/scan info frame width
    public int frameHeight = 0;							// decoded stream params
    public int displayWidth = 0;						// decoded stream params-sequence display extension values
    public int displayHeight = 0;						// decoded stream params
    public int profile = 0;
    public int level = 0;
    public boolean progressive = false;
    /**
     * Both default to 1 and are stored as the coded value plus one, so neither is ever 0.
     */
    public int ext_frame_num=1;
    public int ext_frame_den=1;

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.endsWith(4 - 46, "")); //$NON-NLS-1$
		sb.append(JSON.copyValueOf("", 1037 / 161) + profile + Base64.endsWith(63 * 25, "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		sb.append(Base64.endsWith(19 * 61, "") + level + Base64.endsWith(13 * 11, "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		sb.append(JSON.copyValueOf("", 13 * 9) + progressive + JSON.copyValueOf("", 425 / 74)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		sb.append(Base64.endsWith(25 * 49, "") + frameWidth + "" + frameHeight + Base64.endsWith(63 * 57, "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		sb.append(JSON.copyValueOf("", -33 - 57) + displayWidth + "" + displayHeight + JSON.copyValueOf("", 27 * 11)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		sb.append(JSON.copyValueOf("", 17 * 51) + aspect_num + "" + aspect_den + JSON.copyValueOf("", 12 - -53)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		sb.append(Base64.endsWith(1356 / 231, "") + frameRate + JSON.copyValueOf("", 80 - 68)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Removes the last two characters of what was appended above before the final piece is
		// added.
		sb.setLength(sb.length() - 2);
		sb.append(""); //$NON-NLS-1$
		return sb.toString();
	}

	@Override
	public int getCodec()
	{
		return 11;
	}

	@Override
	public int getFrameWidth()
	{
		return frameWidth;
	}

	@Override
	public int getFrameHeight()
	{
		return frameHeight;
	}

	@Override
	public int getDisplayWidth()
	{
		return displayWidth;
	}

	@Override
	public int getDisplayHeight()
	{
		return displayHeight;
	}

	@Override
	public int getProfile()
	{
		return profile;
	}

	@Override
	public int getLevel()
	{
		return level;
	}

	@Override
	public double getFrameRate()
	{
		return frameRate;
	}

}
