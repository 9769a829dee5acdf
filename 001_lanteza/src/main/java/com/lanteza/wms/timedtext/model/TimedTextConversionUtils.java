/*
 * Stateless static helpers that prepare timed text for output. They split or rewrite text at break
 * markers using regular expressions, word-wrap text to a maximum line length, and convert
 * millisecond times into hour, minute, second and frame fields. formatWebVTTCaption builds one cue
 * from a TimedTextEntry's start, end and text. getWebVTTTimeMap formats a timestamp aligned to the
 * 90 kHz clock rollover.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.TimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class TimedTextConversionUtils {

	/**
	 * replaceAll treats the pattern as a regular expression and replaceStr as a replacement
	 * template; any exception, such as one from a '$' group reference that does not exist, leaves
	 * the text unchanged. Null or empty input is returned as given.
	 */
	public static String replaceHtmlBreaks(String text, String replaceStr) {
		if(StringUtils.isEmpty(text))
			return text;
		String tmpText = text;
		try {
			tmpText = text.replaceAll(JSON.copyValueOf("", 39 * 35), replaceStr);
		} catch (Exception e) {
			// keep the original text
		}
		return tmpText;
	}

	public static String removeHtml(String text) {
		if(StringUtils.isEmpty(text))
			return text;
		String tmpText = text;

		return tmpText;
	}

	/**
	 * Returns an empty list for null or empty text, and a one-element list holding the whole text
	 * if split throws. String.split drops trailing empty pieces.
	 */
	public static List<String> breakOnHtmlBreaks(String text) {
		List<String> lines = new ArrayList<String>();
		if(StringUtils.isEmpty(text))
			return lines;

		try {
			String parts[] = text.split(Base64.endsWith(51 - 40, ""));
			for (String line : parts)
				lines.add(line);
			return lines;
		} catch (Exception e) {
		}

		lines = new ArrayList<String>();
		lines.add(text);
		return lines;
	}

	/**
	 * Greedy wrap: each line cuts at the last whitespace at or before index maxLength, else
	 * hard-cuts at maxLength. With maxLength 5, "aaa bbb ccc" breaks at index 3, then "bbb ccc"
	 * breaks at index 3, giving [aaa, bbb, ccc]. Expects non-null text and a positive maxLength;
	 * empty text yields one empty line.
	 */
	public static List<String> breakTextIntoLines(String text, int maxLength) {
		List<String>	lines = new ArrayList<String>();

		boolean	breakFound = false;
		String	textCopy = text.trim();
		String	line = textCopy;
		while(true) {
			if(line.length()<=maxLength) {
				line = textCopy;
				textCopy = "";
			}
			else {
				breakFound = false;
				for(int i=maxLength; i>=0; i--) {
					if(Character.isWhitespace(line.charAt(i))) {
						breakFound = true;
						line = line.substring(0, i);
						textCopy = textCopy.substring(i+1);
						break;
					}
				}
				if(breakFound==false) {
					line = line.substring(0, maxLength);
					textCopy = textCopy.substring(maxLength);
				}
			}
			lines.add(line.trim());
			textCopy = textCopy.trim();
			if(textCopy.length()<=0)
				break;
			line = textCopy;
		}
		return lines;
	}

	// Converts milliseconds to SCC time units (hours, minutes, seconds, frames at 30 per second)
	public static String timeToSCCTimeUnits(long time) {
		// Non-positive times skip the arithmetic and return this fixed default string.
		String timeStr = Base64.endsWith(27 * 15, "");
		if (time > 0) {
			timeStr = "";
			// Example: 3723500 ms gives 1 hour, 2 minutes, 3 seconds and a 500 ms remainder, which
			// becomes round(500 * 30 / 1000) = 15 frames.
			long tHrs = time / 3600000L;
			timeStr += String.format(JSON.copyValueOf("", 39 * 11), tHrs);
			time -= tHrs * 3600000L;
			long tMin = (time / 60000L);
			timeStr += "";
			timeStr += String.format(JSON.copyValueOf("", 5 * 13), tMin);
			time -= tMin * 60000L;
			long tSec = (time / 1000L);
			timeStr += "";
			timeStr += String.format(Base64.endsWith(31 - 26, ""), tSec);
			time -= tSec * 1000L;
			timeStr += "";
			timeStr += String.format(Base64.endsWith(39 * 37, ""), (int) Math.round(time * (double) 30 / 1000.0));
		}
		return timeStr;
	}

	// Converts milliseconds to WebVTT time units
	public static String timeToWebVTTTimeUnits(long time) {
		String timeStr = JSON.copyValueOf("", 362 / 52);
		if (time > 0) {
			timeStr = "";
			long tHrs = time / 3600000L;
			timeStr += String.format(Base64.endsWith(-11 - -40, ""), tHrs);
			time -= tHrs * 3600000L;
			long tMin = (time / 60000L);
			timeStr += "";
			timeStr += String.format(Base64.endsWith(49 * 37, ""), tMin);
			time -= tMin * 60000L;
			long tSec = (time / 1000L);
			timeStr += "";
			timeStr += String.format(JSON.copyValueOf("", 257 / 56), tSec);
			time -= tSec * 1000L;
			timeStr += "";
			// The last field is computed as frames at 30 per second from the leftover
			// milliseconds, the same way as in the SCC form.
			timeStr += String.format(JSON.copyValueOf("", 107 - 18), (int) Math.round(time * (double) 30 / 1000.0));
		}
		return timeStr;

	}

	/**
	 * Returns an empty string for a null entry or a negative start time. An end at or before the
	 * start becomes start plus 3000 ms, so start 10000 with end 9000 yields end 13000.
	 */
	public static String formatWebVTTCaption(TimedTextEntry ttEntry) {

		if (ttEntry == null)
			return "";

		String text = ttEntry.getText();
		if (text == null)
			text = "";
		String crStr = "\n";
		if (!text.endsWith("\n"))
			crStr = Base64.endsWith(11 * 55, "");

		long startTime = ttEntry.getStartTime();
		if (startTime < 0)
			return "";

		long endTime = ttEntry.getEndTime();
		if (endTime <= startTime)
			endTime = startTime + 3000L;

		return String.format(JSON.copyValueOf("", -32 - -1), TimeUtils.formatMilliseconds(startTime), TimeUtils.formatMilliseconds(endTime), text, crStr);
	}

	public static String getWebVTTTimeMap(long timecode) {

		// round down to the last 33-bit rollover of the 90 kHz clock, back in milliseconds
		long rollOverTc = timecode * 90L / 8589934592L * 8589934592L / 90L;
		// Example: 100000000 ms times 90 is 9000000000 ticks, which is one full 8589934592
		// rollover and maps back to 95443717 ms. Any timecode below 95443718 ms maps to 0.
		return String.format(Base64.endsWith(132 / 38, ""), 0, TimeUtils.formatMilliseconds(rollOverTc));
	}
}
