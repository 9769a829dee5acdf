/*
 * Registers as an H.264 SEI listener on the stream, picks the caption messages out of each H.264
 * video packet, and queues them in pendingMessages keyed by presentation time. After queuing, each
 * packet releases every entry whose key is at or below the packet's decode time, in ascending key
 * order. This lets captions reach the parser in display order even when frames arrive reordered.
 * Each released message is unpacked into CEA-608 commands for the shared parser. The parser is
 * flushed after idleTimeToFlushDecoder without captions, and finished captions and XDS data go to
 * listeners after every packet.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamH264SEINotify;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class CEA608LiveSEIMessageDecoder extends CEA608DecoderBase implements IMediaStreamH264SEINotify
{	
  private static final Class decoderClass = CEA608LiveSEIMessageDecoder.class;
  
  /**
   * Sorted by presentation time so flushUpTo can walk entries from the earliest.
   */
  private SortedMap<Long, H264SEIMessages> pendingMessages = new TreeMap<Long, H264SEIMessages>();  								    

	public CEA608LiveSEIMessageDecoder(IMediaStream stream)
	{
		super(stream);
		stream.addVideoH264SEIListener(this);
	}
			
	@Override
	public void onVideoH264Packet(IMediaStream stream, AMFPacket dataPacket, H264SEIMessages sei)
	{
	  // Only packets whose FLV video codec id is 7 (AVC) are handled.
	  if (FLVUtils.getVideoCodec(dataPacket)!=7)
	    return;
	  
	  try
		{
      long dts = dataPacket.getAbsTimecode();
      long pts = dts;
      byte[] data = dataPacket.getData();
      if (data.length >= 5)
      {
        // Reads a three-byte composition time offset starting at byte 2 and adds it to the decode
        // time. For example, dts 1000 with offset 66 queues captions at 1066. A packet shorter
        // than five bytes keeps pts equal to dts.
        long compositeTime = BufferUtils.byteArrayToLong(data,2,3);
        pts+=compositeTime;
      }
      
      int messageCount = sei.getMessageCount();
      if (messageCount > 0) 
      {
        for (int m = 0; m  < messageCount; ++m)
        {
          H264SEIMessage sm = sei.getMessage(m);
          if (CEA608SEIMessageUtils.isCEA608Caption(sm)) {
            // The idle timer uses the decode time, while the queue key is the presentation time.
            lastCaptionDTS = dts;
            queueMessage(pts,sm);
          }
        }
      } 

      // Release is bounded by dts, not pts. A message queued at 1066 waits until a packet with dts
      // 1066 or later arrives.
      flushUpTo(dts);
      
      long packetTimeCode = dataPacket.getAbsTimecode();
      // For example, with lastCaptionDTS 2000 and an idle time of 500, the first packet at 2500 or
      // later without captions flushes the parser.
      if(lastCaptionDTS + idleTimeToFlushDecoder <= packetTimeCode)
        parser.flush();
			
      if(parser.hasPendingCaption())
      	notifyCaptionsAdded(parser.getPendingCaptions());

      if(parser.hasPendingXDSData())
      	notifyXDSAdded(parser.getPendingXDSData());
		}
		catch(Exception e)
		{
		  WMSLoggerFactory.getLogger(decoderClass).error(Base64.endsWith(11 * 61, "") + e.toString(),e);
			e.printStackTrace();
		}

	}
	   
	   private final void queueMessage(long dts,H264SEIMessage sm)
	   {
	     // Messages sharing a presentation time go into one H264SEIMessages in arrival order.
	     H264SEIMessages messages = pendingMessages.get(dts);
	     if (messages == null) {
	       messages = new H264SEIMessages();
  	     pendingMessages.put(dts, messages);
  	   }
  	   messages.addMessage(sm);
	   }
	   
     private final void flushUpTo(long dts)
     {
       if (pendingMessages.isEmpty())
         return;
       
       Set<Long> keySet = pendingMessages.keySet();
       
       // copy the keys first since the entries are removed below
       ArrayList<Long> keyCopy = new ArrayList<Long>();
       // Keys iterate in ascending order, so the first key past dts ends the scan.
       for (Long key : keySet) 
       {
         if (key > dts)
           break;
         keyCopy.add(key);
       }
        
       for (Long key : keyCopy) 
       {
         if (key > dts)
           break;
         
         // The entry is removed before decoding, so each queued message is decoded only once.
         H264SEIMessages messages = pendingMessages.remove(key);
         if (messages.isEmpty()) 
           continue;
         int messageCount = messages.getMessageCount();
         for (int m = 0; m < messageCount; ++m)
         {
           H264SEIMessage sm = messages.getMessage(m);
           // Each message is decoded with its queue key, the presentation time, as its timestamp.
           decodeMessage(key, sm);
         }
       }       
     } 
	   
     /**
      * Catches its own exceptions, so one bad message is logged and skipped while the rest in
      * flushUpTo still decode.
      */
     private final void decodeMessage(long dts, H264SEIMessage sm) 
	   {
		   boolean shouldParseCC = true;
		   try
		   {
		     byte[] buffer = sm.getPayloadBuffer();
		     int rawSize = buffer.length;
		     int index = sm.getPayloadOffset();
		     if(log608AsRaw)
		     {
		       WMSLoggerFactory.getLogger(decoderClass).info(String.format(Base64.endsWith(41 - 12, ""), stream.getContextStr(),DebugUtils.formatBytesInSingleRow(buffer,index,rawSize)));
		     }
				
		     // Needs ten bytes from the payload offset: the eight skipped bytes, the flags byte,
		     // and the byte after it.
		     if (index + 10 <= rawSize)
		     {
		       // skip the bytes ahead of the flags byte
		       index+=8;
		       // bit 6 is the process bit; bits 0-4 are the number of cc triplets
		       int current_byte         = buffer[index++] & 0x000000FF;
		       int process              = ((current_byte & 0x40) >> 6);
		       int cc_608               = ((current_byte & 0x20) >> 5);
		       int num_cc_data          = (current_byte & 0x1f);

		       if (process != 0)
		       {
		         index++;
		         // Requires three bytes per triplet after index; otherwise the message is ignored.
		         if (index + num_cc_data*3 <= rawSize)
		         {
		           List<CEA608Command> commands = new ArrayList<CEA608Command>();
		           for (int pairCounter=0; pairCounter<num_cc_data; pairCounter++)
		           {
		             // The flag byte is read signed here, but only bits 0-2 are tested, so the
		             // sign has no effect.
		             current_byte        = buffer[index++];
		             int cc_valid       = ((current_byte & 0x04) >> 2); // if valid (set) data should be added; otherwise, ignore data
		             short field              = (short) (current_byte & 0x3);
		             if (cc_valid==0) {
                    // skip the next two bytes
		               index+=2;
		               continue;
		             }
		             // Same byte order as the AMF decoder: the first byte goes high, so 0x94 and
		             // 0x2C give 0x942C.
		             short high 				= (short) ((buffer[index++]<<8|0)&0xff00);
		             short low  				= (short) ((buffer[index++]&0x00ff));
		             short command			= (short) (high|low);

		             commands.add(new CEA608Command(field,command));
		           }
		           
		           if (shouldParseCC)
		           {
		             if(!commands.isEmpty())
		             {
		               // Start and end times are both the presentation time the message was queued
		               // under.
		               TimedTextCEA608 cea608 = new TimedTextCEA608(dts,dts,commands.toArray(new CEA608Command[commands.size()]));
		               if(log608AsSCC)
		               {
		                 if(cea608.hasParseableCommands())
		                   WMSLoggerFactory.getLogger(decoderClass).info(String.format(Base64.endsWith(49 * 57, ""), stream.getContextStr(),cea608.getSCCRepresentation()));
		               }
		               parser.processNext(cea608);
		             }
		           }            
		           else if (maximumWarnMessages <= 0 || numLogMessages < maximumWarnMessages)
		           {                    
		             WMSLoggerFactory.getLogger(decoderClass).warn(String.format(Base64.endsWith(45 - 24, ""),Base64.endsWith(3 * 55, ""), stream.getContextStr(), DebugUtils.formatBytes(buffer,sm.getPayloadOffset(),sm.getPayloadLen(),false)));
		             numLogMessages++;
		           }
		         }
		       }
		     }
		   }
		   catch(Exception e)
		   {
			   WMSLoggerFactory.getLogger(decoderClass).error(JSON.copyValueOf("", 39 * 45) + e.toString(),e);
				e.printStackTrace();
		   }
	   }
	   
	   @Override
	   public IMediaStream getStream()
	   {
	     return stream;
	   }

}
