/*
 * Converts CEA-608 closed-caption byte pairs into TimedTextEntry captions and XDS records. The
 * outer converter owns two field converters, hands each TimedTextCEA608 chunk to the enabled ones,
 * and merges what they queue. Each field converter keeps only the commands for its own field and
 * strips parity. It then dispatches each pair as an XDS code, a control code, XDS payload, null
 * padding or printable characters. Per-field state decides where characters are drawn and when a
 * memory becomes a caption: the caption mode, the current channel, a displayed and a buffer memory
 * per channel, and the raw bytes since the last entry. Callers feed chunks in time order with
 * processNext, call flush to push out held text, and drain results with getPendingCaptions and
 * getPendingXDSData; warnings and errors go to a pluggable handler that defaults to this
 * converter's own logging.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements the error-handler interface itself, so that with no other handler set, parser
 * problems reach handleParserWarning and handleParserError at the end of this class and are
 * logged.
 */
public class CEA608ToTimedTextConverter implements ICEA608TimedTextParserErrorHandler
{
	private static final Class<CEA608ToTimedTextConverter> logClass = CEA608ToTimedTextConverter.class;
	
	/**
	 * Defaults to this object; notifyParserWarning and notifyParserError test it for null, so
	 * setting null silences all parser notifications.
	 */
	private ICEA608TimedTextParserErrorHandler parserErrorHandler = this;
	/**
	 * Index equals the field number given to each converter in the constructor; only index 1 has
	 * its XDS parsing switched by setXDSParsingEnabled.
	 */
	private CEA608ToTimedTextSingleFieldConverter[] fieldConverters = null;
	private boolean warningsEnabled = true;
	private boolean errorsEnabled = true;
	private boolean debugVerbose = false;
	/**
	 * Prefixed to every log line and context error written by this class and its field converters;
	 * empty until setContextStr is called.
	 */
	protected String contextStr = "";
	
	/**
	 * Mirrors the value last pushed to both field converters; the converters act on their own
	 * copies.
	 */
	private boolean skipParityWarnings = false;		// by default, use parity warnings
	/**
	 * Four slots exist, but setFieldEnabled and isFieldEnabled only reach indices 0 and 1; both
	 * start enabled, so both fields are parsed by default.
	 */
	private boolean[] fieldEnabled = {true, true, false, false};
	
    public CEA608ToTimedTextConverter()
    {
        super();
        
        // Each field converter gets its field number and this object as parent, so its warnings
        // and errors pass through notifyParserWarning and notifyParserError below.
        fieldConverters = new CEA608ToTimedTextSingleFieldConverter[2];
        fieldConverters[0] = new CEA608ToTimedTextSingleFieldConverter((short)0, this);
        fieldConverters[1] = new CEA608ToTimedTextSingleFieldConverter((short)1, this);
    }

	/**
	 * The range check uses the number of converters, so only 0 and 1 are accepted;
	 * setFieldEnabled((short)2, true) changes nothing. The flag is read on each processNext, and
	 * disabling a field leaves its already queued captions in place.
	 */
	public void setFieldEnabled(short fieldIndex, boolean enabled)
	{
		if (fieldIndex < 0 || fieldIndex > (fieldConverters.length-1))
			return;
		fieldEnabled[fieldIndex] = enabled;
	}
	
	/**
	 * Returns false for any index other than 0 or 1, whatever the array holds.
	 */
	public boolean isFieldEnabled(short fieldIndex)
	{
		if (fieldIndex < 0 || fieldIndex > (fieldConverters.length-1))
			return false;
		return fieldEnabled[fieldIndex];
	}
	
	/**
	 * Only the converter for field index 1 receives this switch, so field 0 keeps XDS parsing off
	 * and never moves a finished XDS record into its completed list.
	 */
	public void setXDSParsingEnabled(boolean enabled)
	{
		this.fieldConverters[1].setXDSParsingEnabled(enabled);
	}
	
	public boolean isXDSParsingEnabled()
	{
		return this.fieldConverters[1].isXDSParsingEnabled();
	}
	
	/**
	 * returns the currently set parser error handler.
	 * @return the currently set parser error handler
	 */
	public ICEA608TimedTextParserErrorHandler getParserErrorHandler()
	{
		return parserErrorHandler;
	}

	/**
	 * Allows you to set the error handler called if there is a parse error/warning.
	 * Set to null to have nothing called.
	 * @param handler  a handler that can handle warnings/errors or notifs if something is wrong with CEA-608 parsing
	 */
	public void setParserErrorHandler(ICEA608TimedTextParserErrorHandler handler)
	{
		this.parserErrorHandler = handler;
	}

	/**
	 * returns whether or not verbose parsing debug is enabled
	 * @return true if verbose parsing errors are logged
	 */
	public boolean isDebugVerboseParsing()
	{
		return debugVerbose;
	}
	
	/**
	 * Set if you want logging of every byte pair, along with the command description.
	 * Warning - this can be a large amount of logging.
	 * @param debugVerbose if true, log every control code at info level
	 */
	public void setDebugVerboseParsing(boolean debugVerbose)
	{
		this.debugVerbose = debugVerbose;
		this.fieldConverters[0].setDebugVerboseParsing(debugVerbose);
		this.fieldConverters[1].setDebugVerboseParsing(debugVerbose);
	}
	
	public boolean isSkipParityWarnings()
	{
		return skipParityWarnings;
	}

	/**
	 * Pushes the flag to both field converters; when set, verifyParity accepts every pair without
	 * calling checkParity.
	 */
	public void setSkipParityWarnings(boolean skipParityWarnings)
	{
		this.skipParityWarnings = skipParityWarnings;
		this.fieldConverters[0].setSkipParityWarnings(skipParityWarnings);
		this.fieldConverters[1].setSkipParityWarnings(skipParityWarnings);
	}

	/**
	 * Both enabled converters see the whole chunk, field 0 first; each keeps only the commands
	 * whose field matches its own.
	 */
	public void processNext(TimedTextCEA608 nextChunk)
    {
		if (fieldEnabled[0])
			fieldConverters[0].processNext(nextChunk);		
		if (fieldEnabled[1])
			fieldConverters[1].processNext(nextChunk);		
    }
	
	/**
	 * Calls flush on both converters whether or not the field is enabled, so text held in either
	 * memory set is turned into pending captions.
	 */
	public void flush()
	{
		fieldConverters[0].flush();
		fieldConverters[1].flush();
	}
	
	/**
	 * Holds this object's lock while each converter also takes its own list lock, so the two
	 * checks run as one step against other callers of these methods.
	 */
	public boolean hasPendingCaption()
	{
		synchronized(this)
		{
			return fieldConverters[0].hasPendingCaption() || fieldConverters[1].hasPendingCaption();
		}
	}
	
	/**
	 * Drains rather than copies: each converter clears its list as it hands it over, so a caption
	 * is returned once. Field 0 captions come before field 1 captions, and an empty list comes
	 * back when nothing is pending.
	 */
	public ArrayList<TimedTextEntry> getPendingCaptions()
	{
		ArrayList<TimedTextEntry> toReturn = new ArrayList<TimedTextEntry>();
		
		if (hasPendingCaption())
		{
			synchronized(this)
			{
				toReturn.addAll(fieldConverters[0].getPendingCaptions());
				toReturn.addAll(fieldConverters[1].getPendingCaptions());
			}
		}
		
		return toReturn;
	}

	public boolean hasPendingXDSData()
	{
		synchronized(this)
		{
			return fieldConverters[0].hasPendingXDSData() || fieldConverters[1].hasPendingXDSData();
		}
	}
	
	/**
	 * Drains completed XDS records the same way as getPendingCaptions, field 0 first; because only
	 * field 1 can complete records, they all come from that converter.
	 */
	public ArrayList<XDSCommand> getPendingXDSData()
	{
		ArrayList<XDSCommand> toReturn = new ArrayList<XDSCommand>();
		
		if (hasPendingXDSData())
		{
			synchronized(this)
			{
				toReturn.addAll(fieldConverters[0].getPendingXDSData());
				toReturn.addAll(fieldConverters[1].getPendingXDSData());
			}
		}
		
		return toReturn;
	}

