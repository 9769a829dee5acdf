package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;

/**
 * Told when a CEA-608 decoder has decoded captions or XDS data (listeners that only
 * want captions need not handle XDS data).
 */
public interface ICEA608CaptionListener
{
	public void onCaptionsAdded(ICEA608Decoder decoder, ArrayList<TimedTextEntry> captions);

	/**
	 * Empty by default, so listeners that only want captions need not implement it.
	 */
	public default void onXDSAdded(ICEA608Decoder decoder, ArrayList<XDSCommand> xdsCommands)
	{
	}
}
