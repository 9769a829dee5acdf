package com.lanteza.wms.media.h263;

/**
 * Fields of an H.263 / Sorenson Spark picture header, as H263Utils reads and writes them.
 */
public class H263Frame
{
	public int escape_code_type = 0;
	public int timeStamp = 0;
	public int format = 0;
	public int width = 0;
	public int height = 0;
	public int frameType = 0;
	public int qscale = 0;
	public int unrestrictedMotionVector = 0;
	public int aspect_ratio_info = 0;
	public int aspect_ratio_num = 1;
	public int aspect_ratio_den = 1;
	/**
	 * A 1001/30000 second tick by default, 29.97 frames per second; aspect defaults to 1:1.
	 */
	public int time_base_num = 1001;
	public int time_base_den = 30000;

	public H263Frame()
	{
	}
}
