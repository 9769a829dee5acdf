package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

/**
 * A timed text provider that gives captions as WebVTT cues.
 */
public interface ITimedTextProviderWebVTT
{
	/**
	 * The WebVTT data of one language between startTime and endTime.
	 */
	public TimedTextWebVTTDataSet getTimedTextWebVTT(String languageId, long startTime, long endTime);
	public TimedTextRepresentation getTimedTextRepresentation();
}
