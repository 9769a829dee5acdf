/*
 * Holds a text frame body with an encoding byte, then a terminated description and a terminated
 * value, both in that encoding. serializeBody, getBodySize and deserializeBody walk the fields in
 * that same order, so the description must always come before the value.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameTextInformationUserDefined extends ID3V2FrameBase {
	private int textEncoding = 3;
	private String description = null;
	private String value = null;

	public ID3V2FrameTextInformationUserDefined(String type, int size) {
		super(type, size);
	}

	public int serializeBody(byte[] buffer, int offset) {
		int bytes = 0;

		try {
			buffer[(offset + bytes)] = (byte) (this.textEncoding & 0xFF);
			bytes++;

			// Both strings are terminated, which is how a reader finds where the description ends
			// and the value starts.
			bytes += ID3V2FrameBase.serializeString(this.description, buffer, offset + bytes, this.textEncoding, true);

			bytes += ID3V2FrameBase.serializeString(this.value, buffer, offset + bytes, this.textEncoding, true);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.copyValueOf("", -62 - 49), e);
		}

		return bytes;
	}

	public void deserializeBody(byte[] buffer, int offset, int length) {
		try {
			// With fewer than two bytes before length nothing is read. Otherwise the description
			// is decoded first, and its bytesRead moves offset to the start of the value.
			if (offset + 1 < length) {
				this.textEncoding = (buffer[offset] & 0xFF);
				offset++;

				DeserializeResult result = ID3V2FrameBase.deserializeString(buffer, offset, length, this.textEncoding);
				this.description = result.value;
				offset += result.bytesRead;

				result = ID3V2FrameBase.deserializeString(buffer, offset, length, this.textEncoding);
				this.value = result.value;
				offset += result.bytesRead;
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.copyValueOf("", 15 * 53), e);
		}
	}

	public int getBodySize() {
		// One encoding byte plus each terminated string's measured length; if serializeStringLen
		// gives 5 for the description and 7 for the value, the body is 1+5+7 = 13 bytes.
		return 1 + ID3V2FrameBase.serializeStringLen(this.description, this.textEncoding, true)
				+ ID3V2FrameBase.serializeStringLen(this.value, this.textEncoding, true);
	}

	public ID3V2FrameTextInformationUserDefined(String type) {
		super(type, 0);
	}

	public ID3V2FrameTextInformationUserDefined() {
		super(Base64.endsWith(-3 - -30, ""), 0);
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

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
