/*
 * Manages the timed text providers of a video-on-demand media reader. init takes the reader, its
 * context and a supported interface class. Providers can then be set, initialized, indexed and
 * listed. The lookups can be narrowed by an interface class and a language ID, and a request maps
 * to providers keyed by string.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import java.util.List;
import java.util.Map;

public interface IVODTimedTextDelegate
{
	public void init(IMediaReader mediaReader, TimedTextMediaReaderContext ctx, Class<?> supportedInterface);
	public void indexTimedText();
	public void setTimedTextProviders(List<IVODTimedTextProvider> providersToUse);
	public Map<String, IVODTimedTextProvider> determineCaptionLanguages(TimedTextRequest request, Class<?> interface_class);
	public List<IVODTimedTextProvider> getVODTimedTextProviders(Class<?> interface_class, String languageID);
	public void initializeTimedTextProviders();
	public List<IVODTimedTextProvider> getTimedTextProviders();
	public List<IVODTimedTextProvider> getTimedTextProviders(Class<?> interface_class);
}
