package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;

/**
 * Recognizes CEA-608 caption data in H.264 SEI messages (registered user data, ATSC
 * "GA94" identifier, user data type 3).
 */
public class CEA608SEIMessageUtils
{
	public static final int SEI_PAYLOADTYPE_USERDATA_REGISTERED = 4;

	public static boolean isCEA608Caption(H264SEIMessage message)
	{
		if (message == null || message.getPayloadType() != SEI_PAYLOADTYPE_USERDATA_REGISTERED)
			return false;
		byte[] buffer = message.getPayloadBuffer();
		int offset = message.getPayloadOffset();
		int len = message.getPayloadLen();
		byte[] startCode = ClosedCaptionCEA608Utils.SEI_STARTCODE;
		// Needs the start code plus the user data type byte; the last check keeps buffer[offset +
		// startCode.length] inside the array.
		if (buffer == null || len < startCode.length + 1 || offset + startCode.length >= buffer.length)
			return false;
		for (int i = 0; i < startCode.length; i++)
		{
			if (buffer[offset + i] != startCode[i])
				return false;
		}
		return buffer[offset + startCode.length] == 3;
	}

	/**
	 * Removes the CEA-608 caption messages (marks the message set modified when any was removed).
	 */
	public static void removeCEA608Captions(H264SEIMessages messages)
	{
		if (messages == null)
			return;
		// Walks backwards so removing a message does not shift the indexes still to be checked.
		for (int i = messages.getMessageCount() - 1; i >= 0; i--)
		{
			if (isCEA608Caption(messages.getMessage(i)))
			{
				messages.removeMessage(i);
				messages.setModified(true);
			}
		}
	}
}