	/**
	 * Looks up the description for the value and marks the command invalid only when that
	 * description equals the string from the JSON.copyValueOf lookup; every other value passes.
	 * handleXDSData relies on this to decide whether to enter XDS mode.
	 */
	public boolean isValidXDSCommand(final short commandValue) {
		boolean isValid = true;
		final String desc = CEA608XDSUtils.getXDSCommandString(commandValue);

		if (
			JSON.copyValueOf("", 47 * 43).equals(desc)
		) {
			isValid = false;
		}

		return isValid;
	}

	/**
	 * Per-field state machine. As an inner class it reads the outer contextStr and logClass, and
	 * it sends notifications back through the parent passed in its constructor.
	 */
	class CEA608ToTimedTextSingleFieldConverter {
		private CEA608ToTimedTextConverter parentConverter;
		private short field = 0;
		private boolean debugVerbose = false;
		private boolean skipParityWarnings = false;

		/**
		 * Raw value, parity included, of the last control code acted on; 0 means none. It lets the
		 * second copy of a doubled control code be skipped.
		 */
		private short lastCommand;
		// 0 off, 1 pop-on, 2-4 roll-up, 5 paint-on, 6 text, 7 ITV, 8 XDS
		private int mode = 0;
		/**
		 * Mode in force before an XDS start or continuation code; the XDS end code restores it.
		 */
		private int xdsPriorMode = 0;
		/**
		 * Channel taken from the latest control code. Character drawing, tabs and backspace use
		 * this field, not the channel of their own command.
		 */
		private short channel = 0;
		/**
		 * Start time for the next roll-up, paint-on or carriage-return entry; -1 means unset, and
		 * processNext or setPopOnMode then fills it with the current time.
		 */
		protected long currentStartTime = -1;
		/**
		 * Start time of the chunk being processed, shared by every command in that chunk; it is
		 * the end time, or both times, of any entry built meanwhile.
		 */
		protected long currentTime = 0;
		private long lastDrawTime = -1;
		private long lastEventTime = -1;
		
		/**
		 * One memory per caption channel in each array. Pop-on text is drawn into the displayed
		 * memory, and EOC then swaps it into the buffer slot to read it. Roll-up and paint-on text
		 * is drawn straight into the buffer memory.
		 */
		private CEA608DisplayMemory[] displayedMemories = null;
		private CEA608DisplayMemory[] bufferMemories = null;
		/**
		 * Guarded by its own monitor, since it is filled during parsing and drained by
		 * getPendingCaptions.
		 */
		private ArrayList<TimedTextEntry> pendingCaptions = new ArrayList<TimedTextEntry>();
		
		/**
		 * Record currently receiving payload bytes; null when no valid XDS start or continuation
		 * is open, in which case payload pairs are dropped.
		 */
		private XDSCommand currentXDS = null;
		private ArrayList<XDSCommand> completedXDS = new ArrayList<XDSCommand>();
		/**
		 * Open records keyed by their start-code value, so that a continuation code can resume
		 * filling the record its class started.
		 */
		private HashMap<Short, XDSCommand> xdsCommands = new HashMap<Short, XDSCommand>();
		private boolean xdsParsingEnabled = false;
		
		private boolean[] channelEnabled = {true,true};
		private boolean[] channelVisible = {true,true};
		
		/**
		 * Once a warning or error is passed up, later ones are suppressed until a mode change
		 * clears this flag, giving at most one notification per mode period.
		 */
		private boolean notifying = false;
		
		/**
		 * Parity-stripped high and low bytes of every accepted pair since the last entry was
		 * built; the bytes are attached to that entry and cleared. Pairs that fail parity are
		 * never added.
		 */
		private ArrayList<Byte> pendingBytes = new ArrayList<Byte>();
		
		public CEA608ToTimedTextSingleFieldConverter(short field, CEA608ToTimedTextConverter parentConverter) {
			this.parentConverter = parentConverter;
			this.field = field;
			
			displayedMemories = new CEA608DisplayMemory[2];
			displayedMemories[0] = new CEA608DisplayMemory((short)0, this);
			displayedMemories[1] = new CEA608DisplayMemory((short)1, this);
			
			bufferMemories = new CEA608DisplayMemory[2];
			bufferMemories[0] = new CEA608DisplayMemory((short)0, this);
			bufferMemories[1] = new CEA608DisplayMemory((short)1, this);
		}
		
		public void setXDSParsingEnabled(boolean enabled)
		{
			xdsParsingEnabled = enabled;
		}
		
		public boolean isXDSParsingEnabled()
		{
			return xdsParsingEnabled;
		}
		
		public boolean isDebugVerboseParsing()
		{
			return debugVerbose;
		}
		
		public void setDebugVerboseParsing(boolean debugVerbose)
		{
			this.debugVerbose = debugVerbose;
		}

		public boolean isSkipParityWarnings()
		{
			return skipParityWarnings;
		}

		public void setSkipParityWarnings(boolean skipParityWarnings)
		{
			this.skipParityWarnings = skipParityWarnings;
		}
		
		/**
		 * The chunk's start time becomes currentTime for all its commands. currentStartTime is set
		 * only when unset, for example on the first chunk or after EOC reset it to -1.
		 */
		public void processNext(TimedTextCEA608 nextChunk) {
			currentTime = nextChunk.getStartTime();
			
			if (currentStartTime == -1) {
				currentStartTime = currentTime;
			}
			
			for (CEA608Command command : nextChunk.ccCommands) {
				if (command.field == field) {
					parseCommand(command);
				}
			}
		}
		
		/**
		 * In roll-up or paint-on mode, text still in a channel's buffer becomes an entry through
		 * flushBuffer. Otherwise a synthetic EOC, built from CONTROLCODES_EOC indexed by channel,
		 * pushes out what a displayed memory holds. Raw bytes are discarded afterwards so they do
		 * not leak into the next entry.
		 */
		public void flush() {
			if (isBufferedMode()) {
				if (bufferMemories[0] != null) {
					if (bufferMemories[0].hasCharacters()) {
						flushBuffer((short)0);
					}
				}
				if (bufferMemories[1] != null) {
					if (bufferMemories[1].hasCharacters()) {
						flushBuffer((short)1);
					}
				}
			}
			else {
				if (displayedMemories[0] != null) {
					if (displayedMemories[0].hasCharacters()) {
						handleControlCodeEOC(new CEA608Command(field, ClosedCaptionCEA608Utils.CONTROLCODES_EOC[0]));
					}
				}
				if (displayedMemories[1] != null) {
					if (displayedMemories[1].hasCharacters()) {
						handleControlCodeEOC(new CEA608Command(field, ClosedCaptionCEA608Utils.CONTROLCODES_EOC[1]));
					}
				}
			}
			pendingBytes.clear();
		}

		public boolean hasPendingCaption() {
			if (pendingCaptions == null)
				return false;
			
			synchronized(pendingCaptions) {
				return !pendingCaptions.isEmpty();
			}
		}
		
		/**
		 * Copies and clears under the list lock, so a caption added concurrently is either
		 * returned now or kept for the next call, never lost.
		 */
		public ArrayList<TimedTextEntry> getPendingCaptions() {
			ArrayList<TimedTextEntry> toReturn = new ArrayList<TimedTextEntry>();
			
			if (hasPendingCaption()) {
				synchronized(pendingCaptions) {
					toReturn.addAll(pendingCaptions);
					pendingCaptions.clear();
				}
			}
			
			return toReturn;
		}
		
		public boolean hasPendingXDSData() {
			if (completedXDS == null)
				return false;

			synchronized(completedXDS) {
				return !completedXDS.isEmpty();
			}
		}
		
		public ArrayList<XDSCommand> getPendingXDSData() {
			ArrayList<XDSCommand> toReturn = new ArrayList<XDSCommand>();
			
			if (hasPendingXDSData()) {
				synchronized(completedXDS) {
					toReturn.addAll(completedXDS);
					completedXDS.clear();
				}
			}
			
			return toReturn;
		}
		
