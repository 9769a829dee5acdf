package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h265.H265CodecConfigParts;
import com.lanteza.wms.media.model.CodecConfigInfoVideoBase;

/**
 * What preparing video frames for a transport stream needs: the stream's parameter
 * sets (sent in front of key frames), codec config info and the encryptor.
 */
public class CupertinoTransportStreamVideoFrameContext
{
	/**
	 * Off by default. The other fields stay null until the caller fills them in, so users must
	 * allow for a missing encryptor or codec part.
	 */
	public boolean forceH264BaselineProfile = false;
	public ICupertinoEncryptor encryptor = null;
	public H264CodecConfigParts h264CodecConfigPart = null;
	public H265CodecConfigParts h265CodecConfigPart = null;
	public CodecConfigInfoVideoBase h26xCodecConfigInfo = null;
}
