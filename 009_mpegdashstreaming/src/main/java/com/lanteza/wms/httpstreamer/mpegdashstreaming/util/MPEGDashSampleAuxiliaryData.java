/*
 * Per-sample auxiliary encryption data: the IV plus a list of clear and encrypted sub-sample byte
 * counts.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import java.util.ArrayList;
import java.util.List;

public class MPEGDashSampleAuxiliaryData
{
	public byte[] iv = null;
	
	public List<MPEGDashSubSample> subSamples = new ArrayList<MPEGDashSubSample>();
	
	public class MPEGDashSubSample
	{
		public int clearDataSize;
		public int encryptedDataSize;
	}
	
	public MPEGDashSampleAuxiliaryData()
	{
		
	}

	public int getSize()
	{
		// IV length plus 2 bytes for the count plus 6 bytes per sub-sample. For example, an 8-byte
		// IV with 3 sub-samples gives 8 + 2 + 18 = 28. The IV must be set first.
		return iv.length + 2 + subSamples.size() * 6;
	}
}
