package com.lanteza.io;

/**
 * The reader an IORequest runs the pending read of.
 */
public interface IIOTarget
{
	/**
	 * Runs on a pool thread inside IORequest.run, which resets the state to 0 even if this throws.
	 */
	public void executeIORequest();
}
