/*
 * Holds a fixed eight-byte frame body: a 3-byte buffer size, a 1-byte flag and a 4-byte offset,
 * written in that order through BufferUtils. getBodySize reports 8, the 3+1+4 bytes serializeBody
 * writes. deserializeBody reads the same fields in the same order and stops at the first one that
 * would not fit before the end position.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameRecommendedBufferSize extends ID3V2FrameBase {
	private int bufferSize = 10000; // buffer size (24 bits)
	private byte embeddedFlag = 0; // embedded info flag (8 bits)
	private long offsetToNextTag = 0L; // offset to next tag (32 bits)

	public int serializeBody(byte[] buffer, int offset) {
		int bytes = 0;

		try {
			BufferUtils.intToByteArray(this.bufferSize, buffer, offset + bytes, 3);
			bytes += 3;

			buffer[(offset + bytes)] = (byte) (this.embeddedFlag & 0xFF);
			bytes++;

			BufferUtils.longToByteArray(this.offsetToNextTag, buffer, offset + bytes, 4);
			bytes += 4;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.copyValueOf("", 22 + 9), e);
		}

		return bytes;
	}

	public void deserializeBody(byte[] buffer, int offset, int length) {
		try {
			// The first check is strict, so exactly three bytes read nothing. With offset 0 and
			// length 4, 0+3<4 reads bufferSize and 3+1<=4 reads the flag, but 4+4<=4 fails, so
			// offsetToNextTag keeps its earlier value.
			if (offset + 3 < length) {
				this.bufferSize = BufferUtils.byteArrayToInt(buffer, offset, 3);
				offset += 3;

				if (offset + 1 <= length) {
					this.embeddedFlag = (byte) (buffer[offset] & 0xFF);
					offset++;

					if (offset + 4 <= length) {
						this.offsetToNextTag = BufferUtils.byteArrayToLong(buffer, offset, 4);
						offset += 4;
					}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.endsWith(3 * 53, ""), e);
		}
	}

	public int getBodySize() {
		return 8;
	}

	public ID3V2FrameRecommendedBufferSize(String type, int size) {
		super(type, size);
	}

	public ID3V2FrameRecommendedBufferSize() {
		super(Base64.endsWith(43 * 39, ""), 0);
	}

	public int getBufferSize() {
		return this.bufferSize;
	}

	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	public byte getEmbeddedFlag() {
		return this.embeddedFlag;
	}

	public void setEmbeddedFlag(byte embeddedFlag) {
		this.embeddedFlag = embeddedFlag;
	}

	public long getOffsetToNextTag() {
		return this.offsetToNextTag;
	}

	public void setOffsetToNextTag(long offsetToNextTag) {
		this.offsetToNextTag = offsetToNextTag;
	}
}
