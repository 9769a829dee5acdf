package com.lanteza.util;

import java.nio.ByteBuffer;

/**
 * Lets an FLV writer rewrite a data message for its new timecode (a null result keeps the
 * message as it is).
 */
public interface IFLVWriterAdjustTimecode
{
	public ByteBuffer adjustDataTimecode(ByteBuffer dataBuffer, int type, long timecode);
}
