/*
 * Converter whose init takes the timed text context, and whose convertTimedTextToAMF turns one
 * representation's entries for a language into a list of TimedTextAMF items.
 */
package com.lanteza.wms.timedtext.amf;

import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import java.util.List;

public interface ITimedTextAMFConverter
{
	public List<TimedTextAMF> convertTimedTextToAMF(TimedTextRepresentation rep, String languageId, List<TimedTextEntry>entries);
	public void init(ITimedTextContext ctx);
}
