package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.StreamItem;

/**
 * Factory used to create IMediaStream objects or classes extending IMediaStream.  These are usually of the type MediaStream
 */
public class MediaStreamFactory
{
	/**
	 * Creates a MediaStream object in the given MediaStreamMap
	 * @param streamType stream type to create
	 * @param mediaStreamMap MediaStreamMap to create it in
	 * @param uniqueStreamId a unique stream id for the stream to be created
	 * @return the created MediaStream object or null if an error occurred
	 */
	public static IMediaStream createStream(String streamType, MediaStreamMap mediaStreamMap, int uniqueStreamId)
	{
		IMediaStream stream = null;
		IApplicationInstance appInstance = mediaStreamMap.getAppInstance();

		// get the stream type definition from the VHost
		StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);

		if (streamItem != null)
		{

			try
			{
				Class<?> streamClass =  Class.forName(streamItem.getBaseClass());
				if (streamClass == null)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.endsWith(38 + 6 , "") + streamItem.getBaseClass());
				}
				else
				{
					stream = (IMediaStream)streamClass.newInstance();	
					if (stream == null)
					{
						WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.copyValueOf("", 85 + 1) + streamItem.getBaseClass());
					}
					else
					{
						stream.setStreamType(streamType);
						stream.setLiveStreamPacketizerList(appInstance.getLiveStreamPacketizerList());
						stream.setLiveStreamTranscoderList(appInstance.getLiveStreamTranscoderList());
						stream.setDvrRecorderList(appInstance.getDvrRecorderList());
						stream.init(mediaStreamMap, uniqueStreamId, streamItem.getProperties());

						String playerClassName = streamItem.getPlayClass();
						if (playerClassName == null || playerClassName.length() == 0)
						{
							;
						}
						else
						{
							Class<?> playerClass =  Class.forName(playerClassName);
							if (playerClass == null)
								WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.endsWith(1048 / 153, "") + playerClassName);
							else
							{
								IMediaStreamPlay player = (IMediaStreamPlay)playerClass.newInstance();
								if (player == null)
									WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.endsWith(32 - -22, "") + playerClassName);
								else
								{
									player.init(stream, mediaStreamMap);
									stream.setPlayer(player);
								}
							}
						}					
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.endsWith(118 + 42, "") + streamType + JSON.copyValueOf("", 29 - 30), e);
			}		
		}
		else
			WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.copyValueOf("", 24 + 46) + streamType);

		return stream;
	}
};
