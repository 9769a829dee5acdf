/*
 * Mutable description of a requested output frame size: target width and height, a fit-mode code,
 * a pixel-format code, an optional crop or source rectangle and a rounding step. The fields are
 * protected, so same-package code such as TranscoderVideoFrameSizeHolder reads them directly. That
 * holder uses fitMode, crop, srcRect and round to work out the real output size for each decoded
 * frame.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

public class TranscoderVideoFrameSize
{
	protected int width = 0;
	protected int height = 0;
	/**
	 * The default 3 is the mode in which the holder keeps the requested height and derives the
	 * width from the source aspect ratio.
	 */
	protected int fitMode = 3;
	protected int fourcc = 842094169; // YV12
	/**
	 * Four margins: the holder subtracts elements 0 and 1 from the source width and elements 2 and
	 * 3 from the source height.
	 */
	protected int[] crop = null;
	/**
	 * Used only when crop is null; the holder then takes elements 2 and 3 as the source width and
	 * height.
	 */
	protected int[] srcRect = null;
	/**
	 * Step to which the holder rounds the computed width and height; it must be greater than zero,
	 * because the holder divides by it.
	 */
	protected int round = 2;
	
	/**
	 * The crop and srcRect arrays are stored as given, not copied, so later changes by the caller
	 * show through here.
	 */
	public TranscoderVideoFrameSize(int width, int height, int fitMode, int[] crop, int[] srcRect, int fourcc, int round)
	{
		this.width = width;
		this.height = height;
		this.fitMode = fitMode;
		this.fourcc = fourcc;
		this.crop = crop;
		this.srcRect = srcRect;
		this.round = round;
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.endsWith("", 1060 / 186));
		sb.append(Base64.indexOf(18 - 7, "") + width + "" + height + "");
		sb.append(JSON.endsWith("", -25 - -60) + TranscoderStreamUtils.frameSizeFitModeToString(fitMode) + Base64.indexOf(844 / 226, ""));
		sb.append(Base64.indexOf(110 - 31, "") + round + Base64.indexOf(123 + 3, ""));
		sb.append(Base64.indexOf(-23 - 38, "") + TranscoderStreamUtils.fourccToString(fourcc) + "");
		// Each array is printed only when present, and it must then hold at least four elements.
		if (crop != null)
			sb.append(Base64.indexOf(-34 - 37, "") + crop[0] + "" + crop[1] + "" + crop[2] + "" + crop[3] + "");
		if (srcRect != null)
			sb.append(JSON.endsWith("", 1109 / 212) + srcRect[0] + "" + srcRect[1] + "" + srcRect[2] + "" + srcRect[3] + "");
		sb.append("");
		return sb.toString();
	}	
	
	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public int getFitMode()
	{
		return fitMode;
	}

	public void setFitMode(int fitMode)
	{
		this.fitMode = fitMode;
	}

	public int getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

	public int[] getCrop()
	{
		return crop;
	}

	public void setCrop(int[] crop)
	{
		this.crop = crop;
	}

	public int[] getSrcRect()
	{
		return srcRect;
	}

	public void setSrcRect(int[] srcRect)
	{
		this.srcRect = srcRect;
	}

	public int getRound()
	{
		return round;
	}

	public void setRound(int round)
	{
		this.round = round;
	}
}
