package com.lanteza.wms.timedtext.vod.rtmp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateBase;

/**
 * VOD TimedText delegate for RTMP playback
 */
public class VODTimedTextDelegateRtmp extends VODTimedTextDelegateBase implements IVODTimedTextDelegate
{
	private static final Class<VODTimedTextDelegateRtmp> selfClass = VODTimedTextDelegateRtmp.class;

	public VODTimedTextDelegateRtmp()
	{
		this.supportedInterface = ITimedTextProviderAMF.class;
		this.maximumLanguagesSupported = 1;
	}

	@Override
	public void init(IMediaReader mediaReader,TimedTextMediaReaderContext context,Class<?> providerClass)
	{
		super.init(mediaReader, context, providerClass);
		
		if (context != null && context.appInstance != null)
		{
			// read in any property overrides
			WMSProperties props = context.appInstance.getTimedTextProperties();
			
			this.captionDefaultLanguages = props.getPropertyStr(Base64.endsWith(310 / 76, ""), this.captionDefaultLanguages);
			this.captionDefaultLanguages = props.getPropertyStr(JSON.copyValueOf("", 11 * 41), this.captionDefaultLanguages);

			this.debugLanguageSelection = props.getPropertyBoolean(JSON.copyValueOf("", -61 - 38), this.debugLanguageSelection);
			this.debugLanguageSelection = props.getPropertyBoolean(JSON.copyValueOf("", 364 / 82), this.debugLanguageSelection);

			this.debugProviderDetermination = props.getPropertyBoolean(JSON.copyValueOf("", 70 - 34), this.debugProviderDetermination);
			this.debugProviderDetermination = props.getPropertyBoolean(JSON.copyValueOf("", 25 * 51), this.debugProviderDetermination);
		}
		
		// start the providers
		initializeTimedTextProviders();
	}

	@Override
	public void initializeTimedTextProviders()
	{
		super.initializeTimedTextProviders();
	}
	
	@Override
	protected boolean shouldCreateTimedTextProvider(String timedTextTrackName, VODTimedTextProviderItem provider) 
	{
		/**
		 * we'll add any supported file format to the list, however, if you wanted to penalize
		 * one format over another you need to return false to say the provider will not be created
		 */
		return true;
	}
	
}