		/**
		 * Returns false only when the pair fails parity. Otherwise the pair is consumed, even if
		 * no parser claimed it. Example: raw 0x9420 strips to high 0x14 and low 0x20, which is a
		 * control code and reaches parseMiscControl, where low 0x20 selects RCL.
		 */
		protected boolean parseCommand(CEA608Command command) {
			short originalCommandValue = command.command;
			
			if (!verifyParity(command)) {
				return false;
			}
			
			// AND the parity bit off and shift the high byte by one byte
			byte highByte = (byte)((command.command & 0x7F00) >> 0x08);
			byte lowByte = (byte)(command.command & 0x7F);
			
			// Bytes are recorded before dispatch, so padding, XDS and doubled control codes all
			// appear in the raw data of the next entry.
			pendingBytes.add(Byte.valueOf(highByte));
			pendingBytes.add(Byte.valueOf(lowByte));
			
			short field = command.field;
			
			// XDS
			if (isXDSCode(highByte, lowByte)) {
				// XDS codes (high byte 0x01 to 0x0F) are tested before control codes, so they
				// never reach the caption parsers below.
				if (parseXDSControlCode(command)) {
					return true;
				}
				notifyParserWarning(String.format(Base64.endsWith(906 / 219, ""), command));
				return true;
			}
			
			// regular closed caption parsing
			if (isControlCode(highByte)) {
				// pass control code
				if (command.command == lastCommand) {
					// Control codes are commonly sent twice. The second identical raw value is
					// skipped and lastCommand reset, so a third copy would be acted on again.
					lastCommand = 0;
					return true;
				}
				else {
					// Channel and lastCommand are updated before dispatch, so every handler below
					// sees the channel of this command.
					channel = command.getCCChannel();
					lastCommand = originalCommandValue;
				}
				
				// The first parser that claims the command wins, so the order settles overlaps.
				// For example, 0x11 with low 0x20 to 0x2F passes both the midrow test and the
				// masked extended-character test, and is treated as midrow because that parser
				// runs first.
				if (parseMiscControl(command)) {
					return true;
				}
				if (parsePreambleControl(command)) {
					return true;
				}
				if (parseMidrowControl(command)) {
					return true;
				}
				if (parseExtendedCharacterControl(command)) {
					return true;
				}
				if (parseNorpakControl(command)) {
					return true;
				}
				if (parseControlCode(command)) {
					return true;
				}

				// Reached when no parser claimed the code; parseControlCode has already reset
				// lastCommand, so a repeat of the same code is tried again.
				handleUnhandledCommand(command);
				return true;
			}	// end if is command
			
			// this is an xds byte pair
			if (mode == 8) {
				// After an XDS start or continuation has set mode 8, non-control pairs are payload
				// rather than text. Control codes above still interrupt and are handled normally.
				appendXDSBytes(command, highByte, lowByte);
				return true;
			}
			
			// manage padding
			if ((highByte == 0) && (lowByte == 0)) {
				// A 0x00 0x00 pair outside XDS mode is passed to the padding hook and leaves
				// lastCommand unchanged, so padding between the two copies of a doubled control
				// code does not stop the skip.
				handleExtendedNullPadding(command);
				return true;
			}
			
			// Text between two identical control codes clears lastCommand, so the second one is
			// treated as new rather than as a duplicate.
			lastCommand = 0;

			handleCharacterPair(command, highByte, lowByte);
			
			return true;
		}
	
		/**
		 * The high byte is decoded before the low byte so characters reach memory in transmission
		 * order. The decoded values are used only in the verbose log line; drawing happens inside
		 * handleCharacter.
		 */
		private final void handleCharacterPair(CEA608Command command, byte highByte, byte lowByte) {
			Character highChar  = null;
			Character lowerChar = null;

			if (!isPaddingByte(highByte)) {
				highChar = decodeCharacter(command, highByte);
			}
			lowerChar = decodeCharacter(command, lowByte);
			if (debugVerbose) {
				logCommand(command, String.format(Base64.endsWith(169 / 44, ""), highByte, lowByte, (highChar == null) ? "" : highChar, (lowerChar == null) ? "" : lowerChar));
			}
		}
		
		/**
		 * Zero bytes are dropped, so a pair 0x41 0x00 adds just 0x41 to the open record. Payload
		 * arriving while no record is open is discarded after the optional log.
		 */
		private final void appendXDSBytes(CEA608Command command, byte highByte, byte lowByte) {
			if (debugVerbose && xdsParsingEnabled) {
				logCommand(command, String.format(JSON.copyValueOf("", -33 - -52), highByte, lowByte));
			}
			if (currentXDS == null) {
				return;
			}
			if (highByte != 0) {
				currentXDS.add(highByte);
			}
			if (lowByte != 0) {
				currentXDS.add(lowByte);
			}
		}
		
		/**
		 * Bytes below 0x20 give no character, so a padded low byte such as 0x00 produces nothing
		 * and never reaches handleCharacter.
		 */
		private final Character decodeCharacter(CEA608Command command, byte charByte) {
			if (charByte < 0x20) {
				return null;
			}
			if (charByte > 0x7F) {
				return null;
			}
			
			return handleCharacter(command, charByte);
		}
		
		private final boolean isPaddingByte(byte testByte) {
			return false;
		}
		
		/**
		 * Always claims the command; since isXDSCode requires a high byte of at least 0x01,
		 * everything here goes to handleXDSData.
		 */
		protected boolean parseXDSControlCode(CEA608Command command) {
			byte highByte = command.getHighByteNoParity();
			byte lowByte = command.getLowByteNoParity();
			
			if ((highByte == 0) && (lowByte == 0)) {
				handleExtendedNullPadding(command);
				return true;
			}
			
			handleXDSData(command, highByte, lowByte);
			return true;
		}
		
		/**
		 * Masking with 0x77 folds high byte 0x1F onto 0x17, so both channels match; low bytes 0x24
		 * to 0x2A are claimed and only logged.
		 */
		protected boolean parseNorpakControl(CEA608Command command) {
			byte commandByteMSB = (byte)(command.getHighByteNoParity() & 0x77);
			byte commandByteLSB = (byte)command.getLowByteNoParity();
			
			if ((commandByteMSB == 0x17)
				&& (commandByteLSB >= 0x24)
				&& (commandByteLSB <= 0x2A)) {
				handleNorpakCommand(command);
				return true;
			}
			return false;
		}
	
		/**
		 * Masking with 0x77 folds 0x19, 0x1A and 0x1B onto 0x11, 0x12 and 0x13, and any low byte
		 * is claimed. For 0x11 and 0x19, low bytes 0x20 to 0x2F never get here, because
		 * parseMidrowControl claims all sixteen of them first.
		 */
		protected boolean parseExtendedCharacterControl(CEA608Command command) {
			byte commandByteMSB = (byte)(command.getHighByteNoParity() & 0x77);
			byte commandByteLSB = (byte)command.getLowByteNoParity();
			
			if ((commandByteMSB != 0x11) && (commandByteMSB != 0x12) && (commandByteMSB != 0x13)) {
				return false;
			}
			handleExtendedCharacter(command, commandByteLSB);
			return true;
		}
	
