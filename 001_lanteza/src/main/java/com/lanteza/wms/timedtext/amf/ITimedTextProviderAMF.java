package com.lanteza.wms.timedtext.amf;

/**
 * A timed text provider that gives captions as AMF (onTextData) data.
 */
public interface ITimedTextProviderAMF
{
	/**
	 * Captions of one language between startTime and endTime.
	 */
	public TimedTextAMFDataSet getTimedTextAMF(String languageId, long startTime, long endTime);
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String languageId);
}
