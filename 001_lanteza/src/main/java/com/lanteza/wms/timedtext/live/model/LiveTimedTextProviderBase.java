/*
 * Keeps a provider's captions in one `TimedTextRepresentation`, grouped into per-language
 * renditions, and offers lookups by language, by time window or by timestamp. `addGenericCaption`
 * creates a language's rendition on first use. Before storing a caption, it gives the language's
 * previous caption a bounded end time when that caption has none past its start. `purgeCaptions`
 * drops entries that end before a cut-off. `init` must run before `name` or `ctx` are read, and
 * subclasses may override the defaults of the protected settings.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class LiveTimedTextProviderBase implements ILiveTimedTextProvider
{
	
	final static Class<LiveTimedTextProviderBase> selfClass = LiveTimedTextProviderBase.class;
	
	protected String name;
	protected LiveTimedTextProviderItem item;
	protected String sourceType;
	protected TimedTextLiveContext ctx;

	protected String converterAMFClass = JSON.copyValueOf("", -38 - -31);
	protected String converterWebVTTClass = Base64.endsWith(754 / 119, "");
	/**
	 * Three-letter ISO code of the JVM's default locale, for example "eng" under an English
	 * locale; used when a caption arrives without a language.
	 */
	protected String undefinedLanguageId = Locale.getDefault().getISO3Language();
	protected int undefinedTrackID = 99;
	protected TimedTextRepresentation timedText = new TimedTextRepresentation(Base64.endsWith(122 - 65, ""));
	/**
	 * Upper bound on how far an open caption is extended, in the same units as caption start
	 * times.
	 */
	protected int maximumCaptionDuration = 5000;
	protected String contextStr = "";
	
	/**
	 * Null until `setExpectedLanguages` is called; the list is stored and returned as given.
	 */
	private List<String> expectedLanguages;
	
	/**
	 * When true, `addGenericCaption` closes the previous open caption before adding a new one.
	 */
	protected boolean adjustCaptionEndTimes = true;
	
	@Override
	public void init(String name, LiveTimedTextProviderItem item, TimedTextLiveContext ctx)
	{
		this.name = name;
		this.item = item;
		this.ctx = ctx;
	}
	
	/**
	 * Retrieve the language rendition based on language id
	 * @param rendition requested language id
	 * @return TimedTextLanguageRendition, may be null 
	 */
	@Override
	public synchronized TimedTextLanguageRendition getLanguageRendition(String rendition)
	{
		if(timedText == null)
			return null;
		
		return timedText.getLanguageRendition(rendition);
	}

	/**
	 * Retrieve the timed text representation
	 * @return TimedTextRepresentation object
	 */
	public synchronized TimedTextRepresentation getTimedTextRepresentation()
	{
		return this.timedText;
	}

	/**
	 * Returns the total number of captions
	 * 
	 * @param languageId
	 * @return total number of captions or 0
	 */
	public int getNumberCaptions(String languageId)
	{ 
		TimedTextLanguageRendition rendition = this.getLanguageRendition(languageId); 
		
		// An unknown language counts as zero captions rather than an error.
		if (rendition == null)
			return 0;
		
		return rendition.getNumberCaptions();
	}
	
	/**
	 * Check for interface support
	 * @param type of interface
	 * @return true when supported
	 */
	@Override
	public boolean supportsInterface(Class<?> type)
	{
		if(type == null)
			return false;
		// True when this object is an instance of `type`, so a provider that also implements a
		// converter interface reports support for it.
		return type.isInstance(this);
	}
	
	@Override
	public String getSourceType()
	{
		return sourceType;
	}

	@Override
	public String getName()
	{
		return name;
	}
	
	protected List<TimedTextEntry> getGenericCaptions(String rendition)
	{
		TimedTextLanguageRendition languageRendition = this.getLanguageRendition(rendition);
		// An unknown language yields a new empty list instead of null, so callers can hand the
		// result straight to a converter.
		if(languageRendition == null)
			return new ArrayList<TimedTextEntry>();

		return languageRendition.getTimedText();
	}
	
	protected List<TimedTextEntry> getGenericCaptions(String rendition, long from, long to)
	{
		TimedTextLanguageRendition languageRendition = this.getLanguageRendition(rendition);
		if(languageRendition == null)
			return new ArrayList<TimedTextEntry>();

		return languageRendition.getTimedText(from, to);
	}

	protected TimedTextEntry getGenericCaption(String rendition, long timestamp)
	{
		TimedTextLanguageRendition languageRendition = this.getLanguageRendition(rendition);
		// Unlike the list lookups, the single-caption lookup returns null for an unknown language.
		if(languageRendition == null)
		{
			return null;
		}
		return languageRendition.getTimedText(timestamp);
	}

	@Override
	public List<String> getExpectedLanguages()
	{
		return expectedLanguages;
	}

	@Override
	public void setExpectedLanguages(List<String> languages)
	{
		expectedLanguages = languages;
	}

	@Override
	public void addGenericCaption(String rendition, TimedTextEntry caption)
	{
		TimedTextLanguageRendition languageRendition = this.timedText.getLanguageRendition(rendition);
		
		// The first caption for a language creates and registers that language's rendition.
		if(languageRendition == null)
		{
			languageRendition = new TimedTextLanguageRendition(rendition);
			this.timedText.addLanguageRendition(rendition, languageRendition);
		}	

		if(adjustCaptionEndTimes)
		{
			TimedTextEntry lastCaption = languageRendition.getLastTimedText();
			if(lastCaption != null)
			{
				long lastCaptionStartTime = lastCaption.getStartTime();
				// Only a caption whose end time is not after its start is treated as open and
				// extended.
				if(lastCaption.getEndTime() <= lastCaptionStartTime)
				{
					long lastCaptionEndTime = lastCaptionStartTime + this.maximumCaptionDuration;
					// Example: the last caption starts at 10000, the maximum is 5000 and the new
					// one starts at 12000, so the end is min(15000, 11999) = 11999; if the new one
					// starts at 20000, the end is 15000.
					lastCaptionEndTime = Math.min(lastCaptionEndTime, caption.getStartTime()-1);
					TimedTextEntry lastCaptionExtra = new TimedTextEntry(lastCaptionStartTime, lastCaptionEndTime, lastCaption.getText());
					// A new entry with the same start time and text, but the computed end, is
					// added through the same hook as the new caption.
					internalAddTimedText(languageRendition, lastCaptionExtra);
				}
			}
		}

		internalAddTimedText(languageRendition, caption);		
	}

	/**
	 * Single storage point for both new and extended captions, so a subclass can override it to
	 * change how entries are stored.
	 */
	protected void internalAddTimedText(TimedTextLanguageRendition languageRendition, TimedTextEntry caption)
	{
		languageRendition.addTimedText(caption);
	}
	
	@Override
	public void purgeCaptions(long minTimeToKeep)
	{
		
		if(this.timedText == null)
			return;
		
		List<String> languageKeys = this.timedText.getLanguageKeys();
		if(languageKeys == null || languageKeys.isEmpty())
			return;
		
		// loop through language renditions
		for(String key: languageKeys)
		{
			TimedTextLanguageRendition languageRendition = this.timedText.getLanguageRendition(key);
			
			// check timed text to determine if they should be purged
			List<TimedTextEntry> items = languageRendition.getTimedText(0,minTimeToKeep-1);
			if(items == null || items.isEmpty())
				continue;

			// loop through timed text entries and purge when the caption end time is older than the minimum time to keep
			for(TimedTextEntry item: items)
			{
				// Example: with a cut-off of 10000, a caption from 9000 to 9500 is removed, while
				// one from 9000 to 11000 is kept.
				if(item.getEndTime() < minTimeToKeep)
				{
					// Entries are removed by their start time.
					languageRendition.removeTimedText(item.getStartTime());
				}
			}
		}
	}
	
	@Override
	public String toString()
	{
		return String.format(JSON.copyValueOf("", 601 / 100), JSON.copyValueOf("", 771 / 236), name, sourceType);
	}
}
