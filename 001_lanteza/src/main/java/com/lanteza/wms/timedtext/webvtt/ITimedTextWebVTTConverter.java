/*
 * Converts timed text entries for one language into WebVTT data, with init taking the timed text
 * context beforehand.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import java.util.List;

public interface ITimedTextWebVTTConverter
{
	/**
	 * Builds the TimedTextWebVTT list from the entries of the given representation.
	 */
	public List<TimedTextWebVTT> convertTimedTextToWebVTT(TimedTextRepresentation timedText, String languageId, List<TimedTextEntry> timedTextEntries);
	public void init(ITimedTextContext ctx);
}
