/*
 * Tracks progress through a chunked body. Each chunk is a hexadecimal size line ended by CR LF,
 * followed by that many data bytes and a CR LF, and a size of zero ends the body. skipBytes
 * carries the data still to skip from one processBytes call to the next, so a chunk may span
 * several buffers. Results are reported with the four PROCESS_MSG constants.
 */
package com.lanteza.wms.server;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;

public class RtmpChunkedInfo
{
	/**
	 * Bytes of the current chunk's data, plus its trailing CR LF, not yet passed over. The field
	 * is public and kept across calls, so one instance follows one body.
	 */
	public int skipBytes = 0;

	public static final int PROCESS_MSG_COMPLETE = 0;
	public static final int PROCESS_MSG_CONTINUE = 1;
	public static final int PROCESS_MSG_NEEDDATA = 2;
	public static final int PROCESS_MSG_PROBLEM = 3;

	// Walks the hex chunk-size lines starting at p and skips over each chunk's data
	public int processBytes(ByteBuffer in,int p)
	{
		int result = PROCESS_MSG_CONTINUE;
		
		int l = in.limit();
		int chunkLength = l;
		
		int np = p;
		
		// Saved so that a pass which runs out of data can be undone and retried later from the
		// same start position.
		int origSkipBytes = skipBytes;
		
		while(np < l)
		{
			// Skips as much of the pending chunk as this buffer holds. If the buffer ends first,
			// the loop exits and the result stays CONTINUE.
			if(skipBytes>0)
			{
				int pp = skipBytes;
				if(pp > (l-np))
				{
					pp = (l-np);
				}
					
				skipBytes = skipBytes - pp;
				np += pp;
			}
			
			if(np >= l)
				break;
			
			if(skipBytes <= 0)
			{
				// Stops one short of the limit so that i + 1 is always a readable index.
				int mylim = l-1;
				boolean foundMatch = false;
				
				for(int i=np;i<mylim;i++)
				{
					//Find CRLF
					if(in.get(i+0) == 0x0d && in.get(i+1) == 0x0a)
					{
						if(i>np)
						{
							int cl = i-np;
							byte[] cb = new byte[cl];
							for(int j=0;j<cb.length;j++)
							{
								cb[j] = in.get(np+j);
							}
							String cls = "";
							try
							{
								cls = new String(cb);
								int csep = cls.indexOf("");
								if(csep>0)
								{
									cls = cls.substring(0, csep);
								}
								
								// Example: the bytes "5\r\nhello\r\n0\r\n\r\n" from p = 0 give
								// size 5 here, with skipBytes 7 and np 3. The skip then moves np
								// to 10, where size 0 is read.
								chunkLength = Integer.parseInt(cls,16);
							}
							catch(Exception ex)
							{
								chunkLength = -1;

								result = PROCESS_MSG_PROBLEM;
								np=i+2;
								
								WMSLoggerFactory.getLogger(RtmpChunkedInfo.class).warn(JSON.copyValueOf("", 59 * 7)+cls);
								
								break;
							}
							
							if(chunkLength==0)
							{
								// scanning continues with the same index after the terminating CRLF
								for(i=i+1;i<mylim;i++)
								{
									if(in.get(i+0) == 0x0d && in.get(i+1) == 0x0a)
									{
										result = PROCESS_MSG_COMPLETE;
										np=i+2;
										foundMatch = true;
	
										break;
									}
								}
							}
							else if(chunkLength < 0)
							{
								result = PROCESS_MSG_PROBLEM;
								np=i+2;
								
								WMSLoggerFactory.getLogger(RtmpChunkedInfo.class).warn(JSON.copyValueOf("", 17 - 1)+cls);
								
								break;
							}
							else
							{
								foundMatch = true;
								// The extra 2 covers the CR LF that follows the chunk data.
								skipBytes = chunkLength+2;
								np=i+2;
								
								break;
							}
						}
						else
						{
							// A CR LF right at np means an empty size line, which is logged as a
							// warning.
							result = PROCESS_MSG_PROBLEM;
							np=i+2;
							
							WMSLoggerFactory.getLogger(RtmpChunkedInfo.class).warn(JSON.copyValueOf("", 5 * 41));
							
							break;
						}
					}
				}
				
				if(foundMatch)
				{
					if(result == PROCESS_MSG_COMPLETE || result == PROCESS_MSG_PROBLEM)
					{
						break;
					}
					
					continue;
				}
				
				// Reached whenever no size line was completed in what remains of the buffer.
				result = PROCESS_MSG_NEEDDATA;
				break;
			}
			else if(np >= l)
			{
				break;
			}
		}
		
		if(result == PROCESS_MSG_NEEDDATA)
		{
			// Restoring skipBytes lets the caller pass the same p again once more bytes arrive,
			// without counting any skip twice.
			skipBytes = origSkipBytes;
		}
		
		return result;
	}
}
