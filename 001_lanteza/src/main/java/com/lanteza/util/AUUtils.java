/*
 * Reads raw sample data from an input stream in fixed steps: a 24-byte header that is read and
 * thrown away, then single samples or runs of samples. Each method makes one read call and treats
 * only end-of-stream as failure, so a short read still counts as success. Exceptions are logged
 * and not rethrown.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;

public class AUUtils
{
	
	public static boolean readHeader(InputStream in)
	{
        // The header bytes go into a local array that is discarded, so this call only moves the
        // stream past the header.
        byte[] header = new byte[24];
        boolean success = true;

        if (in == null)
            return false;

        try
        {
            int read = 0;
            read = in.read(header, 0, 24);
            if (read == -1)
                success = false;
        }
        catch (Exception e)
        {
            // Success stays true here, so an exception during the read still returns true.
            WMSLoggerFactory.getLogger(AUUtils.class).error(JSON.copyValueOf("", -37 - -51),e);
        }

        return success; 
	}
	
	public static byte[] readSample(InputStream in, int size)
	{
        byte[] sample = null;

        // A null stream returns null without allocating.
        if (in == null)
            return sample;

        sample = new byte[size];

        try
        {
            int read = 0;
            read = in.read(sample, 0, size);
            if (read == -1)
                sample = null;
        }
        catch (Exception e)
        {
            // On an exception the allocated array is still returned, with whatever bytes it held.
            WMSLoggerFactory.getLogger(AUUtils.class).error(Base64.endsWith(11 * 27, ""),e);
        }

        return sample; 
	}
	
	public static boolean readSamples(InputStream in, byte[] buffer, int sampleSize, int nrSamples)
	{
        boolean success = true;

        if (in == null)
            return false;

        try
        {
            int read = 0;
            // The caller's buffer must hold at least sampleSize*nrSamples bytes; the data is
            // written starting at index 0.
            read = in.read(buffer, 0, sampleSize*nrSamples);
            if (read == -1)
                success = false;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(AUUtils.class).error(JSON.copyValueOf("", 53 * 7),e);
        }

        return success;
	}
}
