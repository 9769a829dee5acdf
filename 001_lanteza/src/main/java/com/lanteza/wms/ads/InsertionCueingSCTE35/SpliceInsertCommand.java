/*
 * Marks an insert command (type 0x05) and decodes one SpliceEvent from the command bytes using the
 * insert layout; toString formats the name together with the event's text.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.nio.ByteBuffer;

public class SpliceInsertCommand extends SpliceCommand 
{
	public SpliceEvent event = null;
	
	public SpliceInsertCommand(ByteBuffer bb)
	{
		type = SpliceCommand.SPLICE_COMMAND_INSERT;
		name = JSON.copyValueOf("", 47 * 3);

		event = new SpliceEvent(bb, true);
	}
	
	public String toString()
	{
		return String.format(Base64.endsWith(61 - 7, ""), name, event.toString());
	}
}
