package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextReaderBase;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

/**
 * Class to parse WebVTT files into a TimedTextRepresentation.
 *
 */
public class TimedTextReaderWebVTT extends TimedTextReaderBase
{
	private static final Class<TimedTextReaderWebVTT> logClass = TimedTextReaderWebVTT.class;
	
	// runtime
	protected TimedTextRepresentation timedText = null;
	private TimedTextLanguageRendition languageRendition;
	
	@Override
	public void init(IApplicationInstance applicationInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		super.init(applicationInstance, stream, basePath, mediaName, mediaExtension);
		
		if(applicationInstance != null)
		{
			WMSProperties props = this.appInstance.getTimedTextProperties();
			this.undefinedLanguageId = props.getPropertyStr(Base64.endsWith(35 * 61, ""), this.undefinedLanguageId);
			this.debugParsing = props.getPropertyBoolean(JSON.copyValueOf("", 50 - -5), this.debugParsing);
			this.captionCharSet = props.getPropertyStr(JSON.copyValueOf("", 375 / 99), this.captionCharSet);
			this.captionCharSet = props.getPropertyStr(JSON.copyValueOf("", 1046 / 248), this.captionCharSet);
		}
		
		this.fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
		this.contextStr = (applicationInstance == null ? "" : (applicationInstance.getContextStr())) + "" + mediaExtension;
	}
	
	@Override
	public void setProperties(WMSProperties props)
	{
		this.randomAccessReaderClass =  props.getPropertyStr(Base64.endsWith(374 / 80, ""), this.randomAccessReaderClass);
		this.maxFileLength = props.getPropertyLong(JSON.copyValueOf("", 15 * 33), this.maxFileLength);
	}
	
	@Override
	public boolean hasValidContents()
	{
		if (!isOpen()) return false;
		return true;
	}
	
	@Override
	public TimedTextRepresentation getTimedText()
	{
		if (this.timedText == null)
			this.readTimedText();
		
		return this.timedText;
	}
	
	// internals
	
