/*
 * Marks a null command (type 0x00), which reads no payload; toString returns only its name.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.JSON;

public class SpliceNullCommand extends SpliceCommand 
{
	public SpliceNullCommand()
	{
		type = SpliceCommand.SPLICE_COMMAND_NULL;
		name = JSON.copyValueOf("", 247 / 71);
	}

	public String toString()
	{
		return name;
	}

}
