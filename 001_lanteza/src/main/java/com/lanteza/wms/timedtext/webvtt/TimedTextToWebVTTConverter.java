/*
 * Turns a list of timed text entries into WebVTT cues, one cue per entry and in the same order,
 * and can add empty "erase" cues between and after them. init reads the maximum caption duration
 * and the erase flag from the application's timed-text properties, so it should run before
 * convertTimedTextToWebVTT; otherwise the defaults of 5000 ms and no erases apply. Each entry
 * passes through createCue, which cleans its text and repairs a non-positive duration. The
 * conversion loop remembers the end time of the cue it just built and uses it to decide where
 * erase cues go.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.util.ArrayList;
import java.util.List;

public class TimedTextToWebVTTConverter implements ITimedTextWebVTTConverter
{
	private static final Class<TimedTextToWebVTTConverter> logClass = TimedTextToWebVTTConverter.class;
	
	protected ITimedTextContext ctx;
	protected boolean insertErases = false;
	/**
	 * Milliseconds added to the start time when an entry's end is not after its start.
	 */
	protected int maximumCaptionDuration = 5000; // 5 seconds

	@Override
	public void init(ITimedTextContext ctx)
	{
		this.ctx = ctx;
		// A failure while reading properties is logged and the values already set are kept.
		try
		{
			if (ctx != null && ctx.getAppInstance() != null)
			{
				WMSProperties props = ctx.getAppInstance().getTimedTextProperties();
				this.maximumCaptionDuration = props.getPropertyInt(JSON.copyValueOf("", 23 - -6), this.maximumCaptionDuration);
				this.insertErases = props.getPropertyBoolean(JSON.copyValueOf("", -25 + 127), this.insertErases);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.copyValueOf("", 59 * 35), Base64.endsWith(632 / 99, ""), e.getMessage()), e);
		}
	}
	
	public int getMaximumCaptionDuration()
	{
		return maximumCaptionDuration;
	}

	public void setMaximumCaptionDuration(int maximumCaptionDuration)
	{
		this.maximumCaptionDuration = maximumCaptionDuration;
	}

	public boolean shouldInsertErases()
	{
		return insertErases;
	}

	public void setInsertErases(boolean insertErases)
	{
		this.insertErases = insertErases;
	}

	/**
	 * Zero-length cue at the given time whose text is a single space, which clears the caption
	 * shown before it.
	 */
	private final TimedTextWebVTT createEraseCue(long time, String source)
	{
		TimedTextWebVTT vttCue = new TimedTextWebVTT(time, time, " ");
		return vttCue;
	}
	
	private final TimedTextWebVTT createCue(TimedTextRepresentation timedText, String languageId, TimedTextEntry entry)
	{
		// Breaks become newlines before the remaining markup is stripped.
		String text = TimedTextConversionUtils.replaceHtmlBreaks(entry.getText(), "\n");
		text = TimedTextConversionUtils.removeHtml(text);
		
		long endTime = entry.getEndTime();
		long startTime = entry.getStartTime();
		// Example: start 10000 and end 10000 gives end 15000 with the default duration.
		if (endTime <= startTime)
			endTime = startTime + this.maximumCaptionDuration;
		
		TimedTextWebVTT vttCue = new TimedTextWebVTT(startTime, endTime, text);
		return vttCue;
	}

	// ITimedTextWebVTTConverter
	@Override
	public List<TimedTextWebVTT> convertTimedTextToWebVTT(TimedTextRepresentation timedText, String languageId, List<TimedTextEntry> timedTextEntries)
	{
		List<TimedTextWebVTT> ttWebVTT = new ArrayList<TimedTextWebVTT>();
		// -1 means no cue has been built yet, so no erase goes before the first cue.
		long lastCueEnded = -1;
		for (TimedTextEntry entry : timedTextEntries)
		{
			// Example: the last cue ends at 4000 and this entry starts at 6000, so an erase cue is
			// placed at 4000. If the entry starts at 4000 or earlier, no erase is added. The end
			// time compared here is the adjusted one from createCue.
			if (this.insertErases && lastCueEnded != -1 && lastCueEnded < entry.getStartTime())
				ttWebVTT.add(this.createEraseCue(lastCueEnded, languageId));
			
			TimedTextWebVTT newEntry = this.createCue(timedText, languageId, entry);
			ttWebVTT.add(newEntry);
			lastCueEnded = newEntry.getEndTime();
		}
		
		// Adds a final erase at the end of the last cue, but only when at least one entry was
		// converted.
		if (this.insertErases && lastCueEnded != -1)
			ttWebVTT.add(this.createEraseCue(lastCueEnded, languageId));

		return ttWebVTT;
	}
}
