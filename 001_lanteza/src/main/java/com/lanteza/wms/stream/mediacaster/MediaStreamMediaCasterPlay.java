/*
 * Live playback that serves a request from the MediaCaster stream matching the parent stream's
 * name. init picks the caster type from the parent's properties, gets the application instance's
 * MediaCaster stream map and looks up that type's definition on the virtual host. startPlay
 * registers this player with the map before live play begins, and close ends live play before
 * unregistering it. Both play overloads turn the parent's name into the definition's id string,
 * fetch that stream from the parent's stream set and pass it to the live-play base.
 */
package com.lanteza.wms.stream.mediacaster;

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
	 * Used unless the parent has properties with a mediaCasterType entry.
	 */
	protected 	String					mediaCasterType = "shoutcast";
	protected 	MediaCasterItem			mediaCasterDef = null;
	protected 	MediaCasterStreamMap	mediaCasterStreams = null;
	
	public MediaStreamMediaCasterPlay()
	{
		super();
	}
	
	public void init(IMediaStream stream, MediaStreamMap streamMap)
	{
		super.init(stream, streamMap);
		WMSProperties appProps = getParent().getProperties();
		if(appProps != null)
			this.mediaCasterType = appProps.getPropertyStr("mediaCasterType", this.mediaCasterType);
			
		IApplicationInstance appInstance = streamMap.getAppInstance();
		mediaCasterStreams = appInstance.getMediaCasterStreams();
		// A missing definition is only logged; both play overloads call getIdString on this field
		// without a check.
		mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);
		if (mediaCasterDef == null)
			WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error("Can't find MediaCaster definition: " + mediaCasterType);	
	}

	public void startPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info("MediaStreamMediaCasterPlay: startPlay");	
		mediaCasterStreams.registerPlayer(this, mediaCasterDef);
	
		super.startPlay();
	}

	public void close()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info("MediaStreamMediaCasterPlay: close");	
		super.close();
		mediaCasterStreams.unregisterPlayer(this, mediaCasterDef);
	}
	
	public int play(OutputStream responseStream, AMFObj clientObj, AMFObj reqObj, AMFObj msgObj, long[] token)
	{
		/*
		 *  Maps the stream name in the play request to the specific MediaCaster stream.
		 */
		String mediaCasterStreamName =  this.mediaCasterDef.getIdString(getParent().getName());
		
		IMediaStream bcStream = getParent().getStreams().getStream(mediaCasterStreamName);
		 
		// No stream exists under the mapped name yet, so report 0 without calling the base play.
		if(bcStream == null)
			return 0;
		
		return super.play(bcStream, responseStream, clientObj, reqObj, msgObj, token);
	}
	
	public boolean play()
	{
		/*
		 *  Maps the stream name in the play request to the specific MediaCaster stream.
		 */
		String mediaCasterStreamName =  this.mediaCasterDef.getIdString(getParent().getName());
		IMediaStream bcStream = getParent().getStreams().getStream(mediaCasterStreamName);
		// Same mapping as the other overload; false when that stream is absent.
		if(bcStream == null)
			return false;
			
		return super.play(bcStream);	
	}

}
