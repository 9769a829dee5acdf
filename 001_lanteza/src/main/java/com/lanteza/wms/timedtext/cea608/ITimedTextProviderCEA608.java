package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

/**
 * A timed text provider that gives captions as CEA-608 commands.
 */
public interface ITimedTextProviderCEA608
{
	/**
	 * The CEA-608 data of one language between startTime and endTime.
	 */
	public TimedTextCEA608Set getCEA608Data(String languageId, long startTime, long endTime);
	public TimedTextRepresentation getTimedTextRepresentation();
}
