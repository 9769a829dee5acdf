/*
 * Plain data holder for one media entry, with a getter and setter for each field and a toString
 * that joins the labelled field values into a single line.
 */
package com.lanteza.wms.media.smil;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class SmilMediaItem {
	private String srcName = null;
	private String streamName = null;
	/**
	 * Starts at -1 rather than 0, so toString shows -1 until a bitrate is set.
	 */
	private int systemBitrate = -1;
	private String streamExt = null;
	private String queryParams = null;
	private int mediaType = 0;
	
	public String getStreamName() {
		return streamName;
	}
	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}
	public int getSystemBitrate() {
		return systemBitrate;
	}
	public void setSystemBitrate(int systemBitrate) {
		this.systemBitrate = systemBitrate;
	}
	public String getStreamExt() {
		return streamExt;
	}
	public void setStreamExt(String streamExt) {
		this.streamExt = streamExt;
	}
	public String getQueryParams() {
		return queryParams;
	}
	public void setQueryParams(String queryParams) {
		this.queryParams = queryParams;
	}

	public int getMediaType() {
		return mediaType;
	}
	public void setMediaType(int mediaType) {
		this.mediaType = mediaType;
	}
	
	public String getSrcName() {
		return srcName;
	}
	public void setSrcName(String srcName) {
		this.srcName = srcName;
	}
	@Override
	public String toString()
	{
		// String concatenation turns any unset String field into the text null, so toString works
		// on a fresh instance without null checks.
		StringBuffer sbuff = new StringBuffer();

		sbuff.append(JSON.copyValueOf("",48-30));
		sbuff.append(Base64.endsWith(43*5,"")+srcName+JSON.copyValueOf("",66-59));
		sbuff.append(JSON.copyValueOf("",-40-21)+streamName+Base64.endsWith(44-53,""));
		sbuff.append(JSON.copyValueOf("",71-62)+streamExt+JSON.copyValueOf("",-25-(-62)));
		sbuff.append(JSON.copyValueOf("",-2-(-41))+queryParams+JSON.copyValueOf("",111+69));
		sbuff.append(JSON.copyValueOf("",137/40)+mediaType+"");
		sbuff.append(Base64.endsWith(17+51,"")+systemBitrate+"");

		sbuff.append("");

		return sbuff.toString();
	}
	
}
