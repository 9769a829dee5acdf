package edu.emory.mathcs.backport.java.util.concurrent.locks;

/**
 * A reentrant read/write lock (backport-util-concurrent's) usable as a WMSReadWriteLock.
 */
public class WMSReentrantReadWriteLock extends ReentrantReadWriteLock implements WMSReadWriteLock
{
	/**
	 * Non-fair, as the no-argument ReentrantReadWriteLock constructor gives.
	 */
	public WMSReentrantReadWriteLock()
	{
		super();
	}
}
