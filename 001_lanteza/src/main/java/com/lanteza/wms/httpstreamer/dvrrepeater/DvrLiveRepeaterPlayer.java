/*
 * Relays a DVR-recorded live stream to a downstream repeater. On each play call it fetches pending
 * repeater items from the stream's DVR stream manager and serializes them using the encryption
 * shared secret, IV and node secret. It then writes each item as one chunked packet to the output
 * stream. init reads the DVR settings, the first play locks the repeater streams, and close
 * unlocks them. lastPacketizerId and lastSequence carry the read position from one call to the
 * next, and a new packetizer id restarts from the initial items. packetOutput frames packets
 * through a session header when the writer's protocol id is 4, otherwise as RTMP-style chunks.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A live player driven by repeated play calls rather than by pushed packets; it keeps per-stream
 * read state in the fields below.
 */
public class DvrLiveRepeaterPlayer extends NullLivePlayer 
{
    private static final Class<DvrLiveRepeaterPlayer> loggerClass = DvrLiveRepeaterPlayer.class;
	private boolean debugEnabled = false;
	private IMediaStream stream = null;
	private String liveStreamPacketizerName = null;
	private String liveStreamRepeaterName = null;
	/**
	 * Sequence number of the next item to request; -1 until the first batch is sent and again
	 * after a packetizer change.
	 */
	private long lastSequence = -1;
	private byte workBuffer[] = null;
	private int sendChunkSize = 0;
	/**
	 * Id of the packetizer used on the previous call. Starting at -1 makes the first call take the
	 * initial-items branch.
	 */
	private int lastPacketizerId = -1;
	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
	private boolean hasLiveStreamPacketizer = false;
	private IApplicationInstance appInstance = null;
	private boolean firstPlay = true;
	/**
	 * One-shot log flags: each is cleared after one message and set again once items can be
	 * fetched, so a failure that lasts is logged once.
	 */
	private boolean logMissingStore = true;
	private boolean logEncryptionError = true;
	/**
	 * Heartbeat interval in milliseconds; a value of zero or less turns heartbeats off.
	 */
	private int heartBeatInterval = 4000;
	/**
	 * Time of the last successful send; -1 until then, which keeps heartbeats from firing before
	 * anything has been sent.
	 */
	private long lastSendTimeMillis = -1;
	private String contextStr = "";

