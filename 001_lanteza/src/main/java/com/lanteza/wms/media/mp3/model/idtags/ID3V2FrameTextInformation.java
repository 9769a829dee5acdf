/*
 * Holds one text value preceded by its encoding byte. serializeBody writes the byte and then the
 * terminated string, getBodySize counts the same 1 plus string length, and deserializeBody reads
 * them back in that order.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameTextInformation extends ID3V2FrameBase {
	private int textEncoding = 3;
	private String value = null;

	public ID3V2FrameTextInformation(String type, int size) {
		super(type, size);
	}

	public int serializeBody(byte[] buffer, int offset) {
		int bytes = 0;

		try {
			buffer[(offset + bytes)] = (byte) (this.textEncoding & 0xFF);
			bytes++;

			// The string is encoded with the same textEncoding that was just written as the first
			// byte, so a reader decodes it correctly.
			bytes += ID3V2FrameBase.serializeString(this.value, buffer, offset + bytes, this.textEncoding, true);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.endsWith(63 * 39, ""), e);
		}

		return bytes;
	}

	public void deserializeBody(byte[] buffer, int offset, int length) {
		try {
			// Needs at least two bytes before length; otherwise encoding and value keep their
			// earlier values. The encoding byte read here then drives the string decode.
			if (offset + 1 < length) {
				this.textEncoding = (buffer[offset] & 0xFF);
				offset++;

				DeserializeResult result = ID3V2FrameBase.deserializeString(buffer, offset, length, this.textEncoding);
				this.value = result.value;
				offset += result.bytesRead;
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.endsWith(36 - -32, ""), e);
		}
	}

	public int getBodySize() {
		return 1 + ID3V2FrameBase.serializeStringLen(this.value, this.textEncoding, true);
	}

	public ID3V2FrameTextInformation(String type) {
		super(type, 0);
	}

	public String getValue() {
		return this.value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public int getTextEncoding() {
		return this.textEncoding;
	}

	public void setTextEncoding(int textEncoding) {
		this.textEncoding = textEncoding;
	}
}
