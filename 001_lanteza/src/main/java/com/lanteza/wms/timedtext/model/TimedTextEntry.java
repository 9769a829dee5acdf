/*
 * A single caption cue: start and end times, optional text, an optional binary payload with a type
 * code, and optional id, style and region references. Only id and the properties reference are
 * accessed under the per-entry lock, which getLock exposes so callers can join that
 * synchronization. The other fields are read and written without it.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class TimedTextEntry {
	@SuppressWarnings("unused")
	private final static Class<TimedTextEntry> entryClass = TimedTextEntry.class;

	public static final int BINARY_TYPE_NONE = 0;
	public static final int BINARY_TYPE_CEA608 = 1;

	protected long startTime;
	protected long endTime = -1;
	protected String text = null;
	protected byte[] binaryData;
	protected int binaryType;
	protected String id = null;
	protected String styleRef = null;
	protected String regionRef = null;

	protected WMSProperties properties = new WMSProperties();
	protected Object lock = new Object();

	public TimedTextEntry(long startTime, long endTime, String text){
		super();
		this.startTime = startTime;
		this.endTime = endTime;
		this.text = text;
	}

	/**
	 * Binary data and its type are stored only when the array is non-empty. Otherwise binaryData
	 * stays null and binaryType stays 0 (BINARY_TYPE_NONE), whatever type was passed.
	 */
	public TimedTextEntry(long startTime, long endTime, String text, int binaryType, byte[] binaryData) {
		super();
		this.startTime = startTime;
		this.endTime = endTime;
		this.text = text;
		if(binaryData!=null && binaryData.length>0) {
			this.binaryData = binaryData;
			this.binaryType = binaryType;
		}
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public String getText() {
		return text;
	}

	public int getBinaryType() {
		return binaryType;
	}

	public byte[] getBinaryData() {
		return binaryData;
	}

	public String getStyleRef() {
		return styleRef;
	}

	public void setStyleRef(String styleRef) {
		this.styleRef = styleRef;
	}

	public String getRegionRef() {
		return regionRef;
	}

	public void setRegionRef(String regionRef) {
		this.regionRef = regionRef;
	}

	public Object getLock() {
		return lock;
	}

	/**
	 * Returns the shared properties object itself; the lock covers only the read of the reference,
	 * not later use of the object.
	 */
	public WMSProperties getProperties() {
		synchronized(lock) {
			return properties;
		}
	}

	public String getId() {
		synchronized(lock) {
			return id;
		}
	}

	public void setId(String id) {
		synchronized(lock) {
			this.id = id;
		}
	}

	/**
	 * Counts text characters only, so an entry carrying just binary data reports 0.
	 */
	public long getSampleSize() {
		if(text!=null)
			return text.length();
		return 0;
	}

	public String toString() {
		return String.format(JSON.copyValueOf("", 307 / 54), Base64.endsWith(39 * 49, ""), startTime, endTime, styleRef, regionRef, binaryType, text);
	}
}
