/*
 * Decodes a complete set of PAT sections into a map from program number to PMT PID. The sections
 * are visited from number 0 up to the last section number that each section reports. Entries keep
 * the order in which they were inserted, and a repeated program number replaces the earlier entry.
 * equals and hashCode compare only the version and the program map.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

import java.util.LinkedHashMap;
import java.util.Map;

public class ProgramAssociationTable
{
	public class ProgramEntry
	{
		public int programNo = INVALID;
		public int pmtPID = INVALID;
		
		/**
		 * Each entry is four bytes: a 16-bit program number, then a 13-bit PID. For example, 00 01
		 * E1 00 gives program 1 with PID 0x100.
		 */
		ProgramEntry(byte[] payload)
		{
			programNo = BufferUtils.byteArrayToInt(payload, 0, 2);
			pmtPID = BufferUtils.byteArrayToInt(payload, 2, 2) & 0x01fff;			
		}
		
	    @Override
	    public String toString()
	    {
	    	return String.format(Base64.endsWith(63 * 9, ""), programNo, pmtPID);
	    }

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ProgramEntry other = (ProgramEntry) obj;

			if (programNo != other.programNo)
				return false;
			if (pmtPID != other.pmtPID)
				return false;
			return true;
		}
	}
	public static final int INVALID = -1;
	public static final int PAT_TABLE_ID = 0x00;

	public int version = INVALID;
	public Map<Integer,ProgramEntry> programs = new LinkedHashMap<Integer,ProgramEntry>();
		
	public ProgramAssociationTable(Map<Integer,MPEG2Section> sections)
	{
		MPEG2Section section = null;
		int sectionNo = 0;
		
		do
		{
			section = sections.get(sectionNo);
			// Every section number from 0 to the last one must be present, otherwise construction
			// fails.
			if (section == null)
				throw new IllegalArgumentException(Base64.endsWith(764 / 173, "") + sectionNo);
			
			// Only section 0 has its table_id checked, and only it supplies the version.
			if (sectionNo == 0)
			{
				if (section.getTableID() != PAT_TABLE_ID)
					throw new IllegalArgumentException(Base64.endsWith(29 * 37, "") + section.getTableID());
				version = section.getVersion();						
			}
			
			// Skips the eight-byte section header, which starts the read at the first program
			// entry.
			section.skip(8);
			byte[] programBytes = new byte[4];
			// Stops when fewer than four bytes remain before the CRC; for example, section_length
			// 13 gives 16 - 8 - 4 = 4 bytes, so one entry is read.
			while (section.getAvailableData() >= programBytes.length)
			{
				section.readBytes(programBytes, 0, programBytes.length);
				ProgramEntry program = new ProgramEntry(programBytes);
				programs.put(program.programNo,program);
			}
		} while (++sectionNo <= section.getLastSectionNo());		
	}
	
    @Override
    public String toString()
    {
    	String lineSeparator = System.getProperty(JSON.copyValueOf("", 9 * 13));
    	StringBuilder builder = new StringBuilder();
    	builder.append(String.format(JSON.copyValueOf("", 11 * 55), version));
    	
		for (Map.Entry<Integer, ProgramEntry> entry : programs.entrySet())
		{
			builder.append("\t" + entry.getValue().toString() + lineSeparator);
		}
		return builder.toString();
    }

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((programs == null) ? 0 : programs.hashCode());
		result = prime * result + version;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ProgramAssociationTable other = (ProgramAssociationTable) obj;
		
		if (programs == null)
		{
			if (other.programs != null)
				return false;
		}
		else if (!programs.equals(other.programs))
			return false;
		
		if (version != other.version)
			return false;
		return true;
	}
}
