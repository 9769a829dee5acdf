/*
 * Holds the video encoding settings for one transcoder stream destination and queues requests that
 * a transcoding consumer picks up later. Scalar settings are plain fields with getters and
 * setters. Crop, padding, the source and destination rectangles, overlays, overlay images, frame
 * grab requests, the frame size index and the caption-copy flag are guarded by one private lock
 * object. Producers call setters, addOverlay, clearOverlay or grabFrame. A consumer polls
 * isOverlayAvailable or isFrameGrabAvailable, drains the queue with the matching getAndClear
 * method, and uses the checkAndClear flags to learn whether padding or the destination rectangle
 * changed since its last check.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamDestinationVideo extends TranscoderStreamDestinationBase implements ITranscoderOverlayProvider, ITranscoderOverlayImages, ITranscoderFrameGrabProvider
{
	private int frameSizeFitMode = 3;
	private int frameSizeWidth = 0;
	private int frameSizeHeight = 0;
	/**
	 * Starts at -1 and is read and written only under lock.
	 */
	private long frameSizeIndex = -1;
	private int displayWidth = 0;
	private int displayHeight = 0;
	private int frameWidth = 0;
	private int frameHeight = 0;
	private String profile = JSON.indexOf("", -50 - -16);
	private boolean keyFrameIntervalFollowSource = true;
	private int keyFrameIntervalMaxInterval = 90;
	private int keyFrameIntervalMinInterval = 8;
	private int keyFrameIntervalInterval = 90;
	/**
	 * Same value that encoderToFourcc returns for any encoder other than 8, so init changes it
	 * only when the codec is 8.
	 */
	private int fourcc = 842094169;
	private int skipFrameCount = 0;
	private int[] crop = null;
	private int[] srcRect = null;
	private int[] padding = null;
	/**
	 * Set by setPadding and reset only by checkAndClearDidPaddingChange, so it means "changed
	 * since the consumer last asked".
	 */
	private boolean didPaddingChange = false;
	private int[] dstRect = null;
	private boolean didDstRectChange = false;
	/**
	 * Not guarded by lock, and getEncodingParameters returns this same map, so changes made
	 * through the returned map reach this destination.
	 */
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	private boolean logEncodingParameters = false;
	/**
	 * Overlay images persist until replaced, unlike overlays, which are drained on each read.
	 */
	private Map<Integer, TranscoderVideoOverlayFrame> overlayImages = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	private Map<Integer, TranscoderVideoOverlayFrame> overlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	/**
	 * Single monitor shared by every synchronized accessor here, so a drain and a concurrent add
	 * never interleave.
	 */
	private Object lock = new Object();
	private List<TranscoderFrameGrabHolder> frameGrabs = new ArrayList<TranscoderFrameGrabHolder>();
	private boolean copyCEA608CaptionsFromSourceStream = true;
	private long scaleMode = 1;
	
	/**
	 * A second call with the same name replaces the earlier value.
	 */
	public void addEncodingParameter(String name, String value)
	{
		encodingParameters.put(name, value);
	}
	
	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}
	
	/**
	 * Only links the parent; the property-driven settings and fourcc keep their defaults until
	 * init runs.
	 */
	public TranscoderStreamDestinationVideo(TranscoderStreamDestination parent)
	{
		destination = parent;
	}
	
	/*
	 * Convert an encoder to a fourcc
	 */
	public static int encoderToFourcc(int encoder, int codec)
	{
		// The result depends only on encoder: 8 gives 808596553, and any other value keeps this
		// default.
		int fourcc = 842094169;

		switch (encoder)
		{
			case 8:
				fourcc = 808596553;
				break;
		}
		
		return fourcc;
	}
	
	public void init(TranscoderStreamDestination parent)
	{
		// Runs first so the inherited codec and implementation fields are read after the base
		// initialisation when fourcc is derived below.
		super.init(parent);
		
		// Each lookup falls back to the field's current value, so an absent property keeps the
		// default.
		WMSProperties props = parent.getProperties();
		logEncodingParameters = props.getPropertyBoolean(Base64.split(207, ""), logEncodingParameters);
		copyCEA608CaptionsFromSourceStream = props.getPropertyBoolean(Base64.split(6, ""), copyCEA608CaptionsFromSourceStream);
		scaleMode = props.getPropertyLong(JSON.indexOf("", 399), scaleMode);
		
		// Recomputed on every init, overwriting any value given earlier through setFourcc.
		fourcc = encoderToFourcc(codec, implementation);
	}
	
	public String toString()
	{
		StringBuffer out = new StringBuffer();

		int codecAsInt = codec;
		out.append(Base64.split(5, ""));
		// A codec of -1 gets a fixed label instead of going through FLVUtils.videoCodecToString.
		out.append(Base64.split(-104, "") + (codecAsInt == -1 ? Base64.split(188, "") : FLVUtils.videoCodecToString(codecAsInt)) + JSON.indexOf("", 3));
		
		out.append(JSON.indexOf("", 32) + implementation + JSON.indexOf("", 183));
		out.append(Base64.split(2475, "") + TranscoderStreamUtils.fourccToString(fourcc) + JSON.indexOf("", 4));
		out.append(JSON.indexOf("", 741) + this.bitrate + Base64.split(5, ""));
		out.append(JSON.indexOf("", 3) + profile + Base64.split(1161, ""));
		out.append(Base64.split(413, "") + this.keyFrameIntervalFollowSource + JSON.indexOf("", -38));
		out.append(JSON.indexOf("", 2107) + this.keyFrameIntervalMaxInterval + Base64.split(35, ""));
		out.append(Base64.split(59, "") + this.keyFrameIntervalMinInterval + JSON.indexOf("", 60));
		out.append(Base64.split(118, "") + TranscoderStreamUtils.frameSizeFitModeToString(frameSizeFitMode) + JSON.indexOf("", -4));
		out.append(JSON.indexOf("", 3) + frameSizeWidth + "" + frameSizeHeight + JSON.indexOf("", 6));
		out.append(JSON.indexOf("", 7) + displayWidth + "" + displayHeight + Base64.split(73, ""));
		out.append(JSON.indexOf("", 173) + frameWidth + "" + frameHeight + "");
		
		// Each optional four-element array is printed only when it is set, so an unset crop,
		// padding or rectangle adds nothing.
		if (crop != null)
			out.append(JSON.indexOf("", -20) + crop[0] + "" + crop[1] + "" + crop[2] + "" + crop[3] + "");
		
		if (padding != null)
			out.append(JSON.indexOf("", 4) + padding[0] + "" + padding[1] + "" + padding[2] + "" + padding[3] + "");
		
		if (srcRect != null)
			out.append(JSON.indexOf("", 73) + srcRect[0] + "" + srcRect[1] + "" + srcRect[2] + "" + srcRect[3] + "");
		
		if (dstRect != null)
			out.append(Base64.split(3, "") + dstRect[0] + "" + dstRect[1] + "" + dstRect[2] + "" + dstRect[3] + "");
		
		out.append("");
		return out.toString();
	}

	public int getFrameSizeFitMode()
	{
		return frameSizeFitMode;
	}

	public void setFrameSizeFitMode(int frameSizeFitMode)
	{
		this.frameSizeFitMode = frameSizeFitMode;
	}

	public int getFrameSizeWidth()
	{
		return frameSizeWidth;
	}

	public void setFrameSizeWidth(int frameSizeWidth)
	{
		this.frameSizeWidth = frameSizeWidth;
	}

	public int getFrameSizeHeight()
	{
		return frameSizeHeight;
	}

	public void setFrameSizeHeight(int frameSizeHeight)
	{
		this.frameSizeHeight = frameSizeHeight;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public int getFrameWidth()
	{
		return frameWidth;
	}

	public void setFrameWidth(int frameWidth)
	{
		this.frameWidth = frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
	}

	public void setFrameHeight(int frameHeight)
	{
		this.frameHeight = frameHeight;
	}

	public String getProfile()
	{
		return profile;
	}

	public void setProfile(String profile)
	{
		this.profile = profile;
	}

	public boolean isKeyFrameIntervalFollowSource()
	{
		return keyFrameIntervalFollowSource;
	}

	public void setKeyFrameIntervalFollowSource(boolean keyFrameIntervalFollowSource)
	{
		this.keyFrameIntervalFollowSource = keyFrameIntervalFollowSource;
	}

	public int getKeyFrameIntervalMaxInterval()
	{
		return keyFrameIntervalMaxInterval;
	}

	public void setKeyFrameIntervalMaxInterval(int keyFrameIntervalMaxInterval)
	{
		this.keyFrameIntervalMaxInterval = keyFrameIntervalMaxInterval;
	}

	public int getKeyFrameIntervalMinInterval()
	{
		return this.keyFrameIntervalMinInterval;
	}

	public void setKeyFrameIntervalMinInterval(int keyFrameIntervalMinInterval)
	{
		this.keyFrameIntervalMinInterval = keyFrameIntervalMinInterval;
	}

	public int getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

	public int getSkipFrameCount()
	{
		return skipFrameCount;
	}

	public void setSkipFrameCount(int skipFrameCount)
	{
		this.skipFrameCount = skipFrameCount;
	}

	public int getKeyFrameIntervalInterval()
	{
		return keyFrameIntervalInterval;
	}

	public void setKeyFrameIntervalInterval(int keyFrameIntervalInterval)
	{
		this.keyFrameIntervalInterval = keyFrameIntervalInterval;
	}
	
	/*
	 * Check if crop is set
	 */
	public boolean isCrop()
	{
		boolean ret = false;
		
		synchronized(lock)
		{
			ret = crop != null;
		}
		
		return ret;
	}
	
	/*
	 * Get the crop property
	 */
	public int[] getCrop()
	{
		int[] ret = null;
		
		synchronized(lock)
		{
			// Returns the stored array itself, so writing to the result changes the crop this
			// destination holds.
			ret = crop;
		}
		
		return ret;
	}
	
	/*
	 * Set the crop property
	 */
	public void setCrop(int[] crop)
	{
		synchronized(lock)
		{
			this.crop = crop;
		}
	}
	
	/*
	 * Check and clear the did padding change flag
	 */
	public boolean checkAndClearDidPaddingChange()
	{
		boolean ret = false;
		
		synchronized(lock)
		{
			// Reading and resetting in one lock hold means a setPadding that runs between the two
			// steps cannot be lost; each setPadding makes this return true at most once.
			ret = didPaddingChange;
			didPaddingChange = false;
		}
		
		return ret;
	}
	
	/*
	 * Check if padding is set
	 */
	public boolean isPadding()
	{
		boolean ret = false;
		
		synchronized(lock)
		{
			ret = padding != null;
		}
		
		return ret;
	}
	
	/*
	 * Get the padding property
	 */
	public int[] getPadding()
	{
		int[] ret = null;
		
		synchronized(lock)
		{
			ret = padding;
		}
		
		return ret;
	}
	
	/*
	 * Set the padding property
	 */
	public void setPadding(int[] padding)
	{
		synchronized(lock)
		{
			this.padding = padding;
			// The flag is raised on every call, even when padding is set to null or to the same
			// array, so the consumer also learns about removals.
			this.didPaddingChange = true;
		}
	}
	
	/**
	 * Unlike padding and dstRect, srcRect and crop have no change flag, so a consumer has to
	 * compare values itself.
	 */
	public boolean isSrcRect()
	{
		boolean ret = false;
		
		synchronized(lock)
		{
			ret = srcRect != null;
		}
		
		return ret;
	}
	
	public int[] getSrcRect()
	{
		int[] ret = null;
		
		synchronized(lock)
		{
			ret = srcRect;
		}
		
		return ret;
	}
	
	public void setSrcRect(int[] srcRect)
	{
		synchronized(lock)
		{
			this.srcRect = srcRect;
		}
	}
	
	public boolean isDstRect()
	{
		boolean ret = false;

		synchronized (lock)
		{
			ret = dstRect != null;
		}

		return ret;
	}

	public int[] getDstRect()
	{
		int[] ret = null;
		
		synchronized(lock)
		{
			ret = dstRect;
		}
		
		return ret;
	}
	
	public void setDstRect(int[] dstRect)
	{
		synchronized(lock)
		{
			this.dstRect = dstRect;
			// Raised on every call, including null, and cleared only by
			// checkAndClearDidDstRectChange.
			this.didDstRectChange = true;
		}
	}
	
	public boolean checkAndClearDidDstRectChange()
	{
		boolean ret = false;
		
		synchronized(lock)
		{
			ret = didDstRectChange;
			didDstRectChange = false;
		}
		
		return ret;
	}

	public boolean isLogEncodingParameters()
	{
		return logEncodingParameters;
	}

	public void setLogEncodingParameters(boolean logEncodingParameters)
	{
		this.logEncodingParameters = logEncodingParameters;
	}
	
	/*
	 * Add an image to the overlay images
	 */
	public void addOverlayImage(int id, TranscoderVideoOverlayFrame frame)
	{
		synchronized (lock)
		{
			// An image added with an existing id replaces the earlier one.
			overlayImages.put(new Integer(id), frame);
		}
	}
	
	/*
	 * Get a copy of the overlay images map, or null if there are none
	 */
	public Map<Integer, TranscoderVideoOverlayFrame> getOverlayImages()
	{
		Map<Integer, TranscoderVideoOverlayFrame> ret = null;
		synchronized (lock)
		{
			// Returns null, not an empty map, when no images were added, so callers must check for
			// null; the copy means later additions do not show up in a returned map.
			if (overlayImages.size() > 0)
			{
				ret = new HashMap<Integer, TranscoderVideoOverlayFrame>();
				ret.putAll(overlayImages);
			}
		}
		
		return ret;
	}

	/*
	 * Apply overlay to the video stream
	 */
	public void addOverlay(int id, TranscoderVideoOverlayFrame frame)
	{
		synchronized (lock)
		{
			// Replaces any overlay still pending for the same id, so only the latest frame per id
			// reaches the consumer.
			overlays.put(new Integer(id), frame);
		}
	}
	
	/*
	 * Clear overlay from the video stream
	 */
	public void clearOverlay(int id)
	{
		synchronized (lock)
		{
			// Stores null under the id instead of removing it, so the drained map carries an
			// explicit clear for that id.
			overlays.put(new Integer(id), null);
		}
	}
	
	/*
	 * Is an overlay available
	 */
	public boolean isOverlayAvailable()
	{
		boolean ret = false;

		synchronized (lock)
		{
			// Also true when the only pending entries are clears stored as null.
			ret = overlays.size() > 0;
		}
		
		return ret;
	}
	
	/*
	 * Get the pending overlays and clear this list
	 */
	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays()
	{
		Map<Integer, TranscoderVideoOverlayFrame> ret = new HashMap<Integer, TranscoderVideoOverlayFrame>();
		
		synchronized (lock)
		{
			// Copy and clear happen in one lock hold. For example, addOverlay(1, f) then
			// clearOverlay(2) yields {1=f, 2=null}, and the next call yields an empty map.
			ret.putAll(overlays);
			overlays.clear();
		}
		
		return ret;
	}
	
	/*
	 * Queue a frame grab request
	 */
	public void grabFrame(ITranscoderFrameGrabResult result)
	{
		synchronized(lock)
		{
			// Each call appends a new holder, so repeated requests are kept separately and in
			// arrival order.
			frameGrabs.add(new TranscoderFrameGrabHolder(result));
		}
	}

	/*
	 * Queue a frame grab request with a width x height size
	 */
	public void grabFrame(ITranscoderFrameGrabResult result, int width, int height)
	{
		synchronized(lock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(result, width, height));
		}
	}
	
	/*
	 * True if frame grab requests are pending
	 */
	public boolean isFrameGrabAvailable()
	{
		boolean ret = false;

		synchronized (lock)
		{
			ret = frameGrabs.size() > 0;
		}
		
		return ret;
	}
	
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
	{
		List<TranscoderFrameGrabHolder> ret = new ArrayList<TranscoderFrameGrabHolder>();
		
		synchronized (lock)
		{
			// Drains the requests in the order they were queued; an empty list is returned when
			// none are pending.
			ret.addAll(frameGrabs);
			frameGrabs.clear();
		}
		
		return ret;
	}
	
	public long getFrameSizeIndex()
	{
		long ret = -1;
		synchronized (lock)
		{
			ret = frameSizeIndex;
		}
		
		return ret;
	}
	
	public void setFrameSizeIndex(long frameSizeIndex)
	{
		synchronized (lock)
		{
			this.frameSizeIndex = frameSizeIndex;
		}
	}
	
	public boolean isCopyCEA608CaptionsFromSourceStream()
	{
		boolean ret = false;
		
		synchronized (lock)
		{
			// Read under lock here, although init assigns this field without taking the lock.
			ret = copyCEA608CaptionsFromSourceStream;
		}
		
		return ret;
	}
	
	public void setCopyCEA608CaptionsFromSourceStream(boolean copyCEA608CaptionsFromSourceStream)
	{
		synchronized (lock)
		{
			this.copyCEA608CaptionsFromSourceStream = copyCEA608CaptionsFromSourceStream;
		}
	}
	
	public long getScaleMode()
	{
		// Default 1; neither accessor takes the lock.
		return scaleMode;
	}
	
	public void setScaleMode(long scaleMode)
	{
		this.scaleMode = scaleMode;
	}
}
