package com.lanteza.wms.mediareader.h264.atom;

/**
 * State of one track fragment (traf) while QTUtils reads a movie fragment: the track fragment
 * header defaults and where the fragment's samples start in the whole track.
 */
public class QTFragmentMfhdData
{
	public int trakId = 0;
	public long base_data_offset = 0;
	/**
	 * Sample description entries are numbered from 1, so 1 is the first entry.
	 */
	public int sample_description_index = 1;
	public int default_sample_duration = 0;
	public int default_sample_size = 0;
	public int default_sample_flags = 0;
	public long startSampleOffset = 0;
	public long trunSampleOffset = 0;
	/**
	 * Set while a run waits for the mdat offset. QTAtommoof.setMdatFileOffset clears it.
	 */
	public boolean doFileoffset = false;

	public QTFragmentMfhdData(int trakId)
	{
		this.trakId = trakId;
	}
}
