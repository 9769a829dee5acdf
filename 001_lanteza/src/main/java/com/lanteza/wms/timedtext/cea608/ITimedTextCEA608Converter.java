/*
 * Turns timed text entries into CEA-608 caption data for one destination language, with init
 * taking the timed text context beforehand.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import java.util.List;

public interface ITimedTextCEA608Converter
{
	public void init(ITimedTextContext timedTextReaderContext);
	/**
	 * Builds the TimedTextCEA608 list from the given entries, with the representation they belong
	 * to.
	 */
	public List<TimedTextCEA608> convertTextCaptionsToCEA608(TimedTextRepresentation timedTextRepresentation, String destinationLanguage, List<TimedTextEntry> entries);
}
