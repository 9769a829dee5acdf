/*
 * One named source of timed text for a media reader, set up by init from a provider item and the
 * reader context. It reports which interfaces, language IDs and file extensions it supports and
 * whether it can provide timed text, gives a rendition per language and can index its content.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import java.util.List;

public interface IVODTimedTextProvider
{
	public void init(String name, VODTimedTextProviderItem item, IMediaReader reader, TimedTextMediaReaderContext ctx);
	public boolean supportsInterface(Class<?> c);
	public String getName();
	public List<String> getSupportedLanguageIDs();
	public TimedTextLanguageRendition getLanguageRendition(String langId);
	public boolean supportsLanguage(String lang);
	public boolean supportsFileExtension(String fileExtension);
	public String getSourceType();
	public boolean canProvideTimedText();
	public void indexTimedText();
}
