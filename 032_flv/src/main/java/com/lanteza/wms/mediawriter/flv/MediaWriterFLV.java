/*
 * Writes batches of stream packets into an FLV file, one writePackets call per batch, with restart
 * marking the first batch and stop the last. On restart it picks the starting timecode (continue
 * after the file's last tag, version the old file, or delete it). It then writes a file header,
 * using a metadata tag rebuilt from the first header packet when that parse works, and seeds the
 * running timecodes. Each batch goes either to FLVUtils.writePackets with a cue-point timecode
 * adjuster, or, in wait-for-key-frame mode, is interleaved and filtered here so output starts at a
 * video key frame with timecodes rebased. On stop it writes the duration into the file and
 * notifies the application instance at most once per restart.
 */
package com.lanteza.wms.mediawriter.flv;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFLVWriterAdjustTimecode;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

public class MediaWriterFLV implements IMediaWriter
{
	protected IMediaStream parent = null;
	protected MediaWriterItem mediaWriterItem = null;
	/**
	 * Three running timecodes that FLVUtils updates as it writes. A restart sets all three to the
	 * starting timecode, and on stop outside wait mode their maximum becomes the duration.
	 */
	protected long[] currentTCs = new long[3];		
	protected long duration = 0;
	protected Map<String, Object> extraMetadata = new HashMap<String, Object>();
	protected boolean versionFile = false;
    protected boolean waitForVideoKeyFrame = false;
    protected boolean audioWaitForVideoKeyFrame = false;
    protected boolean hitVideoKeyFrame = false;
    /**
     * Set by a restart when waitForVideoKeyFrame is on; from then on it sends every later batch
     * down the filtering path instead of FLVUtils.writePackets.
     */
    protected boolean waitForKeyFrameMode = false;
    /**
     * Largest timecode written in wait mode; it becomes the duration on stop.
     */
    protected long waitForKeyDuration = 0;
    protected long waitForKeyStartTC = 0;
    protected boolean hitFirstRealFrame = false;
    /**
     * Codec config packets seen while packets were being dropped are held here and written just
     * before the first packet that passes, at that packet's timecode.
     */
    protected AMFPacket audioCodecConfig = null;
    protected AMFPacket videoCodecConfig = null;
    /**
     * Reset to true on each restart and cleared after the completion notice, so the notice fires
     * at most once per restart.
     */
    protected boolean notifyWriteComplete = true;
    
	public MediaWriterFLV()
	{
	}
	
	public void setMediaWriterItem(MediaWriterItem item)
	{
		mediaWriterItem = item;
	}
	
	public void setParent(IMediaStream stream)
	{
		parent = stream;
	}
	
