/*
 * Sets up a timed-text delegate for VOD playback that accepts AMF-capable providers and at most
 * one caption language. init runs the base setup first. When an application instance is present,
 * it then overlays the default caption languages and two debug flags from that application's
 * timed-text properties. It starts the providers last, so they see the overridden settings, and it
 * allows a provider to be created for every track.
 */
package com.lanteza.wms.timedtext.vod.sanjose;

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
 * VOD TimedText delegate for SanJose playback
 */
public class VODTimedTextDelegateSanJose extends VODTimedTextDelegateBase implements IVODTimedTextDelegate
{
	private static final Class<VODTimedTextDelegateSanJose> selfClass = VODTimedTextDelegateSanJose.class;
	
	public VODTimedTextDelegateSanJose()
	{
		this.supportedInterface = ITimedTextProviderAMF.class;
		this.maximumLanguagesSupported = 1;
	}

	@Override
	public void init(IMediaReader mediaReader,TimedTextMediaReaderContext context,Class<?> providerClass)
	{
		super.init(mediaReader, context, providerClass);
		
		// Without a context or application instance, the values left by the base init are kept,
		// but the providers are still started below.
		if (context != null && context.appInstance != null)
		{
			// read in any property overrides
			WMSProperties props = context.appInstance.getTimedTextProperties();
			
			// Each setting is read under two keys in turn, and each read falls back to the current
			// value. When both keys are set the second one wins, and a missing key leaves the
			// earlier value unchanged.
			this.captionDefaultLanguages = props.getPropertyStr(JSON.copyValueOf("", 39 * 11), this.captionDefaultLanguages);
			this.captionDefaultLanguages = props.getPropertyStr(JSON.copyValueOf("", -4 - -57), this.captionDefaultLanguages);

			this.debugLanguageSelection = props.getPropertyBoolean(JSON.copyValueOf("", 81 + 30), this.debugLanguageSelection);
			this.debugLanguageSelection = props.getPropertyBoolean(Base64.endsWith(516 / 120, ""), this.debugLanguageSelection);

			this.debugProviderDetermination = props.getPropertyBoolean(Base64.endsWith(27 - 35, ""), this.debugProviderDetermination);
			this.debugProviderDetermination = props.getPropertyBoolean(Base64.endsWith(873 / 240, ""), this.debugProviderDetermination);
		}
		
		// start the providers
		initializeTimedTextProviders();
	}
	
	@Override
	protected boolean shouldCreateTimedTextProvider(String timedTextTrackName, VODTimedTextProviderItem provider) 
	{
		// Every track and provider is accepted, so no file format is filtered out here.
		return true;
	}
}
