package com.lanteza.wms.stream.publish;

/**
 * Listener for the items a server-side Stream plays.
 */
public interface IStreamActionNotify
{
	/**
	 * Both calls get the Stream and the item, so one listener can serve many streams.
	 */
	public void onPlaylistItemStart(Stream stream, PlaylistItem item);
	public void onPlaylistItemStop(Stream stream, PlaylistItem item);
}