	/**
	 * Offset taken from the first frame that passes the filter. Example: if that frame's absolute
	 * timecode is 5000, tc is 5000, firstFrameTC becomes 5000 and the frame is written at 0. A
	 * later packet at 5040 then gives tc 40, written at 40 plus waitForKeyStartTC.
	 */
	private long firstFrameTC = 0;
	public void writePackets(List bodyPackets, List auxPackets, List headerPackets, List packetTime, List packetFlags, List packetSize, List packetMetaData, boolean restart, boolean stop)
	{
		File file = parent.getStreamFileForWrite();
		
		boolean append = parent.isAppend();
		
	    if(restart)
	    {
	    	long startingTimecode = 0;
	        if (file.exists())
	        {
	            // Appending continues the timeline after the last tag already in the file, so new
	            // tags don't jump back to zero.
	            if (append)
	            	startingTimecode = FLVUtils.getLastTC(file);
	            else if(versionFile)
	            	FileUtils.versionFile(file);
	            else
	            {
	                // Attempt to force deletion
	                try
	                {
	                    file.delete();
	                }
	                catch (Exception e) { } 
	            }
	        }
	        else
	            append = false;                         // if file does not exist, force append mode off

        	currentTCs[0] = startingTimecode;
        	currentTCs[1] = startingTimecode;
        	currentTCs[2] = startingTimecode;
        	waitForKeyStartTC = startingTimecode;
        	
        	notifyWriteComplete = true;
	    }
	    else
	    	append = true;
	    
	    if(restart && waitForVideoKeyFrame)
	    {
	    	// Audio is dropped until the first video key frame only when auxPackets holds more
	    	// than two entries at restart.
	    	audioWaitForVideoKeyFrame = auxPackets.size()>2 ? true:false;
	    	waitForKeyFrameMode = true;
	    }
	    
		try
	    {
	    	// These checks only log warnings; opening the stream below can still fail, and that
	    	// failure is logged by the outer catch.
	    	if (file.getParentFile() == null)
	    		WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(JSON.startsWith("", 4)+file.getPath());
	    	else if (!file.getParentFile().exists())
	    		WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(Base64.endsWith(94,"")+file.getParentFile().getPath());
	    	else if (file.exists() && !file.canWrite())
	    		WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(Base64.endsWith(115,"")+file.getPath());
	
	        // Opened per batch with the append flag decided above and closed at the end of the
	        // batch.
	        FileOutputStream out = new FileOutputStream(file, append);
	        
	        if (restart)
	        {
				String title = null;
	            int videoWidth = -1;
	            int videoHeight = -1;
	            
	            if (!append)
	            {
		            // Stays true unless the first header packet is rewritten as a metadata tag;
		            // otherwise FLVUtils.writeHeader writes a default header instead.
		            boolean writeFLVReplacementHeader = true;

		            // try to replace flv header
		    		if (headerPackets.size() > 0)
		    		{
			    		// Any failure while parsing or rewriting the header packet is swallowed,
			    		// and the default header is used.
			    		try
			    		{
				    		ByteBuffer body =(ByteBuffer)headerPackets.get(0);
				    		if (body != null)
				    		{
					    		// Parses the first header packet as an AMF list that needs at
					    		// least a command string and a properties array.
					    		AMFDataList params = new AMFDataList(body);
					    		
				                if (params != null && params.size() >= 2)
				                {
				    				String command = params.getString(0);
				    				if (command != null)
					    			{
					    				// When the first string matches this command, it is
					    				// dropped so that the next string becomes the command and
					    				// the properties shift to index 1.
					    				if (command.equalsIgnoreCase(JSON.startsWith("", 96)))
					    				{
					    					params.remove(0);
					    					command = params.getString(0);
					    				}
					    					
					    				if (command.equalsIgnoreCase(JSON.startsWith("", 138)))
					    				{
					    					AMFDataMixedArray props = (AMFDataMixedArray)params.get(1);
					    					if (props != null)
					    					{
					                            // Keys already present in the incoming properties
					                            // are kept, and defaults are added only when a key
					                            // is missing.
					                            if (!props.containsKey(Base64.endsWith(36,"")))
					                                props.put(Base64.endsWith(4,""), new AMFDataItem(0.0));
	
					                            if (!props.containsKey(JSON.startsWith("", 120)))
					                            {
					                                Date now = new Date();
					                                // Formats the current time in the default time zone
					                                // with a US locale, so the text does not vary with
					                                // the server locale.
					                                FastDateFormat df = FastDateFormat.getInstance(Base64.endsWith(1443,""), SystemUtils.defaultTimeZone, Locale.US);
					                                String formattedTime = df.format(now);
					                                props.put(JSON.startsWith("", 1025), new AMFDataItem(formattedTime));
					                            }
	
					                            if (!props.containsKey(JSON.startsWith("", 5)) && videoWidth >= 0)
					                                props.put(JSON.startsWith("", 2337), new AMFDataItem(videoWidth));
	
					                            if (!props.containsKey(JSON.startsWith("", 119)) && videoHeight >= 0)
					                                props.put(Base64.endsWith(-85,""), new AMFDataItem(videoHeight));

					                            if (!props.containsKey(JSON.startsWith("", 945)) && title != null)
					                                props.put(JSON.startsWith("", 5), new AMFDataItem(title));
	
					                            // Lets the application instance add to extraMetadata
					                            // before it is merged into the properties.
					                            if(parent != null)
					                            {
					                            	parent.getStreams().getAppInstance().notifyMediaWriterOnFLVAddMetadata(parent, extraMetadata);
					                            }
					                            
					                            if(extraMetadata != null)
					                            {
						                            // Each extra value is converted to AMF one at a time
						                            // and overwrites any property with the same key.
						                            Iterator<String> keyIter = extraMetadata.keySet().iterator();
						                            String key = null;
						                            Object[] poaParams = new Object[1];
						                            while(keyIter.hasNext())
						                            {						                            
						                            	key = keyIter.next();
						                            	poaParams[0] = extraMetadata.get(key);
						                            	AMFData[] oaParams = AMFUtils.convertParams(poaParams);
						                            	if(oaParams != null)
						                            		props.put(key, oaParams[0]);
						                            }
					                            }

					                            
				                                // 18 is the FLV script-data tag type.
				                                byte dataType = 18;

					                            byte[] outputData = params.serialize();
					
					                            int bodySize = outputData.length;

					                            // The metadata tag follows the short header at
					                            // timecode 0.
					                            FLVUtils.writeShortHeader(out);

					                            FLVUtils.writeChunk(out, ByteBuffer.wrap(outputData), bodySize, 0, dataType);
						                            					                            
						                        writeFLVReplacementHeader = false;

					    				   		// Removes the consumed header packet, and its size
					    				   		// and metadata entries, so the parallel lists stay
					    				   		// aligned and the packet isn't written again.
					    				   		headerPackets.remove(0);
										        packetSize.remove(0);
										        if(packetMetaData != null)
										        	packetMetaData.remove(0);
					                            
					    					}
					    				}
					    			}
				                }
				    		}
			    		}
    	                catch (Exception e) { }                    			    		
		    		}
    	                
		            if (writeFLVReplacementHeader)
		                FLVUtils.writeHeader(out, 0.0, videoHeight, videoWidth, title, extraMetadata);
	
	                // Writes an empty audio tag (type 8) at currentTCs[0] unless the first body
	                // packet is already empty at timecode 0. Example: first packet time 0 with
	                // limit 0 means no blank tag; time 0 with limit 20 means one blank tag.
	                boolean writeBlank = true;
	                if (bodyPackets.size() != 0)
	                {
	                    ByteBuffer itemBody = (ByteBuffer)bodyPackets.get(0);
	                    Long firstTC = (Long)packetTime.get(0);

	                    if (firstTC == 0 && itemBody.limit() == 0)
	                        writeBlank = false;
	                }
	
	                if (writeBlank)
	                	FLVUtils.writeChunk(out, null, 0, currentTCs[0], (byte)8);
	            }	
            	
	        }
	        
	        if (waitForKeyFrameMode)
	        {
	        	// Merges the parallel lists into packets in order. The lists are cleared
	        	// afterwards because this loop now owns every packet in the batch.
	        	List packets = FLVUtils.interleavePackets(bodyPackets, auxPackets, headerPackets, packetTime, packetFlags, packetSize, packetMetaData, currentTCs);
	        	
                bodyPackets.clear();
                auxPackets.clear();
                headerPackets.clear();
                packetTime.clear();
                packetSize.clear();
                packetFlags.clear();
                if(packetMetaData != null)
                	packetMetaData.clear();

	        	Iterator pktItr = packets.iterator();
	            while(pktItr.hasNext())
	            {
	            	AMFPacket packet = (AMFPacket)pktItr.next();
	            	// Timecodes are rebased against the first written frame, and anything earlier
	            	// is clamped to 0.
	            	long tc = packet.getAbsTimecode()-firstFrameTC;
	            	if(tc < 0)
	            		tc = 0; 
	            	
	            	int packetSz = packet.getSize();
	            	int packetType = packet.getType();
	            			
	            	int firstByte = packetSz>0 ? packet.getFirstByte():0;
	            	int secondByte = 0;
	            	
	       			if(packetType == 8)
	       			{
	       				// While audio waits, each audio packet is dropped. An AAC packet (codec
	       				// 10) with second byte 0 is the AAC sequence header, and it is kept for
	       				// later.
	       				if(audioWaitForVideoKeyFrame)
	       				{
	       		            if(packetSz > 1)
	       		            {
	       		           		int codeId = FLVUtils.getAudioCodec(firstByte);
	       		           		secondByte = packet.getSecondByte();
	       		           		if(codeId == 10 && secondByte == 0)
	       		           			audioCodecConfig = packet;
	       		            }
	       		            continue;
	       				}
	       				
	       				if(!hitFirstRealFrame)
	       				{
	       					firstFrameTC = tc;
	    	            	tc = 0;
	    	            	hitFirstRealFrame = true;
	       				}
		            	
	       			   if(audioCodecConfig != null)
	       			   {
	   					   writePacket(out, audioCodecConfig, tc+waitForKeyStartTC);
		       			   audioCodecConfig = null;
	       			   }	
	       			   
					   writePacket(out, packet, tc+waitForKeyStartTC);
					   waitForKeyDuration = Math.max(tc+waitForKeyStartTC, waitForKeyDuration);
	       			}
	       			else if(packetType == 9)
	       			{
	       	            // Two-byte video info/command frames carrying command 0 or 1 are skipped
	       	            // and can't become the first real frame.
	       	            if (packetSz >= 2 && (packetSz == 2) && ((firstByte & 0x50) == 0x50))	// video information frame
	       	            {
	       	            	secondByte = packet.getSecondByte();
		       	            if (secondByte == 0 || secondByte == 1)	// command end of sequence
		       	            	continue;
	       	            }
	       				
	       	            boolean keyFrame = FLVUtils.isVideoKeyFrame(packet);
	       			
	       				// Until the first key frame, non-key video is dropped. An AVC packet
	       				// (codec 7) with second byte 0 is the AVC sequence header and is held
	       				// back.
	       				if(waitForVideoKeyFrame && !hitVideoKeyFrame)
	       				{
	       					if(!keyFrame)
	       					{
		       		            if(packetSz > 1)
		       		            {
		       		           		int codeId = FLVUtils.getVideoCodec(firstByte);
		       		           		secondByte = packet.getSecondByte();
		       		           		if(codeId == 7 && secondByte == 0)
		       		           			videoCodecConfig = packet;
		       		            }
	       		            	continue;
	       					}
	       					
	       					// The first key frame ends dropping for both video and audio.
	       					hitVideoKeyFrame = true;
	       					// stop dropping audio
	       					audioWaitForVideoKeyFrame = false;
	       				}
	       				
	       				if(!hitFirstRealFrame)
	       				{
	       					firstFrameTC = tc;
	    	            	tc = 0;
	    	            	hitFirstRealFrame = true;
	       				}
		            	
	       			   if(videoCodecConfig != null)
	       			   {
	   					   writePacket(out, videoCodecConfig, tc+waitForKeyStartTC);
		       			   videoCodecConfig = null;
	       			   }	
	       			   
	       			   writePacket(out, packet, tc+waitForKeyStartTC);
					   waitForKeyDuration = Math.max(tc+waitForKeyStartTC, waitForKeyDuration);
	       			}	
	       			else if(packetType == 18 || packetType == 15)
	       			{
	   					if(!hitFirstRealFrame)
	   					{
	   						firstFrameTC = tc;
	    	            	tc = 0;
	    	            	hitFirstRealFrame = true;
	   					}
		            	
			            // Rewrites a cue point's embedded timecode to match its new position; if
			            // no rewritten packet comes back, the original is written.
			            AMFPacket pkt = FLVUtils.updateOnCuePointTimecode(packet, tc+waitForKeyStartTC);
			            if(pkt != null)
			            	packet = pkt;
			            
			            writePacket(out, packet, tc+waitForKeyStartTC);
					   waitForKeyDuration = Math.max(tc+waitForKeyStartTC, waitForKeyDuration);	
	       			}
	       			

	            }
	        }
	        else
	        {
		        // Gives FLVUtils.writePackets a way to rewrite cue-point timecodes while it writes
		        // the batch.
		        class MyTimecodeFixer implements IFLVWriterAdjustTimecode
		        {
					@Override
					public ByteBuffer adjustDataTimecode(ByteBuffer data, int trackType, long timecode)
					{
						return FLVUtils.updateOnCuePointTimecode(data, trackType, timecode);
					}
		        };
		        
			    FLVUtils.writePackets(out, bodyPackets, auxPackets, headerPackets, packetTime, packetFlags, packetSize, packetMetaData, currentTCs, new MyTimecodeFixer());
	        	
	        }
			
	        out.flush();
	        out.close();
	    }
	    catch (Exception e)
	    {
	    	// Write failures are only logged, and the stop handling below still runs.
	    	WMSLoggerFactory.getLogger(MediaWriterFLV.class).error(Base64.endsWith(4,"")+file.getPath()+JSON.startsWith("", 41)+e.toString());
	    	e.printStackTrace();
	    }
	    
	    if (stop)
	    {
	    	// Duration in milliseconds. Example: currentTCs {12000, 11980, 500} gives 12000, and
	    	// 12.0 seconds is written into the file.
	    	if(waitForKeyFrameMode)
	    		duration = waitForKeyDuration;
	    	else
	    		duration = Math.max(Math.max(currentTCs[0], currentTCs[1]), currentTCs[2]);

	        FLVUtils.writeDuration(file, ((double)duration) / 1000.0);
	        
	        if(parent != null && notifyWriteComplete)
	        {
	        	parent.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(parent, file);
	        	notifyWriteComplete = false;
	        }
	    }
		
	}
	
	/**
	 * Writes the packet's whole buffer, up to its limit, as one tag of the packet's own type at
	 * the given timecode.
	 */
	private final void writePacket(OutputStream out, AMFPacket packet, long timecode)
	{
		ByteBuffer buff = packet.getDataBuffer();
		FLVUtils.writeChunk(out, buff, buff.limit(), timecode, (byte)packet.getType());
		
	}

	public Map getExtraMetadata() {
		return extraMetadata;
	}

	/**
	 * Replaces the map that putMetaData adds to and that is merged into the header on the next
	 * restart.
	 */
	public void setExtraMetadata(Map injectMetadata) {
		this.extraMetadata = injectMetadata;
	}
	
	public boolean isVersionFile()
	{
		return versionFile;
	}

	public void setVersionFile(boolean versionFile)
	{
		this.versionFile = versionFile;
	}

	public void putMetaData(String name, AMFData data)
	{
		extraMetadata.put(name, data);
	}
	
    public boolean isWaitForVideoKeyFrame() {
		return waitForVideoKeyFrame;
	}

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame) {
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}

	/**
	 * Set only when a stop batch is handled; it stays 0 until then.
	 */
	public long getDuration()
    {
    	return duration;
    }

}
