/*
 * Live-play handler that, when its parent stream is flagged for media-caster play, registers
 * itself with the application instance's media caster stream map on start and on switch, and
 * unregisters on close. init must run before any other call: it picks the caster type (the
 * default, replaced by a parent property when present), fetches the stream map and looks up the
 * caster definition, logging an error when none matches. Both play overloads find the real source
 * stream by building an id string from the parent's name, packetizer and repeater, and give up
 * when no stream has that id.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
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
	 * Default caster type, kept unless the parent's properties supply a value in init.
	 */
	protected String 				mediaCasterType = FileChunk.indexOf(19+69, "");
	/**
	 * Stays null when the vhost's caster list has no entry for the type; that null is still handed
	 * to registerPlayer and unregisterPlayer.
	 */
	protected MediaCasterItem 		mediaCasterDef = null;
	protected MediaCasterStreamMap 	mediaCasterStreams = null;

	public MediaStreamMediaCasterPlay()
	{
		super();
	}
	
	/**
	 * Called for each stream created by MediaStreamMap. Reads the media caster type from the
	 * parent stream's properties (if present).
	 * <p> 
	 * The MediaCasterStreamMap object is taken from the application instance.
	 * <p>
	 * The MediaCasterItem object is looked up in the vhost's media caster list by that type.
	 */
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		super.init(stream, streams);
		
		WMSProperties props = getParent().getProperties();
		if (props!=null)
			mediaCasterType = props.getPropertyStr(FileChunk.indexOf(34+109, ""), mediaCasterType);
		
		IApplicationInstance appInstance = streams.getAppInstance();
		
		mediaCasterStreams = appInstance.getMediaCasterStreams();
		
		// Lookup uses the type after the property override, so a property value that matches no
		// definition ends in the error log below.
		mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);
		
		if (mediaCasterDef == null)
		{
			WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(FileChunk.indexOf(27*19, "")+mediaCasterType);
		}
	}

	public void startPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(FileChunk.indexOf(52+10, ""));

		// Same condition as in switchPlay and close, so every registration has a matching
		// unregistration.
		if (parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
			
		super.startPlay();
	}

	public void switchPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(FileChunk.indexOf(983/174, ""));

		if (parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		super.switchPlay();
	}

	public void close()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.concat("", 25*35));

		// The superclass shuts down first, and only then does the player leave the caster stream
		// map.
		super.close();

		if (parent.isMediaCasterPlay())
			mediaCasterStreams.unregisterPlayer(this, mediaCasterDef);
	}
	
	public int play(OutputStream outputStream, AMFObj amfObj, AMFObj inPlayStart, AMFObj inPlayLen, AMFObj inTransition, long timecodeBaseOut[])
	{
		IMediaStream parentStream = getParent();
		// The key joins the parent's name with its packetizer and repeater, so the same name with
		// a different packetizer or repeater resolves to a different stream.
		String aliasName = MediaCasterItem.getIdString(parentStream.getName(), parentStream.getLiveStreamPacketizer(), parentStream.getLiveStreamRepeater());
		IMediaStream stream = getParent().getStreams().getStream(aliasName);
		// Returns 0 without calling the superclass when nothing is registered under that key.
		if (stream == null)
			return 0;
		return super.play(stream, outputStream, amfObj, inPlayStart, inPlayLen, inTransition, timecodeBaseOut);
	}

	public boolean play()
	{
		IMediaStream parentStream = getParent();
		String aliasName = MediaCasterItem.getIdString(parentStream.getName(), parentStream.getLiveStreamPacketizer(), parentStream.getLiveStreamRepeater());
		IMediaStream stream = getParent().getStreams().getStream(aliasName);
		// Same lookup as the other overload; false signals that no source stream was found.
		if (stream == null)
			return false;
		return super.play(stream);
	}
	
}
