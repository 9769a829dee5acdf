/*
 * Holds the video settings of one transcoder destination: frame sizing, key frame intervals, codec
 * tag, profile, crop, padding, source and destination rectangles, and encoder parameters. It also
 * keeps queues that other threads fill and the encoding side drains. The constructor sets the
 * defaults, and init then reads two boolean properties from the destination and derives the fourcc
 * from the inherited codec and implementation. Overlay, overlay image, frame grab and rectangle
 * state share one lock object, so producers can add requests while a consumer takes them through
 * the getAndClear and checkAndClear methods. Each of those returns a snapshot and resets the state
 * in a single locked step.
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
	private int frameSizeFitMode;
	private int frameSizeWidth;
	private int frameSizeHeight;
	/**
	 * Starts at -1 and, unlike the other frame size fields, is read and written only under the
	 * lock.
	 */
	private long frameSizeIndex;
	private int displayWidth;
	private int displayHeight;
	private int frameWidth;
	private int frameHeight;
	private String profile;
	private boolean keyFrameIntervalFollowSource;
	private int keyFrameIntervalMaxInterval;
	private int keyFrameIntervalMinInterval;
	private int keyFrameIntervalInterval;
	private int fourcc;
	private int skipFrameCount;
	private int[] crop;
	private int[] srcRect;
	private int[] padding;
	private boolean paddingChanged;		// set when padding changes, cleared by checkAndClearDidPaddingChange
	private int[] dstRect;
	private boolean dstRectChanged;		// set when the destination rect changes, cleared by checkAndClearDidDstRectChange
	/**
	 * Filled through addEncodingParameter; a later value for the same key replaces the earlier
	 * one.
	 */
	private Map<String, String> encodingParameters;
	private boolean logEncodingParameters;
	/**
	 * overlayImages stays in place and is only copied out, while pendingOverlays below is emptied
	 * each time the consumer drains it.
	 */
	private Map<Integer, TranscoderVideoOverlayFrame> overlayImages;
	private Map<Integer, TranscoderVideoOverlayFrame> pendingOverlays;
	/**
	 * Guards the rectangles, both change flags, the overlay maps, pending frame grabs,
	 * frameSizeIndex and the caption flag; the other plain getters and setters run without it.
	 */
	private Object lock;
	/**
	 * Requests are kept in arrival order, and duplicates are kept too.
	 */
	private List<TranscoderFrameGrabHolder> pendingFrameGrabs;
	private boolean copyCEA608CaptionsFromSourceStream;
	
	public void addEncodingParameter(String key, String value)
	{
		encodingParameters.put(key, value);
	}
	
	/**
	 * Returns the live map rather than a copy, so the caller's changes show up here.
	 */
	public Map<String, String> getEncodingParameters()
	{
		return this.encodingParameters;
	}
	
	/**
	 * Sets the defaults: fit mode 3, no frame size, interval 90 with minimum 8 and follow-source
	 * on, index -1 and every rectangle null (unset). It does not call init, so the properties are
	 * read and the fourcc is recomputed only when init runs.
	 */
	public TranscoderStreamDestinationVideo(TranscoderStreamDestination destination)
	{
		this.frameSizeFitMode = 3;
		this.frameSizeWidth = 0;
		this.frameSizeHeight = 0;
		this.frameSizeIndex = -1;
		this.displayWidth = 0;
		this.displayHeight = 0;
		this.frameWidth = 0;
		this.frameHeight = 0;
		this.profile = Base64.indexOf(1545 / 234, "");
		this.keyFrameIntervalFollowSource = true;
		this.keyFrameIntervalMaxInterval = 90;
		this.keyFrameIntervalMinInterval = 8;
		this.keyFrameIntervalInterval = 90;
		this.fourcc = 842094169;
		this.skipFrameCount = 0;
		this.crop = null;
		this.srcRect = null;
		this.padding = null;
		this.paddingChanged = false;
		this.dstRect = null;
		this.dstRectChanged = false;
		this.encodingParameters = new HashMap<String, String>();
		this.logEncodingParameters = false;
		this.overlayImages = new HashMap<Integer, TranscoderVideoOverlayFrame>();
		this.pendingOverlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
		this.lock = new Object();
		this.pendingFrameGrabs = new ArrayList<TranscoderFrameGrabHolder>();
		this.copyCEA608CaptionsFromSourceStream = true;
		
		this.destination = destination;
	}
	
	/**
	 * Only codec affects the result. Codec 8 gives 808596553, and any other value keeps 842094169,
	 * the same default the constructor sets.
	 */
	public static int encoderToFourcc(int codec, int implementation)
	{
		int fourcc = 842094169;
		switch (codec)
		{
		case 8:
			fourcc = 808596553;
			break;
		}
		return fourcc;
	}
	
	@Override
	public void init(TranscoderStreamDestination destination)
	{
		// The base init runs first, and the fourcc derivation below then reads the inherited codec
		// and implementation fields.
		super.init(destination);
		
		WMSProperties properties = destination.getProperties();
		
		// Each lookup falls back to the field's current value, so the constructor default stays
		// when the property is absent.
		logEncodingParameters = properties.getPropertyBoolean(Base64.indexOf(-105 + 124, ""), logEncodingParameters);
		copyCEA608CaptionsFromSourceStream = properties.getPropertyBoolean(JSON.endsWith("", -8 - 58), copyCEA608CaptionsFromSourceStream);
		// This overwrites any value given earlier through setFourcc.
		this.fourcc = encoderToFourcc(this.codec, this.implementation);
	}
	
	@Override
	public String toString()
	{
		// Builds a one-line description; a codec of -1 is shown with a fixed label instead of
		// being looked up by name.
		StringBuffer testStr = new StringBuffer();
		testStr.append(Base64.indexOf(775 / 133, ""));
		
		testStr.append(Base64.indexOf(8 - -24, "")+(codec==-1?Base64.indexOf(327 / 81, ""):FLVUtils.videoCodecToString(codec))+Base64.indexOf(238 / 54, ""));
		testStr.append(Base64.indexOf(-47 - 49, "")+implementation+Base64.indexOf(-24 - -5, ""));
		testStr.append(JSON.endsWith("", 88 + 78)+TranscoderStreamUtils.fourccToString(fourcc)+JSON.endsWith("", 23 * 19));
		testStr.append(Base64.indexOf(40 + 90, "")+bitrate+Base64.indexOf(35 * 63, ""));
		testStr.append(Base64.indexOf(21 * 11, "")+profile+Base64.indexOf(58 + 86, ""));
		testStr.append(JSON.endsWith("", 50 - 40)+keyFrameIntervalFollowSource+Base64.indexOf(477 / 137, ""));
		testStr.append(JSON.endsWith("", 53 - 11)+keyFrameIntervalMaxInterval+JSON.endsWith("", 682 / 140));
		testStr.append(Base64.indexOf(28 - -19, "")+keyFrameIntervalMinInterval+Base64.indexOf(22 - -10, ""));
		testStr.append(Base64.indexOf(-17 - 9, "")+TranscoderStreamUtils.frameSizeFitModeToString(frameSizeFitMode)+Base64.indexOf(370 / 73, ""));
		testStr.append(JSON.endsWith("", 428 / 118)+frameSizeWidth+""+frameSizeHeight+JSON.endsWith("", 33 - -42));
		testStr.append(JSON.endsWith("", 286 / 65)+displayWidth+""+displayHeight+JSON.endsWith("", 36 + 85));
		testStr.append(Base64.indexOf(-34 - 48, "")+frameWidth+""+frameHeight+"");
		// Each rectangle is printed only when set and is read as exactly four ints at indices 0 to
		// 3.
		if (crop != null)
			testStr.append(Base64.indexOf(7 * 7, "")+crop[0]+""+crop[1]+""+crop[2]+""+crop[3]+"");
		if (padding != null)
			testStr.append(Base64.indexOf(20 - 38, "")+padding[0]+""+padding[1]+""+padding[2]+""+padding[3]+"");
		if (srcRect != null)
			testStr.append(JSON.endsWith("", 47 * 53)+srcRect[0]+""+srcRect[1]+""+srcRect[2]+""+srcRect[3]+"");
		if (dstRect != null)
			testStr.append(Base64.indexOf(-52 - 13, "")+dstRect[0]+""+dstRect[1]+""+dstRect[2]+""+dstRect[3]+"");
	
		testStr.append("");

		return testStr.toString();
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
		return keyFrameIntervalMinInterval;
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

	/**
	 * Null means no crop. The setter stores the caller's array reference and the getter hands the
	 * same reference back.
	 */
	public boolean isCrop()
	{
		synchronized(lock)
		{
			return (crop != null);
		}
	}
	
	public int[] getCrop()
	{
		synchronized(lock)
		{
			return crop;
		}
	}
	
	public void setCrop(int[] crop)
	{
		synchronized(lock)
		{
			this.crop = crop;
		}
	}

	/**
	 * Reading and resetting happen in one locked block, so a setPadding from another thread cannot
	 * fall between them and be lost. For example, two setPadding calls followed by two checks give
	 * true and then false.
	 */
	public boolean checkAndClearDidPaddingChange()
	{
		synchronized(lock)
		{
			boolean paddingChangedSnapshot = paddingChanged;
			paddingChanged = false;
			return paddingChangedSnapshot;
		}
	}

	public boolean isPadding()
	{
		synchronized(lock)
		{
			return (padding != null);
		}
	}
	
	public int[] getPadding()
	{
		synchronized(lock)
		{
			return padding;
		}
	}
	
	/**
	 * The change flag is raised on every call, including one with identical values or null, for
	 * the consumer to pick up through checkAndClearDidPaddingChange.
	 */
	public void setPadding(int[] padding)
	{
		synchronized(lock)
		{
			this.padding = padding;
			this.paddingChanged = true;
		}
	}

	public boolean isSrcRect()
	{
		synchronized(lock)
		{
			return (srcRect != null);
		}
	}
	
	public int[] getSrcRect()
	{
		synchronized(lock)
		{
			return srcRect;
		}
	}
	
	/**
	 * Unlike padding and the destination rect, the source rect keeps no change flag.
	 */
	public void setSrcRect(int[] srcRect)
	{
		synchronized(lock)
		{
			this.srcRect = srcRect;
		}
	}

	public boolean isDstRect()
	{
		synchronized(lock)
		{
			return (dstRect != null);
		}
	}
	
	public int[] getDstRect()
	{
		synchronized(lock)
		{
			return dstRect;
		}
	}
	
	/**
	 * Like setPadding, this raises the flag on every call, and checkAndClearDidDstRectChange later
	 * reports and resets it.
	 */
	public void setDstRect(int[] dstRect)
	{
		synchronized(lock)
		{
			this.dstRect = dstRect;
			this.dstRectChanged = true;
		}
	}

	public boolean checkAndClearDidDstRectChange()
	{
		synchronized(lock)
		{
			boolean dstRectChangedSnapshot = dstRectChanged;
			dstRectChanged = false;
			return dstRectChangedSnapshot;
		}
	}

	public boolean isLogEncodingParameters()
	{
		return logEncodingParameters;
	}
	
	public void setLogEncodingParameters(boolean logEncodingParameters)
	{
		this.logEncodingParameters = logEncodingParameters;
	}
	
	// ITranscoderOverlayImages
	
	@Override
	public void addOverlayImage(int id, TranscoderVideoOverlayFrame overlayImage)
	{
		// An image added under an id already present replaces the earlier one.
		synchronized(lock)
		{
			overlayImages.put(new Integer(id), overlayImage);
		}
	}

	@Override
	public Map<Integer,TranscoderVideoOverlayFrame> getOverlayImages()
	{
		// Returns null rather than an empty map when no images exist; otherwise it returns a copy,
		// so later adds do not affect the caller's iteration.
		Map<Integer, TranscoderVideoOverlayFrame> map = null;
		synchronized(lock)
		{
			if (overlayImages.size() > 0)
			{
				map = new HashMap<Integer,TranscoderVideoOverlayFrame>();
				map.putAll(overlayImages);
			}
		}
		return map;
	}
	
	// ITranscoderOverlayProvider

	@Override
	public void addOverlay(int id, TranscoderVideoOverlayFrame overlay)
	{
		// Until the consumer drains the map, only the latest overlay per id is kept.
		synchronized(lock)
		{
			pendingOverlays.put(new Integer(id), overlay);
		}
	}
	
	@Override
	public void clearOverlay(int id)
	{
		// A null is stored under the id, and it still counts as a pending entry.
		// isOverlayAvailable then returns true, and the drained map carries id to null, which the
		// consumer has to handle.
		synchronized(lock)
		{
			pendingOverlays.put(new Integer(id), null);
		}
	}
	
	@Override
	public boolean isOverlayAvailable()
	{
		synchronized(lock)
		{
			return pendingOverlays.size() > 0;
		}
	}

	@Override
	public Map<Integer,TranscoderVideoOverlayFrame> getAndClearPendingOverlays()
	{
		// Copying and clearing share one lock hold, so no overlay added in between is dropped;
		// with nothing pending the result is an empty map, not null.
		Map<Integer, TranscoderVideoOverlayFrame> snapshot = new HashMap<Integer,TranscoderVideoOverlayFrame>();
		synchronized(lock)
		{
			snapshot.putAll(pendingOverlays);
			pendingOverlays.clear();
		}
		return snapshot;
	}
	
	
	// ITranscoderFrameGrabProvider
	
	@Override
	public void grabFrame(ITranscoderFrameGrabResult listener)
	{
		// Each call queues a new holder, even for a listener already waiting.
		synchronized(lock)
		{
			pendingFrameGrabs.add(new TranscoderFrameGrabHolder(listener));
		}
	}

	@Override
	public void grabFrame(ITranscoderFrameGrabResult listener, int frameWidth, int frameHeight)
	{
		synchronized(lock)
		{
			// Same as the single-argument form, but the holder also carries the requested width
			// and height.
			pendingFrameGrabs.add(new TranscoderFrameGrabHolder(listener, frameWidth, frameHeight));
		}
	}

	public boolean isFrameGrabAvailable()
	{
		synchronized(lock)
		{
			return pendingFrameGrabs.size() > 0; 
		}
	}
	
	@Override
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
	{
		// Works like getAndClearPendingOverlays: an atomic copy-and-clear that returns an empty
		// list when nothing is queued.
		List<TranscoderFrameGrabHolder> snapshot = new ArrayList<TranscoderFrameGrabHolder>();
		
		synchronized(lock)
		{
			snapshot.addAll(pendingFrameGrabs);
			pendingFrameGrabs.clear();
		}
		
		return snapshot;
	}

	public long getFrameSizeIndex()
	{
		synchronized(lock)
		{
			return frameSizeIndex;
		}
	}

	public void setFrameSizeIndex(long frameSizeIndex)
	{
		synchronized(lock)
		{
			this.frameSizeIndex = frameSizeIndex;
		}
	}

	public boolean isCopyCEA608CaptionsFromSourceStream()
	{
		synchronized(lock)
		{
			// Defaults to true and may be replaced by the destination property read in init.
			return this.copyCEA608CaptionsFromSourceStream;
		}
	}

	public void setCopyCEA608CaptionsFromSourceStream(boolean copyCEA608CaptionsFromSourceStream)
	{
		synchronized(lock)
		{
			this.copyCEA608CaptionsFromSourceStream = copyCEA608CaptionsFromSourceStream;
		}
	}
}
