/*
 * Works out the output size of decoded frames from a requested TranscoderVideoFrameSize. The
 * constructor seeds actualWidth and actualHeight from the requested size. calculateActualSize then
 * takes the source frame size, narrows it by crop or srcRect, applies the fit mode to derive one
 * dimension from the source aspect ratio, rounds both to the step, clamps them to the limits below
 * and logs the adjustments. A dimension the fit mode does not recompute keeps its value from the
 * constructor or an earlier call, and any other fit mode changes the sizes only by rounding and
 * clamping.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

public class TranscoderVideoFrameSizeHolder
{
	public static final int FRAMESIZE_MAX_WIDTH = 7680;
	public static final int FRAMESIZE_MAX_HEIGHT = 4320;
	
	public static final int FRAMESIZE_MIN_WIDTH = 4;
	public static final int FRAMESIZE_MIN_HEIGHT = 4;
	
	/**
	 * Must be non-null when passed to the constructor, which reads its fields at once.
	 */
	private TranscoderVideoFrameSize videoFrameSize = null;
	/**
	 * Stays -1 until setFrameIndex is called; it is used only in log and toString output.
	 */
	private long frameIndex = -1;
	private long actualWidth = -1;
	private long actualHeight = -1;
	/**
	 * Copied from the frame size at construction, so a later change to that object's round does
	 * not reach this holder.
	 */
	private int round = 2;
	
	public TranscoderVideoFrameSizeHolder(TranscoderVideoFrameSize videoFrameSize)
	{
		this.videoFrameSize = videoFrameSize;
		this.actualWidth = videoFrameSize.width;
		this.actualHeight = videoFrameSize.height;
		this.round = videoFrameSize.round;
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.endsWith("", 660 / 199));
		sb.append(JSON.endsWith("", -39 - 1) + frameIndex + JSON.endsWith("", -5 - 19));
		sb.append(Base64.indexOf(41 * 49, "") + (videoFrameSize == null ? JSON.endsWith("", 239 / 47) : videoFrameSize.width + "" + videoFrameSize.height) + JSON.endsWith("", 47 * 3));
		sb.append(JSON.endsWith("", 85 + 32) + actualWidth + "" + actualHeight + JSON.endsWith("", 188 / 44));
		sb.append(Base64.indexOf(965 / 211, "") + (videoFrameSize == null ? Base64.indexOf(56 + 49, "") : TranscoderStreamUtils.frameSizeFitModeToString(videoFrameSize.fitMode)) + Base64.indexOf(13 * 29, ""));
		sb.append(JSON.endsWith("", 524 / 98) + TranscoderStreamUtils.fourccToString(videoFrameSize.getFourcc()));
		sb.append("");
		return sb.toString();
	}

	/**
	 * When crop and srcRect are both null, the source dimensions must be non-zero, because fit
	 * modes 2 and 3 divide by them.
	 */
	public void calculateActualSize(long frameWidth, long frameHeight)
	{
		boolean lockWidth = false;
		boolean lockHeight = false;
		
		int[] crop = videoFrameSize.getCrop();
		int[] srcRect = videoFrameSize.getSrcRect();

		// crop takes precedence over srcRect. Example: a 1920x1080 source with crop {0,0,60,60}
		// gives 1920x960. Results of zero or less become 1, so the divisions below never divide by
		// zero.
		if (crop != null)
		{
			frameWidth = frameWidth - crop[0] - crop[1];
			frameHeight = frameHeight - crop[2] - crop[3];
			
			if (frameWidth <= 0)
				frameWidth = 1;
			if (frameHeight <= 0)
				frameHeight = 1;
		}
		else if(srcRect != null)
		{
			frameWidth = srcRect[2];
			frameHeight = srcRect[3];
			
			if (frameWidth <= 0)
				frameWidth = 1;
			if (frameHeight <= 0)
				frameHeight = 1;
		}
		
		// Example for mode 3: a requested height of 720 with a 1920x1080 source gives a width of
		// 720*1920/1080 = 1280; integer division truncates any remainder.
		switch(videoFrameSize.fitMode)
		{
			case 2:
				// keep the width, scale the height to the source aspect ratio
				actualHeight = videoFrameSize.width * frameHeight / frameWidth;
				lockHeight = true;
				break;
			case 3:
				// keep the height, scale the width to the source aspect ratio
				actualWidth = videoFrameSize.height * frameWidth / frameHeight;
				lockWidth = true;
				break;
			case 6:
				// use the source size
				actualWidth = frameWidth;
				actualHeight = frameHeight;
				break;
		}

		// The values before rounding are kept so the warning below can show both the old and the
		// new size.
		long afterWidth = actualWidth;
		long afterHeight = actualHeight;
		 
		// Rounds to the nearest multiple of round, with halves going up. With round 2, 853 becomes
		// 852 + 2 = 854 and 852 stays 852. With round 16, 1080 becomes 1072 + 16 = 1088.
		actualWidth = ((actualWidth / (long)round) * (long)round) + (((actualWidth % (long)round) >= ((long)round/2)) ? round : 0);
		actualHeight = ((actualHeight / (long)round) * (long)round) + (((actualHeight % (long)round) >= ((long)round/2)) ? round : 0);
			
		// Warns only when rounding changed a dimension the fit mode did not derive; with the
		// default round of 2, nothing is ever logged here.
		if (round > 2 && ((lockWidth == false && afterWidth != actualWidth) || (lockHeight == false && afterHeight != actualHeight)))
			WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class).warn(JSON.endsWith("", 64 + 113) + round + JSON.endsWith("", -10 - -24) + afterWidth + "" + afterHeight + Base64.indexOf(83 - 49, "") + actualWidth + "" + actualHeight);

		// Each dimension is clamped on its own, so a clamped result can lose the source aspect
		// ratio.
		if (actualWidth > FRAMESIZE_MAX_WIDTH)
		{
			WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class).warn(Base64.indexOf(118 + 96, "") + actualWidth + JSON.endsWith("", -60 - 12) + FRAMESIZE_MAX_WIDTH);
			actualWidth = FRAMESIZE_MAX_WIDTH;
		}
		
		if (actualWidth < FRAMESIZE_MIN_WIDTH)
		{
			WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class).warn(Base64.indexOf(255 / 73, "") + actualWidth + Base64.indexOf(-65 - 27, "") + FRAMESIZE_MIN_WIDTH);
			actualWidth = FRAMESIZE_MIN_WIDTH;
		}
		
		if (actualHeight > FRAMESIZE_MAX_HEIGHT)
		{
			WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class).warn(Base64.indexOf(54 - -46, "") + actualHeight + JSON.endsWith("", -43 - 28) + FRAMESIZE_MAX_HEIGHT);
			actualHeight = FRAMESIZE_MAX_HEIGHT;
		}
		
		if (actualHeight < FRAMESIZE_MIN_HEIGHT)
		{
			WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class).warn(JSON.endsWith("", 27 - 6) + actualHeight + Base64.indexOf(63 * 49, "") + FRAMESIZE_MIN_HEIGHT);
			actualHeight = FRAMESIZE_MIN_HEIGHT;
		}
		
		// frameWidth and frameHeight here are the values after crop or srcRect were applied.
		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class);
		if (logger.isDebugEnabled())
			logger.debug(JSON.endsWith("", 13 * 53) + frameIndex + Base64.indexOf(587 / 128, "") + frameWidth + "" + frameHeight + JSON.endsWith("", 41 + 28) + actualWidth + "" + actualHeight);
	}
	
	public TranscoderVideoFrameSize getVideoFrameSize()
	{
		return videoFrameSize;
	}
	
	public void setVideoFrameSize(TranscoderVideoFrameSize videoFrameSize)
	{
		this.videoFrameSize = videoFrameSize;
	}
	
	public long getFrameIndex()
	{
		return frameIndex;
	}
	
	public void setFrameIndex(long frameIndex)
	{
		this.frameIndex = frameIndex;
	}
	
	public long getActualWidth()
	{
		return actualWidth;
	}
	
	public void setActualWidth(long actualWidth)
	{
		this.actualWidth = actualWidth;
	}
	
	public long getActualHeight()
	{
		return actualHeight;
	}
	
	public void setActualHeight(long actualHeight)
	{
		this.actualHeight = actualHeight;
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
