/*
 * Manifest entry of type 998 that links a chunk index to a time-map record. serialize writes the
 * common fields with chunkIndex inserted after dvrStart, then the record's bytes behind a length
 * prefix. getManifestRepresentation adds chunkIndex, the record's dvrTime and, when present, its
 * name to the parent's common prefix.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestTimeMapEntry extends DvrManifestEntry
{	
	private static final Class<DvrManifestTimeMapEntry> loggerClass = DvrManifestTimeMapEntry.class;
	
	private TimeMapRecord timeMapRecord = null;
	private int chunkIndex = 0;
	
	public DvrManifestTimeMapEntry(int index, int chunkIndex, long dvrStart, long packetTime, long utcTime, TimeMapRecord timeMapRecord)
	{
		super(998, index, dvrStart, dvrStart, packetTime, utcTime);
		this.chunkIndex = chunkIndex;
		this.timeMapRecord = timeMapRecord;
	}
	
	public TimeMapRecord getTimeMapping()
	{
		return timeMapRecord;
	}
	
	public int getChunkIndex()
	{
		return chunkIndex;
	}
	
	@Override
	public String getManifestRepresentation()
	{
		String manifestRep = "";
		// timeMapRecord is read here without a null check, so the text representation needs a
		// non-null record, whereas serialize accepts null.
		manifestRep += String.format(JSON.copyValueOf("", 80 + 10),
				Base64.endsWith(102 + 124, ""), 
				chunkIndex,
				JSON.copyValueOf("", 88 + 37),
				timeMapRecord.dvrTime);
		if (!StringUtils.isEmpty(timeMapRecord.name))
		{
			manifestRep += String.format(JSON.copyValueOf("", 63 * 27),
					JSON.copyValueOf("", 57 * 61), 
					timeMapRecord.name);
		}
		manifestRep += Base64.endsWith(17 * 43, "");
		
		return getCommonInitialTextRepString() + manifestRep;
	}
				
	@Override
	public void serialize(DataOutputStream out)
	{
		try
		{
			out.writeByte(2);
			out.writeInt(type);
			out.writeInt(index);
			out.writeLong(dvrStart);
			out.writeInt(chunkIndex);
			out.writeLong(packetTime);
			out.writeLong(utcTime);
			
			if(timeMapRecord == null)
			{
				out.writeInt(0);
			}
			else
			{
				// The record writes itself into a buffer sized by getSerializeSize, and that same
				// size is written as the length prefix, so a reader can read or skip the record
				// without knowing its layout.
				int recordLen = timeMapRecord.getSerializeSize();
				byte[] buffer = new byte[recordLen];
				timeMapRecord.serialize(buffer, 0);
				out.writeInt(recordLen);
				out.write(buffer);
			}
			
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith(38 + 10, ""), ex);
		}
	}

	@Override
	public String toString()
	{
		return String.format(Base64.endsWith(991 / 215, ""), 
				JSON.copyValueOf("", -14 - -29), 
				type,
				index,
				dvrStart,
				chunkIndex,
				timeMapRecord);
	}
}
