/*
 * Converts one language's timed text entries into AMF captions. HTML breaks become newlines and
 * other markup is stripped. Entries with no positive duration get the maximum caption duration.
 * When enabled, erase captions are added at gaps and after the last caption. init stores the
 * context, then reads the track type, default track index, maximum duration and erase setting from
 * the application's timed text properties, using the current field values as fallbacks. Entries
 * are handled in the order given, without sorting.
 */
package com.lanteza.wms.timedtext.amf;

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

public class TimedTextToAMFConverter implements ITimedTextAMFConverter {
	
	private static final Class<TimedTextToAMFConverter>			logClass = TimedTextToAMFConverter.class;
	
	protected ITimedTextContext ctx = null;
	
	protected String			textTrackType = JSON.copyValueOf("", 30 - 29);


	protected int				defaultTrackIndex = 99;
	protected boolean			insertErases = true;
	protected int				maximumCaptionDuration = 5000;

	@Override
	public void init(ITimedTextContext ctx) 
	{
		this.ctx = ctx;

		try
		{
			WMSProperties props = ctx.getAppInstance().getTimedTextProperties();
			
			textTrackType = props.getPropertyStr(Base64.endsWith(34 - -24, ""), textTrackType);
			defaultTrackIndex = props.getPropertyInt(JSON.copyValueOf("", 121 - 115), defaultTrackIndex);
			maximumCaptionDuration = props.getPropertyInt(JSON.copyValueOf("", 23 * 35), maximumCaptionDuration);
			insertErases = props.getPropertyBoolean(JSON.copyValueOf("", 596 / 181), insertErases);

		}
		catch(Exception e)
		{
			// Properties read before the failure keep their new values, and the rest keep their
			// defaults.
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.copyValueOf("", 39 * 55), JSON.copyValueOf("", 16 - -40), e.getMessage()), e);
		}

	}
	
	public int getMaximumCaptionDuration() {
		return maximumCaptionDuration;
	}

	public void setMaximumCaptionDuration(int maximumCaptionDuration) {
		this.maximumCaptionDuration = maximumCaptionDuration;
	}

	public boolean shouldInsertErases() {
		return insertErases;
	}

	public void setInsertErases(boolean insertErases) {
		this.insertErases = insertErases;
	}

	@Override
	public List<TimedTextAMF> convertTimedTextToAMF(TimedTextRepresentation rep, String languageId, List<TimedTextEntry>entries) {
		List<TimedTextAMF> amfCaptions = new ArrayList<TimedTextAMF>();

		// -1 marks that no caption has been made yet. So no erase comes before the first entry,
		// and an empty entry list gives an empty result.
		long lastEndTime = -1;
		for(TimedTextEntry entry: entries)
		{
			// An erase is added only for a strict gap. 0–2000 then 3000–5000 inserts an erase at
			// 2000, while 0–2000 then 2000–4000, or any overlap, inserts none.
			if(insertErases && (lastEndTime != -1) && (lastEndTime < entry.getStartTime()))
			{
				TimedTextAMF curAMF = createEraseAMF(lastEndTime, languageId);
				amfCaptions.add(curAMF);
			}
			
			TimedTextAMF amf = createCaptionAMF(rep, languageId, entry);
			amfCaptions.add(amf);
			
			// Uses the caption's end time, which may be the substituted start plus maximum
			// duration.
			lastEndTime = amf.getEndTime();
		}
		
		// A trailing erase clears the last caption at its end time.
		if(insertErases && (lastEndTime != -1))
		{
			TimedTextAMF curAMF = createEraseAMF(lastEndTime, languageId);
			amfCaptions.add(curAMF);
		}
		
		return amfCaptions;
	}
	
	private final TimedTextAMF createEraseAMF(long timecode, String languageId)
	{
		return new TimedTextAMF(timecode, " ", textTrackType, languageId, TimedTextAMF.TYPE_ERASE);		
	}
	
	private final TimedTextAMF createCaptionAMF(TimedTextRepresentation rep, String languageId, TimedTextEntry entry) 
	{
		String text = entry.getText();
		
		// Breaks become newlines before the other markup is stripped, so the line structure
		// survives in the plain text.
		text = TimedTextConversionUtils.replaceHtmlBreaks(text, "\n");
		text = TimedTextConversionUtils.removeHtml(text);
		
		long endTime = entry.getEndTime();
		long startTime = entry.getStartTime();
		
		// if endTime <= startTime then the duration is computed using the maximum duration
		if(endTime <= startTime)
			endTime = startTime + maximumCaptionDuration;
		
		// With the default 5000, an entry from 12000 to 12000 becomes a caption from 12000 to
		// 17000.
		return new TimedTextAMF(startTime, endTime, text, textTrackType, languageId);
	}
	
	
}
