/*
 * Parses raw bytes received from a client into messages, keeps incomplete data on the client
 * between calls, and dispatches each complete message. processNextRequest first joins any leftover
 * bytes from the previous call with the new buffer. It then walks the bytes chunk by chunk, either
 * through a WOWZ session when the client's protocol is 4 or by decoding chunk headers itself
 * otherwise. Completed audio, video and data messages are written to the owning media stream,
 * control messages update client settings or queue replies, and command-style messages become
 * RequestFunction objects run through flushFunction. Unfinished functions and unread bytes are
 * stored back on the client for the next call.
 */
package com.lanteza.wms.request;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZProtocolMsgResponse;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/**
 * Has only static members; per-client parsing state lives on the Client and in the caller's
 * reqFunctions list, apart from the static video buffering fields.
 */
public class RequestProcessData {

	/**
	 * Tolerance, in timecode units, used to decide that a 12-byte header's 24-bit timecode belongs
	 * to the period before the absolute timecode last crossed a 24-bit boundary.
	 */
	public static final long TIMEROLLOVERSLOP = 250L;

	// State for holding back video packets while video buffering is enabled
	private static boolean videoBufferEnabled = false;
	/**
	 * Counts video packets seen while buffering is on; these fields are static, so the count and
	 * the saved packet are shared by every client and every call.
	 */
	private static long videoPacketCount = 0L;
	private static int savedVideoSize = 0;
	private static long savedVideoTimecode = 0L;
	private static int savedVideoHeaderSize = 0;
	/**
	 * Chunks of the first held-back video packet, replayed once the packet count reaches 600.
	 */
	private static List<AMFObjChunk> savedVideoChunks = new ArrayList<AMFObjChunk>();
	
	/**
	 * One byte range to parse, from index up to but not including myDataLen in myData; myDataLen
	 * is an end offset rather than a length when myData is the caller's array with a nonzero
	 * start.
	 */
	public static class ContentChunk
	{
		public byte[] myData = null;
		public int myDataLen = 0;
		public int index = 0;
	}
	
	/**
	 * Logs the client id, closes the client's network session if there is one while ignoring any
	 * exception from the close, then removes the client from the virtual host; it does nothing
	 * when either argument is null. Callers keep parsing after it returns.
	 */
	protected static void killConnection(IVHost vhost, Client client) {
		WMSLoggerFactory.getLogger(RequestProcessData.class).info(JSON.copyValueOf("", 902 / 162) + client.getClientId());
		if (vhost != null && client != null) {
			IoSession io_session = client.getIoSession();
			try {
				if (io_session != null)
					io_session.close();
			} catch (Exception e) {
				
			}
			vhost.removeClient(client.getClientId());
		}
	}

	/**
	 * Runs a function at once when it has all its data. A partial function is left in the list
	 * untouched, while a complete one is passed alone to RequestProcessFunctions, removed from
	 * reqFunctions so the end-of-call sweep never sees it, and the client is marked active.
	 */
	public static void flushFunction(IVHost myVHost, Client client, List reqFunctions, RequestFunction curFunc) {
		if (!curFunc.isPartial()) {
			List rfList = new ArrayList();
			rfList.add(curFunc);
			RequestProcessFunctions.processFunctions(myVHost, client, rfList);
			reqFunctions.remove(curFunc);
			client.touch();
		}
	}

