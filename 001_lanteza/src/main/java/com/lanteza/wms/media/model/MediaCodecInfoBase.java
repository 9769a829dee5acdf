/*
 * Common base for codec descriptions. It holds the type, codec id and config bytes, with equality,
 * hashing and deep copy over those three. The binary layout is one version byte (always written as
 * 2), a 4-byte type, a 4-byte codec id, a 3-byte config length and then the config bytes.
 * Subclasses call these methods first and continue at the returned offset. isAudio and isVideo
 * compare the type with 8 and 9.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

import java.util.Arrays;

public abstract class MediaCodecInfoBase implements IMediaCodecInfo {

	/**
	 * Set only by deserialize. serialize writes a constant instead of this field, and equals,
	 * hashCode and deepCopy ignore it.
	 */
	protected int version = -1;
	protected int type = -1;
	protected int codecId = -1;
	protected byte[] codecConfig = null;

	public MediaCodecInfoBase() {
	}

	/**
	 * Gives the copy its own config array, so later changes to the source bytes do not show
	 * through. A null source config leaves this one null.
	 */
	public void deepCopy(MediaCodecInfoBase mci) {
		type = mci.type;
		codecId = mci.codecId;
		codecConfig = null;

		if (mci.codecConfig != null) {
			codecConfig = new byte[mci.codecConfig.length];
			System.arraycopy(mci.codecConfig, 0, codecConfig, 0,
					codecConfig.length);
		}
	}

    /**
     * Overload that returns false for null. Arrays.equals treats two null configs as equal.
     */
    public boolean equals(MediaCodecInfoBase mci) 
    {
    	if(mci == null)
    		return false;
    	
    	if(type != mci.type)
    		return false;
    	
    	if(codecId != mci.codecId)
    		return false;
    	
    	if(!Arrays.equals(codecConfig, mci.codecConfig))
    		return false;
    	
    	return true;
    }
    
	/**
	 * Uses the same three fields as equals; a null config hashes to 0 through Arrays.hashCode.
	 */
	public int hashCode() {
		int result = 17;
		result = 31 * result + type;
		result = 31 * result + codecId;
		result = 31 * result + Arrays.hashCode(codecConfig);
		return result;
	}
    
	@Override
	public void setType(int type) {
		this.type = type;
	}

	@Override
	public int getType() {
		return type;
	}

	@Override
	public boolean isAudio() {
		return type == 8;
	}

	@Override
	public boolean isVideo() {
		return type == 9;
	}

	@Override
	public int getCodecId() {
		return codecId;
	}

	@Override
	public void setCodecId(int codecId) {
		this.codecId = codecId;
	}

	/**
	 * Returns the stored array itself, so changes made by the caller change this object.
	 */
	@Override
	public byte[] getCodecConfig() {
		return codecConfig;
	}

	@Override
	public void setCodecConfig(byte[] codecConfig) {
		this.codecConfig = codecConfig;
	}

	/**
	 * 1 version byte, 8 bytes for type and codec id, 3 length bytes, plus the config: a 5-byte
	 * config gives 17.
	 */
	public int getSerializeSize() {
		int size = 1 + 2 * 4;
		// length = 3 bytes
		size += 3;
		if (codecConfig != null)
			size += codecConfig.length;
		return size;
	}

	public int serialize(byte[] buf, int offset) {
		int newOffset = offset;
		buf[newOffset++] = (byte) 2;
		BufferUtils.intToByteArray(type, buf, newOffset, 4);
		newOffset += 4;
		BufferUtils.intToByteArray(codecId, buf, newOffset, 4);
		newOffset += 4;

		// A null config is written as length 0 with no data bytes.
		if (codecConfig != null) {
			BufferUtils.intToByteArray(codecConfig.length, buf, newOffset, 3);
			newOffset += 3;
			System.arraycopy(codecConfig, 0, buf, newOffset, codecConfig.length);
			newOffset += codecConfig.length;
		} else {
			BufferUtils.intToByteArray(0, buf, newOffset, 3);
			newOffset += 3;
		}

		return newOffset;
	}

	public int deserialize(byte[] buf, int offset, int length) {
		int newOffset = offset;
		// The version byte is widened with sign extension.
		version = buf[newOffset];
		newOffset += 1;
		type = BufferUtils.byteArrayToInt(buf, newOffset, 4);
		newOffset += 4;
		codecId = BufferUtils.byteArrayToInt(buf, newOffset, 4);
		newOffset += 4;
		int len = BufferUtils.byteArrayToInt(buf, newOffset, 3);
		newOffset += 3;
		// A zero length leaves codecConfig untouched rather than resetting it, so an existing
		// array survives deserializing an empty config.
		if (len > 0) {
			codecConfig = new byte[len];
			System.arraycopy(buf, newOffset, codecConfig, 0,
					codecConfig.length);
			newOffset += codecConfig.length;
		}

		return newOffset;
	}

	/**
	 * Fixed default string; subclasses such as the audio class replace it with one built from
	 * their codec id.
	 */
	public String toCodecsStr() {
		return Base64.endsWith(61 * 23,"");
	}
}
