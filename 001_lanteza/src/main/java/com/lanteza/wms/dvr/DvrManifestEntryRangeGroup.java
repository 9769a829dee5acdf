/*
 * Keeps a list of typed chunk-index ranges, answers whether an index falls in a range of a given
 * type, and converts the whole list to and from a byte array. serialize writes a version byte, the
 * range count, and then each range as a four-byte length followed by the bytes from that range's
 * own serialize. deserialize reads the same layout back and appends new ranges. The methods that
 * touch the list hold the instance lock, and failures while writing or reading are logged rather
 * than thrown.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 *         Group of chunk index ranges, each tagged with a type
 */
public class DvrManifestEntryRangeGroup
{
	private static final Class<DvrManifestEntryRangeGroup> loggerClass = DvrManifestEntryRangeGroup.class; 
	
	/**
	 * The synchronized methods guard this list with the instance lock; code that uses the public
	 * field directly does not hold that lock.
	 */
	public List<DvrManifestEntryRange> ranges = new ArrayList<DvrManifestEntryRange>();
	
	/**
	 * Adds range for particular group
	 */
	public synchronized void addRange(DvrManifestEntryRange range)
	{
		ranges.add(range);
	}
	
	/**
	 * Checks if the index is in a range of the given type
	 * @param type - the type of the requested criterion for the range group
	 * @param index - chunk index
	 */
	public synchronized boolean isInRange(int type, int index)
	{
		Iterator<DvrManifestEntryRange> ri = ranges.iterator();
		while(ri.hasNext())
		{
			DvrManifestEntryRange range = ri.next();
			// A range is asked about the index only when its type equals the requested type; the
			// first match ends the scan, and an empty list yields false.
			if(range.getType() == type && range.isInRange(index))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Checks whether the group has no range or only empty ranges
	 */
	public synchronized boolean isEmpty()
	{
		if(ranges.isEmpty())
		{
			return true;
		}
		
		// A group that still holds ranges counts as empty when every one of them reports empty.
		Iterator<DvrManifestEntryRange> ri = ranges.iterator();
		while(ri.hasNext())
		{
			DvrManifestEntryRange range = ri.next();
			if(!range.isEmpty())
			{
				return false;
			}
		}
		return true;
	}
	
	private final synchronized void writeRanges(DataOutputStream out)
	{
		try
		{
			out.writeByte(1); // version
			int rangesSize = ranges.size();
			out.writeInt(rangesSize);
			if(rangesSize > 0)
			{
				Iterator<DvrManifestEntryRange> ri = ranges.iterator();
				while(ri.hasNext())
				{
					DvrManifestEntryRange range = ri.next();
					byte[] rangeBuff = range.serialize();
					int rangeBuffSize = rangeBuff.length;
					out.writeInt(rangeBuffSize);
					out.write(rangeBuff);
				}
			}
		}
		catch (Exception ex)
		{
			// The error is logged and not rethrown, so serialize then returns only the bytes
			// written before the failure.
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.copyValueOf("", 110 + 77), ex);
		}
	}
	
	public byte[] serialize()
	{
		// For two ranges that serialize to 10 and 12 bytes, the result is 1 + 4 + (4 + 10) + (4 +
		// 12) = 35 bytes.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(baos);
		writeRanges(out);
		
		return baos.toByteArray();
	}
	
	public void deserialize(byte[] buff)
	{
		// Ranges read here are appended to the existing list, which is not cleared first.
		readRanges(ByteBuffer.wrap(buff));
	}
	
	private final synchronized void readRanges(ByteBuffer buff)
	{
		try
		{
			// The version byte is consumed, but its value is not checked.
			buff.get(); // version
			int rangesLen = buff.getInt();
			if(rangesLen > 0)
			{
				byte[] serializedRange;
				DvrManifestEntryRange range;
				int serializedRangeLen;
				for(int i = 0; i < rangesLen; i++)
				{
					// range length
					serializedRangeLen = buff.getInt();
					// A length of zero or less adds no range and reads no payload, so the next
					// four bytes are taken as the following range's length.
					if(serializedRangeLen > 0)
					{
						// read buffer
						serializedRange = new byte[serializedRangeLen];
						buff.get(serializedRange, 0, serializedRangeLen);
						
						// add range
						range = new DvrManifestEntryRange();
						range.deserialize(serializedRange);
						ranges.add(range);
					}
					
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith(61 * 53, "") + buff.capacity() + "" + buff.position() + Base64.endsWith(1294 / 198, ""), ex);
		}
	}
	
	@Override
	public String toString()
	{
		String res = "";
		
		DvrManifestEntryRange range = null;
		for(Iterator<DvrManifestEntryRange> ri = ranges.iterator(); ri.hasNext();)
		{
			range = ri.next();
			res += String.format(JSON.copyValueOf("", 11 * 29), range.getType(), range.getStartIndex(), range.getEndIndex());
		}
		res += "";
		return String.format(Base64.endsWith(17 * 49, ""), res);
	}
}
