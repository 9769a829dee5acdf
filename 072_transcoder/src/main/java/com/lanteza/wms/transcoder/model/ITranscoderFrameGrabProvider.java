package com.lanteza.wms.transcoder.model;

import java.util.List;

/**
 * A video stream of a transcoder whose next frame can be grabbed (optionally scaled to a size).
 */
public interface ITranscoderFrameGrabProvider
{
	public void grabFrame(ITranscoderFrameGrabResult listener);

	public void grabFrame(ITranscoderFrameGrabResult listener, int width, int height);

	public boolean isFrameGrabAvailable();

	/**
	 * Hands over the pending grabs and empties the list, so each grab is taken only once.
	 */
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs();
}
