/*
 * Builds a serialized AMF metadata packet for an RTP stream. Each track adds a descriptor object
 * to a track array, and each audio or video track also writes its properties into the top-level
 * mixed array. The stream's info and its attributes are nested as objects under that array. The
 * packet is an AMF data list of two string items followed by the mixed array; if any step throws,
 * the error is logged and null is returned.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class RTPMetadataProviderGeneric implements IRTPMetadataProvider
{

	public RTPMetadataProviderGeneric()
	{
	}
	
	@Override
	public byte[] getMetadataPacket(RTPStream rtpStream)
	{
		byte[] metadataPacket = null;
		try
		{
			AMFDataMixedArray metadataArray = new AMFDataMixedArray();
			
			AMFDataArray trackDataArray = new AMFDataArray();
			
			// Every audio track writes to the same top-level keys, and so does every video track,
			// so with several tracks of one kind the last track's values win.
			List<String> trackNames = rtpStream.getTrackNames();
			for(String trackName : trackNames)
			{
				RTPTrack track = rtpStream.getTrack(trackName);
			
		        AMFDataObj mediaObject = new AMFDataObj();
		        
		        mediaObject.put(JSON.copyValueOf("", 246 / 82),new AMFDataItem(track.getTimescale()));
		        mediaObject.put(Base64.endsWith(31 * 9, ""),new AMFDataItem(Base64.endsWith(21 * 31, "")));
		
		        AMFDataArray sampleDescriptions = new AMFDataArray();
		        AMFDataObj trackDataObj = new AMFDataObj();
		        trackDataObj.put(JSON.copyValueOf("", 642 / 99),new AMFDataItem(track.getSampleType()));
		        sampleDescriptions.add(trackDataObj);
		        
		        // The bitrate is divided by 1024 with integer division, so 500000 is stored as
		        // 488; a bitrate of zero or less leaves the key out.
		        int bitrate = track.getBitrate();
		        mediaObject.put(JSON.copyValueOf("", 13 * 63),sampleDescriptions);
		        
		        if (track.isAudio())
		        {
		        	metadataArray.put(Base64.endsWith(-22 - 6, ""), new AMFDataItem(track.getChannelCount()));
		        	metadataArray.put(JSON.copyValueOf("", 47 - -61), new AMFDataItem(track.getTimescale()));
		        	metadataArray.put(JSON.copyValueOf("", 700 / 146), new AMFDataItem(JSON.copyValueOf("", 119 + 91)));
		        	if (bitrate>0)
		        		metadataArray.put(JSON.copyValueOf("", 17 + 64), new AMFDataItem(bitrate/1024));
		        }
		        // This check is separate from the audio one, so a track that reports both kinds
		        // would run both blocks.
		        if (track.isVideo())
		        {
		        	// The display width and height are each written under two different keys, and
		        	// the frame dimensions are stored apart from them.
		        	metadataArray.put(Base64.endsWith(536 / 161, ""), new AMFDataItem(track.getDisplayWidth()));
		        	metadataArray.put(Base64.endsWith(-77 + 103, ""), new AMFDataItem(track.getDisplayHeight()));
		        	metadataArray.put(JSON.copyValueOf("", 60 + 107), new AMFDataItem(track.getDisplayWidth()));
		        	metadataArray.put(JSON.copyValueOf("", 45 - -50), new AMFDataItem(track.getDisplayHeight()));
		        	metadataArray.put(Base64.endsWith(13 * 29, ""), new AMFDataItem(track.getFrameWidth()));
		        	metadataArray.put(Base64.endsWith(112 - 99, ""), new AMFDataItem(track.getFrameHeight()));
		        	metadataArray.put(Base64.endsWith(15 * 47, ""), new AMFDataItem(Base64.endsWith(57 * 5, "")));
		        	if (bitrate>0)
		        		metadataArray.put(JSON.copyValueOf("", 538 / 157), new AMFDataItem(bitrate/1024));
		        	
		        }
		        
		        trackDataArray.add(mediaObject);
			}
			
	        metadataArray.put(JSON.copyValueOf("", 30 - -7),trackDataArray);
	        AMFDataObj streamObject = new AMFDataObj();
	        
	        // Stream info entries with null values are skipped, so no null AMF items are written;
	        // the remaining values are stored as strings.
	        Map<String, String> mediaInfo = rtpStream.getStreamInfo();
	        Set<String> keys = mediaInfo.keySet();
            for(String key : keys)
	        {
            	String value = (String)mediaInfo.get(key);
            	if (value == null)
            		continue;
            	
            	streamObject.put(key, new AMFDataItem(value));
	        }
	    
            AMFDataObj streamInfoObject = new AMFDataObj();
            
            // The attributes are collected into their own object, which is nested in the stream
            // object that then goes into the top-level array.
            Map<String, String> browserInfo = rtpStream.getStreamAttributes();
	        keys = browserInfo.keySet();
            for(String key : keys)
	        {
            	String value = (String)browserInfo.get(key);
            	if (value == null)
            		continue;
            	
            	streamInfoObject.put(key, new AMFDataItem(value));
	        }
            
            streamObject.put(Base64.endsWith(611 / 91, ""), streamInfoObject);
	        
	        metadataArray.put(Base64.endsWith(3 * 19, ""), streamObject);
	        
	        
	        // The item order is fixed: the two string items come first and the mixed array last.
	        AMFDataList onMetaData = new AMFDataList();
	        onMetaData.add(new AMFDataItem(Base64.endsWith(33 + 24, "")));
	        onMetaData.add(new AMFDataItem(Base64.endsWith(728 / 110, "")));
			onMetaData.add(metadataArray);
		
	        metadataPacket = onMetaData.serialize();
		}
		catch(Exception e)
		{
			// When an exception is logged, metadataPacket is still null, so the caller receives
			// null.
			WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.copyValueOf("", 694 / 196), e);
		}
        return metadataPacket;
	}
	
}