		/**
		 * Only high bytes 0x11 and 0x19 with low 0x20 to 0x2F are claimed. The logMessage lookup
		 * is used as the description in the log line.
		 */
		protected boolean parseMidrowControl(CEA608Command command) {
			
			boolean parsed = false;
			
			byte commandByteMSB = (byte)(command.getHighByteNoParity());
			byte commandByteLSB = (byte)command.getLowByteNoParity();
			
			if (((commandByteMSB != 0x11) && (commandByteMSB != 0x19)) || (commandByteLSB < 0x20) || (commandByteLSB > 0x2F)) {
				return parsed;
			}
			
			String logMessage = "";
			// Even low bytes set a colour without underline and odd ones with underline. 0x2E sets
			// italics only and 0x2F italics with underline, both with the colour argument -1.
			switch (commandByteLSB) {
				case 0x20:	// white
					logMessage = Base64.endsWith(69 + 11, "");
					applyForegroundColor(command, -1L, false, false, logMessage);
					parsed = true;
					break;
					
				case 0x21:	// white underline
					logMessage = Base64.endsWith(50 - 4, "");
					applyForegroundColor(command, -1L, true, false, logMessage);
					parsed = true;
					break;
					
				case 0x22:	// green
					logMessage = JSON.copyValueOf("", 625 / 140);
					applyForegroundColor(command, -16711936L, false, false, logMessage);
					parsed = true;
					break;
					
				case 0x23:	// green underline
					logMessage = JSON.copyValueOf("", -22 + 36);
					applyForegroundColor(command, -16711936L, true, false, logMessage);
					parsed = true;
					break;
					
				case 0x24:	// blue
					logMessage = JSON.copyValueOf("", 12 + 35);
					applyForegroundColor(command, -16776961L, false, false, logMessage);
					parsed = true;
					break;
					
				case 0x25:	// blue underline
					logMessage = Base64.endsWith(17 * 11, "");
					applyForegroundColor(command, -16776961L, true, false, logMessage);
					parsed = true;
					break;
					
				case 0x26:	// cyan
					logMessage = JSON.copyValueOf("", -3 - -40);
					applyForegroundColor(command, -16711681L, false, false, logMessage);
					parsed = true;
					break;
					
				case 0x27:	// cyan underline
					logMessage = JSON.copyValueOf("", 93 + 3);
					applyForegroundColor(command, -16711681L, true, false, logMessage);
					parsed = true;
					break;
					
				case 0x28:	// red
					logMessage = Base64.endsWith(119 + 99, "");
					applyForegroundColor(command, -65536L, false, false, logMessage);
					parsed = true;
					break;
					
				case 0x29:	// red underline
					logMessage = Base64.endsWith(37 - 17, "");
					applyForegroundColor(command, -65536L, true, false, logMessage);
					parsed = true;
					break;
					
				case 0x2A:	// yellow
					logMessage = Base64.endsWith(256 / 60, "");
					applyForegroundColor(command, -256L, false, false, logMessage);
					parsed = true;
					break;
					
				case 0x2B:	// yellow underline
					logMessage = Base64.endsWith(39 * 41, "");
					applyForegroundColor(command, -256L, true, false, logMessage);
					parsed = true;
					break;
				
				case 0x2C:
					logMessage = Base64.endsWith(2 - 59, "");
					applyForegroundColor(command, -65281L, false, false, logMessage);										
					parsed = true;
					break;

				case 0x2D:
					logMessage = Base64.endsWith(71 - 60, "");
					applyForegroundColor(command, -65281L, true, false, logMessage);					
					parsed = true;
					break;

				case 0x2E:
					logMessage = JSON.copyValueOf("", 29 * 19);
					applyForegroundStyle(command, false, true, logMessage);		// i/u
					parsed = true;
					break;
					
				case 0x2F:
					logMessage = Base64.endsWith(966 / 208, "");
					applyForegroundStyle(command, true, true, logMessage);		// i/u
					parsed = true;
					break;
					
				default:
					break;
			}
			return parsed;
		}
	
		/**
		 * Always styles the displayed memory of the command's own channel, whatever the mode, and
		 * passes italics through unchanged; the colour is logged with the description only when
		 * verbose.
		 */
		private final void applyForegroundColor(CEA608Command command, long color, boolean underline, boolean italics, String desc) {
			String logMessage = String.format(Base64.endsWith(-55 - -28, ""), desc, color);
			if (debugVerbose) {
				logCommand(command, logMessage);
			}
			
			short channelForMem = command.getCCChannel();
			displayedMemories[channelForMem].handleForegroundControl(color, underline, italics);
		}
		
		/**
		 * Applies style flags with colour -1 to the displayed memory of the command's channel.
		 */
		private final void applyForegroundStyle(CEA608Command command, boolean underline, boolean italics, String desc) {
			String logMessage = desc;
			if (debugVerbose) {
				logCommand(command, logMessage);
			}
			short channelForMem = command.getCCChannel();
			displayedMemories[channelForMem].handleForegroundControl(-1L, underline, italics);
		}
	
		/**
		 * High bytes 0x14, 0x15, 0x1C and 0x1D with low 0x20 to 0x2F map to the sixteen caption
		 * commands, for example 0x14 0x2C to EDM and 0x1C 0x2F to EOC. High 0x17 or 0x1F with low
		 * 0x21 to 0x23 map to tab offsets of 1 to 3 columns. Anything else returns false for the
		 * next parser.
		 */
		protected boolean parseMiscControl(CEA608Command command) {
			boolean parsed = false;
			
			byte commandByteMSB = (byte)(command.getHighByteNoParity());
			byte commandByteLSB = (byte)command.getLowByteNoParity();
			
			if ((commandByteMSB == 0x14) || (commandByteMSB == 0x15) || (commandByteMSB == 0x1C) || (commandByteMSB == 0x1D)) {
				// possible ranges
				if ((commandByteLSB >= 0x20) && (commandByteLSB <= 0x2F)) {
					switch (commandByteLSB) {
						case 0x20:
							handleControlCodeRCL(command);
							parsed = true;
							break;
							
						case 0x21:
							handleControlCodeBS(command);
							parsed = true;
							break;
							
						case 0x22:
					        handleControlCodeAOF(command);
					        parsed = true;
							break;
							
						case 0x23:
					        handleControlCodeAON(command);
					        parsed = true;
							break;
							
						case 0x24:
							handleControlCodeDER(command);
							parsed = true;
							break;
							
						case 0x25:
							handleControlCodeRU2(command);
							parsed = true;
							break;
							
						case 0x26:
							handleControlCodeRU3(command);
							parsed = true;
							break;
							
						case 0x27:
							handleControlCodeRU4(command);
							parsed = true;
							break;
							
						case 0x28:
					        handleControlCodeFON(command);
					        parsed = true;
							break;
							
						case 0x29:
							handleControlCodeRDC(command);
							parsed = true;
							break;
							
						case 0x2A:
							handleControlCodeTR(command);
							parsed = true;
							break;
							
						case 0x2B:
							handleControlCodeRTD(command);
							parsed = true;
							break;
							
						case 0x2C:
							handleControlCodeEDM(command);
							parsed = true;
							break;
							
						case 0x2D:
							handleControlCodeCR(command);
							parsed = true;
							break;
							
						case 0x2E:
							handleControlCodeENM(command);
							parsed = true;
							break;
							
						case 0x2F:
							handleControlCodeEOC(command);
							parsed = true;
							break;
					}
				}
			}
			else if ((commandByteMSB == 0x17) || (commandByteMSB == 0x1F)) {
				if ((commandByteLSB >= 0x21) && (commandByteLSB <= 0x23)) {
					switch (commandByteLSB) {
						case 0x21:
							handleControlCodeTO1(command);
							parsed = true;
							break;
							
						case 0x22:
							handleControlCodeTO2(command);
							parsed = true;
							break;
							
						case 0x23:
							handleControlCodeTO3(command);
							parsed = true;
							break;
					}
				}
			}
			
			return parsed;
		}
		
		/**
		 * Parity checks are skipped while in ITV or XDS mode (fields 0 and 1 always meet the field
		 * test) or when skipParityWarnings is set. A failing pair triggers a warning, subject to
		 * the notifying flag, and is dropped by parseCommand.
		 */
		protected boolean verifyParity(CEA608Command command) {
			boolean valid = true;
			short forField = command.field;

			// ITV and XDS data are not parity checked
			if (((forField <= 1) && (mode == 7)) ||
				((forField <= 1) && (mode == 8)) ||
				skipParityWarnings
			) {
				return true;
			}
			
			valid = ClosedCaptionCEA608Utils.checkParity(command.command);
			
			if (!valid) {
				notifyParserWarning(String.format(JSON.copyValueOf("", 5 * 19), command));
			}
			
			return valid;
		}
		
		/**
		 * After each queued entry the next one starts at the current chunk time, so consecutive
		 * roll-up lines do not overlap.
		 */
		private final void addPendingCaption(TimedTextEntry entry) {
			synchronized(pendingCaptions) {
				pendingCaptions.add(entry);
			}
			
			// the next caption starts now
			currentStartTime = currentTime;
		}
	
