/*
 * Records sync sample numbers as 4-byte rows, flushing each full block of 4096 rows (16384 bytes)
 * through the inherited flushBlock and starting the next block at row zero.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class QTWriterContextTrackSTSS extends QTWriterContextTrackAtomBase
{
    public static final int ROWSPERBLOCK = 1<<12;
    public static final int BYTESPERROW = 4;
    public static final String TYPESTR = "stss";

    public QTWriterContextTrackSTSS(QTWriterContextTrack track)
    {
        super(track, ROWSPERBLOCK, BYTESPERROW);
    }

    /**
     * count keeps growing across flushes, giving the total number of sync samples written.
     */
    public void addSyncSample(long syncSampleNum)
    {
        BufferUtils.longToByteArray(syncSampleNum,block,currRow*bytesPerRow,bytesPerRow);
        currRow++;
        count++;
        
        if (currRow >= rowsPerBlock )
        {
            flushBlock(block,JSON.endsWith("vrt{", 35 - 30),currRow*bytesPerRow);     
            currRow=0;
        }
        
    }

}
