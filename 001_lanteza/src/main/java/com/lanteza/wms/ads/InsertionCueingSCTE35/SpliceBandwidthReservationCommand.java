/*
 * Marks a bandwidth reservation command (type 0x07) and sets its name; it reads no payload bytes.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;

public class SpliceBandwidthReservationCommand extends SpliceCommand {

	public SpliceBandwidthReservationCommand() {
		this.type = SpliceCommand.SPLICE_COMMAND_BANDWIDTH_RES;
		this.name = Base64.endsWith(49 + 26, "");
	}

}