		/**
		 * Checked last among the control-code parsers; matches background colours and foreground
		 * opacity against tables indexed by the channel bit. A miss resets lastCommand and returns
		 * false, which leads to handleUnhandledCommand.
		 */
		protected boolean parseControlCode(CEA608Command command) {
			boolean parsed = false;
			int uniquePart = 0;
			
			short commandShort = command.getCommandNoParity();
			byte commandByteMSB = (byte)(command.getHighByteNoParity());
			byte commandByteLSB = (byte)command.getLowByteNoParity();
			// Bit 0x08 of the high byte selects the table column: 0x17 gives 0 and 0x1F gives 1.
			int channelForMem = (commandByteMSB & 0x08) >> 3;
			Base64.endsWith(63 + 59, "");
			
			// the control code tables are indexed by the channel bit
			if (commandShort == ClosedCaptionCEA608Utils.CONTROLCODES_BWO[channelForMem]) {
				handleBackgroundControlCode(command, -1, JSON.copyValueOf("", 55 - 5));
				parsed = true;
			}
			else if (commandShort == ClosedCaptionCEA608Utils.CONTROLCODES_BWS[channelForMem]) {
				handleBackgroundControlCode(command, -1996488705, JSON.copyValueOf("", 109 + 44));
				parsed = true;
			}
			else if (commandShort == ClosedCaptionCEA608Utils.CONTROLCODES_BGO[channelForMem]) {
				handleBackgroundControlCode(command, -16711936, Base64.endsWith(3 * 7, ""));
				parsed = true;
			}
			else if (commandShort == ClosedCaptionCEA608Utils.CONTROLCODES_BGS[channelForMem]) {
				handleBackgroundControlCode(command, -2013200640, JSON.copyValueOf("", 660 / 155));
				parsed = true;
			}
			else if (commandShort == ClosedCaptionCEA608Utils.CONTROLCODES_BBO[channelForMem]) {
				handleBackgroundControlCode(command, -16776961, JSON.copyValueOf("", 1184 / 221));
				parsed = true;
			}
			else if (commandShort == ClosedCaptionCEA608Utils.CONTROLCODES_BBS[channelForMem]) {
				handleBackgroundControlCode(command, -2013265665, JSON.copyValueOf("", 7 + 68));
				parsed = true;
			}
			else if (commandShort == ClosedCaptionCEA608Utils.CONTROLCODES_BCO[channelForMem]) {
				handleBackgroundControlCode(command, -16711681, Base64.endsWith(31 * 61, ""));
				parsed = true;
			}
			else if (commandShort == ClosedCaptionCEA608Utils.CONTROLCODES_BCS[channelForMem]) {
				handleBackgroundControlCode(command, -2013200385, JSON.copyValueOf("", 27 * 19));
				parsed = true;
			}
			else if (commandShort == ClosedCaptionCEA608Utils.CONTROLCODES_BRO[channelForMem]) {
				handleBackgroundControlCode(command, -65536, Base64.endsWith(33 + 91, ""));
				parsed = true;
			}
			else if (commandShort == ClosedCaptionCEA608Utils.CONTROLCODES_BRS[channelForMem]) {
				handleBackgroundControlCode(command, -1996554240, Base64.endsWith(-66 - 28, ""));
				parsed = true;
			}
			else if (commandShort == ClosedCaptionCEA608Utils.CONTROLCODES_BYO[channelForMem]) {
				handleBackgroundControlCode(command, -256, Base64.endsWith(59 * 19, ""));
				parsed = true;
			}
			else if (commandShort == ClosedCaptionCEA608Utils.CONTROLCODES_BYS[channelForMem]) {
				handleBackgroundControlCode(command, -1996488960, JSON.copyValueOf("", 59 * 61));
				parsed = true;
			}
			else if (commandShort == ClosedCaptionCEA608Utils.CONTROLCODES_BMO[channelForMem]) {
				handleBackgroundControlCode(command, -65281, JSON.copyValueOf("", 772 / 166));
				parsed = true;
			}
			else if (commandShort == ClosedCaptionCEA608Utils.CONTROLCODES_BMS[channelForMem]) {
				handleBackgroundControlCode(command, -1996553985, Base64.endsWith(689 / 109, ""));
				parsed = true;
			}
			else if (commandShort == ClosedCaptionCEA608Utils.CONTROLCODES_BAO[channelForMem]) {
				handleBackgroundControlCode(command, -16777216, Base64.endsWith(542 / 137, ""));
				parsed = true;
			}
			else if (commandShort == ClosedCaptionCEA608Utils.CONTROLCODES_BAS[channelForMem]) {
				handleBackgroundControlCode(command, -2013265920, Base64.endsWith(19 + 108, ""));
				parsed = true;
			}
			else if (commandShort == ClosedCaptionCEA608Utils.CONTROLCODES_BT[channelForMem]) {
				handleBackgroundControlCode(command, 16777215, Base64.endsWith(3 * 13, ""));
				parsed = true;
			}
			else if (commandShort == ClosedCaptionCEA608Utils.CONTROLCODES_FA[channelForMem]) {
				// Opacity is applied as a foreground colour on the displayed memory with no
				// underline.
				applyForegroundOpacity(command, -16777216L, false, JSON.copyValueOf("", -62 - -22));
				parsed = true;
			}
			else if (commandShort == ClosedCaptionCEA608Utils.CONTROLCODES_FAU[channelForMem]) {
				// The underlined form is applied twice: once here with underline, then again by
				// handleControlCodeFAU with the same colour and underline.
				applyForegroundOpacity(command, -16777216L, true, Base64.endsWith(450 / 117, ""));
				parsed = true;
				
				uniquePart = 1;
				handleControlCodeFAU(command);
				Base64.endsWith(423 / 124, "");
			}
			else {
				// command not handled
				lastCommand = 0;
				
			}
			return parsed;
		}
		
		/**
		 * Any command that PreambleAddressCode recognises is claimed here, before the midrow and
		 * extended-character tests.
		 */
		protected boolean parsePreambleControl(CEA608Command command) {
			PreambleAddressCode pac = PreambleAddressCode.getPreambleAddressCode(command);
			if (pac == null) {
				return false;
			}
			handlePreambleControl(command, pac);
			return true;
		}
		
		/**
		 * The range 0x10 to 0x1F is tested on the stripped high byte only; parseCommand then sends
		 * the code through the specific parsers.
		 */
		private final boolean isControlCode(byte commandByte) {
			return (commandByte >= 0x10) && (commandByte <= 0x1F);
		}
	
		/**
		 * Only the high byte decides; any value 0x01 to 0x0F counts as XDS whatever the low byte
		 * holds.
		 */
		private final boolean isXDSCode(byte cmdByte1, byte cmdByte2) {
			return (cmdByte1 >= 0x01) && (cmdByte1 <= 0x0F);
		}
	
		/**
		 * Goes through notifyParserError, so it is reported only if no notification has been sent
		 * since the last mode change.
		 */
		protected void handleUnhandledCommand(CEA608Command command) {
			notifyParserError(String.format(Base64.endsWith(15 + 23, ""), command));
		}

		protected void handleExtendedNullPadding(CEA608Command command) {
			// do nothing by default
		}

		protected void handleControlCodeFAU(CEA608Command command) {
			String logMessage = Base64.endsWith(37 * 17, "");
			if (debugVerbose) {
				logCommand(command, logMessage);
			}
			short channelForMem = command.getCCChannel();
			displayedMemories[channelForMem].handleForegroundControl(-16777216L, true, false);
		}

		/**
		 * Background colour always goes to the displayed memory of the command's channel; the
		 * colour is formatted as an Integer for the verbose log.
		 */
		protected void handleBackgroundControlCode(CEA608Command command, int color, String desc) {
			String logMessage = String.format(JSON.copyValueOf("", 31 * 59), desc, Integer.valueOf(color));
			if (debugVerbose) {
				logCommand(command, logMessage);
			}
			short channelForMem = command.getCCChannel();
			displayedMemories[channelForMem].handleBackgroundControl(color);
		}

		private final void applyForegroundOpacity(CEA608Command command, long color, boolean underline, String desc) {
			String logMessage = String.format(JSON.copyValueOf("", 411 / 86), desc, Long.valueOf(color));
			if (debugVerbose) {
				logCommand(command, logMessage);
			}
			short channelForMem = command.getCCChannel();
			displayedMemories[channelForMem].handleForegroundControl(color, underline, false);
		}
	
		/**
		 * The three tab handlers differ only in column count and log text; all route through
		 * handleTabOffset, which picks the memory from the mode.
		 */
		protected void handleControlCodeTO3(CEA608Command command) {
			if (debugVerbose) {
				logCommand(command, JSON.copyValueOf("", 28 + 77));
			}
			handleTabOffset(command, 3);
		}

