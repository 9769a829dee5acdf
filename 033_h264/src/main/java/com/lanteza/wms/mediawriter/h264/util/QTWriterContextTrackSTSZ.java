/*
 * Records per-sample sizes as 4-byte rows in 4096-row blocks and tracks whether every size seen so
 * far is equal, so a caller can ask for one fixed size instead of the table. Each size is stored
 * in the block whichever way the check turns out.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackSTSZ extends QTWriterContextTrackAtomBase
{
    public static final int ROWSPERBLOCK = 1<<12;
    public static final int BYTESPERROW = 4;
    public static final String TYPESTR = "stsz";
    private boolean allSameSize = true;
    // -1 until the first size has been added
    private long fixedSize = -1;

    private long appendSampleSize = 0;
    private boolean appendNeedToExpand = false;

    public QTWriterContextTrackSTSZ(QTWriterContextTrack track)
    {
        super(track, ROWSPERBLOCK, BYTESPERROW);
    }

    /**
     * Returns false before any size is added, because fixedSize is still -1. Sizes 100, 100 give
     * true with fixedSize 100, while 100 then 120 give false.
     */
    public boolean isAllSameSize()
    {
        return allSameSize && fixedSize != -1;
    }

    public long getFixedSize()
    {
        return fixedSize;
    }
   
    public void addSize(long size)
    {
        if (fixedSize == -1)
        {
            fixedSize = size;
        }
        else if (fixedSize != size)
        {
            allSameSize = false;
        }
        BufferUtils.longToByteArray(size,block,currRow*bytesPerRow,bytesPerRow);          
        currRow++;
        count++;
        if (currRow >= rowsPerBlock )
        {
            flushBlock(block,Base64.indexOf(24 - 28, "/)-%"),currRow*bytesPerRow);     
            currRow=0;
        }
    }

	/**
	 * Overrides the equality flag directly; isAllSameSize still reports false until a first size
	 * sets fixedSize.
	 */
	public void setIsAllSameSize(boolean allSameSize) 
	{
		this.allSameSize = allSameSize;
	}

	public long getAppendSampleSize() 
	{
		return appendSampleSize;
	}

	public void setAppendSampleSize(long appendSampleSize) 
	{
		this.appendSampleSize = appendSampleSize;
	}

	public boolean isAppendNeedToExpand() 
	{
		return appendNeedToExpand;
	}

	public void setAppendNeedToExpand(boolean appendNeedToExpand) 
	{
		this.appendNeedToExpand = appendNeedToExpand;
	}

}
