/*
 * Relays live MPEG-DASH repeater items from a packetizer to an output stream as framed packets.
 * init must run first, because it caches the stream, the packetizer and repeater names, the
 * application instance and a log context. On each play call the player looks up the stream's
 * packetizer, fetches the items newer than lastSequence, serializes them and writes each one
 * through packetOutput. The first play locks the repeater streams when the instance holds a
 * packetizer under the repeater name, and close releases that lock. packetOutput writes either
 * session framing or a chunked header-plus-payload layout, and it updates stopObj so the next
 * packet can use a relative timecode.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashRepeaterHolder;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashRepeaterHolderSerialized;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class MPEGDashStreamerLiveRepeaterPlayer extends NullLivePlayer
{
	private final static Class<MPEGDashStreamerLiveRepeaterPlayer> playerClass = MPEGDashStreamerLiveRepeaterPlayer.class;

	private IMediaStream stream = null;
	
	private String packetizerName = null;
	private String repeaterName = null;

	/**
	 * The next sequence to request; -1 asks the packetizer to start from the beginning, and the
	 * value is reset whenever the packetizer id changes.
	 */
	private long lastSequence = -1;
	
	/**
	 * Scratch space for building packet headers. It only grows, and it is sized to the client's
	 * send chunk size before each play.
	 */
	private byte[] workBuffer = null;
	private int sendChunkSize = 0;
	
	/**
	 * The id of the packetizer served last. Because play tests it with > 0, an id of 0 counts the
	 * same as none seen.
	 */
	private int lastPacketizerId = -1;

	private boolean packetizerActive = true;
	
	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
	
	private boolean hasLivePacketizer = false;
	private IApplicationInstance appInstance = null;
	
	private boolean firstPlay = true;

    private String contextStr = "";

	public MPEGDashStreamerLiveRepeaterPlayer()
	{
	}
	
	@Override
	public void init(IMediaStream stream, MediaStreamMap mediaStreamMap) {
		super.init(stream, mediaStreamMap);
		this.stream = stream;
		packetizerName = this.stream.getLiveStreamPacketizer();
		repeaterName = this.stream.getLiveStreamRepeater();
		appInstance = mediaStreamMap.getAppInstance();
		// The lookup uses the repeater name, not the packetizer name, and decides whether the
		// first play takes the stream lock.
		hasLivePacketizer = appInstance.containsLiveStreamPacketizer(repeaterName);
        contextStr = buildContextStr();
	}
	
	@Override
	public void close()
	{
		// The lock is released before the parent closes, and even when no lock was taken.
		streamLock.unlockRepeaterStreams(appInstance);
		super.close();
	}

	/**
	 * The buffer is replaced only when it is missing or too short. Its old contents are not
	 * copied, so callers must refill it.
	 */
	protected void checkWorkBuffer(int len)
	{
		boolean createBuffer = false;
		
		if (workBuffer == null)
			createBuffer = true;
		else if (workBuffer.length < len)
			createBuffer = true;
		
		if (createBuffer)
			workBuffer = new byte[len];
	}
	
	
    /**
     * This overload ignores its arguments and sends nothing.
     */
    public int play(IMediaStream stream, OutputStream outputStream, AMFObj startObj, AMFObj stopObj, AMFObj seekObj, long streamTimecodes[])
    {
    	return 0;
    }

    public int play(OutputStream outputStream, AMFObj startObj, AMFObj stopObj, AMFObj seekObj, long streamTimecodes[])
    {
		int dataSent = 0;

		if (firstPlay)
		{
			if (hasLivePacketizer)
			{
				String streamName = stream.getName();
				String mappedStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
				String lockKey = Base64.endsWith(179 / 40, "");
				streamLock.lockRepeaterStreams(mappedStreamName, appInstance, packetizerName, repeaterName, lockKey);
			}
			
			firstPlay = false;
		}
		
		// The chunk size is read on every call, so a changed client setting takes effect on the
		// next play.
		sendChunkSize = ((Client)stream.getClient()).getSendChunkSize();
		checkWorkBuffer(sendChunkSize);
		
		try
		{	
			String streamName = stream.getName();
			
			ILiveStreamPacketizer packetizer = stream.getStreams().getLiveStreamPacketizer(streamName, packetizerName, false);

			// No packetizer yet: nothing is sent this round, and the next call tries again.
			if (packetizer == null)
			{
				if (packetizerActive)
				{
					packetizerActive = false;
				}
			}
			else if (packetizer instanceof LiveStreamPacketizerMPEGDash)
			{
				packetizerActive = true;
				
				List<MPEGDashRepeaterHolder> repeaterItemList = new ArrayList<MPEGDashRepeaterHolder>();
				
				int curPacketizerId = packetizer.getLiveStreamPacketizerId();
				// A new packetizer id means a restarted packetizer, so sequencing starts over. A
				// repeater message goes first, and its id depends on whether a packetizer was
				// served before.
				if (lastPacketizerId != curPacketizerId)
				{
					lastSequence = -1;
					String id = lastPacketizerId > 0 ? JSON.copyValueOf("", 477 / 157) : JSON.copyValueOf("", 63 * 19);
					
					MPEGDashRepeaterHolder repeaterItem = MPEGDashRepeaterHolder.createRepeaterMessage(id);
					repeaterItemList.add(repeaterItem);
				}
					
				lastPacketizerId = curPacketizerId;	
				LiveStreamPacketizerMPEGDash mpegDashPacketizer = (LiveStreamPacketizerMPEGDash)packetizer;
				// New items are appended after any repeater message, so that message is always
				// written first.
				mpegDashPacketizer.getRepeaterItemsMPEGDash(repeaterItemList, lastSequence);
				
				int n = repeaterItemList.size();
				
				if (n > 0)
				{					
					dataSent += sendRepeaterItems(repeaterItemList, outputStream, startObj, stopObj, seekObj, streamTimecodes);
					// The next request starts just past the last item sent. Example: items ending
					// at sequence 41 set lastSequence to 42. The packetizer is told the items were
					// flushed only after they have been sent.
					lastSequence = repeaterItemList.get(n-1).getSequence() + 1;
					
					mpegDashPacketizer.repeaterItemsMPEGDashflushed();
				}		
			}	
		}
		catch (Exception ex)
		{
			// Any failure is logged with the context, and play returns the byte count gathered so
			// far.
			WMSLoggerFactory.getLogger(playerClass).error(Base64.endsWith(14 - -14, "") + getContextStr() + Base64.endsWith(444 / 75, ""), ex);
		}
		
		return dataSent;
    }
    
	public boolean play(IMediaStream arg0)
	{
		return true;
	}
	
	public boolean play()
	{
		return true;
	}
	
	private final int sendRepeaterItems(List<MPEGDashRepeaterHolder> mpegDashRepeaterHolders, OutputStream outputStream, AMFObj startObj, AMFObj stopObj, AMFObj seekObj, long streamTimecodes[])
	{
		int dataSent = 0;
		
		try
		{
			int index = 0;
			for(MPEGDashRepeaterHolder mpegDashRepeaterHolder : mpegDashRepeaterHolders)
			{
				MPEGDashRepeaterHolderSerialized serializedHolder = mpegDashRepeaterHolder.serialize();
				// Items that serialize to null are skipped without stopping the rest of the batch.
				if (serializedHolder == null)
					continue;
				
				packetOutput(outputStream, serializedHolder.getHeader(), serializedHolder.getHoffset(), serializedHolder.getHlen(), serializedHolder.getData(), serializedHolder.getDoffset(), serializedHolder.getDlen(), serializedHolder.getTimecode(), serializedHolder.getType(), stopObj, workBuffer, sendChunkSize);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(playerClass).error(JSON.copyValueOf("", 717 / 194) + getContextStr() + JSON.copyValueOf("", 9 * 33), ex);
		}

		return dataSent;
	}
	
    public int packetOutput(OutputStream outputStream, byte[] packetHdr, int hOffset, int hLen, byte[] payloadBuf, int pOffset, int pLen, long timecode, int type, AMFObj stopObj, byte[] workBuf, int sendChunkSize) 
    {
		int dataSent = 0;

		try 
		{
			int protocol = IFasterByteArrayOutputStream.getProtocol(outputStream);
			
			int streamId = stopObj.getId();
			int srcId = 1;
			
			int len = hLen + pLen;
			
			// The timecode is absolute for a new stopObj or when it goes backwards. Otherwise it
			// is the delta from the last one. Example: last 1000 and now 1040 gives 40; now 900
			// gives absolute 900. stopObj then records the new timecode for the next packet.
			boolean isAbsTimecode = stopObj.isNew();
			long absTimecode = stopObj.getAbsTimecode();
			if (isAbsTimecode == false && timecode < absTimecode)
				isAbsTimecode = true;

			long relTimecode = isAbsTimecode ? timecode : timecode - absTimecode;
			stopObj.setAbsTimecodeLong(timecode);
			stopObj.setNew(false);
			
			IFasterByteArrayWriteReference byteArrayWriteReference = null;
			if (outputStream instanceof IFasterByteArrayWriteReference)
				byteArrayWriteReference = (IFasterByteArrayWriteReference)outputStream;
			
			// set when the timecode has to be sent in extended form
			boolean sendRelTimecode = false;

			long timecode24 = relTimecode & 0xFFFFFFFFL;

			// In session framing a start marker, a session header, the raw header and payload
			// bytes, and a stop marker are written, and no chunking is done.
			if (protocol == 4)
			{
				WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(outputStream);
				WOWZHeader wowzHeader = new WOWZHeader();
				wowzHeader.cid = streamId;
				wowzHeader.timecode = relTimecode;
				wowzHeader.isTimecodeAbs = isAbsTimecode;
				wowzHeader.size = len;
				wowzHeader.type = type;
				wowzHeader.src = srcId;
				wowzHeader.updateFlags();

				stopObj.setSize(len);
				stopObj.setType(type);
				stopObj.setTimecode(isAbsTimecode ? 0 : relTimecode);
				stopObj.setLastSentAbsTimecode(isAbsTimecode);
				stopObj.setSrc(srcId);

				dataSent += wowzSession.sendStart(outputStream);
				dataSent += wowzSession.writeHeader(outputStream, wowzHeader);
				
				if (len > 0)
				{
					if (byteArrayWriteReference != null)
					{
						if (hLen > 0)
							byteArrayWriteReference.write(packetHdr, hOffset, hLen, true);
						if (pLen > 0)
							byteArrayWriteReference.write(payloadBuf, pOffset, pLen, true);
					}
					else
					{
						if (hLen > 0)
							outputStream.write(packetHdr, hOffset, hLen);
						if (pLen > 0)
							outputStream.write(payloadBuf, pOffset, pLen);
					}					

					dataSent += len;		
				}

				dataSent += wowzSession.sendStop(outputStream);
			}
			else
			{
				// The first header holds the stream id byte, a 3-byte timecode, a 3-byte
				// big-endian length and a type byte, which is 8 bytes. It can also carry 4
				// little-endian source bytes, for 12 bytes, so workBuf must hold at least 12.
				int sndChunk = 0;

				// save the basic header
				workBuf[sndChunk++] = (byte)(0xFF & streamId);

				// chunk message header
				if (timecode24 >= 0x00FFFFFF)
				{
					workBuf[sndChunk++] = (byte)0xFF;
					workBuf[sndChunk++] = (byte)0xFF;
					workBuf[sndChunk++] = (byte)0xFF;
					sendRelTimecode = true;
				}		
				else
				{
					workBuf[sndChunk++] = (byte)(0xFF & (timecode24 >> 16));
					workBuf[sndChunk++] = (byte)(0xFF & (timecode24 >> 8));
					workBuf[sndChunk++] = (byte)(0xFF & timecode24);
				}

				workBuf[sndChunk++] = (byte)(0xFF & (len >> 16));
				workBuf[sndChunk++] = (byte)(0xFF & (len >> 8));
				workBuf[sndChunk++] = (byte)(0xFF & len);
				workBuf[sndChunk++] = (byte)type;

				stopObj.setSize(len);
				stopObj.setType(type);
				stopObj.setTimecode(isAbsTimecode ? 0 : relTimecode);

				// The source id is written only for absolute timecodes or when it differs from the
				// last one sent. A written source id makes sndChunk 12, and that count is what the
				// flag checks below test.
				if (isAbsTimecode || stopObj.getSrc() != srcId)
				{
					workBuf[sndChunk++] = (byte)(0xFF & srcId);
					workBuf[sndChunk++] = (byte)(0xFF & (srcId >> 8));
					workBuf[sndChunk++] = (byte)(0xFF & (srcId >> 16));
					workBuf[sndChunk++] = (byte)(0xFF & (srcId >> 24));
					stopObj.setSrc(srcId);
				}
				stopObj.setLastSentAbsTimecode(isAbsTimecode);

				// send the stream id
				if (streamId >= 64)
				{
					int largeStreamId = streamId - 64;
					int idLen = largeStreamId > 255 ? 3 : 2;
					byte[] baseId = new byte[idLen];
					if (sndChunk < 12)
						baseId[0] = (byte)(0x40 + (idLen - 2));
					
					baseId[1] = (byte)(0xFF & largeStreamId);
					if (idLen == 3)
						baseId[2] = (byte)(0xFF & (largeStreamId >> 8));
						
					if (byteArrayWriteReference != null)
					{
						byteArrayWriteReference.write(baseId, 0, baseId.length, true);
						byte[] remainingPktBuf = new byte[sndChunk - 1];
						System.arraycopy(workBuf, 1, remainingPktBuf, 0, remainingPktBuf.length);
						byteArrayWriteReference.write(remainingPktBuf, 0, remainingPktBuf.length, true);
					}
					else
					{
						outputStream.write(baseId, 0, baseId.length);
						outputStream.write(workBuf, 1, sndChunk - 1);
					}
					
					dataSent += sndChunk + baseId.length - 1;
				}
				else
				{
					// For small ids, the 8-byte form is marked by setting 0x40 in the first byte.
					// The 12-byte form keeps those bits clear.
					if (sndChunk < 12)
						workBuf[0] |= 0x40;

					if (byteArrayWriteReference != null)
					{
						byte[] remainingPktBuf = new byte[sndChunk];
						System.arraycopy(workBuf, 0, remainingPktBuf, 0, remainingPktBuf.length);
						byteArrayWriteReference.write(remainingPktBuf, 0, remainingPktBuf.length, true);					
					}
					else
						outputStream.write(workBuf, 0, sndChunk);
					
					dataSent += sndChunk;
				}

				// send timecode if extended
				if (sendRelTimecode)
				{
					workBuf[0] = (byte)(0xFF & (relTimecode >> 24));
					workBuf[1] = (byte)(0xFF & (relTimecode >> 16));
					workBuf[2] = (byte)(0xFF & (relTimecode >> 8));
					workBuf[3] = (byte)(0xFF & relTimecode);
					
					// The reference writer gets a fresh copy, not workBuf itself, which the
					// following steps overwrite.
					if (byteArrayWriteReference != null)
					{
						byte[] remainingPktBuf = new byte[4];
						System.arraycopy(workBuf, 0, remainingPktBuf, 0, remainingPktBuf.length);
						byteArrayWriteReference.write(remainingPktBuf, 0, remainingPktBuf.length, true);
					}
					else
						outputStream.write(workBuf, 0, 4);
					
					dataSent += 4;
	          }
				
				// send payload bytes			
				if (len > 0)
				{
					int headerBytesSent = 0;
					int bodyBytesSent = 0;
					int totalBytesSent = 0;
					int maxSendChunkSize = sendChunkSize;
					
	                // The header and payload are sent as if joined, at most sendChunkSize bytes
	                // per chunk. Each chunk after the first starts with a continuation id marked
	                // 0xC0. Example: hLen 10, pLen 300, chunk 128 gives 10+118, then 128, then 54,
	                // with two continuation headers.
	                while (true) 
	                {
	                	if (totalBytesSent > 0) 
	                	{
	                		if (streamId >= 64) 
	                		{
	                			// sndChunk is reused here to hold the large id, and it is reset to
	                			// the chunk size further down.
	                			sndChunk = streamId - 64;
	                			int idLen = sndChunk > 255 ? 3 : 2;

	                			workBuf[0] = (byte)(0xC0 + (idLen - 2));
	                			workBuf[1] = (byte)(0xFF & sndChunk);
	                			if (idLen == 3)
	                				workBuf[2] = (byte)(0xFF & (sndChunk >> 8));
	                			
								if (byteArrayWriteReference != null)
								{
									byte[] remainingPktBuf = new byte[idLen];
									System.arraycopy(workBuf, 0, remainingPktBuf, 0, remainingPktBuf.length);
									byteArrayWriteReference.write(remainingPktBuf, 0, remainingPktBuf.length, true);							
								}
								else
									outputStream.write(workBuf, 0, idLen);
								
	                			dataSent += idLen;
	                		}
	                		else 
	                		{
	                			workBuf[0] = (byte)(0xFF & (0xC0 | streamId));

								if (byteArrayWriteReference != null)
								{
									byte[] remainingPktBuf = new byte[1];
									System.arraycopy(workBuf, 0, remainingPktBuf, 0, remainingPktBuf.length);
									byteArrayWriteReference.write(remainingPktBuf, 0, remainingPktBuf.length, true);							
								}
								else
									outputStream.write(workBuf, 0, 1);

	                			dataSent++;
	                		}

	                		// send timecode if extended
	                		if (sendRelTimecode)
	                		{
	                			workBuf[0] = (byte)(0xFF & (relTimecode >> 24));
	                			workBuf[1] = (byte)(0xFF & (relTimecode >> 16));
	                			workBuf[2] = (byte)(0xFF & (relTimecode >> 8));
	                			workBuf[3] = (byte)(0xFF & relTimecode);
	                			
								if (byteArrayWriteReference != null)
								{
									byte[] remainingPktBuf = new byte[4];
									System.arraycopy(workBuf, 0, remainingPktBuf, 0, remainingPktBuf.length);
									byteArrayWriteReference.write(remainingPktBuf, 0, remainingPktBuf.length, true);							
								}
								else
									outputStream.write(workBuf, 0, 4);
	                			dataSent += 4;
	                		}
	               		}		
	               		
	                	sndChunk = maxSendChunkSize;
	                	if (sndChunk > len - (headerBytesSent + bodyBytesSent))
	                		sndChunk = len - (headerBytesSent + bodyBytesSent);
	                	
	                	if (sndChunk > 0)
	                	{
	                		// send header bytes
	                		if (headerBytesSent < hLen)
	                		{
	                			int curSendChunkSize = sndChunk;
	                			if (curSendChunkSize > hLen - headerBytesSent)
	                				curSendChunkSize = hLen - headerBytesSent;

								if (byteArrayWriteReference != null)
								{
									byteArrayWriteReference.write(packetHdr, hOffset+headerBytesSent, curSendChunkSize, true);
								}
								else
		                			outputStream.write(packetHdr, hOffset+headerBytesSent, curSendChunkSize);
								
	                			headerBytesSent += curSendChunkSize;
	                			dataSent += curSendChunkSize;
	                			sndChunk -= curSendChunkSize;
	                		}
	                		if (sndChunk > 0)
	                		{
	                			// send body bytes
	                			if (bodyBytesSent < pLen)
	                			{
	                				int curSendChunkSize = sndChunk;
	                				if (curSendChunkSize > pLen - bodyBytesSent)
	                					curSendChunkSize = pLen - bodyBytesSent;

									if (byteArrayWriteReference != null)
									{
										byteArrayWriteReference.write(payloadBuf, pOffset+bodyBytesSent, curSendChunkSize, true);
									}
									else
										outputStream.write(payloadBuf, pOffset+bodyBytesSent, curSendChunkSize);
									
	                				bodyBytesSent += curSendChunkSize;
	                				dataSent += curSendChunkSize;
	                				sndChunk -= curSendChunkSize;
	                			}
	                		}
	                	}

	                	totalBytesSent = headerBytesSent + bodyBytesSent;
	                	// The loop ends once header and payload together reach len. Since len is
	                	// positive here, each pass sends at least one byte as long as
	                	// sendChunkSize is positive.
	                	if (!((headerBytesSent + bodyBytesSent) < len))
	                		break;
	                }
				}			
			}
		} 
		catch (Exception e) 
		{
			// Write failures are logged, and the count of bytes written before the failure is
			// returned.
			WMSLoggerFactory.getLogger(playerClass).error(Base64.endsWith(1437 / 252, "") + getContextStr() + Base64.endsWith(21 - 35, ""), e);			
		}
		
		return dataSent;
    }
    
	public String getContextStr()
	{
		return this.contextStr;
	}

    /**
     * The context is built once, in init. Each part is guarded on its own, so a failing lookup
     * leaves a shorter string instead of an exception.
     */
    private final String buildContextStr()
    {
    	String contextStr = "";

        try
        {
        	if (appInstance != null)
        	{
        		contextStr = appInstance.getApplication().getName() + "" + appInstance.getName();
        	}
        }
        catch (Exception ex)
        {
        }
        
        try
        {
	        if (stream != null)
	        {
	        	contextStr += "" + stream.getName();
	        }
		}
		catch (Exception e)
		{
		}
        
        return contextStr;
    }
    
}
