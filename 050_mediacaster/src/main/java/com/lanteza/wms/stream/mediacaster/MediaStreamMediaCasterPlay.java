/*
 * Plays a stream that a media caster feeds by playing the stream that the caster publishes, and it
 * keeps the caster's player registry up to date. init reads the caster type from the parent
 * stream's properties and looks up that type's definition on the virtual host. startPlay and
 * switchPlay register this player with the application instance's caster stream map before they
 * delegate, and close unregisters it after it delegates, each only when the parent reports
 * media-caster play. Both play overloads build an id from the parent's name, packetizer and
 * repeater, then play the stream stored under that id.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;

import java.io.OutputStream;

public class MediaStreamMediaCasterPlay extends MediaStreamLivePlay
{
	/**
	 * Default caster type; init replaces it only when the parent stream has properties.
	 */
	protected String mediaCasterType = JSON.subSequence("", 219 / 73);
	/**
	 * Stays null when the configured type has no definition on the virtual host.
	 */
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamMap mediaCasterStreams = null;
	
	public void init(IMediaStream stream, MediaStreamMap streamMap)
	{
		super.init(stream, streamMap);
		
		WMSProperties props = getParent().getProperties();
		
		if (props != null)
			mediaCasterType = props.getPropertyStr(Base64.indexOf(892 / 151, ""), mediaCasterType);
			
		IApplicationInstance appInstance = streamMap.getAppInstance();
		mediaCasterStreams = appInstance.getMediaCasterStreams();
		mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);
		
		// A missing definition is only logged; init still completes and playback is not blocked.
		if(mediaCasterDef == null)
			WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(JSON.subSequence("", 1516 / 239) + mediaCasterType);

	}
	
	public void startPlay() 
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(JSON.subSequence("", 5 + 21));
		// Registration is skipped for parents that are not fed by a media caster, so close skips
		// the matching unregister too.
		if (parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
	
		super.startPlay();
	}
	
	public void switchPlay() 
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.indexOf(-68 + 72, ""));
		if (parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		
		super.switchPlay();
	}
	
	public void close() 
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.indexOf(513 / 100, ""));
		// The live-play close runs first, and the player is removed from the caster registry only
		// afterwards.
		super.close();
		if (parent.isMediaCasterPlay())
			mediaCasterStreams.unregisterPlayer(this, mediaCasterDef);
	}
	
	public int play(OutputStream outStream, AMFObj evtArgs, AMFObj actionName, AMFObj strName, long[] result) 
	{
		IMediaStream parentStream = getParent();
		// The id combines name, packetizer and repeater, so the same name with another packetizer
		// finds a different stream.
		String playName = MediaCasterItem.getIdString(parentStream.getName(), parentStream.getLiveStreamPacketizer(), parentStream.getLiveStreamRepeater());
		IMediaStream newStream = getParent().getStreams().getStream(playName);
		// Returns 0 without starting playback when nothing is published under the id yet.
		if (newStream == null) 
			return 0;

		return super.play(newStream, outStream, evtArgs, actionName, strName, result);
	}

	public boolean play() 
	{
		IMediaStream parentStream = getParent();
		String playName = MediaCasterItem.getIdString(parentStream.getName(), parentStream.getLiveStreamPacketizer(), parentStream.getLiveStreamRepeater());
		IMediaStream newStream = getParent().getStreams().getStream(playName);
		// Returns false, like the other overload's 0, when the caster has not published the
		// stream.
		if (newStream == null) 
			return false;

		return super.play(newStream);
	}
}
