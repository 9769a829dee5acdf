/*
 * Typed int view over the inherited FastTypeBuffer storage; every method forwards to a matching
 * int helper of the superclass.
 */
package com.lanteza.util;

public class FastIntBuffer extends FastTypeBuffer implements IFastIntBuffer {

    /**
     * Like each one-argument overload here, this passes 0 as the helper's second argument.
     */
    public int get(int i) {
        return getInt(i, 0);
    }

    public int get(int i, int max) {
        return getInt(i, max);
    }

    public int binarySearch(int value) {
        return binarySearchInt(value, 0);
    }

    public int binarySearch(int value, int maxToSearch) {
        return binarySearchInt(value, maxToSearch);
    }

    public void generateIndex() {
        generateIntIndex(0);
    }

    public void generateIndex(int chunkSize) {
        generateIntIndex(chunkSize);
    }


}
