package com.lanteza.io;

/**
 * A read optimizer whose flush tells whether all reads were served.
 */
public interface IRandomAccessReadOptimizer2 extends IRandomAccessReadOptimizer
{
	/**
	 * Same as flushReads, but returns false when any collected read was not fully served.
	 */
	public boolean flushReads2();
}
