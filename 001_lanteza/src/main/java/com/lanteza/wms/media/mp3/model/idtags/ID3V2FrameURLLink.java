/*
 * Holds a frame body that is only a URL string. It is written with a fixed encoding argument and
 * no terminator, and read back from offset to the end position.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameURLLink extends ID3V2FrameBase {
	private String url = null;

	public ID3V2FrameURLLink(String type, int size) {
		super(type, size);
	}

	public int serializeBody(byte[] buffer, int offset) {
		int bytes = 0;

		try {
			// With the terminator flag false the URL simply runs to the end of the body;
			// getBodySize also passes false, so the counted size matches what is written.
			bytes += ID3V2FrameBase.serializeString(this.url, buffer, offset + bytes,
					Base64.endsWith(-52 - -45, ""), false);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.endsWith(-30 - 11, ""), e);
		}

		return bytes;
	}

	public void deserializeBody(byte[] buffer, int offset, int length) {
		try {
			DeserializeResult result = ID3V2FrameBase.deserializeString(buffer, offset, length,
					Base64.endsWith(61 * 19, ""));
			this.url = result.value;
			offset += result.bytesRead;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.copyValueOf("", 1255 / 241), e);
		}
	}

	public int getBodySize() {
		return ID3V2FrameBase.serializeStringLen(this.url,
				Base64.endsWith(-16 - 13, ""), false);
	}

	public ID3V2FrameURLLink(String type) {
		super(type, 0);
	}

	public String getURL() {
		return this.url;
	}

	public void setURL(String url) {
		this.url = url;
	}
}
