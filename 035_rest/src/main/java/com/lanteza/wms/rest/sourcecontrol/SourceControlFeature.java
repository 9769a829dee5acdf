package com.lanteza.wms.rest.sourcecontrol;

/**
 * The commands a controlled source (camera) may support.
 */
public enum SourceControlFeature
{
	/**
	 * The pan-tilt values run clockwise from up in 45 degree steps.
	 */
	PanTiltUp,
	PanTiltUpRight,
	PanTiltRight,
	PanTiltDownRight,
	PanTiltDown,
	PanTiltDownLeft,
	PanTiltLeft,
	PanTiltUpLeft,
	ZoomIn,
	ZoomOut,
	VolumeUp,
	VolumeDown,
	VolumeMute,
	StartStreaming,
	StopStreaming
}
