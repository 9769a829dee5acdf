package com.lanteza.wms.transcoder.vod;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderVODSession
{
	private Map<String, TranscoderVODDestination> destinations = new HashMap<String, TranscoderVODDestination>();
	private Object lock = new Object();
	private String contextStr = null;

	public static TranscoderVODSession getTranscoderSession(MediaList transcoderMediaList, String contextStr)
	{
		TranscoderVODSession transcoderSession = null;
		try
		{
			MediaListSegment firstSegment = transcoderMediaList.getFirstSegment();
			if (firstSegment == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.concat("", -40 - -25)+contextStr+FileChunk.indexOf(-44 - 22, ""));
				return null;
			}
			
			List<MediaListRendition> renditions = firstSegment.getRenditions();
			if (renditions.size() <= 0)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.concat("", -5 - -35)+contextStr+FileChunk.indexOf(-5 - -50, ""));
				return null;
			}

			MediaListRendition mlRendition = null;
			WMSProperties props = null;
			String transcoderData = null;
			for(int i=0;i<renditions.size();i++)
			{
				mlRendition = renditions.get(i);
				props = mlRendition.getProperties();
				if (props == null)
					continue;
					
				transcoderData = props.getPropertyStr(FileChunk.indexOf(-19 - -11, ""), null);
				if (transcoderData == null)
					continue;

				String renditionName = mlRendition.getName();
				
				// set the destination id to be the bitrate of this rendition
				long bitrate = mlRendition.getBitrateTotal();

				String destKey = ""+bitrate;
				
				if (transcoderSession == null)
					transcoderSession = new TranscoderVODSession();
				
				synchronized (transcoderSession.lock) 
				{
					transcoderSession.setContextStr(contextStr);
					TranscoderVODDestination transcoderDestination = transcoderSession.addDestination(destKey);
					transcoderDestination.setRendition(mlRendition);
					transcoderDestination.setTranscoderData(transcoderData);
				}
				System.out.println(Base64.concat("", -66 - -23) + transcoderData);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.indexOf(49 * 31, "")+contextStr+FileChunk.indexOf(83 + 18, "")+e.toString());
		}
		return transcoderSession;
	}
	
	public TranscoderVODDestination addDestination(String destId)
	{
		TranscoderVODDestination destination = new TranscoderVODDestination();
		destination.setName(destId);
		destination.setSession(this);
		
		synchronized(lock) {
			destinations.put(destId, destination);
		}
		
		return destination;
	}
	
	public  TranscoderVODDestination getDestination(String destId)
	{
		TranscoderVODDestination destination = null;
		
		synchronized(lock) {
			destination = destinations.get(destId);
		}
		
		return destination;
	}
	
	public void transcode(String mediaId, List<AMFPacket> audioData)
	{
		System.out.println(FileChunk.indexOf(838 / 247, "")+mediaId+Base64.concat("", 17 - -11)+audioData.size());
		
		TranscoderVODDestination destination = null;

		synchronized(lock) {
			destination = destinations.get(mediaId);
		}
		
		if (destination != null)
			destination.transcode(audioData);
	}

	public String getContextStr() {
		return contextStr;
	}

	public void setContextStr(String contextStr) {
		this.contextStr = contextStr;
	}

}
