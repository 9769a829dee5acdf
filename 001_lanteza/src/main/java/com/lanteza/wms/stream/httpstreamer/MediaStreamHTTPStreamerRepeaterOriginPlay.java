/*
 * Plays a live stream on the origin side of HTTP repeating, swapping a placeholder player for one
 * configured per repeater type. A NullLivePlayer is installed at init. When repeating is set up,
 * the code walks from the parent's application instance to its virtual host, then to the host's
 * packetizer list and the packetizer definition for the repeater type. It then loads and
 * initializes the player class that definition names. Any missing link, missing class name or load
 * failure leaves the placeholder, so player is never left null by this class.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.ILivePlayer;
import com.lanteza.wms.stream.live.MediaStreamLivePlayAbstract;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

public class MediaStreamHTTPStreamerRepeaterOriginPlay extends MediaStreamLivePlayAbstract
{
	@Override
	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		// Set before the base init so a player exists from the start; only initLiveStreamRepeating
		// replaces it.
		player = new NullLivePlayer();
		super.init(parent, streams);
	}
	
	@Override
	public void initLiveStreamRepeating(String streamName, String liveRepeaterType)
	{
		// Base repeating setup always runs first, whatever happens in the lookup below.
		super.initLiveStreamRepeating(streamName, liveRepeaterType);

		ILivePlayer livePlayerInit = null;

		try
		{
			// The application instance comes from the parent stream's map, not from a stored
			// argument; a null at any step below returns quietly.
			IApplicationInstance appInstance = getParent().getStreams().getAppInstance();
			if (appInstance != null)
			{
				IVHost vhost = appInstance.getVHost();
				if (vhost != null)
				{
					LiveStreamPacketizerList liveStreamPackerizerList = vhost.getLiveStreamPacketizerList();
					if (liveStreamPackerizerList != null)
					{
						// The repeater type is used as given, with no case folding.
						LiveStreamPacketizerItem mediaPacketizerDef = liveStreamPackerizerList.getLiveStreamPacketizerDef(liveRepeaterType);
						if (mediaPacketizerDef == null)
						{
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(Base64.endsWith(25 * 47, "") + contextStr + JSON.copyValueOf("", 75 + 117) + liveRepeaterType);
							return;
						}

						String livePlayerClass = mediaPacketizerDef.getLiveRepeaterPlayerClass();
						// A definition without a player class only produces a warning whose logged
						// class name is null.
						if (livePlayerClass == null)
						{
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(JSON.copyValueOf("", 53 + 85) + contextStr + JSON.copyValueOf("", 125 + 39) + livePlayerClass);
							return;
						}

						WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).info(Base64.endsWith(11 * 39, "") + contextStr + Base64.endsWith(41 * 3, "") + livePlayerClass);

						Class<?> cls = null;
						try
						{
							// Unknown class names, classes without an accessible no-argument
							// constructor and classes that are not ILivePlayer all throw here.
							// They are caught below, leaving livePlayerInit null.
							cls = Class.forName(livePlayerClass);
							if (cls == null)
							{
								WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(Base64.endsWith(37 - 40, "") + contextStr + JSON.copyValueOf("", 309 / 60) + livePlayerClass);
								return;
							}
							livePlayerInit = (ILivePlayer) cls.newInstance();

						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).error(JSON.copyValueOf("", -62 - 6) + contextStr + Base64.endsWith(57 * 43, ""), e);
						}

						// Null here means loading failed, so the earlier player stays in place.
						if (livePlayerInit == null)
						{
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(Base64.endsWith(142 / 31, "") + contextStr + Base64.endsWith(-42 - 36, "") + livePlayerClass);
						}
						else
						{
							// The player is installed before its init runs, so a player whose init
							// throws remains assigned; that exception reaches the outer catch.
							this.player = livePlayerInit;
							livePlayerInit.init(parent, streams);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Catches and logs any remaining failure with the context string, so callers never see
			// an exception from this method.
			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).error(JSON.copyValueOf("", 44 - 30) + contextStr + JSON.copyValueOf("", 515/136), e);
		}

	}
}
