/*
 * Keeps a frame body as an uninterpreted byte array: serializeBody copies it out unchanged, and
 * deserializeBody copies buffer from offset up to the end position in.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameRawBytes extends ID3V2FrameBase {
	private byte[] rawData = null;

	public ID3V2FrameRawBytes(String type, int size) {
		super(type, size);
	}

	public int serializeBody(byte[] buffer, int offset) {
		int bytes = 0;

		try {
			if (rawData != null) {
				System.arraycopy(rawData, 0, buffer, offset + bytes, rawData.length);
				bytes += rawData.length;
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.endsWith(32 + 29, ""), e);
		}

		return bytes;
	}

	public void deserializeBody(byte[] buffer, int offset, int length) {
		// length is an end index, so when offset has already reached it rawData keeps its previous
		// value instead of becoming empty.
		if (offset < length) {
			int remaining = length - offset;

			rawData = new byte[remaining];
			System.arraycopy(buffer, offset, rawData, 0, remaining);
		}
	}

	public int getBodySize() {
		return (rawData == null ? 0 : rawData.length);
	}

	public ID3V2FrameRawBytes(String type) {
		super(type, 0);
	}
}
