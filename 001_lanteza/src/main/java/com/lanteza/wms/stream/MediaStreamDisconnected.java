package com.lanteza.wms.stream;

/**
 * A stream that belongs to no client and is never entered in its stream map's names: it only
 * carries a name, extension and query (and the application's stream properties) for file mapping
 * and media readers outside a play or publish session.
 */
public class MediaStreamDisconnected extends MediaStream
{
	public MediaStreamDisconnected()
	{
		super();

		// A play-side stream: setName and shutdown leave the stream map's names alone.
		this.isPlay = true;
	}

	/**
	 * No-op: with no client there is nothing to publish or trim.
	 */
	public void publish()
	{
	}

	public void trim()
	{
	}
}
