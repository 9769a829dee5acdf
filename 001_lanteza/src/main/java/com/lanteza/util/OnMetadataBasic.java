/*
 * Holds plain public fields with no accessors or checks, which a metadata reader fills and callers
 * read directly. A caller tells a missing number from a given one only by comparing it with the -1
 * default.
 */
package com.lanteza.util;

/**
 * The common values of an onMetaData message (see FLVUtils.getOnMetadataData); values the
 * message does not carry stay null or -1.
 */
public class OnMetadataBasic
{
	public String author = null;
	public String copyright = null;
	public String description = null;
	public String keywords = null;
	public String rating = null;
	public String title = null;
	public String presetname = null;
	public String creationdate = null;
	public String videodevice = null;
	public String videocodecid = null;
	public String audiodevice = null;
	public String audiocodecid = null;
	/**
	 * Numeric values are doubles, the form an AMF0 number takes, and each keeps its -1 until a
	 * reader sets it.
	 */
	public double framerate = -1;
	public double width = -1;
	public double height = -1;
	public double displayWidth = -1;
	public double displayHeight = -1;
	public double frameWidth = -1;
	public double frameHeight = -1;
	public double videodatarate = -1;
	public double avclevel = -1;
	public double avcprofile = -1;
	public double videokeyframe_frequency = -1;
	public double audiosamplerate = -1;
	public double audiochannels = -1;
	public double audioinputvolume = -1;
	public double audiodatarate = -1;
}
