/*
 * Unpacks caption byte triplets carried in AMF data into CEA-608 commands and feeds them to the
 * shared parser. Any captions and XDS data the parser completes are passed on to listeners.
 * lastCaptionDTS holds the timecode of the latest valid pair. Once idleTimeToFlushDecoder has
 * passed since then, the parser is flushed before new bytes are read.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.List;

public class CEA608LiveAMFDecoder extends CEA608DecoderBase
{
  private static final Class decoderClass = CEA608LiveAMFDecoder.class;
  
	public CEA608LiveAMFDecoder(IMediaStream stream)
	{
		super(stream);
	}
		
	/**
	 * Forces the parser to emit, delivers what it produced, and moves lastCaptionDTS to dts so the
	 * idle check in parseCaption counts from there.
	 */
	public void flush(long dts)
	{
			parser.flush();
			
      if(parser.hasPendingCaption())
      	notifyCaptionsAdded(parser.getPendingCaptions());
      
      if(parser.hasPendingXDSData())
      	notifyXDSAdded(parser.getPendingXDSData());
      
      lastCaptionDTS = dts;
	}
	

	public void parseCaption(long absTimecode, byte[] xbuf)
	{
		boolean shouldParseCC = true;
		try
		{
			if(log608AsRaw)
			{
				WMSLoggerFactory.getLogger(null).info(String.format(Base64.endsWith(59 * 63, ""), stream.getContextStr(),absTimecode,DebugUtils.formatBytesInSingleRow(xbuf,0,xbuf.length)));
			}
			
			// For example, with lastCaptionDTS 1000 and an idle time of 500, a packet at 1500 or
			// later flushes the parser first.
			if(lastCaptionDTS + idleTimeToFlushDecoder <= absTimecode)
			{
				parser.flush();
				lastCaptionDTS = absTimecode;
			}

			int length = xbuf.length;
			int index = 0;
			// The first four bytes come before the flags byte and are skipped.
			index += 4;

			// bit 6 is the process bit; bits 0-4 are the number of cc triplets
			int current_byte         = xbuf[index++];
			int process              = ((current_byte & 0x40) >> 6);
			int cc_608               = ((current_byte & 0x20) >> 5);
			int num_cc_data          = (current_byte & 0x1f);

			if (process != 0)
			{
				// One byte after the flags is skipped. The check then needs three bytes per
				// triplet: two triplets need 6 bytes from index. If the data falls short, the
				// whole packet is dropped.
				index++;
				if (index + num_cc_data*3 <= length)
				{
					List<CEA608Command> commands = new ArrayList<CEA608Command>();
					for (int pairCounter=0; pairCounter<num_cc_data; pairCounter++)
					{
					  current_byte        = xbuf[index++];
					  int cc_valid       = ((current_byte & 0x04) >> 2); // if valid (set) data should be added; otherwise, ignore data
						// Each triplet is a flag byte, whose low two bits give the field, followed
						// by the two command bytes.
						short field              = (short) (current_byte & 0x3);
						if (cc_valid==0) {
							// skip the next two bytes
							index+=2;
							continue;
						}
						// Puts the first byte high and the second low, so 0x94 and 0x2C give
						// 0x942C. Parity bits are kept here and stripped later by CEA608Command.
						short high 				= (short) ((xbuf[index++]<<8|0)&0xff00);
						short low  				= (short) ((xbuf[index++]&0x00ff));
						short command			= (short) (high|low);
						
						commands.add(new CEA608Command(field,command));
						lastCaptionDTS = absTimecode;
					}
					
					if(shouldParseCC && !commands.isEmpty())
					{
						// Start and end times are both the packet's timecode.
						TimedTextCEA608 cea608 = new TimedTextCEA608(absTimecode,absTimecode,commands.toArray(new CEA608Command[commands.size()]));
						if(log608AsSCC)
						{
							if(cea608.hasParseableCommands())
								WMSLoggerFactory.getLogger(decoderClass).info(String.format(Base64.endsWith(-63 - 37, ""), stream.getContextStr(),cea608.getSCCRepresentation()));
						}
						parser.processNext(cea608);

					}
					// Delivery runs for every packet long enough to hold its triplets, even when
					// no valid pair was added.
					if(parser.hasPendingCaption())
						notifyCaptionsAdded(parser.getPendingCaptions());
					if(parser.hasPendingXDSData())
						notifyXDSAdded(parser.getPendingXDSData());
				}
			}
		}
		catch(Exception e)
		{
			// A failure, such as a buffer too short for the header, is logged and only that packet
			// is lost.
			WMSLoggerFactory.getLogger(null).error(Base64.endsWith(1460 / 251, ""),e);
			e.printStackTrace();
		}
	}
	
}
