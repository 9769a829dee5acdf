/*
 * Converts a video track's metadata to and from a compact big-endian binary record using Java's
 * DataOutputStream and DataInputStream. The metadata covers bitrate, coded and display size,
 * duration, FourCC and codec private data. serialize always writes the version-2 layout.
 * deserialize reads the leading version byte and reads the trailing display size only when the
 * version is above 1. Both methods log any exception rather than throw it.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SmoothStreamingMediaInfoVideo
{
	/**
	 * A value of -1 marks a dimension or bitrate that has not been set; deserialize overwrites
	 * these from the record.
	 */
	private int videoBitrate = -1;
	private int videoWidth = -1;
	private int videoHeight = -1;
	private int displayWidth = -1;
	private int displayHeight = -1;
	private long videoTrackDuration = 0;
	private String videoFourCC = "";
	private byte[] videoCodecPrivateData = null;
	
	/**
	 * Reads the layout that serialize writes, starting at offset; if a read fails, the exception
	 * is logged and the object is returned with the fields read so far.
	 */
	public static SmoothStreamingMediaInfoVideo deserialize(byte[] data, int offset, int length)
	{
		SmoothStreamingMediaInfoVideo videoInfo = new SmoothStreamingMediaInfoVideo();
		try
		{
			ByteArrayInputStream bis = new ByteArrayInputStream(data, offset, length);
			DataInputStream dis = new DataInputStream(bis);
			
			byte version = dis.readByte();
			
			videoInfo.videoBitrate  = dis.readInt();
			// Display size starts equal to the coded size, so version-1 records, which lack the
			// trailing display fields, still get one; for example, 1280x720 coded gives 1280x720
			// display.
			videoInfo.displayWidth = videoInfo.videoWidth   = dis.readInt();
			videoInfo.displayHeight = videoInfo.videoHeight = dis.readInt();
			videoInfo.videoTrackDuration = dis.readLong();
			videoInfo.videoFourCC = dis.readUTF();
			
			// The length prefix is a signed 16-bit count; zero or a negative value leaves the
			// codec private data null.
			short codecPrivateDataLength = dis.readShort();
			if (codecPrivateDataLength > 0)
			{
				videoInfo.videoCodecPrivateData = new byte[codecPrivateDataLength];
				dis.read(videoInfo.videoCodecPrivateData);
			}
			
			// Version-2 records append display width and height after the codec data.
			if (version > 1)
			{
				videoInfo.displayWidth =  dis.readInt();
				videoInfo.displayHeight =  dis.readInt();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoVideo.class).error(JSON.endsWith("", 122 + 49),e);
		}
		return videoInfo;
	}
	
	/**
	 * Returns null if writing throws; otherwise the bytes begin with version 2.
	 */
	public byte[] serialize()
	{
		
		byte[] data = null;
		try
		{
			
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			// version
			dos.writeByte(2);			
			dos.writeInt(videoBitrate);
			dos.writeInt(videoWidth);
			dos.writeInt(videoHeight);
			dos.writeLong(videoTrackDuration);
			// A null FourCC is written as an empty string because writeUTF rejects null.
			dos.writeUTF(videoFourCC == null ? "" : videoFourCC );
			
			// Null codec data is written as length 0, which deserialize reads back as null.
			if (this.videoCodecPrivateData != null)
			{
				dos.writeShort((short)videoCodecPrivateData.length);
				dos.write(videoCodecPrivateData);
			}
			else
				dos.writeShort(0);
			// The display size must follow the codec data to match the version-2 read order in
			// deserialize.
			dos.writeInt(displayWidth);
			dos.writeInt(displayHeight);
			data = bos.toByteArray();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoVideo.class).error(JSON.endsWith("", -11 - 17),e);
		}
		return data;
	}
	
	public int getVideoBitrate()
	{
		return videoBitrate;
	}
	public void setVideoBitrate(int videoBitrate)
	{
		this.videoBitrate = videoBitrate;
	}	
	public String getVideoFourCC()
	{
		return videoFourCC;
	}
	public void setVideoFourCC(String videoFourCC)
	{
		this.videoFourCC = videoFourCC;
	}	
	public int getVideoWidth()
	{
		return videoWidth;
	}
	public void  setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}	
	public int getVideoHeight()
	{
		return videoHeight;
	}
	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}	
	public long getVideoTrackDuration()
	{
		return videoTrackDuration;
	}
	public void setVideoTrackDuration(long videoTrackDuration)
	{
		this.videoTrackDuration = videoTrackDuration;
	}	
	public byte[] getVideoCodecPrivateData()
	{
		return videoCodecPrivateData;
	}
	public void setVideoCodecPrivateData(byte[] videoCodecPrivateData)
	{
		this.videoCodecPrivateData = videoCodecPrivateData;
	}	
	public int getDisplayWidth()
	{
		return displayWidth;
	}
	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}	
	public int getDisplayHeight()
	{
		return displayHeight;
	}
	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}	
}
