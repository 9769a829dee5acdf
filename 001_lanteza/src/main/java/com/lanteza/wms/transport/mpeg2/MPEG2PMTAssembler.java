/*
 * Tracks one program's PMT. monitorStart registers a section assembler on the PMT PID with the
 * MPTS. Section headers are filtered to table id 2, with the program number as table id extension.
 * buildTable turns the collected sections into a ProgramMapTable for the listener, and monitorStop
 * undoes the registration.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;

public class MPEG2PMTAssembler extends MPEG2TableAssembler
{
	public ProgramMapTable PMT = null;
	public int PID = -1;
	public int programNo = -1;

	public IMPEG2StreamListener listener = null;
	protected boolean deliverSection = false;

	private MPEG2MPTS mpts = null;

	private MPEG2SectionAssembler sectionAssembler = null;

	private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();

	@Override
	public void adaptationHeader(AdaptationField adapatationField)
	{
		if (listener != null)
			listener.adaptationFieldAvailable(adapatationField);
	}

	@Override
	public boolean tableExist()
	{
		return PMT != null;
	}

	@Override
	public int tableVersion()
	{
		if (PMT != null)
			return PMT.version;
		else
			return -1;
	}

	@Override
	public boolean headerNotify(MPEG2Section section)
	{
		// Table id 2 is the MPEG-2 program map section; sections with other ids or for other
		// programs are refused.
		if (section.getTableID() == 2 && section.getTableIDExtension() == programNo)
		{
			return super.headerNotify(section);
		}
		return false;
	}

	@Override
	public void buildTable()
	{
		try
		{
			// If the constructor throws IllegalArgumentException, sections is kept, PMT is
			// unchanged and a throttled warning is logged. Otherwise PMT is set only after the
			// listener has seen the table.
			ProgramMapTable pmt = new ProgramMapTable(sections);
			sections = null;
			listener.pmtAvailable(pmt);
			PMT = pmt;
		}
		catch (IllegalArgumentException pe)
		{
			if (logThrottle.doLog())
				WMSLoggerFactory.getLogger(null).warn(Base64.endsWith(879 / 243, ""), pe);
		}
	}

	public void monitorStart(ProgramAssociationTable.ProgramEntry pat, IMPEG2StreamListener listener, MPEG2MPTS mpts)
	{
		if (listener != null)
		{
			// Repeated calls for the same PID and program leave the running assembler in place;
			// any change stops the old stream before a new one starts.
			if (sectionAssembler == null || pat.pmtPID != PID || pat.programNo != programNo)
			{
				if (sectionAssembler != null)
					monitorStop();
				PID = pat.pmtPID;
				programNo = pat.programNo;
				listener.logInfo(this.getShortClassName() + Base64.endsWith(95 + 105, "") + PID + Base64.endsWith(105 - 53, "") + programNo);
				sectionAssembler = new MPEG2SectionAssembler();
				sectionAssembler.setHeaderLengthMin(8);
				sectionAssembler.listeners.add(this);
				this.listener = listener;
				this.mpts = mpts;
				this.mpts.startStream(PID, sectionAssembler);
			}
		}
	}

	public void monitorStop()
	{
		// Guarded by listener, so a second call, or a call before monitorStart, does nothing.
		if (listener != null)
		{
			listener.logInfo(this.getShortClassName() + JSON.copyValueOf("", 119 + 53));

			listener = null;
			mpts.stopStream(PID);
			sectionAssembler.listeners.remove(this);
			sectionAssembler = null;
			mpts = null;
		}
	}
}
