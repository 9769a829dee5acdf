/*
 * Exposes the media stream a CEA-608 decoder works on and a settable maximum number of warning
 * messages.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.stream.IMediaStream;

public interface ICEA608Decoder
{
	public int getMaximumWarnMessages();
	public void setMaximumWarnMessages(int maximumWarnMessages);
	public IMediaStream getStream();
}
