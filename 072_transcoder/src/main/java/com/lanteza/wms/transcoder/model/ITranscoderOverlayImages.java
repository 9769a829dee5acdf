package com.lanteza.wms.transcoder.model;

import java.util.Map;

/**
 * A video stream of a transcoder that holds overlay images by id.
 */
public interface ITranscoderOverlayImages
{
	/**
	 * Images are keyed by id, the same keys getOverlayImages returns.
	 */
	public void addOverlayImage(int id, TranscoderVideoOverlayFrame overlayImage);

	public Map<Integer, TranscoderVideoOverlayFrame> getOverlayImages();
}
