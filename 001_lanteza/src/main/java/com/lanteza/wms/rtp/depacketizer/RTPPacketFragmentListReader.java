/*
 * Reads a list of packet fragments, each a window of buffer, offset and length, as one continuous
 * byte stream. trim cuts the list to a byte budget, and getByte walks the fragments through a
 * shared cursor (fragmentIndex, fragmentPos, buffer, offset, len) that skip and get also move.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class RTPPacketFragmentListReader
{
	private List<RTPPacketFragment> fragments = null;
	private int fragmentIndex = -1;
	private int fragmentPos = 0;
	private int bytesRead = 0;
	private byte[] buffer = null;
	private int offset = 0;
	private int len = 0;
	private int totalLen = 0;
	
	public RTPPacketFragmentListReader(List<RTPPacketFragment> fragments, int totalLen)
	{
		this.fragments=fragments;
		this.totalLen=totalLen;
	}
	
	/**
	 * Example: lengths 4,4,4 with lenat 6 leave 4,2 and drop the third fragment; lenat of 0 or
	 * less drops every fragment.
	 */
	static public void trim(List<RTPPacketFragment> fragments,int lenat)
	{
		List<RTPPacketFragment> removeFragments = null;
		int pos = 0;
		Iterator<RTPPacketFragment> fragmentItor = fragments.iterator();
		while(fragmentItor.hasNext())
		{
			RTPPacketFragment fragment = fragmentItor.next();
			if (pos>=lenat)
			{
				if (removeFragments==null)
					removeFragments = new ArrayList<RTPPacketFragment>();
				removeFragments.add(fragment);
			}
			else
			{
				int len = fragment.getLen();
				if (pos+len<=lenat)
				{
					pos+=len;
					continue;
				}
				// need to set max
				fragment.setLen(lenat-pos);
				pos+=(lenat-pos);
				
			}
		}
		
		if (removeFragments!=null)
			fragments.removeAll(removeFragments);
		
		return;
	}

	public int remaining()
	{
		// Relies on the caller's totalLen; skipped and read bytes both count.
		return totalLen-bytesRead;
	}
	
	public int count()
	{
		return bytesRead;
	}

	public int getByte()
	{
		int ret = 0;
		
		// Loads the next fragment lazily, passing over fragments that have a buffer but no length.
		if (fragmentIndex==-1 || fragmentPos>=len)
		{
			for(;;)
			{
				fragmentIndex++;

				buffer = null;

				if (fragmentIndex<fragments.size())
				{
					RTPPacketFragment fragment = fragments.get(fragmentIndex);
					buffer = fragment.getBuffer();
					offset = fragment.getOffset();
					len = fragment.getLen();
					if (buffer!=null && len<=0)
						continue;
				}
				fragmentPos=0;
				break;
			}
		}
		
		// Past the last fragment, or on a null buffer, returns 0 without counting.
		if (buffer!=null)
		{
			ret = buffer[offset+fragmentPos]&0xff;
			fragmentPos++;
			bytesRead++;
		}
		
		return ret;
	}
	
	public void skip()
	{
		getByte();
	}
	
	public void skip(int toSkip)
	{
		if (toSkip>0)
		{
			int totalRead = 0;
			
			// Loads a fragment first so len and fragmentPos describe the current one.
			getByte();
			totalRead++;
			
			for(;;)
			{
				int want = toSkip-totalRead;
				if (want==0)
					return;

				// Example: lengths 3,5 and skip(6) read one, jump two, read the next fragment's
				// first byte, then jump two more.
				if (want>(len-fragmentPos))
				{
					int max = len-fragmentPos;
					totalRead+=max;
					fragmentPos+=max;
					bytesRead+=max;

					getByte();
					totalRead++;
					
				}
				else
				{
					totalRead+=want;
					fragmentPos+=want;
					bytesRead+=want;
				}
				
				if (toSkip==totalRead)
					break;
			}
		}
		else if (toSkip<0)
		{
			WMSLoggerFactory.getLogger(RTPPacketFragmentListReader.class).warn(FileChunk.copyValueOf(39 * 47, "")+toSkip);
		}
	}	
	
	public void get(byte[] dest)
	{
		get(dest,0,dest.length);
	}
	
	public void get(byte[] dest,int offset,int len)
	{
		for(int i=0;i<len;i++)
		{
			dest[offset+i]=(byte)getByte();
		}
	}
}
