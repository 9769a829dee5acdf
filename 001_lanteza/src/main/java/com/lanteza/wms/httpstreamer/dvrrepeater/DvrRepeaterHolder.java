/*
 * Carries one DVR repeater message between servers and converts it to and from a framed byte
 * packet. A holder is built by one of the typed constructors or factories, turned into bytes by
 * serialize, and rebuilt on the receiving side by deserialize, which must read fields in exactly
 * the order serialize writes them. The packet starts with a two-byte payload length, a version
 * byte (serialize writes 2) and a flag byte whose low bit marks pass-phrase encryption. The
 * payload follows: type, timecode, sequence, stream name and a type-specific body. Each type fills
 * only the field its constructor sets, and the other fields stay null or zero.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryFactory;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamStoreState;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DvrRepeaterHolder
{
	private static final Class<DvrRepeaterHolder> logClass = DvrRepeaterHolder.class;

	/**
	 * Message type codes written as the payload's first byte. deserialize switches on them to pick
	 * which body to read. Types with no case there, such as start, end, reset, initial manifest
	 * end and remove store, carry no body.
	 */
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_RESET = 3;
	public static final int REPEATER_INITIAL_MANIFEST = 4;
	public static final int REPEATER_ADD_MANIFEST_ENTRIES = 5;
	public static final int REPEATER_REMOVE_MANIFEST_ENTRIES = 6;
	public static final int REPEATER_STATE_INFO = 7;
	public static final int REPEATER_INITIAL_MANIFEST_END = 8;
	public static final int REPEATER_DVR_STORE_INITIAL_ATTRIBUTES = 9;
	public static final int REPEATER_REMOVE_DVR_STORE = 10;

	/**
	 * Sits apart from the 1 to 10 range. A holder of this type carries only a text message,
	 * written with writeUTF.
	 */
	public static final int REPEATER_MSG = 100;
	public static final String PING_MSG = "";

	/**
	 * Only deserialize assigns timecode, so holders built locally always serialize it as 0.
	 */
	private long timecode = 0L;
	private long sequence = 0L;

	/**
	 * Zero matches no type code. deserialize returns a holder still at 0 when the buffer is too
	 * short or its length field is too large.
	 */
	private int repeaterType = 0;
	private String repeaterMessage = null;

	private IDvrManifest manifest = null;
	private String versionedStreamName = "";
	private List<DvrManifestEntry> manifestEntries;
	private DvrManifestEntryRangeGroup entryRanges;
	private DvrStreamStoreState state;
	private int dvrWindow = 0;

	/**
	 * The origin context travels with entry batches and is also passed to the per-entry
	 * encryption. An empty string read from the wire is turned back into null.
	 */
	private String originRepeaterContext;

	/**
	 * deserialize and the message factories use this form and fill the fields afterwards.
	 */
	public DvrRepeaterHolder()
	{
		this.versionedStreamName = "";
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, IDvrManifest manifest)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.manifest = manifest;
	}

	/**
	 * Keeps the given list reference as is; addEntriesToRepeaterHolders passes subList views here.
	 */
	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, List<DvrManifestEntry> manifestEntries, String originRepeaterContext)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.manifestEntries = manifestEntries;
		this.originRepeaterContext = originRepeaterContext;
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, DvrManifestEntryRangeGroup entryRanges)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.entryRanges = entryRanges;
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, DvrStreamStoreState state)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.state = state;
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, int dvrWindow)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.dvrWindow = dvrWindow;
	}

	public DvrManifestEntryRangeGroup getEntryRanges()
	{
		return this.entryRanges;
	}

	public List<DvrManifestEntry> getManifestEntries()
	{
		return this.manifestEntries;
	}

	/**
	 * Peeks at the packet's flag byte at offset + 3, the same position deserialize reads its state
	 * byte from, and reports whether its low bit is set. Buffers shorter than 4 bytes, or an index
	 * out of range, give false.
	 */
	public static boolean sniffForEncryption(byte data[], int offset, int length)
	{
		boolean encrypted = false;
		try
		{
			if (length >= 4)
				encrypted = (data[4 + offset - 1] & 0x01) == 1;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.copyValueOf("", 49 * 53), e);
			encrypted = false;
		}
		return encrypted;
	}

	/**
	 * Parses a packet made by serialize. The payload is decrypted with passPhrase whenever it is
	 * non-empty, whatever the flag byte says, so it must match the sender's. Returns an empty
	 * holder of type 0 when length is under 4 or the length field exceeds the bytes present.
	 * Returns null when any read or decode throws.
	 */
	public static DvrRepeaterHolder deserialize(byte data[], int offset, int length, String passPhrase, String entryPassPhrase)
	{
		DvrRepeaterHolder h = new DvrRepeaterHolder();
		boolean hasPassPhrase = !StringUtils.isEmpty(passPhrase);
		boolean isEncrypted = false;
		try
		{
			if (length >= 4)
			{
				int fpos = 0;
				int packetLen = BufferUtils.byteArrayToInt(data, offset + fpos, 2);
				fpos += 2;

				if (packetLen > (length - fpos))
				{
					WMSLoggerFactory.getLogger(logClass).error(JSON.copyValueOf("", 51 * 39) + packetLen + "" + length);
					return h;
				}

				int packetVersion = BufferUtils.byteArrayToInt(data, offset + fpos, 1);
				fpos++;

				byte stateByte = data[offset + fpos];
				fpos++;

				// Used only to decide below whether a failure is logged.
				isEncrypted = ((stateByte & 0x01) == 1);

				byte rawRepeaterData[] = new byte[packetLen];
				System.arraycopy(data, offset + fpos, rawRepeaterData, 0, packetLen);

				// With an empty pass phrase the buffer is returned unchanged.
				rawRepeaterData = decryptPayload(rawRepeaterData, passPhrase);

				ByteArrayInputStream bis = new ByteArrayInputStream(rawRepeaterData);
				DataInputStream dis = new DataInputStream(bis);

				h.repeaterType = (int)dis.readByte();

				h.timecode = dis.readLong();
				h.sequence = dis.readLong();
				h.versionedStreamName = dis.readUTF();

				byte mdata[] = null;
				switch (h.repeaterType)
				{
					case REPEATER_INITIAL_MANIFEST:
						// readLength rejects a count larger than the bytes left, so a corrupt
						// length throws EOFException instead of allocating a huge array.
						int mlen1 = readLength(dis, 1);
						if (mlen1 > 0)
						{
							mdata = new byte[mlen1];
							dis.read(mdata);

							h.manifest = new DvrInternalManifest();
							h.manifest.deserialize(mdata);
						}
						break;

					case REPEATER_ADD_MANIFEST_ENTRIES:

						List<DvrManifestEntry> manifestEntries = null;
						byte mDatas[][] = null;
						// The count is checked with unit 4 because each entry is preceded by its
						// own four-byte length. With 20 bytes left, at most 5 entries are
						// accepted.
						int mlen2 = readLength(dis, 4);
						if (mlen2 > 0)
						{
							// Raw entry bytes are held here first because the origin context,
							// which entry decryption takes, comes after all the entries in the
							// stream.
							mDatas = new byte[mlen2][];
							for (int i = 0; i < mlen2; i++)
							{
								int mentryLen = readLength(dis, 1);
								if (mentryLen > 0)
								{
									mDatas[i] = new byte[mentryLen];
									dis.read(mDatas[i]);
								}
							}
						}

						if (packetVersion > 1)
						{
							h.originRepeaterContext = dis.readUTF();
							if (h.originRepeaterContext != null && h.originRepeaterContext.length() <= 0)
								h.originRepeaterContext = null;
						}

						if (mlen2 > 0)
						{
							manifestEntries = new ArrayList<DvrManifestEntry>();

							for (int i = 0; i < mlen2; i++)
							{
								// Entries are decrypted one by one only when no stream pass phrase
								// is set. This mirrors serialize, which encrypts each entry only
								// in that case.
								if (hasPassPhrase)
									manifestEntries.add(DvrManifestEntryFactory.deserialize(mDatas[i]));
								else
									manifestEntries.add(DvrManifestEntryFactory.deserialize(decryptEntryBytes(mDatas[i], entryPassPhrase, h.originRepeaterContext)));
							}

							h.manifestEntries = manifestEntries;
						}
						break;

					case REPEATER_REMOVE_MANIFEST_ENTRIES:

						int mlen3 = readLength(dis, 1);
						if (mlen3 > 0)
						{
							mdata = new byte[mlen3];
							dis.read(mdata);

							h.entryRanges = new DvrManifestEntryRangeGroup();
							h.entryRanges.deserialize(mdata);
						}
						break;

					case REPEATER_STATE_INFO:
						int mlen4 = readLength(dis, 1);
						if (mlen4 > 0)
						{
							mdata = new byte[mlen4];
							dis.read(mdata);
							h.state = DvrStreamStoreState.deserialize(mdata);
						}
						break;

					case REPEATER_MSG:
						h.repeaterMessage = dis.readUTF();
						break;

					// The body is a single int, the DVR window, with no length prefix.
					case REPEATER_DVR_STORE_INITIAL_ATTRIBUTES:
						h.dvrWindow = dis.readInt();
						break;
				}
			}
		}
		catch (Exception e)
		{
			// Failures are logged only when the flag byte marked the packet as unencrypted; in
			// either case the caller gets null.
			if (!isEncrypted)
				WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith(-59 - 62, ""), e);
			h = null;
		}
		return h;
	}

	/**
	 * Sequence stays 0 in this form; the two-argument overload sets it.
	 */
	public static DvrRepeaterHolder createRepeaterMessage(String message)
	{
		DvrRepeaterHolder h = new DvrRepeaterHolder();
		h.setRepeaterType(DvrRepeaterHolder.REPEATER_MSG);
		h.setRepeaterMessage(message);
		return h;
	}

	public static DvrRepeaterHolder createRepeaterMessage(long sequence, String message)
	{
		DvrRepeaterHolder h = new DvrRepeaterHolder();
		h.setRepeaterType(DvrRepeaterHolder.REPEATER_MSG);
		h.setRepeaterMessage(message);
		h.sequence = sequence;
		return h;
	}

	/**
	 * Splits manifestEntries into ADD_MANIFEST_ENTRIES holders of at most 100 entries each and
	 * appends them to entries. For example, 250 entries give three holders of 100, 100 and 50.
	 * Null or empty input adds nothing. Each holder keeps a subList view of the caller's list, so
	 * that list must not change structurally until the holders are serialized.
	 */
	public static void addEntriesToRepeaterHolders(String versionedStreamName, long sequence, List<DvrRepeaterHolder> entries, List<DvrManifestEntry> manifestEntries, String originRepeaterContext)
	{
		if (manifestEntries == null || manifestEntries.isEmpty())
			return;

		final int MANIFEST_BATCH_SIZE = 100;

		int count = manifestEntries.size();

		for (int i = 0; i < count; i = i + MANIFEST_BATCH_SIZE)
		{
			int endIndex = Math.min(i + MANIFEST_BATCH_SIZE, count);
			entries.add(new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES, sequence, versionedStreamName, manifestEntries.subList(i, endIndex), originRepeaterContext));
		}
	}

	/**
	 * Builds the payload, encrypts it as a whole when passPhrase is non-empty, then prefixes the
	 * four header bytes and stores the result in sh.header with offset 0. The
	 * originRepeaterContext argument is handed to per-entry encryption, while the holder's own
	 * field is what gets written after the entries. On any exception the error is logged and sh is
	 * returned with timecode and type set but no header assigned.
	 */
	public DvrRepeaterHolderSerialized serialize(String passPhrase, String entryPassPhrase, String originRepeaterContext)
	{
		DvrRepeaterHolderSerialized sh = new DvrRepeaterHolderSerialized();
		boolean hasPassPhrase = !StringUtils.isEmpty(passPhrase);

		sh.timecode = this.timecode;
		sh.type = this.repeaterType;

		try
		{
			// deserialize and sniffForEncryption read this flag byte back. Its low bit is 1
			// exactly when a pass phrase is given.
			byte encFlag = StringUtils.isEmpty(passPhrase) ? 0 : (byte)1;

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);

			dos.writeByte(this.repeaterType);
			dos.writeLong(this.timecode);
			dos.writeLong(this.sequence);

			dos.writeUTF(this.versionedStreamName);

			byte mdata[] = null;
			switch (this.repeaterType)
			{
				case REPEATER_INITIAL_MANIFEST:
					sh.type = DvrRepeaterHolder.REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					if (this.manifest == null)
					{
						dos.writeInt(0);
					}
					else
					{
						mdata = this.manifest.serialize(true);
						dos.writeInt(mdata.length);
						dos.write(mdata);
					}
					break;

				case REPEATER_ADD_MANIFEST_ENTRIES:
					sh.type = DvrRepeaterHolder.REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					if (this.manifestEntries != null && !this.manifestEntries.isEmpty())
					{
						dos.writeInt(this.manifestEntries.size());
						for (DvrManifestEntry entry : this.manifestEntries)
						{
							// A null entry is written as length 0, so the count written above
							// still matches the number of length fields.
							if (entry == null)
							{
								dos.writeInt(0);
								continue;
							}

							mdata = entry.serialize();

							// With a stream pass phrase the entry is written in plain form,
							// because the whole payload is encrypted later. Otherwise each entry
							// is encrypted separately with entryPassPhrase.
							if (hasPassPhrase)
							{
								dos.writeInt(mdata.length);
								dos.write(mdata);
							}
							else
							{
								byte encData[] = encryptEntryBytes(mdata, entryPassPhrase, originRepeaterContext);
								dos.writeInt(encData.length);
								dos.write(encData);
							}
						}
					}
					else
					{
						dos.writeInt(0);
					}
					// read back only for packet versions above 1
					dos.writeUTF(this.originRepeaterContext == null ? "" : this.originRepeaterContext);
					break;

				case REPEATER_REMOVE_MANIFEST_ENTRIES:
					sh.type = DvrRepeaterHolder.REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					if (this.entryRanges == null)
					{
						dos.writeInt(0);
					}
					else
					{
						mdata = this.entryRanges.serialize();
						dos.writeInt(mdata.length);
						dos.write(mdata);
					}
					break;

				case REPEATER_STATE_INFO:
					sh.type = DvrRepeaterHolder.REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					if (this.state != null)
					{
						mdata = this.state.serialize();
						dos.writeInt(mdata.length);
						dos.write(mdata);
					}
					break;

				case REPEATER_DVR_STORE_INITIAL_ATTRIBUTES:
					sh.type = DvrRepeaterHolder.REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					dos.writeInt(dvrWindow);
					break;

				case REPEATER_MSG:
					sh.type = DvrRepeaterHolder.REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					dos.writeUTF(this.repeaterMessage);
					break;

				case REPEATER_REMOVE_DVR_STORE:
					sh.type = DvrRepeaterHolder.REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					break;

				case REPEATER_START:
					sh.type = DvrRepeaterHolder.REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					break;

				case REPEATER_END:
					sh.type = DvrRepeaterHolder.REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					break;

				case REPEATER_INITIAL_MANIFEST_END:
					sh.type = DvrRepeaterHolder.REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					break;

			}

			// The length prefix is taken from these possibly encrypted bytes, which are exactly
			// what deserialize copies out and decrypts.
			byte totalBuffer[] = encryptStreamBytes(bos, passPhrase);
			bos = new ByteArrayOutputStream();
			dos = new DataOutputStream(bos);
			// The length field is two bytes, so the payload must stay below 65536 bytes for the
			// prefix to describe it.
			dos.writeShort(totalBuffer.length);
			// Version 2 tells deserialize to read the origin context after the entry list.
			dos.writeByte(2);
			dos.writeByte(encFlag);
			dos.write(totalBuffer);

			byte[] totalHeader = bos.toByteArray();
			int totalHeaderLen = totalHeader.length;

			sh.header = totalHeader;
			sh.hoffset = 0;
			sh.hlen = totalHeaderLen;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith(75 + 6, ""), e);
		}

		return sh;
	}

	/**
	 * Reads an int length and throws EOFException when it exceeds the remaining bytes divided by
	 * unitSize. For example, 10 bytes left with unit 1 allows up to 10. Negative lengths pass this
	 * check, and every caller then treats them like 0.
	 */
	private static int readLength(DataInputStream dis, int unitSize) throws IOException
	{
		int len = dis.readInt();
		if (len > dis.available() / unitSize)
			throw new EOFException();
		return len;
	}

	/**
	 * Whole-payload transform used by serialize; an empty pass phrase returns the bytes unchanged.
	 * decryptPayload is the receiving counterpart called by deserialize.
	 */
	private static byte[] encryptStreamBytes(ByteArrayOutputStream bos, String passPhrase)
	{
		return (!StringUtils.isEmpty(passPhrase)) ? LiveRepeaterKey.repeaterKeyToEncryptionKey(bos.toByteArray(), passPhrase) : bos.toByteArray();
	}

	private static byte[] decryptPayload(byte[] encryptDataBuffer, String passPhrase)
	{
		return (!StringUtils.isEmpty(passPhrase)) ? LiveRepeaterKey.encryptionKeyToRepeaterKey(encryptDataBuffer, passPhrase) : encryptDataBuffer;
	}

	/**
	 * Per-entry transforms that pass the origin context along with the pass phrase. deserialize
	 * calls decryptEntryBytes with the context read from the packet, and serialize calls
	 * encryptEntryBytes with the context given to it.
	 */
	private static byte[] decryptEntryBytes(byte[] entryData, String passPhrase, String originRepeaterContext)
	{
		return LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(entryData, passPhrase, originRepeaterContext);
	}

	private static byte[] encryptEntryBytes(byte[] entryData, String passPhrase, String originRepeaterContext)
	{
		return LiveRepeaterKey.encryptionKeyToRepeaterKeyEx(entryData, passPhrase, originRepeaterContext);
	}

	public long getSequence()
	{
		return this.sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getRepeaterType()
	{
		return this.repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public String getRepeaterMessage()
	{
		return this.repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage)
	{
		this.repeaterMessage = repeaterMessage;
	}

	public String getOriginRepeaterContext()
	{
		return this.originRepeaterContext;
	}

	public String getVersionedStreamName()
	{
		return this.versionedStreamName;
	}

	public IDvrManifest getManifest()
	{
		return this.manifest;
	}

	public DvrStreamStoreState getState()
	{
		return this.state;
	}

	/**
	 * Set only by the int-window constructor or by deserialize for DVR_STORE_INITIAL_ATTRIBUTES
	 * packets; 0 otherwise.
	 */
	public int getDVRWindow()
	{
		return this.dvrWindow;
	}

	/**
	 * Maps a type code to a fixed label for logging. Codes with no case, including 0, keep the
	 * default label.
	 */
	public static String repeaterTypeToString(int type)
	{
		String str = JSON.copyValueOf("", 20 + 96);
		switch (type)
		{
			case REPEATER_START:
				str = JSON.copyValueOf("", 53 * 59);
				break;

			case REPEATER_END:
				str = JSON.copyValueOf("", 1064 / 179);
				break;

			case REPEATER_RESET:
				str = JSON.copyValueOf("", 449 / 144);
				break;

			case REPEATER_INITIAL_MANIFEST:
				str = JSON.copyValueOf("", -3 - 32);
				break;

			case REPEATER_ADD_MANIFEST_ENTRIES:
				str = JSON.copyValueOf("", 24 - 39);
				break;

			case REPEATER_REMOVE_MANIFEST_ENTRIES:
				str = JSON.copyValueOf("", 1590 / 232);
				break;

			case REPEATER_STATE_INFO:
				str = JSON.copyValueOf("", 63 * 17);
				break;

			case REPEATER_INITIAL_MANIFEST_END:
				str = JSON.copyValueOf("", 275 / 62);
				break;

			case REPEATER_DVR_STORE_INITIAL_ATTRIBUTES:
				str = Base64.endsWith(55 - -55, "");
				break;

			case REPEATER_REMOVE_DVR_STORE:
				str = Base64.endsWith(-5 - 62, "");
				break;

			case REPEATER_MSG:
				str = Base64.endsWith(-16 - -59, "");
				break;
		}

		return str;
	}

	/**
	 * Includes the manifest entry count rather than the entries themselves, with 0 when there is
	 * no list.
	 */
	@Override
	public String toString()
	{
		return String.format(Base64.endsWith(1109 / 171, ""), this.sequence, this.timecode, DvrRepeaterHolder.repeaterTypeToString(this.repeaterType), this.repeaterMessage, this.versionedStreamName, (this.manifestEntries == null ? 0 : this.manifestEntries.size()), this.dvrWindow, this.originRepeaterContext);
	}

}
