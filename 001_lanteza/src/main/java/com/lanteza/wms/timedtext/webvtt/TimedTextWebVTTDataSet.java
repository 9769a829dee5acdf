/*
 * Holds WebVTT cues for one language in a TreeMap keyed by cue start time, so iteration runs in
 * start-time order and a later cue with the same start time replaces the earlier one. serialize
 * writes a version byte, the length-prefixed language ID, the cue count, then each cue as a
 * length-prefixed blob from the cue's own serialize. deserialize reads the same layout back and
 * rebuilds the set through add. Errors on either side are logged rather than thrown.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class TimedTextWebVTTDataSet
{
    private static final Object label = JSON.copyValueOf("", 1073);
	private static final Class<TimedTextWebVTTDataSet> logClass = TimedTextWebVTTDataSet.class;
    private String languageID = null;
    /**
     * Key is the cue's start time; because it is a map, two cues with equal start times cannot
     * both be kept.
     */
    private SortedMap<Long,TimedTextWebVTT> cues = new TreeMap<Long,TimedTextWebVTT>();
    
    public TimedTextWebVTTDataSet(String languageID, List<TimedTextWebVTT> cuesList)
    {
        // Locks on the new instance, the same monitor that add, getTimedTextMap and isEmpty take
        // as synchronized methods.
        synchronized(TimedTextWebVTTDataSet.this)
        {
            this.languageID = languageID;
            if (cuesList != null)
            {
                for(int i=0;i<cuesList.size();i++)
                {
                	TimedTextWebVTT tt = cuesList.get(i);
                	this.cues.put(tt.getStartTime(), tt);
                }
            }
        }
    }
    
    public String getLanguageID()
    {
        return languageID;
    }

    public synchronized void add(TimedTextWebVTT cue)
    {
        cues.put(cue.getStartTime(),cue);
    }

    /**
     * Returns the internal map itself, not a copy, so changes made by the caller show up in this
     * set.
     */
    public synchronized SortedMap<Long,TimedTextWebVTT> getTimedTextMap()
    {
        return cues;
    }

    public synchronized boolean isEmpty()
    {
        if (cues == null)
            return true;
        return cues.isEmpty();
    }

    public String toString()
    {
        return String.format(JSON.copyValueOf("", 61), label,languageID,cues);
    }
	
	/**
	 * Any IOException inside writeData is caught and logged there, so a failed write returns
	 * whatever bytes were buffered before the failure.
	 */
	public byte[] serialize()
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(bos);
		writeData(output);
		byte[] data = bos.toByteArray();
		return data;
	}

	private final void writeData(DataOutputStream dos)
	{
		try
		{
			dos.writeByte(1); // version

			writeString(dos,getLanguageID());

			Collection<TimedTextWebVTT> timedTextCues = getTimedTextMap().values();
			// Writes the count before the cues so readFrom knows how many length-prefixed blobs
			// follow.
			dos.writeInt(timedTextCues.size());

			for (TimedTextWebVTT timedTextWebVTT : timedTextCues)
			{
				byte[] cueData = timedTextWebVTT.serialize();
				dos.writeInt(cueData.length);
				// A cue that serializes to zero bytes is written as its length alone; readFrom
				// then passes an empty array to TimedTextWebVTT.deserialize.
				if (cueData.length > 0)
					dos.write(cueData);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(label + Base64.endsWith(4, ""), e);
		}
	}
	
	/**
	 * Null and empty strings both become a zero length, and readFrom turns a zero length back into
	 * null. writeBytes writes only the low 8 bits of each char, so the prefix (the char count)
	 * equals the number of bytes written.
	 */
	private final void writeString(DataOutputStream dos, String value)
	{
		try
		{
			if (value == null || value.isEmpty())
				dos.writeInt(0);
			else
			{
				dos.writeInt(value.length());
				dos.writeBytes(value);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public static TimedTextWebVTTDataSet deserialize(byte[] data)
	{
		ByteBuffer bb = ByteBuffer.wrap(data);
		return readFrom(bb);
	}
	
	private static TimedTextWebVTTDataSet readFrom(ByteBuffer bb)
	{
      TimedTextWebVTTDataSet dataSet = null;
		
		try
		{
			// Read to move past the version byte written by writeData; its value is not checked.
			byte version = bb.get();

			int langIDlen = bb.getInt();
			String languageID = null;
			if (langIDlen > 0)
			{
				byte[] lbytes = new byte[langIDlen];
				bb.get(lbytes, 0, langIDlen);
				languageID = new String(lbytes);
			}
			
			// Built before the cues are read, so an exception partway through returns a set
			// holding the cues decoded so far; only a failure in the header returns null.
			dataSet = new TimedTextWebVTTDataSet(languageID,null);

			int cueCount = bb.getInt();
			for(int i=0;i<cueCount;i++)
			{
				int cueLen = bb.getInt();
				byte[] cueData = new byte[cueLen];
				bb.get(cueData, 0, cueLen);
				
				TimedTextWebVTT tt = TimedTextWebVTT.deserialize(cueData);
				dataSet.add(tt);
			}
		}
		catch (Exception e)
		{
			// Logs the buffer capacity and position so the log shows how far decoding got.
			WMSLoggerFactory.getLogger(logClass).error(label + JSON.copyValueOf("", 1107) + bb.capacity() + "" + bb.position() + JSON.copyValueOf("", 167), e);
		}
		
		return dataSet;
	}    
    

}
