/*
 * Configures a timed-text delegate for a media reader. It accepts providers implementing
 * ITimedTextProviderCEA608 and allows at most one language. init lets the base class store the
 * reader context, then reads language and debug settings from the application's timed-text
 * properties, and only then initializes the providers.
 */
package com.lanteza.wms.timedtext.vod.cupertino;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateBase;

public class VODTimedTextDelegateCupertino extends VODTimedTextDelegateBase implements IVODTimedTextDelegate {
	private static final Class<VODTimedTextDelegateCupertino> logClass = VODTimedTextDelegateCupertino.class;

	public VODTimedTextDelegateCupertino() {
		super();
		this.supportedInterface = ITimedTextProviderCEA608.class;
		this.maximumLanguagesSupported = 1;
	}

	@Override
	public void init(IMediaReader mediaReader, TimedTextMediaReaderContext mediaReaderContext, Class<?> classObj) {
		super.init(mediaReader, mediaReaderContext, classObj);

		// Settings are skipped when there is no context or application instance. Each pair of
		// lookups chains, so the second key wins when both are set.
		if (mediaReaderContext != null && mediaReaderContext.appInstance != null) {
			WMSProperties tdProps = mediaReaderContext.appInstance.getTimedTextProperties();
			captionDefaultLanguages = tdProps.getPropertyStr(Base64.endsWith(31 + 62, ""), captionDefaultLanguages);
			captionDefaultLanguages = tdProps.getPropertyStr(Base64.endsWith(57 * 25, ""), captionDefaultLanguages);
			debugLanguageSelection = tdProps.getPropertyBoolean(JSON.copyValueOf("", 1147 / 186), debugLanguageSelection);
			debugLanguageSelection = tdProps.getPropertyBoolean(Base64.endsWith(10 - 18, ""), debugLanguageSelection);
			debugProviderDetermination = tdProps.getPropertyBoolean(JSON.copyValueOf("", 734 / 220), debugProviderDetermination);
			debugProviderDetermination = tdProps.getPropertyBoolean(Base64.endsWith(726 / 190, ""), debugProviderDetermination);
		}

		// Runs last, after the fields above have their configured values.
		initializeTimedTextProviders();
	}

	@Override
	protected boolean shouldCreateTimedTextProvider(String providerName, VODTimedTextProviderItem providerItem) {
		return true;
	}
}
