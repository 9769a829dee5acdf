package com.lanteza.wms.util.crontab;

/**
 * Told when a crontab event's time comes.
 */
public interface ICrontabEventHandler
{
	/**
	 * The event passed is the one whose time came, so one handler can serve several events.
	 */
	public void onCronEvent(CrontabEvent event);
}
