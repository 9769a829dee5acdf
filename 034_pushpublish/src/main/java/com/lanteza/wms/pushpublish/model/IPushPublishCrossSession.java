package com.lanteza.wms.pushpublish.model;

/**
 * State that outlives one push publish session (kept in the PushPublishContext by name).
 */
public interface IPushPublishCrossSession
{
	/**
	 * @return false once the state can be dropped
	 */
	public boolean isSessionValid();
}
