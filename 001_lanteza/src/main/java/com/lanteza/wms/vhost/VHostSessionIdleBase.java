package com.lanteza.wms.vhost;

/**
 * Base of the per-protocol idle handlers of virtual host sessions. Holds the session holder
 * the handler checks.
 */
public abstract class VHostSessionIdleBase
{
	protected VHostSessionHolder sessionHolder = null;

	/**
	 * Keeps the holder itself, so later changes to its fields are seen.
	 */
	public VHostSessionIdleBase(VHostSessionHolder sessionHolder)
	{
		this.sessionHolder = sessionHolder;
	}
}
