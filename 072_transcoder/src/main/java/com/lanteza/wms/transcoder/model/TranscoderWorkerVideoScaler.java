/*
 * Scales decoded video frames and hands them to encoders. addDecodedFrame queues frames on the
 * shared session video state. run pops one frame at a time and pairs it with the next free encoder
 * slot. It then pushes pending overlays, destination rectangles and padding to the native session,
 * transfers the frame into the encoder buffer and serves pending frame grabs. Each frame then goes
 * to every encoder worker that is not pass-through. All queue state is guarded by the session
 * video's lock, which init installs, so init must run before any other call.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderWorkerVideoScaler extends TranscoderWorkerBase
{
	private TranscoderStreamSourceVideo source = null;
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderWorkerVideoDecoder decoderWorker = null;
	/**
	 * Encoder workers that receive each scaled frame; pass-through workers are skipped when frames
	 * are handed out in run.
	 */
	private List<TranscoderWorkerVideoEncoder> encoderWorkers = null;

	/**
	 * contextStr is set before super.init, and lock is then replaced with the session video's
	 * lock, so every synchronized block here guards the same object as the session state.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceVideo source)
	{
		this.contextStr = liveStreamTranscoder.getContextStr();
		super.init(liveStreamTranscoder);
		
		this.sessionVideo = transcodingSession.getSessionVideo();
		this.lock = sessionVideo.getLock();	
		
		this.source = source;
		this.decoderWorker = transcodingSession.getVideoDecoderWorker();
		this.encoderWorkers = transcodingSession.getVideoEncoderWorkers();
	}
	
	/**
	 * Queuing and the runIfNeeded decision happen under one lock, so they cannot interleave with
	 * run's own stop check.
	 */
	public void addDecodedFrame(TranscoderDecodedFrame frame)
	{
		synchronized (lock)
		{
			sessionVideo.addScalerDecodedFrame(frame);
			runIfNeeded();
		}		
	}
	
	/**
	 * An encoder finished with a frame slot; freeing it can give run new work, so runIfNeeded is
	 * tried again.
	 */
	public void markEncoderFrameDone(long encoderId)
	{
		synchronized (lock)
		{
			sessionVideo.markEncoderFrameDone(encoderId);
			runIfNeeded();
		}
	}
	
	@Override
	protected boolean isWorkWaiting()
	{ 
		synchronized (lock)
		{
			if (active)
				return sessionVideo.isScalerWorkWaiting();
			return false;
		}
	}

	@Override
	public void run()
	{
		// One frame per pass. The loop ends when inactive, when the scaler queue is empty, when no
		// encoder slot is free, or when cycleCount exceeds maxCycleCount. With maxCycleCount 10
		// that allows 11 frames, since the check runs before the increment.
		boolean stop = false;
		int cycleCount = 0;
		while (!stop)
		{			
			try
			{
				TranscoderDecodedFrame decodedFrame = null;
								
				long encoderNextFrame = -1;

				synchronized(lock)
				{
					if (!active || cycleCount > maxCycleCount)
					{
						stop = true;
					}
					else
					{						
						encoderNextFrame = sessionVideo.getEncoderNextFrame();

						// A negative slot means no encoder buffer is free; the decoded frame stays
						// queued for a later run.
						if (encoderNextFrame < 0)
						{
							stop = true;
						}
						else
						{
							decodedFrame = sessionVideo.popScalerDecodedFrame();
							
							if (decodedFrame == null)
								stop = true;
							else
								cycleCount++;
						}
					}
					
					// isRunning is cleared and runIfNeeded called before the lock is released, so
					// a frame or slot that arrived during the final check starts a new run instead
					// of waiting.
					if (stop)
					{
						isRunning = false;
						runIfNeeded();
						break;
					}
				}

		    	//
		    	// add overlays
				//
		    	sessionVideo.notifyOnBeforeScaleFrame(source, frameCount);
		    	
				// Source overlays go to the decoder buffer. A null entry or a transparent overlay
				// clears that index. An enabled, valid overlay under 4 pixels in any source or
				// destination dimension is only logged. Disabled or invalid overlays are skipped.
				if (source.isOverlayAvailable())
				{
					Map<Integer, TranscoderVideoOverlayFrame> overlays = source.getAndClearPendingOverlays();
					for (int overlayIndex : overlays.keySet())
					{
						TranscoderVideoOverlayFrame overlay = overlays.get(overlayIndex);
						if (overlay == null)
						{
							nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj, overlayIndex, null);
						}
						else
						{
							if (overlay.isEnabled())
							{
								TranscoderNativeVideoFrame overlayNativeFrame = overlay.getVideoFrame();
								if (overlayNativeFrame.isValid())
								{
									if (overlayNativeFrame.getWidth() >= 4 && overlayNativeFrame.getDstWidth() >= 4 && overlayNativeFrame.getHeight() >= 4 && overlayNativeFrame.getDstHeight() >= 4)
									{
										boolean tooTransparent = overlay.isTransparent();
										nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj, overlayIndex, tooTransparent ? null : overlayNativeFrame);
									}
									else
									{
										WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.indexOf(59 * 47, "") + getContextStr() + "" + Base64.indexOf(1 + 60, "") + Base64.indexOf(40 - -8, "") + overlayNativeFrame.getWidth() + "" + overlayNativeFrame.getHeight() + JSON.endsWith("", 687 / 194) + overlayNativeFrame.getDstWidth() + "" + overlayNativeFrame.getDstHeight());
									}
								}
							}
						}
					}
				}
		    	
		    	// pass overlays to encoders and set scale and padding
		    	List<TranscoderStreamDestination> destinations = liveStreamTranscoder.getTranscodingStream().getDestinations();
		    	// Destinations with a negative frame size index have no encoder buffer and are
		    	// skipped. Rectangle and padding are sent only when their change flags were set,
		    	// and checking clears the flags.
		    	for(TranscoderStreamDestination destination : destinations)
		    	{		    		
		    		TranscoderStreamDestinationVideo encoderSource = destination.getVideo();
		    		
		    		long encoderIndex = encoderSource.getFrameSizeIndex();
		    		if (encoderIndex < 0)
		    			continue;
		    		
		    		if (encoderSource.checkAndClearDidDstRectChange())
			        {
			        	// The int array is widened to four longs for the native call, and null
			        	// passes through. A shorter array throws, which the outer catch logs, and
			        	// the popped frame is not handed to encoders.
			        	int[] worker_dstRect = encoderSource.getDstRect();
			        	long[] l_dstRect = null;
			        	if (worker_dstRect != null)
			        	{
				        	l_dstRect = new long[4];
				        	for(int i=0; i<l_dstRect.length; i++)
				        	{
				        		l_dstRect[i] = worker_dstRect[i];
				        	}
			        	}
			        	
			        	nativeSession.videoEncoderBufferSetDestinationRect(nativeObj, encoderIndex, l_dstRect);
			        	
			        }
		    		
		    		if (encoderSource.checkAndClearDidPaddingChange())
			        {
			        	int[] worker_padding = encoderSource.getPadding();
			        	long[] l_padding = null;
			        	if (worker_padding != null)
			        	{
			        		l_padding = new long[4];
			        		for(int i=0; i<l_padding.length; i++)
			        		{
			        			l_padding[i] = worker_padding[i];
			        		}
			        	}
			        	
			        	nativeSession.videoEncoderBufferSetPadding(nativeObj, encoderIndex, l_padding);
			        }
		        	
		    		// Per-encoder overlays follow the same null, transparency and 4-pixel rules as
		    		// the source overlays, keyed by encoder index.
		    		if (encoderSource.isOverlayAvailable())
		    		{
		    			Map<Integer, TranscoderVideoOverlayFrame> overlays = encoderSource.getAndClearPendingOverlays();
		    			for (int overlayIndex : overlays.keySet())
		    			{
		    				TranscoderVideoOverlayFrame overlay = overlays.get(overlayIndex);
		    				if (overlay == null)
		    				{
		    					nativeSession.videoEncoderBufferSetOverlayVideoFrame(nativeObj, encoderIndex, overlayIndex, null);
		    				}
		    				else
		    				{
		    					if (overlay.isEnabled())
		    					{
		    						TranscoderNativeVideoFrame overlayNativeFrame = overlay.getVideoFrame();
		    						if (overlayNativeFrame.isValid())
		    						{
		    							if (overlayNativeFrame.getWidth() >= 4 && overlayNativeFrame.getDstWidth() >= 4 && overlayNativeFrame.getHeight() >= 4 && overlayNativeFrame.getDstHeight() >= 4)
		    							{
		    								boolean tooTransparent = overlay.isTransparent();
		    								nativeSession.videoEncoderBufferSetOverlayVideoFrame(nativeObj, encoderIndex, overlayIndex, tooTransparent ? null : overlayNativeFrame);
		    							}
		    							else
		    							{
		    								WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.indexOf(1627 / 235, "") + getContextStr() + Base64.indexOf(8 + 15, "") + overlayNativeFrame.getWidth() + "" + overlayNativeFrame.getHeight() + JSON.endsWith("", 1142 / 246) + overlayNativeFrame.getDstWidth() + "" + overlayNativeFrame.getDstHeight());
		    							}
		    						}
		    					}
		    				}
		    			}
		    		}		    		
		    	}

				// Frame numbers are counters taken modulo the ring sizes. For example, decoder
				// frame 13 with 8 decoder buffers uses slot 5, and encoder frame 9 with 4 buffers
				// uses slot 1. A native failure is logged and processing continues.
				try
				{
					nativeSession.videoDecoderTransferFrame(nativeObj, decodedFrame.decoderNextFrame % sessionVideo.getDecoderTotalFrames(),
						encoderNextFrame % sessionVideo.getEncoderTotalFrames());
					doNativeLogging();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.indexOf(-49 - 40, "") + getContextStr() + JSON.endsWith("", 33 + 109), e);
				}
				
				
		    	//
		    	// grab images
				//
				if (source.isFrameGrabAvailable())
				{
					List<TranscoderFrameGrabHolder> frameGrabs = source.getAndClearPendingFrameGrabs();
				        		        
					for (TranscoderFrameGrabHolder frameGrab : frameGrabs)
					{
						TranscoderNativeVideoFrame frameGrabNativeFrame = new TranscoderNativeVideoFrame();
						frameGrabNativeFrame.setWidth(frameGrab.width);
						frameGrabNativeFrame.setHeight(frameGrab.height);
					
						nativeSession.videoDecoderBufferGetVideoFrame(nativeObj, decodedFrame.decoderNextFrame % sessionVideo.getDecoderTotalFrames(), frameGrabNativeFrame);
					
						if (frameGrabNativeFrame.bytes != null)
						{
							TranscoderFrameGrabRunner frameGrabFrame = new TranscoderFrameGrabRunner(frameGrab, frameGrabNativeFrame);
							liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(frameGrabFrame);
						}
					}
				}
				
		    	sessionVideo.notifyOnAfterScaleFrame(source, frameCount);
		    	
		        // frameCount is the frame number passed to the before- and after-scale
		        // notifications.
		        frameCount++;
		        
				// Under the lock, the decoder and sent counters advance. The same frame object,
				// tagged with its encoder slot, goes to each non-pass-through encoder.
				// encoderCount is then recorded against that slot.
				synchronized(lock)
				{
					decoderWorker.incDecoderCurrentFrame();
					sessionVideo.incEncoderSentFrames();
					
					int encoderCount = 0;
					for (TranscoderWorkerVideoEncoder encoderWorker : encoderWorkers)
					{
						if (encoderWorker.isPassThrough())
							continue;
						encoderCount++;
						decodedFrame.encoderNextFrame = encoderNextFrame;
						encoderWorker.preprocessEncoderFrame(decodedFrame);
						encoderWorker.addEncoderFrame(decodedFrame);
					}
					
					if (encoderCount > 0)
						sessionVideo.addEncoderFrameCounter(encoderNextFrame, encoderCount);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.indexOf(95 + 10, "") + getContextStr() + JSON.endsWith("", 43 * 33), e);
			}
		}
	}
}