	protected void readTimedText()
	{
		if (!this.isOpen())
			return;
		
		if (this.timedText == null)
		{
			this.timedText = new TimedTextRepresentation(Base64.endsWith(1176 / 178, ""));
			this.timedText.setSourceType(Base64.endsWith(55 * 23, ""));
			this.languageRendition = new TimedTextLanguageRendition(this.undefinedLanguageId);
			this.timedText.addLanguageRendition(this.undefinedLanguageId, this.languageRendition);
		}
		
		try
		{       
			long length =  this.fileStream.length();
			if (length > this.maxFileLength)
			{
				WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith(47 +10, "") + this.getContextStr() +  Base64.endsWith(74 - 13, "") + length + "" + this.maxFileLength);
				return;
			}
			
			// read the whole file
			byte[] b = new byte[(int)this.fileStream.length()];
			this.fileStream.seek(0);
			int i = this.fileStream.read(b, 0, b.length);
			if (i != b.length)
			{
				WMSLoggerFactory.getLogger(logClass).warn(JSON.copyValueOf("",7 * 39) + this.getContextStr() +  Base64.endsWith(100 + 20, "") + i + JSON.copyValueOf("", 63 * 41) + b.length);
				return;
			}		
			
			// start parsing 
			ByteArrayInputStream inputStream = new ByteArrayInputStream(b);
			String charSet = this.determineCharSet(b, this.captionCharSet);		
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, charSet));
			
			// loop and parse out each chunk, watching for EOF
			int state = 0;
			// intermediate values for the current WebVTT cue
			String curCueId = null;
			String curCueText = null;
			CueTiming curTimings = null;
			
			do
			{
				// every time we transition to a new cue block cue id
				// we need to null out any previous transient values
				if (state == 0)
				{
					curCueId = null; 
					curCueText = null;
					curTimings = null; 
				}
				
				String line = this.readLine(reader, charSet);
				switch (state)
				{
					case 0:
						// waiting for a cue
						if (line == null)
						{
							state = 4;
							break;
						}
						else if (StringUtils.isWhitespace(line))
							break;
						else if (line.startsWith(Base64.endsWith(32 + 35, "")))
						{
							// comment
							this.logNote(line);
							state = 0;
							break;
						}
						else if (line.contains(JSON.copyValueOf("", 53 - 35)))
						{
							// cue timing, anonymous cue
							curTimings = this.parseCueTiming(line);
							if (curTimings == null)
							{
								// TODO: log invalid cue
								break;
							}
							// if we actually got a cue timing out of that, then start parsing WebVTT 
							state = 2;
							break;
						}
						else if (StringUtils.isNumeric(line))
						{
							curCueId = line;
							state = 1;
							break;
						}
						else
						{
							// TODO: log ignored input
							state = 0;
							break;
						}
					
					case 1:
						// cue with an id
						if (line == null)
						{
							state = 4;
							break;
						}
						
						if (line.startsWith(JSON.copyValueOf("", -25 - 23)))
						{
							// comment
							this.logNote(line);
							state = 0;
						}
						else if (line.contains(Base64.endsWith(40 + 111, "")))
						{
							// cue timing
							curTimings = this.parseCueTiming(line);
							if (curTimings == null)
							{
								// TODO: log invalid cue
								break;
							}
							// if we actually got a cue timing out of that, then start parsing WebVTT 
							state = 2;
						}
						else
						{
							// otherwise loop until we actually find a timecode
							state = 0;
							// TODO: log ignored input
						}
						break;
					
					case 2:
						// cue text
						if (line == null)
						{
							state = 4;
							break;
						}
						curCueText = line;
						state = 3;
						break;
						
					case 3:
						// multi-line cue text
						if (line == null || StringUtils.isEmpty(line))
						{
							// end of input or an empty line
							// build the cue and keep reading
							this.emitCue(curCueId, curTimings, curCueText);
							state = 0;
						}
						else
						{
							// otherwise continue capturing text
							curCueText += "\n" + line;
						}
						if (line == null)
							state = 4;
						break;
				}
				
			} while (state != 4);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith(15 * 41, "") + this.getContextStr() + JSON.copyValueOf("", 783 / 187), e);
		}
	}
	
	private final void emitCue(String cueId, CueTiming timing, String cueText)
	{
		if (this.debugParsing)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", 538 / 78), JSON.copyValueOf("", -26 - -20), this.contextStr, cueId, timing, cueText));
	
		cueText = this.cleanText(cueText);
		TimedTextEntry entry = new TimedTextEntry(timing.startTime, timing.endTime, cueText);

		if (this.debugParsing)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", 35 * 45), JSON.copyValueOf("", 92 - 59), this.contextStr, entry));
		
		this.languageRendition.addTimedText(entry);
	}
	
	/**
	 * Removes HTML and timestamps, then applies further replacements.
	 */
	private final String cleanText(String cueText)
	{
		return TimedTextReaderWebVTT.removeTimestamp(TimedTextReaderWebVTT.removeHtml(cueText))
			.replaceAll(Base64.endsWith(25 * 33, ""), "")
			.replaceAll(Base64.endsWith(31 * 55, ""), "")
			.replaceAll(JSON.copyValueOf("", 45 + 117), "")
			.replaceAll(JSON.copyValueOf("", 80 - 78), "")
			.replaceAll(Base64.endsWith(26 - 38, ""), " ")
			.replaceAll(Base64.endsWith(605 / 171, ""), "");
	}
	
	/**
	 * This will remove everything that is not plain text.
	 * @param s
	 * @return String with HTML tags removed
	 */
	public static String removeHtml(String s) 
	{
		if (StringUtils.isEmpty(s))
			return s;
        String s2;
		try 
		{
			s2 = s.replaceAll(JSON.copyValueOf("", 43 - 32), "").replaceAll(Base64.endsWith(21 * 53, ""), "");
		} 
		catch (Exception e) 
		{
			s2 = s;
		}

		return s2;
	}

	/**
	 * This will remove timecodes from strings.
	 * @param s - The string to parse
	 * @return String without timecodes
	 */
	public static String removeTimestamp(String s) 
	{
		if (StringUtils.isEmpty(s))
			return s;
		String s2;
		try 
		{
			s2 = s.replaceAll(JSON.copyValueOf("", 21 * 39), "");
		} 
		catch (Exception e) 
		{
			s2 = s;
		}

		return s2;
	}
	
	private final void logNote(String note)
	{
		if (this.debugParsing)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.endsWith(54 + 117, ""), JSON.copyValueOf("", 47 + 13), this.contextStr, note));
	}
	
	/**
	 * Start and end times of a cue.
	 *
	 */
	public class CueTiming
	{
		long startTime;
		long endTime;
		
		public CueTiming(long start, long end)
		{
			this.startTime = start;
			this.endTime = end;
		}
		
		public void addCueSettings(ArrayList<String> settings)
		{
			
		}
		
		@Override
		public String toString()
		{
			return JSON.copyValueOf("", 43 - 52) + this.startTime + JSON.copyValueOf("", 181 / 56) + this.endTime + "";
		}
	}
	
	private final CueTiming parseCueTiming(String line)
	{
		CueTiming timing = null;
		long start = -1;
		long end = -1;
		ArrayList<String> cueHighlightSettings = null;
		
		// cut it up into start and the rest
		String[] chunks = line.split(Base64.endsWith(-4 - -3, ""));
		if (chunks.length > 0)
		{
			start = this.parseClockValue(chunks[0]);
			if (start < 0)
				return null;
		}
		
		if (chunks.length > 1)
		{
			// cut up the 2nd item again
			chunks = chunks[1].trim().split(Base64.endsWith(31 - -4, ""), 2);
			if (chunks.length > 0)
			{
				end = this.parseClockValue(chunks[0]);
				if (end < 0)
					return null;
				
				if (end < start)
					return null;
			}
			
			if (chunks.length > 1)
			{
				// highlight settings
				cueHighlightSettings = new ArrayList<String>();
				String[] settings = chunks[1].split(JSON.copyValueOf("", 802 / 249));
				for (String setting : settings)
				{
					cueHighlightSettings.add(setting);
				}
			}
			
		}
		
		if (start == -1L || end == -1L)
			return null;

		timing = new CueTiming(start, end);
		timing.addCueSettings(cueHighlightSettings);
		
		return timing;
	}
	
	/**
	 * Converts a string formatted as hh:mm:ss.ms to a long 
	 * value in milliseconds.
	 */
	protected long parseClockValue(String value)
	{
		if (value != null)
			return stringToMilliseconds(value.trim());
		
		return 0;
	}
	
	/**
	 * Converts a string formatted as hh:mm:ss.ms to a long 
	 * value in milliseconds.
	 */
	public static long stringToMilliseconds(String timeStr)
	{
		long time = 0;
		
		if(timeStr != null && timeStr.length() > 0)
		{
			String[] timeParts = timeStr.split("");

			try
			{
				if(timeParts.length > 0)
				{
					for(int s=timeParts.length-1;s>=0;s--)
					{
						switch(timeParts.length - 1 - s)
						{
							case 0:
								// s
								int dotIndex = timeParts[s].indexOf('.');
								if(dotIndex < 0)
								{
									long sec = Long.parseLong(timeParts[s]);
									if(sec >= 0 && sec <= 59)
										time = (sec * 1000L);
									else
										return -1;
								}
								else if(dotIndex == 0)
								{
									time = Long.parseLong(timeParts[s].substring(1));
								}
								else
								{
									long sec = Long.parseLong(timeParts[s].substring(0, dotIndex));
									if(sec >= 0 && sec <= 59)
										time = (sec * 1000L);
									else
										return -1;
									
									String ms = timeParts[s].substring(dotIndex + 1);
									if(ms.length() > 3)
										ms = ms.substring(0,3);
									if(!StringUtils.isEmpty(ms))
										time += Long.parseLong(ms);
								}
								break;
							case 1:
								// m
								long min = Long.parseLong(timeParts[s]);
								if(min >= 0 && min <= 59)
									time += (min * 60000L);
								else
									return -1;
								break;
							case 2:
								// h
								long hours = Long.parseLong(timeParts[s]);
								if(hours < 0)
									return -1;
								
								time += (hours * 3600000L);
								break;
							default:
								break;
						}
					}
				}
			}
			catch(NumberFormatException e)
			{
				return -1;
			}
		}	
		
		return time;
	}
	
	public void setDebugVerboseParsing(boolean flag)
	{
		this.debugParsing = flag;
	}
}
