package com.lanteza.util;

/**
 * A table of big endian long entries held whole in memory: set with setData, read without a
 * random access reader behind it.
 */
public class FastLongDirect extends FastLongBuffer
{
}
