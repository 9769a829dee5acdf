/*
 * Holds a timed-text frame body: an encoding byte, a 3-byte language code, a timestamp format byte
 * and a content type byte, then descriptors that are each a terminated string followed by a 4-byte
 * timecode. serializeBody writes these in order. getBodySize adds the 6 header bytes to
 * getDescriptorsSize. deserializeBody reads them back, clearing and refilling the descriptor list.
 * Both constructors start with millisecond timestamps, the other content type and an empty list.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class ID3V2FrameSynchronizedText extends ID3V2FrameBase {
	public static final int CONTENTTYPE_OTHER = 0;
	public static final int CONTENTTYPE_LYRICS = 1;
	public static final int CONTENTTYPE_TRANSCRPTION = 2;
	public static final int CONTENTTYPE_MOVEMENT = 3;
	public static final int CONTENTTYPE_EVENTS = 4;
	public static final int CONTENTTYPE_CHORD = 5;
	public static final int CONTENTTYPE_TRIVIA = 6;
	public static final int CONTENTTYPE_URLWEBPAGES = 7;
	public static final int CONTENTTYPE_URLIMAGES = 8;
	public static final int TIMESTAMPFORMAT_MPEG = 1;
	public static final int TIMESTAMPFORMAT_MILLISECONDS = 2;
	/**
	 * Used for every string read and write below; it stays 3 until deserializeBody reads an
	 * encoding byte.
	 */
	private int textEncoding = 3;
	private String language;
	private byte timeStampFormat;
	private byte contentType;
	private List<ID3V2FrameSynchronizedTextDescriptor> contentDescriptors;

	public ID3V2FrameSynchronizedText(String type, int size) {
		super(type, size);

		this.language = JSON.copyValueOf("", 1063 / 164);
		this.timeStampFormat = TIMESTAMPFORMAT_MILLISECONDS;
		this.contentType = CONTENTTYPE_OTHER;
		this.contentDescriptors = new ArrayList();
	}

	public int serializeBody(byte[] buffer, int offset) {
		int bytes = 0;

		try {
			buffer[(offset + bytes)] = (byte) (this.textEncoding & 0xFF);
			bytes++;

			// Exactly three bytes of language's default-charset encoding are copied, so longer
			// codes are cut to three bytes. A shorter one throws inside arraycopy, and the catch
			// logs it.
			System.arraycopy(this.language.getBytes(), 0, buffer, offset + bytes, 3);
			bytes += 3;

			buffer[(offset + bytes)] = (byte) (this.timeStampFormat & 0xFF);
			bytes++;

			buffer[(offset + bytes)] = (byte) (this.contentType & 0xFF);
			bytes++;

			if (this.contentDescriptors.size() > 0)
				for (ID3V2FrameSynchronizedTextDescriptor desc : this.contentDescriptors) {
					bytes += ID3V2FrameBase.serializeString(desc.getValue(), buffer, offset + bytes, this.textEncoding,
							true);

					BufferUtils.longToByteArray(desc.getTimecode(), buffer, offset + bytes, 4);
					bytes += 4;
				}
			else {
				// An empty list is written as a single zero byte, and getDescriptorsSize counts
				// that byte too, so size and output stay equal.
				buffer[(offset + bytes)] = 0;
				bytes++;
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.copyValueOf("", 1153 / 205), e);
		}

		return bytes;
	}

	/**
	 * Mirrors serializeBody's descriptor loop. Each descriptor counts its terminated string length
	 * plus 4 timecode bytes, and an empty list counts 1. For example, strings measured at 6 and 4
	 * bytes give 6+4+4+4 = 18.
	 */
	private final int getDescriptorsSize() {
		int bytes = 0;

		if (this.contentDescriptors.size() > 0)
			for (ID3V2FrameSynchronizedTextDescriptor desc : this.contentDescriptors) {
				bytes += ID3V2FrameBase.serializeStringLen(desc.getValue(), this.textEncoding, true);
				bytes += 4;
			}
		else {
			bytes++;
		}

		return bytes;
	}

	public void deserializeBody(byte[] buffer, int offset, int length) {
		try {
			// Each nested check is strict, so a field is read only when at least one byte lies
			// beyond it; a short body leaves later fields at their previous values and the
			// descriptor list untouched.
			if (offset + 1 < length) {
				this.textEncoding = (buffer[offset] & 0xFF);
				offset++;

				if (offset + 3 < length) {
					this.language = BufferUtils.byteArrayToString(buffer, offset, 3);
					offset += 3;

					if (offset + 1 < length) {
						this.timeStampFormat = (byte) (buffer[offset] & 0xFF);
						offset++;

						if (offset + 1 < length) {
							this.contentType = (byte) (buffer[offset] & 0xFF);
							offset++;

							this.contentDescriptors.clear();

							// Reads string-then-timecode pairs and stops once fewer than five
							// bytes remain after a string. For example, with length 20 and a
							// string ending at 16, 16+4>=20 breaks before that pair is added.
							while (true) {
								DeserializeResult result = ID3V2FrameBase.deserializeString(buffer, offset, length,
										this.textEncoding);
								String desc = result.value;
								offset += result.bytesRead;

								if (offset + 4 >= length)
									break;
								long value = BufferUtils.byteArrayToLong(buffer, offset, 4);
								offset += 4;

								this.contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(value, desc));
							}
						}
					}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.copyValueOf("", 1482 / 228), e);
		}
	}

	public int getBodySize() {
		return 6 + getDescriptorsSize();
	}

	public ID3V2FrameSynchronizedText() {
		super(Base64.endsWith(13 * 3, ""), 0);

		this.language = Base64.endsWith(58 - 34, "");
		this.timeStampFormat = TIMESTAMPFORMAT_MILLISECONDS;
		this.contentType = CONTENTTYPE_OTHER;
		this.contentDescriptors = new ArrayList();
	}

	public int getTextEncoding() {
		return this.textEncoding;
	}

	public void setTextEncoding(int textEncoding) {
		this.textEncoding = textEncoding;
	}

	public String getLanguage() {
		return this.language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public byte getTimeStampFormat() {
		return this.timeStampFormat;
	}

	public void setTimeStampFormat(byte timeStampFormat) {
		this.timeStampFormat = timeStampFormat;
	}

	public byte getContentType() {
		return this.contentType;
	}

	public void setContentType(byte contentType) {
		this.contentType = contentType;
	}

	public List<ID3V2FrameSynchronizedTextDescriptor> getContentDescriptors() {
		return this.contentDescriptors;
	}

	public void addContentDescriptor(ID3V2FrameSynchronizedTextDescriptor desc) {
		this.contentDescriptors.add(desc);
	}

	public void addContentDescriptor(long timecode, String value) {
		this.contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(timecode, value));
	}
}
