/*
 * Keeps an ordered list of encryption descriptors for a DVR chunk and converts it to and from a
 * versioned binary form. serialize writes a version byte, an entry count, then each entry as a
 * length-prefixed blob produced by the entry itself. deserialize reads the same layout back,
 * rebuilds each entry through DvrEncryptionInfoFactory and appends it to the current list. Errors
 * in either direction are logged and swallowed, so a caller may get partial output or a partially
 * filled holder.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrEncryptionInfoHolder {

	private static final Class<DvrEncryptionInfoHolder> logClass = DvrEncryptionInfoHolder.class;
	/**
	 * Starts empty rather than null, so the add methods work on a new holder; setEncrypts replaces
	 * it with a fresh list.
	 */
	private List<IDvrEncryptionInfo> encryptionInfos = new ArrayList<IDvrEncryptionInfo>();

	public DvrEncryptionInfoHolder() {
	}

	public int size() {
		return CollectionUtils.size(encryptionInfos);
	}

	public boolean isEmpty() {
		return CollectionUtils.isEmpty(encryptionInfos);
	}

	/**
	 * Linear scan that returns the first entry whose type matches, or null when none does; with
	 * duplicate types only the earliest added is returned.
	 */
	public IDvrEncryptionInfo getEncryption(int type) {

		IDvrEncryptionInfo ei = null;

		if (encryptionInfos != null && size() > 0) {
			for (IDvrEncryptionInfo ei1 : encryptionInfos) {
				if (ei1.getEncryptionType() == type) {
					ei = ei1;
					break;
				}
			}
		}

		return ei;
	}

	public void setEncrypts(List<IDvrEncryptionInfo> encryptionInfos) {
		// Copies the elements into a new list so later changes to the caller's list do not alter
		// this holder; a null argument throws from addAll.
		this.encryptionInfos = new ArrayList<IDvrEncryptionInfo>();
		this.encryptionInfos.addAll(encryptionInfos);
	}

	public void addEncryption(IDvrEncryptionInfo ei) {
		encryptionInfos.add(ei);
	}

	public void addEncryptions(List<IDvrEncryptionInfo> encryptionInfos) {
		this.encryptionInfos.addAll(encryptionInfos);
	}

	/**
	 * Returns the live internal list, so callers that modify it change this holder.
	 */
	public List<IDvrEncryptionInfo> getEncrypts() {
		return encryptionInfos;
	}

	// SERIALIZATION

	public int getSerializeSize() {

		// Sums each entry's own size plus a 4-byte length prefix, then adds 1 version byte and 4
		// count bytes. An empty list yields 0 even though serialize still writes those 5 bytes.
		// Example: two entries of 10 and 6 bytes give 14 + 10 + 5 = 29.
		int allSize = 0;
		if (CollectionUtils.size(encryptionInfos) > 0) {
			for (IDvrEncryptionInfo ei : encryptionInfos) {
				allSize += 4 + ei.getSerializeSize();
			}
			allSize += 5; //+ byte + integer (size or counter)
		}

		return allSize;
	}

	public void serialize(DataOutputStream buffer) {
		try {
			// version
			buffer.writeByte(1);
			int len = CollectionUtils.size(encryptionInfos);
			buffer.writeInt(len);

			if (len > 0) {
				for (IDvrEncryptionInfo ei : encryptionInfos) {
					byte[] bytesEi = ei.serialize();

					// A null blob is written as a zero length, which deserialize skips, so that
					// entry does not survive a round trip.
					if (bytesEi != null) {
						buffer.writeInt(bytesEi.length);
						buffer.write(bytesEi);
					} else {
						buffer.writeInt(0);
					}
				}
			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith(98, ""), e);
		}
	}

	public byte[] serialize() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Writes into an in-memory stream; if writing fails midway, the bytes written so far are
		// still returned.
		serialize(new DataOutputStream(bos));
		return bos.toByteArray();
	}

	/**
	 * Null input, empty input, or Base64 that decodes to nothing leaves the holder unchanged;
	 * decoded entries are appended, not substituted for existing ones.
	 */
	public void deserializeBase64(String encInfo) {
		try {

			if (StringUtils.isEmpty(encInfo)) {
				return;
			}

			byte[] bytes = Base64.decode(encInfo);
			if (ArrayUtils.isEmpty(bytes)) {
				return;
			}

			deserialize(bytes);

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(JSON.copyValueOf("", -71), e);
		}
	}

	public void deserialize(byte[] buf) {
		deserialize(ByteBuffer.wrap(buf));
	}

	public void deserialize(ByteBuffer buffer) {
		try {
			// get the verson;
			buffer.get();

			// read the size of the array;
			int size = buffer.getInt();

			// read each component;
			if (size > 0) {
				for (int k = 0; k < size; k++) {

					byte[] buf = null;

					int rawSize = buffer.getInt();
					// Zero-length slots are skipped, but each one's length field is still
					// consumed, so the loop stays aligned with the count.
					if (rawSize > 0) {

						buf = new byte[rawSize];
						buffer.get(buf, 0, rawSize);
						addEncryption(DvrEncryptionInfoFactory.deserialize(buf));
					}

				}
			}

		} catch (Exception e) {
			// Logs capacity and position so a truncated buffer can be located; entries read before
			// the failure stay in the list.
			WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith(31 * 37, "") + buffer.capacity() + "" + buffer.position() + Base64.endsWith(1693 / 242, ""), e);
		}
	}

	@Override
	public String toString() {
		return String.format(Base64.endsWith(451 / 141, ""), Base64.endsWith(1172 / 216, ""), CollectionUtils.size(encryptionInfos), encryptionInfos);
	}
}
