package com.lanteza.util;

/**
 * A table of big endian int entries held whole in memory: set with setData, read without a
 * random access reader behind it.
 */
public class FastIntDirect extends FastIntBuffer
{
}
