package com.lanteza.wms.stream;

/**
 * Listener for the actions of a media stream (publish, play, pause, seek, stop).
 */
public interface IMediaStreamActionNotify
{
	public void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend);
	public void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend);
	/**
	 * playStart and playLen come from the play request, as does playReset.
	 */
	public void onPlay(IMediaStream stream, String streamName, double playStart, double playLen, int playReset);
	/**
	 * isPause is true on pause and false on resume; location is the position at that moment.
	 */
	public void onPause(IMediaStream stream, boolean isPause, double location);
	public void onSeek(IMediaStream stream, double location);
	public void onStop(IMediaStream stream);
}
