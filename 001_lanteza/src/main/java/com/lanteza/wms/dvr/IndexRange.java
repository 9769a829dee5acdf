/*
 * Represents an inclusive range of integer indexes, where a negative start marks the empty range;
 * intersection and membership checks treat an empty range as matching nothing.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class IndexRange
{
    private static final Class<IndexRange> logClass = IndexRange.class;

    private int startIndex = -1;
    private int endIndex = -1;

    // create an "empty" range
    public IndexRange()
    {
        this.startIndex = -1;
        this.endIndex = -1;
    }

    public IndexRange(int startIndex, int endIndex)
    {
        this.startIndex = startIndex;
        // An end before the start is raised to the start, so (5, 2) becomes the one-index range 5
        // to 5 rather than an empty one.
        if (endIndex < startIndex)
            endIndex = startIndex;
        this.endIndex = endIndex;
    }

    public static IndexRange intersection(IndexRange first, IndexRange second)
    {
        // the ranges intersect if each start index is earlier than the other's end index

        // if either range is empty, return an empty range
        if (first.isEmpty() || second.isEmpty())
            return new IndexRange();

        // The overlap runs from the larger start to the smaller end: 2..8 and 5..12 give 5..8,
        // while 2..4 and 6..9 give start 6 past end 4 and hence an empty range.
        int startIndex = Math.max(first.getStartIndex(), second.getStartIndex());
        int endIndex = Math.min(first.getEndIndex(), second.getEndIndex());
        if (startIndex > endIndex)
            return new IndexRange();

        return new IndexRange(startIndex, endIndex);
    }
    
    public boolean isEmpty()
    {
        return 
            startIndex < 0 || 
            startIndex > endIndex;
    }

    public int getStartIndex()
    {
        return startIndex; 
    }

    public int getEndIndex()
    {
        return endIndex;
    }
    
    public boolean isInRange(int currentIndex)
    {
        if (isEmpty())
            return false;
        // Both bounds are inclusive, so for 3..7 both 3 and 7 are in range.
        if (currentIndex < startIndex || currentIndex > endIndex)
        {
            return false;
        }
        return true;
    }

    @Override
    public String toString()
    {
        return String.format(JSON.copyValueOf("", 11*21), Base64.endsWith(5, ""), startIndex, endIndex);
    }
}
