/*
 * Buffers a live stream for HTTP repeating and swaps its placeholder receiver for one configured
 * per repeater type. A NullLiveReceiver is installed at init. When repeating is set up, the code
 * walks from the application instance to its virtual host, then to the host's packetizer list and
 * the packetizer definition for the repeater type. It then loads the receiver class that
 * definition names. Any missing link, missing class name or load failure leaves the placeholder in
 * place, so the stream always has some receiver.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.ILiveReceiver;
import com.lanteza.wms.stream.live.MediaStreamLiveAbstract;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

public class MediaStreamHTTPStreamerRepeaterBuffer extends MediaStreamLiveAbstract
{
	@Override
	public void init(MediaStreamMap parent, int mediaType, WMSProperties streamProps)
	{
		// Installed before the base init runs, so a receiver exists from the start; it is replaced
		// only if initLiveStreamRepeating loads a configured class.
		liveReceiver = new NullLiveReceiver();
		super.init(parent, mediaType, streamProps);
	}
	
	@Override
	public void initLiveStreamRepeating(String streamName, String liveRepeaterType)
	{
		// Base repeating setup runs first and unconditionally, even when the receiver lookup below
		// fails.
		super.initLiveStreamRepeating(streamName, liveRepeaterType);
		
		ILiveReceiver liveReceiverInit = null;
		
		try
		{
			// A null application instance, virtual host or packetizer list ends the method
			// quietly, keeping the placeholder receiver.
			IApplicationInstance appInstance = getStreams().getAppInstance();
			if (appInstance != null)
			{
				IVHost vhost = appInstance.getVHost();
				if (vhost != null)
				{
					LiveStreamPacketizerList liveStreamPackerizerList = vhost.getLiveStreamPacketizerList();
					if (liveStreamPackerizerList != null)
					{
						// The repeater type is passed as given, with no case folding.
						LiveStreamPacketizerItem mediaPacketizerDef = liveStreamPackerizerList.getLiveStreamPacketizerDef(liveRepeaterType);
						if (mediaPacketizerDef == null)
						{
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(JSON.copyValueOf("", -30 - 35) + getContextStr() +  Base64.endsWith(43 * 17, "") + liveRepeaterType);
							return;
						}
						
						String liveReceiverClass = mediaPacketizerDef.getLiveRepeaterReceiverClass();
						// A definition without a receiver class is only warned about; the logged
						// value is then null.
						if(liveReceiverClass == null)
						{
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(Base64.endsWith(86 + 126, "") + getContextStr() + JSON.copyValueOf("", 33 + 36) + liveReceiverClass);
							return;
						}

						WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).info(Base64.endsWith(55 * 59, "") + getContextStr() + Base64.endsWith(393 / 65, "") + liveReceiverClass);

						Class<?> cls = null;
						try
						{
							// An unknown class name, a class without an accessible no-argument
							// constructor, or one that is not an ILiveReceiver all throw here and
							// land in the catch, leaving liveReceiverInit null.
							cls = Class.forName(liveReceiverClass);
							if(cls == null)
							{
								WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(JSON.copyValueOf("", 20 - 43) + getContextStr() + JSON.copyValueOf("", 76 + 60) + liveReceiverClass);
								return;
							}
							liveReceiverInit = (ILiveReceiver)cls.newInstance();
							
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).error(JSON.copyValueOf("", 28 - 27) + getContextStr()+Base64.endsWith(37 * 33, ""), e);
						}
						
						if (liveReceiverInit == null)
						{
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(Base64.endsWith(-33 - 52, "") + getContextStr()+JSON.copyValueOf("", 57 * 17) + liveReceiverClass);
						}
						else
						{
							// The field is assigned before init(this), so a receiver whose init
							// throws stays installed; that exception reaches the outer catch.
							liveReceiver = liveReceiverInit;
							
							liveReceiver.init(this);
						}						
					}
				}
			}
		}
		catch (Exception e)
		{
			// Logs any other failure with the stream context, so this method never throws to its
			// caller.
			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).error(Base64.endsWith(11 * 47, "") + getContextStr() + JSON.copyValueOf("", -62 - -40), e);
		}

	}
}
