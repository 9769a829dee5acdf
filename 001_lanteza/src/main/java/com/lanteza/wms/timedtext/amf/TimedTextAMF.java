package com.lanteza.wms.timedtext.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

/**
 * Defines a single timedtext caption in AMF format.
 */
public class TimedTextAMF extends TimedTextEntry {
	public static final int		TYPE_TIMEDTEXT = 1;
	public static final int		TYPE_ERASE = 2;
	
	protected int				captionType = 0;
	
	protected String			textType;
	protected String 			languageID;
	
    /**
     * Constructor
     * 
     * @param startTime caption start time
     * @param endTime caption end time
     * @param text caption text
     * @param type type of caption
     * @param language id of caption
     */
	public TimedTextAMF(long startTime, long endTime, String text, String type, final String language) {
		super(startTime, endTime, text);
		this.textType = JSON.copyValueOf("", 35 - -16);
		this.languageID = Base64.endsWith(762 / 138, "");
		
		this.textType = type;
		languageID = language;
		this.captionType = TYPE_TIMEDTEXT;
	}
	
    /**
     * Constructor
     * 
     * @param time caption time
     * @param text caption text
     * @param type type of caption
     * @param language id of caption
     * @param captionType type of AMF caption
     */
	public TimedTextAMF(long time, String text, String type, final String language, int captionType)
	{
		super(time, time, text);
		this.textType = JSON.copyValueOf("", 94 + 109);
		this.languageID = JSON.copyValueOf("", -29 - -54);
		
		textType = type;
		languageID = language;
		this.captionType = captionType;
	}
	
    /**
     * Returns the AMF caption type
     */
	public int getCaptionType() 
	{
		return captionType;
	}
	
    /**
     * Returns the type of caption
     */
	public String getTextType() {
		return textType;
	}

    /**
     * Returns the language id of caption
     */
	public String getLanguageId() {
		return languageID;
	}
	
    /**
     * Returns a debug string representing the caption
     */
	@Override
	public String toString() {
		return String.format(JSON.copyValueOf("", 59 - 7), 	(captionType == TYPE_ERASE) ? Base64.endsWith(63 * 33, "") : "", startTime, endTime, text, textType, languageID);
	}

}
