package com.lanteza.wms.ads.InsertionCueingSCTE35;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.lanteza.wms.transport.mpeg2.Descriptor;
import com.lanteza.wms.transport.mpeg2.MPEG2Section;

/**
 * A splice_info_section as the SCTE-35 standard lays it out, read by SpliceInformationTable.
 */
public class SpliceInformationTableTest
{
	private static byte[] bytes(String hex)
	{
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte)Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	/**
	 * A splice_insert with a break duration and one avail_descriptor (CRC_32 is correct).
	 */
	private static final String SPLICE_INSERT =
		"fc302f" +               // table_id, section_length 47
		"00" +                   // protocol_version
		"00" + "c0000000" +      // not encrypted, pts_adjustment 0x0c0000000
		"ff" +                   // cw_index
		"fff014" +               // tier 0xfff, splice_command_length 20
		"05" +                   // splice_insert
		"4800008f" + "7f" +      // splice_event_id, not cancelled
		"ef" +                   // out of network, program splice, duration, not immediate
		"fe7369c02e" +           // splice_time pts 0x07369c02e
		"fe0052ccf5" +           // break_duration auto return, 0x00052ccf5
		"0000" + "00" + "00" +   // unique_program_id, avail_num, avails_expected
		"000a" +                 // descriptor_loop_length 10
		"00084355454900000135" +  // avail_descriptor: tag 0, length 8, "CUEI", provider_avail_id 0x135
		"273631cd";              // CRC_32

	@Test
	public void spliceInsertCommandAndDescriptorsAreReadFromTheSection() throws Exception
	{
		MPEG2Section section = new MPEG2Section();
		section.write(bytes(SPLICE_INSERT));
		SpliceInformationTable sit = new SpliceInformationTable(section);

		assertEquals(0x0c0000000L, sit.ptsAdjustment);
		assertTrue("command: " + sit.command, sit.command instanceof SpliceInsertCommand);
		SpliceEvent event = ((SpliceInsertCommand)sit.command).event;
		assertEquals(0x4800008f, event.eventID);
		assertTrue(event.outOfNetwork);
		assertEquals(0x07369c02eL, event.spliceTime.ptsTime);

		assertEquals(1, sit.spliceDescriptors.size());
		Descriptor avail = sit.spliceDescriptors.get(0);
		assertEquals(8, avail.length);
		assertArrayEquals(bytes("4355454900000135"), avail.data);
	}
}
