/*
 * Converts caption text arriving on a live stream into CEA-608 closed-caption commands and injects
 * them into the H.264 video as SEI messages. Text comes in either through the registered stream
 * callback or through addClosedCaptionText, and is queued per stream in a
 * ClosedCaptionStreamHandler. On each H.264 video packet the handler turns queued text into a
 * CCCommandSet of 16-bit caption words and sends at most commandsPerFrame of them per frame. After
 * a set is fully sent and nothing follows for maxDisplayTime, it sends an erase. Module settings
 * are read once in onAppStart and copied into each handler when its stream is created.
 */
package com.lanteza.wms.timedtext.live.module;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.IMediaStreamH264SEINotify;
import com.lanteza.wms.timedtext.cea608.CEA608SEIMessageUtils;
import com.lanteza.wms.timedtext.cea608.CEACaptionConversionContext;
import com.lanteza.wms.timedtext.cea608.ClosedCaptionCEA608Utils;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public class ModuleOnTextDataToCEA608 extends ModuleBase
{
	/**
	 * Milliseconds, since it is compared against differences of System.currentTimeMillis(); 10000
	 * keeps a caption on screen for 10 seconds after its last command is sent.
	 */
	public static final int DEFAULT_MAXDISPLAYTIME = 10000;
	
	/**
	 * Per-stream state, shared between the thread delivering text callbacks and the thread
	 * delivering video packets; lock guards both lists.
	 */
	class ClosedCaptionStreamHandler implements IMediaStreamCallback,IMediaStreamH264SEINotify
	{
		/**
		 * Raw text waiting for the next video packet, which drains it into commandSetQueue.
		 */
		private List<CCTextBlock> pendingTextBlocks = new ArrayList<CCTextBlock>();
		private List<CCCommandSet> commandSetQueue = new ArrayList<CCCommandSet>();
		/**
		 * Cached NAL length-prefix size; -1 means not yet read from the codec config.
		 */
		private int nalUnitLength = -1;
		private Object lock = new Object();
		/**
		 * Time the command queue last became empty; -1 means either not idle or the erase for this
		 * idle period was already sent.
		 */
		private long idleSince = -1;
		private	int maxDisplayTime = DEFAULT_MAXDISPLAYTIME;
		/**
		 * Caps how many caption words go into one frame's SEI message; the cc-count field in
		 * encodeSeiPayload holds only five bits, and 0x1F is 31.
		 */
		private int commandsPerFrame = 0x1F;
		/**
		 * H.264 SEI payload type 4 is user data registered by ITU-T T.35.
		 */
		private int seiPayloadType = 0x04;
		private int channel = 0;
		/**
		 * CEA-608 rows are 32 characters wide, so wrapped lines never exceed this.
		 */
		private int maxLineLength = 32;
		private int color = 0;
		private String characterSet = JSON.copyValueOf("", 118 + 55);
		/**
		 * Lets the skip message for transcoded streams be logged only once per handler.
		 */
		private boolean transcodeLogged = true;
		
		/**
		 * Called for the registered stream function; it only queues text, and encoding waits for
		 * the next video packet.
		 */
		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params)
		{
			// Transcoder output is ignored unless processTranscodeResults is set, so captions are
			// not added twice.
			if(stream.isTranscodeResult() && !processTranscodeResults)
			{
				if(transcodeLogged)
				{
					getLogger().info(Base64.endsWith(56 - 7, "")+stream.getContextStr()+JSON.copyValueOf("", 56 - -27));
					transcodeLogged = false;
				}
				return;
			}
			
			CCTextBlock tb = null;
			// Null when the parameters carry no usable text, and nothing is queued then.
			String text = extractText(params);
			if(text!=null)
				tb = new CCTextBlock(text);

			if (tb != null)
			{
				if(verboseLogging)
					getLogger().info(Base64.endsWith(1050 / 174, "")+stream.getContextStr()+Base64.endsWith(53 * 27, "") + tb.text);

				synchronized(lock)
				{
					pendingTextBlocks.add(tb);
				}
			}
		}

		/**
		 * Runs once per video packet. It moves pending text into command sets, writes the next
		 * slice of the head set into this frame's SEI, and clears the screen after an idle
		 * timeout.
		 */
		public void onVideoH264Packet(IMediaStream stream, AMFPacket amfPacket, H264SEIMessages sei)
		{
			CEACaptionConversionContext conversionContext = getConversionContext(stream);
			// FLV codec id 7 is AVC; pending text is dropped because it cannot be carried in other
			// codecs.
			if (FLVUtils.getVideoCodec(amfPacket) != 7)
			{
				synchronized(lock)
				{
					pendingTextBlocks.clear();
				}
				return;		// skip any video other than H.264
			}
			
			// remove any existing CEA-608 captions we might have received
			if(removeExistingCaptions)
				CEA608SEIMessageUtils.removeCEA608Captions(sei);
			
			// get pending text blocks
			List<CCTextBlock> textBlocks = null;
			synchronized(lock)
			{
				// The list is copied and cleared under the lock so the slow encoding below runs
				// without holding it.
				if (pendingTextBlocks.size() > 0)
				{
					textBlocks = new ArrayList<CCTextBlock>();
					textBlocks.addAll(pendingTextBlocks);
					pendingTextBlocks.clear();
				}
			}
			
			// process text blocks
			if (textBlocks != null)
			{
				// Each text block becomes one full caption screen, queued in arrival order.
				for (CCTextBlock tb : textBlocks)
				{
					List<String> text = splitIntoLines(tb.text);
					CCCommandSet ccCommands = buildCommandSet(conversionContext, text, characterSet, channel);
					if (ccCommands == null)
					{
						break;
					}
					synchronized(lock)
					{
						commandSetQueue.add(ccCommands);
					}
				}
			}
			
			// get the next command set to be written
			CCCommandSet commandSet = null;
			// The head set stays in the queue until fully sent, so a long caption spans several
			// frames.
			synchronized(lock)
			{
				if (commandSetQueue.size() > 0)
				{
					commandSet = commandSetQueue.get(0);
				}
			}
			
			long now = System.currentTimeMillis();
			if (commandSet != null)
			{
				// if this is not a disposable frame then add the commands
				int frameType = getFrameType(stream, amfPacket);
				// Disposable frames (type 3) may be dropped downstream, so no commands are placed
				// on them; the exhaustion check below still runs.
				if (frameType != 3)
				{
					idleSince= -1L;
					
					// pick a block of commands to send...
					int commandCount = commandSet.ccCommands.length - commandSet.cpos;
					// For example, a 40-word set with cpos 0 and the default 31 per frame sends 31
					// words now and the last 9 on the next frame.
					if (commandCount > commandsPerFrame)
					{
						commandCount = commandsPerFrame;
					}
					byte[] payloadBytes = encodeSeiPayload(commandSet.ccCommands, commandSet.cpos, commandCount);
					if (payloadBytes != null)
					{
						// cpos advances only when a payload was built, so words are never skipped.
						commandSet.cpos += commandCount;
						sei.setModified(true);
						sei.addMessage(new H264SEIMessage(seiPayloadType, payloadBytes, 0, payloadBytes.length));
					}
				}

				// if this set is exhausted, dispose of it
				if (commandSet.isEmpty())
				{
					// Removing the set and starting the idle timer happen together under the lock,
					// so a set queued meanwhile keeps the handler from being treated as idle.
					synchronized(lock)
					{
						commandSetQueue.remove(commandSet);
						// if the command set queue is empty, consider that we're idle
						if (commandSetQueue.size() <= 0)
						{
							idleSince = now;
						}
					}
				}
			}

			// if we're idle (no pending commands) for the max display time we clear the screen
			if (maxDisplayTime > 0)
			{
				// With the default 10000, the erase goes out on the first frame at least 10
				// seconds after the queue emptied; a non-positive maxDisplayTime disables it.
				if (idleSince >= 0 && (now - idleSince) >= maxDisplayTime)
				{
					// once idle, that's it
					idleSince = -1L;
					
					// erase the display
					short[] commands = new short[2];
					// ENM followed by EDM, encoded like any other command pair.
					commands[0] = ClosedCaptionCEA608Utils.CONTROLCODES_ENM[channel];
					commands[1] = ClosedCaptionCEA608Utils.CONTROLCODES_EDM[channel];
					byte[] payloadBytes = encodeSeiPayload(commands, 0, commands.length);
					if (payloadBytes != null)
					{
						sei.setModified(true);
						sei.addMessage(new H264SEIMessage(seiPayloadType, payloadBytes, 0, payloadBytes.length));
					}
				}
			}

			
		}
		
		/**
		 * Any missing link from stream to virtual host yields null, which is passed on to the
		 * character conversion.
		 */
		private final CEACaptionConversionContext getConversionContext(IMediaStream stream)
		{
			if(stream == null)
				return null;
			IClient client = stream.getClient();
			if(client == null)
				return null;
			IVHost vhost = client.getVHost();
			if(vhost == null)
				return null;
			return vhost.getCEACaptionConversionContext();
		}

		/**
		 * Programmatic entry point; the text takes the same path as callback text.
		 */
		public void addClosedCaptionText(String text)
		{
			CCTextBlock tb = new CCTextBlock(text);
			getLogger().info(JSON.copyValueOf("", 61 * 27) + tb.text);

			synchronized(lock)
			{
				pendingTextBlocks.add(tb);
			}	
		}
		
		/**
		 * Builds the SEI body: the start code, byte 3, a byte with flags 0xC0 and the word count
		 * in its low bits, 0xFF, one three-byte triple per word, and a trailing 0xFF. For count 2
		 * the size is SEI_STARTCODE.length + 3 + 6 + 1.
		 */
		private final byte[] encodeSeiPayload(short[] ccCommands, int offset, int count)
		{
			byte[] payloadBytes = new byte[ClosedCaptionCEA608Utils.SEI_STARTCODE.length+3+(3*count)+1];
			int pos = 0;
			System.arraycopy(ClosedCaptionCEA608Utils.SEI_STARTCODE, 0, payloadBytes, pos, ClosedCaptionCEA608Utils.SEI_STARTCODE.length);
			pos += ClosedCaptionCEA608Utils.SEI_STARTCODE.length;
			payloadBytes[pos++] = 3;
			payloadBytes[pos++] = (byte)(0xC0 | count);
			payloadBytes[pos++] = (byte)0xFF;
			for(int i = 0; i < count; i++)
			{
				// 0xFC marks a valid CEA-608 field-1 pair; each byte of the word then gets its
				// parity bit set.
				payloadBytes[pos++] = (byte)0xFC;
				payloadBytes[pos++] = ClosedCaptionCEA608Utils.calcParity((byte)((ccCommands[offset+i] >> 8) & 0xFF));
				payloadBytes[pos++] = ClosedCaptionCEA608Utils.calcParity((byte)(ccCommands[offset+i] & 0xFF));
			}
			payloadBytes[pos++] = (byte)0xFF;
			return payloadBytes;
		}

		/**
		 * Returns the FLV frame type, refining inter frames (type 2) from the H.264 data so
		 * disposable frames are recognised.
		 */
		private final int getFrameType(IMediaStream stream, AMFPacket videoPacket)
		{
			int frameType = FLVUtils.getVideoFrameType(videoPacket);
			if (frameType == 2)
			{
				if (videoPacket.getSize() > 5)
				{
					byte[] videoData = videoPacket.getData();
					// The FLV AVC video tag header takes 5 bytes before the NAL units start.
					int offset = 5;
					// get the NAL unit length
					if (nalUnitLength < 0)
					{
						// Looked up only once per handler; the result is reused for later packets.
						nalUnitLength = getNalUnitLength(stream, videoPacket.getAbsTimecode());				
					}
					frameType = H264Utils.extractFrameType(videoData, offset, videoData.length-offset, nalUnitLength);
				}
			}
			return frameType;
		}
		
		/**
		 * Falls back to 4-byte length prefixes when there is no codec config packet or its AVCC
		 * record cannot be decoded.
		 */
		private final int getNalUnitLength(IMediaStream stream, long absTimecode)
		{
			int nalUnitLength = 4;
	        AMFPacket videoCodecConfigPacket = stream.getVideoCodecConfigPacket(absTimecode);
	        if (videoCodecConfigPacket != null)
	        {
	        	byte[] videoData = videoCodecConfigPacket.getData();
	        	int videoDataSize = videoCodecConfigPacket.getSize();
	    		if (videoData != null && videoDataSize > 5)
	    		{
	    			H264CodecConfigInfo h264CfgInfo = H264Utils.decodeAVCC(videoData, 5);
	    			if (h264CfgInfo != null)
	    			{
	    				nalUnitLength = h264CfgInfo.getNALUnitLen();
	    			}
	    		}
	        }
	        return nalUnitLength;
		}

		private final String extractText(AMFDataList params)
		{
			String text = null;
			if (params.size() >= 2)
			{
    			// Only the second parameter is read, and only when it is an AMF0 object (3) or
    			// ECMA array (8); the text is one named field of it.
    			if (params.getType(1) == 3 || params.getType(1) == 8)
    			{
    				text = params.getObject(1).getString(Base64.endsWith(390 / 111, ""));
    			}
			}
    		return text;
		}

		/**
		 * Splits at HTML line breaks first, strips remaining markup, then wraps each piece to the
		 * row width.
		 */
		private final List<String> splitIntoLines(String text)
		{
			List<String> lines = new ArrayList<String>();
			for(String part : TimedTextConversionUtils.breakOnHtmlBreaks(text))
				lines.addAll(wrapToWidth(TimedTextConversionUtils.removeHtml(part), maxLineLength));
			return lines;
		}
		
		/**
		 * Breaks at the last whitespace at or before maxLineLength, or cuts hard at that width
		 * when none exists. For example, "the quick brown fox" at width 10 finds the space at
		 * index 9, giving "the quick" and "brown fox". Empty input still yields one empty line.
		 */
		private final List<String> wrapToWidth(String text, int maxLineLength)
		{
			List<String> lines = new ArrayList<String>();
			String workLine = text.trim();
			do
			{
				String line = workLine;
				if (workLine.length() > maxLineLength)
				{
					boolean found = false;
					// Starting at index maxLineLength is in range because this branch needs the
					// text to be longer than that.
					for (int i = maxLineLength; i >= 0; i--) {
						if(Character.isWhitespace(workLine.charAt(i))) {
							line = workLine.substring(0, i);
							workLine = workLine.substring(i + 1);
							found = true;
							break;
						}
					}
					if(!found)
					{
						line = workLine.substring(0, maxLineLength);
						workLine = workLine.substring(maxLineLength);
					}
				}
				else {
					workLine = "";
				}
				lines.add(line.trim());
				workLine = workLine.trim();
			}
			while (workLine.length() > 0);
			return lines;
		}

		private final byte[] convertToCea608(CEACaptionConversionContext conversionContext, String line, int pos, String characterSet, int channel)
		{
			return ClosedCaptionCEA608Utils.charUTF8ToCAE608(conversionContext, line, pos, characterSet, channel);
		}

		/**
		 * Counts bytes the way buildCommandSet will pack them into 16-bit words, so the array is
		 * sized to fit. A control byte (below 0x20) must start a word, so a half-filled word is
		 * padded first. For example, 'A' then 0x11 counts 1, pads to 2, counts 3, and is padded at
		 * line end to 4, which is two words.
		 */
		private final int measureEncodedLength(CEACaptionConversionContext conversionContext, List<String> lines, String characterSet, int channel)
		{
			int cDataSize=0;
			for (String line : lines)
			{
				int lCharCount = 0;
				for (int l1 = 0; l1 < line.length(); l1++)
				{
					byte [] chars = convertToCea608(conversionContext, line, l1, characterSet, channel);
					for(int l2=0;l2<chars.length;l2++)
					{
						int c = chars[l2]&0xFF;
						// if the character value is less than 0x20 then it's a control code, write it in a new word
						if(c < 0x20 && (lCharCount % 2 > 0)) lCharCount++;
						lCharCount++;
					}
				}
				// if the last word wasn't filled, then write it even though there is only one character
				if ((lCharCount % 2) > 0) lCharCount++;
				cDataSize+=lCharCount;
			}
			return cDataSize;
		}
		
		/**
		 * Lays out one pop-on caption: enable and resume-loading codes, per-line row preambles
		 * with background codes, the packed text, then EDM and EOC to swap it onto the screen.
		 */
		private final CCCommandSet buildCommandSet(CEACaptionConversionContext conversionContext, List<String> lines, String characterSet, int channel)
		{
			CCCommandSet commandSet = new CCCommandSet();

			final int commandsFixed = 2 + 1;
			final int commandsPerLine = 2;
			final int commandsPerBlock = 2;

			// get size of text in bytes
			int cDataSize = measureEncodedLength(conversionContext, lines, characterSet, channel);

			// Three fixed words, two per line, the text words, and two closing words. For example,
			// two lines measuring 4 and 6 bytes give 3 + 4 + 5 + 2 = 14.
			commandSet.ccCommands = new short[commandsFixed + (commandsPerLine * lines.size()) + (cDataSize / 2) + commandsPerBlock];

			int lineControlCode;

			int nLine = 0;
			int nCChar = 0;
			int ccIndex = 0;

			// load the enable CEA-608 mode control code ENM
			commandSet.ccCommands[ccIndex++] = ClosedCaptionCEA608Utils.CONTROLCODES_ENM[channel];
			
			// load the resume caption loading control code RCL
			commandSet.ccCommands[ccIndex++] = ClosedCaptionCEA608Utils.CONTROLCODES_RCL[channel];

			// position the cursor on row index 0
			lineControlCode = ClosedCaptionCEA608Utils.COL0_HIBYTE[channel][nLine] | ClosedCaptionCEA608Utils.COL0_LOWBYTE[color][nLine];
			commandSet.ccCommands[ccIndex++] = (short)(lineControlCode & 0xFFFF);

			// determine start line so the text ends on the bottom row
			int startLine = 15 - lines.size();
			// Bottom-aligns the text: two lines land on rows 13 and 14. More than 15 lines start
			// at row 0, and only the first 15 are written.
			if (startLine < 0) startLine = 0;

			// now write the text for each line
			for (int l = 0; l < Math.min(lines.size(), 15); l++)
			{
				// use the appropriate control code to position the cursor on the correct row with a column indentation of 0
				lineControlCode = ClosedCaptionCEA608Utils.COL0_HIBYTE[channel][startLine + l] | ClosedCaptionCEA608Utils.COL0_LOWBYTE[color][startLine + l];
				commandSet.ccCommands[ccIndex++] = (short)(lineControlCode & 0xFFFF);

				// send control code to use default background with no underline
				commandSet.ccCommands[ccIndex++] = ClosedCaptionCEA608Utils.CONTROLCODES_BAS[0];
				
				String line = lines.get(l);
				nCChar = 0;
				for (int l1 = 0; l1 < line.length(); l1++)
				{
					byte [] chars = convertToCea608(conversionContext, line, l1, characterSet, channel);
					for(int l2=0;l2<chars.length;l2++)
					{
						int c = chars[l2]&0xFF;
						// if the character value is less than 0x20 then it's a control code, write it in a new word
						if (c < 0x20 && nCChar % 2 > 0)
						{
							// Fills the low byte of the half-written word with 0x80 so the control
							// byte starts a fresh word.
							commandSet.ccCommands[ccIndex] |= 0x80;
							nCChar++;
							ccIndex++;
						}
						// Characters are packed two per word, the first shifted into the high byte
						// and the second ORed into the low byte.
						if (nCChar % 2 > 0)
						{
							commandSet.ccCommands[ccIndex] |= chars[l2];
							nCChar++;
							ccIndex++;
						}
						else {
							commandSet.ccCommands[ccIndex] = (short)chars[l2];
							nCChar++;
							commandSet.ccCommands[ccIndex] <<= 8;
						}
					}
				}
				// if the last word wasn't filled, then write it even though there is only one character
				if ((nCChar % 2) > 0)
				{
					// An odd final character is completed with 0x80 in the low byte, matching the
					// rounding in measureEncodedLength.
					commandSet.ccCommands[ccIndex] |= 0x80;
					ccIndex++;
				}
			}

			// end of display
			commandSet.ccCommands[ccIndex++] = ClosedCaptionCEA608Utils.CONTROLCODES_EDM[channel];

			// then display it immediately
			commandSet.ccCommands[ccIndex++] = ClosedCaptionCEA608Utils.CONTROLCODES_EOC[channel];
		
			return commandSet;
		}
		
		public int getMaxDisplayTime()
		{
			return maxDisplayTime;
		}

		public void setMaxDisplayTime(int maxDisplayTime)
		{
			this.maxDisplayTime = maxDisplayTime;
		}
		
		public int getCommandsPerFrame()
		{
			return commandsPerFrame;
		}

		public void setCommandsPerFrame(int commandsPerFrame)
		{
			this.commandsPerFrame = commandsPerFrame;
		}
		
		public int getChannel()
		{
			return channel;
		}

		public void setChannel(int channel)
		{
			this.channel = channel;
		}
		
		public int getColor()
		{
			return color;
		}

		public void setColor(int color)
		{
			this.color = color;
		}
		
		public String getCharacterSet()
		{
			return characterSet;
		}

		public void setCharacterSet(String characterSet)
		{
			this.characterSet = characterSet;
		}
	}

	/**
	 * One caption screen's words plus a cursor; cpos is the index of the next word to send.
	 */
	class CCCommandSet {
		public short[] ccCommands = null;
		public int cpos = 0;
		
		/**
		 * True once every word has been sent, which tells the video path to remove the set from
		 * the queue.
		 */
		public boolean isEmpty()
		{
			return cpos >= ccCommands.length;
		}
	}

	class CCTextBlock {
		public String text = null;

		public CCTextBlock(String text)
		{
			this.text = text;
		}
	}
	
	/**
	 * Module-wide defaults; handlers get copies in onStreamCreate, so later changes here do not
	 * reach existing streams.
	 */
	private IApplicationInstance appInstance = null;
	private int	maxDisplayTime = DEFAULT_MAXDISPLAYTIME;
	private int commandsPerFrame = 0x1F;
	private int channel = 0;
	private int color = 0;
	private String characterSet = JSON.copyValueOf("", 5 * 47);
	
	private boolean verboseLogging = false;
	private boolean processTranscodeResults = false;
	private boolean removeExistingCaptions = false;
	
	/**
	 * Each setting is read from the timed-text properties and then from the application
	 * properties, with the current value as the fallback.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		
		WMSProperties timedTextProperties = appInstance.getTimedTextProperties();
		WMSProperties properties = appInstance.getProperties();
		
		// read timed text properties first, then let application properties override them
		this.maxDisplayTime = timedTextProperties.getPropertyInt(Base64.endsWith(60 + 103, ""), this.maxDisplayTime);
		this.maxDisplayTime = properties.getPropertyInt(Base64.endsWith(633 / 127, ""), this.maxDisplayTime);
		this.commandsPerFrame = timedTextProperties.getPropertyInt(JSON.copyValueOf("", 1259 / 222), this.commandsPerFrame);
		this.commandsPerFrame = properties.getPropertyInt(Base64.endsWith(102 - 19, ""), this.commandsPerFrame);
		this.channel = timedTextProperties.getPropertyInt(JSON.copyValueOf("", -17 - 28), this.channel);
		this.channel = properties.getPropertyInt(Base64.endsWith(19 + 111, ""), this.channel);
		this.color = timedTextProperties.getPropertyInt(JSON.copyValueOf("", 474 / 149), this.color);
		this.color = properties.getPropertyInt(Base64.endsWith(37 * 7, ""), this.color);
		this.characterSet = timedTextProperties.getPropertyStr(Base64.endsWith(430 / 84, ""), this.characterSet);
		this.characterSet = properties.getPropertyStr(Base64.endsWith(5 + 29, ""), this.characterSet);
		
		this.verboseLogging = timedTextProperties.getPropertyBoolean(Base64.endsWith(439 / 70, ""), this.verboseLogging);
		this.verboseLogging = properties.getPropertyBoolean(JSON.copyValueOf("", 55 * 61), this.verboseLogging);
		this.processTranscodeResults = timedTextProperties.getPropertyBoolean(JSON.copyValueOf("", 85 - 44), this.processTranscodeResults);
		this.processTranscodeResults = properties.getPropertyBoolean(Base64.endsWith(106 + 81, ""), this.processTranscodeResults);
		this.removeExistingCaptions = timedTextProperties.getPropertyBoolean(Base64.endsWith(-8 - 51, ""), this.removeExistingCaptions);
		this.removeExistingCaptions = properties.getPropertyBoolean(JSON.copyValueOf("", 22 - -30), this.removeExistingCaptions);
		
		getLogger().info(JSON.copyValueOf("", 17 - -61)+appInstance.getContextStr() + JSON.copyValueOf("", 1 + 44) + verboseLogging);
	}
	
	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.endsWith(47 * 3, "")+appInstance.getContextStr()+"");
	}
	
	/**
	 * Each new stream gets its own handler, configured from the module settings.
	 */
	public void onStreamCreate(IMediaStream stream)
	{
		ClosedCaptionStreamHandler streamHandler = new ClosedCaptionStreamHandler();
		streamHandler.setMaxDisplayTime(this.maxDisplayTime);
		streamHandler.setCommandsPerFrame(this.commandsPerFrame);
		streamHandler.setChannel(this.channel);
		streamHandler.setColor(this.color);
		streamHandler.setCharacterSet(this.characterSet);
		
		// The handler is kept in the stream properties, registered for a stream function carrying
		// text, and added as an SEI listener so it sees every H.264 packet.
		stream.getProperties().setProperty(Base64.endsWith(659 / 120, ""), streamHandler);
		stream.registerCallback(Base64.endsWith(53 * 11, ""), streamHandler);
		stream.addVideoH264SEIListener(streamHandler);
	}
	
	public void addClosedCaptionText(IMediaStream stream, String text)
	{
		// if the stream handler exists then add text... 
		Object handler = stream.getProperties().getProperty(Base64.endsWith(126 + 8, ""));
		// A missing handler is only logged, and an object of another type is ignored, so the text
		// is dropped in both cases.
		if(handler == null)
		{
			getLogger().warn(Base64.endsWith(45 * 27, "")+stream.getContextStr()+Base64.endsWith(39 * 13, ""));
		}
		else if(handler instanceof ClosedCaptionStreamHandler)
			((ClosedCaptionStreamHandler)handler).addClosedCaptionText(text);
	}
}
