package com.lanteza.wms.transcoder.model;

import java.util.Map;

/**
 * A video stream of a transcoder that takes overlays (by track id) to draw on its frames.
 */
public interface ITranscoderOverlayProvider
{
	public void addOverlay(int id, TranscoderVideoOverlayFrame overlay);

	public void clearOverlay(int id);

	public boolean isOverlayAvailable();

	/**
	 * Returns the overlays added since the last call and leaves none pending, keyed by track id.
	 */
	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays();
}
