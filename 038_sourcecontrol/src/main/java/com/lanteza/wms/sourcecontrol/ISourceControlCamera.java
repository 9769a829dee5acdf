package com.lanteza.wms.sourcecontrol;

import com.lanteza.wms.rest.sourcecontrol.SourceControlFeature;

/**
 * A controlled camera: pan/tilt and zoom steps, image capture and return to the home position.
 */
public interface ISourceControlCamera extends ISourceControl
{
	/**
	 * One step per call, as given by the feature; true on success.
	 */
	public boolean panTiltStep(SourceControlFeature feature);

	public boolean zoomStep(SourceControlFeature feature);

	public byte[] captureImage();

	public boolean recallHomePosition();
}
