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
import com.lanteza.wms.stream.MediaStreamPlay;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;

import java.io.OutputStream;

/**
 * MediaStreamMediaCasterPlay registers its player with the media caster
 * and maps the play request to the underlying stream name.
 */
public class MediaStreamMediaCasterPlay extends MediaStreamLivePlay {

    protected String mediaCasterType = Base64.endsWith(33*43, "");
    protected MediaCasterItem mediaCasterDef = null;
    protected MediaCasterStreamMap mediaCasterStreams = null;

	public void init(IMediaStream stream, MediaStreamMap streamMap)
	{
		super.init(stream, streamMap);
		
		WMSProperties props = getParent().getProperties();
		if (props != null)
			mediaCasterType = props.getPropertyStr(Base64.endsWith(37*61, ""), mediaCasterType);

		IApplicationInstance appInstance = streamMap.getAppInstance();

		mediaCasterStreams = appInstance.getMediaCasterStreams();

		mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);
		if(mediaCasterDef==null)
			WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(JSON.startsWith("", -41-48)+mediaCasterType);
	}

	/**
	 * Overridden startPlay handler that registers this player with the
	 * media caster stream map before play starts.
	 */
	public void startPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(JSON.startsWith("", 197/55));

		if ( ((MediaStreamPlay) this).parent.isMediaCasterPlay() )
		{
			// register this player with the media caster
			this.mediaCasterStreams.registerPlayer(this, this.mediaCasterDef);
		}

		super.startPlay();
	}

	/**
	 * Overridden switchPlay handler that registers this player with the
	 * media caster stream map before switching.
	 */
	public void switchPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.endsWith(65+57, ""));

		if ( ((MediaStreamPlay) this).parent.isMediaCasterPlay() )
		{
			// register this player with the media caster
			this.mediaCasterStreams.registerPlayer(this, this.mediaCasterDef);
		}

		super.switchPlay();
	}

	public void close()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(JSON.startsWith("", 27+110));

		super.close();

		if ( ((MediaStreamPlay) this).parent.isMediaCasterPlay() )
		{
			// unregister this player from the media caster
			this.mediaCasterStreams.unregisterPlayer(this, this.mediaCasterDef);
		}
	}


	/**
	 * Overridden play handler for mapping stream name to the media caster name
	 */
	public int play(OutputStream out, AMFObj amfArray, AMFObj amfData, AMFObj amfData2, long[] chunkSizeA)
	{
		IMediaStream stream = this.getParent();
	    String streamName = MediaCasterItem.getIdString(stream.getName(), stream.getLiveStreamPacketizer(), stream.getLiveStreamRepeater());
	    IMediaStream caststream = this.getParent().getStreams().getStream(streamName);
	    if (caststream==null)
	    	return 0;
	    
		return super.play(caststream, out, amfArray, amfData, amfData2, chunkSizeA);
	}

	/**
	 * Overridden play handler for mapping stream name to the media caster name and sending play
	 * only to the media caster stream.  
	 */
	public boolean play()
	{
		IMediaStream stream = this.getParent();
	    String streamName = MediaCasterItem.getIdString(stream.getName(), stream.getLiveStreamPacketizer(), stream.getLiveStreamRepeater());
	    IMediaStream caststream = this.getParent().getStreams().getStream(streamName);
	    if (caststream==null)
	    	return false;
	    
		return super.play(caststream);
	}

}
