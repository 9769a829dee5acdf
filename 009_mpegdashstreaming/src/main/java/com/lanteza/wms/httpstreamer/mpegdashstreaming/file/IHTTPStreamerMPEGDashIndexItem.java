/*
 * Declares one indexed item of an MPEG-DASH stream: its position, start and stop timecodes,
 * creation date and common-encryption info, each readable and settable.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.wms.drm.cenc.CencInfo;
import java.util.Date;

public interface IHTTPStreamerMPEGDashIndexItem
{
	public int getIndex();
	public long getStartTimecode();
	public long getStopTimecode();
	public void setEncInfo(CencInfo encInfo);
	public CencInfo getEncInfo();
	public Date getCreationDate();
	public void setIndex(int index);
	public void setStartTimecode(long startTimecode);
	public void setStopTimecode(long stopTimecode);
	public void setCreationDate(Date creationDate);
}
