/*
 * Parses a subtitle text file into a timed-text model. init reads tuning properties and opens a
 * random-access reader on the media file, and getTimedText parses the whole file on the first
 * request. readTimedText loads the file into memory, decodes it with a detected character set and
 * walks its lines through a small state machine. Each finished caption block goes to addEntry,
 * which collects entries in one language rendition. createEntry turns the time line into begin and
 * end values and, when position parameters follow the end time, into a region shared by entries
 * with the same coordinates.
 */
package com.lanteza.wms.timedtext.srt;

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
import com.lanteza.wms.timedtext.model.TimedTextRegion;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

import org.apache.commons.lang.StringUtils;

public class TimedTextReaderSRT extends TimedTextReaderBase {
	/**
	 * Rectangle built from key/value parameters after the end time. A coordinate left at -1 was
	 * not supplied or came after a bad value. The constructor takes x1, y1, x2, y2 in that order.
	 */
	public class CaptionArea {
		int x1;
		int x2;
		int y1;
		int y2;

		public CaptionArea(int x1, int y1, int x2, int y2) {
			super();
			this.x1 = x1;
			this.x2 = x2;
			this.y1 = y1;
			this.y2 = y2;
		}
	}

	private static final Class<TimedTextReaderSRT> logClass = TimedTextReaderSRT.class;

	/**
	 * Stays null until the first caption is added, so getTimedText re-parses a file that yields no
	 * captions on every call.
	 */
	protected TimedTextRepresentation timedText = null;