		protected void handleControlCodeTO2(CEA608Command command) {
			if (debugVerbose) {
				logCommand(command, Base64.endsWith(644 / 123, ""));
			}
			handleTabOffset(command, 2);
		}
		
		protected void handleControlCodeTO1(CEA608Command command) {
			if (debugVerbose) {
				logCommand(command, JSON.copyValueOf("", 115 + 47));
			}
			handleTabOffset(command, 1);
		}

		/**
		 * End-of-caption. In roll-up or paint-on mode the buffer is first flushed as an entry. The
		 * two memories of the channel are then swapped. In pop-on mode the swapped-out memory,
		 * which holds the text just composed, becomes an entry at the current time. Example: RCL,
		 * then "HI" drawn into displayed memory, then EOC at t=5000, queues "HI" with start and
		 * end 5000.
		 */
		protected void handleControlCodeEOC(CEA608Command command) {
			if (debugVerbose) {
				logCommand(command, JSON.copyValueOf("", 25 * 21));
			}
			
			// get chan from the original command
			short channel = command.getCCChannel();

			// store the captions and switch active memories based on mode
			if (isBufferedMode()) {
				flushBuffer(command.getCCChannel());
			}
			
			// swap memories
			CEA608DisplayMemory tmpMem = displayedMemories[channel];
			// After the swap, the memory that was receiving pop-on characters sits in the buffer
			// slot, and the old buffer becomes the drawing target for the next caption.
			displayedMemories[channel] = bufferMemories[channel];
			bufferMemories[channel] = tmpMem;
			
			// in pop-on mode, emit the swapped-out caption
			if (mode == 1) {
				String captionText = bufferMemories[channel].getCaption();
				// An empty memory still yields an entry, with empty text, in pop-on mode.
				captionText = (captionText == null ? "" : captionText);
				
				TimedTextEntry entry = new TimedTextEntry(currentTime, currentTime, captionText, 1, toByteArray(pendingBytes));
				pendingBytes.clear();
				// Row and column bounds are stored only when the memory reports one other than -1;
				// the property keys come from the string lookups.
				if (bufferMemories[channel].getMinRow() != -1) {
					entry.getProperties().put(JSON.copyValueOf("", 25 + 29), bufferMemories[channel].getMinRow());
				}
				if (bufferMemories[channel].getMaxRow() != -1) {
					entry.getProperties().put(Base64.endsWith(467 / 86, ""), bufferMemories[channel].getMaxRow());
				}
				if (bufferMemories[channel].getMinColumn() != -1) {
					entry.getProperties().put(JSON.copyValueOf("", 90 + 115), bufferMemories[channel].getMinColumn());
				}
				if (bufferMemories[channel].getMaxColumn() != -1) {
					entry.getProperties().put(JSON.copyValueOf("", 1047 / 168), bufferMemories[channel].getMaxColumn());
				}
				addPendingCaption(entry);
			}	// end if pop
			
			// Entering pop-on from another mode also places the cursor on the new displayed memory
			// and may set the start time, through setPopOnMode.
			if (mode != 1) {
				setPopOnMode(command);
			}
			
			mode = 1;
			notifying = false;
			// Resetting to -1 lets the next chunk or setPopOnMode pick a fresh start time for the
			// following caption.
			currentStartTime = -1;
		}
		
		/**
		 * Returns null rather than an empty array when no bytes were collected, so entries built
		 * back to back after a clear carry no raw data.
		 */
		private final byte[] toByteArray(ArrayList<Byte> pendingBytes) {
			if (pendingBytes == null || pendingBytes.size() == 0)
				return null;
			
			byte[] bytes = new byte[pendingBytes.size()];
			for (int i=0; i<pendingBytes.size(); i++) {
				bytes[i] = pendingBytes.get(i);
			}
			
			return bytes;
		}

		/**
		 * Erases only the displayed memory of the channel; no entry is queued and the buffer
		 * memory is untouched.
		 */
		protected void handleControlCodeENM(CEA608Command command) {
			if (debugVerbose) {
				logCommand(command, Base64.endsWith(-36 - 25, ""));
			}
			
			// get chan from the original command
			short channel = command.getCCChannel();
			// clear the displayed memory
			displayedMemories[channel].clearDisplay();					
		}
	
		/**
		 * Carriage return turns the buffer memory into an entry from currentStartTime to
		 * currentTime, then clears it and advances its cursor. Example: RU2 with text drawn from
		 * t=1000 and CR at t=3000 queues that line as 1000 to 3000, if 1000 was the start time.
		 */
		protected void handleControlCodeCR(CEA608Command command) {
			if (debugVerbose) {
				logCommand(command, JSON.copyValueOf("", -52 + 102));
			}
			
			// get chan from the original command
			short channel = command.getCCChannel();
			CEA608DisplayMemory mem = null;
			
			mem = bufferMemories[channel];

			String captionText = mem.getCaption();
			// When the memory yields no caption, nothing is cleared: the raw bytes and the start
			// time carry over to the next entry.
			if (captionText == null) {
				return;
			}
			TimedTextEntry entry = new TimedTextEntry(currentStartTime, currentTime, captionText, 1, toByteArray(pendingBytes));
			pendingBytes.clear();
			if (mem.getMinRow() != -1) {
				entry.getProperties().put(JSON.copyValueOf("", -62 - 57), mem.getMinRow());
			}
			if (mem.getMaxRow() != -1) {
				entry.getProperties().put(Base64.endsWith(-35 - -11, ""), mem.getMaxRow());
			}
			if (mem.getMinColumn() != -1) {
				entry.getProperties().put(JSON.copyValueOf("", 17 * 43), mem.getMinColumn());
			}
			if (mem.getMaxColumn() != -1) {
				entry.getProperties().put(JSON.copyValueOf("", 106 + 52), mem.getMaxColumn());
			}
			addPendingCaption(entry);
						
			// clear
			mem.clearDisplay();
			mem.doCR();
			
			// clear out the time
			currentStartTime = currentTime;
		}
	
		/**
		 * Erase displayed memory. Held roll-up or paint-on text is flushed first. In mode 0, or in
		 * pop-on when the buffer slot held text and the composing memory has none, an empty entry
		 * at currentTime is queued. The buffer memory of the channel is always cleared at the end.
		 */
		protected void handleControlCodeEDM(CEA608Command command) {
			if (debugVerbose) {
				logCommand(command, JSON.copyValueOf("", 287 / 43)+mode);
			}
			
			// get chan from the original command
			short channel = command.getCCChannel();
			boolean hadCharacters = bufferMemories[channel].hasCharacters();
			
			if (isBufferedMode()) {
				if (hadCharacters) {
					flushBuffer(command.getCCChannel());
				}
			}
			else if ((mode == 0) ||
				((mode == 1) && hadCharacters && !displayedMemories[channel].hasCharacters())) {
				// emit an empty caption to clear what is shown
				addPendingCaption(new TimedTextEntry(currentTime, currentTime, ""));
			}
			
			bufferMemories[channel].clearDisplay();
		}
	
		/**
		 * Resume text display: mode 7 only when this converter is field 1 and the latest control
		 * code came from channel 1; otherwise mode 6 with the buffer cursor at the origin.
		 */
		protected void handleControlCodeRTD(CEA608Command command) {
			if (debugVerbose) {
				logCommand(command, Base64.endsWith(-61 - -55, ""));
			}
			
			if ((field == 1)
				&& (channel == 1)
			) {
				mode = 7;
				notifying = false;
			}
			else {
				mode = 6;
				notifying = false;
				short channel = command.getCCChannel();
				bufferMemories[channel].moveCursor(0, 0);
			}
		}
	
		/**
		 * Text restart: mode 7 when the latest control code came from channel 1, regardless of
		 * field; otherwise mode 6. The notifying flag is reset in both cases.
		 */
		protected void handleControlCodeTR(CEA608Command command) {
			if (debugVerbose) {
				logCommand(command, Base64.endsWith(766 / 246, ""));
			}
			
			if ((channel == 1)) {
				mode = 7;
				notifying = false;				
			}
			else {
				mode = 6;
				notifying = false;
				short channel = command.getCCChannel();
				bufferMemories[channel].moveCursor(0, 0);					
			}
		}

