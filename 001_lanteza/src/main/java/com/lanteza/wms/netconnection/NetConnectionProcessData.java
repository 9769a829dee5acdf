/*
 * Reassembles incoming messages from a connection's byte stream and acts on each one once it is
 * complete. processNextRequest first joins any bytes left over from the previous call with the new
 * input. It then loops over packets, parsing either a WOWZ session header (protocol 4) or a chunk
 * header whose top two bits choose its length. Each chunk's payload is appended to the per-channel
 * AMFObj kept in the connection's request list. When that object's byte container fills, audio,
 * video and data payloads go to a media stream, control types change the chunk size or answer
 * user-control events, and function types become RequestFunction objects passed to
 * NetConnectionProcessFunctions. Unparsed trailing bytes, the channel left unfinished and
 * still-partial functions are saved on the connection for the next call.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZProtocolMsgResponse;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;

public class NetConnectionProcessData
{
	/**
	 * Logs the client id and then closes the connection. An exception from close is logged and not
	 * rethrown, so control returns to the parsing loop, which decides for itself whether to stop.
	 */
	private static void closeConnection(INetConnection conn)
	{
		WMSLoggerFactory.getLogger(RequestProcessData.class).info(Base64.endsWith(1133/172,"") + conn.getClientId());
		
		if (conn != null)
		{
			try
			{
				conn.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.copyValueOf("", -34 -38), e);
			}

		}
	}

	/**
	 * inRemaining counts the unread bytes at the end of in, so the new data starts at
	 * in.limit()-inRemaining; chunkCounter is not read. funcList is filled with the connection's
	 * stored partial functions plus newly started ones. Completed functions are removed after
	 * dispatch, and those still partial at the end are moved back into the connection. The input
	 * buffer is released on every exit path.
	 */
	public static void processNextRequest(INetConnection conn, ByteBuffer in, int chunkCounter, int inRemaining, List funcList)
	{
		try
		{
		    //Retrieve current position
		    int pos = 0;
	    	int end;
            byte[] buf = null;

		    //Use leftover data first (from previous callback)
		    byte [] leftOverData = conn.getLeftOverData();
		    int leftOverCID = conn.getLeftOverCID();
		    // Cleared at once; the end of the loop stores fresh leftovers only if bytes or a
		    // pending channel remain.
		    conn.clearLeftOverData(); 
		    if (leftOverData != null)
		    {
				// Create leftover/new data buffer
				end = leftOverData.length+inRemaining;
		        // Example: 5 leftover bytes and inRemaining 100 give a 105-byte buffer, with pos 0
		        // and end 105, so the old bytes are parsed first.
		        buf = new byte[end];
		        System.arraycopy(leftOverData, 0, buf, 0, leftOverData.length);
	
		        // Append the new data at the end
		        in.position(in.limit()-inRemaining);
		        in.get(buf, leftOverData.length, inRemaining);
		    }
		    else
		    {
		    	end = inRemaining;
		    	
		    	try
		    	{
		            // Uses the backing array directly, so pos and end become offsets into it.
		            // Example: limit 200 and inRemaining 50 give pos 150 and end 200.
		            buf = in.array(); // some in bytebuffers do not have an array
		            pos = in.limit()-inRemaining;
		            end += pos;
		            
		    	}
		    	catch(Exception e)
		    	{
		    		
		    	}
		        // Reached when array() threw; the remaining bytes are copied into a buffer of
		        // their own, so pos stays 0.
		        if (buf==null)
		        {
		            buf = new byte[inRemaining];
		            in.position(in.limit()-inRemaining);
		            in.get(buf);
		        }
		    }
	
		    int start = pos;
	
		    //Store request size
		    int requestSize = end-start;
	
		    // Local copy, keyed by channel id, of the partial functions the connection held; the
		    // connection's map is cleared just below, and every copied function is also put into
		    // funcList.
		    Map partialFuncs = new HashMap();
	
		    Map tmpFuncs = conn.getPartialFunctions();
		    Iterator partialFuncsIter = tmpFuncs.keySet().iterator();
		    while(partialFuncsIter.hasNext())
		    {
		    	Integer k = (Integer) partialFuncsIter.next();
		    	partialFuncs.put(k, tmpFuncs.get(k));
		    	funcList.add(tmpFuncs.get(k));
		    }
		    conn.clearPartialFunctions();
	
		    // Get the request amf objects
		    List reqAMFObjs = conn.getReqAMFObjs();
	
		    MediaStreamMap streams = conn.getStreams();
		    int receiveChunkSize = conn.getReceiveChunkSize();
	
		    IMediaStream currentStream = null;
		    // lastSrc and lastCID cache the last stream and channel, so the lookups run only when
		    // the id changes.
		    int lastSrc = -1;
		    AMFObj amfObj = null;
		    int lastCID = -1;
	
		    // Ensures closeConnection runs at most once per call when several protocol errors
		    // occur.
		    boolean badProtocol = false;
	
		    int protocol = conn.getProtocol();
	        WOWZSession wowzSession = conn.getWowzSession();
	
		    //Process the amf objects
	        while(true)
		    {
		    	int packetStart = pos;
		    	int type;
		    	int currentCID;
		    	int readLength;
		    	int src;
		        if (protocol == 4)
		        {
	        		WOWZHeader wowzHeader = null;
		        	// A message cut off in the previous call continues on the saved channel, and
		        	// its bytes have no new header.
		        	if (leftOverCID >= 0)
			        {
			            currentCID = leftOverCID;
			            leftOverCID = -1;
			        }
			        else
			        {
			        	wowzHeader = wowzSession.parseHeader(buf, pos, end-pos);
			        	if (wowzHeader == null)
			                break;
			            int headerSize = wowzSession.getHeaderSize(wowzHeader.flags);
			            // Stops until the header and the first min(size, 512) payload bytes are
			            // all present; everything from pos on then becomes leftover.
			            if (pos + headerSize + Math.min(wowzHeader.size, 512) > end)
			                break;
		
			            pos += headerSize;
		
			            WOWZProtocolMsgResponse wowzMsgResponse = wowzSession.handleMessage(wowzHeader, buf, pos, Math.min(wowzHeader.size, 512));
			            // Action 2 closes the connection, but parsing of the buffer goes on.
			            if (wowzMsgResponse.action == 2)
			            {
			    			WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.endsWith(741/108,"") + wowzMsgResponse.description);

			                closeConnection(conn);
			            }
	
			            // Protocol messages are consumed here and never stored in an AMFObj.
			            if (wowzHeader.isProtocol)
			            {
			                if (wowzSession.handleProtocolMessage(wowzHeader, buf, pos, Math.min(wowzHeader.size, 512)).action == 2)
			                {
					        	WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(JSON.copyValueOf("", 29*57) + wowzMsgResponse.description);

			                    closeConnection(conn);
			                }
		
			                pos += Math.min(wowzHeader.size, 512);
			                continue;
			            }
			            currentCID = wowzHeader.cid;
			        }
		
	                if (lastCID != currentCID)
	                {
	                    // Finds or creates the channel's object and pads the list with nulls so
	                    // set() is in range. Example: a list of size 3 and channel 5 adds nulls at
	                    // 3, 4 and 5, then sets index 5.
	                    amfObj = currentCID < reqAMFObjs.size() ? (AMFObj) reqAMFObjs.get(currentCID) : null;
	                    if (amfObj == null)
	                    {
	                        amfObj = new AMFObj(currentCID, conn.getObjectEncoding());
	                        while(reqAMFObjs.size() <= currentCID)
	                            reqAMFObjs.add(null);
	                        
	                        reqAMFObjs.set(currentCID, amfObj);
	                    }
	                    lastCID = currentCID;
	                }
	
	                // Only a fresh header resets size, type, source, timecode and the collected
	                // bytes; a continued message keeps accumulating.
	                if (wowzHeader != null)
	                {
	                    amfObj.setSize(wowzHeader.size);
	                    amfObj.setType(wowzHeader.type);
	                    amfObj.setSrc(wowzHeader.src);
	                    if (wowzHeader.isTimecodeAbs)
	                        amfObj.setAbsTimecodeLong(wowzHeader.timecode);
	                    else
	                        amfObj.incAbsTimecode(wowzHeader.timecode);
	                    amfObj.clearByteContainer();
	                }
	
	                src = amfObj.getSrc();
	                type = amfObj.getType();
	                int remainingData = amfObj.getSize() - amfObj.getByteContainerLevel();
	
	                // Negative means more bytes were collected than the header declared. The first
	                // such case in a call closes the connection and stops parsing; otherwise the
	                // count is clamped to 0.
	                if (remainingData < 0)
	                {
	        			WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.endsWith(1137/232,"") + remainingData);

	        			if (!badProtocol)
	                	{
		        			closeConnection(conn);
		                	badProtocol = true;	
		                	break;
	                	}
	
	                	remainingData = 0;
	                }

	                readLength = remainingData;
	                // Not all data of this message arrived yet, remember the channel for the next call
	                if (remainingData > end - pos)
	                {
	                	readLength = end - pos;
	                    leftOverCID = currentCID;
	                }
		        }
		        else
		        {
			        int headerLength = 1;
			        // headerLength counts this flag byte plus the fields that follow it: 12 = 1 +
			        // 3 timecode + 3 size + 1 type + 4 source.
			        switch(buf[pos]&0xC0)
			        {
				        case 0x00: // 00xx xxxx = complete header
				        	headerLength = 12;
				        	break;
				        case 0x40: // 01xx xxxx = header without src
				        	headerLength = 8;
				        	break;
				        case 0x80: // 10xx xxxx = timecode only
				        	headerLength = 4;
				        	break;
				        case 0xC0: // 11xx xxxx = no header data
				        	headerLength = 1;
				        	break;
				        default:
				        {
			                String textCID = Integer.toHexString(0xFF&buf[pos]);
			                
			    			WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(JSON.copyValueOf("", 809 / 239) + textCID + Base64.endsWith(71 + 34,"") + pos);
			    			if (!badProtocol)
			                {
			                	closeConnection(conn);
	
			                	badProtocol = true;	
			                }
			    			break;
				        }
			        }

			        // CID values 0 and 1 mean the CID follows in one or two extra bytes
			        int cidLength = 0;
			        // Channel ids 0 and 1 are markers: cidLength becomes 1 or 2 extra bytes, and
			        // their value plus 64 gives the id. Example: flag byte 0x00 followed by byte
			        // 10 gives channel 74.
			        currentCID = buf[pos]&0x3F;
			        if (currentCID <= 1)
			        {
			        	pos++;
			        	cidLength += currentCID + 1;
			        	// On a truncated header, pos rewinds to the packet start so the whole
			        	// packet is saved as leftover.
			        	if (pos + cidLength > end)
			        	{
			        		pos = packetStart;
			        		break;
			        	}
			        	currentCID = 64 + BufferUtils.byteArrayToInt(buf, pos, cidLength, true);
			        	// Leaves pos on the last id byte, so the shared pos++ below steps past the
			        	// basic header in both forms.
			        	pos += cidLength - 1;
			        }

		            if (lastCID != currentCID)
		            {
		                amfObj = currentCID < reqAMFObjs.size() ? (AMFObj) reqAMFObjs.get(currentCID) : null;
		                if (amfObj == null)
		                {
		                    amfObj = new AMFObj(currentCID, conn.getObjectEncoding());
		                    while(reqAMFObjs.size() <= currentCID) reqAMFObjs.add(null);
		                    reqAMFObjs.set(currentCID, amfObj);
		                }
		                lastCID = currentCID;
		            }

		            if (pos + headerLength + cidLength > end)
		            {
		            	pos = packetStart;
		            	break;
		            }

			        pos++;

			        // -1 marks that this header carried no timecode field.
			        long amfTC = -1L;
			        if (headerLength >= 4)
			        {
			        	amfTC = BufferUtils.byteArrayToInt(buf, pos, 3, false);
			        	// The all-ones 24-bit value signals a 4-byte extended timecode after the
			        	// header. The flag persists on the channel, so its continuation chunks
			        	// also carry those 4 bytes until the message completes.
			        	amfObj.setLongTimecode(amfTC == 0x00FFFFFFL);
			        	pos += 3;
			        }
			        if (headerLength >= 8)
			        {
			        	int amfByteCount = BufferUtils.byteArrayToInt(buf, pos, 3, false);
			        	pos += 3;
			        	amfObj.setSize(amfByteCount);
			        	amfObj.setType(0xFF & buf[pos]);
			        	pos++;
			        }
			        if (headerLength == 12)
			        {
			        	amfObj.setSrc(BufferUtils.byteArrayToInt(buf, pos, 4, true));
			        	pos += 4;
			        }
			        if (amfObj.isLongTimecode())
			        {
			        	if (pos + 4 > end)
			        	{
			        		pos = packetStart;
			        		break;
			        	}
			        	amfTC = BufferUtils.byteArrayToLong(buf, pos, 4, false);
			        	amfObj.setTimecode(amfTC);
			        	pos += 4;
			        }

			        src = amfObj.getSrc();
			        type = amfObj.getType();
			        // A chunk carries at most receiveChunkSize payload bytes. Example: chunk size
			        // 128 and a 300-byte message read 128, 128, then 44.
			        readLength = receiveChunkSize;
			        // Any header with a timecode starts a new message, discarding bytes collected
			        // for an unfinished one.
			        if (headerLength >= 4)
			        	amfObj.clearByteContainer();

			        int datalen = amfObj.getSize() - amfObj.getByteContainerLevel(); 
	                if (datalen < 0)
	                {
	        			WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.endsWith(284/83,"") + datalen);

	        			if (!badProtocol)
	        			{
		        			closeConnection(conn);
		        			
		                	badProtocol = true;	
		                	break;
	                	}
	
	                	datalen = 0;
	                }
	                if (readLength > datalen)
	                	readLength = datalen;
	
	                // An incomplete chunk payload rewinds to the packet start, so the header is
	                // parsed again when more data arrives.
	                if (pos + readLength > end)
	                {
	                	pos = packetStart;
	                    break;
	                }

	                // Without a timecode field the stored one is reused. Otherwise the field is
	                // stored, except for full headers and extended timecodes, which are handled
	                // below.
	                if (amfTC == -1L)
	                	amfTC = amfObj.getTimecode();
	                else if (headerLength < 12 && !amfObj.isLongTimecode())
	                	amfObj.setTimecode(amfTC);

	                // First chunk of a message: update the absolute timecode
	                if (amfObj.isByteContainerEmpty())
	                {
	                	long absTimecode = amfObj.getAbsTimecode();
	                	// An extended timecode is taken as the absolute time.
	                	if (amfObj.isLongTimecode())
	                	{
	                		amfObj.setAbsTimecodeLong(amfTC);
	                		Base64.endsWith(37 * 61, "");
	                	}
	                	else if (headerLength == 12)
	                	{
	                		long prevTimecode = amfObj.getAbsTimecode();
	                		long highBits = prevTimecode & ~0xFFFFFFL;
	                		long lowBits = prevTimecode & 0xFFFFFFL;
	                		// A 24 bit timecode just before the wrap arriving after the wrap belongs to the previous cycle
	                		if (highBits > 0L && lowBits <= 250L && amfTC >= 16776966L)
	                		{
	                			// Example: previous absolute 0x1000010 (high 0x1000000, low 16)
	                			// and amfTC 16777200 give 16777216 - 16777216 + 16777200 =
	                			// 16777200, not a jump past the wrap.
	                			long adjustedTimecode = highBits - 16777216L + amfTC;
	                			amfObj.setAbsTimecodeLong(adjustedTimecode);
	                			JSON.copyValueOf("", -14 - 37);
	                			WMSLoggerFactory.getLogger(RequestProcessData.class).warn(JSON.copyValueOf("", 733 / 131) + highBits + JSON.copyValueOf("", 45 + 105) + lowBits + JSON.copyValueOf("", 4 + 42) + amfTC + Base64.endsWith(4 - 62, "") + adjustedTimecode);
	                		}
	                		else
	                		{
	                			amfObj.setAbsTimecodeShort(amfTC);
	                			if (absTimecode == 0L)
	                				amfObj.setTimecode(amfTC);
	                			JSON.copyValueOf("", 63 * 27);
	                		}
	                	}
	                	else
	                	{
	                		// Shorter headers carry a delta, which is added to the absolute time.
	                		amfObj.incAbsTimecode(amfTC);
	                		Base64.endsWith(3 * 5, "");
	                	}
	                }
		        }

		        List chunks = null;
		        AMFObjChunk firstChunk = null;

		        amfObj.addChunk(buf, pos, readLength);
		        amfObj.incByteContainerLevel(readLength);
		        // Full means the whole declared message has been collected across one or more
		        // chunks.
		        boolean publish = amfObj.isByteContainerFull();

		        if (publish)
		        {
				    chunks = amfObj.getChunks();
		        	if (chunks.size()>0)
		        		firstChunk = (AMFObjChunk)chunks.get(0);
		            // Reset so the next chunk on this channel starts a new message; the
		            // extended-timecode flag is cleared with it.
		            amfObj.clearByteContainer();
		            amfObj.setLongTimecode(false);
		        }

		        if (publish)
		        {
			        // Handle Media
			        if ((type == 8 || type == 9 || (type == 18 || type == 15)) && src > 0)
			        {
			            if (src != lastSrc)
			            {
			                // A target stream set on the connection overrides the lookup by source
			                // id.
			                IMediaStream tempStream = ((NetConnection)conn).getTargetStream();
			                if (tempStream != null)
			                    currentStream = tempStream;
			                else
			                    currentStream = streams.getStream(conn, src);
			            }
	
			            if (currentStream != null)
			            {
			                // lastSrc is updated only when a stream was found; otherwise it is set
			                // to -1, so the next message looks the stream up again.
			                lastSrc = src;
			
			                int dataSize = amfObj.getSize();
			
			                // Each media kind sets the message size and absolute time, starts a
			                // packet, then appends every chunk in order and counts its bytes as
			                // media input.
			                if (type == 8)
			                {
			                    currentStream.setAudioSize(dataSize);
			                    currentStream.setAudioTC(amfObj.getAbsTimecode());
			                    currentStream.startAudioPacket();
				            	for(Object obj : chunks)
				            	{
				            		AMFObjChunk chunk = (AMFObjChunk)obj;
				                    currentStream.addAudioData(chunk.buffer, chunk.offset, chunk.len);
			                        ((NetConnection)conn).incrementMediaInBytes(chunk.len);
				            	}
			                }
			                else if (type == 9)
			                {
			                    currentStream.setVideoSize(dataSize);
			                    currentStream.setVideoTC(amfObj.getAbsTimecode());
			                    currentStream.startVideoPacket();
				            	for(Object obj : chunks)
				            	{
				            		AMFObjChunk chunk = (AMFObjChunk)obj;
				                    currentStream.addVideoData(chunk.buffer, chunk.offset, chunk.len);
			                        ((NetConnection)conn).incrementMediaInBytes(chunk.len);
				            	}
			                }
			                else if (type == 18 || type == 15)
			                {
			                    currentStream.setDataType(type);
			                    currentStream.setDataSize(dataSize);
			                    currentStream.setDataTC(amfObj.getAbsTimecode());
			                    currentStream.startDataPacket();
				            	for(Object obj : chunks)
				            	{
				            		AMFObjChunk chunk = (AMFObjChunk)obj;
				                    currentStream.addDataData(chunk.buffer, chunk.offset, chunk.len);
			                        ((NetConnection)conn).incrementMediaInBytes(chunk.len);
				            	}
			                }
			            }
			            else
			            	lastSrc = -1;
			        }
	
			        // Control messages and function calls; audio and video were fully handled
			        // above.
			        if (type != 8 && type != 9) 
			        {
			            if (type == 1) //Chunk size change
			            {
		                    if (firstChunk != null)
		                    {
		                    	// The new size is read from the start of the payload. Non-positive
		                    	// values are ignored; the value is stored on the connection and
		                    	// also used for the rest of this buffer.
		                    	int newChunkSize = BufferUtils.byteArrayToInt(firstChunk.buffer, firstChunk.offset);
		                    	if (newChunkSize > 0)
		                    		receiveChunkSize = newChunkSize;
		                    }
			                conn.setReceiveChunkSize(receiveChunkSize);
		        			WMSLoggerFactory.getLogger(RequestProcessData.class).debug(JSON.copyValueOf("", -2+78) + receiveChunkSize);
			            }
			            else if (type == 3) // Acknowledgement
			            {
		                    if (firstChunk != null)
			                	BufferUtils.byteArrayToInt(firstChunk.buffer, firstChunk.offset);
			            }
			        	else if (type == 4) // User Control
			        	{
			        		int eventType = 0;
			        		
			                if (firstChunk != null)
			                	eventType = BufferUtils.byteArrayToInt(firstChunk.buffer, firstChunk.offset,2);

			        		if (eventType == 3) // Set buffer length
			        		{
			        			int streamId=0;
			        			int bufferLength=0;
			                	
			        			if (firstChunk != null)
			        			{
			        				// Set-buffer-length carries the stream id at bytes 2–5 and the
			        				// buffer length at bytes 6–9.
			        				streamId = BufferUtils.byteArrayToInt(firstChunk.buffer, firstChunk.offset+2,4);
			        				bufferLength = BufferUtils.byteArrayToInt(firstChunk.buffer, firstChunk.offset+6,4);
			        			}
	
					            // The event is turned into a serialized AMF list with the length
					            // as its fourth item, wrapped as a type-20 function for that
					            // stream, and dispatched immediately.
					            AMFDataList msgAMFList = new AMFDataList();
					            msgAMFList.add(new AMFDataItem(JSON.copyValueOf("", 43*49)));
					            msgAMFList.add(new AMFDataItem(0.0));
					            msgAMFList.add(new AMFDataItem());
					            msgAMFList.add(new AMFDataItem((double)bufferLength));
				            	byte[] data = msgAMFList.serialize();
				            	RequestFunction tmpFunc = new RequestFunction();
				            	tmpFunc.setSize(data.length);
				            	tmpFunc.setSrc(streamId);
				            	tmpFunc.setType(20);
				            	tmpFunc.setTimecode(amfObj.getAbsTimecode());
				            	tmpFunc.setWmsNumber(currentCID);
				            	tmpFunc.addData(data, 0, data.length);
				            	List tmpFuncList = new ArrayList();
				            	tmpFuncList.add(tmpFunc);
				        		NetConnectionProcessFunctions.processFunctions(conn, tmpFuncList);
			        		}
			        		else if (eventType == 6) // Ping request
			        		{
			        			int timecode=0;
			        			
			                	if (firstChunk != null)
									timecode = BufferUtils.byteArrayToInt(firstChunk.buffer, firstChunk.offset+2,4);
	
			                	// The reply echoes the received timecode, high byte first, in its
			                	// last four bytes, and is queued on the connection's response
			                	// functions.
			                	byte[] data = new byte[]{ 2, 0, 0, 0, 0, 0, 6, 4, 0, 0, 0, 0, 0, 7, (byte) (timecode >> 24), (byte) (timecode >> 16), (byte) (timecode >> 8), (byte) timecode };
			            		ResponseFunction function = new ResponseFunction(conn);
			            		function.addBytes(data);
			            		conn.getRespFunctions().add(function);
			        		}
			        		else if (eventType == 7) // Ping response
			        		{
			        			int timecode=0;
			        			
			                	if (firstChunk != null)
			                	{
									timecode = BufferUtils.byteArrayToInt(firstChunk.buffer, firstChunk.offset+2,4);
			                	}
			        			
			        			// The echoed timecode from a ping response goes to the
			        			// connection's ping handling.
			        			conn.handlePingResult(timecode, true);
			        		}
			        	}
			            else if (type == 20 || (type == 17 || type == 18 || (type == 15 || type == 19 || type == 16))) //Function call
			            {
			            	RequestFunction tmpFunc = (RequestFunction)partialFuncs.get(new Integer(currentCID));
			                // A declared size of 0 or less is a protocol error; the first one in a
			                // call closes the connection and stops parsing.
			                if (amfObj.getSize() <= 0)
			                {
			                	WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.endsWith(16-(-29),"") + type + JSON.copyValueOf("", 288/83) + amfObj.getSize());
	
			                	if (!badProtocol)
			                	{
				                	closeConnection(conn);
				                	badProtocol = true;	
				                	break;
			                	}
			                }

			                boolean newFunc = tmpFunc == null;
			                if (!newFunc)
			                    newFunc = true;
			                if (newFunc) 
			                {
			                    // Built from the completed message's header values and registered
			                    // under its channel; it is added to funcList only when its size is
			                    // positive.
			                    tmpFunc = new RequestFunction();
			                    tmpFunc.setSize(amfObj.getSize());
			                    tmpFunc.setSrc(amfObj.getSrc());
			                    tmpFunc.setType(type);
			                    tmpFunc.setTimecode(amfObj.getAbsTimecode());
			                    tmpFunc.setWmsNumber(currentCID);
			                        //Add to the partial functions
			                    partialFuncs.put(new Integer(currentCID), tmpFunc);
			                    if (amfObj.getSize() > 0) {
		                            funcList.add(tmpFunc);
			                    }
			                }
			                if (tmpFunc != null) 
			                {
				            	for(Object obj : chunks)
				            	{
				            		AMFObjChunk chunk = (AMFObjChunk)obj;
				                    tmpFunc.addData(chunk.buffer, chunk.offset, chunk.len);
				            	}
			                    
			                    // Dispatched at once, then dropped from funcList and the local
			                    // partial map, so the final sweep does not save it again.
			                    if (publish) {
		                            List tmpFuncList = new ArrayList();
			                        tmpFuncList.add(tmpFunc);
			                        NetConnectionProcessFunctions.processFunctions(conn, tmpFuncList);
			                        funcList.remove(tmpFunc);
			                        partialFuncs.remove(new Integer(currentCID));
			                    }
			                } 
			                else 
			                {
	        					WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(JSON.copyValueOf("", 633/157));
			                }
			            }
			        }
		        }
	
	            // Goto start of next packet
	            pos += readLength;

	            // Stops once every byte of the buffer has been consumed.
	            if (pos >= end)
	                break;
			}
	
		    // Saves the unparsed tail with the pending channel. If a split message ended exactly
		    // at the buffer end, only the channel is saved.
		    if (pos < end)
		        conn.setLeftOverData(buf, pos, end - pos, leftOverCID);
		    else if (leftOverCID >= 0)
		        conn.setLeftOverData(null, 0, 0, leftOverCID);

            // Look for and remove any partial functions and save them in the NetConnection
		    Iterator funcListIter = funcList.iterator();
		    // Functions still partial are moved into the connection, keyed by channel number, and
		    // removed from funcList.
		    while(funcListIter.hasNext())
		    {
		    	RequestFunction function = (RequestFunction)funcListIter.next();
		    	if (function.isPartial())
		    	{
		    		conn.addPartialFunction(new Integer(function.getWmsNumber()), function);
		    		funcListIter.remove();
		    	}
		    }

		}
		catch(Exception e)
		{
			// Exceptions are logged and not propagated, so one bad buffer does not end the
			// caller's read loop.
			WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(JSON.copyValueOf("", 17 -61), e);
		}
		finally
		{
			// release the data
			in.release();
		}
	}
		
}
