package com.lanteza.wms.transport.mpeg2;

import static com.lanteza.wms.media.CodecConfigTest.bytes;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/**
 * PAT and PMT assemblers fed by a transport stream demultiplexer, started and stopped by their listeners.
 */
public class MPEG2TableAssemblerTest
{
	private static final byte[] PAT = bytes(0x00, 0xb0, 0x0d, 0x00, 0x01, 0xc1, 0x00, 0x00, // table_id 0, length 13, version 0, current
		0x00, 0x01, 0xe1, 0x00, 0, 0, 0, 0);                                                 // program 1 on PMT PID 0x100, CRC_32
	private static final byte[] PMT = bytes(0x02, 0xb0, 0x12, 0x00, 0x01, 0xc1, 0x00, 0x00, // table_id 2, length 18, program 1, version 0
		0xe1, 0x01, 0xf0, 0x00, 0x1b, 0xe1, 0x01, 0xf0, 0x00, 0, 0, 0, 0);                   // PCR PID 0x101, AVC on PID 0x101, CRC_32

	/** A listener that records the names of the calls it gets. */
	private static IMPEG2StreamListener listener(List<String> calls)
	{
		return (IMPEG2StreamListener)Proxy.newProxyInstance(IMPEG2StreamListener.class.getClassLoader(), new Class<?>[] {IMPEG2StreamListener.class},
			(proxy, method, args) -> { calls.add(method.getName()); return method.getName().equals("equals") ? (Object)(proxy == args[0]) : method.getReturnType() == boolean.class ? false : null; });
	}

	/** One transport stream packet on pid that starts with section. */
	private static void feed(MPEG2MPTS mpts, int pid, byte[] section) throws Exception
	{
		byte[] packet = new byte[MPEG2MPTS.TS_PACKETLEN];
		Arrays.fill(packet, (byte)0xff);
		System.arraycopy(bytes(0x47, 0x40 | pid >> 8, pid & 0xff, 0x10, 0x00), 0, packet, 0, 5);
		System.arraycopy(section, 0, packet, 5, section.length);
		mpts.processNewBuffer(packet, 0, packet.length);
	}

	@Test
	public void patStillReachesTheListenerThatStaysWhenAnotherStops() throws Exception
	{
		List<String> calls1 = new CopyOnWriteArrayList<String>(), calls2 = new CopyOnWriteArrayList<String>();
		IMPEG2StreamListener l1 = listener(calls1), l2 = listener(calls2);
		MPEG2MPTS mpts = new MPEG2MPTS();
		mpts.listen(l1);
		MPEG2PATAssembler pat = new MPEG2PATAssembler();
		pat.monitorStart(l1, mpts);
		pat.monitorStart(l2, mpts);
		pat.monitorStop(l1);

		feed(mpts, MPEG2PATAssembler.PAT_PID, PAT);
		assertEquals(1, Collections.frequency(calls2, "patAvailable"));
		pat.monitorStop(l2);
	}

	@Test
	public void pmtMonitoringResumesAfterStopAndStartOnTheSameProgram() throws Exception
	{
		List<String> calls = new CopyOnWriteArrayList<String>();
		IMPEG2StreamListener l = listener(calls);
		MPEG2MPTS mpts = new MPEG2MPTS();
		mpts.listen(l);
		MPEG2Section patSection = new MPEG2Section();
		patSection.write(PAT);
		ProgramAssociationTable.ProgramEntry program = new ProgramAssociationTable(Collections.singletonMap(0, patSection)).programs.get(1);
		MPEG2PMTAssembler pmt = new MPEG2PMTAssembler();
		pmt.monitorStart(program, l, mpts);
		pmt.monitorStop();
		pmt.monitorStart(program, l, mpts);

		feed(mpts, 0x100, PMT);
		assertEquals(1, Collections.frequency(calls, "pmtAvailable"));
	}
}
