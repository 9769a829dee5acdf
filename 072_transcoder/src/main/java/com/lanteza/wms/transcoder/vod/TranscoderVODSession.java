/*
 * Groups the transcoding destinations built for one VOD media list and passes packets on to them.
 * getTranscoderSession reads the renditions of the list's first segment and adds one destination
 * for each rendition whose properties carry transcoder data. During a chunk fill, fillChunkStart
 * wraps a destination and a chunk in a context, fillChunkTranscode hands the chunk's AMF packets
 * to that destination, and fillChunkStop marks the context done. The destination map and the
 * source codec, bitrate, application-context and media-set fields are read and written under one
 * lock object, which getLock also hands to callers.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderVODSession
{
	/**
	 * Keyed by destination id, which getTranscoderSession sets to the rendition's total bitrate as
	 * a decimal string, so two renditions with the same bitrate map to one key and the later one
	 * replaces the earlier.
	 */
	private Map<String, TranscoderVODDestination> destinations = new HashMap<String, TranscoderVODDestination>();
	/**
	 * Guards destinations and the source and index fields below; callers can share it through
	 * getLock.
	 */
	private Object lock = new Object();
	private String contextStr = null;
	private IHTTPStreamerApplicationContext appContext = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private int audioBitrate = 0;
	private int videoBitrate = 0;
	private String mediasetName = null;

	/**
	 * Returns null when the list has no first segment, the first segment has no renditions, or no
	 * rendition has transcoder data; when an exception is caught it is logged and whatever session
	 * was built so far is returned.
	 */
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
			// Renditions without properties or without the transcoder-data property are skipped
			// and get no destination.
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

				// For example, a rendition with total bitrate 800000 gets the destination key
				// "800000".
				String destKey = ""+bitrate;
				
				// The session is created on the first rendition that qualifies, so no qualifying
				// rendition means a null result.
				if (transcoderSession == null)
					transcoderSession = new TranscoderVODSession();
				
				// The context string is set again for each qualifying rendition; addDestination
				// takes the same lock again, which Java allows because monitors are reentrant for
				// the owning thread.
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
	
	/**
	 * Always creates a new destination linked back to this session; an existing destination with
	 * the same id is replaced in the map, not reused.
	 */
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
	
	/**
	 * Passes the whole packet list to the destination whose key equals mediaId; if there is no
	 * such key, the packets are dropped without notice. audioData must not be null, because its
	 * size is read first.
	 */
	public void transcode(String mediaId, List<AMFPacket> audioData)
	{
		System.out.println(FileChunk.indexOf(838 / 247, "")+mediaId+Base64.concat("", 17 - -11)+audioData.size());
		
		TranscoderVODDestination destination = null;

		// Only the map lookup holds the lock; the destination's transcode runs after the lock is
		// released, so other session calls are not blocked while it runs.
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

	/**
	 * Remembers the application context and media set the session's stream was indexed with.
	 */
	public void index(IHTTPStreamerApplicationContext appContext, String mediasetName)
	{
		synchronized(lock) {
			this.appContext = appContext;
			this.mediasetName = mediasetName;
		}
	}

	public IHTTPStreamerApplicationContext getAppContext() {
		synchronized(lock) {
			return appContext;
		}
	}

	public String getMediasetName() {
		synchronized(lock) {
			return mediasetName;
		}
	}

	/**
	 * Starts the transcoding of an HTTP chunk for a destination.
	 */
	public TranscoderVODChunkContext fillChunkStart(TranscoderVODDestination destination, MediaReaderH264Chunk chunk)
	{
		return new TranscoderVODChunkContext(destination, chunk);
	}

	/**
	 * Transcodes the packets read for a chunk; the destination replaces the packets' data in place.
	 */
	public void fillChunkTranscode(TranscoderVODChunkContext context, List<MediaReaderH264Packet> mediaPackets)
	{
		// A null context, a context without a destination, or a null packet list makes this call
		// do nothing.
		if (context == null || context.getDestination() == null || mediaPackets == null)
			return;

		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		for (MediaReaderH264Packet mediaPacket : mediaPackets)
		{
			AMFPacket packet = mediaPacket.getPacket();
			// Reader packets that hold no AMF packet are left out, so the count added to the
			// context is the number actually transcoded: five reader packets with one empty gives
			// 4.
			if (packet != null)
				packets.add(packet);
		}

		// An empty batch neither reaches the destination nor changes the count.
		if (packets.size() > 0)
		{
			context.getDestination().transcode(packets);
			context.addPacketCount(packets.size());
		}
	}

	/**
	 * Ends the transcoding of an HTTP chunk.
	 */
	public void fillChunkStop(TranscoderVODChunkContext context)
	{
		if (context != null)
			context.setDone(true);
	}

	/**
	 * Shuts down the transcoders of all destinations when the HTTP session ends.
	 */
	public void shutdown(IMediaStream stream)
	{
		List<TranscoderVODDestination> list = null;
		synchronized(lock) {
			// The loop walks a snapshot taken under the lock, so later changes to the map cannot
			// disturb it, and each shutdown runs without the lock held.
			list = new ArrayList<TranscoderVODDestination>(destinations.values());
		}
		for (TranscoderVODDestination destination : list)
			destination.shutdown();
	}


	public Object getLock()
	{
		return lock;
	}

	public List<TranscoderVODDestination> getVODDestinations()
	{
		synchronized(lock) {
			// Returns a copy, so callers can iterate it while other threads add destinations.
			return new ArrayList<TranscoderVODDestination>(destinations.values());
		}
	}

	/**
	 * The audio of the source file, as its index found it.
	 */
	public void setSourceAudioInfo(MediaCodecInfoAudio codecInfoAudio, int audioBitrate)
	{
		synchronized(lock) {
			this.codecInfoAudio = codecInfoAudio;
			this.audioBitrate = audioBitrate;
		}
	}

	/**
	 * The video of the source file, as its index found it.
	 */
	public void setSourceVideoInfo(MediaCodecInfoVideo codecInfoVideo, int videoBitrate)
	{
		synchronized(lock) {
			this.codecInfoVideo = codecInfoVideo;
			this.videoBitrate = videoBitrate;
		}
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		synchronized(lock) {
			return codecInfoAudio;
		}
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		synchronized(lock) {
			return codecInfoVideo;
		}
	}

	public int getAudioBitrate()
	{
		synchronized(lock) {
			return audioBitrate;
		}
	}

	public int getVideoBitrate()
	{
		synchronized(lock) {
			return videoBitrate;
		}
	}

	/**
	 * @return the codec configuration (avcC) the destination's video is encoded with, null when unknown
	 */
	public byte[] getVideoTranscoderAVCCBytes(TranscoderVODDestination destination)
	{
		// A null destination gives null instead of an exception.
		if (destination == null)
			return null;
		return destination.getVideoTranscoderAVCCBytes();
	}

}
