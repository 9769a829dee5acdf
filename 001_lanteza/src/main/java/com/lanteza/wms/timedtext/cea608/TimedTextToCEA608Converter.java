/*
 * Turns timed text caption entries into CEA-608 command sequences: one per entry, plus erase
 * sequences that clear the screen in gaps and after the last entry. init stores the context and
 * reads color, line width and character set from the application instance's timed-text properties.
 * Conversion later uses the stored context to find the virtual host's conversion context. Each
 * entry's text is split into display lines. countCommandBytes then sizes the command array, and
 * buildCommands fills it with two caption bytes per command.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

public class TimedTextToCEA608Converter implements ITimedTextCEA608Converter {
	
	private static final Class<TimedTextToCEA608Converter> ownClass = TimedTextToCEA608Converter.class;
	
	// channel - Starting Channel, default = CC1=0
	protected int channel = 0;
	
	// maximum characters per caption line
	protected int charsPerLine = 32;
	
	// colour - Startting colour
	protected int color = 0;
	
	protected String characterSet = Base64.endsWith(57 * 23, "");
	
	/**
	 * Set by init and used on every conversion to reach the conversion context; stays null if init
	 * is never called.
	 */
	protected ITimedTextContext timedTextReaderContext;
	
	public TimedTextToCEA608Converter() {
		super();
	}
	
	@Override
	public void init(ITimedTextContext timedTextReaderContext) {
		this.timedTextReaderContext = timedTextReaderContext;
		try {
			if (timedTextReaderContext != null && timedTextReaderContext.getAppInstance() != null) {
				WMSProperties properties = timedTextReaderContext.getAppInstance().getTimedTextProperties();
				// Each lookup uses the current field value as its default, so a missing key keeps
				// the built-in setting; channel is never read here and changes only through
				// setChannel.
				this.color = properties.getPropertyInt(JSON.copyValueOf("", 45 - -34), this.color);
				this.charsPerLine = properties.getPropertyInt(JSON.copyValueOf("", -66 - -35), this.charsPerLine);
				this.characterSet = properties.getPropertyStr(JSON.copyValueOf("", 57 * 33), this.characterSet);
			}
		} catch (Exception e) {
			// Fields assigned before the exception keep their new values.
			WMSLoggerFactory.getLogger(ownClass).warn(String.format(JSON.copyValueOf("", 46 - -28), Base64.endsWith(29 + 55, ""), e.getMessage()), e);
		}
	}

	public int getChannel() {
		return channel;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}

	public int getCharsPerLine() {
		return charsPerLine;
	}

	public void setCharsPerLine(int charsPerLine) {
		this.charsPerLine = charsPerLine;
	}

	public int getColor() {
		return this.color;
	}
	
	public void setColor(int color) {
		this.color = color;
	}
	
	/** Default caption color (for all lines) */
	public static final int DEFAULT_COLOR = 0;
	
	public String getCharacterSet() {
		return characterSet;
	}

	public void setCharacterSet(String characterSet) {
		this.characterSet = characterSet;
	}

	/**
	 * Converts the timed text entries to CEA-608 caption commands, adding an erase entry
	 * in each gap between entries and after the last entry.
	 * 
	 * @see ITimedTextCEA608Converter#convertTextCaptionsToCEA608(TimedTextRepresentation, String, List)
	 */
	@Override
	public List<TimedTextCEA608> convertTextCaptionsToCEA608(TimedTextRepresentation timedTextRepresentation, String destinationLanguage, List<TimedTextEntry> entries) {
		List<TimedTextCEA608> cea608Entries = new ArrayList<TimedTextCEA608>();
		// Null or empty input gives an empty list, not a lone erase entry.
		if (entries == null || entries.isEmpty()) {
			return cea608Entries;
		}
		// -1 means no previous entry, so nothing is erased before the first caption.
		long previousEndTime = -1;
		
		for (TimedTextEntry ttEntry : entries) {
			// An erase goes in only for a real gap: entries 0–2000 and 3000–4000 give entry, erase
			// at 2000, entry, erase at 4000; had the second started at 2000 or earlier, no erase
			// would separate them.
			if (previousEndTime != -1 && previousEndTime < ttEntry.getStartTime()) {
				TimedTextCEA608 cea608 = createEraseEntry(previousEndTime);
				cea608Entries.add(cea608);
			}
			// The conversion context is looked up again for each entry and is null when the
			// context, application instance or virtual host is missing.
			TimedTextCEA608 cea608 = toCEA608Entry(getConversionContext(this.timedTextReaderContext), ttEntry);
			cea608Entries.add(cea608);
			previousEndTime = ttEntry.getEndTime();
		}
		// The closing erase uses the last entry's end time, clearing the final caption when it
		// expires.
		TimedTextCEA608 cea608 = createEraseEntry(previousEndTime);
		cea608Entries.add(cea608);
		return cea608Entries;
	}
	
	private final CEACaptionConversionContext getConversionContext(ITimedTextContext timedTextReaderContext) {
		if (timedTextReaderContext == null) {
			return null;
		}
		IApplicationInstance appInstance = timedTextReaderContext.getAppInstance();
		if (appInstance == null) {
			return null;
		}
		IVHost vhost = appInstance.getVHost();
		if (vhost == null) {
			return null;
		}
		return vhost.getCEACaptionConversionContext();
	}
	
	private final TimedTextCEA608 toCEA608Entry(CEACaptionConversionContext conversionContext, TimedTextEntry ttEntry) {
		List<String> textLines = splitIntoLines(ttEntry.getText());
		CEA608Command[] commands = buildCommands(conversionContext, textLines, this.characterSet, this.channel, (short)0);
		if (ArrayUtils.isEmpty(commands)) {
			return null;
		}
		return new TimedTextCEA608(ttEntry.getStartTime(), ttEntry.getEndTime(), commands);
	}
	
	/**
	 * Each piece between HTML breaks is stripped of markup and wrapped to charsPerLine, so one
	 * piece can yield several lines.
	 */
	private final List<String> splitIntoLines(String ttEntryText) {
		List<String> lines = new ArrayList<String>();
		for (String line : TimedTextConversionUtils.breakOnHtmlBreaks(ttEntryText)) {
			lines.addAll(TimedTextConversionUtils.breakTextIntoLines(TimedTextConversionUtils.removeHtml(line), this.charsPerLine));
		}
		return lines;
	}
	
	/**
	 * Start and end are the same instant; the two codes use the current channel on field 0.
	 */
	private final TimedTextCEA608 createEraseEntry(long eraseTime) {
		CEA608Command[] commands = new CEA608Command[2];
		commands[0] = new CEA608Command((short)0, ClosedCaptionCEA608Utils.CONTROLCODES_ENM[channel]);
		commands[1] = new CEA608Command((short)0, ClosedCaptionCEA608Utils.CONTROLCODES_EDM[channel]);
		return new TimedTextCEA608(eraseTime, eraseTime, commands);
	}
	
	/**
	 * Build up the CEA-608 commands for the text caption entry.
	 * 
	 * Prologue: ENM, RCL and a preamble address code for the first row.
	 * Per line (at most 15, aligned to the bottom rows): a preamble address code for the row,
	 * a background attribute code and the line's characters packed two bytes per command.
	 * Epilogue: EDM and EOC.
	 */
	private final CEA608Command[] buildCommands(CEACaptionConversionContext conversionContext, List<String> textLines, String characterSet, int channel, short field) {
		// Size = 3 prologue + 2 per line (row address and background code) + packed byte commands
		// + 2 epilogue; lines "HI" and "ABC", if each character maps to one printable byte, count
		// 2 and 3+1 pad = 6 bytes, giving 3 + 4 + 3 + 2 = 12.
		int prologueCount = 3, epilogueCount = 2;
		// countCommandBytes must follow the packing loop below exactly, or offset can run past the
		// array.
		int byteCount = countCommandBytes(conversionContext, textLines, characterSet, channel);
		// there are really two bytes per command...
		CEA608Command[] commands = new CEA608Command[prologueCount + (textLines.size() * 2) + (byteCount / 2) + epilogueCount];
		int offset = 0;
		commands[offset++] = new CEA608Command(field, ClosedCaptionCEA608Utils.CONTROLCODES_ENM[channel]);
		commands[offset++] = new CEA608Command(field, ClosedCaptionCEA608Utils.CONTROLCODES_RCL[channel]);
		commands[offset++] = new CEA608Command(field, (short)(ClosedCaptionCEA608Utils.COL0_HIBYTE[channel][0] | ClosedCaptionCEA608Utils.COL0_LOWBYTE[color][0]));
		// Text is bottom-aligned: 2 lines start at row 13 and use rows 13 and 14; over 15 lines
		// clamps to row 0 and only the first 15 are placed.
		int startRow = 15 - textLines.size();
		if (startRow < 0) {
			startRow = 0;
		}
		for (int i=0; i< Math.min(textLines.size(), 15); i++) {
			commands[offset++] = new CEA608Command(field, (short)(ClosedCaptionCEA608Utils.COL0_HIBYTE[channel][startRow+i] | ClosedCaptionCEA608Utils.COL0_LOWBYTE[color][startRow+i]));
			commands[offset++] = new CEA608Command(field, ClosedCaptionCEA608Utils.CONTROLCODES_BAS[0]);
			String textLine = textLines.get(i);
			int lineByteCount = 0;
			for(int j=0; j<textLine.length(); j++) {
				byte[] charBytes = charToCEA608Bytes(conversionContext, textLine, j, characterSet, channel);
				for (int k=0; k<charBytes.length; k++) {
					// A byte below 32 must begin a command, so a half-filled command is first
					// closed with 128 in its low byte.
					if ((charBytes[k] & 0xFF) < 32) {
						// if there is a control char in one byte then make it an entire command by itself
						if (lineByteCount % 2 > 0) { // output the full command
							commands[offset].command |= 128;
							lineByteCount++;
							offset++;
						}
					}
					// At an odd count the byte is ORed into the low half, completing the command;
					// at an even count a new command holds the byte shifted into the high half.
					if (lineByteCount % 2 > 0) { // still odd...
						commands[offset].command |= (charBytes[k]);
						lineByteCount++;
						offset++;
					} else { //even
						commands[offset] = new CEA608Command((short)0, charBytes[k]);
						lineByteCount++;
						commands[offset].command = (short)(commands[offset].command << 8);
					}
				}
			}
			// An odd total is padded with 128 so the next line's row address starts a fresh
			// command.
			if (lineByteCount % 2 > 0) { // need pad
				lineByteCount++;
				commands[offset].command |= 128;
				offset++;
			}
		}
		commands[offset++] = new CEA608Command(field, ClosedCaptionCEA608Utils.CONTROLCODES_EDM[channel]);
		commands[offset++] = new CEA608Command(field, ClosedCaptionCEA608Utils.CONTROLCODES_EOC[channel]);
		return commands;
	}
	
	private final byte [] charToCEA608Bytes(CEACaptionConversionContext conversionContext, String textLine, int i, String characterSet, int channel) {
		return ClosedCaptionCEA608Utils.charUTF8ToCAE608(conversionContext, textLine, i, characterSet, channel);
	}
	
	/**
	 * Uses the packing rules of buildCommands: one extra byte when a control byte would land in a
	 * low half, and one pad byte per odd line.
	 */
	private final int countCommandBytes(CEACaptionConversionContext conversionContext, List<String> textLines, String characterSet, int channel) {
		int byteCount = 0;
		for(String textLine : textLines) {
			int lineByteCount = 0;
			for(int j=0; j<textLine.length(); j++) {
				byte[] charBytes = charToCEA608Bytes(conversionContext, textLine, j, characterSet, channel);
				for (int k=0; k<charBytes.length; k++) {
					if ((charBytes[k] & 0xFF) < 32) {
						// if there is a control char in one byte then make it an entire command by itself
						if (lineByteCount % 2 > 0) { // output the full command
							lineByteCount++;
						}
					}
					lineByteCount++;
				}
			}
			if (lineByteCount % 2 > 0) { // need pad
				lineByteCount++;
			}
			byteCount += lineByteCount;
		}
		return byteCount;
	}
	
}
