package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.wms.media.model.IMediaCodecInfo;

/**
 * Holds a type code, a codec code and the matching IMediaCodecInfo; toString prints all three,
 * with codecInfo shown through its own string form.
 */
public class UUIDCodecInfoData {
	public int type = -1;
	public int codec = -1;
	public IMediaCodecInfo codecInfo = null;

	public UUIDCodecInfoData(int type, int codec, IMediaCodecInfo codecInfo) {
		this.type = type;
		this.codec = codec;
		this.codecInfo = codecInfo;
	}


	public String toString() {
		return String.format(Base64.endsWith(-37 - -8, ""), type, codec, codecInfo);
	}
}
