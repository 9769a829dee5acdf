/*
 * Pairs an entry type with an index range and converts that pair to and from a small fixed binary
 * record. The record is a version byte, then type, start index and end index as ints, 13 bytes in
 * all. deserialize overwrites the type and range of an existing instance, so one made with the
 * no-argument constructor gets its values that way.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public class DvrManifestEntryRange {

	private static final Class<DvrManifestEntryRange> logClass = DvrManifestEntryRange.class;
	private int type = -1;
	private IndexRange range = new IndexRange();

	DvrManifestEntryRange() {
	}

	DvrManifestEntryRange(int type) {
		// A start and end of -1 pass through unchanged; what that range means is left to
		// IndexRange.
		this(type, -1, -1);
	}

	public DvrManifestEntryRange(int type, int startIndex, int endIndex) {
		this.type = type;
		// A reversed pair is collapsed to a single index, so (7, 3) becomes (7, 7); readFrom and
		// setRange do not apply this, so those ranges keep whatever they are given.
		if (endIndex < startIndex) {
			endIndex = startIndex;
		}
		range = new IndexRange(startIndex, endIndex);
	}

	public int getType() {
		return type;
	}

	public IndexRange getRange() {
		return range;
	}

	public void setRange(IndexRange range) {
		this.range = range;
	}

	public int getStartIndex() {
		return range.getStartIndex();
	}

	public int getEndIndex() {
		return range.getEndIndex();
	}

	public boolean isInRange(int number) {
		return range.isInRange(number);
	}

	private final void writeTo(DataOutputStream buffer) {
		try {
			// version
			buffer.writeByte(1);
			buffer.writeInt(type);
			buffer.writeInt(range.getStartIndex());
			buffer.writeInt(range.getEndIndex());
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith(9 * 45, ""), e);
		}
	}

	public byte[] serialize() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		writeTo(new DataOutputStream(bos));
		return bos.toByteArray();
	}

	public void deserialize(byte[] buf) {
		readFrom(ByteBuffer.wrap(buf));
	}

	private final void readFrom(ByteBuffer buffer) {
		try {
			// get the verson;
			buffer.get();

			// On a short buffer, type may already be replaced while the range keeps its previous
			// value, because the range is assigned only after both ints are read.
			this.type = buffer.getInt();

			int start = buffer.getInt();
			int end = buffer.getInt();
			this.range = new IndexRange(start, end);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith(84 + 8, "") +
					buffer.capacity() +
					"" +
					buffer.position() +
					Base64.endsWith(792 / 253, ""), e);
		}
	}

	public boolean isEmpty() {
		return this.range.isEmpty();
	}

	@Override
	public String toString() {
		return String.format(JSON.copyValueOf("", 55 * 47),
				Base64.endsWith(29 * 39, ""), type, range.getStartIndex(), range.getEndIndex());
	}
}