	@Override
	public void init(IMediaStream stream, MediaStreamMap mediaStreamMap)
	{
		super.init(stream, mediaStreamMap);

		this.stream = stream;
		this.liveStreamPacketizerName = this.stream.getLiveStreamPacketizer();
		this.liveStreamRepeaterName = this.stream.getLiveStreamRepeater();
		appInstance = mediaStreamMap.getAppInstance();
		WMSProperties dvrProps = appInstance.getDvrProperties();
		// Both settings come from the DVR properties, and the current field values serve as
		// defaults when a key is absent.
		heartBeatInterval = dvrProps.getPropertyInt(Base64.endsWith(-41 - 25, ""), heartBeatInterval);			
		debugEnabled = dvrProps.getPropertyBoolean(JSON.copyValueOf("", 59 * 17),debugEnabled);		
		
		// Whether a packetizer is configured is looked up under the repeater name; only then does
		// the first play lock repeater streams.
		hasLiveStreamPacketizer = appInstance.containsLiveStreamPacketizer(this.liveStreamRepeaterName);
		
		// Built once here after stream and appInstance are set, then reused by every log line.
		contextStr = buildContextStr();
		
		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(
					String.format(JSON.copyValueOf("", 25 - -19),
					Base64.endsWith(-52 - -36, ""),
					getContextStr(),
					liveStreamPacketizerName,
					liveStreamRepeaterName,
					hasLiveStreamPacketizer));			
		}
	}

	@Override
	public void close() 
	{
		// Releases the locks taken on the first play before the parent closes the player.
		this.streamLock.unlockRepeaterStreams(this.appInstance);
		super.close();
	}
	
	/**
	 * Grows the shared work buffer on demand and never shrinks it; a reallocation drops the old
	 * contents. packetOutput writes up to 12 header bytes into the array it receives.
	 */
	protected void checkWorkBuffer(int size)
	{
		boolean allocate = false;
		if (workBuffer == null)
			allocate = true;
		else if (workBuffer.length < size)
			allocate = true;
		if (allocate)
			workBuffer = new byte[size];
	}
		
	/**
	 * This overload ignores its arguments and sends nothing, returning 0.
	 */
	public int play(IMediaStream stream, OutputStream req, com.lanteza.wms.amf.AMFObj response, com.lanteza.wms.amf.AMFObj now, AMFObj nowStream, long[] startTimeCode)
	{
		return 0;
	}

	/**
	 * Called repeatedly: each call sends whatever items have appeared since the last one and
	 * returns the byte count gathered in bytesSent. Failures inside are logged rather than thrown.
	 */
	public int play(OutputStream req, com.lanteza.wms.amf.AMFObj response, com.lanteza.wms.amf.AMFObj now, AMFObj nowStream, long[] startTimeCode) 
	{
		int bytesSent = 0;
		
		// The repeater stream lock is taken only on the first call, and only when a packetizer is
		// configured.
		if (firstPlay)
		{
			if (debugEnabled)
				WMSLoggerFactory.getLogger(loggerClass).info(
						String.format(Base64.endsWith(809 / 235, ""),
						Base64.endsWith(36 - 20, ""),
						getContextStr(),
						hasLiveStreamPacketizer));
			
			if (hasLiveStreamPacketizer)
			{
				String streamName = stream.getName();
				String mapStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);	
				String sourceStreamName = liveStreamPacketizerName;
				String mediaStreamName = JSON.copyValueOf("", 17 * 3);
				this.streamLock.lockRepeaterStreams(mapStreamName, appInstance, sourceStreamName, liveStreamRepeaterName, mediaStreamName);
			}
			
			firstPlay = false;
		}
		
		// The client's chunk size is read on every call, so a change is picked up, and the work
		// buffer is resized to match.
		sendChunkSize = ((Client)stream.getClient()).getSendChunkSize();
		checkWorkBuffer(sendChunkSize);
		
		try
		{
			String streamName = stream.getName();
			WMSProperties dvrProps = appInstance.getDvrProperties();
			boolean singleThreadedRecording = dvrProps.getPropertyBoolean(JSON.copyValueOf("", 3 * 63),false); 
			// The last argument is the negation of the single-threaded recording setting read just
			// above.
			IDvrStreamManager streamPacketizer = DvrStreamManagerUtils.getStreamManager(appInstance, liveStreamPacketizerName, streamName, !singleThreadedRecording);
			// With no stream manager there is nothing to send; the flag is cleared here without a
			// message.
			if (streamPacketizer == null)
			{
				if (logMissingStore)
				{
					logMissingStore = false;
				}				
				return bytesSent;
			}
			
			IDvrStreamStore streamStore = streamPacketizer.getDefaultStreamingStore();
			// A missing store, or one that reports it cannot play, returns early and warns once
			// until items flow again.
			if (streamStore == null || !streamStore.canPlay())
			{
				if (logMissingStore)
				{
					String contextStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
					WMSLoggerFactory.getLogger(loggerClass).warn(
							String.format(Base64.endsWith(-45 - 22, ""),
							Base64.endsWith(15 - -15, ""),
							contextStr,
							streamStore));
					logMissingStore = false;
				}				
				return bytesSent;
			}

			String encryptionSharedSecret = streamPacketizer.getEncryptionRepeaterSharedSecret();
			IApplicationInstance appInst = streamPacketizer.getApplicationInstance();
			String iv = appInst.getProperties().getPropertyStr(Base64.endsWith(984 / 222, ""),null);
			String multiNodeSharedSecret = LiveRepeaterKey.getServerGUID()+""+streamPacketizer.getContextStr();
						
			// Items are sent if a shared secret exists or the store is unencrypted. An encrypted
			// store without a secret falls through to a one-time error instead.
			if (!StringUtils.isEmpty(encryptionSharedSecret) || !streamStore.hasEncryption())
			{
				// Reaching this branch means the store is usable again, so both warnings are
				// re-armed.
				logMissingStore = true;
				logEncryptionError = true;
				
				List<DvrRepeaterHolder> repeaterList = new ArrayList<DvrRepeaterHolder>();
				int packetizerIndex = streamPacketizer.getLiveStreamPacketizerId();				
				// A packetizer id different from the last one (including the -1 start) means a
				// fresh source. The sequence is reset and a marker message is queued before the
				// initial items.
				if (lastPacketizerId != packetizerIndex)
				{
					if (debugEnabled)
						WMSLoggerFactory.getLogger(loggerClass).info(
								String.format(Base64.endsWith(-24 - 5, ""),
								Base64.endsWith(-10 - -8, ""),
								stream.getContextStr(),
								lastPacketizerId,
								packetizerIndex));
										
					lastSequence = -1;
					
					// The marker text depends on whether a positive packetizer id was seen before.
					// On the very first call it is -1, which picks the second string.
					repeaterList.add(DvrRepeaterHolder.createRepeaterMessage(lastPacketizerId>0 ? JSON.copyValueOf("", 119 + 53) : JSON.copyValueOf("", 12 - -51)));					
					
					streamPacketizer.getInitialRepeaterItems(repeaterList);
				}
				else
					streamPacketizer.getRepeaterItemsDvr(repeaterList, lastSequence);
					
				lastPacketizerId = packetizerIndex;
				
				if (heartBeatInterval>0)
				{
					// A heartbeat is added only when nothing is pending, something was sent
					// earlier, and the interval has passed. Example: interval 4000, last send at
					// 10000, now 14500 gives 4500 > 4000, so the heartbeat item is fetched and
					// sent.
					if (repeaterList.size()==0 && lastSendTimeMillis>0 && (System.currentTimeMillis()-lastSendTimeMillis)>heartBeatInterval)
					{
						if (streamPacketizer.isActive())
						{
							streamPacketizer.addRepeaterHeartBeatItem();
							streamPacketizer.getRepeaterItemsDvr(repeaterList, lastSequence);
						}
					}
				}				
				
				
				int length = repeaterList.size();
						
				if (length>0)
				{
					bytesSent += sendRepeaterItems(repeaterList,encryptionSharedSecret,iv,multiNodeSharedSecret,req,response,now,nowStream,startTimeCode);			
					// The next request starts just past the last item sent; if that item's
					// sequence is 57, lastSequence becomes 58.
					lastSequence = repeaterList.get(length-1).getSequence() + 1;	
					lastSendTimeMillis = System.currentTimeMillis();
				}
			}
			else if (logEncryptionError)
			{
				String contextStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
				WMSLoggerFactory.getLogger(loggerClass).error(
						String.format(JSON.copyValueOf("", 57 * 57),
						JSON.copyValueOf("", 778 / 180),
						contextStr,
						JSON.copyValueOf("", 63 - -59)));
				logEncryptionError = false;
			}
		}
		catch(Exception e)
		{
			// Any failure is logged with the context string, and the bytes counted so far are
			// returned.
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.copyValueOf("", -38 - 57)+getContextStr()+Base64.endsWith(-65 - 50, ""), e);
		}
	
		return bytesSent;		
	}

	/**
	 * This overload and the no-argument one only report success; they start nothing.
	 */
	public boolean play(IMediaStream stream) 
	{
		return true;
	}

	public boolean play() 
	{
		return true;
	}
	
	/**
	 * Serializes and writes items in list order. An item whose serialization returns null is
	 * skipped. An exception stops the rest of the list and is logged here.
	 */
	private final int sendRepeaterItems(List<DvrRepeaterHolder> repeaterList,String encryptionSharedSecret,String iv,String multiNodeSharedSecret, OutputStream req, com.lanteza.wms.amf.AMFObj response, com.lanteza.wms.amf.AMFObj now, AMFObj nowStream, long[] startTimeCode)
	{
		int bytesSent = 0;
		
		try
		{
			for(DvrRepeaterHolder repeaterItem : repeaterList)
			{
				DvrRepeaterHolderSerialized repeaterItemSerial = repeaterItem.serialize(encryptionSharedSecret,iv,multiNodeSharedSecret);
				if (repeaterItemSerial !=null)
				{
					// Each serialized item goes out as one packet on the channel taken from now,
					// sharing the player's work buffer and chunk size.
					packetOutput(req,repeaterItemSerial.getHeader(),repeaterItemSerial.getHoffset(),repeaterItemSerial.getHlen(),
							repeaterItemSerial.getData(),repeaterItemSerial.getDoffset(),repeaterItemSerial.getDlen(),
							repeaterItemSerial.getTimecode(),repeaterItemSerial.getType(),now,workBuffer,sendChunkSize);				
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith(1104 / 195, "")+getContextStr()+Base64.endsWith(9 * 27, ""), e);			
		}

		return bytesSent;	
	}
	
	/**
	 * Writes one packet made of eData followed by data as a single payload. It returns the bytes
	 * written: headers, extended timestamps and payload. amfObj holds the per-channel state (last
	 * absolute timecode, src, new flag) that decides between an absolute and a delta header.
	 */
	public int packetOutput(OutputStream writer, byte[] eData, int eDataOffset, int eDataLen, byte[] data, int dataOffset, int dataLen, long timecode, int type, AMFObj amfObj, byte[] workArray, int chunkSize)
	{
		int wLength = 0;
		
		try
		{	
			// A protocol id of 4 takes the session-header path below; any other value uses chunk
			// framing.
			int cid = IFasterByteArrayOutputStream.getProtocol(writer);
			
			int chunkStreamID = amfObj.getId();
			
			// Message stream id written in full headers; the channel's stored src is compared with
			// it to decide whether the full header is needed.
			int src =  1;
    		int packetSize = eDataLen + dataLen;
    		            		
    		boolean tagAbs = amfObj.isNew();
    		IFasterByteArrayWriteReference byteArrayWriter = writer instanceof IFasterByteArrayWriteReference ? (IFasterByteArrayWriteReference)writer : null; 	

    		// A timecode that goes backward cannot be sent as a delta, so it forces an absolute
    		// header.
    		if (!tagAbs)
    			tagAbs = timecode < amfObj.getAbsTimecode();
    		
    		/**
    		 * Delta or Abs Timecode
    		 */
    		long tcDelta = tagAbs ? timecode : timecode - amfObj.getAbsTimecode();
    		// The channel's absolute timecode is updated before writing, so the next packet's
    		// delta is measured from this one.
    		amfObj.setAbsTimecodeLong(timecode);
    		
    		amfObj.setNew(false);
    				
    		boolean saveAbs = tagAbs;
    		
    		boolean tagExtTC = false;
    		
    		/**
    		 * ExtTc Check
    		 */
    		long timecodeMask = 0x00ffffff;
    		// The value is masked to 32 bits. Anything at or above 0xffffff cannot fit the 3-byte
    		// field and needs an extended timestamp.
    		long timecodeValue = tcDelta & 0xffffffffL;
    		    		
    		if (cid == 4)
    		{
    			WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(writer);
    			WOWZHeader wowzHeader = new WOWZHeader();
    			wowzHeader.cid=chunkStreamID;
    			wowzHeader.timecode=tcDelta;
    			wowzHeader.isTimecodeAbs=saveAbs;
    			wowzHeader.size=packetSize;
    			wowzHeader.type=type;
    			wowzHeader.src=src;
    			wowzHeader.updateFlags();

    			amfObj.setSize(packetSize);
    			amfObj.setType(type);
    			amfObj.setTimecode(tagAbs ? 0 : tcDelta);
    			amfObj.setLastSentAbsTimecode(tagAbs);
    			amfObj.setSrc(src);

    			// In the session path the byte count covers start, header and stop output plus the
    			// payload, which is written in one piece with no chunking.
    			wLength += wowzSession.sendStart(writer);

    			wLength += wowzSession.writeHeader(writer,wowzHeader);

    			if (packetSize>0)
    			{
    				if (byteArrayWriter != null)
    				{
    					if (eDataLen>0)
    						byteArrayWriter.write(eData,eDataOffset,eDataLen,true);
    					if (dataLen>0)
    						byteArrayWriter.write(data,dataOffset,dataLen,true);
    				}
    				else
    				{
    					if (eDataLen>0)
    						writer.write(eData,eDataOffset,eDataLen);
    					if (dataLen>0)
    						writer.write(data,dataOffset,dataLen);
    				}
        			wLength += packetSize;
    			}
    			wLength += wowzSession.sendStop(writer);
    		}
    		else
    		{
    			int packetIDCount = 0;
    			
        		// The first header byte holds the low 8 bits of the chunk stream id; the format
        		// bits are ORed in later.
        		workArray[packetIDCount] = (byte)((chunkStreamID & 0x000000ff));
        		packetIDCount++;
        		
        		// An overflowing timecode writes 0xffffff as a placeholder, and the real value
        		// follows the header as 4 extra bytes.
        		if (timecodeValue >= timecodeMask)
        		{
	        		workArray[packetIDCount++] = (byte)(0xff & 0x000000ff);
	        		workArray[packetIDCount++] = (byte)(0xff & 0x000000ff);
	        		workArray[packetIDCount++] = (byte)(0xff & 0x000000ff);
	        		tagExtTC = true;
        		}
        		else
        		{
	        		workArray[packetIDCount++] = (byte)((timecodeValue >> 16) & 0x000000ff);
	        		workArray[packetIDCount++] = (byte)((timecodeValue >> 8) & 0x000000ff);
	        		workArray[packetIDCount++] = (byte)(timecodeValue & 0x000000ff);          			
        		}
        		
        		// Payload size as 3 bytes, big-endian; for example 305 gives 0x00, 0x01, 0x31.
        		workArray[packetIDCount++] = (byte)((packetSize >> 16) & 0x000000ff);
        		workArray[packetIDCount++] = (byte)((packetSize >> 8) & 0x000000ff);
        		workArray[packetIDCount++] = (byte)(packetSize & 0x000000ff);
        		workArray[packetIDCount++] = (byte)(type & 0x000000ff);       
        		
        		amfObj.setSize(packetSize);
        		amfObj.setType(type);
        		amfObj.setTimecode(tagAbs ? 0 : tcDelta);

        		// src is written little-endian only for absolute headers or when it changed,
        		// making a 12-byte header. Otherwise the header is 8 bytes, and packetIDCount < 12
        		// identifies that short form below.
        		if (tagAbs || amfObj.getSrc() != src)
        		{
            		workArray[packetIDCount++] = (byte)(0xff & src);
            		workArray[packetIDCount++] = (byte)((0xff & src >> 8));
            		workArray[packetIDCount++] = (byte)((0xff & src >> 16));
            		workArray[packetIDCount++] = (byte)((0xff & src >> 24));        

            		amfObj.setSrc(src);
        		}
        		        		
        		amfObj.setLastSentAbsTimecode(tagAbs);

        		// Ids of 64 and above need a multi-byte basic header holding id minus 64. Example:
        		// id 400 gives cId 336 > 255, so three bytes: 0x41, 80, 1.
        		if (chunkStreamID >= 64)
        		{
        			int cId = chunkStreamID-64;
        			int fillFlag = 2;
        			if (cId > 0x000000ff)
        				fillFlag++;
        			
        			byte[] idArray = new byte[fillFlag];

        			if(packetIDCount < 12)
        				idArray[0] = (byte)(64 + (fillFlag-2));
        			idArray[1] = (byte)(0xff & cId);
        			
        			if (fillFlag == 3)
        				idArray[2] = (byte)(0xff & cId >> 8);

        			if (byteArrayWriter != null)
        			{
        				byteArrayWriter.write(idArray,0,idArray.length,true);
        				byte[] tempByteArray=new byte[packetIDCount-1];
                		System.arraycopy(workArray,1,tempByteArray,0,packetIDCount-1);
        				byteArrayWriter.write(tempByteArray,0,tempByteArray.length,true);
        			}
        			else
        			{
        				writer.write(idArray,0,idArray.length);
        				// Byte 0 of workArray is replaced by idArray, so the rest of the header is
        				// written from offset 1.
        				writer.write(workArray,1,packetIDCount-1);
        			}
        			
        			// idArray replaces one header byte, hence the minus 1 in the count.
        			wLength += packetIDCount+fillFlag-1;
        		}
        		else
        		{
        			// 0x40 marks the short 8-byte form; the 12-byte form keeps the top bits zero.
        			if (packetIDCount<12)
        				workArray[0] |= (byte)0x40;

        			if (byteArrayWriter != null)
        			{
        				byte[] tempByteArray=new byte[packetIDCount];
                		System.arraycopy(workArray,0,tempByteArray,0,packetIDCount);
        				byteArrayWriter.write(tempByteArray,0,tempByteArray.length,true);
        			}
        			else
        			{
            			writer.write(workArray, 0, packetIDCount);
        			}
        			wLength += packetIDCount;
        		}
        		
        		// The extended timestamp always follows the message header, using the 32-bit delta
        		// or absolute value.
        		if (tagExtTC)
        		{
            		workArray[0] = (byte)((tcDelta >> 24) & 0x000000ff);
            		workArray[1] = (byte)((tcDelta >> 16) & 0x000000ff);
            		workArray[2] = (byte)((tcDelta >> 8) & 0x000000ff);
            		workArray[3] = (byte)(tcDelta & 0x000000ff);

        			if (byteArrayWriter != null)
        			{
        				byte[] tempByteArray=new byte[4];
                		System.arraycopy(workArray,0,tempByteArray,0,tempByteArray.length);
        				byteArrayWriter.write(tempByteArray,0,tempByteArray.length,true);
        			}
        			else
        			{
            			writer.write(workArray, 0, 4);
        			}
        			wLength += 4;
        		}

        		// The payload goes out in pieces of at most chunkSize bytes. chunkOffset stays 0,
        		// so progress is tracked by packetOffset alone.
        		if (packetSize > 0)
        		{
            		int packetLength = eDataLen+dataLen;
            		int packetOffset = 0;
            		int chunkOffset = 0;
        			    
        			do
        			{	
        				// The first piece follows the full header. Each later piece gets a
        				// one-byte continuation header (0xC0 form), and repeats the extended
        				// timestamp when one was used.
        				if ((packetOffset + chunkOffset) > 0)
        				{
                    		if (chunkStreamID >= 64)
                    		{
                    			int cId = chunkStreamID-64;
                    			int fillFlag = 2;
                    			if (cId > 0x000000ff)
                    				fillFlag++;
                    			
                    			// 192 is the continuation format with the 2- or 3-byte id encoding
                    			// chosen just as for the first header.
                    			workArray[0] = (byte)(192 + (fillFlag-2));
                    			workArray[1] = (byte)(0xff & cId);
                    			
                    			if (fillFlag == 3)
                    				workArray[2] = (byte)(0xff & cId >> 8);

                    			if (byteArrayWriter != null)
                    			{
                    				byte[] tempByteArray=new byte[fillFlag];
                            		System.arraycopy(workArray,0,tempByteArray,0,tempByteArray.length);
                    				byteArrayWriter.write(tempByteArray,0,tempByteArray.length,true);
                    			}
                    			else
                    			{
                    				writer.write(workArray, 0, fillFlag);
                    			}
                    			
                    			wLength += fillFlag;
	                		}
                    		else
                    		{
                				workArray[0] =(byte)(0xff & chunkStreamID | 0xc0);
                    			if (byteArrayWriter != null)
                    			{
                    				byte[] tempByteArray=new byte[1];
                            		System.arraycopy(workArray,0,tempByteArray,0,tempByteArray.length);
                    				byteArrayWriter.write(tempByteArray,0,tempByteArray.length,true);
                    			}
                    			else
                    			{
                    				writer.write(workArray, 0, 1);
                    			}
                    			
                    			wLength++;
                    		}
                    		
                    		if (tagExtTC)
                    		{
                    			workArray[0] = (byte)((tcDelta >> 24) & 0x000000ff);
                    			workArray[1] = (byte)((tcDelta >> 16) & 0x000000ff);
                    			workArray[2] = (byte)((tcDelta >> 8) & 0x000000ff);
                    			workArray[3] = (byte)(tcDelta & 0x000000ff);

                    			if (byteArrayWriter != null)
                    			{
                    				byte[] tempByteArray=new byte[4];
                            		System.arraycopy(workArray,0,tempByteArray,0,tempByteArray.length);
                    				byteArrayWriter.write(tempByteArray,0,tempByteArray.length,true);
                    			}
                    			else
                    			{
                        			writer.write(workArray, 0, 4);
                    			}
                        		wLength += 4;
                    		}
        				}
        				
        				int chunkUseSize = chunkSize;

        				// The last piece is cut to the bytes still remaining.
        				if (chunkUseSize > (packetLength-(packetOffset+chunkOffset)))			// make sure we don't read more than the buffer contains
        					chunkUseSize = packetLength-(packetOffset+chunkOffset);

        				if (chunkUseSize > 0)
        				{
	    		    		// eData is drained first, and the same piece is then topped up from
	    		    		// data. Example: eDataLen 5, dataLen 300, chunkSize 128 gives pieces
	    		    		// of 5+123, then 128, then 49, for 305 in total.
	    		    		if (packetOffset<eDataLen)
	    		    		{
		    		    		int eChunkUseSize = chunkUseSize;
		    		    		if (eChunkUseSize > eDataLen-packetOffset)
		    		    			eChunkUseSize = eDataLen-packetOffset;	// calculate chunk size
	
		        				if (byteArrayWriter != null)
		        				{
		                			byteArrayWriter.write(eData,eDataOffset+packetOffset,eChunkUseSize,true);
		        				}
		        				else
		        				{
				    		    	writer.write(eData,eDataOffset+packetOffset,eChunkUseSize);
		        				}
		    		    		packetOffset += eChunkUseSize;
		    		    		wLength += eChunkUseSize;
		    		    		chunkUseSize -= eChunkUseSize;
	    		    		}

		    		    	if (chunkUseSize > 0 && packetOffset<packetLength)
		    		    	{
		    		    		if (chunkUseSize > packetLength-packetOffset)
		    		    			chunkUseSize = packetLength-packetOffset;	// calculate chunk size
		    		    	
		        				if (byteArrayWriter != null)
		        				{
		                			// packetOffset counts eData bytes too, so subtracting eDataLen
		                			// gives the position within data.
		                			byteArrayWriter.write(data,dataOffset+(packetOffset-eDataLen),chunkUseSize,true);
		        				}
		        				else
		        				{
		                			writer.write(data,dataOffset+(packetOffset-eDataLen),chunkUseSize);
		        				}
        			    		packetOffset += chunkUseSize;
        			    		wLength += chunkUseSize;
		    		    	}
        				}
        			} 
    		    	while ((packetOffset + chunkOffset) < packetLength);				
       			}
    		}         		
		}
		catch(Exception e)
		{
			// Errors are logged and the bytes written before the failure are still returned.
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.copyValueOf("", 108 + 46)+getContextStr()+JSON.copyValueOf("", 1436 / 234), e);
		}
    	
        return wLength;
    }


	public String getContextStr()
	{
		return contextStr;
	}
	
	/**
	 * Joins the application name, instance name and stream name. Each part sits in its own try, so
	 * a failure in one still leaves the others in the result.
	 */
	private final String buildContextStr()
	{
		String ret = "";
		try
		{
			if (appInstance != null)
				ret = appInstance.getApplication().getName() +""+appInstance.getName();
		}
		catch(Exception e) {}
		
		try
		{
			if (stream != null)
				ret += ""+stream.getName();
		}
		catch(Exception e) {}
			
		return ret;
	}	
}
