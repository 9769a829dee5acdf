/*
 * Typed long view over the inherited FastTypeBuffer storage; every method forwards to a matching
 * long helper of the superclass.
 */
package com.lanteza.util;

public class FastLongBuffer extends FastTypeBuffer implements IFastLongBuffer {

    public long get(int i) {
        return getLong(i, 0);
    }

    public long get(int i, int max) {
        return getLong(i, max);
    }

    /**
     * Searches for a long value but returns an int, the type used for element positions.
     */
    public int binarySearch(long value) {
        return binarySearchLong(value, 0);
    }

    public int binarySearch(long value, int maxToSearch) {
        return binarySearchLong(value, maxToSearch);
    }

    public void generateIndex() {
        generateLongIndex(0);
    }

    public void generateIndex(int chunkSize) {
        generateLongIndex(chunkSize);
    }
}
