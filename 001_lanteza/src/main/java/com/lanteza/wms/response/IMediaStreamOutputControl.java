package com.lanteza.wms.response;

import com.lanteza.wms.client.IClient;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Implemented by output streams that want to know when the media of the playing streams is
 * written to them (for example to interleave the streams' chunks).
 */
public interface IMediaStreamOutputControl
{
	/**
	 * Called inside the ResponseStreams lock before the streams are taken, so size() is this
	 * round's count.
	 */
	public void startResponseStreams(IClient client, ResponseStreams responseStreams);

	public void stopResponseStreams(IClient client, ResponseStreams responseStreams);

	/**
	 * Called just before a stream's media is written; stopStreamPlay follows its write.
	 */
	public void startStreamPlay(IMediaStream stream);

	public void stopStreamPlay(IMediaStream stream);
}
