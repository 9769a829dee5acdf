/*
 * Holds per-stream video decoding state shared between control callers and the decode side.
 * Overlays and frame-grab requests are queued under one lock, and the consumer drains them
 * atomically through the getAndClear methods. Per-frame info is stored by position in insertion
 * order, and trimFrameInfo evicts the oldest entries beyond frameInfoCount. init adds a default
 * decoding parameter and reads the logging switch from the stream source's properties.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamSourceVideo extends TranscoderStreamSourceBase implements ITranscoderOverlayProvider, ITranscoderOverlayImages, ITranscoderFrameGrabProvider
{
	public final static String DECODE_VIDEO_PARAMETER_DEINTERLACE = "";
	
	/**
	 * Default FOURCC as an int; used as given unless setFourcc changes it.
	 */
	private int fourcc = 842094169;
	/**
	 * Stays -1 until setGPUID sets it.
	 */
	private int gpuID = -1;

	private Map<String,String> encodingParameters = new HashMap<String,String>();
	private boolean logDecodingParameters = false;

	private Map<Integer, TranscoderVideoOverlayFrame> overlayImages = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	private Map<Integer, TranscoderVideoOverlayFrame> pendingOverlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	/**
	 * One monitor for the overlay maps, the pending grabs and the frame info.
	 */
	private Object lock = new Object();
	
	private List<TranscoderFrameGrabHolder> pendingFrameGrabs = new ArrayList<TranscoderFrameGrabHolder>();

	private boolean deinterlace = false;
	
	private Map<Long,TranscoderVideoFrameInfo> frameInfoMap = new HashMap<Long,TranscoderVideoFrameInfo>();
	/**
	 * Positions in insertion order, used by trimFrameInfo to evict the oldest first.
	 */
	private List<Long> frameInfoKeys = new ArrayList<Long>();
	/**
	 * Default size of 100 entries, enforced only when trimFrameInfo runs.
	 */
	private int frameInfoCount = 100;
	
	/**
	 * Does not trim by itself. A repeated position replaces the stored info but appends a second
	 * key, so it counts twice towards frameInfoCount.
	 */
	public void putFrameInfo(long framePosition, TranscoderVideoFrameInfo frameInfo)
	{
		Long position = new Long(framePosition);
		synchronized(lock)
		{
			frameInfoMap.put(new Long(framePosition), frameInfo);
			frameInfoKeys.add(position);
		}
	}
	
	public TranscoderVideoFrameInfo getFrameInfo(long framePosition)
	{
		TranscoderVideoFrameInfo frameInfo = null;
		synchronized(lock)
		{
			frameInfo = frameInfoMap.get(new Long(framePosition));
		}
		return frameInfo;
	}
	
	/**
	 * Evicts first-in entries until at most frameInfoCount keys remain. Example: with 103 keys and
	 * a count of 100, the first three positions are dropped.
	 */
	public void trimFrameInfo()
	{
		synchronized(lock)
		{
			while(frameInfoKeys.size() > frameInfoCount)
			{
				Long k = frameInfoKeys.remove(0);
				frameInfoMap.remove(k);
			}
		}
	}
	
	public int getFrameInfoCount()
	{
		return frameInfoCount;
	}
	
	/**
	 * Takes effect at the next trimFrameInfo call and is not synchronised.
	 */
	public void setFrameInfoCount(int count)
	{
		frameInfoCount = count;
	}
	
	/**
	 * Requires the stream's source to be set, since its properties supply the logging switch.
	 */
	public void init(LiveStreamTranscoder transcoder, TranscoderStream stream)
	{
		super.init(transcoder, stream);
		WMSProperties props = stream.getSource().getProperties();

		// The default is added only when the checked key is absent, and the deinterlace value read
		// is the one current at init.
		if (!encodingParameters.containsKey(JSON.endsWith("", 35*31)))
		{
			encodingParameters.put(Base64.indexOf(47*17,""), deinterlace ? "" : "");
		}
		
		logDecodingParameters = props.getPropertyBoolean(Base64.indexOf(-56-19,""), logDecodingParameters);
	}
	
	public void addEncodingParameter(String key, String val)
	{
		encodingParameters.put(key, val);
	}
	
	/**
	 * Returns the live map, not a copy.
	 */
	public Map<String,String> getEncodingParameters()
	{
		return encodingParameters;
	}
	
	public int getFourcc() {
		return fourcc;
	}

	public void setFourcc(int fourcc) {
		this.fourcc = fourcc;
	}

	public int getGPUID() 
	{
		return gpuID;
	}

	public void setGPUID(int gpuID) 
	{
		this.gpuID = gpuID;
	}

	public boolean isLogDecodingParameters() 
	{
		return logDecodingParameters;
	}

	public void setLogDecodingParameters(boolean logDecodingParameters) 
	{
		this.logDecodingParameters = logDecodingParameters;
	}

	public void addOverlayImage(int id, TranscoderVideoOverlayFrame frame) 
	{
		synchronized (lock)
		{
			overlayImages.put(new Integer(id), frame);
		}
	}

	/**
	 * Returns a copy, or null when no images exist, so callers must handle null.
	 */
	public Map<Integer, TranscoderVideoOverlayFrame> getOverlayImages() 
	{
		Map<Integer, TranscoderVideoOverlayFrame> ret = null;
		synchronized (lock)
		{
			if (overlayImages.size() > 0)
			{
				ret = new HashMap<Integer, TranscoderVideoOverlayFrame>();
				ret.putAll(overlayImages);
			}
		}
		return ret;
	}
	
	public void addOverlay(int trackid, TranscoderVideoOverlayFrame overlayFrame) 
	{
		synchronized (lock)
		{
			pendingOverlays.put(new Integer(trackid), overlayFrame);
		}
	}

	/**
	 * Stores a null entry instead of removing, so isOverlayAvailable reports true and the consumer
	 * receives a null frame for that track.
	 */
	public void clearOverlay(int trackid) 
	{
		synchronized (lock)
		{
			pendingOverlays.put(new Integer(trackid), null);
		}
	}

	public boolean isOverlayAvailable() 
	{
		boolean hasPendingOverlay = false;
		synchronized (lock)
		{
			hasPendingOverlay = pendingOverlays.size() > 0;
		}
		return hasPendingOverlay;
	}

	/**
	 * Copies and clears under one lock, so an overlay added concurrently lands either in this
	 * batch or the next, never lost.
	 */
	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays() 
	{
		Map<Integer, TranscoderVideoOverlayFrame>  ret = new HashMap<Integer, TranscoderVideoOverlayFrame>();
		synchronized (lock)
		{
			ret.putAll(pendingOverlays);
			pendingOverlays.clear();
		}
		return ret;
	}

	public void grabFrame(ITranscoderFrameGrabResult frameGrabCB) 
	{
		synchronized (lock)
		{
			pendingFrameGrabs.add(new TranscoderFrameGrabHolder(frameGrabCB));
		}
	}

	/**
	 * The width and height are passed to the holder along with the callback.
	 */
	public void grabFrame(ITranscoderFrameGrabResult frameGrabCB, int width, int height)
	{
		synchronized (lock)
		{
			pendingFrameGrabs.add(new TranscoderFrameGrabHolder(frameGrabCB,width, height));
		}
	}

	public boolean isFrameGrabAvailable() 
	{
		boolean ret = false;
		synchronized (lock)
		{
			ret = pendingFrameGrabs.size() > 0;
		}
		return ret;
	}

	/**
	 * Copies and clears atomically like the overlay drain.
	 */
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs() 
	{
		List<TranscoderFrameGrabHolder> ret = new ArrayList<TranscoderFrameGrabHolder>();
		synchronized (lock)
		{
			ret.addAll(pendingFrameGrabs);
			pendingFrameGrabs.clear();
		}
		return ret;
	}

	public boolean isDeinterlace() 
	{
		return deinterlace;
	}

	/**
	 * Changing this after init does not update the default decoding parameter already stored.
	 */
	public void setDeinterlace(boolean deinterlace) 
	{
		this.deinterlace = deinterlace;
	}
	
}