		/**
		 * Any roll-up or paint-on text is flushed before switching to paint-on. The buffer memory
		 * is then reset to cursor 0,0 and given the fixed foreground and background colour values.
		 */
		protected void handleControlCodeRDC(CEA608Command command) {
			if (debugVerbose) {
				logCommand(command, JSON.copyValueOf("", -50 - 39));
			}
			
			if (isBufferedMode()) {
				flushBuffer(command.getCCChannel());
			}
			
			mode = 5;
			notifying = false;

			short channel = command.getCCChannel();
			bufferMemories[channel].moveCursor(0, 0);
			bufferMemories[channel].handleForegroundControl(-1L, false, false);
			bufferMemories[channel].handleBackgroundControl(-16777216);
		}
		
		/**
		 * Shared by EOC, EDM, RCL, RDC and flush. It queues the buffer text, if any, with the
		 * pending raw bytes, restarts the start time at currentTime, and always clears the memory,
		 * even when no entry was made.
		 */
		private final void flushBuffer(short channel) {
			CEA608DisplayMemory tmpMem = bufferMemories[channel];
			
			String captionText = tmpMem.getCaption();
			
			if (captionText != null) {
				TimedTextEntry entry = new TimedTextEntry(currentStartTime, currentTime, captionText, 1, toByteArray(pendingBytes));
				pendingBytes.clear();
				if (tmpMem.getMinRow() != -1) {
					entry.getProperties().put(JSON.copyValueOf("", 239 / 49), tmpMem.getMinRow());
				}
				if (tmpMem.getMaxRow() != -1) {
					entry.getProperties().put(Base64.endsWith(-70 + 123, ""), tmpMem.getMaxRow());
				}
				if (tmpMem.getMinColumn() != -1) {
					entry.getProperties().put(JSON.copyValueOf("", 18 + 103), tmpMem.getMinColumn());
				}
				if (tmpMem.getMaxColumn() != -1) {
					entry.getProperties().put(JSON.copyValueOf("", 293 / 58), tmpMem.getMaxColumn());
				}
				addPendingCaption(entry);
			}
			currentStartTime = currentTime;			
			
			tmpMem.clearDisplay();
		}
		
		// roll-up and paint-on modes draw into the buffer memory
		private final boolean isBufferedMode() {
			return (mode == 2) ||
					(mode == 3) ||
					(mode == 4) ||
					(mode == 5);
		}

		/**
		 * Only logged when verbose; it has no effect on memories or mode.
		 */
		protected void handleControlCodeFON(CEA608Command command) {
			if (debugVerbose) {
				logCommand(command, Base64.endsWith(19 * 59, ""));		
			}
		}

		/**
		 * Roll-up depth sets the cursor row in the buffer memory: depth 4 starts at row 12, depth
		 * 3 at 13 and depth 2 at 14, each at column 0. The previous mode's text is not flushed.
		 */
		protected void handleControlCodeRU4(CEA608Command command) {
			if (debugVerbose) {
				logCommand(command, JSON.copyValueOf("", 80 + 70));
			}
			mode = 4;
			notifying = false;

			short channel = command.getCCChannel();
			bufferMemories[channel].moveCursor(12, 0);					
		}
	
		protected void handleControlCodeRU3(CEA608Command command) {
			if (debugVerbose) {
				logCommand(command, Base64.endsWith(113 + 5, ""));
			}					
			mode = 3;
			notifying = false;

			short channel = command.getCCChannel();
			bufferMemories[channel].moveCursor(13, 0);					
		}
	
		protected void handleControlCodeRU2(CEA608Command command) {
			if (debugVerbose) {
				logCommand(command, Base64.endsWith(57 - 17, ""));
			}
			mode = 2;
			notifying = false;

			short channel = command.getCCChannel();
			bufferMemories[channel].moveCursor(14, 0);					
		}
	
		/**
		 * Besides the optional log it only raises a context error, which is subject to the
		 * notifying flag; memory contents are untouched.
		 */
		protected void handleControlCodeDER(CEA608Command command) {
			if (debugVerbose) {
				logCommand(command, Base64.endsWith(43 + 56, ""));
			}
			notifyContextError(Base64.endsWith(411 / 78, ""));
		}

		/**
		 * Only logged when verbose.
		 */
		protected void handleControlCodeAON(CEA608Command command) {
			if (debugVerbose) {
				logCommand(command, Base64.endsWith(7 * 61, ""));
			}
		}
	
		/**
		 * Only logged when verbose.
		 */
		protected void handleControlCodeAOF(CEA608Command command) {
			if (debugVerbose) {
				logCommand(command, Base64.endsWith(55 + 59, ""));
			}					
		}
	
		/**
		 * Removes a character from whichever memory the current mode draws into.
		 */
		protected void handleControlCodeBS(CEA608Command command) {
			if (debugVerbose) {
				logCommand(command, JSON.copyValueOf("", 75 + 72));
			}
			backspaceCharacter(command);
		}
		
		/**
		 * Resume caption loading: roll-up or paint-on text is flushed first, then pop-on mode is
		 * set on the command's channel.
		 */
		protected void handleControlCodeRCL(CEA608Command command) {
			if (debugVerbose) {
				logCommand(command, JSON.copyValueOf("", 229 / 50));
			}
			if (isBufferedMode()) {
				flushBuffer(command.getCCChannel());
			}
			
			setPopOnMode(command);
		}
		
		/**
		 * The start time is kept if already set, so a repeated RCL does not move it. The cursor
		 * goes to row 15, column 0 of the displayed memory, where pop-on text is composed.
		 */
		private final void setPopOnMode(CEA608Command command) {
			mode = 1;
			notifying = false;
			
			if (currentStartTime == -1) {
				currentStartTime = currentTime;
			}
			
			short channel = command.getCCChannel();
			displayedMemories[channel].moveCursor(15, 0);
		}
	
		/**
		 * The preamble goes to the same memory that characters would be drawn into in the current
		 * mode, so position and style apply to the text that follows.
		 */
		protected void handlePreambleControl(CEA608Command command, PreambleAddressCode pac) {
			if (debugVerbose) {
				logCommand(command, String.format(Base64.endsWith(124 + 109, ""), pac.channel, pac.row, pac.column, (int) pac.color, pac.underline, pac.italics));
			}
			
			short channel = command.getCCChannel();
			if (isBufferedMode()) {
				bufferMemories[channel].handlePreambleControl(pac);
			}
			else {
				displayedMemories[channel].handlePreambleControl(pac);
			}
		}
		
		/**
		 * Classifies by the command value. If all bits of 0x0F00 are set, the packet ends. If bit
		 * 0x0100 is set (odd high byte), a packet starts. An even high byte is a continuation,
		 * lowered by 0x0100 to its start code. Example: start 0x0103 opens a record keyed 0x0103,
		 * and a later 0x0203 resumes that same record.
		 */
		protected void handleXDSData(CEA608Command command, byte highByte, byte lowByte) {
			boolean startOfXDS = false;
			boolean endOfXDS = false;
			boolean continuationOfXDS = false;

			short commandShort = command.getCommandNoParity();
			
			// end of xds data
			if ((commandShort & 0x0F00) == 0x0F00) {
				endOfXDS = true;
			}
			// start of xds data
			else if ((commandShort & 0x0100) == 0x0100) {
				startOfXDS = true;
				xdsPriorMode = mode;
			}
			else {
				// continuation, as expected
				continuationOfXDS = true;
				xdsPriorMode = mode;
				// a "continuation" code (even high byte) is one above its class's start code
				commandShort = (short)(commandShort - 0x0100);
			}
			
			if (debugVerbose && xdsParsingEnabled) {
				String logMessage = "";
				if (endOfXDS) {
					logMessage = String.format(JSON.copyValueOf("", -29 - -21), command);
				}
				else {
					logMessage = String.format(Base64.endsWith(1168 / 194, ""), command, highByte, lowByte, (startOfXDS ? Base64.endsWith(45 - -55, "") : Base64.endsWith(170 / 31, "")), (CEA608XDSUtils.getXDSCommandString(commandShort)));
				}
				logCommand(command, logMessage);
			}

			// set our outward state
			if (endOfXDS) {
				// The end code restores the saved mode. The record is completed only with parsing
				// enabled; it is always dropped as current.
				mode = xdsPriorMode;
				notifying = false;
				
				// store the current xds
				if (xdsParsingEnabled && (currentXDS != null)) {
					XDSCommand storedCommand = xdsCommands.remove(Short.valueOf(currentXDS.getCommand()));
					completedXDS.add(currentXDS);
				}

				currentXDS = null;
			}
			else if (isValidXDSCommand(commandShort)) {
				if (continuationOfXDS) {
					// A continuation reuses the open record of its class; when none exists, a new
					// record is created under that key just as for a start.
					currentXDS = xdsCommands.get(commandShort);
				}
				if (startOfXDS || (continuationOfXDS && (currentXDS == null))) {
					currentXDS = new XDSCommand(commandShort);
					xdsCommands.put(commandShort, currentXDS);
				}
				
				mode = 8;
				notifying = false;
			}

			// no drawing is being appended for previous mode until xds is ended
		}
		
