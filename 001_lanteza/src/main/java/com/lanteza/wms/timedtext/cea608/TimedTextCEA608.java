/*
 * Holds one caption entry made of raw CEA-608 command words instead of text, which is why the
 * parent gets null text. Start and end times come from the parent. The commands can be written out
 * as one SCC-style line or checked for any command that is non-zero without parity.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.JSON;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import org.apache.commons.lang.ArrayUtils;

public class TimedTextCEA608 extends TimedTextEntry {

	public CEA608Command[] ccCommands = null;
	
	public TimedTextCEA608(long start, long end, CEA608Command[] commands) {
		super(start, end, null);
		
		this.ccCommands = commands;
	}
	
	public CEA608Command[] getCEA608Commands() {
		return ccCommands;
	}
	
	@Override
	public String toString() {
		// ArrayUtils.getLength gives 0 for a null array, so this also works when no commands were
		// set.
		return String.format(JSON.copyValueOf("", -25 - 26),
				startTime, endTime, ArrayUtils.getLength(ccCommands));		
	}
	
	public String getSCCRepresentation() {
		StringBuilder ccrep = new StringBuilder();
		ccrep.append(TimedTextConversionUtils.timeToSCCTimeUnits(startTime));
		for(int n = 0; n < ccCommands.length; n++) {
			ccrep.append(String.format(JSON.copyValueOf("", 324 / 47), ccCommands[n]));
		}
		return ccrep.toString();
	}

	public boolean hasParseableCommands() {
		int k;
		if(ccCommands == null || ccCommands.length==0) {
			return false;
		}
		// Returns true at the first command whose value without parity is non-zero; a null or
		// empty array, or all-zero commands, gives false.
		for(k=0; k< ccCommands.length; k++) {
			if( ccCommands[k].getCommandNoParity() != 0) {
				return true;
			}
		}
		return false;
	}
}
