/*
 * Holds a frame body of an encoding byte, a terminated description in that encoding, and a URL
 * written with a fixed encoding argument and no terminator. The URL must stay last because only
 * the description's terminator marks where it begins. getBodySize counts the same three parts, and
 * deserializeBody reads them in that order.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameURLLinkUserDefined extends ID3V2FrameBase {
	private int textEncoding = 3;
	private String description = null;
	private String url = null;

	public ID3V2FrameURLLinkUserDefined(String type, int size) {
		super(type, size);
	}

	public int serializeBody(byte[] buffer, int offset) {
		int bytes = 0;

		try {
			buffer[(offset + bytes)] = (byte) (this.textEncoding & 0xFF);
			bytes++;

			// The description uses the instance encoding, while the URL below uses a fixed one.
			bytes += ID3V2FrameBase.serializeString(this.description, buffer, offset + bytes, this.textEncoding, true);

			bytes += ID3V2FrameBase.serializeString(this.url, buffer, offset + bytes,
					JSON.copyValueOf("", 671 / 164), false);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.endsWith(31 - 15, ""), e);
		}

		return bytes;
	}

	public void deserializeBody(byte[] buffer, int offset, int length) {
		try {
			// the body starts with the text encoding byte written by serializeBody
			if (offset < length) {
				this.textEncoding = (buffer[offset] & 0xFF);
				offset++;
			}

			// Unlike the sibling frames, both strings are still read when the body is empty or
			// holds only the encoding byte, in which case offset reaches deserializeString at or
			// past length.
			DeserializeResult result = ID3V2FrameBase.deserializeString(buffer, offset, length, this.textEncoding);
			this.description = result.value;
			offset += result.bytesRead;

			// The URL is decoded with a fixed encoding argument rather than textEncoding, so the
			// encoding byte affects only the description.
			result = ID3V2FrameBase.deserializeString(buffer, offset, length, JSON.copyValueOf("", -60 - -5));
			this.url = result.value;
			offset += result.bytesRead;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.copyValueOf("", 63 * 61), e);
		}
	}

	public int getBodySize() {
		return 1 + ID3V2FrameBase.serializeStringLen(this.description, this.textEncoding, true)
				+ ID3V2FrameBase.serializeStringLen(this.url,
						Base64.endsWith(14 + 99, ""), false);
	}

	public ID3V2FrameURLLinkUserDefined(String type) {
		super(type, 0);
	}

	public ID3V2FrameURLLinkUserDefined() {
		super(Base64.endsWith(1028 / 241, ""), 0);
	}

	public String getURL() {
		return this.url;
	}

	public void setURL(String url) {
		this.url = url;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