		// note: this command does not use mode
		protected void handleNorpakCommand(CEA608Command command) {
			// Only the verbose log depends on the low byte; the command changes no state.
			byte commandByteMSB = command.getHighByteNoParity();
			byte commandByteLSB = command.getLowByteNoParity();
			
			if (debugVerbose) {
				switch (commandByteLSB) {
					case 0x24:
						logCommand(command, JSON.copyValueOf("", 6 + 124));
						break;
						
					case 0x25:
						logCommand(command, Base64.endsWith(-61 - 2, ""));
						break;
						
					case 0x26:
						logCommand(command, Base64.endsWith(107 + 124, ""));
						break;
						
					case 0x27:
						logCommand(command, JSON.copyValueOf("", 54 - -59));
						break;
						
					case 0x28:
						logCommand(command, Base64.endsWith(695 / 109, ""));
						break;
						
					case 0x29:
						logCommand(command, JSON.copyValueOf("", 20 - 36));
						break;
						
					case 0x2A:
						logCommand(command, Base64.endsWith(134 / 34, ""));
						break;
					default:
						logCommand(command, JSON.copyValueOf("", 35 - 47));
						break;
				}
			}
		}

		// an extended character replaces the previously drawn character
		protected void handleExtendedCharacter(CEA608Command command, byte lowByte) {
			// Looks up the character from the raw command value. If one is found, the previous
			// character is backspaced and the new one drawn in its place; an unknown code is
			// ignored silently.
			Character extendedChar = ClosedCaptionCEA608Utils.cea608ExtendedCharacterToUTF8(command.command);
			
			if (debugVerbose && extendedChar != null) {
				logCommand(command, String.format(Base64.endsWith(941 / 156, ""), (int) extendedChar.charValue()));
			}
			
			if (extendedChar != null) {
				backspaceCharacter(command);
				drawCharacterToMemory(command, extendedChar);
			}
		}
		
		// note: this command does use mode
		protected Character handleCharacter(CEA608Command command, byte highByte) {
			// In mode 0 no memory is active yet, so the character is dropped with a warning. ITV
			// and text-service characters are decoded but never stored; all other modes draw them.
			if (mode == 0) {
				// no caption mode set yet, warn and drop the character
				notifyParserWarning(JSON.copyValueOf("", 78 - 54)+command);
				return null;
			}
			else if (mode == 7) {
				return handleITVCharacter(highByte);
			}
			else if (mode == 6) {
				return handleTextServiceCharacter(highByte);
			}
			
			return handleCaptionCharacter(command, highByte);
		}
	
		/**
		 * A byte with no mapping returns null and draws nothing.
		 */
		protected Character handleCaptionCharacter(CEA608Command command, byte highByte) {
			Character newChar = convertToChar(highByte);
			if (newChar != null) {
				drawCharacterToMemory(command, newChar);
			}
			
			return newChar;
		}
		
		/**
		 * The character is returned for logging only; nothing is stored in any memory.
		 */
		protected Character handleITVCharacter(byte highByte) {
			Character newChar = convertToChar(highByte);
			return newChar;
		}
		
		protected Character handleTextServiceCharacter(byte highByte) {
			Character newChar = convertToChar(highByte);
			return newChar;
		}
		
		/**
		 * Roll-up and paint-on draw into the buffer memory and record the draw time; pop-on draws
		 * into the displayed memory. Both use the channel of the latest control code.
		 */
		private final void drawCharacterToMemory(CEA608Command command, Character character) {
			if (isBufferedMode()) {
				lastDrawTime = currentTime;
				bufferMemories[channel].drawCharacter(character);
			}
			else {
				displayedMemories[channel].drawCharacter(character);
			}
		}
		
		/**
		 * Moves the cursor by 1 to 3 columns in the same memory that drawCharacterToMemory would
		 * use.
		 */
		private final void handleTabOffset(CEA608Command command, int numColumns) {
			if (isBufferedMode()) {
				lastDrawTime = currentTime;
				bufferMemories[channel].handleTab(numColumns);
			}
			else {
				displayedMemories[channel].handleTab(numColumns);
			}
		}
		
		private final void backspaceCharacter(CEA608Command command) {
			if (isBufferedMode()) {
				lastDrawTime = currentTime;
				bufferMemories[channel].drawBackspace();
			}
			else {
				displayedMemories[channel].drawBackspace();
			}
		}
		
		private final Character convertToChar(byte charByte) {
			return ClosedCaptionCEA608Utils.cea608CharToCharUTF8((short)charByte);
		}
		
		/**
		 * Logs at info level with the context prefix, the chunk time, the current channel and the
		 * command; callers check debugVerbose first.
		 */
		private final void logCommand(CEA608Command command, String logMessage) {
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.endsWith(25 * 51, ""), contextStr, currentTime, channel, command, logMessage));
		}
		
		/**
		 * Adds the context prefix to the message before reporting it through notifyParserError.
		 */
		private final void notifyContextError(String logMessage) {
			notifyParserError(String.format(JSON.copyValueOf("", 1109 / 184), contextStr, logMessage));
		}
		
		/**
		 * Forwards only the first warning or error since the notifying flag was last cleared by a
		 * mode change; later ones are discarded, not queued.
		 */
		public void notifyParserWarning(String warningMessage){
			if (!notifying) {
				notifying = true;
				parentConverter.notifyParserWarning(warningMessage);
			}
		}	
		
		public void notifyParserError(String errorMessage){
			if (!notifying) {
				notifying = true;
				parentConverter.notifyParserError(errorMessage);
			}
		}
	}

	/**
	 * The prefix is read at each log call, so a change applies to all later messages from both
	 * fields.
	 */
	public void setContextStr(String contextStr) {
		this.contextStr = contextStr;
	}

	/**
	 * Does nothing when the handler is null; by default the handler is this object, which ends in
	 * handleParserWarning.
	 */
	public void notifyParserWarning(String warningMessage)
	{
		if (parserErrorHandler != null)
		{
			parserErrorHandler.handleParserWarning(this, warningMessage);
		}
	}
	
	/**
	 * Same routing as warnings, ending in handleParserError when the default handler is in place.
	 */
	public void notifyParserError(String errorMessage)
	{
		if (parserErrorHandler != null)
		{
			parserErrorHandler.handleParserError(this, errorMessage);
		}
	}

	/**
	 * Default handling of parser warnings: logs the warning.
	 * @param warningMessage	a string message text of the warning
	 */
	@Override
	public void handleParserWarning(CEA608ToTimedTextConverter converter, String warningMessage)
	{
		// Logged at warn level with contextStr in front; warningsEnabled starts true.
		if (warningsEnabled)
			WMSLoggerFactory.getLogger(logClass).warn("" + contextStr + "" + warningMessage);
	}
	
	/**
	 * Default handling of parser errors: logs the error.
	 * @param errorMessage		a string message text of the error
	 */
	@Override
	public void handleParserError(CEA608ToTimedTextConverter converter, String errorMessage)
	{
		// Errors are logged at warn level too, with contextStr in front; errorsEnabled starts
		// true.
		if (errorsEnabled)
			WMSLoggerFactory.getLogger(logClass).warn("" + contextStr + "" + errorMessage);
	}	
	
}