	/**
	 * The single rendition, keyed by undefinedLanguageId, that receives every parsed entry; it is
	 * created together with timedText.
	 */
	private TimedTextLanguageRendition languageRendition;

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension) {
		super.init(appInstance, stream, basePath, mediaName, mediaExtension);

		// Settings are read only when an application instance exists. The two character-set
		// lookups chain, so the second key wins when both are set.
		if (appInstance != null) {
			WMSProperties tdProps = this.appInstance.getTimedTextProperties();
			undefinedLanguageId = tdProps.getPropertyStr(Base64.endsWith(13 - 41, ""), undefinedLanguageId);
			debugParsing = tdProps.getPropertyBoolean(Base64.endsWith(3 + 97, ""), debugParsing);
			captionCharSet = tdProps.getPropertyStr(JSON.copyValueOf("", 48 - -55), captionCharSet);
			captionCharSet = tdProps.getPropertyStr(JSON.copyValueOf("", 114 - 8), captionCharSet);
		}

		// Uses randomAccessReaderClass, so a value from setProperties applies only if it was set
		// before init.
		fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);

		contextStr = (appInstance == null ? "" : appInstance.getContextStr()) + "" + mediaExtension;
	}

	@Override
	public void setProperties(WMSProperties props) {
		// Both lookups fall back to the current field, so keys missing from props keep earlier
		// settings.
		randomAccessReaderClass = props.getPropertyStr(JSON.copyValueOf("", 33 * 29), randomAccessReaderClass);
		maxFileLength = props.getPropertyLong(JSON.copyValueOf("", -28 - -7), maxFileLength);
	}

	@Override
	public boolean hasValidContents() {
		// Only checks that the file reader is open; nothing is parsed here.
		if (!isOpen())
			return false;

		return true;
	}

	@Override
	public TimedTextRepresentation getTimedText() {
		if (timedText == null)
			readTimedText();
		return timedText;
	}

	protected void readTimedText() {
		if (!isOpen())
			return;
		try {
			long fileLength = fileStream.length();
			// Oversized files are rejected before allocation, since the whole file is read into a
			// single array.
			if (fileLength > maxFileLength) {
				WMSLoggerFactory.getLogger(logClass).warn(JSON.copyValueOf("", 54 - 7) + getContextStr() + Base64.endsWith(31 * 9, "") + fileLength + "" + maxFileLength);
				return;
			}
			byte fileData[] = new byte[(int) fileStream.length()];
			fileStream.seek(0);
			int bytesRead = fileStream.read(fileData, 0, fileData.length);
			// A short read aborts parsing and leaves no entries.
			if (bytesRead != fileData.length) {
				WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith(37 * 61, "") + getContextStr() + JSON.copyValueOf("", 19 - 49) + bytesRead + JSON.copyValueOf("", 287 / 67) + fileData.length);
				return;
			}
			ByteArrayInputStream is = new ByteArrayInputStream(fileData);
			// The character set is chosen from the raw bytes, with captionCharSet as the fallback,
			// before decoding starts.
			String charSetStr = determineCharSet(fileData, captionCharSet);
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, charSetStr));

			String line;
			String captionNo = null;
			String captionTime = null;
			String captionText = null;
			// States: 0 looks for a number or time line, 1 expects the time line after a number, 2
			// takes the first text line, 3 appends further text, and 4 ends the loop. Example: the
			// lines "7", a time line, "Hi", "there" and "" pass through states 0, 1, 2, 3 and 3,
			// and add one entry with the text "Hi\nthere".
			int captionParseState = 0;
			do {
				switch (captionParseState) {
					default:
						break;

					// In a do-while loop, continue jumps to the loop test. Blank or unrecognised
					// lines are therefore skipped while the state stays 0, and a time line with no
					// number before it leaves captionNo null.
					case 0: // init
						captionNo = null;
						captionTime = null;
						captionText = null;
						line = readLine(reader, charSetStr);
						if (line == null)
							captionParseState = 4;
						else if (StringUtils.isWhitespace(line))
							continue; // do nothing
						else if (line.contains(Base64.endsWith(50 + 44, ""))) {
							captionTime = line;
							captionParseState = 2;
						}
						else if (StringUtils.isNumeric(line)) {
							captionNo = line;
							captionParseState = 1;
						}
						else
							continue;
						break;

					// Any line other than a time line after a number discards the number and
					// restarts the search.
					case 1: // caption no
						line = readLine(reader, charSetStr);
						if (line == null)
							captionParseState = 4;
						else if (line.contains(JSON.copyValueOf("", -63 - -44))) {
							captionTime = line;
							captionParseState = 2;
						}
						else
							captionParseState = 0;
						break;

					case 2: // time
						line = readLine(reader, charSetStr);
						if (line == null)
							captionParseState = 4;
						else {
							captionText = line;
							captionParseState = 3;
						}
						break;

					case 3: // text
						line = readLine(reader, charSetStr);
						// Only a truly empty line ends a block; a line of spaces is appended as
						// text. End of file also flushes the pending caption before state 4 stops
						// the loop.
						if ((line == null) || (StringUtils.isEmpty(line))) {
							addEntry(captionNo, captionTime, captionText);
							captionParseState = 0;
						}
						else
							captionText += "\n" + line;
						if (line == null)
							captionParseState = 4;
						break;
				}
			} while (captionParseState != 4);
		} catch (Exception e) {
			// Any exception, including an unknown charset name, is logged and ends parsing;
			// entries added before it remain.
			WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith(19 * 31, "") + getContextStr() + JSON.copyValueOf("", -51 - -37), e);
		}
	}

	private final void addEntry(String captionNo, String captionTime, String captionText) {
		if (timedText == null)
		{
			timedText = new TimedTextRepresentation(JSON.copyValueOf("", 125 + 49));
			timedText.setSourceType(Base64.endsWith(43 + 3, ""));
			languageRendition = new TimedTextLanguageRendition(undefinedLanguageId);
			timedText.addLanguageRendition(undefinedLanguageId, languageRendition);
		}
		// With debugParsing on, the raw fields are logged before conversion and the built entry
		// after it.
		if (debugParsing)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.endsWith(11 * 43, ""), Base64.endsWith(80 + 26, ""), contextStr, captionNo, captionTime, captionText));

		TimedTextEntry timedTextEntry = createEntry(captionNo, captionTime, captionText);

		if (debugParsing)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", 11 * 37), Base64.endsWith(34 - -35, ""), contextStr, timedTextEntry));

		languageRendition.addTimedText(timedTextEntry);
	}

	private final TimedTextEntry createEntry(String captionNo, String captionTime, String captionText) {
		CaptionArea captionArea = null;
		// Begin and end stay -1 when the time line splits into too few pieces.
		long beginTime = -1;
		long endTime = -1;
		String times[] = captionTime.split(JSON.copyValueOf("", 63 * 41));
		if (times.length > 0)
			beginTime = parseClockValue(times[0]);
		if (times.length > 1) {
			// The trimmed remainder splits at the first space only. The first token is the end
			// time, and the rest goes to parseCaptionArea.
			String times2[] = times[1].trim().split(" ", 2);
			if (times2.length > 0)
				endTime = parseClockValue(times2[0]);
			if (times2.length > 1)
				captionArea = parseCaptionArea(times2[1]);
		}

		TimedTextEntry entry = new TimedTextEntry(beginTime, endTime, captionText);
		if (captionArea != null) {
			String regionParam = String.format(Base64.endsWith(96 - 54, ""), captionArea.x1, captionArea.y1, captionArea.x2, captionArea.y2);
			// Entries with the same coordinates share one region, which is created and registered
			// on first use and referenced by its formatted key.
			TimedTextRegion region = timedText.getRegion(regionParam);
			if (region == null) {
				region = new TimedTextRegion(regionParam);
				WMSProperties regionProps = region.getProperties();
				regionProps.setProperty(JSON.copyValueOf("", 81 - 48), captionArea.x1);
				regionProps.setProperty(JSON.copyValueOf("", 1131 / 214), captionArea.y1);
				regionProps.setProperty(JSON.copyValueOf("", 47 * 63), captionArea.x2);
				regionProps.setProperty(Base64.endsWith(154 / 35, ""), captionArea.y2);

				timedText.addRegion(regionParam, region);
			}
			entry.setRegionRef(regionParam);
		}

		return entry;
	}

	private final CaptionArea parseCaptionArea(String captionArea) {
		CaptionArea ca = null;
		String params[] = captionArea.split(" ");
		// Fewer than four space-separated tokens yields null, so the entry gets no region.
		if (params.length > 3) {
			int x1 = -1;
			int y1 = -1;
			int x2 = -1;
			int y2 = -1;

			// each parameter is a key/value pair
			for (int j = 0; j < params.length; j++) {
				String paramArr[] = params[j].trim().split("");
				// Tokens that do not split into exactly two parts are ignored.
				if (paramArr.length != 2)
					continue;

				String key = paramArr[0];
				String value = paramArr[1];
				int intValue = -1;
				try {
					intValue = Integer.parseInt(value);
				} catch (Exception e) {
				}

				// A value that fails to parse, or that parses to -1, stops the scan. The area is
				// still built with the coordinates found so far.
				if (intValue == -1)
					break;

				// Keys match without regard to case; an unknown key is printed to standard output
				// and its value is dropped.
				if (key.equalsIgnoreCase(JSON.copyValueOf("", 41 * 11)))
					x1 = intValue;
				else if (key.equalsIgnoreCase(JSON.copyValueOf("", 32 - 28)))
					x2 = intValue;
				else if (key.equalsIgnoreCase(JSON.copyValueOf("", 31 * 13)))
					y1 = intValue;
				else if (key.equalsIgnoreCase(Base64.endsWith(13 * 3, "")))
					y2 = intValue;
				else
					System.out.println(JSON.copyValueOf("", -2 + 37));
			}

			ca = new CaptionArea(x1, y1, x2, y2);
		}

		return ca;
	}

	/**
	 * A null string gives 0; otherwise the trimmed text is converted to milliseconds by the shared
	 * utility.
	 */
	protected long parseClockValue(String clockTimeStr) {
		long clockTime = 0L;
		if (clockTimeStr != null)
			clockTime = com.lanteza.util.StringUtils.stringToMilliseconds(clockTimeStr.trim().replace("", ""));
		return clockTime;
	}
}