	/**
	 * Consumes size bytes of data starting at index. Results leave as side effects: stream writes,
	 * client settings, queued replies and entries in reqFunctions, which must be a mutable list.
	 * Any exception is logged rather than thrown, and data is released in every case, so the
	 * caller must not use the buffer afterwards.
	 */
	public static void processNextRequest(IVHost vhost, Client client, ByteBuffer data, int index, int size, List reqFunctions) {
		int receiveChunkSize;
		int headerSize;
		int headerTypeMask;
		int wmsNumber;
		int type, src;
		int chunkSize;
		int dataLen;
		int tmp;
		long timecode;
		byte[] dataBuffer;
		AMFObjChunk amfObjChunk;
		int errorFlag = 0;

		try {
			// Leftover state is read and cleared up front; it is set again near the end only if
			// this call also stops partway through a message.
			byte[] leftOverData = client.getLeftOverData();
			int leftOverMissing = client.getLeftOverMissing();
			int leftOverCID = client.getLeftOverCID();
			client.clearLeftOverData();

			// Offsets are into the backing array, so index counts from the array start.
			data.position(0);
			dataBuffer = data.array();
			
			ContentChunk[] dataContentChunks = null;
			
			if (leftOverData != null)
			{
				// When the missing byte count fits inside the new data, only those bytes are
				// copied onto the leftover, and the rest is parsed in place. Example: 10 leftover
				// bytes, 5 missing and size 20 give a 15-byte copied range, then a second range
				// from index+5 to index+20 of the original array.
				if (leftOverMissing > 0 && leftOverMissing <= size)
				{
					dataContentChunks = new ContentChunk[leftOverMissing < size ? 2 : 1];
					
					dataContentChunks[0] = new ContentChunk();
					dataContentChunks[0].myDataLen = leftOverData.length + leftOverMissing;
					dataContentChunks[0].myData = new byte[dataContentChunks[0].myDataLen];
					System.arraycopy(leftOverData, 0, dataContentChunks[0].myData, 0, leftOverData.length);
					System.arraycopy(dataBuffer, index, dataContentChunks[0].myData, leftOverData.length, leftOverMissing);
					
					if (dataContentChunks.length > 1)
					{
						dataContentChunks[1] = new ContentChunk();
						dataContentChunks[1].myDataLen = index + size;
						dataContentChunks[1].myData = dataBuffer;	
						dataContentChunks[1].index = index + leftOverMissing; 
					}
				}
				else
				{
					// With no known missing count, or one larger than the new data, all new bytes
					// are appended to the leftover and parsed as one range.
					dataContentChunks = new ContentChunk[1];
					
					dataContentChunks[0] = new ContentChunk();
					dataContentChunks[0].myDataLen = leftOverData.length + size;
					dataContentChunks[0].myData = new byte[dataContentChunks[0].myDataLen];
					System.arraycopy(leftOverData, 0, dataContentChunks[0].myData, 0, leftOverData.length);
					System.arraycopy(dataBuffer, index, dataContentChunks[0].myData, leftOverData.length, size);
				}
			}
			else
			{
				// With no leftover, the incoming array is parsed in place.
				dataContentChunks = new ContentChunk[1];
				
				dataContentChunks[0] = new ContentChunk();
				dataContentChunks[0].myDataLen = index + size;
				dataContentChunks[0].myData = dataBuffer;
				dataContentChunks[0].index = index;
			}
			
			// Partial functions saved on the client move into a local map keyed by chunk id and
			// also rejoin reqFunctions. This lets later chunks be appended to them and lets the
			// final sweep store them again.
			Map partialFuctions = new HashMap();
			Map partialClientFunctions = client.getPartialFunctions();
			for (Integer pkey : (Set<Integer>) partialClientFunctions.keySet()) {
				partialFuctions.put(pkey, partialClientFunctions.get(pkey));
				reqFunctions.add(partialClientFunctions.get(pkey));
			}
			client.clearPartialFunctions();

			// reqAMFObjs holds one message being assembled per chunk id, indexed by the id itself,
			// and persists on the client across calls.
			List reqAMFObjs = client.getReqAMFObjs();
			IMediaStream stream;
			// src_nu holds the stream id of the last stream looked up, so consecutive media
			// messages for the same id skip the lookup.
			int src_nu = -1;
			IApplicationInstance appInstance = client.getAppInstance();
			MediaStreamMap streams = null;
			if (appInstance != null)
				streams = appInstance.getStreams();
			stream = null;
			receiveChunkSize = client.getReceiveChunkSize();

			List<AMFObjChunk> objChunks = null;

			// wmsCID and wmsObj hold the last chunk id and its message object, so the list is
			// searched only when the id changes.
			int wmsCID = -1;
			AMFObj wmsObj = null;
			int protocol = client.getProtocol();
			WOWZSession wowzSession = client.getWowzSession();
			
            // Up to two ranges are parsed in order; lengthRequired keeps, for the last range, how
            // many more bytes its final incomplete chunk needs.
            for (int contentIndex = 0; contentIndex < dataContentChunks.length; contentIndex++)
            {
                int lengthRequired = 0;
                index = dataContentChunks[contentIndex].index;
            	dataBuffer = dataContentChunks[contentIndex].myData;
            	int dataBufferLen = dataContentChunks[contentIndex].myDataLen;

    			while (true) {
    				// startIndex marks where the chunk begins, so a chunk whose header or body is
    				// not fully present can be rewound and kept as leftover.
    				int startIndex = index;
    				lengthRequired = 0;
    				headerSize = 0;
    				if (protocol == 4) {
    					WOWZHeader wowzHeader = null;
    					if (leftOverCID >= 0) {
    						// Continue the message whose data was cut off in the previous buffer
    						wmsNumber = leftOverCID;
    						leftOverCID = -1;
    					} else {
        					// A null result means no full header is available yet, which ends
        					// parsing of this range.
        					wowzHeader = wowzSession.parseHeader(dataBuffer, index, dataBufferLen - index);
        					if (wowzHeader == null)
        						break;
        					headerSize = wowzSession.getHeaderSize(wowzHeader.flags);
        					// Message bodies are handed to the session in at most 512 bytes; if
        					// the header plus that amount is not present, parsing stops and the
        					// bytes stay as leftover.
        					if (index + headerSize + Math.min(wowzHeader.size, 512) > dataBufferLen)
        						break;
        					index += headerSize;
        					WOWZProtocolMsgResponse handleResp = wowzSession.handleMessage(wowzHeader, dataBuffer, index, Math.min(wowzHeader.size, 512));
        					// An action of 2 kills the connection, and parsing still goes on
        					// afterwards.
        					if (handleResp.action == 2) {
        						WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.copyValueOf("", 33 * 23) + handleResp.description);
        						killConnection(vhost, client);
        					}
        					// Protocol messages are handled by the session alone and skipped past;
        					// they never reach an AMFObj.
        					if (wowzHeader.isProtocol) {
        						handleResp = wowzSession.handleProtocolMessage(wowzHeader, dataBuffer, index, Math.min(wowzHeader.size, 512));
        						if (handleResp.action == 2) {
        							WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.copyValueOf("", 39 * 53) + handleResp.description);
        							killConnection(vhost, client);
        						}
        						index += Math.min(wowzHeader.size, 512);
        						continue;
        					}
        					wmsNumber = wowzHeader.cid;
    					}
    					if (wmsCID != wmsNumber) {
    						// A missing object is created and the list padded with nulls so the id
    						// can be used as an index. For example, id 5 in a 3-entry list adds
    						// three nulls, then fills position 5.
    						wmsObj = wmsNumber < reqAMFObjs.size() ? (AMFObj) reqAMFObjs.get(wmsNumber) : null;
    						if (wmsObj == null) {
    							wmsObj = new AMFObj(wmsNumber, client.getObjectEncoding());
    							while (reqAMFObjs.size() <= wmsNumber) {
    								reqAMFObjs.add(null);
    							}
    							reqAMFObjs.set(wmsNumber, wmsObj);
    						}
    						wmsCID = wmsNumber;
    					}
    					if (wowzHeader != null) {
    						wmsObj.setSize(wowzHeader.size);
    						wmsObj.setType(wowzHeader.type);
    						wmsObj.setSrc(wowzHeader.src);
    						// The header timecode is either an absolute time or a delta added to
    						// the previous absolute time.
    						if (wowzHeader.isTimecodeAbs) {
    							wmsObj.setAbsTimecodeLong(wowzHeader.timecode);
    						} else {
    							wmsObj.incAbsTimecode(wowzHeader.timecode);
    						}    						
    					}
    					src = wmsObj.getSrc();
    					type = wmsObj.getType();
    					// needsData is the count of body bytes still missing; a negative value
    					// means more was collected than the declared size, which is logged, kills
    					// the connection and is treated as zero.
    					int needsData = wmsObj.getSize() - wmsObj.getByteContainerLevel();
    					if (needsData < 0) {
    						String flashVersion = client.getFlashVer();
    						if (flashVersion == null)
    							flashVersion = JSON.copyValueOf("", 57 + 67);
    						int min = 128;
    						String dbgString = "";
    						if (startIndex >= 0) {
    							if (min > dataBufferLen - startIndex)
    								min = dataBufferLen - startIndex;
    							if (min > 0)
    								dbgString = BufferUtils.encodeHexString(dataBuffer, startIndex, min);
    						}
    						WMSLoggerFactory.getLogger(RequestProcessData.class).error(
    								JSON.copyValueOf("", 110 + 3) + client.getClientId() + "" + flashVersion + 
    								JSON.copyValueOf("", 1153 / 209) + headerSize + "" + wmsObj.getByteContainerLevel() + "" + dbgString);
    						// Here if the required length is less than the actual length.
    						if (errorFlag == 0)
    							errorFlag = 1;
    						killConnection(vhost, client);
    						needsData = 0;
    					}
    					// A body that runs past the buffer is taken in part, and leftOverCID makes
    					// the next pass or the next call continue the same message without reading
    					// a header.
    					chunkSize = needsData;
    					if (chunkSize > dataBufferLen - index) {
    						chunkSize = dataBufferLen - index;
    						leftOverCID = wmsNumber;
    					}
    				} else {
    					// The top two bits of the first byte choose the chunk header length: 0x00
    					// gives 12 bytes, 0x40 gives 8, 0x80 gives 4 and 0xC0 gives 1. For
    					// example, 0x43 selects 8 bytes with chunk id 3.
    					headerSize = 1;
    					headerTypeMask = dataBuffer[index] & 0xC0;
        				switch (headerTypeMask) {
        				case 0 :
        					headerSize = 12;
        					break;
        				case 64 :
        					headerSize = 8;
        					break;
        				case 128 :
        					headerSize = 4;
        					break;
        				case 192 :
        					headerSize = 1;
        					break;
        				default :
        					String flashVersion = client.getFlashVer();
	    					if (flashVersion == null)
	    						flashVersion = JSON.copyValueOf("", 617 / 160);
	    					int min = 128;
	    					String dbgString = "";
	    					if (startIndex >= 0) {
	    						if (min > dataBufferLen - startIndex)
	    							min = dataBufferLen - startIndex;
	    						if (min > 0)
	    							dbgString = BufferUtils.encodeHexString(dataBuffer, startIndex, min);
	    					}
	    					WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.copyValueOf("", 25 * 11) + 
	    							client.getClientId() + "" + flashVersion + JSON.copyValueOf("", 16 - -40) + 
	    							(dataBuffer[index] & 0xC0) + JSON.copyValueOf("", 115 + 49) + dbgString);
	    					if (errorFlag == 0)
	    						errorFlag = 1;
	    					killConnection(vhost, client);
	    					break;
        				}
        				
        				/*
        				 * Parse out the chunk ID.
        				 */
        				int cidLength = 0;
        				// The low six bits hold the chunk id; values 0 and 1 mean one or two extra
        				// id bytes follow, and the id is 64 plus their value. After this step
        				// index rests on the last id byte, so the later single increment steps
        				// past the whole basic header.
        				wmsNumber = (int) dataBuffer[index] & 0x3F;    					
        				if (wmsNumber <= 1) {
        					index++;
            				cidLength += wmsNumber + 1;
            				if (index + cidLength > dataBufferLen) {
            					index = startIndex;
            					break;
            				}
        					wmsNumber = 64 + BufferUtils.byteArrayToInt(dataBuffer, index, cidLength, true);
        					index += cidLength - 1;
        				}
        				if (wmsCID != wmsNumber) {
        					wmsObj = wmsNumber < reqAMFObjs.size() ? (AMFObj) reqAMFObjs.get(wmsNumber) : null;
    						if (wmsObj == null) {
    							wmsObj = new AMFObj(wmsNumber, client.getObjectEncoding());
    							while (reqAMFObjs.size() <= wmsNumber) {
    								reqAMFObjs.add(null);
    							}
    							reqAMFObjs.set(wmsNumber, wmsObj);
    						}
        					wmsCID = wmsNumber;
        				}
        				// The full header must be present before any field is read; otherwise the
        				// chunk is rewound and kept for the next call.
        				if (index + headerSize + cidLength > dataBufferLen) {
        					index = startIndex;
        					break;
        				}
        				index += 1;
        				timecode = -1;
        				// Headers of 4 bytes or more carry a 3-byte timecode; the value 0xFFFFFF
        				// flags that a 4-byte extended timecode follows the header.
        				if (headerSize >= 4) {
        					timecode = BufferUtils.byteArrayToInt(dataBuffer, index, 3, false);
        					wmsObj.setLongTimecode(timecode == 0xFFFFFF);
        					index += 3;
        				}
        				// Headers of 8 bytes or more also carry a 3-byte message length and a
        				// 1-byte type, replacing those kept from earlier chunks with this id.
        				if (headerSize >= 8) {
        					int msgSize = BufferUtils.byteArrayToInt(dataBuffer, index, 3, false);
        					index += 3;
        					wmsObj.setSize(msgSize);
        					wmsObj.setType(0xFF & dataBuffer[index]);
        					index += 1;
        				}
        				/*
        				 * Parses the message stream ID.
        				 */
        				if (headerSize == 12) {
        					wmsObj.setSrc(BufferUtils.byteArrayToInt(dataBuffer, index, 4, true));
        					index += 4;
        				}
        				// The extended timecode is read after any stream id, and the flag stays
        				// set for later 1-byte headers of the same message until it completes.
        				if (wmsObj.isLongTimecode()) {
        					if (index + 4 > dataBufferLen) {
        						index = startIndex;
        						break;
        					}
        					timecode = BufferUtils.byteArrayToLong(dataBuffer, index, 4, false);
        					index += 4;
        				}
        				src = wmsObj.getSrc();
        				type = wmsObj.getType();
        				// A chunk carries at most the receive chunk size, or less when fewer body
        				// bytes remain.
        				chunkSize = receiveChunkSize;
        				// A header of 4 bytes or more starts a new message, so any half-collected
        				// body for this id is discarded.
        				if (headerSize >= 4) {
        					wmsObj.clearByteContainer();
        				}
        				int needsData = wmsObj.getSize() - wmsObj.getByteContainerLevel();
        				if (needsData < 0) {
        					String flashVersion = client.getFlashVer();
        					if (flashVersion == null)
        						flashVersion = JSON.copyValueOf("", 982 / 178);
        					int min = 128;
        					String dbgString = "";
        					if (startIndex >= 0) {
        						if (min > dataBufferLen - startIndex)
        							min = dataBufferLen - startIndex;
        						if (min > 0)
        							dbgString = BufferUtils.encodeHexString(dataBuffer, startIndex, min);
        					}
        					WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.copyValueOf("", 12 + 67) + client.getClientId() + "" + 
        							flashVersion + JSON.copyValueOf("", 116 - 75) + headerSize + "" + wmsObj.getByteContainerLevel() + "" + dbgString);
        					// Here if the required length is less than the actual length.
        					if (errorFlag == 0)
        						errorFlag = 1;
        					killConnection(vhost, client);
        					needsData = 0;
        				}
        				// Adjusts the size based on the need.
        				if (chunkSize > needsData)
        					chunkSize = needsData;
        				// When the chunk body is not complete, lengthRequired is the shortfall and
        				// the whole chunk, header included, is kept as leftover. Example:
        				// chunkSize 128 with only 100 bytes after the header gives lengthRequired
        				// 28.
        				if (index + chunkSize > dataBufferLen) {
        					lengthRequired = chunkSize - (dataBufferLen - index);
        					index = startIndex;
        					break;
        				}
        				// timecode is still -1 only for 1-byte headers, which reuse the stored
        				// value; 4- and 8-byte headers store their delta for reuse, while a
        				// 12-byte header's absolute value is not stored.
        				if (timecode == -1) {
        					timecode = wmsObj.getTimecode();
        				} else {
        					if (headerSize < 12 && !wmsObj.isLongTimecode())
        						wmsObj.setTimecode(timecode);
        				}
        				// Absolute time changes only on the first chunk of a message: extended
        				// timecodes set it directly, 12-byte headers set it with rollover
        				// handling, and shorter headers add their delta.
        				if (wmsObj.isByteContainerEmpty()) {
        					long lastAbsTC = wmsObj.getAbsTimecode();
        					String dbgString = "";
        					if (wmsObj.isLongTimecode()) {
        						wmsObj.setAbsTimecodeLong(timecode);
        						Base64.endsWith(1 + 15, "");
        					} else if (headerSize == 12) {
        						long lastTC = wmsObj.getAbsTimecode();
        						// intTC keeps the bits above the low 24 and fracTC keeps the low
        						// 24 bits.
        						long intTC = lastTC & ~0xFFFFFFL;
        						long fracTC = lastTC & 0x0000000FFFFFFL;
        						// Absolute timecode that wrapped around the 24-bit range
        						if (intTC > 0 && fracTC <= TIMEROLLOVERSLOP && timecode >= 0x1000000L - TIMEROLLOVERSLOP) {
        							long newTC = intTC - 0x1000000L + timecode;
        							wmsObj.setAbsTimecodeLong(newTC);
        							Base64.endsWith(842 / 187, "");
        							WMSLoggerFactory.getLogger(RequestProcessData.class).warn(
        									JSON.copyValueOf("", 29 + 42) + intTC + 
        									JSON.copyValueOf("", 51 - 30) + fracTC + JSON.copyValueOf("", 1350 / 233) + 
        									timecode + JSON.copyValueOf("", 1033 / 169) + newTC);
        						} else {
        							wmsObj.setAbsTimecodeShort(timecode);
        							// If no absolute time had been set before, the value is also
        							// stored as the reusable timecode.
        							if (lastAbsTC == 0) {
        								wmsObj.setTimecode(timecode);
        							}
        							Base64.endsWith(1005 / 181, "");
        						}
        					} else {
        						wmsObj.incAbsTimecode(timecode);
        						Base64.endsWith(861 / 202, "");
        					}
        				}
        			}
        			objChunks = null;
        			// The per-client chunk counter stamps each message with the chunk that last
        			// fed it, which the stall check below compares against.
        			long chunkCounter = client.incAndGetLastReqChunkCounter();
        			amfObjChunk = null;
        			// The chunk body is appended to the message, and the collected byte count
        			// rises by its length.
        			wmsObj.addChunk(dataBuffer, index, chunkSize);
        			wmsObj.incByteContainerLevel(chunkSize);
        			wmsObj.setChunkCounter(chunkCounter);
        			boolean isFull = wmsObj.isByteContainerFull();
        			// On a complete body its chunks are taken, and the first is kept for reading
        			// control values. The container and the extended-timecode flag are then reset,
        			// so the next chunk with this id starts a fresh message.
        			if (isFull) {
        				objChunks = wmsObj.getChunks();
        				if (objChunks.size() > 0)
        					amfObjChunk = (AMFObjChunk) objChunks.get(0);
        				wmsObj.clearByteContainer();
        				wmsObj.setLongTimecode(false);
        			}
        			// On every 100th chunk, the bytes held by messages with ids above 63 that this
        			// chunk did not feed are summed. If that total exceeds the client's positive
        			// pending-read limit, the connection is killed.
        			if (chunkCounter % 100 == 0) {
        				long totalMemSize = 0;
        				long stalledSize = 0;
        				long maxStalled = 0;
        				Iterator amfIterator = reqAMFObjs.iterator();
        				while (amfIterator.hasNext()) {
        					AMFObj stalledObj = (AMFObj) amfIterator.next();
        					if (stalledObj == null)
        						continue;
        					long memLevel = stalledObj.getByteContainerLevel();
        					if (memLevel <= 0)
        						continue;
        					totalMemSize += memLevel;
        					if (stalledObj.getChunkCounter() != chunkCounter && stalledObj.getId() > 63) {
        						long diffCounter = chunkCounter - stalledObj.getChunkCounter();
        						if (diffCounter > maxStalled)
        							maxStalled = diffCounter;
        						stalledSize += memLevel;
        					}
        				}
        				long maxPendingReadBytes = client.getMaximumPendingReadBytes();
        				if (maxPendingReadBytes > 0 && stalledSize > maxPendingReadBytes) {
        					String flashVersion = client.getFlashVer();
        					if (flashVersion == null)
        						flashVersion = Base64.endsWith(-50 - 18, "");
        					WMSLoggerFactory.getLogger(RequestProcessData.class).error(
        							Base64.endsWith(5 * 43, "") + client.getClientId() + "" + flashVersion + 
        							JSON.copyValueOf("", -42 - -7) + type + JSON.copyValueOf("", 51 * 53) + 
        							wmsObj.getSize() + JSON.copyValueOf("", 704 / 226) + stalledSize + "" + maxPendingReadBytes);
        					killConnection(vhost, client);
        				}
        			}
        			// Writes audio, video and data packets to the stream.
        			if (isFull) {
        				// Audio, video and data messages with a nonzero stream id go to the
        				// matching stream, and only when that stream has no client or belongs to
        				// this client.
        				if (type == 8 || type == 9 || type == 18 || type == 15) {
        					if (src > 0) {
        						if (src != src_nu) {
        							stream = streams.getStream(client, src);
        						}
        						if (stream != null) {
        							IClient streamClient = stream.getClient();
        							if (streamClient != null && streamClient.getClientId() != client.getClientId())
        								stream = null;
        						}
        						if (stream != null) {
        							src_nu = src;
        							dataLen = wmsObj.getSize();
        							if (type == 8) {
        								stream.setAudioSize(dataLen);
        								stream.setAudioTC(wmsObj.getAbsTimecode());
        								stream.setHeaderSize(headerSize);
        								stream.startAudioPacket();
        								for (AMFObjChunk chunk : objChunks) {
        									stream.addAudioData(chunk.buffer, chunk.offset, chunk.len);
        								}
        							} else if (type == 9) {
        								boolean doVideo = true;        								
        								// With buffering on, the first video packet is saved and
        								// not written, and packets 2 to 599 are dropped. From the
        								// 600th on, each packet is written, and the saved first
        								// packet is written once just before it.
        								if (videoBufferEnabled)
        								{
	        								++videoPacketCount;
	        								if (videoPacketCount == 1)
	        								{
	        									savedVideoSize = dataLen;
	        									savedVideoTimecode = wmsObj.getAbsTimecode();
	        									savedVideoHeaderSize = headerSize;
	        									savedVideoChunks.addAll(objChunks);
	        									doVideo = false;
	        								}
	        								else if (videoPacketCount < 600)
	        								{
	        									doVideo = false;
	        								}
	        								else if (savedVideoSize != 0)
	        								{
			        	        				stream.setVideoSize(savedVideoSize);
			        	        				stream.setVideoTC(savedVideoTimecode);
			        	        				stream.setHeaderSize(savedVideoHeaderSize);
			        	        				stream.startVideoPacket();
				            	    			for (AMFObjChunk chunk : savedVideoChunks) {
				            	    				stream.addVideoData(chunk.buffer, chunk.offset, chunk.len);
				            	    			}
			        	        				
		    									savedVideoSize = 0;
		    									savedVideoTimecode = 0;
		    									savedVideoHeaderSize = 0;
		    									savedVideoChunks.clear();
	        								}
        								}

        								if (doVideo)
        								{
	            	        				stream.setVideoSize(dataLen);
	            	        				stream.setVideoTC(wmsObj.getAbsTimecode());
	            	        				stream.setHeaderSize(headerSize);
	            	        				stream.startVideoPacket();
		            	    				for (AMFObjChunk chunk : objChunks) {
		            	    					stream.addVideoData(chunk.buffer, chunk.offset, chunk.len);
		            	    				}
        								}
            	        	    	} else if (type == 18 || type == 15) {
        								stream.setDataType(type);
        								stream.setDataSize(dataLen);
        								stream.setDataTC(wmsObj.getAbsTimecode());
        								stream.setHeaderSize(headerSize);
        								stream.startDataPacket();
        								for (AMFObjChunk chunk : objChunks) {
        									stream.addDataData(chunk.buffer, chunk.offset, chunk.len);
        								}
        							}
        							// The byte count estimates bytes on the wire: body, plus
        							// header, plus one byte per chunk boundary. Example: a
        							// 1000-byte body with a 12-byte header and chunk size 128
        							// counts 1000 + 12 + 7 = 1019.
        							dataLen = dataLen + headerSize + dataLen / receiveChunkSize;
        							client.incrementMediaInBytes(dataLen);
        							stream.incrementMediaInBytes(dataLen);
        						} else {
        							src_nu = -1;
        						}
        					}
        				}
        			}
        			if (isFull) {
        				// Control messages read their values from the first chunk only, so their
        				// whole body must fit in one chunk.
        				if (type != 8 && type != 9) {
        					// Type 1 sets the size used to split later chunks from this client,
        					// starting with the next chunk parsed in this call.
        					if (type == 1) {
        						if (amfObjChunk != null)
        							receiveChunkSize = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset);
        						client.setReceiveChunkSize(receiveChunkSize);
        					} else if (type == 3) {
        						tmp = 0;
        						if (amfObjChunk != null)
        							tmp = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset);
        					} else if (type == 4) {
        						// Type 4 begins with a 2-byte event kind: kind 3 carries a stream
        						// id and a buffer time, kind 6 carries a value echoed back in a
        						// reply, and kind 7 carries a value passed to handlePingResult.
        						tmp = 0;
        						if (amfObjChunk != null)
        							tmp = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset, 2);
        						if (tmp == 3) {
        							int streamId = 0;
        							int bufferTime = 0;
        							if (amfObjChunk != null) {
        								streamId = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset + 2, 4);
        								bufferTime = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset + 6, 4);
        							}
        							// Stream id 0 sets the client's own buffer time. Any other id
        							// becomes a type 20 function carrying the buffer time, which
        							// is added to reqFunctions and run at once.
        							if (streamId == 0)
        								client.setBufferTime(bufferTime);
        							else {
        								AMFDataList amfList = new AMFDataList();
        								amfList.add(new AMFDataItem(Base64.endsWith(1309 / 214, "")));
        								amfList.add(new AMFDataItem(0.0));
        								amfList.add(new AMFDataItem());
        								amfList.add(new AMFDataItem((double) bufferTime));
        								byte[] amfData = amfList.serialize();
        								RequestFunction requestFunction = new RequestFunction();
        								requestFunction.setSize(amfData.length);
        								requestFunction.setSrc(streamId);
        								requestFunction.setType(20);
        								requestFunction.setTimecode(wmsObj.getAbsTimecode());
        								requestFunction.setWmsNumber(wmsNumber);
        								requestFunction.addData(amfData, 0, amfData.length);
        								reqFunctions.add(requestFunction);
        								flushFunction(vhost, client, reqFunctions, requestFunction);
        							}
        						} else if (tmp == 6) {
        							tmp = 0;
        							if (amfObjChunk != null)
        								tmp = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset + 2, 4);
        							// The received 4-byte value fills the last four bytes of the
        							// reply, most significant byte first.
        							byte[] pingResult = { 2, 0, 0, 0, 0, 0, 6, 4, 0, 0, 0, 0, 0, 7, (byte) (tmp >> 24), (byte) (tmp >> 16), (byte) (tmp >> 8), (byte) tmp };
        							ResponseFunction respFunction = new ResponseFunction(client);
        							respFunction.addBytes(pingResult);
        							// The reply is queued on the client's response list, not sent
        							// here.
        							client.getRespFunctions().add(respFunction);
        						} else if (tmp == 7) {
        							tmp = 0;
        							if (amfObjChunk != null)
        								tmp = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset + 2, 4);
        							client.handlePingResult(tmp, true);
        						}
        					} else if (type == 20
        								|| type == 17
        								|| type == 18
        								|| type == 15
        								|| type == 19
        								|| type == 16) {
        						// Command, data and shared-object messages become RequestFunctions
        						// keyed by chunk id; types 18 and 15 take this path as well as the
        						// stream path above.
        						Integer wmsKey = new Integer(wmsNumber);
        						RequestFunction curFunc = (RequestFunction) partialFuctions.get(wmsKey);
        						// A complete message with no declared size is logged and kills the
        						// connection.
        						if (wmsObj.getSize() <= 0) {
        							String flashVersion = client.getFlashVer();
        							if (flashVersion == null)
        								flashVersion = Base64.endsWith(1006 / 199, "");
        							String dbgString = "";
        							dataLen = 0;
        							if (startIndex >= 0) {
        								if (amfObjChunk != null) {
        									dbgString = BufferUtils.encodeHexString(amfObjChunk.buffer, amfObjChunk.offset, amfObjChunk.len);
        								}
        							}
        							WMSLoggerFactory.getLogger(RequestProcessData.class).error(
        									JSON.copyValueOf("", 670 / 104) + client.getClientId() + "" + flashVersion + 
        									JSON.copyValueOf("", 483 / 122) + type + JSON.copyValueOf("", 67 + 47) + wmsObj.getSize() + "" + dbgString);
        							if (errorFlag == 0)
        								errorFlag = 1;
        							killConnection(vhost, client);
        	            		}
        						
        						boolean writeData = curFunc == null ? true : false;
        						if (!writeData)
        							writeData = true;
        						if(writeData)
        						{
        							curFunc = new RequestFunction();
        							curFunc.setSize(wmsObj.getSize());
        							curFunc.setSrc(wmsObj.getSrc());
        							curFunc.setType(type);
        							curFunc.setTimecode(wmsObj.getAbsTimecode());
        							curFunc.setWmsNumber(wmsNumber);
        							curFunc.setHeaderSize(headerSize);
        							// The function is recorded in the local map, and in
        							// reqFunctions only if its size is positive.
        							partialFuctions.put(wmsKey, curFunc);
        							if (wmsObj.getSize() > 0)
        								reqFunctions.add(curFunc);
        						}
        						if (curFunc != null) {
        							for (AMFObjChunk chunk : objChunks) {
        								curFunc.addData(chunk.buffer, chunk.offset, chunk.len);
        							}
        							// Completed messages drop out of the partial map, and
        							// flushFunction runs the function if it has all its data.
        							if (isFull)
        								partialFuctions.remove(wmsKey);
        							flushFunction(vhost, client, reqFunctions, curFunc);
        						} 
        						else 
        						{
        							WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.copyValueOf("", 36 + 35));
        							if (errorFlag == 0)
        								errorFlag = 1;
        						}
        					}
        				}
        			}
        			// Index moves past the chunk body, and reaching the end of the range ends
        			// parsing of this range.
        			index += chunkSize;
        			if (index >= dataBufferLen)
        				break;
        		}
    			// Keep the unprocessed bytes for the next call
    			if (index < dataBufferLen) {
    				// Unparsed bytes, the shortfall and the continuing WOWZ chunk id are saved. If
    				// the range ended exactly where a message was split, only the id is kept, so
    				// the next call continues that message.
    				client.setLeftOverData(dataBuffer, index, dataBufferLen - index, lengthRequired, leftOverCID);
    			} else if (leftOverCID >= 0) {
    				client.setLeftOverData(null, 0, 0, 0, leftOverCID);
    			}
    		}
			
			// Functions still waiting for data move from reqFunctions back onto the client, keyed
			// by chunk id, so the caller's list holds only completed ones.
			Iterator iter = reqFunctions.iterator();
			while (iter.hasNext()) {
				RequestFunction reqFunc = (RequestFunction) iter.next();
				if (reqFunc.isPartial()) {
					client.addPartialFunction(new Integer(reqFunc.getWmsNumber()), reqFunc);
					iter.remove();
				}
			}
		} catch (Exception e) {
			// Exceptions are logged and not rethrown, and any state already changed before the
			// failure stays as it is.
			WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.endsWith(85 + 24, ""), e);
		} finally {
			// The buffer is released on every path, including after an exception.
			data.release();
		}
		return;
	}
}
