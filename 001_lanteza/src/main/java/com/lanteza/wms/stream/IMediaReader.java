/*
 * Declares the calls a playlist player makes on a single-file reader: setup through init,
 * setMediaReaderItem and setProperties, then open and close, and queries for duration, length,
 * path, extension and metadata buffers. Positioning works through rewind, seek and a saved stream
 * position. Writing goes through writePackets, writeGeneratedKeyFrame and sendZeroLengthPacket,
 * which share the cursor, write control, results and sendResults parameters.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Reader of one media file (FLV, MP4/H.264, MP3...) that a playlist player drives: it opens the file, seeks, and writes the packets of the file to a client connection within the limits of the write control.
 */
public interface IMediaReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderType, String basePath, String mediaName);
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem);
	public void setProperties(WMSProperties properties);
	public void open(String basePath, String mediaName);
	public boolean isOpen();
	public void close();
	public long getDuration();
	public long getLength();
	public String getPath();
	public String getMediaExtension();
	public List<ByteBuffer> getMetadata();
	public void rewind();
	/**
	 * Returns a PlaylistSeekResult holding the position and timecode found, and the video key
	 * frame position and timecode when the reader sets them.
	 */
	public PlaylistSeekResult seek(long timecode, int seekType);
	/**
	 * The position is an IMediaReaderStreamPosition, whose isValid can be checked before passing
	 * it back to setStreamPosition.
	 */
	public IMediaReaderStreamPosition getStreamPosition();
	public void setStreamPosition(IMediaReaderStreamPosition streamPosition);
	public void startPlayback();
	/**
	 * Takes the same parameters as the first writePackets overload, plus FastPlaySettings for the
	 * rate, direction and fps of the generated frames.
	 */
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream out, AMFObj audioState, AMFObj videoState, AMFObj dataState, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] sendResults, FastPlaySettings fastPlaySettings, boolean zeroTC);
	public int writePackets(IMediaStream stream, OutputStream out, AMFObj audioState, AMFObj videoState, AMFObj dataState, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] sendResults, FastPlaySettings fastPlaySettings, boolean zeroTC);
	/**
	 * This overload writes into a list of AMFPackets rather than to a stream, an output stream and
	 * audio, video and data states.
	 */
	public int writePackets(List<AMFPacket> packets, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] sendResults, FastPlaySettings fastPlaySettings);
	/**
	 * The timecode here is an int, while seek and the result timecodes are longs.
	 */
	public int sendZeroLengthPacket(int type, int timecode, boolean sendAbsTC, IMediaStream stream, OutputStream out, AMFObj state, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] sendResults, boolean zeroTC);
}
