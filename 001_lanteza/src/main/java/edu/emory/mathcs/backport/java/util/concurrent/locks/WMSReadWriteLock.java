package edu.emory.mathcs.backport.java.util.concurrent.locks;

/**
 * The program's read/write lock type, on top of backport-util-concurrent's ReadWriteLock.
 */
public interface WMSReadWriteLock extends ReadWriteLock
{
}
