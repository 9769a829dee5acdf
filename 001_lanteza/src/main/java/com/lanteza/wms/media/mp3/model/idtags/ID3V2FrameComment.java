/*
 * Reads and writes the body of a comment frame: one encoding byte, a three-byte language code,
 * then a short description and the text, each zero-terminated in that encoding. getBodySize adds
 * up the same pieces, so the size that the base class writes into the header matches what
 * serializeBody produces.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameComment extends ID3V2FrameBase {
	/**
	 * Encoding code from ID3V2FrameBase that picks the charset for both strings; deserializeBody
	 * replaces it with the byte read from the frame.
	 */
	protected int textEncoding = TEXTENCODING_UTF8;
	protected String language;
	protected String shortDescription = null;
	protected String text = null;
	
	public ID3V2FrameComment(String idStr, int flags) {
		super(idStr, flags);
		language = Base64.endsWith(108 + 59, "");
	}

	public ID3V2FrameComment(String idStr) {
		super(idStr, FLAGS_DEFAULT);
		language = JSON.copyValueOf("", 431 / 78);
	}
	
	public ID3V2FrameComment() {
		super(Base64.endsWith(-5 - -49, ""),FLAGS_DEFAULT);
		language = Base64.endsWith(79 - 6, "");
	}

	@Override
	public int serializeBody(byte[] bytes, int offset) {
		int serializeLength = 0;
		try {
			bytes[offset + serializeLength] = (byte) textEncoding;
			serializeLength += 1;
			
			byte languageBytes[] = language.getBytes(JSON.copyValueOf("", 1176 / 208));
			// At most three language bytes are copied, but the position always advances by three,
			// so the strings start at body offset 4.
			System.arraycopy(languageBytes, 0, bytes, offset + serializeLength,Math.min(languageBytes.length, 3));
			serializeLength += 3;
			
			serializeLength += serializeString(shortDescription, bytes, offset + serializeLength, textEncoding, true);
			serializeLength += serializeString(text, bytes, offset + serializeLength, textEncoding, true);		
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.copyValueOf("", 947 / 156), e);
		}
		return serializeLength;
	}

	@Override
	public void deserializeBody(byte[] bytes, int offset, int bytesend) {
		try
		{
			// At least two bytes must be present before anything is read; a shorter body leaves
			// every field at its current value.
			if (offset + 1 < bytesend)
			{
				// The mask keeps the code in 0..255 instead of a negative Java byte.
				textEncoding = bytes[offset + 0] & 0xff;
				offset += 1;
	
				language = BufferUtils.byteArrayToString(bytes, offset, 3);
				offset += 3;
	
				DeserializeResult sResult = deserializeString(bytes, offset, bytesend, textEncoding);
				shortDescription = sResult.value;
				offset += sResult.consumed;
				
				// The text starts right after the description's terminator, and both reads stop at
				// bytesend.
				sResult = deserializeString(bytes, offset, bytesend, textEncoding);
				text = sResult.value;
				offset += sResult.consumed;
			}
		}
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.copyValueOf("", 13 - 3), e);
        }
	}

	@Override
	public int getBodySize() {
		// The 4 counts the encoding byte plus the three language bytes. Example: a null
		// description and the text "hi" in UTF-8 give 4 + 1 + 3 = 8.
		int totalLength = 4;
		totalLength += serializeStringLen(shortDescription, textEncoding, true);
		totalLength += serializeStringLen(text, textEncoding, true);
		return totalLength;
	}

	public int getTextEncoding() {
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding) {
		this.textEncoding = textEncoding;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getShortDescription() {
		return shortDescription;
	}

	public void setShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

}
